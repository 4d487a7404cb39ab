package app.briberel;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import androidx.work.Configuration;
import androidx.work.impl.WorkDatabase;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;
import androidx.work.impl.WorkManagerImplExtKt;
import com.google.firebase.auth.StandInUsers;
import com.google.firebase.firestore.StandInStore;
import com.google.firebase.storage.StandInBlobs;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Drives the app as a person would: launches it, finds views by their text, clicks them. */
final class TestSupport {
    private TestSupport() {}

    /** MainActivity as the launcher starts it: create, start, resume, visible. */
    static MainActivity launch() {
        startWorkManager();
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
        // A label that nothing clickable holds (a sheet's title) is passed over.
        for (TextView label : texts(root)) {
            if (!label.getText().toString().equalsIgnoreCase(text)) continue;
            View view = label;
            while (!view.isClickable() && view != root && view.getParent() instanceof View) view = (View) view.getParent();
            if (!view.isClickable()) continue;
            view.performClick();
            idle();
            return;
        }
        throw new AssertionError("no view shows \"" + text + "\"");
    }

    /** WorkManager as its start-up initializer (declared in the manifest) starts it with the
     *  process; Robolectric starts no manifest provider, and gives each test a new application. */
    static void startWorkManager() {
        WorkManagerImpl running = WorkManagerImpl.getInstance();
        if (running != null && running.getApplicationContext() == RuntimeEnvironment.getApplication()) return;
        // Built as WorkManager's default path builds it, with the database made here: the default
        // reads a flag from WorkManager's library R class, which this build does not generate.
        Application app = RuntimeEnvironment.getApplication();
        Configuration config = new Configuration.Builder().build();
        WorkManagerTaskExecutor executor = new WorkManagerTaskExecutor(config.getTaskExecutor());
        WorkManagerImpl.setDelegate(WorkManagerImplExtKt.createWorkManager(app, config, executor,
                WorkDatabase.Companion.create(app, executor.getSerialTaskExecutor(), config.getClock(), false)));
    }

    /** The Firebase stand-ins without accounts, documents or files (a new server). */
    static void clearCloud() {
        StandInUsers.reset();
        StandInStore.reset();
        StandInBlobs.reset();
    }

    /** Types into the visible field whose hint is the given one. */
    static void type(View root, String hint, String value) {
        for (TextView view : texts(root)) {
            if (view instanceof EditText && hint.contentEquals(view.getHint())) {
                view.setText(value);
                return;
            }
        }
        throw new AssertionError("no field hints \"" + hint + "\"");
    }

    /** Clicks the view whose content description is the given text (icon buttons). */
    static void clickDescribed(View root, String description) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        assertNotNull("nothing is described as \"" + description + "\"", found.isEmpty() ? null : found);
        found.get(0).performClick();
        idle();
    }
}
