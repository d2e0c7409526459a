/*
 * An Android activity that shows a full-screen camera preview and produces one image path, either
 * from a shutter press or from a gallery pick. onCreate opens the camera on a background thread.
 * CameraInterface then calls cameraHasOpened, which starts the preview, while open failures reach
 * the handler as message 10 and show a toast. Both result paths put the image path under "path"
 * and either launch PicPrescriptionActivity, when the "isFirst" extra is true, or return it as
 * RESULT_OK. Touches on the preview move a focus marker and animate it.
 */
package com.cyvonor.supplier.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.ScaleAnimation;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.cyvonor.supplier.camera.CameraInterface;
import com.cyvonor.supplier.camera.CameraSurfaceView;
import com.cyvonor.supplier.listener.CameraListener;
import com.cyvonor.util.DisplayUtil;

@SuppressWarnings("deprecation")
public class CameraActivity extends Activity implements
		CameraInterface.CamOpenOverCallback, View.OnClickListener, View.OnTouchListener {
	ImageButton shutterBtn;
	CameraSurfaceView surfaceView = null;
	/**
	 * Stays -1 until initViewParams sets it from DisplayUtil. That happens before the camera
	 * thread starts, so cameraHasOpened always sees the screen rate.
	 */
	float previewRate = -1f;
	RelativeLayout rlCancel, rlAlbum;
	private Context context;
	private CameraListener listener;
	private View focusIndex;
	private boolean isFirst;//是否第一张处方图片
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_camera);
		// A missing extra defaults to false, which makes the activity return its result instead of
		// launching PicPrescriptionActivity.
		isFirst=getIntent().getBooleanExtra("isFirst", false);
		//设置界面
		initUI();
		initViewParams();
		// Set before the shutter callback can run, because onCall uses it for its toast.
		context=this;
		try {
			// The camera is opened off the main thread. Failures are posted to the handler because
			// a toast must be shown from the looper thread the handler is bound to.
			new Thread() {
				public void run() {
					try {
						CameraInterface.getInstance().doOpenCamera(
								CameraActivity.this);
					} catch (Exception e) {
						e.printStackTrace();
						handler.sendEmptyMessage(10);
					}
				};
			}.start();
		} catch (Exception e) {
			e.printStackTrace();
			handler.sendEmptyMessage(10);
		}

		listener = new CameraListener() {

			@Override
			public void onCall(String path) {
				// Reusing the launching intent carries all its extras, including "isFirst",
				// forward. The gallery branch builds a fresh intent with "path" only.
				Intent intent = getIntent();
				intent.putExtra("path", path);
				if (isFirst) {
					intent.setClass(CameraActivity.this, PicPrescriptionActivity.class);
					startActivity(intent);
					finish();
				} else {
					Toast.makeText(context, "图片处理中", Toast.LENGTH_SHORT).show();
					setResult(Activity.RESULT_OK, intent);
					
					finish();
				}
			}
		};
		rlCancel.setOnClickListener(this);
		shutterBtn.setOnClickListener(this);
		rlAlbum.setOnClickListener(this);
		surfaceView.setOnTouchListener(this);
	}
	
	private void initUI(){
		surfaceView = (CameraSurfaceView) findViewById(R.id.camera_surfaceview);
		shutterBtn = (ImageButton) findViewById(R.id.btn_shutter);
		focusIndex=(View) findViewById(R.id.focus_index);
		rlCancel=(RelativeLayout) findViewById(R.id.rl_cancel);
		rlAlbum=(RelativeLayout) findViewById(R.id.rl_album);
		// After 1500 ms the focus marker appears once and plays the dismiss animation, so it is
		// visible before any touch.
		surfaceView.postDelayed(new Runnable() {
            @Override  
            public void run() {  
                focusIndex.setVisibility(View.VISIBLE);  
                startDismissAnimation(focusIndex,handler,1500);
            }  
        },1500);
	}
	
	/**
	 * 初始化界面显示
	 */
	private void initViewParams() {
		// The surface is sized to the full screen metrics, and previewRate is passed on to the
		// preview for that shape.
		ViewGroup.LayoutParams params = surfaceView.getLayoutParams();
		Point p = DisplayUtil.getScreenMetrics(CameraActivity.this);
		params.width = p.x;
		params.height = p.y;
		previewRate = DisplayUtil.getScreenRate(CameraActivity.this);
		surfaceView.setLayoutParams(params);
	}

	@Override
	public void cameraHasOpened() {
		// This guards against the camera callback arriving before initUI has bound the surface
		// view.
		if (surfaceView == null)
			return;
		SurfaceHolder holder = surfaceView.getSurfaceHolder();
		CameraInterface.getInstance().doStartPreview(holder, previewRate,false);
	}

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// This restarts the preview with the third argument true, whereas cameraHasOpened
			// passes false.
			case 1:
				SurfaceHolder holder = surfaceView.getSurfaceHolder();
				CameraInterface.getInstance().doStartPreview(holder,
						previewRate,true);
				break;
			case 10://打开相机失败
				Toast.makeText(CameraActivity.this, "打开相机失败,请到设置中授权家有好医使用相机权限", Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		};
	};
	
	private String path;
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
			if (data != null) {
				// 处理结果，包括相册图库
				Uri uri = data.getData();
				if (!TextUtils.isEmpty(uri.getAuthority())) {
					Cursor cursor = getContentResolver().query(uri,
							new String[] { MediaStore.Images.Media.DATA },
							null, null, null);

					// A null cursor, an empty result or a missing column closes the cursor and
					// stops here, leaving the activity open.
					if (null == cursor || !cursor.moveToFirst() || cursor.getColumnIndex(MediaStore.Images.Media.DATA) < 0) {
						if (null != cursor) cursor.close();
						Toast.makeText(this, "图片没找到", Toast.LENGTH_SHORT).show();
						return;
					} else {
						cursor.moveToFirst();
						path = cursor.getString(cursor
								.getColumnIndex(MediaStore.Images.Media.DATA));
						cursor.close();
						Log.i("iamge path", "path=" + path);
					}
				} else {
					Log.i("iamge path", "path=" + uri.getPath());
					path = uri.getPath();
				}

				// An empty or null path falls through silently, so the activity stays on the
				// camera screen.
				if (path != null && path.length() > 0) {
					
					Intent intent = new Intent();
					intent.putExtra("path", path);
					if (isFirst) {
						intent.setClass(CameraActivity.this, PicPrescriptionActivity.class);
						startActivity(intent);
						finish();
					} else {
						setResult(Activity.RESULT_OK, intent);
						
						finish();
					}
				}
			}
		} else if (requestCode == 1 && resultCode == Activity.RESULT_CANCELED) {
			try {
				new Thread() {
					public void run() {
						try {
							CameraInterface.getInstance().doOpenCamera(
									CameraActivity.this);
						} catch (Exception e) {
							e.printStackTrace();
							handler.sendEmptyMessage(10);
						}
					};
				}.start();
			} catch (Exception e) {
				Toast.makeText(this, "相机启动失败，请前往设置授权", Toast.LENGTH_SHORT)
						.show();
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_cancel:
			finish();
			break;
		case R.id.btn_shutter:
			// The listener must be registered before taking the picture so the saved path reaches
			// onCall.
			CameraInterface.getInstance().setCameraListener(listener);
			CameraInterface.getInstance().doTakePicture();
			break;
		case R.id.rl_album:
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_PICK);
			intent.setType("image/*");
			// Request code 1 is the value onActivityResult checks for.
			startActivityForResult(intent, 1);
			break;
		}
		
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		Log.d("进入触摸事件","进入触摸事件");
		 RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(focusIndex.getLayoutParams());  
         // The marker's top-left is placed 60 px up and left of the touch. A touch at (200,300)
         // gives margins (140,240).
         layout.setMargins((int)event.getX()-60, (int)event.getY()-60, 0, 0);  
         
         focusIndex.setLayoutParams(layout);  
         focusIndex.setVisibility(View.VISIBLE);  
         startDismissAnimation(focusIndex,handler,800);
		// Returning false leaves the event unconsumed for the surface view.
		return false;
	}
	
	/**
	 * The target shrinks from 3x to 1x around its own centre over delayMillis. The hide task
	 * always runs after 800 ms and always hides focusIndex rather than the target.
	 */
	private void startDismissAnimation(View target,Handler handler,int delayMillis){  
		 ScaleAnimation animation = new ScaleAnimation(3, 1, 3, 1, ScaleAnimation.RELATIVE_TO_SELF, (float)0.5, ScaleAnimation.RELATIVE_TO_SELF, (float)0.5);  
        animation.setDuration(delayMillis);  
        target.startAnimation(animation);  
          
        handler.postDelayed(new Runnable() {  
            @Override  
            public void run() {  
                //隐藏对焦框  
                focusIndex.setVisibility(View.INVISIBLE);  
            }  
        },800);  
    }  
}
