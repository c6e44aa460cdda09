/*
 * Runs a long-lived service that places up to six touch zones as system windows along the bottom
 * corners and side edges of the screen, and calls launchSwipeService when a drag from one of them
 * travels far enough. The "swipe_time" preference decides when the zones are shown: mode 1 polls
 * the foreground activity every second and shows them only over the home screen, and mode 2
 * follows the ServiceCallbacks calls. In every mode a second one-second poll hides the zones while
 * ImeProcessFilter reports an input method. The same service watches the clipboard, stores each
 * new text in a capped history table through ClipTask, and forwards the changes to a bound
 * BoardService2 on the main thread. It also holds the foreground notification, swapping a minimal
 * notice under id 999 with clip, capture and screenshot notices under id 333. prefs is opened in
 * onCreate and the database helpers are made in onStartCommand, which registers the clipboard
 * listener only after both exist.
 */
package jp.gartenia.android.swipe_plus;

import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class LayerService2 extends Service implements ServiceCallbacks {

    /**
     * One handle reused for both stores. ClipTask reassigns it on a background thread, and each
     * use opens, reads or writes, then closes before the next open replaces it.
     */
    static SQLiteDatabase clipDatabase;
    /**
     * Inner layouts found inside ryouikiView1 to ryouikiView6. Their width and height are set from
     * the zone sizes each time the windows are rebuilt.
     */
    LinearLayout swipeArea6;
    LinearLayout swipeArea5;
    LinearLayout swipeArea4;
    LinearLayout swipeArea3;
    LinearLayout swipeArea2;
    LinearLayout swipeArea1;
    /**
     * Static, so it is created once, when the class is first loaded. The IME poll posts its
     * results here so that overlay work leaves the Timer thread.
     */
    private static final Handler mainHandler = new Handler();
    /**
     * Width 0 and full height, with TYPE_SYSTEM_OVERLAY and FLAG_NOT_FOCUSABLE. The ScreenSizeView
     * added in onCreate spans the screen height but takes no visible room and no key focus.
     */
    private static final WindowManager.LayoutParams screenSizeParams =
                new WindowManager.LayoutParams(0,
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);
    private ScreenSizeView screenSizeView;
    /**
     * Set only in boardConnection.onServiceConnected, which arrives some time after
     * bindBoardService returns, and cleared on disconnect. deliverResult checks it for null before
     * forwarding anything.
     */
    private BoardService2 boardService;
    private ActiveService activeService;
    /**
     * Shared by all six touch listeners. ACTION_DOWN on any zone stores the point here, and
     * ACTION_UP on a zone measures the drag from it.
     */
    private float touchDownX, touchDownY;
    Handler homeHandler;
    /**
     * Non-null exactly while the home poll runs. startHomeTimer and stopHomeTimer use null as the
     * stopped marker, so no second timer can start while one is live.
     */
    Timer appCheckTimer;
    /**
     * imeFilter and imeCheckTimer are created together on the first showOverlay call and dropped
     * together by showRestartNotification and onDestroy. A null timer means the IME poll is off.
     */
    private ImeProcessFilter imeFilter;
    private Timer imeCheckTimer;
    Intent phantomIntent;
    PendingIntent phantomPendingIntent;
    NotificationCompat.Builder phantomBuilder;
    Intent captureIntent;
    PendingIntent capturePendingIntent;
    NotificationCompat.Builder captureBuilder;
    Intent screenshotIntent;
    PendingIntent screenshotPendingIntent;
    NotificationCompat.Builder screenshotBuilder;
    Bitmap largeIcon;
    /**
     * Records the last showOverlay or hideOverlay call, and the home poll reads it so it does not
     * repeat a call every second. Hiding through launchSwipeService, or after a short tap on a
     * zone, leaves it unchanged.
     */
    boolean overlayVisible = true;
    boolean screenOn = true;
    /**
     * Read and written only on the IME timer thread. It holds the previous reading, so the main
     * thread is posted to only when the reading changes.
     */
    private boolean imeWasActive = false;
    /**
     * Set when the IME poll hid the zones and cleared on restore. A false reading therefore
     * restores the zones only after a hide that this poll caused.
     */
    boolean hiddenForIme = false;
    /**
     * Cleared by onShow, onHide and onClose and set by onDismiss. In mode 2 the IME restore shows
     * the zones only while it is true.
     */
    boolean swipeResumable = true;
    /**
     * While true, showOverlay returns at once. hideOverlay still works.
     */
    boolean suspended = false;
    /**
     * Guards startCaptureForeground against posting twice; only stopCaptureForeground clears it.
     */
    boolean captureNotiShown = false;
    /**
     * Turns true as soon as bindService is called, before the connection arrives. ClipTask raises
     * forwarding flags on this value alone.
     */
    private boolean boardBound = false;
    private ServiceConnection boardConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            try {
                // The cast expects the binder that BoardService2 returns. If it throws,
                // boardService stays null and deliverResult forwards nothing.
                boardService = ((BoardService2.BoardBinder) service).getService();
            } catch (Exception e) {
                e.getStackTrace();
            }
        }
        @Override
        public void onServiceDisconnected(ComponentName className) { boardService = null; }
    };
    private boolean activeBound = false;
    private ServiceConnection activeConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
        }
        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Losing ActiveService sends the restart action as a broadcast. onServiceConnected
            // leaves activeService unassigned, so this line only keeps it null.
            activeService = null;
            try {
                Intent intent = new Intent();
                intent.setAction("jp.gartenia.android.swipe_plus_Restart");
                sendBroadcast(intent);
            } catch (Exception e) {
                e.getStackTrace();
            }
        }
    };
    /**
     * Text for the clip notifications. ClipTask sets it on a background thread, and
     * showClipNotificationWithText resets it to null before it reads the clipboard again.
     */
    String clipText = null;
    boolean topIsHome = true;
    String homeActivity = null;
    String topActivity = null;
    AnalyticsApplication application;
    /**
     * Both helpers are made in onStartCommand; ClipTask dereferences them, so clipboard handling
     * depends on at least one start having happened.
     */
    ClipDbHelper clipHistoryDb;
    MemoDbHelper memoDb;
    /**
     * Row count of the history table, read before any insert. Eviction runs only when it is
     * exactly 100.
     */
    long clipCount = 0;
    boolean foundInMemos = false;
    boolean foundInHistory = false;
    /**
     * The last clipboard text ClipTask acted on. A text equal to it is ignored, and null marks the
     * first clip since this service object was made.
     */
    String lastClip = null;
    int iconResId = 0;
    Intent restartIntent = null;
    NotificationCompat.Builder restartBuilder = null;
    NotificationManager notificationManager = null;
    private SharedPreferences prefs = null;
    /**
     * The six zone windows. Each may be null or detached when its preference is off, which is why
     * every removeView and setVisibility call on them sits in its own try.
     */
    View ryouikiView1 = null;
    View ryouikiView2 = null;
    View ryouikiView3 = null;
    View ryouikiView4 = null;
    View ryouikiView5 = null;
    View ryouikiView6 = null;
    WindowManager windowManager = null;
    WindowManager.LayoutParams ryouikiParams1 = null;
    WindowManager.LayoutParams ryouikiParams2 = null;
    WindowManager.LayoutParams ryouikiParams3 = null;
    WindowManager.LayoutParams ryouikiParams4 = null;
    WindowManager.LayoutParams ryouikiParams5 = null;
    WindowManager.LayoutParams ryouikiParams6 = null;
    LayoutInflater inflater = null;
    /**
     * Display size read in onStartCommand. While it is null, the touch zones use fixed thresholds
     * of 100 pixels.
     */
    Point screenSize = null;
    /**
     * Tells startHomeTimer whether the screen on and off receivers still need registering.
     */
    boolean receiversRegistered = false;
    /**
     * Returned by onBind, so a client in the same process can reach this service object directly
     * through getService.
     */
    public class LocalBinder extends Binder {
        LayerService2 getService() {
            return LayerService2.this;
        }
    }
    /**
     * Walks every running service and compares class names. It returns false when none matches or
     * when the lookup throws. The three checks below do the same with other class names.
     */
    private boolean isSwipeServiceRunning() {
        boolean bRunning = false;
        try{
            ActivityManager manager = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
            for(ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if(service.service.getClassName().equals("jp.gartenia.android.swipe_plus.SwipeService")) {
                    bRunning = true;
                    break;
                }
            }
        }
        catch(Exception e){e.getStackTrace();}
        return bRunning;
    }
    private boolean isBoardServiceRunning() {
        boolean bRunning = false;
        try{
            ActivityManager manager = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
            for(ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if(service.service.getClassName().equals("jp.gartenia.android.swipe_plus.BoardService2")) {
                    bRunning = true;
                    break;
                }
            }
        }
        catch(Exception e){e.getStackTrace();}
        return bRunning;
    }
    private boolean isClipServiceRunning() {
        boolean bRunning = false;
        try{
            ActivityManager manager = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
            for(ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if(service.service.getClassName().equals("jp.gartenia.android.swipe_plus.ClipService")) {
                    bRunning = true;
                    break;
                }
            }
        }
        catch(Exception e){e.getStackTrace();}
        return bRunning;
    }
    private boolean isQuickSearchServiceRunning() {
        boolean bRunning = false;
        try{
            ActivityManager manager = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
            for(ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if(service.service.getClassName().equals("jp.gartenia.android.swipe_plus.QuickSearchService")) {
                    bRunning = true;
                    break;
                }
            }
        }
        catch(Exception e){e.getStackTrace();}
        return bRunning;
    }

    // クリップ
    String pendingDeleteClip = null;
    /**
     * clipListener stays non-null after the first registration. It is both the once-only guard in
     * registerClipListener and the listener that onDestroy removes.
     */
    ClipboardManager clipboardManager;
    ClipboardManager.OnPrimaryClipChangedListener clipListener;
    /**
     * Called at the end of each onStartCommand. The manager is fetched again on every call, but
     * only the first call adds a listener.
     */
    public void registerClipListener() {
        clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        // One listener a service: later calls keep it, and onDestroy removes it.
        if (clipListener != null) return;
        clipboardManager.addPrimaryClipChangedListener(
                clipListener = new ClipboardManager.OnPrimaryClipChangedListener() {
                    @Override
                    public void onPrimaryClipChanged() {
                        try {
                            // 200ms以内の重複発火をガード
                            if (System.currentTimeMillis() - lastClipTime <= 200) return;
                            // The time is kept from the last accepted event, and ignored events do
                            // not move it. Example: events at 1000 and 1150 ms run one task; one
                            // at 1201 ms runs another, since 201 > 200.
                            lastClipTime = System.currentTimeMillis();

                            // All six flags are cleared here on the main thread before a new task
                            // starts, so deliverResult acts only on what the new readClipboard
                            // raises.
                            shouldSendDeletedA = false;
                            shouldSendAddedA = false;
                            shouldSendDupA = false;
                            shouldSendDeletedB = false;
                            shouldSendAddedB = false;
                            shouldSendDupB = false;

                            new ClipTask(LayerService2.this).execute(new String[]{"Test"});
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                    }
                });
    }
    /**
     * A raw AsyncTask. doInBackground runs readClipboard off the main thread, and onPostExecute
     * then passes its empty result to deliverResult on the main thread. All of its results travel
     * through fields of the enclosing service.
     */
    public class ClipTask extends AsyncTask {
        private LayerService2 owner;
        public ClipTask( LayerService2 ref ) { this.owner = ref; }

        @Override
        protected void onPreExecute() { }
        /**
         * Reads the first item of the primary clip. It then shows the clip notice, may start
         * QuickSearchService, checks both stores for the text, and for a new text evicts one
         * history row at the cap before inserting. Any exception ends the work but keeps whatever
         * was already done.
         */
        protected String readClipboard( String... datas  ) {
                try {

                    clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                    ClipData clipData = clipboardManager.getPrimaryClip();
                    if (clipData != null) {
                        // クリップデータのアイテムから、テキストを取得
                        ClipData.Item item = clipData.getItemAt(0);

                        if (item != null) {
                            // Only non-empty text goes on. If the first item has no text,
                            // getText() returns null and the exception that follows is caught at
                            // the end, so nothing is stored or flagged.
                            if (item.getText().toString() != null && !item.getText().toString().equals("")) {

                                // clipText is assigned on this background thread just before
                                // showClipNotification posts it under id 333.
                                if(prefs.getBoolean("clip_notifi", true)) {
                                    clipText = item.getText().toString();
                                    showClipNotification();
                                }

                                // クイックサーチ表示
                                if(prefs.getBoolean("quick_search", false)) {
                                    // QuickSearchService starts only when the quick search
                                    // preference is on, the board or clip service is running or
                                    // "hyoujityuu" is 7, and QuickSearchService is not already
                                    // running.
                                    if (isBoardServiceRunning() || isClipServiceRunning() || prefs.getInt("hyoujityuu", 0) == 7) {
                                        try {
                                            if(!isQuickSearchServiceRunning()) {
                                                startService(new Intent(getApplicationContext(), QuickSearchService.class));
                                            }
                                        } catch (Exception e) {
                                            e.getStackTrace();
                                        }
                                    }
                                }

                                // The text is checked against both stores: the history table
                                // through clipHistoryDb and the same-named memo table
                                // through memoDb. Text already present in either one is never
                                // inserted again. Each loop walks every row and does not stop at
                                // the first match.
                                foundInHistory = false;
                                // The count comes from the readable handle before the scan. It is
                                // used later for the cap check and is not read again after an
                                // eviction.
                                clipDatabase = clipHistoryDb.getReadableDatabase();
                                clipCount = DatabaseUtils.queryNumEntries(clipDatabase, "mytable");
                                Cursor historyCursor = clipDatabase.query(
                                        "mytable",
                                        new String[]{"_id", "data", "data2", "data3"},
                                        null, null, null, null, "_id DESC"
                                );
                                if (historyCursor.moveToFirst()) {
                                    for (int i = 0; i < historyCursor.getCount(); i++) {
                                        if(historyCursor.getString(historyCursor.getColumnIndex("data")).equals(item.getText().toString())) {
                                            foundInHistory = true;
                                        }
                                        historyCursor.moveToNext();
                                    }
                                }
                                historyCursor.close();
                                clipDatabase.close();
                                foundInMemos = false;
                                // The memo store uses the same table name.
                                clipDatabase = memoDb.getReadableDatabase();
                                Cursor memoCursor = clipDatabase.query(
                                        "mytable",
                                        new String[]{"_id", "data", "data2"},
                                        null, null, null, null, "_id DESC"
                                );
                                if (memoCursor.moveToFirst()) {
                                    for (int i = 0; i < memoCursor.getCount(); i++) {
                                        if(memoCursor.getString(memoCursor.getColumnIndex("data")).equals(item.getText().toString())) {
                                            foundInMemos = true;
                                        }
                                        memoCursor.moveToNext();
                                    }
                                }
                                memoCursor.close();
                                clipDatabase.close();

                                // This is the first clip since the service object was made, so
                                // there is nothing to compare with, and the text is stored if
                                // neither store has it. The else branch does the same for any text
                                // that differs from lastClip, but raises the B flags instead of
                                // the A flags.
                                if (lastClip == null) {
                                    lastClip = item.getText().toString();

                                    if(!foundInHistory && !foundInMemos) {
                                        // Example: with 100 rows, ids 1 to 100, where row 1 has
                                        // data3 set to 1, the walk skips id 1 and evicts id 2. The
                                        // table then holds 99 rows, and the insert below brings it
                                        // back to 100.
                                        if(clipCount == 100) {
                                            clipDatabase = clipHistoryDb.getWritableDatabase();
                                            Cursor oldestCursor = clipDatabase.query(
                                                    "mytable",
                                                    new String[]{"_id", "data", "data2", "data3"},
                                                    null, null, null, null, "_id DESC"
                                            );
                                            // The cursor is sorted by descending _id, so
                                            // moveToLast starts at the lowest _id and
                                            // moveToPrevious moves toward newer rows. The first
                                            // row whose data3 is 0 is chosen; rows with any other
                                            // data3 are never evicted here.
                                            if (oldestCursor.moveToLast()) {
                                                for (int i = 0; i < oldestCursor.getCount(); i++) {
                                                    String data = oldestCursor.getString(oldestCursor.getColumnIndex("data"));
                                                    if(oldestCursor.getInt(oldestCursor.getColumnIndex("data3")) == 0) {
                                                        // Only boardBound decides the flag. Whether
                                                        // boardService has actually connected is checked
                                                        // later, in deliverResult.
                                                        pendingDeleteClip = data;
                                                        if (boardBound) {
                                                            shouldSendDeletedA = true;
                                                        }
                                                        break;
                                                    }
                                                    oldestCursor.moveToPrevious();
                                                }
                                            }
                                            oldestCursor.close();
                                            // The delete matches on the text rather than the _id,
                                            // so every row holding exactly that text goes. Single
                                            // quotes are doubled to keep the literal intact: it's
                                            // becomes 'it''s'. pendingDeleteClip keeps this text
                                            // afterwards, so removeClip later gets the same
                                            // string.
                                            String query = "delete from mytable" + " where" + "(data=" + "'" + pendingDeleteClip.replaceAll("\'", "\'\'") + "'" + ");";
                                            clipDatabase.execSQL(query);
                                            clipDatabase.close();
                                        }

                                        // A new row gets the current time in data2 and 0 in data3,
                                        // which makes it eligible for eviction later.
                                        clipDatabase = clipHistoryDb.getWritableDatabase();
                                        ContentValues values = new ContentValues();
                                        values.put("data", item.getText().toString());
                                        values.put("data2", System.currentTimeMillis());
                                        values.put("data3", 0);
                                        clipDatabase.insert("mytable", null, values);
                                        clipDatabase.close();
                                        // lastAddedClip and lastAddedTime are set only while the
                                        // board is bound, and deliverResult sends exactly this
                                        // text and time.
                                        if (boardBound) {
                                            lastAddedClip = item.getText().toString();
                                            lastAddedTime = System.currentTimeMillis();
                                            shouldSendAddedA = true;
                                        }
                                    } else {
                                        // The text is already in one of the stores. Nothing is
                                        // written; the board is only told to refresh its memo and
                                        // clip selections.
                                        if (boardBound) {
                                            shouldSendDupA = true;
                                        }
                                    }
                                } else {
                                    // A text equal to lastClip does nothing at all, not even a
                                    // refresh flag.
                                    if (!lastClip.equals(item.getText().toString())) {
                                        lastClip = item.getText().toString();
                                        if(!foundInHistory && !foundInMemos) {
                                            // The same eviction as in the first branch, except
                                            // that it raises shouldSendDeletedB.
                                            if(clipCount == 100) {
                                                clipDatabase = clipHistoryDb.getWritableDatabase();
                                                Cursor oldestCursor = clipDatabase.query(
                                                        "mytable",
                                                        new String[]{"_id", "data", "data2", "data3"},
                                                        null, null, null, null, "_id DESC"
                                                );
                                                if (oldestCursor.moveToLast()) {
                                                    for (int i = 0; i < oldestCursor.getCount(); i++) {
                                                        String data = oldestCursor.getString(oldestCursor.getColumnIndex("data"));
                                                        if(oldestCursor.getInt(oldestCursor.getColumnIndex("data3")) == 0) {
                                                            pendingDeleteClip = data;
                                                            if(boardBound) {
                                                                shouldSendDeletedB = true;
                                                            }
                                                            break;
                                                        }
                                                        oldestCursor.moveToPrevious();
                                                    }
                                                }
                                                oldestCursor.close();
                                                String query = "delete from mytable" + " where" + "(data=" + "'" + pendingDeleteClip.replaceAll("\'", "\'\'") + "'" + ");";
                                                clipDatabase.execSQL(query);
                                                clipDatabase.close();
                                            }
                                            clipDatabase = clipHistoryDb.getWritableDatabase();
                                            ContentValues values = new ContentValues();
                                            values.put("data", item.getText().toString() );
                                            values.put("data2", System.currentTimeMillis());
                                            values.put("data3", 0);
                                            clipDatabase.insert("mytable", null, values);
                                            clipDatabase.close();
                                            if (boardBound) {
                                                lastAddedClip = item.getText().toString();
                                                lastAddedTime = System.currentTimeMillis();
                                                shouldSendAddedB = true;
                                            }
                                        } else {
                                            if(boardBound) {
                                                shouldSendDupB = true;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.getStackTrace();
                }
            // The return value carries no data.
            return "";
        }
        /**
         * Runs on the main thread. The delete is forwarded before the add so the board drops the
         * evicted entry before the new one arrives. The flags are only raised while boardBound is
         * true, but boardService is set asynchronously in onServiceConnected and cleared when the
         * board goes away, so nothing is sent while it is null.
         */
        protected void deliverResult( String result ) {
            if (boardService == null) return;

            if (shouldSendDeletedA)
                boardService.removeClip(pendingDeleteClip);

            if (shouldSendAddedA)
                boardService.addClip(lastAddedClip,lastAddedTime,0);

            // A duplicate refreshes the memo selection first, then the clip selection.
            if(shouldSendDupA) {
                boardService.refreshMemoSelection();
                boardService.refreshClipSelection();
            }

            // The A and B groups are checked independently, but one readClipboard run raises flags
            // from only one group, because its two branches exclude each other.
            if (shouldSendDeletedB) {
                boardService.removeClip(pendingDeleteClip);
            }

            if (shouldSendAddedB)
                boardService.addClip(lastAddedClip,lastAddedTime,0);

            if(shouldSendDupB) {
                boardService.refreshMemoSelection();
                boardService.refreshClipSelection();
            }

        }
        /**
         * The raw AsyncTask passes params as Object[]. execute is given a String[], which Java
         * passes as the varargs array itself, so the cast to String[] holds.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            return readClipboard((String[]) params);
        }
        @Override
        protected void onPostExecute(Object result) {
            deliverResult((String) result);
        }
    }
    /**
     * Rebuilds the enabled zones at the current size step and paints them white so their extent
     * shows; showOverlay runs the same rebuild with a transparent fill. The work is posted with a
     * 1 ms delay through a Handler made on the caller's looper, so the caller must be on a looper
     * thread.
     */
    public void applyLayoutSizes() {
        // 既存の ryouikiView を削除して再作成
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Each size step divides the stored screen metrics by fixed divisors, using
                // integer division. Example for step 3 with metrics of 1080 by 1920: zone1 is 63
                // by 320, zone2 is 154 by 66 and zone3 is 63 by 960. A step outside 1 to 5 leaves
                // the previous sizes.
                if (prefs.getInt("swipe_ryouiki_size", 3) == 1) {
                    zone1Width = prefs.getInt("metrics_width", 0) / 44;
                    zone1Height = prefs.getInt("metrics_height", 0) / 12;
                    zone2Width = prefs.getInt("metrics_width", 0) / 12;
                    zone2Height = prefs.getInt("metrics_height", 0) / 78;
                    zone3Width = prefs.getInt("metrics_width", 0) / 44;
                    zone3Height = prefs.getInt("metrics_height", 0) / 2;
                }
                if (prefs.getInt("swipe_ryouiki_size", 3) == 2) {
                    zone1Width = prefs.getInt("metrics_width", 0) / 24;
                    zone1Height = prefs.getInt("metrics_height", 0) / 10;
                    zone2Width = prefs.getInt("metrics_width", 0) / 10;
                    zone2Height = prefs.getInt("metrics_height", 0) / 34;
                    zone3Width = prefs.getInt("metrics_width", 0) / 24;
                    zone3Height = prefs.getInt("metrics_height", 0) / 2;
                }
                if (prefs.getInt("swipe_ryouiki_size", 3) == 3) {
                    zone1Width = prefs.getInt("metrics_width", 0) / 17;
                    zone1Height = prefs.getInt("metrics_height", 0) / 6;
                    zone2Width = prefs.getInt("metrics_width", 0) / 7;
                    zone2Height = prefs.getInt("metrics_height", 0) / 29;
                    zone3Width = prefs.getInt("metrics_width", 0) / 17;
                    zone3Height = prefs.getInt("metrics_height", 0) / 2;
                }
                if (prefs.getInt("swipe_ryouiki_size", 3) == 4) {
                    zone1Width = prefs.getInt("metrics_width", 0) / 15;
                    zone1Height = prefs.getInt("metrics_height", 0) / 5;
                    zone2Width = prefs.getInt("metrics_width", 0) / 6;
                    zone2Height = prefs.getInt("metrics_height", 0) / 27;
                    zone3Width = prefs.getInt("metrics_width", 0) / 15;
                    zone3Height = prefs.getInt("metrics_height", 0) / 2;
                }
                if (prefs.getInt("swipe_ryouiki_size", 3) == 5) {
                    zone1Width = prefs.getInt("metrics_width", 0) / 14;
                    zone1Height = prefs.getInt("metrics_height", 0) / 4;
                    zone2Width = prefs.getInt("metrics_width", 0) / 5;
                    zone2Height = prefs.getInt("metrics_height", 0) / 25;
                    zone3Width = prefs.getInt("metrics_width", 0) / 14;
                    zone3Height = prefs.getInt("metrics_height", 0) / 2;
                }

                // All six windows are removed first, each in its own try, because any of them may
                // be null or not attached. This keeps a rebuild from stacking a new window over an
                // old one.
                try {
                    windowManager.removeView(ryouikiView1);
                } catch (Exception e) {
                    e.getStackTrace();
                }
                try {
                    windowManager.removeView(ryouikiView2);
                } catch (Exception e) {
                    e.getStackTrace();
                }
                try {
                    windowManager.removeView(ryouikiView3);
                } catch (Exception e) {
                    e.getStackTrace();
                }
                try {
                    windowManager.removeView(ryouikiView4);
                } catch (Exception e) {
                    e.getStackTrace();
                }
                try {
                    windowManager.removeView(ryouikiView5);
                } catch (Exception e) {
                    e.getStackTrace();
                }
                try {
                    windowManager.removeView(ryouikiView6);
                } catch (Exception e) {
                    e.getStackTrace();
                }

                // windowManager is first assigned here. Before the first rebuild, the removals
                // above therefore run on null and throw into their catches.
                inflater = LayoutInflater.from(getApplicationContext());
                windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
                // Pair 1 sits in the bottom-left corner. ryouikiView1 is the upright strip at the
                // corner, and ryouikiView2 is the flat strip beside it, shifted right by
                // zone1Width so the two meet without overlapping; with zone1Width 63 it starts 63
                // px from the left edge.
                if (prefs.getBoolean("swipe_ryouiki_yuukou1", false)) {
                    ryouikiParams1 = new WindowManager.LayoutParams(
                            WindowManager.LayoutParams.WRAP_CONTENT,
                            WindowManager.LayoutParams.WRAP_CONTENT,
                            WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                            PixelFormat.TRANSLUCENT);
                    ryouikiParams1.gravity = Gravity.LEFT | Gravity.BOTTOM;
                    ryouikiView1 = inflater.inflate(R.layout.layer_service1, null);
                    windowManager.addView(ryouikiView1, ryouikiParams1);
                    swipeArea1 = (LinearLayout) ryouikiView1.findViewById(R.id.swipe3_1);
                    swipeArea1.getLayoutParams().width = zone1Width;
                    swipeArea1.getLayoutParams().height = zone1Height;
                    attachTouchToZone1();
                    ryouikiParams2 = new WindowManager.LayoutParams(
                            WindowManager.LayoutParams.WRAP_CONTENT,
                            WindowManager.LayoutParams.WRAP_CONTENT,
                            WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                            PixelFormat.TRANSLUCENT);
                    ryouikiParams2.gravity = Gravity.LEFT | Gravity.BOTTOM;
                    ryouikiParams2.x = zone1Width;
                    ryouikiView2 = inflater.inflate(R.layout.layer_service2, null);
                    windowManager.addView(ryouikiView2, ryouikiParams2);
                    swipeArea2 = (LinearLayout) ryouikiView2.findViewById(R.id.swipe3_2);
                    swipeArea2.getLayoutParams().width = zone2Width;
                    swipeArea2.getLayoutParams().height = zone2Height;
                    attachTouchToZone2();
                }
                // Pair 2 mirrors pair 1 at the bottom-right corner. Under Gravity.RIGHT, x counts
                // from the right edge, so ryouikiView4 sits zone1Width to the left of the corner
                // strip.
                if (prefs.getBoolean("swipe_ryouiki_yuukou2", false)) {
                    ryouikiParams3 = new WindowManager.LayoutParams(
                            WindowManager.LayoutParams.WRAP_CONTENT,
                            WindowManager.LayoutParams.WRAP_CONTENT,
                            WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                            PixelFormat.TRANSLUCENT);
                    ryouikiParams3.gravity = Gravity.RIGHT | Gravity.BOTTOM;
                    ryouikiView3 = inflater.inflate(R.layout.layer_service3, null);
                    windowManager.addView(ryouikiView3, ryouikiParams3);
                    swipeArea3 = (LinearLayout) ryouikiView3.findViewById(R.id.swipe3_3);
                    swipeArea3.getLayoutParams().width = zone1Width;
                    swipeArea3.getLayoutParams().height = zone1Height;
                    attachTouchToZone3();
                    ryouikiParams4 = new WindowManager.LayoutParams(
                            WindowManager.LayoutParams.WRAP_CONTENT,
                            WindowManager.LayoutParams.WRAP_CONTENT,
                            WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                            PixelFormat.TRANSLUCENT);
                    ryouikiParams4.gravity = Gravity.RIGHT | Gravity.BOTTOM;
                    ryouikiParams4.x = zone1Width;
                    ryouikiView4 = inflater.inflate(R.layout.layer_service4, null);
                    windowManager.addView(ryouikiView4, ryouikiParams4);
                    swipeArea4 = (LinearLayout) ryouikiView4.findViewById(R.id.swipe3_4);
                    swipeArea4.getLayoutParams().width = zone2Width;
                    swipeArea4.getLayoutParams().height = zone2Height;
                    attachTouchToZone4();
                }
                // ryouikiView5 runs up the left edge above the corner strip. Its y offset of
                // zone1Height is measured from the bottom, so at step 3 on 1920 px it covers 320
                // to 1280 px from the bottom.
                if (prefs.getBoolean("swipe_ryouiki_yuukou3", false)) {
                    ryouikiParams5 = new WindowManager.LayoutParams(
                            WindowManager.LayoutParams.WRAP_CONTENT,
                            WindowManager.LayoutParams.WRAP_CONTENT,
                            WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                            PixelFormat.TRANSLUCENT);
                    ryouikiParams5.gravity = Gravity.LEFT | Gravity.BOTTOM;
                    ryouikiParams5.y = zone1Height;
                    ryouikiView5 = inflater.inflate(R.layout.layer_service5, null);
                    windowManager.addView(ryouikiView5, ryouikiParams5);
                    swipeArea5 = (LinearLayout) ryouikiView5.findViewById(R.id.swipe3_5);
                    swipeArea5.getLayoutParams().width = zone3Width;
                    swipeArea5.getLayoutParams().height = zone3Height;
                    attachTouchToZone5();
                }
                // ryouikiView6 is the same strip on the right edge, placed above the right corner
                // strip.
                if (prefs.getBoolean("swipe_ryouiki_yuukou4", false)) {
                    ryouikiParams6 = new WindowManager.LayoutParams(
                            WindowManager.LayoutParams.WRAP_CONTENT,
                            WindowManager.LayoutParams.WRAP_CONTENT,
                            WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                            PixelFormat.TRANSLUCENT);
                    ryouikiParams6.gravity = Gravity.RIGHT | Gravity.BOTTOM;
                    ryouikiParams6.y = zone1Height;
                    ryouikiView6 = inflater.inflate(R.layout.layer_service6, null);
                    windowManager.addView(ryouikiView6, ryouikiParams6);
                    swipeArea6 = (LinearLayout) ryouikiView6.findViewById(R.id.swipe3_6);
                    swipeArea6.getLayoutParams().width = zone3Width;
                    swipeArea6.getLayoutParams().height = zone3Height;
                    attachTouchToZone6();
                }
                // The fill is applied in a second pass after all windows exist. The same
                // preference checks guard it, so a zone that was skipped above is not touched
                // here.
                if (prefs.getBoolean("swipe_ryouiki_yuukou1", false)) {
                    swipeArea1.setBackgroundColor(Color.parseColor("#ffffff"));
                    swipeArea2.setBackgroundColor(Color.parseColor("#ffffff"));
                    try {
                        ryouikiView1.setVisibility(View.VISIBLE);
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                    try {
                        ryouikiView2.setVisibility(View.VISIBLE);
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                }
                if (prefs.getBoolean("swipe_ryouiki_yuukou2", false)) {
                    swipeArea3.setBackgroundColor(Color.parseColor("#ffffff"));
                    swipeArea4.setBackgroundColor(Color.parseColor("#ffffff"));
                    try {
                        ryouikiView3.setVisibility(View.VISIBLE);
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                    try {
                        ryouikiView4.setVisibility(View.VISIBLE);
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                }
                if (prefs.getBoolean("swipe_ryouiki_yuukou3", false)) {
                    swipeArea5.setBackgroundColor(Color.parseColor("#ffffff"));
                    try {
                        ryouikiView5.setVisibility(View.VISIBLE);
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                }
                if (prefs.getBoolean("swipe_ryouiki_yuukou4", false)) {
                    swipeArea6.setBackgroundColor(Color.parseColor("#ffffff"));
                    try {
                        ryouikiView6.setVisibility(View.VISIBLE);
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                }

            }
        },1);
    }
    /**
     * Only MODE_ALLOWED counts. MODE_DEFAULT, which leaves the decision to the manifest
     * permission, is reported as false.
     */
    public boolean hasUsageStatsPermission() {
        AppOpsManager appOps = (AppOpsManager) getSystemService(Context.APP_OPS_SERVICE);
        int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                android.os.Process.myUid(), getPackageName());
        return mode == AppOpsManager.MODE_ALLOWED;
    }
    /**
     * Walks every usage event from the last 1,000,000 ms, about 16.7 minutes. It keeps the class
     * of the latest move-to-foreground or move-to-background event that lies outside this app's
     * package prefix, so the result can come from a move to the background. It returns null
     * without the permission or when no such event exists.
     */
    public String getForegroundClassName() {
        String foregroundClassName = null;

        if (hasUsageStatsPermission()) {
            UsageStatsManager usageStatsManager = (UsageStatsManager) getSystemService(Context.USAGE_STATS_SERVICE);
            long endtime = System.currentTimeMillis();
            long begintime = endtime - 1000 * 1000;

            UsageEvents usageEvents = usageStatsManager.queryEvents(begintime,endtime);
            UsageEvents.Event event;
            while (usageEvents.hasNextEvent()) {
                try {
                    // A fresh Event is filled on each pass, and an exception on one event skips
                    // only that event.
                    event = new UsageEvents.Event();
                    usageEvents.getNextEvent(event);

                    if (event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND
                            || event.getEventType() == UsageEvents.Event.MOVE_TO_BACKGROUND) {

                        // Events from this app's own classes are passed over, so its own screens
                        // never become the result.
                        if (event.getClassName().indexOf("jp.gartenia.android.swipe_plus") == -1) {
                            foregroundClassName = event.getClassName();
                        }
                    }
                } catch (Exception e) {
                    e.getStackTrace();
                }
            }
        }

        return foregroundClassName;
    }
    /**
     * Does nothing while suspended. Otherwise it marks the zones visible, starts the IME poll
     * once, and posts a full rebuild of the zone windows with a transparent fill, so each call
     * recreates the windows instead of only unhiding them.
     */
    public void showOverlay() {
        if (!suspended) {
            overlayVisible = true;

            // The IME poll starts once and keeps running through later hides. Only
            // showRestartNotification and onDestroy stop it.
            if (imeCheckTimer == null) {
                imeFilter = new ImeProcessFilter(this);
                imeCheckTimer = new Timer();
                // Polls ImeProcessFilter every second on the timer thread. The main thread is
                // reached only when the result changes.
                imeCheckTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // Runs on the Timer thread. Only a change from the previous reading leads
                        // to any work on the main thread.
                        final boolean imeActive = imeFilter.isImeServiceRunning();
                        if (imeWasActive != imeActive) {
                            imeWasActive = imeActive;
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // In mode 1 the home poll is stopped first. Otherwise
                                    // hideOverlay would clear overlayVisible, and the next tick on
                                    // the home screen would show the zones again while the input
                                    // method is up.
                                    if (imeActive) {
                                        hiddenForIme = true;
                                        if (prefs.getInt("swipe_time", 3) == 1) {
                                            if (appCheckTimer != null) {
                                                stopHomeTimer();
                                            }
                                        }
                                        hideOverlay();
                                    }
                                    // Zones are restored only after an active-to-inactive change.
                                    // hiddenForIme prevents the first false reading from
                                    // acting. Mode 3 always restores, mode 2 restores only when
                                    // swipeResumable is true, and mode 1 restarts the home poll
                                    // instead of showing the zones directly.
                                    if (!imeActive) {
                                        if (hiddenForIme) {
                                            hiddenForIme = false;

                                            if (prefs.getInt("swipe_time", 3) == 3) {
                                                showOverlay();
                                            }
                                            if (prefs.getInt("swipe_time", 3) == 2) {
                                                if (swipeResumable) {
                                                    showOverlay();
                                                }
                                            }
                                            // Mode 1 restarts the home poll only if it is stopped
                                            // and the screen is on; the poll decides visibility on
                                            // its first tick. isInteractive is used from API 20
                                            // and isScreenOn up to API 19, so exactly one of them
                                            // runs.
                                            if (prefs.getInt("swipe_time", 3) == 1) {
                                                if (appCheckTimer == null) {
                                                    PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
                                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
                                                        screenOn = powerManager.isInteractive();
                                                    }
                                                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                                                        screenOn = powerManager.isScreenOn();
                                                    }
                                                    if (screenOn) {
                                                        startHomeTimer();
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            });
                        }
                    }
                }, 0, 1000);
            }

            // The same delayed rebuild as in applyLayoutSizes, with the same size table and window
            // placement. Here the zones are filled transparent, so they take touches without being
            // seen.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (prefs.getInt("swipe_ryouiki_size", 3) == 1) {
                        zone1Width = prefs.getInt("metrics_width", 0) / 44;
                        zone1Height = prefs.getInt("metrics_height", 0) / 12;
                        zone2Width = prefs.getInt("metrics_width", 0) / 12;
                        zone2Height = prefs.getInt("metrics_height", 0) / 78;
                        zone3Width = prefs.getInt("metrics_width", 0) / 44;
                        zone3Height = prefs.getInt("metrics_height", 0) / 2;
                    }
                    if (prefs.getInt("swipe_ryouiki_size", 3) == 2) {
                        zone1Width = prefs.getInt("metrics_width", 0) / 24;
                        zone1Height = prefs.getInt("metrics_height", 0) / 10;
                        zone2Width = prefs.getInt("metrics_width", 0) / 10;
                        zone2Height = prefs.getInt("metrics_height", 0) / 34;
                        zone3Width = prefs.getInt("metrics_width", 0) / 24;
                        zone3Height = prefs.getInt("metrics_height", 0) / 2;
                    }
                    if (prefs.getInt("swipe_ryouiki_size", 3) == 3) {
                        zone1Width = prefs.getInt("metrics_width", 0) / 17;
                        zone1Height = prefs.getInt("metrics_height", 0) / 6;
                        zone2Width = prefs.getInt("metrics_width", 0) / 7;
                        zone2Height = prefs.getInt("metrics_height", 0) / 29;
                        zone3Width = prefs.getInt("metrics_width", 0) / 17;
                        zone3Height = prefs.getInt("metrics_height", 0) / 2;
                    }
                    if (prefs.getInt("swipe_ryouiki_size", 3) == 4) {
                        zone1Width = prefs.getInt("metrics_width", 0) / 15;
                        zone1Height = prefs.getInt("metrics_height", 0) / 5;
                        zone2Width = prefs.getInt("metrics_width", 0) / 6;
                        zone2Height = prefs.getInt("metrics_height", 0) / 27;
                        zone3Width = prefs.getInt("metrics_width", 0) / 15;
                        zone3Height = prefs.getInt("metrics_height", 0) / 2;
                    }
                    if (prefs.getInt("swipe_ryouiki_size", 3) == 5) {
                        zone1Width = prefs.getInt("metrics_width", 0) / 14;
                        zone1Height = prefs.getInt("metrics_height", 0) / 4;
                        zone2Width = prefs.getInt("metrics_width", 0) / 5;
                        zone2Height = prefs.getInt("metrics_height", 0) / 25;
                        zone3Width = prefs.getInt("metrics_width", 0) / 14;
                        zone3Height = prefs.getInt("metrics_height", 0) / 2;
                    }

                    try {
                        windowManager.removeView(ryouikiView1);
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                    try {
                        windowManager.removeView(ryouikiView2);
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                    try {
                        windowManager.removeView(ryouikiView3);
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                    try {
                        windowManager.removeView(ryouikiView4);
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                    try {
                        windowManager.removeView(ryouikiView5);
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                    try {
                        windowManager.removeView(ryouikiView6);
                    } catch (Exception e) {
                        e.getStackTrace();
                    }

                    // Unlike in applyLayoutSizes, the rebuild sits in one try, so an exception at
                    // one zone leaves the zones after it unbuilt for this call.
                    try {

                        inflater = LayoutInflater.from(getApplicationContext());
                        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
                        if (prefs.getBoolean("swipe_ryouiki_yuukou1", false)) {
                            ryouikiParams1 = new WindowManager.LayoutParams(
                                    WindowManager.LayoutParams.WRAP_CONTENT,
                                    WindowManager.LayoutParams.WRAP_CONTENT,
                                    WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                                    PixelFormat.TRANSLUCENT);
                            ryouikiParams1.gravity = Gravity.LEFT | Gravity.BOTTOM;
                            ryouikiView1 = inflater.inflate(R.layout.layer_service1, null);
                            windowManager.addView(ryouikiView1, ryouikiParams1);
                            swipeArea1 = (LinearLayout) ryouikiView1.findViewById(R.id.swipe3_1);
                            swipeArea1.getLayoutParams().width = zone1Width;
                            swipeArea1.getLayoutParams().height = zone1Height;
                            attachTouchToZone1();
                            ryouikiParams2 = new WindowManager.LayoutParams(
                                    WindowManager.LayoutParams.WRAP_CONTENT,
                                    WindowManager.LayoutParams.WRAP_CONTENT,
                                    WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                                    PixelFormat.TRANSLUCENT);
                            ryouikiParams2.gravity = Gravity.LEFT | Gravity.BOTTOM;
                            ryouikiParams2.x = zone1Width;
                            ryouikiView2 = inflater.inflate(R.layout.layer_service2, null);
                            windowManager.addView(ryouikiView2, ryouikiParams2);
                            swipeArea2 = (LinearLayout) ryouikiView2.findViewById(R.id.swipe3_2);
                            swipeArea2.getLayoutParams().width = zone2Width;
                            swipeArea2.getLayoutParams().height = zone2Height;
                            attachTouchToZone2();
                        }
                        if (prefs.getBoolean("swipe_ryouiki_yuukou2", false)) {
                            ryouikiParams3 = new WindowManager.LayoutParams(
                                    WindowManager.LayoutParams.WRAP_CONTENT,
                                    WindowManager.LayoutParams.WRAP_CONTENT,
                                    WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                                    PixelFormat.TRANSLUCENT);
                            ryouikiParams3.gravity = Gravity.RIGHT | Gravity.BOTTOM;
                            ryouikiView3 = inflater.inflate(R.layout.layer_service3, null);
                            windowManager.addView(ryouikiView3, ryouikiParams3);
                            swipeArea3 = (LinearLayout) ryouikiView3.findViewById(R.id.swipe3_3);
                            swipeArea3.getLayoutParams().width = zone1Width;
                            swipeArea3.getLayoutParams().height = zone1Height;
                            attachTouchToZone3();
                            ryouikiParams4 = new WindowManager.LayoutParams(
                                    WindowManager.LayoutParams.WRAP_CONTENT,
                                    WindowManager.LayoutParams.WRAP_CONTENT,
                                    WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                                    PixelFormat.TRANSLUCENT);
                            ryouikiParams4.gravity = Gravity.RIGHT | Gravity.BOTTOM;
                            ryouikiParams4.x = zone1Width;
                            ryouikiView4 = inflater.inflate(R.layout.layer_service4, null);
                            windowManager.addView(ryouikiView4, ryouikiParams4);
                            swipeArea4 = (LinearLayout) ryouikiView4.findViewById(R.id.swipe3_4);
                            swipeArea4.getLayoutParams().width = zone2Width;
                            swipeArea4.getLayoutParams().height = zone2Height;
                            attachTouchToZone4();
                        }
                        if (prefs.getBoolean("swipe_ryouiki_yuukou3", false)) {
                            ryouikiParams5 = new WindowManager.LayoutParams(
                                    WindowManager.LayoutParams.WRAP_CONTENT,
                                    WindowManager.LayoutParams.WRAP_CONTENT,
                                    WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                                    PixelFormat.TRANSLUCENT);
                            ryouikiParams5.gravity = Gravity.LEFT | Gravity.BOTTOM;
                            ryouikiParams5.y = zone1Height;
                            ryouikiView5 = inflater.inflate(R.layout.layer_service5, null);
                            windowManager.addView(ryouikiView5, ryouikiParams5);
                            swipeArea5 = (LinearLayout) ryouikiView5.findViewById(R.id.swipe3_5);
                            swipeArea5.getLayoutParams().width = zone3Width;
                            swipeArea5.getLayoutParams().height = zone3Height;
                            attachTouchToZone5();
                        }
                        if (prefs.getBoolean("swipe_ryouiki_yuukou4", false)) {
                            ryouikiParams6 = new WindowManager.LayoutParams(
                                    WindowManager.LayoutParams.WRAP_CONTENT,
                                    WindowManager.LayoutParams.WRAP_CONTENT,
                                    WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                                    PixelFormat.TRANSLUCENT);
                            ryouikiParams6.gravity = Gravity.RIGHT | Gravity.BOTTOM;
                            ryouikiParams6.y = zone1Height;
                            ryouikiView6 = inflater.inflate(R.layout.layer_service6, null);
                            windowManager.addView(ryouikiView6, ryouikiParams6);
                            swipeArea6 = (LinearLayout) ryouikiView6.findViewById(R.id.swipe3_6);
                            swipeArea6.getLayoutParams().width = zone3Width;
                            swipeArea6.getLayoutParams().height = zone3Height;
                            attachTouchToZone6();
                        }

                        // Touches inside a transparent zone still go to it. FLAG_NOT_TOUCH_MODAL
                        // lets touches outside the zone pass to the windows beneath.
                        if (prefs.getBoolean("swipe_ryouiki_yuukou1", false)) {
                            swipeArea1.setBackgroundColor(Color.parseColor("#00000000"));
                            swipeArea2.setBackgroundColor(Color.parseColor("#00000000"));
                            try {
                                ryouikiView1.setVisibility(View.VISIBLE);
                            } catch (Exception e) {
                                e.getStackTrace();
                            }
                            try {
                                ryouikiView2.setVisibility(View.VISIBLE);
                            } catch (Exception e) {
                                e.getStackTrace();
                            }
                        }
                        if (prefs.getBoolean("swipe_ryouiki_yuukou2", false)) {
                            swipeArea3.setBackgroundColor(Color.parseColor("#00000000"));
                            swipeArea4.setBackgroundColor(Color.parseColor("#00000000"));
                            try {
                                ryouikiView3.setVisibility(View.VISIBLE);
                            } catch (Exception e) {
                                e.getStackTrace();
                            }
                            try {
                                ryouikiView4.setVisibility(View.VISIBLE);
                            } catch (Exception e) {
                                e.getStackTrace();
                            }
                        }
                        if (prefs.getBoolean("swipe_ryouiki_yuukou3", false)) {
                            swipeArea5.setBackgroundColor(Color.parseColor("#00000000"));
                            try {
                                ryouikiView5.setVisibility(View.VISIBLE);
                            } catch (Exception e) {
                                e.getStackTrace();
                            }
                        }
                        if (prefs.getBoolean("swipe_ryouiki_yuukou4", false)) {
                            swipeArea6.setBackgroundColor(Color.parseColor("#00000000"));
                            try {
                                ryouikiView6.setVisibility(View.VISIBLE);
                            } catch (Exception e) {
                                e.getStackTrace();
                            }
                        }
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                }
            }, 1);

        }
    }
    /**
     * Sets each of the six windows to GONE without removing it. A later showOverlay rebuild
     * removes them and adds them again; a null view only throws into its own catch.
     */
    public void hideOverlay() {
        overlayVisible = false;
        try {
            ryouikiView1.setVisibility(View.GONE);
        } catch (Exception e) {
            e.getStackTrace();
        }
        try {
            ryouikiView2.setVisibility(View.GONE);
        } catch (Exception e) {
            e.getStackTrace();
        }
        try {
            ryouikiView3.setVisibility(View.GONE);
        } catch (Exception e) {
            e.getStackTrace();
        }
        try {
            ryouikiView4.setVisibility(View.GONE);
        } catch (Exception e) {
            e.getStackTrace();
        }
        try {
            ryouikiView5.setVisibility(View.GONE);
        } catch (Exception e) {
            e.getStackTrace();
        }
        try {
            ryouikiView6.setVisibility(View.GONE);
        } catch (Exception e) {
            e.getStackTrace();
        }
    }
    /**
     * Stops the IME poll, so input methods no longer hide or restore the zones, and posts notice
     * id 1, whose tap starts RestartService. Auto-cancel removes the notice on tap; otherwise
     * cancelRestartNotification removes it.
     */
    public void showRestartNotification(){
        if (imeCheckTimer != null) {
            imeCheckTimer.cancel();
            imeCheckTimer = null;
        }
        imeFilter = null;
        try {
            // The small icon is looked up by name at run time. getIdentifier returns 0 when no
            // drawable has that name.
            iconResId = getResources().getIdentifier("icon_notifi" , "drawable" , getPackageName());
            restartIntent = new Intent(getApplicationContext(), RestartService.class);
            // Request code 0 with flags 0 reuses an existing matching PendingIntent unchanged.
            PendingIntent restartPendingIntent = PendingIntent.getService(getApplicationContext(), 0, restartIntent, 0);
            restartBuilder = new NotificationCompat.Builder(getApplicationContext());
            restartBuilder.setSmallIcon(iconResId);
            Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.icon_notifi_large);
            restartBuilder.setLargeIcon(icon);
            restartBuilder.setContentTitle(getString(R.string.app_name));
            restartBuilder.setContentText(getString(R.string.te14));
            restartBuilder.setWhen(0L);
            restartBuilder.setContentIntent(restartPendingIntent);
            restartBuilder.setAutoCancel(true);
            notificationManager = (NotificationManager) getSystemService(Service.NOTIFICATION_SERVICE);
            notificationManager.notify(1, restartBuilder.build());
        } catch (Exception e) {
            e.getStackTrace();
        }
    }
    public void cancelRestartNotification(){
        try {
            notificationManager = (NotificationManager) getSystemService(Service.NOTIFICATION_SERVICE);
            notificationManager.cancel(1);
        } catch (Exception e) {
            e.getStackTrace();
        }
    }
    /**
     * Clears the flag first, so the next startHomeTimer registers again. Unregistering a receiver
     * that is not registered throws, and each receiver has its own catch for that.
     */
    public void unregisterScreenReceivers() {
        receiversRegistered = false;
        try {
            if (screenOffReceiver != null)unregisterReceiver(screenOffReceiver);
        } catch(Exception e) {
            e.getStackTrace();
        }
        try {
            if (screenOnReceiver != null)unregisterReceiver(screenOnReceiver);
        } catch(Exception e) {
            e.getStackTrace();
        }
    }
    /**
     * The screen on and off actions reach only receivers registered at run time, so both receivers
     * are registered here in code.
     */
    public void registerScreenReceivers(){
        receiversRegistered = true;
        IntentFilter intentFilter = new IntentFilter("android.intent.action.SCREEN_OFF");
        try {
            registerReceiver(screenOffReceiver, intentFilter);
        } catch (Exception e) {
            e.getStackTrace();
        }
        IntentFilter intentFilter2 = new IntentFilter("android.intent.action.SCREEN_ON");
        try {
            registerReceiver(screenOnReceiver, intentFilter2);
        } catch (Exception e) {
            e.getStackTrace();
        }
    }
    /**
     * Restarts the home poll when the screen turns on, in mode 1 only.
     */
    BroadcastReceiver screenOnReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (prefs.getInt("swipe_time", 3) == 1) {
                startHomeTimer();
            }
        }
    };
    /**
     * Stops the home poll whenever the screen turns off, in any mode.
     */
    BroadcastReceiver screenOffReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            stopHomeTimer();
        }
    };
    /**
     * Does nothing when the poll is already stopped. The screen receivers stay registered.
     */
    public void stopHomeTimer() {
        if (appCheckTimer != null) {
            appCheckTimer.cancel();
            appCheckTimer = null;
        }
    }
    /**
     * Starts the once-a-second home poll if it is not running. Each tick only posts the check to
     * homeHandler, which is made on the caller's looper, so the lookups and overlay calls run on
     * that thread. The screen receivers are registered on the first start so that turning the
     * screen off can stop the poll.
     */
    public void startHomeTimer() {
        if (appCheckTimer == null) {
            if (!receiversRegistered) registerScreenReceivers();
            homeHandler = new Handler();
            appCheckTimer = new Timer();
            appCheckTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    homeHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                PackageManager packageManager = getPackageManager();
                                Intent intent = new Intent(Intent.ACTION_MAIN);
                                intent.addCategory(Intent.CATEGORY_HOME);
                                // The home activity is resolved again on every tick, so a change
                                // of default home app is picked up. If resolution throws,
                                // homeActivity keeps its previous value.
                                ResolveInfo resolveInfo = packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
                                ActivityInfo activityInfo = resolveInfo.activityInfo;
                                homeActivity = activityInfo.name;
                            } catch(Exception e) {
                                e.getStackTrace();
                            }
                            // From Lollipop on, the top class comes from usage events, falling
                            // back to the "class_name" preference with default "test", and any
                            // exception gives "test". Before Lollipop, getRunningTasks(1) supplies
                            // the top task's activity.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                try {
                                    topActivity = getForegroundClassName();
                                    if (topActivity == null) {
                                        topActivity = prefs.getString("class_name", "test");
                                    }
                                } catch (Exception e) {
                                    e.getStackTrace();
                                    topActivity = "test";
                                }
                            }else{
                                try {
                                    ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
                                    List<ActivityManager.RunningTaskInfo> taskinfo = manager.getRunningTasks(1);
                                    ComponentName componentName = taskinfo.get(0).topActivity;
                                    topActivity = componentName.getClassName();
                                } catch (Exception e) {
                                    e.getStackTrace();
                                    topActivity = "test";
                                }
                            }
                            // Example: home resolves to a launcher class while a browser activity
                            // is on top, so the zones hide; when the top class equals the home
                            // class again, they show. overlayVisible keeps the same call from
                            // repeating each second.
                            if (!homeActivity.equals(topActivity)) {
                                if (overlayVisible) {
                                    hideOverlay();
                                }
                            } else {
                                if (!overlayVisible) {
                                    showOverlay();
                                }
                            }
                        }
                    });
                }
            }, 0, 1000);
        }
    }
    /**
     * Called by a touch zone when a drag passes its threshold. It does nothing when
     * "capture_swipe_yuukou_ok" is false or "import_activity_kidoutyuu" is true. In mode 1 it
     * starts SwipeService only when the top activity is the home activity; in other modes
     * topIsHome is forced true, so the service always starts.
     */
    public void launchSwipeService() {
        if (prefs.getBoolean("capture_swipe_yuukou_ok", true)) {
            if (!prefs.getBoolean("import_activity_kidoutyuu", false)) {
                try {
                    PackageManager packageManager = getPackageManager();
                    Intent intent = new Intent(Intent.ACTION_MAIN);
                    intent.addCategory(Intent.CATEGORY_HOME);
                    ResolveInfo resolveInfo = packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
                    ActivityInfo activityInfo = resolveInfo.activityInfo;
                    homeActivity = activityInfo.name;
                } catch (Exception e) {
                    e.getStackTrace();
                }
                // The same top-activity lookup the home poll uses, run once here.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    try {
                        topActivity = getForegroundClassName();
                        if (topActivity == null) {
                            topActivity = prefs.getString("class_name", "test");
                        }
                    } catch (Exception e) {
                        e.getStackTrace();
                        topActivity = "test";
                    }
                } else {
                    try {
                        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
                        List<ActivityManager.RunningTaskInfo> taskinfo = manager.getRunningTasks(1);
                        ComponentName componentName = taskinfo.get(0).topActivity;
                        topActivity = componentName.getClassName();
                    } catch (Exception e) {
                        e.getStackTrace();
                        topActivity = "test";
                    }
                }
                if (homeActivity.equals(topActivity)) {
                    topIsHome = true;
                } else {
                    topIsHome = false;
                }
                // Modes other than 1 skip the home test altogether.
                if (prefs.getInt("swipe_time", 3) != 1) {
                    topIsHome = true;
                }

                if (topIsHome) {
                    try {
                        // After SwipeService starts, the six windows are hidden directly rather
                        // than through hideOverlay, so overlayVisible keeps its value. In mode 1
                        // the home poll is stopped as well.
                        startService(new Intent(getApplicationContext(), SwipeService.class));
                        try {
                            ryouikiView1.setVisibility(View.GONE);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                        try {
                            ryouikiView2.setVisibility(View.GONE);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                        try {
                            ryouikiView3.setVisibility(View.GONE);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                        try {
                            ryouikiView4.setVisibility(View.GONE);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                        try {
                            ryouikiView5.setVisibility(View.GONE);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                        try {
                            ryouikiView6.setVisibility(View.GONE);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                        if (prefs.getInt("swipe_time", 3) == 1) {
                            try {
                                stopHomeTimer();
                            } catch (Exception e) {
                                e.getStackTrace();
                            }
                        }
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                }
            }
        }
    }
    /**
     * While "dousatyuu" holds and the mode is 2, hides the zones and clears swipeResumable. onHide
     * and onClose below do the same, and onDismiss does the reverse.
     */
    @Override
    public void onShow(){
        if (prefs.getBoolean("dousatyuu", true)) {
            if (prefs.getInt("swipe_time", 3) == 2) {
                hideOverlay();
                swipeResumable = false;
            }
        }
    }
    @Override
    public void onHide(){
        if (prefs.getBoolean("dousatyuu", true)) {
            if (prefs.getInt("swipe_time", 3) == 2) {
                hideOverlay();
                swipeResumable = false;
            }
        }
    }
    @Override
    public void onClose(){
        if (prefs.getBoolean("dousatyuu", true)) {
            if (prefs.getInt("swipe_time", 3) == 2) {
                hideOverlay();
                swipeResumable = false;
            }
        }
    }
    /**
     * The only ServiceCallbacks call that shows the zones again in mode 2. It also sets
     * swipeResumable, so the IME restore may show them later.
     */
    @Override
    public void onDismiss(){
        if (prefs.getBoolean("dousatyuu", true)) {
            if (prefs.getInt("swipe_time", 3) == 2) {
                showOverlay();
                swipeResumable = true;
            }
        }
    }
    /**
     * Blocks later showOverlay calls without hiding zones already shown; resumeOverlay lifts the
     * block.
     */
    public void suspendOverlay() {
        suspended = true;
    }
    public void resumeOverlay() {
        suspended = false;
    }
    /**
     * Runs first in every onStartCommand. It puts the service in the foreground under id 999 with
     * a minimum-priority notice, then stops NotifiPhantomService.
     */
    public void startForegroundNotice() {
        try {
            phantomBuilder = null;
            phantomIntent = null;
            phantomPendingIntent = null;
        } catch (Exception e) {
            e.getStackTrace();
        }
        phantomBuilder = new NotificationCompat.Builder(this);
        phantomBuilder.setSmallIcon(R.drawable.icon_notifi);
        phantomBuilder.setPriority(NotificationCompat.PRIORITY_MIN);
        phantomBuilder.setWhen(0L);

        // Id 999 stays in place until a startForeground with id 333 replaces it or stopForeground
        // removes it.
        startForeground(999, phantomBuilder.build());
        try {
            // NotifiPhantomService is stopped once this service holds the foreground;
            // stopCaptureForeground, restorePhantomNotification and dismissClipForeground start it
            // again.
            stopService(new Intent(getApplicationContext(), NotifiPhantomService.class));
        } catch (Exception e) {
            e.getStackTrace();
        }
    }
    /**
     * Posts the ongoing capture notice under id 333 once; captureNotiShown blocks repeats until
     * stopCaptureForeground. The clip and screenshot notices share id 333, so the last one posted
     * is the one shown.
     */
    public void startCaptureForeground() {
        if (!captureNotiShown) {
            try {
                captureBuilder = null;
                captureIntent = null;
                capturePendingIntent = null;
            } catch (Exception e) {
                e.getStackTrace();
            }
            captureBuilder = new NotificationCompat.Builder(this);
            captureBuilder.setContentTitle(getString(R.string.app_name3));
            captureBuilder.setSmallIcon(R.drawable.camera2);
            captureBuilder.setWhen(0L);
            captureBuilder.setOngoing(true);
            captureBuilder.setAutoCancel(false);
            captureBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
            captureBuilder.setContentText(getString(R.string.te96));
            captureIntent = new Intent(getApplicationContext(), NotifiCaptureActivity.class);
            // Both PendingIntents use request code 0, but they target different activity classes,
            // so the system keeps them apart.
            capturePendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, captureIntent, 0);
            captureBuilder.setContentIntent(capturePendingIntent);

            Intent stopIntent = new Intent(getApplicationContext(), NotifiCaptureFinishActivity.class);
            PendingIntent stopPendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, stopIntent, 0);
            captureBuilder.addAction(R.drawable.stop_notifi, getString(R.string.te98), stopPendingIntent);
            startForeground(333, captureBuilder.build());
            captureNotiShown = true;
        }
    }
    /**
     * stopForeground(true) removes whichever notice holds the foreground, including a clip notice
     * under id 333. NotifiPhantomService is then started again.
     */
    public void stopCaptureForeground() {

        captureNotiShown = false;
        stopForeground(true);
        try {
            startService(new Intent(getApplicationContext(), NotifiPhantomService.class));
        } catch (Exception e) {
            e.getStackTrace();
        }
    }
    /**
     * Same id and look as the capture notice, with other text, no tap target and no actions, and
     * without the captureNotiShown guard.
     */
    public void startCaptureNotice(){
        try {
            captureBuilder = null;
            captureIntent = null;
            capturePendingIntent = null;
        } catch (Exception e) {
            e.getStackTrace();
        }
        captureBuilder = new NotificationCompat.Builder(this);
        captureBuilder.setContentTitle(getString(R.string.app_name3));
        captureBuilder.setSmallIcon(R.drawable.camera2);
        captureBuilder.setWhen(0L);
        captureBuilder.setOngoing(true);
        captureBuilder.setAutoCancel(false);
        captureBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
        captureBuilder.setContentText(getString(R.string.te134));

        startForeground(333, captureBuilder.build());
    }
    /**
     * Takes a bitmap from the application object and shows it as both the large icon and the big
     * picture, under id 333, which replaces any capture or clip notice.
     */
    public void startScreenshotForeground() {
        // Exactly one of these two lines runs, chosen by "screen_by_shortcut", so the matching
        // getInstance must return a live activity before getBitmap is called.
        if (!prefs.getBoolean("screen_by_shortcut", false))application = (AnalyticsApplication) CaptureActivity.getInstance().getApplication();
        if(prefs.getBoolean("screen_by_shortcut", false))application = (AnalyticsApplication) Screenshot_shortcut.getInstance().getApplication();
        largeIcon = application.getBitmap();
        try {
            screenshotBuilder = null;
            screenshotIntent = null;
            screenshotPendingIntent = null;
        } catch (Exception e) {
            e.getStackTrace();
        }
        screenshotBuilder = new NotificationCompat.Builder(this);
        screenshotBuilder.setContentTitle(getString(R.string.app_name3));
        screenshotBuilder.setLargeIcon(largeIcon);
        screenshotBuilder.setSmallIcon(R.drawable.camera2);
        screenshotBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
        screenshotBuilder.setContentText(getString(R.string.te97));
        screenshotBuilder.setAutoCancel(false);
        screenshotBuilder.setWhen(0L);
        screenshotBuilder.setOngoing(true);

        screenshotIntent = new Intent(getApplicationContext(), NotifiCaptureKakuninActivity.class);
        screenshotPendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, screenshotIntent, 0);
        screenshotBuilder.setContentIntent(screenshotPendingIntent);

        Intent captureIntent2 = new Intent(getApplicationContext(), NotifiCaptureActivity.class);
        PendingIntent capturePendingIntent2 = PendingIntent.getActivity(getApplicationContext(), 0, captureIntent2, 0);

        Intent stopIntent2 = new Intent(getApplicationContext(), NotifiCaptureFinishActivity.class);
        PendingIntent stopPendingIntent2 = PendingIntent.getActivity(getApplicationContext(), 0, stopIntent2, 0);

        screenshotBuilder.addAction(R.drawable.camera2, getString(R.string.te100), capturePendingIntent2);
        screenshotBuilder.addAction(R.drawable.stop_notifi, getString(R.string.te98), stopPendingIntent2);
        // The style wraps the builder, so style.build() produces the whole notification, with the
        // picture in its expanded form.
        NotificationCompat.BigPictureStyle style = new NotificationCompat.BigPictureStyle(screenshotBuilder);
        style.bigPicture(largeIcon); // 大きい画像
        style.setBigContentTitle(getString(R.string.app_name3)); // タイトル
        style.setSummaryText(getString(R.string.te97)); // 本文
        startForeground(333, style.build());
    }
    /**
     * boardBound turns true at once, before onServiceConnected. Until the connection arrives,
     * ClipTask may raise flags that deliverResult drops because boardService is still null.
     */
    void bindBoardService() {
        bindService(new Intent(this, BoardService2.class), boardConnection, Context.BIND_AUTO_CREATE);
        boardBound = true;
    }
    /**
     * The flag makes a second disconnect a no-op.
     */
    void unbindBoardService() {
        if(boardBound) {
            unbindService(boardConnection);
            boardBound = false;
        }
    }
    public void connectBoard(){
        bindBoardService();
    }
    public void disconnectBoard(){
        unbindBoardService();
    }
    private final IBinder localBinder = new LocalBinder();
    /**
     * Every bind gets the same LocalBinder.
     */
    @Override
    public IBinder onBind(Intent intent) {

        return localBinder;
    }
    /**
     * Order matters here. ActiveService is started and bound first, then the ScreenSizeView window
     * is added with this service as its listener, and only then is prefs opened, which the home
     * poll and the alarm setup need. With "dousatyuu" on and mode 1, the home poll starts here,
     * and from Lollipop on the alarm is cancelled and then scheduled with interval 0.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        try {
            // activeBound is false for a new service object, so each creation starts and binds
            // ActiveService.
            if(!activeBound) {
                Intent intent = new Intent(getApplicationContext(), ActiveService.class);
                startService(intent);
                bindActiveService();
            }
        } catch (Exception e) {
            e.getStackTrace();
        }
        // 【システムオーバーレイ】
        try {
            // The width-0, full-height overlay built from screenSizeParams carries the size-change
            // listener; onDestroy removes it.
            screenSizeView = new ScreenSizeView(this);
            screenSizeView.setOnScreenSizeChangedListener(this);
            WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
            wm.addView(screenSizeView, screenSizeParams);
        } catch (Exception e) {
            e.getStackTrace();
        }
        // Opened once for each service object. Nearly every later method reads it, so none of them
        // may run before onCreate.
        prefs = getSharedPreferences("swipe", Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
        if(prefs.getBoolean("dousatyuu",true)) {
            if(prefs.getInt("swipe_time",3) == 1) {
                try {
                    if (appCheckTimer == null)startHomeTimer();
                } catch (Exception e) {
                    e.getStackTrace();
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                    try {
                        // The cancel comes first, each step on its own AlarmScheduler object, and
                        // the new alarm is scheduled after it.
                        AlarmScheduler alarmScheduler2 = new AlarmScheduler(getApplicationContext());
                        alarmScheduler2.cancelAlarm();

                        AlarmScheduler alarmScheduler = new AlarmScheduler(getApplicationContext());
                        int interval = 0;
                        alarmScheduler.scheduleAlarm(interval);
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                }
            }
        }
    }
    /**
     * Stops both polls, removes the clipboard listener, the size view and all six zone windows,
     * then leaves the foreground. Each removal has its own try, since any of them may be null or
     * already gone.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (imeCheckTimer != null) {
            imeCheckTimer.cancel();
            imeCheckTimer = null;
        }
        imeFilter = null;
        // The home poll and the clipboard listener go with the service.
        stopHomeTimer();
        try {
            clipboardManager.removePrimaryClipChangedListener(clipListener);
        } catch (Exception e) {
            e.getStackTrace();
        }
        try {
            WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
            wm.removeView(screenSizeView);
            screenSizeView = null;
        } catch (Exception e) {
            e.getStackTrace();
        }
        try {
            windowManager.removeView(ryouikiView1);
        } catch (Exception e) {
            e.getStackTrace();
        }
        try {
            windowManager.removeView(ryouikiView2);
        } catch (Exception e) {
            e.getStackTrace();
        }
        try {
            windowManager.removeView(ryouikiView3);
        } catch (Exception e) {
            e.getStackTrace();
        }
        try {
            windowManager.removeView(ryouikiView4);
        } catch (Exception e) {
            e.getStackTrace();
        }
        try {
            windowManager.removeView(ryouikiView5);
        } catch (Exception e) {
            e.getStackTrace();
        }
        try {
            windowManager.removeView(ryouikiView6);
        } catch (Exception e) {
            e.getStackTrace();
        }
        try {
            stopForeground(true);
        } catch (Exception e) {
            e.getStackTrace();
        }
    }
    /**
     * Called because onUnbind returns true; a rebind redoes nothing.
     */
    @Override
    public void onRebind(Intent intent) {
    }
    void bindActiveService() {
        bindService(new Intent(this, ActiveService.class), activeConnection, Context.BIND_AUTO_CREATE);
        activeBound = true;
    }
    /**
     * When every client has unbound, ActiveService is started again, and returning true asks for
     * onRebind on the next bind.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        try {
            startService(new Intent(getApplicationContext(), ActiveService.class));
        } catch (Exception e) {
            e.getStackTrace();
        }
        return true;
    }
    /**
     * Posts the clip notice under id 333 using clipText as set by the caller; a null clipText
     * shows the fallback string. Tapping the notice starts NotifiTapService. ClipTask calls this
     * from its background thread.
     */
    public void showClipNotification(){
        try {
            captureBuilder = null;
            captureIntent = null;
            capturePendingIntent = null;
        } catch (Exception e) {
            e.getStackTrace();
        }
        captureBuilder = new NotificationCompat.Builder(this);
        captureBuilder.setContentTitle(getString(R.string.te7));
        captureBuilder.setSmallIcon(R.drawable.clipnotifi);
        captureBuilder.setWhen(0L);
        captureBuilder.setOngoing(true);
        captureBuilder.setAutoCancel(false);
        captureBuilder.setPriority(NotificationCompat.PRIORITY_MIN);
        captureBuilder.setContentText(clipText);
        if(clipText != null)captureBuilder.setContentText(clipText);
        if(clipText == null)captureBuilder.setContentText(getString(R.string.te11311));
        captureIntent = new Intent(getApplicationContext(), NotifiTapService.class);
        capturePendingIntent = PendingIntent.getService(getApplicationContext(), 0, captureIntent, 0);
        captureBuilder.setContentIntent(capturePendingIntent);
        startForeground(333, captureBuilder.build());
    }
    /**
     * Posts the same notice as showClipNotification, but reads the clipboard first. clipText is
     * reset to null beforehand, so an empty or unreadable clip shows the fallback string.
     */
    public void showClipNotificationWithText() {
        clipText = null;
        try {
            clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            ClipData clipData = clipboardManager.getPrimaryClip();
            if (clipData != null) {
                // クリップデータのアイテムから、テキストを取得
                ClipData.Item item = clipData.getItemAt(0);
                if (item != null) {
                    if(item.getText().toString() != null && !item.getText().toString().equals("")) {
                        clipText = item.getText().toString();
                    }
                }
            }
        } catch (Exception e) {
            e.getStackTrace();
        }
        try {
            captureBuilder = null;
            captureIntent = null;
            capturePendingIntent = null;
        } catch (Exception e) {
            e.getStackTrace();
        }
        captureBuilder = new NotificationCompat.Builder(this);
        captureBuilder.setContentTitle(getString(R.string.te7));
        captureBuilder.setSmallIcon(R.drawable.clipnotifi);
        captureBuilder.setWhen(0L);
        captureBuilder.setOngoing(true);
        captureBuilder.setAutoCancel(false);
        captureBuilder.setPriority(NotificationCompat.PRIORITY_MIN);
        if(clipText != null)captureBuilder.setContentText(clipText);
        if(clipText == null)captureBuilder.setContentText(getString(R.string.te11311));
        captureIntent = new Intent(getApplicationContext(), NotifiTapService.class);
        capturePendingIntent = PendingIntent.getService(getApplicationContext(), 0, captureIntent, 0);
        captureBuilder.setContentIntent(capturePendingIntent);
        startForeground(333, captureBuilder.build());
    }
    /**
     * Leaves the foreground, which removes the current notice, then starts NotifiPhantomService.
     */
    public void restorePhantomNotification(){
        stopForeground(true);
        try {
            startService(new Intent(getApplicationContext(), NotifiPhantomService.class));
        } catch (Exception e) {
            e.getStackTrace();
        }
    }
    /**
     * Does what restorePhantomNotification does, but passes "clip_closing" set to true to
     * NotifiPhantomService.
     */
    public void dismissClipForeground() {
        stopForeground(true);
        Intent withIntent;
        withIntent = new Intent(getApplicationContext(), NotifiPhantomService.class);
        withIntent.putExtra("clip_closing", true);
        withIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startService(withIntent);
    }
    /**
     * Runs on every start request and wires the service up in order: the foreground notice, the
     * notice choice, the database helpers, the screen size, the overlay state and finally the
     * clipboard listener. START_NOT_STICKY means the system does not recreate the service after
     * killing it unless a new start request arrives.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForegroundNotice();
        boolean clipNotifiOffForKirikae = false;
        boolean clipClosing = false;
        clipNotifiOffForKirikae = intent.getBooleanExtra("clip_notifi_off_kirikae", false);
        clipClosing = intent.getBooleanExtra("clip_closing", false);

        // "clip_notifi_off_kirikae" drops the foreground notice at once and starts
        // NotifiPhantomService again.
        if (clipNotifiOffForKirikae) restorePhantomNotification();

        // A start carrying "clip_closing" set to true posts no clip notice.
        if (!clipClosing) {
            // ClipServiceまたはBoardServiceが起動しているときのみクリップ通知
            if (isBoardServiceRunning() || isClipServiceRunning()){
                if(prefs.getBoolean("clip_notifi", true)) {
                    showClipNotificationWithText();
                }
            }
        }

        // The helpers are made again on every start. The listener registered below only runs tasks
        // after this point.
        clipHistoryDb = new ClipDbHelper(getApplicationContext());
        memoDb = new MemoDbHelper(getApplicationContext());

        try {
            // Both "muki_kirikaetyuu" flags are reset on each start; apply writes them in the
            // background.
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("muki_kirikaetyuu", false);
            editor.putBoolean("muki_kirikaetyuu2", false);
            editor.apply();
        } catch (Exception e) {
            e.getStackTrace();
        }

        // スクリーンサイズ取得
        try {
            // The touch thresholds are derived from the default display's size as getSize reports
            // it.
            WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
            Display dis = wm.getDefaultDisplay();
            screenSize = new Point();
            dis.getSize(screenSize);
        } catch (Exception e) {
            e.getStackTrace();
        }

        boolean hyouji = false;
        hyouji = intent.getBooleanExtra("hyouji", false);
        // "hyouji" shows the zones only while "dousatyuu" is on. When "dousatyuu" is off, the
        // zones are hidden and the restart notice is posted instead.
        if (hyouji && prefs.getBoolean("dousatyuu", true)) {
            showOverlay();
        }

        if (!prefs.getBoolean("dousatyuu", true)) {
            hideOverlay();
            showRestartNotification();
        }

        // スワイプサービス起動中なら領域を隠す
        if (isSwipeServiceRunning()) hideOverlay();

        // クリップ履歴監視
        registerClipListener();

        return START_NOT_STICKY;
    }

    /**
     * Filled by readClipboard and read by deliverResult; they carry the inserted row to the board.
     */
    String lastAddedClip = null;
    long lastAddedTime = 0L;

    /**
     * The A flags come from the first clip since the service was created and the B flags from
     * every later new text. The clipboard listener clears all six before each task.
     */
    boolean shouldSendDeletedA = false;
    boolean shouldSendAddedA   = false;
    boolean shouldSendDupA     = false;
    boolean shouldSendDeletedB = false;
    boolean shouldSendAddedB   = false;
    boolean shouldSendDupB     = false;

    /**
     * Time of the last clipboard event that started a task; 0 lets the first event through.
     */
    long lastClipTime = 0;

    /**
     * Pixel sizes set by the size-step table in applyLayoutSizes and showOverlay: zone1 for the
     * corner strips, zone2 for the flat bottom strips and zone3 for the side strips. They stay 0
     * until the first rebuild.
     */
    int zone1Width, zone1Height, zone2Width, zone2Height, zone3Width, zone3Height;

    /**
     * Left-edge zones 1, 2 and 5 launch on a drag to the right or upward. With the screen size
     * known, a drag must move right by more than a seventh of the width or up by more than a tenth
     * of the height. Otherwise, a release that moved less than 50 px right or less than 50 px up
     * hides the zone for 2500 ms.
     */
    public void attachTouchToZone1() {
        ryouikiView1.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                try {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        touchDownX = event.getX();
                        touchDownY = event.getY();
                    }

                    // スワイプサービス未起動の場合のみスワイプサービス起動
                    if (event.getAction() == MotionEvent.ACTION_UP && !isSwipeServiceRunning()) {
                        // Without a screen size, fixed thresholds of 100 px apply. Example: down
                        // at (10, 300) and up at (40, 290) moves 30 right and 10 up, so no launch;
                        // 40 is less than 10 + 50, so the zone hides for 2500 ms.
                        if (screenSize == null) {
                            if (touchDownX + 100 < event.getX() || touchDownY - 100 > event.getY()) {
                                launchSwipeService();
                            } else if (touchDownX + 50 > event.getX() || touchDownY - 50 < event.getY()) {
                                ryouikiView1.setVisibility(View.GONE);
                                Handler handler = new Handler();
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The SwipeService check runs when the 2500 ms end, not at
                                        // release, so a service started meanwhile keeps the zone
                                        // hidden.
                                        if(!isSwipeServiceRunning()) ryouikiView1.setVisibility(View.VISIBLE);
                                    }
                                }, 2500);
                            }
                        }
                        // Example on 1080 by 1920: down at (10, 300) and up at (200, 290) moves
                        // 190 right, which is over 1080 / 7 = 154, so launchSwipeService runs.
                        if (screenSize != null) {
                            if (touchDownX + screenSize.x / 7 < event.getX() || touchDownY - screenSize.y / 10 > event.getY()) {
                                launchSwipeService();
                            } else if (touchDownX + 50 > event.getX() || touchDownY - 50 < event.getY()) {
                                ryouikiView1.setVisibility(View.GONE);
                                Handler handler = new Handler();
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if(!isSwipeServiceRunning()) ryouikiView1.setVisibility(View.VISIBLE);
                                    }
                                }, 2500);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.getStackTrace();
                }
                return false;
            }
        });
    }

    /**
     * The same tests as zone 1, for the flat strip beside the left corner.
     */
    public void attachTouchToZone2() {
        ryouikiView2.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                try {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        touchDownX = event.getX();
                        touchDownY = event.getY();
                    }

                    // スワイプサービス未起動の場合のみスワイプサービス起動
                    if (event.getAction() == MotionEvent.ACTION_UP && !isSwipeServiceRunning()) {
                        if (screenSize == null) {
                            if (touchDownX + 100 < event.getX() || touchDownY - 100 > event.getY()) {
                                launchSwipeService();
                            } else if (touchDownX + 50 > event.getX() || touchDownY - 50 < event.getY()) {
                                ryouikiView2.setVisibility(View.GONE);
                                Handler handler = new Handler();
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if(!isSwipeServiceRunning()) ryouikiView2.setVisibility(View.VISIBLE);
                                    }
                                }, 2500);
                            }
                        }
                        if (screenSize != null) {
                            if (touchDownX + screenSize.x / 7 < event.getX() || touchDownY - screenSize.y / 10 > event.getY()) {
                                launchSwipeService();
                            } else if (touchDownX + 50 > event.getX() || touchDownY - 50 < event.getY()) {
                                ryouikiView2.setVisibility(View.GONE);
                                Handler handler = new Handler();
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if(!isSwipeServiceRunning()) ryouikiView2.setVisibility(View.VISIBLE);
                                    }
                                }, 2500);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.getStackTrace();
                }
                return false;
            }
        });
    }

    /**
     * Right-edge zones 3, 4 and 6 mirror the test: a drag to the left by more than a seventh of
     * the width, or up by more than a tenth of the height, launches. Example on 1080 by 1920: down
     * at (60, 300) and up at (50, 80) rises 220, over 192, so it launches although it hardly moved
     * sideways.
     */
    public void attachTouchToZone3() {
        ryouikiView3.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                try {

                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        touchDownX = event.getX();
                        touchDownY = event.getY();
                    }

                    // スワイプサービス未起動の場合のみスワイプサービス起動
                    if (event.getAction() == MotionEvent.ACTION_UP && !isSwipeServiceRunning()) {
                        if (screenSize == null) {
                            if (touchDownX - 100 > event.getX() || touchDownY - 100 > event.getY()) {
                                launchSwipeService();
                            } else if (touchDownX - 50 < event.getX() || touchDownY - 50 < event.getY()) {
                                ryouikiView3.setVisibility(View.GONE);
                                Handler handler = new Handler();
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if(!isSwipeServiceRunning()) ryouikiView3.setVisibility(View.VISIBLE);
                                    }
                                }, 2500);
                            }
                        }
                        if (screenSize != null) {
                            if (touchDownX - screenSize.x / 7 > event.getX() || touchDownY - screenSize.y / 10 > event.getY()) {
                                launchSwipeService();
                            } else if (touchDownX - 50 < event.getX() || touchDownY - 50 < event.getY()) {
                                ryouikiView3.setVisibility(View.GONE);
                                Handler handler = new Handler();
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if(!isSwipeServiceRunning()) ryouikiView3.setVisibility(View.VISIBLE);
                                    }
                                }, 2500);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.getStackTrace();
                }
                return false;
            }
        });
    }

    /**
     * The same mirrored tests as zone 3, for the flat strip beside the right corner.
     */
    public void attachTouchToZone4() {
        ryouikiView4.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                try {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        touchDownX = event.getX();
                        touchDownY = event.getY();
                    }

                    // スワイプサービス未起動の場合のみスワイプサービス起動
                    if (event.getAction() == MotionEvent.ACTION_UP && !isSwipeServiceRunning()) {
                        if (screenSize == null) {
                            if (touchDownX - 100 > event.getX() || touchDownY - 100 > event.getY()) {
                                launchSwipeService();
                            } else if (touchDownX - 50 < event.getX() || touchDownY - 50 < event.getY()) {
                                ryouikiView4.setVisibility(View.GONE);
                                Handler handler = new Handler();
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if(!isSwipeServiceRunning()) ryouikiView4.setVisibility(View.VISIBLE);
                                    }
                                }, 2500);
                            }
                        }
                        if (screenSize != null) {
                            if (touchDownX - screenSize.x / 7 > event.getX() || touchDownY - screenSize.y / 10 > event.getY()) {
                                launchSwipeService();
                            } else if (touchDownX - 50 < event.getX() || touchDownY - 50 < event.getY()) {
                                ryouikiView4.setVisibility(View.GONE);
                                Handler handler = new Handler();
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if(!isSwipeServiceRunning()) ryouikiView4.setVisibility(View.VISIBLE);
                                    }
                                }, 2500);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.getStackTrace();
                }
                return false;
            }
        });
    }

    /**
     * The same rightward and upward tests as zone 1, for the strip up the left edge.
     */
    public void attachTouchToZone5() {
        ryouikiView5.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                try {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        touchDownX = event.getX();
                        touchDownY = event.getY();
                    }

                    // スワイプサービス未起動の場合のみスワイプサービス起動
                    if (event.getAction() == MotionEvent.ACTION_UP && !isSwipeServiceRunning()) {
                        if (screenSize == null) {
                            if (touchDownX + 100 < event.getX() || touchDownY - 100 > event.getY()) {
                                launchSwipeService();
                            } else if (touchDownX + 50 > event.getX() || touchDownY - 50 < event.getY()) {
                                ryouikiView5.setVisibility(View.GONE);
                                Handler handler = new Handler();
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if(!isSwipeServiceRunning()) ryouikiView5.setVisibility(View.VISIBLE);
                                    }
                                }, 2500);
                            }
                        }
                        if (screenSize != null) {
                            if (touchDownX + screenSize.x / 7 < event.getX() || touchDownY - screenSize.y / 10 > event.getY()) {
                                launchSwipeService();
                            } else if (touchDownX + 50 > event.getX() || touchDownY - 50 < event.getY()) {
                                ryouikiView5.setVisibility(View.GONE);
                                Handler handler = new Handler();
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if(!isSwipeServiceRunning()) ryouikiView5.setVisibility(View.VISIBLE);
                                    }
                                }, 2500);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.getStackTrace();
                }
                return false;
            }
        });
    }

    /**
     * The same leftward and upward tests as zone 3, for the strip up the right edge.
     */
    public void attachTouchToZone6() {
        ryouikiView6.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                try {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        touchDownX = event.getX();
                        touchDownY = event.getY();
                    }

                    // スワイプサービス未起動の場合のみスワイプサービス起動
                    if (event.getAction() == MotionEvent.ACTION_UP && !isSwipeServiceRunning()) {
                        if (screenSize == null) {
                            if (touchDownX - 100 > event.getX() || touchDownY - 100 > event.getY()) {
                                launchSwipeService();
                            } else if (touchDownX - 50 < event.getX() || touchDownY - 50 < event.getY()) {
                                ryouikiView6.setVisibility(View.GONE);
                                Handler handler = new Handler();
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if(!isSwipeServiceRunning()) ryouikiView6.setVisibility(View.VISIBLE);
                                    }
                                }, 2500);
                            }
                        }
                        if (screenSize != null) {
                            if (touchDownX - screenSize.x / 7 > event.getX() || touchDownY - screenSize.y / 10 > event.getY()) {
                                launchSwipeService();
                            } else if (touchDownX - 50 < event.getX() || touchDownY - 50 < event.getY()) {
                                ryouikiView6.setVisibility(View.GONE);
                                Handler handler = new Handler();
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if(!isSwipeServiceRunning()) ryouikiView6.setVisibility(View.VISIBLE);
                                    }
                                }, 2500);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.getStackTrace();
                }
                return false;
            }
        });
    }
}
