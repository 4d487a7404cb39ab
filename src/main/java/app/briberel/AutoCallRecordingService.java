package app.briberel;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.database.Cursor;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import de.sciss.jump3r.mp3.BitStream;
import de.sciss.jump3r.mp3.GainAnalysis;
import de.sciss.jump3r.mp3.ID3Tag;
import de.sciss.jump3r.mp3.Lame;
import de.sciss.jump3r.mp3.LameGlobalFlags;
import de.sciss.jump3r.mp3.MPEGMode;
import de.sciss.jump3r.mp3.Presets;
import de.sciss.jump3r.mp3.Quantize;
import de.sciss.jump3r.mp3.QuantizePVT;
import de.sciss.jump3r.mp3.Reservoir;
import de.sciss.jump3r.mp3.Takehiro;
import de.sciss.jump3r.mp3.VBRTag;
import de.sciss.jump3r.mp3.Version;
import de.sciss.jump3r.mpg.Common;
import de.sciss.jump3r.mpg.Interface;
import de.sciss.jump3r.mpg.MPGLib;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Records SIM and online calls in the background. While automatic recording is on it stays in
 * the foreground, watches the SIM call state and takes the online calls that OnlineCallRegistry
 * hands over; each answered call is captured from the microphone, encoded to MP3 with jump3r
 * after hang-up and saved as a CallRecord. MainActivity follows it through the static getters
 * and the app-internal STATE, FINISHED and ERROR broadcasts.
 */
public final class AutoCallRecordingService extends Service {
    private static final String TAG = "BribeRelRecorder";
    static final String ACTION_STATE = "app.briberel.auto.STATE";
    static final String ACTION_FINISHED = "app.briberel.auto.FINISHED";
    static final String ACTION_ERROR = "app.briberel.auto.ERROR";

    private static final String PREFS = "briberel_recorder";
    private static final String KEY_ENABLED = "enabled";
    private static final String CHANNEL = "recorder";
    private static final String ALERT_CHANNEL = "recorder_alerts";
    private static final int NOTIFICATION_ID = 2402;
    /** Alerts that need the owner; MainActivity cancels this id whenever it resumes. */
    static final int ALERT_ID = 2403;

    private static final int SAMPLE_RATE = 16000;
    private static final int BIT_RATE = 32;
    /** RMS levels of the 16-bit samples: below the first nothing was heard, below the second
     *  the other side is hard to make out. */
    private static final double SILENT_RMS = 20;
    private static final double LOW_RMS = 150;

    /** The running service while it exists; the static getters read it. */
    private static volatile AutoCallRecordingService running;
    private static volatile Capture capture;
    private static volatile String lastStatus = "";
    private static volatile boolean lastStatusRinging;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService saver = Executors.newSingleThreadExecutor();
    private volatile boolean monitoring;
    private TelephonyManager telephony;
    private PhoneStateListener callListener;
    /** The last SIM call state seen; -1 before the first report. */
    private int simState = -1;
    private boolean simRang;
    private String ringNumber = "";
    private int savesPending;

    // ---- what MainActivity calls ----------------------------------------------

    static void enable(Context context) {
        prefs(context).edit().putBoolean(KEY_ENABLED, true).apply();
        context.startForegroundService(new Intent(context, AutoCallRecordingService.class));
    }

    static void disable(Context context) {
        prefs(context).edit().putBoolean(KEY_ENABLED, false).apply();
        AutoCallRecordingService service = running;
        // A call being recorded is still saved; the service stops once that is done.
        if (service != null) service.stopMonitoring();
        else context.stopService(new Intent(context, AutoCallRecordingService.class));
    }

    static boolean isEnabled(Context context) {
        return prefs(context).getBoolean(KEY_ENABLED, false);
    }

    static boolean isMonitoring() {
        AutoCallRecordingService service = running;
        return service != null && service.monitoring;
    }

    static boolean isRecording() {
        return capture != null;
    }

    static String activeCaptureSource() {
        Capture current = capture;
        return current == null ? "" : current.source;
    }

    static long activeCaptureSince() {
        Capture current = capture;
        return current == null ? 0 : current.startedAt;
    }

    static String activeCaptureCaller() {
        Capture current = capture;
        return current == null ? "" : current.caller();
    }

    static String lastStatus() {
        return lastStatus;
    }

