/*
 * Shows a draggable two-button overlay from a started service and, when the left button is tapped,
 * takes a screenshot through MediaProjection, writes it as JPEG or PNG, registers it with
 * MediaStore, may upload it, and then stops the service. onStartCommand builds the overlay and
 * binds the animation service. A tap creates a CaptureTask, whose startProjection,
 * prepareFilePath, readImage, BitmapTask and SaveTask run in that order, each step starting the
 * next. Settings and progress flags pass through the "swipe" SharedPreferences, and the
 * screen_by_shortcut flag picks whether CaptureActivity or Screenshot_shortcut supplies the
 * projection, the content resolver and the application. The finish methods and the left-button tap
 * share the stopping flag, so only the first of them to run goes ahead.
 */
package jp.gartenia.android.swipe_plus;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.provider.MediaStore;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.animation.fade.FadeInAnimation;
import com.animation.fade.FadeOutAnimation;

import net.grandcentrix.tray.AppPreferences;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import jp.gartenia.android.swipe_plus.cloud.ClientFactory;
import jp.gartenia.android.swipe_plus.cloud.UploadTask;

/**
 * Capture state lives in service fields (bitmap, virtualDisplay, imageReader, mediaProjection, the
 * metrics) that CaptureTask and its inner tasks read and write, so a second CaptureTask started
 * while one is running would overwrite the first one's objects.
 */
public class CaptureButtonService extends Service {
    /**
     * Returned by onBind. A client in the same process can cast the binder and call getService to
     * reach this service instance directly.
     */
    public class LocalBinder extends Binder {
        CaptureButtonService getService() {
            return CaptureButtonService.this;
        }
    }

    /**
     * Only constructed with new inside this service and never started as an activity. It holds the
     * per-capture pixel copy, stride values and file path, along with the step methods that pass
     * the capture along. Its inner tasks read both its fields and the enclosing service's fields.
     */
    private final class CaptureTask extends Activity {
        /**
         * Filled by readImage from plane 0 and read by buildBitmap. Its rows follow rowStride, so
         * each row may end in padding bytes that are not part of the picture.
         */
        ByteBuffer pixelBuffer;
        int pixelStride = 0;
        int rowStride = 0;
        /**
         * Bytes at the end of each row beyond the visible pixels: rowStride minus pixelStride
         * times the reader width. With width 1080, pixelStride 4 and rowStride 4352, this is 4352
         * - 4320 = 32.
         */
        int rowPadding = 0;
        /**
         * Set in saveToMediaStore from whichever entry point screen_by_shortcut names.
         */
        ContentResolver resolver;
        /**
         * Picked in startProjection from the entry point named by screen_by_shortcut, and used
         * there to clear the previous bitmap.
         */
        AnalyticsApplication app;
        File saveDir = null;
        /**
         * Written by prepareFilePath and again by saveImageFile. Only the value from saveImageFile
         * decides whether the MediaStore insert runs.
         */
        boolean saveOk = false;
        String dirName = null;
        /**
         * Built once in prepareFilePath. The same string is the file written, the MediaStore _data
         * value, the stored capture_uri and the file uploaded.
         */
        String savePath = null;

        /**
         * Turns the copied pixels into the service's bitmap field off the main thread. It then
         * releases the projection on the main thread and hands off to SaveTask. Results pass
         * through fields, not through the AsyncTask result.
         */
        public class BitmapTask extends AsyncTask {

            private CaptureButtonService service;

            public BitmapTask(CaptureButtonService service) {
                this.service = service;
            }

            // バックグラウンド処理
            @Override
            protected Object doInBackground(Object[] params) {
                // buildBitmap runs on AsyncTask's background thread and writes the service's
                // bitmap field. onPostExecute reads that field afterwards on the main thread.
                return buildBitmap((String[]) params);
            }

            /**
             * AsyncTask calls this on the main thread after doInBackground returns. That matters
             * because releaseAndSave starts a SaveTask, and AsyncTask.execute has to be called
             * from the main thread.
             */
            @Override
            protected void onPostExecute(Object o) {
                // 保存処理後の後片付け
                releaseAndSave((String) o);
            }

            @Override
            protected void onPreExecute() {
            }

            /**
             * The first bitmap is made rowStride / pixelStride pixels wide, so
             * copyPixelsFromBuffer, which reads the buffer row by row, lines up with the padded
             * rows. The next createBitmap then cuts off the padding columns. Portrait uses
             * metricsWidth by metricsHeight and landscape the swapped pair, the same sizes
             * startProjection gave the ImageReader.
             */
            protected String buildBitmap(String... str) {

                // Bitmapに書き出す
                if (portrait) {
                    // 縦向きの場合
                    bitmap = Bitmap.createBitmap(metricsWidth + rowPadding / pixelStride, metricsHeight, Bitmap.Config.ARGB_8888);
                    // With metricsWidth 1080, rowPadding 32 and pixelStride 4, the temporary
                    // bitmap is 1080 + 8 = 1088 pixels wide, and the crop below keeps the left
                    // 1080 columns.
                    bitmap.copyPixelsFromBuffer(pixelBuffer);
                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, metricsWidth, metricsHeight, null, true);

                    // パディング分を切り取り
                    if (metricsHeight < realHeight) {
                        // When metricsHeight is below realHeight, trim is half of metricsWidth
                        // times the height shortfall ratio, and that many columns come off each
                        // side. With realHeight 1920, metricsHeight 1794 and metricsWidth 1080:
                        // 126 / 1920 * 1080 / 2 = 35.44, which becomes 36, leaving 1080 - 72 =
                        // 1008 columns.
                        int trim = (int) Math.ceil(((double) realHeight - metricsHeight) / realHeight * metricsWidth / 2);
                        // Math.ceil rounds the trim up, so the crop never starts inside a partial
                        // column. If the trim leaves metricsWidth - 2 * trim at zero or below,
                        // createBitmap throws and the task fails.
                        bitmap = Bitmap.createBitmap(bitmap, trim, 0, metricsWidth - trim * 2, metricsHeight, null, true);
                    }
                }
                // In landscape, the temporary bitmap is metricsHeight plus the padding pixels wide
                // and metricsWidth tall. It is then cropped to metricsHeight by metricsWidth, so
                // readImage must have measured rowPadding against metricsHeight.
                if (!portrait) {
                    // 横向きの場合
                    bitmap = Bitmap.createBitmap(metricsHeight + rowPadding / pixelStride, metricsWidth, Bitmap.Config.ARGB_8888);
                    bitmap.copyPixelsFromBuffer(pixelBuffer);
                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, metricsHeight, metricsWidth, null, true);

