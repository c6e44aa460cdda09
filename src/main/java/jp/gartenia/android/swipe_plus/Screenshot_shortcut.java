/*
 * Shortcut activity that starts a screen capture. onCreate checks the overlay permission and sends
 * the user to OverlayPermission when it is missing. Otherwise it starts the LayerService2 overlay
 * when "dousatyuu" is false, sets the shortcut-creation result and asks for MediaProjection
 * consent. When consent is granted, onActivityResult stores the result code and data in static
 * fields, closes ClipService and BoardService2 when they are running, starts CaptureButtonService
 * and, if notifications are on, ScreenNotifiDelayService, then finishes. Each binding here is
 * one-shot: connect, call one method, unbind.
 */
package jp.gartenia.android.swipe_plus;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.view.Window;

public class Screenshot_shortcut extends Activity {

	/**
	 * Static, so the capture result and the projection manager stay reachable through the getters
	 * after this activity has finished.
	 */
	private static int captureResultCode;
	private static Intent captureIntent;
	private static Screenshot_shortcut instance;
	private static MediaProjectionManager projectionManager;
	private LayerService2 layerService;
	private ClipService clipService;
	private BoardService2 boardService;
	private SharedPreferences prefs = null;
	private boolean layerBound = false;
	private boolean clipBound = false;
	private boolean boardBound = false;
	private static Context appContext;

	/**
	 * Stays true below Android M, where checkOverlayPermission changes nothing.
	 */
	boolean overlayGranted = true;


	public synchronized static int getCaptureResultCode() {
		return captureResultCode;
	}

	public synchronized static Intent getCaptureIntent() {
		return captureIntent;
	}

	public synchronized static Screenshot_shortcut getInstance() {
		return instance;
	}

	public synchronized static MediaProjectionManager getProjectionManager() {
		return projectionManager;
	}

	public static synchronized Context getAppContext()
	{
		return appContext;
	}


