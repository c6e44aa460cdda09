/*
 * Shows the same kind of floating overlay panel, but edits an existing row of "mytable" instead of
 * adding one. setupViews preloads the text stored under "migi_select_str" in the "swipe"
 * preferences. tab3 rewrites every row whose data equals that text so it holds the new text, keeps
 * data2 at 0 or 1, stores the new text under "hensyuugo_text" and calls
 * BoardService2.updateEditedMemo. If the new text already matches any row, a toast is shown and
 * nothing is written. tab1 and tab2 close without saving. The lifecycle matches the add panel:
 * onStartCommand binds to the board on a thread, inflates R.layout.hensyuu and adds it as a
 * system-alert window, and dismiss animates, unbinds and stops the service, after which onDestroy
 * removes the window.
 */
package jp.gartenia.android.swipe_plus;

import android.app.Service;
import android.content.ComponentName;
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
import android.widget.Toast;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;

/**
 * Holds the overlay and edit state in instance fields; inflater staying non-null after the first
 * start prevents a second window from being added.
 */
public class MemoHensyuuService extends Service {

    /**
     * Null until the asynchronous bind completes; every board call is made inside a try/catch, so
     * an early tap still closes the panel.
     */
    private BoardService2 boardService;
    /**
     * True from the moment bindService is called, which lets dismiss and onDestroy unbind even
     * before the connection callback has arrived.
     */
    private boolean boardBound = false;

