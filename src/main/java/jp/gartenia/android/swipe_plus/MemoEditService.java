/*
 * Shows a floating text-entry panel as a system-alert overlay window and adds the typed text as a
 * new row of "mytable" unless a row with the same text already exists. onStartCommand creates the
 * database helper and preferences, binds to BoardService2 on a background thread, and on the first
 * start inflates R.layout.memo_edit at a size chosen by orientation, adds it to the window manager
 * and calls setupViews to wire the touch areas. tab3 saves the text and asks the board service to
 * reload and refresh, while tab1 and tab2 only hide the keyboard. All three exits go through
 * dismiss, which animates, re-shows the board buttons, unbinds and stops the service, and
 * onDestroy removes the overlay.
 */
package jp.gartenia.android.swipe_plus;

import android.app.Service;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.PixelFormat;
import android.os.Binder;
import android.os.IBinder;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;

/**
 * View state lives in instance fields across start commands; a non-null inflater marks that the
 * overlay window has already been added.
 */
public class MemoEditService extends Service {

    /**
     * Null until onServiceConnected runs, which happens asynchronously after bindService returns,
     * so every call on it is wrapped in try/catch and a tap before connection simply skips the
     * board update.
     */
    private BoardService2 boardService;
    /**
     * Set as soon as bindService is called, not when the connection arrives, so unbindBoardService
     * calls unbindService even if onServiceConnected has not run yet.
     */
    private boolean boardBound = false;

