package jp.gartenia.android.swipe_plus;

import android.app.Activity;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class SwipeService extends Service {

	int mode = 0;
	
	private LayerService2 layerService;
	private MemoryService memoryService;
	private BatteryService batteryService;
	private CpuService cpuService;
	private CaptureButtonService captureButtonService;
	private ClipService clipService;
	private DeviceService deviceService;
	private boolean memoryEnabled = false, batteryEnabled = false, cpuEnabled = false, captureEnabled = false, clipEnabled = false;
	private boolean deviceEnabled = false;
    
	private SharedPreferences prefs = null;
	
	RelativeLayout rootLayout;
	LinearLayout bottomLayout;
	LinearLayout leftLayout, rightLayout, middleLayout;
	ImageView iconLeft, circleButton2, bottomLeftButton, boostIcon, bottomIcon, bottomButton, extraButton, circleButton9Highlight;
	TextView circleText4;
	net.grandcentrix.tray.a_2 themeStore;
	TextView sensorLabel;
	TextView statusText;
    RelativeLayout clipPanel;
	
	private Handler handler;
	
	public class LocalBinder extends Binder {
		SwipeService getService() {
			return SwipeService.this;
		}
	}

	NavColorReceiver receiver = null;
	
	public void closeSwipeView() {

        if (!stopped) {
            stopped = true;
            try {
                stopService(new Intent(getApplicationContext(), BoosterService.class));
            } catch (Exception e) {
                e.getStackTrace();
            }

            if (prefs.getInt("swipe_time", 3) == 1) {
				PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
				boolean isScreenOn = true;

				if (Build.VERSION.SDK_INT >= 20) {
					isScreenOn = pm.isInteractive();
				}
				if (Build.VERSION.SDK_INT <= 19) {
					isScreenOn = pm.isScreenOn();
				}
				if (isScreenOn) {
                try {
                    layerService.refreshLayer();
                } catch (Exception e) {
                    e.getStackTrace();
                }
            }
}

			Thread thread = new Thread( new Runnable(){
			    @Override
			    public void run() {
			try {
				SharedPreferences.Editor editor = prefs.edit();
				editor.putInt("hyoujityuu", 0);
				editor.apply();
			} catch (Exception e) {
				e.getStackTrace();
			}
			    }
			});
			thread.start();
			
			if (themeStore.a("theme", 1) == 1) {
				try {
				circleButton2.setImageResource(R.drawable.circle_button);
				} catch (Exception e) {
					e.getStackTrace();
				}
				try {
				bottomLeftButton.setImageResource(R.drawable.circle_button);
				} catch (Exception e) {
					e.getStackTrace();
				}
				try {
				boostIcon.setImageResource(R.drawable.circle_button);
				} catch (Exception e) {
					e.getStackTrace();
				}
				try {
				extraButton.setImageResource(R.drawable.circle_button);
				} catch (Exception e) {
					e.getStackTrace();
				}
			}
			
			if (themeStore.a("theme", 1) == 2) {
				try {
				circleButton2.setImageResource(R.drawable.circle_button_blue);
				} catch (Exception e) {
					e.getStackTrace();
				}
				try {
				bottomLeftButton.setImageResource(R.drawable.circle_button_blue);
				} catch (Exception e) {
					e.getStackTrace();
				}
				try {
				boostIcon.setImageResource(R.drawable.circle_button_blue);
				} catch (Exception e) {
					e.getStackTrace();
				}
				try {
				extraButton.setImageResource(R.drawable.circle_button_blue);
				} catch (Exception e) {
					e.getStackTrace();
				}
			}
			
			if (themeStore.a("theme", 1) == 3) {
				try {
				circleButton2.setImageResource(R.drawable.circle_button_green);
				} catch (Exception e) {
					e.getStackTrace();
				}
				try {
				bottomLeftButton.setImageResource(R.drawable.circle_button_green);
				} catch (Exception e) {
					e.getStackTrace();
				}
				try {
				boostIcon.setImageResource(R.drawable.circle_button_green);
				} catch (Exception e) {
					e.getStackTrace();
				}
				try {
				extraButton.setImageResource(R.drawable.circle_button_green);
				} catch (Exception e) {
					e.getStackTrace();
				}
			}
			
			if (themeStore.a("theme", 1) == 4) {
				try {
				circleButton2.setImageResource(R.drawable.circle_button_gray);
				} catch (Exception e) {
					e.getStackTrace();
				}
				try {
				bottomLeftButton.setImageResource(R.drawable.circle_button_gray);
				} catch (Exception e) {
					e.getStackTrace();
				}
				try {
				boostIcon.setImageResource(R.drawable.circle_button_gray);
				} catch (Exception e) {
					e.getStackTrace();
				}
				try {
				extraButton.setImageResource(R.drawable.circle_button_gray);
				} catch (Exception e) {
					e.getStackTrace();
				}
			}
			
			if (themeStore.a("theme", 1) == 5) {
				try {
				circleButton2.setImageResource(R.drawable.circle_button_yellow);
				} catch (Exception e) {
					e.getStackTrace();
				}
				try {
				bottomLeftButton.setImageResource(R.drawable.circle_button_yellow);
				} catch (Exception e) {
					e.getStackTrace();
				}
				try {
				boostIcon.setImageResource(R.drawable.circle_button_yellow);
				} catch (Exception e) {
					e.getStackTrace();
				}
				try {
				extraButton.setImageResource(R.drawable.circle_button_yellow);
				} catch (Exception e) {
					e.getStackTrace();
				}
			}
			
			if (themeStore.a("theme", 1) == 6) {
				try {
				circleButton2.setImageResource(R.drawable.circle_button_red);
				} catch (Exception e) {
					e.getStackTrace();
				}
				try {
				bottomLeftButton.setImageResource(R.drawable.circle_button_red);
				} catch (Exception e) {
					e.getStackTrace();
				}
				try {
				boostIcon.setImageResource(R.drawable.circle_button_red);
				} catch (Exception e) {
					e.getStackTrace();
				}
				try {
				extraButton.setImageResource(R.drawable.circle_button_red);
				} catch (Exception e) {
					e.getStackTrace();
				}
			}
			
			if (themeStore.a("theme", 1) == 7) {
				try {
				circleButton2.setImageResource(R.drawable.circle_button_eme);
				} catch (Exception e) {
					e.getStackTrace();
				}
				try {
				bottomLeftButton.setImageResource(R.drawable.circle_button_eme);
				} catch (Exception e) {
					e.getStackTrace();
				}
				try {
				boostIcon.setImageResource(R.drawable.circle_button_eme);
				} catch (Exception e) {
					e.getStackTrace();
				}
				try {
				extraButton.setImageResource(R.drawable.circle_button_eme);
				} catch (Exception e) {
					e.getStackTrace();
				}
			}
			if (clipPanel.isShown()) {
			try {
				handler.removeCallbacks(hideRunnable);
			} catch (Exception e) {
				e.getStackTrace();
			}
			}
			try {
				if (memoryEnabled) {
					memoryService.removeOverlay();
				}
			} catch (Exception e) {
				e.getStackTrace();
			}
			try {
				if (batteryEnabled) {
					batteryService.removeOverlay();
				}
			} catch (Exception e) {
				e.getStackTrace();
			}
			try {
				if (cpuEnabled) {
					cpuService.removeOverlay();
				}
			} catch (Exception e) {
				e.getStackTrace();
			}
			try {
				if (deviceEnabled) {
					deviceService.removeOverlay();
				}
			} catch (Exception e) {
				e.getStackTrace();
			}
Intent intent = new Intent();
			intent.setAction("jp.gartenia.android.swipe_plus_navcolorfinish");
			this.sendBroadcast(intent);

            try {
                layerService.showLayer();
            } catch (Exception e) {
                startService(new Intent(getApplicationContext(), LayerService2.class));
                e.getStackTrace();
            }

            // Unbind from the helper services off the main thread
            Thread thread2 = new Thread(new Runnable() {
                @Override
                public void run() {


                    try {
                        unbindLayerService();
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                    try {
                        if (memoryEnabled) {
                            unbindMemoryService();
                        }
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                    try {
                        if (batteryEnabled) {
                            unbindBatteryService();
                        }
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                    try {
                        if (cpuEnabled) {
                            unbindCpuService();
                        }
                    } catch (Exception e) {
                        e.getStackTrace();
                    }

                    try {
                        if (deviceEnabled) {
                            unbindDeviceService();
                        }
                    } catch (Exception e) {
                        e.getStackTrace();
                    }

                }
            });
            thread2.start();
            try {
                stopSelf();
            } catch (Exception e) {
                e.getStackTrace();
            }
        }
    }
    boolean stopped = false;


	public void closeSwipeViewAll() {


        if (!stopped) {
            stopped = true;
            try {
                stopService(new Intent(getApplicationContext(), BoosterService.class));
            } catch (Exception e) {
                e.getStackTrace();
            }

            if (prefs.getInt("swipe_time", 3) == 1) {
				PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
				boolean isScreenOn = true;

				if (Build.VERSION.SDK_INT >= 20) {
					isScreenOn = pm.isInteractive();
				}
				if (Build.VERSION.SDK_INT <= 19) {
					isScreenOn = pm.isScreenOn();
				}
				if (isScreenOn) {

                try {
                    layerService.refreshLayer();
                } catch (Exception e) {
                    e.getStackTrace();
                }
            }
}


			Thread thread = new Thread( new Runnable(){
			    @Override
			    public void run() {
			try {
				SharedPreferences.Editor editor = prefs.edit();
				editor.putInt("hyoujityuu", 0);
				editor.apply();
			} catch (Exception e) {
				e.getStackTrace();
			}
			    }
			});
			thread.start();
						
			if (themeStore.a("theme", 1) == 1) {
				try {
				circleButton2.setImageResource(R.drawable.circle_button);
				} catch (Exception e) {
					e.getStackTrace();
				}
				try {
				bottomLeftButton.setImageResource(R.drawable.circle_button);
				} catch (Exception e) {
					e.getStackTrace();
				}
				try {
				boostIcon.setImageResource(R.drawable.circle_button);
				} catch (Exception e) {
					e.getStackTrace();
				}
				try {
				bottomIcon.setImageResource(R.drawable.circle_button);
				} catch (Exception e) {
					e.getStackTrace();
				}
				try {
				bottomButton.setImageResource(R.drawable.circle_button);
				} catch (Exception e) {
					e.getStackTrace();
				}
				try {
				extraButton.setImageResource(R.drawable.circle_button);
				} catch (Exception e) {
					e.getStackTrace();
				}
			}
			
			if (themeStore.a("theme", 1) == 2) {
				try {
				circleButton2.setImageResource(R.drawable.circle_button_blue);
				} catch (Exception e) {
					e.getStackTrace();
				}
				try {
				bottomLeftButton.setImageResource(R.drawable.circle_button_blue);
				} catch (Exception e) {
					e.getStackTrace();
				}
				try {
				boostIcon.setImageResource(R.drawable.circle_button_blue);
				} catch (Exception e) {
					e.getStackTrace();
				}
				try {
				bottomIcon.setImageResource(R.drawable.circle_button_blue);
				} catch (Exception e) {
					e.getStackTrace();
				}
				try {
				bottomButton.setImageResource(R.drawable.circle_button_blue);
				} catch (Exception e) {
					e.getStackTrace();
				}
				try {
				extraButton.setImageResource(R.drawable.circle_button_blue);
				} catch (Exception e) {
					e.getStackTrace();
				}
			}
			
			if (themeStore.a("theme", 1) == 3) {
				try {
				circleButton2.setImageResource(R.drawable.circle_button_green);
				} catch (Exception e) {
					e.getStackTrace();
				}
				try {
				bottomLeftButton.setImageResource(R.drawable.circle_button_green);
				} catch (Exception e) {
					e.getStackTrace();
				}
				try {
				boostIcon.setImageResource(R.drawable.circle_button_green);
				} catch (Exception e) {
					e.getStackTrace();
				}
				try {
				bottomIcon.setImageResource(R.drawable.circle_button_green);
				} catch (Exception e) {
					e.getStackTrace();
				}
				try {
				bottomButton.setImageResource(R.drawable.circle_button_green);
				} catch (Exception e) {
					e.getStackTrace();
				}
				try {
				extraButton.setImageResource(R.drawable.circle_button_green);
				} catch (Exception e) {
					e.getStackTrace();
				}
			}
			
			if (themeStore.a("theme", 1) == 4) {
				try {
				circleButton2.setImageResource(R.drawable.circle_button_gray);
				} catch (Exception e) {
					e.getStackTrace();
				}
				try {
				bottomLeftButton.setImageResource(R.drawable.circle_button_gray);
				} catch (Exception e) {
					e.getStackTrace();
				}
				try {
				boostIcon.setImageResource(R.drawable.circle_button_gray);
				} catch (Exception e) {
					e.getStackTrace();
				}
				try {
				bottomIcon.setImageResource(R.drawable.circle_button_gray);
				} catch (Exception e) {
					e.getStackTrace();
				}
				try {
				bottomButton.setImageResource(R.drawable.circle_button_gray);
				} catch (Exception e) {
					e.getStackTrace();
				}
				try {
				extraButton.setImageResource(R.drawable.circle_button_gray);
				} catch (Exception e) {
					e.getStackTrace();
				}
			}
			
			if (themeStore.a("theme", 1) == 5) {
				try {
				circleButton2.setImageResource(R.drawable.circle_button_yellow);
				} catch (Exception e) {
					e.getStackTrace();
				}
				try {
				bottomLeftButton.setImageResource(R.drawable.circle_button_yellow);
				} catch (Exception e) {
					e.getStackTrace();
				}
				try {
				boostIcon.setImageResource(R.drawable.circle_button_yellow);
				} catch (Exception e) {
					e.getStackTrace();
				}
				try {
				bottomIcon.setImageResource(R.drawable.circle_button_yellow);
				} catch (Exception e) {
					e.getStackTrace();
				}
				try {
				bottomButton.setImageResource(R.drawable.circle_button_yellow);
				} catch (Exception e) {
					e.getStackTrace();
				}
				try {
				extraButton.setImageResource(R.drawable.circle_button_yellow);
				} catch (Exception e) {
					e.getStackTrace();
				}
			}
			
			if (themeStore.a("theme", 1) == 6) {
				try {
				circleButton2.setImageResource(R.drawable.circle_button_red);
				} catch (Exception e) {
					e.getStackTrace();
				}
				try {
				bottomLeftButton.setImageResource(R.drawable.circle_button_red);
				} catch (Exception e) {
					e.getStackTrace();
				}
				try {
				boostIcon.setImageResource(R.drawable.circle_button_red);
				} catch (Exception e) {
					e.getStackTrace();
				}
				try {
				bottomIcon.setImageResource(R.drawable.circle_button_red);
				} catch (Exception e) {
					e.getStackTrace();
				}
				try {
				bottomButton.setImageResource(R.drawable.circle_button_red);
				} catch (Exception e) {
					e.getStackTrace();
				}
				try {
				extraButton.setImageResource(R.drawable.circle_button_red);
				} catch (Exception e) {
					e.getStackTrace();
				}
			}
			
			if (themeStore.a("theme", 1) == 7) {
				try {
				circleButton2.setImageResource(R.drawable.circle_button_eme);
				} catch (Exception e) {
					e.getStackTrace();
				}
				try {
				bottomLeftButton.setImageResource(R.drawable.circle_button_eme);
				} catch (Exception e) {
					e.getStackTrace();
				}
				try {
				boostIcon.setImageResource(R.drawable.circle_button_eme);
				} catch (Exception e) {
					e.getStackTrace();
				}
				try {
				bottomIcon.setImageResource(R.drawable.circle_button_eme);
				} catch (Exception e) {
					e.getStackTrace();
				}
				try {
				bottomButton.setImageResource(R.drawable.circle_button_eme);
				} catch (Exception e) {
					e.getStackTrace();
				}
				try {
				extraButton.setImageResource(R.drawable.circle_button_eme);
				} catch (Exception e) {
					e.getStackTrace();
				}
			}
			if (clipPanel.isShown()) {
            try {
                handler.removeCallbacks(hideRunnable);
            } catch (Exception e) {
                e.getStackTrace();
            }
            }
			try {
				if (memoryEnabled) {
					memoryService.removeOverlay();
				}
			} catch (Exception e) {
				e.getStackTrace();
			}
			try {
				if (batteryEnabled) {
					batteryService.removeOverlay();
				}
			} catch (Exception e) {
				e.getStackTrace();
			}
			try {
				if (cpuEnabled) {
					cpuService.removeOverlay();
				}
			} catch (Exception e) {
				e.getStackTrace();
			}
			try {
				if (captureEnabled) {
					captureButtonService.removeOverlay();
				}
			} catch (Exception e) {
				e.getStackTrace();
			}
			try {
				if (clipEnabled) {
					clipService.removeOverlay();
				}
			} catch (Exception e) {
				e.getStackTrace();
			}
			try {
				if (deviceEnabled) {
					deviceService.removeOverlay();
				}
			} catch (Exception e) {
				e.getStackTrace();
			}
Intent intent = new Intent();
			intent.setAction("jp.gartenia.android.swipe_plus_navcolorfinish");
			this.sendBroadcast(intent);

            // Unbind from the helper services off the main thread
            Thread thread2 = new Thread(new Runnable() {
                @Override
                public void run() {

                    try {
                        unbindLayerService();
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                    try {
                        if (memoryEnabled) {
                            unbindMemoryService();
                        }
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                    try {
                        if (batteryEnabled) {
                            unbindBatteryService();
                        }
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                    try {
                        if (cpuEnabled) {
                            unbindCpuService();
                        }
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                    try {
                        if (captureEnabled) {
                            unbindAux1Service();
                        }
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                    try {
                        if (clipEnabled) {
                            unbindAux2Service();
                        }
                    } catch (Exception e) {
                        e.getStackTrace();
                    }

                    try {
                        if (deviceEnabled) {
                            unbindDeviceService();
                        }
                    } catch (Exception e) {
                        e.getStackTrace();
                    }

                }
            });
            thread2.start();
            try {
                stopSelf();
            } catch (Exception e) {
                e.getStackTrace();
            }

        }
    }


	
	private final class BackKeyActivity extends Activity {
		public void setupKeyListener() {
			overlayView.setOnKeyListener(new View.OnKeyListener() {
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						switch (event.getAction()) {
						case KeyEvent.ACTION_DOWN:
							if (prefs.getBoolean("boost_syorityuu", false) == false) {
								closeSwipeView();
								}
							break;
						}
						return false;
					}
					return false;
				}
			});
			overlayView.setFocusableInTouchMode(true);
			overlayView.requestFocus();
		}
	}
	
	public class NavColorReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (prefs.getBoolean("boost_syorityuu", false) == false) {
			Intent intent2 = new Intent();
			intent2.setAction("jp.gartenia.android.swipe_plus_navcolorfinish");
			SwipeService.this.sendBroadcast(intent2);
			try {
				if (prefs.getInt("hyoujityuu", 0) != 7 && prefs.getInt("hyoujityuu", 0) != 6) {
					closeSwipeView();
				}
			} catch (Exception e) {
				e.getStackTrace();
			}
			}
		}
	}
    View overlayView = null;
	WindowManager windowManager = null;
	WindowManager.LayoutParams layoutParams = null;
	LayoutInflater inflater = null;
	
}
