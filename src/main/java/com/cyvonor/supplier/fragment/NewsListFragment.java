/*
 * Shows a paged list of articles with pull-down refresh and pull-up paging, and opens a tapped
 * article in a web view. Each load runs on a worker thread that posts the gateway's reply to
 * MyHandler as message 1, or message 4 when the reply is null. Message 1 is parsed on the UI
 * thread into detailList, which the adapter shares by reference. The fields myPageNumber,
 * refreshMode and totalPages carry paging state between the UI thread and the workers. Per-account
 * read records in the local FinalDb turn read titles grey, and each tap also posts a browse record
 * to the server.
 */
package com.cyvonor.supplier.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvonor.application.SupplierApplication;
import com.cyvonor.model.Article;
import com.cyvonor.model.ArticleRead;
import com.cyvonor.supplier.activity.R;
import com.cyvonor.supplier.activity.WebViewActivity;
import com.cyvonor.supplier.listener.FinalDbUpdateListener;
import com.cyvonor.util.ImageDownLoader;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogLoading;
import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.FinalDb;
import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 新闻列表fragment
 *
 */

public class NewsListFragment extends Fragment{
	private Context context;
	private List<Article> detailList = new ArrayList<Article>();
	private int pageNumber;
	private int pageSize;
	private int totalCount;
	/**
	 * Last page count reported by a successful response; while it is 0, before any such response,
	 * every pull-up takes the no-more-pages branch.
	 */
	private int totalPages=0;
	/**
	 * One-based page sent with the next request: reset to 1 on pull-down, raised on pull-up, and
	 * lowered again when an append request returns null.
	 */
	private int myPageNumber=1;
    private boolean isLoading;
    private DialogLoading loadingDialog;
    private MyHandler handler;
    private ArticleAdapter mAdapter;
    /**
     * Selects how showListView merges a page: 1 replaces the list (first load and pull-down), 2
     * appends (pull-up).
     */
    private int refreshMode = 1;
	private ImageDownLoader mImageDownLoader;
    private Bitmap defaultBitmap;
	private View viewRoot = null;
	protected Activity mainActivity;
	private PullToRefreshListView listView;
	@ViewInject(id = R.id.lv_newslist)
	private PullToRefreshListView newListLV;
	private FinalDb finalDb;
	private SharedPreferences sharedata;
    private String accountNo;
	/**
	 * Article from the most recent tap; saveBrowseRecordsThread reads this and shareTitle when it
	 * runs, not when it is started.
	 */
	private Long articleId = null;
	private String shareTitle;

	/**
	 * Uses the application context, so the preferences, image loader and database come from the
	 * application rather than an activity.
	 */
	public NewsListFragment() { this(SupplierApplication.getInstance()); }

	/**
	 * Builds everything that needs only a Context. mainActivity is set in onAttach, which runs
	 * after construction, so the dialog built below may fail; any exception is swallowed, and
	 * onCreateView builds the dialog again when it is still null.
	 */
	@SuppressLint("ValidFragment")
	public NewsListFragment(Context context){
		
		this.context = context;
		handler = new MyHandler(this);
		mImageDownLoader = new ImageDownLoader(context);
        defaultBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_default_pic);
		// Opens the database with schema version 4; the listener is handed to FinalDb for
		// upgrades.
		finalDb=FinalDb.create(SupplierApplication.getInstance(), "ananjiayouhaoyi_for_supplier.db", true, 4,new FinalDbUpdateListener());