    private ServiceConnection boardConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            try {
                // A ClassCastException, for a binder that is not BoardService2's own, is swallowed
                // and boardService stays null.
                BoardService2.BoardBinder b = (BoardService2.BoardBinder) binder;
                boardService = b.getService();
            }catch (Exception e){e.getStackTrace();}
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Board calls made after a disconnect throw NullPointerException, which the callers
            // catch.
            boardService = null;
        }
    };

    void bindBoardService() {
        Intent intent = new Intent(MemoHensyuuService.this, BoardService2.class);
        bindService(intent, boardConnection, BIND_AUTO_CREATE);
        boardBound = true;
    }

    void unbindBoardService() {
        // Guarding on boardBound keeps unbindService from being called twice when dismiss and
        // onDestroy both run.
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
    android.graphics.Point screenSize = null;
    private SharedPreferences prefs = null;
    RelativeLayout rootLayout;
    boolean isPortrait = true;
    LinearLayout container = null;
    RelativeLayout tab1Layout,tab2Layout,tab3Layout;
    EditText editText;
    RelativeLayout editLayout;

    boolean duplicateFound;
    /**
     * Static and reopened around each query and update, so it never stays open between clicks.
     */
    static SQLiteDatabase database;
    MemoDbHelper dbHelper;
    Context context;
    /**
     * The text being edited; it is also used as the key that selects which rows the update
     * rewrites.
     */
    String originalText = null;

    /**
     * Precondition: rootView and prefs must already be set by onStartCommand; otherwise the first
     * access throws and the outer catch leaves the panel without listeners.
     */
    public void setupViews(){
        try {
            rootLayout = (RelativeLayout) rootView.findViewById(R.id.zentai);
            tab1Layout = (RelativeLayout) rootView.findViewById(R.id.tab1);
            tab2Layout = (RelativeLayout) rootView.findViewById(R.id.tab2);
            tab3Layout = (RelativeLayout) rootView.findViewById(R.id.tab3);
            editText = (EditText) rootView.findViewById(R.id.editText1);
            editLayout = (RelativeLayout) rootView.findViewById(R.id.edit_zentai);

            // If the key is missing this is null, and TextView.setText(null) shows an empty field.
            originalText = prefs.getString("migi_select_str",null);
            editText.setText(originalText);
            // Puts the cursor after the last character, so typing appends to the loaded text.
            editText.setSelection(editText.getText().length());

            //テキストにフォーカスをセットする
            new android.os.Handler().postDelayed(
                    new Runnable() {
                        // Runs 100 ms after setupViews on the main thread; addView was already
                        // called, so editText is in an attached window when the keyboard is
                        // requested.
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
                        // A tap on the edit area only re-requests the keyboard.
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
                        // tab1 cancels the edit: dismiss is called directly without hiding the
                        // keyboard first.
                        @Override
                        public void onClick(View view) {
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
                        // tab2 cancels the edit in the same way as tab1.
                        @Override
                        public void onClick(View view) {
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
                        // tab3 commits the edit and then always closes the panel.
                        @Override
                        public void onClick(View view) {
                            try{

                                String inputText = editText.getText().toString();

                                // Empty text skips all database work and the panel simply closes,
                                // leaving the original row unchanged.
                                if(inputText.length() > 0) {

                                    //テキストボックスの中身で元項目を書き換える

                                    //データベースの読み込み
                                    duplicateFound = false;
                                    // The duplicate scan also covers the row being edited:
                                    // submitting unchanged text "abc" matches that row, so the
                                    // toast is shown and no update is made.
                                    database = dbHelper.getReadableDatabase();
                                    Cursor cursor = database.query(
                                            "mytable", new String[]{"_id", "data", "data2"}, null, null, null, null, "_id DESC"
                                    );
                                    if (cursor.moveToFirst()) {
                                        for (int i = 0; i < cursor.getCount(); i++) {
                                            String data = cursor.getString(cursor.getColumnIndex("data"));
                                            if (data.equals(inputText)) {
                                                duplicateFound = true;

                                                try{
                                                    // The toast is shown once for each matching row,
                                                    // since the loop keeps scanning after a match.
                                                    Toast.makeText(getApplicationContext(), getString(R.string.te81), Toast.LENGTH_SHORT).show();
                                                }catch (Exception e){e.getStackTrace();}
                                            }
                                            cursor.moveToNext();
                                        }
                                    }
                                    cursor.close();
                                    database.close();

                                    if (!duplicateFound) {

                                        //等しいものを探して、そのアイテムのdata2の値を入手する
                                        //データベースの読み込み
                                        database = dbHelper.getReadableDatabase();
                                        // A second full scan, newest _id first, that looks only
                                        // for the original text in order to read its data2 flag.
                                        Cursor flagCursor = database.query(
                                                "mytable", new String[]{"_id", "data", "data2"}, null, null, null, null, "_id DESC"
                                        );
                                        // Stays 0 if no row matches originalText or if data2
                                        // cannot be parsed.
                                        int protectFlag = 0;
                                        if (flagCursor.moveToFirst()) {
                                            for (int i = 0; i < flagCursor.getCount(); i++) {
                                                String data = flagCursor.getString(flagCursor.getColumnIndex("data"));
                                                try {
                                                    // A null data value, or a non-numeric data2, throws
                                                    // inside this try; the catch lets the loop move on
                                                    // to the next row.
                                                    if (data.equals(originalText)) {
                                                        String protectFlagText = flagCursor.getString(flagCursor.getColumnIndex("data2"));
                                                        protectFlag = Integer.parseInt(protectFlagText);
                                                        // Stops at the first match, so with several rows
                                                        // holding the original text the flag comes from the
                                                        // one with the highest _id.
                                                        break;
                                                    }
                                                } catch (Exception e) {
                                                    e.getStackTrace();
                                                }
                                                flagCursor.moveToNext();
                                            }
                                        }
                                        flagCursor.close();
                                        database.close();


                                        //元項目を編集して書き換え
                                        database = dbHelper.getWritableDatabase();
                                        // Doubling single quotes makes the text a valid SQL string
                                        // literal: "it's" becomes it''s inside quotes. A null
                                        // originalText throws here, and the outer catch ends the
                                        // click without dismissing.
                                        String old = originalText.replaceAll("'", "''");
                                        String neww = inputText.replaceAll("'", "''");

                                        // Only flag values 0 and 1 lead to an update; the flag is
                                        // written back unchanged alongside the new text.
                                        if(protectFlag == 0){
                                            // Example: with old "it's" and new "tea" this runs
                                            // update mytable set data='tea',data2='0'
                                            // where(data='it''s'); every row whose data equals the
                                            // old text is rewritten.
                                            String sqlUpdate_item = "update mytable set data='" + neww + "',data2='" + 0 + "' where(data='" + old + "');";
                                            database.execSQL(sqlUpdate_item);
                                            database.close();
                                        }
                                        if(protectFlag == 1){
                                            String sqlUpdate_item = "update mytable set data='" + neww + "',data2='" + 1 + "' where(data='" + old + "');";
                                            database.execSQL(sqlUpdate_item);
                                            database.close();
                                        }

                                        //編集後のテキストを保存
                                        try{
                                            // The edited text is stored here before the board is
                                            // told, so updateEditedMemo can read it from the shared
                                            // preferences.
                                            SharedPreferences.Editor editor = prefs.edit();
                                            editor.putString("hensyuugo_text",inputText);
                                            editor.apply();
                                        }catch(Exception e){e.getStackTrace();}

                                        //更新して再度表示
                                        try {
                                            // If boardService is not yet connected this throws and
                                            // is caught: the table is already updated, but the
                                            // board is not told.
                                            boardService.updateEditedMemo();
                                        } catch (Exception e) {
                                            e.getStackTrace();
                                        }
                                    }
                                }

                                //終了
                                try{
                                    // Reached whether the text was saved, rejected as a duplicate
                                    // or empty.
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
     * Set on the first dismiss and never reset; later taps during the closing animation do
     * nothing.
     */
    boolean closing = false;

    /**
     * This plays a 400 ms zoom-out and calls stopSelf after the same 400 ms, so onDestroy removes
     * the window once the animation is done. If boardService is still null, the exception is
     * caught, so the service is still stopped here.
     */
    public void dismiss() {
        if(!closing) {
            closing = true;
            YoYo.with(Techniques.ZoomOut)
                    .duration(400)
                    .playOn(rootLayout);

            //ボードを再表示
            try {
                // Asks the board to show its buttons while this service is still bound.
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
            // The unbind runs on a separate thread, so whether it happens before or after the
            // delayed stop is not fixed.
            thread.start();

            //待って閉じる
            android.os.Handler handler = new android.os.Handler();
            // Waits the 400 ms of the zoom-out before stopping the service.
            handler.postDelayed(new Runnable() {
                public void run() {
                    try{
                        SharedPreferences.Editor editor = prefs.edit();
                        // Resets the shared "board_select_closing" flag before the service stops.
                        editor.putBoolean("board_select_closing", false);
                        editor.apply();

                        // Triggers onDestroy, which removes the overlay window.
                        stopSelf();
                    }catch(Exception e){e.getStackTrace();}
                }
            }, 400);
        }
    }

    /**
     * Binding returns an empty LocalBinder, which exposes no methods of this service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
    private final IBinder binder = new LocalBinder();
    public class LocalBinder extends Binder {

    }
    /**
     * Returning true makes the system call onRebind when a client binds again after all have
     * unbound.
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
                    // Skips the unbind if dismiss's thread has already done it.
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
            // If the window was never added, removeView throws and the exception is ignored.
            windowManager.removeView(rootView);
        } catch (Exception e) {
            e.getStackTrace();
        }
    }

    /**
     * Each start creates a new helper, reloads preferences and binds again; the window and
     * listeners are set up only on the first start.
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {

        //データベース準備
        dbHelper = new MemoDbHelper(getApplicationContext());
        // MODE_MULTI_PROCESS makes this instance re-read the "swipe" file, so "migi_select_str"
        // written by another process is visible.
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
        // The bind is started on a worker thread, so the connection usually arrives after
        // setupViews has already run.
        thread.start();

        // inflater is null only before the first setup, so this block runs at most once per
        // service instance.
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
                // Portrait sizing applies to every orientation other than landscape.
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
                        // In landscape the panel is two fifths of the screen wide, e.g. 2400 / 5 *
                        // 2 = 960 px, full height, at the right edge and vertically centred;
                        // touches outside it go to the windows behind.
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
                        // Inflated without a parent because the view is the root of the overlay
                        // window.
                        rootView = inflater.inflate(R.layout.hensyuu, null);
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
                        // In portrait the panel is 5/8 of the width and 3/5 of the height, e.g. on
                        // 720 x 1280: 720 / 8 * 5 = 450 px by 1280 / 5 * 3 = 768 px, placed in the
                        // top-right corner.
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
                        rootView = inflater.inflate(R.layout.hensyuu, null);
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                }
            } catch (Exception e) {
                e.getStackTrace();
            }
            //画面に表示
            try {
                // If rootView or layoutParams was not created above, the exception is caught and
                // the panel does not appear.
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
            // Clears the "muki_kirikaetyuu2" flag on a worker thread after the window is shown and
            // its listeners are set.
            thread.start();

        }
        // The service is not recreated after its process is killed unless a new start command
        // arrives.
        return START_NOT_STICKY;
    }
}
