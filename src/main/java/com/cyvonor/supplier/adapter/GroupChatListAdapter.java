/*
 * Shows query records as rows that either follow a pending request with a progress bar or show the
 * finished result. getView takes the row holder from the recycled view's tag and branches on the
 * record's request status. A pending row with a schedule below 150 hands it to the
 * AsyncProgressLoader, whose MyCallBack writes progress back to that row's bar and percentage
 * text. addItem and removeAll change the same list object the caller passed in.
 */
package com.cyvonor.supplier.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonor.model.QueryRecord;
import com.cyvonor.util.AsyncProgressLoader;

import java.util.ArrayList;

public class GroupChatListAdapter extends BaseAdapter{
    private Context context;
    private LayoutInflater inflater;
    private ArrayList<QueryRecord> list;
    private AssessmentRecordsHolder viewHolder;
    /**
     * Reachable through getAsyncProgressLoader, so the owner gets the same loader that drives the
     * pending rows.
     */
    AsyncProgressLoader asyncProgressLoader;
    public GroupChatListAdapter(Context context, ArrayList<QueryRecord> list){
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.list = list;
        asyncProgressLoader = new AsyncProgressLoader();
    }
    
    public AsyncProgressLoader getAsyncProgressLoader(){
        return asyncProgressLoader;
    }
    
    @Override
    public int getCount() {
        if(list != null){
            return list.size();
        }
        else
            return 0;
    }

    /**
     * Neither this nor addItem calls notifyDataSetChanged, so the list view shows the change only
     * after that call.
     */
    public void removeAll(){
        list.clear();
    }
    @Override
    public Object getItem(int i) {
        return list.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }
    public void addItem(QueryRecord item)
    {
        list.add(item);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        try
        {

        // The holder comes from the recycled row's tag; when no view is passed in, the holder kept
        // from the previous call is used.
        if( convertView != null ){
            viewHolder = (AssessmentRecordsHolder)convertView.getTag();

        }
            // Status 0 shows the loading panel with the request date and ID number; any other
            // status shows the result panel.
            if (list.get(position).getRequestStatus() == 0) {
                viewHolder.havaloaded.setVisibility(View.INVISIBLE);
                viewHolder.loading.setVisibility(View.VISIBLE);
                //初始化loading界面
                viewHolder.loading_time.setText(list.get(position).getRequestDate());
                viewHolder.loading_personid.setText(list.get(position).getPersonIDNumber());
                // The bar runs on a scale of 150; a schedule that has reached 150 is held at 149
                // and 99% instead of being shown complete.
                viewHolder.progress.setMax(150);               

              if (list.get(position).getSchedule() < 150) {
                      // 加载之前首先给进度条加载缓存的进度
                  asyncProgressLoader.loadProgress(position, list.get(position).getSchedule(), new MyCallBack(),viewHolder.progress,viewHolder.loadingprogress);// 传进度条和进度

              }
              else{                    
                viewHolder.progress.setProgress(149);
                viewHolder.loadingprogress.setText("99%");
              }
            }
            else {
                viewHolder.havaloaded.setVisibility(View.VISIBLE);
                viewHolder.loading.setVisibility(View.INVISIBLE);

                if(list.get(position).getEnsureStatus() == 0 && !"".equals(list.get(position).getPersonName())){
                    viewHolder.risklevel.setTextSize(14.8f);
                }
                viewHolder.risklevel.setText(getLevelString(list.get(position).getTotalScore(),list.get(position).getRequestStatus(), list.get(position).getEnsureStatus(),list.get(position).getPersonName()));

                viewHolder.time.setText(list.get(position).getRequestDate());
                viewHolder.personid.setText(list.get(position).getPersonIDNumber());
                viewHolder.name.setText(list.get(position).getPersonName());
                viewHolder.sex.setText(list.get(position).getSexType());


                viewHolder.supplier.setText(list.get(position).getSupplierName());

                // The forward arrow shows for every request status except 2.
                if(list.get(position).getRequestStatus() != 2){
                    viewHolder.togo.setVisibility(View.VISIBLE);
                }
                else{
                    viewHolder.togo.setVisibility(View.INVISIBLE);
                }
            }


        }
        catch(Exception e)
        {
        e.printStackTrace();
        }
        return convertView;

    }
   


    /**
     * 传递进度用的callback,把还有进度条和控制进度的文字传过来
     */
    class MyCallBack implements AsyncProgressLoader.Callback {

        @Override
        public void loaded(Integer position,Integer schedule,ProgressBar progress_bar,TextView progress_text ) {
        	if(progress_bar != null && progress_text !=null){
        		progress_bar.setProgress(schedule);
        		progress_text.setText(schedule*100/150+"%");
        	}
        }
    }
    
    class AssessmentRecordsHolder
    {
        RelativeLayout havaloaded = null;
        RelativeLayout loading = null;
        ImageView riskbg = null;
        ImageView togo = null;
        TextView risklevel = null;
        TextView time = null;
        TextView personid = null;
        TextView name = null;
        TextView sex = null;
        TextView supplier = null;
        // 下面是loading界面的
        TextView loadingprogress = null;
        TextView loading_time = null;
        TextView loading_personid = null;
        ProgressBar progress = null;
    }

    private String getLevelString(int score, int status, int isEnsured, String reportName){
        return "";
    }
}
