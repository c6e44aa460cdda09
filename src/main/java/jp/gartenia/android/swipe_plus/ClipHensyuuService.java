/*
 * Shows a floating overlay panel, added through WindowManager, where the user edits a clip text
 * read from shared preferences; saving writes the edited text back into the clip rows of "mytable"
 * and asks a bound BoardService2 to refresh. onStartCommand opens the database helper and prefs,
 * binds to BoardService2, then sizes, inflates and adds the overlay once before setupViews wires
 * the edit area and three tab buttons. Every tab ends in closePanel, which animates the panel out,
 * tells the board service to show its buttons, unbinds, and stops the service 400 ms later;
 * onDestroy then removes the overlay view. Nearly every step sits in its own try/catch that
 * swallows the exception, so a failed step lets the following steps still run.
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
import android.graphics.Point;
import android.os.Binder;
import android.os.Handler;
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

public class ClipHensyuuService extends Service {

    /**
     * Stays null until onServiceConnected delivers the binder, and goes back to null on
     * disconnect, so every call through it is wrapped in try/catch.
     */
    private BoardService2 boardService;
    /**
     * Set on the first closePanel call and never cleared, so repeated taps or a second tab run the
     * close sequence only once per service instance.
     */
    boolean closing = false;
    /**
     * Marks that a bind was requested, not that the connection completed; unbindBoardService and
     * onDestroy read it to decide whether to unbind.
     */
    private boolean bound = false;
    RelativeLayout zentaiLayout;
    RelativeLayout tab1Layout;
    RelativeLayout tab2Layout;
    RelativeLayout tab3Layout;
    /**
     * Original clip text from the "migi_select_str" pref; it is shown for editing and later used
     * as the WHERE key when the row is rewritten.
     */
    String selectedText = null;
    View rootView = null;
    WindowManager windowManager = null;
    WindowManager.LayoutParams layoutParams = null;
    LayoutInflater inflater = null;
    Point screenSize = null;
    private SharedPreferences prefs = null;
    boolean portrait = true;
    LinearLayout container = null;
    Context context;
    EditText editText;
    RelativeLayout editZentaiLayout;
    ClipDbHelper dbHelper;
    /**
     * One shared handle that the save path reassigns and closes for each read or write step in
     * turn.
     */
    static SQLiteDatabase database;
    /**
     * Reset at the start of every save tap; set when any stored clip equals the edited text.
     */
    boolean duplicateFound;

    /**
     * Receives the BoardService2 instance once the bind succeeds; if the binder is not a
     * BoardBinder the cast throws and boardService stays null.
     */
    private ServiceConnection boardConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            try {
                BoardService2.BoardBinder binder = (BoardService2.BoardBinder) service;
                boardService = binder.getService();
            } catch (Exception e) {
                e.getStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            boardService = null;
        }
    };

    /**
     * BIND_AUTO_CREATE starts BoardService2 if it is not already running.
     */
    void bindBoardService() {
        Intent intent = new Intent(this, BoardService2.class);
        bindService(intent, boardConnection, Context.BIND_AUTO_CREATE);
        bound = true;
    }

    /**
     * The bound guard keeps unbindService from being called twice, since both closePanel and
     * onDestroy reach here.
     */
    void unbindBoardService() {
        if (bound) {
            unbindService(boardConnection);
            bound = false;
        }
    }

    /**
     * Needs rootView inflated and prefs set by onStartCommand first; if rootView is null the first
     * findViewById throws and the outer catch skips all of the wiring.
     */
    public void setupViews() {

        try {


            zentaiLayout = rootView.findViewById(R.id.zentai);
            tab1Layout = rootView.findViewById(R.id.tab1);
            tab2Layout = rootView.findViewById(R.id.tab2);
            tab3Layout = rootView.findViewById(R.id.tab3);
            editText = rootView.findViewById(R.id.editText1);
            editZentaiLayout = rootView.findViewById(R.id.edit_zentai);
            selectedText = prefs.getString("migi_select_str",null);
            editText.setText(selectedText);
            // Places the cursor after the last character so typing appends to the loaded text.
            editText.setSelection(editText.getText().length());

            // Asks for the soft keyboard 100 ms later instead of at once, giving the just-added
            // overlay time to settle before input is requested.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(editText, 0);
                    }catch (Exception e){
                        e.getStackTrace();
                    }
                }
            }, 100);

            // Tapping anywhere in the edit area brings the keyboard back if it was dismissed.
            editZentaiLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(editText, 0);
                    }catch (Exception e){
                        e.getStackTrace();
                    }
                }
            });
            // Tabs 1 and 2 behave the same: hide the keyboard and close without saving.
            tab1Layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    }catch (Exception e){
                        e.getStackTrace();
                    }
                    try {
                        closePanel();
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                }
            });
            tab2Layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    }catch (Exception e){
                        e.getStackTrace();
                    }
                    try {
                        closePanel();
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                }
            });
            // Tab 3 saves; an empty edit skips straight to hiding the keyboard and closing,
            // leaving the database untouched.
            tab3Layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        String hensyuugoStr = editText.getText().toString();
                        if (hensyuugoStr.length() > 0) {

                            String selectedTime = null;
                            int nohide = 0;
                            duplicateFound = false;
                            //複製チェック
                            database = dbHelper.getReadableDatabase();
                            // Reads every row, newest first, to check whether the edited text is
                            // already stored.
                            Cursor cursor = database.query("mytable", new String[]{"_id",
                                    "data",
                                    "data2",
                                    "data3",
                            }, null, null, null, null, "_id DESC");

                            if (cursor.moveToFirst()) {
                                // The loop does not break on a match, so every row is scanned and
                                // the toast appears once per matching row. If the user taps save
                                // without changing anything, the text equals its own row, counts
                                // as a duplicate, and nothing is written.
                                for (int i = 0; i < cursor.getCount(); i++) {

                                    String dupStr = cursor.getString(cursor.getColumnIndex("data"));
                                    if(dupStr.equals(hensyuugoStr)) {
                                        duplicateFound = true;
                                        try {
                                            Toast.makeText(getApplicationContext(), getString(R.string.te81), Toast.LENGTH_SHORT).show();
                                        }catch (Exception e){
                                            e.getStackTrace();
                                        }
                                    }

                                    cursor.moveToNext();
                                }
                            }
                            cursor.close();
                            database.close();

                            if(!duplicateFound) {

                                // Second pass looks for the row holding the original text, to
                                // carry over its data2 time and data3 flag into the rewrite.
                                database = dbHelper.getReadableDatabase();

                                //nohide情報を再取得する
                                cursor = database.query("mytable", new String[]{"_id",
                                        "data",
                                        "data2",
                                        "data3",
                                }, null, null, null, null, "_id DESC");

                                if (cursor.moveToFirst()) {
                                    for (int i = 0; i < cursor.getCount(); i++) {

                                        String selStr = cursor.getString(cursor.getColumnIndex("data"));
                                        try {
                                            // The first match wins because rows come newest first.
                                            // If data3 does not parse, the catch skips the break,
                                            // so selectedTime may already be set while nohide
                                            // stays 0 and the scan goes on.
                                            if (selStr.equals(selectedText)) {
                                                selectedTime = cursor.getString(cursor.getColumnIndex("data2"));
                                                nohide = Integer.parseInt(cursor.getString(cursor.getColumnIndex("data3")));
                                                break;
                                            }
                                        } catch (Exception e) {
                                            e.getStackTrace();
                                        }

                                        cursor.moveToNext();
                                    }
                                }
                                cursor.close();
                                database.close();

                                // Opens a writable handle for the update; each branch below closes
                                // it after executing.
                                database = dbHelper.getWritableDatabase();

                                String mode = "update";
                                String hensyuugoStrEnc;
                                String selectedTextEnc;
                                String selectedTimeEnc;

                                // Doubling single quotes escapes them inside the SQL string
                                // literals, so "it's" is written as 'it''s' and the statement
                                // stays well formed.
                                selectedTextEnc = selectedText.replaceAll("'", "''");
                                hensyuugoStrEnc = hensyuugoStr.replaceAll("'", "''");
                                // When no row matched the selected text, selectedTime is still
                                // null here, and String.valueOf turns it into the four-letter text
                                // "null".
                                selectedTimeEnc = String.valueOf(selectedTime).replaceAll("'", "''");

                                //選択中がnohideでないなら
                                if (nohide == 0) {
                                    // Replaces the text of every row whose data equals the
                                    // original text, keeps its data2 time and writes data3 as '0';
                                    // only nohide values 0 and 1 lead to an update.
                                    String sql = mode + " mytable set data" + "='" + hensyuugoStrEnc + "'," + "data2" + "='" + selectedTimeEnc + "'," + "data3" + "='0' where(" + "data" + "='" + selectedTextEnc + "');";
                                    database.execSQL(sql);
                                    database.close();
                                }

                                //選択中がnohideなら
                                if (nohide == 1) {
                                    // Same update as above except data3 is written as '1',
                                    // preserving the row's flag.
                                    String sql = mode + " mytable set data" + "='" + hensyuugoStrEnc + "'," + "data2" + "='" + selectedTimeEnc + "'," + "data3" + "='1' where(" + "data" + "='" + selectedTextEnc + "');";
                                    database.execSQL(sql);
                                    database.close();
                                }

                                // The edited text is saved to prefs before updateEditedClip is
                                // called, so the board service can read it from there.
                                try {
                                    SharedPreferences.Editor editor = prefs.edit();
                                    editor.putString("hensyuugo_text", hensyuugoStr);
                                    editor.apply();
                                } catch (Exception e) {
                                    e.getStackTrace();
                                }

                                try {
                                    // Runs only on a non-duplicate save, after the database rows
                                    // and the prefs value are both written.
                                    boardService.updateEditedClip();
                                } catch (Exception e) {
                                    e.getStackTrace();
                                }
                            }
                        }

                        // Reached after a save, a duplicate or an empty edit alike, so the panel
                        // always closes unless an earlier step threw into the outer catch.
                        try {
                            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                        }catch (Exception e){
                            e.getStackTrace();
                        }
                        try {
                            closePanel();
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                    }catch (Exception e){
                        e.getStackTrace();
                    }
                }
            });
        } catch(Exception e) {
            e.getStackTrace();
        }
    }

    /**
     * Returned from onBind; LocalBinder declares no methods, so binding clients get no way to call
     * into this service.
     */
    private final IBinder binder = new LocalBinder();

    public class LocalBinder extends Binder {
    }

    /**
     * The zoom-out lasts 400 ms and stopSelf is delayed by the same 400 ms, so the animation can
     * finish before onDestroy removes the overlay view. The delayed step also clears the
     * "board_select_closing" pref.
     */
    public void closePanel() {
        if(!closing) {
            closing = true;
            YoYo.with(Techniques.ZoomOut)
                    .duration(400)
                    .playOn(zentaiLayout);
            // boardService is set asynchronously in onServiceConnected. It is null if the
            // connection never completed or has dropped; the catch lets the unbind and stop run.
            try {
                boardService.showButtons();
            } catch (Exception e) {
                e.getStackTrace();
            }
            try {
                unbindBoardService();
            } catch (Exception e) {
                e.getStackTrace();
            }
            new android.os.Handler().postDelayed(new Runnable() {
                public void run() {
                    try {
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean("board_select_closing", false);
                        editor.apply();
                        stopSelf();
                    }catch (Exception e){
                        e.getStackTrace();
                    }
                }
            }, 400);
        }
    }

    /**
     * Hands out the method-less LocalBinder.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Unbinds if closePanel did not already, then removes the overlay; a null rootView or a view
     * that was never added throws into the catch.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        try {
            if (bound) unbindBoardService();
        }catch (Exception e){
            e.getStackTrace();
        }

        try {
            windowManager.removeView(rootView);
        } catch (Exception e) {
            e.getStackTrace();
        }
    }

    /**
     * Left empty; it is reached because onUnbind returns true.
     */
    @Override
    public void onRebind(Intent intent) {

    }

    /**
     * Runs on every start: dbHelper, prefs and the board bind are redone each time, but the
     * overlay is built only while inflater is still null, so a second start reuses the panel
     * already on screen.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        dbHelper = new ClipDbHelper(getApplicationContext());
        // MODE_MULTI_PROCESS makes the prefs reread values that another process may have written.
        prefs = getSharedPreferences("swipe", Context.MODE_MULTI_PROCESS);
        context = this;

        try {
            bindBoardService();
        } catch (Exception e) {
            e.getStackTrace();
        }

        if (inflater == null) {
            try {
                inflater = LayoutInflater.from(this);
            } catch (Exception e) {
                e.getStackTrace();
            }
            try {
                windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                Display display = windowManager.getDefaultDisplay();
                screenSize = new Point();
                // screenSize holds the display size in pixels and drives both panel sizes below.
                display.getSize(screenSize);
            } catch (Exception e) {
                e.getStackTrace();
            }

            try {
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    portrait = false;

                    try {
                        // Integer division runs before multiplying, so Math.round has nothing left
                        // to round: a 1080-pixel-wide screen gives 1080/5 = 216, then 216*2 = 432
                        // pixels, a panel about two fifths wide spanning the full height.
                        layoutParams = new WindowManager.LayoutParams(
                                Math.round(screenSize.x / 5 * 2),
                                WindowManager.LayoutParams.MATCH_PARENT,
                                WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                                        | WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                                PixelFormat.TRANSLUCENT);
                        // Pins the landscape panel to the right edge, centered vertically.
                        layoutParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                    try {
                        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                    try {
                        rootView = inflater.inflate(R.layout.hensyuu, null);
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                } else {
                    portrait = true;

                    try {
                        // Portrait size on a 1080 by 1920 screen: 1080/8 = 135, times 5 = 675
                        // wide; 1920/5 = 384, times 3 = 1152 tall.
                        layoutParams = new WindowManager.LayoutParams(
                                Math.round(screenSize.x / 8 * 5),
                                Math.round(screenSize.y / 5 * 3),
                                WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                                        | WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                                PixelFormat.TRANSLUCENT);
                        // Pins the portrait panel to the top right corner.
                        layoutParams.gravity = Gravity.RIGHT | Gravity.TOP;
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                    try {
                        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                    try {
                        rootView = inflater.inflate(R.layout.hensyuu, null);
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                }
            } catch (Exception e) {
                e.getStackTrace();
            }
            try {
                // TYPE_SYSTEM_ALERT draws the panel above other apps, and FLAG_NOT_TOUCH_MODAL
                // lets touches outside it reach the windows behind.
                windowManager.addView(rootView, layoutParams);
            }catch (Exception e){
                e.getStackTrace();
            }
            // Runs even when addView failed, since that failure was swallowed.
            setupViews();
            try {
                SharedPreferences.Editor editor = prefs.edit();
                // Clears the "muki_kirikaetyuu2" pref once the panel has been built.
                editor.putBoolean("muki_kirikaetyuu2", false);
                editor.apply();
            } catch (Exception e) {
                e.getStackTrace();
            }
        }

        // START_NOT_STICKY means the system does not recreate the service if it is killed, so the
        // panel is not rebuilt without a fresh start.
        return START_NOT_STICKY;
    }

    /**
     * Returning true makes the system call onRebind, rather than onBind, when clients bind again
     * later.
     */
    @Override
    public boolean onUnbind(Intent intent) {

        return true;
    }
}
