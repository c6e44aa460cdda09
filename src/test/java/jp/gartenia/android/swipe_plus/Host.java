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
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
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
import android.provider.MediaStore;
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
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;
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
    private static final Map<String, Service> services = new LinkedHashMap<>();
    private static final Map<ServiceConnection, String> connections = new LinkedHashMap<>();
    private static final java.util.Set<String> started = new java.util.HashSet<>();
    private static final List<Activity> activities = new ArrayList<>();
    private static int shots;
    private static final List<Intent> elsewhere = new ArrayList<>();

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
            org.robolectric.android.controller.ServiceController<? extends Service> controller =
                    Robolectric.buildService(Class.forName(className).asSubclass(Service.class), intent);
            services.put(className, controller.get());
            listRunning();
            return controller.create().get();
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
        Application app = RuntimeEnvironment.getApplication();
        ResolveInfo home = new ResolveInfo(); // the phone's home screen app
        home.activityInfo = new android.content.pm.ActivityInfo();
        home.activityInfo.packageName = "com.android.launcher3";
        home.activityInfo.name = "com.android.launcher3.Launcher";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), home);
        startScreenDevices(app);
        try {
            String[] requested = app.getPackageManager()
                    .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
            shadowOf(app).grantPermissions(requested);
        } catch (PackageManager.NameNotFoundException e) {
            throw new AssertionError(e);
        }
        ShadowSettings.setCanDrawOverlays(true);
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
                for (Service service : new ArrayList<>(services.values())) {
                    if (shadowOf(service).isStoppedBySelf()) { // stopSelf takes effect before later starts
                        busy |= destroy(service.getClass().getName());
                    }
                }
                Intent intent;
                while ((intent = shadowOf(app).getNextStartedService()) != null) {
                    busy = true;
                    String name = intent.getComponent().getClassName();
                    Service service = services.get(name);
                    if (service == null) {
                        service = create(name, intent);
                    }
                    started.add(name);
                    service.onStartCommand(intent, 0, 1);
                }
                while ((intent = shadowOf(app).getNextStoppedService()) != null) {
                    busy |= destroy(intent.getComponent().getClassName());
                }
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
                        elsewhere.add(intent);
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

    private static boolean destroy(String name) {
        Service service = services.get(name);
        if (service == null || connections.containsValue(name)) {
            return false;
        }
        services.remove(name);
        started.remove(name);
        listRunning();
        service.onDestroy();
        return true;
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

    // ---- The screen-capture device, the consent dialog, shared storage and the media store ----

    private static Bitmap screen;
    private static boolean consentAccepted;
    private static int screenshotKeys;

    /** A phone's shared storage with its standard folders, a media store, and a screen showing a plain grey. */
    private static void startScreenDevices(Application app) {
        screen = null;
        elsewhere.clear();
        consentAccepted = true;
        screenshotKeys = 0;
        for (String dir : new String[] {Environment.DIRECTORY_PICTURES, Environment.DIRECTORY_DCIM,
                Environment.DIRECTORY_DOWNLOADS}) {
            new File(Environment.getExternalStorageDirectory(), dir).mkdirs();
        }
        // The phone's compat framework: a change gated on a target SDK stays off for apps that target an older
        // one. 269849258: a MediaProjection needs a registered callback before capture, from target SDK 34.
        int target = app.getApplicationInfo().targetSdkVersion;
        android.compat.Compatibility.clearBehaviorChangeDelegate();
        android.compat.Compatibility.setBehaviorChangeDelegate(new android.compat.Compatibility.BehaviorChangeDelegate() {
            @Override
            public boolean isChangeEnabled(long change) {
                return change != 269849258L || target >= 34;
            }
        });
        MediaStoreStandIn store = new MediaStoreStandIn();
        store.attachInfo(app, null);
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, store);
    }

    /** The activity intents the app sent to other apps (a viewer, a browser...), oldest first. */
    public static List<Intent> startedElsewhere() {
        return new ArrayList<>(elsewhere);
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
        IMediaProjection projection = (IMediaProjection) Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
                new Class<?>[] {IMediaProjection.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "asBinder": return token;
                        case "isValid": case "canProjectVideo": return true;
                        case "applyVirtualDisplayFlags": return args[0];
                        case "getTaskId": return -1;
                        case "hashCode": return System.identityHashCode(proxy);
                        case "equals": return proxy == args[0];
                        case "toString": return "screen capture grant";
                        default: return method.getReturnType() == boolean.class ? false : null;
                    }
                });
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
        new Handler(Looper.getMainLooper()).post(() -> {
            if (surface == null || !surface.isValid()) {
                return;
            }
            Canvas canvas = surface.lockHardwareCanvas();
            canvas.drawColor(Color.BLACK);
            if (screen == null) {
                canvas.drawColor(Color.GRAY);
            } else {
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
        File file = new File(dir, "Screenshot_" + (++screenshotKeys) + ".png");
        Bitmap shot = screen;
        if (shot == null) {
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
            row.put(MediaStore.Images.ImageColumns._ID, rows.size() + 1);
            rows.add(row);
            Uri item = ContentUris.withAppendedId(uri, rows.size());
            getContext().getContentResolver().notifyChange(item, null);
            return item;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            String[] columns = projection != null ? projection : new String[] {MediaStore.Images.ImageColumns._ID,
                    MediaStore.Images.ImageColumns.DISPLAY_NAME, MediaStore.Images.ImageColumns.DATA};
            MatrixCursor cursor = new MatrixCursor(columns);
            for (ContentValues row : rows) {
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

    /** The first shown view with that id in the live activities (newest first) and the overlays (newest first). */
    public static View find(String idName) {
        Application app = RuntimeEnvironment.getApplication();
        int id = app.getResources().getIdentifier(idName, "id", app.getPackageName());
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
