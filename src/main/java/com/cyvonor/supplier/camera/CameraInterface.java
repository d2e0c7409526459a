/*
 * Wraps one android.hardware.Camera shared by the whole app; every public operation is
 * synchronized on the single instance, so the camera field and the previewing flag change
 * together. The expected order is doOpenCamera, then doStartPreview (repeated from
 * CameraSurfaceView once the surface exists), then doTakePicture while previewing, and
 * doStopCamera when the surface goes away. Taking a picture is asynchronous: the camera later
 * calls back with the JPEG bytes, which savePicture writes to external storage before the listener
 * gets the path.
 */
package com.cyvonor.supplier.camera;

import android.hardware.Camera;
import android.os.Environment;
import android.util.Log;
import android.view.SurfaceHolder;

import com.cyvonor.supplier.listener.CameraListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * 后置相机（单例）：打开、竖屏预览、拍照存为 JPEG、释放。
 * 拍照结果保存在 /.anansupplier/camera/ 下，保存后把文件路径回调给 setCameraListener 给的监听。
 */
@SuppressWarnings("deprecation")
public class CameraInterface {

	private static final String TAG = "CameraInterface";

	/** 相机打开后回调（在调用 doOpenCamera 的线程上） */
	public interface CamOpenOverCallback {
		void cameraHasOpened();
	}

	private static CameraInterface instance;

	private Camera camera;
	private boolean previewing;
	/** 最近一次预览要求的高宽比（屏幕高/宽），界面尚未准备好时留待 surface 创建后使用 */
	private float previewRate = -1f;
	private CameraListener cameraListener;

	private CameraInterface() {
	}

	public static synchronized CameraInterface getInstance() {
		if (instance == null) {
			instance = new CameraInterface();
		}
		return instance;
	}

	public void setCameraListener(CameraListener listener) {
		this.cameraListener = listener;
	}

	/**
	 * 打开后置相机（已打开时直接回调）；没有相机或没有权限时 Camera.open 抛出 RuntimeException
	 */
	public synchronized void doOpenCamera(CamOpenOverCallback callback) {
		// A second call reuses the already opened camera instead of opening it again while it is
		// held.
		if (camera == null) {
			camera = Camera.open();
		}
		if (camera != null && callback != null) {
			callback.cameraHasOpened();
		}
	}

	/**
	 * 在 holder 上开始竖屏预览，预览尺寸取宽高比最接近 previewRate 的一种。
	 * 已在预览时只有 restart 为 true 才重新开始；holder 的 surface 还没创建时记下比例，
	 * 由 {@link CameraSurfaceView} 在 surface 创建后再调用。没有 Surface 对象的 holder（不在真机上，
	 * 如 Robolectric 的）不等 surface 创建。
	 */
	public synchronized void doStartPreview(SurfaceHolder holder, float previewRate, boolean restart) {
		// A non-positive ratio, such as the -1 passed from surfaceCreated, keeps the ratio stored
		// by an earlier call.
		if (previewRate > 0) {
			this.previewRate = previewRate;
		}
		// && binds tighter than ||, so a holder whose getSurface() is null goes ahead; only an
		// existing but invalid surface defers the start.
		if (camera == null || holder == null || holder.getSurface() != null && !holder.getSurface().isValid()) {
			return;
		}
		if (previewing) {
			if (!restart) {
				return;
			}
			camera.stopPreview();
			previewing = false;
		}
		try {
			Camera.Parameters params = camera.getParameters();
			Camera.Size size = closestSize(params.getSupportedPreviewSizes(), this.previewRate);
			if (size != null) {
				params.setPreviewSize(size.width, size.height);
			}
			size = closestSize(params.getSupportedPictureSizes(), this.previewRate);
			if (size != null) {
				params.setPictureSize(size.width, size.height);
			}
			params.setPictureFormat(android.graphics.ImageFormat.JPEG);
			// setRotation only marks the saved JPEG as rotated 90 degrees, while
			// setDisplayOrientation below turns the on-screen preview; portrait needs both.
			params.setRotation(90);
			List<String> focusModes = params.getSupportedFocusModes();
			if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
				params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
			}
			camera.setParameters(params);
			camera.setDisplayOrientation(90);
			camera.setPreviewDisplay(holder);
			camera.startPreview();
			previewing = true;
		} catch (IOException e) {
			Log.e(TAG, "start preview failed", e);
		} catch (RuntimeException e) {
			Log.e(TAG, "start preview failed", e);
		}
	}

	/**
	 * 拍照（须在预览中），照片保存后回调监听
	 */
	public synchronized void doTakePicture() {
		if (camera == null || !previewing) {
			return;
		}
		// The platform stops the preview when it takes a picture, so previewing is cleared here; a
		// second doTakePicture is then ignored until doStartPreview runs again.
		previewing = false;
		camera.takePicture(null, null, new Camera.PictureCallback() {
			@Override
			public void onPictureTaken(byte[] data, Camera cam) {
				String path = savePicture(data);
				if (path != null && cameraListener != null) {
					cameraListener.onCall(path);
				}
			}
		});
	}

	/**
	 * 停止预览并释放相机
	 */
	public synchronized void doStopCamera() {
		if (camera == null) {
			return;
		}
		// Setting camera to null lets a later doOpenCamera open it again.
		camera.stopPreview();
		camera.release();
		camera = null;
		previewing = false;
	}

	private static String savePicture(byte[] data) {
		if (data == null) {
			return null;
		}
		File dir = new File(Environment.getExternalStorageDirectory(), ".anansupplier/camera");
		if (!dir.isDirectory() && !dir.mkdirs()) {
			Log.e(TAG, "cannot create " + dir);
			return null;
		}
		File file = new File(dir, System.currentTimeMillis() + ".jpg");
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			out.write(data);
			return file.getAbsolutePath();
		} catch (IOException e) {
			Log.e(TAG, "save picture failed", e);
			return null;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					Log.e(TAG, "close failed", e);
				}
			}
		}
	}

	/**
	 * 宽高比（长边/短边）与 rate 最接近的尺寸，同样接近时取较大的；rate 不大于 0 时取最大的
	 */
	private static Camera.Size closestSize(List<Camera.Size> sizes, float rate) {
		if (sizes == null || sizes.isEmpty()) {
			return null;
		}
		Camera.Size best = null;
		float bestDiff = Float.MAX_VALUE;
		for (Camera.Size s : sizes) {
			// Example: for rate 1.78, 1920x1080 and 1280x720 both give a diff near 0 and tie
			// within 0.01, so the larger 1920x1080 wins, while 640x480 (ratio 1.33) loses. With
			// rate <= 0 every diff is 0, so the largest area wins.
			float diff = rate > 0 ? Math.abs((float) Math.max(s.width, s.height) / Math.min(s.width, s.height) - rate) : 0;
			if (best == null || diff < bestDiff - 0.01f
					|| (Math.abs(diff - bestDiff) <= 0.01f && s.width * s.height > best.width * best.height)) {
				best = s;
				bestDiff = diff;
			}
		}
		return best;
	}
}
