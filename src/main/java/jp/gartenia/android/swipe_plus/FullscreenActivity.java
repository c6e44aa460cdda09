/*
 * Works as a launch step that shows no screen of its own. It fills the shared "swipe" preferences
 * with a default for each listed key not yet present, records screen size, density and model data,
 * and may start FilterService. It then starts a background task that adds a false entry for each
 * installed app. On the first run (syokaikidou false) it sets the flag, starts
 * NotifiPhantomService and opens TutolialActivity; on later runs it opens SetteiActivity. In both
 * cases it finishes itself while the scan task is still running.
 */
package jp.gartenia.android.swipe_plus;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Window;

import net.grandcentrix.tray.AppPreferences;

import java.io.File;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.List;

public class FullscreenActivity extends Activity {
	/**
	 * Assigned at the start of onCreate; saveDeviceInfo and InstalledAppsTask both read it, so
	 * they must only run after that assignment.
	 */
	private SharedPreferences prefs = null;
	/**
	 * Scratch holder for the default file paths built in onCreate, overwritten by each path in
	 * turn.
	 */
	String dirName = null;

	/**
	 * Filled by saveDeviceInfo; only the *Rounded values, cut to two decimal places, are written
	 * to prefs, and the raw doubles stay in these fields.
	 */
	double diagonalInches = 0;
	double diagonalInchesRounded = 0;
	double ppi = 0;
	double ppiRounded = 0;
	double reserved1 = 0;
	double reserved2 = 0;
	/**
	 * Default display and its full pixel size from the last saveDeviceInfo call; realSize stays 0
	 * x 0 when neither size lookup below applies.
	 */
	Display display;
	Point realSize;
	BigDecimal diagonalInchesExact;
	BigDecimal ppiExact;

