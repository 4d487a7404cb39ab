/*
 * Runs the app's single main screen. It shows a status card for automatic call recording, a setup
 * checklist, stat tiles, backup and expiry banners, filter chips and a ListView of call records
 * that CallDatabase feeds through CallListAdapter, with a floating mini player and bottom-sheet
 * dialogs for settings, backups, permissions and purchases. State comes from
 * AutoCallRecordingService (static queries plus three broadcasts), Account, CloudSync and
 * PhoneStorageArchive. updateStatus and refreshAll read that state again on each call and rebuild
 * the views they own. onCreate must build the screen before those refreshes do anything. Archive
 * and copy work runs on plain threads and posts back with runOnUiThread. Timers, debounce and
 * delayed sheets share one main-looper Handler that onDestroy clears.
 */
package app.briberel;

import android.Manifest;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.AudioRecordingConfiguration;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.service.notification.NotificationListenerService;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedCallback;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Implements CallListAdapter.Listener, so the adapter's row buttons and per-row questions (may
 * this row be exported, what retention countdown to show) call straight into this activity.
 */
public final class MainActivity extends Activity implements CallListAdapter.Listener {

    /**
     * Request codes for startActivityForResult and requestPermissions. onActivityResult and
     * onRequestPermissionsResult dispatch on these values, so each must differ from the others.
     * onActivityResult tests DriveBackup.REQUEST_CONSENT before any of them, so a code equal to
     * that one would be routed to the Drive branch.
     */
    private static final int REQUEST_EXPORT_AUDIO = 103;
    private static final int REQUEST_CREATE_BACKUP = 106;
    private static final int REQUEST_RESTORE_BACKUP = 107;
    private static final int REQUEST_AUTO_CALL_PERMISSIONS = 108;
    private static final int REQUEST_SETUP_PERMISSIONS = 109;
    private static final int REQUEST_CONTACTS = 110;
    /** WRITE_EXTERNAL_STORAGE request for phone copies. */
    private static final int REQUEST_LEGACY_STORAGE = 111;
    /** SAF folder picker for the archive "Import" action. */
    private static final int REQUEST_IMPORT_FOLDER = 112;

    /**
     * Keys in this activity's own preference file from getPreferences. PREF_DISCLOSURE records
     * that the user accepted the disclosure sheet. PREF_TURNED_OFF records that the user switched
     * recording off from the status card, and it keeps onResume from switching recording back on
     * by itself.
     */
    private static final String PREF_DISCLOSURE = "auto_recording_disclosure_accepted";
    private static final String PREF_TURNED_OFF = "recording_turned_off_by_owner";
    /**
     * Set by openAccessibilitySettings when setup should finish by starting recording. onResume
     * treats it like an accepted disclosure and removes it once it attempts the start. A failed
     * settings launch removes it at once.
     */
    private static final String PREF_ACCESSIBILITY_SETUP_PENDING =
            "call_audio_access_setup_pending";
    /**
     * One-time marker: once set, startAutomaticCallRecording no longer offers the online-detection
     * sheet after recording is enabled.
     */
    private static final String PREF_ONLINE_PROMPT_SHOWN =
            "online_detection_prompt_shown";
    /**
     * Wall-clock millis before which refreshHeader keeps the backup banner hidden.
     * snoozeBackupReminder writes it, and 0 (absent) means not snoozed.
     */
    private static final String PREF_BACKUP_SNOOZE_UNTIL =
            "backup_reminder_snoozed_until";

    /** Playback speeds, cycled by the speed chip. */
    private static final float[] SPEEDS = {1f, 1.25f, 1.5f, 2f, 0.75f};

    /**
     * Active list filter. It holds "all", "starred", "sim", "incoming" or "outgoing", or a
     * prefixed key such as "app:<key>" or "source:<id>" built by refreshChips. It is passed
     * unchanged to database.query, and addChip compares it case-insensitively to mark the active
     * chip.
     */
    private String filter = "all";
    /**
     * Raw search text, updated on every keystroke; refreshList trims it to decide between result
     * and filter titles.
     */
    private String query = "";
    /**
     * Record id chosen in onSave, kept across the document-picker round trip for writeAudio; -1
     * means none chosen yet.
     */
    private long pendingExportId = -1;
    /**
     * Id of the record loaded in the player, or -1 after stopPlayback; refreshList and
     * syncPlayerUi hand it to the adapter so that row shows its playing state.
     */
    private long playbackRecordId = -1;
    /**
     * Index into SPEEDS. It starts at 0 (1×) and cycleSpeed wraps it, so after 2× comes 0.75× and
     * then 1× again.
     */
    private int speedIndex;

    private CallDatabase database;
    private CallListAdapter adapter;
    private AccountUi accountUi;
    private CallDaysUi callDaysUi;
    PurchaseUi purchaseUi;
    /** Play Billing connection; when null, direct payments are checked instead. */
    PlayBilling playBilling;
    /**
     * Guards the single unregisterReceiver call in onDestroy.
     */
    private boolean receiverRegistered;
    /**
     * True from the moment recording is asked to start until the service answers with any
     * broadcast or the enable call throws. While it is set, updateStatus shows the disabled
     * "starting" state and onResume does not try to enable the service a second time.
     */
    private boolean autoCallStartPending;
    /**
     * Set while the user drags the seek bar, so updatePlayerProgress does not move the thumb under
     * the finger.
     */
    private boolean userSeeking;
    /**
     * Last bottom inset from the insets pass, the larger of the navigation bar and the keyboard on
     * API 30+. applyBottomSpace reuses it when the mini player shows or hides between inset
     * passes.
     */
    private int bottomInset;
    /**
     * Whether the last updateStatus rendered the recording state; updateRecordingClock compares it
     * with the service to choose between a cheap clock update and a full re-render.
     */
    private boolean recordingUi;

    /**
     * The one handler for every delayed task in this class; onDestroy's
     * removeCallbacksAndMessages(null) drops them all together, including pending debounces, ticks
     * and delayed sheets.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Null whenever nothing is loaded. Every MediaPlayer call here is guarded by a null check and
     * by playbackPreparing.
     */
    private MediaPlayer audioPlayer;
    /**
     * Unlike playbackRecordId, this survives stopPlayback(false), and only a collapsing stop
     * clears it; the mini player's toggle uses it to replay or resume.
     */
    private CallRecord playbackRecord;

    // ---- screen views ------------------------------------------------------
    private FrameLayout contentFrame;
    private ListView listView;
    private LinearLayout topBar;
    private LinearLayout titleGroup;
    private LinearLayout searchGroup;
    private EditText searchField;
    private LinearLayout statusCard;
    private LinearLayout setupCard;
    private FrameLayout orb;
    private View orbHalo;
    private ImageView orbIcon;
    private TextView statusBadge;
    private TextView statusTitle;
    private TextView statusSubtitle;
    private TextView profileSubtitle;
    private LinearLayout roleChipBox;
    private LinearLayout primaryButton;
    private TextView statusHint;
    private LinearLayout capabilityRow;
    private ValueAnimator pulse;

    private TextView statCalls;
    private TextView statCallsSub;
    private TextView statTalk;
    private TextView statTalkSub;
    private TextView statStorage;
    private TextView statStorageSub;
    private LinearLayout backupBanner;
    private TextView backupBannerText;
    /** Shown when limited accounts have calls expiring soon. */
    private LinearLayout expiryBanner;
    private TextView expiryBannerText;
    private LinearLayout chipRow;
    private TextView listTitle;
    private TextView listCount;
    private LinearLayout emptyState;
    private TextView emptyTitle;
    private TextView emptyText;

    private LinearLayout miniPlayer;
    private TextView playerAvatar;
    private TextView playerName;
    private TextView playerSub;
    private SeekBar playerSeek;
    private TextView playerElapsed;
    private TextView playerTotal;
    private TextView playerSpeed;
    private FrameLayout playerToggle;
    private ImageView playerToggleIcon;
    /**
     * True between prepareAsync and onPrepared. In that window, calls such as isPlaying, seekTo or
     * getDuration are not made on the player.
     */
    private boolean playbackPreparing;

    /**
     * Held as Object and cast only inside API 33 checks, so the field's type never names
     * OnBackInvokedCallback on older releases. Non-null means the callback is currently
     * registered.
     */
    private Object backCallback;

    /**
     * Posted 160 ms after each keystroke, and any earlier post is removed first, so a fast burst
     * of typing runs one query after the pause instead of one per character.
     */
    private final Runnable searchDebounce = this::refreshList;
    /**
     * Progress loop: it updates the seek bar and re-posts itself every 250 ms only while the
     * player reports playing. A pause, a preparing player or a released player ends the loop, and
     * syncPlayerUi starts it again.
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override public void run() {
            updatePlayerProgress();
            if (audioPlayer != null && !playbackPreparing) {
                try {
                    // isPlaying can throw in the player's error or end states; the exception
                    // simply ends the loop.
                    if (audioPlayer.isPlaying()) handler.postDelayed(this, 250);
                } catch (IllegalStateException ignored) {
                }
            }
        }
    };

    /**
     * One-second loop that keeps the recording clock current. It re-posts itself while the service
     * reports recording; onPause removes it and updateStatus posts it again when the card shows an
     * active recording.
     */
    private final Runnable statusTicker = new Runnable() {
        @Override public void run() {
            updateRecordingClock();
            if (AutoCallRecordingService.isRecording()) handler.postDelayed(this, 1000);
        }
    };

