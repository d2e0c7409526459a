/*
 * Shows the signed-in account's IM conversations in a list and keeps that list in step with the IM
 * SDK, the local FinalDb store and app broadcasts. The ConversationPresenter and
 * FriendshipManagerPresenter report through this class's view callbacks (initView, updateMessage,
 * removeConversation and the friendship and group-manage callbacks), which write into three shared
 * lists: conversationListAll, conversationList and conversationShowList, the last being the one
 * the adapter draws. Broadcast receivers registered on the application context in onCreateView
 * post codes to MyHandler so that reloads, re-sorts and deletions run on the main thread, and
 * onDestroy unregisters them. onResume re-syncs doctor friends, re-sorts, starts a thread that
 * pulls chat summaries from the server into the local ChatVO table, and asks ChatStatusLoader to
 * draw tag images for the visible rows.
 */
package com.cyvonor.supplier.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonor.application.SupplierApplication;
import com.cyvonor.model.ChatRecord;
import com.cyvonor.model.ChatVO;
import com.cyvonor.model.Doctor;
import com.cyvonor.model.Patient;
import com.cyvonor.model.PushMessage;
import com.cyvonor.supplier.adapter.MsgAdapter;
import com.cyvonor.supplier.listener.FinalDbUpdateListener;
import com.cyvonor.util.ChatStatusLoader;
import com.cyvonor.util.NetworkUtil;
import com.cyvonor.util.SystemUtils;
import com.cyvonor.util.UtilDate;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogMsgOpt;
import com.cyvonor.view.TitleTextView;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.tencent.imsdk.TIMConversation;
import com.tencent.imsdk.TIMConversationType;
import com.tencent.imsdk.TIMCustomElem;
import com.tencent.imsdk.TIMImageElem;
import com.tencent.imsdk.TIMMessage;
import com.tencent.imsdk.TIMTextElem;
import com.tencent.imsdk.TIMValueCallBack;
import com.tencent.imsdk.ext.group.TIMGroupCacheInfo;
import com.tencent.imsdk.ext.group.TIMGroupPendencyItem;
import com.tencent.imsdk.ext.message.TIMConversationExt;
import com.tencent.imsdk.ext.message.TIMManagerExt;
import com.tencent.imsdk.ext.message.TIMMessageExt;
import com.tencent.imsdk.ext.sns.TIMFriendFutureItem;
import com.tencent.imsdk.ext.sns.TIMFriendGroup;
import com.tencent.imsdk.ext.sns.TIMFriendshipManagerExt;
import com.tencent.mid.util.Util;
import com.tencent.qcloud.presentation.presenter.ConversationPresenter;
import com.tencent.qcloud.presentation.presenter.FriendshipManagerPresenter;
import com.tencent.qcloud.presentation.viewfeatures.ConversationView;
import com.tencent.qcloud.presentation.viewfeatures.FriendshipMessageView;
import com.tencent.qcloud.presentation.viewfeatures.GroupManageMessageView;
import com.tencent.qcloud.timchat.adapters.ConversationAdapter;
import com.tencent.qcloud.timchat.model.Conversation;
import com.tencent.qcloud.timchat.model.FriendshipConversation;
import com.tencent.qcloud.timchat.model.FriendshipInfo;
import com.tencent.qcloud.timchat.model.GroupManageConversation;
import com.tencent.qcloud.timchat.model.Message;
import com.tencent.qcloud.timchat.model.MessageFactory;
import com.tencent.qcloud.timchat.model.NomalConversation;
import com.tencent.qcloud.timchat.utils.PushUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.FinalDb;
import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConversationFragment extends Fragment implements ConversationView, FriendshipMessageView, GroupManageMessageView{
	
	private final String TAG = ConversationFragment.class.getSimpleName();
	protected Activity mainActivity;
	private ImageView unreadIV;
	private FriendshipConversation friendshipConversation ;
	private GroupManageConversation groupManageConversation;
	private ListView listView;
	/**
	 * Filled by FinalActivity.initInjectedView in onCreateView; NetworkChangeReceiverV2 shows it
	 * when there is no usable active network and hides it otherwise.
	 */
	@ViewInject(id = R.id.rl_conn_fail)
	private RelativeLayout connFailRL;
	/**
	 * The injector binds this layout's clicks to the public click(View) method of this fragment,
	 * which opens DoctorListActivity.
	 */
	@ViewInject(click = "click",id = R.id.rl_my_doctors)
	private RelativeLayout myDoctorsRL;///我的医生关系列表
	private RelativeLayout pmRL;///推送消息RL

	private TitleTextView pateTitle;/////具有标题功能的TV
	private ListView pushMessageListView;
	private List<PushMessage> pushMessageList;
	private MsgAdapter pushMessageAdapter;
	private DialogMsgOpt forceDialog;
	/**
	 * Filled by initView with the C2C and group conversations other than the one whose identify is
	 * "06288427"; searchConversations, getTotalUnreadNum and delConversationByAccountNo read from
	 * it.
	 */
	private List<Conversation> conversationListAll = new LinkedList<Conversation>();///全部会话
	/**
	 * After initView it holds the "06288427" conversation first and then the rest; resetFriendList
	 * rebuilds it from conversationListAll.
	 */
	private List<Conversation> conversationList = new LinkedList<Conversation>();
	/**
	 * The adapter was built with this exact list object, and click and context-menu positions
	 * index into it, so it is only ever changed in place (clear, add, remove), never reassigned.
	 */
	private List<Conversation> conversationShowList = new LinkedList<Conversation>();//所有展示会话列表
	private ConversationAdapter adapter;
	private ConversationPresenter presenter;
	private FriendshipManagerPresenter friendshipManagerPresenter;
	private List<String> groupList;
	/**
	 * Rebuilt on every initView from the non-empty avatar URLs of the listed conversations.
	 */
	private List<String> avatarUrlList = new ArrayList<String>();//存储头像URL的列表
	/**
	 * Created anew in each onCreateView; receivers and threads read this field when they post, so
	 * they reach the newest handler.
	 */
	private MyHandler handler;	
	private IMFriendProvileChangedReceiver frcReceiver = null;
	
	private NetworkChangeReceiverV2 networkChangeReceiverV2;
	private IMReloginSuccessBroadcastReceiver reloginSuccessBroadcastReceiver;
	private IMReloginConnectingBroadcastReceiver connectingBroadcastReceiver;
	private DeletePatientBroadcastReceiver  deletePatientBroadcastReceiver;
	
	/**
	 * Passed to the adapter by reference and keyed by patient account number;
	 * loadPatientsFromLocal adds to it, so a later row with the same account number replaces the
	 * earlier one.
	 */
	private Map<String, Patient> patientNameMap = new HashMap<String, Patient>();
	private SharedPreferences sharedata = null;
	private String accountNo = null;
	private PatientLoadSuccessReceiver patientLoadReceiver = null;
	/**
	 * While true, the next onScroll that reports visible rows starts a tag-image load and clears
	 * it; onCreateView, searchConversations and resumeConversation set it back to true.
	 */
	private boolean mFirstIn = true;
	
	/**用户列表用的参数*/
	private ChatStatusLoader chatStatusLoader;
	/**
	 * Row range handed to ChatStatusLoader; onScroll sets mEnd to firstVisibleItem +
	 * visibleItemCount, e.g. first 3 and 5 visible gives 3 to 8, while other callers take
	 * getLastVisiblePosition.
	 */
	private int mStart ;
	private int mEnd ;
	private EditText mSearchET;
	private TextWatcher watcher0;
	private TextView cancelSearchTV;
	/**
	 * Keyed by doctor account number; syncLoadFriendGroup stores whatever getLocalDoctor returns,
	 * so a value can be null when the local store has no row for that doctor.
	 */
	private Map<String, Doctor> doctorFriendMap = new HashMap<String, Doctor>();//我的医生集合
	private FinalDb finalDb;
	private int onSearch = 0;
	private int currentPage = 0; 
	
	
	/**
	 * Holds the fragment weakly so queued messages do not keep it alive; code 1 redraws, 3 reloads
	 * conversations, 100 rebuilds conversationList, 101 deletes the conversation named by the
	 * "deleteAccountNo" bundle entry, and other codes do nothing.
	 */
	static class MyHandler extends Handler {
        WeakReference<ConversationFragment> mActivity;

        MyHandler(ConversationFragment activity) {
            mActivity = new WeakReference<ConversationFragment>(activity);
        }
        @Override
        public void handleMessage(android.os.Message msg) {
        	// Once the fragment has been collected, the message is dropped.
        	ConversationFragment activity = mActivity.get();
            if (activity == null) {
                return;
            }
			switch (msg.what) {
				case 1:
					activity.refreshListView();
				break;
				case 3:
					activity.reloadConversation();
				break;
				case 100: // 重排会话列表
					activity.resetFriendList();
				break;
				case 101: // 删除患者
					activity.delConversationByAccountNo(msg.getData().getString("deleteAccountNo"));
				break;
				case 11:
					break;
			}
		}
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * The attached activity is the context used by every later method, so nothing here may run
	 * before attachment.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mainActivity = activity;
	}
	/**
	 * Cached so that inflation, adapter setup and list listeners happen once per fragment instance
	 * even when onCreateView is called again.
	 */
	private View view = null;

	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// A view that still sits in an old parent cannot be added to the new container, so the old
		// parent is emptied first; removeAllViews drops every child of that parent, not just this
		// view.
		if (view != null) {
			if (view.getParent() != null) {
				ViewGroup parent = (ViewGroup) view.getParent();
				parent.removeAllViews();
			}
		} 
		// The login account comes from the "data" preferences under "loginname" and is the empty
		// string when absent; every local query and server call below uses it.
		sharedata = SupplierApplication.getContext().getSharedPreferences("data", Context.MODE_PRIVATE); 
		accountNo = sharedata.getString("loginname", "");
		// Opens the local store at schema version 4 with debug logging on, passing
		// FinalDbUpdateListener as the version-change listener.
		finalDb = FinalDb.create(SupplierApplication.getInstance(), "ananjiayouhaoyi_for_supplier.db", true, 4 , new FinalDbUpdateListener());
		chatStatusLoader = ChatStatusLoader.getInstance(mainActivity);//加载圆形聊天标签ImageView类的实例单例

		mFirstIn = true;
		handler = new MyHandler(this); 
		if (view == null) {
			view = inflater.inflate(R.layout.fragment_conversation, container, false);
			// Must follow inflation, because it looks up the @ViewInject ids inside this view and
			// binds the click method.
			FinalActivity.initInjectedView(this, view);
			
			pateTitle = (TitleTextView) view.findViewById(R.id.page_title);
			listView = (ListView) view.findViewById(R.id.lv_patient);
			// The adapter gets the show list and both maps by reference, so later edits to them
			// appear after notifyDataSetChanged.
			adapter = new ConversationAdapter(mainActivity, R.layout.item_conversation, conversationShowList, patientNameMap,doctorFriendMap);
			listView.setAdapter(adapter);
			
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// The position indexes conversationShowList, and the chat opens with that
					// row's identify and conversation type.
					Conversation conversation = conversationShowList.get(position);
					NomalConversation conn = (NomalConversation) conversation;
					ChatActivity.navToChat(mainActivity, conn.getIdentify(),conn.getType(),"");
				}
			});
			
			///*****************监听滚动列表，加载会话人头像*************************/////
			listView.setOnScrollListener(new AbsListView.OnScrollListener() {
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
					// Tag images load only once scrolling stops, and pending loads are cancelled
					// while the list moves, so rows that merely fly past start no work.
					if (scrollState == SCROLL_STATE_IDLE) {
						// 开始异步加载图片
						chatStatusLoader.loadTagImageViewInListView(mStart, mEnd, conversationShowList, accountNo, listView, doctorFriendMap);
					} else {
						chatStatusLoader.cancelAllTask(); 
					}
				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
						int totalItemCount) {
					mStart = firstVisibleItem;
					mEnd = firstVisibleItem + visibleItemCount;
					// 第一次显示
					if (mFirstIn && visibleItemCount > 0) {
						chatStatusLoader.loadTagImageViewInListView(mStart, mEnd, conversationShowList, accountNo, listView, doctorFriendMap);
						mFirstIn = false;
					}
				}
			});
			
			// The long-press menu is built in onCreateContextMenu and handled in
			// onContextItemSelected.
			registerForContextMenu(listView);
			if (conversationListAll.size() == 0) {
				pateTitle.setText("消息");
			}
		} 
		adapter.notifyDataSetChanged();
		
		///////////////////////注册聊天会话时会话头像有更新的广播
		if (frcReceiver == null) {
			frcReceiver = new ConversationFragment.IMFriendProvileChangedReceiver();
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("action.im.friend.profile.changed");
			mainActivity.getApplicationContext().registerReceiver(frcReceiver, intentFilter);
		}
		/////////////////////注册患者信息加载成功广播
		if (patientLoadReceiver == null) {
			patientLoadReceiver = new PatientLoadSuccessReceiver();
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("activity.patient.load.success");
			mainActivity.getApplicationContext().registerReceiver(patientLoadReceiver, intentFilter);
		}
		///////////注册IM重连成功的广播，用于重新加载会话
		if (reloginSuccessBroadcastReceiver == null) {
			reloginSuccessBroadcastReceiver = new ConversationFragment.IMReloginSuccessBroadcastReceiver();
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("action.im.connected.success");
			mainActivity.getApplicationContext().registerReceiver(reloginSuccessBroadcastReceiver, intentFilter);
		}
		if (connectingBroadcastReceiver == null) {
			connectingBroadcastReceiver = new ConversationFragment.IMReloginConnectingBroadcastReceiver();
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("action.im.connecting");
			mainActivity.getApplicationContext().registerReceiver(connectingBroadcastReceiver, intentFilter);
		}
		//////////删除患者广播
		if (deletePatientBroadcastReceiver == null) {
			deletePatientBroadcastReceiver = new ConversationFragment.DeletePatientBroadcastReceiver();
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("action.deletePatient");
			mainActivity.getApplicationContext().registerReceiver(deletePatientBroadcastReceiver, intentFilter);
		}
		///////////网络变化广播
		if (networkChangeReceiverV2 == null) {
			networkChangeReceiverV2 = new NetworkChangeReceiverV2();
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			mainActivity.getApplicationContext().registerReceiver(networkChangeReceiverV2, intentFilter);
		}
		// Presenters are rebuilt on each onCreateView; getConversation's results come back through
		// this class's ConversationView methods.
		presenter = new ConversationPresenter(this);
		friendshipManagerPresenter = new FriendshipManagerPresenter(this);
		presenter.getConversation();
		return view;

	}
	/**
	 * 隐藏输入法
	 */
	private void hideSoftKeyboard() {
		// Uses the decor view's window token, so the keyboard closes whichever field has focus.
		InputMethodManager imm = (InputMethodManager) mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mainActivity.getWindow().getDecorView().getWindowToken(), 0);
	}
	
	
	private String nickName;
	private void initSearchView() {
		
	}
	/***************搜索会话***************/
	private void searchConversations() {
		conversationShowList.clear();
		if (!UtilString.isBlank(nickName)) {
			for (Conversation conversation : conversationListAll) {
				String identify = conversation.getIdentify();
				if (doctorFriendMap.containsKey(identify)) {
					String name = conversation.getName();
					if (name == null) {
						name = "";
					}
					if (name.indexOf(nickName) >= 0) {
						conversationShowList.add(conversation);
					}
				}
			}
		}
		sortConversions();
		refreshListView();
		// The shown rows changed, so the tag-image range is reset to what is visible now and the
		// first-scroll trigger is re-armed.
		mFirstIn = true;
		mStart = listView.getFirstVisiblePosition();
		mEnd = listView.getLastVisiblePosition();
		chatStatusLoader.loadTagImageViewInListView(mStart, mEnd, conversationShowList, accountNo, listView, doctorFriendMap);
	}
	
	/**
	 * Looks up the pair in either direction within this login account, e.g. from A to B matches
	 * both A→B and B→A rows; returns the first match or null when none is stored.
	 */
	private ChatVO getChatVO(String fromAccoutNo , String toAccountNo , String accountNo) {
		List<ChatVO> list = finalDb.findAllByWhere(ChatVO.class, "accountNo='" + accountNo + "' and ( ( fromAccountNo ='" + fromAccoutNo + "' and toAccountNo='" + toAccountNo + "') "
				+ "or (fromAccountNo ='" + toAccountNo + "' and toAccountNo='" + fromAccoutNo + "') )");
		if (list != null && list.size() > 0) {
			return list.get(0);
		}
		return null;
	}
	
	/**
	 *加载本地患者集合
	 */
	private void loadPatientsFromLocal() {
		try {
			List<Patient> patients = finalDb.findAll(Patient.class, "doctorAccountNo = '" + accountNo + "'");
			if (patients != null && patients.size() > 0) {
				for (Patient p : patients) {
					patientNameMap.put(p.getAccountNo(), p);
				}
				handler.sendEmptyMessage(1);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * get doctor from local
	 */
	private Doctor getLocalDoctor(String doctorAccountNo) {
		try {
			List<Doctor> doctors = finalDb.findAllByWhere(Doctor.class, "accountNo = '" + doctorAccountNo + "'");
			if (doctors != null && doctors.size() > 0) {
				return doctors.get(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	
	
	/****************************注销所有广播*********************************/
	@Override
	public void onDestroy() {
		if (frcReceiver != null) {
			mainActivity.getApplicationContext().unregisterReceiver(frcReceiver);
			frcReceiver = null;
		}
		if (patientLoadReceiver != null) {
			mainActivity.getApplicationContext().unregisterReceiver(patientLoadReceiver);
			patientLoadReceiver = null;
		}
		if (reloginSuccessBroadcastReceiver != null) {
			mainActivity.getApplicationContext().unregisterReceiver(reloginSuccessBroadcastReceiver);
			reloginSuccessBroadcastReceiver = null;
		}
		if (connectingBroadcastReceiver != null) {
			mainActivity.getApplicationContext().unregisterReceiver(connectingBroadcastReceiver);
			connectingBroadcastReceiver = null;
		}
		if (deletePatientBroadcastReceiver != null) {
			mainActivity.getApplicationContext().unregisterReceiver(deletePatientBroadcastReceiver);
			deletePatientBroadcastReceiver = null;
		}
		if (networkChangeReceiverV2 != null) {
			mainActivity.getApplicationContext().unregisterReceiver(networkChangeReceiverV2);
			networkChangeReceiverV2 = null;
		}
		super.onDestroy();
	}
	
	/************************加载所有好友集合并且查出其中所有医生放入对应doctorFriendMap****************************/
	private void syncLoadFriendGroup() {
		List<String> list = new ArrayList<String>();
		list.add("医生");
		TIMFriendshipManagerExt.getInstance().getFriendGroups(list,
		new TIMValueCallBack<List<TIMFriendGroup>>() {
			@Override
			public void onError(int code, String desc) {
				Log.e(TAG, "get message error" + desc);
			}
			@Override
			public void onSuccess(List<TIMFriendGroup> data) {
				if (data != null && data.size() > 0) {
					Iterator<TIMFriendGroup> iterator = data.iterator();
					 while (iterator.hasNext()) {
						 List<String> users = iterator.next().getUsers();
						 for (String u : users) {
							 doctorFriendMap.put(u, getLocalDoctor(u));
						}
					}
				}
				FriendshipInfo.getInstance().refresh();
				handler.sendEmptyMessage(100);
			}
		});
	}
	
	/**
	 * 重新回到会话页面后刷新会话；
	 * 若会话列表为空且网络可用，每天最多上报一次错误日志
	 */

	@Override
	public void onResume() {
		super.onResume();
		resumeConversation();
		try {
			// The stored value under "systemErrorConverstionList_" plus the account holds the last
			// report date; it is written with commit before the report starts, so a second resume
			// on the same date finds it equal and skips.
			List<TIMConversation> timConversationList = TIMManagerExt.getInstance().getConversationList();
			if ((timConversationList==null || timConversationList.size()<=0) 	&& NetworkUtil.isNetworkAvail(mainActivity)) {
				String date = UtilDate.formateDateToString(new Date(), UtilDate.DATE_EN);
				String responseJson = sharedata.getString("systemErrorConverstionList_" + accountNo, "");
				if (responseJson == null || !responseJson.equals(date)) {
					sharedata
					.edit()
					.putString("systemErrorConverstionList_" + accountNo , date)
					.commit();
					addSystemError(); // 保存日志
					gotoWelcomePage();
				}
			}
		} catch (Exception e) {
		}
			
			
		}
	
	/**
	 * 刷新会话列表并同步聊天记录
	 */
	private void resumeConversation() {
		syncLoadFriendGroup();
		refresh();
		PushUtil.getInstance().reset();
		mFirstIn = true;
		mStart = listView.getFirstVisiblePosition();
		mEnd = listView.getLastVisiblePosition();
		chatStatusLoader.loadTagImageViewInListView(mStart, mEnd, conversationShowList, accountNo, listView, doctorFriendMap);
		loadMyChatsThread thread = new loadMyChatsThread();
		thread.start(); //从服务器拉取聊天记录并保存到本地
		adapter.notifyDataSetChanged();
	}

	/**
	 * Posts this account to the server, reads the "chats" array and stores each non-empty element
	 * as a ChatVO stamped with the login account; code 1 is posted for any non-null response, even
	 * one without chats.
	 */
	private class loadMyChatsThread extends Thread {
		@Override
		public void run() {
			try {

				Map<String,  String> parmsObj = new HashMap<String, String>();
				parmsObj.put("fromAccountNo", accountNo);
				parmsObj.put("fromAccountType", "patient");
				String informationFlowJson = WebRequestUtils.getInstance(mainActivity).synPost("http://m.gateway.example/gateway/getMyChats.action", parmsObj);
				if(informationFlowJson!=null){
					JSONObject informationFlowJsonObj;
					informationFlowJsonObj = new JSONObject(informationFlowJson);
					if (informationFlowJsonObj.has("chats")) {
						JSONArray chatsJsonArray = informationFlowJsonObj.getJSONArray("chats");
						if (chatsJsonArray != null && chatsJsonArray.length() > 0) {
							for (int i = 0 ; i < chatsJsonArray.length() ; i ++) {
								Gson gson = new Gson();
								String chatVOJson = chatsJsonArray.getString(i);
								if (Util.isEmpty(chatVOJson)) {
									continue;
								}
								// Gson errors are not caught here, so a malformed element ends the
								// loop through the outer catch and the remaining chats are not
								// saved.
								ChatVO chatVO = gson.fromJson(chatVOJson, ChatVO.class);
								if (chatVO != null) {
									chatVO.setAccountNo(accountNo);
									saveChatVO(chatVO);
								}
							}
						}
					}
					handler.sendEmptyMessage(1);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			super.run();
		}
		
	}
	
	private void parseInformationFlow(String resultJsonStr) {
		try {
			JSONObject informationFlowJsonObj = new JSONObject(resultJsonStr);
			SystemUtils.isTopActivity(mainActivity, "com.cyvonor.patient.activity.VedioCallActivity");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	
	/*********************根据好友同步后的结果重排会话集合********************************/
	private void resetFriendList() {
		conversationList.clear();
		for (Conversation conversation : conversationListAll) {
			if (conversation.getIdentify().equals("06288427")) {
				conversationList.add(conversation);
			} else {
				conversationList.add(conversation);
			}
		}
	}
	
	/*********************重新加载会话**************************/
	private void reloadConversation() {
		try {
			pateTitle.setText("消息");
			presenter.getConversation();
			 refreshListView(); // 先刷一次
			 if (conversationListAll.size() == 0) {
				 gotoWelcomePage();
			  }
		} catch (Exception e) {
		}
	}
	
	/*********************刷新列表**************************/
	private void refreshListView() {
		adapter.notifyDataSetChanged();
		checkUnReadNum();
	}

	/**
	 * 将服务器返回的IM消息JSON写入本地消息表
	 */
	private void initIMMsg(SQLiteDatabase db, String msgJson, int id) {
		try {
			JSONObject msgJsonObj = new JSONObject(msgJson);
			long msgTime = msgJsonObj.getLong("MsgTime");
			String fromAccount = msgJsonObj.getString("From_Account");
			String sid = msgJsonObj.getString("To_Account");
			int isSelf = fromAccount.equals(accountNo) ? 1 : 0;
			if (isSelf == 0) {
				sid = fromAccount;
			}
			String msgRandom = msgJsonObj.getString("MsgRandom");
			String msgSeq = msgJsonObj.getString("MsgSeq");
			JSONObject msgContent = msgJsonObj.getJSONArray("MsgBody").getJSONObject(0).getJSONObject("MsgContent");
			String content;
			if (msgContent.has("Ext")) {
				// A custom message becomes "J?*" + Desc + "*" + Data + "?" + Ext, e.g. Desc d,
				// Data x, Ext e gives "J?*d*x?e", and with neither Desc nor Data just "J?*?e".
				String customContent = "J?*";
				if (msgContent.has("Desc")) {
					customContent = "J?*" + msgContent.getString("Desc");
				}
				content = (msgContent.has("Data") ? customContent + "*" + msgContent.getString("Data") : customContent) + "?"
						+ msgContent.getString("Ext");
			} else {
				content = msgContent.getString("Text");
			}
			ContentValues values = new ContentValues();
			values.put("id", Integer.valueOf(id));
			values.put("type", Integer.valueOf(1));
			values.put("sid", sid);
			values.put("time", Long.valueOf(msgTime));
			values.put("is_self", Integer.valueOf(isSelf));
			values.put("is_read", Integer.valueOf(1));
			values.put("status", Integer.valueOf(2));
			values.put("seq", msgSeq);
			values.put("rand", msgRandom);
			values.put("flag", Integer.valueOf(0));
			values.put("sender", fromAccount);
			values.put("content", content);
			// Inserts as already read with status 2; the insert result (row id, or -1 on failure)
			// is logged.
			if (db.isOpen()) {
				Log.e("init", "num==" + db.insert("message", null, values));
			} else {
				Log.e("init", "emdb is not open");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 由聊天记录解析出IM消息并保存到会话中
	 */
	private Message parseMsgFromChatRecord(TIMConversationExt conversationExt, ChatRecord chatRecord) {
		try {
			String originalMessage = chatRecord.getOriginalMessage();
			if (Util.isEmpty(originalMessage)) {
				return null;
			}
			JSONObject msgJsonObj = new JSONObject(originalMessage);
			long msgTime = msgJsonObj.getLong("MsgTime");
			String fromAccount = msgJsonObj.getString("From_Account");
			msgJsonObj.getString("To_Account");
			JSONObject msgBody = msgJsonObj.getJSONArray("MsgBody").getJSONObject(0);
			String msgType = msgBody.getString("MsgType");
			JSONObject msgContent = msgBody.getJSONObject("MsgContent");
			TIMMessage timMessage;
			if (msgType.equals("TIMCustomElem")) {
				timMessage = initCustomMsg(msgContent.getString("Desc"), msgContent.getString("Data"),
						msgContent.getString("Ext"));
			} else if (msgType.equals("TIMTextElem")) {
				timMessage = initTextMsg(msgContent.getString("Text"));
			} else {
				timMessage = null; // 其他类型（如图片）不解析
			}
			if (timMessage == null) {
				return null;
			}
			// Timestamp and sender are set on the message before it is saved into the
			// conversation, so the stored copy carries the original time and author.
			TIMMessageExt timMessageExt = new TIMMessageExt(timMessage);
			timMessageExt.setTimestamp(msgTime);
			timMessageExt.setSender(fromAccount);
			conversationExt.saveMessage(timMessage, fromAccount, true);
			return MessageFactory.getMessage(timMessage);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * An empty or null data leaves the element without data bytes, while ext must not be null
	 * because its bytes are always taken.
	 */
	private TIMMessage initCustomMsg(String desc, String data, String ext) {
		TIMMessage timMessage = new TIMMessage();
		TIMCustomElem elem = new TIMCustomElem();
		if (data != null && !data.equals("")) {
			elem.setData(data.getBytes());
		}
		elem.setDesc(desc);
		elem.setExt(ext.getBytes());
		timMessage.addElement(elem);
		return timMessage;
	}

	private TIMMessage initTextMsg(String text) {
		TIMMessage timMessage = new TIMMessage();
		TIMTextElem elem = new TIMTextElem();
		elem.setText(text);
		timMessage.addElement(elem);
		return timMessage;
	}

	private TIMMessage initImageMsg(String path, boolean isOriginal) {
		TIMMessage timMessage = new TIMMessage();
		TIMImageElem elem = new TIMImageElem();
		elem.setPath(path);
		elem.setLevel(!isOriginal ? 1 : 0); // 0:原图，1:压缩图
		timMessage.addElement(elem);
		return timMessage;
	}

	/****************************网络变化广播****************************/
	public class NetworkChangeReceiverV2 extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			ConnectivityManager connectivityManager = (ConnectivityManager) mainActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
			if (activeNetInfo == null || !activeNetInfo.isAvailable()) {
				pateTitle.setText("消息");
				connFailRL.setVisibility(View.VISIBLE);
			} else {
				connFailRL.setVisibility(View.GONE);
			}
		}
	}
	
	
    /**
     * super is not called, so neither this fragment nor its Fragment base writes anything into
     * outState.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // 不保存状态
    }
    
	/**
	 * Forwards the "patient" extra through handler code 101 under "deleteAccountNo"; a missing
	 * extra arrives as null, which delConversationByAccountNo treats as nothing to delete while
	 * still refreshing.
	 */
	public class DeletePatientBroadcastReceiver extends BroadcastReceiver {
		private final String TAG = "DeletePatientBroadcastReceiver";
		private Context context;

		public DeletePatientBroadcastReceiver() {
		}
		@Override
		public void onReceive(Context context, Intent intent) {
			this.context = context;
			String deletePatientAccountNo = intent.getStringExtra("patient");
			android.os.Message msg2 = handler.obtainMessage(101);
			msg2.getData().putString("deleteAccountNo",deletePatientAccountNo);
			msg2.sendToTarget();
		}
	}
    
    /**
	 * IM重连成功后的广播，去执行其他相关操作，可以写到这里
	 */
	public class IMReloginSuccessBroadcastReceiver extends BroadcastReceiver {
		private final String TAG = "IMReloginSuccessBroadcastReceiver";
		private Context context;

		public IMReloginSuccessBroadcastReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			this.context = context;
			pateTitle.setText("消息");
			handler.sendEmptyMessage(3);
		}
	}
	
	/**
	 * IM重连中的广播，去执行其他相关操作，可以写到这里
	 */
	public class IMReloginConnectingBroadcastReceiver extends BroadcastReceiver {
		private final String TAG = "IMReloginConnectingBroadcastReceiver";
		private Context context;

		public IMReloginConnectingBroadcastReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			this.context = context;
			pateTitle.setText("消息");
		}
	}
	
	/**
	 * 患者信息加载成功的广播，重新加载本地患者并刷新
	 */
	public class PatientLoadSuccessReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.e("患者信息加载成功通知", "启动");
			String identify = intent.getStringExtra("identify");
			loadPatientsFromLocal();
			refresh();
		}
	}

	/**
	 * Runs loadPatientsFromLocal off the main thread; the code 1 it posts brings the redraw back
	 * to the main thread.
	 */
	private class getLocalPatientsThread extends Thread {
		@Override
		public void run() {
			loadPatientsFromLocal();
			super.run();
		}
	}
	
	
	private void gotoWelcomePage() {
	}

	/**
	 * 增加系统日志
	 */
	private class addSystemErrorThread extends Thread {
			public void run() {
				try {
					Map<String,  String> parmsObj = new HashMap<String, String>();
					parmsObj.put("fromAccountType", "patient");
					parmsObj.put("fromAccountNo", accountNo);
					parmsObj.put("content", "患者咨询窗口会话列表获取失败，空," + "版本号：" + appVersion);
					WebRequestUtils.getInstance(mainActivity).synPost("http://m.gateway.example/gateway/addAppSystemErrorLog.action", parmsObj);
				} catch (Exception e) {
					e.printStackTrace();
				}
				super.run();
			}
		}
	/**
	 * 获取患者咨询窗口信息
	 */
	private class getInformationFlowThread extends Thread {
			public void run() {
				try {
					Map<String,  String> parmsObj = new HashMap<String, String>();
					parmsObj.put("fromAccountType", "patient");
					parmsObj.put("fromAccountNo", accountNo);
					String informationFlowJson = WebRequestUtils.getInstance(mainActivity).synPost("http://m.gateway.example/gateway/getInformationFlowsForPatient.action", parmsObj);
					if(!UtilString.isBlank(informationFlowJson)){
						android.os.Message msg2 = handler.obtainMessage(2);
						msg2.getData().putString("resultJsonStr",informationFlowJson);
						msg2.sendToTarget();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				super.run();
			}
	}
	
	private String appVersion;
	private String doctorName;
	/**
	 * Version name comes from the package manager and doctor name from the JSON stored under
	 * "doctor" plus the account, each falling back to "" on failure; both are filled in before the
	 * upload thread starts.
	 */
	private void addSystemError() {
		////添加日志
		try {
			appVersion = mainActivity.getApplicationContext().getPackageManager().getPackageInfo(mainActivity.getPackageName(), 0).versionName;
			} catch (Exception e) {
		}
		if (appVersion==null) {
			appVersion = "";
		}
		try {
			String account = sharedata.getString("doctor" + accountNo, "");
			if (!account.equals("")) { //默认值
				Gson gson = new Gson();
				Doctor currentDoctor = gson.fromJson(account, Doctor.class);
				doctorName = currentDoctor.getName();
			}
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		}
		if (doctorName==null) {
			doctorName = "";
		}
		addSystemErrorThread thread = new addSystemErrorThread();
		thread.start();
	}
	
	/**
	 * A profile change re-syncs the doctor group, re-sorts the shown list and redraws.
	 */
	private class IMFriendProvileChangedReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			syncLoadFriendGroup();
			refresh();
		    refreshListView();
		}
	}
	
   @Override
   public void onGetGroupManageMessage(List<TIMGroupPendencyItem> groups) {
   }

   /**
    * syncFriendsGroup runs first so doctorFriendMap already has local doctors when rows draw; e.g.
    * input [X("06288427"), A, B] gives conversationList [X, A, B], shown [X, A, B] before sorting,
    * and conversationListAll [A, B], with System and other types skipped.
    */
   @Override
   public void initView(List<TIMConversation> conversationList) {
	   syncFriendsGroup();///初始化加载加载(Doctor)好友
		this.conversationList.clear();
		avatarUrlList.clear(); //记载头像的列表重置
		groupList = new ArrayList<String>();
		List<Conversation> weChatConversationList = new LinkedList<Conversation>();
		for(TIMConversation item : conversationList){
			switch (item.getType()){
				case C2C:
				case Group:
					NomalConversation conversation = new NomalConversation(item);
					String avatarUrl = conversation.getAvatarUrl();
					if (!TextUtils.isEmpty(avatarUrl)) {
						avatarUrlList.add(avatarUrl);
					}
					if (conversation.getIdentify().equals("06288427")) {
						this.conversationList.add(conversation);
					} else {
						weChatConversationList.add(conversation);
					}
					break;
				case System:
					break;
				default:
					break;
			}
		}
		this.conversationList.addAll(weChatConversationList);
		conversationShowList.clear();
		conversationShowList.addAll(this.conversationList);
		conversationListAll.clear();
		conversationListAll.addAll(weChatConversationList);
		sortConversions();
		refreshListView();
   }
   
	/****************************测试会话是否正常*****************************/
	private void checkConversationList() {
		if (conversationListAll == null || conversationListAll.size() <=0) {
			if (!NetworkUtil.isNetworkAvail(mainActivity)) {
				return;
			}
			Intent intent = new Intent("action.im.disconnected.offline");
			getActivity().sendBroadcast(intent);
		}
	}
	
   private void checkUnReadNum() {
	   for (Conversation  chatConversation : conversationList) {
		   chatConversation.getUnreadNum();
		}
   }

/**
 * 同步更新好友
 */
private void syncFriendsGroup() {
	try {
		List<Doctor> doctorDBList = finalDb.findAllByWhere(Doctor.class, "patientAccountNo = '" + accountNo + "'");
		if (doctorDBList != null && doctorDBList.size() > 0) {
			for (Doctor doctor : doctorDBList) {
				doctorFriendMap.put(doctor.getAccountNo(), doctor); // 数据当前拷贝一份,用于获取名称和是否被屏蔽属性
			}
		}
	} catch (Exception e) {
		e.printStackTrace();
	}
}

  /**
	* 删除某个用户会话
	*/
   private void delLocalConversation(Conversation conversaion) {
	   for (Conversation listItem : conversationListAll) {
		   if (conversaion.equals(listItem)) {
			   // Later lists are compared with the instance found in conversationListAll rather
			   // than with the argument.
			   conversaion = (NomalConversation) listItem;
			   conversationListAll.remove(listItem);
			   break;
			  }
		}
	   
		for (Conversation listItem : conversationList) {
			if (conversaion.equals(listItem)) {
				conversationList.remove(listItem);
				break;
			  }
		}
		for (Conversation listItem : conversationShowList) {
			if (conversaion.equals(listItem)) {
				conversationShowList.remove(listItem);
				break;
			  }
		}
	}

   /**
    * A null message only redraws and System messages are ignored; otherwise the conversation is
    * rebuilt from the message, its old entries are removed and it is appended to all three lists
    * with this message as its last one.
    */
   @Override
   public void updateMessage(TIMMessage message) {
	   if (message == null) {
			adapter.notifyDataSetChanged();
			return;
	   }
	   if (message.getConversation().getType() == TIMConversationType.System) {
			return;   
	   }
	   NomalConversation conversation = new NomalConversation(message.getConversation());
	   delLocalConversation(conversation); //删除原消息
	   Message last = MessageFactory.getMessage(message);
	   Log.e(TAG, last.toString());
	   conversation.setLastMessage(last);
	   conversationShowList.add(conversation);
	   conversationList.add(conversation); //添加到数据源
	   conversationListAll.add(conversation); //添加到数据源
	   // refresh re-sorts, so the appended row moves to its sorted place before the redraw.
	   refresh();
	   refreshListView();
}

	@Override
	public void updateFriendshipMessage() {
		// The presenter's answer arrives through onGetFriendshipLastMessage.
		friendshipManagerPresenter.getFriendshipLastMessage();
	}
	
	/**
	 * Removes the first entry with this identify from each list, skipping null identifies; only a
	 * match in the shown list triggers a redraw, and each loop stops after its removal so
	 * iteration never continues over a changed list.
	 */
	@Override
	public void removeConversation(String identify) {
		for (Conversation conversation : conversationShowList) {
			if (conversation.getIdentify() == null) {
				continue;
			}
			if (conversation.getIdentify().equals(identify)) {
				conversationShowList.remove(conversation);
				adapter.notifyDataSetChanged();
				break;
			}
		}
		for (Conversation conversation : conversationListAll) {
			if (conversation.getIdentify() == null) {
				continue;
			}
			if (conversation.getIdentify().equals(identify)) {
				conversationListAll.remove(conversation);
				break;
			}
		}
		for (Conversation conversation : conversationList) {
			if (conversation.getIdentify() == null) {
				continue;
			}
			if (conversation.getIdentify().equals(identify)) {
				conversationList.remove(conversation);
				return;
			}
		}
	}

	/**
	 * Redraws only when the changed group's id is among conversationList's identifies.
	 */
	@Override
	public void updateGroupInfo(TIMGroupCacheInfo info) {
		for (Conversation conversation : conversationList) {
			if (conversation.getIdentify() == null) {
				continue;
			}
			if (conversation.getIdentify().equals(info.getGroupInfo().getGroupId())) {
				adapter.notifyDataSetChanged();
				return;
			}
		}
	}
	
	/**
	 * Sorts the shown list and pushes the unread total to IndexActivity when that is the host; it
	 * does not notify the adapter, so callers redraw afterwards.
	 */
	@Override
	public void refresh() {
		sortConversions();
		if (mainActivity instanceof IndexActivity) {
			((IndexActivity) mainActivity).setMsgUnread(getTotalUnreadNum());
		}
	}
	/**
	 * 如果消息界面存在，更新消息界面
	 */
	@Override
	public void onGetFriendshipLastMessage(TIMFriendFutureItem message, long unreadCount) {
		if (friendshipConversation == null) {
			friendshipConversation = new FriendshipConversation(message);
			conversationList.add(friendshipConversation);
			conversationListAll.add(friendshipConversation);
		} else {
			friendshipConversation.setLastMessage(message);
		}
		friendshipConversation.setUnreadCount(unreadCount);
		sortConversions();
		refresh();
	}
	
	@Override
	public void onGetFriendshipMessage(List<TIMFriendFutureItem> message) {
		friendshipManagerPresenter.getFriendshipLastMessage();
	}

	/**
	 * 更新未决系统消息
	 */
	@Override
	public void onGetGroupManageLastMessage( TIMGroupPendencyItem message,long unReadCount) {
		if (groupManageConversation == null) {
			groupManageConversation =new GroupManageConversation(message);
			conversationList.add(groupManageConversation);
			conversationListAll.add(groupManageConversation);
		} else {
			groupManageConversation.setLastMessage(message);
		}
		groupManageConversation.setUnreadCount(unReadCount);
		refresh();
	}
	
/**
 * 依据最后聊天时间给会话排序，系统通知会话置顶
 */
	private void sortConversions() {
		List<Conversation> showList = new LinkedList<Conversation>();
		Conversation xitongConversation = null;
		for (Conversation conversation : conversationShowList) {
			if (conversation.getIdentify().equals("06288427")) {
				xitongConversation = conversation;
			}else {
				showList.add(conversation);
			}
		}
		Collections.sort(showList);
		conversationShowList.clear();
		if (xitongConversation != null) {
			conversationShowList.add(xitongConversation);
		}
		conversationShowList.addAll(showList);
	}
	
	public void click(View view) {
		switch (view.getId()) {
		case R.id.rl_my_doctors:
			Intent intent = new Intent(mainActivity, DoctorListActivity.class);
			mainActivity.startActivity(intent);
			break;
		}
	}

	
	/**
	 * 长按事件监听
	 * 用于用户快捷操作
	 * @param menu
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// The menu is offered only for NomalConversation rows other than "06288427", so item 1
		// below never appears for the other kinds.
		AdapterView.AdapterContextMenuInfo adapterContextMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
		Conversation conversation =  conversationShowList.get(adapterContextMenuInfo.position);
		if (!(conversation instanceof NomalConversation) || conversation.getIdentify().equals("06288427")) {//系统通知会话不可删除
			return ;
		}
		menu.add(0, 1, 0, getString(R.string.conversation_del));
	}
	

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		final NomalConversation conversation = (NomalConversation) conversationShowList.get(info.position);
		switch (item.getItemId()) {
		case 1: //删除会话
							if (conversation == null) return super.onContextItemSelected(item);
							// The local lists change only when the presenter reports that the SDK
							// deletion succeeded; every path returns the base class result.
							if (presenter.delConversation(conversation.getType(), conversation.getIdentify())){
								delLocalConversation(conversation);
								adapter.notifyDataSetChanged();
								refresh();
								return super.onContextItemSelected(item);
							} else {
								return super.onContextItemSelected(item);
							}
		default:
			break;
		}
		return super.onContextItemSelected(item);
	}
	
	/**
	 * Skips null entries, e.g. counts 2, 0 and 5 give 7; the shown list's order has no effect.
	 */
	private int getTotalUnreadNum(){
		int num = 0;
		for (Conversation conversation : conversationListAll) {
			if (conversation != null) {
				num += conversation.getUnreadNum();
			}
		}
		return num;
	}

/**
 *存ChatVO
 */
private void saveChatVO(ChatVO chatVO) {
	finalDb.deleteByWhere(ChatVO.class, "accountNo='" + accountNo + "' and chatId=" + String.valueOf(chatVO.getChatId()));
	finalDb.save(chatVO);
}
	
	/**
	 * The parameter shadows the field, so the login account plays no part here; a blank value
	 * skips the search, but refresh and redraw always run.
	 */
	public void delConversationByAccountNo(String accountNo) {
		if (!UtilString.isBlank(accountNo)) {
			NomalConversation conversantion = null;
			for (Conversation conversation : conversationListAll) {
				if (conversation.getIdentify() != null && conversation.getIdentify().equals(accountNo)) {
					conversantion = (NomalConversation) conversation;
					break;
				}
			}
			
			if (conversantion != null) {
				// Like the context-menu path, the local lists change only after the presenter
				// reports that the SDK deletion succeeded.
				if (presenter.delConversation(conversantion.getType(), conversantion.getIdentify())){
					delLocalConversation(conversantion);
					adapter.notifyDataSetChanged();
				}
			}
		}
		refresh();
		refreshListView();
	}
}
