/*
 * Runs the screenshot features end to end on a Robolectric phone with native graphics. A test
 * paints a known screen, enters capture mode from the panel, the shortcut or the legacy detector,
 * and then triggers a shot. It checks the saved file's pixels, the media store row, the
 * notification and the preview. The preference capture_uri names the last saved file, so shoot and
 * shotAfter wait for it to change and for a new CaptureButtonService instance before they return.
 * The app's timers run on real time, so waits go through until, which polls the host for up to 60
 * s.
 */
package jp.gartenia.android.swipe_plus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 11-15: screenshots from the panel, the notification, the shortcut, the legacy path, and their settings. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenshotTest {
    /**
     * The app's own "swipe" preferences; tests read its keys to see state and write them to set
     * state up.
     */
    private SharedPreferences prefs;

    @Before
    public void phone() {
        Host.start();
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("swipe", 0);
    }

    /** A screen of the test's making: blue over red, with a green block at the top right. */
    static Bitmap screen(int top, int bottom) {
        // 320 × 470 is the app area used throughout: rows 0 to 234 get top, rows 235 to 469 keep
        // bottom, and the area with x ≥ 240 and y < 80 is green.
        Bitmap image = Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888);
        image.eraseColor(bottom);
        for (int y = 0; y < 235; y++) {
            for (int x = 0; x < 320; x++) {
                image.setPixel(x, y, x >= 240 && y < 80 ? Color.GREEN : top);
            }
        }
        return image;
    }

    static void assertScreen(File file, int top, int bottom) {
        // After checking that the size was kept, samples one point in each region of screen():
        // (40, 150) in the top half, (300, 20) in the green block and (160, 400) in the bottom
        // half.
        Bitmap saved = BitmapFactory.decodeFile(file.getPath());
        assertEquals(320, saved.getWidth());
        assertEquals(470, saved.getHeight());
        assertNear(top, saved.getPixel(40, 150));
        assertNear(Color.GREEN, saved.getPixel(300, 20));
        assertNear(bottom, saved.getPixel(160, 400));
    }

    static void assertNear(int expected, int actual) {
        // Sums the absolute red, green and blue differences and accepts a total under 24, which
        // lets lossy JPEG pass; for example, pure red against (250, 5, 8) gives 5 + 5 + 8 = 18.
        int d = Math.abs(Color.red(expected) - Color.red(actual)) + Math.abs(Color.green(expected) - Color.green(actual))
                + Math.abs(Color.blue(expected) - Color.blue(actual));
        assertTrue(String.format("pixel %08x, expected %08x", actual, expected), d < 24);
    }

    /** A finger down at (x1, y1) on the window and up at (x2, y2). */
    static void drag(View window, float x1, float y1, float x2, float y2) {
        // All three events share t as their down time; the move at t + 50 and the up at t + 100
        // make a 100 ms gesture, then 0.5 s settles what it set off.
        long t = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, y1, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x2, y2, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x2, y2, 0));
        Host.settle(500);
    }

    static void tap(String idName) {
        View v = Host.find(idName);
        assertNotNull("no shown @id/" + idName, v);
        // Down and up at the same point: a tap with no movement.
        drag(v, 5, 5, 5, 5);
    }

    /** Lets the phone run until the condition holds (the app's timers run on real time), at most 60 s. */
    static void until(String what, BooleanSupplier condition) {
        // The deadline is on wall-clock time and each round settles 100 ms; a last 300 ms settle
        // after the condition holds lets its follow-up work run too.
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("never came: " + what);
            }
            Host.settle(100);
        }
        Host.settle(300);
    }

    static Notification notification333() {
        for (Notification n : Host.notifications()) {
            // String.valueOf turns a missing title into "null", so such notifications are skipped
            // instead of throwing.
            if (String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)).equals("Swipe Panel screenshot")) {
                return n;
            }
        }
        return null;
    }

    static String text(Notification n) {
        // Gives null for a missing notification, so assertEquals on the text fails cleanly instead
        // of throwing.
        return n == null ? null : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    static void send(PendingIntent intent) {
        try {
            intent.send();
        } catch (PendingIntent.CanceledException e) {
            // A cancelled intent fails the test.
            throw new AssertionError(e);
        }
        Host.settle();
    }

    /** Swipe in on the bottom-left zone, tap panel button 6, accept, close the explanation. */
    void captureModeFromPanel() {
        Host.launch();
        // A 195 px move to the right on the zone opens the panel.
        drag(Host.find("swipe3_1").getRootView(), 5, 60, 200, 60);
        Host.click("button6");
        Host.settle(1000);
        assertNotNull("the explanation shows the first time", Host.find("dialog_button1"));
        Host.click("dialog_button1");
        assertNull(Host.find("dialog_button1"));
        // 6 is the hyoujityuu value the other tests also write to set up screenshot mode.
        assertEquals(6, prefs.getInt("hyoujityuu", 0));
        until("the shutter", () -> Host.find("button1") != null);
    }

    /** Takes a shot by the given action; returns the saved file once the shutter is back. */
    File shoot(Runnable action) {
        // The shutter instance is taken before the action, so shotAfter can tell a restarted
        // shutter from the old one.
        String before = prefs.getString("capture_uri", "");
        CaptureButtonService shutter = Host.service(CaptureButtonService.class);
        action.run();
        return shotAfter(before, shutter);
    }

    File shotAfter(String before, CaptureButtonService shutter) {
        // All of these must hold together: capture_uri changed, a shutter service exists, it is a
        // new instance, and button1 is shown again. So the file is returned only once the shutter
        // has re-armed.
        until("a new shot and the shutter back", () -> !prefs.getString("capture_uri", "").equals(before)
                && Host.service(CaptureButtonService.class) != null && Host.service(CaptureButtonService.class) != shutter
                && Host.find("button1") != null);
        return new File(prefs.getString("capture_uri", null));
    }

    @Test
    public void job11_panelButton6ShootsSavesPreviewsAndRearms() {
        Host.screen(screen(Color.BLUE, Color.RED));
        captureModeFromPanel();
        assertEquals("Screenshot mode is on. Tap the button to take a screenshot.", text(notification333()));
        assertNotNull("the swipe zones are back", Host.find("swipe3_1"));

        // A drag of the shutter only moves it.
        drag(Host.find("button1"), 5, 5, 65, 45);
        // The 60 px horizontal move is stored as params_x_capture, and no image row appears, so
        // the drag took no shot.
        assertEquals(Integer.valueOf(60), Integer.valueOf(prefs.getInt("params_x_capture", 0)));
        assertTrue(Host.mediaImages().isEmpty());

        CaptureButtonService shutter = Host.service(CaptureButtonService.class);
        tap("button1");
        // The saving text shows right after the tap, before the file is written.
        assertEquals("Saving the screenshot\u2026", text(notification333()));
        until("the flash", () -> Host.find("image") != null);
        Bitmap flash = ((BitmapDrawable) ((ImageView) Host.find("image")).getDrawable()).getBitmap();
        // The flash shows the captured picture: its bottom half is red, like the painted screen.
        assertNear(Color.RED, flash.getPixel(160, 400));
        // An empty previous value, since capture_uri is still unset before this first shot.
        File jpg = shotAfter("", shutter);
        assertNotNull("the preview", Host.service(CaptureLinkService.class));
        assertEquals(new File(prefs.getString("dir_name", null)), jpg.getParentFile());
        assertTrue(jpg.getName().endsWith(".jpg"));
        assertScreen(jpg, Color.BLUE, Color.RED);
        ContentValues row = Host.mediaImages().get(0);
        assertEquals(jpg.getPath(), row.getAsString("_data"));
        assertEquals("image/jpg", row.getAsString("mime_type"));
        Notification saved = notification333();
        assertEquals("Screenshot saved", text(saved));
        assertNotNull(saved.extras.getParcelable(Notification.EXTRA_PICTURE));

        // A tap on the preview opens the file in a viewer.
        drag(Host.find("image").getRootView(), 20, 20, 22, 20);
        Host.settle();
        // The last intent sent outside the app is the viewer; its path and type must match the
        // saved JPEG.
        Intent view = Host.outsideStarts().get(Host.outsideStarts().size() - 1);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(jpg.getPath(), view.getData().getPath());
        assertEquals("image/jpg", view.getType());

        // The shutter is back: a second shot, as PNG, of another screen.
        prefs.edit().putBoolean("capture_save_jpg", false).apply();
        // capture_save_jpg, set to false just above, makes the next file a PNG, and the new
        // colours show it is a fresh capture.
        Host.screen(screen(Color.YELLOW, Color.BLACK));
        File png = shoot(() -> tap("button1"));
        assertTrue(png.getName().endsWith(".png"));
        assertScreen(png, Color.YELLOW, Color.BLACK);
        // Index 1, because the PNG's row follows the JPEG's.
        assertEquals("image/png", Host.mediaImages().get(1).getAsString("mime_type"));
    }

    @Test
    public void job12_notificationShootsAgainAndStops() {
        Host.screen(screen(Color.BLUE, Color.RED));
        captureModeFromPanel();

        // A tap on the notification itself takes a shot.
        File first = shoot(() -> send(notification333().contentIntent));
        assertScreen(first, Color.BLUE, Color.RED);
        Notification saved = notification333();
        // After saving, the notification offers two actions in this order.
        assertEquals("Take another", String.valueOf(saved.actions[0].title));
        assertEquals("Stop", String.valueOf(saved.actions[1].title));

        Host.screen(screen(Color.CYAN, Color.MAGENTA));
        File second = shoot(() -> send(saved.actions[0].actionIntent));
        assertScreen(second, Color.CYAN, Color.MAGENTA);

        // Stop, tapped twice: capture mode ends, the shutter and the notification go.
        PendingIntent stop = notification333().actions[1].actionIntent;
        send(stop);
        // A second Stop after capture mode has ended must do no harm.
        send(stop);
        Host.settle();
        assertNull(Host.service(CaptureButtonService.class));
        assertNull(Host.find("button1"));
        assertNull(notification333());
        // A default of 6 would fail this check unless the key was written back as 0.
        assertEquals(0, prefs.getInt("hyoujityuu", 6));
        // One row per shot; the Stop taps added none.
        assertEquals(2, Host.mediaImages().size());
    }

    static void open(Class<? extends Activity> shortcut) {
        RuntimeEnvironment.getApplication().startActivity(
                new Intent(RuntimeEnvironment.getApplication(), shortcut).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        Host.settle();
    }

    /** The Screenshot shortcut from the home screen, accepted; returns once the shutter shows. */
    void captureModeFromShortcut() {
        open(Screenshot_shortcut.class);
        // The explanation shows only the first time, so it is clicked only when present.
        if (Host.find("dialog_button1") != null) {
            Host.click("dialog_button1");
        }
        until("the shutter", () -> Host.find("button1") != null);
    }

    @Test
    public void job13_screenshotShortcutClosesTheBoardAndShoots() {
        Host.launch();
        open(Clipboard_shortcut.class);
        assertNotNull("the board is open", Host.service(BoardService2.class));

        // Refused once: nothing changes.
        Host.acceptCaptureConsent(false);
        open(Screenshot_shortcut.class);
        // 1 s lets the refused consent play out before the test checks that nothing changed.
        Host.settle(1000);
        assertNotNull(Host.service(BoardService2.class));
        assertNull(Host.service(CaptureButtonService.class));

        Host.acceptCaptureConsent(true);
        Host.screen(screen(Color.BLUE, Color.RED));
        captureModeFromShortcut();
        assertNull("the board closed", Host.service(BoardService2.class));
        // screen_by_shortcut records that this capture mode came from the shortcut.
        assertTrue(prefs.getBoolean("screen_by_shortcut", false));
        assertEquals("Screenshot mode is on. Tap the button to take a screenshot.", text(notification333()));

        File jpg = shoot(() -> tap("button1"));
        assertScreen(jpg, Color.BLUE, Color.RED);
        assertEquals("Screenshot saved", text(notification333()));
        // The preview's bitmap is the saved shot, red in its bottom half.
        Bitmap preview = ((BitmapDrawable) ((ImageView) Host.find("image")).getDrawable()).getBitmap();
        assertNear(Color.RED, preview.getPixel(160, 400));

        // The shutter's right button ends capture mode; the board minimised to the clip button closes
        // when the shortcut is used again.
        tap("button2");
        Host.settle();
        assertNull(Host.service(CaptureButtonService.class));
        open(Clipboard_shortcut.class);
        // close_button shrinks the board to the clip button, which the next screenshot shortcut
        // must then close.
        Host.click("close_button");
        assertNotNull("the clip button", Host.service(ClipService.class));
        captureModeFromShortcut();
        assertNull(Host.service(ClipService.class));
        assertNotNull(Host.service(CaptureButtonService.class));
    }

    @Test
    public void job14_legacyDetectorPreviewsANewSystemScreenshot() {
        // Earlier the user opened the panel's screenshot button and cancelled the consent.
        Host.acceptCaptureConsent(false);
        // Opened with consent refused, so no shutter may start even after consent is later
        // allowed.
        open(CaptureActivity.class);
        Host.acceptCaptureConsent(true);
        assertNull(Host.service(CaptureButtonService.class));

        // As the panel does on devices without screen capture.
        prefs.edit().putInt("hyoujityuu", 6).apply();
        // Starts Capture4DetectService with hyoujityuu at 6; its first dialog is accepted next.
        RuntimeEnvironment.getApplication().startService(new Intent(RuntimeEnvironment.getApplication(), Capture4DetectService.class));
        Host.settle();
        Host.click("dialog_button1");
        assertEquals("Take a screenshot with the device keys. Tap here to stop.", text(notification333()));

        // Two rounds with different bottom colours show that each preview is of the new
        // screenshot, not the one before.
        for (int color : new int[] {Color.RED, Color.GREEN}) {
            Host.screen(screen(Color.BLUE, color));
            File shot = Host.pressScreenshotKeys();
            // Waits until capture_uri names the file the keys produced and the preview is shown.
            until("the preview", () -> shot.getPath().equals(prefs.getString("capture_uri", null))
                    && Host.find("image") != null);
            Bitmap preview = ((BitmapDrawable) ((ImageView) Host.find("image")).getDrawable()).getBitmap();
            assertNear(color, preview.getPixel(160, 400));
            assertNear(Color.BLUE, preview.getPixel(40, 150));
            // 6 s of settling between rounds; the detector must still be running after both.
            Host.settle(6000);
        }
        assertNotNull(Host.service(Capture4DetectService.class));
    }

    static View dialogView(String idName) {
        // Resolves the id by name at run time, then returns the first match in a dialog that is
        // still showing, or null.
        int id = RuntimeEnvironment.getApplication().getResources().getIdentifier(idName, "id",
                RuntimeEnvironment.getApplication().getPackageName());
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            View v = d.isShowing() ? d.findViewById(id) : null;
            if (v != null) {
                return v;
            }
        }
        return null;
    }

    static void leaveAndComeBack(Activity activity) {
        // Pause, then resume: the same callbacks that leaving the app and coming back would cause.
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity);
        Host.settle();
    }

    @Test
    public void job15_settingsTogglesFolderLatestShotAndCloud() {
        Host.launch();
        Host.launch(); // a later launch opens the settings hub
        Host.click("layout8");
        // With no shot taken yet, latest_shot only shows a toast.
        Host.click("latest_shot");
        assertEquals("No screenshot has been taken yet", ShadowToast.getTextOfLatestToast());

        // Trace: layout1 turns tuuti off, layout2 turns preview off, layout1 turns tuuti on, and
        // the next layout1 turns it off again. So this test's last shot gets no notification and
        // no preview.
        Host.click("layout1");
        Host.click("layout2");
        assertEquals(false, prefs.getBoolean("tuuti", true));
        assertEquals(false, prefs.getBoolean("preview", true));
        Host.click("layout1");
        assertEquals(true, prefs.getBoolean("tuuti", false));
        Host.click("layout1");

        // The folder picker: mark DCIM, select.
        Host.click("choose_dir");
        ListView list = (ListView) dialogView("fileList");
        // Only the list's laid-out children are searched, so DCIM must be among the rows shown.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(R.id.fname)).getText().toString().equals("DCIM")) {
                row.findViewById(R.id.file_mark).performClick();
            }
        }
        // select keeps the marked folder as dir_name and shows it in the settings screen.
        dialogView("select").performClick();
        Host.settle();
        File dcim = new File(android.os.Environment.getExternalStorageDirectory(), "DCIM");
        assertEquals(dcim.getPath(), prefs.getString("dir_name", null));
        assertEquals(dcim.getPath(), ((TextView) Host.find("dir_name")).getText().toString());

        // The cloud dialog: Wi-Fi only, then Dropbox sign-in goes to Dropbox's page in the browser.
        Host.click("layout6");
        ((ViewGroup) dialogView("ripple10")).getChildAt(0).performClick();
        // The first child of ripple10 switches on the Wi-Fi-only rule.
        assertEquals(true, prefs.getBoolean("wifi_tyuu_nomi_upload", false));
        ((ViewGroup) dialogView("ripple1")).getChildAt(0).performClick();
        // The first child of ripple1 starts the Dropbox sign-in: the auth activity opens and a
        // view intent goes to the browser.
        Host.settle();
        assertNotNull(Host.activity(com.dropbox.core.android.AuthActivity.class));
        Intent browser = Host.outsideStarts().get(Host.outsideStarts().size() - 1);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertTrue(browser.getDataString(), browser.getDataString().contains("dropbox.com"));
        assertTrue(browser.getDataString(), browser.getDataString().contains("SET_YOUR_DROPBOX_APP_KEY"));

        // Signed in, back in the app the token is kept; a tap logs out, and leaving and coming back keeps it so.
        com.dropbox.core.android.AuthActivity.result = new Intent().putExtra("ACCESS_TOKEN", "oauth2:")
                .putExtra("ACCESS_SECRET", "token").putExtra("UID", "7");
        leaveAndComeBack(Host.activity(ScreenshotSettingActivity.class));
        // The kept token is the ACCESS_SECRET value from the sign-in result.
        assertEquals("token", prefs.getString("access-token", null));
        ((ViewGroup) dialogView("ripple1")).getChildAt(0).performClick();
        Host.settle();
        leaveAndComeBack(Host.activity(ScreenshotSettingActivity.class));
        // result is cleared only after the second resume, so the logout must hold while a sign-in
        // result is still set.
        com.dropbox.core.android.AuthActivity.result = null;
        assertNull(prefs.getString("access-token", null));

        // A shot lands in the chosen folder, with no notification and no preview; the latest-shot button opens it.
        Host.screen(screen(Color.BLUE, Color.RED));
        // dir_name is DCIM from the picker, and tuuti and preview are off from the toggles above.
        captureModeFromShortcut();
        File jpg = shoot(() -> tap("button1"));
        assertEquals(dcim, jpg.getParentFile());
        assertNull(Host.service(CaptureLinkService.class));
        assertNull(notification333());
        open(ScreenshotSettingActivity.class);
        // The latest-shot button opens the file named by capture_uri in a viewer.
        Host.click("latest_shot");
        Intent view = Host.outsideStarts().get(Host.outsideStarts().size() - 1);
        assertEquals(jpg.getPath(), view.getData().getPath());
    }

    @Test
    public void uploadRunsWithATokenOnlyWhenItsWifiRuleAllows() {
        Host.launch();
        // With a token and the Wi-Fi-only rule, an upload may run only while Wi-Fi is on.
        prefs.edit().putString("access-token", "token-of-a-signed-in-user").putBoolean("wifi_tyuu_nomi_upload", true).apply();
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.WIFI_SERVICE);
        wifi.setWifiEnabled(false);
        captureModeFromShortcut();
        shoot(() -> tap("button1"));
        Host.settle(3000);
        // After 3 s with Wi-Fi off, no upload outcome is shown.
        assertNull(ShadowToast.getLatestToast());

        // On Wi-Fi the saved shot goes to Dropbox, which this host can't reach: the user is told.
        wifi.setWifiEnabled(true);
        shoot(() -> tap("button1"));
        // until polls, because the upload attempt finishes on real time.
        until("the upload outcome", () -> ShadowToast.getLatestToast() != null);
        assertEquals("Upload to Dropbox failed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aMissingFolderIsMadeAndAShotThatCannotBeSavedIsNotRecorded() {
        Host.launch();
        File pictures = new File(android.os.Environment.getExternalStorageDirectory(), "Pictures");
        // Shots doesn't exist under Pictures yet; the save is expected to create it.
        prefs.edit().putString("dir_name", new File(pictures, "Shots").getPath()).apply();
        captureModeFromShortcut();
        File made = shoot(() -> tap("button1"));
        assertEquals(new File(pictures, "Shots"), made.getParentFile());
        assertTrue(made.isFile());

        // A folder whose parent is gone can't be made: no file, no media store row, the last shot stays.
        prefs.edit().putString("dir_name", new File(pictures, "Gone/Shots").getPath()).apply();
        // A plain tap, not shoot: no new shot is expected, so the wait is for the shutter to stop.
        tap("button1");
        until("the shutter to stop", () -> Host.service(CaptureButtonService.class) == null);
        // The failed save leaves capture_uri on the earlier file and adds no media row.
        assertEquals(made.getPath(), prefs.getString("capture_uri", null));
        assertEquals(1, Host.mediaImages().size());
        assertTrue(prefs.getBoolean("capture_swipe_yuukou_ok", false));
        assertTrue(!new File(pictures, "Gone").exists());
    }

    @Test
    public void aScreenTallerThanTheAppAreaIsTrimmedToTheMirroredPicture() {
        // System bars take 50 px: the real screen is 320 x 520, the app area 320 x 470.
        org.robolectric.Shadows.shadowOf(org.robolectric.shadows.ShadowDisplay.getDefaultDisplay()).setRealHeight(520);
        Bitmap tall = Bitmap.createBitmap(320, 520, Bitmap.Config.ARGB_8888);
        tall.eraseColor(Color.GREEN);
        Host.screen(tall);
        Host.launch();
        assertEquals(520, prefs.getInt("real_height", 0));
        prefs.edit().putBoolean("capture_save_jpg", false).apply();
        captureModeFromShortcut();
        Bitmap saved = BitmapFactory.decodeFile(shoot(() -> tap("button1")).getPath());
        // The mirror shows the 520 px screen in 470 px, 289 px wide and centred: 16 px are cut from each side.
        assertEquals(288, saved.getWidth());
        assertEquals(470, saved.getHeight());
        // Columns 0 and 287 are the edges of the trimmed picture and must still be screen content.
        assertNear(Color.GREEN, saved.getPixel(0, 235));
        assertNear(Color.GREEN, saved.getPixel(287, 235));
    }

    @Test
    public void theDetectorTakesOnlyANewImageRowWhileCaptureModeIsOn() {
        // hyoujityuu at 6 lets the detector start in capture mode.
        prefs.edit().putInt("hyoujityuu", 6).apply();
        RuntimeEnvironment.getApplication().startService(new Intent(RuntimeEnvironment.getApplication(), Capture4DetectService.class));
        Host.settle();
        Host.click("dialog_button1");

        // A change of the whole table is no new screenshot.
        RuntimeEnvironment.getApplication().getContentResolver().notifyChange(
                android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null);
        Host.settle();
        // Once capture mode has ended (another part of the app reset it), new screenshots are left alone.
        prefs.edit().putInt("hyoujityuu", 0).apply();
        // The keys add a new image row while hyoujityuu is 0.
        Host.pressScreenshotKeys();
        // Ten rounds of 200 ms settling plus 50 ms of real sleep, about 2.5 s in all, before the
        // test checks that nothing was taken.
        for (int i = 0; i < 10; i++) {
            Host.settle(200);
            try {
                Thread.sleep(50); // the detector's own thread gets its turn
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertNull(prefs.getString("capture_uri", null));
        assertNull(Host.service(CaptureLinkService.class));

        // Back at 6, the next screenshot is taken up.
        prefs.edit().putInt("hyoujityuu", 6).apply();
        File shot = Host.pressScreenshotKeys();
        until("the new screenshot", () -> shot.getPath().equals(prefs.getString("capture_uri", null)));

        // Once the detector has stopped, a later capture mode's screenshots are not its business.
        RuntimeEnvironment.getApplication().stopService(new Intent(RuntimeEnvironment.getApplication(), Capture4DetectService.class));
        Host.settle();
        // hyoujityuu is set again after the stop, so only the stopped detector keeps capture_uri
        // unchanged.
        prefs.edit().putInt("hyoujityuu", 6).apply();
        Host.pressScreenshotKeys();
        Host.settle();
        assertEquals(shot.getPath(), prefs.getString("capture_uri", null));
    }
}
