package jp.gartenia.android.swipe_plus;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * The host's part of a phone, under Robolectric: started services are created once and get onStartCommand,
 * a bind gets the live service's own binder, stopped services are destroyed, started activities are built,
 * and the user has granted the overlay permission and usage access. It also shows what is on screen.
 */
public final class Host {
    private static final Map<String, Service> services = new LinkedHashMap<>();
    private static final Map<ServiceConnection, String> connections = new LinkedHashMap<>();
    private static final java.util.Set<String> started = new java.util.HashSet<>();
    private static final List<Activity> activities = new ArrayList<>();
    private static final Map<Activity, ActivityController<? extends Activity>> controllers = new LinkedHashMap<>();
    private static int shots;

    private Host() {
    }

    /** Binds through {@link ContextShadow}: the live service of that class, created when missing. */
    static boolean bind(Intent intent, ServiceConnection connection) {
        ComponentName name = intent.getComponent();
        if (name == null) {
            return false;
        }
        if (Looper.myLooper() != Looper.getMainLooper()) { // the system creates and connects on the main thread
            new android.os.Handler(Looper.getMainLooper()).post(() -> bind(intent, connection));
            return true;
        }
        Service service = services.get(name.getClassName());
        if (service == null) {
            service = create(name.getClassName(), intent);
        }
        IBinder binder = service.onBind(intent);
        connections.put(connection, name.getClassName());
        new android.os.Handler(Looper.getMainLooper()).post(() -> {
            if (connections.containsKey(connection)) {
                startPending(); // start requests made before are served first, as the system queues them
                connection.onServiceConnected(name, binder);
            }
        });
        return true;
    }

    static void unbind(ServiceConnection connection) {
        if (connections.get(connection) == null) {
            throw new IllegalArgumentException("Service not registered: " + connection);
        }
        if (Looper.myLooper() != Looper.getMainLooper()) { // the system tears down on the main thread
            new android.os.Handler(Looper.getMainLooper()).post(() -> {
                if (connections.containsKey(connection)) {
                    unbind(connection);
                }
            });
            return;
        }
        String name = connections.remove(connection);
        if (!started.contains(name)) {
            destroy(name); // a service that was only bound goes with its last client
        }
    }

    private static Service create(String className, Intent intent) {
        try {
            Service service = Robolectric.buildService(Class.forName(className).asSubclass(Service.class), intent)
                    .create().get();
            services.put(className, service);
            report();
            return service;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** A phone where the user granted what the app asks for. */
    public static Application start() {
        services.clear();
        started.clear();
        connections.clear();
        activities.clear();
        controllers.clear();
        report();
        Application app = RuntimeEnvironment.getApplication();
        ResolveInfo home = new ResolveInfo(); // the phone's home screen app
        home.activityInfo = new android.content.pm.ActivityInfo();
        home.activityInfo.packageName = "com.android.launcher3";
        home.activityInfo.name = "com.android.launcher3.Launcher";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), home);
        try {
            String[] requested = app.getPackageManager()
                    .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
            shadowOf(app).grantPermissions(requested);
        } catch (PackageManager.NameNotFoundException e) {
            throw new AssertionError(e);
        }
        ShadowSettings.setCanDrawOverlays(true);
        ShadowChoreographer.setPaused(true); // frames are drawn as time passes, not all at once
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        return app;
    }

    /** Starts the manifest's MAIN/LAUNCHER activity as the launcher would. */
    public static Activity launch() {
        Application app = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> launchers = app.getPackageManager().queryIntentActivities(main, 0);
        main.setClassName(app.getPackageName(), launchers.get(0).activityInfo.name);
        main.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Activity activity = build(main);
        settle();
        return activity;
    }

