/*
 * Checks that MainReceiver.scheduleAlarmClock turns a plain Intent or a PendingIntent into a
 * scheduled alarm whose firing starts the right activity or service. It also checks that
 * cancelCommand removes such an alarm. fireNextAlarm acts as the system: it takes the next alarm
 * from the shadow AlarmManager, checks its trigger time, sends its operation and idles the main
 * looper so the delivery runs.
 */
package com.mivolia.receivers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.mivolia.ActivityWithOneFragment;
import com.mivolia.services.CPOExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class MainReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The alarm must trigger at exactly the given time. Idling the looper afterwards runs whatever
     * the operation reaches before the started component is read.
     */
    private void fireNextAlarm(long time) throws Exception {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(time, alarm.getTriggerAtMs());
        alarm.operation.send();
        shadowOf(app.getMainLooper()).idle();
    }

    @Test
    public void scheduledIntentStartsItsActivityOrService() throws Exception {
        Intent activity = new Intent(app, ActivityWithOneFragment.class);
        // An Intent naming an activity must end as a started activity.
        MainReceiver.scheduleAlarmClock(app, 1000L, activity, "screen");
        fireNextAlarm(1000L);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(ActivityWithOneFragment.class.getName(), started.getComponent().getClassName());

        // The same call with a service Intent must end as a started service, so the target's kind
        // decides how it is launched.
        MainReceiver.scheduleAlarmClock(app, 2000L, new Intent(app, CPOExecutor.class), "service");
        fireNextAlarm(2000L);
        assertEquals(CPOExecutor.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void scheduledPendingIntentIsSentAndCancelStopsIt() throws Exception {
        PendingIntent command = PendingIntent.getService(app, 0, new Intent(app, CPOExecutor.class),
                PendingIntent.FLAG_IMMUTABLE);
        // This overload takes a ready PendingIntent, which the alarm sends as it is.
        MainReceiver.scheduleAlarmClock(app, 3000L, command, "alarm");
        fireNextAlarm(3000L);
        assertEquals(CPOExecutor.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // Cancelling with the same PendingIntent and tag must leave no alarm scheduled.
        MainReceiver.cancelCommand(app, command, "alarm");
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        assertEquals(null, shadowOf(am).getNextScheduledAlarm());
    }
}
