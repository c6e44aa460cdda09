/*
 * Shows a full-screen overlay that asks the user to confirm deleting every non-favourite row from
 * the clip store (mode 0) or the memo store (mode 1). onStartCommand binds to BoardService2,
 * builds and adds the window once, reads the mode from the intent flags, wires the views in
 * initViews, and registers a receiver for system-dialog closes. Confirming deletes the rows, asks
 * the bound BoardService2 to refresh, shows a toast and closes. Closing fades the views, unbinds
 * and stops the service after 100 ms. onDestroy then unregisters the receiver and removes the
 * window. A configuration change restarts the service with the same mode.
 */
package jp.gartenia.android.swipe_plus;

import android.app.Activity;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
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
import android.widget.TextView;
import android.widget.Toast;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;

import java.util.ArrayList;

public class AllDeleteService extends Service {

    /**
     * Set as soon as a bind is requested, before boardService is filled, so that
     * unbindBoardService only unbinds after a bind call.
     */
    private boolean isBound = false;

    ClipDbHelper dbHelper;
    MemoDbHelper memoDbHelper;
    /**
     * Static, so these handles are shared by every instance. They are reopened and closed around
     * each query and delete.
     */
    static SQLiteDatabase dataDatabase;
    static SQLiteDatabase memoDatabase;

    LinearLayout fullLayout;
    LinearLayout dialogLayout;
    KeyListenerHost keyListener;

    TextView button1;
    TextView button2;
    TextView titleText;
    TextView messageText;

    /**
     * The connection fills boardService asynchronously, so boardService stays null until
     * onServiceConnected runs.
     */
    void bindBoardService() {
        Intent intent = new Intent(AllDeleteService.this, BoardService2.class);
        bindService(intent, boardConnection, Context.BIND_AUTO_CREATE);
        isBound = true;
    }

    void unbindBoardService() {
        if (isBound) {
            unbindService(boardConnection);
            isBound = false;
        }
    }

    private BoardService2 boardService;

