/*
 * Takes one stored call through starring, editing and deleting from the main screen's list. Each
 * step is checked both in the CallDatabase and on screen.
 */
package app.briberel;

import static app.briberel.TestSupport.click;
import static app.briberel.TestSupport.find;
import static app.briberel.TestSupport.s;
import static app.briberel.TestSupport.sheet;
import static app.briberel.TestSupport.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class EditCallTest {
    @Test public void starEditAndDeleteACall() throws Exception {
        TestSupport.signIn("user");
        // A 3-second incoming call from a minute ago, stored before launch so the list shows it at
        // once.
        CallRecord call = TestSupport.record("Ana", "SIM", "Incoming",
                System.currentTimeMillis() - 60_000, 3);
        View screen = TestSupport.launch().getWindow().getDecorView();
        // Kept open for the whole test; every get re-reads the row, so each check sees the state
        // after the last action.
        CallDatabase database = new CallDatabase(RuntimeEnvironment.getApplication());

        click(screen, "Ana");
        tap(screen, s(R.string.action_star));
        assertTrue(database.get(call.id).starred);
        // The star's new state is checked by its content description, not by a text.
        assertNotNull(TestSupport.described(screen, s(R.string.action_starred)));

        tap(screen, s(R.string.action_edit));
        // The name field is found by the online_b3_title text.
        TestSupport.field(sheet(), s(R.string.online_b3_title)).setText("Ana Petrova");
        TestSupport.field(sheet(), s(R.string.edit_note_hint)).setText("Asked about the contract");
        click(sheet(), s(R.string.action_save));
        assertEquals("Ana Petrova", database.get(call.id).name);
        assertEquals("Asked about the contract", database.get(call.id).userNote);
        assertNotNull(find(screen, "Ana Petrova"));
        // The note is shown on the row inside curly quotes.
        assertNotNull(find(screen, "“Asked about the contract”"));

        tap(screen, s(R.string.action_delete));
        // The second delete is on the confirmation sheet; the first only opens it.
        click(sheet(), s(R.string.action_delete));
        assertNull(database.get(call.id));
        // Deleting removes the audio file as well as the row, leaving the list empty again.
        assertFalse(new File(call.audioPath).exists());
        assertNotNull(find(screen, s(R.string.empty_vault_title)));
        database.close();
    }
}
