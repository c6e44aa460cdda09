/*
 * On ACTION_MY_PACKAGE_REPLACED, sets "hyoujityuu" to 0 in the shared "swipe" prefs, then acts
 * only if "dousatyuu" is true. In that case it starts NotifiPhantomService with "hyouji" set to
 * true. On Lollipop and later, with "swipe_time" equal to 1 and usage-stats access granted, it
 * reschedules the alarm, and it starts FilterService if either filter flag is set. Each start has
 * its own catch, so one failure does not block the rest.
 */
package jp.gartenia.android.swipe_plus;

import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

public class UpdateBroadcastReceiver extends BroadcastReceiver {
	
	/**
	 * Set in onReceive before hasUsageStatsPermission can use it.
	 */
	Context context;
	
	private SharedPreferences prefs = null;
	
	/**
	 * Returns true only for MODE_ALLOWED; MODE_DEFAULT and every other mode count as no
	 * permission.
	 */
	public boolean hasUsageStatsPermission() {
	    AppOpsManager appOps = (AppOpsManager) context
	            .getSystemService(Context.APP_OPS_SERVICE);
	    int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
	            android.os.Process.myUid(), context.getPackageName());
	    return mode == AppOpsManager.MODE_ALLOWED;
	}
	
    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) {
        	
        	this.context = context;
        	prefs = context.getSharedPreferences("swipe", Context.MODE_MULTI_PROCESS);
        	
        	SharedPreferences.Editor e = prefs.edit();
        	e.putInt("hyoujityuu", 0);
        	e.apply();
        	
        	if(prefs.getBoolean("dousatyuu", false) == true){
            	
        	try{
		     Intent phantomIntent = new Intent(context.getApplicationContext(), NotifiPhantomService.class);
		     phantomIntent.putExtra("hyouji", true);
		     phantomIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		     context.startService(phantomIntent);
        	}catch(Exception e1){
				e1.getStackTrace();
			}
        	
        	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
		    // The default of 3 means that only an explicitly stored 1 reschedules. Any existing
		    // alarm is cancelled first, then a new one is scheduled with 0.
		    if (prefs.getInt("swipe_time", 3) == 1 && hasUsageStatsPermission()){
		    try{
			    AlarmScheduler alarmScheduler = new AlarmScheduler(context.getApplicationContext());
			    alarmScheduler.cancelAlarm();
			    AlarmScheduler alarmScheduler2 = new AlarmScheduler(context.getApplicationContext());
			    alarmScheduler2.scheduleAlarm(0);
		    }catch(Exception e1){
				e1.getStackTrace();
			}
	    }
        	}
        	
        	if(prefs.getBoolean("filter_dousatyuu", false) == true ||
        			prefs.getBoolean("filter_notifi", false) == true){
        	 
        	try{
   			 context.startService(new Intent(context.getApplicationContext(),
   					 FilterService.class));	
        	}catch(Exception e1){
				e1.getStackTrace();
			}
   			
   		     }
        	
        	}
        

        }
    }
}
