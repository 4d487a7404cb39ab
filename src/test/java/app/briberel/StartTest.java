/*
 * Launches the app as the launcher would, with no account signed in. It checks that the main
 * screen shows its sign-in status, stats, All chip, list title and signed-out empty-state heading.
 */
package app.briberel;

import static org.junit.Assert.assertNotNull;

import android.view.View;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test public void launcherOpensTheMainScreen() {
        View screen = TestSupport.launch().getWindow().getDecorView();
        for (int id : new int[]{R.string.status_sign_in, R.string.stat_calls, R.string.chip_all,
                R.string.list_recordings, R.string.empty_signed_out_title}) {
            // The expected text doubles as the failure message, naming the missing label.
            assertNotNull(TestSupport.s(id), TestSupport.find(screen, TestSupport.s(id)));
        }
    }
}
