/*
 * Shows contacts in an alphabetic list with letter headers, a fixed number of leading rows and an
 * invite button on each contact. The constructor copies the given contacts and, from each
 * contact's pinyin order number, records the first list index of every letter group. selectorMap
 * maps the group number to that index for getPositionForSection, and catalogMap maps the index to
 * the header letter drawn in getView. Positions below moveDown hold no contact. Taps on the invite
 * button are forwarded to the InviteClick the owner sets.
 */
package com.cyvonor.supplier.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.cyvonor.model.ContactBean;
import com.cyvonor.supplier.activity.R;
import com.cyvonor.util.AsyncProgressLoader;
import com.cyvonor.view.MyRoundImageView2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ContactAdapter extends BaseAdapter implements SectionIndexer, View.OnClickListener{

	private Activity context;
    private LayoutInflater inflater;
    private List<ContactBean> list;
    /**
     * Rows are drawn from this copy; addItem and removeAll change only this copy, while both
     * header maps stay as the constructor built them.
     */
    private List<ContactBean> tempList;
    private boolean isScrolling = false;
    private Handler handler;
    /**
     * Number of leading rows before the first contact; getCount includes them and getItem returns
     * null for them.
     */
    private int	moveDown;
    /**
     * One shared field, overwritten on every getView call with the holder of the row being bound.
     */
    private DoctorListHolder		viewHolder; 
    private String doctorAccountNo;
    /**
     * getView calls equals on this value, so it must not be null.
     */
    private String opt;		//参数 不同的界面显示内容则不同
    private HashMap<Integer, Integer> selectorMap;
    private HashMap<Integer, String> catalogMap;
    private Bitmap	defaultIcon;
    /**
     * Indexed by pinyin order number: 0 is the arrow, 1 to 26 are A to Z and 27 is the hash sign,
     * so order numbers must lie between 0 and 27.
     */
    private String[] keys={"↑","A","B","C","D","E","F","G","H","I","J","K", "L","M","N","O","P","Q","R",
            "S","T","U","V","W","X", "Y","Z","#"};
    private InputMethodManager imm;
    private boolean softInputShow;
    private InviteClick clickListener;
    
    public interface InviteClick {
    	public void invite(View v);
    }
    
    public void setInviteClick(InviteClick clickListener) {
    	this.clickListener = clickListener;
    }
    
    public ContactAdapter(Activity context,List<ContactBean> list,int moveDown,Handler handler, String doctorAccountNo, String opt){
        this.context = context;
        inflater = LayoutInflater.from(context);
        // Both copies start out equal; getList returns this one.
        this.list = new ArrayList<ContactBean>(list);
        tempList = new ArrayList<ContactBean>(list); 
        this.moveDown = moveDown;
        this.handler = handler;
        this.doctorAccountNo = doctorAccountNo;
        this.opt = opt;
        
        selectorMap = new HashMap<Integer, Integer>();
        catalogMap = new HashMap<Integer, String>();
        
        int size = list.size();
		// Headers are built only for two or more contacts, so a single contact gets no header.
		// Null entries are skipped and only the first contact of each group is recorded: groups 1,
		// 1, 3 give selectorMap {1=0, 3=2} and catalogMap {0=A, 2=C}.
		if(size > 1){
			for (int i = 0; i < size; i++) {
				if (list.get(i) == null) {
					continue;
				}
				if (!selectorMap.containsKey(list.get(i).getPingyinOrderNo())) {
					selectorMap.put(list.get(i).getPingyinOrderNo(), i);
					catalogMap.put(i, keys[list.get(i).getPingyinOrderNo()]);
					Log.e("selectMap加入", list.get(i).getPingyinOrderNo() + "/" + i);
				}
			}
		}
		
		// 加载默认头像
		defaultIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_man);
		imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
		softInputShow = false;
    }
    
    @Override
    public int getCount() {
    	if(tempList != null){
    		return tempList.size() + moveDown;
    	} else {
    		return moveDown;
    	}
    }
    
    public void setScroll(boolean isScroll) {
    	boolean preIsScroll = isScrolling;
    	this.isScrolling = isScroll;
    	// Rows are rebound only on the change from scrolling to stopped; repeating the same value
    	// does nothing.
    	if (isScrolling == false && isScrolling != preIsScroll) {
    		//不在滚动了
    		notifyDataSetChanged();
    	}
    }
    
    public void removeAll() {
    	tempList.clear();
    }
    
    @Override
    public Object getItem(int position) {
    	// Contact i sits at position moveDown + i.
    	if (position < moveDown) {
    		return null;
    	}
    	return tempList.get(position - moveDown);
    }
    
    public void addItem(ContactBean item) {
    	tempList.add(item);
    }

    public List<ContactBean> getList() {
    	return list;
    }
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Position 0 reports its own view type, so its view is recycled only for position 0.
        if(position == 0){
            return 0;
        }
        return 1;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if(convertView == null){
            convertView = inflater.inflate(R.layout.adapter_contactlist, null);
        }
        // A null tag means this view's child views have not been looked up yet.
        viewHolder = (DoctorListHolder) convertView.getTag();

        if(viewHolder == null){
            viewHolder=new DoctorListHolder();
            viewHolder.doctorName = (TextView) convertView.findViewById(R.id.opencity_tv_cityname);
            viewHolder.doctorDetail = (TextView) convertView.findViewById(R.id.patientlist_tv_patient_info);
            viewHolder.tvCatalog = (TextView) convertView.findViewById(R.id.contactitem_catalog);
            viewHolder.divider = (ImageView) convertView.findViewById(R.id.divider_iv);
            viewHolder.inviteTV = (TextView) convertView.findViewById(R.id.invite_tv);
            convertView.setTag(viewHolder);
        }
       
       ContactBean bean = (ContactBean) getItem(position);
       int index = position - moveDown;
       // The divider shows under the last contact and under any contact whose next entry starts a
       // new letter group.
       if (index == tempList.size() - 1 || catalogMap.containsKey(index + 1)) {
    	   viewHolder.divider.setVisibility(View.VISIBLE);
       } else {
    	   viewHolder.divider.setVisibility(View.GONE);
       }
    		   
       if (catalogMap.containsKey(index)) {
    	   viewHolder.tvCatalog.setVisibility(View.VISIBLE);
    	   viewHolder.tvCatalog.setText(catalogMap.get(index));
       } else {
    	   viewHolder.tvCatalog.setVisibility(View.GONE);
       }
       if(bean != null) {
    	   if (!TextUtils.isEmpty(bean.getName())) {
    		   viewHolder.doctorName.setText(bean.getName());
    	   } else {
    		   viewHolder.doctorName.setText("联系人");
    	   }
    	   if (!TextUtils.isEmpty(bean.getNumber())) {
    		   viewHolder.doctorDetail.setText(bean.getNumber());
    	   } else {
    		   viewHolder.doctorDetail.setText("");
    	   }
    	   // Every bound contact first gets this listener and its bean as the tag, so the
    	   // InviteClick receiver can read the bean from the view.
    	   viewHolder.inviteTV.setOnClickListener(this);
    	   viewHolder.inviteTV.setTag(bean);
    	   if (opt.equals("invite")) {
    		   // In invite mode, guest 0 hides the button, 1 shows an active invite button, and
    		   // any other value shows the invited state with no listener and a null tag.
    		   if (bean.getGuest() == 0) {
    			   //不显示邀请按钮
    			   viewHolder.inviteTV.setVisibility(View.GONE);
    		   } else {
    			   viewHolder.inviteTV.setVisibility(View.VISIBLE);
    			   if (bean.getGuest() == 1) {
    				   viewHolder.inviteTV.setText("邀请");
    				   viewHolder.inviteTV.setBackgroundResource(R.drawable.button_green_border_white_bg_corner13);
    				   viewHolder.inviteTV.setOnClickListener(this);
    				   viewHolder.inviteTV.setTag(bean);
    			   } else {
    				   viewHolder.inviteTV.setText("已邀请");
    				   viewHolder.inviteTV.setBackgroundResource(R.drawable.shape_gray);
    				   viewHolder.inviteTV.setOnClickListener(null);
				       viewHolder.inviteTV.setTag(null);
    			   }
    		   }
    	   }
       }
        return convertView;
    }

	@Override
	public Object[] getSections() {
		return null;
	}

	@Override
	public int getPositionForSection(int section) {
		// Section 0 jumps to the top. Any other section jumps past the leading rows to its group's
		// first contact: with moveDown 1 and the first C contact at index 4, section 3 gives
		// position 5. A letter with no contacts gives -1.
		if (section == 0) {
			return 0;
		} else {
			if (selectorMap.containsKey(section)) {
				return moveDown + selectorMap.get(section);
			} else {
				return -1;
			}
		}
	}

	@Override
	public int getSectionForPosition(int position) {
		return 0;
	}

	class DoctorListHolder{
        MyRoundImageView2 doctorIcon = null;	
        TextView doctorName = null;				
        TextView departmentName = null;
        TextView doctorDetail = null;
        ProgressBar progress = null;
        ImageView divider = null;
        TextView tvCatalog = null;
        TextView inviteTV = null;
    }

    class DoctorListGroupHolder{
        TextView departmentName = null;
    }
    
	class MyCallBack implements AsyncProgressLoader.Callback {
		@Override
		public void loaded(Integer mark, Integer result, ProgressBar progressObj, TextView percentObj) {
			if (progressObj == null || percentObj == null) {
				return;
			}
			progressObj.setProgress(result);
			// The result is scaled against 150 with integer division, so 75 shows 50%.
			percentObj.setText(result * 100 / 150 + "%");
		}
	}

	@Override
	public void onClick(View v) {
		// Taps do nothing until setInviteClick supplies a receiver.
		if (clickListener != null) {
			clickListener.invite(v);
		}
	}


}
