/*
 * Exercises the full-stotra screen with Robolectric's fake media player, which setUp tells to
 * report a 185500 ms track for any source. Tests drive the screen by clicking its buttons. They
 * then run the main looper so that preparation, timer updates and callbacks take effect. The
 * player and its source are read through helpers shared with ShlokaPlayActivityTest, which reach
 * into the activity's private fields.
 */
package com.zalvaTec.bhaktamarstotra;

import static com.zalvaTec.bhaktamarstotra.ShlokaPlayActivityTest.playerOf;
import static com.zalvaTec.bhaktamarstotra.ShlokaPlayActivityTest.sourceOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class FullStotraPlayActivityTest {
    private FullStotraPlayActivity activity;
    private Switch choice;
    private SeekBar seekBar;

    @Before
    public void setUp() {
        // 185500 ms is 3 min 5.5 s, which is why the length label reads "03:05"; after a seek to
        // 60000, 125500 ms remain, shown as "02:05".
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(185500, 0));
        activity = Robolectric.buildActivity(FullStotraPlayActivity.class).setup().get();
        choice = activity.findViewById(R.id.switch_choice);
        seekBar = activity.findViewById(R.id.seekBar);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Preparation finishes only on a looper pass, so the loading indicator must be visible right
     * after the click and hidden once the looper idles; returns the player the activity now holds.
     */
    private MediaPlayer play() {
        activity.findViewById(R.id.btnPlay2).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.loadingProgress).getVisibility());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.loadingProgress).getVisibility());
        return playerOf(activity);
    }

    @Test
    public void switchChangesTheLabelsAndTheTrack() {
        assertEquals(activity.getString(R.string.full_duration), text(R.id.txtDuration));
        play();
        // The default track is compared with the plain string resource, while the switched track
        // below is compared with its proxy-cache address.
        assertEquals(activity.getString(R.string.fullBhaktamarByAnuradha), sourceOf(activity));
        // The switch is locked while a track plays, so playback is stopped before toggling it.
        assertFalse(choice.isEnabled());
        activity.findViewById(R.id.btnStop2).performClick();

        choice.setChecked(true);
        assertEquals(activity.getString(R.string.fullWithMantraduration), text(R.id.txtDuration));
        assertEquals(activity.getString(R.string.fullStotraOptionTwo), text(R.id.txtSwitchText));
        play();
        String track = activity.getString(R.string.fullBhaktamarWithMantraRidhiByMixed);
        assertEquals(((App) activity.getApplication()).getProxyCacheServer().getProxyUrl(track), sourceOf(activity));
        activity.findViewById(R.id.btnStop2).performClick();
        choice.setChecked(false);
        assertEquals(activity.getString(R.string.fullStotraOptionOne), text(R.id.txtSwitchText));
    }

    /** Waits for the once-a-second timer to show the time left. */
    private void awaitTimeLeft(String expected) throws InterruptedException {
        // Polls up to 30 times at 100 ms, about 3 s, idling the looper after each sleep so the
        // timer's posted label update is applied; the final assert reports the last text seen.
        for (int i = 0; i < 30 && !text(R.id.txtDuration).equals(expected); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(expected, text(R.id.txtDuration));
    }

    @Test
    public void seekBarFollowsTheTrackAndSeeksOnlyForTheUser() throws InterruptedException {
        MediaPlayer player = play();
        assertTrue(player.isPlaying());
        assertEquals(185500, seekBar.getMax());
        awaitTimeLeft("03:05");
        // A progress change not made by the user must leave the player near its start; otherwise
        // the timer's own seek-bar updates would trigger seeks.
        activity.onProgressChanged(seekBar, 60000, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(player.getCurrentPosition() < 1000);
        activity.onProgressChanged(seekBar, 60000, true);
        shadowOf(Looper.getMainLooper()).idle();
        // Allows 400 ms of slack around 60000 for the time that passes between the seek and this
        // check.
        assertTrue(Math.abs(player.getCurrentPosition() - 60000) < 400);
        awaitTimeLeft("02:05");
    }

    @Test
    public void pauseResumesAndStopResets() throws InterruptedException {
        MediaPlayer player = play();
        activity.findViewById(R.id.btnPause2).performClick();
        assertFalse(player.isPlaying());
        activity.findViewById(R.id.btnPlay2).performClick();
        assertSame(player, playerOf(activity));
        assertTrue(player.isPlaying());
        Thread.sleep(300); // the timer's first run sets the seek bar from its own thread

        // Moving the bar to 90000 first proves that Stop resets it to 0, rather than it never
        // having moved.
        seekBar.setProgress(90000);
        activity.findViewById(R.id.btnStop2).performClick();
        assertNull(playerOf(activity));
        assertEquals(0, seekBar.getProgress());
        // After Stop, the label returns to the full length, 185500 ms shown as "03:05".
        assertEquals("03:05", text(R.id.txtDuration));
        assertTrue(activity.findViewById(R.id.btnPlay2).isEnabled() && choice.isEnabled());
    }

    @Test
    public void completionResetsAndLaunchesTheReview() {
        // Firing the completion listener simulates the track ending; the screen must then drop its
        // player and reset its buttons.
        shadowOf(play()).invokeCompletionListener();
        assertNull(playerOf(activity));
        assertTrue(activity.findViewById(R.id.btnPlay2).isEnabled() && choice.isEnabled());
        assertFalse(activity.findViewById(R.id.btnPause2).isEnabled() || activity.findViewById(R.id.btnStop2).isEnabled());
        // The review step is visible only through the log, so the test looks for its success
        // message under the activity's tag.
        assertTrue(ShadowLog.getLogsForTag("BHAKTAMAR_FULLSTOTRA").stream()
                .anyMatch(log -> log.msg.equals("Review flow was successful")));
    }

    @Test
    public void bellAndShankhPlay() {
        // The shared check reads a private field named soundPool, so this activity must keep that
        // field name.
        ShlokaPlayActivityTest.assertSoundsPlay(activity);
    }
}