    static boolean lastStatusIsRinging() {
        return lastStatusRinging;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    // ---- what OnlineCallRegistry hands over (main thread) ---------------------

    static void onlineCallStarted(String app, String caller, boolean incoming, boolean video) {
        AutoCallRecordingService service = running;
        // One call at a time: a SIM call or an earlier online call keeps the microphone.
        if (service == null || !service.monitoring || capture != null) return;
        service.startCapture(app, incoming ? "Incoming" : "Outgoing", "", caller, video);
    }

    static void onlineCallEnded(String app) {
        AutoCallRecordingService service = running;
        Capture current = capture;
        if (service != null && current != null && current.source.equals(app)) {
            service.finishCapture(current);
        }
    }

    // ---- service life ---------------------------------------------------------

    @Override protected void attachBaseContext(Context base) {
        super.attachBaseContext(AppLanguage.wrap(base));
    }

    @Override public void onCreate() {
        super.onCreate();
        NotificationManager manager = getSystemService(NotificationManager.class);
        NotificationChannel channel = new NotificationChannel(CHANNEL,
                getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
        channel.setDescription(getString(R.string.svc_channel_desc));
        manager.createNotificationChannel(channel);
        NotificationChannel alerts = new NotificationChannel(ALERT_CHANNEL,
                getString(R.string.svc_alert_channel), NotificationManager.IMPORTANCE_HIGH);
        alerts.setDescription(getString(R.string.svc_alert_channel_desc));
        manager.createNotificationChannel(alerts);
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        running = this;
        if (monitoring) {
            broadcast(ACTION_STATE, null);
            return START_STICKY;
        }
        // A null intent is the system restarting the service after it was killed.
        String text = getString(intent == null ? R.string.svc_resumed : R.string.svc_armed);
        try {
            // startForegroundService demands this even when the start is refused below.
            if (Build.VERSION.SDK_INT >= 29) {
                startForeground(NOTIFICATION_ID, ongoing(getString(R.string.svc_protecting), text),
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
            } else {
                startForeground(NOTIFICATION_ID, ongoing(getString(R.string.svc_protecting), text));
            }
        } catch (RuntimeException error) {
            Log.w(TAG, "The recorder could not go to the foreground.", error);
            refuse(getString(R.string.svc_monitor_failed));
            return START_NOT_STICKY;
        }
        if (!isEnabled(this)) {
            refuse(null);
            return START_NOT_STICKY;
        }
        if (!Account.canRecord(this)) {
            refuse(getString(R.string.svc_sign_in_needed));
            return START_NOT_STICKY;
        }
        if (!granted(Manifest.permission.RECORD_AUDIO)) {
            refuse(getString(R.string.svc_need_mic));
            return START_NOT_STICKY;
        }
        if (!granted(Manifest.permission.READ_PHONE_STATE)) {
            refuse(getString(R.string.svc_need_phone));
            return START_NOT_STICKY;
        }
        monitoring = true;
        startWatchingSimCalls();
        if (intent == null) setStatus(text, false);
        else showIdle();
        return START_STICKY;
    }

    @Override public void onDestroy() {
        stopWatchingSimCalls();
        monitoring = false;
        if (running == this) running = null;
        // Saves already queued still run to the end.
        saver.shutdown();
        super.onDestroy();
    }

    @Override public IBinder onBind(Intent intent) {
        return null;
    }

    /** Leaves the foreground without monitoring; a reason is shown as an alert and an error. */
    private void refuse(String reason) {
        monitoring = false;
        if (reason != null) {
            setStatus(reason, false);
            alert(getString(R.string.svc_paused_title), getString(R.string.svc_paused_text));
        }
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
        broadcast(reason == null ? ACTION_STATE : ACTION_ERROR, reason);
    }

    private void stopMonitoring() {
        stopWatchingSimCalls();
        monitoring = false;
        Capture current = capture;
        if (current != null) {
            finishCapture(current);
            setStatus(getString(R.string.svc_finishing_off), false);
        } else if (savesPending == 0) {
            stopForeground(STOP_FOREGROUND_REMOVE);
            stopSelf();
        }
        broadcast(ACTION_STATE, null);
    }

    // ---- SIM calls --------------------------------------------------------------

    private void startWatchingSimCalls() {
        telephony = getSystemService(TelephonyManager.class);
        if (telephony == null) {
            Log.w(TAG, "No telephony service; only online calls are recorded.");
            return;
        }
        // The listener hears the caller's number only where the call log may be read.
        callListener = new PhoneStateListener() {
            @Override public void onCallStateChanged(int state, String number) {
                onSimState(state, number);
            }
        };
        try {
            telephony.listen(callListener, PhoneStateListener.LISTEN_CALL_STATE);
        } catch (RuntimeException error) {
            Log.w(TAG, "The SIM call state cannot be watched.", error);
            telephony = null;
        }
    }

    private void stopWatchingSimCalls() {
        if (telephony != null) telephony.listen(callListener, PhoneStateListener.LISTEN_NONE);
        telephony = null;
    }

    private void onSimState(int state, String number) {
        int previous = simState;
        simState = state;
        if (!monitoring) return;
        if (number != null && !number.isEmpty()) ringNumber = number;
        if (state == TelephonyManager.CALL_STATE_RINGING) {
            simRang = true;
            if (capture == null) showRinging(ringNumber);
        } else if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
            if (capture != null || previous == TelephonyManager.CALL_STATE_OFFHOOK) return;
            // Off-hook after ringing is an answered call; straight from idle the owner dialled.
            // Monitoring that starts mid-call cannot tell.
            String direction = simRang ? "Incoming"
                    : previous == TelephonyManager.CALL_STATE_IDLE ? "Outgoing" : "";
            startCapture("SIM", direction, ringNumber, contactName(ringNumber), false);
        } else {
            Capture current = capture;
            if (current != null && current.isSim()) finishCapture(current);
            else if (simRang && current == null) showIdle();
            simRang = false;
            ringNumber = "";
        }
    }

    // ---- capture ----------------------------------------------------------------

    private void startCapture(String source, String direction, String number, String name,
            boolean video) {
        Capture current = new Capture(source, direction, number, name);
        if (video) current.notes.add(getString(R.string.svc_note_video));
        capture = current;
        String error = null;
        File folder = PhoneStorageArchive.privateRecordingsFolder(this);
        if (!folder.isDirectory() && !folder.mkdirs()) {
            error = getString(R.string.svc_storage_unavailable);
            current.notes.add(error);
        } else {
            try {
                current.pcm = File.createTempFile("capture", ".pcm", getCacheDir());
                error = current.start(this);
            } catch (IOException | RuntimeException failure) {
                Log.w(TAG, "Capture could not start.", failure);
                error = getString(R.string.svc_capture_start_failed);
                current.notes.add(getString(R.string.svc_capture_failed_note));
            }
        }
        String title = !current.isSim() ? getString(R.string.svc_recording_online, source)
                : getString("Incoming".equals(direction) ? R.string.svc_recording_sim_incoming
                : "Outgoing".equals(direction) ? R.string.svc_recording_sim_outgoing
                : R.string.svc_recording_sim_active);
        String caller = current.caller();
        notifyOngoing(title, caller.isEmpty() ? "" : getString(R.string.svc_recording_with, caller));
        setStatus(title, false);
        if (error != null) {
            // Without the microphone the call is still listed, with its details only.
            alert(getString(R.string.svc_tap_title), getString(R.string.svc_tap_text));
            broadcast(ACTION_ERROR, error);
        } else {
            broadcast(ACTION_STATE, null);
        }
    }

    private void finishCapture(Capture finished) {
        if (capture == finished) capture = null;
        finished.endedAt = System.currentTimeMillis();
        finished.stopped = true;
        savesPending++;
        String text = getString(R.string.svc_ended_saving);
        notifyOngoing(getString(R.string.svc_protecting), text);
        setStatus(text, false);
        broadcast(ACTION_STATE, null);
        saver.execute(() -> save(finished));
    }

    /** Runs on the saver thread: encodes, judges, lists and reports one finished call. */
    private void save(Capture call) {
        String message;
        boolean failed = false;
        try {
            call.awaitEnd();
            CallRecord record = new CallRecord();
            record.timestamp = call.startedAt;
            record.retainFrom = call.startedAt;
            record.durationSeconds = Math.round((call.endedAt - call.startedAt) / 1000.0);
            record.source = call.source;
            record.direction = call.direction;
            // An outgoing SIM call reports no number; the call log has it where allowed.
            if (call.isSim() && call.number.isEmpty()) call.number = loggedNumber(call.startedAt);
            if (call.isSim() && call.name.isEmpty()) call.name = contactName(call.number);
            record.number = call.number;
            record.name = call.name;
            String uid = Account.uid(this);
            record.ownerUid = uid == null ? "" : uid;
            record.uploadState = CloudSync.limitApplies(this)
                    ? CallRecord.UPLOAD_PENDING : CallRecord.UPLOAD_NONE;

            List<String> notes = call.notes;
            if (call.inputStopped) notes.add(getString(R.string.svc_input_stopped));
            boolean quiet = false;
            if (call.reader != null && call.samples == 0) {
                notes.add(getString(R.string.svc_no_samples));
            } else if (call.samples > 0) {
                double rms = Math.sqrt(call.squares / call.samples);
                quiet = rms < LOW_RMS;
                if (rms < SILENT_RMS) notes.add(getString(R.string.svc_no_audible));
                else if (quiet) notes.add(getString(R.string.svc_low_signal));
                File mp3 = uniqueFile(call.startedAt);
                try {
                    encode(call.pcm, mp3);
                    record.audioPath = mp3.getAbsolutePath();
                } catch (IOException | LinkageError error) {
                    // LinkageError: jump3r is missing from the build.
                    Log.w(TAG, "The MP3 could not be written.", error);
                    mp3.delete();
                    notes.add(getString(error instanceof IOException
                            ? R.string.svc_mp3_save_failed : R.string.svc_encoder_unavailable));
                }
            }
            if (call.pcm != null) call.pcm.delete();
            if (call.name.isEmpty()) {
                if (!call.isSim()) notes.add(getString(R.string.svc_note_no_online_name));
                else if (!call.number.isEmpty()) notes.add(getString(R.string.svc_note_no_sim_name));
            }
            record.notes = String.join("\n", notes);

            CallDatabase database = new CallDatabase(this);
            try {
                record.id = database.insert(record);
                if (record.id == -1) {
                    failed = true;
                    if (!record.audioPath.isEmpty()) new File(record.audioPath).delete();
                } else {
                    PhoneStorageArchive.mirrorQuietly(this, database, record);
                }
            } finally {
                database.close();
            }
            if (failed) {
                message = getString(R.string.svc_details_not_saved);
            } else {
                if (record.uploadState == CallRecord.UPLOAD_PENDING) CloudSync.requestSync(this);
                String caller = record.displayName(this);
                message = record.audioPath.isEmpty() ? getString(R.string.svc_saved_no_mp3, caller)
                        : quiet ? getString(R.string.svc_saved_low, caller)
                        : record.isOnline() ? getString(R.string.svc_online_saved, record.source)
                        : getString(R.string.svc_sim_saved);
            }
        } catch (RuntimeException error) {
            Log.w(TAG, "The call could not be saved.", error);
            failed = true;
            message = getString(R.string.svc_finish_failed);
        }
        String result = message;
        boolean error = failed;
        main.post(() -> saved(result, error));
    }

    private void saved(String message, boolean error) {
        savesPending--;
        setStatus(message, false);
        if (!monitoring && savesPending == 0 && capture == null) {
            stopForeground(STOP_FOREGROUND_REMOVE);
            stopSelf();
        } else if (monitoring && capture == null) {
            notifyOngoing(getString(R.string.svc_protecting), message);
        }
        broadcast(error ? ACTION_ERROR : ACTION_FINISHED, message);
    }

    private File uniqueFile(long startedAt) {
        String name = "call_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US)
                .format(new Date(startedAt));
        File folder = PhoneStorageArchive.privateRecordingsFolder(this);
        File file = new File(folder, name + ".mp3");
        for (int i = 2; file.exists(); i++) file = new File(folder, name + "_" + i + ".mp3");
        return file;
    }

    /**
     * Encodes the captured 16-bit mono PCM to a constant-bit-rate MP3 with jump3r's LAME. Its
     * lowlevel.LameEncoder takes javax.sound's AudioFormat, which Android lacks, so the encoder's
     * parts are joined here as that class joins them.
     */
    private static void encode(File pcm, File mp3) throws IOException {
        Lame lame = new Lame();
        GainAnalysis gain = new GainAnalysis();
        BitStream bits = new BitStream();
        Presets presets = new Presets();
        QuantizePVT quantizePvt = new QuantizePVT();
        Quantize quantize = new Quantize();
        VBRTag vbrTag = new VBRTag();
        Version version = new Version();
        ID3Tag id3 = new ID3Tag();
        Reservoir reservoir = new Reservoir();
        Takehiro takehiro = new Takehiro();
        MPGLib mpg = new MPGLib();
        Common common = new Common();
        Interface decoder = new Interface();
        lame.setModules(gain, bits, presets, quantizePvt, quantize, vbrTag, version, id3, mpg);
        bits.setModules(gain, mpg, version, vbrTag);
        id3.setModules(bits, version);
        presets.setModules(lame);
        quantize.setModules(bits, reservoir, quantizePvt, takehiro);
        quantizePvt.setModules(takehiro, reservoir, lame.enc.psy);
        reservoir.setModules(bits);
        takehiro.setModules(quantizePvt);
        vbrTag.setModules(lame, bits, version);
        mpg.setModules(decoder, common);
        decoder.setModules(vbrTag, common);

        LameGlobalFlags flags = lame.lame_init();
        flags.num_channels = 1;
        flags.in_samplerate = SAMPLE_RATE;
        flags.mode = MPEGMode.MONO;
        flags.brate = BIT_RATE;
        flags.quality = 5; // LAME's middle quality
        id3.id3tag_init(flags);
        flags.write_id3tag_automatic = false;
        if (lame.lame_init_params(flags) < 0) throw new IOException("The MP3 encoder refused its settings.");
        try (InputStream in = new FileInputStream(pcm);
             OutputStream out = new BufferedOutputStream(new FileOutputStream(mp3))) {
            byte[] input = new byte[16384];
            int[] samples = new int[input.length / 2];
            byte[] output = new byte[input.length + 7200];
            while (true) {
                // Whole buffers keep the 2-byte samples aligned.
                int filled = 0;
                for (int read; filled < input.length
                        && (read = in.read(input, filled, input.length - filled)) > 0; ) {
                    filled += read;
                }
                if (filled < 2) break;
                // Little-endian 16-bit samples, widened to the full int range LAME takes.
                for (int i = 0; i < filled / 2; i++) {
                    samples[i] = (input[2 * i + 1] << 24) | ((input[2 * i] & 0xff) << 16);
                }
                int written = lame.lame_encode_buffer_int(flags, samples, samples, filled / 2,
                        output, 0, output.length);
                if (written < 0) throw new IOException("The MP3 encoder failed: " + written);
                out.write(output, 0, written);
            }
            out.write(output, 0, lame.lame_encode_flush(flags, output, 0, output.length));
        } finally {
            lame.lame_close(flags);
        }
    }

    // ---- caller details ---------------------------------------------------------

    private String contactName(String number) {
        if (number == null || number.isEmpty()
                || !granted(Manifest.permission.READ_CONTACTS)) return "";
        return firstString(Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(number)), ContactsContract.PhoneLookup.DISPLAY_NAME, null, null, null);
    }

    /** The number of the newest call-log entry since the call started. */
    private String loggedNumber(long since) {
        if (!granted(Manifest.permission.READ_CALL_LOG)) return "";
        return firstString(CallLog.Calls.CONTENT_URI, CallLog.Calls.NUMBER,
                CallLog.Calls.DATE + ">=?", new String[]{Long.toString(since - 60_000)},
                CallLog.Calls.DATE + " DESC");
    }

    /** One column of the query's first row; "" when there is none or the lookup fails. */
    private String firstString(Uri uri, String column, String selection, String[] arguments,
            String order) {
        try (Cursor cursor = getContentResolver().query(uri, new String[]{column}, selection,
                arguments, order)) {
            if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) {
                return cursor.getString(0);
            }
        } catch (RuntimeException error) {
            Log.w(TAG, "The lookup of " + column + " failed.", error);
        }
        return "";
    }

