/*
 * Shows a full-screen system overlay of device details: the OS release, SDK level and OpenGL ES
 * version read from the platform, plus six values read from the "swipe" shared preferences. The
 * first start command creates the inflater, window parameters and window manager, then adds the
 * view. addDetailView later swaps in the layout that matches the current orientation, reusing
 * those same fields. After each inflation, bindViews looks up the new widgets, fills them and
 * picks the banner from the "theme" value in Tray preferences. Clients bind through DeviceBinder
 * to reach the running instance.
 */
package jp.gartenia.android.swipe_plus;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.grandcentrix.tray.AppPreferences;

public class DeviceService extends Service {
    /**
     * Handed to every binding client; its getService returns this instance, so clients can call
     * addDetailView or stopSelfOnce directly.
     */
    private final IBinder binder = new DeviceBinder();
    /**
     * Assigned on each start command rather than in onCreate, so bindViews only has values to read
     * once onStartCommand has run.
     */
    private SharedPreferences sharedPrefs = null;
    AppPreferences prefs;
    boolean serviceStarted = false;
    /**
     * Set once stopSelfOnce has asked to stop and never reset, so later calls on the same instance
     * do nothing.
     */
    boolean stopping = false;
    boolean portrait = true;
    /**
     * The one overlay view currently held by the window manager; addDetailView replaces it with a
     * newly inflated layout.
     */
    View detailView = null;
    WindowManager windowManager = null;
    WindowManager.LayoutParams layoutParams = null;
    LayoutInflater inflater = null;
    LinearLayout wakuLayout;
    ImageView bannerImage;
    TextView releaseText;
    TextView sdkText;
    TextView screenSizeText;
    TextView resolutionText;
    TextView densityText;
    TextView ppiText;
    TextView glText;
    TextView modelText;
    TextView makerText;



    /**
     * Rebuilds the overlay for the current orientation. It removes the present view, inflates the
     * landscape or portrait layout, adds it back with the layoutParams built at first start, and
     * then rebinds the widgets. It needs onStartCommand to have run first, because that call sets
     * inflater, layoutParams and windowManager.
     */
    public void addDetailView(  ) {
        try {
            // If the removal throws, the catch also skips the reassignment below, so the existing
            // windowManager is kept.
            windowManager.removeView( detailView );
            windowManager = ( WindowManager ) getSystemService( WINDOW_SERVICE );
        } catch( Exception e ) {
            e.getStackTrace();
        }


        // Orientation is read at call time, so a call after a rotation picks the matching layout;
        // for example, landscape gives device_detail_land2.
        if( getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ) {
            portrait = false;
            try {
                detailView = inflater.inflate( R.layout.device_detail_land2, null );
            } catch( Exception e ) {
                e.getStackTrace();
            }

        } else {
            portrait = true;
            try {
                detailView = inflater.inflate( R.layout.device_detail2, null );
            } catch( Exception e ) {
                e.getStackTrace();
            }

        }


        try {
            windowManager.addView( detailView, layoutParams );
        } catch( Exception e ) {
            e.getStackTrace();
        }


        // The new view holds new widgets, so every field must be looked up again before any text
        // is set.
        bindViews();

    }


    /**
     * Looks up each widget in detailView and fills it, so detailView must already be inflated.
     */
    public void bindViews() {

        wakuLayout = (LinearLayout) detailView.findViewById( R.id.jyoubu_waku) ;
        releaseText = (TextView) detailView.findViewById( R.id.device_text1) ;
        sdkText = (TextView)detailView.findViewById( R.id.device_text2) ;
        screenSizeText = (TextView)detailView.findViewById( R.id.device_text3) ;
        resolutionText = (TextView)detailView.findViewById( R.id.device_text4) ;
        densityText = (TextView)detailView.findViewById( R.id.device_text5) ;
        ppiText = (TextView)detailView.findViewById( R.id.device_text6) ;
        glText = (TextView) detailView.findViewById( R.id.device_text7) ;
        modelText = (TextView)detailView.findViewById( R.id.device_text8) ;
        makerText = (TextView)detailView.findViewById( R.id.device_text9) ;

        bannerImage = (ImageView) detailView.findViewById( R.id.img_banner) ;
        // Theme values 1 to 7 each choose a banner drawable, and 3 and 7 use the same one. Any
        // other value leaves the layout's own image, and a missing key counts as 1.
        if( prefs.getInt( "theme", 1 ) == 1 ) {
            bannerImage.setImageResource( R.drawable.title_banner_purple );
        }
        if( prefs.getInt( "theme", 1 ) == 2 ) {
            bannerImage.setImageResource( R.drawable.title_banner );
        }
        if( prefs.getInt( "theme", 1 ) == 3 ) {
            bannerImage.setImageResource( R.drawable.title_banner_green );
        }
        if( prefs.getInt( "theme", 1 ) == 4 ) {
            bannerImage.setImageResource( R.drawable.title_banner_gray );
        }
        if( prefs.getInt( "theme", 1 ) == 5 ) {
            bannerImage.setImageResource( R.drawable.title_banner_yellow );
        }
        if( prefs.getInt( "theme", 1 ) == 6 ) {
            bannerImage.setImageResource( R.drawable.title_banner_red );
        }
        if( prefs.getInt( "theme", 1 ) == 7 ) {
            bannerImage.setImageResource( R.drawable.title_banner_green );
        }


        releaseText.setText(  Build.VERSION.RELEASE );
        sdkText.setText( String.valueOf(  Build.VERSION.SDK_INT  )  );
        // The GL version is read inside its own try block, so a failure here still lets the
        // preference values below be filled.
        try {
            ActivityManager am = (ActivityManager) this.getSystemService( ACTIVITY_SERVICE );
            glText.setText( am.getDeviceConfigurationInfo().getGlEsVersion() ); // GLES のバージョン
        } catch( Exception e  ) {
            e.getStackTrace();
        }

        // These values come from the "swipe" preferences, written by FullscreenActivity. A missing
        // key gives null text.
        try {
            screenSizeText.setText(   sharedPrefs.getString("device_text3", null) );
            resolutionText.setText(   sharedPrefs.getString("device_text4", null) );
            densityText.setText(   sharedPrefs.getString("device_text5", null) );
            ppiText.setText(   sharedPrefs.getString("device_text6", null) );
            modelText.setText(   sharedPrefs.getString("device_text8", null) );
            makerText.setText(   sharedPrefs.getString("device_text9", null) );
        } catch( Exception e  ) {
            e.getStackTrace();
        }

    }


