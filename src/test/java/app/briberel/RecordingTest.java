/*
 * Tests automatic recording from turning it on at the status card, through a SIM call becoming an
 * MP3 and a list row, a silent call, and a messenger call seen through its notification, to
 * turning it off. Every test starts signed in with a verified account. After each test the
 * service, the notification listener's connected flag and the fake microphone source are reset,
 * since they keep state across tests. The helpers grant permissions, turn on accessibility access,
 * enable the service and start it as Android would; they then feed a tone into the microphone at
 * real-time pace and step TelephonyManager through a call's states.
 */
package app.briberel;

import static app.briberel.TestSupport.awaitToast;
import static app.briberel.TestSupport.click;
import static app.briberel.TestSupport.find;
import static app.briberel.TestSupport.idle;
import static app.briberel.TestSupport.s;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.os.Process;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import com.google.firebase.auth.FirebaseAuth;
import java.io.File;
import java.nio.file.Files;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowToast;

/** Automatic recording as the owner turns it on and as calls reach it. */
@RunWith(RobolectricTestRunner.class)
public class RecordingTest {
    /**
     * The permissions the owner grants in the system dialog, used both there and by
     * monitoringScreen.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CONTACTS,
            Manifest.permission.READ_CALL_LOG, Manifest.permission.POST_NOTIFICATIONS};
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set only by startServiceAsAndroidDoes; simCall reads its TelephonyManager, so a service must
     * have been started first.
     */
    private AutoCallRecordingService service;

    @Before public void verifiedOwner() {
        TestSupport.signIn("user");
        FirebaseAuth.getInstance().getCurrentUser().sendEmailVerification();
        FirebaseAuth.getInstance().getCurrentUser().reload();
    }

    /**
     * The service and registry keep static state, and the audio source provider is global, so each
     * is reset before the next test runs.
     */
    @After public void turnOff() {
        AutoCallRecordingService.disable(app);
        OnlineCallRegistry.setListenerConnected(false);
        ShadowAudioRecord.clearSource();
        idle();
    }

