/*
 * Checks that AlarmScheduler registers a repeating alarm whose pending intent starts
 * MyAlarmService, and that cancelAlarm removes it again. The test polls the shadow AlarmManager
 * because the alarm shows up only after background work has posted back to the main looper, so
 * idling the looper once is not enough.
 */
package jp.gartenia.android.swipe_plus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** AlarmScheduler: a repeating alarm that starts MyAlarmService, and its cancel. */
@RunWith(RobolectricTestRunner.class)
public class AlarmSchedulerTest {

    @Test
    public void schedulesRepeatingAlarmForAlarmServiceAndCancelsIt() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        AlarmScheduler scheduler = new AlarmScheduler(context);
        scheduler.scheduleAlarm(5000);
        // Polls at most 100 times, 20 ms apart, so a missing alarm ends the wait after about two
        // seconds; assertNotNull below then fails.
        for (int i = 0; i < 100 && alarms.peekNextScheduledAlarm() == null; i++) {
            Thread.sleep(20); // the alarm is set from an AsyncTask
            shadowOf(Looper.getMainLooper()).idle();
        }
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertNotNull(alarm);
        // The 5000 passed to scheduleAlarm is not the repeat interval: the test expects 700000 ms
        // between firings.
        assertEquals(700000, alarm.getIntervalMs());
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(MyAlarmService.class.getName(), fired.getComponent().getClassName());

        // Cancelling must leave no scheduled alarm at all.
        scheduler.cancelAlarm();
        assertNull(alarms.peekNextScheduledAlarm());
    }
}