    /**
     * Receives the service's state, finished and error broadcasts. Any of the three means the
     * service answered, so each branch clears autoCallStartPending before the card is re-rendered.
     */
    private final BroadcastReceiver recordingReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            if (intent == null) return;
            String action = intent.getAction();
            if (AutoCallRecordingService.ACTION_STATE.equals(action)) {
                autoCallStartPending = false;
                updateStatus();
            } else if (AutoCallRecordingService.ACTION_FINISHED.equals(action)) {
                autoCallStartPending = false;
                // A finished recording adds a row and changes the stats, so the header and list
                // are reloaded, not just the card.
                refreshAll();
                updateStatus();
                // The message extra may be missing; toast ignores null or empty text.
                toast(intent.getStringExtra("message"));
            } else if (AutoCallRecordingService.ACTION_ERROR.equals(action)) {
                autoCallStartPending = false;
                updateStatus();
                String message = intent.getStringExtra("message");
                // Falls back to a generic failure text when the service sent no message.
                toast(message == null ? s(R.string.err_auto_failed) : message);
            }
        }
    };

    @Override protected void attachBaseContext(Context newBase) {
        // Applies the in-app language choice.
        super.attachBaseContext(AppLanguage.wrap(newBase));
    }

    // ---- lifecycle ---------------------------------------------------------
    @Override protected void onCreate(Bundle savedInstanceState) {
        // Order matters: the database and adapter must exist before buildScreen attaches the
        // adapter to the list, and buildScreen must run before refreshAll and updateStatus, which
        // return early while their views are still null.
        super.onCreate(savedInstanceState);
        database = new CallDatabase(this);
        adapter = new CallListAdapter(this, this);
        accountUi = new AccountUi(this);
        callDaysUi = new CallDaysUi(this);
        purchaseUi = new PurchaseUi(this);
        // Google Play requires its own billing for installs from Play; other installs pay directly.
        String installer = null;
        // API 30+ reads the installer from getInstallSourceInfo, older releases from
        // getInstallerPackageName. A sideloaded or unknown install leaves installer null, and a
        // missing package entry is swallowed, leaving it null as well.
        try {
            installer = Build.VERSION.SDK_INT >= 30
                    ? getPackageManager().getInstallSourceInfo(getPackageName()).getInstallingPackageName()
                    : getPackageManager().getInstallerPackageName(getPackageName());
        } catch (PackageManager.NameNotFoundException ignored) { }
        // Only the Play Store installer package turns on PlayBilling. In every other case
        // playBilling stays null, and onResume checks DirectPayments instead.
        if ("com.android.vending".equals(installer)) playBilling = new PlayBilling(this);
        registerRecordingReceiver();
        buildScreen();
        refreshAll();
        updateStatus();
        // Handled last, so the call-days sheet a launch intent may request opens over a fully
        // built screen.
        handleIntent(getIntent());
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return this newer intent, so the one-shot extra removed in
        // handleIntent is removed from the stored intent as well.
        setIntent(intent);
        handleIntent(intent);
    }

    /** Handles payment returns first, then the one-shot request to open the
     *  call-days sheet. */
    private void handleIntent(Intent intent) {
        // A payment return consumes the intent; its call-days flag, if any, is then ignored.
        if (DirectPayments.handleReturn(this, intent)) return;
        if (intent != null && intent.getBooleanExtra(
                "app.briberel.OPEN_CALL_DAYS", false)) {
            intent.removeExtra("app.briberel.OPEN_CALL_DAYS"); // one-shot
            // When signed out the extra is still removed, so the sheet is not requested again
            // later. The post defers showing the sheet until the current lifecycle call has
            // returned.
            if (Account.signedIn(this)) handler.post(() -> callDaysUi.show());
        }
    }

    @Override protected void onResume() {
        super.onResume();
        // Decides whether to start recording on return. Returning from accessibility settings
        // (pending flag) always qualifies; otherwise the disclosure must be accepted and recording
        // must not have been turned off by the owner. Example: disclosure accepted, not turned
        // off, service not enabled, all permissions granted: recording starts.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        boolean accessibilitySetupReturned =
                preferences.getBoolean(PREF_ACCESSIBILITY_SETUP_PENDING, false);
        boolean shouldStartAfterReturn =
                accessibilitySetupReturned || (preferences.getBoolean(PREF_DISCLOSURE, false)
                        && !preferences.getBoolean(PREF_TURNED_OFF, false));
        // The start still needs the service to be disabled, no start already in flight and
        // readyToRecord. When any of these fails, the pending flag stays stored and is checked
        // again on the next resume.
        if (shouldStartAfterReturn && !AutoCallRecordingService.isEnabled(this)
                && !autoCallStartPending && readyToRecord()) {
            preferences.edit().remove(PREF_ACCESSIBILITY_SETUP_PENDING).apply();
            startAutomaticCallRecording();
            // startAutomaticCallRecording sets autoCallStartPending only after enable succeeded,
            // so the toast appears only for a real start.
            if (autoCallStartPending) toast(s(R.string.toast_auto_on));
        }
        // Restart monitoring that is enabled but not running, once recording is possible.
        if (AutoCallRecordingService.isEnabled(this)
                && !AutoCallRecordingService.isMonitoring()
                && !autoCallStartPending && readyToRecord()) {
            autoCallStartPending = true;
            try {
                AutoCallRecordingService.enable(this);
            } catch (Exception error) {
                autoCallStartPending = false;
            }
        }
        NotificationManager notifications = getSystemService(NotificationManager.class);
        // The service's alert notification is cancelled every time the screen resumes.
        if (notifications != null) notifications.cancel(AutoCallRecordingService.ALERT_ID);
        // The listener is enabled but disconnected: ask the system to rebind it.
        if (onlineDetectionEnabled() && !OnlineCallRegistry.isListenerConnected()) {
            try {
                NotificationListenerService.requestRebind(new ComponentName(this,
                        OnlineCallNotificationListener.class));
            } catch (RuntimeException ignored) {
            }
        }
        // Stop monitoring for an account that may no longer record.
        if (!Account.canRecord(this) && AutoCallRecordingService.isMonitoring()) {
            AutoCallRecordingService.disable(this);
        }
        if (Account.signedIn(this)) {
            // Recover unfinished purchases.
            if (playBilling != null) playBilling.connect(playBilling::recover);
            else DirectPayments.checkPending(this);
            // The server role is fetched only when Account says a check is due; afterRoleRefresh
            // then re-runs the role-dependent work.
            if (Account.roleCheckDue(this)) {
                Account.refreshRole(this, this::afterRoleRefresh);
            }
            // Each resume of a signed-in session keeps the periodic sync scheduled and also asks
            // for an immediate sync.
            CloudSync.schedulePeriodic(this);
            CloudSync.requestSync(this);
        } else if (Account.isConfigured(this) && Account.signInPromptDue(this)) {
            // Prompt for sign-in shortly after resuming when it is due.
            handler.postDelayed(() -> {
                // The 900 ms delay can outlast the screen or a sign-in done elsewhere, so both are
                // checked again before the prompt opens.
                if (!isFinishing() && !Account.signedIn(this)) accountUi.showSignIn();
            }, 900);
        }
        // Runs after everything above may have changed state. An asynchronous role refresh started
        // here re-renders again through afterRoleRefresh.
        refreshAll();
        updateStatus();
    }

    /** The signed-in account just changed: stop recording it may no longer do
     *  and reload everything for the new scope. */
    void onAccountChanged() {
        // Runs on every account change. Monitoring is stopped first when the new account cannot
        // record, so the service does not keep running under an account that may not record.
        if (!Account.canRecord(this) && AutoCallRecordingService.isMonitoring())
            AutoCallRecordingService.disable(this);
        // After sign-out the list resets to "all" rather than staying on a filter chosen under the
        // previous account.
        if (!Account.signedIn(this)) filter = "all";
        refreshAll();
        updateStatus();
        // A signed-in account gets its server role fetched right away instead of waiting for the
        // next due check.
        if (Account.signedIn(this)) Account.refreshRole(this, this::afterRoleRefresh);
    }

    /** A payment completed: reconcile the role with the server and sync. */
    void onPaymentCompleted(boolean skipDaysSheet) {
        // The role is fetched from the server rather than assumed from the purchase, and a sync is
        // requested so server-side changes arrive.
        Account.refreshRole(this, this::afterRoleRefresh);
        CloudSync.requestSync(this);
        // The 300 ms delay lets this activity handle the payment return before the call-days sheet
        // is refreshed or opened.
        if (!skipDaysSheet) handler.postDelayed(() -> callDaysUi.refreshOrShow(), 300);
    }

    /** Re-runs the per-role side effects after the server role is refreshed. */
    void afterRoleRefresh(String error) {
        // error may be non-null for other failures; only the device-block case reaches the user.
        if (error != null && Account.deviceBlocked(this)) {
            // Only a device block is reported.
            toast(error);
        }
        String uid = Account.uid(this);
        // Rows stored without an account are handed to this uid only for privileged accounts;
        // other roles leave them unassigned.
        if (uid != null && Account.isPrivileged(this)) database.claimLegacy(uid);
        if (uid != null) {
            CloudSync.schedulePeriodic(this);
            CloudSync.requestSync(this);
        }
        // Rescheduled on every role refresh, whatever the outcome, so the backup schedule follows
        // the current role.
        AutoBackup.schedule(this);
        if (!Account.canRecord(this) && AutoCallRecordingService.isMonitoring()) {
            AutoCallRecordingService.disable(this);
        }
        refreshAll();
        updateStatus();
    }

    /** Tells the database which account and time range are visible. */
    private void applyScope() {
        // Called at the start of refreshHeader and refreshList, so stats and queries always use
        // the current uid and visible time range; a null uid is passed through as it is.
        database.setScope(Account.uid(this), CloudSync.visibleFrom(this));
    }

    @Override protected void onPause() {
        // The clock loop is only needed while visible; onResume's updateStatus posts it again if a
        // recording is active.
        handler.removeCallbacks(statusTicker);
        super.onPause();
    }

    @Override protected void onStop() {
        // Non-privileged accounts: leaving the app pauses playback.
        if (!Account.isPrivileged(this) && audioPlayer != null && !playbackPreparing) {
            try {
                if (audioPlayer.isPlaying()) audioPlayer.pause();
            } catch (IllegalStateException ignored) {
            }
            syncPlayerUi();
        }
        super.onStop();
    }

    @Override protected void onDestroy() {
        // Playback and listeners are released first. The handler is cleared before database.close,
        // so no queued refresh can run against a closed database.
        if (playBilling != null) playBilling.end();
        AudioManager manager = getSystemService(AudioManager.class);
        // recorderWatch is null when AudioManager was unavailable in buildScreen, and then nothing
        // was registered.
        if (manager != null && recorderWatch != null) {
            manager.unregisterAudioRecordingCallback(recorderWatch);
        }
        handler.removeCallbacksAndMessages(null);
        if (pulse != null) pulse.cancel();
        if (audioPlayer != null) {
            audioPlayer.release();
            audioPlayer = null;
        }
        if (receiverRegistered) {
            unregisterReceiver(recordingReceiver);
            receiverRegistered = false;
        }
        database.close();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back closes search instead of leaving the app.
        if (searchGroup != null && searchGroup.getVisibility() == View.VISIBLE) {
            closeSearch();
        } else {
            super.onBackPressed();
        }
    }

    // ---- chrome ------------------------------------------------------------
    private void buildScreen() {
        // Builds the screen edge to edge. Transparent bars and decor that does not fit system
        // windows mean the insets listener below must pad and position content itself.
        Window window = getWindow();
        window.setStatusBarColor(Color.TRANSPARENT);
        window.setNavigationBarColor(Color.TRANSPARENT);
        // API 29+ would otherwise add a contrast scrim behind the transparent navigation bar.
        if (Build.VERSION.SDK_INT >= 29) window.setNavigationBarContrastEnforced(false);
        if (Build.VERSION.SDK_INT >= 30) {
            window.setDecorFitsSystemWindows(false);
        } else {
            // Before API 30 the same edge-to-edge layout is requested through the legacy system-UI
            // flags.
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }

        FrameLayout root = new FrameLayout(this);
        root.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xFF0C1630, Ui.BG, Ui.BG}));

        // The UI is held in a frame so it can be centred with a capped width on
        // wide screens. Window insets still arrive on this root.
        contentFrame = new FrameLayout(this);
        root.addView(contentFrame, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        LinearLayout page = Ui.column(this);
        contentFrame.addView(page, new FrameLayout.LayoutParams(-1, -1));

        topBar = buildTopBar();
        page.addView(topBar, Ui.lp(-1, -2));

        // Plain list chrome: no dividers, selector or scrollbars. clipToPadding false lets rows
        // scroll under the bottom padding reserved by applyBottomSpace.
        listView = new ListView(this);
        listView.setDivider(null);
        listView.setDividerHeight(0);
        listView.setSelector(new ColorDrawable(Color.TRANSPARENT));
        listView.setCacheColorHint(Color.TRANSPARENT);
        listView.setClipToPadding(false);
        listView.setVerticalScrollBarEnabled(false);
        listView.setItemsCanFocus(true);
        // The header (status card, tiles, chips, empty state) is a non-selectable header view, so
        // it scrolls with the rows instead of staying pinned.
        listView.addHeaderView(buildHeader(), null, false);
        listView.setAdapter(adapter);
        // Height 0 with weight 1 gives the list all space below the top bar.
        page.addView(listView, new LinearLayout.LayoutParams(-1, 0, 1));

        // The mini player sits in contentFrame above the page rather than inside the column, so it
        // overlays the list's bottom edge.
        miniPlayer = buildMiniPlayer();
        miniPlayer.setVisibility(View.GONE);
        contentFrame.addView(miniPlayer, new FrameLayout.LayoutParams(
                -1, -2, Gravity.BOTTOM));

        root.setOnApplyWindowInsetsListener((view, insets) -> {
            int left;
            int top;
            int right;
            int bottom;
            // On API 30+ the bottom is the larger of the system bars and the keyboard, so an open
            // keyboard lifts the list padding and the mini player.
            if (Build.VERSION.SDK_INT >= 30) {
                Insets systemBars = insets.getInsets(WindowInsets.Type.systemBars()
                        | WindowInsets.Type.displayCutout());
                Insets keyboard = insets.getInsets(WindowInsets.Type.ime());
                left = systemBars.left;
                top = systemBars.top;
                right = systemBars.right;
                bottom = Math.max(systemBars.bottom, keyboard.bottom);
            } else {
                left = insets.getSystemWindowInsetLeft();
                top = insets.getSystemWindowInsetTop();
                right = insets.getSystemWindowInsetRight();
                bottom = insets.getSystemWindowInsetBottom();
            }
            bottomInset = bottom;
            // Only the top bar takes the status-bar inset; the list handles the bottom through
            // applyBottomSpace.
            topBar.setPadding(dp(12), top + dp(6), dp(8), dp(6));
            int screenWidth = getResources().getDisplayMetrics().widthPixels;
            // Caps the content at 640dp and centres it within the area between side insets.
            // Example: 2400 px wide, no side insets, density 2.625: dp(640) is 1680, so width is
            // 1680 and leftMargin is (2400 − 1680) / 2 = 360. On a 1080 px phone width is 1080 and
            // the margin 0.
            int safeWidth = Math.max(0, screenWidth - left - right);
            FrameLayout.LayoutParams frame =
                    (FrameLayout.LayoutParams) contentFrame.getLayoutParams();
            int width = Math.min(safeWidth, dp(640));
            // Layout params are replaced only when they change, so each insets pass does not
            // trigger another layout.
            if (frame.width != width || frame.leftMargin != left) {
                frame.width = width;
                frame.leftMargin = left + Math.max(0, (safeWidth - width) / 2);
                frame.gravity = Gravity.START;
                contentFrame.setLayoutParams(frame);
            }
            applyBottomSpace();
            // Insets are returned, not consumed, so child views still receive them.
            return insets;
        });
        setContentView(root);
        // The recorder watch starts with the screen, so playback can be paused whenever another
        // app starts capturing audio.
        watchOtherRecorders();
        // Requests the first insets pass; until it runs, paddings and frame width are still unset.
        root.requestApplyInsets();
    }

    /**
     * Called from the insets pass, after the mini player appears (posted, so it is measured) and
     * after its hide animation. A first show can report height 0, which the 170dp floor covers.
     * Example at density 3, inset 126 px: list bottom padding is 126 + 84 + at least 510 px.
     */
    private void applyBottomSpace() {
        // The mini-player overlays the list's bottom edge: reserve its measured
        // height (at least 170dp) while it is visible.
        int miniHeight = miniPlayer != null && miniPlayer.getVisibility() == View.VISIBLE
                ? Math.max(miniPlayer.getHeight(), dp(170)) : 0;
        listView.setPadding(0, 0, 0, bottomInset + dp(28) + miniHeight);
        if (miniPlayer != null) {
            FrameLayout.LayoutParams params =
                    (FrameLayout.LayoutParams) miniPlayer.getLayoutParams();
            params.setMargins(dp(10), 0, dp(10), bottomInset + dp(10));
            miniPlayer.setLayoutParams(params);
        }
    }

    private LinearLayout buildTopBar() {
        // The bar holds two rows that swap visibility: the title group and the search row.
        // openSearch and closeSearch switch between them.
        LinearLayout bar = Ui.row(this);
        bar.setMinimumHeight(dp(64));

        // Normal title: logo + name.
        titleGroup = Ui.row(this);
        FrameLayout logo = new FrameLayout(this);
        logo.setBackground(Ui.gradient(0xFF13213A, 0xFF060B16, dp(14)));
        logo.setForeground(Ui.rect(Color.TRANSPARENT, dp(14),
                Ui.alpha(Ui.ACCENT, 0.22f), dp(1)));
        ImageView mark = new ImageView(this);
        mark.setImageResource(R.drawable.ic_launcher_foreground);
        mark.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // The 56dp mark is larger than its 42dp box. clipToOutline crops it to the box's rounded
        // background.
        logo.addView(mark, new FrameLayout.LayoutParams(dp(56), dp(56), Gravity.CENTER));
        logo.setClipToOutline(true);
        titleGroup.addView(logo, Ui.lp(dp(42), dp(42)));
        LinearLayout titles = Ui.column(this);
        titles.setPadding(dp(12), 0, 0, 0);
        LinearLayout nameRow = Ui.row(this);
        nameRow.addView(Ui.text(this, "BribeRel", 20, Ui.INK, Ui.BOLD));
        // Filled by refreshHeader with the role chip; empty when signed out or when the role has
        // no icon.
        roleChipBox = Ui.row(this);
        nameRow.addView(roleChipBox, Ui.margins(Ui.lp(-2, -2), dp(8), 0, 0, 0));
        titles.addView(nameRow);
        profileSubtitle = Ui.singleLine(Ui.text(this, "", 12.5f, Ui.MUTED, Ui.REGULAR));
        titles.addView(profileSubtitle);
        // Tapping the identity opens the account.
        titles.setOnClickListener(view -> accountUi.open());
        titleGroup.addView(titles, new LinearLayout.LayoutParams(0, -2, 1));

        FrameLayout searchButton = Ui.iconButton(this, R.drawable.ic_search, Ui.INK,
                0, 46, 23, s(R.string.cd_search));
        searchButton.setOnClickListener(view -> openSearch());
        titleGroup.addView(searchButton);
        FrameLayout settingsButton = Ui.iconButton(this, R.drawable.ic_settings, Ui.INK,
                0, 46, 23, s(R.string.settings_title));
        settingsButton.setOnClickListener(view -> showSettingsSheet());
        titleGroup.addView(settingsButton);
        bar.addView(titleGroup, new LinearLayout.LayoutParams(-1, -2));

        // Search row (hidden until requested).
        searchGroup = Ui.row(this);
        searchGroup.setVisibility(View.GONE);
        searchGroup.setPadding(dp(4), dp(2), dp(4), dp(2));
        searchGroup.setBackground(Ui.rect(Ui.SURFACE_2, dp(26), Ui.STROKE, dp(1)));
        FrameLayout back = Ui.iconButton(this, R.drawable.ic_back, Ui.INK,
                0, 44, 22, s(R.string.cd_close_search));
        back.setOnClickListener(view -> closeSearch());
        searchGroup.addView(back);
        searchField = new EditText(this);
        searchField.setSingleLine(true);
        searchField.setHint(s(R.string.search_hint));
        searchField.setTextSize(15.5f);
        searchField.setTextColor(Ui.INK);
        searchField.setHintTextColor(Ui.FAINT);
        searchField.setBackgroundColor(Color.TRANSPARENT);
        searchField.setPadding(dp(4), dp(10), dp(4), dp(10));
        searchField.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        // The query field is updated at once, but the list refresh is debounced through
        // searchDebounce.
        searchField.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence text, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence text, int start, int before, int count) {
                query = text == null ? "" : text.toString();
                handler.removeCallbacks(searchDebounce);
                handler.postDelayed(searchDebounce, 160);
            }
            @Override public void afterTextChanged(Editable text) { }
        });
        searchGroup.addView(searchField, new LinearLayout.LayoutParams(0, -2, 1));
        FrameLayout clear = Ui.iconButton(this, R.drawable.ic_close, Ui.MUTED,
                0, 44, 20, s(R.string.cd_clear_search));
        // First tap empties the field, which also refreshes the list through the watcher; a tap on
        // an already empty field closes search.
        clear.setOnClickListener(view -> {
            if (searchField.length() > 0) searchField.setText("");
            else closeSearch();
        });
        searchGroup.addView(clear);
        bar.addView(searchGroup, new LinearLayout.LayoutParams(-1, -2));
        return bar;
    }

    private void openSearch() {
        // Focus must move to the field before showSoftInput, or the keyboard has no target.
        titleGroup.setVisibility(View.GONE);
        searchGroup.setVisibility(View.VISIBLE);
        searchField.requestFocus();
        InputMethodManager manager = getSystemService(InputMethodManager.class);
        if (manager != null) manager.showSoftInput(searchField, InputMethodManager.SHOW_IMPLICIT);
        // Back closes the search row first instead of leaving the screen.
        if (Build.VERSION.SDK_INT >= 33 && backCallback == null) {
            OnBackInvokedCallback callback = this::closeSearch;
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    android.window.OnBackInvokedDispatcher.PRIORITY_DEFAULT, callback);
            backCallback = callback;
        }
    }

    private void closeSearch() {
        // Clearing the text fires the watcher, so query becomes empty and the full list returns
        // after the debounce.
        searchField.setText("");
        InputMethodManager manager = getSystemService(InputMethodManager.class);
        if (manager != null) manager.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
        searchGroup.setVisibility(View.GONE);
        titleGroup.setVisibility(View.VISIBLE);
        // The callback is removed when search closes, so the next back gesture leaves the screen
        // as usual.
        if (Build.VERSION.SDK_INT >= 33 && backCallback != null) {
            getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback(
                    (OnBackInvokedCallback) backCallback);
            backCallback = null;
        }
    }

    private View buildHeader() {
        // Header parts in display order: status card, setup card, stat tiles, backup banner,
        // expiry banner, filter chips, list title and empty state. refreshHeader, refreshList and
        // updateStatus fill their texts later.
        LinearLayout header = Ui.column(this);
        header.setPadding(dp(14), dp(6), dp(14), 0);

        // ---- Status card: orb, headline and primary toggle.
        statusCard = buildStatusCard();
        header.addView(statusCard, Ui.lp(-1, -2));

        // ---- Setup progress card: only while required setup steps are missing.
        setupCard = Ui.column(this);
        // Starts empty; refreshSetupCard rebuilds its contents and decides whether it shows.
        header.addView(setupCard, Ui.margins(Ui.lp(-1, -2), 0, dp(12), 0, 0));

        // ---- Stats tiles.
        LinearLayout tiles = Ui.row(this);
        tiles.setGravity(Gravity.TOP);
        header.addView(tiles, Ui.margins(Ui.lp(-1, -2), 0, dp(12), 0, 0));
        // Each tile returns its value and subtitle views, which refreshHeader fills from database
        // stats.
        TextView[] callTile = statTile(tiles, R.drawable.ic_call, Ui.ACCENT,
                s(R.string.stat_calls));
        statCalls = callTile[0];
        statCallsSub = callTile[1];
        tiles.addView(Ui.spacer(this, 8, 1));
        TextView[] talkTile = statTile(tiles, R.drawable.ic_timer, 0xFF7AA7FF,
                s(R.string.stat_talk));
        statTalk = talkTile[0];
        statTalkSub = talkTile[1];
        tiles.addView(Ui.spacer(this, 8, 1));
        TextView[] storageTile = statTile(tiles, R.drawable.ic_storage, 0xFF8F7CFF,
                s(R.string.stat_stored));
        statStorage = storageTile[0];
        statStorageSub = storageTile[1];

        // ---- Backup reminder (auto-hidden once protected).
        backupBanner = Ui.row(this);
        backupBanner.setPadding(dp(12), dp(2), dp(2), dp(2));
        backupBanner.setBackground(Ui.ripple(Ui.rect(
                Ui.alpha(Ui.AMBER, 0.07f), dp(14)), dp(14)));
        backupBanner.addView(Ui.icon(this, R.drawable.ic_backup, Ui.AMBER),
                Ui.lp(dp(16), dp(16)));
        backupBannerText = Ui.singleLine(Ui.text(this, "", 12.5f, Ui.INK_2, Ui.REGULAR));
        backupBanner.addView(backupBannerText, Ui.margins(
                new LinearLayout.LayoutParams(0, -2, 1), dp(9), 0, dp(4), 0));
        TextView backupAction = Ui.text(this, s(R.string.backup_strip_action),
                12.5f, Ui.AMBER, Ui.BOLD);
        backupAction.setPadding(dp(10), dp(9), dp(10), dp(9));
        backupAction.setBackground(Ui.ripple(Ui.rect(Color.TRANSPARENT, dp(12)), dp(12)));
        // The action and hide buttons handle their own taps; a tap elsewhere on the banner opens
        // the storage sheet.
        backupAction.setOnClickListener(view -> createBackupDocument());
        backupBanner.addView(backupAction);
        FrameLayout backupHide = Ui.iconButton(this, R.drawable.ic_close, Ui.FAINT, 0, 34, 16,
                s(R.string.backup_strip_hide));
        backupHide.setOnClickListener(view -> snoozeBackupReminder());
        backupBanner.addView(backupHide);
        backupBanner.setOnClickListener(view -> showStorageInfo());
        header.addView(backupBanner, Ui.margins(Ui.lp(-1, -2), 0, dp(10), 0, 0));

        // ---- Near-expiry notice (limited plans only, auto-hidden).
        expiryBanner = Ui.row(this);
        expiryBanner.setPadding(dp(12), dp(2), dp(4), dp(2));
        expiryBanner.setBackground(Ui.ripple(Ui.rect(
                Ui.alpha(Ui.AMBER, 0.07f), dp(14)), dp(14)));
        expiryBanner.addView(Ui.icon(this, R.drawable.ic_timer, Ui.AMBER),
                Ui.lp(dp(16), dp(16)));
        expiryBannerText = Ui.singleLine(Ui.text(this, "", 12.5f, Ui.INK_2, Ui.REGULAR));
        expiryBanner.addView(expiryBannerText, Ui.margins(
                new LinearLayout.LayoutParams(0, -2, 1), dp(9), 0, dp(4), 0));
        TextView expiryAction = Ui.text(this, s(R.string.expiry_strip_action),
                12.5f, Ui.AMBER, Ui.BOLD);
        expiryAction.setPadding(dp(10), dp(9), dp(10), dp(9));
        expiryAction.setBackground(Ui.ripple(Ui.rect(Color.TRANSPARENT, dp(12)), dp(12)));
        expiryAction.setOnClickListener(view -> callDaysUi.show());
        expiryBanner.addView(expiryAction);
        expiryBanner.setOnClickListener(view -> callDaysUi.show());
        // Starts hidden; refreshHeader shows it only when a limited account has calls expiring.
        expiryBanner.setVisibility(View.GONE);
        header.addView(expiryBanner, Ui.margins(Ui.lp(-1, -2), 0, dp(10), 0, 0));

        // ---- Filter chips.
        HorizontalScrollView chipScroll = new HorizontalScrollView(this);
        chipScroll.setHorizontalScrollBarEnabled(false);
        chipScroll.setClipToPadding(false);
        chipRow = Ui.row(this);
        chipScroll.addView(chipRow);
        header.addView(chipScroll, Ui.margins(Ui.lp(-1, -2), 0, dp(18), 0, 0));

        // ---- List title.
        LinearLayout listHeader = Ui.row(this);
        listHeader.setPadding(dp(6), 0, dp(6), 0);
        listTitle = Ui.text(this, s(R.string.list_recordings), 19, Ui.INK, Ui.BOLD);
        listHeader.addView(listTitle, new LinearLayout.LayoutParams(0, -2, 1));
        listCount = Ui.text(this, "", 12.5f, Ui.MUTED, Ui.MEDIUM);
        listHeader.addView(listCount);
        header.addView(listHeader, Ui.margins(Ui.lp(-1, -2), 0, dp(16), 0, 0));

        // ---- Empty state (shown/hidden by refreshList).
        emptyState = Ui.column(this);
        emptyState.setGravity(Gravity.CENTER_HORIZONTAL);
        emptyState.setPadding(dp(24), dp(30), dp(24), dp(30));
        emptyState.setBackground(Ui.rect(Ui.SURFACE, dp(24)));
        FrameLayout emptyIcon = new FrameLayout(this);
        emptyIcon.setBackground(Ui.oval(Ui.alpha(Ui.ACCENT, 0.12f)));
        emptyIcon.addView(Ui.icon(this, R.drawable.ic_waveform, Ui.ACCENT),
                new FrameLayout.LayoutParams(dp(30), dp(30), Gravity.CENTER));
        emptyState.addView(emptyIcon, Ui.lp(dp(68), dp(68)));
        emptyTitle = Ui.text(this, "", 17, Ui.INK, Ui.BOLD);
        emptyTitle.setGravity(Gravity.CENTER);
        emptyState.addView(emptyTitle, Ui.margins(Ui.lp(-2, -2), 0, dp(14), 0, 0));
        emptyText = Ui.text(this, "", 13.5f, Ui.MUTED, Ui.REGULAR);
        emptyText.setGravity(Gravity.CENTER);
        emptyText.setLineSpacing(dp(2), 1);
        emptyState.addView(emptyText, Ui.margins(Ui.lp(-2, -2), 0, dp(6), 0, 0));
        // The empty state lives in the header rather than as a list row, so it appears above the
        // (empty) list area.
        header.addView(emptyState, Ui.margins(Ui.lp(-1, -2), 0, dp(10), 0, dp(4)));
        return header;
    }

    /** Builds one stat tile and returns {valueView, subView}. */
    private TextView[] statTile(LinearLayout parent, int icon, int color, String label) {
        // Width 0 with weight 1 splits the row evenly among the three tiles; the value starts at
        // "0" until the first refreshHeader.
        LinearLayout tile = Ui.column(this);
        tile.setPadding(dp(13), dp(12), dp(10), dp(12));
        tile.setBackground(Ui.rect(Ui.SURFACE, dp(20)));
        LinearLayout top = Ui.row(this);
        FrameLayout badge = new FrameLayout(this);
        badge.setBackground(Ui.oval(Ui.alpha(color, 0.14f)));
        badge.addView(Ui.icon(this, icon, color), new FrameLayout.LayoutParams(dp(15), dp(15), Gravity.CENTER));
        top.addView(badge, Ui.lp(dp(28), dp(28)));
        TextView labelView = Ui.singleLine(Ui.text(this, label, 11.5f, Ui.MUTED, Ui.MEDIUM));
        top.addView(labelView, Ui.margins(new LinearLayout.LayoutParams(0, -2, 1), dp(7), 0, 0, 0));
        tile.addView(top);
        TextView value = Ui.singleLine(Ui.text(this, "0", 20, Ui.INK, Ui.BOLD));
        tile.addView(value, Ui.margins(Ui.lp(-1, -2), 0, dp(9), 0, 0));
        TextView sub = Ui.singleLine(Ui.text(this, "", 11, Ui.FAINT, Ui.REGULAR));
        tile.addView(sub, Ui.margins(Ui.lp(-1, -2), 0, dp(1), 0, 0));
        parent.addView(tile, new LinearLayout.LayoutParams(0, -2, 1));
        return new TextView[]{value, sub};
    }

    // ---- status card -------------------------------------------------------
    private LinearLayout buildStatusCard() {
        // Creates the card's views once. updateStatus re-colours and re-labels them for each
        // state.
        LinearLayout card = Ui.column(this);
        card.setPadding(dp(18), dp(18), dp(18), dp(16));

        LinearLayout top = Ui.row(this);
        FrameLayout orbArea = new FrameLayout(this);
        orbHalo = new View(this);
        orbArea.addView(orbHalo, new FrameLayout.LayoutParams(dp(60), dp(60), Gravity.CENTER));
        orb = new FrameLayout(this);
        orbIcon = Ui.icon(this, R.drawable.ic_shield, Ui.ACCENT_INK);
        orb.addView(orbIcon, new FrameLayout.LayoutParams(dp(24), dp(24), Gravity.CENTER));
        orbArea.addView(orb, new FrameLayout.LayoutParams(dp(48), dp(48), Gravity.CENTER));
        top.addView(orbArea, Ui.lp(dp(64), dp(64)));
        LinearLayout titles = Ui.column(this);
        titles.setPadding(dp(12), 0, 0, 0);
        statusBadge = Ui.text(this, "", 10.5f, Ui.ACCENT, Ui.BOLD);
        statusBadge.setLetterSpacing(0.1f);
        titles.addView(statusBadge);
        statusTitle = Ui.text(this, "", 20, Ui.INK, Ui.BOLD);
        titles.addView(statusTitle, Ui.margins(Ui.lp(-2, -2), 0, dp(2), 0, 0));
        statusSubtitle = Ui.text(this, "", 13.5f, Ui.INK_2, Ui.REGULAR);
        statusSubtitle.setLineSpacing(dp(1), 1);
        titles.addView(statusSubtitle, Ui.margins(Ui.lp(-1, -2), 0, dp(2), 0, 0));
        top.addView(titles, new LinearLayout.LayoutParams(0, -2, 1));
        card.addView(top);

        capabilityRow = Ui.row(this);
        card.addView(capabilityRow, Ui.margins(Ui.lp(-1, -2), 0, dp(14), 0, 0));

        primaryButton = Ui.pill(this, R.drawable.ic_power, "", Ui.ACCENT_INK, Ui.ACCENT, 26);
        primaryButton.setOnClickListener(view -> onPrimaryButton());
        card.addView(primaryButton, Ui.margins(Ui.lp(-1, dp(52)), 0, dp(16), 0, 0));

        statusHint = Ui.text(this, "", 12, Ui.MUTED, Ui.REGULAR);
        statusHint.setLineSpacing(dp(2), 1);
        card.addView(statusHint, Ui.margins(Ui.lp(-1, -2), dp(2), dp(11), dp(2), 0));

        // Halo pulse: progress 0→1 over 1.8 s, repeating. Scale runs 0.85→1.25 and alpha 0.75→0,
        // so at progress 0.5 the halo is 1.05× and 0.375 opaque. updateStatus starts it only for
        // monitoring and recording states.
        pulse = ValueAnimator.ofFloat(0f, 1f);
        pulse.setDuration(1800);
        pulse.setRepeatCount(ValueAnimator.INFINITE);
        pulse.addUpdateListener(animation -> {
            float progress = (float) animation.getAnimatedValue();
            orbHalo.setScaleX(0.85f + 0.4f * progress);
            orbHalo.setScaleY(0.85f + 0.4f * progress);
            orbHalo.setAlpha(0.75f * (1f - progress));
        });
        return card;
    }

    // ---- status card state -------------------------------------------------
    private void onPrimaryButton() {
        // Without recording rights any running monitoring is stopped and the account screen opens
        // instead.
        if (!Account.canRecord(this)) {
            if (AutoCallRecordingService.isMonitoring()) AutoCallRecordingService.disable(this);
            accountUi.open();
            return;
        }
        // Turning off a working setup asks first, with a stronger message while a call is being
        // recorded now. Monitoring with missing setup skips the question, because
        // toggleAutomaticCallRecording then leads to the missing access or permissions.
        if (AutoCallRecordingService.isMonitoring() && readyToRecord()) {
            confirm(s(R.string.confirm_off_title), s(
                            AutoCallRecordingService.isRecording()
                                    ? R.string.confirm_off_msg_recording
                                    : R.string.confirm_off_msg),
                    s(R.string.action_turn_off),
                    s(R.string.confirm_off_keep), true,
                    this::toggleAutomaticCallRecording);
        } else {
            toggleAutomaticCallRecording();
        }
    }

    private void updateStatus() {
        // Picks one state in a fixed priority: starting, signed out, cannot record, monitoring
        // with missing permissions or access, recording, monitoring, enabled but not monitoring
        // (paused), off. The first match wins, so a revoked microphone shows "finish setup" even
        // during a recording.
        if (statusCard == null) return; // buildScreen has not run yet
        boolean monitoring = AutoCallRecordingService.isMonitoring();
        boolean residentArmed = AutoCallRecordingService.isEnabled(this);
        boolean hasAudioPermission = microphonePermissionGranted();
        boolean hasPhonePermission = phonePermissionGranted();
        boolean hasNotificationPermission = notificationsPermissionGranted();
        boolean hasCallAudioAccess = ownerCallAudioAccessEnabled();
        boolean active = monitoring && AutoCallRecordingService.isRecording();

        String title;
        String subtitle;
        String badge;
        String buttonText;
        int accent;
        int orbIconResource;
        int buttonIcon;
        boolean outlineButton = false;
        boolean halo = false;
        boolean enabled = true;

        if (autoCallStartPending) {
            badge = s(R.string.badge_starting);
            title = s(R.string.status_starting);
            subtitle = s(R.string.status_starting_sub);
            buttonText = s(R.string.button_starting);
            orbIconResource = R.drawable.ic_power; buttonIcon = R.drawable.ic_power;
            accent = Ui.MUTED;
            enabled = false;
        } else if (!Account.signedIn(this)) {
            badge = s(R.string.badge_sign_in);
            title = s(R.string.status_sign_in);
            subtitle = s(R.string.status_sign_in_sub);
            buttonText = s(R.string.account_sign_in_title);
            orbIconResource = R.drawable.ic_person; buttonIcon = R.drawable.ic_person;
            accent = Ui.AMBER;
        } else if (!Account.canRecord(this)) {
            badge = s(R.string.badge_verify);
            title = s(R.string.status_verify);
            subtitle = s(R.string.status_verify_sub);
            buttonText = s(R.string.button_open_account);
            orbIconResource = R.drawable.ic_warning; buttonIcon = R.drawable.ic_person;
            accent = Ui.AMBER;
        } else if (monitoring && (!hasAudioPermission || !hasPhonePermission
                || !hasNotificationPermission || !hasCallAudioAccess)) {
            badge = s(R.string.badge_action);
            title = s(R.string.status_finish_setup);
            if (!hasCallAudioAccess) {
                subtitle = s(R.string.status_access_off);
                buttonText = s(R.string.button_enable_access);
            } else {
                subtitle = s(R.string.status_permission_removed);
                buttonText = s(R.string.button_fix_permissions);
            }
            orbIconResource = R.drawable.ic_warning; buttonIcon = R.drawable.ic_settings;
            accent = Ui.AMBER;
        } else if (active) {
            badge = s(R.string.badge_recording);
            String detectedSource = AutoCallRecordingService.activeCaptureSource();
            // An empty source or "SIM" gets the plain SIM title; any other source is named through
            // Ui.sourceLabel.
            title = detectedSource.isEmpty() || "SIM".equalsIgnoreCase(detectedSource)
                    ? s(R.string.status_recording_sim)
                    : s(R.string.status_recording_source,
                    Ui.sourceLabel(this, detectedSource));
            subtitle = recordingSubtitle();
            buttonText = s(R.string.button_turn_off_auto);
            orbIconResource = R.drawable.ic_mic; buttonIcon = R.drawable.ic_power;
            accent = Ui.RECORD;
            outlineButton = true; halo = true;
        } else if (monitoring) {
            badge = s(R.string.badge_protected);
            title = s(R.string.status_on);
            String lastResult = AutoCallRecordingService.lastStatus();
            // The service's last status replaces the default subtitle only while it reports
            // ringing and has text.
            subtitle = AutoCallRecordingService.lastStatusIsRinging() && !lastResult.isEmpty()
                    ? lastResult : s(R.string.status_on_sub);
            buttonText = s(R.string.button_turn_off_auto);
            orbIconResource = R.drawable.ic_shield; buttonIcon = R.drawable.ic_power;
            accent = Ui.ACCENT;
            outlineButton = true; halo = true;
        } else if (residentArmed) {
            badge = s(R.string.badge_paused);
            title = s(R.string.status_paused);
            subtitle = s(R.string.status_paused_sub);
            buttonText = s(R.string.button_resume);
            orbIconResource = R.drawable.ic_restore; buttonIcon = R.drawable.ic_play;
            accent = Ui.AMBER;
        } else {
            badge = s(R.string.badge_off);
            title = s(R.string.status_off);
            subtitle = s(R.string.status_off_sub);
            buttonText = s(R.string.button_enable_auto);
            orbIconResource = R.drawable.ic_power; buttonIcon = R.drawable.ic_power;
            accent = Ui.FAINT;
        }

        // Remembered for updateRecordingClock, which compares it with the service each second.
        recordingUi = active;
        // The off state stays neutral; every other state tints the card with its accent.
        boolean offState = accent == Ui.FAINT;
        int haloColor = offState ? Ui.SURFACE_2 : Ui.alpha(accent, 0.16f);
        // The card fades from a 10% tint of the accent into the plain surface colour.
        statusCard.setBackground(Ui.gradient(
                blend(Ui.SURFACE, accent, 0.10f),
                Ui.SURFACE, dp(28)));
        statusCard.setForeground(null);
        orb.setBackground(Ui.oval(offState ? Ui.SURFACE_3 : accent));
        orbIcon.setImageResource(orbIconResource);
        orbIcon.setImageTintList(ColorStateList.valueOf(
                offState ? Ui.MUTED
                        : (accent == Ui.RECORD ? Color.WHITE : Ui.ACCENT_INK)));
        orbHalo.setBackground(Ui.oval(haloColor));
        statusBadge.setText(badge);
        statusBadge.setTextColor(offState ? Ui.MUTED : accent);
        statusTitle.setText(title);
        statusSubtitle.setText(subtitle);

        // Depends on Ui.pill keeping its label as the view tag and its icon as first child.
        TextView label = (TextView) primaryButton.getTag();
        label.setText(buttonText);
        ImageView icon = (ImageView) primaryButton.getChildAt(0);
        icon.setImageResource(buttonIcon);
        // The neutral accents of the off and starting states give way to the main accent, so the
        // filled button is not drawn grey.
        if (accent == Ui.FAINT || accent == Ui.MUTED) accent = Ui.ACCENT;
        // Running states get the outline button; other states get a filled button in the accent
        // colour.
        if (outlineButton) {
            primaryButton.setBackground(Ui.ripple(Ui.rect(
                    Ui.alpha(Ui.INK, 0.06f), dp(26),
                    Ui.alpha(Ui.INK, 0.16f), dp(1)), dp(26)));
            label.setTextColor(Ui.INK);
            icon.setImageTintList(ColorStateList.valueOf(Ui.INK_2));
        } else {
            primaryButton.setBackground(Ui.ripple(Ui.rect(accent, dp(26)), dp(26)));
            label.setTextColor(accent == Ui.RECORD ? Color.WHITE : Ui.ACCENT_INK);
            icon.setImageTintList(ColorStateList.valueOf(
                    accent == Ui.RECORD ? Color.WHITE : Ui.ACCENT_INK));
        }
        // Only the starting state disables the button, dimmed to 60% so it reads as inactive.
        primaryButton.setEnabled(enabled);
        primaryButton.setAlpha(enabled ? 1f : 0.6f);

        if (halo) {
            orbHalo.setVisibility(View.VISIBLE);
            if (!pulse.isStarted()) pulse.start();
        } else {
            pulse.cancel();
            orbHalo.setVisibility(View.INVISIBLE);
        }

        updateCapabilities(monitoring);
        // Accounts that cannot record always get the sign-in hint; other accounts get the
        // state-based hint.
        statusHint.setText(!Account.canRecord(this)
                ? s(R.string.hint_sign_in)
                : statusHintText(monitoring, residentArmed, hasAudioPermission,
                hasPhonePermission, hasNotificationPermission, hasCallAudioAccess, active));
        // Any pending tick is removed before a new one is posted, and the clock runs only while
        // the card shows an active recording.
        handler.removeCallbacks(statusTicker);
        if (active) handler.postDelayed(statusTicker, 1000);
        refreshSetupCard();
    }

    /** Caller and elapsed time, computed from the capture start timestamp. */
    private String recordingSubtitle() {
        // Elapsed seconds come from the capture start time, so the clock stays correct however
        // often ticks are late. Example: started 65 s ago with caller "Ann" gives "Ann  ·  "
        // followed by the clock for 65 s; no start time gives "00:00".
        long startedAt = AutoCallRecordingService.activeCaptureSince();
        String caller = AutoCallRecordingService.activeCaptureCaller();
        String clock = startedAt > 0
                ? Ui.clock((System.currentTimeMillis() - startedAt) / 1000) : "00:00";
        return (caller.isEmpty() ? "" : caller + "  ·  ") + clock;
    }

    /** Called every second: updates only the clock while the card shows a
     *  recording, and re-renders the card when the recording state changed. */
    private void updateRecordingClock() {
        // A recording that began while the card showed another state gets a full re-render, and no
        // tick is needed for that.
        if (!recordingUi) {
            if (AutoCallRecordingService.isRecording()) updateStatus();
            return;
        }
        if (!AutoCallRecordingService.isRecording()) {
            updateStatus(); // the recording ended: re-render the card
            return;
        }
        statusSubtitle.setText(recordingSubtitle());
    }

    private String statusHintText(boolean monitoring, boolean residentArmed,
            boolean hasAudioPermission, boolean hasPhonePermission,
            boolean hasNotificationPermission, boolean hasCallAudioAccess,
            boolean active) {
        // Missing call audio access takes precedence over every other hint.
        if (hasRecorderService() && !hasCallAudioAccess) {
            // Checked first, so missing call audio access hides every other hint.
            return s(R.string.hint_accessibility);
        }
        if (!hasAudioPermission || !hasPhonePermission || !hasNotificationPermission) {
            return s(R.string.hint_permissions);
        }
        if (active) {
            return s(R.string.hint_recording);
        } else if (monitoring) {
            // While monitoring, the limit hint for restricted accounts takes precedence over the
            // online-detection hint.
            if (CloudSync.limitApplies(this)) {
                return s(R.string.hint_free_limit);
            }
            return onlineDetectionEnabled()
                    ? s(R.string.hint_online_on)
                    : s(R.string.hint_online_off);
        } else if (residentArmed) {
            return s(R.string.hint_paused);
        } else {
            return s(R.string.hint_keep_notification);
        }
    }

    private void updateCapabilities(boolean monitoring) {
        // Chips are rebuilt on every updateStatus. State 2 means ready, 1 means setup is missing.
        capabilityRow.removeAllViews();
        boolean hasPhoneAudio = microphonePermissionGranted() && phonePermissionGranted();
        boolean hasOnlineAudio = hasRecorderService() && ownerCallAudioAccessEnabled();
        // Online chips show ready only when call audio access and the notification listener
        // that detects online calls are both on.
        boolean onlineDetectionReady = onlineDetectionEnabled() && hasOnlineAudio;
        // SIM capture is ready once microphone and phone-state permissions are granted. The two
        // online chips share one readiness value.
        addCapability(s(R.string.cap_sim), hasPhoneAudio ? 2 : 1, monitoring);
        capabilityRow.addView(Ui.spacer(this, 6, 1));
        addCapability("Viber", onlineDetectionReady ? 2 : 1, monitoring);
        capabilityRow.addView(Ui.spacer(this, 6, 1));
        addCapability(s(R.string.cap_more),
                onlineDetectionReady ? 2 : 1, monitoring);
    }

    private void addCapability(String source, int state, boolean monitoring) {
        LinearLayout chip = Ui.row(this);
        chip.setPadding(dp(10), dp(6), dp(11), dp(6));
        // Ready chips use the accent and others amber; while not monitoring both the background
        // and the dot are drawn at lower alpha.
        int tone = state == 2 ? Ui.ACCENT : Ui.AMBER;
        chip.setBackground(Ui.rect(Ui.alpha(tone, monitoring ? 0.12f : 0.06f), dp(14)));
        View dot = new View(this);
        dot.setBackground(Ui.oval(monitoring ? tone : Ui.alpha(tone, 0.5f)));
        chip.addView(dot, Ui.lp(dp(7), dp(7)));
        chip.addView(Ui.singleLine(Ui.text(this, source, 12, monitoring ? Ui.INK_2 : Ui.MUTED, Ui.MEDIUM)),
                Ui.margins(Ui.lp(-2, -2), dp(6), 0, 0, 0));
        capabilityRow.addView(chip, Ui.lp(-2, -2));
    }

    /**
     * Linear mix per channel, alpha dropped. Example: a = (20, 30, 40), b = (0, 200, 100), amount
     * 0.10 gives (18, 47, 46).
     */
    private static int blend(int a, int b, float amount) {
        float inverse = 1f - amount;
        return Color.rgb(Math.round(Color.red(a) * inverse + Color.red(b) * amount),
                Math.round(Color.green(a) * inverse + Color.green(b) * amount),
                Math.round(Color.blue(a) * inverse + Color.blue(b) * amount));
    }

    // ---- setup checklist card ----------------------------------------------
    private static final class SetupItem { int icon; String title; String subtitle;
            /**
             * required items keep the setup card on the main screen until they are done; optional
             * ones show only in the checklist. run is what the row's action button starts.
             */
            boolean done; boolean required; Runnable run; String action; }

    private SetupItem item(int icon, String title, String subtitle,
            boolean done, boolean required, String action, Runnable run) {
        // Plain factory so setupItems can list each item in one expression.
        SetupItem item = new SetupItem();
        item.icon = icon; item.title = title; item.subtitle = subtitle; item.done = done;
        item.required = required; item.action = action; item.run = run;
        return item;
    }

    private List<SetupItem> setupItems() {
        // Shared by the setup card, the checklist sheet and the settings progress row, so all
        // three count the same items in the same order. Permissions, call audio access (when the
        // recorder service exists) and online detection are required; battery, phone copies and
        // contacts are optional.
        ArrayList<SetupItem> items = new ArrayList<>();
        items.add(item(R.drawable.ic_mic, s(R.string.setup_permissions),
                s(R.string.setup_permissions_sub),
                microphonePermissionGranted() && phonePermissionGranted()
                        && notificationsPermissionGranted(), true,
                s(R.string.action_allow), this::requestSetupPermissions));
        if (hasRecorderService()) {
            items.add(item(R.drawable.ic_accessibility, s(R.string.setup_access),
                    s(R.string.setup_access_sub), ownerCallAudioAccessEnabled(), true,
                    s(R.string.action_open),
                    () -> showOwnerCallAudioAccessSetup(false)));
        }
        items.add(item(R.drawable.ic_bubble, s(R.string.setup_online),
                s(R.string.setup_online_sub), onlineDetectionEnabled(), true,
                s(R.string.action_turn_on), this::showOnlineDetectionSetup));
        items.add(item(R.drawable.ic_battery, s(R.string.setup_battery),
                s(R.string.setup_battery_sub), ignoringBatteryOptimizations(), false,
                s(R.string.action_allow), this::requestBatteryExemption));
        if (Account.isPrivileged(this)) {
            // Phone copies appear only for privileged accounts, and count as done only when
            // mirroring is on and no legacy storage permission is still needed.
            items.add(item(R.drawable.ic_folder, s(R.string.setup_copies),
                    s(R.string.setup_copies_sub, PhoneStorageArchive.baseFolderLabel()),
                    PhoneStorageArchive.isMirrorEnabled(this)
                            && !PhoneStorageArchive.needsLegacyPermission(this), false,
                    s(R.string.action_turn_on), this::enablePhoneCopies));
        }
        items.add(item(R.drawable.ic_person, s(R.string.setup_contacts),
                s(R.string.setup_contacts_sub),
                checkSelfPermission(Manifest.permission.READ_CONTACTS)
                        == PackageManager.PERMISSION_GRANTED, false,
                s(R.string.action_allow), this::requestContacts));
        return items;
    }

    private void refreshSetupCard() {
        if (setupCard == null) return;
        List<SetupItem> items = setupItems();
        // done counts every finished item; outstanding turns true only for a required item not
        // done. Example: six items, three done, online detection missing: the card shows "3 of 6".
        int total = items.size();
        int done = 0;
        boolean outstanding = false;
        for (SetupItem item : items) {
            if (item.done) done++;
            else if (item.required) outstanding = true;
        }
        setupCard.removeAllViews();
        // Optional-only work does not show on the front screen; it stays
        // available under Settings → Setup checklist.
        if (!outstanding) {
            setupCard.setVisibility(View.GONE);
            return;
        }
        setupCard.setVisibility(View.VISIBLE);
        setupCard.setPadding(dp(16), dp(16), dp(12), dp(10));
        setupCard.setBackground(Ui.rect(Ui.SURFACE, dp(24),
                Ui.alpha(Ui.AMBER, 0.22f), dp(1)));

        LinearLayout top = Ui.row(this);
        top.addView(Ui.text(this, s(R.string.setup_card_title), 15.5f, Ui.INK, Ui.BOLD),
                new LinearLayout.LayoutParams(0, -2, 1));
        top.addView(Ui.text(this, s(R.string.n_of_m, done, total), 12.5f, Ui.AMBER, Ui.BOLD),
                Ui.margins(Ui.lp(-2, -2), 0, 0, dp(6), 0));
        setupCard.addView(top);

        LinearLayout bar = Ui.row(this);
        bar.setBackground(Ui.rect(Ui.SURFACE_3, dp(3)));
        View filled = new View(this);
        filled.setBackground(Ui.rect(Ui.AMBER, dp(3)));
        // Progress bar as two weighted segments: done against the rest. A zero count becomes a
        // negligible weight, so with nothing done the filled part is effectively empty; with three
        // of six done each segment takes half.
        bar.addView(filled, new LinearLayout.LayoutParams(0, dp(5), Math.max(0.0001f, done)));
        bar.addView(new View(this), new LinearLayout.LayoutParams(0, dp(5), Math.max(0.0001f, total - done)));
        setupCard.addView(bar, Ui.margins(Ui.lp(-1, dp(5)), 0, dp(10), dp(6), dp(6)));

        // The card lists every unfinished item, required or optional; finished items count towards
        // the total but get no row.
        for (SetupItem item : items) {
            if (!item.done || !item.required) {
                if (!item.done) setupCard.addView(setupRow(item));
            }
        }
    }

    private View setupRow(SetupItem item) {
        // Used by both the setup card and the checklist. Done rows show a check and a "done"
        // label, open rows show an action pill that runs the item.
        LinearLayout row = Ui.row(this);
        row.setPadding(0, dp(9), 0, dp(9));
        FrameLayout icon = new FrameLayout(this);
        // Tone: accent for done, amber for required, muted for optional.
        int tone = item.done ? Ui.ACCENT : (item.required ? Ui.AMBER : Ui.MUTED);
        icon.setBackground(Ui.oval(Ui.alpha(tone, 0.13f)));
        icon.addView(Ui.icon(this, item.done ? R.drawable.ic_check_circle : item.icon, tone),
                new FrameLayout.LayoutParams(dp(19), dp(19), Gravity.CENTER));
        row.addView(icon, Ui.lp(dp(38), dp(38)));
        LinearLayout labels = Ui.column(this);
        labels.setPadding(dp(12), 0, dp(8), 0);
        labels.addView(Ui.text(this, item.title, 14.5f, Ui.INK, Ui.MEDIUM));
        TextView detail = Ui.text(this, item.subtitle, 12, Ui.MUTED, Ui.REGULAR);
        detail.setLineSpacing(dp(1), 1);
        labels.addView(detail, Ui.margins(Ui.lp(-1, -2), 0, dp(2), 0, 0));
        row.addView(labels, new LinearLayout.LayoutParams(0, -2, 1));
        if (item.done) {
            row.addView(Ui.text(this, s(R.string.done), 12.5f, Ui.ACCENT, Ui.BOLD),
                    Ui.margins(Ui.lp(-2, -2), 0, 0, dp(8), 0));
        } else {
            LinearLayout action = Ui.pill(this, 0, item.action,
                    item.required ? Ui.ACCENT_INK : Ui.INK,
                    item.required ? Ui.ACCENT : Ui.SURFACE_3, 18);
            action.setPadding(dp(14), 0, dp(14), 0);
            ((TextView) action.getTag()).setTextSize(13);
            action.setOnClickListener(view -> item.run.run());
            row.addView(action, Ui.lp(-2, dp(36)));
        }
        return row;
    }

    /** Settings → "Setup checklist": the full state of the same items. */
    private void showSetupChecklist() {
        // Unlike the setup card, this sheet lists every item, finished ones included.
        LinearLayout content = Ui.column(this);
        List<SetupItem> items = setupItems();
        for (SetupItem item : items) {
            content.addView(setupRow(item));
        }
        TextView tip = Ui.text(this, s(R.string.setup_restricted_tip),
                12, Ui.MUTED, Ui.REGULAR);
        tip.setLineSpacing(dp(2), 1);
        content.addView(tip, Ui.margins(Ui.lp(-1, -2), 0, dp(10), 0, 0));

        // The sheet is created before the app-info button is added; the body can still gain
        // children until the dialog is shown.
        Dialog dialog = sheet(s(R.string.setup_checklist), content);
        LinearLayout info = Ui.pill(this, R.drawable.ic_info, s(R.string.open_app_info),
                Ui.INK, Ui.SURFACE_3, 22);
        info.setOnClickListener(view -> {
            dialog.dismiss();
            openAppSettings();
        });
        content.addView(info, Ui.margins(Ui.lp(-1, dp(46)), 0, dp(14), 0, 0));
        dialog.show();
    }

    private void requestSetupPermissions() {
        // Requests only the permissions still missing. POST_NOTIFICATIONS needs a runtime grant
        // only from API 33, so it is skipped earlier.
        ArrayList<String> missing = new ArrayList<>();
        if (!microphonePermissionGranted()) missing.add(Manifest.permission.RECORD_AUDIO);
        if (!phonePermissionGranted()) missing.add(Manifest.permission.READ_PHONE_STATE);
        if (Build.VERSION.SDK_INT >= 33 && !notificationsPermissionGranted()) {
            missing.add(Manifest.permission.POST_NOTIFICATIONS);
        }
        if (missing.isEmpty()) {
            // Nothing is missing, so the screen is refreshed to show the finished state instead of
            // opening an empty request.
            refreshAll();
        } else {
            requestPermissions(missing.toArray(new String[0]), REQUEST_SETUP_PERMISSIONS);
        }
    }

    private void requestContacts() {
        requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, REQUEST_CONTACTS);
    }

    private boolean ignoringBatteryOptimizations() {
        PowerManager power = getSystemService(PowerManager.class);
        // A missing PowerManager counts as not exempt.
        return power != null && power.isIgnoringBatteryOptimizations(getPackageName());
    }

    /** Android's direct exemption prompt; falls back to the battery optimization
     *  list, then to the app-info screen. */
    private void requestBatteryExemption() {
        try {
            // Each fallback runs only when the previous screen cannot be opened.
            startActivity(new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                    Uri.parse("package:" + getPackageName())));
        } catch (Exception error) {
            try {
                startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
            } catch (Exception ignored) {
                openAppSettings();
            }
        }
    }

    // ---- contents ----------------------------------------------------------
    void refreshAll() {
        // Capture protection is set before any caller names are drawn, then the header and list
        // are rebuilt.
        applyCaptureProtection();
        refreshHeader();
        refreshList();
    }

    /** Screenshots and the overview would show caller names - keep them out of
     *  OS surfaces for non-privileged accounts. */
    private void applyCaptureProtection() {
        // FLAG_SECURE is added or cleared on every refresh, so a role change takes effect at once;
        // sheets add it to their own windows in sheet.
        if (Account.isPrivileged(this)) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    void refreshHeader() {
        // Returns before buildScreen has created the tiles.
        if (statCalls == null) return;
        applyScope();
        profileSubtitle.setText(s(R.string.header_subtitle, Account.displayLabel(this)));
        // Role badge next to the app name.
        roleChipBox.removeAllViews();
        // Signed out means no role; a chip is added only when Ui.roleIcon has an icon for the
        // role.
        String role = Account.signedIn(this) ? Account.role(this) : "";
        if (Ui.roleIcon(role) != 0) roleChipBox.addView(Ui.roleChip(this, role, roleName(role)));
        CallDatabase.Stats stats = database.stats();
        statCalls.setText(String.valueOf(stats.count));
        statCallsSub.setText(stats.count == 0
                ? s(R.string.stat_none)
                : s(R.string.stat_calls_week, stats.thisWeek));
        statTalk.setText(Ui.talkTime(this, stats.totalSeconds));
        // Average call length is total seconds over the count, guarded against division by zero.
        // Example: 3 calls, 600 s in total: 200 s average.
        statTalkSub.setText(stats.count == 0
                ? "—"
                : s(R.string.stat_avg, Ui.clock(stats.totalSeconds / Math.max(1, stats.count))));
        statStorage.setText(Ui.size(this, database.audioBytes()));
        String storageText = "—";
        if (stats.count != 0) {
            if (CloudSync.limitApplies(this)) {
                // Limited accounts: report the upload state instead of phone copies.
                storageText = stats.pendingUpload > 0
                        ? s(R.string.stat_uploading, stats.pendingUpload)
                        : s(R.string.stat_on_server);
            } else {
                // min() keeps the copy count within the calls that have audio. Example: 12 saved
                // and 10 with audio reads as 10 of 10.
                storageText = PhoneStorageArchive.isMirrorEnabled(this)
                        ? s(R.string.stat_phone_copies,
                        Math.min(stats.savedToPhone, stats.withAudio), stats.withAudio)
                        : s(R.string.stat_copies_off);
            }
        }
        statStorageSub.setText(storageText);

        // Backup reminder: shown to privileged accounts when calls exist and the
        // last full backup is missing or older than 30 days, unless snoozed.
        long lastBackup = PhoneStorageArchive.lastFullBackup(this);
        long now = System.currentTimeMillis();
        // 30 days is 2,592,000,000 ms; a lastBackup of 0 means never backed up.
        boolean backupNeeded = stats.count > 0 && (lastBackup == 0
                || now - lastBackup > 30L * 24 * 60 * 60 * 1000);
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (now < preferences.getLong(PREF_BACKUP_SNOOZE_UNTIL, 0)) backupNeeded = false;
        backupBanner.setVisibility(backupNeeded && Account.isPrivileged(this)
                ? View.VISIBLE : View.GONE);

        // Limited accounts: surface calls that expire soon.
        String uid = Account.uid(this);
        // Only limited accounts with a uid look for expiring calls; everyone else gets 0, which
        // hides the banner.
        int expiring = uid != null && CloudSync.limitApplies(this)
                ? CloudSync.expiringSoon(this, database, uid) : 0;
        expiryBanner.setVisibility(expiring > 0 ? View.VISIBLE : View.GONE);
        if (expiring > 0) {
            String when = Ui.weekdayName(this, CloudSync.nextRemoval(this));
            expiryBannerText.setText(getResources().getQuantityString(
                    R.plurals.expiring_title, expiring, expiring, when));
        }

        // The banner text is set even while hidden, so it is current when the banner appears.
        backupBannerText.setText(lastBackup == 0
                ? s(R.string.backup_strip_never)
                : s(R.string.backup_strip_stale, Ui.relativeAge(this, lastBackup)));
        refreshChips(stats);
        refreshSetupCard();
    }

    String roleName(String role) {
        // An empty or unknown role reads as the free role.
        if ("superadmin".equals(role)) return s(R.string.role_superadmin);
        if ("admin".equals(role)) return s(R.string.role_admin);
        if ("vip".equals(role)) return s(R.string.role_vip);
        return s(R.string.role_free);
    }

    private void snoozeBackupReminder() {
        // Fourteen days is 1,209,600,000 ms; refreshHeader then hides the banner at once.
        getPreferences(MODE_PRIVATE).edit()
                .putLong(PREF_BACKUP_SNOOZE_UNTIL, System.currentTimeMillis() + 14L * 24 * 60 * 60 * 1000).apply();
        refreshHeader();
    }

    private void refreshChips(CallDatabase.Stats stats) {
        // Fixed chips come first, then one chip per entry in APP_CHIPS, then a chip for each
        // online source no app key matches. Chips with count 0 still show, only without a count
        // badge.
        chipRow.removeAllViews();
        addChip(s(R.string.chip_all), "all", stats.count, 0);
        addChip(s(R.string.chip_starred), "starred", stats.starred, R.drawable.ic_star);
        addChip("SIM", "sim", stats.sim, R.drawable.ic_sim);
        addChip(s(R.string.chip_incoming), "incoming", stats.incoming, R.drawable.ic_call_in);
        addChip(s(R.string.chip_outgoing), "outgoing", stats.outgoing, R.drawable.ic_call_out);
        // Grouped app chips: every source whose id contains the app key counts
        // towards that chip.
        for (String[] chip : APP_CHIPS) {
            int appCount = 0;
            for (Map.Entry<String, Integer> entry : stats.onlineSources.entrySet()) {
                // Source ids are lower-cased before matching; the app keys are lower-case.
                // Example: sources "abc_voice" = 3 and "abc_video" = 2 under an app key "abc" give
                // that chip 5.
                if (entry.getKey().toLowerCase(Locale.ROOT).contains(chip[0])) {
                    appCount += entry.getValue();
                }
            }
            addChip(chip[1], "app:" + chip[0], appCount, R.drawable.ic_bubble);
        }
        // Online sources that belong to no app chip get a chip of their own.
        for (Map.Entry<String, Integer> source : stats.onlineSources.entrySet()) {
            // Sources that any app key matches are left to the app chips, so they get no separate
            // chip.
            if (appChipFor(source.getKey()) == null) {
                addChip(Ui.sourceLabel(this, source.getKey()), "source:" + source.getKey(),
                        source.getValue(), R.drawable.ic_bubble);
            }
        }
    }

    /** App filter chips: the key matched as a substring of source ids, and the
     *  display label. */
    private static final String[][] APP_CHIPS = {
            {"viber", "Viber"},
            {"whatsapp", "WhatsApp"},
            {"telegram", "Telegram"},
            {"messenger", "Messenger"},
    };

    /** Which APP_CHIPS entry a raw source id belongs to, or null when it stands
     *  alone. */
    private static String[] appChipFor(String source) {
        // A null source becomes an empty id, which no app key matches.
        String id = source == null ? "" : source.toLowerCase(Locale.ROOT);
        for (String[] chip : APP_CHIPS) {
            if (id.contains(chip[0])) return chip;
        }
        return null;
    }

    private void addChip(String label, String key, int count, int icon) {
        // Active when this chip's key matches the current filter, ignoring case.
        boolean active = key.equalsIgnoreCase(filter);
        LinearLayout chip = Ui.row(this);
        chip.setPadding(dp(icon == 0 ? 15 : 12), 0, dp(14), 0);
        // Source and app chips use the source's own accent.
        int accent = key.startsWith("source:") ? Ui.sourceColor(key.substring("source:".length()))
                : key.startsWith("app:") ? Ui.sourceColor(key.substring("app:".length()))
                : icon == R.drawable.ic_star ? Ui.AMBER
                : Ui.ACCENT;
        chip.setBackground(Ui.ripple(active ? Ui.rect(Ui.INK, dp(19))
                : Ui.rect(Ui.SURFACE, dp(19), Ui.STROKE, dp(1)), dp(19)));
        if (icon != 0) {
            chip.addView(Ui.icon(this, icon, active ? Ui.BG : accent),
                    Ui.margins(Ui.lp(dp(15), dp(15)), 0, 0, dp(6), 0));
        }
        chip.addView(Ui.text(this, label, 13.5f, active ? Ui.BG : Ui.INK_2, Ui.MEDIUM));
        if (count > 0) {
            TextView badge = Ui.text(this, String.valueOf(count), 12f,
                    active ? Ui.alpha(Ui.BG, 0.6f) : Ui.FAINT, Ui.MEDIUM);
            chip.addView(badge, Ui.margins(Ui.lp(-2, -2), dp(6), 0, 0, 0));
        }
        chip.setOnClickListener(view -> {
            // The header is rebuilt as well, so the active chip is redrawn; any expanded row
            // collapses, since the list contents change.
            filter = key;
            adapter.collapse();
            refreshHeader();
            refreshList();
        });
        LinearLayout.LayoutParams layout = Ui.lp(-2, dp(38));
        layout.rightMargin = dp(8);
        chipRow.addView(chip, layout);
    }

    private void refreshList() {
        // Returns before buildScreen has created the list.
        if (listView == null) return;
        applyScope();
        List<CallRecord> records = database.query(query, filter);
        adapter.setRecords(records);
        // Filtered means a non-blank query or any filter other than "all"; it picks which
        // empty-state text applies.
        boolean isFiltered = !(query.trim().isEmpty() && "all".equals(filter));
        listTitle.setText(query.trim().isEmpty() ? filterTitle() : s(R.string.list_results));
        listCount.setText(records.isEmpty() ? "" : getResources().getQuantityString(R.plurals.calls_count, records.size(), records.size()));
        emptyState.setVisibility(records.isEmpty() ? View.VISIBLE : View.GONE);
        if (records.isEmpty()) {
            if (isFiltered) {
                emptyTitle.setText(s(R.string.empty_nothing));
                emptyText.setText(query.trim().isEmpty()
                        ? s(R.string.empty_no_view)
                        : s(R.string.empty_no_match, query.trim()));
            } else {
                // Signed out, the list is empty because of the missing session,
                // not because nothing was recorded.
                if (!Account.signedIn(this)) {
                    emptyTitle.setText(s(R.string.empty_signed_out_title));
                    emptyText.setText(s(R.string.empty_signed_out_text));
                } else {
                    emptyTitle.setText(s(R.string.empty_vault_title));
                    emptyText.setText(s(R.string.empty_vault_text));
                }
            }
        }
        // setRecords replaces the rows, so the playing row's state is applied again.
        if (playbackRecordId > 0) adapter.setPlayback(playbackRecordId, isPlaying());
    }

    private String filterTitle() {
        if ("starred".equals(filter)) return s(R.string.chip_starred);
        if ("sim".equals(filter)) return s(R.string.list_sim_calls);
        if ("incoming".equals(filter)) return s(R.string.chip_incoming);
        if ("outgoing".equals(filter)) return s(R.string.chip_outgoing);
        // A "source:" filter is titled by its label alone for generic online sources, and by the
        // source id otherwise.
        if (filter.startsWith("source:")) {
            String source = filter.substring("source:".length());
            // A generic online source is titled by its label alone.
            if (Ui.isGenericOnlineSource(source)) return Ui.sourceLabel(this, source);
            return s(R.string.list_source_calls, source);
        }
        // A grouped app chip ("app:viber") reads as the app's own name.
        if (filter.startsWith("app:")) {
            // An "app:" key missing from APP_CHIPS falls through to the generic title.
            String[] chip = appChipFor(filter.substring("app:".length()));
            if (chip != null) return s(R.string.list_source_calls, chip[1]);
        }
        return s(R.string.list_recordings);
    }

    // ---- row interactions --------------------------------------------------
    @Override public void onPlay(CallRecord record) {
        // Tapping play on a row runs the same path as the mini player's toggle.
        togglePlayback(record);
    }

    @Override public boolean canExport(CallRecord record) {
        // Export and share rights are decided per record by Account.
        return Account.mayExport(this, record);
    }

    @Override public String retentionLabel(CallRecord record) {
        // Only locked recordings under the limit show a countdown.
        if (record.unlocked || !CloudSync.limitApplies(this)) return "";
        long removeAt = CloudSync.removalTime(record.retainFrom);
        // Days left, rounded up, using Account's trusted clock. Example: 30 h left gives (30 h +
        // 24 h − 1 ms) / 24 h = 2 days; 20 h gives 1, shown as "today"; a past removal time clamps
        // to 0 and also shows "today".
        int days = (int) Math.max(0, (removeAt - Account.trustedNow(this)
                + 24L * 60 * 60 * 1000 - 1) / (24L * 60 * 60 * 1000));
        return days <= 1
                ? s(R.string.retention_today)
                : getResources().getQuantityString(R.plurals.retention_days, days, days);
    }

    /**
     * Nothing here depends on a row's expansion.
     */
    @Override public void onExpandChanged() {
    }

    private void showLockedExport() {
        // Opened when a record may not be exported. The VIP offer, if added, comes before the
        // call-days button, so it sits above it.
        LinearLayout content = Ui.column(this);
        content.addView(bullet(R.drawable.ic_lock, Ui.AMBER,
                s(R.string.locked_title), s(R.string.locked_body)));
        content.addView(bullet(R.drawable.ic_star, Ui.ACCENT,
                s(R.string.locked_vip_title), s(R.string.locked_vip_body)));
        Dialog dialog = sheet(s(R.string.locked_sheet_title), content);
        addGetVip(content, dialog);
        LinearLayout days = Ui.pill(this, R.drawable.ic_restore,
                s(R.string.days_title), Ui.INK, Ui.SURFACE_3, 24);
        days.setOnClickListener(view -> { dialog.dismiss(); callDaysUi.show(); });
        content.addView(days, Ui.margins(Ui.lp(-1, dp(50)), 0, dp(8), 0, 0));
        dialog.show();
    }

    private void showLockedBackups() {
        // The same layout as the export sheet, with texts about backups and server storage.
        LinearLayout content = Ui.column(this);
        content.addView(bullet(R.drawable.ic_folder, 0xFF8F7CFF,
                s(R.string.locked_backup_title), s(R.string.locked_backup_body)));
        content.addView(bullet(R.drawable.ic_storage, Ui.ACCENT,
                s(R.string.locked_backup_server_title), s(R.string.locked_backup_server_body)));
        Dialog dialog = sheet(s(R.string.locked_storage_title), content);
        addGetVip(content, dialog);
        LinearLayout days = Ui.pill(this, R.drawable.ic_restore,
                s(R.string.days_title), Ui.INK, Ui.SURFACE_3, 24);
        days.setOnClickListener(view -> { dialog.dismiss(); callDaysUi.show(); });
        content.addView(days, Ui.margins(Ui.lp(-1, dp(50)), 0, dp(8), 0, 0));
        dialog.show();
    }

    /** Locked sheets offer the VIP plans, to signed-in users with the plain
     *  "user" role only. */
    private void addGetVip(LinearLayout content, Dialog dialog) {
        // Only signed-in users whose role is exactly "user" get the offer; everyone else sees just
        // the sheet's other buttons.
        if (!Account.signedIn(this) || !"user".equals(Account.role(this))) return;
        LinearLayout vip = Ui.pill(this, R.drawable.ic_vip,
                s(R.string.vip_get), Ui.ACCENT_INK, Ui.AMBER, 24);
        vip.setOnClickListener(view -> { dialog.dismiss(); purchaseUi.showVipPlans(); });
        content.addView(vip, Ui.margins(Ui.lp(-1, dp(50)), 0, dp(16), 0, 0));
    }

    /** Shares the recording through RecordingProvider. */
    @Override public void onShare(CallRecord record) {
        // A locked record opens the explanation sheet instead of the share chooser.
        if (!Account.mayExport(this, record)) {
            showLockedExport();
            return;
        }
        Uri uri = RecordingProvider.uriFor(record);
        Intent send = new Intent(Intent.ACTION_SEND)
                .setType("audio/mpeg")
                .putExtra(Intent.EXTRA_STREAM, uri)
                .putExtra(Intent.EXTRA_SUBJECT,
                        s(R.string.share_subject, record.displayName(this)))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The ClipData carries the same URI, so the read grant flag also covers the app that
        // receives it.
        send.setClipData(ClipData.newRawUri(record.displayName(this), uri));
        try {
            startActivity(Intent.createChooser(send, s(R.string.share_chooser)));
        } catch (Exception error) {
            // The chooser fails to start when no app can take the share.
            toast(s(R.string.share_none));
        }
    }

    @Override public void onSave(CallRecord record) {
        // Same rights check as sharing; the record id is remembered only once it passes.
        if (!Account.mayExport(this, record)) {
            showLockedExport();
            return;
        }
        // The user picks the destination; writeAudio copies the file there.
        pendingExportId = record.id;
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("audio/mpeg");
        // The picker suggests an archive-style file name; the user may change it.
        intent.putExtra(Intent.EXTRA_TITLE, PhoneStorageArchive.exportFileName(record));
        startActivityForResult(intent, REQUEST_EXPORT_AUDIO);
    }

    @Override public void onStar(CallRecord record) {
        // The in-memory record is flipped too, so the adapter's object matches the database before
        // the reload.
        record.starred = !record.starred;
        database.setStarred(record.id, record.starred);
        // The phone copy is refreshed in the background, because starring changes the record's
        // metadata.
        refreshPhoneCopyAsync(record.id);
        refreshHeader();
        refreshList();
    }

    @Override public void onEdit(CallRecord record) {
        // Builds the edit sheet with the current name and note. Saving writes both fields,
        // refreshes the phone copy and reloads the screen.
        LinearLayout content = Ui.column(this);
        content.addView(fieldLabel(s(R.string.edit_name)));
        EditText name = input(s(R.string.online_b3_title), record.name, false);
        content.addView(name, Ui.margins(Ui.lp(-1, -2), 0, dp(6), 0, 0));
        content.addView(fieldLabel(s(R.string.edit_note)), Ui.margins(Ui.lp(-1, -2), 0, dp(14), 0, 0));
        EditText note = input(s(R.string.edit_note_hint), record.userNote, true);
        content.addView(note, Ui.margins(Ui.lp(-1, -2), 0, dp(6), 0, 0));
        Dialog dialog = sheet(s(R.string.edit_title), content);
        LinearLayout save = Ui.pill(this, R.drawable.ic_check_circle,
                s(R.string.action_save), Ui.ACCENT_INK, Ui.ACCENT, 24);
        save.setOnClickListener(view -> {
            // Both fields are written as typed, including empty text.
            database.updateDetails(record.id, name.getText().toString(), note.getText().toString());
            refreshPhoneCopyAsync(record.id);
            dialog.dismiss();
            refreshAll();
        });
        content.addView(save, Ui.margins(Ui.lp(-1, dp(50)), 0, dp(18), 0, 0));
        dialog.show();
    }

    @Override public void onDelete(CallRecord record) {
        // Opens the delete sheet. The public phone copy is offered for deletion only when one is
        // recorded, with its checkbox checked by default.
        LinearLayout content = Ui.column(this);
        TextView message = Ui.text(this, s(R.string.delete_message), 14, Ui.INK_2, Ui.REGULAR);
        message.setLineSpacing(dp(2), 1);
        content.addView(message);
        // A checkbox for the public phone copy, only when one exists; checked
        // by default.
        final CheckBox[] copyBox = new CheckBox[1];
        boolean hasPublicCopy = record.publicUri != null && !record.publicUri.isEmpty();
        if (hasPublicCopy) {
            CheckBox checkCopy = new CheckBox(this);
            checkCopy.setText(s(R.string.delete_also_copy,
                    PhoneStorageArchive.baseFolderLabel()));
            checkCopy.setTextColor(Ui.INK_2);
            checkCopy.setTextSize(13.5f);
            checkCopy.setChecked(true);
            checkCopy.setButtonTintList(ColorStateList.valueOf(Ui.DANGER));
            content.addView(checkCopy, Ui.margins(Ui.lp(-1, -2), 0, dp(12), 0, 0));
            copyBox[0] = checkCopy;
        }
        Dialog dialog = sheet(s(R.string.delete_title), content);
        LinearLayout actions = Ui.row(this);
        LinearLayout cancel = Ui.pill(this, 0, s(R.string.delete_keep), Ui.INK, Ui.SURFACE_3, 24);
        cancel.setOnClickListener(view -> dialog.dismiss());
        actions.addView(cancel, new LinearLayout.LayoutParams(0, dp(50), 1));
        actions.addView(Ui.spacer(this, 10, 1));
        LinearLayout delete = Ui.pill(this, R.drawable.ic_delete, s(R.string.action_delete), -1, Ui.DANGER, 24);
        delete.setOnClickListener(view -> {
            // Playback of this record stops before its file is deleted. Then come the audio file,
            // the optional public copy and finally the database row.
            if (playbackRecordId == record.id) stopPlayback(true);
            // The result of File.delete is not checked; the row is removed either way.
            if (!record.audioPath.isEmpty()) new File(record.audioPath).delete();
            if (copyBox[0] != null && copyBox[0].isChecked()) {
                PhoneStorageArchive.deleteCopy(this, record.publicUri);
            }
            database.delete(record.id);
            dialog.dismiss();
            refreshAll();
            toast(s(R.string.delete_done));
        });
        actions.addView(delete, new LinearLayout.LayoutParams(0, dp(50), 1));
        content.addView(actions, Ui.margins(Ui.lp(-1, -2), 0, dp(20), 0, 0));
        dialog.show();
    }

    /** Best-effort archive refresh for metadata edits; failure never changes the database result. */
    private void refreshPhoneCopyAsync(long recordId) {
        // The worker thread opens its own CallDatabase and closes it in finally. It reads the row
        // back after the UI thread's write, so the copy gets the new values.
        new Thread(() -> {
            CallDatabase worker = new CallDatabase(this);
            try {
                CallRecord updated = worker.get(recordId);
                if (updated != null) PhoneStorageArchive.refreshQuietly(this, updated);
            } finally { worker.close(); }
        }, "BribeRelRefreshCopy").start();
    }

    // ---- mini player -------------------------------------------------------
    private LinearLayout buildMiniPlayer() {
        // Creates the mini player's views once; showMiniPlayer fills them per record and
        // syncPlayerUi updates the play state.
        LinearLayout bar = Ui.column(this);
        bar.setPadding(dp(16), dp(14), dp(16), dp(12));
        bar.setBackground(Ui.rect(0xF2172238, dp(26), Ui.alpha(Ui.INK, 0.1f), dp(1)));
        bar.setElevation(dp(16));
        // Clickable so taps on the bar do not fall through to list rows beneath it.
        bar.setClickable(true);

        LinearLayout top = Ui.row(this);
        playerAvatar = Ui.text(this, "", 14, -1, Ui.BOLD);
        playerAvatar.setGravity(Gravity.CENTER);
        top.addView(playerAvatar, Ui.lp(dp(38), dp(38)));
        LinearLayout texts = Ui.column(this);
        texts.setPadding(dp(11), 0, dp(6), 0);
        playerName = Ui.singleLine(Ui.text(this, "", 14.5f, Ui.INK, Ui.MEDIUM));
        texts.addView(playerName);
        playerSub = Ui.singleLine(Ui.text(this, "", 12, Ui.MUTED, Ui.REGULAR));
        texts.addView(playerSub);
        top.addView(texts, new LinearLayout.LayoutParams(0, -2, 1));
        playerSpeed = Ui.text(this, "1×", 12.5f, Ui.INK, Ui.BOLD);
        playerSpeed.setGravity(Gravity.CENTER);
        playerSpeed.setBackground(Ui.ripple(Ui.rect(Ui.SURFACE_3, dp(14)), dp(14)));
        playerSpeed.setPadding(dp(10), dp(5), dp(10), dp(5));
        playerSpeed.setOnClickListener(view -> cycleSpeed());
        top.addView(playerSpeed, Ui.lp(-2, -2));
        FrameLayout close = Ui.iconButton(this, R.drawable.ic_close, Ui.MUTED, 0, 40, 20,
                s(R.string.cd_close_player));
        close.setOnClickListener(view -> stopPlayback(true));
        top.addView(close);
        bar.addView(top);

        playerSeek = new SeekBar(this);
        playerSeek.setProgressTintList(ColorStateList.valueOf(Ui.ACCENT));
        playerSeek.setThumbTintList(ColorStateList.valueOf(Ui.ACCENT));
        playerSeek.setProgressBackgroundTintList(ColorStateList.valueOf(0xFF3A4868));
        playerSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only drags update the elapsed text here; updatePlayerProgress sets it for normal
                // playback.
                if (fromUser) playerElapsed.setText(Ui.clock(progress / 1000L));
            }
            @Override public void onStartTrackingTouch(SeekBar seekBar) { userSeeking = true; }
            // The player seeks once, on release, to the last dragged position, and not on every
            // move.
            @Override public void onStopTrackingTouch(SeekBar seekBar) {
                userSeeking = false;
                if (audioPlayer != null && !playbackPreparing) {
                    try { audioPlayer.seekTo(seekBar.getProgress()); }
                    catch (IllegalStateException ignored) { }
                    updatePlayerProgress();
                }
            }
        });
        // Negative side margins widen the seek bar by 8dp on each side beyond the column padding.
        bar.addView(playerSeek, Ui.margins(Ui.lp(-1, dp(30)), -dp(8), dp(8), -dp(8), 0));

        LinearLayout times = Ui.row(this);
        playerElapsed = Ui.text(this, "0:00", 11.5f, Ui.MUTED, Ui.MEDIUM);
        times.addView(playerElapsed, new LinearLayout.LayoutParams(0, -2, 1));
        playerTotal = Ui.text(this, "0:00", 11.5f, Ui.MUTED, Ui.MEDIUM);
        times.addView(playerTotal);
        bar.addView(times);

        LinearLayout controls = Ui.row(this);
        controls.setGravity(Gravity.CENTER);
        FrameLayout backward = Ui.iconButton(this, R.drawable.ic_rewind, Ui.INK, Ui.SURFACE_3,
                46, 22, s(R.string.cd_back_10));
        // Skips 10 s back or forward; skip clamps to the track.
        backward.setOnClickListener(view -> skip(-10_000));
        controls.addView(backward);
        controls.addView(Ui.spacer(this, 22, 1));
        playerToggle = Ui.iconButton(this, R.drawable.ic_pause, Ui.ACCENT_INK, Ui.ACCENT,
                60, 30, s(R.string.cd_play_pause));
        playerToggle.setOnClickListener(view -> {
            // playbackRecord is null once the player is closed, so the toggle then does nothing.
            if (playbackRecord != null) togglePlayback(playbackRecord);
        });
        // Ui.iconButton keeps its icon view as the tag.
        playerToggleIcon = (ImageView) playerToggle.getTag();
        controls.addView(playerToggle);
        controls.addView(Ui.spacer(this, 22, 1));
        FrameLayout forward = Ui.iconButton(this, R.drawable.ic_forward, Ui.INK, Ui.SURFACE_3,
                46, 22, s(R.string.cd_forward_10));
        forward.setOnClickListener(view -> skip(10_000));
        controls.addView(forward);
        bar.addView(controls, Ui.margins(Ui.lp(-1, -2), 0, dp(4), 0, 0));
        return bar;
    }

    private void togglePlayback(CallRecord record) {
        // Pauses or resumes only when this record is loaded and prepared. A different record, no
        // player, or a player still preparing all go to playAudio, which loads the record again.
        if (playbackRecordId == record.id && audioPlayer != null && !playbackPreparing) {
            try {
                if (audioPlayer.isPlaying()) audioPlayer.pause();
                else {
                    // Another app's microphone capture blocks resuming.
                    if (blockedByRecorder()) return;
                    audioPlayer.start();
                    // The chosen speed is applied again after each start.
                    applySpeed();
                }
            } catch (IllegalStateException error) {
                toast(s(R.string.play_failed));
            }
            syncPlayerUi();
        } else {
            playAudio(record);
        }
    }

    private void playAudio(CallRecord record) {
        // Checked before stopPlayback, so a blocked tap leaves the current playback as it is.
        if (blockedByRecorder()) return;
        // stopPlayback(false) keeps the mini player visible while switching records.
        stopPlayback(false);
        playbackRecord = record;
        playbackRecordId = record.id;
        playbackPreparing = true;
        audioPlayer = new MediaPlayer();
        try {
            audioPlayer.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build());
            // A local reference lets each listener compare its own player with the current one.
            MediaPlayer player = audioPlayer;
            player.setOnPreparedListener(prepared -> {
                // A stale player (another recording was opened meanwhile) must
                // not start.
                if (audioPlayer != prepared) return;
                playbackPreparing = false;
                // Duration can be unknown or 0; max keeps the seek bar's maximum at least 1.
                playerSeek.setMax(Math.max(1, prepared.getDuration()));
                prepared.start();
                applySpeed();
                syncPlayerUi();
            });
            // At the end the player rewinds to 0 and stays loaded, so play starts it again from
            // the beginning.
            player.setOnCompletionListener(completed -> {
                if (audioPlayer != completed) return;
                try { completed.seekTo(0); } catch (IllegalStateException ignored) { }
                syncPlayerUi();
            });
            player.setOnErrorListener((broken, what, extra) -> {
                if (audioPlayer == broken) {
                    stopPlayback(true);
                    toast(s(R.string.play_failed));
                }
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                return true;
            });
            player.setDataSource(record.audioPath);
            // Preparation is asynchronous; playback starts in onPrepared. A missing or unreadable
            // file throws here and lands in the catch below.
            player.prepareAsync();
        } catch (Exception error) {
            stopPlayback(true);
            toast(s(R.string.open_failed));
            return;
        }
        // The mini player appears only after the player was set up without an exception.
        showMiniPlayer(record);
        syncPlayerUi();
    }

    private void showMiniPlayer(CallRecord record) {
        // The subtitle names the online source or "SIM", then the full date. Seek and times reset
        // to zero until the player reports progress.
        String name = record.displayName(this);
        playerAvatar.setText(Ui.initials(name));
        playerAvatar.setBackground(Ui.oval(Ui.avatarColor(name)));
        playerName.setText(name);
        playerSub.setText((record.isOnline() ? Ui.sourceLabel(this, record.source) : "SIM")
                + " · " + Ui.fullDate(this, record.timestamp));
        playerSeek.setProgress(0);
        playerElapsed.setText("0:00");
        playerTotal.setText(Ui.clock(record.durationSeconds));
        // The slide-in plays only when the bar was hidden. applyBottomSpace is posted, so it runs
        // after the bar has been measured.
        if (miniPlayer.getVisibility() != View.VISIBLE) {
            miniPlayer.setVisibility(View.VISIBLE);
            miniPlayer.setTranslationY(dp(220));
            miniPlayer.animate().translationY(0).setDuration(260).start();
            miniPlayer.post(this::applyBottomSpace);
        }
    }

    /** Watches other apps' microphone capture. */
    private AudioManager.AudioRecordingCallback recorderWatch;

    private boolean blockedByRecorder() {
        // Checks the current recordings once; otherAppRecording decides whether any of them blocks
        // playback.
        AudioManager manager = getSystemService(AudioManager.class);
        if (manager != null
                && otherAppRecording(manager.getActiveRecordingConfigurations())) {
            toast(s(R.string.play_blocked_recorder));
            return true;
        }
        return false;
    }

    /** Pauses playback when another app starts capturing the microphone. */
    private void watchOtherRecorders() {
        // Registers once, from buildScreen. The callback runs on the main handler, so it may touch
        // the player and views directly.
        AudioManager manager = getSystemService(AudioManager.class);
        if (manager == null) return;
        recorderWatch = new AudioManager.AudioRecordingCallback() {
            @Override public void onRecordingConfigChanged(
                    List<AudioRecordingConfiguration> configs) {
                // Also works with the screen off, when onStop does not fire.
                if (audioPlayer == null || playbackPreparing) return;
                // Pauses only a player that is actually playing, and shows the same notice as a
                // blocked start.
                if (!otherAppRecording(configs)) return;
                try {
                    if (!audioPlayer.isPlaying()) return; // already paused
                    audioPlayer.pause();
                } catch (IllegalStateException ignored) {
                    return;
                }
                syncPlayerUi();
                toast(s(R.string.play_blocked_recorder));
            }
        };
        manager.registerAudioRecordingCallback(recorderWatch, handler);
    }

    /** Whether another app captures the microphone. Never true for privileged
     *  accounts or while our own recorder is running. */
    private boolean otherAppRecording(List<AudioRecordingConfiguration> configs) {
        // Privileged accounts are never blocked, nor are they while this app's own recorder runs.
        if (Account.isPrivileged(this) || AutoCallRecordingService.isRecording()
                || configs == null) return false;
        for (AudioRecordingConfiguration config : configs) {
            // Silenced clients are not capturing anything.
            if (Build.VERSION.SDK_INT >= 29 && config.isClientSilenced()) continue;
            int source = config.getClientAudioSource();
            // Only microphone-style sources count; any other capture source, such as call audio,
            // does not block playback.
            if (source == MediaRecorder.AudioSource.DEFAULT
                    || source == MediaRecorder.AudioSource.MIC
                    || source == MediaRecorder.AudioSource.CAMCORDER
                    || source == MediaRecorder.AudioSource.UNPROCESSED
                    || source == MediaRecorder.AudioSource.VOICE_PERFORMANCE) return true;
        }
        return false;
    }

    /** Stops and releases the player; collapse also clears the record and
     *  hides the mini-player. */
    private void stopPlayback(boolean collapse) {
        // Clears the progress loop and releases the player. A collapse also forgets the record and
        // slides the mini player away.
        handler.removeCallbacks(progressUpdater);
        if (audioPlayer != null) {
            // stop may throw in states such as preparing or error, and release follows regardless.
            try { audioPlayer.stop(); } catch (Exception ignored) { }
            audioPlayer.release();
            audioPlayer = null;
        }
        playbackRecordId = -1;
        playbackPreparing = false;
        if (collapse) {
            playbackRecord = null;
            if (miniPlayer.getVisibility() == View.VISIBLE) {
                // The bar is hidden and the bottom space recalculated only when the slide-out
                // finishes.
                miniPlayer.animate().translationY(dp(240)).setDuration(200)
                        .withEndAction(() -> {
                            miniPlayer.setVisibility(View.GONE);
                            applyBottomSpace();
                        }).start();
            }
        }
        // Clears the playing state from every row.
        adapter.setPlayback(-1, false);
    }

    private boolean isPlaying() {
        try {
            // isPlaying is not called while preparing; a thrown IllegalStateException counts as
            // not playing.
            return audioPlayer != null && !playbackPreparing && audioPlayer.isPlaying();
        } catch (IllegalStateException ignored) {
            return false;
        }
    }

    private void syncPlayerUi() {
        // The toggle shows pause while preparing as well, dimmed to 60%. The progress loop
        // restarts only while audio is actually playing.
        boolean playing = isPlaying();
        adapter.setPlayback(playbackRecordId, playing);
        playerToggleIcon.setImageResource(playing || playbackPreparing
                ? R.drawable.ic_pause : R.drawable.ic_play);
        playerToggle.setAlpha(playbackPreparing ? 0.6f : 1f);
        updatePlayerProgress();
        handler.removeCallbacks(progressUpdater);
        if (playing) handler.postDelayed(progressUpdater, 250);
    }

    private void updatePlayerProgress() {
        // Nothing updates during preparation or while the user drags. Positions are in
        // milliseconds and shown as whole seconds.
        if (audioPlayer == null || playbackPreparing || userSeeking) return;
        try {
            int duration = audioPlayer.getDuration();
            int position = audioPlayer.getCurrentPosition();
            playerSeek.setMax(Math.max(1, duration));
            playerSeek.setProgress(position);
            playerElapsed.setText(Ui.clock(position / 1000L));
            playerTotal.setText(Ui.clock(duration / 1000L));
        } catch (IllegalStateException ignored) { }
    }

    private void skip(int deltaMs) {
        // Target position clamped to [0, duration]. Example: at 5,000 ms, −10,000 gives 0; at
        // 58,000 of 60,000 ms, +10,000 gives 60,000.
        if (audioPlayer == null || playbackPreparing) return;
        try {
            int duration = audioPlayer.getDuration();
            int target = Math.max(0, Math.min(duration,
                    audioPlayer.getCurrentPosition() + deltaMs));
            audioPlayer.seekTo(target);
            updatePlayerProgress();
        } catch (IllegalStateException ignored) { }
    }

    private void cycleSpeed() {
        speedIndex = (speedIndex + 1) % SPEEDS.length;
        float speed = SPEEDS[speedIndex];
        // Whole speeds drop the decimal: 1.0 reads "1×", 2.0 "2×", 1.25 "1.25×".
        playerSpeed.setText((speed == (int) speed ? String.valueOf((int) speed) : String.valueOf(speed)) + "×");
        // A paused player receives the speed when togglePlayback or onPrepared next calls
        // applySpeed.
        if (isPlaying()) applySpeed();
    }

    private void applySpeed() {
        // Exceptions from setPlaybackParams are ignored, leaving the previous speed in effect.
        if (audioPlayer == null) return;
        try {
            audioPlayer.setPlaybackParams(audioPlayer.getPlaybackParams().setSpeed(SPEEDS[speedIndex]));
        } catch (Exception ignored) { }
    }

    // ---- sheets ------------------------------------------------------------
    Dialog sheet(String title, View body) {
        // Returns a bottom sheet that is not yet shown: grabber, title and a scrolling body.
        // Callers may add more views to the body before calling show.
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout content = Ui.column(this);
        content.setBackground(Ui.topRounded(Ui.SURFACE, dp(30)));
        content.setPadding(dp(20), dp(10), dp(20), dp(26));
        View grabber = new View(this);
        grabber.setBackground(Ui.rect(Ui.SURFACE_3, dp(3)));
        LinearLayout.LayoutParams grabberLayout = Ui.lp(dp(40), dp(5));
        grabberLayout.gravity = Gravity.CENTER_HORIZONTAL;
        content.addView(grabber, grabberLayout);
        content.addView(Ui.text(this, title, 20, Ui.INK, Ui.BOLD),
                Ui.margins(Ui.lp(-1, -2), dp(2), dp(14), 0, dp(12)));
        ScrollView scroll = new ScrollView(this);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.addView(body);
        content.addView(scroll, Ui.lp(-1, -2));
        dialog.setContentView(content);
        Window window = dialog.getWindow();
        // The window may be null; all window styling below is then skipped.
        if (window != null) {
            // Caller names are visible in this layer too.
            if (!Account.isPrivileged(this)) {
                window.addFlags(WindowManager.LayoutParams.FLAG_SECURE);
            }
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // The sheet is at most 640dp wide. The width is set again when the sheet is shown.
            window.setLayout(Math.min(getResources().getDisplayMetrics().widthPixels, dp(640)),
                    WindowManager.LayoutParams.WRAP_CONTENT);
            window.setGravity(Gravity.BOTTOM);
            window.setWindowAnimations(android.R.style.Animation_InputMethod);
            window.setDimAmount(0.62f);
            window.setNavigationBarColor(Ui.SURFACE);
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
        content.setMinimumWidth(Math.min(
                getResources().getDisplayMetrics().widthPixels, dp(640)));
        dialog.setOnShowListener(shown -> {
            Window sheetWindow = dialog.getWindow();
            if (sheetWindow != null) sheetWindow.setLayout(
                    Math.min(getResources().getDisplayMetrics().widthPixels, dp(640)),
                    WindowManager.LayoutParams.WRAP_CONTENT);
        });
        // Caps the sheet at 86% of the screen height by shrinking the scroll area.
        int maxSheetHeight = (int) (getResources().getDisplayMetrics().heightPixels * 0.86f);
        // Caps the sheet at 86% of screen height by shrinking the scroll area. Example: 2000 px
        // screen caps at 1720; content 2100 with a 1800 scroll leaves 300 for the rest, so the
        // scroll gets 1420.
        content.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            if (content.getHeight() <= maxSheetHeight) return;
            LinearLayout.LayoutParams scrollLayout =
                    (LinearLayout.LayoutParams) scroll.getLayoutParams();
            int scrollHeight = maxSheetHeight
                    - (content.getHeight() - scroll.getHeight());
            // The height is set only when it changes, so the listener does not re-trigger layout
            // on every pass.
            if (scrollLayout.height != scrollHeight) {
                scrollLayout.height = scrollHeight;
                scroll.setLayoutParams(scrollLayout);
            }
        });
        return dialog;
    }

    void confirm(String question, String message, String okLabel, boolean dangerous, Runnable ok) {
        // Short form with the standard cancel label.
        confirm(question, message, okLabel, s(R.string.action_cancel), dangerous, ok);
    }

    void confirm(String question, String message, String okLabel, String backLabel,
            boolean dangerous, Runnable ok) {
        // The sheet is dismissed before ok runs, so the action may open another sheet.
        LinearLayout content = Ui.column(this);
        TextView text = Ui.text(this, message, 14, Ui.INK_2, Ui.REGULAR);
        text.setLineSpacing(dp(2), 1);
        content.addView(text);
        Dialog dialog = sheet(question, content);
        LinearLayout actions = Ui.row(this);
        LinearLayout no = Ui.pill(this, 0, backLabel, Ui.INK, Ui.SURFACE_3, 24);
        no.setOnClickListener(view -> dialog.dismiss());
        actions.addView(no, new LinearLayout.LayoutParams(0, dp(50), 1));
        actions.addView(Ui.spacer(this, 10, 1));
        LinearLayout yes = Ui.pill(this, 0, okLabel, dangerous ? -1 : Ui.ACCENT_INK,
                dangerous ? Ui.DANGER : Ui.ACCENT, 24);
        yes.setOnClickListener(view -> {
            dialog.dismiss();
            ok.run();
        });
        actions.addView(yes, new LinearLayout.LayoutParams(0, dp(50), 1));
        content.addView(actions, Ui.margins(Ui.lp(-1, -2), 0, dp(20), 0, 0));
        dialog.show();
    }

    View bullet(int icon, int color, String title, String body) {
        // Icon-and-text row used in the information sheets.
        LinearLayout row = Ui.row(this);
        row.setGravity(Gravity.TOP);
        row.setPadding(0, dp(7), 0, dp(7));
        FrameLayout dot = new FrameLayout(this);
        dot.setBackground(Ui.oval(Ui.alpha(color, 0.14f)));
        dot.addView(Ui.icon(this, icon, color), new FrameLayout.LayoutParams(dp(18), dp(18), Gravity.CENTER));
        row.addView(dot, Ui.lp(dp(36), dp(36)));
        LinearLayout texts = Ui.column(this);
        texts.setPadding(dp(12), 0, 0, 0);
        texts.addView(Ui.text(this, title, 14.5f, Ui.INK, Ui.MEDIUM));
        TextView bodyView = Ui.text(this, body, 13, Ui.MUTED, Ui.REGULAR);
        bodyView.setLineSpacing(dp(2), 1);
        texts.addView(bodyView, Ui.margins(Ui.lp(-1, -2), 0, dp(2), 0, 0));
        row.addView(texts, new LinearLayout.LayoutParams(0, -2, 1));
        return row;
    }

    TextView fieldLabel(String value) {
        // Small muted label placed above input fields.
        return Ui.text(this, value, 12.5f, Ui.MUTED, Ui.MEDIUM);
    }

    EditText input(String hint, String value, boolean multiline) {
        // A null value becomes an empty field. Multiline fields capitalise sentences and show at
        // least three lines; single-line fields capitalise words.
        EditText field = new EditText(this);
        field.setHint(hint);
        field.setText(value == null ? "" : value);
        field.setTextColor(Ui.INK);
        field.setHintTextColor(Ui.FAINT);
        field.setTextSize(15);
        field.setBackground(Ui.rect(Ui.SURFACE_2, dp(16), Ui.STROKE, dp(1)));
        field.setPadding(dp(14), dp(12), dp(14), dp(12));
        if (multiline) {
            field.setInputType(InputType.TYPE_CLASS_TEXT
                    | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                    | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            field.setMinLines(3);
            field.setGravity(Gravity.TOP | Gravity.START);
        } else {
            field.setSingleLine(true);
            field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        }
        return field;
    }

    View sectionTitle(String title) {
        // Upper-cased with the default locale.
        TextView view = Ui.text(this, title.toUpperCase(Locale.getDefault()), 11.5f,
                Ui.FAINT, Ui.BOLD);
        view.setLetterSpacing(0.1f);
        view.setPadding(dp(4), dp(16), 0, dp(6));
        return view;
    }

    /** A full-width tappable settings row (icon + title + optional value + control). */
    LinearLayout settingsRow(int icon, int color, String title, String value, View control, Runnable onTap) {
        // The row sets its own layout params with a 6dp bottom margin, so callers add it with
        // plain addView. A null control gets a chevron; a null onTap leaves the row without a
        // click listener.
        LinearLayout row = Ui.row(this);
        row.setPadding(dp(10), dp(10), dp(10), dp(10));
        row.setBackground(Ui.ripple(Ui.rect(Ui.SURFACE_2, dp(18)), dp(18)));
        FrameLayout avatar = new FrameLayout(this);
        avatar.setBackground(Ui.oval(Ui.alpha(color, 0.14f)));
        avatar.addView(Ui.icon(this, icon, color), new FrameLayout.LayoutParams(dp(19), dp(19), Gravity.CENTER));
        row.addView(avatar, Ui.lp(dp(38), dp(38)));
        LinearLayout texts = Ui.column(this);
        texts.setPadding(dp(12), 0, dp(8), 0);
        texts.addView(Ui.text(this, title, 14.5f, Ui.INK, Ui.MEDIUM));
        if (value != null && !value.isEmpty()) {
            TextView subtitle = Ui.text(this, value, 12, Ui.MUTED, Ui.REGULAR);
            subtitle.setLineSpacing(dp(1), 1);
            texts.addView(subtitle, Ui.margins(Ui.lp(-1, -2), 0, dp(1), 0, 0));
        }
        row.addView(texts, new LinearLayout.LayoutParams(0, -2, 1));
        if (control != null) {
            row.addView(control);
        } else {
            row.addView(Ui.icon(this, R.drawable.ic_chevron_right, Ui.FAINT), Ui.lp(dp(20), dp(20)));
        }
        if (onTap != null) row.setOnClickListener(view -> onTap.run());
        LinearLayout.LayoutParams layout = Ui.lp(-1, -2);
        layout.bottomMargin = dp(6);
        row.setLayoutParams(layout);
        return row;
    }

    private void showSettingsSheet() {
        // holder lets row callbacks close the sheet that is only created after the rows.
        LinearLayout body = Ui.column(this);
        Dialog[] holder = new Dialog[1];
        Runnable closeSheet = () -> { if (holder[0] != null) holder[0].dismiss(); };

        // Setup checklist progress.
        List<SetupItem> setup = setupItems();
        // Checklist progress for the settings row: accent when complete, amber otherwise.
        int setupTotal = setup.size(), setupDone = 0;
        for (SetupItem item : setup) if (item.done) setupDone++;

        // 1) Account rows on top.
        accountUi.addSettingsRows(body, closeSheet);

        // 2) Recording.
        body.addView(sectionTitle(s(R.string.section_recording)));
        body.addView(settingsRow(R.drawable.ic_check_circle,
                setupDone == setupTotal ? Ui.ACCENT : Ui.AMBER,
                s(R.string.setup_checklist),
                s(R.string.settings_setup_done, setupDone, setupTotal),
                null, () -> { closeSheet.run(); showSetupChecklist(); }));

        // 3) Storage: calling days, backups and the auto-backup schedule.
        body.addView(sectionTitle(s(R.string.section_storage)));
        // Only signed-in accounts see the calling-days entry.
        if (Account.signedIn(this)) {
            body.addView(settingsRow(R.drawable.ic_restore, Ui.ACCENT,
                    s(R.string.days_title),
                    s(R.string.days_settings_sub),
                    null, () -> { closeSheet.run(); callDaysUi.show(); }));
        }
        // Privileged accounts get the archive rows; others get one locked row that explains
        // backups.
        if (Account.isPrivileged(this)) {
            addArchiveRows(body, closeSheet);
        } else {
            // Non-privileged accounts see a locked row that explains the backups.
            body.addView(settingsRow(R.drawable.ic_lock, Ui.MUTED,
                    s(R.string.locked_storage_title),
                    s(R.string.locked_storage_sub),
                    null, () -> { closeSheet.run(); showLockedBackups(); }));
        }
        body.addView(settingsRow(R.drawable.ic_storage, Ui.ACCENT,
                s(R.string.settings_where),
                s(R.string.settings_where_sub), null,
                () -> { closeSheet.run(); showStorageInfo(); }));

        // 4) Language, guide, account deletion, version.
        body.addView(sectionTitle(s(R.string.section_profile)));
        body.addView(settingsRow(R.drawable.ic_language, 0xFF7AA7FF,
                s(R.string.settings_language),
                languageName(AppLanguage.current(this)), null,
                () -> { closeSheet.run(); showLanguageSheet(); }));
        body.addView(settingsRow(R.drawable.ic_help, 0xFF7AA7FF,
                s(R.string.settings_guide),
                s(R.string.settings_guide_sub), null,
                () -> { closeSheet.run(); showGuide(); }));
        // Account deletion shows only while signed in.
        if (Account.signedIn(this)) {
            body.addView(sectionTitle(s(R.string.section_account_danger)));
            body.addView(settingsRow(R.drawable.ic_delete, Ui.DANGER,
                    s(R.string.account_delete),
                    s(R.string.account_delete_sub),
                    null, () -> { closeSheet.run(); accountUi.confirmDelete(); }));
        }
        TextView version = Ui.text(this, s(R.string.version_line, versionName()),
                12f, Ui.FAINT, Ui.REGULAR);
        version.setGravity(Gravity.CENTER);
        body.addView(version, Ui.margins(Ui.lp(-1, -2), 0, dp(14), 0, 0));
        TextView credits = Ui.text(this, s(R.string.developer_line),
                11.5f, Ui.FAINT, Ui.REGULAR);
        credits.setGravity(Gravity.CENTER);
        body.addView(credits, Ui.margins(Ui.lp(-1, -2), 0, dp(2), 0, 0));
        // The sheet is created after all rows, then stored for the closeSheet callback.
        holder[0] = sheet(s(R.string.settings_title), body);
        holder[0].show();
    }

    private String languageName(String code) {
        // Null or empty means the system language; any other unknown code is shown as the raw
        // code.
        if ("en".equals(code)) return s(R.string.language_english);
        if ("bg".equals(code)) return s(R.string.language_bulgarian);
        return code == null || code.isEmpty()
                ? s(R.string.language_system) : code;
    }

    /** Switches the app's UI language and recreates the activity when it
     *  actually changed. */
    private void showLanguageSheet() {
        // Lists system, Bulgarian and English, with the empty code standing for the system
        // language. The activity is recreated only when the choice differs and AppLanguage.set
        // reports a change.
        LinearLayout body = Ui.column(this);
        Dialog[] holder = new Dialog[1];
        String current = AppLanguage.current(this);
        String[] codes = {"", "bg", "en"};
        for (String code : codes) {
            boolean selected = code.equals(current);
            View check = selected
                    ? Ui.icon(this, R.drawable.ic_check_circle, Ui.ACCENT) : new View(this);
            check.setLayoutParams(Ui.lp(dp(22), dp(22)));
            body.addView(settingsRow(R.drawable.ic_language, selected ? Ui.ACCENT : Ui.MUTED,
                    languageName(code), null, check, () -> {
                        if (holder[0] != null) holder[0].dismiss();
                        if (!code.equals(current) && AppLanguage.set(this, code)) recreate();
                    }));
        }
        holder[0] = sheet(s(R.string.language_title), body);
        holder[0].show();
    }

    /** A plain switch styled like the rest, for the settings rows below. */
    private Switch styledSwitch(boolean checked) {
        // The same tints as the phone-copy switch in addArchiveRows.
        Switch widget = new Switch(this);
        widget.setChecked(checked);
        widget.setThumbTintList(new ColorStateList(
                new int[][]{{android.R.attr.state_checked}, {}},
                new int[]{Ui.ACCENT, Ui.MUTED}));
        widget.setTrackTintList(new ColorStateList(
                new int[][]{{android.R.attr.state_checked}, {}},
                new int[]{Ui.alpha(Ui.ACCENT, 0.45f), Ui.SURFACE_3}));
        return widget;
    }

    /** Archive rows for privileged accounts: auto-backup, phone copies,
     *  backup, restore and import. */
    private void addArchiveRows(LinearLayout body, Runnable closeSheet) {
        // Archive rows for privileged accounts. Unlike the other rows, the phone-copy switch works
        // in place without closing the sheet, and refreshAll updates the screen behind it.
        body.addView(settingsRow(R.drawable.ic_backup, Ui.ACCENT,
                s(R.string.autobackup_title),
                autoBackupSummary(), null, () -> {
                    closeSheet.run(); showAutoBackupSheet();
                }));

        Switch mirror = new Switch(this);
        mirror.setChecked(PhoneStorageArchive.isMirrorEnabled(this));
        mirror.setThumbTintList(new ColorStateList(
                new int[][]{{android.R.attr.state_checked}, {}},
                new int[]{Ui.ACCENT, Ui.MUTED}));
        mirror.setTrackTintList(new ColorStateList(
                new int[][]{{android.R.attr.state_checked}, {}},
                new int[]{Ui.alpha(Ui.ACCENT, 0.45f), Ui.SURFACE_3}));
        // Turning copies on goes through enablePhoneCopies, which may ask for storage permission
        // and then offer to copy older recordings.
        mirror.setOnCheckedChangeListener((button, checked) -> {
            if (checked) enablePhoneCopies();
            else PhoneStorageArchive.setMirrorEnabled(this, false);
            refreshAll();
        });
        body.addView(settingsRow(R.drawable.ic_folder, 0xFF8F7CFF,
                s(R.string.settings_mirror),
                s(R.string.settings_mirror_sub, PhoneStorageArchive.baseFolderLabel()),
                mirror, () -> mirror.toggle()));
        body.addView(settingsRow(R.drawable.ic_copy, 0xFF8F7CFF,
                s(R.string.settings_backfill),
                s(R.string.settings_backfill_sub), null, () -> {
                    closeSheet.run(); runBackfill();
                }));
        body.addView(settingsRow(R.drawable.ic_backup, Ui.AMBER,
                s(R.string.settings_backup),
                s(R.string.settings_last,
                        Ui.relativeAge(this, PhoneStorageArchive.lastFullBackup(this))),
                null, () -> { closeSheet.run(); createBackupDocument(); }));
        body.addView(settingsRow(R.drawable.ic_restore, Ui.AMBER,
                s(R.string.settings_restore),
                s(R.string.settings_restore_sub), null, () -> {
                    closeSheet.run(); chooseBackupDocument();
                }));
        body.addView(settingsRow(R.drawable.ic_import, Ui.AMBER,
                s(R.string.settings_import),
                s(R.string.settings_import_sub), null,
                () -> { closeSheet.run(); chooseImportFolder(); }));
    }

    /** Settings row value: the schedule and the destinations. */
    private String autoBackupSummary() {
        // "off" short-circuits. An interval other than daily or weekly reads as monthly. Drive
        // counts only when also connected. When neither phone nor Drive counts, the label reads as
        // the phone destination.
        String interval = AutoBackup.interval(this);
        if ("off".equals(interval)) return s(R.string.autobackup_off);
        String every = s("daily".equals(interval)
                ? R.string.autobackup_daily : "weekly".equals(interval)
                ? R.string.autobackup_weekly : R.string.autobackup_monthly);
        boolean phone = AutoBackup.toPhone(this);
        boolean drive = AutoBackup.toDrive(this) && DriveBackup.isConnected(this);
        String where = phone && drive ? s(R.string.autobackup_dest_both)
                : drive ? s(R.string.autobackup_dest_drive)
                : s(R.string.autobackup_dest_phone);
        return every + " · " + where;
    }

    /** The automatic backup settings: frequency, destinations, and a manual run. */
    private void showAutoBackupSheet() {
        // Non-privileged accounts are sent to the locked sheet instead.
        if (!Account.isPrivileged(this)) {
            showLockedBackups();
            return;
        }
        LinearLayout body = Ui.column(this);
        Dialog[] holder = new Dialog[1];
        // Settings changes dismiss the sheet and rebuild it, so check marks and texts redraw.
        Runnable refresh = () -> {
            if (holder[0] != null) holder[0].dismiss();
            showAutoBackupSheet();
        };

        TextView intro = Ui.text(this, s(R.string.autobackup_info),
                13f, Ui.MUTED, Ui.REGULAR);
        intro.setLineSpacing(dp(2), 1);
        body.addView(intro);

        body.addView(sectionTitle(s(R.string.autobackup_frequency)));
        String current = AutoBackup.interval(this);
        final String[][] options = {
                {"off", s(R.string.autobackup_off)},
                {"daily", s(R.string.autobackup_daily)},
                {"weekly", s(R.string.autobackup_weekly)},
                {"monthly", s(R.string.autobackup_monthly)},
        };
        for (String[] option : options) {
            boolean selected = option[0].equals(current);
            View check = selected
                    ? Ui.icon(this, R.drawable.ic_check_circle, Ui.ACCENT) : new View(this);
            check.setLayoutParams(Ui.lp(dp(22), dp(22)));
            body.addView(settingsRow(R.drawable.ic_timer,
                    selected ? Ui.ACCENT : Ui.MUTED,
                    option[1], null, check, () -> {
                        // The chosen interval is stored and the sheet reopens with the new
                        // selection.
                        AutoBackup.setInterval(this, option[0]);
                        refresh.run();
                    }));
        }

        body.addView(sectionTitle(s(R.string.autobackup_where)));
        Switch phone = styledSwitch(AutoBackup.toPhone(this));
        // The phone destination is stored on every toggle.
        phone.setOnCheckedChangeListener((button, checked) ->
                AutoBackup.setToPhone(this, checked));
        body.addView(settingsRow(R.drawable.ic_folder, 0xFF8F7CFF,
                s(R.string.autobackup_phone),
                s(R.string.autobackup_phone_sub),
                phone, () -> phone.toggle()));

        boolean driveConnected = DriveBackup.isConnected(this);
        // Shown on only when Drive is chosen and connected.
        Switch drive = styledSwitch(AutoBackup.toDrive(this) && driveConnected);
        drive.setOnCheckedChangeListener((button, checked) -> {
            // Turning off is stored at once; turning on stores directly if already connected, and
            // otherwise runs the connect flow first.
            if (!checked) {
                AutoBackup.setToDrive(this, false);
                return;
            }
            if (DriveBackup.isConnected(this)) {
                AutoBackup.setToDrive(this, true);
                return;
            }
            // Not connected yet: connect first; an error turns the switch back off.
            DriveBackup.connect(this, error -> {
                // A null error means connected: Drive is enabled and the sheet is rebuilt.
                if (error == null) {
                    AutoBackup.setToDrive(this, true);
                    toast(s(R.string.backup_drive_connected));
                    refresh.run();
                } else if (!error.isEmpty()) {
                    toast(error);
                    drive.setChecked(false);
                }
            });
        });
        body.addView(settingsRow(R.drawable.ic_backup, 0xFF7AA7FF,
                s(R.string.autobackup_drive),
                s(driveConnected
                        ? R.string.autobackup_drive_on : R.string.autobackup_drive_off),
                drive, () -> drive.toggle()));

        // Shows the last automatic run's result, or the age of the last full backup when no result
        // is stored.
        String status = AutoBackup.lastResult(this);
        TextView result = Ui.text(this, status.isEmpty()
                ? s(R.string.settings_last,
                        Ui.relativeAge(this, PhoneStorageArchive.lastFullBackup(this)))
                : status, 12.5f, Ui.MUTED, Ui.REGULAR);
        result.setLineSpacing(dp(2), 1);
        body.addView(result, Ui.margins(Ui.lp(-1, -2), dp(4), dp(10), 0, 0));

        LinearLayout run = Ui.pill(this, R.drawable.ic_backup,
                s(R.string.autobackup_now), Ui.ACCENT_INK, Ui.ACCENT, 24);
        run.setOnClickListener(view -> {
            // A manual run needs at least one usable destination; Drive counts only when
            // connected.
            if (!AutoBackup.toPhone(this)
                    && !(AutoBackup.toDrive(this) && DriveBackup.isConnected(this))) {
                toast(s(R.string.backup_choose_destination));
                return;
            }
            AutoBackup.runNow(this);
            toast(s(R.string.autobackup_running));
            if (holder[0] != null) holder[0].dismiss();
        });
        body.addView(run, Ui.margins(Ui.lp(-1, dp(50)), 0, dp(14), 0, 0));
        holder[0] = sheet(s(R.string.autobackup_title), body);
        holder[0].show();
    }

    private void showStorageInfo() {
        // Content depends on the role. Privileged accounts see library, phone copies, zip backups
        // and long-term storage, plus a backup button. Others see phone, server and keep
        // explanations, plus the call-days entry when signed in.
        CallDatabase.Stats stats = database.stats();
        LinearLayout body = Ui.column(this);
        boolean privileged = Account.isPrivileged(this);
        TextView intro = Ui.text(this, s(privileged
                        ? R.string.storage_intro : R.string.storage_intro_free),
                13.5f, Ui.INK_2, Ui.REGULAR);
        intro.setLineSpacing(dp(2), 1);
        body.addView(intro, Ui.margins(Ui.lp(-1, -2), 0, 0, 0, dp(6)));
        if (privileged) {
            body.addView(bullet(R.drawable.ic_lock, Ui.ACCENT,
                    s(R.string.storage_library_title),
                    s(R.string.storage_library_body, Ui.size(this, database.audioBytes()))));
            body.addView(bullet(R.drawable.ic_folder, 0xFF8F7CFF,
                    s(R.string.storage_copies_title),
                    PhoneStorageArchive.isMirrorEnabled(this)
                            ? s(R.string.storage_copies_on,
                            PhoneStorageArchive.baseFolderLabel().replace("/", " › "),
                            stats.savedToPhone, stats.withAudio)
                            : s(R.string.storage_copies_off_body)));
            body.addView(bullet(R.drawable.ic_backup, Ui.AMBER,
                    s(R.string.storage_zip_title),
                    s(R.string.storage_zip_body,
                            Ui.relativeAge(this, PhoneStorageArchive.lastFullBackup(this)))));
            body.addView(bullet(R.drawable.ic_shield, 0xFF7AA7FF,
                    s(R.string.storage_years_title),
                    s(R.string.storage_years_body)));
        } else {
            body.addView(bullet(R.drawable.ic_lock, Ui.ACCENT,
                    s(R.string.storage_free_phone_title),
                    s(R.string.storage_free_phone_body)));
            body.addView(bullet(R.drawable.ic_storage, 0xFF7AA7FF,
                    s(R.string.storage_free_server_title),
                    s(R.string.storage_free_server_body)));
            body.addView(bullet(R.drawable.ic_star, Ui.AMBER,
                    s(R.string.storage_free_keep_title),
                    s(R.string.storage_free_keep_body)));
        }
        Dialog dialog = sheet(s(R.string.storage_title), body);
        if (privileged) {
            LinearLayout backup = Ui.pill(this, R.drawable.ic_backup,
                    s(R.string.storage_backup_now), Ui.ACCENT_INK, Ui.ACCENT, 24);
            backup.setOnClickListener(view -> {
                dialog.dismiss();
                createBackupDocument();
            });
            body.addView(backup, Ui.margins(Ui.lp(-1, dp(50)), 0, dp(16), 0, 0));
        } else if (Account.signedIn(this)) {
            // Signed-in, non-privileged accounts get the entry to the call-days sheet.
            LinearLayout days = Ui.pill(this, R.drawable.ic_restore,
                    s(R.string.days_title), Ui.ACCENT_INK, Ui.ACCENT, 24);
            days.setOnClickListener(view -> { dialog.dismiss(); callDaysUi.show(); });
            body.addView(days, Ui.margins(Ui.lp(-1, dp(50)), 0, dp(16), 0, 0));
        }
        dialog.show();
    }

    /** The plain-language operating guide shown from Settings. */
    private void showGuide() {
        // Guide texts vary with the role and with whether the recorder service exists.
        boolean privileged = Account.isPrivileged(this);
        LinearLayout body = Ui.column(this);
        TextView intro = Ui.text(this, s(R.string.guide_intro),
                13.5f, Ui.INK_2, Ui.REGULAR);
        intro.setLineSpacing(dp(2), 1);
        body.addView(intro, Ui.margins(Ui.lp(-1, -2), 0, 0, 0, dp(6)));
        body.addView(bullet(R.drawable.ic_power, Ui.ACCENT,
                s(R.string.guide_1_title), s(R.string.guide_1_body)));
        body.addView(bullet(R.drawable.ic_sim, Ui.ACCENT,
                s(R.string.guide_2_title), s(R.string.guide_2_body)));
        body.addView(bullet(R.drawable.ic_bubble, 0xFF8F7CFF,
                s(R.string.guide_3_title),
                s(hasRecorderService()
                        ? R.string.guide_3_body_owner : R.string.guide_3_body)));
        body.addView(bullet(R.drawable.ic_mic, Ui.AMBER,
                s(R.string.guide_4_title), s(R.string.guide_4_body)));
        body.addView(bullet(R.drawable.ic_search, 0xFF7AA7FF,
                s(R.string.guide_5_title), s(R.string.guide_5_body)));
        if (privileged) {
            body.addView(bullet(R.drawable.ic_share, 0xFF7AA7FF,
                    s(R.string.guide_6_title), s(R.string.guide_6_body)));
        } else {
            body.addView(bullet(R.drawable.ic_timer, Ui.AMBER,
                    s(R.string.guide_free_title), s(R.string.guide_free_body)));
        }
        body.addView(bullet(R.drawable.ic_restore, Ui.ACCENT,
                s(R.string.bg_restart_title),
                s(R.string.guide_9_body)));
        body.addView(bullet(R.drawable.ic_restore, 0xFF8F7CFF,
                s(R.string.guide_8_title), s(privileged
                        ? R.string.guide_8_body : R.string.guide_8_body_free)));
        body.addView(bullet(R.drawable.ic_lock, Ui.MUTED,
                s(R.string.guide_privacy_title), s(R.string.guide_privacy_body)));
        sheet(s(R.string.guide_title), body).show();
    }

    private void registerRecordingReceiver() {
        // Listens for the three service broadcasts handled by recordingReceiver.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(AutoCallRecordingService.ACTION_STATE);
        intentFilter.addAction(AutoCallRecordingService.ACTION_FINISHED);
        intentFilter.addAction(AutoCallRecordingService.ACTION_ERROR);
        // The service broadcasts are app-internal.
        if (Build.VERSION.SDK_INT >= 33) {
            // API 33+ requires an export flag when registering a receiver at runtime.
            registerReceiver(recordingReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(recordingReceiver, intentFilter);
        }
        receiverRegistered = true;
    }

    // ---- automatic call recording ----------------------------------------
    private void toggleAutomaticCallRecording() {
        // While monitoring, this either leads to missing access, switches recording off, or opens
        // app settings for missing permissions. Otherwise it checks the account, then the
        // disclosure, before requesting permissions.
        if (AutoCallRecordingService.isMonitoring()) {
            // Missing call audio access is fixed first; missing permissions
            // lead to the app settings.
            if (hasRecorderService() && !ownerCallAudioAccessEnabled()) {
                showOwnerCallAudioAccessSetup(true);
                return;
            }
            if (microphonePermissionGranted() && phonePermissionGranted()
                    && notificationsPermissionGranted()) {
                // Turning off also records that the owner did it, so onResume does not restart
                // recording, and clears any pending accessibility return.
                AutoCallRecordingService.disable(this);
                getPreferences(MODE_PRIVATE).edit().putBoolean(PREF_TURNED_OFF, true)
                        .remove(PREF_ACCESSIBILITY_SETUP_PENDING).apply();
                autoCallStartPending = false;
                updateStatus();
            } else {
                openAppSettings();
            }
            return;
        }

        if (!Account.canRecord(this)) {
            accountUi.open();
            return;
        }

        // The disclosure shows until accepted once; afterwards the flow goes straight to
        // permissions.
        if (getPreferences(MODE_PRIVATE).getBoolean(PREF_DISCLOSURE, false)) {
            requestAutomaticCallPermissions();
        } else {
            showAutomaticRecordingDisclosure();
        }
    }

    private void showAutomaticRecordingDisclosure() {
        // Sheet explaining what automatic recording captures. Continue stores the acceptance and
        // moves on to permissions; Not now closes without storing anything.
        LinearLayout body = Ui.column(this);
        body.addView(bullet(R.drawable.ic_sim, Ui.ACCENT,
                s(R.string.cap_sim), s(R.string.disc_sim_body)));
        body.addView(bullet(R.drawable.ic_bubble, 0xFF8F7CFF,
                s(R.string.disc_online_title), s(R.string.disc_online_body)));
        if (hasRecorderService()) {
            body.addView(bullet(R.drawable.ic_accessibility, Ui.AMBER,
                    s(R.string.disc_access_title),
                    s(R.string.disc_access_body)));
            body.addView(bullet(R.drawable.ic_person, 0xFF7AA7FF,
                    s(R.string.disc_details_title),
                    s(R.string.disc_details_owner)));
        } else {
            body.addView(bullet(R.drawable.ic_person, 0xFF7AA7FF,
                    s(R.string.disc_details_title),
                    s(R.string.disc_details_body)));
        }
        body.addView(bullet(R.drawable.ic_mic_off, Ui.DANGER,
                s(R.string.disc_audio_title), s(R.string.disc_audio_body)));
        body.addView(bullet(R.drawable.ic_person, Ui.ACCENT,
                s(R.string.disc_account_title), s(R.string.disc_account_body)));
        body.addView(bullet(R.drawable.ic_lock, Ui.MUTED,
                s(R.string.disc_private_title), s(R.string.disc_private_body)));

        Dialog dialog = sheet(s(R.string.disc_title), body);
        LinearLayout actions = Ui.row(this);
        LinearLayout notNow = Ui.pill(this, 0, s(R.string.action_not_now), Ui.INK, Ui.SURFACE_3, 24);
        notNow.setOnClickListener(view -> dialog.dismiss());
        actions.addView(notNow, new LinearLayout.LayoutParams(0, dp(50), 1));
        actions.addView(Ui.spacer(this, 10, 1));
        LinearLayout agree = Ui.pill(this, 0, s(R.string.action_continue), Ui.ACCENT_INK, Ui.ACCENT, 24);
        agree.setOnClickListener(view -> {
            dialog.dismiss();
            getPreferences(MODE_PRIVATE).edit().putBoolean(PREF_DISCLOSURE, true).apply();
            requestAutomaticCallPermissions();
        });
        actions.addView(agree, new LinearLayout.LayoutParams(0, dp(50), 1));
        body.addView(actions, Ui.margins(Ui.lp(-1, -2), 0, dp(18), 0, 0));
        dialog.show();
    }

    private void requestAutomaticCallPermissions() {
        // Asks for every missing permission the feature uses, optional contacts and call log
        // included. onRequestPermissionsResult decides which ones are needed to start.
        ArrayList<String> permissions = new ArrayList<>();
        if (!microphonePermissionGranted()) permissions.add(Manifest.permission.RECORD_AUDIO);
        if (!phonePermissionGranted()) permissions.add(Manifest.permission.READ_PHONE_STATE);
        if (checkSelfPermission(Manifest.permission.READ_CONTACTS)
                != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.READ_CONTACTS);
        }
        // The call log is only requested together with the recorder service.
        if (hasRecorderService() && checkSelfPermission(Manifest.permission.READ_CALL_LOG)
                != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.READ_CALL_LOG);
        }
        if (Build.VERSION.SDK_INT >= 33 && !notificationsPermissionGranted()) {
            permissions.add(Manifest.permission.POST_NOTIFICATIONS);
        }
        // With everything already granted, recording starts without a dialog.
        if (permissions.isEmpty()) startAutomaticCallRecording();
        else requestPermissions(permissions.toArray(new String[0]), REQUEST_AUTO_CALL_PERMISSIONS);
    }

    private void startAutomaticCallRecording() {
        // Missing call audio access opens its setup, which starts recording after the grant.
        if (hasRecorderService() && !ownerCallAudioAccessEnabled()) {
            showOwnerCallAudioAccessSetup(true);
            return;
        }
        // The starting state is shown before enable, so the card changes at once; a thrown
        // exception reverts it.
        autoCallStartPending = true;
        updateStatus();
        try {
            AutoCallRecordingService.enable(this);
        } catch (Exception error) {
            autoCallStartPending = false;
            updateStatus();
            toast(s(R.string.toast_enable_failed));
            return;
        }
        // A successful start clears the owner's earlier off choice.
        getPreferences(MODE_PRIVATE).edit().putBoolean(PREF_TURNED_OFF, false).apply();
        // Offer online call detection once, shortly after recording is enabled.
        if (!onlineDetectionEnabled() && !getPreferences(MODE_PRIVATE)
                .getBoolean(PREF_ONLINE_PROMPT_SHOWN, false)) {
            getPreferences(MODE_PRIVATE).edit().putBoolean(PREF_ONLINE_PROMPT_SHOWN, true).apply();
            // The online-detection offer appears 600 ms later, once.
            handler.postDelayed(this::showOnlineDetectionSetup, 600);
        }
    }

    private void showOwnerCallAudioAccessSetup(boolean startAfterGrant) {
        // Explains call audio access and adds the step cards. startAfterGrant is passed on, so
        // returning from settings may start recording.
        LinearLayout body = Ui.column(this);
        body.addView(bullet(R.drawable.ic_mic, Ui.ACCENT,
                s(R.string.access_why_title), s(R.string.access_why_body)));
        body.addView(bullet(R.drawable.ic_lock, Ui.MUTED,
                s(R.string.access_what_title), s(R.string.access_what_body)));
        Dialog[] holder = new Dialog[1];
        addRestrictedSteps(body, true, holder, startAfterGrant);
        holder[0] = sheet(s(R.string.button_enable_access), body);
        holder[0].show();
    }

    private void openAccessibilitySettings(boolean startAfterGrant) {
        // The flag is written before leaving, so onResume knows to start recording on return.
        if (startAfterGrant) getPreferences(MODE_PRIVATE).edit().putBoolean(PREF_ACCESSIBILITY_SETUP_PENDING, true).apply();
        try {
            startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
        } catch (Exception error) {
            getPreferences(MODE_PRIVATE).edit().remove(PREF_ACCESSIBILITY_SETUP_PENDING).apply();
            toast(s(R.string.access_open_failed));
        }
    }

    private boolean hasRecorderService() {
        // Returns true, so every check on it in this class takes its recorder-service branch.
        return true;
    }

    private boolean ownerCallAudioAccessEnabled() {
        // Accessibility must be globally on before the enabled-services list is read.
        if (!hasRecorderService()) return true;
        if (Settings.Secure.getInt(getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 0) != 1) return false;
        String enabled = Settings.Secure.getString(getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        if (enabled == null || enabled.isEmpty()) return false;
        String componentName = getPackageName() + ".BribeRelAudioAccessibilityService";
        // The setting is a colon-separated list of "package/class" entries. Example:
        // "app.briberel/.BribeRelAudioAccessibilityService" expands to
        // "app.briberel.BribeRelAudioAccessibilityService" and matches. Comparison ignores case.
        for (String service : enabled.split(":")) {
            String[] parts = service.split("/", 2);
            if (parts.length == 2 && getPackageName().equalsIgnoreCase(parts[0])) {
                // The class part is written in one of three forms, and each is expanded to a full
                // class name before comparing. ".BribeRelAudioAccessibilityService" gets the
                // package prepended. A name that already contains a dot is used as it is. A bare
                // "BribeRelAudioAccessibilityService" gets the package and a dot prepended.
                String fullName = parts[1].startsWith(".") ? parts[0] + parts[1]
                        : parts[1].contains(".") ? parts[1] : parts[0] + "." + parts[1];
                if (componentName.equalsIgnoreCase(fullName)) return true;
            }
        }
        return false;
    }

    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        // Reads the current grant state rather than grantResults, so an empty or partial result
        // array is handled the same way.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_AUTO_CALL_PERMISSIONS) {
            // Starting needs microphone, phone state and notifications; contacts and call log only
            // trigger the partial-setup notice.
            boolean granted = microphonePermissionGranted() && phonePermissionGranted()
                    && notificationsPermissionGranted();
            if (granted) {
                startAutomaticCallRecording();
                if (checkSelfPermission(Manifest.permission.READ_CONTACTS)
                        != PackageManager.PERMISSION_GRANTED
                        // READ_CALL_LOG is only requested with the recorder service.
                        || (hasRecorderService() && checkSelfPermission(
                                Manifest.permission.READ_CALL_LOG)
                                != PackageManager.PERMISSION_GRANTED)) {
                    toast(s(R.string.toast_armed_partial));
                }
            } else {
                // A refusal clears any pending start and tells the user what is missing.
                autoCallStartPending = false;
                updateStatus();
                toast(s(R.string.toast_needs_permissions));
            }
        } else if (requestCode == REQUEST_SETUP_PERMISSIONS) {
            if (!microphonePermissionGranted() || !phonePermissionGranted()
                    || !notificationsPermissionGranted()) {
                toast(s(R.string.toast_permissions_off));
            }
        } else if (requestCode == REQUEST_LEGACY_STORAGE) {
            // After the storage request, a still-missing permission gets a notice; otherwise older
            // recordings are offered for copying.
            if (PhoneStorageArchive.needsLegacyPermission(this)) {
                toast(s(R.string.toast_storage_permission));
            } else {
                offerBackfill();
            }
        }
        // Every result, including unrelated codes, ends with a full refresh.
        refreshAll();
        updateStatus();
    }

    private boolean readyToRecord() {
        // All conditions recording needs: rights, three permissions and call audio access.
        return Account.canRecord(this)
                && microphonePermissionGranted() && phonePermissionGranted()
                && notificationsPermissionGranted() && ownerCallAudioAccessEnabled();
    }

    private boolean microphonePermissionGranted() {
        // Runtime grant check for the microphone.
        return checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }

    private boolean phonePermissionGranted() {
        // Runtime grant check for phone state.
        return checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
    }

    private boolean notificationsPermissionGranted() {
        // Below API 33 notifications need no runtime grant and count as allowed.
        return Build.VERSION.SDK_INT < 33
                || checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED;
    }

    private boolean onlineDetectionEnabled() {
        // On API 27+ the platform check is used; a missing NotificationManager counts as not
        // enabled. Older releases search the secure setting for the flattened component name.
        ComponentName listener = new ComponentName(this, OnlineCallNotificationListener.class);
        if (Build.VERSION.SDK_INT >= 27) {
            NotificationManager notifications = getSystemService(NotificationManager.class);
            if (notifications != null) {
                try {
                    if (notifications.isNotificationListenerAccessGranted(listener)) return true;
                } catch (RuntimeException ignored) {
                    // Fall back to the secure setting when the API call fails.
                    String direct = Settings.Secure.getString(getContentResolver(),
                            "enabled_notification_listeners");
                    return direct != null && direct.contains(listener.flattenToString());
                }
            }
            return false;
        }
        String enabled = Settings.Secure.getString(getContentResolver(), "enabled_notification_listeners");
        return enabled != null && enabled.contains(listener.flattenToString());
    }

    private void showOnlineDetectionSetup() {
        // Explains online call detection and adds the notification-listener step cards.
        LinearLayout body = Ui.column(this);
        body.addView(bullet(R.drawable.ic_bubble, 0xFF8F7CFF,
                s(R.string.online_b1_title), s(R.string.online_b1_body)));
        body.addView(bullet(R.drawable.ic_call_in, Ui.ACCENT,
                s(R.string.online_b2_title), s(R.string.online_b2_body)));
        body.addView(bullet(R.drawable.ic_lock, Ui.MUTED,
                s(R.string.online_b4_title), s(R.string.online_b4_body)));
        Dialog[] holder = new Dialog[1];
        addRestrictedSteps(body, false, holder, false);
        holder[0] = sheet(s(R.string.online_title), body);
        holder[0].show();
    }

    /** Step cards for turning on the notification listener or the accessibility
     *  service, including the app-info step for restricted settings. */
    private void addRestrictedSteps(LinearLayout body, boolean ownerAccessibility,
            Dialog[] holder, boolean startAfterGrant) {
        // Three cards: open the feature's settings, open app info to allow restricted settings,
        // then open the feature again. Both feature buttons dismiss the sheet first.
        body.addView(sectionTitle(s(R.string.steps_title)));
        int featureName = ownerAccessibility
                ? R.string.steps_accessibility_name : R.string.steps_notification_name;
        Runnable openFeatureSettings = () -> {
            if (holder[0] != null) holder[0].dismiss();
            if (ownerAccessibility) openAccessibilitySettings(startAfterGrant);
            else openOnlineDetectionSettings();
        };
        body.addView(stepCard(1, s(R.string.step1_title),
                s(ownerAccessibility ? R.string.step1_body_accessibility
                        : R.string.step1_body_notifications, s(featureName)),
                s(ownerAccessibility ? R.string.access_open
                        : R.string.online_open), openFeatureSettings));
        body.addView(stepCard(2, s(R.string.step2_title),
                s(R.string.step2_body), s(R.string.open_app_info),
                () -> { if (holder[0] != null) holder[0].dismiss(); openAppSettings(); }));
        body.addView(stepCard(3, s(R.string.step3_title),
                s(R.string.step3_body, s(featureName)),
                s(ownerAccessibility ? R.string.access_open : R.string.online_open),
                openFeatureSettings));
        TextView note = Ui.text(this, s(R.string.steps_done),
                12.5f, Ui.MUTED, Ui.REGULAR);
        note.setLineSpacing(dp(2), 1);
        body.addView(note, Ui.margins(Ui.lp(-1, -2), dp(2), dp(4), 0, 0));
    }

    private View stepCard(int number, String title, String body, String action, Runnable run) {
        // Numbered card with a full-width action button; it sets its own layout params with an 8dp
        // gap below.
        LinearLayout card = Ui.column(this);
        card.setPadding(dp(14), dp(12), dp(14), dp(12));
        card.setBackground(Ui.rect(Ui.SURFACE_2, dp(18)));
        LinearLayout head = Ui.row(this);
        TextView numberView = Ui.text(this, String.valueOf(number), 14, Ui.ACCENT_INK, Ui.BOLD);
        numberView.setGravity(Gravity.CENTER);
        numberView.setBackground(Ui.oval(Ui.ACCENT));
        head.addView(numberView, Ui.lp(dp(28), dp(28)));
        head.addView(Ui.text(this, title, 15, Ui.INK, Ui.BOLD),
                Ui.margins(new LinearLayout.LayoutParams(0, -2, 1), dp(10), 0, 0, 0));
        card.addView(head);
        TextView details = Ui.text(this, body, 13.5f, Ui.INK_2, Ui.REGULAR);
        details.setLineSpacing(dp(3), 1);
        card.addView(details, Ui.margins(Ui.lp(-1, -2), 0, dp(8), 0, 0));
        LinearLayout button = Ui.pill(this, 0, action, Ui.ACCENT_INK, Ui.ACCENT, 20);
        button.setOnClickListener(view -> run.run());
        card.addView(button, Ui.margins(Ui.lp(-1, dp(44)), 0, dp(10), 0, 0));
        LinearLayout.LayoutParams layout = Ui.lp(-1, -2);
        layout.bottomMargin = dp(8);
        card.setLayoutParams(layout);
        return card;
    }

    private void openOnlineDetectionSettings() {
        ComponentName listener = new ComponentName(this, OnlineCallNotificationListener.class);
        // API 30+ opens this listener's own detail screen; on failure it falls back to the
        // listener list, and then to app info.
        if (Build.VERSION.SDK_INT >= 30) {
            try {
                Intent specific = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_DETAIL_SETTINGS);
                specific.putExtra(Settings.EXTRA_NOTIFICATION_LISTENER_COMPONENT_NAME,
                        listener.flattenToString());
                startActivity(specific);
                return;
            } catch (Exception ignored) {
                // Fall back to the global listener list.
            }
        }
        try {
            startActivity(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS));
        } catch (Exception error) {
            openAppSettings();
        }
    }

    private void enablePhoneCopies() {
        // The choice is stored even while the storage permission is still
        // missing; the permission is requested next.
        if (!Account.isPrivileged(this)) {
            showLockedBackups();
            return;
        }
        PhoneStorageArchive.setMirrorEnabled(this, true);
        // When a storage grant is needed, the rest continues in onRequestPermissionsResult.
        if (PhoneStorageArchive.needsLegacyPermission(this)) {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    REQUEST_LEGACY_STORAGE);
            return;
        }
        offerBackfill();
        refreshAll();
    }

    /** Offers to copy the recordings that have no phone copy yet. */
    private void offerBackfill() {
        // Nothing is offered for non-privileged accounts or when every recording already has a
        // copy.
        if (!Account.isPrivileged(this)) return;
        int missing = database.missingPhoneCopies().size();
        if (missing == 0) return;
        confirm(s(R.string.backfill_title),
                getResources().getQuantityString(R.plurals.backfill_message, missing,
                        missing, PhoneStorageArchive.baseFolderLabel()),
                s(R.string.backfill_copy_now), false, this::runBackfill);
    }

    /** Copies every record that lacks a phone copy, then reports copied and
     *  failed counts. */
    private void runBackfill() {
        // The worker returns copied and failed counts; the failed count picks the message.
        if (!Account.isPrivileged(this)) {
            showLockedExport();
            return;
        }
        toast(s(R.string.backfill_running));
        new Thread(() -> {
            int[] result = PhoneStorageArchive.backfill(this);
            runOnUiThread(() -> {
                refreshAll();
                toast(result[1] > 0
                        ? s(R.string.backfill_done_failed, result[0],
                        PhoneStorageArchive.baseFolderLabel(), result[1])
                        : s(R.string.backfill_done,
                        result[0], PhoneStorageArchive.baseFolderLabel()));
            });
        }, "BribeRelBackfill").start();
    }

    void toast(String text) {
        // Null or empty text is skipped, so callers may pass optional messages straight through.
        if (text != null && !text.isEmpty()) Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }

    private void openAppSettings() {
        // Last fallback for several settings screens; a failure only shows a notice.
        try {
            startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + getPackageName())));
        } catch (Exception error) {
            toast(s(R.string.toast_app_settings_failed));
        }
    }

    // ---- complete backups and audio export ---------------------------------
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The Drive consent result is handled before the data check, so a cancelled consent still
        // reports failure.
        if (requestCode == DriveBackup.REQUEST_CONSENT) {
            if (resultCode == RESULT_OK && data != null
                    && DriveBackup.handleResult(this, data)) {
                AutoBackup.setToDrive(this, true);
                toast(s(R.string.backup_drive_connected));
            } else {
                toast(s(R.string.backup_drive_failed));
            }
            return;
        }
        // A cancelled picker or missing URI ends here; pendingExportId keeps its old value.
        if (resultCode != RESULT_OK || data == null || data.getData() == null) return;
        Uri uri = data.getData();
        if (requestCode == REQUEST_EXPORT_AUDIO) {
            writeAudio(uri);
        } else if (requestCode == REQUEST_CREATE_BACKUP) {
            exportFullBackup(uri);
        } else if (requestCode == REQUEST_RESTORE_BACKUP) {
            restoreFullBackup(uri);
        } else if (requestCode == REQUEST_IMPORT_FOLDER) {
            importFolder(uri);
        }
    }

    private void createBackupDocument() {
        // Privileged accounts pick a zip destination with a suggested file name; others get the
        // locked sheet.
        if (!Account.isPrivileged(this)) {
            showLockedBackups();
            return;
        }
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("application/zip");
        intent.putExtra(Intent.EXTRA_TITLE, ArchiveTransfer.backupFileName());
        startActivityForResult(intent, REQUEST_CREATE_BACKUP);
    }

    private void chooseBackupDocument() {
        // Lets the user pick a zip to restore; the result goes to restoreFullBackup.
        if (!Account.isPrivileged(this)) {
            showLockedBackups();
            return;
        }
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("application/zip");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivityForResult(intent, REQUEST_RESTORE_BACKUP);
    }

    private void chooseImportFolder() {
        if (!Account.isPrivileged(this)) {
            showLockedBackups();
            return;
        }
        // The persistable grant flag lets the import keep access to the chosen folder; a device
        // without a folder picker gets a notice.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        try {
            startActivityForResult(intent, REQUEST_IMPORT_FOLDER);
        } catch (Exception error) {
            toast(s(R.string.toast_no_folder_picker));
        }
    }

    private void exportFullBackup(Uri uri) {
        // The export runs on a worker thread. The backup time is stored only after exportBackup
        // returns without throwing, and refreshHeader then hides the banner.
        if (!Account.isPrivileged(this)) {
            showLockedBackups();
            return;
        }
        toast(s(R.string.backup_creating));
        new Thread(() -> {
            try {
                int exported = ArchiveTransfer.exportBackup(this, uri);
                PhoneStorageArchive.markFullBackup(this);
                runOnUiThread(() -> {
                    refreshHeader();
                    toast(s(R.string.backup_created, exported));
                });
            } catch (Exception error) {
                String message = error.getMessage() == null
                        ? s(R.string.backup_failed) : error.getMessage();
                runOnUiThread(() -> toast(message));
            }
        }, "BribeRelBackupExport").start();
    }

    private void restoreFullBackup(Uri uri) {
        if (!Account.isPrivileged(this)) {
            showLockedBackups();
            return;
        }
        // Restoring asks first, then runs on a worker thread. Restored rows are claimed for the
        // account, and a copy offer follows when copies are on and audio arrived.
        confirm(s(R.string.restore_title),
                s(R.string.restore_body), s(R.string.restore_action), false,
                () -> {
            toast(s(R.string.restore_running));
            new Thread(() -> {
                try {
                    ArchiveTransfer.RestoreResult restored =
                            ArchiveTransfer.restoreBackup(this, uri);
                    runOnUiThread(() -> {
                        claimRestoredCalls();
                        refreshAll();
                        toast(s(R.string.restore_done,
                                restored.importedRecords, restored.importedAudioFiles));
                        if (PhoneStorageArchive.isMirrorEnabled(this)
                                && restored.importedAudioFiles > 0) offerBackfill();
                    });
                } catch (Exception error) {
                    String message = error.getMessage() == null
                            ? s(R.string.restore_failed) : error.getMessage();
                    runOnUiThread(() -> toast(message));
                }
            }, "BribeRelBackupRestore").start();
        });
    }

    /** Assigns restored and imported rows without an account to the signed-in
     *  privileged account. */
    private void claimRestoredCalls() {
        // Rows without an account go to the signed-in uid only for privileged accounts.
        String uid = Account.uid(this);
        if (uid != null && Account.isPrivileged(this)) {
            database.claimLegacy(uid);
        }
    }

    private void importFolder(Uri folder) {
        if (!Account.isPrivileged(this)) {
            showLockedBackups();
            return;
        }
        toast(s(R.string.import_running));
        // Reports imported and already-archived counts; foreign files and failures are added only
        // when non-zero.
        new Thread(() -> {
            try {
                PhoneStorageArchive.ImportResult result =
                        PhoneStorageArchive.importFromTree(this, folder);
                runOnUiThread(() -> {
                    claimRestoredCalls();
                    refreshAll();
                    StringBuilder message = new StringBuilder(
                            s(R.string.import_imported, result.imported))
                            .append(" · ")
                            .append(s(R.string.import_already, result.alreadyInArchive));
                    if (result.notBribeRelFiles > 0)
                        message.append(" · ").append(
                                s(R.string.import_other, result.notBribeRelFiles));
                    if (result.failed > 0)
                        message.append(" · ").append(
                                s(R.string.import_failed_count, result.failed));
                    toast(message.toString());
                });
            } catch (Exception error) {
                String message = error.getMessage() == null
                        ? s(R.string.import_failed) : error.getMessage();
                runOnUiThread(() -> toast(message));
            }
        }, "BribeRelImport").start();
    }

    private void writeAudio(Uri destination) {
        try {
            // Copies the chosen record's audio on the UI thread, in 32 KB blocks, truncating the
            // destination. A missing record or path returns silently; any exception shows the
            // failure notice.
            CallRecord record = database.get(pendingExportId);
            if (record == null || record.audioPath.isEmpty()) return;
            try (InputStream input = new FileInputStream(record.audioPath);
                 OutputStream output = getContentResolver().openOutputStream(destination, "w")) {
                if (output == null) throw new IllegalStateException("Destination unavailable");
                byte[] buffer = new byte[32 * 1024];
                int read;
                while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
            }
            toast(s(R.string.audio_saved));
        } catch (Exception error) {
            toast(s(R.string.audio_save_failed));
        }
    }

    private String versionName() {
        try {
            // Empty text when the package info can't be read.
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception ignored) {
            return "";
        }
    }

    private long directorySize(File file) {
        // Recursive size in bytes; missing paths count 0, and a directory that can't be listed
        // adds nothing.
        if (!file.exists()) return 0;
        if (file.isFile()) return file.length();
        long total = 0;
        File[] children = file.listFiles();
        if (children != null) for (File child : children) total += directorySize(child);
        return total;
    }

    // ---- helpers -----------------------------------------------------------
    /** Localized string for dynamically-created views. */
    String s(int resource) {
        // Short form of getString for views built in code.
        return getString(resource);
    }

    String s(int resource, Object... arguments) {
        // Formats the resource with the given arguments.
        return getString(resource, arguments);
    }

    int dp(float value) {
        // Converts dp to pixels through Ui.dp, for this activity's display.
        return Ui.dp(this, value);
    }
}