                    // パディング分を切り取り
                    if (metricsHeight < realHeight) {
                        // Landscape trims rows at the top and bottom instead of columns. Here trim
                        // is half the gap between metricsWidth and realWidth scaled by
                        // metricsHeight / realHeight. With metricsWidth 1080, realWidth 1080,
                        // metricsHeight 1794 and realHeight 1920: 1080 * 1794 / 1920 = 1009.13,
                        // then (1080 - 1009.13) / 2 = 35.44, which becomes 36, leaving 1008 rows.
                        int trim = (int) Math.ceil((metricsWidth - (double) realWidth * metricsHeight / realHeight) / 2);
                        bitmap = Bitmap.createBitmap(bitmap, 0, trim, metricsHeight, metricsWidth - trim * 2, null, true);
                    }
                }
                return "";
            }

            // 終わった後の処理
            protected void releaseAndSave(String str) {
                // いくつかの保持対象を放出
                try {
                    // Runs on the main thread once the bitmap exists. The virtual display is
                    // released and the projection stopped before anything else, because the one
                    // frame needed has already been copied. Each release has its own catch, so a
                    // failure in the first does not skip the second.
                    virtualDisplay.release();
                } catch (Exception e) {
                    e.getStackTrace();
                }
                try {
                    mediaProjection.stop();
                } catch (Exception e) {
                    e.getStackTrace();
                }

                // Appクラスへ画像を渡す
                if (!prefs.getBoolean("screen_by_shortcut", false)) {
                    try {
                        ((AnalyticsApplication) CaptureActivity.getInstance().getApplication()).setBitmap(bitmap);
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                }
                if (prefs.getBoolean("screen_by_shortcut", false)) {
                    try {
                        ((AnalyticsApplication) Screenshot_shortcut.getInstance().getApplication()).setBitmap(bitmap);
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                }

                // キャプチャアニメーション終了
                try {
                    // startAnimation is attempted only when the bind was requested. If the
                    // connection has not arrived yet, animationService is still null, and the
                    // resulting exception is swallowed.
                    if (animationBound) {
                        animationService.startAnimation();
                    }
                } catch (Exception e) {
                    e.getStackTrace();
                }
                // アニメーション用サービスのアンバインドの予約
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // アニメーション用サービスのアンバインド
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // アニメーション用サービスのアンバインド
                                try {
                                    if (animationBound) {
                                        unbindAnimationService();
                                    }
                                } catch (Exception e) {
                                    e.getStackTrace();
                                }
                            }
                        }).start();
                    }
                }, 10);
                // 保存用スレッドを開始
                new SaveTask(CaptureButtonService.this).execute(new String[]{"Test"});
            }
        }

        /**
         * Writes the bitmap to savePath and registers it with MediaStore off the main thread.
         * Then, on the main thread, it decides on the upload and stops the service.
         */
        public class SaveTask extends AsyncTask {

            private CaptureButtonService service;

            public SaveTask(CaptureButtonService service) {
                this.service = service;
            }

            // バックグラウンド処理
            @Override
            protected Object doInBackground(Object[] params) {
                // Both the compress call and the MediaStore insert run here on the background
                // thread, keeping the encoding of a full-screen bitmap off the main thread.
                return saveImageFile((String[]) params);
            }

            @Override
            protected void onPostExecute(Object o) {
                // uploadIfNeeded ends with stopSelf, so the service stops only after the file
                // write and the MediaStore step have finished, whether they succeeded or not.
                uploadIfNeeded((String) o);
            }

            @Override
            protected void onPreExecute() {
            }

            /**
             * Quality 100 is passed for both formats; PNG is lossless and ignores the quality
             * value. Any exception from opening, compressing or closing the stream leaves saveOk
             * false.
             */
            protected String saveImageFile(String... str) {

                try {
                    // capture_save_jpg defaults to true, so JPEG is used unless the flag is stored
                    // as false. prepareFilePath read the same flag to choose the file extension.
                    if (prefs.getBoolean("capture_save_jpg", true)) {
                        BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(savePath));
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                        bos.close();
                    }
                    if (!prefs.getBoolean("capture_save_jpg", true)) {
                        BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(savePath));
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
                        bos.close();
                    }
                    saveOk = true;
                } catch (Exception e) {
                    saveOk = false;
                    e.getStackTrace();
                }

                // Media Providerにこのファイルを挿入する
                if (saveOk) {
                    // The MediaStore insert is tried only after a successful write. Its own
                    // failures are swallowed and do not change saveOk.
                    try {
                        saveToMediaStore(savePath);
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                }

                // After a failed write, capture_swipe_yuukou_ok is set true here. After a
                // successful write, saveToMediaStore sets it true only when preview is false.
                // startProjection reset it to false at the start of the capture.
                if (!saveOk) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("capture_swipe_yuukou_ok", true);
                    editor.apply();
                }
                return "";
            }

            // 保存後の後始末
            protected void uploadIfNeeded(String b) {
                // アップロード処理
                try {
                    // An upload happens only when an access-token key exists. With
                    // wifi_tyuu_nomi_upload true, the Wi-Fi state decides: enabled or enabling
                    // allows it, while disabled, disabling or unknown blocks it. getWifiState
                    // reports whether Wi-Fi is switched on, not whether a network is connected.
                    if (prefs.contains("access-token")) {
                        if (prefs.getBoolean("wifi_tyuu_nomi_upload", false) == true) {
                            WifiManager wifiManager = (WifiManager) CaptureButtonService.this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                            int wifiState = wifiManager.getWifiState();
                            switch (wifiState) {
                                case WifiManager.WIFI_STATE_DISABLED:
                                    uploadAllowed = false;
                                    break;
                                case WifiManager.WIFI_STATE_DISABLING:
                                    uploadAllowed = false;
                                    break;
                                case WifiManager.WIFI_STATE_ENABLED:
                                    uploadAllowed = true;
                                    break;
                                case WifiManager.WIFI_STATE_ENABLING:
                                    uploadAllowed = true;
                                    break;
                                case WifiManager.WIFI_STATE_UNKNOWN:
                                    uploadAllowed = false;
                                    break;
                            }
                        } else {
                            uploadAllowed = true;
                        }

                        // The token is read just before the client is made. UploadTask receives
                        // the savePath of this capture and the application context captured in
                        // onStartCommand, not this service.
                        if (uploadAllowed) {
                            accessToken = prefs.getString("access-token", null);
                            // アップロードするファイルを生成
                            File file = new File(savePath);
                            //アップロードを行う
                            new UploadTask(ClientFactory.createClient(accessToken), file, appContext).execute();
                        }
                    }
                } catch (Exception e) {
                    e.getStackTrace();
                }
                // stopSelf runs whether or not an upload was started. Nothing here waits for or
                // cancels the UploadTask first.
                try {
                    stopSelf();
                } catch (Exception e) {
                    e.getStackTrace();
                }
            }
        }

        /**
         * The Handler made here binds to the calling thread's Looper, so this has to be called
         * from a thread that has one, as the main thread does. The ImageReader callbacks are then
         * delivered on that thread.
         */
        public void startProjection() {
            if (!prefs.getBoolean("screen_by_shortcut", false)) {
                app = (AnalyticsApplication) CaptureActivity.getInstance().getApplication();
            }
            if (prefs.getBoolean("screen_by_shortcut", false)) {
                app = (AnalyticsApplication) Screenshot_shortcut.getInstance().getApplication();
            }
            // Drops the previous bitmap from the application before a new one is made.
            // releaseAndSave later sets the new bitmap on the application of the same entry point.
            app.clearBitmap();

            // 保存完了フラグをリセット
            SharedPreferences.Editor editor = prefs.edit();
            // capture_hozon_kanryou turns true again only in saveToMediaStore, after an insert
            // that does not throw.
            editor.putBoolean("capture_hozon_kanryou", false);
            editor.putBoolean("capture_swipe_yuukou_ok", false);
            editor.apply();

            // 保存しています通知 開始
            if (prefs.getBoolean("tuuti", true)) {
                if (!prefs.getBoolean("screen_by_shortcut", false)) {
                    CaptureActivity.getAppContext().startService(new Intent(CaptureActivity.getAppContext().getApplicationContext(), NotifiCaptureHozontyuuService.class));
                }
                if (prefs.getBoolean("screen_by_shortcut", false)) {
                    Screenshot_shortcut.getAppContext().startService(new Intent(Screenshot_shortcut.getAppContext().getApplicationContext(), NotifiCaptureHozontyuuService.class));
                }
            }
            // The portrait flag decides below whether metricsWidth and metricsHeight are used in
            // that order or swapped. realWidth and realHeight are only used for the trim in
            // buildBitmap.
            metricsWidth = prefs.getInt("metrics_width", 0);
            metricsHeight = prefs.getInt("metrics_height", 0);
            metricsDensity = prefs.getInt("metrics_density", 0);
            realWidth = prefs.getInt("real_width", 0);
            realHeight = prefs.getInt("real_height", 0);
            // MediaProjectionを取得
            if (!prefs.getBoolean("screen_by_shortcut", false)) {
                // The projection is built from the result code and result data held by the chosen
                // entry point.
                mediaProjection = CaptureActivity.getProjectionManager().getMediaProjection(CaptureActivity.getResultCode(), CaptureActivity.getResultData());
            }
            if (prefs.getBoolean("screen_by_shortcut", false)) {
                mediaProjection = Screenshot_shortcut.getProjectionManager().getMediaProjection(Screenshot_shortcut.getCaptureResultCode(), Screenshot_shortcut.getCaptureIntent());
            }
            handler = new Handler();

            // 縦向きの場合
            if (portrait) {
                // maxImages is 1, so the reader holds one frame at a time.
                // VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR has the virtual display mirror the default
                // display into the reader's surface.
                imageReader = ImageReader.newInstance(metricsWidth, metricsHeight, PixelFormat.RGBA_8888, 1);
                virtualDisplay = mediaProjection.createVirtualDisplay("Capturing Display",
                        metricsWidth, metricsHeight, metricsDensity, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                        imageReader.getSurface(), null, null);
            }

            // 横向きの場合
            if (!portrait) {
                // In landscape, the reader and display are metricsHeight wide and metricsWidth
                // tall. readImage and buildBitmap swap the pair the same way, so portrait has to
                // keep one value from here through buildBitmap.
                imageReader = ImageReader.newInstance(metricsHeight, metricsWidth, PixelFormat.RGBA_8888, 1);
                virtualDisplay = mediaProjection.createVirtualDisplay("Capturing Display",
                        metricsHeight, metricsWidth, metricsDensity, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                        imageReader.getSurface(), null, null);
            }

            // Each new frame schedules a check 150 ms later on this thread. The imageAvailable
            // flag is set on the first check and cleared nowhere in this class, so only that first
            // check goes on to prepareFilePath.
            imageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
                @Override
                public void onImageAvailable(ImageReader reader) {

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!imageAvailable) {
                                imageAvailable = true;
                                prepareFilePath();
                            }
                        }
                    }, 150);
                }
            }, handler);
        }

        /**
         * Called from prepareFilePath on the main thread. acquireLatestImage returns the newest
         * frame and drops older queued ones. For RGBA_8888, plane 0 holds all four channels with
         * pixelStride 4. Any exception here, including one from a missing image, goes to
         * prepareFilePath's catch, and no BitmapTask starts.
         */
        public void readImage() {
            // 実際のイメージデータをbitmapに加工
            if (portrait) {
                Image image = imageReader.acquireLatestImage();
                final Image.Plane[] planes = image.getPlanes();
                // The pixels are copied out of the plane, whose buffer is freed or reused once
                // the image is closed, so BitmapTask later reads the copy.
                pixelBuffer = ByteBuffer.allocate(planes[0].getBuffer().remaining());
                pixelBuffer.put(planes[0].getBuffer()).rewind();
                pixelStride = planes[0].getPixelStride();
                rowStride = planes[0].getRowStride();
                rowPadding = rowStride - pixelStride * metricsWidth;
                image.close();
            }
            if (!portrait) {
                Image image = imageReader.acquireLatestImage();
                final Image.Plane[] planes = image.getPlanes();
                pixelBuffer = ByteBuffer.allocate(planes[0].getBuffer().remaining());
                pixelBuffer.put(planes[0].getBuffer()).rewind();
                pixelStride = planes[0].getPixelStride();
                rowStride = planes[0].getRowStride();
                // The landscape reader is metricsHeight wide, so padding is measured against
                // metricsHeight here.
                rowPadding = rowStride - pixelStride * metricsHeight;
                image.close();
            }

            new BitmapTask(CaptureButtonService.this).execute(new String[]{"Test"});
        }

        /**
         * Runs once per capture from the delayed image callback. It takes the folder from
         * dir_name, names the file after the current time, and then calls readImage. An exception
         * in the naming step or in readImage stops the chain here, with saveOk false.
         */
        public void prepareFilePath() {
            try {
                // saveImageFile sets saveOk again from the outcome of the write. That later value
                // is the one the MediaStore step and the capture_swipe_yuukou_ok step read.
                saveOk = false;

                // 保存先フォルダを作成
                dirName = prefs.getString("dir_name", "");
                saveDir = new File(dirName);
            } catch (Exception e) {
                e.getStackTrace();
            }
            try {
                // mkdir creates only the last path element, so a missing parent folder makes it
                // fail. The capture still continues, and the failure shows up when
                // FileOutputStream cannot open savePath.
                if (!saveDir.exists()) {
                    if (!saveDir.mkdir()) {
                        // ディレクトリが無かった場合に、ディレクトリ作成が失敗した場合
                        saveOk = false;
                    }
                }
                if (saveDir.exists()) {
                    if (saveDir.mkdir()) {
                        saveOk = true;
                    }
                }
            } catch (Exception e) {
                e.getStackTrace();
            }
            try {
                // 保存するファイル名を作成
                Calendar cal = Calendar.getInstance();     // Calendarのインスタンスを生成
                // File names have one-second resolution, so two captures in the same second get
                // the same path, and the second write replaces the first file.
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
                // The extension follows capture_save_jpg, the same flag saveImageFile reads to
                // choose the compress format.
                if (prefs.getBoolean("capture_save_jpg", true)) {
                    savePath = dirName + "/" + dateFormat.format(cal.getTime()) + ".jpg";
                }
                if (!prefs.getBoolean("capture_save_jpg", true)) {
                    savePath = dirName + "/" + dateFormat.format(cal.getTime()) + ".png";
                }
                // Bitmap化を開始
                readImage();
            } catch (Exception e) {
                e.getStackTrace();
                saveOk = false;
            }
        }

        // Media Providerにこのファイルを挿入する
        private void saveToMediaStore(final String f) {
            // Adds a row to the external images table whose _data column holds savePath, so the
            // row refers to the file already written there. The MIME type follows capture_save_jpg
            // with the same default as the writer.
            try {
                ContentValues values = new ContentValues();
                if (!prefs.getBoolean("screen_by_shortcut", false)) {
                    resolver = CaptureActivity.getInstance().getContentResolver();
                }
                if (prefs.getBoolean("screen_by_shortcut", false)) {
                    resolver = Screenshot_shortcut.getInstance().getContentResolver();
                }
                if (prefs.getBoolean("capture_save_jpg", true)) {
                    values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpg");
                }
                if (!prefs.getBoolean("capture_save_jpg", true)) {
                    values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
                }
                values.put("_data", savePath);
                // capture_hozon_kanryou is set only if insert returns without throwing. A failure
                // jumps straight to the catch.
                resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                // 保存終わった
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("capture_hozon_kanryou", true);
                editor.apply();
            } catch (Exception e) {
                e.getStackTrace();
            }
            // This block runs even when the insert failed, so capture_uri still receives the path
            // of the file that was written.
            try {
                // 共有するURI(Uri)を準備
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("capture_uri", savePath);
                // preview defaults to true. Only when it is stored as false does a successful save
                // also set capture_swipe_yuukou_ok true.
                if (!prefs.getBoolean("preview", true)) {
                    editor.putBoolean("capture_swipe_yuukou_ok", true);
                }
                editor.apply();
            } catch (Exception e) {
                e.getStackTrace();
            }
        }
    }

    // キャプチャアニメーション用サービス
    private boolean animationBound = false;
    /**
     * Null until the connection arrives and again after a disconnect. animationBound only records
     * that bindService was called, so a true flag does not mean this field is set.
     */
    private CapturingAnimationService animationService;
    /**
     * Only keeps a reference to the animation service. startAnimation is called on it when the
     * capture finishes.
     */
    private ServiceConnection animationConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            try {
                CapturingAnimationService.LocalBinder binder = (CapturingAnimationService.LocalBinder) service;
                animationService = binder.getService();
            } catch (Exception e) {
                e.getStackTrace();
            }
        }

        public void onServiceDisconnected(ComponentName arg0) {
            animationService = null;
        }
    };

    // レイヤーサービス 通知削除用
    private boolean layerBound = false;
    /**
     * Holds a value only briefly, between the connection callback and the unbind that follows in
     * the same callback.
     */
    private LayerService2 layerService;
    /**
     * Used once per bind: on connect it tells the layer service to stopCaptureForeground, unbinds
     * at once, and stops this service if finishWithNotify set stopAfterLayer. The call and the
     * unbind each have their own catch, so a failed call still leads to the unbind and the stop.
     */
    private ServiceConnection layerConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            try {
                LayerService2.LocalBinder binder = (LayerService2.LocalBinder) service;
                layerService = binder.getService();
                layerService.stopCaptureForeground();
            } catch (Exception e) {
                e.getStackTrace();
            }
            // アンバインド
            try {
                unbindLayerService();
            } catch (Exception e) {
                e.getStackTrace();
            }
            if (stopAfterLayer) stopSelf();
        }

        public void onServiceDisconnected(ComponentName arg0) {
            layerService = null;
        }
    };

    // クラウドリンク用サービス
    private boolean linkBound = false;
    private CaptureLinkService linkService;
    /**
     * Also used once per bind: it calls stopNow on the link service and unbinds in the same
     * callback.
     */
    private ServiceConnection linkConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            try {
                CaptureLinkService.CaptureLinkBinder binder = (CaptureLinkService.CaptureLinkBinder) service;
                linkService = binder.getService();
                // クラウドリンクサービスへ通知を送る
                linkService.stopNow();
            } catch (Exception e) {
                e.getStackTrace();
            }
            // アンバインド
            unbindLinkService();
        }

        public void onServiceDisconnected(ComponentName arg0) {
            linkService = null;
        }
    };

    // クラウドリンクサービスが起動しているかチェックする
    private boolean isLinkServiceRunning() {
        // Scans the running-service list, with Integer.MAX_VALUE as the limit, for the
        // CaptureLinkService class name and stops at the first match. Any exception yields false,
        // so the link service is then treated as not running and is not bound.
        boolean ret = false;
        try {
            ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningServiceInfo> serviceList
                    = manager.getRunningServices(Integer.MAX_VALUE);

            Iterator<ActivityManager.RunningServiceInfo> serviceListItr;
            serviceListItr = serviceList.iterator();
            while (serviceListItr.hasNext()) {
                ActivityManager.RunningServiceInfo current;
                current = serviceListItr.next();
                if (current.service.getClassName().equals("jp.gartenia.android.swipe_plus.CaptureLinkService")) {
                    ret = true;
                    break;
                }
            }
        } catch (Exception e) {
            e.getStackTrace();
        }
        return ret;
    }

    /**
     * The flag is set right after bindService is called, whatever that call returns, and it makes
     * repeated calls do nothing until unbindAnimationService clears it. BIND_AUTO_CREATE creates
     * the service if it is not running.
     */
    void bindAnimationService() {
        if (!animationBound) {
            bindService(new Intent(this, CapturingAnimationService.class), animationConnection, Context.BIND_AUTO_CREATE);
            animationBound = true;
        }
    }

    /**
     * unbindService throws for a connection that is not bound. The flag guard keeps this from
     * calling it a second time.
     */
    void unbindAnimationService() {
        if (animationBound) {
            unbindService(animationConnection);
            animationBound = false;
        }
    }

    /**
     * Same guard as the animation pair. The layer connection clears the flag itself, through
     * unbindLayerService, as soon as it connects.
     */
    void bindLayerService() {
        if (!layerBound) {
            bindService(new Intent(this, LayerService2.class), layerConnection, Context.BIND_AUTO_CREATE);
            layerBound = true;
        }
    }

    void unbindLayerService() {
        if (layerBound) {
            unbindService(layerConnection);
            layerBound = false;
        }
    }

    /**
     * Same guard. Every caller shown checks isLinkServiceRunning and linkBound before calling
     * this.
     */
    void bindLinkService() {
        if (!linkBound) {
            bindService(new Intent(this, CaptureLinkService.class), linkConnection, Context.BIND_AUTO_CREATE);
            linkBound = true;
        }
    }

    void unbindLinkService() {
        if (linkBound) {
            unbindService(linkConnection);
            linkBound = false;
        }
    }

    /**
     * Two timers on the calling thread's Looper. At 450 ms the overlay goes fully transparent, and
     * a background thread binds the link service if it is running. At 700 ms a new CaptureTask
     * starts the projection, 250 ms after the overlay was hidden. Unlike the left-button tap, this
     * path does not set stopping.
     */
    public void fadeOutAndCapture() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // 0.45秒後にフェードアウト
                rootLayout.setAlpha(0.0f);

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // クラウドリンクが起動しているなら接続する
                        if (isLinkServiceRunning()) {
                            if (!linkBound) {
                                bindLinkService();
                            }
                        }
                    }
                }).start();
            }
        }, 450);

        // 0.7秒後に撮影開始
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                new CaptureTask().startProjection();
            }
        }, 700);
    }

    /**
     * The overlay becomes visible 100 ms after this call and then fades in over 200 ms.
     */
    public void showWithAnimation() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // 表示
                rootLayout.setVisibility(View.VISIBLE);
                // フェードイン
                new FadeInAnimation(rootLayout).setDuration(200).start();
            }
        }, 100);
    }

    /**
     * Finishes without animation or a layer-service call. It resets hyoujityuu to 0 on the calling
     * thread and calls stopSelf. The stopping guard makes it do nothing if another finish method
     * or a left-button capture has already started.
     */
    public void finishHidden() {
        if (!stopping) {
            stopping = true;
            try {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("hyoujityuu", 0);
                editor.apply();
            } catch (Exception e) {
                e.getStackTrace();
            }

            try {
                stopSelf();
            } catch (Exception e) {
                e.getStackTrace();
            }
        }
    }

    /**
     * Unlike finishHidden and finishWithAnimation, this writes nothing to prefs. Apart from
     * stopping, its only effect is the layer-service call made when tuuti is true.
     */
    public void finishWithNotify() {
        if (!stopping) {
            stopping = true;
            // With notifications off (tuuti false), the layer service is not bound, so its capture
            // foreground state is left as it is.
            // When it is bound, the layer connection stops this service after its call, since a
            // stop now would unbind before the connection arrives.
            if (prefs.getBoolean("tuuti", true) == true) {
                try {
                    bindLayerService();
                    stopAfterLayer = true;
                } catch (Exception e) {
                    e.getStackTrace();
                }
            }

            try {
                if (!stopAfterLayer) stopSelf();
            } catch (Exception e) {
                e.getStackTrace();
            }
        }
    }

    /**
     * Starts the layer bind, and the link bind if the link service is running, on background
     * threads. It then fades the overlay out over 200 ms; after 200 ms it writes hyoujityuu 0 on
     * another thread and stops the service. The stop does not wait for either connection, and
     * onDestroy unbinds whatever is still bound at that point.
     */
    public void finishWithAnimation() {
        if (!stopping) {
            stopping = true;
            // 通知を落とすのと、クラウドと連携しているならアンバインドの準備をしてしまう
            if (!layerBound) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        bindLayerService();
                    }
                }).start();
            }
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // クラウドリンクが起動しているなら接続する
                    if (isLinkServiceRunning()) {
                        if (!linkBound) {
                            bindLinkService();
                        }
                    }
                }
            }).start();

            // フェードアウト 0.2秒
            new FadeOutAnimation(rootLayout).setDuration(200).start();

            // 0.2秒後にサービス停止
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // 状態を更新する
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putInt("hyoujityuu", 0);
                                editor.apply();
                            } catch (Exception e) {
                                e.getStackTrace();
                            }
                        }
                    }).start();

                    // サービス停止
                    try {
                        stopSelf();
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                }
            }, 200);
        }
    }

    /**
     * One LocalBinder per service instance, returned to every bind.
     */
    final private IBinder binder = new LocalBinder();
    /**
     * Set from the current configuration in onStartCommand and onConfigurationChanged.
     * startProjection, readImage and buildBitmap each choose width and height by it.
     */
    boolean portrait = true;
    // Displayのディメンジョンの保持
    int metricsWidth = 0;
    int metricsHeight = 0;
    /**
     * Passed to createVirtualDisplay as its density in dpi.
     */
    int metricsDensity = 0;
    // 実際のピクセル数
    int realWidth = 0;
    int realHeight = 0;
    /**
     * Turns true on the first delayed image callback and is cleared nowhere in this class, so
     * prepareFilePath runs at most once per service instance.
     */
    boolean imageAvailable = false;
    // MediaProjectionの取得
    private MediaProjection mediaProjection = null;
    /**
     * Created in startProjection, read by readImage, and released in releaseAndSave.
     */
    VirtualDisplay virtualDisplay;
    ImageReader imageReader;
    // 画面から取得したビットマップ
    Bitmap bitmap;
    /**
     * Holds the Looper of the thread that called startProjection; the ImageReader listener is
     * registered on it.
     */
    Handler handler;
    /**
     * Set true by the first finish method or left-button tap and never reset, so each service
     * instance finishes or captures once.
     */
    boolean stopping = false;
    /**
     * Set by finishWithNotify so that layerConnection, not finishWithNotify, calls stopSelf once
     * the layer service has been told.
     */
    boolean stopAfterLayer = false;
    /**
     * Added to the window manager in onStartCommand and removed in onDestroy. layoutParams holds
     * its position, which the drag handlers change and updateViewLayout applies.
     */
    View overlayView = null;
    WindowManager windowManager = null;
    WindowManager.LayoutParams layoutParams = null;
    LayoutInflater inflater = null;
    /**
     * A separate preference store, created in onCreate and read only for the theme number.
     */
    AppPreferences trayPrefs;
    RelativeLayout rootLayout;
    RelativeLayout leftButton;
    ImageView leftIcon;
    RelativeLayout rightButton;
    ImageView rightIcon;
    Point screenSize = null;
    /**
     * Null until onStartCommand assigns it, so the methods that use prefs depend on onStartCommand
     * having run first. It is opened with MODE_MULTI_PROCESS, which makes getSharedPreferences
     * reload the file when another process has changed it.
     */
    private SharedPreferences prefs = null;
    /**
     * The application context captured in onStartCommand and passed to UploadTask.
     */
    Context appContext;
    private String accessToken;
    /**
     * Recomputed in uploadIfNeeded before each use.
     */
    boolean uploadAllowed = false;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Reads the service's current resources instead of newConfig. Any orientation other than
        // landscape, undefined included, counts as portrait.
        try {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                // 横向きの場合
                portrait = false;
            } else {
                portrait = true;
            }
        } catch (Exception e) {
            e.getStackTrace();
        }
    }

    @Override
    public void onCreate() {
        // trayPrefs is created here, before any onStartCommand, which reads the theme from it.
        super.onCreate();
        trayPrefs = new AppPreferences(this);
    }

    @Override
    public void onDestroy() {
        // The unbinds run on a separate thread, so onDestroy returns before they finish, while the
        // overlay removal below happens on the calling thread. The animation service is also told
        // to stopSelf, because onStartCommand started it with startService, and an unbind alone
        // leaves a started service running.
        super.onDestroy();

        // 念のため、サービスが残っていたら切断する
        new Thread(new Runnable() {
            @Override
            public void run() {
                // アニメーション用サービスのアンバインド
                try {
                    if (animationBound) {
                        animationService.stopSelf();
                        unbindAnimationService();
                    }
                } catch (Exception e) {
                    e.getStackTrace();
                }
                // レイヤーサービスのアンバインド
                try {
                    if (layerBound) {
                        unbindLayerService();
                    }
                } catch (Exception e) {
                    e.getStackTrace();
                }
                // リンクサービスのアンバインド
                try {
                    if (linkBound) {
                        unbindLinkService();
                    }
                } catch (Exception e) {
                    e.getStackTrace();
                }
            }
        }).start();

        try {
            // removeView throws if the view was never added or overlayView is null. The exception
            // is swallowed.
            windowManager.removeView(overlayView);
        } catch (Exception e) {
            e.getStackTrace();
        }
    }

    @Override
    public void onRebind(Intent intent) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on every start request but builds the overlay only the first time, while inflater
        // is still null. Later starts only refresh portrait, prefs, hyoujityuu and the animation
        // bind. The outer catch makes the method return START_NOT_STICKY even after an unexpected
        // failure.
        try {
            appContext = getApplicationContext();

            // アニメーション用サービスを起動
            new Thread(new Runnable() {
                @Override
                public void run() {
                    //アニメーション用サービスが、まだ起動していないなら起動してバインドする
                    if (!animationBound) {
                        // startService followed by a bind keeps the animation service alive as a
                        // started service, independent of the bind, until onDestroy tells it to
                        // stop.
                        try {
                            // アニメーション用サービスを起動
                            startService(new Intent(getApplicationContext(), CapturingAnimationService.class));
                        } catch (Exception e) {
                            e.getStackTrace();
                        }

                        // バインドの継続
                        bindAnimationService();
                    }
                }
            }).start();

            try {
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    // 横向きの場合
                    portrait = false;
                } else {
                    portrait = true;
                }
            } catch (Exception e) {
                e.getStackTrace();
            }

            // SharedPreferencesでの設定情報の読み込み準備
            prefs = getSharedPreferences("swipe", android.content.Context.MODE_MULTI_PROCESS);

            // 条件をここでスレッドで設定しておく
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // prefs is assigned before this thread starts, so the thread never sees it
                    // null. hyoujityuu 6 written here is set back to 0 by finishHidden and
                    // finishWithAnimation.
                    try {
                        SharedPreferences.Editor editor;
                        editor = prefs.edit();
                        editor.putInt("hyoujityuu", 6);
                        editor.apply();
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                }
            }).start();

            // キャプチャーボタン表示
            if (inflater == null) {
                try {
                    inflater = LayoutInflater.from(this);
                } catch (Exception e) {
                    e.getStackTrace();
                }
                try {
                    windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

                    // 画面サイズを取得
                    Display display;
                    display = windowManager.getDefaultDisplay();
                    screenSize = new Point();
                    display.getSize(screenSize);
                } catch (Exception e) {
                    e.getStackTrace();
                }
                try {
                    // TYPE_SYSTEM_ALERT places the overlay above other apps. FLAG_NOT_TOUCH_MODAL
                    // passes touches outside its bounds to the windows behind, and
                    // FLAG_NOT_FOCUSABLE keeps it from taking key input. With Gravity.CENTER, x
                    // and y are offsets from the screen center, which is what the drag code and
                    // the saved params_x_capture and params_y_capture hold.
                    layoutParams = new WindowManager.LayoutParams(
                            WindowManager.LayoutParams.WRAP_CONTENT,
                            WindowManager.LayoutParams.WRAP_CONTENT,
                            WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                            WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
                                    | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                                    | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                            PixelFormat.TRANSLUCENT);
                    layoutParams.gravity = Gravity.CENTER;
                } catch (Exception e) {
                    e.getStackTrace();
                }
                try {
                    windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
                } catch (Exception e) {
                    e.getStackTrace();
                }
                try {
                    // Inflated with no parent, so layout parameters on the layout's root are not
                    // applied. The window size comes from the WRAP_CONTENT values in layoutParams.
                    overlayView = inflater.inflate(R.layout.capture_button_detail, null);
                } catch (Exception e) {
                    e.getStackTrace();
                }
                try {
                    windowManager.addView(overlayView, layoutParams);
                } catch (Exception e) {
                    e.getStackTrace();
                }
                try {
                    // After the views are found, the theme number from trayPrefs (default 1) picks
                    // the icon pair. Values 1 to 7 each set both icons, 3 and 7 share the same
                    // pair, and any other value keeps the icons from the layout.
                    rootLayout = (RelativeLayout) overlayView.findViewById(R.id.zentai);
                    leftButton = (RelativeLayout) overlayView.findViewById(R.id.button1);
                    leftIcon = (ImageView) overlayView.findViewById(R.id.img1);
                    rightIcon = (ImageView) overlayView.findViewById(R.id.img2);
                    rightButton = (RelativeLayout) overlayView.findViewById(R.id.button2);

                    // テーマに合わせてアイコンを変更
                    if (trayPrefs.getInt("theme", 1) == 1) {
                        // purpleの場合
                        leftIcon.setImageResource(R.drawable.move_dodai3_1_purple);
                        rightIcon.setImageResource(R.drawable.move_dodai3_3_purple);
                    }
                    if (trayPrefs.getInt("theme", 1) == 2) {
                        leftIcon.setImageResource(R.drawable.move_dodai3_1);
                        rightIcon.setImageResource(R.drawable.move_dodai3_3);
                    }
                    if (trayPrefs.getInt("theme", 1) == 3) {
                        // greenの場合
                        leftIcon.setImageResource(R.drawable.move_dodai3_1_green);
                        rightIcon.setImageResource(R.drawable.move_dodai3_3_green);
                    }
                    if (trayPrefs.getInt("theme", 1) == 4) {
                        // grayの場合
                        leftIcon.setImageResource(R.drawable.move_dodai3_1_gray);
                        rightIcon.setImageResource(R.drawable.move_dodai3_3_gray);
                    }
                    if (trayPrefs.getInt("theme", 1) == 5) {
                        // yellowの場合
                        leftIcon.setImageResource(R.drawable.move_dodai3_1_yellow);
                        rightIcon.setImageResource(R.drawable.move_dodai3_3_yellow);
                    }
                    if (trayPrefs.getInt("theme", 1) == 6) {
                        // redの場合
                        leftIcon.setImageResource(R.drawable.move_dodai3_1_red);
                        rightIcon.setImageResource(R.drawable.move_dodai3_3_red);
                    }
                    if (trayPrefs.getInt("theme", 1) == 7) {
                        // greenの場合
                        leftIcon.setImageResource(R.drawable.move_dodai3_1_green);
                        rightIcon.setImageResource(R.drawable.move_dodai3_3_green);
                    }
                } catch (Exception e) {
                    e.getStackTrace();
                }

                // 場所を復帰させる
                if (prefs.contains("params_x_capture")) {
                    // The saved position is restored only when the x key exists. Both keys are
                    // written together when a drag ends.
                    layoutParams.x = prefs.getInt("params_x_capture", 0);
                    layoutParams.y = prefs.getInt("params_y_capture", 0);
                    windowManager.updateViewLayout(overlayView, layoutParams);
                }
                // 左ボタンの有効化を0.3秒後にする
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Touch handling is attached 300 ms after the overlay is built, 200 ms
                        // after it starts fading in, so earlier touches are not handled by these
                        // listeners. A gesture counts as a drag once the finger moves more than 20
                        // pixels on either axis from where it went down. A release within 20
                        // pixels on both axes is a tap.
                        leftButton.setOnTouchListener(new View.OnTouchListener() {
                            private int paramStartX;
                            private int paramStartY;
                            private float touchStartX;
                            private float touchStartY;

                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                boolean ret = true;

                                switch (event.getAction()) {
                                    case MotionEvent.ACTION_DOWN:
                                        // ACTION_DOWN records the window offset and the raw screen
                                        // position of the finger. Later events are applied as
                                        // deltas from these values.
                                        paramStartX = layoutParams.x;
                                        paramStartY = layoutParams.y;
                                        touchStartX = event.getRawX();
                                        touchStartY = event.getRawY();
                                        break;
                                    case MotionEvent.ACTION_MOVE:
                                        if ((Math.abs(event.getRawX() - touchStartX) > 20) || (Math.abs(event.getRawY() - touchStartY) > 20)) {
                                            // Example: the window is at 0, 0 and the finger goes
                                            // down at 100, 200. A move to 130, 205 exceeds 20 on
                                            // x, so the window moves to 30, 5. Raw coordinates
                                            // keep the math in screen space while the window moves
                                            // under the finger.
                                            layoutParams.x = paramStartX + (int) (event.getRawX() - touchStartX);
                                            layoutParams.y = paramStartY + (int) (event.getRawY() - touchStartY);
                                            windowManager.updateViewLayout(overlayView, layoutParams);
                                        }
                                        break;
                                    case MotionEvent.ACTION_UP:
                                        // 移動量が、閾値を超えた場合はボタン押下を無視
                                        if ((Math.abs(event.getRawX() - touchStartX) > 20) || (Math.abs(event.getRawY() - touchStartY) > 20)) {
                                            try {
                                                SharedPreferences.Editor editor;
                                                editor = prefs.edit();
                                                // Saves the position from the release point using
                                                // the same formula as the moves, so the restore in
                                                // onStartCommand puts the window back where it was
                                                // left.
                                                editor.putInt("params_x_capture", paramStartX + (int) (event.getRawX() - touchStartX));
                                                editor.putInt("params_y_capture", paramStartY + (int) (event.getRawY() - touchStartY));
                                                editor.apply();
                                            } catch (Exception e) {
                                                e.getStackTrace();
                                            }
                                        } else {
                                            // タップ処理
                                            // 二重実行の防止
                                            if (!stopping) {
                                                // stopping is set before anything else, so a second
                                                // tap during the capture or the 100 ms delay does
                                                // nothing. It also turns finishHidden,
                                                // finishWithNotify and finishWithAnimation into
                                                // no-ops afterwards.
                                                stopping = true;
                                                // フェードアウト
                                                rootLayout.setAlpha(0.0f);

                                                // クラウドリンクが起動しているなら接続する
                                                if (isLinkServiceRunning()) {
                                                    if (!linkBound) {
                                                        bindLinkService();
                                                    }
                                                }

                                                // MediaProjection is only available from Lollipop
                                                // on. On older releases, the tap just stops the
                                                // service after 100 ms.
                                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                                    // 撮影開始
                                                    new CaptureTask().startProjection();
                                                } else {
                                                    // 自サービス停止（OS 4.4以下の場合）
                                                    new Handler().postDelayed(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            try {
                                                                stopSelf();
                                                            } catch (Exception e) {
                                                                e.getStackTrace();
                                                            }
                                                        }
                                                    }, 100);
                                                }
                                            }
                                        }
                                        break;
                                    default:
                                        // Other actions, ACTION_CANCEL among them, are reported as
                                        // not consumed.
                                        ret = false;
                                        break;
                                }
                                return ret;
                            }
                        });
                    }
                }, 300);

                // 右ボタンの有効化を0.3秒後にする
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Drags work the same way as on the left button; only the tap differs. The
                        // tap checks stopping but does not set it, so each tap starts
                        // NotifiCaptureFinishService again, and this handler does not stop the
                        // service itself.
                        rightButton.setOnTouchListener(new View.OnTouchListener() {
                            private int paramStartX;
                            private int paramStartY;
                            private float touchStartX;
                            private float touchStartY;

                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                boolean ret = true;

                                switch (event.getAction()) {
                                    case MotionEvent.ACTION_DOWN:
                                        paramStartX = layoutParams.x;
                                        paramStartY = layoutParams.y;
                                        touchStartX = event.getRawX();
                                        touchStartY = event.getRawY();
                                        break;
                                    case MotionEvent.ACTION_MOVE:
                                        if ((Math.abs(event.getRawX() - touchStartX) > 20) || (Math.abs(event.getRawY() - touchStartY) > 20)) {
                                            layoutParams.x = paramStartX + (int) (event.getRawX() - touchStartX);
                                            layoutParams.y = paramStartY + (int) (event.getRawY() - touchStartY);
                                            windowManager.updateViewLayout(overlayView, layoutParams);
                                        }
                                        break;
                                    case MotionEvent.ACTION_UP:
                                        // 移動量が、閾値を超えた場合は動かすだけ
                                        if ((Math.abs(event.getRawX() - touchStartX) > 20) || (Math.abs(event.getRawY() - touchStartY) > 20)) {
                                            try {
                                                SharedPreferences.Editor editor;
                                                editor = prefs.edit();
                                                editor.putInt("params_x_capture", paramStartX + (int) (event.getRawX() - touchStartX));
                                                editor.putInt("params_y_capture", paramStartY + (int) (event.getRawY() - touchStartY));
                                                editor.apply();
                                            } catch (Exception e) {
                                                e.getStackTrace();
                                            }
                                        } else {
                                            // タップ処理
                                            if (!stopping) {
                                                //　キャンセルする
                                                new Thread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        try {
                                                            startService(new Intent(getApplicationContext(), NotifiCaptureFinishService.class));
                                                        } catch (Exception e) {
                                                            e.getStackTrace();
                                                        }
                                                    }
                                                }).start();
                                            }
                                        }
                                        break;
                                    default:
                                        ret = false;
                                        break;
                                }
                                return ret;
                            }
                        });
                    }
                }, 300);

                //フェードイン　0.2秒
                showWithAnimation();

                // This block sits inside the inflater check, so muki_kirikaetyuu2 is cleared only
                // on the first start of a service instance.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            SharedPreferences.Editor editor;
                            editor = prefs.edit();
                            editor.putBoolean("muki_kirikaetyuu2", false);
                            editor.apply();
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                    }
                }).start();
            }
        } catch (Exception e) {
            e.getStackTrace();
        }

        // With START_NOT_STICKY, the system does not recreate the service after its process is
        // killed unless new start intents are pending.
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind, which is empty here, when new clients
        // bind after all earlier ones have unbound.
        return true;
    }
}