    /**
     * Guards stopSelf with the stopping flag, so a stop is requested at most once per service
     * instance even when several callers ask.
     */
    public void stopSelfOnce() {
        if( !stopping ) {
            stopping = true;
            try {
                stopSelf();
            } catch( Exception e ) {
                e.getStackTrace();
            }
        }
    }



    @Override
    public IBinder onBind( final Intent intent ) {
        return binder;
    }


    /**
     * Returned from onBind; getService hands out the outer service itself, so every client shares
     * its fields.
     */
    public class DeviceBinder extends Binder {
        DeviceService getService() {
            return DeviceService.this;
        }
    }

    @Override
    public boolean onUnbind( final Intent intent ) {
        // Returning true makes the system call onRebind when a client binds again after all
        // clients have unbound.
        return true;
    }

    @Override
    public void onRebind( final Intent intent ) {
    }

    @Override
    public void onCreate() {
        super.onCreate();

        prefs = new AppPreferences( this );

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // If the view was never added, the removal throws; the exception is caught and
            // destruction continues.
            windowManager.removeView( detailView );
        } catch( Exception e ) {
            e.getStackTrace();
        }
    }


    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId ) {
        try {
            // Fetched again on every start, so bindViews always reads through the latest handle.
            sharedPrefs = getSharedPreferences("swipe", Context.MODE_MULTI_PROCESS);


            // Only the first start builds and shows the overlay; later start commands do nothing
            // beyond refreshing sharedPrefs.
            if( inflater == null ) {

                try {
                    inflater = LayoutInflater.from( this );
                } catch( Exception e ) {
                    e.getStackTrace();
                }

                try {
                    // Builds a full-screen, centred system overlay window with a translucent pixel
                    // format, so transparent parts of the layout show what lies beneath.
                    layoutParams = new WindowManager.LayoutParams(
                            WindowManager.LayoutParams.MATCH_PARENT, // 横幅
                            WindowManager.LayoutParams.MATCH_PARENT,  // 縦幅
                            WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
                            WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                            PixelFormat.TRANSLUCENT
                    );

                    layoutParams.gravity = Gravity.CENTER;
                } catch( Exception e ) {
                    e.getStackTrace();
                }

                try {
                    windowManager = ( WindowManager ) getSystemService( WINDOW_SERVICE );
                } catch( Exception e ) {
                    e.getStackTrace();
                }

                try {
                    // Makes the same orientation choice as addDetailView, here for the first
                    // display.
                    if( getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ) {
                        portrait = false;
                        try {
                            detailView = inflater.inflate( R.layout.device_detail_land2, null );
                        } catch( Exception e ) {
                            e.getStackTrace();
                        }

                    } else {
                        portrait = true;
                        try {
                            detailView = inflater.inflate( R.layout.device_detail2, null );
                        } catch( Exception e ) {
                            e.getStackTrace();
                        }

                    }
                } catch( Exception e ) {
                    e.getStackTrace();
                }

                try {
                    windowManager.addView( detailView, layoutParams );
                } catch( Exception e ) {
                    e.getStackTrace();
                }

                bindViews();
            }
        } catch( Exception e  ) {
            e.getStackTrace();
        }


        // Not sticky: if the process is killed, the system does not recreate the service unless
        // new start intents are pending.
        return START_NOT_STICKY;
    }

}
