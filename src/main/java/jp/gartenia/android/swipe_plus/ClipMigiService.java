/*
 * Shows a full-screen overlay window of action buttons for the clip text stored under
 * "migi_select_str" in the "swipe" preferences, and applies the chosen action to the clip and memo
 * SQLite tables. onStartCommand binds to BoardService2, builds and adds the overlay once per
 * instance, and setupViews wires each button. After a database change the handlers call the bound
 * BoardService2 so it can update its own lists. Actions that finish the overlay end in
 * hideAllAndStop or hideAllFadeAndStop, which animate it out, unbind and stop the service;
 * onDestroy then removes the window and the broadcast receiver. Most steps sit in their own try
 * block, so one failure is swallowed and the steps after it still run.
 */
package jp.gartenia.android.swipe_plus;

import android.app.Activity;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.IBinder;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;

public class ClipMigiService extends Service
{
	/**
	 * Set from the binder once the connection arrives, and null before that and after a
	 * disconnect, so each call on it is wrapped in its own try and an early tap only skips the
	 * notification.
	 */
	private BoardService2 boardService;
	/**
	 * True from the moment bindService is called, not from when the connection arrives;
	 * unbindBoard checks and clears it, so unbindService runs at most once per bind.
	 */
	private boolean bound=false;

	private ServiceConnection serviceConnection = new ServiceConnection(){
			@Override
			public void onServiceConnected(ComponentName className, IBinder service) {
				try{
					// The cast works only for the in-process binder of BoardService2; if it
					// throws, the exception is swallowed and boardService stays null.
					BoardService2.BoardBinder binder = (BoardService2.BoardBinder) service;
					boardService = binder.getService();
				}catch (Exception e){e.getStackTrace();}
			}
			@Override
			public void onServiceDisconnected(ComponentName arg0){
				boardService = null;
			}
	};
	void bindBoard()
	{
		bindService(new Intent(ClipMigiService.this,BoardService2.class),serviceConnection,Context.BIND_AUTO_CREATE);
		bound = true;
	}
	void unbindBoard()
	{if(bound)
		{
			unbindService(serviceConnection);
			bound = false;
		}
	}


	/**
	 * menuOpen and moveMode record which confirmation dialog is showing; the back key and the
	 * outside-tap handler read them to decide whether to close a dialog or the whole overlay.
	 */
	boolean menuOpen=false;
	boolean moveMode=false;
	CloseDialogReceiver closeReceiver = null;
	/**
	 * The clip and memo databases are opened into these static handles and closed right after each
	 * statement; the dbHelper field holds the memo helper, while the delete paths use a local clip
	 * helper of the same name.
	 */
	static SQLiteDatabase insertDatabase; MemoDbHelper dbHelper=null; static SQLiteDatabase queryDatabase;
	private SharedPreferences prefs=null;
	
	/**
	 * The service is only started, never bound by clients, so no binder is returned.
	 */
	@Override
	public IBinder onBind(Intent arg0)
	{
		return null;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		// A rotation tears this instance down and starts a fresh one: unbind on a worker thread,
		// stop, then restart with the marker flag.
		new Thread(new Runnable(){public void run(){
			try{
				if(bound){unbindBoard();}					
			}
			catch(Exception e){e.getStackTrace();}
			
		}}).start();

		try{
			stopSelf();
		}catch (Exception e){e.getStackTrace();}
		new Thread(new Runnable(){public void run(){
			try{
				Intent clipmigiIntent = new Intent(getApplicationContext(), ClipMigiService.class);
				// onStartCommand compares the flags with 1111 to tell this restart from a normal
				// start and skip the entry animation.
				clipmigiIntent.setFlags(1111);
				startService(clipmigiIntent);
				
			}
			catch(Exception e){e.getStackTrace();}
		}}).start();
		
		super.onConfigurationChanged(newConfig);
	}


	
	@Override
	public void onCreate()
	{
		super.onCreate();
	}


