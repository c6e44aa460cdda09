/*
 * Shows a full-screen dialog listing apps in a grid, where each tap marks or unmarks an app in the
 * "swipe" preferences and adjusts a per-mode count. onCreate registers a receiver for the system
 * close-dialogs broadcast and shows BoosterDialogFragment. The fragment builds the dialog and
 * stores its views in the activity's fields. It then starts a timer that sizes the grid once the
 * loading area has a width, and runs AppListLoadTask, which fills appItems and creates the adapter
 * off the main thread. Rows load icons through IconLoadTask and a shared BitmapCache. The
 * preference "booster_taisyou_lanch" (default true) picks launcher activities or all installed
 * applications for loading, icon lookup and counting.
 */
package jp.gartenia.android.swipe_plus;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gc.materialdesign.views.LayoutRipple;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Hosts only the dialog; most fields are views and data that the fragment and the tasks fill in,
 * so they stay null until onCreateDialog and AppListLoadTask have run.
 */
public class BoosterJyogaiActivity extends android.support.v4.app.FragmentActivity{
	/**
	 * Set by startLayoutTimer and set to null each time it is cancelled here, so null means no
	 * sizing timer is running.
	 */
	Timer timer;
	Handler handler;
	PackageManager packageManager;
	/**
	 * Icon cache keyed by label plus package, shared by every IconLoadTask and cleared in
	 * onDestroy.
	 */
	BitmapCache imageCache;
	CloseDialogReceiver closeReceiver = null;
	LinearLayout infoLayout;
	private SharedPreferences prefs = null;
	/**
	 * True from onCreateDialog until the close button or onDismiss clears it;
	 * onConfigurationChanged reads it to decide whether to size the grid again.
	 */
	boolean dialogShowing = false;
	/**
	 * Registered in onCreate for the system close-dialogs broadcast, so that broadcast finishes
	 * the activity along with its dialog.
	 */
	public class CloseDialogReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	}
	GridView gridView;
	RelativeLayout loadingLayout;
	/**
	 * Rebuilt by AppListLoadTask and edited in place by row taps; the adapter wraps this same
	 * list, so edits appear after notifyDataSetChanged.
	 */
	List<AppItem> appItems = null;
	@Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The new orientation gives the loading area a new width, so while the dialog is up the
        // timer measures again and resizes the grid and loading area.
        if (dialogShowing) {
            try {
                startLayoutTimer();
            } catch (Exception e) {
                e.getStackTrace();
            }
        }
        super.onConfigurationChanged(newConfig);
    }
	/**
	 * Counts timer posts since the last startLayoutTimer call, which resets it.
	 */
	int tickCount = 0;
	/**
	 * Polls every 10 ms, running each check through a Handler created on the calling thread. Once
	 * loadingLayout has a nonzero width, it sizes the grid and loading area from
	 * buildGridLayoutParams and stops. Callers here are onCreateDialog and onConfigurationChanged.
	 */
	public void startLayoutTimer() {
        tickCount = 0;
        handler = new Handler();
        timer = new Timer();
        timer.schedule(new TimerTask() {
                           public void run() {
                               handler.post(new Runnable() {
                                   public void run() {
                                       // Gives up once tickCount reaches 20, about 200 ms at 10 ms
                                       // per tick; timer is null-checked because an earlier post
                                       // may already have cancelled it.
                                       if (tickCount == 20) {
                                           if (timer != null) {
                                               timer.cancel();
                                               timer = null;
                                           }
                                       }
                                       // A zero width means the loading area is not laid out yet,
                                       // and buildGridLayoutParams takes its width from it when
                                       // customWidth is 0.
                                       if (loadingLayout.getWidth() != 0) {
                                           gridView.setLayoutParams(buildGridLayoutParams());
                                           loadingLayout.setLayoutParams(buildGridLayoutParams());
										   if (timer != null){
                                               timer.cancel();
                                               timer = null;
                                           }
                                       }
                                       tickCount++;
                                   }
                               });
                           }
                       }
                , 0, 10);
    }
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		prefs = getSharedPreferences("swipe", MODE_MULTI_PROCESS);
		closeReceiver = new CloseDialogReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.CLOSE_SYSTEM_DIALOGS");
        // Registered on the application context, so onDestroy must unregister it from that same
        // context.
        getApplicationContext().registerReceiver(closeReceiver, filter);
        imageCache = new BitmapCache();//応用したキャッシュ
        packageManager = getPackageManager();
        // The activity sets no content view of its own; everything the user sees lives in this
        // dialog.
        final BoosterDialogFragment newFragment = new BoosterDialogFragment();
		newFragment.show(getSupportFragmentManager(), "dialog");
		
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Each cleanup step has its own try, so one failure, such as a null gridView or list when
		// the dialog or load task never ran, does not skip the rest.
		try{getApplicationContext().unregisterReceiver(closeReceiver);}catch (Exception e) {e.getStackTrace();}
		try{
                if (timer != null) {
                    timer.cancel();
                    timer = null;
                }
            } catch (Exception e) {
                e.getStackTrace();
		}
		try{imageCache.clear();}catch(Exception e) {e.getStackTrace();};
		try{gridView.destroyDrawingCache();}catch(Exception e) {e.getStackTrace();};
		try{gridView.removeAllViews();}catch(Exception e) {e.getStackTrace();};
		try{appItems.clear();}catch(Exception e) {e.getStackTrace();};
		try{adapter.clear();}catch(Exception e) {e.getStackTrace();};
		try{launchableActivities.clear();}catch(Exception e) {e.getStackTrace();};
		try{installedApps.clear();}catch(Exception e) {e.getStackTrace();};
        System.gc();
        System.gc();
        System.gc();
        
    }
	@Override
	public void onResume()
	{
		super.onResume();
		
	}
    @Override
	public void onStop()
	{
		super.onStop();
		
	}
	/**
	 * When nonzero, replaces the measured loading-area width in buildGridLayoutParams.
	 */
	int customWidth = 0;
	/**
	 * Width is customWidth if set, else the measured loadingLayout width. Height is three fifths
	 * of a stored metric: metrics_width in landscape, metrics_height in portrait. Division comes
	 * first, so metrics_height 1921 gives 1921/5 = 384, times 3 = 1152. A missing metric gives
	 * height 0.
	 */
	private LinearLayout.LayoutParams buildGridLayoutParams() {
        int screenWidth = 0;
		int screenHeight = 0;
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (customWidth == 0) {
                screenWidth = loadingLayout.getWidth();
            } else {
                screenWidth = customWidth;
            }
			screenHeight = prefs.getInt("metrics_width",0)/5*3;
        } else {
            if (customWidth == 0) {
                screenWidth = loadingLayout.getWidth();
            } else {
                screenWidth = customWidth;
            }
			screenHeight = prefs.getInt("metrics_height",0)/5*3;
        }
		return new LinearLayout.LayoutParams(screenWidth, screenHeight);
	}
	
	
	
	
	/**
	 * Builds a transparent full-screen dialog, hands its views to the activity, then starts the
	 * sizing timer and the app list load; dismissing it ends the activity.
	 */
	@SuppressLint("ValidFragment")
	public static class BoosterDialogFragment extends android.support.v4.app.DialogFragment
	{
		// The support fragment manager takes only static fragment classes, so the activity is kept from getActivity() (onDismiss comes after the detach).
		BoosterJyogaiActivity activity;
		/**
		 * The first call, from onCreateDialog, fixes the reference; later calls never consult
		 * getActivity() again.
		 */
		BoosterJyogaiActivity owner() { return activity != null ? activity : (activity = (BoosterJyogaiActivity) getActivity()); }
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState)
		{
			// ダイアログを表示中
			owner().dialogShowing = true;
			prefs = owner().getSharedPreferences("swipe", MODE_MULTI_PROCESS);
			Dialog dialog = new Dialog(getActivity());
			dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
			dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
			dialog.setContentView(R.layout.dialog_booster);
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			// Stored on the activity because the timer, the load task and onPostExecute read these
			// views there; they must be set before startLayoutTimer and the task run.
			owner().gridView = (GridView) dialog.findViewById(R.id.gridView1);
			owner().loadingLayout = (RelativeLayout) dialog.findViewById(R.id.loading);
			owner().infoLayout = (LinearLayout) dialog.findViewById(R.id.info);
			// The fragment is the dismiss listener, so any dismissal reaches onDismiss and
			// finishes the activity.
			dialog.setOnDismissListener(this);
            owner().startLayoutTimer();
            owner().layoutButton = (LayoutRipple) dialog.findViewById(R.id.button1);
            owner().layoutButton.setRippleSpeed(80);
            // AppListLoadTask is an inner class of the activity, so it is created through owner();
            // it fills appItems and adapter, then shows the grid.
            AppListLoadTask task = owner().new AppListLoadTask(owner());
			task.execute("Test");//非同期開始
			// The button only closes the dialog; finishing the activity happens in onDismiss.
			owner().layoutButton.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v)
					{
                        new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    owner().dialogShowing = false;
									dismiss();
                                }
                            }).start();
                            
					
					}
				});
			owner().infoLayout.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v)
					{
						Toast.makeText(owner().getApplicationContext(), getString(R.string.te120), Toast.LENGTH_LONG).show();
					}
				});
			return dialog;
		}
		
		private SharedPreferences prefs;
		
		/**
		 * Runs after any dismissal; since the activity has no UI besides this dialog, it is
		 * finished together with it.
		 */
		@Override
		public void onDismiss(DialogInterface dialog)
		{
            owner().dialogShowing = false;
			owner().finish();
		}
		
	}
  //画像読み込みクラス
    class IconLoadTask extends AsyncTask<String, Void, Bitmap> {
        private ImageView imageView;
        private String expectedTag;
 
        /**
         * Captures the tag the ImageView holds now, which getView sets to label plus package just
         * before creating the task. A recycled row gets a new tag, so onPostExecute drops a result
         * meant for another app.
         */
        public IconLoadTask(ImageView imageView) {
            this.imageView = imageView;
            this.expectedTag = this.imageView.getTag().toString();
        }
 
        /**
         * params are the cache key, the package or process name, and the label, in the order
         * getView passes them. A cache hit returns at once; otherwise the name and label are
         * matched against the list AppListLoadTask filled for the current mode.
         */
        @Override
        protected Bitmap doInBackground(String... params) {
 
            // Only one task looks up an icon at a time.
            synchronized (BoosterJyogaiActivity.this.getApplicationContext()) {
                try {
                    Bitmap bitmap = imageCache.get(params[0]);
                    if (bitmap == null) {
						Drawable drawable = null;
						// Same preference as AppListLoadTask: launcher activities when true,
						// installed applications matched by processName when false.
						if(prefs.getBoolean("booster_taisyou_lanch", true)){
							for (ResolveInfo info : launchableActivities) {
								// The label is compared as well because one package can have
								// several launcher activities with different labels.
								if (info.activityInfo.packageName.equals(params[1]) && info.loadLabel(packageManager).equals(params[2])) {
									drawable = info.loadIcon(packageManager);
									break;
								}
							}
						}else{
							for (ApplicationInfo info:installedApps){
								if (info.processName.equals(params[1]) && info.loadLabel(packageManager).equals(params[2])){
									drawable = info.loadIcon(packageManager);
									break;
								}
							}
						}
                        // Any icon, bitmap or not (adaptive, vector), is drawn into a bitmap of its
                        // own size. If nothing matched, the drawable is null and this line throws. The
                        // catch below then returns null, and the row shows the launcher placeholder.
                        bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                        drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
                        drawable.draw(new Canvas(bitmap));
                        imageCache.put(params[0], bitmap);
                    }
                    return bitmap;
                } catch (Exception e) {
                    e.getStackTrace();
                    return null;
                }
            }
        }
 
        @Override
        protected void onPostExecute(Bitmap result) {
            // Only set the image if this ImageView is still associated with the
            // task that started loading the image.
            if (expectedTag.equals(imageView.getTag())) {
                if (result != null) {
                    imageView.setImageBitmap(result);
                } else {
					// Activity.getDrawable(int) needs API 21; older versions load the drawable
					// through Resources.
					if (android.os.Build.VERSION.SDK_INT >= 21) {
                        imageView.setImageDrawable(getDrawable(R.drawable.ic_launcher));
                    } else {
                        imageView.setImageDrawable(getApplicationContext().getResources().getDrawable(R.drawable.ic_launcher));
                    }
                }
            }
        }
    }
    
    /**
     * Created in AppListLoadTask.doInBackground and attached to the grid in onPostExecute; row
     * taps call notifyDataSetChanged on it.
     */
    private AppListAdapter adapter = null;
    boolean isLoading = false;
	/**
	 * Filled by the load task in launcher mode, while installedApps is filled in the other mode;
	 * IconLoadTask searches whichever the preference selects.
	 */
	List<ResolveInfo> launchableActivities;
	List<ApplicationInfo> installedApps;
    /**
     * Shows each AppItem as icon, label and a check mark when enabled; a tap flips the item's
     * stored mark, and a long press opens the system app details.
     */
    public class AppListAdapter extends ArrayAdapter<AppItem> {
        /**
         * Set to the tapped row and used as the index replaced in appItems.
         */
        int selectedPosition = 0;
        private SharedPreferences prefs = null;
		LayoutInflater inflater = null;
		/**
		 * While true, getView leaves icons as they are instead of resetting them to the
		 * placeholder, so the redraw right after a tap keeps the icons visible; a 50 ms Handler
		 * post clears it.
		 */
		boolean skipPlaceholder = false;
		Context context;
        public AppListAdapter(Context context, List<AppItem> items) {
            super(context, 0, items);
			this.context = context;
			prefs = this.context.getSharedPreferences("swipe", MODE_MULTI_PROCESS);
			try{inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);}catch (Exception e) {
				e.getStackTrace();
			}
        }
        class ViewHolder {
            ImageView icon;
            TextView label;
            ImageView checkIcon;
            LinearLayout clickArea;
        }
        
        // Used to retrieve ViewHolder instances.
        ViewHolder holder;
		
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
			try {
				
                // A recycled row already carries its ViewHolder as its tag.
                if (convertView != null) {
                    // Just fill the existing View with new data.
                    holder = (ViewHolder) convertView.getTag();
                } else {
                    // holder doesn't exist yet, so inflate one.
					if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        convertView = inflater.inflate(R.layout.custom_layout3, parent, false);
                    } else {
                        convertView = inflater.inflate(R.layout.custom_layout3, parent, false);
                    }
                    // Set up the ViewHolder.
                    
                    holder = new ViewHolder();
                    holder.icon = (ImageView) convertView.findViewById(R.id.img);
                    holder.label = (TextView) convertView.findViewById(R.id.text0);
                    holder.checkIcon = (ImageView) convertView.findViewById(R.id.check_img);
                    holder.clickArea = (LinearLayout) convertView.findViewById(R.id.item_click);
					
                    // Store the holder with the view.
                    convertView.setTag(holder);
                }
				
                // 変数定義
                final AppItem item = getItem(position);
				
				
                // アイコンの表示
                if (!skipPlaceholder)
                    if (android.os.Build.VERSION.SDK_INT >= 21) {
                        // Placeholder shown while the icon task runs.
                        holder.icon.setImageDrawable(getDrawable(R.drawable.empty_photo));
                    } else {
                        holder.icon.setImageDrawable(context.getResources().getDrawable(R.drawable.empty_photo));
                    }
                try {
                    // Key is label then package: label "Clock" with package "com.example.clock"
                    // gives "Clockcom.example.clock". The preference key in the tap handler joins
                    // them the other way round.
                    String cacheKey = item.label + item.packageName;
                    holder.icon.setTag(cacheKey);
                    // A task starts on every getView call, redraws included; icons already cached
                    // come back from BitmapCache without another search.
                    new IconLoadTask(holder.icon).execute(cacheKey, item.packageName, item.label);
                } catch (Exception e) {
                    e.getStackTrace();
                }
				
                // アプリ名の表示
                holder.label.setText(item.label);
                if (item.enabled) {
                    holder.checkIcon.setVisibility(View.VISIBLE);
                } else {
                    holder.checkIcon.setVisibility(View.GONE);
                }
                holder.clickArea.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							selectedPosition = position;
							// Package name plus label is the same key AppListLoadTask reads and
							// writes, so a mark survives a reload.
							String key = item.packageName+item.label;
							if (!item.enabled) {
								// The two conditions are opposite, so one block runs: launcher
								// mode counts in jyogaisuu1, installed-apps mode in jyogaisuu2.
								// Marking adds 1, so a count of 3 becomes 4.
								if(prefs.getBoolean("booster_taisyou_lanch", true)){
									SharedPreferences.Editor editor = prefs.edit();
									editor.putBoolean(key, true);
									editor.putInt("jyogaisuu1", prefs.getInt("jyogaisuu1", 0) + 1);
									editor.apply();
								}
								if(!prefs.getBoolean("booster_taisyou_lanch", true)){
									SharedPreferences.Editor editor = prefs.edit();
									editor.putBoolean(key, true);
									editor.putInt("jyogaisuu2", prefs.getInt("jyogaisuu2", 0) + 1);
									editor.apply();
								}
								// The row's AppItem is replaced by a copy with enabled flipped, at
								// the same index, then the whole grid is redrawn.
								appItems.remove(selectedPosition);
								appItems.add(selectedPosition, new AppItem(item.label, true, item.packageName));
								skipPlaceholder = true;
								new Handler().postDelayed(new Runnable() {
										@Override
										public void run() {
											skipPlaceholder = false;
										}
									}, 50);
								adapter.notifyDataSetChanged();
								} else {
								// Unmarking writes false and lowers the current mode's count by 1.
								if(prefs.getBoolean("booster_taisyou_lanch", true)){
									SharedPreferences.Editor editor = prefs.edit();
									editor.putBoolean(key, false);
									editor.putInt("jyogaisuu1", prefs.getInt("jyogaisuu1", 0) - 1);
									editor.apply();
								}
								if(!prefs.getBoolean("booster_taisyou_lanch", true)){
									SharedPreferences.Editor editor = prefs.edit();
									editor.putBoolean(key, false);
									editor.putInt("jyogaisuu2", prefs.getInt("jyogaisuu2", 0) - 1);
									editor.apply();
								}
								appItems.remove(selectedPosition);
								appItems.add(selectedPosition, new AppItem(item.label, false, item.packageName));
								skipPlaceholder = true;
								new Handler().postDelayed(new Runnable() {
										@Override
										public void run() {
											skipPlaceholder = false;
										}
									}, 50);
								adapter.notifyDataSetChanged();
							}
						}
					});
				// getApplicationInfo throws when no package by that name is installed; then the
				// te119 toast shows instead of opening app settings.
				holder.clickArea.setOnLongClickListener(new View.OnLongClickListener() {
						@Override
						public boolean onLongClick(View v) {
							boolean appExists = false;
							try {
								packageManager.getApplicationInfo(item.packageName, PackageManager.GET_META_DATA);
								appExists = true;
							} catch (Exception e) {
								e.getStackTrace();
								Toast.makeText(getApplicationContext(), getString(R.string.te119), Toast.LENGTH_SHORT).show();
							}
							if (appExists == true) {
								Intent detailsIntent = new Intent();
								detailsIntent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
								detailsIntent.setData(Uri.parse("package:" + item.packageName));
								startActivity(detailsIntent);
							}
							// Returning true consumes the long press, so the tap handler does not
							// also fire.
							return true;
						}
					});
            } catch (Exception e) {
                // An exception while binding is swallowed, and the row is returned as far as it
                // was filled.
                e.getStackTrace();
            }
			return convertView;
		}
    }
	
		/**
		 * Builds appItems and the adapter off the main thread, then swaps the loading area for the
		 * grid.
		 */
		public class AppListLoadTask extends 
		AsyncTask<String,String,String>{
		
		String result = null;
		private BoosterJyogaiActivity activity;
		
		public AppListLoadTask(BoosterJyogaiActivity activity){
			
			this.activity = activity;
		}
		
		@Override
		protected void onPreExecute(){
			
		}
		@Override
		protected String doInBackground(String... strings){
			
			// A fresh list on each run; the adapter created at the end wraps this one.
			appItems = new ArrayList<AppItem>();
				if(prefs.getBoolean("booster_taisyou_lanch", true)){
					try {
						Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
						mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
						// Launcher mode: every activity answering MAIN with the LAUNCHER category,
						// sorted by display name, so one package can appear more than once.
						launchableActivities = packageManager.queryIntentActivities(mainIntent, 0);
						Collections.sort(launchableActivities, new ResolveInfo.DisplayNameComparator(packageManager));
						if (launchableActivities != null) {
							for (ResolveInfo info:launchableActivities) {
								// The app itself is left out of the list.
								if (!(info.activityInfo.packageName.equals("jp.gartenia.android.swipe_plus"))) {
									// A key seen for the first time is stored as false so later
									// loads find it. For a stored key, the two checks below are
									// opposite, so each entry is added once with its stored mark.
									if (!prefs.contains(info.activityInfo.packageName + (String) info.loadLabel(packageManager))) {
										SharedPreferences.Editor editor = prefs.edit();
										editor.putBoolean(info.activityInfo.packageName + (String) info.loadLabel(packageManager), false);
										editor.apply();
										appItems.add(new AppItem((String)info.loadLabel(packageManager), false, info.activityInfo.packageName));
										} else {
										if (!prefs.getBoolean(info.activityInfo.packageName + (String) info.loadLabel(packageManager), false)) {
											appItems.add(new AppItem((String) info.loadLabel(packageManager), false, info.activityInfo.packageName));
										}
										if (prefs.getBoolean(info.activityInfo.packageName+(String)info.loadLabel(packageManager), false)) {
											appItems.add(new AppItem((String) info.loadLabel(packageManager), true, info.activityInfo.packageName));
										}
									}
								}
							}
						}
					} catch (Exception e) {
						e.getStackTrace();
					}
				}else{
					try{
						packageManager = getPackageManager();
						// Installed-apps mode: every application, including those flagged
						// uninstalled or disabled, sorted by display name and keyed by processName
						// instead of package name.
						installedApps = packageManager.getInstalledApplications(PackageManager.GET_UNINSTALLED_PACKAGES | PackageManager.GET_DISABLED_COMPONENTS);
						Collections.sort(installedApps, new ApplicationInfo.DisplayNameComparator(packageManager));
						for(ApplicationInfo info:installedApps){
							if(!info.processName.equals("jp.gartenia.android.swipe_plus")){
								if (!prefs.contains(info.processName + (String) info.loadLabel(packageManager))) {
									SharedPreferences.Editor editor = prefs.edit();
									editor.putBoolean(info.processName + (String) info.loadLabel(packageManager), false);
									editor.apply();
									appItems.add(new AppItem((String)info.loadLabel(packageManager), false, info.processName));
									} else {
									if (!prefs.getBoolean(info.processName + (String) info.loadLabel(packageManager), false)) {
										appItems.add(new AppItem((String) info.loadLabel(packageManager), false, info.processName));
									}
									if (prefs.getBoolean(info.processName+(String)info.loadLabel(packageManager), false)) {
										appItems.add(new AppItem((String) info.loadLabel(packageManager), true, info.processName));
									}
								}	
							}
						}
					}catch (Exception e) {
						e.getStackTrace();
					}
				}
				// Created here on the background thread; onPostExecute attaches it on the main
				// thread.
				adapter = new AppListAdapter(getApplicationContext(), appItems);
			
			return "";
		}
		
		@Override
		protected void onPostExecute(String string){
			// Runs on the main thread and needs the views that onCreateDialog stored before
			// starting this task.
			loadingLayout.setVisibility(View.GONE);
			gridView.setVisibility(View.VISIBLE);
			gridView.setAdapter(adapter);
		}

	}
	/**
	 * The dialog's close button, set in onCreateDialog.
	 */
	LayoutRipple layoutButton;
}
