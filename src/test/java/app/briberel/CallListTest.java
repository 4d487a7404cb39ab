/*
 * Walks the main screen from its empty states to a list of calls grouped under day headers, with
 * totals tiles above them. Signed out, signed in with no calls, and the starred filter with
 * nothing starred each show their own message. Three stored calls then appear after the
 * finished-call broadcast, and the day summaries and tiles are checked against their sums.
 */
package app.briberel;

import static app.briberel.TestSupport.click;
import static app.briberel.TestSupport.find;
import static app.briberel.TestSupport.s;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The 2000dp-tall screen lets the list lay out more of its rows as views at once.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class CallListTest {
    /** The summary beside a day header: its count and talk time. */
    private static String daySummary(View screen, String day) {
        TextView label = find(screen, day);
        assertNotNull(day, label);
        // Takes the summary as the second child of the header's parent, so any change to that
        // row's layout breaks this with a cast error or a null.
        return ((TextView) ((ViewGroup) label.getParent()).getChildAt(1)).getText().toString();
    }

    @Test public void callsAreGroupedByDayWithTilesAndEmptyStates() throws Exception {
        MainActivity activity = TestSupport.launch();
        View screen = activity.getWindow().getDecorView();
        assertNotNull(find(screen, s(R.string.empty_signed_out_title)));

        TestSupport.signIn("user");
        // The sign-in happens after launch, so the activity is told of it before idle lets its
        // reload finish.
        activity.onAccountChanged();
        TestSupport.idle();
        assertNotNull(find(screen, s(R.string.empty_vault_title)));
        // Starred with no calls stored gives both the nothing-here message and the no-view
        // message.
        click(screen, s(R.string.chip_starred));
        assertNotNull(find(screen, s(R.string.empty_nothing)));
        assertNotNull(find(screen, s(R.string.empty_no_view)));
        // Back to all calls, so the later checks see every stored call.
        click(screen, s(R.string.chip_all));

        // The offsets assume dayKey gives the start of today: +9 h and +10 h fall today, and −14 h
        // falls at 10:00 yesterday.
        long today = Ui.dayKey(System.currentTimeMillis());
        TestSupport.record("Ana", "SIM", "Incoming", today + 9 * 3_600_000L, 40);
        TestSupport.record("Boris", "Viber", "Outgoing", today + 10 * 3_600_000L, 25);
        TestSupport.record("Vera", "SIM", "Outgoing", today - 14 * 3_600_000L, 15);
        // The recorder announces a finished call; the screen reloads on it.
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent("app.briberel.auto.FINISHED").setPackage("app.briberel"));
        TestSupport.idle();

        // Today's 40 s + 25 s = 65 s shows in whole minutes as "1 min", while yesterday's 15 s
        // stays in seconds.
        assertEquals("2 calls · 1 min", daySummary(screen, s(R.string.today)));
        assertEquals("1 call · 15 s", daySummary(screen, s(R.string.yesterday)));
        assertNotNull(find(screen, "Vera"));
        // The tiles cover all three calls: 80 s of talk shows as 1 min, and 80 / 3 ≈ 26.7 s shows
        // as 0:26, so the average is cut, not rounded.
        assertNotNull(find(screen, "3 calls"));
        assertNotNull(find(screen, s(R.string.talk_m, 1)));
        assertNotNull(find(screen, s(R.string.stat_avg, "0:26")));
        assertNull(find(screen, s(R.string.empty_vault_title)));
    }
}