	@Override
	public void onDestroy()
	{
		super.onDestroy();
		try{
			// The receiver was registered on the application context, so it is unregistered there.
			getApplicationContext().unregisterReceiver(closeReceiver);
		}catch (Exception e){e.getStackTrace();}
		try{
			// Removes the overlay window added in onStartCommand; if it was never added, the
			// exception is swallowed.
			windowManager.removeView(rootView);
		}catch (Exception e){e.getStackTrace();}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{new Thread(new Runnable(){public void run(){
		try{
			if(!bound){bindBoard();}
		}catch(Exception e){e.getStackTrace();}
		}
	}).start();
		
		try{
			prefs = getSharedPreferences("swipe", Context.MODE_MULTI_PROCESS);
			// inflater is null only until the first start of this instance, so a repeated start
			// command does not add a second overlay window or a second receiver.
			if (inflater == null){
				try{inflater = LayoutInflater.from(this);
				}catch (Exception e){e.getStackTrace();}
				try{
					// A full-screen, translucent system-alert window; FLAG_NOT_TOUCH_MODAL lets
					// touches outside the window pass to windows behind it.
					layoutParams = new WindowManager.LayoutParams(
						WindowManager.LayoutParams.MATCH_PARENT,
						WindowManager.LayoutParams.MATCH_PARENT,
						WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
						WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
						| WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
						| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
						PixelFormat.TRANSLUCENT);
					layoutParams.gravity = Gravity.CENTER;
				}catch (Exception e){e.getStackTrace();}
				try{windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
				}catch (Exception e){e.getStackTrace();}
				try{
					// Both orientations inflate the same layout; only the portrait field differs.
					if(getResources().getConfiguration().orientation==android.content.res.Configuration.ORIENTATION_LANDSCAPE){//横向き
						portrait=false;
						try{rootView = inflater.inflate(R.layout.clipmigi_service, null);
						}catch (Exception e){e.getStackTrace();}
					}else{
						portrait=true;
						try{rootView = inflater.inflate(R.layout.clipmigi_service, null);
						}catch (Exception e){e.getStackTrace();}
					}//縦向き
				}catch (Exception e){e.getStackTrace();}
				// If inflating failed, rootView is null and addView throws; setupViews then fails
				// on its first lookup and its own catch skips all of it.
				try{windowManager.addView(rootView, layoutParams);
				}catch (Exception e){e.getStackTrace();}
				setupViews();
				// Without the marker the backdrop fades in over 100 ms and the button bar bounces
				// up over 500 ms; the 1 ms post runs them after the window has been added.
				if(intent.getFlags()!=1111)
				{
				new Handler().postDelayed(new Runnable()
					{public void run()
						{
							YoYo.with(Techniques.FadeIn)
								.duration(100)
								.playOn(zentaiLayout);
							YoYo.with(Techniques.BounceInUp)
								.duration(500)
								.playOn(kabuLayout);}},1);}
				// Closes the overlay when the system broadcasts that dialogs should close, as it
				// does when the home key is pressed.
				try{closeReceiver = new CloseDialogReceiver();
					IntentFilter filter = new IntentFilter();
					filter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
					getApplicationContext().registerReceiver(closeReceiver, filter);
				}catch (Exception e){e.getStackTrace();}
			}
		}catch (Exception e){e.getStackTrace();}
		
		// START_NOT_STICKY: if the process is killed, the overlay is not recreated.
		return Service.START_NOT_STICKY;
	}



	/**
	 * rootView, windowManager, layoutParams and inflater are built once in onStartCommand;
	 * onDestroy reuses rootView and windowManager to remove the window.
	 */
	View rootView=null;
	WindowManager windowManager=null;
	WindowManager.LayoutParams layoutParams=null;
	LayoutInflater inflater=null;
	boolean portrait=true;
	/**
	 * The five bar buttons sit in kabuLayout; zentaiLayout fades as a whole, dialogLayout holds
	 * the delete confirmation and moveDialogLayout the move confirmation.
	 */
	RelativeLayout button1Layout;
	RelativeLayout button2Layout;
	RelativeLayout button3Layout;
	RelativeLayout button4Layout;
	RelativeLayout button5Layout;
	LinearLayout zentaiLayout;
	LinearLayout dialogLayout;
	TextView dialogButton1;
	TextView dialogButton2;
	LinearLayout kabuLayout;
	
	LinearLayout moveDialogLayout;
	TextView moveDialogButton1;
	TextView moveDialogButton2;
	
	KeyHandler keyHandler;
	public void setupViews()
	{try{
			// A lookup that fails throws here, before any listener is attached, so every button is
			// left without a listener.
			zentaiLayout=(LinearLayout)rootView.findViewById(R.id.zentai);
			dialogLayout=(LinearLayout)rootView.findViewById(R.id.dialog);

			kabuLayout=(LinearLayout)rootView.findViewById(R.id.kabu);
			button1Layout=(RelativeLayout)rootView.findViewById(R.id.button1);
			button2Layout=(RelativeLayout)rootView.findViewById(R.id.button2);
			button3Layout=(RelativeLayout)rootView.findViewById(R.id.button3);
			button4Layout=(RelativeLayout)rootView.findViewById(R.id.button4);
			button5Layout=(RelativeLayout)rootView.findViewById(R.id.button5);
			dialogButton1=(TextView)rootView.findViewById(R.id.dialog_button1);
			dialogButton2=(TextView)rootView.findViewById(R.id.dialog_button2);
			
			moveDialogLayout=(LinearLayout)rootView.findViewById(R.id.dialog_move);
			moveDialogButton1=(TextView)rootView.findViewById(R.id.dialog_button1_move);
			moveDialogButton2=(TextView)rootView.findViewById(R.id.dialog_button2_move);
			
			// Both dialogs start hidden; showDialog and showMoveDialog make them visible.
			dialogLayout.setVisibility(View.GONE);
			moveDialogLayout.setVisibility(View.GONE);
			
			
			// Attaches the back-key listener and gives rootView focus, which it needs to receive
			// key events.
			keyHandler = new KeyHandler();
			keyHandler.setupKeyListener();
			

			// Cancel in the move dialog: the bar bounces back and the overlay stays open.
			moveDialogButton1.setOnClickListener(new View.OnClickListener()
			{@Override public void onClick(View v)
				{
					try{
					
						moveMode=false;
						hideMoveDialog();
						
						}
					catch (Exception e){e.getStackTrace();}	
				}}
			);		
			// Confirm in the move dialog: delete the selected text from the clip table, insert it
			// into the memo table with data2 set to 0, and notify BoardService2 of both changes.
			moveDialogButton2.setOnClickListener(new View.OnClickListener()
			{@Override public void onClick(View v)
				{
					try{
						moveMode=false;
						hideAllFadeAndStop();

						// 長押し選択中のデータを取り出す
						selectedData = prefs.getString("migi_select_str", null);
						
						//テキストから選択したデータを消す
						ClipDbHelper dbHelper = new ClipDbHelper(getApplicationContext());
						queryDatabase = dbHelper.getWritableDatabase();
						// Single quotes are doubled for the SQL literal, so it's becomes it''s;
						// every row whose data equals the text is deleted, not just one.
						String sql = "delete from mytable where(data='" + selectedData.replaceAll("'","''") + "');";

						queryDatabase.execSQL(sql);
						queryDatabase.close();
						try{Toast.makeText(getApplicationContext(), getString(R.string.te9911), Toast.LENGTH_SHORT).show();}catch (Exception e){e.getStackTrace();}
						
						
						try{boardService.removeSelectedClip();
						}catch (Exception e){e.getStackTrace();}
						
						}
					catch (Exception e){e.getStackTrace();}
					
					
					//選択したデータをメモのデータベースに追加する
					try{
						// This dbHelper is the MemoDbHelper field, not the local ClipDbHelper of
						// the block above; this try is separate, so the insert is still attempted
						// if the delete step threw.
						dbHelper = new MemoDbHelper(getApplicationContext());
									
						insertDatabase = dbHelper.getWritableDatabase();
						ContentValues values = new ContentValues();
						values.put("data", selectedData);
						values.put("data2", 0);
						insertDatabase.insert("mytable", null, values);
						insertDatabase.close();	
						
						
						try{boardService.reloadMemoList();
						}catch (Exception e){e.getStackTrace();}
						
						try{boardService.refreshClipSelection();
						}catch (Exception e){e.getStackTrace();}
					}catch (Exception e){e.getStackTrace();}

					
			}}
		);
		// Opens the move dialog and slides the bar away.
		button5Layout.setOnClickListener(new View.OnClickListener()
		{@Override public void onClick(View v)
			{
				try{
					moveMode=true;
					showMoveDialog();
				}
				catch (Exception e){e.getStackTrace();}	
			}}
		);		
			dialogButton1.setOnClickListener(new View.OnClickListener()
				{@Override public void onClick(View v)
					{
						try{
						
							menuOpen=false;
							hideDialog();
						
							}
						catch (Exception e){e.getStackTrace();}	
					}}
				);		
			// Confirm in the delete dialog: the same delete and BoardService2 call as the move
			// path, without the memo insert.
			dialogButton2.setOnClickListener(new View.OnClickListener()
			{@Override public void onClick(View v)
				{
					try{
						menuOpen=false;
						hideAllFadeAndStop();

						// 長押し選択中のデータを取り出す
						selectedData = prefs.getString("migi_select_str", null);
						
						//テキストから選択したデータを消す
						ClipDbHelper dbHelper = new ClipDbHelper(getApplicationContext());
						queryDatabase = dbHelper.getWritableDatabase();
						String sql = "delete from mytable where(data='" + selectedData.replaceAll("'","''") + "');";
						queryDatabase.execSQL(sql);
						queryDatabase.close();
						try{Toast.makeText(getApplicationContext(), getString(R.string.te69), Toast.LENGTH_SHORT).show();}catch (Exception e){e.getStackTrace();}
	
						
						try{boardService.removeSelectedClip();
						}catch (Exception e){e.getStackTrace();}
						
						}
					catch (Exception e){e.getStackTrace();}
				
			}}
		);
			// Opens the delete confirmation dialog and slides the bar away.
			button1Layout.setOnClickListener(new View.OnClickListener()
				{@Override public void onClick(View v)
					{
						try{
						
							menuOpen=true;
							showDialog();

							}
						catch (Exception e){e.getStackTrace();}	
					}}
				);		
				
			// Starts ClipHensyuuService from a worker thread, hides the buttons of BoardService2
			// and closes this overlay.
			button2Layout.setOnClickListener(new View.OnClickListener()
				{@Override public void onClick(View v)
					{
						try{
							new Thread(new Runnable(){public void run(){
								try{
									startService(new Intent(getApplicationContext(), ClipHensyuuService.class));
									
								}
								catch(Exception e){e.getStackTrace();}
								}
							}).start();
							try { boardService.hideButtons(); } catch (Exception e) { e.getStackTrace(); }
							hideAllAndStop();
						
						}
						catch (Exception e){e.getStackTrace();}	
					}}
				);

			button3Layout.setOnClickListener(new View.OnClickListener()
				{@Override public void onClick(View v)
					{
						try{
							// Reads and flips the favourite flag of the selected clip on a worker
							// thread; the join below blocks this click on the UI thread until that
							// work is done.
							Thread favThread = new Thread(new Runnable(){public void run(){
								
								//選択されたデータのお気に入りを取り出す
								selectedData = prefs.getString("migi_select_str", null);
								String selectedTime=null;
								ClipDbHelper dbHelper = new ClipDbHelper(getApplicationContext());
								queryDatabase = dbHelper.getReadableDatabase();
								// Rows come newest first (_id DESC), so the loop stops at the
								// newest row whose data equals the selection.
								Cursor cursor = queryDatabase.query("mytable", new String[] {"_id","data","data2","data3"}, null, null, null, null, "_id DESC");
								// If no row matches, selectedTime stays null and dataFlag keeps
								// its value from an earlier tap, initially 0.
								if (cursor.moveToFirst()) 
								{
									for(int i=0;i < cursor.getCount();i++)
									{
										String sql_data=cursor.getString(cursor.getColumnIndex("data"));
										try{
											if(sql_data.equals(selectedData))
											{
												selectedTime=cursor.getString(cursor.getColumnIndex("data2"));
												// dataFlag is a field written on this worker thread
												// and read by the toasts below once it has ended.
												dataFlag=Integer.parseInt(cursor.getString(cursor.getColumnIndex("data3")));
												break;
											}
										}catch (Exception e){e.getStackTrace();}
										cursor.moveToNext();	
									}
								}
								cursor.close();
								queryDatabase.close();
								
								//お気に入りの変更＞＞＞お気に入りに追加する
								queryDatabase = dbHelper.getWritableDatabase();
								// Flag 0 becomes 1 and 1 becomes 0, with data and data2 written
								// back unchanged; for example, a row stored with data3 '0' is
								// rewritten with '1' and the te70 toast follows. Every row with
								// the same text gets the new flag, and any other flag value leaves
								// the rows untouched.
								String sql_favorite="";
								if(dataFlag==0){
									sql_favorite = "update mytable set data='" + selectedData.replaceAll("'","''") + "',data2='" + String.valueOf(selectedTime).replaceAll("'","''")  + "',data3='1' where(data='" + selectedData.replaceAll("'","''") + "');";
									queryDatabase.execSQL(sql_favorite);
									queryDatabase.close();
								}
								//お気に入りの変更＞＞＞削除する
								if(dataFlag==1)
								{
									sql_favorite = "update mytable set data='" + selectedData.replaceAll("'","''") + "',data2='" + String.valueOf(selectedTime).replaceAll("'","''")  + "',data3='0' where(data='" + selectedData.replaceAll("'","''") + "');";
									queryDatabase.execSQL(sql_favorite);
									queryDatabase.close();
								}

							}
								}); favThread.start(); favThread.join();
								
							
							// The toasts run once the thread has read this row's dataFlag.
							if(dataFlag==0){try{Toast.makeText(getApplicationContext(), getString(R.string.te70), Toast.LENGTH_SHORT).show();}catch (Exception e){e.getStackTrace();}}
							if(dataFlag==1){try{Toast.makeText(getApplicationContext(), getString(R.string.te71), Toast.LENGTH_SHORT).show();}catch (Exception e){e.getStackTrace();}}
							
							
							try{
								boardService.toggleClipFlag();
							}catch (Exception e){e.getStackTrace();}
							
							hideAllAndStop();
							
						}
						catch (Exception e){e.getStackTrace();}	
					}}
				);


			button4Layout.setOnClickListener(new View.OnClickListener()
				{@Override public void onClick(View v)
					{
						try{
							// Starting an activity from a service context needs
							// FLAG_ACTIVITY_NEW_TASK.
							Intent intent2 = new Intent(getApplicationContext(),ShareActivity.class);
							intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(intent2);
							
							try{
								boardService.close();
							}catch (Exception e){e.getStackTrace();}
							
							hideAllAndStop();
						}
						catch (Exception e){e.getStackTrace();}	
					}}
				);
			
				// A release on the root view itself, outside the buttons, closes the delete dialog
				// if it is open and otherwise the whole overlay; returning false leaves the event
				// unconsumed.
				rootView.setOnTouchListener(new View.OnTouchListener(){
						public boolean onTouch(View v, MotionEvent e)
						{
							if(e.getAction()==MotionEvent.ACTION_UP)
							{
								if(!menuOpen)
								{hideAllAndStop();}
								else
								{
									menuOpen=false;
									hideDialog();
								}
							}
							return false;
						}
					});

		}catch (Exception e){e.getStackTrace();}}
	/**
	 * Fades the backdrop and dialog, slides the bar down, unbinds, and stops after 250 ms so the
	 * longest animation can finish before onDestroy removes the window.
	 */
	public void hideAllAndStop()
	{
		YoYo.with(Techniques.FadeOut)
			.duration(100)
			.playOn(zentaiLayout);
		YoYo.with(Techniques.FadeOut)
			.duration(100)
			.playOn(dialogLayout);
		YoYo.with(Techniques.SlideOutDown)
			.duration(250)
			.playOn(kabuLayout);
		new Thread(new Runnable(){public void run(){
			try{
				if(bound){unbindBoard();}					
			}
			catch(Exception e){e.getStackTrace();}
			
		}}).start();
		new Handler().postDelayed(new Runnable(){public void run(){
			try{
				stopSelf();
			}
			catch(Exception e){e.getStackTrace();}
			}},250);
		
	}
	/**
	 * Like hideAllAndStop without the bar slide; the stop comes after 100 ms, the length of the
	 * fades. The two confirm buttons use it.
	 */
	public void hideAllFadeAndStop()
	{
		YoYo.with(Techniques.FadeOut)
			.duration(100)
			.playOn(zentaiLayout);
		YoYo.with(Techniques.FadeOut)
			.duration(100)
			.playOn(dialogLayout);
		new Thread(new Runnable(){public void run(){
			try{
				if(bound){unbindBoard();}					
			}
			catch(Exception e){e.getStackTrace();}
			
		}}).start();
		new Handler().postDelayed(new Runnable(){public void run(){
			try{
				stopSelf();
			}
			catch(Exception e){e.getStackTrace();}
			}},100);
		
	}
	
	/**
	 * After 100 ms the move dialog is made visible and fades in while the bar slides down over 250
	 * ms.
	 */
	public void showMoveDialog()
	{
		new Handler().postDelayed(new Runnable(){public void run(){
			moveDialogLayout.setVisibility(View.VISIBLE);
			 YoYo.with(Techniques.FadeIn)
				.duration(100)
				.playOn(moveDialogLayout);
			YoYo.with(Techniques.SlideOutDown)
				.duration(250)
				.playOn(kabuLayout);
			
		}},100);

	}
	/**
	 * The dialog is set GONE after 100 ms, when its fade-out ends, while the bar bounces back over
	 * 500 ms.
	 */
	public void hideMoveDialog()
	{
		 YoYo.with(Techniques.FadeOut)
			.duration(100)
			.playOn(moveDialogLayout);
		YoYo.with(Techniques.BounceInUp)
			.duration(500)
			.playOn(kabuLayout);
		new Handler().postDelayed(new Runnable(){public void run(){
			moveDialogLayout.setVisibility(View.GONE);
			
		}},100);
	}
	/**
	 * Same timing as showMoveDialog, applied to the delete dialog.
	 */
	public void showDialog()
	{
		new Handler().postDelayed(new Runnable(){public void run(){
			dialogLayout.setVisibility(View.VISIBLE);
			 YoYo.with(Techniques.FadeIn)
				.duration(100)
				.playOn(dialogLayout);
			YoYo.with(Techniques.SlideOutDown)
				.duration(250)
				.playOn(kabuLayout);
			
		}},100);

	}
	/**
	 * Same timing as hideMoveDialog, applied to the delete dialog.
	 */
	public void hideDialog()
	{
		 YoYo.with(Techniques.FadeOut)
			.duration(100)
			.playOn(dialogLayout);
		YoYo.with(Techniques.BounceInUp)
			.duration(500)
			.playOn(kabuLayout);
		new Handler().postDelayed(new Runnable(){public void run(){
			dialogLayout.setVisibility(View.GONE);
			
		}},100);
	}


	


	/**
	 * Used only through setupKeyListener; the listener it attaches reads and changes the outer
	 * service's fields.
	 */
	private final class KeyHandler extends Activity
	{public void setupKeyListener()
		{rootView.setOnKeyListener(new View.OnKeyListener()
			{public boolean onKey(View v, int keyCode, KeyEvent event)
				{
					// Back steps out one level at a time: open dialog, then move dialog, then the
					// whole overlay.
					if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN)
					{
						if(!menuOpen)
						{
							if(!moveMode)
							{
								hideAllAndStop();
							}
							else{
								moveMode=false;
								hideMoveDialog();
							}
						}
						else{
							menuOpen=false;
							hideDialog();
						}
					}
					return false;
				}
			}
			);
			// Without focus in touch mode the root view would not receive key events, so the back
			// key would never reach this listener.
			rootView.setFocusableInTouchMode(true);
			rootView.requestFocus();
		}
	}

	/**
	 * dataFlag holds the favourite flag last read by the button3 worker; selectedData holds the
	 * clip text last read from preferences by any handler.
	 */
	int dataFlag=0;
	String selectedData=null;
	/**
	 * Registered on the application context in onStartCommand and unregistered in onDestroy; any
	 * received broadcast closes the overlay.
	 */
	public class CloseDialogReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent){
			try{
					hideAllAndStop();
			}catch (Exception e){e.getStackTrace();}
		}
	}
}
