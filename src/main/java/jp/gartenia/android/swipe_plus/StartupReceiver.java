/*
 * On each broadcast it receives, resets "hyoujityuu" to 0 in the "swipe" preferences. Only when
 * "dousatyuu" is true does it restart NotifiPhantomService, reschedule the alarm and start
 * FilterService, each as its own preferences ask.
 */
package jp.gartenia.android.swipe_plus;

import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

public class StartupReceiver extends BroadcastReceiver{
	
	/**
	 * Assigned at the start of onReceive; hasUsageStatsPermission reads it, so that method must
	 * not run before this assignment.
	 */
	Context context = null;
	private SharedPreferences prefs = null;
	public boolean hasUsageStatsPermission() {
		   AppOpsManager appOps = (AppOpsManager) context
			       .getSystemService(Context.APP_OPS_SERVICE);
			   int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
			       android.os.Process.myUid(), context.getPackageName());
			   // Only MODE_ALLOWED counts as granted; default, ignored and errored modes all
			   // return false.
			   return (mode == AppOpsManager.MODE_ALLOWED);
	}
	@Override
	public void onReceive(Context c, Intent in) {
		try{
		context = c;
	    prefs = context.getSharedPreferences("swipe",Context.MODE_MULTI_PROCESS);
	    SharedPreferences.Editor editor =prefs.edit();	
		editor.putInt("hyoujityuu",0);
		editor.apply();
		if(prefs.getBoolean("dousatyuu", false)){	
   		 try{
           	Intent intent = new Intent(context.getApplicationContext(), NotifiPhantomService.class);
            intent.putExtra("hyouji", true);
 	        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
 	        context.startService(intent);
 		 }catch(Exception e){
 			 e.getStackTrace();
 		 }
   		 // hasUsageStatsPermission is reached only on Lollipop or later, where the usage-stats op
   		 // exists, and only when swipe_time is 1 (the default is 3).
   		 if(Build.VERSION.SDK_INT >=Build.VERSION_CODES.LOLLIPOP && prefs.getInt("swipe_time",3)==1){
		 if(hasUsageStatsPermission()){
		  try{
		  AlarmScheduler alarmScheduler = new AlarmScheduler(context.getApplicationContext());
		  alarmScheduler.cancelAlarm();
		  new AlarmScheduler(context.getApplicationContext()).scheduleAlarm(0);
		  }catch(Exception e){
			  e.getStackTrace();
		  }
		 }
   		 }
 
         if(prefs.getBoolean("filter_dousatyuu", false) || prefs.getBoolean("filter_notifi", false)){
        	 try{
     		Intent serviceIntent=new Intent(context.getApplicationContext(),FilterService.class);
     		context.startService(serviceIntent);
   		} catch(Exception e){
   			e.getStackTrace();
   		   }
           }
		}
		}catch(Exception e){
			e.getStackTrace();
		}
	}
}
