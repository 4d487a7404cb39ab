package app.briberel;

import static app.briberel.TestSupport.click;
import static app.briberel.TestSupport.find;
import static app.briberel.TestSupport.s;
import static app.briberel.TestSupport.sheet;
import static app.briberel.TestSupport.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.StandInUsers;
import com.google.firebase.auth.UserProfileChangeRequest;
import com.google.firebase.firestore.FirebaseFirestore;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Register, sign in, sign out, delete and the role refresh, through the account sheets. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * The application context, used to read Account state and to set the device id.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Creates an account with the password "correct-horse", which the tests later sign in with,
     * and gives it a display name. Creating an account signs it in, so the uid is read before
     * signing out again. Each test therefore starts signed out unless it signs in itself.
     */
    private static String existing(String name, String email) {
        FirebaseAuth auth = FirebaseAuth.getInstance();
        auth.createUserWithEmailAndPassword(email, "correct-horse");
        auth.getCurrentUser().updateProfile(new UserProfileChangeRequest.Builder().setDisplayName(name).build());
        String uid = auth.getCurrentUser().getUid();
        auth.signOut();
        return uid;
    }

    /** The sign-in sheet, opened by tapping the app's identity in the header. */
    private static View signInSheet(MainActivity activity) {
        click(activity.getWindow().getDecorView(), "BribeRel");
        return sheet();
    }

    @Test public void registerThenVerify() {
        MainActivity activity = TestSupport.launch();
        View sheet = signInSheet(activity);
        // An empty password is tried first; the sheet must show its own error before any server
        // call.
        type(sheet, s(R.string.account_password), "");
        type(sheet, s(R.string.account_email), "ana@example.com");
        click(sheet, s(R.string.account_sign_in));
        assertNotNull(find(sheet, s(R.string.account_password_empty)));
        // Register mode labels its password field differently, so later typing uses
        // account_password_hint_new.
        click(sheet, s(R.string.account_new_here));
        type(sheet, s(R.string.account_name), "Ana");
        // "ana-at-example" has no @ and must be refused as invalid before the length check is
        // reached.
        type(sheet, s(R.string.account_email), "ana-at-example");
        type(sheet, s(R.string.account_password_hint_new), "long-enough");
        click(sheet, s(R.string.account_create));
        assertNotNull(find(sheet, s(R.string.account_email_invalid)));
        type(sheet, s(R.string.account_email), "ana@example.com");
        type(sheet, s(R.string.account_password_hint_new), "short");
        click(sheet, s(R.string.account_create));
        assertNotNull(find(sheet, s(R.string.account_password_short)));
        type(sheet, s(R.string.account_password_hint_new), "long-enough");
        click(sheet, s(R.string.account_create));
        assertEquals(s(R.string.account_verify_sent, "ana@example.com"), ShadowToast.getTextOfLatestToast());
        // A new account cannot record until its address is verified.
        assertFalse(Account.canRecord(app));

        // Tapping the header again now opens the account sheet, which shows the unverified state.
        click(activity.getWindow().getDecorView(), "BribeRel");
        View account = sheet();
        assertNotNull(find(account, s(R.string.account_unverified_title)));
        click(account, s(R.string.account_i_verified));
        assertEquals(s(R.string.account_verified_ok), ShadowToast.getTextOfLatestToast());
        assertTrue(Account.canRecord(app));

        // The same address cannot be registered twice.
        Account.signOut(app);
        sheet = signInSheet(activity);
        click(sheet, s(R.string.account_new_here));
        // The upper-case variant of the already registered address is still reported as taken.
        type(sheet, s(R.string.account_email), "ANA@example.com");
        type(sheet, s(R.string.account_password_hint_new), "another-one");
        click(sheet, s(R.string.account_create));
        assertNotNull(find(sheet, s(R.string.account_email_taken)));
    }

    @Test public void signInResetAndWrongPassword() {
        // The seeded user is signed out, so the launch shows the sign-in sheet.
        existing("Boris", "boris@example.com");
        MainActivity activity = TestSupport.launch();
        View sheet = signInSheet(activity);
        type(sheet, s(R.string.account_email), "boris@example.com");
        // Only the email is filled in; the reset is requested for that address.
        click(sheet, s(R.string.account_forgot));
        assertEquals(s(R.string.account_reset_sent, "boris@example.com"), ShadowToast.getTextOfLatestToast());
        type(sheet, s(R.string.account_password), "wrong-horse");
        click(sheet, s(R.string.account_sign_in));
        assertNotNull(find(sheet, s(R.string.account_wrong_login)));
        type(sheet, s(R.string.account_password), "correct-horse");
        click(sheet, s(R.string.account_sign_in));
        // The welcome toast and the header subtitle both use the stored display name.
        assertEquals(s(R.string.account_signed_in, "Boris"), ShadowToast.getTextOfLatestToast());
        assertNotNull(find(activity.getWindow().getDecorView(), s(R.string.header_subtitle, "Boris")));
    }

    @Test public void signOutAndDeleteAccount() {
        String uid = existing("Vera", "vera@example.com");
        FirebaseAuth.getInstance().signInWithEmailAndPassword("vera@example.com", "correct-horse");
        // A cloud call document is seeded so the deletion can be shown to remove the user's data
        // too.
        FirebaseFirestore.getInstance().document("users/" + uid + "/calls/k1").set(new HashMap<>());
        MainActivity activity = TestSupport.launch();
        click(activity.getWindow().getDecorView(), "BribeRel");
        click(sheet(), s(R.string.account_sign_out));
        assertEquals(s(R.string.account_signed_out), ShadowToast.getTextOfLatestToast());
        assertFalse(Account.signedIn(app));

        // The sign-in here bypasses the UI, so onAccountChanged is called to make the activity
        // show the signed-in settings.
        FirebaseAuth.getInstance().signInWithEmailAndPassword("vera@example.com", "correct-horse");
        activity.onAccountChanged();
        TestSupport.tap(activity.getWindow().getDecorView(), s(R.string.settings_title));
        // Delete is tapped twice: the second tap, on whichever sheet is now on top, confirms.
        click(sheet(), s(R.string.account_delete));
        click(sheet(), s(R.string.account_delete));
        assertEquals(s(R.string.account_deleted), ShadowToast.getTextOfLatestToast());
        assertFalse(Account.signedIn(app));
        // Deletion removes the auth user as well as the calls document checked next.
        assertNull(StandInUsers.byEmail("vera@example.com"));
        assertFalse(FirebaseFirestore.getInstance().document("users/" + uid + "/calls/k1").get().getResult().exists());
    }

    @Test public void roleRefreshStoresServerStateAndLimitsDevices() {
        existing("Gala", "gala@example.com");
        FirebaseAuth.getInstance().signInWithEmailAndPassword("gala@example.com", "correct-horse");
        // Each pass sets a different ANDROID_ID, so two devices register on the same account.
        for (String device : new String[]{"phone-1", "phone-2"}) {
            Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, device);
            // The error starts as "pending", so the assertNull proves the callback ran and
            // reported no error.
            AtomicReference<String> error = new AtomicReference<>("pending");
            Account.refreshRole(app, error::set);
            TestSupport.idle();
            assertNull(error.get());
        }
        assertTrue(Account.roleKnown(app));
        assertEquals(Account.ROLE_USER, Account.role(app));
        // The week price stored by the refresh must be 399, not the 0 passed as the default.
        assertEquals(399, Account.price(app, "week", 0));
        // The server time kept by the refresh must lie within a minute of the local clock.
        assertTrue(Math.abs(Account.trustedNow(app) - System.currentTimeMillis()) < 60_000);

        // A third device is over the account's limit: opening the account refreshes the role
        // and the server refuses this device.
        MainActivity activity = TestSupport.launch();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "phone-3");
        click(activity.getWindow().getDecorView(), "BribeRel");
        // The refused device is blocked and signed out.
        assertEquals(s(R.string.account_device_limit), ShadowToast.getTextOfLatestToast());
        assertTrue(Account.deviceBlocked(app));
        assertFalse(Account.signedIn(app));
    }

    @Test public void errorsMapToTheirTexts() {
        MainActivity activity = TestSupport.launch();
        AtomicReference<String> error = new AtomicReference<>();
        // A five-character password is rejected as weak; the name is left empty.
        Account.register(activity, "", "weak@example.com", "12345", error::set);
        TestSupport.idle();
        assertEquals(s(R.string.account_weak_password), error.get());
        // An unknown address maps to the same text as a wrong password.
        Account.signInWithEmail(activity, "nobody@example.com", "whatever", error::set);
        TestSupport.idle();
        assertEquals(s(R.string.account_wrong_login), error.get());
        // Server refusals: a plain account may neither list users nor set roles.
        existing("Dan", "dan@example.com");
        FirebaseAuth.getInstance().signInWithEmailAndPassword("dan@example.com", "correct-horse");
        // listUsers reports through a three-argument callback; only its error is kept here.
        Account.listUsers(activity, (users, stats, err) -> error.set(err));
        TestSupport.idle();
        assertEquals(s(R.string.account_permission_denied), error.get());
        Account.setRole(activity, "dan@example.com", "vip", error::set);
        TestSupport.idle();
        assertEquals(s(R.string.account_permission_denied), error.get());
    }

    /** The figure of the overview tile with the given label. */
    private static String tile(View panel, int label) {
        // Relies on the figure being the first child of the label's parent view.
        return ((TextView) ((ViewGroup) find(panel, s(label)).getParent()).getChildAt(0)).getText().toString();
    }

    /**
     * Signs in as the given seeded user, opens the account sheet from the header and returns the
     * admin panel sheet.
     */
    private static View adminPanel(String email) {
        FirebaseAuth.getInstance().signInWithEmailAndPassword(email, "correct-horse");
        MainActivity activity = TestSupport.launch();
        click(activity.getWindow().getDecorView(), "BribeRel");
        click(sheet(), s(R.string.admin_panel));
        return sheet();
    }

    @Test public void adminPanelListsAccounts() {
        existing("Ema", "ema@example.com");
        // Ema stays a plain user and Ivo is an admin, which gives the totals 2, 1 and 1 checked
        // below.
        StandInUsers.setClaim(existing("Ivo", "ivo@example.com"), "admin");
        View panel = adminPanel("ivo@example.com");
        assertEquals("2", tile(panel, R.string.admin_stat_total));
        assertEquals("1", tile(panel, R.string.admin_stat_free));
        assertEquals("1", tile(panel, R.string.admin_stat_admins));
        assertNotNull(find(panel, "Ema"));
        // A filter chip's text is its label, two spaces and its count.
        click(panel, s(R.string.admin_stat_admins) + "  1");
        assertNull(find(panel, "Ema"));
        assertNotNull(find(panel, "Ivo"));
        click(panel, s(R.string.chip_all) + "  2");
        // The search is typed in upper case and still matches Ema's address, while Ivo is filtered
        // out.
        type(panel, s(R.string.admin_search_hint), "EMA@");
        assertNull(find(panel, "Ivo"));
        // A plain admin sees the details but no actions.
        click(panel, "Ema");
        assertNotNull(find(sheet(), s(R.string.admin_only_super)));
        assertNull(find(sheet(), s(R.string.admin_delete)));
    }

    @Test public void superAdminSetsRolesUnlocksAndDeletes() {
        // Two super admins are seeded so that one can try to change the other.
        StandInUsers.setClaim(existing("Sia", "sia@example.com"), "superadmin");
        StandInUsers.setClaim(existing("Sam", "sam@example.com"), "superadmin");
        // Ema's uid is kept to check her documents after the unlock and the delete.
        String ema = existing("Ema", "ema@example.com");
        FirebaseFirestore.getInstance().document("users/" + ema + "/calls/k1").set(new HashMap<>());
        View panel = adminPanel("sia@example.com");

        type(panel, s(R.string.account_email), "ema@example.com");
        click(panel, s(R.string.admin_add_vip));
        assertEquals(s(R.string.admin_role_set, "ema@example.com", s(R.string.role_vip)), ShadowToast.getTextOfLatestToast());
        assertEquals("vip", StandInUsers.role(StandInUsers.byEmail("ema@example.com")));
        type(panel, s(R.string.account_email), "nobody@example.com");
        click(panel, s(R.string.admin_add_admin));
        // An address with no account gives its own toast.
        assertEquals(s(R.string.admin_no_such_user), ShadowToast.getTextOfLatestToast());
        type(panel, s(R.string.account_email), "sam@example.com");
        click(panel, s(R.string.admin_add_admin));
        // A super admin's role cannot be changed, even by another super admin.
        assertEquals(s(R.string.admin_cannot_change_super), ShadowToast.getTextOfLatestToast());

        click(panel, "Ema");
        // Unlock, like delete, needs a second tap to confirm.
        click(sheet(), s(R.string.admin_unlock));
        click(sheet(), s(R.string.admin_unlock));
        assertEquals(s(R.string.admin_unlocked, "ema@example.com"), ShadowToast.getTextOfLatestToast());
        // The unlock writes an unlocked document under the same id as the seeded call k1.
        assertTrue(FirebaseFirestore.getInstance().document("users/" + ema + "/unlocked/k1").get().getResult().exists());

        click(panel, "Ema");
        click(sheet(), s(R.string.admin_delete));
        // The delete is confirmed on the sheet that opens after the first tap.
        click(sheet(), s(R.string.action_delete));
        assertEquals(s(R.string.admin_deleted, "ema@example.com"), ShadowToast.getTextOfLatestToast());
        assertNull(StandInUsers.byEmail("ema@example.com"));
        assertNull(find(panel, "Ema"));
    }
}