    @Test public void statusCardTurnsRecordingOn() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(
                MainActivity.class, app.getPackageManager().getLaunchIntentForPackage("app.briberel")).setup();
        MainActivity activity = controller.get();
        View screen = activity.getWindow().getDecorView();
        // The card's button opens an explanation sheet, and continuing from it asks for
        // permissions.
        click(screen, s(R.string.button_enable_auto));
        click(TestSupport.sheet(), s(R.string.action_continue));
        // The system's permission dialog: the owner allows everything.
        shadowOf(app).grantPermissions(PERMISSIONS);
        // The result array is all zeros, which is PERMISSION_GRANTED for every permission
        // requested.
        activity.onRequestPermissionsResult(
                shadowOf(activity).getLastRequestedPermission().requestCode, PERMISSIONS,
                new int[PERMISSIONS.length]);
        idle();
        // Call-audio access is still off: its sheet leads to the accessibility settings.
        assertFalse(AutoCallRecordingService.isEnabled(app));
        click(TestSupport.sheet(), s(R.string.access_open));
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS,
                shadowOf(activity).getNextStartedActivity().getAction());
        allowCallAudioAccess();
        // Pausing and resuming makes the activity check access again on resume, which turns
        // recording on and shows the toast.
        controller.pause().resume();
        assertEquals(s(R.string.toast_auto_on), ShadowToast.getTextOfLatestToast());

        // Enabling queued the service start; starting it here is what makes it monitor.
        startServiceAsAndroidDoes();
        assertTrue(AutoCallRecordingService.isMonitoring());
        assertNotNull(find(screen, s(R.string.status_on)));
        assertNotNull(find(screen, s(R.string.button_turn_off_auto)));
    }

    @Test public void simCallBecomesMp3AndRow() throws Exception {
        View screen = monitoringScreen();
        File mp3 = simCall(8000, s(R.string.svc_sim_saved));
        byte[] audio = Files.readAllBytes(mp3.toPath());
        // jump3r's output opens with an MPEG audio frame header: eleven set sync bits.
        assertEquals(0xFF, audio[0] & 0xFF);
        assertEquals(0xE0, audio[1] & 0xE0);
        openRow(screen, "+359888123456");
        // The pattern must match the whole row text: SIM, incoming, and a duration of 1 to 9
        // seconds for the roughly 1.5-second call.
        assertTrue(shows(screen, "SIM · " + s(R.string.direction_incoming) + " · 0:0[1-9]"));
    }

    @Test public void silentCallIsNotedAsNoAudibleSound() throws Exception {
        View screen = monitoringScreen();
        // Amplitude 0 gives a silent call, saved with the low-sound toast.
        simCall(0, s(R.string.svc_saved_low, "+359888123456"));
        openRow(screen, "+359888123456");
        // (?s) lets .* cross line breaks, so the no-audible note may sit anywhere in a multi-line
        // text.
        assertTrue(shows(screen, "(?s).*" + s(R.string.svc_no_audible) + ".*"));
    }

    @Test public void messengerCallNotificationGivesOnlineRow() throws Exception {
        View screen = monitoringScreen();
        // The tone has to be running before the notification, since the posted call starts
        // capturing right away.
        feed(8000);
        OnlineCallNotificationListener listener =
                Robolectric.buildService(OnlineCallNotificationListener.class).create().get();
        listener.onListenerConnected();
        // An ongoing notification in the call category with a title, as a messenger shows during a
        // call.
        Notification call = new Notification.Builder(app, "calls")
                .setSmallIcon(R.drawable.ic_call).setContentTitle("Alice")
                .setContentText("Ongoing call").setCategory(Notification.CATEGORY_CALL)
                .setOngoing(true).build();
        // Posted under a messenger's package name, which the listener maps to the capture source
        // checked next.
        StatusBarNotification posted = new StatusBarNotification("com.viber.voip",
                "com.viber.voip", 7, null, Process.myUid(), 0, call, Process.myUserHandle(),
                null, System.currentTimeMillis());
        listener.onNotificationPosted(posted);
        assertEquals("Viber", AutoCallRecordingService.activeCaptureSource());
        // Real time for the capture thread to take in some audio before the call ends.
        Thread.sleep(400);
        listener.onNotificationRemoved(posted);
        awaitToast(s(R.string.svc_online_saved, "Viber"));
        openRow(screen, "Alice");
        // No fixed length is asserted here: any 0:00 to 0:09 passes, and the row is labelled
        // outgoing.
        assertTrue(shows(screen, "Viber · " + s(R.string.direction_outgoing) + " · 0:0[0-9]"));
    }

    @Test public void turningOffStopsMonitoring() {
        monitoringScreen();
        // Call-audio access went off; the card's repair path leads to the settings again.
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 0);
        click(TestSupport.launch().getWindow().getDecorView(), s(R.string.button_enable_access));
        click(TestSupport.sheet(), s(R.string.access_open));
        allowCallAudioAccess();
        // A freshly launched screen, so the card reflects the restored access.
        View screen = TestSupport.launch().getWindow().getDecorView();
        click(screen, s(R.string.button_turn_off_auto));
        click(TestSupport.sheet(), s(R.string.action_turn_off));
        assertFalse(AutoCallRecordingService.isMonitoring());
        assertFalse(AutoCallRecordingService.isEnabled(app));
        assertNotNull(find(screen, s(R.string.status_off)));
        // The owner's choice holds when the screen comes back.
        TestSupport.launch();
        assertFalse(AutoCallRecordingService.isEnabled(app));
    }

    // ---- helpers -------------------------------------------------------------------------

    private void allowCallAudioAccess() {
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 1);
        // Names the app's own accessibility service as enabled, which is what the service's
        // isEnabled check is expected to see.
        Settings.Secure.putString(app.getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                "app.briberel/.BribeRelAudioAccessibilityService");
    }

    /**
     * Takes the start the app asked Android for, checks it targets the recording service, and runs
     * create then onStartCommand with flags 0 and start id 1, as Android would.
     */
    private void startServiceAsAndroidDoes() {
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(AutoCallRecordingService.class.getName(), started.getComponent().getClassName());
        service = Robolectric.buildService(
                AutoCallRecordingService.class, started).create().startCommand(0, 1).get();
        idle();
    }

    /** Everything allowed, recording turned on, the main screen open. */
    private View monitoringScreen() {
        shadowOf(app).grantPermissions(PERMISSIONS);
        allowCallAudioAccess();
        View screen = TestSupport.launch().getWindow().getDecorView();
        // Enabled only after launch, so the launch itself does not start anything.
        AutoCallRecordingService.enable(app);
        startServiceAsAndroidDoes();
        return screen;
    }

    /** The microphone hears a 440 Hz tone of this amplitude, in real time. */
    private static void feed(int amplitude) {
        // Each AudioRecord gets its own source with its own sample counter, so a new recording
        // starts the wave from zero.
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            long sample;

            @Override public int readInShortArray(short[] buffer, int offset, int size,
                    boolean blocking) {
                for (int i = 0; i < size; i++, sample++) {
                    // A full period of the sine is 2 × 18.18 = 36.36 samples; at 16 samples per
                    // millisecond that is 16,000 ÷ 36.36 ≈ 440 cycles a second.
                    buffer[offset + i] = (short) (amplitude * Math.sin(sample * Math.PI / 18.18));
                }
                try {
                    // size / 16 ms per read paces delivery at 16 samples per millisecond, so
                    // recordings last as long as the wall-clock time that passes.
                    Thread.sleep(size / 16);
                } catch (InterruptedException e) {
                    // Keeps the interrupt flag set so the recording thread can still see that it
                    // was asked to stop.
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        });
    }

    /** An incoming SIM call of two seconds; returns the MP3 once the given toast shows. */
    private File simCall(int amplitude, String toast) throws Exception {
        feed(amplitude);
        TelephonyManager telephony = service.getSystemService(TelephonyManager.class);
        // Ringing with a caller number must be reported in the service's status line before the
        // call is answered.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, "+359888123456");
        assertEquals(s(R.string.svc_ringing_from, "+359888123456"),
                AutoCallRecordingService.lastStatus());
        // Off-hook starts the recording at once.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        assertTrue(AutoCallRecordingService.isRecording());
        // About 1.5 s of real time fed into the recording, which the SIM test expects to show as
        // 0:01.
        Thread.sleep(1500);
        // Going idle ends the call; the saving then runs in the background until its toast shows.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        awaitToast(toast);
        File[] files = PhoneStorageArchive.privateRecordingsFolder(app).listFiles();
        // Expects exactly one file in the private folder, this call's MP3.
        assertEquals(1, files.length);
        return files[0];
    }

    /** Scrolls the call list down to the calls and opens the row with this title. */
    private static void openRow(View screen, String title) {
        ListView list = TestSupport.first(screen, ListView.class);
        // Scrolls by half a list height at a time, at most 20 times, until the row's title is
        // found; click then acts on whatever was found.
        for (int i = 0; i < 20 && find(list, title) == null; i++) {
            list.scrollListBy(list.getHeight() / 2);
            idle();
        }
        click(list, title);
    }

    /**
     * String.matches needs the whole text to match, so callers wrap partial patterns in .*.
     */
    private static boolean shows(View screen, String pattern) {
        for (TextView view : TestSupport.texts(screen)) {
            if (view.getText().toString().matches(pattern)) return true;
        }
        return false;
    }
}
