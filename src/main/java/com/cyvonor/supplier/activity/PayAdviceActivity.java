/*
 * Shows a doctor's paid patient questions in two tabs: waiting for a reply and already replied.
 * Each tab is fetched by one asynchronous POST and kept in its own list, so switching back reuses
 * it without a new request. onSuccess fills mData and the cache for whichever status
 * current_voide_state names, then posts to the Handler, which redraws the list on the main thread.
 * Row pictures and patient avatars load lazily: a cache miss starts a background download or file
 * decode, and the Handler's redraw rebinds the row so the cached bitmap appears. Tapping a replied
 * row's voice area downloads the recording if no local copy exists and plays it with a single
 * MediaPlayer, whose label and animation are reset on pause.
 */
package com.cyvonor.supplier.activity;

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
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.model.QuestionsBean;
import com.cyvonor.supplier.activity.base.BaseListViewAdapter;
import com.cyvonor.supplier.activity.base.MyCallBack;
import com.cyvonor.supplier.activity.base.ViewHolder2;
import com.cyvonor.thread.FixedThreadPool;
import com.cyvonor.util.AudioUtils;
import com.cyvonor.util.BitmapUtil;
import com.cyvonor.util.FileUtil;
import com.cyvonor.util.ImageCache;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.MyForumImageView;
import com.cyvonor.view.MyRoundImageView2;
import com.cyvonor.view.TitleImageView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONObject;

/**
 * @ClassName: PayAdviceActivity
 * @Description:　患者提问咨询列表
 * 
 */
