/*
 * Sets and cancels a repeating AlarmManager alarm that starts MyAlarmService. Setting it runs in
 * the AlarmTask inner class, which reads the outer context, alarmManager and pendingIntent fields,
 * so the constructor must have filled them first. Cancelling rebuilds a PendingIntent with the
 * same target and request code, -1, which is what lets AlarmManager match the alarm set earlier.
 */
package jp.gartenia.android.swipe_plus;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

public class AlarmScheduler extends Activity {

    Context context = null;
    AlarmManager alarmManager = null;
    private PendingIntent pendingIntent = null;
    int interval = 0;

    public AlarmScheduler(Context mcontext) {
        try {
            context = mcontext;
            alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        } catch (Exception e) {
            e.getStackTrace();
        }
    }

    public void scheduleAlarm(int interval) {
        try {
            this.interval = interval;
            // Stores the interval, then sets the alarm off the calling thread through AlarmTask.
            new AlarmScheduler.AlarmTask(this).execute("Test");
        } catch (Exception e) {
            e.getStackTrace();
        }
    }

    public void cancelAlarm() {
        try {
            Intent intent = new Intent(context, MyAlarmService.class);
            // FLAG_UPDATE_CURRENT returns the matching PendingIntent if one exists, so cancel
            // removes the alarm made in setAlarmInBackground.
            pendingIntent = PendingIntent.getService(context, -1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            alarmManager.cancel(pendingIntent);
        } catch (Exception e) {
            try {
                e.getStackTrace();
            } catch (Exception e2) {
                e2.getStackTrace();
            }
        }

    }

    public class AlarmTask extends AsyncTask<String, String, String> {

        private AlarmScheduler owner = null;
        String tag = null;

        public AlarmTask(AlarmScheduler owner) {
            this.owner = owner;
        }

        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... args) {
            return setAlarmInBackground(args);
        }

        protected void onResult(String result) {
        }

        @Override
        protected void onPostExecute(String result) {
            // onResult is an empty hook, so the result reaches nothing unless a subclass overrides
            // it.
            onResult(result);
        }

        protected String setAlarmInBackground(String... args) {
            try {
                Intent intent = new Intent(context, MyAlarmService.class);
                // FLAG_CANCEL_CURRENT drops any earlier PendingIntent for this intent and request
                // code before creating a new one.
                pendingIntent = PendingIntent.getService(context, -1, intent, PendingIntent.FLAG_CANCEL_CURRENT);
                // Under RTC a trigger time of 0 is already past, so the alarm fires at once and
                // then every 700000 ms (about 11.7 minutes); RTC does not wake the device.
                alarmManager.setRepeating(
                        AlarmManager.RTC, 0,
                        700000, pendingIntent);
            } catch (Exception e) {
                e.getStackTrace();
            }
            return "";
        }

    }


}
