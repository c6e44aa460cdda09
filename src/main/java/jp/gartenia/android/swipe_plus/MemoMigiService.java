/*
 * Shows a full-screen overlay panel of actions for one memo: delete behind a confirm dialog, edit,
 * flip a 0/1 flag, and share. The memo is picked by the text stored under "migi_select_str" in the
 * "swipe" preferences and matched against the data column of mytable. onStartCommand binds
 * BoardService2 on a background thread, builds and adds the overlay once, wires the listeners in
 * initViews and registers a close-dialogs receiver. Each action updates the database, notifies the
 * bound BoardService2 and closes the overlay, which unbinds and stops the service once the exit
 * animation ends, so onDestroy can remove the view and receiver.
 */
package jp.gartenia.android.swipe_plus;

import android.app.Activity;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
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

public class MemoMigiService extends Service {

    /**
     * Set only once the binding connects and cleared on disconnect, so every call on it sits in
     * its own try block and a null reference cannot abort the rest of a click handler.
     */
    private BoardService2 boardService;
    /**
     * Set as soon as bindService is requested, not when the connection arrives, so it only guards
     * unbind from running twice across closeOverlay, closeOverlayShort and onConfigurationChanged.
     */
    private boolean bound = false;

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            try {
                BoardService2.BoardBinder binder = (BoardService2.BoardBinder) service;
                boardService = binder.getService();
            } catch (Exception e) { e.getStackTrace(); }
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            boardService = null;
        }
    };

    /**
     * BIND_AUTO_CREATE creates BoardService2 if it is not already running, so the board is
     * available even when this service starts first.
     */
    void bindBoardService() {
        Intent intent = new Intent(this, BoardService2.class);
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        bound = true;
    }

    /**
     * Resetting the flag keeps a second close path from calling unbindService again after the
     * first has already unbound.
     */
    void unbindBoardService() {
        if (bound) {
            unbindService(serviceConnection);
            bound = false;
        }
    }

    /**
     * Shared by the touch listener, the back key handler and the dialog buttons to decide whether
     * a dismiss gesture hides the confirm dialog or closes the whole overlay.
     */
    boolean dialogShown = false;
    SystemDialogReceiver closeReceiver = null;
    private SharedPreferences prefs = null;
    View overlayView = null;
    WindowManager windowManager = null;
    WindowManager.LayoutParams layoutParams = null;
    LayoutInflater inflater = null;
    KeyHandler keyHandler;
    LinearLayout rootLayout;
    LinearLayout dialogLayout;
    LinearLayout panelLayout;
    RelativeLayout showDialogButton;
    RelativeLayout editButton;
    RelativeLayout toggleButton;
    RelativeLayout shareButton;
    TextView dialogCancelButton;
    TextView dialogDeleteButton;

    boolean isPortrait = true;

    /**
     * Started only, never bound, so binding clients get no interface.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Rather than relaying out the live overlay, this unbinds, stops itself and starts a fresh
     * instance whose intent carries flag value 1111. The restarted instance inflates the layout
     * for the new configuration, and onStartCommand reads that value to skip the fade and bounce
     * entry animation.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        new Thread(new Runnable() {
            public void run() {
                try { if (bound) unbindBoardService(); } catch (Exception e) { e.getStackTrace(); }
            }
        }).start();
        try {
            MemoMigiService.this.stopSelf();
        } catch (Exception e) { e.getStackTrace(); }

        try {
            Intent intent2 = new Intent(MemoMigiService.this.getApplicationContext(), MemoMigiService.class);
            intent2.setFlags(1111);
            startService(intent2);
        } catch (Exception e) { e.getStackTrace(); }

        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * The receiver and view are removed in separate try blocks, so if one fails (for example
     * closeReceiver is still null because no overlay was ever built) the other is still removed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // registered on the application context, so it must be unregistered there
            getApplicationContext().unregisterReceiver(closeReceiver);
        } catch(Exception e) { e.getStackTrace(); }
        try { windowManager.removeView(overlayView); } catch(Exception e) { e.getStackTrace(); }
    }

    /**
     * Must run after overlayView is inflated and added. The whole body shares one try block, so a
     * missing view id stops wiring every listener after it.
     */
    public void initViews() {
        try {
            rootLayout = (LinearLayout) overlayView.findViewById(R.id.zentai);
            dialogLayout = (LinearLayout) overlayView.findViewById(R.id.dialog);
            panelLayout = (LinearLayout) overlayView.findViewById(R.id.kabu);
            showDialogButton = (RelativeLayout) overlayView.findViewById(R.id.button1);
            editButton = (RelativeLayout) overlayView.findViewById(R.id.button2);
            toggleButton = (RelativeLayout) overlayView.findViewById(R.id.button3);
            shareButton = (RelativeLayout) overlayView.findViewById(R.id.button4);
            dialogCancelButton = (TextView) overlayView.findViewById(R.id.dialog_button1);
            dialogDeleteButton = (TextView) overlayView.findViewById(R.id.dialog_button2);
            // The confirm dialog starts hidden; showDialog makes it visible and hideDialog hides
            // it again.
            dialogLayout.setVisibility(View.GONE);
            keyHandler = new KeyHandler();
            keyHandler.attachKeyListener();

            dialogCancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        dialogShown = false;
                        hideDialog();
                    } catch (Exception e) { e.getStackTrace(); }
                }
            });

            // The fade-out starts before the delete. Every row whose data equals the selected text
            // is removed, so duplicates all go. Single quotes are doubled, so it's becomes it''s
            // inside the literal. If the preference is missing, replaceAll throws, nothing is
            // deleted, and the overlay still closes.
            dialogDeleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        dialogShown = false;
                        closeOverlayShort();

                        selectedData = prefs.getString("migi_select_str", null);

                        // The static field is reassigned on each click, and this handler closes
                        // its own connection after the statement.
                        MemoMigiService.database = new MemoDbHelper(MemoMigiService.this.getApplicationContext()).getWritableDatabase();
                        String str = "delete from mytable where(data='" + selectedData.replaceAll("'", "''") + "');";
                        MemoMigiService.database.execSQL(str);
                        MemoMigiService.database.close();

                        try {
                            Toast.makeText(MemoMigiService.this.getApplicationContext(), MemoMigiService.this.getString(R.string.te77), Toast.LENGTH_SHORT).show();
                        } catch(Exception e) { e.getStackTrace(); }

                        // Lets the board drop the memo from its own display after the row is gone.
                        try { boardService.removeSelectedMemo(); } catch(Exception e) { e.getStackTrace(); }
                    } catch (Exception e) { e.getStackTrace(); }
                }
            });

            showDialogButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        dialogShown = true;
                        showDialog();
                    } catch (Exception e) { e.getStackTrace(); }
                }
            });

            editButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // The edit service is started off the main thread, then the board buttons
                        // are hidden and the overlay closes.
                        new Thread(new Runnable() {
                            public void run() {
                                try { MemoMigiService.this.startService(new Intent(MemoMigiService.this.getApplicationContext(), MemoHensyuuService.class)); } catch (Exception e) { e.getStackTrace(); }
                            }
                        }).start();
                        try { boardService.hideButtons(); } catch (Exception e) { e.getStackTrace(); }
                        closeOverlay();
                    } catch (Exception e) { e.getStackTrace(); }
                }
            });

            toggleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // The text is read again at click time, so a value written by another
                        // process since the overlay opened is used.
                        selectedData = prefs.getString("migi_select_str", null);

                        // protectFlag stays 0 when no row matches or data2 does not parse as an
                        // integer, so such a memo is treated as not marked and gets data2 set to
                        // '1'.
                        int protectFlag = 0;
                        MemoDbHelper helper = new MemoDbHelper(MemoMigiService.this.getApplicationContext());
                        database = helper.getReadableDatabase();
                        // Rows are scanned newest first, so when several rows share the text, the
                        // highest _id whose data2 parses decides the flag. The update below still
                        // rewrites every matching row.
                        Cursor c = database.query("mytable", new String[]{"_id", "data", "data2"}, null, null, null, null, "_id DESC");
                        if (c.moveToFirst()) {
                            for (int i = 0; i < c.getCount(); i++) {
                                String cs_data = c.getString(c.getColumnIndex("data"));
                                try {
                                    if (cs_data.equals(selectedData)) {

                                        String cs_data2 = c.getString(c.getColumnIndex("data2"));
                                        // A null or non-numeric data2 throws here, the catch skips
                                        // the break, and the loop goes on, so an older matching
                                        // row can still set the flag.
                                        protectFlag = Integer.parseInt(cs_data2);
                                        break;
                                    }
                                } catch (Exception e) { e.getStackTrace(); }
                                c.moveToNext();
                            }
                        }
                        c.close();
                        database.close();

                        // A second, writable connection is opened from the same helper after the
                        // read connection is closed.
                        database = helper.getWritableDatabase();
                        String escapedData = selectedData.replaceAll("'", "''");

                        // 0 becomes '1' and 1 becomes '0'. Any other parsed value, such as 2,
                        // matches neither branch: no update and no toast, but the board is still
                        // notified and the overlay still closes.
                        if (protectFlag == 0) {
                            // Assigning data to itself leaves the text unchanged; only data2
                            // changes, on all rows with that text.
                            String str2 = "update mytable set data='" + escapedData + "',data2='1' where(data='" + escapedData + "');";
                            database.execSQL(str2);
                            database.close();
                        }
                        if (protectFlag == 1) {
                            String str2 = "update mytable set data='" + escapedData + "',data2='0' where(data='" + escapedData + "');";
                            database.execSQL(str2);
                            database.close();
                        }

                        if (protectFlag == 0) {
                            try {
                                Toast.makeText(MemoMigiService.this.getApplicationContext(), MemoMigiService.this.getString(R.string.te78), Toast.LENGTH_SHORT).show();
                            } catch(Exception e) { e.getStackTrace(); }
                        }
                        if (protectFlag == 1) {
                            try {
                                Toast.makeText(MemoMigiService.this.getApplicationContext(), MemoMigiService.this.getString(R.string.te79), Toast.LENGTH_SHORT).show();
                            } catch(Exception e) { e.getStackTrace(); }
                        }

                        try { boardService.toggleMemoFlag(); } catch(Exception e) { e.getStackTrace(); }

                        closeOverlay();
                    } catch (Exception e) { e.getStackTrace(); }
                }
            });

            // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a service context. The
            // board is then closed along with this overlay.
            shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        Intent intent = new Intent(MemoMigiService.this.getApplicationContext(), ShareActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        try { boardService.close(); } catch (Exception e) { e.getStackTrace(); }
                        closeOverlay();
                    } catch (Exception e) { e.getStackTrace(); }
                }
            });

            // On finger lift this mirrors the back key: it hides the dialog if one is showing,
            // otherwise it closes the overlay. Returning false leaves the event unconsumed.
            overlayView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        if (!dialogShown) {
                            MemoMigiService.this.closeOverlay();
                        } else {
                            dialogShown = false;
                            MemoMigiService.this.hideDialog();
                        }
                    }
                    return false;
                }
            });

        } catch (Exception e) { e.getStackTrace(); }
    }

    /**
     * The fades take 100 ms and the panel slide takes 250 ms. stopSelf is posted after 250 ms, so
     * the slide finishes before onDestroy removes the view.
     */
    public void closeOverlay() {
        YoYo.with(Techniques.FadeOut).duration(100).playOn(rootLayout);
        YoYo.with(Techniques.FadeOut).duration(100).playOn(dialogLayout);
        YoYo.with(Techniques.SlideOutDown).duration(250).playOn(panelLayout);
        new Thread(new Runnable() {
            public void run() {
                try { if (bound) unbindBoardService(); } catch (Exception e) { e.getStackTrace(); }
            }
        }).start();
        new Handler().postDelayed(new Runnable() {
            public void run() {
                try {
                    MemoMigiService.this.stopSelf();
                } catch (Exception e) { e.getStackTrace(); }
            }
        }, 250);
    }

    /**
     * Used by delete. There is no panel slide, so the service stops after 100 ms, matching the
     * fade.
     */
    public void closeOverlayShort() {
        YoYo.with(Techniques.FadeOut).duration(100).playOn(rootLayout);
        YoYo.with(Techniques.FadeOut).duration(100).playOn(dialogLayout);
        new Thread(new Runnable() {
            public void run() {
                try { if (bound) unbindBoardService(); } catch (Exception e) { e.getStackTrace(); }
            }
        }).start();
        new Handler().postDelayed(new Runnable() {
            public void run() {
                try {
                    MemoMigiService.this.stopSelf();
                } catch (Exception e) { e.getStackTrace(); }
            }
        }, 100);
    }

    /**
     * After 100 ms the dialog is made visible and faded in while the action panel slides away
     * beneath it.
     */
    public void showDialog() {
        new Handler().postDelayed(new Runnable() {
            public void run() {
                dialogLayout.setVisibility(View.VISIBLE);
                YoYo.with(Techniques.FadeIn).duration(100).playOn(dialogLayout);
                YoYo.with(Techniques.SlideOutDown).duration(250).playOn(panelLayout);
            }
        }, 100);
    }

    /**
     * The reverse of showDialog. The panel bounces back, and the dialog goes GONE only after its
     * 100 ms fade, so the fade stays visible.
     */
    public void hideDialog() {
        YoYo.with(Techniques.FadeOut).duration(100).playOn(dialogLayout);
        YoYo.with(Techniques.BounceInUp).duration(500).playOn(panelLayout);
        new Handler().postDelayed(new Runnable() {
            public void run() {
                dialogLayout.setVisibility(View.GONE);
            }
        }, 100);
    }

    /**
     * Each start rebinds if unbound and reloads preferences. The overlay is built only while
     * inflater is null, that is on the first start of this instance, so repeated starts do not add
     * a second view or receiver. START_NOT_STICKY keeps the system from recreating the service
     * after it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        new Thread(new Runnable() {
            public void run() {
                try { if (!bound) bindBoardService(); } catch (Exception e) { e.getStackTrace(); }
            }
        }).start();

        try {
            // MODE_MULTI_PROCESS reloads the file on each call, so values written by another
            // process are seen.
            prefs = this.getSharedPreferences("swipe", MODE_MULTI_PROCESS);
            if (inflater == null) {
                try { inflater = LayoutInflater.from(this); } catch (Exception e) { e.getStackTrace(); }

                try {
                    // A full-screen, translucent system-alert window, so the panel draws over
                    // other apps.
                    layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.TYPE_SYSTEM_ALERT, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, PixelFormat.TRANSLUCENT);
                    layoutParams.gravity = Gravity.CENTER;
                } catch (Exception e) { e.getStackTrace(); }
                try {
                    windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                } catch (Exception e) { e.getStackTrace(); }
                try {
                    if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        isPortrait = false;
                        try { overlayView = inflater.inflate(R.layout.memomigi_service, null); } catch (Exception e) { e.getStackTrace(); }
                    } else {
                        isPortrait = true;
                        try { overlayView = inflater.inflate(R.layout.memomigi_service, null); } catch (Exception e) { e.getStackTrace(); }
                    }
                } catch (Exception e) { e.getStackTrace(); }
                try { windowManager.addView(overlayView, layoutParams); } catch (Exception e) { e.getStackTrace(); }
                initViews();
                // Only a normal start animates in. The 1 ms post runs the animation after addView
                // and initViews have returned.
                if (intent.getFlags()!=1111) {
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            YoYo.with(Techniques.FadeIn).duration(100).playOn(rootLayout);
                            YoYo.with(Techniques.BounceInUp).duration(500).playOn(panelLayout);
                        }
                    }, 1);
                }
                // ACTION_CLOSE_SYSTEM_DIALOGS is broadcast when the user leaves via home or opens
                // system UI, and the receiver then closes the overlay.
                closeReceiver = new SystemDialogReceiver();
                IntentFilter filter = new IntentFilter();
                filter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
                this.getApplicationContext().registerReceiver(closeReceiver, filter);
            }
        } catch (Exception e) { e.getStackTrace(); }

        return START_NOT_STICKY;
    }

    /**
     * Refreshed from preferences on each delete or toggle click and not read elsewhere.
     */
    String selectedData = null;
    /**
     * Static, so it is shared by every instance; each handler opens and closes its own connection
     * through it.
     */
    static SQLiteDatabase database;

    public class SystemDialogReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                MemoMigiService.this.closeOverlay();
            } catch (Exception e) { e.getStackTrace(); }
        }
    }

    /**
     * Only attachKeyListener is used, to route the back key to the overlay.
     */
    private final class KeyHandler extends Activity {

        public void attachKeyListener() {
            MemoMigiService.this.overlayView.setOnKeyListener(new View.OnKeyListener() {

                @Override
                public boolean onKey(View view, int keyCode, KeyEvent event) {
                    // Acting on ACTION_DOWN only keeps the matching ACTION_UP from closing the
                    // overlay a second time.
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        if (event.getAction() == KeyEvent.ACTION_DOWN) {
                            if (!dialogShown) {
                                MemoMigiService.this.closeOverlay();
                            } else {
                                dialogShown = false;
                                MemoMigiService.this.hideDialog();
                            }
                        }
                    }
                    return false;
                }

            });
            // The overlay must be focusable in touch mode and hold focus, or key events never
            // reach its listener.
            MemoMigiService.this.overlayView.setFocusableInTouchMode(true);
            MemoMigiService.this.overlayView.requestFocus();
        }
    }
}
