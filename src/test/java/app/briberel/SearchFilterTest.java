/*
 * Checks that the main screen's filter chips and search narrow the call list, and that each chip's
 * badge matches the count shown beside the list title. The single test seeds five calls of a
 * signed-in account across three sources and both directions, stars one, and launches the
 * activity. It then clicks each chip in turn and reads the resulting title through listTitle.
 * Search is checked last: the main looper is advanced past the typing pause before results are
 * read.
 */
package app.briberel;

import static app.briberel.TestSupport.click;
import static app.briberel.TestSupport.find;
import static app.briberel.TestSupport.record;
import static app.briberel.TestSupport.s;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class SearchFilterTest {
    /**
     * The count text as the calls_count plural renders it, so the expected text follows the same
     * quantity form the app uses for 1, 2 or 5.
     */
    private static String calls(int count) {
        return RuntimeEnvironment.getApplication().getResources()
                .getQuantityString(R.plurals.calls_count, count, count);
    }

    /** The list title beside the list count that reads the given text. */
    private static String listTitle(View screen, String count) {
        TextView view = find(screen, count);
        assertNotNull(count, view);
        // The title is read as the first child of the count's parent, so this relies on the title
        // and the count sharing one parent, with the title first.
        return ((TextView) ((ViewGroup) view.getParent()).getChildAt(0)).getText().toString();
    }

    @Test public void searchAndChipsNarrowTheListWithTheirCounts() throws Exception {
        TestSupport.signIn("user");
        long now = System.currentTimeMillis();
        // Only Ana's record is kept, because its id is needed to star it below.
        CallRecord ana = record("Ana", "SIM", "Incoming", now - 60_000, 3);
        record("Boris", "SIM", "Outgoing", now - 120_000, 3);
        record("Vera", "Viber", "Incoming", now - 180_000, 3);
        record("Gosho", "Viber", "Outgoing", now - 240_000, 3);
        record("Dana", "Signal", "Outgoing", now - 300_000, 3);
        // Starring goes through a separate database instance that is closed before the activity is
        // launched.
        CallDatabase database = new CallDatabase(RuntimeEnvironment.getApplication());
        database.setStarred(ana.id, true);
        database.close();
        MainActivity activity = TestSupport.launch();
        View screen = activity.getWindow().getDecorView();

        // label, its badge, and the list title once it is chosen
        String[][] chips = {
                {s(R.string.chip_starred), "1", s(R.string.chip_starred)},
                {"SIM", "2", s(R.string.list_sim_calls)},
                {s(R.string.chip_incoming), "2", s(R.string.chip_incoming)},
                {s(R.string.chip_outgoing), "3", s(R.string.chip_outgoing)},
                {"Viber", "2", s(R.string.list_source_calls, "Viber")},
                {"Signal", "1", s(R.string.list_source_calls, "Signal")},
                {s(R.string.chip_all), "5", s(R.string.list_recordings)},
        };
        for (String[] chip : chips) {
            // The chip row is looked up again on each pass, as the grandparent of the All chip's
            // label, rather than held across clicks.
            ViewGroup row = (ViewGroup) find(screen, s(R.string.chip_all)).getParent().getParent();
            TextView label = find(row, chip[0]);
            ViewGroup pill = (ViewGroup) label.getParent();
            // The badge is the view right after the label inside its pill. For example, SIM has
            // two calls (Ana, Boris), so its badge reads "2", and after the click the title sits
            // beside calls(2).
            assertEquals(chip[0], chip[1],
                    ((TextView) pill.getChildAt(pill.indexOfChild(label) + 1)).getText().toString());
            click(row, chip[0]);
            assertEquals(chip[2], listTitle(screen, calls(Integer.parseInt(chip[1]))));
        }
        // Filtering the rows themselves, not only the title: Dana is the only Signal call.
        click(screen, "Signal");
        assertNotNull(find(screen, "Dana"));
        assertNull(find(screen, "Ana"));
        click(screen, s(R.string.chip_all));

        TestSupport.tap(screen, s(R.string.cd_search));
        EditText field = TestSupport.field(screen, s(R.string.search_hint));
        field.setText("bor");
        // Right after typing, the list still shows all five calls; only after 200 ms of idle time
        // does the search apply.
        assertNotNull("waits for the typing to pause", find(screen, calls(5)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // "bor" is expected to match only Boris, under the results title.
        assertEquals(s(R.string.list_results), listTitle(screen, calls(1)));
        assertNotNull(find(screen, "Boris"));
        field.setText("zzz");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // "zzz" matches nothing, so the empty state quotes the query.
        assertNotNull(find(screen, s(R.string.empty_no_match, "zzz")));
        TestSupport.tap(screen, s(R.string.cd_close_search));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // Closing search brings back all five calls under the recordings title.
        assertEquals(s(R.string.list_recordings), listTitle(screen, calls(5)));
    }
}
