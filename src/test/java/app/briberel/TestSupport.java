package app.briberel;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.StandInUsers;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Drives the app as a person would: launches it, finds views by their text, clicks them. */
final class TestSupport {
    private TestSupport() {}

    /** MainActivity as the launcher starts it: create, start, resume, visible. */
    static MainActivity launch() {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("app.briberel");
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    static String s(int id, Object... args) {
        return RuntimeEnvironment.getApplication().getString(id, args);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The decor view of the dialog or sheet shown last. */
    static View sheet() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("no sheet is shown", dialog);
        return dialog.getWindow().getDecorView();
    }

    static List<TextView> texts(View root) {
        List<TextView> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View view, List<TextView> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) out.add((TextView) view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
        }
    }

    /** The visible text view whose text is the given one (case aside), or null. */
    static TextView find(View root, String text) {
        for (TextView view : texts(root)) {
            if (view.getText().toString().equalsIgnoreCase(text)) return view;
        }
        return null;
    }

    /** Clicks the nearest clickable view that holds the given text. */
    static void click(View root, String text) {
        View view = find(root, text);
        assertNotNull("no view shows \"" + text + "\"", view);
        while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
        idle();
    }

    /** Clicks the view whose content description is the given one (icon buttons, action circles). */
    static void clickDescribed(View root, String description) {
        View view = described(root, description);
        assertNotNull("no view is described as \"" + description + "\"", view);
        view.performClick();
        idle();
    }

    private static View described(View view, String description) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (description.contentEquals(String.valueOf(view.getContentDescription()))) return view;
        if (!(view instanceof ViewGroup)) return null;
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            View found = described(((ViewGroup) view).getChildAt(i), description);
            if (found != null) return found;
        }
        return null;
    }

    interface Check { boolean ok() throws Exception; }

    /** Runs the main looper until work of the app's background threads shows (10 s at most). */
    static void waitFor(Check check) throws Exception {
        for (long end = System.currentTimeMillis() + 10_000; !check.ok(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
        }
    }

    /** Registers and signs in a fresh account whose role claim is set here (tests only); returns its uid. */
    static String signIn(String role) {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(
                java.util.UUID.randomUUID() + "@example.com", "secret1");
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        StandInUsers.setClaim(uid, role);
        Account.refreshRole(RuntimeEnvironment.getApplication(), error -> { });
        idle();
        return uid;
    }
}
