/*
 * Shows device RAM and internal-storage figures in a full-screen overlay window. The first start
 * command builds the window parameters, inflates a portrait or landscape layout for the current
 * orientation, and adds it to the window manager. It then fills the layout through updateViews,
 * which reads the "theme" preference for the banner, StatFs on the data directory for storage, and
 * /proc/meminfo for total RAM. Bound clients reach the instance through MemoryBinder. They can
 * push free-RAM numbers into updateMemoryText or rebuild the overlay with recreateView, and both
 * rely on state set up by onStartCommand and updateViews. onDestroy takes the overlay down.
 */
package jp.gartenia.android.swipe_plus;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Binder;
import android.os.Build.VERSION;
import android.os.Build.VERSION_CODES;
import android.os.Environment;
import android.os.IBinder;
import android.os.StatFs;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.grandcentrix.tray.AppPreferences;

import java.io.File;
import java.io.FileInputStream;
import java.math.BigDecimal;

public class MemoryService extends Service {

	/**
	 * Cross-process preference store created in onCreate; updateViews reads its "theme" key to
	 * choose the banner image.
	 */
	AppPreferences trayPrefs;
	private SharedPreferences prefs = null;

	/**
	 * One binder is returned to every client, and its getService hands back this instance so
	 * callers can invoke its public methods directly.
	 */
	private final IBinder binder = new MemoryBinder();

	boolean isAttached = false;
	/**
	 * Latched to true by stopSelfOnce, so repeated stop requests reach stopSelf at most once per
	 * instance.
	 */
	boolean stopRequested = false;
	/**
	 * Records which layout was last inflated; set each time onStartCommand or recreateView picks a
	 * layout.
	 */
	boolean isPortrait = true;

	/**
	 * The overlay root currently added to the window manager; recreateView replaces it and
	 * onDestroy removes it.
	 */
	View detailView = null;

	WindowManager windowManager = null;
	WindowManager.LayoutParams layoutParams = null;
	/**
	 * Doubles as the one-time setup marker: onStartCommand builds the overlay only while this is
	 * still null.
	 */
	LayoutInflater inflater = null;

	/**
	 * Raw figures: storage in GiB (bytes / 1024^3) and RAM in MiB. totalMemoryMb stays 0 until
	 * updateViews has run.
	 */
	double totalStorageGb = 0;
	double freeStorageGb = 0;
	double totalMemoryMb = 0;

	/**
	 * Values rounded HALF_UP to two decimals; they are shown as text and used for the storage
	 * percentages.
	 */
	double totalStorageRounded = 0;
	double freeStorageRounded = 0;
	double usedStorageRounded = 0;

	/**
	 * Reads at most the first 1024 bytes of /proc/meminfo in a single read and scans line starts
	 * for "MemTotal". The kB value is converted to bytes, e.g. "MemTotal: 3882016 kB" gives
	 * 3882016 * 1024 = 3975184384.0. Returns 0 if the file can't be read, the entry is not within
	 * the bytes read, or parsing throws.
	 */
	public static double getTotalMemory() {
		double totalMem = 0;
		FileInputStream f;
		int len;
		byte[] buf = new byte[1024];
		int i;

		try {
			f = new FileInputStream("/proc/meminfo");
			len = f.read(buf);
			f.close();
			for (i = 0; i < len; i++) {
				// Once MemTotal has been parsed, the remaining entries are not needed.
				if (totalMem != 0) {
					break;
				}
				if (startsWithAt(buf, i, "MemTotal")) {
					// Skips the 8 characters of the key, so parsing starts at the colon and
					// padding before the number.
					i += 8;
					totalMem = parseMemValue(buf, i);
				}
				// Moves to the line's newline so that the loop's i++ lands on the next line's
				// first byte; keys are therefore only matched at line starts.
				while ((i < buf.length) && (buf[i] != '\n')) {
					i++;
				}
			}
		} catch (Exception e) {
			e.getStackTrace();
		}
		return totalMem;
	}

