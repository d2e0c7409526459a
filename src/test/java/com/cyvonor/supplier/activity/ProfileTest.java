/*
 * Signs in as d10001, then drives the doctor's profile screens end to end, launching each child
 * screen by hand. For the avatar, AccountEditActivity opens a chooser whose pick leads to
 * ACTION_PICK, then a crop screen, then an upload. The summary is saved by AccountUpdateActivity
 * and reread by AccountActivity from the server. The nickname screen refuses empty input and saves
 * only after confirmation. Every child result goes back to the caller through receiveResult,
 * because Robolectric does not deliver results between activities it builds separately.
 */
package com.cyvonor.supplier.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** Job 1: the doctor's profile, its avatar and summary, and the nickname. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

	@Before
	public void setUp() throws Exception {
		AppTestSupport.waitForServer();
		AppTestSupport.signIn("d10001");
	}

	@Test
	public void profileShowsAndSavesAvatarSummaryAndNickname() throws Exception {
		// Grants camera and storage permissions and mounts external storage, so the avatar flow's
		// permission and storage checks succeed.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		final AccountEditActivity edit = Robolectric.buildActivity(AccountEditActivity.class).setup().get();
		// Avatar: 从相册选择 in the chooser, a picture file, the crop screen's square, then upload.
		edit.findViewById(R.id.rl_edit_pic).performClick();
		Intent choose = AppTestSupport.nextStarted();
		Activity chooser = AppTestSupport.launch(choose);
		((ListView) chooser.findViewById(R.id.listview)).performItemClick(null, 1, 0);
		shadowOf(edit).receiveResult(choose, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
		Intent pick = AppTestSupport.nextStarted();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.png");
		FileOutputStream out = new FileOutputStream(photo);
		// A 400 by 300 picture. The crop screen's square then comes out 300 wide, so width 300
		// later tells the cropped avatar apart from the original.
		Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		// The picked file's URI is returned as if from the gallery, which leads the edit screen on
		// to the crop screen.
		shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		Intent crop = AppTestSupport.nextStarted();
		Activity cropper = AppTestSupport.launch(crop);
		cropper.findViewById(R.id.btn_crop_confirm).performClick();
		shadowOf(edit).receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
		// The upload and redraw happen asynchronously, so the test polls until the avatar is a
		// bitmap 300 pixels wide.
		AppTestSupport.waitUntil("the new avatar", new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				Drawable avatar = ((ImageView) edit.findViewById(R.id.doctor_detail_iv_pic)).getDrawable();
				return avatar instanceof BitmapDrawable && ((BitmapDrawable) avatar).getBitmap().getWidth() == 300;
			}
		});
		// Confirms the server received updateDoctorPic for this account.
		assertTrue(AppTestSupport.logged("updateDoctorPic", "fromAccountNo=d10001"));

		// Summary (擅长): AccountUpdateActivity saves it and hands it back.
		edit.findViewById(R.id.rl_summary).performClick();
		Intent update = AppTestSupport.nextStarted();
		final Activity updater = AppTestSupport.launch(update);
		assertEquals("擅长", ((TextView) updater.findViewById(R.id.title_tv)).getText().toString());
		AppTestSupport.type(updater, R.id.et_content, "高血压、冠心病、心律失常");
		updater.findViewById(R.id.btn_submit).performClick();
		AppTestSupport.toastShows("更新成功");
		// The summary text comes back in the result intent, and the edit screen shows it, as the
		// next line checks.
		shadowOf(edit).receiveResult(update, shadowOf(updater).getResultCode(), shadowOf(updater).getResultIntent());
		assertEquals("高血压、冠心病、心律失常", ((TextView) edit.findViewById(R.id.doctor_detail_tv_summary)).getText().toString());

		// AccountActivity reloads the profile from the server.
		final AccountActivity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
		// AccountActivity loads from the server, so the new summary appearing here proves the save
		// persisted.
		AppTestSupport.waitUntil("the profile", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return "高血压、冠心病、心律失常".equals(((TextView) account.findViewById(R.id.doctor_detail_tv_summary)).getText().toString());
			}
		});
		assertEquals("王医生", ((TextView) account.findViewById(R.id.doctor_detail_tv_fullname)).getText().toString());
		assertEquals("市第一人民医院 心内科", ((TextView) account.findViewById(R.id.doctor_detail_tv_dep)).getText().toString());

		// Nickname: empty is refused by the screen, then saved after confirming.
		final UpdateNicknameActivity nickname = Robolectric.buildActivity(UpdateNicknameActivity.class).setup().get();
		nickname.findViewById(R.id.tv_startchat).performClick();
		// Empty input shows this dialog; its rl_confirm_btn only dismisses it.
		assertEquals("请输入昵称", AppTestSupport.dialogText());
		ShadowDialog.getLatestDialog().findViewById(R.id.rl_confirm_btn).performClick();
		AppTestSupport.type(nickname, R.id.et_content, "心内王");
		nickname.findViewById(R.id.tv_startchat).performClick();
		// rl_confirm accepts the save; the success dialog then appears asynchronously.
		ShadowDialog.getLatestDialog().findViewById(R.id.rl_confirm).performClick();
		AppTestSupport.waitUntil("更新成功", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return "更新成功".equals(AppTestSupport.dialogText());
			}
		});
		// Reads the stored record for d10001 through AppTestSupport.getPatient to prove the
		// nickname was saved.
		assertEquals("心内王", AppTestSupport.getPatient("d10001").getString("nickName"));
	}
}
