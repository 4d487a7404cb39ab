package app.briberel;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.LinearLayout;

import androidx.browser.customtabs.CustomTabColorSchemeParams;
import androidx.browser.customtabs.CustomTabsIntent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

// Payments through server functions: checkout and the billing portal open in a
// Custom Tab, and the session from the return link is confirmed with the server.
final class DirectPayments {

    private static final String PREFS = "briberel_payments";
    /**
     * The stored session id; the time and background check count beside it belong to it and are
     * reset each time it is saved.
     */
    private static final String KEY_PENDING = "pending_session";
    private static final String KEY_PENDING_AT = "pending_at";
    private static final String KEY_PENDING_CHECKS = "pending_checks";
    /**
     * A session_id from a return link is confirmed only when it matches this pattern; otherwise it
     * is ignored, though the link still counts as handled.
     */
    private static final String SESSION_PATTERN = "cs_(test|live)_[A-Za-z0-9]+";

    private DirectPayments() {}

    // Starts a checkout for keeping the given call days and weeks.
    static void keepCalls(MainActivity activity, List<String> days, List<String> weeks) {
        Map<String, Object> data = new HashMap<>();
        data.put("kind", "calls");
        // Null lists are sent as empty lists, so the request always carries both keys.
        data.put("days", days == null ? new ArrayList<String>() : days);
        data.put("weeks", weeks == null ? new ArrayList<String>() : weeks);
        checkout(activity, data);
    }

    static void buyVip(MainActivity activity, boolean yearly) {
        Map<String, Object> data = new HashMap<>();
        data.put("kind", "vip");
        data.put("plan", yearly ? "year" : "month");
        checkout(activity, data);
    }

    static String secureNote(MainActivity activity) {
        return activity.s(R.string.pay_secure_note);
    }

    private static void checkout(MainActivity activity, Map<String, Object> data) {
        if (!Account.signedIn(activity)) {
            // Checkout needs a signed-in account.
            activity.toast(activity.s(R.string.account_sign_in_title));
            return;
        }
        // The language is added here, so keepCalls and buyVip do not set it themselves.
        data.put("lang", language(activity));
        activity.toast(activity.s(R.string.pay_opening));
        Account.functions().getHttpsCallable("createCheckout").call(data)
                .addOnCompleteListener(activity, task -> {
                    if (!task.isSuccessful() || task.getResult() == null) {
                        activity.toast(Account.functionsMessage(activity, task.getException()));
                        return;
                    }
                    Object result = task.getResult().getData();
                    // A result that is not a map is read as an empty map, which leads to the
                    // generic error toast below because it has no url.
                    Map<?, ?> payload = result instanceof Map ? (Map<?, ?>) result : new HashMap<>();
                    // A "free" result means nothing has to be paid: no session is stored, no page
                    // opens, and completion is reported as not VIP.
                    if (Boolean.TRUE.equals(payload.get("free"))) {
                        activity.toast(activity.s(R.string.pay_done_calls));
                        activity.onPaymentCompleted(false);
                        return;
                    }
                    Object url = payload.get("url");
                    Object session = payload.get("sessionId");
                    if (!(url instanceof String)) {
                        activity.toast(activity.s(R.string.account_error_generic));
                        return;
                    }
                    // The session is stored before the page opens, so checkPending can still
                    // confirm it if the return link never arrives.
                    if (session instanceof String) {
                        savePending(activity, (String) session);
                    }
                    open(activity, (String) url);
                });
    }

    static void openPortal(MainActivity activity) {
        Map<String, Object> data = new HashMap<>();
        data.put("lang", language(activity));
        activity.toast(activity.s(R.string.pay_opening));
        Account.functions().getHttpsCallable("billingPortal").call(data)
                .addOnCompleteListener(activity, task -> {
                    // A failed call and a successful call without a url both end in the error
                    // toast; in the latter case the exception passed on is null.
                    Object result = task.isSuccessful() && task.getResult() != null
                        ? task.getResult().getData() : null;
                    Object url = result instanceof Map ? ((Map<?, ?>) result).get("url") : null;
                    if (url instanceof String) {
                        open(activity, (String) url);
                    } else {
                        activity.toast(Account.functionsMessage(activity, task.getException()));
                    }
                });
    }