    private boolean granted(String permission) {
        return checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    // ---- status, notifications, broadcasts ------------------------------------

    private void showRinging(String caller) {
        String status = caller.isEmpty() ? getString(R.string.svc_ringing)
                : getString(R.string.svc_ringing_from, caller);
        notifyOngoing(getString(R.string.svc_sim_ringing), getString(R.string.svc_sim_ringing_wait));
        setStatus(status, true);
        broadcast(ACTION_STATE, null);
    }

    private void showIdle() {
        String text = getString(telephony == null ? R.string.svc_no_telephony
                : OnlineCallRegistry.isListenerConnected() ? R.string.svc_armed
                : R.string.svc_sim_armed);
        notifyOngoing(getString(R.string.svc_protecting), text);
        setStatus(text, false);
        broadcast(ACTION_STATE, null);
    }

    private static void setStatus(String text, boolean ringing) {
        lastStatus = text == null ? "" : text;
        lastStatusRinging = ringing;
    }

    private PendingIntent openApp() {
        return PendingIntent.getActivity(this, 24, new Intent(this, MainActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private Notification ongoing(String title, String text) {
        return new Notification.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.ic_stat_recorder)
                .setColor(0xFF3DDC84)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(openApp())
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .build();
    }

    private void notifyOngoing(String title, String text) {
        getSystemService(NotificationManager.class).notify(NOTIFICATION_ID, ongoing(title, text));
    }

    private void alert(String title, String text) {
        getSystemService(NotificationManager.class).notify(ALERT_ID,
                new Notification.Builder(this, ALERT_CHANNEL)
                        .setSmallIcon(R.drawable.ic_stat_recorder)
                        .setColor(Ui.AMBER)
                        .setContentTitle(title)
                        .setContentText(text)
                        .setStyle(new Notification.BigTextStyle().bigText(text))
                        .setContentIntent(openApp())
                        .setAutoCancel(true)
                        .build());
    }

    /** App-internal: only MainActivity's receiver hears these. */
    private void broadcast(String action, String message) {
        Intent intent = new Intent(action).setPackage(getPackageName());
        if (message != null) intent.putExtra("message", message);
        sendBroadcast(intent);
    }

    /** One call being captured. A reader thread writes the microphone's 16-bit PCM to a cache
     *  file and sums the squares of the samples for the level judged on saving. */
    private static final class Capture implements Runnable {
        final String source;
        final String direction;
        String number;
        String name;
        final long startedAt = System.currentTimeMillis();
        long endedAt;
        final List<String> notes = new ArrayList<>();
        File pcm;
        AudioRecord recorder;
        Thread reader;
        volatile boolean stopped;
        long samples;
        double squares;
        boolean inputStopped;

        Capture(String source, String direction, String number, String name) {
            this.source = source;
            this.direction = direction;
            this.number = number == null ? "" : number;
            this.name = name == null ? "" : name;
        }

        boolean isSim() {
            return "SIM".equals(source);
        }

        String caller() {
            return name.isEmpty() ? number : name;
        }

        /** Opens the microphone and starts the reader; returns the error to show, or null. */
        String start(Context context) {
            int minimum = AudioRecord.getMinBufferSize(SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            // VOICE_RECOGNITION is the source Android keeps feeding an app with call-audio
            // (accessibility) access while a call holds the microphone.
            recorder = new AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                    Math.max(minimum, SAMPLE_RATE));
            if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
                notes.add(context.getString(R.string.svc_capture_failed_note));
                return context.getString(R.string.svc_capture_start_failed);
            }
            recorder.startRecording();
            if (recorder.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                notes.add(context.getString(R.string.svc_capture_failed_note));
                return context.getString(R.string.svc_mic_start_failed);
            }
            reader = new Thread(this, "BribeRelCapture");
            reader.start();
            return null;
        }

        @Override public void run() {
            short[] buffer = new short[SAMPLE_RATE / 10];
            byte[] bytes = new byte[buffer.length * 2];
            try (OutputStream out = new BufferedOutputStream(new FileOutputStream(pcm))) {
                while (!stopped) {
                    int read = recorder.read(buffer, 0, buffer.length);
                    if (read < 0) {
                        inputStopped = true;
                        break;
                    }
                    for (int i = 0; i < read; i++) {
                        squares += (double) buffer[i] * buffer[i];
                        bytes[2 * i] = (byte) buffer[i];
                        bytes[2 * i + 1] = (byte) (buffer[i] >> 8);
                    }
                    out.write(bytes, 0, read * 2);
                    samples += read;
                }
            } catch (IOException error) {
                Log.w(TAG, "Captured audio could not be written.", error);
                inputStopped = true;
            }
        }

        /** Waits for the reader to write its last samples and frees the microphone. */
        void awaitEnd() {
            try {
                if (reader != null) reader.join();
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
            }
            if (recorder != null) {
                if (recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                    recorder.stop();
                }
                recorder.release();
            }
        }
    }
}
