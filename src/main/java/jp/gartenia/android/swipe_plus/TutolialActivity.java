/*
 * Runs a timed intro screen. The title and welcome views slide in from a screen-size offset, then
 * a play image pops in. Tapping it slides them back out, expands a circle, shows swipe images and
 * text, and loops a hand gesture every 1600 ms. Meanwhile a 400 ms poll looks for SwipeService
 * among running services; once it is found, both timers stop and a closing button fades in. The
 * two timer fields are shared by the tap handler, the close-dialogs receiver,
 * onConfigurationChanged and onStop, each of which cancels and nulls them. A bound LayerService2
 * is told to show its overlay on connect, on stop and when system dialogs close.
 */
package jp.gartenia.android.swipe_plus;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.gc.materialdesign.views.LayoutRipple;

import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

public class TutolialActivity extends Activity {

	/**
	 * Registered in onCreate for ACTION_CLOSE_SYSTEM_DIALOGS. It stops both tutorial timers, asks
	 * the service to show its overlay and closes the activity. If the service is not yet
	 * connected, layerService is null and the showOverlay call throws into the catch, but finish
	 * still runs.
	 */
	public class CloseDialogsReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			if (handTimer != null) {
				handTimer.cancel();
				handTimer = null;
			}
			if (pollTimer != null) {
				pollTimer.cancel();
				pollTimer = null;
			}
			try {
				layerService.showOverlay();
			} catch (Exception e1) {
				e1.getStackTrace();
			}
			TutolialActivity.this.finish();
		}
	}

	TextView skipView;
	ImageView titleImage;
	ImageView playImage;
	LinearLayout welcomeLayout;
	ImageView swipeLeftImage, swipeRightImage;
	ImageView circleImage;
	ImageView handImage;
	TextView swipeText, swipeText2;
	/**
	 * Repeats the hand demo every 1600 ms; null means no demo is scheduled.
	 */
	Timer handTimer;
	/**
	 * Checks for SwipeService every 400 ms; null means polling has stopped, which also keeps a new
	 * hand demo from being scheduled.
	 */
	Timer pollTimer;
	LayoutRipple button;
	Handler handTimerHandler;
	Handler pollHandler;

	AlphaAnimation titleFade;
	AnimationSet titleAnimSet;
	AlphaAnimation welcomeFade;
	AnimationSet welcomeAnimSet;
	ScaleAnimation playScale;
	AnimationSet circleAnimSet;
	AlphaAnimation handFade;
	AnimationSet handAnimSet;

	CloseDialogsReceiver closeReceiver = null;
	private LayerService2 layerService;
	/**
	 * Set right after bindService in onCreate and cleared by unbindLayerService, so unbinding
	 * happens at most once.
	 */
	private boolean bound = false;
	/**
	 * On connect, stores the service from the local binder and asks it to show its overlay; after
	 * a disconnect the field is null, so later showOverlay calls throw and are caught by their
	 * callers.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName name,
				IBinder service) {
			try {
				TutolialActivity.this.layerService = ((LayerService2.LocalBinder) service)
						.getService();
			} catch (Exception e1) {
				e1.getStackTrace();
			}
			try {
				layerService.showOverlay();
			} catch (Exception e) {
				e.getStackTrace();
			}
		}

		public void onServiceDisconnected(ComponentName name) {
			TutolialActivity.this.layerService = null;
		}
	};

	private SharedPreferences prefs = null;
	/**
	 * Screen sizes read from prefs in setupViews, 0 if never stored, in which case the exit slide
	 * has no horizontal travel; only the exit slide uses these two fields.
	 */
	int metricsWidth = 0;
	int metricsHeight = 0;
    /**
     * Set from the current orientation before every setupViews call; it chooses which stored size
     * drives the entry slide.
     */
    boolean portrait = false;

	/**
	 * Walks every running service and returns true at the first one whose class name is
	 * SwipeService; an empty list or any exception from the system call gives false.
	 */
	private boolean isServiceRunning() {
		boolean running = false;
		try {
			Iterator iterator = ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE))
					.getRunningServices(Integer.MAX_VALUE).iterator();
			while (true) {
				if (!iterator.hasNext())
					return running;
				if (((ActivityManager.RunningServiceInfo) iterator.next()).service
						.getClassName().equals(
								"jp.gartenia.android.swipe_plus.SwipeService")) {
					running = true;
					return running;
				}
			}
		} catch (Exception e1) {
			e1.getStackTrace();
		}
		return running;
	}

	void unbindLayerService() {
		if (bound) {
			unbindService(serviceConnection);
			bound = false;
		}
	}

	/**
	 * Binds the views of whichever layout was just set, hides the ones that animate in, and
	 * schedules the entry: title at 600 ms, welcome at 1100 ms, play image at 1800 ms and the play
	 * tap handler at 2300 ms. It must run after setContentView and after prefs is loaded, since it
	 * reads prefs at once. Calling it again rebinds everything to the new layout and restarts the
	 * intro.
	 */
	public void setupViews() {

		titleImage = (ImageView) findViewById(R.id.title);
		titleImage.setVisibility(View.INVISIBLE);

		welcomeLayout = (LinearLayout) findViewById(R.id.welcom_text1);
		welcomeLayout.setVisibility(View.INVISIBLE);
		
		playImage = (ImageView) findViewById(R.id.tuto_play);
		playImage.setVisibility(View.INVISIBLE);
		
	    circleImage = (ImageView) findViewById(R.id.bure_circle_img2);
		circleImage.setVisibility(View.INVISIBLE);
		
		skipView = (TextView) findViewById(R.id.skip);
		
		swipeLeftImage = (ImageView) findViewById(R.id.tuto_swipe_left);
		swipeRightImage = (ImageView) findViewById(R.id.tuto_swipe_right);
		
		swipeText = (TextView) findViewById(R.id.tuto_swipe_setsumei);
		swipeText2 = (TextView) findViewById(R.id.tuto_swipe_setsumei2);
		
		button = (LayoutRipple) findViewById(R.id.button1);
		button.setRippleSpeed(60);
		
		handImage = (ImageView) findViewById(R.id.hand);
		
		// Both skip and the closing button only finish; onStop then cancels the timers and shows
		// the overlay.
		skipView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
				
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		
		metricsWidth = prefs.getInt("metrics_width", 0);
		metricsHeight = prefs.getInt("metrics_height", 0);

        // The tap handler is attached only at 2300 ms, once the play image's 1800 ms pop-in and
        // its 500 ms scale have ended; taps before then do nothing.
        new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {

		playImage.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
		
				// Created on the main thread, so the Timer thread can post the service check and
				// the view changes back to the UI thread through it.
				pollHandler = new Handler();
				// Each tap makes a new Timer; the one of an earlier tap is cancelled first.
				if (pollTimer != null) pollTimer.cancel();
				pollTimer = new Timer();
				// The first check runs at once, then every 400 ms until a timer is cancelled.
				pollTimer.schedule(new TimerTask() {
					public void run() {
						pollHandler.post(new Runnable() {
							public void run() {
								
					            // Once the service shows up, stopping handTimer ends the hand loop
					            // and the new button lets the user leave.
					            if (isServiceRunning()) {

									if (handTimer != null) {
										handTimer.cancel();
										handTimer = null;
									}
									if (pollTimer != null) {
										pollTimer.cancel();
										pollTimer = null;
									}
									button.setVisibility(View.VISIBLE);
									YoYo.with(Techniques.FadeIn)
											.duration(800).playOn(button);
					            	
					            }
							}
						});
					}
				}, 0, 400);
		
				try{
				// Exit slide: title and welcome move left by the screen height in landscape or the
				// width otherwise while fading out over 700 ms, then hold their end state.
				// Example: portrait with metrics_width 1080 moves them from 0 to -1080 px.
				Configuration config = getResources().getConfiguration();
				if(config.orientation == Configuration.ORIENTATION_LANDSCAPE){

				titleAnimSet = new AnimationSet(false);
				TranslateAnimation transAnim1 = new TranslateAnimation(0, -1 * metricsHeight, 0, 0);
			    titleFade = new AlphaAnimation(1.0f, 0.0f);
				titleAnimSet.addAnimation(transAnim1);
				titleAnimSet.addAnimation(titleFade);
				titleAnimSet.setDuration(700);
				titleAnimSet.setFillAfter(true);
				titleImage.startAnimation(titleAnimSet);

				welcomeAnimSet = new AnimationSet(false);
				TranslateAnimation transAnim2 = new TranslateAnimation(0, -1 * metricsHeight, 0, 0);
				welcomeFade = new AlphaAnimation(1.0f, 0.0f);
				welcomeAnimSet.addAnimation(transAnim2);
				welcomeAnimSet.addAnimation(welcomeFade);
				welcomeAnimSet.setDuration(700);
				welcomeAnimSet.setFillAfter(true);
				welcomeLayout.startAnimation(welcomeAnimSet);

				}else{
			    	    
					titleAnimSet = new AnimationSet(false);
					TranslateAnimation transAnim1 = new TranslateAnimation(0, -1 * metricsWidth, 0, 0);
				    titleFade = new AlphaAnimation(1.0f, 0.0f);
					titleAnimSet.addAnimation(transAnim1);
					titleAnimSet.addAnimation(titleFade);
					titleAnimSet.setDuration(700);
					titleAnimSet.setFillAfter(true);
					titleImage.startAnimation(titleAnimSet);

					welcomeAnimSet = new AnimationSet(false);
					TranslateAnimation transAnim2 = new TranslateAnimation(0, -1 * metricsWidth, 0, 0);
					welcomeFade = new AlphaAnimation(1.0f, 0.0f);
					welcomeAnimSet.addAnimation(transAnim2);
					welcomeAnimSet.addAnimation(welcomeFade);
					welcomeAnimSet.setDuration(700);
					welcomeAnimSet.setFillAfter(true);
					welcomeLayout.startAnimation(welcomeAnimSet);
				
			    }
				
				// The circle grows 15 times about its centre, given in absolute pixels as half its
				// size, while its alpha goes from 0.6 to 0 over 500 ms. titleFade is reused here
				// and no longer holds the title's fade.
				circleAnimSet = new AnimationSet(false);
				ScaleAnimation circleScale = new ScaleAnimation(1f, 15f, 1f, 15f, Animation.ABSOLUTE, circleImage.getWidth() / 2, Animation.ABSOLUTE, circleImage.getHeight() / 2);
				circleScale.setInterpolator(new LinearInterpolator());
				titleFade = new AlphaAnimation(0.6f, 0.0f);
				circleAnimSet.addAnimation(circleScale);
				circleAnimSet.addAnimation(titleFade);
				circleAnimSet.setDuration(500);
				circleAnimSet.setFillAfter(true);
				circleImage.startAnimation(circleAnimSet);
				
				// The play image shrinks to nothing about its centre; AnticipateInterpolator makes
				// it swell slightly before collapsing.
				ScaleAnimation scaleAnim = new ScaleAnimation(1f, 0f, 1f, 0f, Animation.ABSOLUTE, playImage.getWidth() / 2, Animation.ABSOLUTE, playImage.getHeight() / 2);
		        scaleAnim.setInterpolator(new AnticipateInterpolator());
		        scaleAnim.setDuration(500);
		        scaleAnim.setFillAfter(true);
                playImage.startAnimation(scaleAnim);
				
				 // The 700 ms delay matches the exit slide's duration, so the swipe content
				 // appears only after the title and welcome have gone.
				 new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							
							swipeLeftImage.setVisibility(View.VISIBLE);
							YoYo.with(Techniques.FadeIn).duration(300).playOn(swipeLeftImage);

							swipeRightImage.setVisibility(View.VISIBLE);
							YoYo.with(Techniques.FadeIn).duration(300).playOn(swipeRightImage);

							// An earlier tap's demo is cancelled first, and no demo starts once the
							// poll has stopped (the screen left, or the panel found).
							if (handTimer != null) handTimer.cancel();
							handTimerHandler = new Handler();
							handTimer = pollTimer == null ? null : new Timer();
							// The first hand pass starts at once, then one starts every 1600 ms.
							if (handTimer != null) handTimer.schedule(new TimerTask() {
								public void run() {
									handTimerHandler.post(new Runnable() {
										public void run() {
											
											handImage.setVisibility(View.VISIBLE);
											handImage.setAlpha(1.0f);

											// The hand's path depends on the stored density. At
											// 240 or below it moves from -10 to 190 in x and from
											// 120 to -80 in y, that is 200 px right and 200 px up.
											// From 241 to 320 it moves 276 right and 240 up. Above
											// 320 it moves 320 right and 280 up. A density never
											// stored reads 0 and takes the first band.
											if(prefs.getInt("metrics_density", 0) <= 240){
												handAnimSet = new AnimationSet(false);
												TranslateAnimation transAnim1 = new TranslateAnimation
														(-10, 190,
																120, -80);
												transAnim1.setDuration(700);
												transAnim1.setFillAfter(true);
												transAnim1.setInterpolator(new DecelerateInterpolator());
										        handFade = new AlphaAnimation(1.0f, 0.3f);
										        handAnimSet.addAnimation(transAnim1);
										        handAnimSet.addAnimation(handFade);
										        handAnimSet.setDuration(700);
										        handAnimSet.setFillAfter(true);
										        handAnimSet.setInterpolator(new DecelerateInterpolator());
								                handImage.startAnimation(handAnimSet);
											}
											if(prefs.getInt("metrics_density", 0) > 240 && prefs.getInt("metrics_density", 0) <= 320){
												handAnimSet = new AnimationSet(false);
												TranslateAnimation transAnim1 = new TranslateAnimation
														(-16, 260,
																160, -80);
												transAnim1.setDuration(700);
												transAnim1.setFillAfter(true);
												transAnim1.setInterpolator(new DecelerateInterpolator());
										        handFade = new AlphaAnimation(1.0f, 0.3f);
										        handAnimSet.addAnimation(transAnim1);
										        handAnimSet.addAnimation(handFade);
										        handAnimSet.setDuration(700);
										        handAnimSet.setFillAfter(true);
										        handAnimSet.setInterpolator(new DecelerateInterpolator());
								                handImage.startAnimation(handAnimSet);
											}
											if(prefs.getInt("metrics_density", 0) > 320 && prefs.getInt("metrics_density", 0) <= 480){
													handAnimSet = new AnimationSet(false);
													TranslateAnimation transAnim1 = new TranslateAnimation
															(-20, 300,
																	200, -80);
													transAnim1.setDuration(700);
													transAnim1.setFillAfter(true);
													transAnim1.setInterpolator(new DecelerateInterpolator());
											        handFade = new AlphaAnimation(1.0f, 0.3f);
											        handAnimSet.addAnimation(transAnim1);
											        handAnimSet.addAnimation(handFade);
											        handAnimSet.setDuration(700);
											        handAnimSet.setFillAfter(true);
											        handAnimSet.setInterpolator(new DecelerateInterpolator());
									                handImage.startAnimation(handAnimSet);
												}
											if(prefs.getInt("metrics_density", 0) > 480){
													handAnimSet = new AnimationSet(false);
													TranslateAnimation transAnim1 = new TranslateAnimation
															(-20, 300,
																	200, -80);
													transAnim1.setDuration(700);
													transAnim1.setFillAfter(true);
													transAnim1.setInterpolator(new DecelerateInterpolator());
											        handFade = new AlphaAnimation(1.0f, 0.3f);
											        handAnimSet.addAnimation(transAnim1);
											        handAnimSet.addAnimation(handFade);
											        handAnimSet.setDuration(700);
											        handAnimSet.setFillAfter(true);
											        handAnimSet.setInterpolator(new DecelerateInterpolator());
									                handImage.startAnimation(handAnimSet);
												}
											
											
											// At 700 ms the slide has ended; since fillAfter would
											// leave the hand at its end point, it is made
											// invisible for the remaining 900 ms of each 1600 ms
											// cycle.
											new Handler().postDelayed(new Runnable() {
						                        @Override
												public void run() {
						                            
									                handImage.setAlpha(0.0f);
						                        	
												}
						                    }, 700);
											
										}
									});
								}
							}, 0, 1600);
							
							swipeText.setVisibility(View.VISIBLE);
							YoYo.with(Techniques.FadeIn).duration(800).playOn(swipeText);

							swipeText2.setVisibility(View.VISIBLE);
							YoYo.with(Techniques.FadeIn).duration(800).playOn(swipeText2);

						}
					}, 700);
				 
				}catch(Exception e){
					e.getStackTrace();
				}
			
			}});
			}}, 2300);
		
		
		// Entry slide: title and welcome start to the right, offset by the stored height in
		// landscape or the width in portrait, and move to rest while fading in over 700 ms.
		// Example: portrait with metrics_width 1080 starts them at 1080 px. The sets are only
		// built here; the delayed runnables below start them.
		try{
	        if(!portrait){
	    	    titleAnimSet = new AnimationSet(false);
	    	    TranslateAnimation transAnim1 = new TranslateAnimation(prefs.getInt("metrics_height", 0), 0, 0, 0);
	    	    titleFade = new AlphaAnimation(0.0f, 1.0f);
	    	    titleAnimSet.addAnimation(transAnim1);
	    	    titleAnimSet.addAnimation(titleFade);
	    	    titleAnimSet.setDuration(700);
	    		titleAnimSet.setFillAfter(true);

	    	    welcomeAnimSet = new AnimationSet(false);
	    	    TranslateAnimation transAnim2 = new TranslateAnimation(prefs.getInt("metrics_height", 0), 0, 0, 0);
	    	    welcomeFade = new AlphaAnimation(0.0f, 1.0f);
	    	    welcomeAnimSet.addAnimation(transAnim2);
	    	    welcomeAnimSet.addAnimation(welcomeFade);
	    	    welcomeAnimSet.setDuration(700);
	    		welcomeAnimSet.setFillAfter(true);
	    	}else{
	    	    
		    	    titleAnimSet = new AnimationSet(false);
		    	    TranslateAnimation transAnim1 = new TranslateAnimation(prefs.getInt("metrics_width", 0), 0, 0, 0);
		    	    titleFade = new AlphaAnimation(0.0f, 1.0f);
		    	    titleAnimSet.addAnimation(transAnim1);
		    	    titleAnimSet.addAnimation(titleFade);
		    	    titleAnimSet.setDuration(700);
		    		titleAnimSet.setFillAfter(true);

		    	    welcomeAnimSet = new AnimationSet(false);
		    	    TranslateAnimation transAnim2 = new TranslateAnimation(prefs.getInt("metrics_width", 0), 0, 0, 0);
		    	    welcomeFade = new AlphaAnimation(0.0f, 1.0f);
		    	    welcomeAnimSet.addAnimation(transAnim2);
		    	    welcomeAnimSet.addAnimation(welcomeFade);
		    	    welcomeAnimSet.setDuration(700);
		    		welcomeAnimSet.setFillAfter(true);
		    	
	        }
	        
		}catch(Exception e){
			e.getStackTrace();	
		}

	        
	        // Staggered starts: the title at 600 ms and the welcome 500 ms later, so their 700 ms
	        // slides overlap.
	        new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					titleImage.setVisibility(View.VISIBLE);
					titleImage.startAnimation(titleAnimSet);
				}
			}, 600);
	             
	        new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					welcomeLayout.setVisibility(View.VISIBLE);
					welcomeLayout.startAnimation(welcomeAnimSet);
				   }
			}, 1100);
	        
	        new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					playImage.setVisibility(View.VISIBLE);
					
					// The pivot sizes are read when this runnable runs, not in setupViews;
					// OvershootInterpolator lets the image pass full size before settling.
					playScale = new ScaleAnimation(0f, 1f, 0f, 1f, Animation.ABSOLUTE, playImage.getWidth() / 2, Animation.ABSOLUTE, playImage.getHeight() / 2);
					playScale.setInterpolator(new OvershootInterpolator());
			        playScale.setDuration(500);
			        playScale.setFillAfter(true);
			        playImage.startAnimation(playScale);
				   }
			}, 1800);
			
	}
	
    /**
     * Stops both timers so the demo and the poll do not carry on against the old views. It then
     * loads the layout that matches the new orientation and reruns setupViews, which restarts the
     * intro from its first step.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	
    	if (handTimer != null) {
    	handTimer.cancel();
    	handTimer = null;
		}
		if (pollTimer != null) {
    	pollTimer.cancel();
    	pollTimer = null;
		}
    	
    	try{
    		Configuration config = getResources().getConfiguration();
		
    		if(config.orientation == Configuration.ORIENTATION_LANDSCAPE){
                portrait = false;
	    		setContentView(R.layout.tutolial_activity_land);
			}else{
		    	portrait = true;
		        setContentView(R.layout.tutolial_activity);
		    }
		    
		    }catch(Exception e){
				e.getStackTrace();
			}
	    setupViews();
	    super.onConfigurationChanged(newConfig);
	}

	/**
	 * The layout must be chosen before setupViews binds views, and prefs must be loaded before
	 * setupViews reads from it. The receiver is registered on the application context, and
	 * onDestroy unregisters it from the same context.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		try{
    		Configuration config = getResources().getConfiguration();
			
    		if(config.orientation == Configuration.ORIENTATION_LANDSCAPE){
                portrait = false;
                setContentView(R.layout.tutolial_activity_land);
			}else{
			 	portrait = true;
		        setContentView(R.layout.tutolial_activity);
		    }
		    
		    }catch(Exception e){
				e.getStackTrace();
			}
		closeReceiver = new CloseDialogsReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
		getApplicationContext().registerReceiver(closeReceiver,
				filter);
		// MODE_MULTI_PROCESS matches how UpdateBroadcastReceiver opens the same file.
		prefs = getSharedPreferences("swipe", MODE_MULTI_PROCESS);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		setupViews();

		// On each layout pass where the visible frame's top is nonzero, that top is stored as
		// "status_bar_size"; a zero top leaves the stored value unchanged.
		getWindow().getDecorView().getViewTreeObserver()
				.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

					@Override
					public void onGlobalLayout() {

						Rect rect = new Rect();
						TutolialActivity.this.getWindow().getDecorView()
								.getWindowVisibleDisplayFrame(rect);
						if (rect.top != 0) {
							SharedPreferences.Editor editor = TutolialActivity.this.prefs
									.edit();
							editor.putInt("status_bar_size", rect.top);
							editor.apply();
						}
					}
				});

		// BIND_AUTO_CREATE creates the service if needed; bound is set at once, before the
		// connection callback arrives.
		bindService(new Intent(this, LayerService2.class), serviceConnection, Context.BIND_AUTO_CREATE);
		bound = true;
	}

	/**
	 * Unbinding runs on a separate thread, guarded by bound so it happens at most once; a failed
	 * unregister is caught.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		new Thread(new Runnable() {
			public void run() {

				try {
					if (bound) {
						unbindLayerService();
					}
				} catch (Exception e1) {
					e1.getStackTrace();
				}
			}
		}).start();

		try {
			// the receiver was registered on the application context
			getApplicationContext().unregisterReceiver(closeReceiver);
		} catch (Exception e) {
			e.getStackTrace();
		}
	}

	@Override
	public void onResume() {
		super.onResume();

	}

	
	/**
	 * Whenever the activity leaves the screen, the timers stop and the overlay is shown again,
	 * whatever way it was closed.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (handTimer != null) {
	    	handTimer.cancel();
	    	handTimer = null;
			}
			if (pollTimer != null) {
	    	pollTimer.cancel();
	    	pollTimer = null;
			}

		try {
			layerService.showOverlay();
		} catch (Exception e) {
			e.getStackTrace();
		}

	}}