    private ServiceConnection boardConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            try {
                // The cast only succeeds when BoardService2 returns its own BoardBinder in this
                // process; a ClassCastException is caught and leaves boardService null.
                BoardService2.BoardBinder b = (BoardService2.BoardBinder) binder;
                boardService = b.getService();
            }catch (Exception e){e.getStackTrace();}
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Cleared so later calls on the board throw NullPointerException, which every caller
            // catches.
            boardService = null;
        }
    };

    void bindBoardService() {
        Intent intent = new Intent(MemoEditService.this, BoardService2.class);
        // BIND_AUTO_CREATE starts BoardService2 if it is not already running.
        bindService(intent, boardConnection, BIND_AUTO_CREATE);
        boardBound = true;
    }

    void unbindBoardService() {
        // The guard lets dismiss and onDestroy both call this while unbindService runs at most
        // once per bind.
        if (boardBound) {
            unbindService(boardConnection);
            boardBound = false;
        }
    }

    //表示関連
    View rootView = null;
    WindowManager windowManager = null;
    WindowManager.LayoutParams layoutParams = null;
    LayoutInflater inflater = null;
    /**
     * Display size in pixels from the default display, read once and used only to size the overlay
     * window.
     */
    android.graphics.Point screenSize = null;
    private SharedPreferences prefs = null;
    RelativeLayout rootLayout;
    boolean isPortrait = true;
    LinearLayout container = null;
    RelativeLayout tab1Layout,tab2Layout,tab3Layout;
    EditText editText;
    RelativeLayout editLayout;

    /**
     * Written by the tab3 scan and read right after it in the same click.
     */
    boolean duplicateFound;
    /**
     * Static, so the reference is shared by all instances; it is opened and closed again around
     * each query and insert.
     */
    static SQLiteDatabase database;
    MemoDbHelper dbHelper;
    Context context;

    /**
     * Precondition: rootView must already be inflated; if it is null the first findViewById
     * throws, the outer catch swallows it and no listeners are installed.
     */
    public void setupViews(){
        try {
            rootLayout = (RelativeLayout) rootView.findViewById(R.id.zentai);
            tab1Layout = (RelativeLayout) rootView.findViewById(R.id.tab1);
            tab2Layout = (RelativeLayout) rootView.findViewById(R.id.tab2);
            tab3Layout = (RelativeLayout) rootView.findViewById(R.id.tab3);
            editText = (EditText) rootView.findViewById(R.id.editText1);
            editLayout = (RelativeLayout) rootView.findViewById(R.id.edit_zentai);

            //テキストにフォーカスをセットする
            new android.os.Handler().postDelayed(
                    new Runnable() {
                        // Runs 100 ms later on the main thread, after addView has already been
                        // called, so the keyboard is requested for an EditText that belongs to an
                        // attached window.
                        public void run() {
                            try {
                                InputMethodManager mgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                                mgr.showSoftInput(editText, 0);
                            } catch (Exception e) {
                                e.getStackTrace();
                            }
                        }
                    },
                    100);

            //編集エリアがタッチされた
            editLayout.setOnClickListener(
                    new View.OnClickListener() {
                        // Touching the edit area only brings the keyboard back; it does not change
                        // the text.
                        @Override
                        public void onClick(View view) {

                            InputMethodManager mgr;
                            //キーボード表示
                            try {
                                mgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                                mgr.showSoftInput(editText, 0);
                            } catch (Exception e) {
                                e.getStackTrace();
                            }
                        }
                    }
            );

            //tab1がタッチされた
            tab1Layout.setOnClickListener(
                    new View.OnClickListener() {
                        // tab1 closes the panel without saving anything.
                        @Override
                        public void onClick(View view) {

                            InputMethodManager mgr;

                            //キーボード非表示
                            try {
                                mgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                                // The clicked view's token is the overlay window's token, so the
                                // keyboard opened for editText is the one hidden.
                                mgr.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                            } catch (Exception e) {
                                e.getStackTrace();
                            }

                            try{
                                dismiss();
                            } catch (Exception e) {
                                e.getStackTrace();
                            }
                        }
                    }
            );

            //tab2がタッチされた
            tab2Layout.setOnClickListener(
                    new View.OnClickListener() {
                        // tab2 behaves exactly like tab1: hide the keyboard, then close without
                        // saving.
                        @Override
                        public void onClick(View view) {

                            InputMethodManager mgr;

                            //キーボード非表示
                            try {
                                mgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                                mgr.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                            } catch (Exception e) {
                                e.getStackTrace();
                            }

                            try{
                                dismiss();
                            } catch (Exception e) {
                                e.getStackTrace();
                            }
                        }
                    }
            );

            //tab3がタッチされた
            tab3Layout.setOnClickListener(
                    new View.OnClickListener() {
                        // tab3 saves, then hides the keyboard and closes; an exception anywhere
                        // inside is caught by the outer try.
                        @Override
                        public void onClick(View view) {
                            try{

                                String inputText = editText.getText().toString();

                                // Empty text skips the database entirely but still falls through
                                // to hiding the keyboard and dismissing.
                                if(inputText.length() > 0) {

                                    //テキストボックスの中身をリストに登録する

                                    //データベースの読み込み
                                    duplicateFound = false;
                                    // Reads every row, newest _id first; the loop does not stop at
                                    // the first match, so duplicateFound only records whether any
                                    // row's data equals the text exactly (case-sensitive
                                    // String.equals).
                                    database = dbHelper.getReadableDatabase();
                                    Cursor cursor = database.query(
                                            "mytable", new String[]{"_id", "data", "data2"}, null, null, null, null, "_id DESC"
                                    );
                                    if (cursor.moveToFirst()) {
                                        for (int i = 0; i < cursor.getCount(); i++) {
                                            String data = cursor.getString(cursor.getColumnIndex("data"));
                                            if (data.equals(inputText)) {
                                                duplicateFound = true;
                                            }
                                            cursor.moveToNext();
                                        }
                                    }
                                    cursor.close();
                                    // Closed before reopening in writable mode for the insert.
                                    database.close();

                                    // Example: with a row "milk" present, typing "milk" sets
                                    // duplicateFound, nothing is inserted and no board reload
                                    // happens, but the panel still closes.
                                    if (!duplicateFound) {
                                        database = dbHelper.getWritableDatabase();
                                        ContentValues values = new ContentValues();
                                        values.put("data", inputText);
                                        // New rows always get data2 = 0; the editing service reads
                                        // this column as a flag and keeps a value of 1 when text
                                        // is changed.
                                        values.put("data2", 0);
                                        database.insert("mytable", null, values);
                                        database.close();

                                        //reload
                                        try{
                                            // Called after the insert and close, so the board
                                            // reads the table with the new row in it.
                                            boardService.reloadMemoList();
                                        }catch(Exception e){e.getStackTrace();}

                                        //更新して再度表示
                                        try {
                                            boardService.refreshClipSelection();
                                        } catch (Exception e) {
                                            e.getStackTrace();
                                        }
                                    }
                                }
                                //キーボード非表示
                                InputMethodManager mgr;
                                try {
                                    mgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                                    mgr.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                                } catch (Exception e) {
                                    e.getStackTrace();
                                }

                                //アクション終了,サービス終了
                                try{
                                    // Closing after the save means one tap on tab3 both stores the
                                    // text and ends the service.
                                    dismiss();
                                } catch (Exception e) {
                                    e.getStackTrace();
                                }
                            } catch (Exception e) {
                                e.getStackTrace();
                            }
                        }
                    }
            );
        } catch (Exception e) {
            e.getStackTrace();
        }

    }

    /**
     * Makes dismiss run once: taps arriving during the 400 ms closing animation are ignored.
     */
    boolean closing = false;

    /**
     * This plays a 400 ms zoom-out and stops the service after the same 400 ms, so the window is
     * removed in onDestroy only once the animation has finished. If boardService has not yet
     * connected, the exception is caught, so the unbind and stop still run.
     */
    public void dismiss() {
        if(!closing) {
            closing = true;
            YoYo.with(Techniques.ZoomOut)
                    .duration(400)
                    .playOn(rootLayout);

            //ボードを再表示
            try {
                // Runs on the UI thread before the unbind thread starts, so the board is asked to
                // show its buttons while still bound.
                boardService.showButtons();
            } catch (Exception e) {
                e.getStackTrace();
            }
            //ボードのバインドを解除
            Thread thread = new Thread(new Runnable() {
                public void run() {
                    try {
                        unbindBoardService();
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                }
            });
            // The unbind runs on its own thread, so it may finish before or after the delayed stop
            // below; onDestroy's boardBound check covers the case where it has not yet run.
            thread.start();

            //待って閉じる
            android.os.Handler handler = new android.os.Handler();
            // The 400 ms delay equals the animation duration, so the window is not removed while
            // the zoom-out is still playing.
            handler.postDelayed(new Runnable() {
                public void run() {
                    try{
                        SharedPreferences.Editor editor = prefs.edit();
                        // Resets the shared "board_select_closing" flag before stopping.
                        editor.putBoolean("board_select_closing", false);
                        editor.apply();

                        // stopSelf leads to onDestroy, which removes the overlay view.
                        stopSelf();
                    }catch(Exception e){e.getStackTrace();}
                }
            }, 400);
        }
    }

    /**
     * LocalBinder has no members, so a client that binds gets no handle to this service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
    private final IBinder binder = new LocalBinder();
    public class LocalBinder extends Binder {

    }
    /**
     * Returning true asks the system to call onRebind, rather than onBind, when clients bind
     * again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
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

        Thread thread = new Thread(new Runnable() {
            public void run() {
                try {
                    // dismiss may already have unbound on its own thread, in which case this does
                    // nothing.
                    if(boardBound){
                        unbindBoardService();
                    }
                } catch (Exception e) {
                    e.getStackTrace();
                }
            }
        });
        thread.start();

        //処理終了
        try {
            // removeView throws if rootView was never added, for example when addView failed, and
            // that exception is swallowed.
            windowManager.removeView(rootView);
        } catch (Exception e) {
            e.getStackTrace();
        }
    }

    /**
     * Every start command recreates the helper and preferences and binds to the board again, but
     * the window is built only on the first start.
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {

        //データベース準備
        dbHelper = new MemoDbHelper(getApplicationContext());
        // Opens the "swipe" preferences with MODE_MULTI_PROCESS, so flags written here are re-read
        // from disk by other processes using the same file.
        prefs = this.getSharedPreferences("swipe", MODE_MULTI_PROCESS);

        context = this;

        //ボードバインド
        Thread thread = new Thread(new Runnable() {
            public void run() {
                try {
                    bindBoardService();
                } catch (Exception e) {
                    e.getStackTrace();
                }
            }
        });
        // The bind runs on a new thread, so boardService is normally still null when setupViews
        // runs below.
        thread.start();

        // inflater is null only before the first successful setup, so a repeated start command
        // does not add a second window.
        if (inflater == null) {
            //インフレーターを取得
            try {
                inflater = LayoutInflater.from(this);
            } catch (Exception e) {
                e.getStackTrace();
            }

            //スクリーンを取得
            try {
                windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
                Display display = windowManager.getDefaultDisplay();
                screenSize = new android.graphics.Point();
                display.getSize(screenSize);
            } catch (Exception e) {
                e.getStackTrace();
            }

            //画面の向き
            try {
                Configuration config = getResources().getConfiguration();
                // Any orientation other than landscape, including undefined, takes the portrait
                // branch.
                if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    //横向き
                    isPortrait = false;

                    try {
                        //レイアウトを設定
                        layoutParams = new WindowManager.LayoutParams(
                                screenSize.x / 5 * 2,
                                WindowManager.LayoutParams.MATCH_PARENT,
                                WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                                PixelFormat.TRANSLUCENT
                        );
                        // Landscape width example: with a 1920 px wide screen, 1920 / 5 = 384,
                        // then * 2 = 768 px (integer division happens first); the panel is full
                        // height and sits at the right edge, vertically centred.
                        // FLAG_NOT_TOUCH_MODAL lets touches outside the panel reach the windows
                        // behind it.
                        layoutParams.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                    try {
                        //ウィンドウマネージャーを取得
                        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                    //画面のレイアウトを設定
                    try {
                        // Inflated with no parent because the view becomes the root of its own
                        // overlay window.
                        rootView = inflater.inflate(R.layout.memo_edit, null);
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                } else {
                    //縦向き
                    isPortrait = true;

                    try {
                        //レイアウトを設定
                        layoutParams = new WindowManager.LayoutParams(
                                screenSize.x / 8 * 5,
                                screenSize.y / 5 * 3,
                                WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                                PixelFormat.TRANSLUCENT
                        );
                        // Portrait example on a 1080 x 1920 screen: width 1080 / 8 * 5 = 675 px,
                        // height 1920 / 5 * 3 = 1152 px, placed in the top-right corner.
                        layoutParams.gravity = Gravity.TOP | Gravity.RIGHT;
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                    try {
                        //ウィンドウマネージャーを取得
                        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                    //画面のレイアウトを設定
                    try {
                        rootView = inflater.inflate(R.layout.memo_edit, null);
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                }
            } catch (Exception e) {
                e.getStackTrace();
            }
            //画面に表示
            try {
                // Needs both rootView and layoutParams; if either step above failed, the exception
                // is caught here and the panel is not shown.
                windowManager.addView(rootView, layoutParams);
            } catch (Exception e) {
                e.getStackTrace();
            }

            //セットアップ
            setupViews();

            //フラグを戻す
            thread = new Thread(new Runnable() {
                public void run() {
                    try {
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean("muki_kirikaetyuu2", false);
                        editor.apply();
                    }catch (Exception e){ e.getStackTrace();}
                }
            });
            // Clears the "muki_kirikaetyuu2" flag on a background thread once the window has been
            // added and wired.
            thread.start();

        }
        // START_NOT_STICKY: if the process is killed, the service is not restarted without a new
        // start command.
        return START_NOT_STICKY;
    }
}
