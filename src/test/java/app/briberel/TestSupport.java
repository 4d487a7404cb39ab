package app.briberel;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import androidx.work.Configuration;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.StandInUsers;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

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

    /** A fresh signed-in account whose role claim is set here (the stand-in's test seam, for
     *  tests only), then read by the app's own role refresh. */
    static void signInAs(String role) {
        StandInUsers.reset();
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("owner@example.com", "secret1");
        StandInUsers.setClaim(FirebaseAuth.getInstance().getCurrentUser().getUid(), role);
        Account.refreshRole(RuntimeEnvironment.getApplication(), error -> { });
        idle();
    }

    /** Clicks the view whose content description is the given text (icon buttons). */
    static void clickDescribed(View root, String description) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        assertFalse("nothing is described as \"" + description + "\"", found.isEmpty());
        found.get(0).performClick();
        idle();
    }

    /** Runs the main thread until background work has brought about the condition. */
    static void await(String what, BooleanSupplier done) {
        long end = System.currentTimeMillis() + 60_000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out waiting for " + what + " (last toast: "
                    + ShadowToast.getTextOfLatestToast() + ")", System.currentTimeMillis() < end);
            idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static void awaitToast(String text) {
        await("the toast \"" + text + "\"", () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Answers the document picker that the activity started last with the given document. */
    static void answerPicker(Activity activity, Uri document) {
        ShadowActivity shadow = shadowOf(activity);
        Intent request = shadow.getNextStartedActivityForResult().intent;
        shadow.receiveResult(request, Activity.RESULT_OK, new Intent().setData(document));
        idle();
    }

    /** At process start androidx.startup's provider (in the manifest) starts WorkManager with
     *  the default configuration; Robolectric makes providers only on first use, so the same
     *  start is made here, after dropping the instance an earlier test's app left behind.
     *  WorkManager runs work only in the default process, which Android names after the
     *  package where the manifest names none; Robolectric leaves the name out. */
    static void startWorkManager() {
        RuntimeEnvironment.getApplication().getApplicationInfo().processName = "app.briberel";
        WorkManagerImpl.setDelegate(null);
        ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDefaultInstance", null);
        WorkManager.initialize(RuntimeEnvironment.getApplication(), new Configuration.Builder().build());
    }
}
