/*
 * Closes the board held by BoardService2 and then stops itself. On start it binds to
 * BoardService2; once connected it sets "board_select_closing" in the "swipe" preferences. After
 * 100 ms it calls close, unbinds and stops itself. The bound flag keeps repeated starts from
 * binding more than once.
 */
package jp.gartenia.android.swipe_plus;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;

public class BoardClose extends Service {

    private BoardService2 boardService;
    private boolean bound = false;
    private SharedPreferences prefs = null;


    void bindBoard() {
        bindService(
                new Intent(this, BoardService2.class),
                connection,
                BIND_AUTO_CREATE
        );
        // Set right after the bind request, before the connection arrives, so another start during
        // the wait does not bind a second time.
        bound = true;
    }

    /**
     * Unbinds only while bound and clears the flag, so a second call does nothing.
     */
    void unbindBoard() {
        if (bound) {
            unbindService(connection);
            bound = false;
        }
    }

    private ServiceConnection connection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {

            try{
                BoardService2.BoardBinder b =
                        (BoardService2.BoardBinder) binder;

                boardService = b.getService();
                // The flag is written before close is called, so code reading
                // board_select_closing sees that a close is in progress.
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("board_select_closing", true);
                editor.apply();

                // close runs 100 ms after connecting, on the main looper. A
                // ClassCastException from the cast above skips the close, and the service then
                // stays bound.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        boardService.close();

                        unbindBoard();
                        stopSelf();
                    }
                }, 100);
            }catch (Exception e){
                e.getStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clears the reference when the board service's process goes away.
            boardService = null;
        }
    };

    private final IBinder binder = new LocalBinder();

    public class LocalBinder extends Binder {

    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onRebind(Intent intent) {
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind on a later bind.
        return true;
    }


    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Loaded before binding because onServiceConnected writes the closing flag through it.
        prefs = getSharedPreferences("swipe", MODE_MULTI_PROCESS);
        try{
            if(!bound) bindBoard();
        }catch (Exception e){
            e.getStackTrace();
        }

        return START_NOT_STICKY;
    }
}
