/*
 * Ties the camera's lifetime to this view's surface: the preview starts when the surface is
 * created, and the camera is released when the surface is destroyed.
 */
package com.cyvonor.supplier.camera;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * 相机预览的 SurfaceView：surface 创建后开始（或补上）预览，销毁时释放相机
 */
public class CameraSurfaceView extends SurfaceView implements SurfaceHolder.Callback {

	private final SurfaceHolder holder;

	public CameraSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		holder = getHolder();
		holder.addCallback(this);
	}

	public SurfaceHolder getSurfaceHolder() {
		return holder;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Passing -1 with restart false keeps the ratio requested earlier and does nothing if a
		// preview is already running.
		CameraInterface.getInstance().doStartPreview(holder, -1f, false);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		CameraInterface.getInstance().doStopCamera();
	}
}
