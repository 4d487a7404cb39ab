package app.briberel;

import static app.briberel.TestSupport.click;
import static app.briberel.TestSupport.find;
import static app.briberel.TestSupport.s;
import static app.briberel.TestSupport.sheet;
import static app.briberel.TestSupport.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.view.View;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class SettingsTest {
    /** Settings (the top bar's icon button), then one of its rows. */
    private static void open(View screen, int row) {
        tap(screen, s(R.string.settings_title));
        click(sheet(), s(row));
    }

    @Test public void checklistStorageGuideLanguageAndBackupReminder() throws Exception {
        TestSupport.signIn("vip");
        CallRecord call = TestSupport.record("Ana", "SIM", "Incoming",
                System.currentTimeMillis() - 60_000, 3);
        MainActivity activity = TestSupport.launch();
        View screen = activity.getWindow().getDecorView();

        // A privileged account with calls and no backup is reminded; hiding it lasts.
        assertNotNull(find(screen, s(R.string.backup_strip_never)));
        tap(screen, s(R.string.backup_strip_hide));
        assertNull(find(screen, s(R.string.backup_strip_never)));
        View again = TestSupport.launch().getWindow().getDecorView();
        assertNull(find(again, s(R.string.backup_strip_never)));

        // Phone copies (on by default) is the one item done of six.
        tap(screen, s(R.string.settings_title));
        assertNotNull(find(sheet(), s(R.string.settings_setup_done, 1, 6)));
        click(sheet(), s(R.string.setup_checklist));
        assertNotNull(find(sheet(), s(R.string.setup_copies)));
        assertNotNull(find(sheet(), s(R.string.done)));
        assertNotNull(find(sheet(), s(R.string.setup_contacts)));

        open(screen, R.string.settings_where);
        assertNotNull(find(sheet(), s(R.string.storage_library_body,
                Ui.size(activity, new File(call.audioPath).length()))));
        assertNotNull(find(sheet(), s(R.string.storage_copies_on, "Recordings", 0, 1)));

        open(screen, R.string.settings_guide);
        assertNotNull(find(sheet(), s(R.string.guide_1_title)));
        assertNotNull(find(sheet(), s(R.string.guide_6_title)));

        // Bulgarian and English recreate the screen (LanguageTest); back to the system language.
        open(screen, R.string.settings_language);
        click(sheet(), s(R.string.language_english));
        assertEquals("en", AppLanguage.current(activity));
        open(screen, R.string.settings_language);
        click(sheet(), s(R.string.language_system));
        assertEquals("", AppLanguage.current(activity));
        tap(screen, s(R.string.settings_title));
        assertNotNull(find(sheet(), s(R.string.language_system)));
    }
}
