/*
 * Presents five rows that each open a small dialog fragment. The dialog's button broadcasts the
 * launcher's INSTALL_SHORTCUT action for one target activity, with a label and icon chosen by the
 * activity's create*Shortcut helpers. Alongside that, the activity keeps a binding to
 * LayerService2 that follows the screen's lifetime: it is requested on each resume, and on stop
 * the service's resumeOverlay is called before unbinding. A receiver for
 * ACTION_CLOSE_SYSTEM_DIALOGS is registered in onCreate and removed in onDestroy; it also drives
 * the overlay calls and finishes the activity. The serviceBound flag is the state all of these
 * steps check.
 */
package jp.gartenia.android.swipe_plus;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.gc.materialdesign.views.LayoutRipple;

/**
 * Extends the support FragmentActivity because the dialogs are support DialogFragments shown
 * through getSupportFragmentManager().
 */
public class ShortcutCreateActivity extends android.support.v4.app.FragmentActivity{

	LinearLayout backLayout;		
	LinearLayout swipeLayout;
	LinearLayout screenshotLayout;
	LinearLayout clipLayout;
	LinearLayout filterLayout;
	LinearLayout boosterLayout;
	/**
	 * Created and registered in onCreate and kept in a field, so that onDestroy can unregister the
	 * same instance.
	 */
	CloseDialogReceiver closeReceiver = null;
	private SharedPreferences prefs;
	/**
	 * Set only in onServiceConnected, so it is still null after a bind request until the
	 * connection callback arrives, even though serviceBound is already true.
	 */
	private LayerService2 layerService;		
    /**
     * True from the moment a bind is requested until unbindLayerService runs; it does not mean the
     * connection has arrived.
     */
    private boolean serviceBound = false;
	
