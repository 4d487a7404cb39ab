/*
 * Switches the app's language from the settings sheet to Bulgarian and back to English, checking
 * main-screen texts after each switch. The choice goes to LocaleManager; the test reads the chosen
 * tag back, applies it as a resource qualifier and recreates the activity, standing in for what
 * Android does itself.
 */
package app.briberel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.LocaleManager;
import android.content.Intent;
import android.view.View;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LanguageTest {
    @Test public void languageSheetSwitchesTheMainScreenToBulgarianAndBack() {
        // Launched from the launcher intent, as a person would start the app.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("app.briberel");
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class, launch).setup();

        // Labels are given as literal texts, since each navigation must be done in the language
        // the screen shows at that moment.
        choose(controller, "Settings", "Language", "Български (Bulgarian)");
        View screen = controller.get().getWindow().getDecorView();
        for (String text : new String[]{"ВХОД", "Влезте, за да записвате", "Разговори",
                "Време в разговор", "Всички", "Входящи", "Записи"}) {
            assertNotNull(text, TestSupport.find(screen, text));
        }

        // Navigating by the Bulgarian labels proves the first switch took hold.
        choose(controller, "Настройки", "Език", "English (английски)");
        screen = controller.get().getWindow().getDecorView();
        for (String text : new String[]{"Sign in to record", "Talk time", "All", "Recordings"}) {
            assertNotNull(text, TestSupport.find(screen, text));
        }
    }

    /** Settings (icon button), its language row, then a language; then Android's part. */
    private static void choose(ActivityController<MainActivity> controller, String settings,
            String row, String language) {
        TestSupport.tap(controller.get().getWindow().getDecorView(), settings);
        TestSupport.click(TestSupport.sheet(), row);
        TestSupport.click(TestSupport.sheet(), language);
        // From API 33 the app hands its choice to LocaleManager; Android then applies the app's
        // locale and recreates the activity, which the test does here.
        String tag = controller.get().getSystemService(LocaleManager.class)
                .getApplicationLocales().toLanguageTags();
        // The tag must be exactly "en" or "bg", with no region attached.
        assertEquals(language.startsWith("English") ? "en" : "bg", tag);
        // The leading "+" adds the language to the qualifiers already set, instead of replacing
        // them.
        RuntimeEnvironment.setQualifiers("+" + tag);
        // Recreation reloads the resources, so the texts come from the new locale.
        controller.recreate();
        TestSupport.idle();
    }
}
