/*
 * Tests the invitation screens as doctor d10001, who is signed in before each test. The cases are
 * a colleague invited by SMS, a friend request sent from a profile, a colleague's request
 * accepted, a patient invited by SMS, and the reward, invited and special-invitation lists. Each
 * screen is either built from the Intent the app would pass it or launched from the Intent the
 * previous screen started. Each send goes through a confirm dialog, after which the test waits for
 * the resulting dialog or toast and checks the request log.
 */
package com.cyvonor.supplier.activity;

import static com.cyvonor.supplier.activity.AppTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Inviting doctors and patients: by SMS, as friends, accepting an invite, invite rewards and lists. */
@RunWith(RobolectricTestRunner.class)
public class InvitingDoctorsTest {

	@Before
	public void setUp() throws Exception {
		AppTestSupport.waitForServer();
		AppTestSupport.signIn("d10001");
	}

	private static void confirm() {
		// Clicks rl_confirm on the latest dialog, the confirm button of the send dialogs used
		// here.
		ShadowDialog.getLatestDialog().findViewById(R.id.rl_confirm).performClick();
	}

	@Test
	public void aColleagueIsInvitedBySmsAndListedAsInvited() throws Exception {
		Activity friends = Robolectric.buildActivity(DoctorFriendsActivity.class).setup().get();
		friends.findViewById(R.id.rl_doctor_invite).performClick();
		Activity way = AppTestSupport.launch(AppTestSupport.nextStarted());
		// The wait conditions are lambdas, so any local they capture must be effectively final.
		AppTestSupport.waitUntil("the tips", () -> text(way, R.id.tv_invite_summary).contains("自动成为好友"));
		way.findViewById(R.id.rl_system_doctor).performClick();
		// The system-doctor entry starts DoctorListActivity; the test only checks that start and
		// does not run it.
		assertEquals(DoctorListActivity.class.getName(), AppTestSupport.nextStarted().getComponent().getClassName());
		way.findViewById(R.id.rl_doctor_invite).performClick();
		Activity sendType = AppTestSupport.launch(AppTestSupport.nextStarted());
		sendType.findViewById(R.id.rl_sms).performClick();
		Intent contacts = AppTestSupport.nextStarted();
		assertEquals(InviteContactActivity.class.getName(), contacts.getComponent().getClassName());
		// The contacts screen itself is not run; the next step builds the screen it hands the
		// picked contact to.
		assertEquals("inviteDoctor", contacts.getStringExtra("opt"));

		// the contact picked (as InviteContactActivity hands it on) has a malformed number
		Intent sms = new Intent(RuntimeEnvironment.getApplication(), DoctorFriendInviteActivity.class)
				.putExtra("sendType", "sms").putExtra("fullName", "吴医生").putExtra("mobile", "1370000");
		Activity invite = Robolectric.buildActivity(DoctorFriendInviteActivity.class, sms).setup().get();
		AppTestSupport.waitUntil("the SMS text", () -> text(invite, R.id.et_content).startsWith("王医生邀请您开通掌上工作室"));
		invite.findViewById(R.id.btn_submit).performClick();
		assertEquals("确定发送邀请同行短信吗？", AppTestSupport.dialogText());
		confirm();
		AppTestSupport.toastShows("手机号格式不正确");

		// putExtra replaces mobile on the same Intent, so the retry keeps the name and sendType
		// and uses an eleven-digit number.
		Activity again = Robolectric.buildActivity(DoctorFriendInviteActivity.class, sms.putExtra("mobile", "13700000007")).setup().get();
		again.findViewById(R.id.btn_submit).performClick();
		confirm();
		AppTestSupport.waitUntil("the sent dialog", () -> "发送成功".equals(AppTestSupport.dialogText()));
		// rl_confirm_btn closes the success dialog, after which the invite screen's result is
		// RESULT_OK.
		ShadowDialog.getLatestDialog().findViewById(R.id.rl_confirm_btn).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(again).getResultCode());
		assertTrue(AppTestSupport.logged("doctorSendInviteSms", "fromAccountNo=d10001", "fullName=吴医生", "mobile=13700000007"));

