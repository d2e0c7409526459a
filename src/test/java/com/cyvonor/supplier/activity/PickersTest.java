package com.cyvonor.supplier.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.widget.AdapterView;
import android.widget.TextView;

import com.kankan.wheel.widget.WheelView;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Job 7: the pickers used across the app, each handing its choice back to its caller. */
@RunWith(RobolectricTestRunner.class)
public class PickersTest {

	/** A gallery app that answers every query with no rows. */
	public static class EmptyGallery extends AddPatientsTest.Contacts {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			return new MatrixCursor(projection);
		}
	}

	private static Intent intent(Class<?> screen) {
		return new Intent(RuntimeEnvironment.getApplication(), screen);
	}

	private static WheelView wheel(Activity activity, int id) {
		return (WheelView) activity.findViewById(id);
	}

	@Test
	public void wheelPickersReturnDateAndPlace() {
		// DatePickActivity as UpdatePatientInfoActivity opens it; June 30 becomes Feb 28 when the month turns to February.
		Activity date = Robolectric.buildActivity(DatePickActivity.class, intent(DatePickActivity.class).putExtra("birthday", "1985-06-20")).setup().get();
		assertEquals(5, wheel(date, R.id.id_month).getCurrentItem());
		wheel(date, R.id.id_date).setCurrentItem(29);
		wheel(date, R.id.id_month).setCurrentItem(1);
		date.findViewById(R.id.btn_confirm).performClick();
		assertEquals("1985-02-28", shadowOf(date).getResultIntent().getStringExtra("birthday"));

		// CityCountyPickActivity as AddressNewActivity opens it: indexes of province and city, the county's name.
		HashMap<String, ArrayList<String>> counties = new HashMap<String, ArrayList<String>>();
		counties.put("北京市", new ArrayList<String>(Arrays.asList("东城区", "西城区")));
		counties.put("广州市", new ArrayList<String>(Arrays.asList("天河区")));
		counties.put("深圳市", new ArrayList<String>(Arrays.asList("南山区", "福田区")));
		Intent places = intent(CityCountyPickActivity.class).putExtra("isUpdate", true)
				.putExtra("provinceList", new ArrayList<String>(Arrays.asList("北京市", "广东省")))
				.putExtra("cityLists", new ArrayList<ArrayList<String>>(Arrays.asList(new ArrayList<String>(Arrays.asList("北京市")),
						new ArrayList<String>(Arrays.asList("广州市", "深圳市")))))
				.putExtra("cityCountyMap", counties);
		Activity place = Robolectric.buildActivity(CityCountyPickActivity.class, places).setup().get();
		wheel(place, R.id.id_province).setCurrentItem(1);
		wheel(place, R.id.id_city).setCurrentItem(1);
		assertTrue(AppTestSupport.texts(wheel(place, R.id.id_county)).containsAll(Arrays.asList("南山区", "福田区")));
		wheel(place, R.id.id_county).setCurrentItem(1);
		place.findViewById(R.id.btn_confirm).performClick();
		Intent result = shadowOf(place).getResultIntent();
		assertEquals(1, result.getIntExtra("province", -1));
		assertEquals(1, result.getIntExtra("city", -1));
		assertEquals("福田区", result.getStringExtra("county"));
	}

	@Test
	public void listPickersReturnTheTappedItem() throws Exception {
		// StringSelectActivity as PrescribeConfirmActivity opens it.
		Intent usage = intent(StringSelectActivity.class).putExtra("title", "请选择用法")
				.putExtra("list", (Serializable) Arrays.asList("口服", "外用", "含服")).putExtra("selection", 0);
		Activity strings = Robolectric.buildActivity(StringSelectActivity.class, usage).setup().get();
		assertEquals("请选择用法", ((TextView) strings.findViewById(R.id.title_tv)).getText().toString());
		AdapterView<?> list = (AdapterView<?>) strings.findViewById(R.id.listview);
		list.performItemClick(list.getChildAt(2), 2, 0);
		AppTestSupport.idleFor(300);
		assertTrue(strings.isFinishing());
		assertEquals("含服", shadowOf(strings).getResultIntent().getStringExtra("content"));

		// BottomGridViewSelectActivity as PrescriptionAddActivity opens it.
		Intent times = intent(BottomGridViewSelectActivity.class).putStringArrayListExtra("list", new ArrayList<String>(Arrays.asList("饭前", "饭后", "睡前")));
		Activity grid = Robolectric.buildActivity(BottomGridViewSelectActivity.class, times).setup().get();
		AdapterView<?> cells = (AdapterView<?>) grid.findViewById(R.id.gridView1);
		assertEquals(Arrays.asList("饭前", "饭后", "睡前"), AppTestSupport.texts(cells));
		cells.performItemClick(cells.getChildAt(1), 1, 0);
		assertEquals("饭后", shadowOf(grid).getResultIntent().getStringExtra("content"));

		// BottomDialogActivity (ForumDetailActivity's delete): its button sets RESULT_OK and closes the dialog.
		Activity bottom = Robolectric.buildActivity(BottomDialogActivity.class).setup().get();
		bottom.findViewById(R.id.bottom_btn).performClick();
		assertTrue(bottom.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(bottom).getResultCode());
	}

	@Test
	public void picturePickersReturnAPhoto() throws Exception {
		// SelectPicPopupWindow: the album's picture comes back with result code 1. (Its camera button
		// cannot start here: Robolectric's MediaStore refuses the _data column the screen inserts.)
		Activity popup = Robolectric.buildActivity(SelectPicPopupWindow.class).setup().get();
		popup.findViewById(R.id.btn_pick_photo).performClick();
		Intent album = AppTestSupport.nextStarted();
		assertEquals(Intent.ACTION_GET_CONTENT, album.getAction());
		Uri picked = Uri.parse("content://media/external/images/media/7");
		shadowOf(popup).receiveResult(album, Activity.RESULT_OK, new Intent().setData(picked));
		assertEquals(1, shadowOf(popup).getResultCode());
		assertEquals(picked, shadowOf(popup).getResultIntent().getData());

		// CameraActivity as ChatActivity opens it: an album picture whose app cannot be read, then a photo taken.
		final Activity camera = Robolectric.buildActivity(CameraActivity.class, intent(CameraActivity.class).putExtra("isFirst", false)).setup().get();
		camera.findViewById(R.id.rl_album).performClick();
		Uri unreadable = Uri.parse("content://com.example.gallery/photos/7");
		shadowOf(camera).receiveResult(AppTestSupport.nextStarted(), Activity.RESULT_OK, new Intent().setData(unreadable));
		AppTestSupport.toastShows("图片没找到");
		// a gallery that has no such picture: its answer has no rows
		Robolectric.setupContentProvider(EmptyGallery.class, "com.example.gallery.empty");
		camera.findViewById(R.id.rl_album).performClick();
		ShadowToast.reset();
		shadowOf(camera).receiveResult(AppTestSupport.nextStarted(), Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://com.example.gallery.empty/photos/8")));
		assertEquals("图片没找到", ShadowToast.getTextOfLatestToast());
		// The shutter does nothing until the camera, opened on a worker thread, is previewing.
		AppTestSupport.waitUntil("the photo", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				camera.findViewById(R.id.btn_shutter).performClick();
				return camera.isFinishing();
			}
		});
		AppTestSupport.toastShows("图片处理中");
		assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
		assertTrue(new File(shadowOf(camera).getResultIntent().getStringExtra("path")).isFile());
	}
}