	/**
	 * Compares str against ba byte by byte from pos. It returns false unless the match plus at
	 * least one following byte fits in the array, so a key ending exactly at the array end never
	 * matches.
	 */
	private static boolean startsWithAt(byte[] ba, int pos, String str) {
		int n = str.length();

		if ((pos + n) >= ba.length) {
			return false;
		}

		for (int i = 0; i < n; i++) {
			if (ba[pos + i] != str.charAt(i)) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Skips non-digit bytes on the current line, takes the first run of ASCII digits, and returns
	 * it times 1024; e.g. ":   2048 kB" yields 2097152.0. Returns 0 if the line or array ends
	 * before any digit. A run above Integer.MAX_VALUE makes parseInt throw, and getTotalMemory's
	 * catch turns that into 0.
	 */
	private static double parseMemValue(byte[] ba, int pos) {
		int st; // start
		int end;

		while ((pos < ba.length) && (ba[pos] != '\n')) {
			if ((ba[pos] < '0') || (ba[pos] > '9')) {
				pos++;
				continue;
			}

			st = pos;
			pos++;
			while ((pos < ba.length) && (ba[pos] >= '0') && (ba[pos] <= '9')) {
				pos++;
			}
			end = pos;

			// The hibyte constructor takes each byte as a char's low 8 bits with a high byte of 0,
			// so the ASCII digits convert directly.
			return (Integer.parseInt(new String(ba, 0, st, end - st)) * 1024.0);
		}

		return 0.0;
	}

	/**
	 * Total size of the filesystem holding file, in GiB, computed with the int-returning StatFs
	 * getters. For example, 4096-byte blocks × 3,000,000 blocks = 12,288,000,000 bytes ≈ 11.44
	 * GiB. An IllegalArgumentException from StatFs leaves the result at 0.
	 */
	public static double getTotalStorageLegacy(File file) {
		double totalStorage = 0f;
		try {
			StatFs stat = new StatFs(file.getAbsolutePath());
			double blockSize = stat.getBlockSize();
			double totalBlocks = stat.getBlockCount();
			totalStorage = totalBlocks * blockSize / 1024 / 1024 / 1024;
		} catch (IllegalArgumentException e) {
		}
		return totalStorage;
	}

	/**
	 * Same calculation with the long getters from API 18; updateViews calls this only at
	 * JELLY_BEAN_MR2 or above, which the lint suppression relies on.
	 */
	@SuppressLint("NewApi")
	public static double getTotalStorage(File file) {
		double totalStorage = 0f;
		try {
			StatFs stat = new StatFs(file.getAbsolutePath());
			double blockSize = stat.getBlockSizeLong();
			double totalBlocks = stat.getBlockCountLong();
			totalStorage = totalBlocks * blockSize / 1024 / 1024 / 1024;
		} catch (IllegalArgumentException e) {
		}
		return totalStorage;
	}

	/**
	 * Counts available blocks (the space usable by apps) rather than every free block, converted
	 * to GiB through the int getters; returns 0 on IllegalArgumentException.
	 */
	public static double getFreeStorageLegacy(File file) {
		double freeStorage = 0f;
		try {
			StatFs stat = new StatFs(file.getAbsolutePath());
			double blockSize = stat.getBlockSize();
			double freeBlocks = stat.getAvailableBlocks();
			freeStorage = freeBlocks * blockSize / 1024 / 1024 / 1024;
		} catch (IllegalArgumentException e) {
		}
		return freeStorage;
	}

	/**
	 * Long-getter twin of getFreeStorageLegacy, reached only at API 18 and above.
	 */
	@SuppressLint("NewApi")
	public static double getFreeStorage(File file) {
		double freeStorage = 0f;
		try {
			StatFs stat = new StatFs(file.getAbsolutePath());
			double blockSize = stat.getBlockSizeLong();
			double freeBlocks = stat.getAvailableBlocksLong();
			freeStorage = freeBlocks * blockSize / 1024 / 1024 / 1024;
		} catch (IllegalArgumentException e) {
		}
		return freeStorage;
	}

	/**
	 * Looked up from detailView by updateViews and looked up again whenever recreateView runs, so
	 * they follow the newly inflated layout.
	 */
	TextView freeMemoryText;
	TextView usedMemoryText;
	TextView totalMemoryText;
	TextView freeStorageText;
	TextView usedStorageText;
	TextView totalStorageText;
	LinearLayout wakuLayout;
	ImageView bannerImage;

	/**
	 * Built from String.valueOf of the double, so rounding works on the printed decimal rather
	 * than the binary expansion; e.g. 11.445 rounds HALF_UP to 11.45.
	 */
	BigDecimal totalStorageBd;
	BigDecimal freeStorageBd;
	BigDecimal usedStorageBd;

	@Override
	public void onCreate() {
		super.onCreate();
		trayPrefs = new AppPreferences(this);

	}

	@Override
	public IBinder onBind(Intent intent) {
		return this.binder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind instead of onBind when clients bind again
		// after all have unbound.
		return true;
	}

	@Override
	public void onRebind(Intent intent) {
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		try {
			prefs = getSharedPreferences("swipe", Context.MODE_MULTI_PROCESS);

			// Overlay setup runs only on the first start of this instance; later start commands
			// only re-read prefs.
			if (inflater == null) {
				try {
					inflater = LayoutInflater.from(this);
				} catch (Exception e) {
					e.getStackTrace();
				}
				try {
					// Full-screen translucent system overlay; FLAG_NOT_TOUCH_MODAL passes touches
					// outside the window to the windows behind it.
					this.layoutParams = new WindowManager.LayoutParams(
							WindowManager.LayoutParams.MATCH_PARENT,
							WindowManager.LayoutParams.MATCH_PARENT,
							WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
							WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
									| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
							PixelFormat.TRANSLUCENT);
					this.layoutParams.gravity = Gravity.CENTER;
				} catch (Exception e) {
					e.getStackTrace();
				}
				try {
					this.windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
				} catch (Exception e) {
					e.getStackTrace();
				}
				try {
					// Picks the layout from the current orientation; recreateView repeats the same
					// choice.
					if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
						isPortrait = false;
						try {
							detailView = inflater.inflate(R.layout.memory_detail_land2, null);
						} catch (Exception e) {
							e.getStackTrace();
						}
					} else {
						isPortrait = true;
						try {
							detailView = inflater.inflate(R.layout.memory_detail2, null);
						} catch (Exception e) {
							e.getStackTrace();
						}
					}
				} catch (Exception e) {
					e.getStackTrace();
				}
				try {
					windowManager.addView(detailView, layoutParams);
				} catch (Exception e) {
					e.getStackTrace();
				}

				// Fills the banner and the storage/RAM texts, and sets totalMemoryMb, which
				// updateMemoryText divides by.
				updateViews();
			}
		} catch (Exception e) {
			e.getStackTrace();
		}

		// The system will not recreate this service after killing it unless a new start command
		// arrives.
		return START_NOT_STICKY;
	}

	/**
	 * Removes the current overlay, inflates the layout matching the current orientation, adds it
	 * back with the same layoutParams, and refills it. It needs onStartCommand to have created
	 * inflater, layoutParams and windowManager first.
	 */
	public void recreateView() {
		try {
			// Removing first keeps the old view from staying attached alongside the new one.
			windowManager.removeView(detailView);
			windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		} catch (Exception e) {
			e.getStackTrace();
		}

		try {
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				isPortrait = false;
				try {
					detailView = inflater.inflate(R.layout.memory_detail_land2, null);
				} catch (Exception e) {
					e.getStackTrace();
				}
			} else {
				isPortrait = true;
				try {
					detailView = inflater.inflate(R.layout.memory_detail2, null);
				} catch (Exception e) {
					e.getStackTrace();
				}
			}
			try {
				windowManager.addView(detailView, layoutParams);
			} catch (Exception e) {
				e.getStackTrace();
			}

			updateViews();
		} catch (Exception e) {
			e.getStackTrace();
		}
	}