    private static Activity build(Intent intent) {
        try {
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
            Activity activity = controller.setup().get();
            activities.add(activity);
            controllers.put(activity, controller);
            if (activity.isFinishing()) {
                controller.pause().stop().destroy();
            }
            return activity;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Lets the phone run for two seconds: the looper, the started services and activities, the stops. */
    public static void settle() {
        settle(2000);
    }

    public static void settle(long millis) {
        Application app = RuntimeEnvironment.getApplication();
        long step = 100;
        for (long t = 0; t <= millis; t += step) {
            boolean busy = true;
            while (busy) {
                busy = false;
                shadowOf(Looper.getMainLooper()).idle();
                Intent intent;
                busy |= startPending();
                while ((intent = shadowOf(app).getNextStoppedService()) != null) {
                    busy |= destroy(intent.getComponent().getClassName());
                }
                for (Service service : new ArrayList<>(services.values())) {
                    if (shadowOf(service).isStoppedBySelf()) {
                        busy |= destroy(service.getClass().getName());
                    }
                }
                for (Map.Entry<Activity, ActivityController<? extends Activity>> e : new ArrayList<>(controllers.entrySet())) {
                    if (e.getKey().isFinishing() && !e.getKey().isDestroyed()) { // a finished activity goes away
                        busy = true;
                        e.getValue().pause().stop().destroy();
                    }
                }
                while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
                    if (intent.getComponent() != null
                            && intent.getComponent().getPackageName().equals(app.getPackageName())) {
                        busy = true;
                        build(intent);
                    }
                }
            }
            if (t < millis) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
                try {
                    Thread.sleep(2); // worker threads of the app get their turn
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    /**
     * Runs the start requests made so far: a service is created once, then gets onStartCommand. Starts requested
     * meanwhile wait for the next round, after the stops requested before them.
     */
    private static boolean startPending() {
        List<Intent> pending = new ArrayList<>();
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            pending.add(next);
        }
        for (Intent intent : pending) {
            String name = intent.getComponent().getClassName();
            Service service = services.get(name);
            if (service == null) {
                service = create(name, intent);
            }
            started.add(name);
            service.onStartCommand(intent, 0, 1);
        }
        return !pending.isEmpty();
    }

    private static boolean destroy(String name) {
        Service service = services.get(name);
        if (service == null || connections.containsValue(name)) {
            return false;
        }
        services.remove(name);
        started.remove(name);
        report();
        service.onDestroy();
        return true;
    }

    /** The system's list of running services (ActivityManager.getRunningServices) follows the live ones. */
    private static void report() {
        List<ActivityManager.RunningServiceInfo> running = new ArrayList<>();
        Application app = RuntimeEnvironment.getApplication();
        for (String name : services.keySet()) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(app.getPackageName(), name);
            running.add(info);
        }
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(running);
    }

    /** A finger put down on a window at (x1, y1), moved and lifted at (x2, y2), as the system delivers it. */
    public static void drag(View window, float x1, float y1, float x2, float y2) {
        long t = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, y1, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, (x1 + x2) / 2, (y1 + y2) / 2, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x2, y2, 0));
        settle();
    }

    /** The phone turned ("land" or "port"): the new configuration reaches the live services, as the system hands it on. */
    public static void rotate(String orientation) {
        RuntimeEnvironment.setQualifiers("+" + orientation);
        android.content.res.Configuration config = RuntimeEnvironment.getApplication().getResources().getConfiguration();
        for (Service service : new ArrayList<>(services.values())) {
            service.onConfigurationChanged(config);
        }
        settle();
    }

    /** The system resized a window (for instance when another app hides or shows the status bar). */
    public static void resize(View window, int width, int height) {
        window.layout(window.getLeft(), window.getTop(), window.getLeft() + width, window.getTop() + height);
        settle();
    }

    /** The Back key pressed on the newest live activity. */
    public static void back() {
        for (int i = activities.size() - 1; i >= 0; i--) {
            Activity a = activities.get(i);
            if (!a.isFinishing() && !a.isDestroyed()) {
                a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                settle();
                return;
            }
        }
    }

    /** A hardware key pressed and released while that window has focus. */
    public static void key(View window, int keyCode) {
        window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        settle();
    }

    /** The live instance of a service class, or null. */
    public static <T extends Service> T service(Class<T> cls) {
        return cls.cast(services.get(cls.getName()));
    }

    /** The newest built activity of a class, or null. */
    public static <T extends Activity> T activity(Class<T> cls) {
        for (int i = activities.size() - 1; i >= 0; i--) {
            if (cls.isInstance(activities.get(i))) {
                return cls.cast(activities.get(i));
            }
        }
        return null;
    }

    /** The overlay windows on screen (system window types), oldest first. */
    public static List<View> overlays() {
        List<View> out = new ArrayList<>();
        WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        ShadowWindowManagerImpl shadow = org.robolectric.shadow.api.Shadow.extract(wm);
        for (View v : shadow.getViews()) {
            if (v.getLayoutParams() instanceof WindowManager.LayoutParams
                    && ((WindowManager.LayoutParams) v.getLayoutParams()).type >= WindowManager.LayoutParams.FIRST_SYSTEM_WINDOW) {
                out.add(v);
            }
        }
        return out;
    }

