/*
 * Shows one forum topic and its replies in a ListView, and lets the logged-in user post a reply
 * that can start with an "@nickname " mention. onCreate puts the topic from the intent at index 0
 * of noteList and starts GetRepliesThread. That thread hands the topic plus replies to the handler
 * as message 1, which refills noteList, the same list TopicAdapter reads. Scrolling to the bottom
 * fetches again until allLoaded is set. The send button starts AddReplyThread, whose success
 * message 2 may trigger a refetch. Typing "@" alone swaps in NickNameAdapter; picking a name
 * writes the prefix and swaps back. Avatars and post pictures go through loadPic into ImageCache
 * and files under picDir.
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
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.application.SupplierApplication;
import com.cyvonor.model.Topic;
import com.cyvonor.model.TopicReplyList;
import com.cyvonor.util.BitmapUtil;
import com.cyvonor.util.ImageCache;
import com.cyvonor.util.NetworkUtil;
import com.cyvonor.util.UtilDate;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.MyForumImageView;
import com.cyvonor.view.MyPaddingTextViewTop;
import com.cyvonor.view.MyRoundImageView;
import com.cyvonor.view.MySendButton;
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

import org.json.JSONObject;

public class ForumDetailActivity extends Activity implements View.OnClickListener,
		AbsListView.OnScrollListener {

	private Context context;
	private EditText mEditText;
	private ListView mListView;
	private ImageView backIV;
	private MySendButton mSendBtn;
	private ImageView deleteIV;
	private Topic mTopic;
	private TopicAdapter mAdapter;
	/**
	 * Rows for TopicAdapter, which holds this same instance, so changes made in the handler show
	 * after notifyDataSetChanged. Index 0 is the topic; replies follow.
	 */
	private List<Topic> noteList;
	/**
	 * Rebuilt on every "@" from the distinct authors in noteList; clicks on the picker index into
	 * it.
	 */
	private List<Topic> nicknameList;

	/**
	 * Reference time for the relative "minutes/hours/days ago" labels; refreshed on each message
	 * 1.
	 */
	private Date today;
	private SharedPreferences sharedata;
	/**
	 * Login name from the "data" preferences, or empty. It is sent as the reply author and is
	 * excluded from mention targets.
	 */
	private String accountNo;

	/**
	 * Set on the main thread before a fetch starts and cleared by GetRepliesThread when it ends.
	 * While it is set, onScroll and the message-2 refetch start no second request.
	 */
	private boolean isLoading;
	/**
	 * Set before AddReplyThread starts and cleared by the thread in both its success and exception
	 * paths, so a second send is ignored while a post is running.
	 */
	private boolean isPosting;
	private String mTopicId;
	/**
	 * Each full page makes GetRepliesThread add 10 here, while pageNumber stays 1. Later fetches
	 * therefore ask for the first 20, 30, … items, and each result replaces the whole list.
	 */
	private int pageSize = 10;
	private int pageNumber = 1;
	private String content;
	private boolean isUpdatingNickName = false;
	/**
	 * "accountType,accountNo" of the mentioned author, sent as importantAccountNos. Cleared when
	 * the mention text is deleted and when a post finishes.
	 */
	private String importAccountNo = "";
	private String mNickName;
	private int importLength = 0;
	private String contentET = "";
	private int width;
	/**
	 * True while NickNameAdapter is on the list. Image loads and reply fetches then skip
	 * refreshing the list.
	 */
	private boolean isNickNameShowing = false;
	private boolean replied;//用户进行过回复操作
	private boolean allLoaded;//用户已经加载出全部的帖子和回复
	/**
	 * The current mention prefix, "@" + nickname + " ", or empty.
	 */
	private String head;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_forum_detail);
		// Screen width in pixels; loadPic derives thumbnail and avatar sizes from it.
		width = getResources().getDisplayMetrics().widthPixels;
		context = this;
		today = new Date();
		replied = false;
		allLoaded = false;
		sharedata = context.getSharedPreferences("data",
				Context.MODE_PRIVATE);
		accountNo = sharedata.getString("loginname", "");
		// The topic may be absent. mTopicId then stays null, and the send button and the message-2
		// refetch do nothing.
		mTopic = (Topic) this.getIntent().getSerializableExtra("topic");
		if (mTopic != null)
			mTopicId = mTopic.getTopicId();

		isLoading = false;
		isPosting = false;

		// Creates the cache folders under picDir; a failure is only logged and later file writes
		// may fail.
		try {
			File dir = new File(picDir + "/media/activity/");
			if (!dir.exists()) {
				dir.mkdirs(); // 创建文件夹
			}
			File dir1 = new File(picDir + "/media/account/");
			if (!dir1.exists()) {
				dir1.mkdirs(); // 创建文件夹
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		mListView = (ListView) findViewById(R.id.listview);
		backIV = (ImageView) findViewById(R.id.toback);
		backIV.setOnClickListener(this);
		mSendBtn = (MySendButton) findViewById(R.id.send_btn);
		mSendBtn.setOnClickListener(this);

		noteList = new ArrayList<Topic>();
		if (mTopic != null)
			noteList.add(mTopic);

		mAdapter = new TopicAdapter(context, noteList);

		setTopicAdapter();

		mEditText = (EditText) findViewById(R.id.send_content);

		// Keeps the mention prefix as one unit: it can be deleted whole but not edited part-way.
		mEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				// Fires only when exactly the whole prefix is removed from position 0 with nothing
				// inserted. With "@Tom " selected and deleted, start=0, count=5, after=0. The
				// mention state is then dropped, and the topic list comes back if the picker was
				// up.
				if (start == 0 && importLength > 0 && count == importLength
						&& after == 0) {
					importAccountNo = "";
					importLength = 0;
					head="";
					if(isNickNameShowing)
						setTopicAdapter();
				}
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// When the text becomes empty, focus is cleared and the soft keyboard is hidden.
				if (TextUtils.isEmpty(s)) {
					mEditText.clearFocus();
					InputMethodManager imm = (InputMethodManager) getSystemService(
							Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(mEditText.getWindowToken(),
							InputMethodManager.HIDE_NOT_ALWAYS);
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
				Log.e("afterTextChange", s.toString());
				Log.e("importLength", importLength + "");
				// Only a text that is exactly "@" opens the nickname picker, not an "@" typed
				// inside other text.
				if (s.toString() != null && s.toString().equals("@")) {
					setNickNameAdapter();
				} else if (s.toString().length() < importLength) {
					int append = importLength - s.toString().length();
					for (int i = 0; i < append; i++) {
						s.append(" ");
					}
					s.replace(0, importLength, head);
					mEditText.setSelection(0, importLength);
				}
			}
		});
		// A reply count of "0" means there is nothing to page in, so no request is made. Otherwise
		// the first page is fetched if the network is available.
		if (mTopic != null && mTopic.getReplyNum().equals("0"))//话题还没有回复
			allLoaded = true;
		else if (NetworkUtil.isNetworkAvail(SupplierApplication.getInstance())
				&& !isLoading) {
			isLoading = true;
			new GetRepliesThread(pageSize, pageNumber).start();
		}

	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Request code 1 is the BottomDialogActivity started from the delete_iv branch of onClick. An
	 * OK result there is passed on as this activity's own OK result.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK && requestCode == 1) {
			this.setResult(Activity.RESULT_OK);
		}
	}

	/**
	 * Puts back the topic/reply list with paging on scroll, and makes a row click insert a mention
	 * of that row's author.
	 */
	private void setTopicAdapter() {
		isNickNameShowing = false;
		mListView.setAdapter(mAdapter);
		mListView.setOnScrollListener(this);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				String accountNo = noteList.get(position).getAccountNo();
				// Rows with no account, or written by the current user, cannot be mentioned.
				if (accountNo != null && !accountNo.equals(ForumDetailActivity.this.accountNo)) {
					importAccountNo = noteList.get(position).getAccountType()
							+ "," + accountNo;
					String mContent = mEditText.getText().toString();
					String NickName = noteList.get(position).getNickName();
					if (NickName != null && !NickName.equals("")) {
						head = "@"
								+ noteList.get(position).getNickName() + " ";
						// An existing prefix is swapped rather than stacked. With "@Tom hello" and
						// importLength 5, clicking Ann gives "@Ann hello". Without a prefix, head
						// is put in front of the current text.
						if (importLength > 0 && mContent.length() >= importLength) {
							String content2 = head
									+ mContent.substring(importLength);
							importLength = head.length();
							mEditText.setText(content2);
							mEditText.setSelection(content2.length());
						} else {
							importLength = head.length();
							mEditText.setText(head + mContent);
							mEditText.setSelection(head.length()
									+ mContent.length());
						}
					}
				}
			}
		});
	}

	/**
	 * Lists each author once, keeping the first row seen for each account. accountNoList is seeded
	 * with the user's own account, so the user never appears. The scroll listener is removed so no
	 * paging runs while the picker shows.
	 */
	private void setNickNameAdapter() {
		isNickNameShowing = true;
		nicknameList = new ArrayList<Topic>();
		List<String> accountNoList=new ArrayList<String>();
		accountNoList.add(accountNo);
		synchronized (noteList) {
			for (Topic topic : noteList) {
				if(!accountNoList.contains(topic.getAccountNo())){
					accountNoList.add(topic.getAccountNo());
					nicknameList.add(topic);
				}
			}
		}
		NickNameAdapter adapter = new NickNameAdapter(this, nicknameList);
		mListView.setAdapter(adapter);
		mListView.setOnScrollListener(null);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Topic topic = nicknameList.get(position);
				head = "@"
						+ topic.getNickName() + " ";
				importLength = head.length();
				content = mEditText.getText().toString();
				// Replaces the lone "@" that opened the picker with the full prefix, then goes
				// back to the topic list.
				content = content.replaceFirst("@", head);
				mEditText.setText(content);
				mEditText.setSelection(content.length());
				setTopicAdapter();
			}
		});
	}

	/**
	 * Root of the on-disk image cache; loadPic appends each image's relative server path to it.
	 */
	private final String picDir = Environment.getExternalStorageDirectory()
			+ "/.anansupplier";

	/**
	 * 去loadPic图片
	 * 
	 * @param url
	 * @param keyUrl
	 *            本地存储的相对路径，取决于原相对url
	 * @param isIcon
	 *            头像图片裁剪成圆形，帖子图片只缩放
	 */
	void loadPic(final String url, final String keyUrl, final boolean isIcon) {
		// The local file mirrors the server-relative path under picDir, so a disk hit skips the
		// download.
		final String filePath = picDir + keyUrl;
		final File file = new File(filePath);
		// Keys whose canonical path falls outside picDir, such as ones climbing out with "..", are
		// ignored: nothing is read, downloaded or written for them.
		if (!isInsidePicDir(file)) {
			return;
		}
		// Disk hit: decode, put the bitmap in ImageCache under the full URL, and send message 1
		// with no obj so the list only redraws. Nothing is loaded while the nickname picker is
		// showing.
		if (file.exists()) {
			Log.e("==getBitmapFromUrl==", "从本地获取图片");
			if (isIcon&&!isNickNameShowing) {
				Bitmap bitmapTemp = BitmapUtil.getBitmap(filePath);
				if (bitmapTemp != null) {
					ImageCache.getInstance().save(url, bitmapTemp);
					handler.sendEmptyMessage(1);
				}
			} else if(!isNickNameShowing){
				// Post pictures are decoded toward width/5, then cropped to a centered square no
				// larger than width/6. On a 1080-pixel screen that is a decode target of 216 and
				// at most 180×180.
				Bitmap bitmapTemp = BitmapUtil.decodeWantedBitmap(filePath,
						this.width / 5, this.width / 5);
				if (bitmapTemp == null) {
					return;
				}

				int size = Math.min(bitmapTemp.getWidth(),
						bitmapTemp.getHeight());
				if (size > this.width / 6) {
					size = this.width / 6;
				}
				bitmapTemp = ThumbnailUtils.extractThumbnail(bitmapTemp, size,
						size);

				if (bitmapTemp != null) {
					ImageCache.getInstance().save(url, bitmapTemp);
					handler.sendEmptyMessage(1);
				}
			}

		} 
		else 
		{
			// ImageCache's downloading set keeps a URL from being fetched by two threads while
			// getView runs repeatedly.
			if (!ImageCache.getInstance().isDownloading(url)) {

				ImageCache.getInstance().addDownloadingUrl(url);

				Log.e("ImageCache.getInstance()添加下载url", url);

				new Thread() {

					@Override
					public void run() {

						try {

							URL uri = new URL(url);
							InputStream in = uri.openStream();
							Bitmap bitmap = BitmapFactory.decodeStream(in);
							in.close();
							if (bitmap == null) {
								// A stream that does not decode to a bitmap is treated like a
								// network error, so the failure is recorded through the same
								// catch.
								throw new IOException("not an image: " + url);
							}

							Bitmap bitmapTemp = null;
							int oriLength=Math
									.min(bitmap.getHeight(), bitmap.getWidth());
							if (isIcon) {
								// Avatars are cut into a circle with a side of min(width, height),
								// capped at width*7/65 (116 pixels on a 1080 screen). The circle
								// is drawn first; SRC_IN then keeps the photo only where the
								// circle is. The source rectangle is the top-left square of the
								// original image.
								int iconLength = oriLength;
								if(oriLength>width*7/65)
									iconLength=width*7/65;
								bitmapTemp = Bitmap.createBitmap(
										iconLength,
										iconLength, Bitmap.Config.ARGB_8888);
								Canvas canvas = new Canvas(bitmapTemp);
								final Paint paint = new Paint();
								paint.setAntiAlias(true);
								canvas.drawCircle(iconLength / 2,
										iconLength / 2, iconLength / 2,
										paint);
								paint.setXfermode(new PorterDuffXfermode(
										PorterDuff.Mode.SRC_IN));
								final Rect dst = new Rect(0, 0,
										iconLength,
										iconLength);
								final Rect src = new Rect(0, 0,
										oriLength,
										oriLength);
								canvas.drawBitmap(bitmap, src, dst, paint);
								ImageCache.getInstance().save(url, bitmapTemp);
							} else {
								// Post pictures wider than width/6 on their shorter side become
								// centered square thumbnails; smaller ones are cached as they are.
								if(oriLength >width / 6){
									int thumbSize=width / 6;
									bitmapTemp = ThumbnailUtils.extractThumbnail(
											bitmap, thumbSize, thumbSize);
									ImageCache.getInstance().save(url, bitmapTemp);
								} else {
									bitmapTemp=bitmap;
									ImageCache.getInstance().save(url, bitmap);
								}
							}
							// The list is redrawn from the cache before the file is written, so
							// the image shows without waiting for disk I/O.
							if(!isNickNameShowing)
							handler.sendEmptyMessage(1);

							setPriority(Thread.MIN_PRIORITY);
							Thread.yield();

							try {
								file.createNewFile();
								FileOutputStream outStream = new FileOutputStream(
										file);
								// Avatars are saved as PNG so the transparent corners around the
								// circle survive. Other images follow the key's extension: png or
								// gif become PNG, anything else or no extension becomes JPEG.
								if (isIcon) {
									bitmapTemp.compress(Bitmap.CompressFormat.PNG, 100,
											outStream);
								} else if (keyUrl.contains(".")) {
									String fileType = keyUrl.substring(keyUrl
											.lastIndexOf(".") + 1);
									if (fileType.equals("png")
											|| fileType.equals("gif")) {
										bitmapTemp.compress(Bitmap.CompressFormat.PNG,
												100, outStream);
									} else {
										bitmapTemp.compress(
												Bitmap.CompressFormat.JPEG, 100,
												outStream);
									}
								} else {
									bitmapTemp.compress(Bitmap.CompressFormat.JPEG, 100,
											outStream);
								}
								outStream.flush();
								outStream.close();
							} catch (FileNotFoundException e) {
								e.printStackTrace();
							}
						} catch (IOException e) {
							// Network, decode and write errors all end here. The failure is
							// recorded with ImageCache, which tracks which URLs are being
							// downloaded.
							ImageCache.getInstance()
									.recordDownloadFailure(url);

							e.printStackTrace();
						}

						super.run();
					}

				}.start();
			}
		}
	}

	/**
	 * Compares canonical paths and requires the target to sit below picDir followed by a
	 * separator. picDir itself, or a sibling folder whose name starts with the same text, returns
	 * false. An IOException while resolving also returns false.
	 */
	private boolean isInsidePicDir(File file) {
		try {
			String base = new File(picDir).getCanonicalPath();
			String target = file.getCanonicalPath();
			return target.startsWith(base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * 处理列表刷新、回复成功后的重新加载以及发表回复的消息
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// msg.obj is null when an image finished loading, so only a redraw happens. A list
			// from GetRepliesThread replaces noteList in place. Once the user has replied and
			// every row is loaded, the list jumps to the last row, where the new reply is.
			case 1: {
				today = new Date();
				synchronized (noteList) {
					if (msg.obj != null) {
						noteList.clear();
						noteList.addAll((List<Topic>) msg.obj);
					}
					mAdapter.notifyDataSetChanged();
					if(replied&&allLoaded)
						mListView.setSelection(noteList.size()-1);
					break;
				}
			}
			// A refetch runs only when all rows are already loaded. Otherwise the new reply
			// appears when paging reaches the end of the list.
			case 2: {
				replied = true;
				Toast.makeText(context, "发表评论成功", Toast.LENGTH_SHORT).show();

				if ( allLoaded && !isLoading
						&& mTopicId != null
						&& NetworkUtil.isNetworkAvail(SupplierApplication
								.getInstance())) {
					new GetRepliesThread(pageSize, pageNumber).start();
				}
				break;
			}
			// Starts a post under the same guards as the send button, clearing the input first.
			case 4:
				if (!isPosting && mTopicId != null
						&& NetworkUtil.isNetworkAvail(SupplierApplication
								.getInstance())) {
					isPosting = true;
					mEditText.setText("");
					new AddReplyThread().start();
				}
			default:
				break;
			}
		}
	};

	/**
	 * 点击返回、回复和删除按钮后的响应事件
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.toback:
			// RESULT_OK goes back to the caller only after a reply was posted in this screen.
			if(replied)
			this.setResult(Activity.RESULT_OK);
			finish();
			break;
		case R.id.send_btn:
			content = mEditText.getText().toString().trim();
			// Whitespace-only input is rejected after trimming.
			if (content == null || content.equals("")
					|| content.length() == importLength) {
				Toast.makeText(context, "回复内容不能为空", Toast.LENGTH_SHORT).show();
				return;
			}
			if (!isPosting && mTopicId != null
					&& NetworkUtil.isNetworkAvail(SupplierApplication
							.getInstance())) {
				// Prefix state is reset before the thread starts. The thread reads the shared
				// content and importAccountNo fields when it runs, and importAccountNo is cleared
				// only by the thread.
				isPosting = true;
				importLength = 0;
				head="";
				mEditText.setText("");
				new AddReplyThread().start();
			}
			break;

		case R.id.delete_iv:
			Intent intent = new Intent();
			intent.setClass(context, BottomDialogActivity.class);
			startActivityForResult(intent, 1);
			break;
			
		default:
			break;
		}
	}

	/**
	 * Holds views for both row layouts. Fields that only the header layout fills, such as pic1,
	 * pic2, comment and postTime, stay null in reply rows, and divider stays null in the header.
	 */
	class ViewHolder {
		MyForumImageView pic1;
		MyForumImageView pic2;
		MyTextView title;
		MyTextView lastMessage;
		MyPaddingTextViewTop name;
		MyRoundImageView image;
		ImageView divider;
		TextView postTime;
		MyTextView comment;
	}

	private class TopicAdapter extends BaseAdapter implements View.OnClickListener {
		private LayoutInflater inflater;
		private List<Topic> noteList;

		TopicAdapter(Context context, List<Topic> noteList) {
			this.inflater = LayoutInflater.from(context);
			this.noteList = noteList;
		}

		@Override
		public int getCount() {
			if (noteList != null) {
				return noteList.size();
			}
			return 0;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		/**
		 * The header and the replies use different layouts. Two view types make the ListView
		 * recycle a convertView only for a row of the same layout, so getTag always returns a
		 * matching holder.
		 */
		@Override
		public int getItemViewType(int position) {
			if (position == 0) {
				return 0;
			} else {
				return 1;
			}
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Topic topic;

			topic = noteList.get(position);
			String accountType = topic.getAccountType();
			String nickName = topic.getNickName();
			ViewHolder viewHolder = null;
			if (convertView == null) {
				if (position == 0) {
					convertView = inflater.inflate(R.layout.adapter_forum_title,
							null);
					viewHolder = new ViewHolder();
					viewHolder.title = (MyTextView) convertView
							.findViewById(R.id.title_tv);
					viewHolder.name = (MyPaddingTextViewTop) convertView
							.findViewById(R.id.name_tv);
					viewHolder.lastMessage = (MyTextView) convertView
							.findViewById(R.id.last_message_tv);
					viewHolder.comment = (MyTextView) convertView
							.findViewById(R.id.coment_tv);
					viewHolder.image = (MyRoundImageView) convertView
							.findViewById(R.id.icon_iv);
					viewHolder.pic1 = (MyForumImageView) convertView
							.findViewById(R.id.pic_iv_1);
					viewHolder.pic2 = (MyForumImageView) convertView
							.findViewById(R.id.pic_iv_2);
					viewHolder.postTime = (TextView) convertView
							.findViewById(R.id.tv_posttime);
					convertView.setTag(viewHolder);
				} else {
					convertView = inflater.inflate(R.layout.adapter_forum_detail,
							null);
					viewHolder = new ViewHolder();
					viewHolder.title = (MyTextView) convertView
							.findViewById(R.id.title_tv);
					viewHolder.image = (MyRoundImageView) convertView
							.findViewById(R.id.icon_iv);
					viewHolder.name = (MyPaddingTextViewTop) convertView
							.findViewById(R.id.name_tv);
					viewHolder.lastMessage = (MyTextView) convertView
							.findViewById(R.id.time_tv);
					viewHolder.divider = (ImageView) convertView
							.findViewById(R.id.divider);
					convertView.setTag(viewHolder);
				}
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			if (topic != null) {
				if (topic.getContent() != null)
					viewHolder.title.setText(topic.getContent());
				if (topic.getNickName() != null) {
					viewHolder.name.setText(topic.getNickName());
				}
				String date;
				String prefix;
				// The header shows the last reply time with a prefix; replies show their own
				// creation time.
				if (position == 0) {
					date = topic.getLastReplyTime();
					prefix = "最后回应: ";
				} else {
					date = topic.getCreatedOn();
					prefix = "";
				}
				if (date != null && !date.equals("")) {
					Date postDate = UtilDate.stringToDate(date,
							UtilDate.SOMEDATEANDTIME_EN);
					// Whole minutes between the post and today. Up to 1 is "just now", under 60 is
					// minutes, under 1440 is hours, and above that is days. For example, 150
					// minutes shows 2 hours, and 3000 minutes shows 3000/60/24 = 2 days.
					long minutes = (today.getTime() - postDate.getTime()) / (60 * 1000);
					if (minutes <= 1) {
						viewHolder.lastMessage.setText(prefix + "刚刚");
					} else if (minutes < 60) {
						viewHolder.lastMessage.setText(prefix + minutes + "分钟前");
					} else if (minutes >= 60 && minutes < (24 * 60)) {
						viewHolder.lastMessage.setText(prefix + minutes / 60 + "小时前");
					} else if (minutes >= (24 * 60)) {
						viewHolder.lastMessage.setText(prefix + minutes / 60
								/ 24 + "天前");
					}
				} else {
					viewHolder.lastMessage.setText("");
				}

				if (position == 0) {
					if (topic.getReplyNum() != null)
						viewHolder.comment.setText(topic.getReplyNum()
								+ "评论");

					if (topic.getCreatedOn() != null) {
						viewHolder.postTime.setText(topic.getCreatedOn());
					}
				}
				String accountPicPath = topic.getAccountPic();
				// A cached avatar is shown directly. Otherwise a download starts and a placeholder
				// is picked by account type: for patients, a nickname containing "先生" or "女士"
				// selects the man or woman icon. When the download's message 1 redraws the list,
				// the cached bitmap replaces the placeholder.
				if (accountPicPath != null && !accountPicPath.equals("")) {
					if (ImageCache.getInstance().getBitmap(
							"http://image.forum-host.example" + accountPicPath) != null) {
						viewHolder.image.setImageBitmap(ImageCache.getInstance()
								.getBitmap("http://image.forum-host.example" + accountPicPath));
					} else {
						loadPic("http://image.forum-host.example" + accountPicPath,
								accountPicPath, true);
						if (TextUtils.equals(accountType, "patient")) {
							if(nickName!=null){
								if (nickName.contains("先生")) {
									viewHolder.image.setImageResource(R.drawable.icon_man);
								} else if (nickName.contains("女士")) {
									viewHolder.image.setImageResource(R.drawable.icon_women);
								}
							}
							else
								viewHolder.image.setImageResource(R.drawable.icon_man);
						} else if (TextUtils.equals(accountType, "doctor")) {
							viewHolder.image.setImageResource(R.drawable.icon_doctor);
						} else {
							viewHolder.image.setImageResource(R.drawable.icon_man);
						}
					}
				} else {
					if (TextUtils.equals(accountType, "patient")) {
						if(nickName!=null){
							if (nickName.contains("先生")) {
								viewHolder.image.setImageResource(R.drawable.icon_man);
							} else if (nickName.contains("女士")) {
								viewHolder.image.setImageResource(R.drawable.icon_women);
							}
							else
								viewHolder.image.setImageResource(R.drawable.icon_man);
						}
					} else if (TextUtils.equals(accountType, "doctor")) {
						viewHolder.image.setImageResource(R.drawable.icon_doctor);
					} else {
						viewHolder.image.setImageResource(R.drawable.icon_man);
					}
				}

				// Header pictures stay hidden until they are cached. Once visible, the tag holds
				// the local file path that onClick passes to ShowImageActivity.
				if (position == 0) {
					String pic1Path = topic.getPic1();
					if (pic1Path != null && !pic1Path.equals("")) {
						if (ImageCache.getInstance().getBitmap(
								"http://image.forum-host.example" + pic1Path) != null) {
							viewHolder.pic1.setVisibility(View.VISIBLE);
							viewHolder.pic1.setImageBitmap(ImageCache.getInstance()
									.getBitmap("http://image.forum-host.example" + pic1Path));
							viewHolder.pic1.setTag(picDir + pic1Path);
							viewHolder.pic1.setOnClickListener(this);
						} else {
							viewHolder.pic1.setVisibility(View.GONE);
							loadPic("http://image.forum-host.example" + pic1Path, pic1Path,
									false);
						}
					} else {
						viewHolder.pic1.setVisibility(View.GONE);
					}
					String pic2Path = topic.getPic2();
					if (pic2Path != null && !pic2Path.equals("")) {
						if (ImageCache.getInstance().getBitmap(
								"http://image.forum-host.example" + pic2Path) != null) {
							viewHolder.pic2.setVisibility(View.VISIBLE);
							viewHolder.pic2.setImageBitmap(ImageCache.getInstance()
									.getBitmap("http://image.forum-host.example" + pic2Path));
							viewHolder.pic2.setTag(picDir + pic2Path);
							viewHolder.pic2.setOnClickListener(this);
						} else {
							viewHolder.pic2.setVisibility(View.GONE);
							loadPic("http://image.forum-host.example" + pic2Path, pic2Path,
									false);
						}
					} else {
						viewHolder.pic2.setVisibility(View.GONE);
					}
				}
			}
			// Only the last reply row shows its divider. Recycled reply rows get it hidden again,
			// and the header row is never touched, since its holder has no divider.
			if (position > 0 && position == getCount() - 1) {
				viewHolder.divider.setVisibility(View.VISIBLE);
			} else if (position > 0) {
				viewHolder.divider.setVisibility(View.INVISIBLE);
			}

			return convertView;
		}

		/**
		 * Opens the full-size viewer for a post picture, using the local path stored as the view's
		 * tag.
		 */
		@Override
		public void onClick(View view) {
			String imagePath = (String) view.getTag();
			if (imagePath != null && !imagePath.equals("")) {
				Intent intent = new Intent();
				intent.setClass(ForumDetailActivity.this, ShowImageActivity.class);
				intent.putExtra("imageFilePath", imagePath);
				ForumDetailActivity.this.startActivity(intent);
			}
		}
	}

	/**
	 * 滑动事件的监听，即如果滑动到最后一个元素则向服务器申请更多的帖子
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Fires when the last row becomes visible. This includes a list short enough to fit on
		// screen, where it fires immediately after the first refresh.
		if (firstVisibleItem + visibleItemCount == totalItemCount
				&& totalItemCount > 0 && !allLoaded && !isLoading
				&& NetworkUtil.isNetworkAvail(SupplierApplication.getInstance())) {
			isLoading = true;
			new GetRepliesThread(pageSize, pageNumber).start();
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	/**
	 * Has no view recycling: each row is inflated fresh. Avatars are taken only from ImageCache,
	 * with no download, so authors whose image is not cached yet show the layout's default image.
	 */
	private class NickNameAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private List<Topic> noteList;

		NickNameAdapter(Context context, List<Topic> recommendList) {
			this.inflater = LayoutInflater.from(context);
			this.noteList = recommendList;
		}

		@Override
		public int getCount() {
			if (noteList != null) {
				return noteList.size();
			}
			return 0;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Topic topic = noteList.get(position);
			convertView = inflater.inflate(R.layout.adapter_forum_nickname, null);

			MyTextView textView = (MyTextView) convertView
					.findViewById(R.id.title_tv);
			textView.setTextScale(20);
			ImageView imageView = (ImageView) convertView
					.findViewById(R.id.icon_iv);

			if (topic.getNickName() != null) {
				textView.setText(topic.getNickName());
			}
			if (topic.getAccountPic() != null) {
				if (ImageCache.getInstance().getBitmap(
						"http://image.forum-host.example" + topic.getAccountPic()) != null) {
					imageView.setImageBitmap(ImageCache.getInstance().getBitmap(
							"http://image.forum-host.example" + topic.getAccountPic()));
				}
			} else {
				imageView.setImageResource(R.drawable.community_user_icon);
			}

			return convertView;
		}

	}

	/**
	 * 
	 * 子线程获取话题及其回复列表
	 * 
	 */
	private class GetRepliesThread extends Thread {
		private int pageSize;
		private int pageNumber;

		GetRepliesThread(int pageSize, int pageNumber) {
			this.pageSize = pageSize;
			this.pageNumber = pageNumber;
		}

		@Override
		public void run() {
			try {
				// The request sends topicId, pageSize and pageNumber as form parameters, using
				// this thread's own copies taken at construction.
				Map<String, String> params = new HashMap();
				params.put("topicId", mTopicId);
				Log.e("topicId", mTopicId);
				params.put("pageSize", pageSize + "");
				Log.e("pageSize", pageSize + "");
				params.put("pageNumber", pageNumber + "");
				Log.e("pageNumber", pageNumber + "");
				String url = "http://m.forum-host.example/gateway/getTopicDetail.action";
				String result = WebRequestUtils.getInstance(getApplicationContext())
						.synPost(url, params);
				if (result != null) {
					Log.e("收到话题回复列表", result);
					Gson gson = new Gson();
					TopicReplyList toplist = gson.fromJson(result,
							TopicReplyList.class);
					// Only an errorCode of "ACK" counts as success; any other response leaves the
					// list as it is.
					if (toplist != null && toplist.getErrorCode() != null
							&& toplist.getErrorCode().equals("ACK")) {
						List<Topic> replyList = toplist.getReplies();
						if (replyList != null && replyList.size() > 0) {
							// A short page means everything is loaded. A full page raises the
							// activity's pageSize by 10 for the next fetch. With 10 requested and
							// 10 returned, the next fetch asks for 20; if 13 come back, allLoaded
							// becomes true.
							if (replyList.size() < pageSize)
								allLoaded = true;
							else
								ForumDetailActivity.this.pageSize = pageSize + 10;
							Log.e("replyList", "size>0");
							// While the nickname picker shows, the fetched rows are dropped rather
							// than queued, and the list keeps its old rows.
							if(!isNickNameShowing){
							// the handler shows the topic and its replies, on the main thread
							List<Topic> notes = new ArrayList<Topic>();
							notes.add(toplist.getTopic());
							notes.addAll(replyList);
							handler.obtainMessage(1, notes).sendToTarget();
						}
					}
				}
				}
				// Cleared on the worker thread whatever the outcome, so a failed or empty fetch
				// can be retried by the next scroll to the bottom.
				isLoading = false;
			} catch (Exception e) {
				e.printStackTrace();
				isLoading = false;
			}
			super.run();
		}
	}

	/**
	 * 
	 * 子线程发表回复线程
	 * 
	 */
	private class AddReplyThread extends Thread {
		/**
		 * Posts the reply with the author type fixed to "doctor" and the mention target taken from
		 * importAccountNo. On "ACK" it sends handler message 2, which marks the screen as replied
		 * and may refetch.
		 */
		@Override
		public void run() {
			try {
				Map<String, String> params = new HashMap();
				params.put("topicId", mTopicId);
				Log.e("topicId", mTopicId);
				params.put("content", content);
				Log.e("content", content);
				params.put("fromAccountNo", accountNo);
				Log.e("fromAccountNo", accountNo);
				params.put("fromAccountType", "doctor");
				Log.e("fromAccountType", "doctor");
				params.put("importantAccountNos", importAccountNo);
				Log.e("importantAccountNos", importAccountNo);
				String url = "http://m.forum-host.example/gateway/addReplyV2.action";
				String result = WebRequestUtils.getInstance(getApplicationContext())
						.synPost(url, params);
				if (result != null) {
					Log.e("收到发表回复返回值", result);
					JSONObject resultObject = new JSONObject(result);
					if (resultObject.has("errorCode")
							&& resultObject.getString("errorCode").equals("ACK")) {
						handler.sendEmptyMessage(2);
					}
				}
				isPosting = false;
				importAccountNo = "";
			} catch (Exception e) {
				e.printStackTrace();
				isPosting = false;
				importAccountNo = "";
			}
			super.run();
		}
	}

	/**
	 * 
	 * 子线程，与AddReplyThread一样向回复接口提交内容
	 * 
	 */
	private class DeleteTopicThread extends Thread {
		/**
		 * Reads content and importAccountNo when run() executes, so both must be set before start,
		 * and it clears the same flags as AddReplyThread.
		 */
		@Override
		public void run() {
			try {
				Map<String, String> params = new HashMap();
				params.put("topicId", mTopicId);
				Log.e("topicId", mTopicId);
				params.put("content", content);
				Log.e("content", content);
				params.put("fromAccountNo", accountNo);
				Log.e("fromAccountNo", accountNo);
				params.put("fromAccountType", "doctor");
				Log.e("fromAccountType", "doctor");
				params.put("importantAccountNos", importAccountNo);
				Log.e("importantAccountNos", importAccountNo);
				String url = "http://m.forum-host.example/gateway/addReplyV2.action";
				String result = WebRequestUtils.getInstance(getApplicationContext())
						.synPost(url, params);
				if (result != null) {
					Log.e("收到发表回复返回值", result);
					JSONObject resultObject = new JSONObject(result);
					if (resultObject.has("errorCode")
							&& resultObject.getString("errorCode").equals("ACK")) {
						handler.sendEmptyMessage(2);
					}
				}
				isPosting = false;
				importAccountNo = "";
			} catch (Exception e) {
				e.printStackTrace();
				isPosting = false;
				importAccountNo = "";
			}
			super.run();
		}
	}
}
