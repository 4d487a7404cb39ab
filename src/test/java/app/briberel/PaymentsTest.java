/*
 * Opens the VIP plans from the locked-storage sheet and from the account sheet, and the keep
 * offers from the call days sheet. Each path continues to a payment that answers with a not-ready
 * toast. The payment return link is checked to clear a saved pending session. An install from the
 * Play store is checked to route purchases through Play Billing, which reports itself unavailable
 * here.
 */
package app.briberel;

import static app.briberel.TestSupport.click;
import static app.briberel.TestSupport.find;
import static app.briberel.TestSupport.s;
import static app.briberel.TestSupport.sheet;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import com.google.firebase.firestore.FirebaseFirestore;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** VIP plans, keeping call days and the payment return link; payments answer unpaid here. */
@RunWith(RobolectricTestRunner.class)
public class PaymentsTest {

    /**
     * Signs in before launch, so the activity starts already signed in.
     */
    private static MainActivity signedIn() {
        TestSupport.signIn("user");
        return TestSupport.launch();
    }

    private static void openSettings(MainActivity activity) {
        TestSupport.tap(activity.getWindow().getDecorView(), s(R.string.settings_title));
    }

    /** On the VIP sheet: both plans with their prices; the monthly one chosen and continued. */
    private static void choosePlan(MainActivity activity, String expectedToast) {
        // Both plan labels must match what Payments.money renders for Account.price of each plan
        // key with its default.
        View plans = sheet();
        assertNotNull(find(plans, s(R.string.vip_yearly_price,
                Payments.money(activity, Account.price(activity, "vipYear", 7999)))));
        assertNotNull(find(plans, s(R.string.vip_monthly_price,
                Payments.money(activity, Account.price(activity, "vipMonth", 999)))));
        click(plans, s(R.string.vip_monthly));
        // Clears earlier toasts so the wait below can only be satisfied by the one this click
        // raises.
        ShadowToast.reset();
        click(plans, s(R.string.vip_continue));
        TestSupport.awaitToast(expectedToast);
    }

    @Test public void lockedSheetOpensVipPlans() throws Exception {
        MainActivity activity = signedIn();
        openSettings(activity);
        // The locked-storage row in settings leads to the VIP sheet.
        click(sheet(), s(R.string.locked_storage_title));
        click(sheet(), s(R.string.vip_get));
        choosePlan(activity, s(R.string.pay_not_ready));
    }

    @Test public void accountSheetOpensVipPlans() throws Exception {
        MainActivity activity = signedIn();
        // Tapping the app's name opens the account sheet.
        click(activity.getWindow().getDecorView(), "BribeRel");
        click(sheet(), s(R.string.vip_get));
        choosePlan(activity, s(R.string.pay_not_ready));
    }

    @Test public void callDaysKeepADayAndAWeek() throws Exception {
        MainActivity activity = signedIn();
        // Over a week back, so the day's label is a date that midnight does not change.
        long now = System.currentTimeMillis() - 8 * 86_400_000L;
        Map<String, Object> call = new HashMap<>();
        call.put("recordedAt", now);
        call.put("day", new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(now));
        call.put("durationSeconds", 60L);
        // The call exists only in Firestore under the signed-in uid; the call days sheet reads it
        // from there.
        FirebaseFirestore.getInstance().document("users/" + Account.uid(activity) + "/calls/c1").set(call);
        String keepDay = s(R.string.days_keep_price,
                Payments.label(activity, "day", Account.price(activity, "day", 99)));
        String keepWeek = s(R.string.days_keep_week_price,
                Payments.label(activity, "week", Account.price(activity, "week", 399)));
        // The first pass buys the day, the second the whole week. Each pass reopens settings and
        // the call days sheet, since the previous purchase attempt leaves them changed.
        for (boolean week : new boolean[]{false, true}) {
            openSettings(activity);
            click(sheet(), s(R.string.days_title));
            View days = sheet();
            // The offers appear only after the Firestore read, hence the wait.
            TestSupport.await("the keep offers", () -> find(days, keepWeek) != null);
            click(days, keepDay);
            View keep = sheet();
            assertNotNull(find(keep, s(R.string.buy_fair_title)));
            ShadowToast.reset();
            // The keep sheet's choices are titled by the day's label or by the range of the week
            // that holds the call.
            click(keep, week ? s(R.string.buy_week_title, Ui.weekRange(activity, CloudSync.weekStart(now)))
                    : s(R.string.buy_day_title, Ui.dayLabel(activity, now)));
            TestSupport.awaitToast(s(R.string.pay_not_ready));
        }
    }

    @Test public void cancelledPaymentReturnClearsThePendingSession() {
        Context app = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = app.getSharedPreferences("briberel_payments", Context.MODE_PRIVATE);
        // A session saved as if a checkout had started just now, so it is not treated as stale.
        prefs.edit().putString("pending_session", "cs_test_abc")
                .putLong("pending_at", System.currentTimeMillis()).apply();
        // The browser hands the link to whichever activity the manifest names for it.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("briberel://payment?status=cancel"))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        // Resolves the link through the manifest's intent filters, proving MainActivity is the one
        // that receives it.
        link.setComponent(link.resolveActivity(app.getPackageManager()));
        assertEquals(MainActivity.class.getName(), link.getComponent().getClassName());
        Robolectric.buildActivity(MainActivity.class, link).setup();
        assertEquals(s(R.string.pay_cancelled), ShadowToast.getTextOfLatestToast());
        // A cancelled return must both show its toast and drop the pending session.
        assertFalse(prefs.contains("pending_session"));
    }

    @Test public void playInstallsBuyThroughPlayBilling() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Marks the app as installed from the Play store package, so the activity is expected to
        // set up Play Billing.
        shadowOf(app.getPackageManager()).setInstallSourceInfo(app.getPackageName(),
                "com.android.vending", "com.android.vending");
        MainActivity activity = signedIn();
        assertNotNull(activity.playBilling);
        click(activity.getWindow().getDecorView(), "BribeRel");
        click(sheet(), s(R.string.vip_get));
        // Play installs show the Play terms on the VIP sheet.
        assertNotNull(find(sheet(), s(R.string.vip_terms_play)));
        // Google Play is not on this machine: the billing library reports it unavailable.
        choosePlan(activity, s(R.string.pay_play_unavailable));
    }
}