    /** The first shown view with that id in the dialogs, the live activities (newest first) and the overlays (newest first). */
    public static View find(String idName) {
        Application app = RuntimeEnvironment.getApplication();
        int id = app.getResources().getIdentifier(idName, "id", app.getPackageName());
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            View v = dialogs.get(i).isShowing() ? dialogs.get(i).getWindow().getDecorView().findViewById(id) : null;
            if (v != null && v.isShown()) {
                return v;
            }
        }
        for (int i = activities.size() - 1; i >= 0; i--) {
            Activity a = activities.get(i);
            View v = a.isDestroyed() ? null : a.getWindow().getDecorView().findViewById(id);
            if (v != null && v.isShown()) {
                return v;
            }
        }
        List<View> windows = overlays();
        for (int i = windows.size() - 1; i >= 0; i--) {
            View v = windows.get(i).findViewById(id);
            if (v != null && v.isShown()) {
                return v;
            }
        }
        return null;
    }

    /** Taps a shown view by its id name. */
    public static void click(String idName) {
        View v = find(idName);
        if (v == null) {
            throw new AssertionError("no shown view @id/" + idName);
        }
        v.performClick();
        settle();
    }

    public static List<Notification> notifications() {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getAllNotifications();
    }

    /** All the texts shown in a window, one string. */
    public static String texts(View root) {
        StringBuilder sb = new StringBuilder();
        collect(root, sb);
        return sb.toString();
    }

    private static void collect(View v, StringBuilder sb) {
        if (!v.isShown()) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            sb.append(((TextView) v).getText()).append('\n');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), sb);
            }
        }
    }

    /** Prints what is on screen: live activities, dialogs, overlays, notifications, toasts; writes PNGs. */
    public static void show(String label, File outDir) {
        for (Activity a : activities) {
            if (!a.isFinishing() && !a.isDestroyed()) {
                System.out.println("--- activity " + a.getClass().getSimpleName());
                dump(a.getWindow().getDecorView(), 1);
                screenshot(a.getWindow().getDecorView(), label + "-" + a.getClass().getSimpleName(), outDir);
            }
        }
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing()) {
                System.out.println("--- dialog");
                dump(d.getWindow().getDecorView(), 1);
                screenshot(d.getWindow().getDecorView(), label + "-dialog", outDir);
            }
        }
        int n = 0;
        for (View v : overlays()) {
            n++;
            System.out.println("--- overlay window " + n + " (type " + ((WindowManager.LayoutParams) v.getLayoutParams()).type + ")");
            dump(v, 1);
            screenshot(v, label + "-overlay" + n, outDir);
        }
        for (Notification notification : notifications()) {
            System.out.println("--- notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " | " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        if (ShadowToast.shownToastCount() > 0) {
            System.out.println("--- last toast: " + ShadowToast.getTextOfLatestToast());
        }
        System.out.println("--- running services: " + services.keySet());
    }

    private static void dump(View v, int depth) {
        if (!v.isShown()) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < depth; i++) {
            sb.append("  ");
        }
        sb.append(v.getClass().getSimpleName());
        if (v.getId() != View.NO_ID) {
            try {
                sb.append(" @id/").append(v.getResources().getResourceEntryName(v.getId()));
            } catch (RuntimeException ignored) {
                sb.append(" #").append(Integer.toHexString(v.getId()));
            }
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            sb.append(" \"").append(((TextView) v).getText()).append('"');
        }
        if (v instanceof ImageView && ((ImageView) v).getDrawable() != null) {
            sb.append(" [image]");
        }
        sb.append("  (").append(v.getWidth()).append('x').append(v.getHeight()).append(')');
        System.out.println(sb);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                dump(((ViewGroup) v).getChildAt(i), depth + 1);
            }
        }
    }

    private static void screenshot(View root, String name, File outDir) {
        if (outDir == null || root.getWidth() <= 0 || root.getHeight() <= 0) {
            return;
        }
        try {
            outDir.mkdirs();
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.WHITE);
            root.draw(new Canvas(bitmap));
            try (OutputStream out = new FileOutputStream(new File(outDir, String.format("%02d-%s.png", ++shots, name)))) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        } catch (Throwable t) {
            System.out.println("(no screenshot: " + t + ")");
        }
    }

    /** Robolectric's context with binds answered by {@link Host}. Named in robolectric.properties. */
    @Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
    public static class ContextShadow extends ShadowContextImpl {
        @Implementation
        @Override
        protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
            return Host.bind(intent, connection);
        }

        @Implementation
        @Override
        protected void unbindService(ServiceConnection connection) {
            Host.unbind(connection);
        }
    }
}
