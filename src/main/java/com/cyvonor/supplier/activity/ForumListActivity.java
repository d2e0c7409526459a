/*
 * Shows a scrolling list of forum topics for one group, fetched over HTTP on a background thread
 * and parsed with Gson. GetTopicsThread posts each parsed reply to the handler, which swaps the
 * contents of noteList on the main thread and refreshes TopicAdapter. While drawing rows, the
 * adapter calls loadPic for avatars and pictures missing from ImageCache, and loadPic sends
 * message 1 again once a bitmap is ready so the rows redraw. The fields isLoading, allLoaded and
 * pageSize are shared by the main thread and the loader threads and decide whether a new request
 * starts. Every request asks for page 1 with a growing page size instead of fetching further
 * pages.
 */
package com.cyvonor.supplier.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonor.application.SupplierApplication;
import com.cyvonor.model.Topic;
import com.cyvonor.model.TopicList;
import com.cyvonor.thread.FixedThreadPool;
import com.cyvonor.util.BitmapUtil;
import com.cyvonor.util.ImageCache;
import com.cyvonor.util.NetworkUtil;
import com.cyvonor.util.UtilDate;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.MyForumImageView;
import com.cyvonor.view.MyPaddingTextViewBottom;
import com.cyvonor.view.MyPaddingTextViewTop;
import com.cyvonor.view.MyRoundImageView;
import com.cyvonor.view.MyTextView;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Acts as its own click listener for the back and post views and as its own scroll listener, which
 * starts a larger reload when the last row comes into view.
 */
