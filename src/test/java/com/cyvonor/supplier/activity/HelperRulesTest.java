/*
 * Checks helpers and models under Robolectric: the drug and medicine JSON of JsonUtil, the
 * callback and cache of AsyncProgressLoader, the image loader singletons, AudioUtils downloads in
 * each storage state, and the empty-string defaults of a few models. drug builds Drug objects with
 * a fixed id of 7 for the JSON checks. The audio test uploads a file first, so the download has a
 * path the server holds.
 */
package com.cyvonor.supplier.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Environment;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cyvonor.model.Drug;
import com.cyvonor.model.DrugStore;
import com.cyvonor.model.Medicine;
import com.cyvonor.model.WeektimeBean;
import com.cyvonor.model.WorktimeDetail;
import com.cyvonor.util.AsyncProgressLoader;
import com.cyvonor.util.AudioUtils;
import com.cyvonor.util.FileUploadUtil;
import com.cyvonor.util.JsonUtil;
import com.cyvonor.util.LruCacheImageLoader;
import com.cyvonor.util.LruCacheImageLoaderPullView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HelperRulesTest {

	/**
	 * Every drug built here has id 7; name, supplier, special usage and takeTimes vary, and nulls
	 * exercise the fallbacks.
	 */
	private static Drug drug(String name, String supplier, String specialUsage, Double takeTimes) {
		Drug d = new Drug();
		d.setDrugId("7");
		d.setDrugName(name);
		d.setSupplier(supplier);
		d.setSpecialUsage(specialUsage);
		d.setTakeTimes(takeTimes);
		return d;
	}

	@Test
	public void jsonUtilBuildsAndReadsDrugs() throws Exception {
		// Null or empty input gives an empty string or an empty list, not JSON.
		assertEquals("", JsonUtil.getDrugJson(null));
		assertEquals("", JsonUtil.getMedicineJson(new ArrayList<Medicine>()));
		assertTrue(JsonUtil.getMedicineFromDrug(null).isEmpty());

		JSONArray drugs = new JSONArray(JsonUtil.getDrugJson(Arrays.asList(drug("红花油", "厂甲", "外用药", 2.0), drug("板蓝根", null, null, 0.5))));
		assertEquals("厂甲", drugs.getJSONObject(0).getString("manufacturer"));
		// With a special usage and takeTimes 2.0, the text is the usage, a full-width comma, then
		// 每天2.0次.
		assertEquals("外用药，每天2.0次", drugs.getJSONObject(0).getString("specialUsage"));
		assertEquals("", drugs.getJSONObject(1).getString("manufacturer"));
		// Without a supplier the manufacturer is empty, and without a special usage takeTimes 0.5
		// is written as 每次0.5片(粒).
		assertEquals("每次0.5片(粒)", drugs.getJSONObject(1).getString("specialUsage"));

		JSONObject medicine = new JSONArray(JsonUtil.getMedicineJson(JsonUtil.getMedicineFromDrug(
				Collections.singletonList(drug("板蓝根", "厂乙", null, null))))).getJSONObject(0);
		assertEquals("板蓝根", medicine.getString("name"));
		assertEquals("厂乙", medicine.getString("supplier"));

		Medicine m = JsonUtil.genMedicine(new JSONObject(
				"{\"drugId\":\"7\",\"name\":\"甲\",\"drugName\":\"乙\",\"manufacturerName\":\"厂甲\",\"supplier\":\"厂乙\"}"));
		// genMedicine takes drugName over name and supplier over manufacturerName.
		assertEquals("乙", m.getName());
		assertEquals("厂乙", m.getSupplier());
		// Without a drugId, genMedicine returns null.
		assertNull(JsonUtil.genMedicine(new JSONObject("{\"name\":\"甲\"}")));
	}

	@Test
	public void asyncProgressLoaderCountsAndCaches() throws Exception {
		final AsyncProgressLoader loader = new AsyncProgressLoader();
		// A one-element array lets the anonymous callback write the value; -1 means it has not
		// been called yet.
		final int[] seen = { -1 };
		AsyncProgressLoader.Callback callback = new AsyncProgressLoader.Callback() {
			@Override
			public void loaded(Integer postion, Integer schedule, ProgressBar progress, TextView loadingprogress) {
				seen[0] = schedule;
			}
		};
		// The first call for position 3 returns null and reports the schedule through the
		// callback.
		assertNull(loader.loadProgress(3, 148, callback, null, null));
		AppTestSupport.waitUntil("the first step", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return seen[0] >= 148;
			}
		});
		// A second call with the same position and schedule returns a non-null value from the
		// cache.
		assertNotNull(loader.loadProgress(3, 148, callback, null, null));
		loader.exitProgress();
	}

	@Test
	public void imageLoadersAreProcessWide() {
		Application app = RuntimeEnvironment.getApplication();
		// The application and its base context yield the same loader instance.
		assertSame(LruCacheImageLoader.getInstance(app), LruCacheImageLoader.getInstance(app.getBaseContext()));
		assertSame(LruCacheImageLoaderPullView.getInstance(app), LruCacheImageLoaderPullView.getInstance(app.getBaseContext()));
	}

	@Test
	public void audioDownloadsThroughFinalHttp() throws Exception {
		AppTestSupport.waitForServer();
		Application app = RuntimeEnvironment.getApplication();
		final String[] result = { null };
		AudioUtils.AudioDownLoadListener listener = new AudioUtils.AudioDownLoadListener() {
			@Override
			public void onSuccess(String fileAbsolutePath) {
				result[0] = fileAbsolutePath;
			}

			@Override
			public void onFailure() {
				result[0] = "failed";
			}
		};
		// With storage reported as removed, the download only shows the storage toast.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		AudioUtils.downLoadAudio(app, "/upload/none.amr", "none.amr", listener);
		AppTestSupport.toastShows("外部存储卡出现异常，请检查!");

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// A path the server does not hold fails, showing 录音下载失败 and calling onFailure.
		AudioUtils.downLoadAudio(app, "/upload/none.amr", "none.amr", listener);
		AppTestSupport.toastShows("录音下载失败");
		assertEquals("failed", result[0]);

		File voice = new File(app.getCacheDir(), "voice.amr");
		Files.write(voice.toPath(), "#!AMR voice".getBytes(StandardCharsets.UTF_8));
		// The upload returns a JSON path for the file, and downLoadAudio fetches that same path.
		String path = new JSONObject(FileUploadUtil.uploadFile("http://upload.app.example/uploadServlet", voice.getPath(), null)).getString("path");
		AudioUtils.downLoadAudio(app, path, "voice.amr", listener);
		AppTestSupport.waitUntil("the download", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The file is saved under .anansupplier/media with the name it was given.
				return result[0].endsWith("/.anansupplier/media/voice.amr");
			}
		});
		// Byte-for-byte equal content shows the download wrote exactly what was uploaded.
		assertArrayEquals(Files.readAllBytes(voice.toPath()), Files.readAllBytes(new File(result[0]).toPath()));
	}

	@Test
	public void modelsKeepTheirDocumentedRules() {
		WorktimeDetail detail = new WorktimeDetail();
		// Getters on fresh models return empty strings rather than null.
		assertEquals("", detail.getAmpmName());
		assertEquals("", detail.getWeekdayName());
		assertEquals("", new WeektimeBean("上午", "1").getSelected());
		assertEquals("", new DrugStore().getName());
	}
}
