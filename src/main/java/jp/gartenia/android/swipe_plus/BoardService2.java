package jp.gartenia.android.swipe_plus;

import android.app.ActivityManager;
import android.app.Service;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.animation.view.HideAnimator;
import com.animation.view.ShowAnimator;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.gc.materialdesign.views.ButtonFloat;

import java.util.ArrayList;
import java.util.List;

public class BoardService2 extends Service {

    /**
     * Returned by onBind. Because getService hands back the service object itself, a client bound
     * in the same process can call the public list-update methods directly; those methods touch
     * views, which Android allows only from the thread that created them.
     */
    public class BoardBinder extends Binder {
        BoardService2 getService() {
            return BoardService2.this;
        }
    }

    /**
     * Scans every running service reported by ActivityManager (the MAX_VALUE limit asks for all of
     * them) and compares the full class name. Any exception, including a missing system service,
     * makes the method answer false. The four methods below follow the same pattern with a
     * different class name; onConfigurationChanged and the delete button use them.
     */
    private boolean isMemoEditServiceRunning() {
        try {
            for (ActivityManager.RunningServiceInfo runningServiceInfo : ((ActivityManager) getSystemService(ACTIVITY_SERVICE)).getRunningServices(Integer.MAX_VALUE)) {
                if (runningServiceInfo.service.getClassName().equals("jp.gartenia.android.swipe_plus.MemoEditService")) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            e.getStackTrace();
            return false;
        }
    }

    /**
     * Same scan for MemoHensyuuService; a match makes onConfigurationChanged hide the board's
     * buttons and restart that service.
     */
    private boolean isMemoHensyuuServiceRunning() {
        try {
            for (ActivityManager.RunningServiceInfo runningServiceInfo : ((ActivityManager) getSystemService(ACTIVITY_SERVICE)).getRunningServices(Integer.MAX_VALUE)) {
                if (runningServiceInfo.service.getClassName().equals("jp.gartenia.android.swipe_plus.MemoHensyuuService")) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            e.getStackTrace();
            return false;
        }
    }

    /**
     * Same scan for ClipHensyuuService, used the same way by onConfigurationChanged.
     */
    private boolean isClipHensyuuServiceRunning() {
        try {
            for (ActivityManager.RunningServiceInfo runningServiceInfo : ((ActivityManager) getSystemService(ACTIVITY_SERVICE)).getRunningServices(Integer.MAX_VALUE)) {
                if (runningServiceInfo.service.getClassName().equals("jp.gartenia.android.swipe_plus.ClipHensyuuService")) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            e.getStackTrace();
            return false;
        }
    }

    /**
     * Checked on a worker thread by the delete button, so a second AllDeleteService is not started
     * while one is still running.
     */
    private boolean isAllDeleteServiceRunning() {
        try {
            for (ActivityManager.RunningServiceInfo runningServiceInfo : ((ActivityManager) getSystemService(ACTIVITY_SERVICE)).getRunningServices(Integer.MAX_VALUE)) {
                if (runningServiceInfo.service.getClassName().equals("jp.gartenia.android.swipe_plus.AllDeleteService")) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            e.getStackTrace();
            return false;
        }
    }

    /**
     * Same scan for ClipSettingService, the service the settings button starts.
     */
    private boolean isClipSettingServiceRunning() {
        try {
            for (ActivityManager.RunningServiceInfo runningServiceInfo : ((ActivityManager) getSystemService(ACTIVITY_SERVICE)).getRunningServices(Integer.MAX_VALUE)) {
                if (runningServiceInfo.service.getClassName().equals("jp.gartenia.android.swipe_plus.ClipSettingService")) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            e.getStackTrace();
            return false;
        }
    }

    /**
     * Static handle reused by every query in the class, for both the clip helper and the memo
     * helper: each method assigns it, queries, and on the normal path closes it before returning,
     * so no connection stays open between calls. Being static, it is shared by all instances of
     * the class.
     */
    static SQLiteDatabase database;
    /**
     * Backing list for the latest ClipHistoryAdapter; methods that rebuild the clip list assign a
     * new ArrayList here and build a new adapter over it.
     */
    List<ClipItem> clipItems = null;
    /**
     * Backing list for the latest MemoAdapter, replaced by a new ArrayList whenever the memo list
     * is rebuilt from the table.
     */
    List<MemoItem> memoItems = null;
    int savedIndex = 0;
    /**
     * Assigned to this service in onStartCommand and used as the inflater context of the pager
     * adapter; it is null until the first start command arrives.
     */
    Context serviceContext;
    /**
     * True while the memo page's floating button is slid in. The touch listener and onPageSelected
     * check it before animating, so a slide is not replayed on a button already in that position.
     */
    boolean floatButtonShown = true;
    /**
     * Last clipboard contents read by the list-building methods; primaryItem below is its first
     * item. When the clipboard is empty, getItemAt on null throws inside a try, and primaryItem
     * keeps whatever an earlier read left there.
     */
    ClipData primaryClip;
    /**
     * Set by the first ACTION_MOVE of a gesture and cleared on down and up, so lastTouchY is
     * compared only once it holds a position from the same gesture.
     */
    boolean touchMoving = false;
    boolean portrait = true;
    /**
     * Scroll position of the memo list as last reported by its scroll listener; close and
     * closeFully save it as "memo_listview_iti", which setupMemoTab passes to setSelection.
     */
    int memoScrollPos = 0;
    /**
     * True from bindLayerService until unbindLayerService runs; it guards the unbind so that calls
     * after the first have no effect, even though close, closeFully and onDestroy all request it.
     */
    private boolean bound = false;
    private LayerService2 layerService;
    private ViewPager viewPager;
    private Handler showHandler;
    private Handler hideHandler;
    private SharedPreferences prefs = null;
    /**
     * Binding callbacks arrive on the main thread. On connect, the board registers with
     * LayerService2 through connectBoard, then shows the clip notification unless "clip_notifi" is
     * false (default true). prefs must already be set; onStartCommand assigns it before starting
     * the thread that binds. Failures in the cast or calls are caught and dropped, which can leave
     * layerService assigned but not connected.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            try {
                layerService = ((LayerService2.LocalBinder) iBinder).getService();
                layerService.connectBoard();
                if (prefs.getBoolean("clip_notifi", true)) {
                    layerService.showClipNotificationWithText();
                }
            } catch (Exception e) {
                e.getStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // After this, layerService is null, and the calls in close and closeFully throw inside
            // their try blocks instead of reaching the service.
            layerService = null;
        }
    };
    /**
     * Null until the memo page is set up with at least one stored memo, or until reloadMemoList
     * runs. The memo methods call it inside try blocks, so on a null adapter their adapter steps
     * stop at the first access and the exception is caught.
     */
    private MemoAdapter memoAdapter = null;
    ClipData.Item primaryItem;
    ListView clipListView;
    LinearLayout clipZeroLayout;
    ClipboardManager clipboardManager;
    RelativeLayout closeButtonLayout;
    /**
     * Row count of the clip table, refreshed by a database query before each empty-or-list
     * decision and before the count label is drawn.
     */
    long clipCount = 0;
    /**
     * Index of the page last reported by onPageSelected (0 clips, 1 memos); it stays 0 until that
     * callback fires. The delete button passes it to AllDeleteService as the Intent flags.
     */
    int currentTab;
    RelativeLayout deleteButtonLayout;
    ButtonFloat floatButton;
    LinearLayout clipCountLayout;
    /**
     * Page view most recently inflated by TabPagerAdapter. setupClipTab and setupMemoTab look up
     * their list and empty-state views inside it, so they must run right after the inflate that
     * assigned it, as instantiateItem does.
     */
    LinearLayout currentPage = null;
    RelativeLayout fullCloseButtonLayout;
    RelativeLayout settingButtonLayout;
    LinearLayout tab1Layout;
    LinearLayout tab2Layout;
    TextView clipCountText;
    LinearLayout underBar1;
    LinearLayout underBar2;
    ListView memoListView;
    /**
     * True while the count panel is slid in. The two panel runnables flip it, and the tab handlers
     * read it to choose between scheduling a hide and showing the panel right away.
     */
    boolean panelVisible = true;
    LinearLayout memoZeroLayout;
    RelativeLayout zentaiLayout;
    ImageView shadowImage1;
    ImageView shadowImage2;
    ImageView shadowImage3;
    ImageView shadowImage4;
    long memoCount = 0;
    /**
     * Slides the count panel in over 200 ms and schedules hidePanelRunnable 2000 ms later on
     * hideHandler, so a show ends in an automatic hide unless a caller removes that callback
     * first. Example: shown at t=0, the slide ends near t=200 ms and the hide starts at t=2000 ms.
     */
    private final Runnable showPanelRunnable = new Runnable() {
        @Override
        public void run() {
            YoYo.with(Techniques.SlideInUp).duration(200).playOn(clipCountLayout);
            panelVisible = true;
            try {
                hideHandler.postDelayed(hidePanelRunnable, 2000);
            } catch (Exception e) {
                e.getStackTrace();
            }
        }
    };
    /**
     * Null until setupClipTab finds rows or reloadClipList runs; addClip, removeClip and the edit
     * methods replace or patch it, and it holds what the clip list shows.
     */
    private ClipHistoryAdapter clipAdapter = null;

    /**
     * Returning true asks the system to call onRebind rather than onBind when a client binds again
     * after all clients have unbound; onRebind here does nothing.
     */
    @Override
    public boolean onUnbind(Intent arg0) {
        return true;
    }

    /**
     * Scroll position of the clip list from its scroll listener; saved as "listview_iti" on close
     * and restored by setupClipTab.
     */
    int clipScrollPos = 0;


    void bindLayerService() {
        // BIND_AUTO_CREATE creates LayerService2 if it is not running. bound is set even though
        // the result of bindService is not checked.
        bindService(new Intent(this, LayerService2.class), serviceConnection, Context.BIND_AUTO_CREATE);
        bound = true;
    }

    /**
     * Drops every item whose text equals data, not just the first, and rebuilds the adapter from
     * the survivors with their current mark cleared and their timestamp and lock kept. Example:
     * texts ["a","b","a"] with data "a" leave ["b"]. The database and the count label are not
     * touched. If clipAdapter is null, the first getCount throws and the outer catch leaves the
     * list as it was.
     */
    public void removeClip(final String data) {
        try {
            clipItems = new ArrayList<>();
            for (int i = 0; i < clipAdapter.getCount(); i++) {
                if (!clipAdapter.getItem(i).text.equals(data)) {
                    clipItems.add(new ClipItem(clipAdapter.getItem(i).text, clipAdapter.getItem(i).timestamp, false, clipAdapter.getItem(i).locked));
                }
            }
            try {
                // The old adapter is emptied before a new one is attached; if clear fails, the
                // rebuild still goes ahead.
                clipAdapter.clear();
            } catch (Exception e) {
                e.getStackTrace();
            }
            // A fresh adapter over the new list replaces the old one instead of the old one being
            // notified, so the list view redraws from clipItems.
            clipAdapter = new ClipHistoryAdapter(getApplicationContext(), clipItems);
            clipListView.setAdapter(clipAdapter);
        } catch (Exception e2) {
            e2.getStackTrace();
        }
    }

    /**
     * Puts newclip at the top marked as current and pushes every earlier item down with its
     * current mark cleared. The database is only counted here, not written. The last parameter
     * is not used.
     */
    public void addClip(final String newclip, final long longtime, final int unused) {
        try {
            // The count comes from the clip table, so the empty-state choice reflects stored rows,
            // not the list built below; the list view is chosen for a first clip only if its row
            // is already stored when this runs.
            database = new ClipDbHelper(getApplicationContext()).getReadableDatabase();
            clipCount = DatabaseUtils.queryNumEntries(database, "mytable");
            database.close();
            if (clipCount == 0) {
                clipListView.setVisibility(View.GONE);
                clipZeroLayout.setVisibility(View.VISIBLE);
            } else {
                clipZeroLayout.setVisibility(View.GONE);
                clipListView.setVisibility(View.VISIBLE);
            }
            clipItems = new ArrayList<>();
            // The new entry goes first, marked current and unlocked. The loop below appends the
            // existing adapter items in order with current cleared; with no adapter yet, getCount
            // throws, the catch skips the copy, and the list holds only newclip.
            clipItems.add(new ClipItem(newclip, longtime, true, false));
            try {
                for (int i = 0; i < clipAdapter.getCount(); i++) {
                    clipItems.add(new ClipItem(clipAdapter.getItem(i).text, clipAdapter.getItem(i).timestamp, false, clipAdapter.getItem(i).locked));
                }
            } catch (Exception e) {
                e.getStackTrace();
            }
            try {
                clipAdapter.clear();
            } catch (Exception e2) {
                e2.getStackTrace();
            }
            clipAdapter = new ClipHistoryAdapter(getApplicationContext(), clipItems);
            clipListView.setAdapter(clipAdapter);
            // Re-reads the table count for the "n/100" label.
            updateClipCount();
        } catch (Exception e3) {
            e3.getStackTrace();
        }
    }

    /**
     * Unbinds only while bound is true and then clears it, so repeat calls have no effect.
     */
    void unbindLayerService() {
        if (bound) {
            unbindService(serviceConnection);
            bound = false;
        }
    }

    /**
     * Builds the clip page for TabPagerAdapter. It finds the views in currentPage, refreshes
     * clipCount and the label through updateClipCount, and installs the scroll tracker. When the
     * table has rows, it reads them newest first (_id DESC) into ClipItems and restores the saved
     * scroll position. With zero rows, only the empty-state layout is shown and clipAdapter keeps
     * its previous value.
     */
    public void setupClipTab() {
        try {
            clipListView = currentPage.findViewById(jp.gartenia.android.swipe_plus.R.id.clip_listview);
            clipZeroLayout = currentPage.findViewById(jp.gartenia.android.swipe_plus.R.id.clip_zero_layout);
            updateClipCount();
            clipListView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView arg0, int arg1) {
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // At the bottom of a non-empty list, the total count is stored instead of the
                    // first visible index, so the saved position points at the end. Example: 20
                    // items, first visible 15, 5 visible: 15+5 = 20 equals the total, so 20 is
                    // stored; with first visible 7 and 5 visible, 7 is stored.
                    if (totalItemCount != 0 && totalItemCount == firstVisibleItem + visibleItemCount) {
                        clipScrollPos = totalItemCount;
                    } else {
                        clipScrollPos = firstVisibleItem;
                    }
                }
            });
            ClipDbHelper clipDbHelper = new ClipDbHelper(getApplicationContext());
            // clipCount was just set by updateClipCount above; moving that call below this check
            // would leave the value from an earlier method here (0 on first use).
            if (clipCount == 0) {
                clipListView.setVisibility(View.GONE);
                clipZeroLayout.setVisibility(View.VISIBLE);
            } else {
                clipZeroLayout.setVisibility(View.GONE);
                clipListView.setVisibility(View.VISIBLE);
                clipItems = new ArrayList<>();
                try {
                    // Reads the clipboard once for the whole loop. With no primary clip, getItemAt
                    // throws, the catch leaves primaryItem as before, and the null primaryClip
                    // below leaves every row unmarked.
                    clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                    primaryClip = clipboardManager.getPrimaryClip();
                    primaryItem = primaryClip.getItemAt(0);
                } catch (Exception e) {
                    e.getStackTrace();
                }
                database = clipDbHelper.getReadableDatabase();
                // The loop feeds data as the text, data2 as the timestamp and data3 as the lock
                // flag into ClipItem. The _id DESC order puts the most recently inserted row
                // first.
                Cursor cursor = database.query("mytable", new String[]{"_id", "data", "data2", "data3"}, null, null, null, null, "_id DESC");
                if (cursor.moveToFirst()) {
                    for (int i = 0; i < cursor.getCount(); i++) {
                        String cliptext = cursor.getString(cursor.getColumnIndex("data"));
                        long cliptime = cursor.getLong(cursor.getColumnIndex("data2"));
                        // Only flag values 0 (unlocked) and 1 (locked) add a row; any other stored
                        // value skips it. A row is marked current when its text equals the
                        // clipboard text; if getText returns null, as for a non-text clip, the
                        // comparison throws and the inner catch skips that row.
                        int protectFlag = cursor.getInt(cursor.getColumnIndex("data3"));
                        try {
                            if (primaryClip != null) {
                                if (primaryItem.getText().toString().equals(cliptext)) {
                                    if (protectFlag == 0) {
                                        clipItems.add(new ClipItem( cliptext, cliptime, true, false));
                                    }
                                    if (protectFlag == 1) {
                                        clipItems.add(new ClipItem( cliptext, cliptime, true, true));
                                    }
                                } else {
                                    if (protectFlag == 0) {
                                        clipItems.add(new ClipItem( cliptext, cliptime, false, false));
                                    }
                                    if (protectFlag == 1) {
                                        clipItems.add(new ClipItem( cliptext, cliptime, false, true));
                                    }
                                }
                            } else {
                                if (protectFlag == 0) {
                                    clipItems.add(new ClipItem( cliptext, cliptime, false, false));
                                }
                                if (protectFlag == 1) {
                                    clipItems.add(new ClipItem( cliptext, cliptime, false, true));
                                }
                            }
                        } catch (Exception e2) {
                            e2.getStackTrace();
                        }
                        // Advancing outside the try keeps the loop in step with the cursor even
                        // when a row is skipped.
                        cursor.moveToNext();
                    }
                }
                cursor.close();
                database.close();
                clipAdapter = new ClipHistoryAdapter(getApplicationContext(), clipItems);
                clipListView.setAdapter(clipAdapter);
                // Restores the position saved by close or closeFully as "listview_iti", or 0 when
                // none was saved.
                clipListView.setSelection(prefs.getInt("listview_iti", 0));
            }
        } catch (Exception e3) {
            e3.getStackTrace();
        }
    }

    /**
     * Rebuilds the clip list from the table, newest first, with the same marking and flag rules as
     * setupClipTab, then refreshes the label. Unlike setupClipTab, it does not restore the saved
     * scroll position, and it creates an adapter even when the table is empty. An empty table also
     * replaces the clipboard with an empty-text clip and re-marks the memo list against it.
     */
    public void reloadClipList() {
        try {
            ClipDbHelper clipDbHelper = new ClipDbHelper(getApplicationContext());
            database = clipDbHelper.getReadableDatabase();
            clipCount = DatabaseUtils.queryNumEntries(database, "mytable");
            database.close();
            if (clipCount == 0) {
                clipListView.setVisibility(View.GONE);
                clipZeroLayout.setVisibility(View.VISIBLE);
                try {
                    // After this empty-text clip is set, the clipboard can equal only an empty
                    // stored text, so the memo refresh below leaves no other memo marked.
                    ClipData.Item item = new ClipData.Item("");
                    ClipDescription description = new ClipDescription("text_data", new String[]{ClipDescription.MIMETYPE_TEXT_URILIST});
                    ClipData clipData = new ClipData(description, item);
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                    clipboard.setPrimaryClip(clipData);
                } catch (Exception e) {
                    e.getStackTrace();
                }
                // Runs after the clipboard change so the memo page is compared against the new
                // contents.
                refreshMemoSelection();
            } else {
                clipZeroLayout.setVisibility(View.GONE);
                clipListView.setVisibility(View.VISIBLE);
            }
            try {
                // Empties the old list before dropping it; a null list (no earlier build) throws
                // into the catch and the rebuild continues.
                clipItems.clear();
            } catch (Exception e2) {
                e2.getStackTrace();
            }
            clipItems = new ArrayList<>();
            try {
                clipAdapter.clear();
            } catch (Exception e3) {
                e3.getStackTrace();
            }
            try {
                clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                primaryClip = clipboardManager.getPrimaryClip();
                primaryItem = primaryClip.getItemAt(0);
            } catch (Exception e4) {
                e4.getStackTrace();
            }
            // The helper from the count query is reused; a second readable handle is opened
            // because the first was closed right after counting.
            database = clipDbHelper.getReadableDatabase();
            Cursor cursor = database.query("mytable", new String[]{"_id", "data", "data2", "data3"}, null, null, null, null, "_id DESC");
            if (cursor.moveToFirst()) {
                for (int i = 0; i < cursor.getCount(); i++) {
                    String cliptext = cursor.getString(cursor.getColumnIndex("data"));
                    long cliptime = cursor.getLong(cursor.getColumnIndex("data2"));
                    int protectFlag = cursor.getInt(cursor.getColumnIndex("data3"));
                    try {
                        if (primaryClip != null) {
                            if (primaryItem.getText().toString().equals(cliptext)) {
                                if (protectFlag == 0) {
                                    clipItems.add(new ClipItem( cliptext, cliptime, true, false));
                                }
                                if (protectFlag == 1) {
                                    clipItems.add(new ClipItem( cliptext, cliptime, true, true));
                                }
                            } else {
                                if (protectFlag == 0) {
                                    clipItems.add(new ClipItem( cliptext, cliptime, false, false));
                                }
                                if (protectFlag == 1) {
                                    clipItems.add(new ClipItem( cliptext, cliptime, false, true));
                                }
                            }
                        } else {
                            if (protectFlag == 0) {
                                clipItems.add(new ClipItem( cliptext, cliptime, false, false));
                            }
                            if (protectFlag == 1) {
                                clipItems.add(new ClipItem( cliptext, cliptime, false, true));
                            }
                        }
                    } catch (Exception e5) {
                        e5.getStackTrace();
                    }
                    cursor.moveToNext();
                }
            }
            cursor.close();
            database.close();
            clipAdapter = new ClipHistoryAdapter(getApplicationContext(), clipItems);
            clipListView.setAdapter(clipAdapter);
            updateClipCount();
        } catch (Exception e6) {
            e6.getStackTrace();
        }
    }

    /**
     * Builds the memo page the way setupClipTab builds the clip page, with three differences. Memo
     * rows have no timestamp and keep their lock flag in data2, and the count label is not
     * touched. A touch listener slides the floating button out while the finger moves up the list
     * and back in while it moves down. The saved position is "memo_listview_iti".
     */
    public void setupMemoTab() {
        try {
            memoListView = currentPage.findViewById(jp.gartenia.android.swipe_plus.R.id.memo_listview);
            memoZeroLayout = currentPage.findViewById(jp.gartenia.android.swipe_plus.R.id.memo_zero_layout);
            memoListView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView arg0, int arg1) {
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    if (totalItemCount != 0 && totalItemCount == firstVisibleItem + visibleItemCount) {
                        memoScrollPos = totalItemCount;
                    } else {
                        memoScrollPos = firstVisibleItem;
                    }
                }
            });
            // Returning false leaves each event unconsumed, so the list still scrolls; exceptions
            // also return false.
            memoListView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    try {
                        // Down and up reset tracking so that the first move only records
                        // lastTouchY.
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            touchMoving = false;
                        }
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            touchMoving = false;
                        }
                        if (event.getAction() == MotionEvent.ACTION_MOVE) {
                            if (touchMoving) {
                                // A decreasing Y means the finger is moving up the screen, which
                                // scrolls the list forward. floatButtonShown stops the same
                                // animation from replaying on every move event.
                                if (lastTouchY > event.getY()) {
                                    if (floatButtonShown) {
                                        YoYo.with(Techniques.SlideOutDown).duration(200).playOn(floatButton);
                                        floatButtonShown = false;
                                    }
                                } else if (lastTouchY < event.getY() && !floatButtonShown) {
                                    YoYo.with(Techniques.SlideInUp).duration(200).playOn(floatButton);
                                    floatButtonShown = true;
                                }
                            }
                            // Recorded after the comparison, so the next move compares against
                            // this event's Y. Example: moves at y=500 then y=460 give 500 > 460,
                            // so the button slides out; a later move to y=480 slides it back in.
                            lastTouchY = event.getY();
                            touchMoving = true;
                        }
                        return false;
                    } catch (Exception e) {
                        e.getStackTrace();
                        return false;
                    }
                }
            });
            // The memo table count alone chooses between the empty-state layout and the list; the
            // other memo methods read memoCount again for the same choice.
            MemoDbHelper memoDbHelper = new MemoDbHelper(getApplicationContext());
            database = memoDbHelper.getReadableDatabase();
            memoCount = DatabaseUtils.queryNumEntries(database, "mytable");
            database.close();
            if (memoCount == 0) {
                memoListView.setVisibility(View.GONE);
                memoZeroLayout.setVisibility(View.VISIBLE);
            } else {
                memoZeroLayout.setVisibility(View.GONE);
                memoListView.setVisibility(View.VISIBLE);
                memoItems = new ArrayList<>();
                try {
                    clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                    primaryClip = clipboardManager.getPrimaryClip();
                    primaryItem = primaryClip.getItemAt(0);
                } catch (Exception e) {
                    e.getStackTrace();
                }
                database = memoDbHelper.getReadableDatabase();
                Cursor memocursor = database.query("mytable", new String[]{"_id", "data", "data2"}, null, null, null, null, "_id DESC");
                if (memocursor.moveToFirst()) {
                    for (int i = 0; i < memocursor.getCount(); i++) {
                        String memotext = memocursor.getString(memocursor.getColumnIndex("data"));
                        // As on the clip page, only flags 0 and 1 add a memo; other values skip
                        // the row, and a null clipboard text makes the comparison throw and skips
                        // it too.
                        int protectFlag = memocursor.getInt(memocursor.getColumnIndex("data2"));
                        try {
                            if (primaryClip != null) {
                                if (primaryItem.getText().toString().equals(memotext)) {
                                    if (protectFlag == 0) {
                                        memoItems.add(new MemoItem( memotext, true, false));
                                    }
                                    if (protectFlag == 1) {
                                        memoItems.add(new MemoItem( memotext, true, true));
                                    }
                                } else {
                                    if (protectFlag == 0) {
                                        memoItems.add(new MemoItem( memotext, false, false));
                                    }
                                    if (protectFlag == 1) {
                                        memoItems.add(new MemoItem( memotext, false, true));
                                    }
                                }
                            } else {
                                if (protectFlag == 0) {
                                    memoItems.add(new MemoItem( memotext, false, false));
                                }
                                if (protectFlag == 1) {
                                    memoItems.add(new MemoItem( memotext, false, true));
                                }
                            }
                        } catch (Exception e2) {
                            e2.getStackTrace();
                        }
                        memocursor.moveToNext();
                    }
                }
                memocursor.close();
                database.close();
                memoAdapter = new MemoAdapter(getApplicationContext(), memoItems);
                memoListView.setAdapter(memoAdapter);
                memoListView.setSelection(prefs.getInt("memo_listview_iti", 0));
            }
        } catch (Exception e3) {
            e3.getStackTrace();
        }
    }

    /**
     * Rebuilds the memo list from the table with the rules of setupMemoTab. It creates an adapter
     * even for an empty table. Unlike reloadClipList, it neither restores the saved position nor
     * changes the clipboard.
     */
    public void reloadMemoList() {
        try {
            MemoDbHelper memoDbHelper = new MemoDbHelper(getApplicationContext());
            database = memoDbHelper.getReadableDatabase();
            memoCount = DatabaseUtils.queryNumEntries(database, "mytable");
            database.close();
            if (memoCount == 0) {
                memoListView.setVisibility(View.GONE);
                memoZeroLayout.setVisibility(View.VISIBLE);
            } else {
                memoZeroLayout.setVisibility(View.GONE);
                memoListView.setVisibility(View.VISIBLE);
            }
            try {
                memoItems.clear();
            } catch (Exception e) {
                e.getStackTrace();
            }
            memoItems = new ArrayList<>();
            try {
                memoAdapter.clear();
            } catch (Exception e2) {
                e2.getStackTrace();
            }
            try {
                clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                primaryClip = clipboardManager.getPrimaryClip();
                primaryItem = primaryClip.getItemAt(0);
            } catch (Exception e3) {
                e3.getStackTrace();
            }
            database = memoDbHelper.getReadableDatabase();
            Cursor cursor = database.query("mytable", new String[]{"_id", "data", "data2"}, null, null, null, null, "_id DESC");
            if (cursor.moveToFirst()) {
                for (int i = 0; i < cursor.getCount(); i++) {
                    String memotext = cursor.getString(cursor.getColumnIndex("data"));
                    int protectFlag = cursor.getInt(cursor.getColumnIndex("data2"));
                    try {
                        if (primaryClip != null) {
                            if (primaryItem.getText().toString().equals(memotext)) {
                                if (protectFlag == 0) {
                                    memoItems.add(new MemoItem( memotext, true, false));
                                }
                                if (protectFlag == 1) {
                                    memoItems.add(new MemoItem( memotext, true, true));
                                }
                            } else {
                                if (protectFlag == 0) {
                                    memoItems.add(new MemoItem( memotext, false, false));
                                }
                                if (protectFlag == 1) {
                                    memoItems.add(new MemoItem( memotext, false, true));
                                }
                            }
                        } else {
                            if (protectFlag == 0) {
                                memoItems.add(new MemoItem(memotext, false, false));
                            }
                            if (protectFlag == 1) {
                                memoItems.add(new MemoItem( memotext, false, true));
                            }
                        }
                    } catch (Exception e4) {
                        e4.getStackTrace();
                    }
                    cursor.moveToNext();
                }
            }
            cursor.close();
            database.close();
            memoAdapter = new MemoAdapter(getApplicationContext(), memoItems);
            memoListView.setAdapter(memoAdapter);
        } catch (Exception e5) {
            e5.getStackTrace();
        }
    }

    // Moves the "current clipboard" mark to the memo that matches the clipboard text
    public void refreshMemoSelection() {
        // Walks the adapter by index and replaces items in place. An item marked current is
        // swapped for an unmarked copy (insert at i, then remove the old item that shifted to i +
        // 1), and an item whose text equals the clipboard text is swapped for a marked copy. Each
        // matching item gets marked, so duplicate texts can all be marked. Example: ["x" marked,
        // "y"] with clipboard "y" becomes ["x", "y" marked]. Insert plus remove keeps the count,
        // so the index loop stays aligned.
        int i = 0;
        try {
            clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            primaryClip = clipboardManager.getPrimaryClip();
            // With no primary clip, primaryItem keeps its earlier value, so marking follows the
            // last clipboard text read.
            if (primaryClip != null) {
                primaryItem = primaryClip.getItemAt(0);
            }
            try {
                while (i < memoAdapter.getCount()) {
                    try {
                        if (memoAdapter.getItem(i).current) {
                            String text = memoAdapter.getItem(i).text;
                            boolean memoFlag = memoAdapter.getItem(i).locked;
                            memoAdapter.insert(new MemoItem(text, false, memoFlag), i);
                            memoAdapter.remove(memoAdapter.getItem(i + 1));
                        }
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                    try {
                        if (primaryItem.getText().toString().equals(memoAdapter.getItem(i).text)) {
                            String text = memoAdapter.getItem(i).text;
                            boolean memoFlag = memoAdapter.getItem(i).locked;
                            memoAdapter.insert(new MemoItem(text, true, memoFlag), i);
                            memoAdapter.remove(memoAdapter.getItem(i + 1));
                        }
                    } catch (Exception e2) {
                        e2.getStackTrace();
                    }
                    i++;
                }
                memoAdapter.notifyDataSetChanged();
            } catch (Exception e3) {
                e3.getStackTrace();
            }
        } catch (Exception e4) {
            e4.getStackTrace();
        }
    }

    /**
     * Updates the empty-state choice from the memo table count, then removes the first adapter
     * item whose text equals "migi_select_str"; only one item goes even if several share the text.
     * When the preference is missing, getString returns null, equals(null) is false, and nothing
     * is removed.
     */
    public void removeSelectedMemo() {
        try {
            database = new MemoDbHelper(getApplicationContext()).getReadableDatabase();
            memoCount = DatabaseUtils.queryNumEntries(database, "mytable");
            database.close();
            if (memoCount == 0) {
                memoListView.setVisibility(View.GONE);
                memoZeroLayout.setVisibility(View.VISIBLE);
            } else {
                memoZeroLayout.setVisibility(View.GONE);
                memoListView.setVisibility(View.VISIBLE);
            }
            for (int i = 0; i < memoAdapter.getCount(); i++) {
                try {
                    if (memoAdapter.getItem(i).text.equals(prefs.getString("migi_select_str", null))) {
                        memoAdapter.remove(memoAdapter.getItem(i));
                        break;
                    }
                } catch (Exception e) {
                    e.getStackTrace();
                }
            }
            memoAdapter.notifyDataSetChanged();
        } catch (Exception e2) {
            e2.getStackTrace();
        }
    }

    /**
     * Applies an edit to the first memo whose text equals "migi_select_str": the item is swapped
     * in place for one with text "hensyuugo_text" and the same lock flag. If the clipboard holds
     * non-empty text, the new item is marked exactly when that text equals the edited text; if the
     * clipboard is empty, the item keeps its old mark. Example: with clipboard "abc", memo "old"
     * edited to "abc" becomes marked, and edited to "xyz" it is unmarked.
     */
    public void updateEditedMemo() {
        try {
            clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            primaryClip = clipboardManager.getPrimaryClip();
            // clipEmpty changes only when a primary clip exists; otherwise the value from the last
            // call (initially true) decides the branch below.
            if (primaryClip != null) {
                primaryItem = primaryClip.getItemAt(0);
                if (!(primaryItem.getText().toString() == null || primaryItem.getText().toString().equals(""))) {
                    clipEmpty = false;
                }
                if (primaryItem.getText().toString() == null || primaryItem.getText().toString().equals("")) {
                    clipEmpty = true;
                }
            }
            for (int i = 0; i < memoAdapter.getCount(); i++) {
                try {
                    if (memoAdapter.getItem(i).text.equals(prefs.getString("migi_select_str", null))) {
                        if (!clipEmpty) {
                            if (primaryItem.getText().toString().equals(prefs.getString("hensyuugo_text", null))) {
                                boolean memoFlag = memoAdapter.getItem(i).locked;
                                memoAdapter.insert(new MemoItem(prefs.getString("hensyuugo_text", null), true, memoFlag), i);
                                memoAdapter.remove(memoAdapter.getItem(i + 1));
                                break;
                            }
                            boolean memoFlag = memoAdapter.getItem(i).locked;
                            memoAdapter.insert(new MemoItem(prefs.getString("hensyuugo_text", null), false, memoFlag), i);
                            memoAdapter.remove(memoAdapter.getItem(i + 1));
                            break;
                        }
                        boolean currentFlag = memoAdapter.getItem(i).current;
                        boolean memoFlag = memoAdapter.getItem(i).locked;
                        memoAdapter.insert(new MemoItem(prefs.getString("hensyuugo_text", null), currentFlag, memoFlag), i);
                        memoAdapter.remove(memoAdapter.getItem(i + 1));
                        break;
                    }
                } catch (Exception e) {
                    e.getStackTrace();
                }
            }
            memoAdapter.notifyDataSetChanged();
        } catch (Exception e2) {
            e2.getStackTrace();
        }
    }

    /**
     * Flips the lock flag of the first memo whose text equals "migi_select_str"; the in-place swap
     * keeps its text, current mark and position.
     */
    public void toggleMemoFlag() {
        try {
            for (int i = 0; i < memoAdapter.getCount(); i++) {
                try {
                    if (memoAdapter.getItem(i).text.equals(prefs.getString("migi_select_str", null))) {
                        String text = memoAdapter.getItem(i).text;
                        boolean currentFlag = memoAdapter.getItem(i).current;
                        boolean memoFlag = memoAdapter.getItem(i).locked;
                        memoAdapter.insert(new MemoItem(text, currentFlag, !memoFlag), i);
                        memoAdapter.remove(memoAdapter.getItem(i + 1));
                        break;
                    }
                } catch (Exception e) {
                    e.getStackTrace();
                }
            }
            memoAdapter.notifyDataSetChanged();
        } catch (Exception e2) {
            e2.getStackTrace();
        }
    }

    /**
     * Clip counterpart of updateEditedMemo: the first item whose text equals "migi_select_str" is
     * replaced by one with text "hensyuugo_text", keeping its timestamp and lock flag. An empty
     * clipboard keeps the old current mark; otherwise the item is marked when the clipboard text
     * equals the new text. The label is refreshed afterwards.
     */
    public void updateEditedClip() {
        try {
            clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            primaryClip = clipboardManager.getPrimaryClip();
            if (primaryClip != null) {
                primaryItem = primaryClip.getItemAt(0);
                if (!(primaryItem.getText().toString() == null || primaryItem.getText().toString().equals(""))) {
                    clipEmpty = false;
                }
                if (primaryItem.getText().toString() == null || primaryItem.getText().toString().equals("")) {
                    clipEmpty = true;
                }
            }
            for (int i = 0; i < clipAdapter.getCount(); i++) {
                try {
                    if (clipAdapter.getItem(i).text.equals(prefs.getString("migi_select_str", null))) {
                        long cliptime = clipAdapter.getItem(i).timestamp;
                        boolean clipFlag = clipAdapter.getItem(i).locked;
                        if (clipEmpty) {
                            cliptime = clipAdapter.getItem(i).timestamp;
                            boolean currentFlag = clipAdapter.getItem(i).current;
                            clipFlag = clipAdapter.getItem(i).locked;
                            clipAdapter.insert(new ClipItem(prefs.getString("hensyuugo_text", null), cliptime, currentFlag, clipFlag), i);
                            clipAdapter.remove(clipAdapter.getItem(i + 1));
                        } else if (primaryItem.getText().toString().equals(prefs.getString("hensyuugo_text", null))) {
                            clipAdapter.insert(new ClipItem(prefs.getString("hensyuugo_text", null), cliptime, true, clipFlag), i);
                            clipAdapter.remove(clipAdapter.getItem(i + 1));
                        } else {
                            clipAdapter.insert(new ClipItem(prefs.getString("hensyuugo_text", null), cliptime, false, clipFlag), i);
                            clipAdapter.remove(clipAdapter.getItem(i + 1));
                        }
                        break;
                    }
                } catch (Exception e) {
                    e.getStackTrace();
                }
            }
            clipAdapter.notifyDataSetChanged();
            updateClipCount();
        } catch (Exception e2) {
            e2.getStackTrace();
        }
    }

    /**
     * Works like removeSelectedMemo on the clip list. The clip table count decides the empty
     * state, and when that count is zero, the clipboard is replaced by an empty-text clip and the
     * memo marks are recomputed. The first item matching "migi_select_str" is then removed from
     * the adapter and the label is redrawn.
     */
    public void removeSelectedClip() {
        try {
            database = new ClipDbHelper(getApplicationContext()).getReadableDatabase();
            clipCount = DatabaseUtils.queryNumEntries(database, "mytable");
            database.close();
            if (clipCount == 0) {
                clipListView.setVisibility(View.GONE);
                clipZeroLayout.setVisibility(View.VISIBLE);
                try {
                    ClipData.Item item = new ClipData.Item("");
                    ClipDescription description = new ClipDescription("text_data", new String[]{ClipDescription.MIMETYPE_TEXT_URILIST});
                    ClipData clipData = new ClipData(description, item);
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                    clipboard.setPrimaryClip(clipData);
                } catch (Exception e) {
                    e.getStackTrace();
                }
                refreshMemoSelection();
            } else {
                clipZeroLayout.setVisibility(View.GONE);
                clipListView.setVisibility(View.VISIBLE);
            }
            for (int i = 0; i < clipAdapter.getCount(); i++) {
                try {
                    if (clipAdapter.getItem(i).text.equals(prefs.getString("migi_select_str", null))) {
                        clipAdapter.remove(clipAdapter.getItem(i));
                        break;
                    }
                } catch (Exception e2) {
                    e2.getStackTrace();
                }
            }
            clipAdapter.notifyDataSetChanged();
            updateClipCount();
        } catch (Exception e3) {
            e3.getStackTrace();
        }
    }

    /**
     * Flips the lock flag on the first clip whose text equals "migi_select_str", keeping text,
     * timestamp and current mark; the label refresh re-reads the table count.
     */
    public void toggleClipFlag() {
        try {
            for (int i = 0; i < clipAdapter.getCount(); i++) {
                try {
                    if (clipAdapter.getItem(i).text.equals(prefs.getString("migi_select_str", null))) {
                        String text = clipAdapter.getItem(i).text;
                        long cliptime = clipAdapter.getItem(i).timestamp;
                        boolean currentFlag = clipAdapter.getItem(i).current;
                        boolean clipFlag = clipAdapter.getItem(i).locked;
                        clipAdapter.insert(new ClipItem(text, cliptime, currentFlag, !clipFlag), i);
                        clipAdapter.remove(clipAdapter.getItem(i + 1));
                        break;
                    }
                } catch (Exception e) {
                    e.getStackTrace();
                }
            }
            clipAdapter.notifyDataSetChanged();
            updateClipCount();
        } catch (Exception e2) {
            e2.getStackTrace();
        }
    }

    // Moves the "current clipboard" mark to the clip that matches the clipboard text
    public void refreshClipSelection() {
        // Same unmark-then-mark walk as refreshMemoSelection, applied to clips and keeping each
        // item's timestamp, followed by a label refresh.
        int i = 0;
        try {
            clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            primaryClip = clipboardManager.getPrimaryClip();
            if (primaryClip != null) {
                primaryItem = primaryClip.getItemAt(0);
            }
            try {
                while (i < clipAdapter.getCount()) {
                    try {
                        if (clipAdapter.getItem(i).current) {
                            String clipText = clipAdapter.getItem(i).text;
                            long cliptime = clipAdapter.getItem(i).timestamp;
                            boolean clipFlag = clipAdapter.getItem(i).locked;
                            clipAdapter.insert(new ClipItem(clipText, cliptime, false, clipFlag), i);
                            clipAdapter.remove(clipAdapter.getItem(i + 1));
                        }
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                    try {
                        if (primaryItem.getText().toString().equals(clipAdapter.getItem(i).text)) {
                            String clipText = clipAdapter.getItem(i).text;
                            long cliptime = clipAdapter.getItem(i).timestamp;
                            boolean clipFlag = clipAdapter.getItem(i).locked;
                            clipAdapter.insert(new ClipItem(clipText, cliptime, true, clipFlag), i);
                            clipAdapter.remove(clipAdapter.getItem(i + 1));
                        }
                    } catch (Exception e2) {
                        e2.getStackTrace();
                    }
                    i++;
                }
                clipAdapter.notifyDataSetChanged();
                updateClipCount();
            } catch (Exception e3) {
                e3.getStackTrace();
            }
        } catch (Exception e4) {
            e4.getStackTrace();
        }
    }

    /**
     * One binder per service instance, handed to every client by onBind.
     */
    private final IBinder binder = new BoardBinder();

    @Override
    public IBinder onBind(Intent arg0) {
        return binder;
    }

    /**
     * Rebuilds the overlay for the new orientation. The old view is removed, the screen size
     * re-read, and new layout parameters and a new layout made for landscape or portrait before
     * the view is re-added. setupBoardViews then re-finds the views and creates a new pager, so
     * both pages are reloaded from the database. If an editing or settings service is running, the
     * buttons are hidden at once and that service is stopped and started again.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        try {
            // Removing before re-adding keeps a single board window; if boardView was never added,
            // the exception skips the rest of this block, including the screen size refresh.
            windowManager.removeView(boardView);
            windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            Display display = windowManager.getDefaultDisplay();
            screenSize = new Point();
            display.getSize(screenSize);
        } catch (Exception e) {
            e.getStackTrace();
        }
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            portrait = false;
            try {
                // This is a side panel two fifths of the screen wide and full height. For
                // example, a 1920-pixel-wide screen gives (1920/5)*2 = 768.
                // Integer division happens before the multiply.
                layoutParams = new WindowManager.LayoutParams((screenSize.x/5)*2, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.TYPE_SYSTEM_ALERT, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
                layoutParams.gravity = Gravity.RIGHT|Gravity.CENTER_VERTICAL;
            } catch (Exception e22) {
                e22.getStackTrace();
            }
            try {
                boardView = inflater.inflate(R.layout.board_detail2_land, null);
            } catch (Exception e2222) {
                e2222.getStackTrace();
            }
        } else {
            portrait = true;
            try {
                // The portrait window is five eighths of the width by three fifths of the height,
                // anchored top right. Example: 1080x1920 gives (1080/8)*5 = 675 by (1920/5)*3 =
                // 1152. FLAG_NOT_FOCUSABLE keeps key input with the app underneath, and
                // FLAG_NOT_TOUCH_MODAL passes touches outside the window through to it.
                layoutParams = new WindowManager.LayoutParams((screenSize.x/8)*5, (screenSize.y/5)*3,
                        WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                        WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED|
                                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL|
                                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                        PixelFormat.TRANSLUCENT);
                layoutParams.gravity = Gravity.RIGHT|Gravity.TOP;
            } catch (Exception e22) {
                e22.getStackTrace();
            }
            try {
                boardView = inflater.inflate(R.layout.board_detail2, null);
            } catch (Exception e222) {
                e222.getStackTrace();
            }
        }
        try {
            windowManager.addView(boardView, layoutParams);
        } catch (Exception e) {
            e.getStackTrace();
        }
        // panelVisible is reset so setupBoardViews, which schedules the hide only when this flag
        // is set and the saved tab is 1, starts the count-panel timer again on the new layout.
        panelVisible = true;
        setupBoardViews();
        // The floating and settings buttons hide these four buttons and shadows before starting
        // MemoEditService or ClipSettingService, so a zero-duration hide puts the fresh views in
        // that state. The service is then stopped and started again, and the same steps repeat for
        // the other three services checked below.
        if (isMemoEditServiceRunning()) {
            YoYo.with(Techniques.ZoomOut).duration(0).playOn(fullCloseButtonLayout);
            YoYo.with(Techniques.ZoomOut).duration(0).playOn(closeButtonLayout);
            YoYo.with(Techniques.ZoomOut).duration(0).playOn(settingButtonLayout);
            YoYo.with(Techniques.ZoomOut).duration(0).playOn(deleteButtonLayout);
            YoYo.with(Techniques.FadeOut).duration(0).playOn(shadowImage1);
            YoYo.with(Techniques.FadeOut).duration(0).playOn(shadowImage2);
            YoYo.with(Techniques.FadeOut).duration(0).playOn(shadowImage3);
            YoYo.with(Techniques.FadeOut).duration(0).playOn(shadowImage4);
            try {
                stopService(new Intent(getApplicationContext(), MemoEditService.class));
            } catch (Exception e) {
                e.getStackTrace();
            }
            try {
                startService(new Intent(getApplicationContext(), MemoEditService.class));
            } catch (Exception e2222) {
                e2222.getStackTrace();
            }
        }
        if (isMemoHensyuuServiceRunning()) {
            YoYo.with(Techniques.ZoomOut).duration(0).playOn(fullCloseButtonLayout);
            YoYo.with(Techniques.ZoomOut).duration(0).playOn(closeButtonLayout);
            YoYo.with(Techniques.ZoomOut).duration(0).playOn(settingButtonLayout);
            YoYo.with(Techniques.ZoomOut).duration(0).playOn(deleteButtonLayout);
            YoYo.with(Techniques.FadeOut).duration(0).playOn(shadowImage1);
            YoYo.with(Techniques.FadeOut).duration(0).playOn(shadowImage2);
            YoYo.with(Techniques.FadeOut).duration(0).playOn(shadowImage3);
            YoYo.with(Techniques.FadeOut).duration(0).playOn(shadowImage4);
            try {
                stopService(new Intent(getApplicationContext(), MemoHensyuuService.class));
            } catch (Exception e) {
                e.getStackTrace();
            }
            try {
                startService(new Intent(getApplicationContext(), MemoHensyuuService.class));
            } catch (Exception e2222) {
                e2222.getStackTrace();
            }
        }
        if (isClipHensyuuServiceRunning()) {
            YoYo.with(Techniques.ZoomOut).duration(0).playOn(fullCloseButtonLayout);
            YoYo.with(Techniques.ZoomOut).duration(0).playOn(closeButtonLayout);
            YoYo.with(Techniques.ZoomOut).duration(0).playOn(settingButtonLayout);
            YoYo.with(Techniques.ZoomOut).duration(0).playOn(deleteButtonLayout);
            YoYo.with(Techniques.FadeOut).duration(0).playOn(shadowImage1);
            YoYo.with(Techniques.FadeOut).duration(0).playOn(shadowImage2);
            YoYo.with(Techniques.FadeOut).duration(0).playOn(shadowImage3);
            YoYo.with(Techniques.FadeOut).duration(0).playOn(shadowImage4);
            try {
                stopService(new Intent(getApplicationContext(), ClipHensyuuService.class));
            } catch (Exception e) {
                e.getStackTrace();
            }
            try {
                startService(new Intent(getApplicationContext(), ClipHensyuuService.class));
            } catch (Exception e2222) {
                e2222.getStackTrace();
            }
        }
        if (isClipSettingServiceRunning()) {
            YoYo.with(Techniques.ZoomOut).duration(0).playOn(fullCloseButtonLayout);
            YoYo.with(Techniques.ZoomOut).duration(0).playOn(closeButtonLayout);
            YoYo.with(Techniques.ZoomOut).duration(0).playOn(settingButtonLayout);
            YoYo.with(Techniques.ZoomOut).duration(0).playOn(deleteButtonLayout);
            YoYo.with(Techniques.FadeOut).duration(0).playOn(shadowImage1);
            YoYo.with(Techniques.FadeOut).duration(0).playOn(shadowImage2);
            YoYo.with(Techniques.FadeOut).duration(0).playOn(shadowImage3);
            YoYo.with(Techniques.FadeOut).duration(0).playOn(shadowImage4);
            try {
                stopService(new Intent(getApplicationContext(), ClipSettingService.class));
            } catch (Exception e) {
                e.getStackTrace();
            }
            try {
                startService(new Intent(getApplicationContext(), ClipSettingService.class));
            } catch (Exception e2222) {
                e2222.getStackTrace();
            }
        }
        // super runs last, after the rebuild.
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Only calls super; prefs, handlers and the window are all set up in onStartCommand, so a
     * client that only binds without starting the service gets none of them.
     */
    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * The unbind runs on a worker thread while the overlay is removed here; if the view was never
     * added, removeView throws and the catch ends the method.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (bound) {
                        unbindLayerService();
                    }
                } catch (Exception e) {
                    e.getStackTrace();
                }
            }
        }).start();
        try {
            windowManager.removeView(boardView);
        } catch (Exception e) {
            e.getStackTrace();
        }
    }

    @Override
    public void onRebind(Intent arg0) {
    }

    /**
     * Slides the count panel out over 200 ms and clears panelVisible; it schedules no show.
     */
    private final Runnable hidePanelRunnable = new Runnable() {
        @Override
        public void run() {
            YoYo.with(Techniques.SlideOutDown).duration(200).playOn(clipCountLayout);
            panelVisible = false;
        }
    };

    /**
     * Runs on every start request. Handlers, prefs and the context are reassigned and a bind is
     * attempted each time. The window, pager and open animation are built only on the first call,
     * because inflater stays set afterwards.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            showHandler = new Handler();
        } catch (Exception e) {
            e.getStackTrace();
        }
        try {
            hideHandler = new Handler();
        } catch (Exception e2) {
            e2.getStackTrace();
        }
        // MODE_MULTI_PROCESS makes getSharedPreferences re-check the file for changes written by
        // other processes. prefs is assigned before the binding thread starts because
        // onServiceConnected reads it.
        this.prefs = getSharedPreferences("swipe", Context.MODE_MULTI_PROCESS);
        serviceContext = this;
        // bindService is called off the main thread; the connection callbacks still arrive on the
        // main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    bindLayerService();
                } catch (Exception e) {
                    e.getStackTrace();
                }
            }
        }).start();
        // inflater doubles as the built-once flag: it is null only before the first window is
        // built.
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
                display.getSize(screenSize);
            } catch (Exception e2) {
                e2.getStackTrace();
            }
            try {

                // Uses the same sizing and layouts as onConfigurationChanged, computed from the
                // size read just above; if that read failed, screenSize is null and building the
                // parameters throws into the catch.
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    portrait = false;
                    try {
                        layoutParams = new WindowManager.LayoutParams((screenSize.x/5)*2, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.TYPE_SYSTEM_ALERT, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
                        layoutParams.gravity = Gravity.RIGHT|Gravity.CENTER_VERTICAL;
                    } catch (Exception e22) {
                        e22.getStackTrace();
                    }
                    try {
                        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
                    } catch (Exception e2222) {
                        e2222.getStackTrace();
                    }
                    try {
                        boardView = inflater.inflate(R.layout.board_detail2_land, null);
                    } catch (Exception e22222) {
                        e22222.getStackTrace();
                    }
                } else {
                    portrait = true;
                    try {
                        layoutParams = new WindowManager.LayoutParams((screenSize.x/8)*5, (screenSize.y/5)*3,
                                WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED|
                                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL|
                                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                                PixelFormat.TRANSLUCENT);
                        layoutParams.gravity = Gravity.RIGHT|Gravity.TOP;
                    } catch (Exception e22) {
                        e22.getStackTrace();
                    }
                    try {
                        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
                    } catch (Exception e22) {
                        e22.getStackTrace();
                    }
                    try {
                        boardView = inflater.inflate(R.layout.board_detail2, null);
                    } catch (Exception e222) {
                        e222.getStackTrace();
                    }
                }
            } catch (Exception e2222) {
                e2222.getStackTrace();
            }
            try {
                windowManager.addView(boardView, layoutParams);
            } catch (Exception e) {
                e.getStackTrace();
            }
            setupBoardViews();
            // Writes "muki_kirikaetyuu2" as false off the main thread once the board is up.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean("muki_kirikaetyuu2", false);
                        editor.apply();
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                }
            }).start();
            // Called only on this first build, not after a rotation.
            playOpenAnimation();
        }
        // START_NOT_STICKY: the system does not restart this service after killing it.
        return START_NOT_STICKY;
    }

    /**
     * Looks up the views in the current boardView, schedules the count-panel hide, wires the
     * button and tab listeners and builds the pager. It runs after each inflate, on first start
     * and on each configuration change, so the fields point at the live layout. The floating
     * button starts GONE, and onPageSelected makes it visible when the memo page is chosen.
     */
    public void setupBoardViews() {
        try {
            zentaiLayout = boardView.findViewById(jp.gartenia.android.swipe_plus.R.id.zentai);
            fullCloseButtonLayout = boardView.findViewById(jp.gartenia.android.swipe_plus.R.id.full_close_button);
            closeButtonLayout = boardView.findViewById(jp.gartenia.android.swipe_plus.R.id.close_button);
            settingButtonLayout = boardView.findViewById(jp.gartenia.android.swipe_plus.R.id.settei_button);
            deleteButtonLayout = boardView.findViewById(jp.gartenia.android.swipe_plus.R.id.delete_button);
            tab1Layout = boardView.findViewById(jp.gartenia.android.swipe_plus.R.id.tab1);
            tab2Layout = boardView.findViewById(jp.gartenia.android.swipe_plus.R.id.tab2);
            underBar1 = boardView.findViewById(jp.gartenia.android.swipe_plus.R.id.under_bar1);
            underBar2 = boardView.findViewById(jp.gartenia.android.swipe_plus.R.id.under_bar2);
            floatButton = boardView.findViewById(jp.gartenia.android.swipe_plus.R.id.buttonFloat);
            shadowImage1 = boardView.findViewById(jp.gartenia.android.swipe_plus.R.id.kabu_button_kage1);
            shadowImage2 = boardView.findViewById(jp.gartenia.android.swipe_plus.R.id.kabu_button_kage2);
            shadowImage3 = boardView.findViewById(jp.gartenia.android.swipe_plus.R.id.kabu_button_kage3);
            shadowImage4 = boardView.findViewById(jp.gartenia.android.swipe_plus.R.id.kabu_button_kage4);
            clipCountLayout = boardView.findViewById(jp.gartenia.android.swipe_plus.R.id.clip_kensuu);
            clipCountText = boardView.findViewById(jp.gartenia.android.swipe_plus.R.id.clip_kensuu_text);
            // On the clip tab, the panel hides 2000 ms after opening; both callbacks are removed
            // first, so a rebuild does not stack a second hide or keep a pending show.
            if (prefs.getInt("board_tab", 1) == 1 && panelVisible) {
                showHandler.removeCallbacks(showPanelRunnable);
                hideHandler.removeCallbacks(hidePanelRunnable);
                hideHandler.postDelayed(hidePanelRunnable, 2000);
            }
            // Hides the top buttons and shadows over 400 ms and starts MemoEditService from a
            // worker thread; showButtons plays the reverse animation.
            floatButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        YoYo.with(Techniques.ZoomOut).duration(400).playOn(fullCloseButtonLayout);
                        YoYo.with(Techniques.ZoomOut).duration(400).playOn(closeButtonLayout);
                        YoYo.with(Techniques.ZoomOut).duration(400).playOn(settingButtonLayout);
                        YoYo.with(Techniques.ZoomOut).duration(400).playOn(deleteButtonLayout);
                        YoYo.with(Techniques.FadeOut).duration(400).playOn(shadowImage1);
                        YoYo.with(Techniques.FadeOut).duration(400).playOn(shadowImage2);
                        YoYo.with(Techniques.FadeOut).duration(400).playOn(shadowImage3);
                        YoYo.with(Techniques.FadeOut).duration(400).playOn(shadowImage4);
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    startService(new Intent(getApplicationContext(), MemoEditService.class));
                                } catch (Exception e) {
                                    e.getStackTrace();
                                }
                            }
                        }).start();
                    } catch (Exception e2) {
                        e2.getStackTrace();
                    }
                }
            });
            floatButton.setVisibility(View.GONE);
            // BoardPagerController is created with new only to run setupViewPager; no activity
            // lifecycle runs for it, and it works on this service's fields.
            new BoardPagerController().setupViewPager();
            // Saved tab 1 selects page 0 and tab 2 selects page 1, each hiding the other
            // underline; any other value leaves both underlines visible and the pager on its
            // default page.
            if (prefs.getInt("board_tab", 1) == 1) {
                underBar2.setVisibility(View.GONE);
                viewPager.setCurrentItem(0);
            }
            if (prefs.getInt("board_tab", 1) == 2) {
                underBar1.setVisibility(View.GONE);
                viewPager.setCurrentItem(1);
            }
            // Tab clicks save the same "board_tab" value that onPageSelected saves, so either path
            // leaves the preference matching the page.
            tab1Layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putInt("board_tab", 1);
                                editor.apply();
                            }
                        }).start();
                        underBar1.setVisibility(View.VISIBLE);
                        underBar2.setVisibility(View.GONE);
                        viewPager.setCurrentItem(0);
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                }
            });
            tab2Layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putInt("board_tab", 2);
                                editor.apply();
                            }
                        }).start();
                        underBar2.setVisibility(View.VISIBLE);
                        underBar1.setVisibility(View.GONE);
                        viewPager.setCurrentItem(1);
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                }
            });
            closeButtonLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    close();
                }
            });
            // Starts AllDeleteService from a worker thread only when it is not already running,
            // passing currentTab (0 or 1) as the Intent flags.
            deleteButtonLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                if (!isAllDeleteServiceRunning()) {
                                    Intent intent = new Intent(getApplicationContext(), AllDeleteService.class);
                                    intent.setFlags(currentTab);
                                    startService(intent);
                                }
                            }
                        }).start();
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                }
            });
            // Plays the same hide as the floating button, then starts ClipSettingService from a
            // worker thread.
            settingButtonLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        YoYo.with(Techniques.ZoomOut).duration(400).playOn(fullCloseButtonLayout);
                        YoYo.with(Techniques.ZoomOut).duration(400).playOn(closeButtonLayout);
                        YoYo.with(Techniques.ZoomOut).duration(400).playOn(settingButtonLayout);
                        YoYo.with(Techniques.ZoomOut).duration(400).playOn(deleteButtonLayout);
                        YoYo.with(Techniques.FadeOut).duration(400).playOn(shadowImage1);
                        YoYo.with(Techniques.FadeOut).duration(400).playOn(shadowImage2);
                        YoYo.with(Techniques.FadeOut).duration(400).playOn(shadowImage3);
                        YoYo.with(Techniques.FadeOut).duration(400).playOn(shadowImage4);
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                startService(new Intent(getApplicationContext(), ClipSettingService.class));
                            }
                        }).start();
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                }
            });
            fullCloseButtonLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    closeFully();
                }
            });
        } catch (Exception e2) {
            e2.getStackTrace();
        }
    }

    /**
     * Plays the same eight animations the floating and settings buttons play; it is public so
     * bound clients can call it.
     */
    public void hideButtons() {
        YoYo.with(Techniques.ZoomOut).duration(400).playOn(fullCloseButtonLayout);
        YoYo.with(Techniques.ZoomOut).duration(400).playOn(closeButtonLayout);
        YoYo.with(Techniques.ZoomOut).duration(400).playOn(settingButtonLayout);
        YoYo.with(Techniques.ZoomOut).duration(400).playOn(deleteButtonLayout);
        YoYo.with(Techniques.FadeOut).duration(400).playOn(shadowImage1);
        YoYo.with(Techniques.FadeOut).duration(400).playOn(shadowImage2);
        YoYo.with(Techniques.FadeOut).duration(400).playOn(shadowImage3);
        YoYo.with(Techniques.FadeOut).duration(400).playOn(shadowImage4);
    }

    /**
     * Reverses hideButtons with zoom-in and fade-in. new Handler() binds to the calling thread's
     * Looper; on a thread without one the constructor throws and the catch drops the request. The
     * 1 ms delay defers the animations to a later pass of that loop.
     */
    public void showButtons() {

        try {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    YoYo.with(Techniques.ZoomIn).duration(400).playOn(fullCloseButtonLayout);
                    YoYo.with(Techniques.ZoomIn).duration(400).playOn(closeButtonLayout);
                    YoYo.with(Techniques.ZoomIn).duration(400).playOn(settingButtonLayout);
                    YoYo.with(Techniques.ZoomIn).duration(400).playOn(deleteButtonLayout);
                    YoYo.with(Techniques.FadeIn).duration(400).playOn(shadowImage1);
                    YoYo.with(Techniques.FadeIn).duration(400).playOn(shadowImage2);
                    YoYo.with(Techniques.FadeIn).duration(400).playOn(shadowImage3);
                    YoYo.with(Techniques.FadeIn).duration(400).playOn(shadowImage4);
                }
            }, 1);
        } catch (Exception e) {
            e.getStackTrace();
        }
    }

    /**
     * Whether the clipboard text was empty at the last read by updateEditedMemo or
     * updateEditedClip; it starts true and keeps its value when there is no primary clip.
     */
    boolean clipEmpty = true;
    /**
     * Set by close or closeFully and never cleared, so after the first close request, later ones
     * are ignored while the 300 ms shutdown runs.
     */
    boolean closing = false;
    /**
     * The overlay's root view; it is replaced on each configuration change and removed from the
     * window manager in onDestroy.
     */
    View boardView = null;


    /**
     * Starts a 300 ms ShowAnimator on zentaiLayout, deferred by 1 ms on a Handler of the calling
     * thread.
     */
    public void playOpenAnimation() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                new ShowAnimator(zentaiLayout).duration(300L).start();
            }
        }, 1);
    }

    private float lastTouchY;

    WindowManager windowManager = null;
    WindowManager.LayoutParams layoutParams = null;
    /**
     * Non-null after the first onStartCommand, which treats null as the signal to build the
     * window.
     */
    LayoutInflater inflater = null;
    /**
     * Display size in pixels from Display.getSize; both layouts size the window as fractions of
     * it.
     */
    Point screenSize = null;

    /**
     * Starts the shutdown. It saves both scroll positions, plays a 300 ms HideAnimator, and on a
     * worker thread starts ClipService, detaches from LayerService2 and unbinds. After 300 ms it
     * writes "board_select_closing" as false and calls stopSelf; onDestroy then removes the window
     * once no client is bound. Unlike closeFully, it starts ClipService and leaves the
     * notification and "hyoujityuu" alone.
     */
    public void close() {
        if (!this.closing) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putInt("listview_iti", clipScrollPos);
                    editor.putInt("memo_listview_iti", memoScrollPos);
                    editor.apply();
                }
            }).start();
            // Set right after the preference thread starts, so a second tap that arrives here
            // finds closing set and does nothing.
            closing = true;
            new HideAnimator(zentaiLayout).duration(300L).start();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        startService(new Intent(getApplicationContext(), ClipService.class));
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                    try {
                        layerService.disconnectBoard();
                    } catch (Exception e2) {
                        e2.getStackTrace();
                    }
                    try {
                        unbindLayerService();
                    } catch (Exception e3) {
                        e3.getStackTrace();
                    }
                }
            }).start();
            // The 300 ms delay matches the HideAnimator duration above, so the service stops once
            // the hide animation has had its full length.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean("board_select_closing", false);
                        editor.apply();
                        stopSelf();
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                }
            }, 300);
        }
    }

    /**
     * Like close, but instead of starting ClipService it dismisses the LayerService2 foreground
     * notification when "clip_notifi" is true. It also writes "hyoujityuu" as 0 together with the
     * scroll positions, all on one worker thread before detaching and unbinding.
     */
    public void closeFully() {
        if (!this.closing) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // layerService is null if the connection never completed or has dropped; the
                    // catch lets the prefs be saved and the unbind run.
                    try {
                        if (prefs.getBoolean("clip_notifi", true)) {
                            layerService.dismissClipForeground();
                        }
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putInt("listview_iti", clipScrollPos);
                    editor.putInt("memo_listview_iti", memoScrollPos);
                    editor.putInt("hyoujityuu", 0);
                    editor.apply();
                    try {
                        layerService.disconnectBoard();
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                    try {
                        unbindLayerService();
                    } catch (Exception e2) {
                        e2.getStackTrace();
                    }
                }
            }).start();
            this.closing = true;
            new HideAnimator(zentaiLayout).duration(300L).start();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean("board_select_closing", false);
                        editor.apply();
                        BoardService2.this.stopSelf();
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                }
            }, 300);
        }
    }


    /**
     * Queries the clip table count and shows it as "count/100"; for example, 37 rows show
     * "37/100". The 100 is only text here, and this method caps nothing. If clipCountText has not
     * been looked up yet, setText throws and the catch leaves the label as it was.
     */
    public void updateClipCount() {
        try {
            database = new ClipDbHelper(getApplicationContext()).getReadableDatabase();
            clipCount = DatabaseUtils.queryNumEntries(database, "mytable");
            database.close();
            clipCountText.setText(clipCount + "/100");
        } catch (Exception e) {
            e.getStackTrace();
        }
    }

    /**
     * Holds the pager setup and its adapter. Apart from the adapter and page count it keeps no
     * state of its own, reading and writing the outer service's viewPager, prefs, panel handlers
     * and floating button.
     */
    private final class BoardPagerController extends android.support.v4.app.FragmentActivity {

        private TabPagerAdapter tabAdapter;

        /**
         * Two pages: index 0 is the clip list and index 1 the memo list.
         */
        private int pageCount = 2;

        public void setupViewPager() {
            tabAdapter = new TabPagerAdapter(serviceContext);
            viewPager = boardView.findViewById(jp.gartenia.android.swipe_plus.R.id.awesomepager);
            viewPager.setAdapter(tabAdapter);
            // With a limit of 2 and only two pages, the pager keeps both pages alive, so switching
            // tabs does not instantiate them again.
            viewPager.setOffscreenPageLimit(2);
            viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                // Page 0 stores tab 1, hides the floating button if it is shown and restarts the
                // panel timer: a visible panel hides 2000 ms from now, while a hidden one slides
                // in at once and hides 2000 ms after that. Page 1 stores tab 2, shows the floating
                // button and hides a visible panel at once. Example: moving from memos back to
                // clips with the panel hidden shows it at about 0 ms and hides it at 2000 ms.
                @Override
                public void onPageSelected(int i) {
                    currentTab = i;
                    if (i == 0) {
                        try {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    SharedPreferences.Editor editor = prefs.edit();
                                    editor.putInt("board_tab", 1);
                                    editor.apply();
                                }
                            }).start();
                            underBar1.setVisibility(View.VISIBLE);
                            underBar2.setVisibility(View.GONE);
                            if (floatButtonShown) {
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        YoYo.with(Techniques.SlideOutDown).duration(200).playOn(floatButton);
                                        floatButtonShown = false;
                                    }
                                }, 1);
                            }
                            if (panelVisible) {
                                try {
                                    showHandler.removeCallbacks(showPanelRunnable);
                                } catch (Exception e) {
                                    e.getStackTrace();
                                }
                                try {
                                    hideHandler.removeCallbacks(hidePanelRunnable);
                                } catch (Exception e2) {
                                    e2.getStackTrace();
                                }
                                try {
                                    hideHandler.postDelayed(hidePanelRunnable, 2000);
                                } catch (Exception e3) {
                                    e3.getStackTrace();
                                }
                            } else {
                                try {
                                    showHandler.removeCallbacks(showPanelRunnable);
                                } catch (Exception e4) {
                                    e4.getStackTrace();
                                }
                                try {
                                    hideHandler.removeCallbacks(hidePanelRunnable);
                                } catch (Exception e5) {
                                    e5.getStackTrace();
                                }
                                try {
                                    showHandler.postDelayed(showPanelRunnable,0);
                                } catch (Exception e6) {
                                    e6.getStackTrace();
                                }
                            }
                        } catch (Exception e7) {
                            e7.getStackTrace();
                        }
                    }
                    if (i == 1) {
                        try {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    SharedPreferences.Editor editor = prefs.edit();
                                    editor.putInt("board_tab", 2);
                                    editor.apply();
                                }
                            }).start();
                            underBar2.setVisibility(View.VISIBLE);
                            underBar1.setVisibility(View.GONE);
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // The button starts GONE from setupBoardViews, so it is made
                                    // visible before sliding in.
                                    floatButton.setVisibility(View.VISIBLE);
                                    YoYo.with(Techniques.SlideInUp).duration(200).playOn(floatButton);
                                    floatButtonShown = true;
                                }
                            }, 1);
                            if (panelVisible) {
                                showHandler.removeCallbacks(showPanelRunnable);
                                hideHandler.removeCallbacks(hidePanelRunnable);
                                hideHandler.postDelayed(hidePanelRunnable, 0);
                            }
                        } catch (Exception e10) {
                            e10.getStackTrace();
                        }
                    }
                }

                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                }
            });
        }

        /**
         * Inflates the clip page layout for position 0 and the memo page layout for position 1,
         * and uses the inflated view itself as the page key.
         */
        private class TabPagerAdapter extends PagerAdapter {

            private LayoutInflater inflater;

            public TabPagerAdapter(Context context) {
                inflater = LayoutInflater.from(context);
            }

            @Override
            public int getCount() {
                return pageCount;
            }

            @Override
            public int getItemPosition(Object object) {
                // POSITION_NONE tells the pager to treat every existing page as changed whenever
                // this adapter is notified.
                return PagerAdapter.POSITION_NONE;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // currentPage is assigned before the setup call because setupClipTab and
                // setupMemoTab look up their views in it.
                if (position == 0) {
                    currentPage = (LinearLayout) inflater.inflate(jp.gartenia.android.swipe_plus.R.layout.board_tab1, null);
                    setupClipTab();
                }
                if (position == 1) {
                    currentPage = (LinearLayout) inflater.inflate(jp.gartenia.android.swipe_plus.R.layout.board_tab2, null);
                    setupMemoTab();
                }
                container.addView(currentPage);
                return currentPage;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // Identity check: a page matches only the exact view instantiateItem returned for
                // it.
                return view == object;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {

            }

            @Override
            public void startUpdate(ViewGroup container) {
            }

            @Override
            public void finishUpdate(ViewGroup container) {
            }

            @Override
            public void restoreState(Parcelable state, ClassLoader loader) {
            }

            @Override
            public Parcelable saveState() {
                return null;
            }

        }

    }

}
