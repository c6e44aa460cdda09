/*
 * An Application subclass that holds one process-wide Bitmap which any component can set, read or
 * clear. Clearing drops the reference.
 */
package jp.gartenia.android.swipe_plus;

import android.app.Application;
import android.graphics.Bitmap;

public class AnalyticsApplication extends Application {

    private Bitmap bitmap;

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bmp) {
        this.bitmap = bmp;
    }

    public void clearBitmap() {
        this.bitmap = null;
    }

}
