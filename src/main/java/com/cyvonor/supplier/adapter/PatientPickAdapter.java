/*
 * Extends DoctorListAdapter with the same constructor arguments and rendering, adding a public
 * refresh method and splitting rows into two view types.
 */
package com.cyvonor.supplier.adapter;

import android.app.Activity;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;

import com.cyvonor.model.Patient;

import java.util.List;

public class PatientPickAdapter extends DoctorListAdapter {

	private Activity context;
	private int pick;

	public PatientPickAdapter(Activity context, List<Patient> data, int type, Handler handler, String fromMain,
			int pick) {
		super(context, data, type, handler, fromMain, pick);
		this.pick = pick;
		this.context = context;
	}

	public void selfNotifyDataSetChanged() {
		this.notifyDataSetChanged();
	}

	private final static int TYPE_ONE = 0;
	private final static int TYPE_TWO = 1;

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return super.getView(position, convertView, parent);
	}

	@Override
	public int getItemViewType(int position) {
		// Position 0 is type 0 and all others are type 1, so the list keeps separate recycle pools
		// and the first row's view is not handed to other rows.
		if (position == 0) {
			return TYPE_ONE;
		} else {
			return TYPE_TWO;
		}
	}

	@Override
	public int getViewTypeCount() {
		// Must match the two values getItemViewType can return.
		return 2;
	}

}