		sharedata = context.getSharedPreferences("data", Context.MODE_PRIVATE);
		// With no stored login name this is empty, and both saveArticleRead and existArticleRead
		// then do nothing.
		accountNo = sharedata.getString("loginname", "");
		try {
			loadingDialog = new DialogLoading(mainActivity);
		} catch (Exception e){ }
	}

	@Override
	public void onResume() {
		super.onResume();
		// Fetches again only when the list is empty, so returning to a filled list keeps its rows
		// and scroll position.
		if(detailList==null||detailList.size()<=0){
			loadArticles();
		}
	}

	/**
	 * Deletes any matching row before saving, so each account and article pair keeps at most one
	 * read record.
	 */
	private void saveArticleRead(Long articleId){
		if(TextUtils.isEmpty(accountNo)){
			return;
		}
		if(articleId==null){
			return;
		}
		// Doubles each single quote so the account name stays inside the quoted literal of the
		// where clause.
		String safeAccountNo = accountNo.replace("'", "''");
		finalDb.deleteByWhere(ArticleRead.class, "accountNo='"+safeAccountNo+"' and articleId="+articleId);
		ArticleRead read = new ArticleRead();
		read.setAccountNo(accountNo);
        read.setArticleId(articleId);
		finalDb.save(read);
	}

	/**查询数据库是否存在这条新闻的阅读记录
	 * @return 存在返回true 否则返回false*/
	private boolean existArticleRead(Long articleId){
		if(TextUtils.isEmpty(accountNo)){
			return false;
		}
		if(articleId==null){
			return false;
		}
		String safeAccountNo = accountNo.replace("'", "''");
		String where = "accountNo='" + safeAccountNo + "' and articleId="+articleId;
		List<ArticleRead> list = finalDb.findAllByWhere(ArticleRead.class, where, " articleId desc");
		if (list != null && list.size() > 0) {
			return true;
		}
		return false;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The inflated view is cached across calls, and a view can have only one parent, so it is
		// detached from the previous container before it is returned again.
		if(viewRoot!=null && viewRoot.getParent()!=null){
			((ViewGroup)viewRoot.getParent()).removeAllViews();
		}
		// Inflation, listener wiring and the first load happen only once; later calls return the
		// cached view and start no request.
		if(viewRoot==null){
			viewRoot = inflater.inflate(R.layout.news_list_fragment, container, false);
			try {
				FinalActivity.initInjectedView(this, viewRoot);
				listView = (PullToRefreshListView) viewRoot.findViewById(R.id.lv_newslist);
				mAdapter = new ArticleAdapter(mainActivity,detailList);
				listView.setAdapter(mAdapter);
				/**
				 * listView的item点击
				 */
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						try {
							Intent intent = new Intent();
							// The pull-to-refresh list puts its header at position 0, so position
							// 1 maps to detailList index 0.
							Article article = detailList.get(position-1);
							articleId = article.getArticleId();
							shareTitle = article.getTitle();
                            saveArticleRead(article.getArticleId());
							String pageUrl = article.getPageUrl();
							// Falls back to a URL built from the article id when the article has
							// no page URL.
							intent.putExtra("pageUrl",(TextUtils.isEmpty(pageUrl) ? ("http://m.news-portal.example/cms/" + article.getArticleId()) : pageUrl));
							intent.setClass(mainActivity,WebViewActivity.class);
							intent.putExtra("needShare", true);
							startActivity(intent);
							// 保存浏览记录
							new saveBrowseRecordsThread().start();
							// Redraws the rows so the tapped title switches to the read color, now
							// that its record is saved.
							mAdapter.notifyDataSetChanged();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
				// BOTH turns on pull-down (onPullDownToRefresh) and pull-up (onPullUpToRefresh).
				listView.setMode(PullToRefreshBase.Mode.BOTH);
		        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase refreshView) {
						// 下拉刷新
						myPageNumber=1;
						isLoading = true;
						refreshMode = 1;
						loadArticles();
					}

					@Override
					public void onPullUpToRefresh(PullToRefreshBase refreshView) {
						// 上拉加载
						Log.e("上拉加载","上拉加载");
						// The page is raised before the check. For example, with totalPages 3 and
						// myPageNumber 3 it becomes 4, and 4 > 3 selects the else branch.
						myPageNumber++;
						refreshMode = 2;
						if(myPageNumber<=totalPages){
							isLoading = true;
							loadArticles();
						}else{
							Log.e("总大小", ""+detailList.size());
							// No request is made, so message 4 is posted after one second to end
							// the refresh indicator.
							listView.postDelayed(new Runnable() {
								@Override
								public void run() {
									handler.sendEmptyMessage(4);
								}
							}, 1000);
						}
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
				Log.e("==initFragmentView==", "出错啦");
			}
			try {
				// Shows the dialog before the first load; MyHandler dismisses it when any message
				// arrives.
				if(loadingDialog==null){
					loadingDialog = new DialogLoading(mainActivity);
				}
				if(loadingDialog!=null){
					loadingDialog.show();
				}
			} catch (Exception e){ }
			loadArticles();
		}
		return viewRoot;
	}
	
	 /**
	  * Every call starts its own thread, with the request parameters read from the fields at that
	  * moment.
	  */
	 private void loadArticles(){
        new GetArticleThread().start();
    }

    //加载文章列表
    private class GetArticleThread extends Thread{
        /**
         * Posts synchronously off the UI thread. A non-null body goes to the handler as message 1
         * under the key "articleListStr"; a null body sends message 4 instead.
         */
        public void run(){
            try {
                Map<String,String> params = new HashMap<String,String>();
                params.put("fromAccountType", "doctor");
                params.put("pageNumber",""+myPageNumber);
                params.put("pageSize",""+pageSize);
                String urlResult = WebRequestUtils.getInstance(mainActivity).synPost("http://m.news-portal.example/gateway/loadArticleListV2.action", params);
                if(urlResult!=null){
                    Message message = handler.obtainMessage(1);
                    message.getData().putString("articleListStr", urlResult);
                    handler.sendMessage(message);
                    isLoading = false;
                }else{
                    isLoading = false;
                    // Undoes the pull-up increment so the same page is asked for again; for
                    // example, page 2 raised to 3 returns to 2 when the request for 3 yields null.
                    if(refreshMode==2) myPageNumber--;
                    handler.sendEmptyMessage(4);
                }
                super.run();
            } catch (Exception e) {
                Log.e("GetArticleThread===", "出错了");
                e.printStackTrace();
            }
        }
    }

    /*** 关闭加载 */
    private void hideLoading() {
        try {
            if (loadingDialog != null) {
                loadingDialog.dismiss();
            }
        } catch (Exception e){ }
    }
    /**
     * Ends the pull indicator without touching the list; used for message 4.
     */
    private void closeLoading(){
        listView.onRefreshComplete();
    }

    //刷新页面
    private void showListView(String msg){
        try {
            synchronized (detailList) {
                if(!TextUtils.isEmpty(msg)){
                    JSONObject json = new JSONObject(msg);
                    String errorCode = json.getString("errorCode");
                    if(errorCode !=null && errorCode.equals("ACK")){
                        totalPages = json.getInt("totalPages");

                        JSONArray jsonArr = json.getJSONArray("articles");
                        Gson gson = new Gson();
                        // The clear sits inside the ACK branch, so a refresh that fails keeps the
                        // old rows on screen.
                        if (refreshMode==1) detailList.clear();
                        for(int i =0;i<jsonArr.length();i++){
                            // Each array element is read back as a JSON string and mapped to
                            // Article with Gson.
                            Article article = gson.fromJson(jsonArr.getString(i),Article.class);
                            detailList.add(article);
                        }
                    }
                }
                mAdapter.notifyDataSetChanged();
                listView.onRefreshComplete();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("==showListView==", "出错啦");
        }
    }

    @Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mainActivity = activity;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
	}
	
	/**新闻列表适配器*/
    private class ArticleAdapter extends BaseAdapter{
        private LayoutInflater inflater=null;
        private List<Article> list;
        public ArticleAdapter(Context context,List<Article> list1){
            inflater=LayoutInflater.from(context);
            list=list1;
        }
		@Override
		public int getCount() {
			if(list!=null){
				return list.size() ;
			}else{
				return 0;
			}
		}
		@Override
		public Object getItem(int position) {
			// Item lookups are unused; the click handler reads detailList directly by position.
			return null;
		}
		@Override
		public long getItemId(int position) {
			return 0;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder=null;
            if(convertView==null){
                convertView=inflater.inflate(R.layout.adaptor_article_list,null);
                holder=new ViewHolder();
                holder.titleTV=(TextView) convertView.findViewById(R.id.tv_title);
                holder.picIV=(ImageView) convertView.findViewById(R.id.iv_pic);
                holder.createdonTV=(TextView) convertView.findViewById(R.id.tv_time);
                holder.sourceTV=(TextView) convertView.findViewById(R.id.tv_source);
                convertView.setTag(holder);
            }else{
                holder=(ViewHolder) convertView.getTag();
            }
            try {
                Article article = list.get(position);
                if(article!=null){
                    //文章的标题
                    String title = article.getTitle();
                    if(title==null){
                        title="";
                    }
                    if(title.length() > 30){
                        title = title.substring(0, 30)+"...";
                    }
                    holder.titleTV.setText(title);
                    if(existArticleRead(article.getArticleId())){
                        holder.titleTV.setTextColor(mainActivity.getResources().getColor(
                                R.color.news_bottom_gray));
                    }else{
                        holder.titleTV.setTextColor(mainActivity.getResources().getColor(
                                R.color.c7));
                    }

                    //来源
                    String source = article.getSource();
                    if(source==null){
                        source="";
                    }
                    holder.sourceTV.setText(source);
                    //时间
                    String createdOn = article.getCreatedOn();
                    if(createdOn==null){
                        createdOn="";
                    }
                    if(createdOn.length()>10){
                        createdOn = createdOn.substring(0, 10);
                    }
                    holder.createdonTV.setText(createdOn);
                    //图片
                    if(TextUtils.isEmpty(article.getPic3())){
                        holder.picIV.setImageResource(R.drawable.anan_logo);
                    } else {
                        String picUrl = article.getPic3();
                        if(article.getPic3()!=null && article.getPic3().indexOf("http://image.news-portal.example")<0){
                            picUrl = "http://image.news-portal.example"+picUrl;
                        }
                        if(picUrl!=null && !picUrl.equals("")){
                            // 缓存键：去掉URL中的非单词字符
                            final String picName = picUrl.replaceAll("[^\\w]", "");
                            Bitmap bitmap = mImageDownLoader.showCacheBitmap(picName);
                            if(bitmap == null){
                                final ImageView avatarView = holder.picIV;
                                // Recycled rows can be rebound before the download ends, so the
                                // URL is tagged on the view and the callback sets the bitmap only
                                // if the tag still matches.
                                avatarView.setTag(picUrl);
                                mImageDownLoader.downloadImage(picUrl, defaultBitmap, new ImageDownLoader.onImageLoaderListener() {
                                    @Override
                                    public void onImageLoader(Bitmap bitmap, String url) {
                                        if(avatarView!=null && bitmap!=null && ((String)avatarView.getTag()).equals(url)){
                                            avatarView.setImageBitmap(bitmap);
                                        }
                                    }
                                });
                            }else{
                                holder.picIV.setImageBitmap(bitmap);
                            }
                        } else {
                            holder.picIV.setImageResource(R.drawable.anan_logo);
                        }
                    }
                }
            } catch (Exception e){
                e.printStackTrace();
                Log.e("==ArticleAdapter==","出错了");
            }
            return convertView;
		}
		
		private class ViewHolder{
			public TextView titleTV;
            public ImageView picIV;
            public TextView createdonTV;
            public TextView sourceTV;
        }
    }
    
    /**新闻列表异步消息处理handler类*/
    static class MyHandler extends Handler {
        WeakReference<NewsListFragment> mActivity;
 
        MyHandler(NewsListFragment fragment) {
        	mActivity = new WeakReference<NewsListFragment>(fragment);
        }
 
        @Override
        public void handleMessage(Message msg) {
        	NewsListFragment fragment = mActivity.get();
            if (fragment!=null) {
            	// Any message closes the loading dialog, including code 4 sent when the request
            	// returns null.
            	fragment.hideLoading();
            }
            switch (msg.what) {
                case 1:
                	fragment.showListView(msg.getData().getString("articleListStr"));
                    break;
                case 4:
                	fragment.closeLoading();
                	break;
                default:
                	
                	break;
            }
        }
    }
    
    /**增加浏览记录*/
	private class saveBrowseRecordsThread extends Thread{
		public void run(){
			try {
				if(articleId!=null){
					Map<String,String> params = new HashMap<String,String>();
					params.put("fromAccountType", "doctor");
					params.put("fromAccountNo", accountNo);
					params.put("objectType", "articleDetail");
					params.put("objectId", ""+articleId);
					params.put("title", shareTitle);
					WebRequestUtils.getInstance(
							mainActivity.getApplicationContext()).synPost(
							"http://m.news-portal.example/gateway/saveBrowseRecords.action", params);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			super.run();
		}
	}
}