public class ForumListActivity extends Activity implements View.OnClickListener,
		AbsListView.OnScrollListener {

	private ListView mListView;
	private Context context;
	private Date today;
	private String accountNo;
	private SharedPreferences sharedata;
	/**
	 * The same list instance is handed to TopicAdapter, so refilling it in the handler changes
	 * what the adapter shows; the item click handler also reads it by position.
	 */
	private List<Topic> noteList;
	private TopicAdapter mAdapter;
	private ImageView backIV;
	private TextView postTV;

	/**
	 * Set to true before each GetTopicsThread starts and set back to false by that thread when its
	 * reply is handled or fails, so scrolling cannot start a second request while one is running.
	 */
	private boolean isLoading;
	/**
	 * Set by GetTopicsThread when a reply holds fewer topics than were asked for; it stops
	 * onScroll from requesting more until a RESULT_OK reload clears it.
	 */
	private boolean allLoaded;
	private RelativeLayout rlLoading;
	// 屏幕宽度
	private int width;
	/**
	 * Root of the on-disk image cache; loadPic appends the server-side image path to it, and
	 * isInsidePicDir checks that the result stays beneath it.
	 */
	private final String picDir = Environment.getExternalStorageDirectory()
			+ "/.anansupplier";
	private String cityId;
	/**
	 * Size of the next request, raised by 10 each time a full page arrives: 10 topics asked and 10
	 * received makes it 20, and if 20 are asked and 14 come back, allLoaded is set instead.
	 */
	private int pageSize = 10;
	// 当前小组Id
	private int groupId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_forum_list);
		context = this;
		width = getResources().getDisplayMetrics().widthPixels;
		// Becomes -1 when the extra is missing, and that value is still sent to the server.
		groupId = getIntent().getIntExtra("groupId", -1);
		sharedata = context.getSharedPreferences("data", Context.MODE_PRIVATE);
		accountNo = sharedata.getString("loginname", "");
		isLoading = false;
		allLoaded = false;
		// Creates the two subfolders that loadPic writes topic pictures and avatars into; a
		// failure is only logged.
		try {
			File fileDir = new File(picDir + "/media/topic/");
			if (!fileDir.exists()) {
				fileDir.mkdirs();
			}
			fileDir = new File(picDir + "/media/account/");
			if (!fileDir.exists()) {
				fileDir.mkdirs();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Reference time for the "last reply" labels in getView, renewed by every message 1.
		today = new Date();
		mListView = (ListView) findViewById(R.id.listview);
		rlLoading = (RelativeLayout) findViewById(R.id.rl_loading);
		backIV = (ImageView) findViewById(R.id.toback);
		backIV.setOnClickListener(this);
		postTV = (TextView) findViewById(R.id.post_tv);
		postTV.setOnClickListener(this);
		cityId = sharedata.getString("cityId_", "1673");
		noteList = new ArrayList<Topic>();
		mAdapter = new TopicAdapter(context, noteList);
		mListView.setAdapter(mAdapter);
		mListView.setOnScrollListener(ForumListActivity.this);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent in = new Intent();
				in.setClass(context, ForumDetailActivity.class);
				// Topic is put into the Intent as an extra, so it must be Parcelable or
				// Serializable; request code 1 makes onActivityResult reload the list on
				// RESULT_OK.
				in.putExtra("topic", noteList.get(position));
				startActivityForResult(in, 1);
			}
		});
		// The loading view is hidden only by message 1 or 2 from the handler, so with no network
		// no thread starts and it stays visible.
		rlLoading.setVisibility(View.VISIBLE);
		if (NetworkUtil.isNetworkAvail(SupplierApplication.getInstance())) {
			if (!isLoading) {
				isLoading = true;
				new GetTopicsThread(10, 1, groupId).start();
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Created as a field while the activity is built on the main thread, so handleMessage runs on
	 * the main thread for messages sent from any loader or download thread.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Message 1 means data or images changed; one that carries a page of topics replaces
			// the list first. It also refreshes "today", so the relative reply times are
			// recomputed against the current clock. Message 2 only hides the loading view.
			switch (msg.what) {
			case 1:
				today = new Date();
				synchronized (noteList) {
					if (msg.obj != null) {
						noteList.clear();
						noteList.addAll((List<Topic>) msg.obj);
					}
					mAdapter.notifyDataSetChanged();
				}
				rlLoading.setVisibility(View.GONE);
				break;
			case 2:
				rlLoading.setVisibility(View.GONE);
				break;
			default:
				break;
			}
		};
	};

	/**
	 * 加载用户头像或话题图片
	 */
	void loadPic(final String url, String picName, final boolean isAccountIcon) {
		// picName is the same relative path that follows the host in url, so the cached file
		// mirrors the server path under picDir.
		final String picPath = picDir + picName;
		final File file = new File(picPath);
		// Canonical paths resolve segments such as "..", so a name that leads outside picDir is
		// rejected and that image is never loaded.
		if (!isInsidePicDir(file)) {
			return;
		}
		// A cached file is decoded right here on the calling thread, which is the main thread when
		// called from getView; message 1 then redraws the rows, which now find the bitmap in
		// ImageCache.
		boolean fileIsExist = file.exists();
		if (fileIsExist) {
			// 处理数据
			Log.e("==getBitmapFromUrl==", "从本地获取图片");
			if (isAccountIcon) {
				Bitmap tempBitmap = BitmapUtil.getBitmap(picPath);
				if (tempBitmap != null) {
					ImageCache.getInstance().save(url, tempBitmap);
					handler.sendEmptyMessage(1);
				}
			} else {
				// Topic pictures are decoded for a size near width/5, then centre-cropped to a
				// square no larger than width/6: on a 1080-pixel screen a 300x200 result gives len
				// 200, capped to 180.
				Bitmap tempBitmap = BitmapUtil.decodeWantedBitmap(picPath,
						width / 5, width / 5);
				Bitmap b2 = null;
				if (tempBitmap != null) {
					int len = Math.min(tempBitmap.getWidth(),
							tempBitmap.getHeight());
					if (len > width / 6) {
						len = width / 6;
					}
					b2 = ThumbnailUtils.extractThumbnail(tempBitmap, len, len);
					ImageCache.getInstance().save(url, b2);
					handler.sendEmptyMessage(1);
				}
			}

		} else {
			// getView calls loadPic on every redraw while a bitmap is missing, so the URL is
			// marked as downloading before the task is queued to keep one download per URL.
			if (ImageCache.getInstance().isDownloading(url)) {
				// 已经在下载可以return
				return;
			}
			ImageCache.getInstance().addDownloadingUrl(url);
			Log.e("ImageCache.getInstance()添加下载url", url);
			FixedThreadPool.getInstance().getFixedThreadPool()
					.execute(new Thread() {
						@Override
						public void run() {
							try {
								InputStream inputStream = new URL(url)
										.openStream();
								Log.e("执行图片下载", url);
								Bitmap b1 = null;
								Bitmap b2 = null;
								// Avatars are decoded from the stream and cut into a circle whose
								// side is capped at width*7/65, e.g. 116 pixels on a 1080-pixel
								// screen; SRC_IN keeps the image only where the circle was drawn,
								// and the top-left srcLen square of the source is scaled into it.
								if (isAccountIcon) {
									b1 = BitmapFactory
											.decodeStream(inputStream);
									inputStream.close();
									if (b1 == null) {
										// Throwing sends a non-image reply to the catch below,
										// which records the failure and deletes the file.
										throw new IOException("not an image: " + url);
									}

									int srcLen = Math.min(b1.getHeight(),
											b1.getWidth());
									int len = srcLen;
									if (len > width * 7 / 65) {
										len = width * 7 / 65;
									}
									b2 = Bitmap.createBitmap(len, len,
											Bitmap.Config.ARGB_8888);
									Canvas canvas = new Canvas(b2);
									Paint p = new Paint();
									p.setAntiAlias(true);
									canvas.drawCircle(len / 2, len / 2,
											len / 2, p);
									p.setXfermode(new PorterDuffXfermode(
											PorterDuff.Mode.SRC_IN));
									Rect rect = new Rect(0, 0, len, len);
									canvas.drawBitmap(b1, new Rect(0, 0, srcLen,
											srcLen), rect, p);
									ImageCache.getInstance().save(url, b2);
								}

								// The avatar stream is already used up, so the circular PNG is
								// stored instead of the original bytes; topic pictures are copied
								// raw and not cached here, since the redraw from message 1 calls
								// loadPic again, which now finds the file and decodes it.
								try {
									file.createNewFile();
									FileOutputStream fileOutputStream = new FileOutputStream(
											file);
									if (!isAccountIcon) {
										byte[] buffer = new byte[1024];
										int length = -1;
										while ((length = inputStream.read(
												buffer, 0, buffer.length)) != -1) {
											// read returns 0 only for a zero-length buffer, which
											// is treated like the end of the stream.
											if (length > 0) {
												fileOutputStream.write(buffer,
														0, length);
											} else {
												break;
											}
										}
										inputStream.close();
									} else {
										b2.compress(Bitmap.CompressFormat.PNG, 100,
												fileOutputStream);
									}
									fileOutputStream.flush();
									fileOutputStream.close();
									Log.e("图片下载线程" + url, "完成");
									handler.sendEmptyMessage(1);
								} catch (FileNotFoundException e) {
									e.printStackTrace();
								}

							} catch (IOException e) {
								ImageCache.getInstance().recordDownloadFailure(
										url);
								// a copy cut off part way is not kept, so a later load downloads it again
								file.delete();
								e.printStackTrace();
							}
							// The pool only uses this Thread as a Runnable, and Thread.run with no
							// target does nothing.
							super.run();
						};
					});
		}
	}

	/**
	 * True only when the canonical path starts with picDir's canonical path plus a separator, so
	 * picDir itself or a sibling such as ".anansupplierX" fails, and any IOException while
	 * resolving gives false.
	 */
	private boolean isInsidePicDir(File file) {
		try {
			String base = new File(picDir).getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.post_tv:
			Intent in = new Intent();
			// Request code 1 is shared with the detail screen, so posting and returning RESULT_OK
			// reloads the list.
			in.putExtra("groupId", groupId);
			in.setClass(ForumListActivity.this, ForumPostActivity.class);
			startActivityForResult(in, 1);
			break;
		case R.id.toback:
			finish();
			break;

		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only request code 1 with RESULT_OK reloads; other result codes leave the list as it is.
		switch (requestCode) {
		case 1:
			switch (resultCode) {
			case RESULT_OK:
				if (!isLoading) {
					if (NetworkUtil.isNetworkAvail(SupplierApplication
							.getInstance())) {
						isLoading = true;
						// After returning with RESULT_OK from the detail or post screen, the list
						// is reloaded from the first 10 topics, and can grow again from there.
						pageSize = 10;
						allLoaded = false;
						new GetTopicsThread(pageSize, 1, groupId).start();
					}
				}
				break;
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// True once the last row is visible, e.g. first 5 plus 5 visible out of 10; totalItemCount
		// > 0 keeps an empty list from triggering a load, and the guards below stop repeats while
		// scrolling continues.
		if ((firstVisibleItem + visibleItemCount == totalItemCount)
				&& totalItemCount > 0) {
			if (!allLoaded) {
				if (!isLoading) {
					if (NetworkUtil.isNetworkAvail(SupplierApplication
							.getInstance())) {
						isLoading = true;
						// Asking for page 1 with the larger pageSize fetches the whole list again
						// from the start, and the handler replaces noteList with it.
						new GetTopicsThread(pageSize, 1, groupId).start();
					}
				}
			}
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	/**
	 * Holds the row's views so a recycled row, found through its tag, skips findViewById.
	 */
	class ViewHolder {
		MyTextView title;
		MyPaddingTextViewTop name;
		MyPaddingTextViewBottom lastMessage;
		MyPaddingTextViewBottom comment;
		MyRoundImageView image;
		MyForumImageView pic1;
		MyForumImageView pic2;
		TextView postTime;
	}

	private class TopicAdapter extends BaseAdapter {

		private LayoutInflater inflater;
		private List<Topic> noteList;

		TopicAdapter(Context context, List<Topic> noteList) {
			this.inflater = LayoutInflater.from(context);
			this.noteList = noteList;
		}

		@Override
		public int getCount() {
			if (this.noteList != null) {
				return this.noteList.size();
			} else {
				return 0;
			}
		}

		/**
		 * Returns null and 0 for every position; the item click handler reads noteList directly
		 * instead of using these.
		 */
		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder = null;
			Topic topic = noteList.get(position);
			String accountType = topic.getAccountType();
			String nickName = topic.getNickName();
			if (convertView == null) {
				convertView = this.inflater.inflate(
						R.layout.adapter_forum_list, null);
				holder = new ViewHolder();
				holder.title = (MyTextView) convertView
						.findViewById(R.id.title_tv);
				holder.name = (MyPaddingTextViewTop) convertView
						.findViewById(R.id.name_tv);
				holder.lastMessage = (MyPaddingTextViewBottom) convertView
						.findViewById(R.id.last_message_tv);
				holder.comment = (MyPaddingTextViewBottom) convertView
						.findViewById(R.id.coment_tv);
				holder.image = (MyRoundImageView) convertView
						.findViewById(R.id.icon_iv);
				holder.pic1 = (MyForumImageView) convertView
						.findViewById(R.id.pic_iv_1);
				holder.pic2 = (MyForumImageView) convertView
						.findViewById(R.id.pic_iv_2);
				holder.postTime = (TextView) convertView
						.findViewById(R.id.tv_posttime);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// The doctor icon is decoded on every call as the starting avatar before the topic's
			// own avatar is chosen.
			Bitmap def = BitmapFactory.decodeResource(getResources(),
					R.drawable.icon_doctor);
			holder.image.setImageBitmap(def);
			// For any non-null topic the pic1 and pic2 checks below set visibility again, so this
			// choice only stays when the topic is null.
			if (position == 1) {
				holder.pic1.setVisibility(View.VISIBLE);
				holder.pic2.setVisibility(View.VISIBLE);
			} else {
				holder.pic1.setVisibility(View.GONE);
				holder.pic2.setVisibility(View.GONE);
			}
			if (topic != null) {
				if (topic.getContent() != null)
					holder.title.setText(topic.getContent());
				if (topic.getNickName() != null) {
					holder.name.setText(topic.getNickName());
				}
				if (topic.getReplyNum() != null) {
					holder.comment.setText(topic.getReplyNum() + "评论");
				}
				if (topic.getCreatedOn() != null)
					holder.postTime.setText(topic.getCreatedOn());

				String lastReplyTime = topic.getLastReplyTime();
				if (lastReplyTime != null && !lastReplyTime.equals("")) {
					Date lastMessageTime = UtilDate.stringToDate(lastReplyTime,
							UtilDate.SOMEDATEANDTIME_EN);
					// Minutes since the last reply, e.g. 150 shows "2小时前" and 3000 shows "2天前"; a
					// value of 1 or less, including a reply time after today, shows "刚刚".
					long temp = (today.getTime() - lastMessageTime.getTime()) / 1000 / 60;
					if (temp <= 1) {
						holder.lastMessage.setText("最后回应: 刚刚");
					} else if (temp < 60) {
						holder.lastMessage.setText("最后回应: " + temp + "分钟前");
					} else if (temp >= 60 && temp < 24 * 60) {
						holder.lastMessage.setText("最后回应: " + temp / 60 + "小时前");
					} else if (temp >= 24 * 60) {
						holder.lastMessage.setText("最后回应: " + temp / 60 / 24
								+ "天前");
					}
				} else {
					// 显示无最后回应
					holder.lastMessage.setText("");
				}
				String imageUrl = topic.getAccountPic();
				// A cached avatar is shown at once; otherwise a download starts and a placeholder
				// is chosen from the account type and nickname, and a patient with a null nickname
				// keeps the default icon.
				if (imageUrl != null && !imageUrl.equals("")) {
					if (ImageCache.getInstance().getBitmap(
							"http://image.supplier.example" + imageUrl) != null) {
						holder.image.setImageBitmap(ImageCache.getInstance()
								.getBitmap("http://image.supplier.example" + imageUrl));
					} else {
						loadPic("http://image.supplier.example" + imageUrl, imageUrl, true);
						if (TextUtils.equals(accountType, "patient")) {
							if (nickName != null) {
								if (nickName.contains("先生")) {
									holder.image
											.setImageResource(R.drawable.icon_man);
								} else if (nickName.contains("女士")) {
									holder.image
											.setImageResource(R.drawable.icon_women);
								} else {
									holder.image
											.setImageResource(R.drawable.icon_man);
								}
							}
						} else {
							if (TextUtils.equals(accountType, "doctor")) {
								holder.image
										.setImageResource(R.drawable.icon_doctor);
							} else {
								holder.image
										.setImageResource(R.drawable.icon_man);
							}
						}
					}
				} else {
					if (TextUtils.equals(accountType, "patient")) {
						if (nickName != null) {
							if (nickName.contains("先生")) {
								holder.image
										.setImageResource(R.drawable.icon_man);
							} else if (nickName.contains("女士")) {
								holder.image
										.setImageResource(R.drawable.icon_women);
							} else {
								holder.image
										.setImageResource(R.drawable.icon_man);
							}
						}
					} else {
						if (TextUtils.equals(accountType, "doctor")) {
							holder.image
									.setImageResource(R.drawable.icon_doctor);
						} else {
							holder.image
									.setImageResource(R.drawable.icon_man);
						}
					}
				}
				String pic1 = topic.getPic1();
				// The picture view stays hidden until its bitmap is cached; the redraw that
				// loadPic triggers then shows it.
				if (pic1 != null && !pic1.equals("")) {
					if (ImageCache.getInstance().getBitmap(
							"http://image.supplier.example" + pic1) != null) {
						holder.pic1.setVisibility(View.VISIBLE);
						holder.pic1.setImageBitmap(ImageCache.getInstance()
								.getBitmap("http://image.supplier.example" + pic1));
					} else {
						holder.pic1.setVisibility(View.GONE);
						loadPic("http://image.supplier.example" + pic1, pic1, false);
					}
				} else {
					holder.pic1.setVisibility(View.GONE);
				}
				String pic2 = topic.getPic2();
				if (pic2 != null && !pic2.equals("")) {
					if (ImageCache.getInstance().getBitmap(
							"http://image.supplier.example" + pic2) != null) {
						holder.pic2.setVisibility(View.VISIBLE);
						holder.pic2.setImageBitmap(ImageCache.getInstance()
								.getBitmap("http://image.supplier.example" + pic2));
					} else {
						holder.pic2.setVisibility(View.GONE);
						loadPic("http://image.supplier.example" + pic2, pic2, false);
					}
				} else {
					holder.pic2.setVisibility(View.GONE);
				}

			}
			return convertView;
		}
	}

	/**
	 * 获取全部话题线程
	 */
	private class GetTopicsThread extends Thread {
		/**
		 * These fields hide the activity's fields of the same names, which is why the larger page
		 * size is written through ForumListActivity.this.
		 */
		private int pageSize;
		private int pageNumber;
		private int groupId;

		/**
		 * 构造一个获取全部主题的线程
		 */
		GetTopicsThread(int pageSize, int pageNumber, int groupId) {
			this.pageSize = pageSize;
			this.pageNumber = pageNumber;
			this.groupId = groupId;
		}

		@Override
		public void run() {
			try {
				Map<String, String> params = new HashMap<String, String>();
				params.put("pageSize", pageSize + "");
				Log.e("pageSize", pageSize + "");
				params.put("pageNumber", pageNumber + "");
				Log.e("pageNumber", pageNumber + "");
				params.put("groupId", groupId + "");
				// synPost blocks this worker thread; a null reply leaves the list unchanged, but
				// isLoading is still reset and the loading view hidden.
				String topicList = WebRequestUtils.getInstance(
						getApplicationContext()).synPost(
						"http://m.supplier.example/gateway/getTopics.action", params);
				if (topicList != null) {
					Log.e("收到全部话题列表", topicList);
					Gson gson = new Gson();
					TopicList bean = gson.fromJson(topicList, TopicList.class);
					if (bean != null && bean.getErrorCode() != null
							&& bean.getErrorCode().equals("ACK")) {
						List<Topic> topicL = bean.getTopics();
						if (topicL != null && topicL.size() > 0) {
							// A short page means the server has no more topics; a full page makes
							// the next request ask for 10 more than this one did.
							if (topicL.size() < pageSize) {
								allLoaded = true;
							} else {
								ForumListActivity.this.pageSize = pageSize + 10;
							}
							// The first topic's content is saved with the current time in the
							// "data" preferences whenever it is non-empty.
							String communityContent = topicL.get(0)
									.getContent();
							if (communityContent != null
									&& !communityContent.equals("")) {
								// 把第一条话题的内容和更新时间记入shared
								sharedata
										.edit()
										.putString("communityContent",
												communityContent)
										.putLong(
												"communityContentUpdateDate",
												System.currentTimeMillis())
										.commit();
							}
							Log.e("topicList", "size>0");
							// The handler replaces the list on the main thread, right before its
							// notifyDataSetChanged. An empty or non-"ACK" reply leaves the current
							// list untouched.
							handler.obtainMessage(1, topicL).sendToTarget();
						}
					}
				}
				// Reset before message 2 so that the next scroll can start a request; after an
				// exception only isLoading is reset, and the loading view is not hidden by message
				// 2.
				isLoading = false;
				handler.sendEmptyMessage(2);

			} catch (Exception e) {
				e.printStackTrace();
				isLoading = false;
			}
			super.run();
		}

	}

}