		Activity invited = Robolectric.buildActivity(InviteDoctorListActivity.class).setup().get();
		ListView rows = ((PullToRefreshListView) invited.findViewById(R.id.listview)).getRefreshableView();
		// The invited list shows the name sent above with the status 已邀请.
		AppTestSupport.waitUntil("the invited doctor", () -> AppTestSupport.texts(rows).containsAll(Arrays.asList("吴医生", "已邀请")));
	}

	@Test
	public void aFriendInviteIsSentFromADoctorsProfile() throws Exception {
		Activity profile = Robolectric.buildActivity(DoctorFriendDetailActivity.class, new Intent().putExtra("friendAccountNo", "d10003")).setup().get();
		AppTestSupport.waitUntil("the profile", () -> "陈医生".equals(text(profile, R.id.tv_doctor_name)));
		profile.findViewById(R.id.save_tv).performClick();
		Intent im = AppTestSupport.nextStarted();
		// The profile starts the invite screen with sendType=im, and the screen titles itself 好友验证
		// and fills a greeting naming the sender's hospital and name.
		assertEquals("im", im.getStringExtra("sendType"));
		Activity invite = AppTestSupport.launch(im);
		assertEquals("好友验证", text(invite, R.id.title_tv));
		AppTestSupport.waitUntil("the greeting", () -> "我是市第一人民医院的王医生，想加您为好友".equals(text(invite, R.id.et_content)));
		invite.findViewById(R.id.btn_submit).performClick();
		assertEquals("确定发送加好友邀请吗？", AppTestSupport.dialogText());
		confirm();
		AppTestSupport.waitUntil("the sent dialog", () -> "发送成功".equals(AppTestSupport.dialogText()));
		assertTrue(AppTestSupport.logged("doctorAddFriend", "fromAccountNo=d10001", "toAccountNo=d10003"));
	}

	@Test
	public void aColleaguesFriendInviteIsAccepted() throws Exception {
		// The detail screen gets the inviter, the invite id 8001 and the request message as
		// extras.
		Intent push = new Intent(RuntimeEnvironment.getApplication(), DoctorInviteRecordDetailActivity.class)
				.putExtra("fromAccountNo", "d10003").putExtra("inviteId", "8001").putExtra("content", "我是省人民医院的陈医生，想加您为好友");
		Activity detail = Robolectric.buildActivity(DoctorInviteRecordDetailActivity.class, push).setup().get();
		AppTestSupport.waitUntil("the inviting doctor", () -> "陈医生".equals(text(detail, R.id.tv_doctor_name)));
		// Before acceptance, the button offers 通过验证.
		assertEquals("通过验证", text(detail, R.id.btn_submit));
		assertEquals(Arrays.asList("陈医生", "主治医师", "省人民医院 内分泌科"), Arrays.asList(text(detail, R.id.tv_doctor_name),
				text(detail, R.id.tv_professional), text(detail, R.id.tv_hospital_info)));
		detail.findViewById(R.id.btn_submit).performClick();
		assertEquals("确定通过好友验证吗？", AppTestSupport.dialogText());
		confirm();
		AppTestSupport.waitUntil("the accepted dialog", () -> "已通过验证".equals(AppTestSupport.dialogText()));

		// now friends: the same invite offers a chat; accepting it again is refused
		Activity reopened = Robolectric.buildActivity(DoctorInviteRecordDetailActivity.class, push).setup().get();
		// Once the two are friends, reopening the same invite turns the button into 发起会话, and
		// clicking it starts a chat with identify=d10003.
		AppTestSupport.waitUntil("friends now", () -> "发起会话".equals(text(reopened, R.id.btn_submit)));
		reopened.findViewById(R.id.btn_submit).performClick();
		assertEquals("d10003", AppTestSupport.nextStarted().getStringExtra("identify"));
	}

	@Test
	public void aPatientIsInvitedBySms() throws Exception {
		Activity invite = Robolectric.buildActivity(InviteActivity.class, new Intent().putExtra("patientAccountNo", "p20001")).setup().get();
		AppTestSupport.waitUntil("the SMS text", () -> text(invite, R.id.content_et).startsWith("王医生邀请您关注其掌上诊室"));
		invite.findViewById(R.id.btn_submit).performClick();
		// Submitting with an empty mobile shows this toast instead of sending.
		AppTestSupport.toastShows("请输入患者手机号");
		AppTestSupport.type(invite, R.id.mobile_et, "13900000009");
		invite.findViewById(R.id.btn_submit).performClick();
		AppTestSupport.toastShows("邀请短信已发送");
		assertTrue(invite.isFinishing());
		// The screen finishes and returns the patient account it was opened with.
		assertEquals("p20001", shadowOf(invite).getResultIntent().getStringExtra("patientAccountNo"));
		assertTrue(AppTestSupport.logged("inviteRegister", "doctorAccountNo=d10001", "mobile=13900000009", "patientAccountNo=p20001"));
	}

	@Test
	public void inviteRewardsInvitedAndSpecialDoctorsAreShown() throws Exception {
		Activity rewards = Robolectric.buildActivity(InviteDoctorActivity.class).setup().get();
		// The reward line is ￥ plus the amount, 20, the same amount as in the summary text.
		AppTestSupport.waitUntil("the reward", () -> "￥20".equals(text(rewards, R.id.tv_price_level_1)));
		assertEquals("每邀请一位医生注册并通过认证，奖励20元", text(rewards, R.id.tv_doctor_name));
		rewards.findViewById(R.id.btn_invite_doctor).performClick();
		assertEquals(CustomShareBoard.class.getName(), AppTestSupport.nextStarted().getComponent().getClassName());
		rewards.findViewById(R.id.tv_invite_list).performClick();
		Activity invited = AppTestSupport.launch(AppTestSupport.nextStarted());
		ListView rows = ((PullToRefreshListView) invited.findViewById(R.id.listview)).getRefreshableView();
		AppTestSupport.waitUntil("the invited doctors", () -> AppTestSupport.texts(rows).containsAll(Arrays.asList(
				"赵医生", "骨科 市第二医院", "已认证", "钱医生", "未通过", "执业证书照片不清晰")));

		// the doctor cached by the rewards screen opens the special invitations
		Activity partner = Robolectric.buildActivity(PartnerInviteDoctorListActivity.class).setup().get();
		ListView special = ((PullToRefreshListView) partner.findViewById(R.id.listview)).getRefreshableView();
		AppTestSupport.waitUntil("the special doctors", () -> AppTestSupport.texts(special).containsAll(Arrays.asList("孙医生", "邀请奖励50元", "周医生")));
		// Position 1 is the first doctor after the header, and its dialog shows the hospital, the
		// department and an SMS option.
		special.performItemClick(special.getChildAt(1), 1, 0);
		assertTrue(AppTestSupport.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).containsAll(Arrays.asList("孙医生", "市第三医院", "消化内科", "短信邀请")));
		ShadowDialog.getLatestDialog().findViewById(R.id.rl_cancel).performClick();
		// rl_cancel on this dialog starts the next screen, which receives initDoctorId 20001.
		Intent contacts = AppTestSupport.nextStarted();
		assertEquals("20001", contacts.getStringExtra("initDoctorId"));

		// rl_menu2 switches to the related-doctors list lv_exports, which fills after its own
		// load.
		partner.findViewById(R.id.rl_menu2).performClick();
		View related = partner.findViewById(R.id.lv_exports);
		AppTestSupport.waitUntil("the related doctors", () -> AppTestSupport.texts(related).contains("陈医生"));
	}
}
