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
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.display.VirtualDisplay;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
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
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Reflector;

/**
 * The host's part of a phone, under Robolectric: started services are created once and get onStartCommand,
 * a bind gets the live service's own binder, stopped services are destroyed, started activities are built,
 * and the user has granted the overlay permission and usage access. It also shows what is on screen.
 */
public final class Host {
    /**
     * These are keyed by class name: one live instance per class, in creation order.
     */
    private static final Map<String, Service> services = new LinkedHashMap<>();
    /**
     * A service named here by any connection is never destroyed by destroy(); only kill() takes it
     * down.
     */
    private static final Map<ServiceConnection, String> connections = new LinkedHashMap<>();
    /**
     * A started service outlives the unbind of its last client.
     */
    private static final java.util.Set<String> started = new java.util.HashSet<>();
    private static final List<Activity> activities = new ArrayList<>();
    private static final Map<Activity, ActivityController<? extends Activity>> controllers = new LinkedHashMap<>();
    private static final List<ActivityManager.RunningAppProcessInfo> processes = new ArrayList<>();
    private static final Map<Integer, Integer> processMb = new LinkedHashMap<>();
    private static final ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
    private static final List<Intent> outside = new ArrayList<>();
    /**
     * This numbers the PNGs written by show(). It is not reset by start(), so file names stay
     * unique across tests.
     */
    private static int shots;
    /** AsyncTask work runs on one worker thread, as AsyncTask.execute does; settle waits for it. */
    private static final java.util.concurrent.ExecutorService worker = java.util.concurrent.Executors.newSingleThreadExecutor();
    /**
     * This counts tasks handed to the worker but not yet finished. It is raised before execute, so
     * awaitWorker sees the task at once.
     */
    private static final java.util.concurrent.atomic.AtomicInteger working = new java.util.concurrent.atomic.AtomicInteger();
    /**
     * This is never reset, so pids keep growing across tests and stay unique: the first is 1001.
     */
    private static int pids;
    /** startService (true) and stopService (false) calls from any thread, in the order they were made. */
    private static final List<Map.Entry<Intent, Boolean>> serviceCalls = java.util.Collections.synchronizedList(new ArrayList<>());

    private Host() {
    }

    /** Binds through {@link ContextShadow}: the live service of that class, created when missing. */
    static boolean bind(Intent intent, ServiceConnection connection) {
        ComponentName name = intent.getComponent();
        if (name == null) {
            return false;
        }
        // The bind reports success at once, and the work is redone on the main thread at its next
        // idle.
        if (Looper.myLooper() != Looper.getMainLooper()) { // the system creates and connects on the main thread
            new android.os.Handler(Looper.getMainLooper()).post(() -> bind(intent, connection));
            return true;
        }
        // A bind reuses the instance a start made, and the reverse, so both reach the same object.
        Service service = services.get(name.getClassName());
        if (service == null) {
            service = create(name.getClassName(), intent);
        }
        IBinder binder = service.onBind(intent);
        // The connection is recorded before the post, so an unbind that comes first removes it and
        // the check below drops the callback.
        connections.put(connection, name.getClassName());
        new android.os.Handler(Looper.getMainLooper()).post(() -> {
            if (connections.containsKey(connection)) {
                runServiceCalls(); // start requests made before are served first, as the system queues them
                connection.onServiceConnected(name, binder);
            }
        });
        return true;
    }

    static void unbind(ServiceConnection connection) {
        // An unknown or already unbound connection throws, even when the call comes from a worker
        // thread.
        if (connections.get(connection) == null) {
            throw new IllegalArgumentException("Service not registered: " + connection);
        }
        if (Looper.myLooper() != Looper.getMainLooper()) { // the system tears down on the main thread
            new android.os.Handler(Looper.getMainLooper()).post(() -> {
                // An unbind already served on the main thread makes this repeat a no-op.
                if (connections.containsKey(connection)) {
                    unbind(connection);
                }
            });
            return;
        }
        String name = connections.remove(connection);
        // The service is kept when a queued start will reach it, so a start followed by an unbind
        // still finds it alive.
        if (!started.contains(name) && !startPending(name)) {
            destroy(name); // a service that was only bound goes with its last client
        }
    }

