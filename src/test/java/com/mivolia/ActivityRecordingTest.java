/*
 * Runs the recorder service end to end behind the recording screen. A scripted microphone is fed
 * through ShadowAudioRecord, and the service is bound in-process with its binder handed to
 * bindService. Started service intents are delivered by hand, because Robolectric only records
 * them. Tests check sound files and rows in the content providers, WAV contents, uploads into a
 * local bucket folder, the Google Fit session, the wearable's BLE writes, the alarm and the
 * screen's wake lock. Timing rests on polling: waitFor watches the recorder's state and its
 * analysis queue. The microphone holds each chunk back until the previous one is analysed. setUp
 * resets singletons, simulated peripherals and the time zone, and tearDown restores them.
 */
package com.mivolia;

import static com.mivolia.MainScreen.count;
import static com.mivolia.MainScreen.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.data.Session;
import com.idevicesinc.sweetblue.BleDevice;
import com.idevicesinc.sweetblue.BleManager;
import com.mivolia.core.AppSettings;
import com.mivolia.core.DeviceManager;
import com.mivolia.core.UserSettings;
import com.mivolia.fragments.AlarmFragment;
import com.mivolia.providers.base.ProviderUtils;
import com.mivolia.providers.recordings.GrindingFilesAuthority;
import com.mivolia.providers.recordings.RecordingsAuthority;
import com.mivolia.providers.recordings.SnoringFilesContract;
import com.mivolia.services.AlarmService;
import com.mivolia.services.CPOExecutor;
import com.mivolia.services.RecorderService;
import com.mivolia.services.IRecorderService;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Calendar;
import java.util.List;
import java.util.Random;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class ActivityRecordingTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Content URI of the recordings table, used to count recording rows.
     */
    private final Uri recordings = ProviderUtils.authorityUri(RecordingsAuthority.getRecordingsAuthority(app));
    private ServiceController<RecorderService> recorder;
    /**
     * The last record intent handed to the recorder, replayed to start it again.
     */
    private Intent startIntent;
    /**
     * The zone in force before the test, restored in tearDown.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @Before
    public void setUp() throws Exception {
        // Clears the static "instance" of each settings and device singleton through reflection so
        // every test gets fresh objects.
        for (Class<?> c : new Class<?>[]{AppSettings.class, UserSettings.class, DeviceManager.class})
            field(c, "instance").set(null, null);
        BleManager.removeSimulatedPeripherals();
        // a zone where it is 14:xx now, so the start asks the daytime question
        int offset = Math.floorMod(14 - Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY) + 11, 24) - 11;
        // Formats as a zone id such as "GMT-6" or "GMT+3".
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", offset)));
        AppSettings.getInstance(app).setRecordingStartAfter("0");
        // Gives "/" 1000000 blocks with 500000 free and available, so storage checks see free
        // space.
        ShadowStatFs.registerStats("/", 1000000, 500000, 500000);
        // One service instance whose binder is returned for every bind, so the screen and the test
        // talk to the same recorder.
        recorder = Robolectric.buildService(RecorderService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, RecorderService.class), recorder.get().onBind(null));
    }

    @After
    public void tearDown() throws Exception {
        // Waits until the destroyed recorder is idle and its analysis queue is empty so no
        // background work runs into the next test.
        recorder.destroy();
        waitFor(() -> state() == 0 && analysed());
        ShadowAudioRecord.clearSource();
        BleManager.removeSimulatedPeripherals();
        TimeZone.setDefault(zone);
        System.clearProperty(TransferUtility.LOCAL_DIR_PROPERTY);
    }

    // J10: opened with the record page's intent, the screen starts the recorder, which turns the
    // microphone's snoring and grinding into sound files and rows; sliding before 30 minutes
    // asks, and discarding deletes the recording; the recorder can then start again.
    @Test
    public void recordsSnoringAndGrindingThenDiscards() throws Exception {
        // Script "qssssssg": one quiet chunk, six snoring chunks and one grinding chunk, 5 s each.
        ActivityController<ActivityRecording> screen = startRecording("qssssssg");
        Cursor snoring = waitForRow(SnoringFilesContract.getAuthority(app));
        // Six snoring chunks of 5 s give 30000 ms.
        assertEquals(30000L, snoring.getLong(snoring.getColumnIndexOrThrow("duration")));
        short[] snore = samples(new File(string(snoring, "file_path")));
        // 6 * 110250 = 661500 samples, which over the 30000 ms duration is 22050 per second.
        assertEquals(6 * 110250, snore.length);
        assertTrue(new File(string(snoring, "waveform_file_path")).isFile());
        Cursor grinding = waitForRow(GrindingFilesAuthority.getGrindingFilesAuthority(app));
        short[] grind = samples(new File(string(grinding, "file_path")));
        // the sound starts 2 s (44100 samples) before the first burst's peak
        int firstLoud = 0;
        while (Math.abs(grind[firstLoud]) < 1000) firstLoud++;
        // Within 1000 samples, about 23 ms at 44.1 kHz, of the expected 2 s offset.
        assertTrue("first burst at " + firstLoud, Math.abs(firstLoud - 44100) < 1000);
        // Both files belong to the same recording, and it is the only recording row.
        long id = snoring.getLong(snoring.getColumnIndexOrThrow("recording_id"));
        assertEquals(id, grinding.getLong(grinding.getColumnIndexOrThrow("recording_id")));
        assertEquals(1, count(recordings, null));

        // Dragging the switch before 30 minutes have passed opens the confirm dialog.
        slide(screen.get());
        // While the dialog asks, the thumb rests at the switch's end: no more redraws.
        View thumb = screen.get().findViewById(R.id.sliding_switch);
        // Lets any running animation settle for a second, clears the invalidate flag, then checks
        // that a further second caused no redraw.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        shadowOf(thumb).clearWasInvalidated();
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        assertFalse(shadowOf(thumb).wasInvalidated());
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The positive button discards the recording.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Hands the recorder the service intents the discard issued, so its rows are deleted.
        deliverServices();
        assertEquals(0, count(recordings, null));
        assertTrue(screen.get().isFinishing());
        // The screen finishes with RESULT_FIRST_USER.
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(screen.get()).getResultCode());

        waitFor(() -> state() == 0);
        // Replays the captured record intent straight to the service, with a new start id, once it
        // is idle again; a fresh recording row proves it can restart.
        recorder.get().onStartCommand(startIntent, 0, 3);
        waitFor(() -> count(recordings, null) == 1);
    }

    // J11: with sharing on, the saved files reach the local bucket folder under the key the
    // recorder builds (the device info is deleted once uploaded), and with Google Fit sharing on
    // the night is inserted as a session.
    @Test
    public void sharingUploadsFilesAndInsertsFitSession() throws Exception {
        File bucket = new File(app.getFilesDir(), "s3-test");
        // Makes TransferUtility upload into a folder under the app's files directory.
        System.setProperty(TransferUtility.LOCAL_DIR_PROPERTY, bucket.getPath());
        AppSettings settings = AppSettings.getInstance(app);
        settings.setShareWithSleepAi(true);
        settings.setShareWithGoogleFit(true);
        // Time before the start, used below as the lower bound of the Fit session's start.
        long started = System.currentTimeMillis();
        startRecording("ssssss");
        File wav = new File(string(waitForRow(SnoringFilesContract.getAuthority(app)), "file_path"));
        // The session folder is the grandparent of the sound file.
        File session = wav.getParentFile().getParentFile();
        String version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
        // The expected upload folder is keyed by the app's version name, the user's random id and
        // the session folder's name.
        File folder = new File(bucket, "examplecorpproduction/doisnoreorgrind/" + version
                + "-android/snoring-samples/Default/code_USER_"
                + UserSettings.getInstance(app).getRandomId() + "/" + session.getName());
        File uploaded = new File(folder, wav.getName());
        // Waits until the copy has reached the source's full length before comparing bytes.
        waitFor(() -> uploaded.length() == wav.length());
        assertArrayEquals(Files.readAllBytes(wav.toPath()), Files.readAllBytes(uploaded.toPath()));
        assertTrue(new File(folder, "device-info.txt").isFile());
        // A snoring sample is not copied under grinding-samples.
        assertFalse(new File(folder.getPath().replace("/snoring-samples/", "/grinding-samples/"), wav.getName()).exists());
        // The local device-info file is removed once uploaded.
        waitFor(() -> !new File(session, "device-info.txt").exists());

        // stopped from the record page
        RecorderService.requestStop(app);
        deliverServices();
        waitFor(() -> !Fitness.getInsertedSessions().isEmpty());
        Session night = Fitness.getInsertedSessions().get(0);
        assertEquals("Sleeping", night.getName());
        assertEquals("sleep", night.getActivity());
        long start = night.getStartTime(TimeUnit.MILLISECONDS);
        assertTrue(start >= started && start <= System.currentTimeMillis());
        Cursor recording = waitForRow(RecordingsAuthority.getRecordingsAuthority(app));
        // The session spans exactly the recording's stored duration.
        assertEquals(recording.getLong(recording.getColumnIndexOrThrow("duration")),
                night.getEndTime(TimeUnit.MILLISECONDS) - start);
        // grinding was measured too (full mode): none per hour
        assertEquals(0, recording.getInt(recording.getColumnIndexOrThrow("grinding_score")));
    }

    // J10: each saved grinding group's csv names its own loudest event, inside its own clip, also
    // after a louder group.
    @Test
    public void quieterGrindingGroupKeepsItsOwnPeak() throws Exception {
        // Script "hsgs": loud bursts at the start, snoring, quieter bursts, then snoring again,
        // which yields two grinding groups.
        startRecording("hsgs");
        Uri grinding = ProviderUtils.authorityUri(GrindingFilesAuthority.getGrindingFilesAuthority(app));
        waitFor(() -> count(grinding, null) == 2);
        // Rows in _id order, so the louder group's clip comes first.
        Cursor c = app.getContentResolver().query(grinding, null, null, null, "_id");
        while (c.moveToNext()) {
            // Each clip has a csv of the same name; its second line holds the peak, start and end
            // times, split on ", ".
            String[] row = Files.readAllLines(new File(string(c, "file_path").replace(".m4a", ".csv")).toPath()).get(1).split(", ");
            long peak = Long.parseLong(row[0]);
            // The peak must lie inside the clip's own start..end range.
            assertTrue(row[0] + " in " + row[1] + ".." + row[2], Long.parseLong(row[1]) <= peak && peak <= Long.parseLong(row[2]));
        }
    }

    // J12: grinding during a recording sends the wearable's vibration pattern (on, off, count as
    // two bytes each) to the connected wearable.
    @Test
    public void grindingVibratesConnectedWearable() throws Exception {
        // 300 ms on, 700 ms off, 3 times, the first three entries of the settings array.
        AppSettings.getInstance(app).setWearableVibrationSettings(new int[]{300, 700, 3, 0, 0, 0, 0, 0, 2});
        // A simulated BLE peripheral the device manager can find and connect to.
        BleDevice wearable = BleManager.addSimulatedPeripheral("asnore");
        DeviceManager.getInstance(app).connect();
        idle();
        assertTrue(DeviceManager.getInstance(app).isConnected());
        startRecording("g");
        waitForRow(GrindingFilesAuthority.getGrindingFilesAuthority(app));
        List<BleDevice.Write> writes = wearable.getWrites();
        // Sent as big-endian byte pairs: 1*256+44 = 300, 2*256+188 = 700, 0*256+3 = 3.
        assertArrayEquals(new byte[]{1, 44, 2, (byte) 188, 0, 3}, writes.get(writes.size() - 1).data);
        assertEquals(1, DeviceManager.getInstance(app).getVibrationCount());
    }

    // J12: a recording started with the alarm on sets the alarm clock for the alarm time, so a
    // quiet night (no movement to wake on) still rings: firing it opens the alarm screen.
    @Test
    public void quietNightRingsAtAlarmTime() throws Exception {
        // Alarm at 16 h after midnight (16 * 3600000 ms); with the local hour at 14 from setUp,
        // 16:00 today is still ahead.
        UserSettings.getInstance(app).setAlarmEnabled(true).setAlarmMode(1).setAlarmStartTimeInDay(16 * 3600000L);
        startRecording("q");
        // Today at exactly 16:00:00.000 local time, the trigger the recorder must schedule.
        Calendar due = Calendar.getInstance();
        due.set(Calendar.HOUR_OF_DAY, 16);
        due.set(Calendar.MINUTE, 0);
        due.set(Calendar.SECOND, 0);
        due.set(Calendar.MILLISECOND, 0);
        ShadowAlarmManager.ScheduledAlarm alarm =
                shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertEquals(due.getTimeInMillis(), alarm.getTriggerAtMs());

        // Fires the alarm's pending intent; the service it starts is only recorded, so it is read
        // back and run by hand.
        alarm.operation.send();
        idle();
        Intent ring = shadowOf(app).getNextStartedService();
        assertEquals(AlarmService.ACTION_START_ALARM, ring.getAction());
        // startCommand runs the alarm service's start, which opens the alarm screen.
        Robolectric.buildService(AlarmService.class, ring).create().startCommand(0, 1);
        Intent screen = shadowOf(app).getNextStartedActivity();
        // Skips other activities started on the way until the single-fragment screen's intent
        // appears.
        while (!screen.getComponent().getClassName().equals(ActivityWithOneFragment.class.getName()))
            screen = shadowOf(app).getNextStartedActivity();
        assertTrue(Robolectric.buildActivity(ActivityWithOneFragment.class, screen).setup().get()
                .getFragment() instanceof AlarmFragment);
    }

    // J10: started at night (no daytime question), the screen keeps the CPU awake only while it
    // is open, also after the recorder's process died and was restarted.
    @Test
    public void nightStartReleasesItsWakeLockWhenClosed() throws Exception {
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false); // as on a device
        int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        // Same offset formula as setUp, here putting the local hour at 2 so no daytime question is
        // asked.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", Math.floorMod(2 - utcHour + 11, 24) - 11)));
        ActivityController<ActivityRecording> screen = Robolectric.buildActivity(ActivityRecording.class,
                ActivityRecording.createIntent(app, false, null, null)).setup();
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        // Simulates the recorder's process dying while the screen is bound.
        screen.get().onServiceDisconnected(new ComponentName(app, RecorderService.class));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6)); // past the start's 5 s lock
        // The screen's own lock is still held after the start's short lock has expired.
        assertTrue(lock.isHeld());
        screen.pause().stop().destroy();
        // Closing the screen releases it.
        assertFalse(lock.isHeld());
    }

    /**
     * Installs the scripted microphone, opens the screen, answers its daytime question, delivers
     * the start intents and waits until getState() reports 2.
     */
    private ActivityController<ActivityRecording> startRecording(String script) throws Exception {
        ShadowAudioRecord.setSource(new Microphone(script));
        ActivityController<ActivityRecording> screen = Robolectric.buildActivity(ActivityRecording.class,
                ActivityRecording.createIntent(app, false, null, null)).setup();
        idle();
        // 10:00-18:59 asks first
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        deliverServices();
        waitFor(() -> state() == 2);
        return screen;
    }

    /** Hands the services the app started to them (Robolectric only records the intents). */
    private void deliverServices() throws Exception {
        // Pops started intents until none remain: RecorderService intents go to onStartCommand,
        // keeping the record one for replay, and CPOExecutor intents are run synchronously on a
        // fresh instance.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (i.getComponent().getClassName().equals(RecorderService.class.getName())) {
                if (RecorderService.ACTION_RECORD.equals(i.getAction())) startIntent = i;
                recorder.get().onStartCommand(i, 0, 2);
            } else if (i.getComponent().getClassName().equals(CPOExecutor.class.getName())) {
                // onHandleIntent is not public, so it is called through reflection.
                Method handle = CPOExecutor.class.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(Robolectric.buildService(CPOExecutor.class, i).create().get(), i);
            }
        }
    }

    /**
     * Presses near the switch's left edge and moves to its full width 20 ms later, then runs the
     * resulting UI work.
     */
    private static void slide(Activity screen) {
        View s = screen.findViewById(R.id.sliding_switch);
        long t = SystemClock.uptimeMillis();
        s.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        s.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, s.getWidth(), 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Asks the recorder's state through its binder interface; a RemoteException fails the test.
     */
    private int state() {
        try {
            return IRecorderService.RecorderServiceStub.asInterface(recorder.get().onBind(null)).getState();
        } catch (RemoteException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Waits until the provider has a row, then returns a cursor on the first row in _id order.
     */
    private Cursor waitForRow(String authority) throws Exception {
        waitFor(() -> count(ProviderUtils.authorityUri(authority), null) > 0);
        Cursor c = app.getContentResolver().query(ProviderUtils.authorityUri(authority), null, null, null, "_id");
        c.moveToFirst();
        return c;
    }

    private static String string(Cursor c, String column) {
        return c.getString(c.getColumnIndexOrThrow(column));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The 16-bit samples of a WAV file's data chunk. */
    private static short[] samples(File wav) throws Exception {
        // RIFF fields are little-endian.
        ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(wav.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(b.array(), 0, 4, "US-ASCII"));
        assertEquals("WAVE", new String(b.array(), 8, 4, "US-ASCII"));
        // Chunks begin after the 12-byte RIFF header; each has a 4-byte id and a 4-byte size, so
        // the next one starts 8 + size bytes on.
        int pos = 12;
        while (!new String(b.array(), pos, 4, "US-ASCII").equals("data")) pos += 8 + b.getInt(pos + 4);
        // The data chunk's size in bytes, halved for 16-bit samples.
        short[] s = new short[b.getInt(pos + 4) / 2];
        b.position(pos + 8);
        b.asShortBuffer().get(s);
        return s;
    }

    /**
     * Returns a declared field opened for reflective access.
     */
    private static Field field(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /**
     * The microphone at 44.1 kHz, one 5 s chunk per script letter, then quiet: q quiet, s snoring
     * (1 s of a 110 Hz tone every 2.5 s), g grinding (30 ms noise bursts every 150 ms from 2.5 s
     * on), h loud grinding (such bursts, three times as loud, in the first half second). Each chunk
     * waits until the recorder has analysed the one before, so none is dropped.
     */
    private class Microphone implements ShadowAudioRecord.AudioRecordSource {
        /**
         * 220500 samples, 5 s at 44.1 kHz.
         */
        static final int CHUNK = 44100 * 5;
        private final String script;
        /**
         * Seeded so the noise and bursts are the same on every run.
         */
        private final Random random = new Random(3);
        /**
         * Samples delivered so far across all reads; it decides both the chunk and the time within
         * it.
         */
        private long position;

        Microphone(String script) {
            this.script = script;
        }

        @Override
        public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
            // Index of the script letter for the current sample position.
            int chunk = (int) (position / CHUNK);
            try {
                // Past the script, each read sleeps 100 ms. At a chunk boundary, a read waits up
                // to 600 * 50 ms = 30 s for the previous chunk's analysis.
                if (chunk >= script.length()) Thread.sleep(100);
                else for (int i = 0; i < 600 && position % CHUNK == 0 && !analysed(); i++) Thread.sleep(50);
            } catch (InterruptedException e) {
                return size;
            }
            // Past the script everything is quiet.
            char kind = chunk < script.length() ? script.charAt(chunk) : 'q';
            for (int i = 0; i < size; i++, position++) {
                // Seconds since the start of the current chunk.
                double t = (position % CHUNK) / 44100.0;
                // Background noise with standard deviation 0.001 of full scale.
                double v = random.nextGaussian() * 0.001;
                // For the first 1 s of each 2.5 s, a 110 Hz tone under a half-sine envelope rising
                // from 0 to 0.4 and back.
                if (kind == 's' && t % 2.5 < 1)
                    v = 0.4 * Math.sin(Math.PI * (t % 2.5)) * Math.sin(2 * Math.PI * 110 * t);
                // From 2.5 s, the first 30 ms of every 150 ms is noise at 0.3, about 17 bursts
                // before the chunk ends.
                if (kind == 'g' && t >= 2.5 && (t * 1000) % 150 < 30) v = random.nextGaussian() * 0.3;
                // Bursts at 0, 150, 300 and 450 ms, three times as loud at 0.9.
                if (kind == 'h' && t < 0.5 && (t * 1000) % 150 < 30) v = random.nextGaussian() * 0.9;
                // Scales to 16 bits and clamps to -32768..32767 before the cast, since 0.9 noise
                // can exceed full scale.
                data[offset + i] = (short) Math.max(-32768, Math.min(32767, v * 32767));
            }
            return size;
        }

    }

    /** True when the recorder has no chunk waiting for analysis. */
    private boolean analysed() {
        try {
            Object manager = field(RecorderService.class, "grindManager").get(recorder.get());
            return manager == null || ((List<?>) field(manager.getClass(), "tasks").get(manager)).isEmpty();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