    private static void open(MainActivity activity, String url) {
        Uri uri = Uri.parse(url);
        try {
            CustomTabColorSchemeParams colors = new CustomTabColorSchemeParams.Builder()
                .setToolbarColor(Ui.BG)
                .setNavigationBarColor(Ui.BG)
                .build();
            CustomTabsIntent tab = new CustomTabsIntent.Builder()
                .setDefaultColorSchemeParams(colors)
                .setShowTitle(true)
                .setShareState(CustomTabsIntent.SHARE_STATE_OFF)
                .build();
            tab.launchUrl(activity, uri);
        } catch (RuntimeException e) {
            // When the Custom Tab cannot be launched, a plain view intent is tried; if that also
            // throws, the user is told no browser is available.
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
            } catch (RuntimeException ex) {
                activity.toast(activity.s(R.string.toast_no_browser));
            }
        }
    }

    static boolean handleReturn(MainActivity activity, Intent intent) {
        Uri data = intent == null ? null : intent.getData();
        // Only links with scheme "briberel" and host "payment" are handled; any other intent
        // returns false and is left to the caller.
        if (data == null || !"briberel".equals(data.getScheme())
            || !"payment".equals(data.getHost())) {
            return false;
        }
        // Clearing the data means a later pass over this same intent returns false instead of
        // confirming the session again.
        intent.setData(null);
        String status = data.getQueryParameter("status");
        String sessionId = data.getQueryParameter("session_id");
        // "cancel" is checked first, so it wins even when a session id is present; a matching
        // session is cleared and then confirmed in the foreground, where a failure stores it
        // again.
        if ("cancel".equals(status)) {
            clearPending(activity);
            activity.toast(activity.s(R.string.pay_cancelled));
        } else if ("portal".equals(status)) {
            Account.refreshRole(activity, activity::afterRoleRefresh);
        } else if (sessionId != null && sessionId.matches(SESSION_PATTERN)) {
            clearPending(activity);
            confirm(activity, sessionId, false);
        }
        return true;
    }

    static void checkPending(MainActivity activity) {
        SharedPreferences prefs = prefs(activity);
        String sessionId = prefs.getString(KEY_PENDING, null);
        if (sessionId == null) return;
        // A missing save time reads as 0, which makes the age huge, so such an entry is cleared.
        long age = System.currentTimeMillis() - prefs.getLong(KEY_PENDING_AT, 0);
        int checks = prefs.getInt(KEY_PENDING_CHECKS, 0);
        // Confirmation is tried at most six times within a day: with checks at 0 through 5 it
        // proceeds, at 6 the entry is dropped.
        if (age > 24 * 60 * 60 * 1000L || checks >= 6) {
            clearPending(activity);
            return;
        }
        // The count is raised before the request, so a check whose result never arrives still uses
        // up an attempt.
        prefs.edit().putInt(KEY_PENDING_CHECKS, checks + 1).apply();
        confirm(activity, sessionId, true);
    }

    private static void confirm(MainActivity activity, String sessionId, boolean background) {
        Map<String, Object> data = new HashMap<>();
        data.put("sessionId", sessionId);
        Account.functions().getHttpsCallable("confirmCheckout").call(data)
                .addOnCompleteListener(activity, task -> {
                    if (!task.isSuccessful() || task.getResult() == null) {
                        // Background failures stay silent and keep the stored entry as it was; a
                        // foreground failure stores the session again, restarting its age and
                        // count.
                        if (!background) {
                            savePending(activity, sessionId);
                            activity.toast(Account.functionsMessage(activity, task.getException()));
                        }
                        return;
                    }
                    Object result = task.getResult().getData();
                    Map<?, ?> payload = result instanceof Map ? (Map<?, ?>) result : new HashMap<>();
                    // A missing status becomes the string "null", which falls to the default case
                    // and leaves any stored session in place.
                    String status = String.valueOf(payload.get("status"));
                    boolean vip = "vip".equals(payload.get("kind"));
                    switch (status) {
                        case "paid":
                            clearPending(activity);
                            activity.toast(activity.s(vip
                                ? R.string.pay_done_vip
                                : R.string.pay_done_calls));
                            activity.onPaymentCompleted(vip);
                            break;
                        case "processing":
                            // In the background a still-processing session is left stored with its
                            // count growing, so checkPending eventually gives up on it.
                            if (!background) {
                                savePending(activity, sessionId);
                                activity.toast(activity.s(R.string.pay_processing));
                            }
                            break;
                        case "expired":
                            clearPending(activity);
                            break;
                        default:
                            break;
                    }
                });
    }

    /**
     * Adds a spacer and a tile taking weight 2 of the row, tinted by the payments mode; any mode
     * other than "live" or "test" uses the muted colour and the "off" text. Always returns true.
     */
    static boolean addAdminTile(MainActivity activity, LinearLayout grid) {
        grid.addView(Ui.spacer(activity, 8, 1));
        LinearLayout tile = Ui.column(activity);
        tile.setPadding(activity.dp(12), activity.dp(10), activity.dp(10), activity.dp(10));
        String mode = Account.paymentsMode(activity);
        int tint = "live".equals(mode) ? Ui.ACCENT
            : "test".equals(mode) ? Ui.AMBER : Ui.MUTED;
        tile.setBackground(Ui.ripple(Ui.rect(Ui.alpha(tint, 0.1f), activity.dp(16)),
            activity.dp(16)));
        tile.addView(Ui.singleLine(Ui.text(activity, activity.s(R.string.admin_payments),
            14, Ui.INK, Ui.BOLD)));
        int description = "live".equals(mode) ? R.string.admin_payments_live
            : "test".equals(mode) ? R.string.admin_payments_test
            : R.string.admin_payments_off;
        tile.addView(Ui.text(activity, activity.s(description), 11.5f, tint, Ui.MEDIUM));
        // Only super admins get a tap action that runs the setup check.
        if (Account.isSuperAdmin(activity)) {
            tile.setOnClickListener(view -> checkSetup(activity));
        }
        grid.addView(tile, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 2));
        return true;
    }

    private static void checkSetup(MainActivity activity) {
        activity.toast(activity.s(R.string.admin_payments_checking));
        // Calls "setupPayments" with no arguments; a failed call or a non-map result shows the
        // error message.
        Account.functions().getHttpsCallable("setupPayments").call()
            .addOnCompleteListener(activity, task -> {
                Object result = task.isSuccessful() && task.getResult() != null
                    ? task.getResult().getData() : null;
                if (!(result instanceof Map)) {
                    activity.toast(Account.functionsMessage(activity, task.getException()));
                    return;
                }
                Map<?, ?> payload = (Map<?, ?>) result;
                if (!Boolean.TRUE.equals(payload.get("configured"))) {
                    activity.toast(activity.s(R.string.admin_payments_missing));
                    return;
                }
                // Any mode other than "live" is reported as ready in test mode; the role is then
                // refreshed so the app sees the current payments state.
                activity.toast(activity.s("live".equals(payload.get("mode"))
                    ? R.string.admin_payments_ready_live
                    : R.string.admin_payments_ready_test));
                Account.refreshRole(activity, activity::afterRoleRefresh);
            });
    }

    private static String language(Context context) {
        String language = AppLanguage.current(context);
        // The app's own language is used when it is Bulgarian or English; otherwise a Bulgarian
        // device locale picks "bg" and every other locale "en".
        if ("bg".equals(language) || "en".equals(language)) return language;
        return "bg".equals(Locale.getDefault().getLanguage()) ? "bg" : "en";
    }

    private static void savePending(Context context, String sessionId) {
        // Saving restarts the entry: the time becomes now and the check count 0, so each save
        // allows a fresh day and six checks.
        prefs(context).edit()
            .putString(KEY_PENDING, sessionId)
            .putLong(KEY_PENDING_AT, System.currentTimeMillis())
            .putInt(KEY_PENDING_CHECKS, 0)
            .apply();
    }

    private static void clearPending(Context context) {
        prefs(context).edit().remove(KEY_PENDING).remove(KEY_PENDING_AT)
            .remove(KEY_PENDING_CHECKS).apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