    /** A start asked before this unbind reaches the service first, as on a phone. */
    private static boolean startPending(String name) {
        synchronized (serviceCalls) {
            for (Map.Entry<Intent, Boolean> call : serviceCalls) {
                if (call.getValue() && call.getKey().getComponent().getClassName().equals(name)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static Service create(String className, Intent intent) {
        try {
            org.robolectric.android.controller.ServiceController<? extends Service> controller =
                    Robolectric.buildService(Class.forName(className).asSubclass(Service.class), intent);
            // The instance is registered before onCreate runs, so a bind or Host.service during
            // onCreate finds this one rather than making a second, and getRunningServices lists
            // it.
            services.put(className, controller.get());
            listRunning();
            return controller.create().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** A phone where the user granted what the app asks for. */
    public static Application start() {
        // Each test makes a new phone, but the old services' Timer threads would keep firing into
        // it unless cancelled.
        for (Service service : services.values()) { // the previous phone is off: its services' timers stop
            for (java.lang.reflect.Field field : service.getClass().getDeclaredFields()) {
                if (field.getType() == java.util.Timer.class) {
                    try {
                        field.setAccessible(true);
                        if (field.get(service) != null) {
                            ((java.util.Timer) field.get(service)).cancel();
                        }
                    } catch (IllegalAccessException e) {
                        throw new AssertionError(e);
                    }
                }
            }
        }
        // These maps are static and outlive the Application Robolectric replaces for each test.
        services.clear();
        started.clear();
        connections.clear();
        activities.clear();
        controllers.clear();
        serviceCalls.clear();
        processes.clear();
        processMb.clear();
        outside.clear();
        Application app = RuntimeEnvironment.getApplication();
        // 4096L << 20 is 4294967296 bytes (4096 MB) of total memory; 1024 MB of it is free.
        memory.totalMem = 4096L << 20;
        memory.availMem = 1024L << 20;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        // A home app exists, so a CATEGORY_HOME intent resolves.
        install("com.android.launcher3", "Home", Color.DKGRAY, Intent.CATEGORY_HOME, Intent.CATEGORY_DEFAULT);
        startScreenDevices(app);
        try {
            String[] requested = app.getPackageManager()
                    .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
            // Every permission the manifest requests is granted.
            shadowOf(app).grantPermissions(requested);
        } catch (PackageManager.NameNotFoundException e) {
            throw new AssertionError(e);
        }
        ShadowSettings.setCanDrawOverlays(true);
        ShadowChoreographer.setPaused(true); // frames come as time passes, so an endless animation cannot hold idle()
        // Every AsyncTask goes to the single worker thread, counted in working so settle can wait
        // for it.
        org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(task -> {
            working.incrementAndGet();
            worker.execute(() -> {
                try {
                    task.run();
                } finally {
                    working.decrementAndGet();
                }
            });
        });
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // This grants usage access, which UsageStatsManager queries need.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        return app;
    }

    /** Installs another app whose icon is a square of one colour; with categories, a MAIN activity in them. */
    public static void install(String pkg, String label, int color, String... categories) {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.processName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).installPackage(info);
        Bitmap icon = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
        icon.eraseColor(color);
        shadowOf(app.getPackageManager()).setUnbadgedApplicationIcon(pkg, new BitmapDrawable(app.getResources(), icon));
        if (categories.length > 0) {
            ComponentName main = new ComponentName(pkg, pkg + ".Main");
            shadowOf(app.getPackageManager()).addActivityIfNotPresent(main).nonLocalizedLabel = label;
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            for (String category : categories) {
                filter.addCategory(category);
            }
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
        }
    }

    /** Runs a process of that package using mb of memory (start() leaves 1024 of 4096 MB free); importance is an IMPORTANCE_*. */
    public static void run(String pkg, int mb, int importance) {
        // processName is the package, which running() relies on.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(pkg, 1000 + ++pids, new String[] {pkg});
        process.importance = importance;
        processes.add(process);
        processMb.put(process.pid, mb);
        // Free memory shrinks by mb MiB, with no floor. Example: run(p, 300, ...) after start()
        // leaves 724 MB free.
        memory.availMem -= (long) mb << 20;
        ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setProcesses(processes);
    }

    /** The packages that still have a running process. */
    public static List<String> running() {
        List<String> out = new ArrayList<>();
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            out.add(process.processName);
        }
        return out;
    }

    /** Starts the manifest's MAIN/LAUNCHER activity as the launcher would. */
    public static Activity launch() {
        Application app = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> launchers = app.getPackageManager().queryIntentActivities(main, 0);
        // The first LAUNCHER match is taken; without one this throws.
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
            // An activity that finished during setup is torn down at once, as the system does.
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
        // The bounds are inclusive: settle(2000) runs 21 rounds and advances the clock by 20 steps
        // of 100 ms.
        for (long t = 0; t <= millis; t += step) {
            boolean busy = true;
            // Each pass can cause more work (a stop that starts, an activity that starts a
            // service), so passes repeat until one changes nothing.
            while (busy) {
                busy = false;
                awaitWorker();
                shadowOf(Looper.getMainLooper()).idle();
                for (Service service : new ArrayList<>(services.values())) {
                    if (shadowOf(service).isStoppedBySelf()) { // stopSelf takes effect before later starts
                        busy |= destroy(service.getClass().getName());
                    }
                }
                Intent intent;
                // Robolectric's own records are dropped each pass; only serviceCalls decides
                // starts and stops, in call order.
                shadowOf(app).clearStartedServices(); // Host keeps its own list, in call order
                while (shadowOf(app).getNextStoppedService() != null) {
                    continue;
                }
                busy |= runServiceCalls();
                for (Map.Entry<Activity, ActivityController<? extends Activity>> e : new ArrayList<>(controllers.entrySet())) {
                    if (e.getKey().isFinishing() && !e.getKey().isDestroyed()) {
                        busy = true;
                        e.getValue().pause().stop().destroy(); // a finished activity goes, as on a phone
                    }
                }
                // Intents for this package are built as activities and the screen-capture request
                // is answered. Everything else counts as a start handed to another app.
                while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
                    if (intent.getComponent() != null
                            && intent.getComponent().getPackageName().equals(app.getPackageName())) {
                        busy = true;
                        build(intent);
                    } else if (intent.filterEquals(((MediaProjectionManager) app.getSystemService(
                            Context.MEDIA_PROJECTION_SERVICE)).createScreenCaptureIntent())) {
                        busy = true;
                        answerCaptureConsent(intent);
                    } else {
                        outside.add(intent);
                    }
                }
            }
            // This runs after each round, once the services' own notification calls for that round
            // have been made.
            keepForeground();
            // There is no advance after the last round, so the clock moves exactly millis.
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

    /** Serves the startService and stopService calls made so far, in order; true when any took effect. */
    private static boolean runServiceCalls() {
        boolean busy = false;
        while (!serviceCalls.isEmpty()) {
            // Calls added while a service handles onStartCommand are served in this same loop,
            // after the ones already queued.
            Map.Entry<Intent, Boolean> call = serviceCalls.remove(0);
            Intent intent = call.getKey();
            // Every queued intent names its component explicitly.
            String name = intent.getComponent().getClassName();
            if (!call.getValue()) {
                // A stop for a service that is bound or not live does nothing and is still
                // consumed.
                busy |= destroy(name); // a stop asked before a later start goes first
                continue;
            }
            busy = true;
            Service service = services.get(name);
            if (service == null) {
                service = create(name, intent);
            }
            started.add(name);
            // Every start is delivered with flags 0 and startId 1.
            service.onStartCommand(intent, 0, 1);
        }
        return busy;
    }

    /** Waits (up to 5 s) for the AsyncTask work handed to the worker thread. */
    private static void awaitWorker() {
        // The wait is capped at 5 s, so a stuck task slows settle but cannot hang it; settle goes
        // on regardless.
        long end = System.nanoTime() + 5_000_000_000L;
        while (working.get() > 0 && System.nanoTime() < end) {
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    private static boolean destroy(String name) {
        Service service = services.get(name);
        if (service == null || connections.containsValue(name)) {
            return false;
        }
        // The service is unlisted before onDestroy, so it is neither found live nor reported
        // running during its own teardown.
        services.remove(name);
        started.remove(name);
        listRunning();
        service.onDestroy();
        keepForeground();
        return true;
    }

    /**
     * The system takes a service down (low memory, or the user's stop in the phone's settings): it gets
     * onDestroy whoever binds it, and its clients hear onServiceDisconnected; their bindings stay.
     */
    public static void kill(Class<? extends Service> cls) {
        // The service must be live; with none of that class, the onDestroy call throws.
        Service service = services.remove(cls.getName());
        started.remove(cls.getName());
        listRunning();
        service.onDestroy();
        ComponentName name = new ComponentName(RuntimeEnvironment.getApplication(), cls);
        // The connections are kept, so clients stay bound to a service that is no longer in the
        // map.
        for (Map.Entry<ServiceConnection, String> e : new ArrayList<>(connections.entrySet())) {
            if (e.getValue().equals(cls.getName())) {
                e.getKey().onServiceDisconnected(name);
            }
        }
        keepForeground();
        settle();
    }

    /** Another app's activity comes to the front, as the user switches apps: the usage events record it. */
    public static void front(String pkg, String activity) {
        try {
            // Each call's event gets its own millisecond, so successive calls sort in order.
            Thread.sleep(2); // one event a millisecond
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        android.app.usage.UsageStatsManager usage = (android.app.usage.UsageStatsManager) RuntimeEnvironment
                .getApplication().getSystemService(Context.USAGE_STATS_SERVICE);
        // The stamp is one millisecond in the past, so a query ending now includes the event.
        shadowOf(usage).addEvent(org.robolectric.shadows.ShadowUsageStatsManager.EventBuilder.buildEvent()
                .setPackage(pkg).setClass(activity).setTimeStamp(System.currentTimeMillis() - 1)
                .setEventType(android.app.usage.UsageEvents.Event.ACTIVITY_RESUMED).build());
    }

    /** ActivityManager.getRunningServices lists the app's live services, as on a phone. */
    private static void listRunning() {
        Application app = RuntimeEnvironment.getApplication();
        List<ActivityManager.RunningServiceInfo> list = new ArrayList<>();
        for (String name : services.keySet()) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(app.getPackageName(), name);
            list.add(info);
        }
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(list);
    }

    /**
     * As the system does, the notification of a live foreground service stays posted: another service's
     * stopForeground on the same id, or the app's cancel, does not take it away.
     */
    private static void keepForeground() {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        for (Service service : services.values()) {
            ShadowService shadow = shadowOf(service);
            // The notification is reposted only when missing, so one that is still posted is not
            // replaced.
            if (shadow.isLastForegroundNotificationAttached() && !shadow.isForegroundStopped()
                    && shadowOf(nm).getNotification(shadow.getLastForegroundNotificationId()) == null) {
                nm.notify(shadow.getLastForegroundNotificationId(), shadow.getLastForegroundNotification());
            }
        }
    }

    /** A finger put down on a window at (x1, y1), moved and lifted at (x2, y2), as the system delivers it. */
    public static void drag(View window, float x1, float y1, float x2, float y2) {
        long t = SystemClock.uptimeMillis();
        // Down at t, move at t + 50 ms and up at t + 100 ms. The single move is at the midpoint:
        // (2, 60) to (150, 60) moves through (76, 60).
        window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, y1, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, (x1 + x2) / 2, (y1 + y2) / 2, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x2, y2, 0));
        settle();
    }

    // ---- The screen-capture device, the consent dialog, shared storage and the media store ----

    private static Bitmap screen;
    private static boolean consentAccepted;
    private static int screenshotKeys;

    /** A phone's shared storage with its standard folders, a media store, and a screen showing a plain grey. */
    private static void startScreenDevices(Application app) {
        screen = null;
        // Consent is accepted unless a test says otherwise.
        consentAccepted = true;
        screenshotKeys = 0;
        for (String dir : new String[] {Environment.DIRECTORY_PICTURES, Environment.DIRECTORY_DCIM,
                Environment.DIRECTORY_DOWNLOADS}) {
            new File(Environment.getExternalStorageDirectory(), dir).mkdirs();
        }
        // The phone's compat framework: a change gated on a target SDK stays off for apps that target an older
        // one. 269849258: a MediaProjection needs a registered callback before capture, from target SDK 34.
        int target = app.getApplicationInfo().targetSdkVersion;
        // start() runs for each test, so the delegate left by the previous phone is cleared before
        // the new one is set.
        android.compat.Compatibility.clearBehaviorChangeDelegate();
        android.compat.Compatibility.setBehaviorChangeDelegate(new android.compat.Compatibility.BehaviorChangeDelegate() {
            @Override
            public boolean isChangeEnabled(long change) {
                // Every other change is reported on.
                return change != 269849258L || target >= 34;
            }
        });
        MediaStoreStandIn store = new MediaStoreStandIn();
        // attachInfo gives the provider its context, which insert needs for notifyChange.
        store.attachInfo(app, null);
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, store);
    }

    /** What the screen shows from now on: the image a screen capture or the screenshot keys hand over. */
    public static void screen(Bitmap image) {
        screen = image;
    }

    /** Whether the user accepts the next screen-capture consent dialogs (they do unless told). */
    public static void acceptCaptureConsent(boolean accept) {
        consentAccepted = accept;
    }

    /** As the system UI's screen-capture dialog: the user's answer goes back to the activity that asked. */
    private static void answerCaptureConsent(Intent request) {
        Activity caller = null;
        // The answer goes to the newest live activity, so one must exist when consent is
        // requested.
        for (int i = activities.size() - 1; i >= 0 && caller == null; i--) {
            if (!activities.get(i).isFinishing() && !activities.get(i).isDestroyed()) {
                caller = activities.get(i);
            }
        }
        if (!consentAccepted) {
            shadowOf(caller).receiveResult(request, Activity.RESULT_CANCELED, null);
            return;
        }
        Binder token = new Binder();
        // This proxy stands for the system's projection grant. Only the calls listed below get
        // real answers.
        IMediaProjection projection = (IMediaProjection) Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
                new Class<?>[] {IMediaProjection.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "asBinder": return token;
                        case "isValid": case "canProjectVideo": return true;
                        // The requested virtual display flags are kept unchanged.
                        case "applyVirtualDisplayFlags": return args[0];
                        // -1 ties the grant to no task.
                        case "getTaskId": return -1;
                        case "hashCode": return System.identityHashCode(proxy);
                        case "equals": return proxy == args[0];
                        case "toString": return "screen capture grant";
                        default: return method.getReturnType() == boolean.class ? false : null;
                    }
                });
        // With the interface attached, asInterface on the token gets the proxy locally, with no
        // transact.
        token.attachInterface(projection, "android.media.projection.IMediaProjection");
        Bundle extras = new Bundle();
        extras.putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, token);
        shadowOf(caller).receiveResult(request, Activity.RESULT_OK, new Intent().putExtras(extras));
    }

    /**
     * The screen mirrored into a virtual display's surface: one frame of the screen image, scaled to fit and
     * centred on black, as a mirror of a screen of another shape shows it.
     */
    static void mirror(Surface surface, int width, int height) {
        // The frame is drawn on the main thread at the next idle, after the display has been
        // returned to the caller.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (surface == null || !surface.isValid()) {
                return;
            }
            Canvas canvas = surface.lockHardwareCanvas();
            canvas.drawColor(Color.BLACK);
            if (screen == null) {
                // With no image set, the whole frame is grey, covering the black.
                canvas.drawColor(Color.GRAY);
            } else {
                // The image is fitted inside and centred. Example: a 1080x2400 screen in 720x1280
                // gives scale min(0.667, 0.533) = 0.533, so it is 576x1280 drawn from x 72 to 648.
                float scale = Math.min((float) width / screen.getWidth(), (float) height / screen.getHeight());
                float w = screen.getWidth() * scale;
                float h = screen.getHeight() * scale;
                canvas.drawBitmap(screen, null, new RectF((width - w) / 2, (height - h) / 2, (width + w) / 2,
                        (height + h) / 2), null);
            }
            surface.unlockCanvasAndPost(canvas);
        });
    }

    /**
     * The user presses the screenshot keys: as the system does, the screen is saved as a PNG in
     * Pictures/Screenshots and recorded in the media store. Returns the file.
     */
    public static File pressScreenshotKeys() {
        Application app = RuntimeEnvironment.getApplication();
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Screenshots");
        dir.mkdirs();
        // Files are numbered from 1 on each phone: Screenshot_1.png, Screenshot_2.png...
        File file = new File(dir, "Screenshot_" + (++screenshotKeys) + ".png");
        Bitmap shot = screen;
        if (shot == null) {
            // With no screen image set, the shot is a 64x64 grey square.
            shot = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
            shot.eraseColor(Color.GRAY);
        }
        try (OutputStream out = new FileOutputStream(file)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, file.getName());
        values.put(MediaStore.Images.ImageColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/png");
        app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        return file;
    }

    /** The rows of the media store's images table, oldest first. */
    public static List<ContentValues> mediaImages() {
        MediaStoreStandIn store = (MediaStoreStandIn) ShadowContentResolver.getProvider(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        return new ArrayList<>(store.rows);
    }

    /** A plain media store: image rows kept in memory; an insert gives the row's uri and notifies it. */
    static final class MediaStoreStandIn extends ContentProvider {
        final List<ContentValues> rows = new java.util.concurrent.CopyOnWriteArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            ContentValues row = new ContentValues(values);
            // _ID is the row's position plus one. delete and update do nothing, so ids stay 1, 2,
            // 3... with no gaps.
            row.put(MediaStore.Images.ImageColumns._ID, rows.size() + 1);
            rows.add(row);
            // The row uri ends in the same id just stored in _ID.
            Uri item = ContentUris.withAppendedId(uri, rows.size());
            getContext().getContentResolver().notifyChange(item, null);
            return item;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // With no projection given, the cursor has _ID, DISPLAY_NAME and DATA.
            String[] columns = projection != null ? projection : new String[] {MediaStore.Images.ImageColumns._ID,
                    MediaStore.Images.ImageColumns.DISPLAY_NAME, MediaStore.Images.ImageColumns.DATA};
            MatrixCursor cursor = new MatrixCursor(columns);
            for (ContentValues row : rows) {
                // The whole-table uri gives every row and an item uri gives the row with that id.
                // Selection and sort order are ignored, and rows come in insert order.
                if (uri.getLastPathSegment().equals(row.getAsString(MediaStore.Images.ImageColumns._ID))
                        || uri.equals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI)) {
                    Object[] values = new Object[columns.length];
                    for (int i = 0; i < columns.length; i++) {
                        values[i] = row.get(columns[i]);
                    }
                    cursor.addRow(values);
                }
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    /** The screen-capture device: a virtual display made by a projection mirrors the screen into its surface. */
    @Implements(MediaProjection.class)
    public static class ProjectionShadow {
        @RealObject
        private MediaProjection real;

        @Implementation
        protected VirtualDisplay createVirtualDisplay(String name, int width, int height, int dpi, int flags,
                Surface surface, VirtualDisplay.Callback callback, Handler handler) {
            // @Direct calls the real createVirtualDisplay, so the display is made as usual before
            // the mirrored frame is queued.
            VirtualDisplay display = Reflector.reflector(ProjectionReflector.class, real)
                    .createVirtualDisplay(name, width, height, dpi, flags, surface, callback, handler);
            mirror(surface, width, height);
            return display;
        }
    }

    @ForType(MediaProjection.class)
    interface ProjectionReflector {
        @Direct
        VirtualDisplay createVirtualDisplay(String name, int width, int height, int dpi, int flags, Surface surface,
                VirtualDisplay.Callback callback, Handler handler);
    }

    /** The phone turned ("land" or "port"): the new configuration reaches the live services, as the system hands it on. */
    public static void rotate(String orientation) {
        // The "+" adds to the current qualifiers rather than replacing them.
        RuntimeEnvironment.setQualifiers("+" + orientation);
        android.content.res.Configuration config = RuntimeEnvironment.getApplication().getResources().getConfiguration();
        // The list is copied because a service's onConfigurationChanged may start or stop
        // services.
        for (Service service : new ArrayList<>(services.values())) {
            service.onConfigurationChanged(config);
        }
        settle();
    }

    /** The system resized a window (for instance when another app hides or shows the status bar). */
    public static void resize(View window, int width, int height) {
        // The left and top edges stay put; only the size changes.
        window.layout(window.getLeft(), window.getTop(), window.getLeft() + width, window.getTop() + height);
        settle();
    }

    /** The Back key pressed on the newest live activity. */
    public static void back() {
        // With no live activity, nothing is pressed and nothing settles.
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
        // This is null when no instance of the class is live.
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

    /** The activity starts the app handed to other apps (choosers, searches...), oldest first. */
    public static List<Intent> outsideStarts() {
        // The live list is returned, so the caller also sees later starts until the next start().
        return outside;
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

    /** How many overlay windows hold a view with that id. */
    public static int overlaysWith(int id) {
        int count = 0;
        for (View window : overlays()) {
            count += window.findViewById(id) != null ? 1 : 0;
        }
        return count;
    }

    /** The first shown view with that id in the shown dialogs, the live activities and the overlays (newest first). */
    public static View find(String idName) {
        Application app = RuntimeEnvironment.getApplication();
        int id = app.getResources().getIdentifier(idName, "id", app.getPackageName());
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        // Dialogs are searched first, then activities, then overlays, each newest first, so a
        // dialog's view wins over an activity view with the same id.
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            View v = dialogs.get(i).isShowing() ? dialogs.get(i).getWindow().getDecorView().findViewById(id) : null;
            // isShown needs the view and all its ancestors to be visible and attached.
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
        // A hidden view's subtree is skipped, so its texts are left out.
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
                // Ids with no resource entry throw here and are printed in hex instead.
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
        // Without an output folder, or for a view not yet laid out, no PNG is written.
        if (outDir == null || root.getWidth() <= 0 || root.getHeight() <= 0) {
            return;
        }
        try {
            outDir.mkdirs();
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            // The white base makes transparent areas show white in the file.
            bitmap.eraseColor(Color.WHITE);
            root.draw(new Canvas(bitmap));
            // The %02d counter orders files by when they were written, for example
            // 01-label-Main.png.
            try (OutputStream out = new FileOutputStream(new File(outDir, String.format("%02d-%s.png", ++shots, name)))) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        } catch (Throwable t) {
            System.out.println("(no screenshot: " + t + ")");
        }
    }

    /** The activity manager: killBackgroundProcesses ends the package's processes below the visible ones and frees their memory. */
    @Implements(ActivityManager.class)
    public static class ActivityManagerShadow extends ShadowActivityManager {
        @Implementation
        @Override
        protected void killBackgroundProcesses(String packageName) {
            // Robolectric's own handling runs first, then Host's process list is updated to match.
            super.killBackgroundProcesses(packageName);
            for (ActivityManager.RunningAppProcessInfo process : new ArrayList<>(processes)) {
                if (java.util.Arrays.asList(process.pkgList).contains(packageName)
                        && process.importance >= ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE) {
                    processes.remove(process);
                    // The process's memory is given back, in MiB shifted to bytes as run() took
                    // it.
                    memory.availMem += (long) processMb.remove(process.pid) << 20;
                }
            }
            setProcesses(processes);
        }
    }

    /** Robolectric's context with binds answered by {@link Host}. Named in robolectric.properties. */
    @Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
    public static class ContextShadow extends ShadowContextImpl {
        @Implementation
        @Override
        protected ComponentName startService(Intent service) {
            // super still records the start for Robolectric. Host serves it at the next settle, or
            // before a bind's connection is delivered.
            ComponentName name = super.startService(service);
            // The list is synchronized, so calls from app worker threads queue safely in call
            // order.
            serviceCalls.add(new java.util.AbstractMap.SimpleEntry<>(service, true));
            return name;
        }

        @Implementation
        @Override
        protected boolean stopService(Intent service) {
            boolean stopped = super.stopService(service);
            serviceCalls.add(new java.util.AbstractMap.SimpleEntry<>(service, false));
            return stopped;
        }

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

    /** A service has one foreground notification: a start with another id takes the old one down, as the system does. */
    @Implements(Service.class)
    public static class ServiceShadow extends org.robolectric.shadows.ShadowService {
        @Implementation
        @Override
        protected void startForeground(int id, Notification notification) throws Exception {
            // The old notification is cancelled only when a foreground notification is attached
            // under a different id.
            if (isLastForegroundNotificationAttached() && getLastForegroundNotificationId() != id) {
                ((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE))
                        .cancel(getLastForegroundNotificationId());
            }
            super.startForeground(id, notification);
        }
    }
}