	/**
	 * freeMemMb is the free RAM in MB that SwipeService hands over; percentages truncate toward zero,
	 * e.g. 1500 of 3000 MB shows 50% free and 50% used.
	 */
	public void updateMemoryText(int freeMemMb) {
		try {
			// totalMemoryMb must already be set by updateViews; the percentage is cast to int,
			// which truncates toward zero.
			freeMemoryText.setText(String.valueOf(freeMemMb) + " MB" + "  (" + String.valueOf((int) (freeMemMb / totalMemoryMb * 100)) + "%)");
		} catch (Exception e) {
			e.getStackTrace();
		}
		try {
			// The used percentage is 100 minus the truncated free percentage, so the two shown
			// percentages always add up to 100.
			usedMemoryText.setText(String.valueOf((int)(totalMemoryMb - freeMemMb)) + " MB" + "  (" + String.valueOf(100 - (int) (freeMemMb / totalMemoryMb * 100)) + "%)");
		} catch (Exception e) {
			e.getStackTrace();
		}
	}

	/**
	 * Re-finds every widget in the current detailView, applies the theme banner, then recomputes
	 * the storage and total-RAM figures. The two try blocks are separate, so an exception in the
	 * first does not stop the second from running.
	 */
	public void updateViews() {
		try {
			wakuLayout = (LinearLayout) detailView
					.findViewById(R.id.jyoubu_waku);
			freeMemoryText = (TextView) detailView.findViewById(R.id.memory_text1);
			usedMemoryText = (TextView) detailView.findViewById(R.id.memory_text2);
			totalMemoryText = (TextView) detailView.findViewById(R.id.memory_text3);
			freeStorageText = (TextView) detailView.findViewById(R.id.memory_text4);
			usedStorageText = (TextView) detailView.findViewById(R.id.memory_text5);
			totalStorageText = (TextView) detailView.findViewById(R.id.memory_text6);
			// The banner follows "theme", which defaults to 1 (purple). Values 1–7 each set an
			// image, and any other value keeps the layout's own image.
			bannerImage = (ImageView)detailView.findViewById(R.id.img_banner);

			//テーマ適用
			if(trayPrefs.getInt("theme",1) ==1 ){
				bannerImage.setImageResource(R.drawable.title_banner_purple);
			}
			if(trayPrefs.getInt("theme",1) ==2 ){
				bannerImage.setImageResource(R.drawable.title_banner);
			}
			if(trayPrefs.getInt("theme",1) ==3 ){
				bannerImage.setImageResource(R.drawable.title_banner_green);
			}
			if(trayPrefs.getInt("theme",1) ==4 ){
				bannerImage.setImageResource(R.drawable.title_banner_gray);
			}
			if(trayPrefs.getInt("theme",1) ==5 ){
				bannerImage.setImageResource(R.drawable.title_banner_yellow);
			}
			if(trayPrefs.getInt("theme",1) ==6 ){
				bannerImage.setImageResource(R.drawable.title_banner_red);
			}
			if(trayPrefs.getInt("theme",1) ==7 ){
				bannerImage.setImageResource(R.drawable.title_banner_green);
			}
		} catch (Exception e) {
			e.getStackTrace();
		}
		try {
			// API 17 and below use the int getters and API 18 and above use the long ones; the two
			// conditions cover each level exactly once.
			if (VERSION.SDK_INT <= VERSION_CODES.JELLY_BEAN_MR1) {
				totalStorageGb = getTotalStorageLegacy(Environment
						.getDataDirectory());
			}
			if (VERSION.SDK_INT >= VERSION_CODES.JELLY_BEAN_MR2) {
				totalStorageGb = getTotalStorage(Environment.getDataDirectory());
			}
			totalStorageBd = new BigDecimal(String.valueOf(totalStorageGb));
			totalStorageRounded = totalStorageBd.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();

			totalStorageText.setText(String.valueOf(totalStorageRounded) + " GB");

			if (VERSION.SDK_INT <= VERSION_CODES.JELLY_BEAN_MR1) {
				freeStorageGb = getFreeStorageLegacy(Environment
						.getDataDirectory());
			}
			if (VERSION.SDK_INT >= VERSION_CODES.JELLY_BEAN_MR2) {
				freeStorageGb = getFreeStorage(Environment.getDataDirectory());
			}
			freeStorageBd = new BigDecimal(String.valueOf(freeStorageGb));
			freeStorageRounded = freeStorageBd.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
			// The percentage comes from the rounded figures and is truncated: 3.81 of 11.44 GiB is
			// 33.30…, so free shows 33% and used shows 67%.
			freeStorageText.setText(String.valueOf(freeStorageRounded) + " GB" + "  (" + String.valueOf((int) (freeStorageRounded / totalStorageRounded * 100)) + "%)");

			// Used space is rounded from the unrounded difference, so it can differ by 0.01 from
			// the shown total minus the shown free (11.444 − 3.806 = 7.638 → 7.64, but 11.44 −
			// 3.81 = 7.63).
			usedStorageBd = new BigDecimal(String.valueOf(totalStorageGb - freeStorageGb));
			usedStorageRounded = usedStorageBd.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
			usedStorageText.setText(String.valueOf(usedStorageRounded) + " GB" + "  (" + String.valueOf(100 - (int) (freeStorageRounded / totalStorageRounded * 100)) + "%)");

			// getTotalMemory returns bytes, and two divisions by 1024 give MiB; e.g. 3975184384 →
			// 3791.03, shown as "3791 MB".
			totalMemoryMb = getTotalMemory() / 1024 / 1024;
			totalMemoryText.setText(String.valueOf((int) totalMemoryMb) + " MB");
		} catch (Exception e) {
			e.getStackTrace();
		}
	}

	public void stopSelfOnce() {
		if(!stopRequested) {
			stopRequested = true;
			try {
				stopSelf();
			} catch (Exception e) {
				e.getStackTrace();
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			// If the overlay was never added, removeView throws and the catch ignores it.
			windowManager.removeView(detailView);
		} catch (Exception e) {
			e.getStackTrace();
		}
	}

	/**
	 * A local binder: getService returns the live instance, so clients in the same process call
	 * its methods without IPC.
	 */
	public class MemoryBinder extends Binder {
		MemoryService getService() {
			return MemoryService.this;
		}
	}
}
