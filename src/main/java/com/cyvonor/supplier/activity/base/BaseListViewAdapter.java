/*
 * Generic list adapter that delegates row binding. getView passes convertView, the context and the
 * layout to ViewHolder2.getInstance, then lets MyCallBack.refresh fill that holder for the
 * position.
 */
package com.cyvonor.supplier.activity.base;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * 通用列表适配器：每行用 layoutId 布局（经 ViewHolder2 复用），内容由调用方在 MyCallBack.refresh 中按位置填写。
 * 数据直接引用调用方的 list，改动后调用 notifyDataSetChanged。
 */
public class BaseListViewAdapter<T> extends BaseAdapter {

	private final List<T> mDatas;
	private final int layoutId;
	private final MyCallBack mCallBack;

	public BaseListViewAdapter(List<T> mDatas, int layoutId, MyCallBack mCallBack) {
		this.mDatas = mDatas;
		this.layoutId = layoutId;
		this.mCallBack = mCallBack;
	}

	@Override
	public int getCount() {
		// A null list reports zero rows instead of throwing.
		return mDatas == null ? 0 : mDatas.size();
	}

	@Override
	public T getItem(int position) {
		return mDatas.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they are not stable across data changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder2 holder = ViewHolder2.getInstance(convertView, parent.getContext(), layoutId);
		mCallBack.refresh(holder, position);
		return holder.getRootView();
	}
}