    /**
     * The framework calls this after bindService. Casting the binder to LayerService2.LocalBinder
     * works only for a service running in this process.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() { 
		   	    
		@Override 
	     public void onServiceConnected(ComponentName name, IBinder binder) { 
			   try{ 
	               // If the cast fails, the exception is caught and layerService keeps its
	               // previous value.
	               layerService = ((LayerService2.LocalBinder) binder).getService(); 
			   }catch(Exception e){
				   e.getStackTrace();
			   }
	     }

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// The framework calls this only when the service's process dies, not on a normal
			// unbindService, so layerService keeps its reference after unbinding.
			layerService = null;
		}
   };
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, because the window rejects features requested after
		// content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.shortcut_create_activity);
		closeReceiver = new CloseDialogReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        // Registered on the application context, so onDestroy must unregister it on that same
        // context.
        getApplicationContext().registerReceiver(closeReceiver, filter);
        prefs = getSharedPreferences("swipe",MODE_MULTI_PROCESS);
		// The casts assume these ids name LinearLayouts in shortcut_create_activity.
		backLayout = (LinearLayout) findViewById(R.id.back);
		swipeLayout = (LinearLayout) findViewById(R.id.layout1);
		screenshotLayout = (LinearLayout) findViewById(R.id.layout2);
		clipLayout = (LinearLayout) findViewById(R.id.layout3);
		filterLayout = (LinearLayout) findViewById(R.id.layout4);
		boosterLayout = (LinearLayout) findViewById(R.id.layout5);
		// Closing here lets onStop and onDestroy release the service binding and the receiver.
		backLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();		
			}					
		});
		// Each row shows its own dialog under the shared tag "dialog". If show fails, for example
		// after the activity's state has been saved, the exception is caught and the tap does
		// nothing.
		swipeLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				try{
			    SwipeDialog dialog = new SwipeDialog();
				dialog.show(getSupportFragmentManager(),"dialog");		
				}catch(Exception e){
					e.getStackTrace();
				}
			}					
		});

		screenshotLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				try{
			    ScreenshotDialog dialog = new ScreenshotDialog();
				dialog.show(getSupportFragmentManager(),"dialog");	
				}catch(Exception e){
					e.getStackTrace();
				}
			}					
		});
		
		clipLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				try{
			    ClipDialog dialog = new ClipDialog();
				dialog.show(getSupportFragmentManager(),"dialog");	
				}catch(Exception e){
					e.getStackTrace();
				}
			}					
		});
		
		filterLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				try{
			    FilterDialog dialog = new FilterDialog();
				dialog.show(getSupportFragmentManager(),"dialog");	
				}catch(Exception e){
					e.getStackTrace();
				}
			}					
		});
		
		boosterLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				try{
			    BoosterDialog dialog = new BoosterDialog();
				dialog.show(getSupportFragmentManager(),"dialog");	
				}catch(Exception e){
					e.getStackTrace();
				}
			}					
		});
	}

	/**
	 * Builds the broadcast the launcher listens for: the target intent to start, the visible
	 * label, and an icon resource resolved against this package. For example, SwipeDialog passes
	 * the app_name string and an ACTION_VIEW intent naming Swipe_shortcut, which gives a shortcut
	 * with that label and the icon_short drawable. The intent is returned unsent, and the caller
	 * broadcasts it.
	 */
	Intent createSwipeShortcut(String name, Intent intent) {
		  Intent shortcut = new Intent();
		  shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
		  shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);
		  shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,Intent.ShortcutIconResource.fromContext(getApplicationContext(), R.drawable.icon_short));
		  // The action is the launcher's own install string rather than an Intent constant.
		  // sendBroadcast reports nothing back, so a launcher that ignores it gives no error here.
		  shortcut.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
		  return shortcut;
		}

	/**
	 * Same construction as createSwipeShortcut, differing only in the screen_shortcut icon;
	 * ScreenshotDialog calls it.
	 */
	Intent createScreenShortcut(String name, Intent intent) {
		  Intent shortcut = new Intent();
		  shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
		  shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);
		  shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,Intent.ShortcutIconResource.fromContext(getApplicationContext(), R.drawable.screen_shortcut));
		  shortcut.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
		  return shortcut;
		}

	/**
	 * Same construction with the clip_shortcut icon, called by ClipDialog.
	 */
	Intent createClipShortcut(String name, Intent intent) {
		  Intent shortcut = new Intent();
		  shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
		  shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);
		  shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,Intent.ShortcutIconResource.fromContext(getApplicationContext(), R.drawable.clip_shortcut));
		  shortcut.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
		  return shortcut;
		}

	/**
	 * Same construction with the filter_shortcut icon, called by FilterDialog.
	 */
	Intent createFilterShortcut(String name, Intent intent) {
		  Intent shortcut = new Intent();
		  shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
		  shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);
		  shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,Intent.ShortcutIconResource.fromContext(getApplicationContext(), R.drawable.filter_shortcut));
		  shortcut.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
		  return shortcut;
		}

	/**
	 * Same construction with the booster_shortcut icon, called by BoosterDialog.
	 */
	Intent createBoosterShortcut(String name, Intent intent) {
		  Intent shortcut = new Intent();
		  shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
		  shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);
		  shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,Intent.ShortcutIconResource.fromContext(getApplicationContext(), R.drawable.booster_shortcut));
		  shortcut.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
		  return shortcut;
		}
	
	/**
	 * These dialogs are static classes (the support fragment manager refuses inner ones) that call
	 * the activity's create*Shortcut helpers through getActivity().
	 */
	@SuppressLint("ValidFragment")
	public static class SwipeDialog extends android.support.v4.app.DialogFragment {
		// The support fragment manager takes only static fragment classes, so the activity is reached through getActivity().
		SharedPreferences getSharedPreferences(String name, int mode) { return getActivity().getSharedPreferences(name, mode); }
		/**
		 * The cast requires the hosting activity to be ShortcutCreateActivity. Under any other
		 * host it throws ClassCastException, which the button handler catches.
		 */
		Intent createSwipeShortcut(String name, Intent intent) { return ((ShortcutCreateActivity) getActivity()).createSwipeShortcut(name, intent); }

		LayoutRipple actionButton;
		private SharedPreferences prefs;
		
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// getActivity() is available here because onCreateDialog runs while the fragment is
			// attached.
			prefs = getSharedPreferences("swipe",MODE_MULTI_PROCESS);	
			Dialog dialog = new Dialog(getActivity());				  
			// Requested before setContentView, as the dialog's window requires.
			dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
			dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
			WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN );
			dialog.setContentView(R.layout.dialog_swipe_shortcut);      
			// A transparent window background removes the default dialog frame, so only the
			// layout's own drawing shows.
			dialog.getWindow().setBackgroundDrawable(
			new ColorDrawable(Color.TRANSPARENT));
			// button1 must be a LayoutRipple in dialog_swipe_shortcut; otherwise this cast fails
			// while the dialog is being created.
			actionButton = (LayoutRipple) dialog.findViewById(R.id.button1);
		    actionButton.setRippleSpeed(120);
		    actionButton.setOnClickListener(new OnClickListener() {
		   	 @Override
		   	 public void onClick(View v) {
	   			 try{
	   			 // The shortcut targets an explicit component: ACTION_VIEW plus the Swipe_shortcut
	   			 // class name in this package, so tapping the launcher icon opens that activity.
	   			 Intent shortcutIntent = new Intent(Intent.ACTION_VIEW);
	   			 shortcutIntent.setClassName(getActivity().getApplicationContext(), Swipe_shortcut.class.getName());
	   			 // The label comes from the app_name string; each of the other dialogs passes its
	   			 // own string.
	   			 getActivity().sendBroadcast(createSwipeShortcut(getString(R.string.app_name),shortcutIntent));
	   			 }catch(Exception e){
	   				 e.getStackTrace();
	   			 }		   	        
	   		     // This call sits outside the try, so the dialog closes whether or not the
	   		     // broadcast was sent.
	   		     dismiss();
			 }
			});	   
		    return dialog;
		}
	}

	@SuppressLint("ValidFragment")
	public static class ScreenshotDialog extends android.support.v4.app.DialogFragment {
		// The support fragment manager takes only static fragment classes, so the activity is reached through getActivity().
		SharedPreferences getSharedPreferences(String name, int mode) { return getActivity().getSharedPreferences(name, mode); }
		/**
		 * Forwards to the activity helper that attaches the screen_shortcut icon; the same cast
		 * rule as in SwipeDialog applies.
		 */
		Intent createScreenShortcut(String name, Intent intent) { return ((ShortcutCreateActivity) getActivity()).createScreenShortcut(name, intent); }

		LayoutRipple actionButton;
		private SharedPreferences prefs;
		
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			prefs = getSharedPreferences("swipe",MODE_MULTI_PROCESS);	
			Dialog dialog = new Dialog(getActivity());				  
			dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
			dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
			WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN );
			// The five dialogs differ only in this layout, the target class, the label and the
			// helper they call.
			dialog.setContentView(R.layout.dialog_screenshot_shortcut);      
			dialog.getWindow().setBackgroundDrawable(
			new ColorDrawable(Color.TRANSPARENT));
			actionButton = (LayoutRipple) dialog.findViewById(R.id.button1);
		    actionButton.setRippleSpeed(120);
		    actionButton.setOnClickListener(new OnClickListener() {
		   	 @Override
		   	 public void onClick(View v) {		
		   		try{
		      	 Intent shortcutIntent = new Intent(Intent.ACTION_VIEW);
		      	 // Targets Screenshot_shortcut, labeled with the te6 string.
		      	 shortcutIntent.setClassName(getActivity().getApplicationContext(), Screenshot_shortcut.class.getName());
		      	 getActivity().sendBroadcast(createScreenShortcut(getString(R.string.te6),shortcutIntent));
 			    }catch(Exception e){
 				   e.getStackTrace();
 			    }	   	        
		   	    dismiss();
			 }
			});	   
		    return dialog;
		}
	}
	
	@SuppressLint("ValidFragment")
	public static class ClipDialog extends android.support.v4.app.DialogFragment {
		// The support fragment manager takes only static fragment classes, so the activity is reached through getActivity().
		SharedPreferences getSharedPreferences(String name, int mode) { return getActivity().getSharedPreferences(name, mode); }
		/**
		 * Forwards to createClipShortcut on the hosting activity.
		 */
		Intent createClipShortcut(String name, Intent intent) { return ((ShortcutCreateActivity) getActivity()).createClipShortcut(name, intent); }

		LayoutRipple actionButton;
		private SharedPreferences prefs;
		
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			prefs = getSharedPreferences("swipe",MODE_MULTI_PROCESS);	
			Dialog dialog = new Dialog(getActivity());				  
			dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
			dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
			WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN );
			dialog.setContentView(R.layout.dialog_clip_shortcut);      
			dialog.getWindow().setBackgroundDrawable(
			new ColorDrawable(Color.TRANSPARENT));
			actionButton = (LayoutRipple) dialog.findViewById(R.id.button1);
		    actionButton.setRippleSpeed(120);
		    actionButton.setOnClickListener(new OnClickListener() {
		   	 @Override
		   	 public void onClick(View v) {	   			 
		   		  try{
		      	  Intent shortcutIntent = new Intent(Intent.ACTION_VIEW);
		       	  // Targets Clipboard_shortcut, labeled with the te7 string.
		       	  shortcutIntent.setClassName(getActivity().getApplicationContext(), Clipboard_shortcut.class.getName());
		       	  getActivity().sendBroadcast(createClipShortcut(getString(R.string.te7),shortcutIntent));
		      	 }catch(Exception e){
			 	    e.getStackTrace();
		      	 }	   	        
		   	     dismiss();
			 }
			});	   
		    return dialog;
		}
	}

	@SuppressLint("ValidFragment")
	public static class FilterDialog extends android.support.v4.app.DialogFragment {
		// The support fragment manager takes only static fragment classes, so the activity is reached through getActivity().
		SharedPreferences getSharedPreferences(String name, int mode) { return getActivity().getSharedPreferences(name, mode); }
		/**
		 * Forwards to createFilterShortcut on the hosting activity.
		 */
		Intent createFilterShortcut(String name, Intent intent) { return ((ShortcutCreateActivity) getActivity()).createFilterShortcut(name, intent); }

		LayoutRipple actionButton;
		private SharedPreferences prefs;
		
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			prefs = getSharedPreferences("swipe",MODE_MULTI_PROCESS);	
			Dialog dialog = new Dialog(getActivity());				  
			dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
			dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
			WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN );
			dialog.setContentView(R.layout.dialog_filter_shortcut);      
			dialog.getWindow().setBackgroundDrawable(
			new ColorDrawable(Color.TRANSPARENT));
			actionButton = (LayoutRipple) dialog.findViewById(R.id.button1);
		    actionButton.setRippleSpeed(120);
		    actionButton.setOnClickListener(new OnClickListener() {
		   	 @Override
		   	 public void onClick(View v) {		   	
		   		 try{
		      	 Intent shortcutIntent = new Intent(Intent.ACTION_VIEW);
		      	 // Targets Filter_shortcut, labeled with the te210 string.
		      	 shortcutIntent.setClassName(getActivity().getApplicationContext(), Filter_shortcut.class.getName());
		      	 getActivity().sendBroadcast(createFilterShortcut(getString(R.string.te210),shortcutIntent));
		   		 }catch(Exception e){
		   			e.getStackTrace();
		   		 }		   	        
		   	     dismiss();
			 }
			});	   
		    return dialog;
		}
	}

	@SuppressLint("ValidFragment")
	public static class BoosterDialog extends android.support.v4.app.DialogFragment {
		// The support fragment manager takes only static fragment classes, so the activity is reached through getActivity().
		SharedPreferences getSharedPreferences(String name, int mode) { return getActivity().getSharedPreferences(name, mode); }
		/**
		 * Forwards to createBoosterShortcut on the hosting activity.
		 */
		Intent createBoosterShortcut(String name, Intent intent) { return ((ShortcutCreateActivity) getActivity()).createBoosterShortcut(name, intent); }

		LayoutRipple actionButton;
		private SharedPreferences prefs;
		
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			prefs = getSharedPreferences("swipe",MODE_MULTI_PROCESS);	
			Dialog dialog = new Dialog(getActivity());				  
			dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
			dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
			WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN );
			dialog.setContentView(R.layout.dialog_booster_shortcut);      
			dialog.getWindow().setBackgroundDrawable(
			new ColorDrawable(Color.TRANSPARENT));
			actionButton = (LayoutRipple) dialog.findViewById(R.id.button1);
		    actionButton.setRippleSpeed(120);
		    actionButton.setOnClickListener(new OnClickListener() {
		   	 @Override
		   	 public void onClick(View v) {		   	
		   		 try{
		     	 Intent shortcutIntent = new Intent(Intent.ACTION_VIEW);
		      	 // Targets Booster_shortcut, labeled with the te1 string.
		      	 shortcutIntent.setClassName(getActivity().getApplicationContext(), Booster_shortcut.class.getName());
		      	 getActivity().sendBroadcast(createBoosterShortcut(getString(R.string.te1),shortcutIntent));
		   		 }catch(Exception e){
		   			e.getStackTrace();
		   		 }		   	        
		   	     dismiss();
			 }
			});	   
		    return dialog;
		}
	}
	
	/**
	 * BIND_AUTO_CREATE creates LayerService2 if it is not running; the result arrives later on
	 * serviceConnection.
	 */
	void bindLayerService() {
		    try{
		    bindService(new Intent(this, LayerService2.class),serviceConnection, Context.BIND_AUTO_CREATE); 
		    }catch(Exception e){
		    	e.getStackTrace();
		    }
		    // Set after the try, so the flag becomes true even when bindService threw.
		    serviceBound = true;
	}
	
	/**
	 * Unbinds only when a bind was requested, so a second call does nothing. Clearing the flag
	 * lets the next onResume bind again.
	 */
	void unbindLayerService() {
		    if (serviceBound) { 
	        unbindService(serviceConnection); 
	        serviceBound = false; 
		    } 
	}
	
	// Closes the activity when system dialogs are dismissed (e.g. home key)
	public class CloseDialogReceiver extends BroadcastReceiver {
		/**
		 * Runs on the main thread for each close-system-dialogs broadcast while the receiver is
		 * registered.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			try{
			// If the connection has not arrived yet, layerService is null and the overlay calls
			// throw; the catch keeps finish() reachable.
			if(serviceBound==true){
				layerService.resumeOverlay();
				layerService.showOverlay();
			}	
			}catch(Exception e){
				e.getStackTrace();
			}

       		// Outside the try, so the screen closes even when the overlay calls failed.
       		finish();		
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		try{
		// Any exception from unregistering, such as for a receiver that is not registered, is
		// caught.
		getApplicationContext().unregisterReceiver(closeReceiver);
		}catch(Exception e){
			e.getStackTrace();
		}
		try{
		// unbindLayerService checks serviceBound again inside itself.
		if(serviceBound==true){
			unbindLayerService();
		}
		}catch(Exception e){
			e.getStackTrace();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Each resume requests the bind from a new thread. The flag check there prevents a second
		// bind while an earlier one is still held.
		Thread thread = new Thread(new Runnable() {
	            public void run() {
	            	if(serviceBound==false){
	        	      bindLayerService();
	            	}
	            }
	    });
        thread.start();
	}
	
	@Override
	public void onStop() {
		super.onStop();
		// Runs on a new thread: the service's resumeOverlay is called first, then the binding is
		// released.
		Thread thread = new Thread(new Runnable() {
	            public void run() {
			    try{
	            	if(serviceBound==true){
			    	 // Throws if the connection has not arrived. The catch then also skips
			    	 // unbindLayerService, so the flag stays true.
			    	 layerService.resumeOverlay();
			    	 unbindLayerService();
	            	}
			    }catch(Exception e){
			    	e.getStackTrace();
			    }
		    }
		});
		thread.start();
	}
}