    private ServiceConnection boardConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            try {
                // The cast needs BoardService2 to return its BoardBinder from onBind. A failing
                // cast is caught, and boardService stays null.
                BoardService2.BoardBinder binder = (BoardService2.BoardBinder) service;
                boardService = binder.getService();
            } catch (Exception e) {
                e.getStackTrace();
            }
        }

        public void onServiceDisconnected(ComponentName arg0) {
            boardService = null;
        }
    };

    /**
     * When true, a back press or a tap closes only the dialog and leaves the window open. When
     * false, they close the whole window.
     */
    boolean dialogShown = false;
    CloseDialogReceiver closeReceiver = null;

    private SharedPreferences prefs = null;
    View rootView = null;
    WindowManager windowManager = null;
    WindowManager.LayoutParams layoutParams = null;
    LayoutInflater inflater = null;

    boolean portrait = true;

    /**
     * 0 selects clip deletion and 1 selects memo deletion. It is set from the start intent's
     * flags.
     */
    int mode = 0;

    /**
     * An Activity subclass created only as a holder for attachKeyListener. It works on the outer
     * service's rootView and dialog state.
     */
    private final class KeyListenerHost extends Activity {
        public void attachKeyListener() {
             rootView.setOnKeyListener(
                    new View.OnKeyListener() {
                        @Override
                        public boolean onKey(View v, int keyCode, KeyEvent event) {
                            // Only the key-down of BACK acts, so one press is not handled twice.
                            // Returning false leaves the event unconsumed.
                            if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                                if (!dialogShown) {
                                    closeWindow();
                                 } else {
                                    dialogShown = false;
                                    hideDialog();
                                }
                            }
                            return false;
                        }
                    });

            // The root view must be focusable and focused to receive key events at all.
            rootView.setFocusableInTouchMode(true);
            rootView.requestFocus();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null makes the service start-only: clients cannot bind to it.
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        try {
            // The bind is retried on each start while not bound, which includes the restart done
            // by onConfigurationChanged.
            if (!isBound) bindBoardService();
        } catch (Exception e) {
            e.getStackTrace();
        }

        try {
            // 設定情報を取得
            prefs = getSharedPreferences("swipe", MODE_MULTI_PROCESS);

            // The window is built only while inflater is null, that is, on this instance's first
            // start. Later start requests to a live instance only rebind and reread the
            // preferences.
            if(inflater == null){

                try {
                    this.inflater = LayoutInflater.from(this);
                } catch (Exception e) {
                    e.getStackTrace();
                }

                try {
                     // A screen-sized system-alert window drawn over other apps, with a
                     // translucent pixel format so that the app underneath shows through
                     // transparent areas.
                     this.layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                            WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                            WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
                                    | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, PixelFormat.TRANSLUCENT);
                     layoutParams.gravity = Gravity.CENTER;
                } catch (Exception e) {
                    e.getStackTrace();
                }

                try {
                     windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
                } catch (Exception e) {
                    e.getStackTrace();
                }

                try{
                    // Both orientations inflate the same layout, so only the portrait field
                    // records the difference.
                    int orientation = getResources().getConfiguration().orientation;
                    // Both branches inflate the same layout, only portrait differs.
                    if(orientation == Configuration.ORIENTATION_LANDSCAPE){
                        portrait = false;

                        try {
                               rootView = inflater.inflate(R.layout.all_delete_service, null);
                         } catch (Exception e) {
                            e.getStackTrace();
                        }

                    }else{
                        portrait = true;

                        try {
                                 rootView = inflater.inflate(R.layout.all_delete_service, null);
                         } catch (Exception e) {
                            e.getStackTrace();
                        }
                    }
                }catch (Exception e){
                    e.getStackTrace();
                }
                try {
                    // Each step has its own try block. If an earlier step failed and left a field
                    // null, addView throws and the error is caught here, and the method goes on to
                    // initViews.
                    windowManager.addView(rootView, layoutParams);
                 } catch (Exception e) {
                    e.getStackTrace();
                }

                // Only flags exactly equal to 0 or 1 change the mode. Any other value keeps the
                // current mode, which starts at 0. For example, flags 1 selects the memo texts and
                // memo deletion.
                if (intent.getFlags() == 0) mode = 0;
                if (intent.getFlags() == 1) mode = 1;

                // initViews looks up its views inside rootView, so it has to run after the
                // inflate.
                initViews();

                YoYo.with(Techniques.FadeIn).duration(100).playOn(fullLayout);

                // ACTION_CLOSE_SYSTEM_DIALOGS is sent when the system closes transient windows,
                // for example on a Home press. The receiver closes this overlay at that point.
                closeReceiver = new CloseDialogReceiver();
                final IntentFilter filter = new IntentFilter();
                filter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
                // Registered on the application context, and unregistered there in onDestroy.
                this.getApplicationContext().registerReceiver(closeReceiver, filter);

            }

        } catch (Exception e) {
            e.getStackTrace();
        }

        // The service is not recreated after the process is killed, so a lost overlay does not
        // come back by itself.
        return START_NOT_STICKY;
    }

    /**
     * Rebuilds the overlay for the new configuration: it unbinds, stops itself, and starts the
     * service again with mode as the intent flags, so the new start shows the same mode's texts.
     */
    public void onConfigurationChanged(Configuration newConfig) {

        try {
            if (isBound) unbindBoardService();
         } catch (Exception e) {
            e.getStackTrace();
        }


        try {
            stopSelf();
        } catch (Exception e) {
            e.getStackTrace();
        }

        try {
            Intent intent2 = new Intent(getApplicationContext(), AllDeleteService.class);
            intent2.setFlags(mode);
            startService(intent2);
        } catch (Exception e) {
            e.getStackTrace();
        }

        super.onConfigurationChanged(newConfig);
    }


    /**
     * Looks up the views by id, sets the title and message texts for the current mode, and
     * attaches the key, button and touch listeners. If any step throws, the rest are skipped.
     */
    public void initViews() {

        try {

            fullLayout = (LinearLayout) rootView.findViewById(R.id.zentai);
            dialogLayout = (LinearLayout) rootView.findViewById(R.id.dialog);
            button1 = (TextView) rootView.findViewById(R.id.dialog_button1);
            button2 = (TextView) rootView.findViewById(R.id.dialog_button2);
            titleText = (TextView) rootView.findViewById(R.id.title_text);
            messageText = (TextView) rootView.findViewById(R.id.setsumei_text);

             if(mode == 0){
                titleText.setText(getString(R.string.te82));
                 messageText.setText(getString(R.string.te84));
            }
            if(mode == 1){
                 titleText.setText(getString(R.string.te83));
                 messageText.setText(getString(R.string.te85));
            }

            keyListener = new KeyListenerHost();
            keyListener.attachKeyListener();


             // button1 cancels: it hides the dialog and closes the window without touching either
             // database.
             button1.setOnClickListener(
                    new View.OnClickListener() {
                        public void onClick(View v) {
                            try {
                                dialogShown = false;
                                hideDialog();
                                closeWindow();
                            } catch (Exception e) {
                                e.getStackTrace();
                            }
                        }
                    });
            button2.setOnClickListener(
                    new View.OnClickListener() {
                        public void onClick(View v) {
                            try {
                                // Clip mode reads every row newest first and collects the data
                                // text of each row whose data3 flag is 0.
                                if (mode == 0) {
                                    dbHelper = new ClipDbHelper(getApplicationContext());
                                     dataDatabase = dbHelper.getReadableDatabase();
                                    ArrayList<String> menulist = new ArrayList<>();
                                    Cursor cursor = dataDatabase.query("mytable", new String[]{"_id", "data", "data2", "data3"}, null, null, null, null, "_id DESC");
                                    if (cursor.moveToFirst()) {
                                        for (int i = 0; i < cursor.getCount(); i++) {
                                            String text = cursor.getString(cursor.getColumnIndex("data"));
                                            int favo = cursor.getInt(cursor.getColumnIndex("data3"));
                                            if(favo == 0){
                                                menulist.add(text);
                                            }
                                            cursor.moveToNext();
                                        }
                                    }
                                    cursor.close();
                                    // The read handle is closed before any writes. Each delete
                                    // then opens and closes its own writable handle.
                                    dataDatabase.close();
                                    // Rows are deleted by text, and only those that are not
                                    // favourites.
                                    if (menulist.size() > 0) {

                                        // A delete matches by text and flag, so duplicates
                                        // collapse. For example, rows "a"(0), "b"(1), "a"(0) give
                                        // the list [a, a]. The first delete removes both "a" rows,
                                        // the second matches nothing, and "b" stays.
                                        for (int i = 0; i < menulist.size(); i++) {
                                            dataDatabase = dbHelper.getWritableDatabase();
                                            dataDatabase.execSQL("delete from mytable where(data=? and data3=0);", new Object[]{menulist.get(i)});
                                            dataDatabase.close();
                                        }
                                         // Asks the bound service to reload its clip list after
                                         // the rows are gone. This needs boardService to be
                                         // connected by now.
                                         boardService.reloadClipList();
                                    } else {
                                        // When no non-favourite clip exists, the primary clip is
                                        // replaced by an item with empty text under a
                                        // text/uri-list description labelled text_data, and the
                                        // board is asked to refresh its memo selection.
                                        try {
                                            ClipData.Item item = new ClipData.Item("");
                                            String[] clipDescription = { ClipDescription.MIMETYPE_TEXT_URILIST };
                                            ClipData cd = new ClipData(new ClipDescription("text_data", clipDescription), item);
                                            ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                                            cm.setPrimaryClip(cd);
                                        } catch (Exception e) {
                                            e.getStackTrace();
                                        }
                                        boardService.refreshMemoSelection();
                                    }
                                    try {
                                        // The toast shows whether or not anything was deleted.
                                        Toast.makeText(getApplicationContext(), getString(R.string.te69), Toast.LENGTH_SHORT).show();
                                    } catch (Exception e) {
                                        e.getStackTrace();
                                    }

                                }

                                if (mode == 1) {
                                    // Memo mode does the same collect-then-delete pass on the memo
                                    // store, where the favourite flag is data2. It has no
                                    // empty-case branch: the list reloads only when rows were
                                    // deleted.
                                    memoDbHelper = new MemoDbHelper(getApplicationContext());
                                    memoDatabase = memoDbHelper.getReadableDatabase();
                                    ArrayList<String> menulist = new ArrayList<>();
                                    Cursor cursor = memoDatabase.query("mytable", new String[]{"_id", "data", "data2"}, null, null, null, null, "_id DESC");
                                    if (cursor.moveToFirst()) {
                                        for (int i = 0; i < cursor.getCount(); i++) {
                                            String text = cursor.getString(cursor.getColumnIndex("data"));
                                            int favo = cursor.getInt(cursor.getColumnIndex("data2"));
                                            if(favo == 0){
                                                menulist.add(text);
                                            }
                                            cursor.moveToNext();
                                        }
                                    }
                                    cursor.close();
                                    memoDatabase.close();
                                    if (menulist.size() > 0) {

                                        for (int i = 0; i < menulist.size(); i++) {
                                            memoDatabase = memoDbHelper.getWritableDatabase();
                                            memoDatabase.execSQL("delete from mytable where(data=? and data2=0);", new Object[]{menulist.get(i)});
                                            memoDatabase.close();
                                        }

                                         boardService.reloadMemoList();
                                    }
                                    try {
                                        Toast.makeText(getApplicationContext(), getString(R.string.te77), Toast.LENGTH_SHORT).show();
                                    } catch (Exception e) {
                                        e.getStackTrace();
                                    }
                                }

                                // Both modes end by closing the window. An exception earlier in
                                // the handler skips this.
                                dialogShown = false;
                                closeWindow();

                            } catch (Exception e) {
                                e.getStackTrace();
                            }
                        }
                    });

            // A finger lifted anywhere on the overlay that is not taken by a child view closes the
            // window, or only the dialog when dialogShown is true. Returning false lets the event
            // continue.
            rootView.setOnTouchListener(
                    new View.OnTouchListener() {

                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            if (event.getAction() == MotionEvent.ACTION_UP) {
                                if (!dialogShown) {
                                    closeWindow();
                                } else {
                                    dialogShown = false;
                                    hideDialog();
                                }
                            }
                            return false;
                        }
                    });

        } catch (Exception e) {
             e.getStackTrace();
        }
    }

    /**
     * The fades take 100 ms and stopSelf is delayed by the same 100 ms, so the animation plays
     * before onDestroy removes the window.
     */
    public void closeWindow(){

        YoYo.with(Techniques.FadeOut).duration(100).playOn(fullLayout);
        YoYo.with(Techniques.FadeOut).duration(100).playOn(dialogLayout);

        try {
            if (isBound) unbindBoardService();
         } catch (Exception e) {
            e.getStackTrace();
        }

        // The Handler binds to the calling thread's looper. All shown callers run on the main
        // thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    stopSelf();
                } catch (Exception e) {
                    e.getStackTrace();
                }
                }
        }, 100);

    }

    /**
     * Fades only the dialog, then sets it GONE once the 100 ms fade ends, leaving fullLayout on
     * screen.
     */
    public void hideDialog(){

        YoYo.with(Techniques.FadeOut).duration(100).playOn(dialogLayout);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                dialogLayout.setVisibility(View.GONE);
            }
        }, 100);
    }

    /**
     * Any ACTION_CLOSE_SYSTEM_DIALOGS broadcast closes the whole window, even while only the
     * dialog is shown.
     */
    public class CloseDialogReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                closeWindow();
            } catch (Exception e) {
                e.getStackTrace();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        try {
            // The receiver was registered on the application context, so it has to be unregistered
            // there. If no registration happened, the exception is caught and the window is still
            // removed.
            getApplicationContext().unregisterReceiver(closeReceiver);
        } catch (Exception e) {
            e.getStackTrace();
        }

        try {
            // The view is removed here rather than in closeWindow, so every path that stops the
            // service also takes the overlay off the screen.
            windowManager.removeView(rootView);
         } catch (Exception e) {
             e.getStackTrace();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
