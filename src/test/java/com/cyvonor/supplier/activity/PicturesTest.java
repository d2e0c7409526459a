/*
 * Exercises picture handling under Robolectric across four screens: the full-screen viewer, the
 * chat picture screen, the gallery pick with its preview, and the chat list. Each step builds an
 * activity from a hand-made Intent. Where the app starts another activity for a result, the test
 * reads that Intent from the shadow and answers it with receiveResult, so it plays every screen it
 * does not build itself. A picture downloaded in the chat test is later copied and sent, so the
 * steps in that test must run in the order written.
 */
package com.cyvonor.supplier.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;

import com.tencent.imsdk.TIMConversationType;
import com.tencent.imsdk.TIMElemType;
import com.tencent.imsdk.TIMManager;
import com.tencent.imsdk.TIMMessage;
import com.tencent.imsdk.TIMValueCallBack;
import com.tencent.qcloud.timchat.adapters.ChatAdapter;
import com.tencent.qcloud.timchat.utils.FileUtil;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PicturesTest {

	/**
	 * Waits for the server before anything else, stores the account name under loginname in the
	 * data preferences, and logs out of the IM manager with no callback, so every test starts from
	 * the same signed-out state.
	 */
	@Before
	public void setUp() throws Exception {
		AppTestSupport.waitForServer();
		RuntimeEnvironment.getApplication().getSharedPreferences("data", Context.MODE_PRIVATE).edit()
				.putString("loginname", "d10001").commit();
		TIMManager.getInstance().logout(null);
	}

	/**
	 * Opens ShowImageActivity on the cache path derived from fileName and runs it through setup.
	 * The sender account is fixed to p20001, so each call asks for a picture from that account.
	 */
	private static ShowImageActivity showChatPicture(String fileName) {
		return Robolectric.buildActivity(ShowImageActivity.class, new Intent().putExtra("imageFilePath", FileUtil.getCacheFilePath(fileName))
				.putExtra("fromAccountNo", "p20001").putExtra("fileName", fileName)).setup().get();
	}

	/**
	 * True only when the ImageView holds a BitmapDrawable. A null drawable or any other drawable
	 * type counts as no picture, which covers a screen still waiting for its download.
	 */
	private static boolean showsPicture(Activity activity, int id) {
		return ((ImageView) activity.findViewById(id)).getDrawable() instanceof BitmapDrawable;
	}

	@Test
	public void aPhotoTakenTurnedIsShownUpright() throws Exception {
		// 40 x 20 as stored, with the EXIF tag that says it is to be turned by 270 degrees
		File photo = new File(FileUtil.getCacheFilePath("turned.jpg"));
		ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "jpg", photo);
		ExifInterface exif = new ExifInterface(photo.getPath());
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_270));
		// saveAttributes writes the orientation tag into the JPEG itself. It must run before the
		// activity is built, because the activity is given only the file name and reads the file
		// during setup.
		exif.saveAttributes();
		Activity view = Robolectric.buildActivity(ImageViewActivity.class, new Intent().putExtra("filename", "turned.jpg")).setup().get();
		Bitmap shown = ((BitmapDrawable) ((ImageView) view.findViewById(R.id.image)).getDrawable()).getBitmap();
		// The stored 40x20 becomes 20x40 only if the tag is applied: a quarter turn swaps width
		// and height. A viewer that ignored the tag would report 40x20.
		assertEquals("20x40", shown.getWidth() + "x" + shown.getHeight());
	}

	@Test
	public void chatPictureDownloadedShownAndSent() throws Exception {
		// Not on the device yet: downloaded from the patient's pictures, then shown.
		final ShowImageActivity show = showChatPicture("tongue.png");
		AppTestSupport.toastShows("下载完成");
		AppTestSupport.waitUntil("the picture", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return showsPicture(show, R.id.chat_div_pic);
			}
		});
		// This activity is not kept. Only the toast raised by a name that cannot be fetched is
		// checked.
		showChatPicture("missing.png");
		AppTestSupport.toastShows("图片下载失败");

		// Picked from the gallery in a chat (a picture outside the app's cache): previewed, then sent.
		File photo = new File(show.getFilesDir(), "photo.png");
		// Copies the picture downloaded above into the files directory, so the gallery answer
		// points at a file outside the cache. This needs the earlier download to have finished;
		// REPLACE_EXISTING lets a stale copy be overwritten.
		Files.copy(new File(FileUtil.getCacheFilePath("tongue.png")).toPath(), photo.toPath(), StandardCopyOption.REPLACE_EXISTING);
		ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, new Intent().putExtra("identify", "p20002")
				.putExtra("type", TIMConversationType.C2C).putExtra("toAccountType", "")).setup().get();
		chat.findViewById(R.id.btn_image).performClick();
		// The image button has to start a GET_CONTENT Intent. Robolectric does not run the
		// gallery, so the test answers that Intent itself with a file Uri.
		Intent gallery = shadowOf(chat).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
		shadowOf(chat).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		Intent previewIntent = shadowOf(chat).getNextStartedActivity();
		// The preview is built from the exact Intent the chat started after the gallery answer, so
		// whatever extras the chat put there reach the preview unchanged.
		ImagePreviewActivity preview = (ImagePreviewActivity) Robolectric.buildActivity(ImagePreviewActivity.class, previewIntent).setup().get();
		assertTrue(showsPicture(preview, R.id.image));
		assertTrue(((CheckBox) preview.findViewById(R.id.isOri)).getText().toString().startsWith("原图("));
		preview.findViewById(R.id.tv_edit_bank).performClick();
		// Gives posted work 100 ms to run before checking that the send button closed the preview.
		AppTestSupport.idleFor(100);
		assertTrue(preview.isFinishing());
		// Hands the preview's own result code and Intent back to the chat, the same way the
		// gallery answer was delivered.
		shadowOf(chat).receiveResult(previewIntent, shadowOf(preview).getResultCode(), shadowOf(preview).getResultIntent());
		AppTestSupport.idleFor(100);
		// One child in the list means the picture became exactly one message row.
		assertEquals(1, ((ListView) chat.findViewById(R.id.list)).getChildCount());
		// The IM stand-in holds it as a picture.
		final TIMElemType[] sent = new TIMElemType[1];
		TIMManager.getInstance().getConversation(TIMConversationType.C2C, "p20002").getMessage(1, null, new TIMValueCallBack<List<TIMMessage>>() {
			@Override
			public void onError(int code, String desc) {
			}

			@Override
			public void onSuccess(List<TIMMessage> messages) {
				sent[0] = messages.get(0).getElement(0).getType();
			}
		});
		// sent[0] is read as soon as getMessage returns, so the check holds only if onSuccess ran
		// synchronously. onError leaves the slot null and the assertion fails.
		assertEquals(TIMElemType.Image, sent[0]);

		// A tap on the sent picture shows it full screen; a tap there closes it.
		ChatAdapter.ViewHolder row = (ChatAdapter.ViewHolder) ((ListView) chat.findViewById(R.id.list)).getChildAt(0).getTag();
		row.rightMessage.getChildAt(0).performClick();
		ImageViewActivity view = (ImageViewActivity) AppTestSupport.launch(AppTestSupport.nextStarted());
		assertTrue(showsPicture(view, R.id.image));
		view.findViewById(R.id.root).performClick();
		assertTrue(view.isFinishing());
	}
}