	@SuppressWarnings("deprecation")
	private boolean isFilterServiceRunning() {
		try {
			ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
			for (ActivityManager.RunningServiceInfo service : manager
					.getRunningServices(Integer.MAX_VALUE)) {
				if ("jp.gartenia.android.swipe_plus.FilterService"
						.equals(service.service.getClassName()))
					return true;
			}
		} catch (Exception e) {
			e.getStackTrace();
		}
		return false;
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	@SuppressLint("NewApi")
	public void saveDeviceInfo() {
		try {
			// デバイスの情報を取得（画面の高さ幅）
			DisplayMetrics metrics = new DisplayMetrics();
			// metrics supplies the size available to apps and the physical dpi values; the real
			// size read next includes system decorations and can be larger.
			getWindowManager().getDefaultDisplay().getMetrics(metrics);

			// デバイスの情報を取得（画面の高さ幅・ナビゲーションバーサイズ等）
			display = getWindowManager().getDefaultDisplay();
			realSize = new Point(0, 0);

			// API 17 and up has getRealSize; API 13 to 16 reaches the raw size getters by
			// reflection, and if that fails or the API is older the size stays 0 x 0.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				display.getRealSize(realSize);
			} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
				try {
					Method mGetRawW = Display.class
							.getMethod("getRawWidth");
					Method mGetRawH = Display.class
							.getMethod("getRawHeight");
					int realWidth = (Integer) mGetRawW
							.invoke(display);
					int realHeight = (Integer) mGetRawH.invoke(display);
					realSize.set(realWidth, realHeight);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// The screen diagonal.
			diagonalInches = Math.sqrt((realSize.x / metrics.xdpi)
					* (realSize.x / metrics.xdpi) + (realSize.y
					/ metrics.ydpi)
					* (realSize.y / metrics.ydpi));

			// Rounding off.
			diagonalInchesExact = new BigDecimal(String.valueOf(diagonalInches));
			// Example: a 1080 x 1920 panel at 480 xdpi and ydpi gives sqrt(2.25² + 4.0²) ≈ 4.589
			// inches. Going through String.valueOf rounds the printed decimal rather than the
			// exact binary double, and HALF_UP at scale 2 gives 4.59.
			diagonalInchesRounded = diagonalInchesExact.setScale(2, BigDecimal.ROUND_HALF_UP)
					.doubleValue();

			// The pixel density.
			ppi = Math.sqrt((realSize.x * realSize.x)
					+ (realSize.y * realSize.y))
					/ (float) diagonalInches;

			// Rounding off.
			ppiExact = new BigDecimal(String.valueOf(ppi));
			// Continuing the example, sqrt(1080² + 1920²) ≈ 2202.9 pixels over 4.589 inches is
			// about 480 ppi. If realSize stayed 0 x 0, this is 0 / 0 = NaN, new BigDecimal throws
			// on "NaN", and the catch skips every write below.
			ppiRounded = ppiExact.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();

			// All values share one editor so they are applied together; the text keys hold display
			// strings such as "4.59 inches" and "1080 x 1920".
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("device_text3", diagonalInchesRounded + " inches");
			editor.putString("device_text4", realSize.x + " x " + realSize.y);
			editor.putString("device_text5", metrics.densityDpi + " dpi");
			editor.putString("device_text6", ppiRounded + " ppi");
			editor.putString("device_text8", android.os.Build.MODEL);
			editor.putString("device_text9", android.os.Build.MANUFACTURER);

			// デバイスの画面情報をとりあえず保存しておく
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				editor.putInt("metrics_height", metrics.widthPixels);
				editor.putInt("metrics_width", metrics.heightPixels);
				editor.putInt("metrics_density", metrics.densityDpi);
				editor.putInt("real_height", realSize.x);
				editor.putInt("real_width", realSize.y);
				editor.putFloat("density", metrics.density);
			} else {
				editor.putInt("metrics_width", metrics.widthPixels);
				editor.putInt("metrics_height", metrics.heightPixels);
				editor.putInt("metrics_density", metrics.densityDpi);
				editor.putInt("real_width", realSize.x);
				editor.putInt("real_height", realSize.y);
				editor.putFloat("density", metrics.density);
			}
			editor.apply();
		} catch (Exception e) {
			e.getStackTrace();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Called before any content is set, as requestWindowFeature requires; no layout is ever
		// set because the activity finishes right after starting the next screen.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Same "swipe" file that ImportActivity reads its paths and flags from.
		prefs = getSharedPreferences("swipe", MODE_MULTI_PROCESS);

		// SharedPreferencesの読み込み
		SharedPreferences.Editor editor = prefs.edit();
		// Each default is written only when its key is absent, so values the user has changed
		// survive later launches; all of them share one editor that is applied once after the last
		// default.
		if (!prefs.contains("dousatyuu")) {
			// サービス呼び出し状況をとりあえず保存しておく
			editor.putBoolean("dousatyuu", true);
		}
		if (!prefs.contains("layer_service2_hyoujityuu")) {
			// サービス呼び出し状況をとりあえず保存しておく
			editor.putBoolean("layer_service2_hyoujityuu", true);
		}
		// Starting false sends the first launch into the tutorial branch at the end of onCreate.
		if (!prefs.contains("syokaikidou")) {
			// 初回起動かどうか
			editor.putBoolean("syokaikidou", false);
		}
		if (!prefs.contains("settei_fore")) {
			editor.putBoolean("settei_fore", false);
		}
		if (!prefs.contains("board_tab")) {
			editor.putInt("board_tab", 1);
		}
		if (!prefs.contains("listview_iti")) {
			editor.putInt("listview_iti", 0);
		}
		if (!prefs.contains("memo_listview_iti")) {
			editor.putInt("memo_listview_iti", 0);
		}
		if (!prefs.contains("board_select_closing")) {
			editor.putBoolean("board_select_closing", false);
		}
		if (!prefs.contains("select_to_close")) {
			editor.putBoolean("select_to_close", true);
		}
		if (!prefs.contains("quick_search")) {
			editor.putBoolean("quick_search", true);
		}
		if (!prefs.contains("capture_save_jpg")) {
			editor.putBoolean("capture_save_jpg", true);
		}
		if (!prefs.contains("booster_taisyou_lanch")) {
			editor.putBoolean("booster_taisyou_lanch", true);
		}
		if (!prefs.contains("swipe_ryouiki_size")) {
			editor.putInt("swipe_ryouiki_size", 3);
		}
		if (!prefs.contains("swipe_ryouiki_yuukou1")) {
			editor.putBoolean("swipe_ryouiki_yuukou1", true);
		}
		if (!prefs.contains("swipe_ryouiki_yuukou2")) {
			editor.putBoolean("swipe_ryouiki_yuukou2", true);
		}
		if (!prefs.contains("swipe_ryouiki_yuukou3")) {
			editor.putBoolean("swipe_ryouiki_yuukou3", false);
		}
		if (!prefs.contains("swipe_ryouiki_yuukou4")) {
			editor.putBoolean("swipe_ryouiki_yuukou4", false);
		}
		if (!prefs.contains("swipe_time")) {
			editor.putInt("swipe_time", 3);
		}
		if (!prefs.contains("temp_c")) {
			editor.putBoolean("temp_c", true);
		}
		if (!prefs.contains("capture_hozon_kanryou")) {
			editor.putBoolean("capture_hozon_kanryou", false);
		}
		if (!prefs.contains("class_name")) {
			editor.putString("class_name", "test");
		}
		if (!prefs.contains("jyogaisuu1")) {
			editor.putInt("jyogaisuu1", 0);
		}
		if (!prefs.contains("jyogaisuu2")) {
			editor.putInt("jyogaisuu2", 0);
		}
		if (!prefs.contains("reviewzumi")) {
			editor.putBoolean("reviewzumi", false);
		}
		if (!prefs.contains("reviewtime")) {
			// Stamps the time of the first launch in milliseconds; later launches keep that value.
			editor.putLong("reviewtime", System.currentTimeMillis());
		}
		if (!prefs.contains("import_activity_kidoutyuu")) {
			editor.putBoolean("import_activity_kidoutyuu", false);
		}
		if (!prefs.contains("screen_permission_setsumeizumi")) {
			editor.putBoolean("screen_permission_setsumeizumi", false);
		}
		if (!prefs.contains("screen_by_shortcut")) {
			editor.putBoolean("screen_by_shortcut", false);
		}

		if (!prefs.contains("tuuti")) {
			editor.putBoolean("tuuti", true);
		}
		if (!prefs.contains("preview")) {
			editor.putBoolean("preview", true);
		}

		if (!prefs.contains("dir_name")) {
			// If building the path throws, the key stays absent and is tried again on the next
			// launch.
			try {
				dirName = Environment.getExternalStorageDirectory()
						+ File.separator
						+ Environment.DIRECTORY_PICTURES
						+ File.separator + "Screenshots";
				editor.putString("dir_name", dirName);
			} catch (Exception e) {
				e.getStackTrace();
			}
		}
		if (!prefs.contains("wifi_tyuu_nomi_upload")) {
			editor.putBoolean("wifi_tyuu_nomi_upload", false);
		}

		if (!prefs.contains("clip_notifi")) {
			editor.putBoolean("clip_notifi", true);
		}
		if (!prefs.contains("copy_message")) {
			editor.putBoolean("copy_message", true);
		}
		// dir_name_clip and dir_name2_clip both default to the same Clipboard.txt path;
		// ImportActivity uses them as its import source and export target.
		if (!prefs.contains("dir_name_clip")) {
			try {
				dirName = Environment.getExternalStorageDirectory()
						+ File.separator
						+ "Clipboard.txt";
				editor.putString("dir_name_clip", dirName);
			} catch (Exception e) {
				e.getStackTrace();
			}
		}
		if (!prefs.contains("dir_name2_clip")) {
			try {
				dirName = Environment.getExternalStorageDirectory()
						+ File.separator
						+ "Clipboard.txt";
				editor.putString("dir_name2_clip", dirName);
			} catch (Exception e) {
				e.getStackTrace();
			}
		}
		if (!prefs.contains("filter_activity_hyoujityuu")) {
			editor.putBoolean("filter_activity_hyoujityuu", false);
		}
		if (!prefs.contains("filter_dousatyuu")) {
			editor.putBoolean("filter_dousatyuu", false);
		}
		if (!prefs.contains("filter_notifi")) {
			editor.putBoolean("filter_notifi", false);
		}
		if (!prefs.contains("filter_num")) {
			editor.putInt("filter_num", 3);
		}
		if (!prefs.contains("filter_opacity")) {
			editor.putInt("filter_opacity", 20);
		}
		// Unlike the defaults above, these two are overwritten on every launch whatever their
		// stored value.
		editor.putBoolean("capture_swipe_yuukou_ok", true);
		editor.putBoolean("boost_syorityuu", false);
		// apply updates the in-memory preferences at once, so the reads below already see the
		// defaults just written.
		editor.apply();
		// The Tray AppPreferences store is separate from prefs; a theme of 0, which is also the
		// read default, is replaced with 1.
		AppPreferences trayP = new AppPreferences(this);
		if (trayP.getInt("theme", 0) == 0) {
			trayP.put("theme", 1);
		}

        // デバイスの情報保存
		saveDeviceInfo();

		// FilterService starts only when dousatyuu is on, filter_dousatyuu or filter_notifi is on,
		// and it is not already running.
		if (prefs.getBoolean("dousatyuu", true)) {
			if (prefs.getBoolean("filter_dousatyuu", false)
					|| prefs.getBoolean("filter_notifi", false)) {
				if (!isFilterServiceRunning()) {
					Intent serviceIntent = new Intent(getApplicationContext(),
							FilterService.class);
					startService(serviceIntent);
				}
			}
		}

		// Started after prefs is assigned; it runs on its own thread and keeps going after
		// finish() below.
		new InstalledAppsTask(this).execute("Test");

		// The flag is written true before leaving, so only the first launch reaches the tutorial;
		// a failure to start NotifiPhantomService is caught so the tutorial still opens.
		if (!prefs.getBoolean("syokaikidou", false)) {
			// 初回起動時のみチュートリアルTOPに行く
			SharedPreferences.Editor editor2 = prefs.edit();
			editor2.putBoolean("syokaikidou", true);
			editor2.apply();

			try {
				Intent phantomIntent = new Intent(getApplicationContext(),
						NotifiPhantomService.class);
				phantomIntent.putExtra("hyouji", true);
				phantomIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startService(phantomIntent);
			} catch (Exception e2) {
				e2.getStackTrace();
			}

			// チュートリアルActivity呼び出し
			Intent tutorialIntent = new Intent(getApplicationContext(),
					TutolialActivity.class);
			tutorialIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(tutorialIntent);
			// Finishing here removes this screen from the back stack, so Back from the next screen
			// does not return to it.
			finish();
		} else {
			// 設定ACTIVITY
			Intent intent = new Intent(getApplicationContext(),
					SetteiActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			finish();
		}
	}

	/**
	 * Background scan of the installed apps; as an inner class it uses the outer activity's prefs
	 * and package manager.
	 */
	public class InstalledAppsTask extends AsyncTask<String, Integer, String> {
		private FullscreenActivity activity;

		public InstalledAppsTask(FullscreenActivity activity) {
			this.activity = activity;
		}

		@Override
		protected String doInBackground(String... params) {
			return scanInstalledApps(params);
		}

		@Override
		protected void onPreExecute() {
		}

		/**
		 * Lists apps, including uninstalled ones whose data was kept and those with disabled
		 * components. The key joins process name and label, so "com.example.notes" labelled
		 * "Notes" gives "com.example.notesNotes". Only missing keys are written, so a stored true
		 * is never reset to false.
		 */
		protected String scanInstalledApps(String... params) {
			try {
				PackageManager pm = getPackageManager();

				List<ApplicationInfo> list = pm
						.getInstalledApplications(PackageManager.GET_UNINSTALLED_PACKAGES
								| PackageManager.GET_DISABLED_COMPONENTS);
				for (ApplicationInfo app : list) {
					// The app's own process is skipped.
					if (!((app.processName
							.equals("jp.gartenia.android.swipe_plus")))) {
						try {
							// 名前を読み込む
							String appName = app.processName;
							// ラベルを読み込む
							String strLabel = (String) app
									.loadLabel(pm);
							// loadLabel returns a CharSequence; when it is not a String the cast
							// throws and the inner catch skips just this app.
							String allname = appName + strLabel;
							// Each new key is applied on its own, so entries added before a later
							// failure stay stored.
							if (!prefs.contains(allname)) {
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putBoolean(allname,
                                        false);
                                editor.apply();
                            }
						} catch (Exception e) {
							e.getStackTrace();
						}
					}
				}
			} catch (Exception e) {
				e.getStackTrace();
			}
			// The empty result goes to onScanDone, which does nothing with it.
			return "";
		}

		@Override
		protected void onPostExecute(String result) {
			onScanDone(result);
		}

		protected void onScanDone(String result) {
		}

	}

}
