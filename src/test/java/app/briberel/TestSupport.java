package app.briberel;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.StandInUsers;
import com.google.firebase.firestore.StandInStore;
import com.google.firebase.functions.StandInBackend;
import com.google.firebase.storage.StandInBlobs;
import de.sciss.jump3r.lowlevel.LameEncoder;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import javax.sound.sampled.AudioFormat;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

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

    /** The first view of this kind in the tree, or null. */
    static <T extends View> T first(View root, Class<T> kind) {
        if (kind.isInstance(root)) return kind.cast(root);
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = first(((ViewGroup) root).getChildAt(i), kind);
            if (found != null) return found;
        }
        return null;
    }

    /** The visible text field whose hint is the given text, or null. */
    static EditText field(View root, String hint) {
        for (TextView view : texts(root)) {
            if (view instanceof EditText && hint.contentEquals(String.valueOf(view.getHint()))) {
                return (EditText) view;
            }
        }
        return null;
    }

    /** The visible view whose content description is the given text, or null. */
    static View described(View root, String description) {
        if (root.getVisibility() != View.VISIBLE) return null;
        if (description.contentEquals(String.valueOf(root.getContentDescription()))) return root;
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = described(group.getChildAt(i), description);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Taps the button with the given content description (icon buttons, row actions). */
    static void tap(View root, String description) {
        View view = described(root, description);
        assertNotNull("no view is described as \"" + description + "\"", view);
        view.performClick();
        idle();
    }

    /** Signs a fresh account in through the Auth stand-in; a role other than "user" is set as
     *  the test seam's claim and fetched by the app's own role refresh. Returns its uid. */
    static String signIn(String role) {
        clearCloud();
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("owner@example.com", "secret1");
        Context app = RuntimeEnvironment.getApplication();
        String uid = Account.uid(app);
        if (!"user".equals(role)) {
            StandInUsers.setClaim(uid, role);
            Account.refreshRole(app, error -> { });
            idle();
        }
        return uid;
    }

    /** Stores a call of the signed-in account as the recorder does: an MP3 of the given length
     *  in the private recordings folder and its row in CallDatabase. */
    static CallRecord record(String name, String source, String direction, long timestamp, int seconds)
            throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        CallRecord call = new CallRecord();
        call.name = name;
        call.source = source;
        call.direction = direction;
        call.timestamp = timestamp;
        call.retainFrom = timestamp;
        call.durationSeconds = seconds;
        call.ownerUid = String.valueOf(Account.uid(app));
        File folder = PhoneStorageArchive.privateRecordingsFolder(app);
        folder.mkdirs();
        File audio = new File(folder, "call_" + timestamp + ".mp3");
        // A quiet 440 Hz tone, 8 kHz mono, encoded to MP3 by the encoder the app ships.
        LameEncoder encoder = new LameEncoder(new AudioFormat(8000f, 16, 1, true, false), 16,
                LameEncoder.CHANNEL_MODE_MONO, LameEncoder.QUALITY_LOWEST, false);
        byte[] pcm = new byte[encoder.getPCMBufferSize()];
        byte[] mp3 = new byte[encoder.getMP3BufferSize()];
        try (FileOutputStream out = new FileOutputStream(audio)) {
            for (int sample = 0; sample < seconds * 8000; ) {
                for (int i = 0; i < pcm.length; i += 2, sample++) {
                    short value = (short) (2000 * Math.sin(2 * Math.PI * 440 * sample / 8000.0));
                    pcm[i] = (byte) value;
                    pcm[i + 1] = (byte) (value >> 8);
                }
                out.write(mp3, 0, encoder.encodeBuffer(pcm, 0, pcm.length, mp3));
            }
            out.write(mp3, 0, encoder.encodeFinish(mp3));
        }
        encoder.close();
        call.audioPath = audio.getAbsolutePath();
        CallDatabase database = new CallDatabase(app);
        call.id = database.insert(call);
        database.close();
        return call;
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

    /** The Firebase stand-ins without accounts, documents or files (a new server). */
    static void clearCloud() {
        StandInUsers.reset();
        StandInStore.reset();
        StandInBlobs.reset();
        StandInBackend.setClockOffset(0);
    }

    /** Types into the visible field whose hint is the given one. */
    static void type(View root, String hint, String value) {
        EditText view = field(root, hint);
        if (view == null) throw new AssertionError("no field hints \"" + hint + "\"");
        view.setText(value);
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
}
