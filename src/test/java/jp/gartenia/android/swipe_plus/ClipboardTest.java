/*
 * Tests the clipboard features through the app's overlay windows. These are: copies made anywhere
 * captured into a SQLite history, the board with its history and memo tabs, row menus, delete-all,
 * settings, memo import and export, quick web search, text shared in from other apps, and the
 * notification and shortcut that open the board. setUp starts the app and its zones before each
 * test. Results are read both from the stores, through ClipDbHelper and MemoDbHelper, and from the
 * list rows on screen, so stored data and display are checked against each other. The helpers wait
 * real time before copies and shares.
 */
package jp.gartenia.android.swipe_plus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Notification;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Clipboard history, the board, its row actions, memos and the ways in and out of them. */
@RunWith(RobolectricTestRunner.class)
public class ClipboardTest {
    private Application app;
    private ClipboardManager clipboard;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = Host.start();
        Host.launch();
        clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // The same "swipe" file and MODE_MULTI_PROCESS that NotifiCaptureKakuninActivity opens.
        prefs = app.getSharedPreferences("swipe", Context.MODE_MULTI_PROCESS);
    }

    // ---- job 16: history capture

    @Test
    public void copiesAnywhereGoIntoTheHistory() {
        copy("alpha");
        copy("beta");
        copy("alpha"); // already stored: no second row
        copy("");      // nothing to store
        // stored lists by row id, newest first, so alpha stays below beta although it was copied
        // again last: the repeat added no row.
        assertEquals(List.of("beta", "alpha"), stored(new ClipDbHelper(app)));
        // The notification shows the clipboard's current text, which is alpha again.
        assertEquals("alpha", clipNotificationText());
        assertNull(Host.service(QuickSearchService.class)); // no board open: no search icon
        openBoardFromPanel();
        copy("gamma");
        // Once the board is open, a new copy appears on top, is marked as the clipboard's current
        // text, raises the count to 3 of the 100 limit, and brings up the search icon.
        assertEquals(List.of("gamma", "beta", "alpha"), rows("clip_listview"));
        assertEquals("gamma", pinnedRow("clip_listview"));
        assertEquals("3/100", text("clip_kensuu_text"));
        assertNotNull(Host.find("quick_img"));
    }

    @Test
    public void captureGoesOnWhenTheBoardIsTakenDownAndEndsWithTheZoneService() {
        openBoardFromPanel();
        Host.kill(BoardService2.class); // the system takes the board down; the zone service still binds it
        copy("alpha");
        assertEquals(List.of("alpha"), stored(new ClipDbHelper(app)));

        // Capture depends on LayerService2 even while BoardService2 is gone.
        Host.kill(LayerService2.class); // and the zone service: no copy is taken any more
        copy("beta");
        assertEquals(List.of("alpha"), stored(new ClipDbHelper(app)));
    }

    // ---- job 17: the board

    @Test
    public void panelButtonSevenShowsTheClipButtonThatOpensTheBoard() {
        copy("alpha");
        copy("beta");
        openPanel();
        Host.click("button7");
        // img1's root is the floating clip button's window. A drag by (100, 60) must store
        // params_x 100 and params_y 60 and move the window to match, so the button starts at 0, 0.
        View button = Host.find("img1").getRootView();
        drag(button, 100, 60);
        assertEquals(prefs.getInt("params_x", 0), ((WindowManager.LayoutParams) button.getLayoutParams()).x);
        assertEquals(100, prefs.getInt("params_x", 0));
        assertEquals(60, prefs.getInt("params_y", 0));
        drag(button, 0, 0); // a tap
        // The tap opens the board and also leaves ClipService stopped.
        assertNull(Host.service(ClipService.class));
        assertEquals(List.of("beta", "alpha"), rows("clip_listview"));
        // Every copy here is well under a minute old, yet at least one row reads "1 min ago".
        assertTrue(Host.texts(Host.find("clip_listview")).contains("1 min ago"));
        assertEquals("2/100", text("clip_kensuu_text"));
        // tab2 switches to the memos: with none stored, the empty view and the add button show.
        Host.click("tab2");
        assertNotNull(Host.find("memo_zero_layout"));
        assertNotNull(Host.find("buttonFloat"));
        Host.click("close_button"); // the clip button comes back where it was left
        assertEquals(100, ((WindowManager.LayoutParams) Host.find("img1").getRootView().getLayoutParams()).x);
    }

    // ---- job 18: copy

    @Test
    public void tappingAHistoryOrMemoRowCopiesItAndClosesTheBoard() {
        copy("alpha");
        copy("beta");
        SQLiteDatabase memo = new MemoDbHelper(app).getWritableDatabase();
        memo.execSQL("insert into mytable (data, data2) values ('a memo', 0)");
        memo.close();
        openBoardFromPanel();
        click(row("clip_listview", "beta"), R.id.hidari); // already on the clipboard: it just closes
        assertNull(Host.service(BoardService2.class));
        assertEquals("beta", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // The board closed after the first copy, so the clip button is tapped again to reopen it.
        drag(Host.find("img1").getRootView(), 0, 0);
        click(row("clip_listview", "alpha"), R.id.hidari);
        assertEquals("alpha", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // Copying a different row shows a toast and closes the board, and both the clip button and
        // the search icon come back.
        assertEquals("Copied to the clipboard", ShadowToast.getTextOfLatestToast());
        assertNull(Host.service(BoardService2.class));
        assertNotNull(Host.find("img1")); // the clip button is back
        assertNotNull(Host.find("quick_img"));

        drag(Host.find("img1").getRootView(), 0, 0);
        Host.click("tab2");
        click(row("memo_listview", "a memo"), R.id.hidari);
        assertEquals("a memo", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertNull(Host.service(BoardService2.class));
        // Copying a memo puts it on the clipboard but adds nothing to the clip history.
        assertEquals(List.of("beta", "alpha"), stored(new ClipDbHelper(app)));
    }

    // ---- job 19: clip actions

    @Test
    public void theRowMenuDeletesMovesEditsProtectsAndShares() {
        // Five copies give a history of five, four, three, two, one, newest first.
        for (String t : new String[] {"one", "two", "three", "four", "five"}) {
            copy(t);
        }
        openBoardFromPanel();
        clipMenu("one", "button1"); // delete, but cancel
        Host.click("dialog_button1");
        // After a cancel the row menu is still open, so button1 is clicked directly;
        // dialog_button2 confirms.
        Host.click("button1"); // delete, then confirm
        Host.click("dialog_button2");
        clipMenu("two", "button5"); // move to memos, then confirm
        Host.click("dialog_button2_move");
        // Moving a clip to the memos removes it from the history and inserts it into the memo
        // store.
        assertEquals(List.of("five", "four", "three"), stored(new ClipDbHelper(app)));
        assertEquals(List.of("five", "four", "three"), rows("clip_listview"));
        assertEquals(List.of("two"), stored(new MemoDbHelper(app)));
        assertEquals(List.of("two"), rows("memo_listview"));

        clipMenu("three", "button2"); // edit
        ((TextView) Host.find("editText1")).setText("three, edited");
        // tab3 closes the editor and saves the text.
        Host.click("tab3");
        // The edited row keeps its place in _id order, so the edit updated the existing row rather
        // than inserting a new one.
        assertEquals(List.of("five", "four", "three, edited"), stored(new ClipDbHelper(app)));
        assertEquals(List.of("five", "four", "three, edited"), rows("clip_listview"));

        clipMenu("four", "button3"); // protect
        assertEquals("Protected", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, row("clip_listview", "four").findViewById(R.id.hogo_img).getVisibility());
        // Protection is stored as data3 = 1 on the clip row.
        assertEquals(List.of("four"), protectedClips());
        clipMenu("four", "button3"); // and unprotect
        assertEquals("No longer protected", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, row("clip_listview", "four").findViewById(R.id.hogo_img).getVisibility());
        assertEquals(List.of(), protectedClips());

        clipMenu("five", "button4"); // share
        // The last intent sent out of the app is a chooser wrapping an ACTION_SEND that carries
        // the row's text; sharing also closes the board.
        Intent chooser = Host.outsideStarts().get(Host.outsideStarts().size() - 1);
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("five", send.getStringExtra(Intent.EXTRA_TEXT));
        assertNull(Host.service(BoardService2.class));
    }

    // ---- job 20: memos

    @Test
    public void memosAreWrittenDeletedEditedProtectedAndShared() {
        openBoardFromPanel();
        Host.click("tab2");
        for (String t : new String[] {"milk", "eggs", "milk", "bread", "tea"}) { // "milk" twice: kept once
            Host.click("buttonFloat");
            ((TextView) Host.find("editText1")).setText(t);
            Host.click("tab3");
        }
        // tea is newest; the second milk added no row, so milk keeps its first, oldest place.
        assertEquals(List.of("tea", "bread", "eggs", "milk"), stored(new MemoDbHelper(app)));
        assertEquals(List.of("tea", "bread", "eggs", "milk"), rows("memo_listview"));

        memoMenu("milk", "button1"); // delete, then confirm
        Host.click("dialog_button2");
        // Memo actions have their own toast texts, distinct from those of the history tab.
        assertEquals("Memo deleted", ShadowToast.getTextOfLatestToast());
        memoMenu("eggs", "button2"); // edit
        ((TextView) Host.find("editText1")).setText("six eggs");
        Host.click("tab3");
        assertEquals(List.of("tea", "bread", "six eggs"), stored(new MemoDbHelper(app)));
        assertEquals(List.of("tea", "bread", "six eggs"), rows("memo_listview"));

        // Protecting and unprotecting a memo toggles its hogo_img mark, as with clips.
        memoMenu("bread", "button3"); // protect
        assertEquals("Memo protected", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, row("memo_listview", "bread").findViewById(R.id.hogo_img).getVisibility());
        memoMenu("bread", "button3"); // and unprotect
        assertEquals("Memo no longer protected", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, row("memo_listview", "bread").findViewById(R.id.hogo_img).getVisibility());

        // A memo is shared through the same chooser and closes the board.
        memoMenu("tea", "button4"); // share
        Intent send = Host.outsideStarts().get(Host.outsideStarts().size() - 1).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("tea", send.getStringExtra(Intent.EXTRA_TEXT));
        assertNull(Host.service(BoardService2.class));
    }

    // ---- job 21: delete all

    @Test
    public void deleteAllKeepsTheProtectedEntriesOfTheOpenTab() {
        for (String t : new String[] {"one", "two", "three"}) {
            copy(t);
        }
        openBoardFromPanel();
        clipMenu("two", "button3"); // protect "two"
        Host.click("tab2");
        for (String t : new String[] {"memo a", "memo b"}) {
            Host.click("buttonFloat");
            ((TextView) Host.find("editText1")).setText(t);
            Host.click("tab3");
        }
        // Protects memo a, so each tab now holds one protected entry.
        memoMenu("memo a", "button3");

        // Delete-all works on the open tab only: on the memo tab it keeps the protected memo a and
        // leaves all three clips.
        Host.click("delete_button"); // on the memo tab
        assertEquals("Delete all memos", text("title_text"));
        Host.click("dialog_button2");
        assertEquals(List.of("memo a"), stored(new MemoDbHelper(app)));
        assertEquals(List.of("memo a"), rows("memo_listview"));
        assertEquals(List.of("three", "two", "one"), stored(new ClipDbHelper(app)));

        Host.click("tab1");
        Host.click("delete_button");
        // The dialog title follows the open tab.
        assertEquals("Delete clipboard history", text("title_text"));
        Host.click("dialog_button1"); // cancel
        assertEquals(List.of("three", "two", "one"), stored(new ClipDbHelper(app)));
        Host.click("delete_button");
        Host.click("dialog_button2");
        // On the history tab only the protected two survives, and the count reads 1/100.
        assertEquals(List.of("two"), stored(new ClipDbHelper(app)));
        assertEquals(List.of("two"), rows("clip_listview"));
        assertEquals("1/100", text("clip_kensuu_text"));
    }

    // ---- job 22: board settings, import and export

    @Test
    public void boardSettingsTakeEffectAndMemosGoToAndFromATextFile() throws Exception {
        copy("alpha");
        copy("beta");
        openBoardFromPanel();
        Host.click("settei_button");
        // Each toggle turns off a setting that defaults to on, as the asserts below show. settei1
        // is select_to_close, settei2 quick_search, settei3 clip_notifi and settei5 copy_message.
        // Turning clip_notifi off removes the notification at once.
        for (String toggle : new String[] {"settei1", "settei2", "settei3", "settei5"}) {
            Host.click(toggle);
        }
        assertFalse(prefs.getBoolean("select_to_close", true));
        assertFalse(prefs.getBoolean("quick_search", true));
        assertFalse(prefs.getBoolean("clip_notifi", true));
        assertFalse(prefs.getBoolean("copy_message", true));
        assertNull(clipNotificationText());
        Host.click("tab3"); // close: the settings and the board go, the clip button comes back
        drag(Host.find("img1").getRootView(), 0, 0);
        // With copy_message off no toast is added, with select_to_close off the board stays open
        // after a copy, and with quick_search off the search service is not running.
        int toasts = ShadowToast.shownToastCount();
        click(row("clip_listview", "alpha"), R.id.hidari);
        assertEquals("alpha", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(toasts, ShadowToast.shownToastCount());
        assertNotNull(Host.service(BoardService2.class));
        assertNull(Host.service(QuickSearchService.class));
        copy("gamma");
        // A new copy still enters the history, but no notification comes back while clip_notifi is
        // off.
        assertNull(clipNotificationText());
        assertEquals(List.of("gamma", "beta", "alpha"), rows("clip_listview"));

        Host.click("tab2");
        for (String t : new String[] {"memo a", "memo b"}) {
            Host.click("buttonFloat");
            ((TextView) Host.find("editText1")).setText(t);
            Host.click("tab3");
        }
        Host.click("settei_button");
        // settei4 opens the import and export screen and takes the board down.
        Host.click("settei4");
        assertNull(Host.service(BoardService2.class));
        java.io.File out = new java.io.File(app.getFilesDir(), "memos.txt");
        ((TextView) Host.find("dir_name2")).setText(out.getPath());
        Host.click("button2"); // export
        assertEquals("Export finished", ShadowToast.getTextOfLatestToast());
        // Export writes one memo per line, oldest first: memo a was written before memo b.
        assertEquals(List.of("memo a", "memo b"), java.nio.file.Files.readAllLines(out.toPath()));

        // Import reads from the path in dir_name_clip, so the test creates that folder and writes
        // two lines there.
        java.io.File in = new java.io.File(prefs.getString("dir_name_clip", null));
        in.getParentFile().mkdirs();
        java.nio.file.Files.write(in.toPath(), List.of("line one", "line two"));
        Host.click("button1"); // import
        assertEquals("Import finished", ShadowToast.getTextOfLatestToast());
        // The old memos are gone and the lines are inserted in file order, so line two has the
        // higher id; the clip history is untouched.
        assertEquals(List.of("line two", "line one"), stored(new MemoDbHelper(app)));
        assertEquals(List.of("gamma", "beta", "alpha"), stored(new ClipDbHelper(app)));
        Host.click("button_bottom"); // done: the board comes back
        assertEquals(List.of("line two", "line one"), rows("memo_listview"));
    }

    // ---- job 23: quick search

    @Test
    public void theSearchIconSendsTheClipboardTextToAWebSearch() {
        openBoardFromPanel();
        copy("robolectric shadows");
        Host.click("quick_img");
        Intent search = Host.outsideStarts().get(Host.outsideStarts().size() - 1);
        // The search is an ACTION_WEB_SEARCH with the clipboard text in the "query" extra;
        // afterwards QuickSearchService is stopped and NotifiSearchActivity is finishing.
        assertEquals(Intent.ACTION_WEB_SEARCH, search.getAction());
        assertEquals("robolectric shadows", search.getStringExtra("query"));
        assertNull(Host.service(QuickSearchService.class));
        assertTrue(Host.activity(NotifiSearchActivity.class).isFinishing());

        // Copying again brings the search icon back, since the previous search stopped its
        // service.
        copy("second search");
        int starts = Host.outsideStarts().size();
        // With an empty clip on the clipboard, a tap on the icon starts nothing outside the app.
        clipboard.setPrimaryClip(ClipData.newPlainText("copied", "")); // an empty clipboard: nothing to search
        Host.settle();
        Host.click("quick_img");
        assertEquals(starts, Host.outsideStarts().size());
    }

    // ---- job 24: shared text

    @Test
    public void textSharedFromAnotherAppLandsInTheHistoryAndOpensTheBoard() {
        copy("alpha");
        openPanel();
        Host.click("button7"); // the clip button is up: the share takes it down
        share("a shared line");
        // A share puts the text on the clipboard with the copy toast, adds it to the history and
        // opens the board in place of the clip button.
        assertNull(Host.service(ClipService.class));
        assertEquals("a shared line", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Copied to the clipboard", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("a shared line", "alpha"), stored(new ClipDbHelper(app)));
        assertEquals(List.of("a shared line", "alpha"), rows("clip_listview"));
        share("another line"); // the open board takes it in
        assertEquals(List.of("another line", "a shared line", "alpha"), rows("clip_listview"));
        int toasts = ShadowToast.shownToastCount();
        // A send with no EXTRA_TEXT adds no toast and no history row.
        app.startActivity(new Intent(Intent.ACTION_SEND).setType("text/plain") // no text in it
                .setClassName(app, RecieveShareActivity.class.getName()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        Host.settle();
        assertEquals(toasts, ShadowToast.shownToastCount());
        assertEquals(List.of("another line", "a shared line", "alpha"), stored(new ClipDbHelper(app)));
    }

    // ---- other ways to the board (job 17)

    @Test
    public void theClipNotificationAndTheShortcutOpenTheBoardToo() throws Exception {
        copy("alpha");
        openPanel();
        Host.click("button7"); // the clip button is up
        // The notification's content intent opens the board in place of the clip button.
        clipNotification().contentIntent.send();
        Host.settle();
        assertNull(Host.service(ClipService.class));
        assertEquals(List.of("alpha"), rows("clip_listview"));
        clipNotification().contentIntent.send(); // once more: still one board
        Host.settle();
        // overlaysWith counts the windows holding clip_kensuu_text: a second send must not stack a
        // second board.
        assertEquals(1, Host.overlaysWith(R.id.clip_kensuu_text));
        // full_close_button closes the board and also removes the clipboard notification; the
        // shortcut below brings both back.
        Host.click("full_close_button");
        assertNull(Host.service(BoardService2.class));
        assertNull(clipNotification());

        app.startActivity(new Intent(app, Clipboard_shortcut.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        Host.settle();
        assertEquals(List.of("alpha"), rows("clip_listview"));
        assertEquals("alpha", clipNotificationText());
    }

    // ---- rules the jobs rest on

    @Test
    public void theHistoryKeepsAHundredAndDropsTheOldestUnprotectedFirst() {
        // Fills the history to its 100-row limit with recent times and with clip 1 protected; row
        // ids follow the insert order.
        SQLiteDatabase db = new ClipDbHelper(app).getWritableDatabase();
        for (int i = 1; i <= 100; i++) {
            db.execSQL("insert into mytable (data, data2, data3) values (?, ?, ?)",
                    new Object[] {"clip " + i, System.currentTimeMillis(), i == 1 ? 1 : 0});
        }
        db.close();
        SQLiteDatabase memo = new MemoDbHelper(app).getWritableDatabase();
        memo.execSQL("insert into mytable (data, data2) values ('a memo', 0)");
        memo.close();
        openBoardFromShortcut();
        assertEquals("100/100", text("clip_kensuu_text"));
        copy("a memo"); // already kept as a memo: not stored
        copy("clip 50"); // already stored
        // The new clip becomes the newest row. The oldest unprotected row, clip 2, is dropped
        // because clip 1 is protected, and the count stays at 100/100.
        copy("new one");
        List<String> clips = stored(new ClipDbHelper(app));
        assertEquals(100, clips.size());
        assertEquals("new one", clips.get(0));
        assertTrue(clips.contains("clip 1")); // protected
        assertFalse(clips.contains("clip 2"));
        assertEquals("100/100", text("clip_kensuu_text"));
        assertEquals("new one", rows("clip_listview").get(0));
        assertFalse(((ListView) Host.find("clip_listview")).getAdapter().getCount() > 100);
    }

    @Test
    public void rowAgesUseTheLargestWholeUnit() {
        long now = System.currentTimeMillis();
        long minute = 60_000L;
        SQLiteDatabase db = new ClipDbHelper(app).getWritableDatabase();
        // Ages of 730 days, 70 days, 3 days, 90 minutes and 5 minutes. Each is shown in its
        // largest whole unit, so 70 days reads as 2 months and 90 minutes as 1 h.
        long[] ages = {2 * 365 * 1440 * minute, 70 * 1440 * minute, 3 * 1440 * minute, 90 * minute, 5 * minute};
        for (long age : ages) {
            db.execSQL("insert into mytable (data, data2, data3) values (?, ?, 0)", new Object[] {"aged " + age, now - age});
        }
        db.close();
        openBoardFromShortcut();
        List<String> shown = new ArrayList<>();
        for (long age : ages) {
            // The age is shown in text0, the clip itself in text10.
            shown.add(((TextView) row("clip_listview", "aged " + age).findViewById(R.id.text0)).getText().toString());
        }
        assertEquals(List.of("2 years ago", "2 months ago", "3 days ago", "1 h ago", "5 min ago"), shown);
    }

    @Test
    public void anEditKeepsProtectionAndRefusesEmptyOrTakenText() {
        copy("alpha");
        copy("beta");
        openBoardFromShortcut();
        clipMenu("alpha", "button3"); // protect
        clipMenu("alpha", "button2");
        // Saving the text unchanged is refused with a toast because it matches a stored row, even
        // though that row is its own.
        Host.click("tab3"); // unchanged: already stored
        assertEquals("The same text is already saved", ShadowToast.getTextOfLatestToast());
        clipMenu("alpha", "button2");
        ((TextView) Host.find("editText1")).setText("");
        Host.click("tab3");
        assertEquals(List.of("beta", "alpha"), stored(new ClipDbHelper(app)));
        clipMenu("alpha", "button2");
        ((TextView) Host.find("editText1")).setText("alpha two");
        Host.click("tab3");
        // A real edit keeps data3 = 1 and the protect mark on the renamed row.
        assertEquals(List.of("beta", "alpha two"), stored(new ClipDbHelper(app)));
        assertEquals(List.of("alpha two"), protectedClips());
        assertEquals(View.VISIBLE, row("clip_listview", "alpha two").findViewById(R.id.hogo_img).getVisibility());
    }

    @Test
    public void aMissingImportFileOrABadExportPathFailsAndKeepsTheMemos() {
        SQLiteDatabase memo = new MemoDbHelper(app).getWritableDatabase();
        memo.execSQL("insert into mytable (data, data2) values ('kept', 0)");
        memo.close();
        app.startActivity(new Intent(app, ImportActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        Host.settle();
        Host.click("button1"); // no file at the default place
        assertEquals("Import failed", ShadowToast.getTextOfLatestToast());
        ((TextView) Host.find("dir_name2")).setText(app.getFilesDir().getPath()); // a folder
        Host.click("button2");
        assertEquals("Export failed", ShadowToast.getTextOfLatestToast());
        ((TextView) Host.find("dir_name2")).setText("/dev/full"); // a full storage
        Host.click("button2");
        assertEquals("Export failed", ShadowToast.getTextOfLatestToast());
        ((TextView) Host.find("dir_name2")).setText("");
        Host.click("button2");
        assertTrue(ShadowToast.showedToast("Choose a file first"));
        // No failed import or export changed the memo store.
        assertEquals(List.of("kept"), stored(new MemoDbHelper(app)));
    }

    @Test
    public void deleteAllKeepsAFavouriteThatSharesItsTextWithAnotherEntry() {
        SQLiteDatabase db = new ClipDbHelper(app).getWritableDatabase();
        // Two clips share the text "same" and only the first is protected: a delete matched on
        // text alone would take both.
        db.execSQL("insert into mytable (data, data2, data3) values ('same', 0, 1), ('same', 0, 0), ('other', 0, 0)");
        db.close();
        SQLiteDatabase memo = new MemoDbHelper(app).getWritableDatabase();
        // In the memo store data2 = 1 marks the protected memo, so the same rule is checked there.
        memo.execSQL("insert into mytable (data, data2) values ('same', 1), ('same', 0)");
        memo.close();
        openBoardFromShortcut();
        Host.click("delete_button");
        Host.click("dialog_button2");
        assertEquals(List.of("same"), protectedClips());
        assertEquals(List.of("same"), stored(new ClipDbHelper(app)));
        Host.click("tab2");
        Host.click("delete_button");
        Host.click("dialog_button2");
        assertEquals(List.of("same"), stored(new MemoDbHelper(app)));
    }

    @Test
    public void theBoardAndItsPanelsStillCloseWhenTheServiceTheyBindIsGone() {
        copy("alpha");
        SQLiteDatabase memo = new MemoDbHelper(app).getWritableDatabase();
        memo.execSQL("insert into mytable (data, data2) values ('a memo', 0)");
        memo.close();
        openBoardFromShortcut();
        // Reading hyoujityuu with a default of 7 shows that closing still wrote 0 with
        // LayerService2 gone.
        Host.kill(LayerService2.class);
        Host.click("full_close_button");
        assertEquals(0, prefs.getInt("hyoujityuu", 7));

        openBoardFromShortcut();
        // From here on, each sub-panel (clip editor, new memo, memo editor, settings, import
        // screen) must close and stop its own service after BoardService2 is killed beneath it.
        clipMenu("alpha", "button2");
        Host.kill(BoardService2.class);
        Host.click("tab3");
        assertNull(Host.service(ClipHensyuuService.class));

        openBoardFromShortcut();
        Host.click("tab2");
        Host.click("buttonFloat");
        Host.kill(BoardService2.class);
        Host.click("tab3");
        assertNull(Host.service(MemoEditService.class));

        openBoardFromShortcut();
        memoMenu("a memo", "button2");
        Host.kill(BoardService2.class);
        Host.click("tab3");
        assertNull(Host.service(MemoHensyuuService.class));

        openBoardFromShortcut();
        Host.click("settei_button");
        Host.kill(BoardService2.class);
        Host.click("tab3");
        assertNull(Host.service(ClipSettingService.class));
        openBoardFromShortcut();
        Host.click("settei_button");
        Host.kill(BoardService2.class);
        Host.click("settei4"); // the import screen
        assertNull(Host.service(ClipSettingService.class));
    }

    @Test
    public void theBoardReopensOnTheTabItWasClosedOn() {
        copy("alpha");
        SQLiteDatabase memo = new MemoDbHelper(app).getWritableDatabase();
        memo.execSQL("insert into mytable (data, data2) values ('a memo', 0)");
        memo.close();
        openBoardFromShortcut();
        Host.click("tab2");
        Host.click("close_button");
        drag(Host.find("img1").getRootView(), 0, 0);
        // The board reopens on the memo tab it was closed on, so delete-all there removes the
        // memos, not the clips.
        assertEquals(List.of("a memo"), rows("memo_listview"));
        assertNotNull(Host.find("buttonFloat"));
        Host.click("delete_button");
        assertEquals("Delete all memos", text("title_text"));
        Host.click("dialog_button2");
        assertEquals(List.of(), stored(new MemoDbHelper(app)));
        assertEquals(List.of("alpha"), stored(new ClipDbHelper(app)));
    }

    @Test
    public void theClipNotificationSwitchedBackOnShowsTheClipboardAgain() {
        copy("alpha");
        openBoardFromShortcut();
        Host.click("settei_button");
        Host.click("settei3");
        assertNull(clipNotificationText());
        Host.click("settei3");
        // Switched back on, the notification shows the current clipboard text at once and follows
        // later copies.
        assertTrue(prefs.getBoolean("clip_notifi", false));
        assertEquals("alpha", clipNotificationText());
        copy("beta");
        assertEquals("beta", clipNotificationText());
    }

    // ---- helpers

    private void openBoardFromShortcut() {
        app.startActivity(new Intent(app, Clipboard_shortcut.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        Host.settle();
    }

    private void share(String text) {
        app.startActivity(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
                .setClassName(app, RecieveShareActivity.class.getName()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        try {
            // The same 250 ms real-time gap as copy keeps a share apart from the copy before it.
            Thread.sleep(250);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        Host.settle();
    }

    private void memoMenu(String rowText, String button) {
        // migi opens a row's menu; hidari, used by click elsewhere, copies the row.
        click(row("memo_listview", rowText), R.id.migi);
        Host.click(button);
    }

    private void clipMenu(String rowText, String button) {
        click(row("clip_listview", rowText), R.id.migi);
        Host.click(button);
    }

    private List<String> protectedClips() {
        SQLiteDatabase db = new ClipDbHelper(app).getReadableDatabase();
        List<String> out = new ArrayList<>();
        // Protected clips are those with data3 = 1.
        try (Cursor c = db.rawQuery("select data from mytable where data3 = 1", null)) {
            while (c.moveToNext()) {
                out.add(c.getString(0));
            }
        }
        db.close();
        return out;
    }

    /** A copy in some app. The app reads the wall clock and drops a second copy within 200 ms. */
    private void copy(String text) {
        try {
            Thread.sleep(250);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        clipboard.setPrimaryClip(ClipData.newPlainText("copied", text));
        Host.settle();
    }

    /** A swipe to the right on the bottom-left zone. */
    private void openPanel() {
        View zone = Host.find("swipe3_1").getRootView();
        // A single down and up 198 pixels to the right at y 40, with no move in between.
        zone.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 2, 40, 0));
        zone.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, 200, 40, 0));
        Host.settle();
    }

    private void openBoardFromPanel() {
        openPanel();
        Host.click("button7");
        drag(Host.find("img1").getRootView(), 0, 0);
    }

    /** A finger put down on a window, moved by (dx, dy) and lifted. */
    private static void drag(View window, int dx, int dy) {
        window.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // The move is sent only for a real drag, so drag(window, 0, 0) is a plain tap.
        if (dx != 0 || dy != 0) {
            window.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, 10 + dx, 10 + dy, 0));
        }
        window.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, 10 + dx, 10 + dy, 0));
        Host.settle();
    }

    private static void click(View row, int id) {
        row.findViewById(id).performClick();
        Host.settle();
    }

    private static String text(String idName) {
        return ((TextView) Host.find(idName)).getText().toString();
    }

    private static List<View> rowViews(String listIdName) {
        ListView list = (ListView) Host.find(listIdName);
        List<View> out = new ArrayList<>();
        // A missing list gives an empty result, so rows of a closed board is empty rather than a
        // crash.
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            out.add(list.getChildAt(i));
        }
        return out;
    }

    /** The texts of a board list's rows, top first. */
    private static List<String> rows(String listIdName) {
        List<String> out = new ArrayList<>();
        for (View row : rowViews(listIdName)) {
            out.add(((TextView) row.findViewById(R.id.text10)).getText().toString());
        }
        return out;
    }

    /** The shown row with that text, scrolled into view. */
    private static View row(String listIdName, String text) {
        ListView list = (ListView) Host.find(listIdName);
        // Selects the matching adapter item first, because only laid-out children are searched
        // afterwards; if texts repeat, the last match is the one scrolled to.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (text.equals(item instanceof ClipItem ? ((ClipItem) item).text : ((MemoItem) item).text)) {
                list.setSelection(i);
                Host.settle(100); // the next frame lays the list out
            }
        }
        for (View row : rowViews(listIdName)) {
            if (((TextView) row.findViewById(R.id.text10)).getText().toString().equals(text)) {
                return row;
            }
        }
        throw new AssertionError("no row " + text + " in " + rows(listIdName));
    }

    /** The row marked as the clipboard's current text. */
    private static String pinnedRow(String listIdName) {
        for (View row : rowViews(listIdName)) {
            // Only the row holding the clipboard's current text shows clip_img; null when no such
            // row is on screen.
            if (row.findViewById(R.id.clip_img).getVisibility() == View.VISIBLE) {
                return ((TextView) row.findViewById(R.id.text10)).getText().toString();
            }
        }
        return null;
    }

    /** The texts in a store, newest first. */
    static List<String> stored(SQLiteOpenHelper helper) {
        SQLiteDatabase db = helper.getReadableDatabase();
        List<String> out = new ArrayList<>();
        // Ordered by _id descending, so later inserts come first whatever their stored time.
        try (Cursor c = db.rawQuery("select data from mytable order by _id desc", null)) {
            while (c.moveToNext()) {
                out.add(c.getString(0));
            }
        }
        db.close();
        return out;
    }

    private static Notification clipNotification() {
        for (Notification n : Host.notifications()) {
            // Matches on the title "Clipboard"; returns null once that notification has been
            // removed.
            if ("Clipboard".equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))) {
                return n;
            }
        }
        return null;
    }

    private static String clipNotificationText() {
        Notification n = clipNotification();
        return n == null ? null : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }
}
