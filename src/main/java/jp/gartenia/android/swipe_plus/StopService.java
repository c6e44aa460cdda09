/*
 * Works as a one-shot helper. If FilterService appears among the running services and no bind is
 * pending, it binds to FilterService; when the connection arrives it calls refreshState, unbinds
 * and stops itself. START_NOT_STICKY keeps the system from restarting it after a kill.
 */
package jp.gartenia.android.swipe_plus;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.IBinder;

import java.util.Iterator;

public class StopService extends Service {
    private SharedPreferences prefs = null;
    private FilterService filterService;		
    private boolean serviceBound = false;

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {	
       	prefs = this.getSharedPreferences("swipe",MODE_MULTI_PROCESS);
   		try{
   			// serviceBound keeps a repeated start from binding twice while the first bind is still
   			// pending.
   			if(serviceBound == false && isFilterServiceRunning()){
   		     bindFilterService();
   			}
   		}catch(Exception e){
   			e.getStackTrace();
   		}       		
		return START_NOT_STICKY;		
	} 

	private boolean isFilterServiceRunning() {
	    boolean running=false;
	    try{
	    	ActivityManager activityManager = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
			Iterator<RunningServiceInfo> serviceList
			= activityManager.getRunningServices(Integer.MAX_VALUE).iterator();
			while (serviceList.hasNext()) {
				RunningServiceInfo runningService = serviceList.next();
				// Matched by fully qualified class name, so renaming or moving FilterService
				// requires changing this string. Any exception leaves the result false.
				if (runningService.service.getClassName().equals("jp.gartenia.android.swipe_plus.FilterService")) {
					running=true;
					break;
				}
			}
	    }catch(Exception e){
	    	e.getStackTrace();
	    }
		return running;
	}

    private ServiceConnection serviceConnection = new ServiceConnection() { 
   	    
    	@Override 
       public void onServiceConnected(ComponentName name, IBinder binder) { 
    		try{
    			 FilterService.FilterBinder filterBinder = (FilterService.FilterBinder) binder; 
                 filterService = filterBinder.getService(); 
    		}catch(Exception e){
    			e.getStackTrace();
    		}
    		try{
    			// These three steps share one try, so if refreshState throws, unbinding and
    			// stopSelf are both skipped.
    			filterService.refreshState();
    			unbindFilterService();
    			StopService.this.stopSelf();
    		}catch(Exception e){
    			e.getStackTrace();
    		}
       }

   	@Override
   	public void onServiceDisconnected(ComponentName arg0) {
   		filterService = null;
   	}
    };
   
	   void bindFilterService() {
   	    bindService(new Intent(this, FilterService.class),serviceConnection, Context.BIND_AUTO_CREATE); 
   	    serviceBound = true;
   	}
	
	   void unbindFilterService() {
   	    if (serviceBound) { 
           unbindService(serviceConnection); 
           serviceBound = false; 
   	    } 
   	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true asks the system to call onRebind when clients bind again after all of
		// them have unbound.
		return true;
	}

	@Override
	public void onRebind(Intent intent) {
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent arg0) {
		// Clients receive an empty LocalBinder that exposes no methods.
		return binder;
	}

    public class LocalBinder extends Binder {
    }

    private final IBinder binder = new LocalBinder();
}