	/**
	 * Scans every running service, since Integer.MAX_VALUE sets no limit, for ClipService's class
	 * name. Any exception counts as not running.
	 */
	private boolean isClipServiceRunning() {

		try{
			ActivityManager manager = (ActivityManager) this.getSystemService(ACTIVITY_SERVICE);
			for ( ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE) ) {
				if ( ClipService.class.getName().equals(service.service.getClassName()) ) {
					return true;
				}
			}
		}catch(Exception e){
			e.getStackTrace();
		}
		return false;
	}

	/**
	 * Same scan as isClipServiceRunning, matching BoardService2.
	 */
	private boolean isBoardServiceRunning() {

		try{
			ActivityManager manager = (ActivityManager) this.getSystemService(ACTIVITY_SERVICE);
			for ( ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE) ) {
				if ( BoardService2.class.getName().equals(service.service.getClassName()) ) {
					return true;
				}
			}
		}catch(Exception e){
			e.getStackTrace();
		}
		return false;
	}

	void bindLayerService() {
		try{
			// The service is started before binding, so it keeps running after the connection
			// unbinds right away.
			startService(new Intent(this, LayerService2.class));
			bindService(new Intent(this, LayerService2.class), layerConnection, Context.BIND_AUTO_CREATE);
		}catch(Exception e){
			e.getStackTrace();
		}
		// Set even when binding threw, so a later unbindLayerService would try to unbind a
		// connection that was never bound.
		layerBound = true;
	}

	void unbindLayerService() {
		if (layerBound) {
			unbindService(layerConnection);
			layerBound = false;
		}
	}

	private ServiceConnection layerConnection = new ServiceConnection() {

		public void onServiceConnected(ComponentName className, IBinder rawBinder) {

			try{
				layerService = ((LayerService2.LocalBinder) rawBinder).getService();

				layerService.cancelRestartNotification();
				// The layer service is told to cancel its restart notification and show its
				// overlay, then the binding is dropped at once.
				layerService.showOverlay();

				unbindLayerService();
			}catch(Exception e){
				e.getStackTrace();
			}
		}

		public void onServiceDisconnected(ComponentName className) {
			layerService = null;
		}
	};

	void bindClipService() {

		// Clip and board are bound through the application context: this activity finishes right
		// after, and the binding must outlive it until the connection has closed the service.
		getApplicationContext().bindService(new Intent(this, ClipService.class), clipConnection, Context.BIND_AUTO_CREATE);
		// Set after the bind so that unbindClipService, called from the connection, knows there is
		// something to release.
		clipBound = true;
	}

	void unbindClipService() {
		if (clipBound) {
			getApplicationContext().unbindService(clipConnection);
			clipBound = false;
		}
	}

	private ServiceConnection clipConnection = new ServiceConnection() {

		public void onServiceConnected(ComponentName className, IBinder rawBinder) {

			try{
				clipService = ((ClipService.LocalBinder) rawBinder).getService();

				clipService.closeService();

				unbindClipService();
			}catch(Exception e){
				e.getStackTrace();
			}
		}

		public void onServiceDisconnected(ComponentName className) {
			clipService = null;
		}
	};

	/**
	 * Guards against a second bind while the first is still pending.
	 */
	void bindBoardService() {
		if (!boardBound)
		{
			getApplicationContext().bindService(new Intent(this, BoardService2.class), boardConnection, Context.BIND_AUTO_CREATE);
			boardBound = true;
		}
	}

	void unbindBoardService() {
		if (boardBound) {
			getApplicationContext().unbindService(boardConnection);
			boardBound = false;
		}
	}

	private ServiceConnection boardConnection = new ServiceConnection() {

		public void onServiceConnected(ComponentName className, IBinder rawBinder) {
			try{
				boardService = ((BoardService2.BoardBinder) rawBinder).getService();

				boardService.closeFully();

			}catch(Exception e){
				e.getStackTrace();
			}

			// Outside the try, so the binding is released even if closeFully throws; the clip
			// connection instead skips unbinding when closeService fails.
			unbindBoardService();
		}

		public void onServiceDisconnected(ComponentName className) {
			boardService = null;
		}
	};

	/**
	 * On M and above without the permission, this opens OverlayPermission in a new task and
	 * finishes. overlayGranted false then makes onCreate skip the rest.
	 */
	public void checkOverlayPermission() {

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (!Settings.canDrawOverlays(this)) {
				overlayGranted = false;
				Intent intent = new Intent(getApplicationContext(), OverlayPermission.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				finish();
			} else {
				overlayGranted = true;
			}
		}
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {


		// Request code 1 matches the capture consent request started in onCreate; a refusal only
		// finishes the activity.
		if (1 == requestCode)
		{

			if (resultCode != RESULT_OK)
			{
				finish();
			}
			else
			{

				// Stored before anything that might read it through getCaptureResultCode and
				// getCaptureIntent.
				captureResultCode = resultCode;
				captureIntent = data;

				// The running check comes first, so BIND_AUTO_CREATE never creates a service that
				// was not already running just to close it.
				if(isClipServiceRunning()) {
					try {
						if (!this.clipBound) {
							bindClipService();
						}
					} catch (Exception e) {
						e.getStackTrace();
					}
				}

				if(isBoardServiceRunning()) {
					try {
						if (!this.boardBound) {
							bindBoardService();
						}
					} catch (Exception e) {
						e.getStackTrace();
					}
				}

				Intent capture = new Intent(getApplicationContext(),CaptureButtonService.class);
				capture.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				getApplicationContext().startService(capture);

				// The "tuuti" key defaults to true and is the same switch that
				// ScreenshotSettingActivity toggles.
				if (prefs.getBoolean("tuuti",true)) {
					startService(new Intent(getApplicationContext(), ScreenNotifiDelayService.class));
				}

				finish();
			}
		}
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		checkOverlayPermission();

		if(overlayGranted) {
			prefs = getSharedPreferences("swipe", Context.MODE_MULTI_PROCESS);

			// The default true means the layer overlay starts only when the key is explicitly
			// false; it is then marked true so that the next launch skips this.
			if (!prefs.getBoolean("dousatyuu", true)) {
				try {
					if (!layerBound) {
						bindLayerService();
					}
				} catch (Exception e) {
					e.getStackTrace();
				}
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("dousatyuu", true);
				editor.apply();
			}

			// Written on every launch that has the overlay permission, before the capture consent
			// is asked for.
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("screen_by_shortcut", true);
			editor.apply();

			// Shortcut-creation extras pointing back to this activity, with its icon and te6 name;
			// they are returned as the result when this activity finishes.
			Intent intent_shortcut = new Intent(getApplicationContext(), Screenshot_shortcut.class);
			Intent intent_result = new Intent();
			intent_result.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent_shortcut);
			intent_result.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(getApplicationContext(), R.drawable.screen_shortcut));
			intent_result.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.te6));
			setResult(RESULT_OK, intent_result);

			// Published before the capture request, so later readers of getInstance and
			// getAppContext see this launch.
			appContext = getApplicationContext();
			instance = this;

			// The consent dialog is requested from a background thread; its answer returns through
			// onActivityResult with request code 1.
			new Thread(new Runnable() {
				public void run() {

					projectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);

					Intent captureIntent = projectionManager.createScreenCaptureIntent();

					startActivityForResult(captureIntent, 1);
				}
			}).start();

			// ScreenPermissionSetsumeiService sets this flag to true when it starts, so the
			// explanation is scheduled only until the first time the service runs.
			if (!prefs.getBoolean("screen_permission_setsumeizumi", false)) {
				// Show the permission explanation overlay once, shortly after the capture request
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					public void run() {

						startService(new Intent(getApplicationContext(), ScreenPermissionSetsumeiService.class));

					}
				}, 600);
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

}
