/*
 * Drives the mini player over one 30-second recording: opening it, pausing and resuming, skipping
 * by the buttons, seeking by touching the SeekBar, cycling the speed and closing it. Time moves
 * only when the main looper is idled forward, and the position text is checked after each step.
 */
package app.briberel;

import static app.briberel.TestSupport.described;
import static app.briberel.TestSupport.find;
import static app.briberel.TestSupport.s;
import static app.briberel.TestSupport.tap;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class PlayerTest {
    /**
     * Sends one touch event at x, halfway down the view, timed at the current uptime.
     */
    private static void touch(View view, int action, float x) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, view.getHeight() / 2f, 0));
    }

    /** Lets the host's clock run: the player plays on and its progress ticks. */
    private static void play(long millis) {
        // Advancing the main looper's clock is what moves playback and runs the progress updates.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test public void miniPlayerPlaysPausesSeeksSkipsAndChangesSpeed() throws Exception {
        TestSupport.signIn("user");
        CallRecord call = TestSupport.record("Ana", "SIM", "Incoming",
                System.currentTimeMillis() - 3_600_000L, 30);
        // The host's media player: Robolectric's shadow plays what it is told the file holds.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(call.audioPath),
                new ShadowMediaPlayer.MediaInfo(30_000, 0));
        View screen = TestSupport.launch().getWindow().getDecorView();

        tap(screen, s(R.string.cd_play_recording));
        assertNotNull(described(screen, s(R.string.cd_close_player)));
        assertNotNull("playing", described(screen, s(R.string.action_pause)));
        tap(screen, s(R.string.cd_play_pause));
        // A paused player no longer offers pause, so that description disappears.
        assertNull("paused", described(screen, s(R.string.action_pause)));
        tap(screen, s(R.string.cd_play_pause));
        assertNotNull("resumed", described(screen, s(R.string.action_pause)));

        // Five seconds of played time show as 0:05.
        play(5000);
        assertNotNull(find(screen, "0:05"));
        // +10 s takes 0:05 to 0:15; the short idle only lets the progress text update.
        tap(screen, s(R.string.cd_forward_10));
        play(300);
        assertNotNull(find(screen, "0:15"));
        // −10 s takes it back to 0:05.
        tap(screen, s(R.string.cd_back_10));
        play(300);
        assertNotNull(find(screen, "0:05"));

        SeekBar seek = TestSupport.first(screen, SeekBar.class);
        // Two thirds along the track between the paddings: 2/3 of 30 s gives the 0:20 checked
        // below.
        float x = seek.getPaddingLeft() + (seek.getWidth() - seek.getPaddingLeft()
                - seek.getPaddingRight()) * 2 / 3f;
        // A press and a release at the same point seek there.
        touch(seek, MotionEvent.ACTION_DOWN, x);
        touch(seek, MotionEvent.ACTION_UP, x);
        play(300);
        assertNotNull(find(screen, "0:20"));

        // Each tap on the speed label steps it: 1× to 1.25×, then 1.25× to 1.5×.
        TestSupport.click(screen, "1×");
        assertNotNull(find(screen, "1.25×"));
        TestSupport.click(screen, "1.25×");
        assertNotNull(find(screen, "1.5×"));

        tap(screen, s(R.string.cd_close_player));
        play(500);
        // Closing removes the player's close and pause controls from the screen.
        assertNull(described(screen, s(R.string.cd_close_player)));
        assertNull(described(screen, s(R.string.action_pause)));
    }
}