public class PayAdviceActivity extends BaseActivity implements
		WebRequestUtils.CallBack<String> {
	@ViewInject(id = R.id.lv_payadvice)
	private ListView lvPayAdvice;
	private PayAdviceAdapter adapter;
	/**
	 * Rows the list currently shows; the row callback reads items from it by position, and it
	 * holds the contents of either waitList or repliedList.
	 */
	private List<QuestionsBean> mData;

	/**
	 * Status most recently requested by loadQuestions; onSuccess reads it to decide which cache
	 * the response fills and which tab the Handler selects, so it is set before the request is
	 * posted.
	 */
	private String current_voide_state = "";
	/**
	 * Status values sent to the server and compared against current_voide_state.
	 */
	private final String VOIDE_STATE_WAIT = "waiting";
	private final String VOIDE_STATE_REPLIED = "replied";
	/** 已经回答 */
	@ViewInject(id = R.id.select_iv_2)
	private View selectView2;
	/** 待回答提问 */
	@ViewInject(id = R.id.select_iv_1)
	private View selectView1;
	/** 当前状态 <br>
	 * -- 0 待回答 <br>1 已回答 */
	private int currentState = 0;
	@ViewInject(click = "click", id = R.id.tv_wait_answer)
	private TextView tvWaitAnswer;
	/**
	 * Screen width in pixels, set in onCreate; loadPic derives thumbnail and avatar sizes from it.
	 */
	private int width;
	@ViewInject(click = "click", id = R.id.toback)
	private TitleImageView toBack;
	@ViewInject(click = "click", id = R.id.tv_already_answer)
	private TextView tvAlreadyAnswer;

	/**
	 * Per-tab caches: a non-empty list lets click swap tabs without a request, while an empty one
	 * triggers a fetch, so a tab that returned no questions is fetched again on each switch.
	 */
	private List<QuestionsBean> waitList;
	private List<QuestionsBean> repliedList;
	/**
	 * Opened in initData; onSuccess also writes the hasQuestion flag into it.
	 */
	private SharedPreferences sharedata;
	/** 医生账号 */
	private String doctorAccountNo;

	// 开始播放的TextView
	private TextView currentTv;
	// 开始播放的ImageView
	private ImageView currentIv;
	// 声音动画动画
	private AnimationDrawable voiceAnimation;

	@ViewInject(id = R.id.rl_loading)
	private RelativeLayout rlLoading;

	/**
	 * At most one player exists at a time: play, click and onPause each stop and release it before
	 * it is replaced or dropped.
	 */
	private MediaPlayer mediaPlayer;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires window features to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_pay_advice);

		DisplayMetrics dm = getResources().getDisplayMetrics();
		width = dm.widthPixels;
		// The lists are created before init, because initView hands mData to the adapter and
		// initData starts a request whose result is added to them.
		mData = new ArrayList<QuestionsBean>();
		waitList = new ArrayList<QuestionsBean>();
		repliedList = new ArrayList<QuestionsBean>();
		FileUtil.createSaveDir();
		init();
	}

	private void init() {
		// The adapter and item listener are set up before the first request, so its response has a
		// list to refresh.
		initView();
		initData();
	}

	private void initView() {

		// Each row is bound by the refresh callback below rather than by the adapter, and the
		// callback takes the item from mData at the given position.
		adapter = new PayAdviceAdapter(
				mData,
				R.layout.adapter_payadvice,
				new MyCallBack() {

					@Override
					public void refresh(ViewHolder2 holder, int position) {
						MyRoundImageView2 mriv_voice_icon = (MyRoundImageView2) holder
								.getView(R.id.mriv_voice_icon);
						TextView tv_fullName = (TextView) holder
								.getView(R.id.tv_fullName);
						TextView tv_cost = (TextView) holder
								.getView(R.id.tv_cost);
						TextView tv_createTime = (TextView) holder
								.getView(R.id.tv_createTime);
						TextView tv_voice_question = (TextView) holder
								.getView(R.id.tv_voice_question);

						TextView tv_voice_time = (TextView) holder
								.getView(R.id.tv_voice_time);
						final MyForumImageView photoIv1 = (MyForumImageView) holder
								.getView(R.id.pic_iv_1);
						final MyForumImageView photoIv2 = (MyForumImageView) holder
								.getView(R.id.pic_iv_2);
						final MyForumImageView photoIv3 = (MyForumImageView) holder
								.getView(R.id.pic_iv_3);
						final TextView final_tv_play = (TextView) holder
								.getView(R.id.tv_play);
						final ImageView final_iv_play = (ImageView) holder
								.getView(R.id.iv_playicon);
						TextView tv_new_time = (TextView) holder.getView(R.id.tv_new_time);
						RelativeLayout rl_voice_recording = (RelativeLayout) holder.getView(R.id.rl_voice_recording);
						RelativeLayout rl_voice_listening = (RelativeLayout) holder.getView(R.id.rl_voice_listening);
						TextView tv_number_listen = (TextView) holder.getView(R.id.tv_number_listen);

						QuestionsBean mQuestion = mData.get(position);
						String fullName = mQuestion.getNickName();
						// The cast drops any fraction of the price, so 9.9 is shown as 9.
						tv_cost.setText("已支付￥" + (int) mQuestion.getPrice());
						tv_createTime.setText(mQuestion.getCreatedOn());
						tv_new_time.setText("提问于："+mQuestion.getCreatedOn()+" ,48小时内未回复将退费。");
						tv_voice_question.setText(mQuestion.getContent());
						tv_fullName.setText(fullName + "的提问");
						showIcon(mriv_voice_icon,
								mQuestion.getPatientAccountNo(),
								mQuestion.getPatientPic(),
								mQuestion.getNickName());
						// 显示图片
						String pic1 = mQuestion.getPic1();
						String pic2 = mQuestion.getPic2();
						String pic3 = mQuestion.getPic3();
						// Rows are reused, so each empty picture slot is hidden explicitly;
						// showPic shows or hides a filled slot depending on whether the bitmap is
						// cached.
						if (!TextUtils.isEmpty(pic1)) {
							showPic(pic1, photoIv1);
						} else {
							photoIv1.setVisibility(View.GONE);
						}
						if (!TextUtils.isEmpty(pic2)) {
							showPic(pic2, photoIv2);
						} else {
							photoIv2.setVisibility(View.GONE);
						}
						if (!TextUtils.isEmpty(pic3)) {
							showPic(pic3, photoIv3);
						} else {
							photoIv3.setVisibility(View.GONE);
						}
						// State 0 shows the price and the 48-hour notice; state 1 shows the reply
						// length, listener count and the playable voice area.
						if(currentState ==0){
							tv_cost.setVisibility(View.VISIBLE);
							tv_createTime.setVisibility(View.GONE);
							rl_voice_listening.setVisibility(View.GONE);
							tv_number_listen.setVisibility(View.GONE);
							tv_voice_time.setVisibility(View.GONE);
							tv_cost.setVisibility(View.VISIBLE);
							tv_new_time.setVisibility(View.VISIBLE);
						}else{
							tv_cost.setVisibility(View.GONE);
							tv_createTime.setVisibility(View.VISIBLE);
							rl_voice_listening.setVisibility(View.VISIBLE);
							tv_number_listen.setVisibility(View.VISIBLE);
							tv_voice_time.setVisibility(View.VISIBLE);
							tv_new_time.setVisibility(View.GONE);
							tv_voice_time.setText(mQuestion.getSeconds() + "'");
							tv_number_listen.setText(mQuestion.getListenerNum()+"人听过");
						}
						rl_voice_listening.setTag(mQuestion.getVoiceUrl());
						rl_voice_listening.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								//需要判定文件是否存在，不存在时需要去下载文件
								String audioUrl = (String) v.getTag();
								// Rows without a recording do nothing when tapped.
								if(TextUtils.isEmpty(audioUrl)){
									return;
								}
								// The URL is split on '/', into at most as many pieces as the
								// index of its last slash, and the fourth piece becomes the local
								// file name under the media directory.
								String[] split = audioUrl.split("/", audioUrl.lastIndexOf("/"));
								Log.e("文件名", split[3]);
								String mediaDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/.anansupplier/media/";
								String path = mediaDir + split[3];
								File file = new File(path);
								// A name that resolves outside the media directory, for example
								// one containing '..', is ignored.
								if (!isInsideDir(file, mediaDir)) {
									return;
								}
								// An existing non-empty file plays at once; an empty or missing
								// one is downloaded first with the loading overlay shown, and the
								// overlay is hidden on either outcome.
								if(file.exists() && file.length()>0){
									Log.e("直接播放", "直接播放");
									play(getApplication(), path,final_tv_play,final_iv_play);
								}else{
									rlLoading.setVisibility(View.VISIBLE);
									AudioUtils.downLoadAudio(getApplicationContext(), audioUrl, split[3], new AudioUtils.AudioDownLoadListener() {
										
										@Override
										public void onSuccess(String path) {
											rlLoading.setVisibility(View.GONE);
											play(getApplicationContext(), path,final_tv_play,final_iv_play);
										}
										
										@Override
										public void onFailure() {
											rlLoading.setVisibility(View.GONE);
											Toast.makeText(PayAdviceActivity.this, "录音下载失败", Toast.LENGTH_SHORT).show();
										}
									});
								}
								
								
							}
						});
					}
				});
		lvPayAdvice.setAdapter(adapter);
		lvPayAdvice.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent();
				// Waiting questions open the recording screen for a result, with request code 1
				// matched in onActivityResult; replied ones open a viewing screen without a
				// result.
				if (currentState == 0) {
					intent.setClass(PayAdviceActivity.this,
							VoiceRocordActivity.class);
					// 待远程口述回复
					intent.putExtra("question", (Serializable) mData.get(position));
					intent.putExtra("position", position);
					startActivityForResult(intent, 1);
				} else if (currentState == 1) {
					// 已经回复提问(语音提问结果查看页面activity)
					intent.setClass(PayAdviceActivity.this,
							VoiceResultActivty.class);
					intent.putExtra("question", (Serializable) mData.get(position));
					startActivity(intent);
				}
			}
		});

	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful result from the recording screen reloads. All three lists are cleared,
		// so the answered question leaves the waiting tab and the replied tab is fetched again on
		// its next selection.
		if (resultCode == RESULT_OK) {
			if (requestCode == 1) {
				// 远程口述回复成功
				mData.clear();
				waitList.clear();
				repliedList.clear();
				loadQuestions(VOIDE_STATE_WAIT);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void initData() {
		sharedata = getSharedPreferences("data",
				Context.MODE_PRIVATE);
		// An empty account number is sent if none is stored.
		doctorAccountNo = sharedata.getString("loginname", "");
		loadQuestions(VOIDE_STATE_WAIT);

	}

	/**
	 * Requests the first page of up to 100 questions with the given status; the reply arrives in
	 * onSuccess or onFailure, which clear the isLoading flag and the overlay set here.
	 */
	private void loadQuestions(String voideState) {
		this.current_voide_state = voideState;
		isLoading = true;
		rlLoading.setVisibility(View.VISIBLE);
		Map<String, String> map = new HashMap<String, String>();
		map.put("doctorAccountNo", doctorAccountNo);
		map.put("pageNumber", "1");
		map.put("pageSize", "100");
		map.put("status", voideState);
		WebRequestUtils.getInstance(getApplicationContext()).asynPost(
				"http://m.supplier.example/gateway/getPageQuestions.action", map, this);
	}

	@Override
	protected void onPause() {
		// Playback stops when the screen leaves the foreground, and the playing row's label and
		// icon return to their idle look.
		if (mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;

		}
		if (currentTv != null) {
			currentTv.setText("点击收听");
		}
		// Clearing currentTv makes the next play take its first-start branch.
		currentTv = null;
		if (voiceAnimation != null) {
			stopAnimation(currentIv, voiceAnimation);
		}
		super.onPause();
	}

	public void click(View v) {
		switch (v.getId()) {
		case R.id.toback:
			finish();
			break;
		// Each tab switch updates the highlight first. Cached rows are then swapped in and
		// redrawn; otherwise a request is made, unless one is already in flight, in which case
		// only the highlight changes.
		case R.id.tv_already_answer:
			currentState = 1;
			changeStatus();
			if (repliedList.size() > 0) {
				mData.clear();
				mData.addAll(repliedList);
				handler.sendEmptyMessage(2);
			} else {
				if (isLoading) {
					return;
				}
				// Any current playback is stopped before the list is fetched again.
				if (mediaPlayer != null) {
					mediaPlayer.stop();
					mediaPlayer.release();
					mediaPlayer = null;
				}
				loadQuestions(VOIDE_STATE_REPLIED);
			}
			break;
		case R.id.tv_wait_answer:
			currentState = 0;
			changeStatus();
			if (waitList.size() > 0) {
				mData.clear();
				mData.addAll(waitList);
				handler.sendEmptyMessage(2);
			} else {
				if (isLoading) {
					return;
				}
				if (mediaPlayer != null) {
					mediaPlayer.stop();
					mediaPlayer.release();
					mediaPlayer = null;
				}
				loadQuestions(VOIDE_STATE_WAIT);
			}
			break;
		}

	}

	/**
	 * @Description: 管理的状态改变,待回答 还是已经回复
	 */
	private void changeStatus() {
		// Only states 0 and 1 change the tab indicators and colours; any other value leaves them
		// as they are.
		if (currentState == 0) {
			selectView1.setVisibility(View.VISIBLE);
			selectView2.setVisibility(View.INVISIBLE);
			tvWaitAnswer.setTextColor(getResources().getColor(
					R.color.green_light));
			tvAlreadyAnswer.setTextColor(getResources().getColor(
					R.color.custom_font_color));
		} else if (currentState == 1) {
			selectView1.setVisibility(View.INVISIBLE);
			selectView2.setVisibility(View.VISIBLE);
			tvWaitAnswer.setTextColor(getResources().getColor(
					R.color.custom_font_color));
			tvAlreadyAnswer.setTextColor(getResources().getColor(
					R.color.green_light));
		}
	}

	/**
	 * Pictures are keyed in ImageCache by the full image URL. On a miss the view is hidden and
	 * loadPic is started; its Handler message redraws the list, and the rebinding calls this
	 * method again to show the cached bitmap.
	 */
	public void showPic(String pic, ImageView mImageView) {
		if (pic == null || pic.equals("")) {
			mImageView.setVisibility(View.GONE);
		} else {
			if (ImageCache.getInstance().getBitmap("http://image.supplier.example" + pic) != null) {
				mImageView.setVisibility(View.VISIBLE);
				mImageView.setImageBitmap(ImageCache.getInstance().getBitmap(
						"http://image.supplier.example" + pic));
			} else {
				mImageView.setVisibility(View.GONE);
				// False selects the plain-picture path in loadPic, which first downloads the raw
				// file and caches a decoded thumbnail only on a later call.
				loadPic("http://image.supplier.example" + pic, pic, false);
			}
		}
	}

	/**
	 * Adds nothing to its base; rows are bound through the MyCallBack passed in.
	 */
	class PayAdviceAdapter extends BaseListViewAdapter<QuestionsBean> {

		public PayAdviceAdapter(List<QuestionsBean> l, int resource,
				MyCallBack callBack) {
			super(l, resource, callBack);
		}

	}

	/** 默认图片的存储路径 */
	private final String picDir = Environment.getExternalStorageDirectory()
			+ "/.anansupplier";

	/**
	 * Set while a question request is in flight; click checks it so a second request is not sent.
	 */
	private boolean isLoading = false;

	/**
	 * Runs on the thread that created the activity, so background work posts here to refresh the
	 * list. Message 2 only redraws. Message 1 also sets currentState from the status string in
	 * obj; a message 1 without obj, as the avatar thread in showIcon sends, leaves currentState
	 * unchanged and just redraws.
	 */
	private Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 2:
				adapter.notifyDataSetChanged();
				break;
			case 1:
				String voideState = (String) msg.obj;
				if (TextUtils.equals(VOIDE_STATE_WAIT, voideState)) {
					//待回复
					currentState = 0;
				} else if (TextUtils.equals(VOIDE_STATE_REPLIED, voideState)) {
					//已经回复
					currentState = 1;

				}
				adapter.notifyDataSetChanged();
				break;
			}
		}
	};

	/**
	 * Picks an avatar from the honorific in the nickname and falls back to the male icon; a null
	 * nickname leaves the view unchanged.
	 */
	private void showDefaultIcon(String nickName, ImageView mImageView) {
		if (nickName != null) {
			if (nickName.contains("先生")) {
				mImageView.setImageResource(R.drawable.icon_man);
			} else if (nickName.contains("女士")) {
				mImageView.setImageResource(R.drawable.icon_women);
			} else {
				mImageView.setImageResource(R.drawable.icon_man);
			}
		}
	}

	/**
	 * 显示头像, 如果没有则使用默认图片
	 * 
	 * @param accountNo
	 *            账号
	 * @param pic
	 *            头像信息, 包括“名称+扩展名（.jpg .png)”
	 * @param nickName
	 *            昵称
	 */
	private void showIcon(final ImageView mImageView, final String accountNo,
			String pic, String nickName) {
		// Avatars are keyed in the cache by account number rather than by URL.
		if (ImageCache.getInstance().getBitmap(accountNo) != null) {
			mImageView
					.setImageBitmap(ImageCache.getInstance().getBitmap(
							accountNo));
		} else {
			if (TextUtils.isEmpty(pic) || "".equals(pic.trim())) {
				showDefaultIcon(nickName, mImageView);
			} else {
				String savePath = Environment.getExternalStorageDirectory()
						+ "/.anansupplier/account/icon/";
				File file = new File(savePath);
				if (!file.exists()) {
					file.mkdirs();
				}
				// The extension is taken from the last dot of the picture name, so the saved copy
				// keeps it and the later compress chooses PNG or JPEG from it.
				final String fileFormat = pic.trim().substring(
						pic.trim().lastIndexOf("."));// 文件格式
				/** 路径 */
				final String filePath = savePath + File.separator + accountNo
						+ fileFormat;
				String imageUrl;
				// A bare file name is placed under the account media path; anything containing a
				// slash is appended to the image host as it is.
				if (pic.indexOf("/") < 0) {
					imageUrl = "http://image.supplier.example/media/account/" + pic;
				} else {
					imageUrl = "http://image.supplier.example" + pic;
				}
				final String finalImageUrl = imageUrl;
				/** 文件 */
				final File picIconFile = new File(filePath);
				// If the account number would place the file outside the icon directory, the
				// default icon is used and nothing is downloaded.
				if (!isInsideDir(picIconFile, savePath)) {
					showDefaultIcon(nickName, mImageView);
					return;
				}
				if (picIconFile.exists()) { // 文件存在
					Bitmap bitmap = BitmapUtil.getBitmap(filePath);
					ImageCache.getInstance().save(accountNo, bitmap);
					mImageView.setImageBitmap(bitmap);

				} else { // 文件不存在
					// The default icon stays until the download finishes. The URL is marked as
					// downloading so that other rows for it do not start a second thread.
					showDefaultIcon(nickName, mImageView);
					// 先显示默认图片，再下载
					if (!ImageCache.getInstance().isDownloading(finalImageUrl)) {
						ImageCache.getInstance().addDownloadingUrl(
								finalImageUrl);
						new Thread() {

							@Override
							public void run() {
								URL imgUrl = null;
								try {
									imgUrl = new URL(finalImageUrl);

									InputStream is = imgUrl.openStream();
									Bitmap myBitmap = BitmapFactory
											.decodeStream(is);
									is.close();
									if (myBitmap != null) {

										// Oversized or non-square images are cut to a centred
										// square of at most 180 pixels: 300x200 becomes 180x180,
										// and 100x80 becomes 80x80.
										if (myBitmap.getHeight() > 180
												|| myBitmap.getWidth() > 180
												|| myBitmap.getHeight() != myBitmap
														.getWidth()) {
											int size = Math
													.min(180,
															Math.min(
																	myBitmap.getHeight(),
																	myBitmap.getWidth()));
											myBitmap = ThumbnailUtils
													.extractThumbnail(myBitmap,
															size, size);
										}

										ImageCache.getInstance().save(accountNo,
												myBitmap);
										// The redraw is posted before the file is written, so the
										// list shows the avatar from memory without waiting for
										// the disk.
										handler.sendEmptyMessage(1);
										setPriority(Thread.MIN_PRIORITY);
										Thread.yield();
										try {
											picIconFile.createNewFile();
											FileOutputStream fos = new FileOutputStream(
													picIconFile);
											if (fileFormat.equals(".png")) {
												myBitmap.compress(
														Bitmap.CompressFormat.PNG,
														100, fos);
											} else {
												myBitmap.compress(
														Bitmap.CompressFormat.JPEG,
														100, fos);
											}
											fos.flush();
											fos.close();
										} catch (FileNotFoundException e) {
											e.printStackTrace();
										} catch (IOException e) {
											e.printStackTrace();
										}
									}

								} catch (IOException e) {
									// Only failures of the download itself are recorded; a failed
									// file write is just logged by the inner catch.
									ImageCache.getInstance()
											.recordDownloadFailure(
													finalImageUrl);
									e.printStackTrace();
								}
								super.run();
							}

						}.start();
					}

				}
			}

		}
	}

	/**
	 * @Description: 从url中下载，或者获取文件
	 */
	public void loadPic(final String finalImageUrl, final String picName,
			final boolean isAccountIcon) {
		// picName is appended to picDir without a separator, so a name without a leading
		// separator, such as x.jpg, resolves to a sibling of picDir and is rejected here.
		final String picPath = picDir + picName;
		final File picFile = new File(picPath);
		if (!isInsideDir(picFile, picDir)) {
			return;
		}
		if (picFile.exists()) {
			Log.e("==getBitmapFromUrl==", "从本地获取图片");
			// Avatars saved by this method were already made round before saving, so they are
			// loaded as they are.
			if (isAccountIcon) { // 头像文件
				Bitmap bitmap = BitmapUtil.getBitmap(picPath);
				if (bitmap != null) {
					ImageCache.getInstance().save(finalImageUrl, bitmap);
					handler.sendEmptyMessage(2);
				}
			} else {
				// Pictures are decoded near a fifth of the screen width, then cropped to a square
				// of at most a sixth. On a 1080-pixel screen that is about 216, then at most 180.
				Bitmap bitmap = BitmapUtil.decodeWantedBitmap(picPath, width / 5, width / 5);

				if (bitmap != null) {
					int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
					if (size > width / 6) {
						size = width / 6;
					}
					Bitmap bmp = ThumbnailUtils.extractThumbnail(bitmap, size,
							size);
					ImageCache.getInstance().save(finalImageUrl, bmp);
					handler.sendEmptyMessage(2);

				}
			}
		} else {
			// The downloading mark keeps rows that bind the same URL from queueing the same work
			// twice.
			if (!ImageCache.getInstance().isDownloading(finalImageUrl)) {
				ImageCache.getInstance().addDownloadingUrl(finalImageUrl);
				Log.e("ImageCache.getInstance()添加下载url", finalImageUrl);
				FixedThreadPool.getInstance().getFixedThreadPool()
						.execute(new Thread() {
							@Override
							public void run() {
								InputStream is = null;
								FileOutputStream fos = null;
								try {
									URL imgUrl = new URL(finalImageUrl);
									is = imgUrl.openStream();
									Log.e("执行图片下载", finalImageUrl);
									Bitmap myBitmap = null;

									// Avatars are decoded and rounded in memory. Plain pictures
									// are not decoded here; their bytes are copied straight from
									// the stream to the file below.
									if (isAccountIcon) {
										myBitmap = BitmapFactory.decodeStream(is);
										is.close();
										// A stream that is not an image is turned into an
										// IOException, so the outer catch cleans up and records
										// the failure.
										if (myBitmap == null) {
											throw new IOException("not an image: " + finalImageUrl);
										}
										int minSide = Math.min(myBitmap.getHeight(),
												myBitmap.getWidth());
										int size = minSide;
										// The diameter is the shorter side capped at 7/65 of the
										// screen width, which is 116 pixels on a 1080-pixel
										// screen.
										if (size > width * 7 / 65) {
											size = width * 7 / 65;
										}
										Bitmap output = Bitmap
												.createBitmap(size, size,
														Bitmap.Config.ARGB_8888);
										Canvas canvas = new Canvas(output);

										final Paint paint = new Paint();
										paint.setAntiAlias(true);

										// The circle is drawn first, and SRC_IN then keeps the
										// bitmap only where the circle is, giving a round avatar.
										// The top-left square of the source is scaled into it.
										canvas.drawCircle(size / 2, size / 2,
												size / 2, paint);
										paint.setXfermode(new PorterDuffXfermode(
												PorterDuff.Mode.SRC_IN));
										final Rect rect = new Rect(0, 0, size,
												size);
										// 取原图左上角的正方形区域
										Rect src = new Rect(0, 0,
												minSide, minSide);
										canvas.drawBitmap(myBitmap, src, rect,
												paint);
										myBitmap = output;
										ImageCache.getInstance().save(
												finalImageUrl, myBitmap);
									}

									try {
										picFile.createNewFile();
										fos = new FileOutputStream(
												picFile);

										if (isAccountIcon) {

											myBitmap.compress(
													Bitmap.CompressFormat.PNG, 100,
													fos);

										} else {// 文件为图片
											// The stream is still open here because the
											// plain-picture path never read from it; it is copied
											// in 1 KB chunks.
											byte[] buffer = new byte[1024];
											int len = 0;

											while ((len = is.read(buffer, 0,
													1024)) > 0) {
												fos.write(buffer, 0, len);
											}
											is.close();

										}
										fos.flush();
										fos.close();
										Log.e("图片下载线程" + finalImageUrl,
												"完成");

										// For plain pictures this redraw makes showPic call
										// loadPic again, which now finds the file and caches a
										// thumbnail.
										handler.sendEmptyMessage(2);

									} catch (FileNotFoundException e) {
										e.printStackTrace();
									}
								} catch (IOException e) {
									// Both streams are closed and the partial file is removed, so
									// a later call does not take it for a complete download.
									FileUtil.closeQuietly(fos);
									FileUtil.closeQuietly(is);
									picFile.delete();
									ImageCache.getInstance()
											.recordDownloadFailure(
													finalImageUrl);
									e.printStackTrace();
								}
								super.run();
							}
						});
			}

		}
	}

	/**
	 * Compares canonical paths, so '..' segments and symbolic links are resolved first. The
	 * separator suffix stops a sibling such as /a/bx from matching /a/b, and the directory itself
	 * does not count as inside. Any resolution error counts as outside.
	 */
	private boolean isInsideDir(File file, String dir) {
		try {
			String base = new File(dir).getCanonicalPath();
			String target = file.getCanonicalPath();
			return target.startsWith(base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Stops the previous animation on currentIv, not on iv, so callers must update currentIv only
	 * after this call; it then starts the speaker animation on iv.
	 */
	private void showAnimation(ImageView iv, AnimationDrawable current) {
		if (current != null) {
			stopAnimation(currentIv, current);
		}
		iv.setImageResource(R.anim.voice_advice_icon);
		// 开始播放动画
		AnimationDrawable ad = (AnimationDrawable) iv.getDrawable();
		ad.start();
	}

	/**
	 * Restores the idle speaker icon even when no animation is running.
	 */
	private void stopAnimation(ImageView iv, AnimationDrawable current) {
		if (current != null) {
			current.stop();
		}
		iv.setImageResource(R.drawable.voice_play);
	}
	
	
	/**
	 * 播放
	 * @param path 音频地址
	 * @param tvTime tvTime 控制状态
	 * @param iv icon 控制状态
	 */
	public void play(Context context, String path,final TextView tvTime,final ImageView iv) {
		// When a different row is tapped, the old row's label is reset and its animation stopped
		// before the new row becomes current. On the first play, or after onPause cleared
		// currentTv, the new row is simply marked as playing.
		if (currentTv != null && currentIv != null) {
			if (tvTime != currentTv) {
				currentTv.setText("点击收听");
				tvTime.setText("正在播放");
			}
			currentTv = tvTime;
			if (iv != currentIv) {

				showAnimation(iv, voiceAnimation);
			}
			currentIv = iv;
		} else {
			currentTv = tvTime;
			tvTime.setText("正在播放");
			currentIv = iv;
			showAnimation(iv, voiceAnimation);
		}
		// The animation is then restarted on iv in every case and kept in voiceAnimation, so
		// completion, pause and the next play can stop it.
		iv.setImageResource(R.anim.voice_advice_icon);
		voiceAnimation = (AnimationDrawable) iv.getDrawable();

		voiceAnimation.start();
		try {
			if (mediaPlayer != null) {
				mediaPlayer.stop();
				mediaPlayer.release();
				mediaPlayer = null;
			}
			// A new player is made for each play; prepareAsync returns at once, and playback
			// starts from the prepared callback.
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setDataSource(path);
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.prepareAsync();
			mediaPlayer
					.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
						@Override
						public void onPrepared(MediaPlayer mp) {
							mediaPlayer.start();
						}
					});
			mediaPlayer
					.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer mp) {
							tvTime.setText("点击收听");
							stopAnimation(iv, voiceAnimation);
						}
					});

			mediaPlayer
					.setOnErrorListener(new MediaPlayer.OnErrorListener() {

						@Override
						public boolean onError(MediaPlayer mp, int what,
								int extra) {
							// Returning false lets MediaPlayer go on to call the completion
							// listener, so an error also resets the label and icon.
							return false;
						}
					});
		} catch (Exception e) {
			e.printStackTrace();
			// Setup failures, such as a bad data source, are reported with a toast.
			Toast.makeText(context, "播放失败", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onSuccess(String urlString, String result) {
		// Only the question list URL is handled; any other response through this shared callback
		// is ignored.
		if (TextUtils.equals(urlString, "http://m.supplier.example/gateway/getPageQuestions.action")) {
			rlLoading.setVisibility(View.GONE);
			isLoading = false;
			Log.e("返回结果", result);
			try {
				JSONObject obj = new JSONObject(result);
				String errorCode = null;
				String message;
				if (obj.has("errorCode")) {
					errorCode = obj.getString("errorCode");
					// ACK means success. The response does not say which status it holds, so the
					// list is filed under current_voide_state, the status of the latest request.
					if (TextUtils.equals("ACK", errorCode)) {
						String questions;
						if (obj.has("questions")) {
							questions = obj.getString("questions");
							Log.e("咨询列表", questions);
							Gson gson = new Gson();
							List<QuestionsBean> list = gson
									.fromJson(
											questions,
											new TypeToken<List<QuestionsBean>>() {
											}.getType());
							mData.clear();
							if (TextUtils.equals(VOIDE_STATE_WAIT,
									current_voide_state)) {
								waitList.clear();
								waitList.addAll(list);
								// An empty waiting list clears the stored hasQuestion flag and
								// broadcasts action.cancelRead with index 2 to any receiver
								// registered for it.
								if (list.size() == 0) { // 没有待回答的提问
									sharedata.edit()
											.putBoolean("hasQuestion", false)
											.commit();

									Intent intent = new Intent();
									intent.setAction("action.cancelRead");
									intent.putExtra("index", 2);
									sendBroadcast(intent);
								}
							} else if (TextUtils.equals(VOIDE_STATE_REPLIED,
									current_voide_state)) {
								repliedList.clear();
								repliedList.addAll(list);
							}
							mData.addAll(list);
							// Message 1 carries the status, so the Handler sets currentState to
							// match the data just loaded before redrawing.
							handler.obtainMessage(1, current_voide_state)
									.sendToTarget();
						}

					} else if (TextUtils.equals("FAI", errorCode)) {
						if (obj.has("message")) {
							message = obj.getString("message");
							Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
						}
					}

				}
			} catch (Exception e) {
				// Parse errors still clear the loading state, so a later tab switch can request
				// again.
				isLoading = false;
				rlLoading.setVisibility(View.GONE);
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onLoading(long count, long current) {

	}

	@Override
	public void onFailure(String urlString) {
		// A failed request leaves the lists untouched; clearing isLoading lets the next tab switch
		// retry.
		if (TextUtils.equals(urlString, "http://m.supplier.example/gateway/getPageQuestions.action")) {
			isLoading = false;
			rlLoading.setVisibility(View.GONE);
		}
	}
}
