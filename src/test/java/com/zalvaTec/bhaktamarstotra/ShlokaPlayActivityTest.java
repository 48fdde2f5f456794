/*
 * Tests the single-shloka player. The user picks a count in either of two radio groups, and the
 * shloka plays that many times; with the switch on, a mantra track and then a riddhi track each
 * follow 108 times. The tests also cover pause, stop, audio focus and teardown. setUp launches
 * MainActivity first so the language and voice defaults exist, then opens shloka 2. A track ends
 * only when a test fires the fake player's completion listener and idles the looper, so complete()
 * can step through hundreds of repeats at once. The static helpers are also used by
 * FullStotraPlayActivityTest and MainActivityTest.
 */
package com.zalvaTec.bhaktamarstotra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Looper;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ShlokaPlayActivityTest {
    private ShlokaPlayActivity activity;

    /** Opens the screen as MainActivity does, after MainActivity has stored the defaults. */
    static ShlokaPlayActivity open(int shlokaNum) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShlokaPlayActivity.class);
        intent.putExtra("shlokaNum", shlokaNum);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        return Robolectric.buildActivity(ShlokaPlayActivity.class, intent).setup().get();
    }

    /**
     * Returns the drawable resource the card image was created from, so tests can compare it with
     * ids such as card_eng_7.
     */
    static int cardOf(ShlokaPlayActivity activity) {
        return shadowOf(((android.widget.ImageView) activity.findViewById(R.id.photoCardView)).getDrawable())
                .getCreatedFromResId();
    }

    static RadioButton choose(Activity activity, int group, int index) {
        // Takes the child at that index as a radio button, and clicks it so the activity's own
        // click handling runs.
        RadioButton button = (RadioButton) ((RadioGroup) activity.findViewById(group)).getChildAt(index);
        button.performClick();
        return button;
    }

    static MediaPlayer playerOf(Activity activity) {
        // Reads the private field mediaPlayer by name, so renaming that field breaks these tests;
        // null means the activity holds no player.
        return ReflectionHelpers.getField(activity, "mediaPlayer");
    }

    static String sourceOf(Activity activity) {
        // Fails if no player exists, so it may only be called after Play.
        return shadowOf(playerOf(activity)).getSourceUri().toString();
    }

    static void tap(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        // Collects every view whose text matches and clicks the first; if the label is not on
        // screen, get(0) throws.
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    static void assertSoundsPlay(Activity activity) {
        SoundPool soundPool = ReflectionHelpers.getField(activity, "soundPool");
        tap(activity, "Bell");
        // Shankh must not have played after tapping Bell, so each button plays only its own sound.
        assertTrue(shadowOf(soundPool).wasResourcePlayed(R.raw.bell_sound));
        assertFalse(shadowOf(soundPool).wasResourcePlayed(R.raw.shankh_sound));
        tap(activity, "Shankh");
        assertTrue(shadowOf(soundPool).wasResourcePlayed(R.raw.shankh_sound));
    }

    @Before
    public void setUp() {
        // MainActivity must run first so the language and voice defaults are stored before the
        // player screen reads them.
        Robolectric.buildActivity(MainActivity.class).setup();
        activity = open(2);
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Chooses a count, taps Play and lets the player prepare. */
    private RadioButton playWith(int group, int index) {
        RadioButton button = choose(activity, group, index);
        activity.findViewById(R.id.btnPlay).performClick();
        idle();
        return button;
    }

    /**
     * The player is looked up on every pass because a new track can replace it, and the looper is
     * idled so the next repeat or track is prepared before the next completion.
     */
    private void complete(int times) {
        for (int i = 0; i < times; i++) {
            shadowOf(playerOf(activity)).invokeCompletionListener();
            idle();
        }
    }

    private boolean enabled(int id) {
        return activity.findViewById(id).isEnabled();
    }

    @Test
    public void choosingACountClearsTheOtherGroupAndEnablesPlay() {
        // Play starts disabled until a count is chosen.
        assertFalse(enabled(R.id.btnPlay));
        choose(activity, R.id.radio_times2, 0);
        assertTrue(enabled(R.id.btnPlay));
        RadioButton three = choose(activity, R.id.radio_times1, 1);
        // Checking a button in one group clears the other; -1 means radio_times2 has no selection.
        assertEquals(-1, ((RadioGroup) activity.findViewById(R.id.radio_times2)).getCheckedRadioButtonId());
        assertEquals(three.getId(), ((RadioGroup) activity.findViewById(R.id.radio_times1)).getCheckedRadioButtonId());
    }

    /** The repeats, then the mantra and the riddhi 108 times each, then the first state again. */
    @Test
    public void playsRepeatsThenMantraThenRiddhi() {
        RadioButton three = choose(activity, R.id.radio_times1, 1);
        activity.findViewById(R.id.btnPlay).performClick();
        String shloka = activity.getString(R.string.shlokaFilesAwsUrl_ANP) + "2.mp3";
        // The first play asks the proxy cache for the shloka's address under the default voice,
        // ANP, for shloka 2.
        assertEquals(((App) activity.getApplication()).getProxyCacheServer().getProxyUrl(shloka), sourceOf(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.loadingBar).getVisibility());
        idle();
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.loadingBar).getVisibility());
        assertTrue(playerOf(activity).isPlaying());
        // While playing, the label shows repeat over total, "1/3" on the first of three.
        assertEquals("1/3", three.getText().toString());
        assertFalse(((RadioGroup) activity.findViewById(R.id.radio_times2)).getChildAt(0).isEnabled());

        // The cycle runs twice to prove that a second play resets the counters and the track.
        for (int run = 0; run < 2; run++) {
            // Two completions take the count from 1/3 to 3/3; the third switches to the mantra at
            // 1/108.
            complete(2);
            assertEquals("3/3", three.getText().toString());
            complete(1);
            assertEquals("http://127.0.0.1:8000/mantra/2.mp3", sourceOf(activity));
            assertEquals("1/108", three.getText().toString());
            assertTrue(playerOf(activity).isPlaying());
            // 107 completions take the mantra from 1/108 to 108/108, and one more starts the
            // riddhi.
            complete(107);
            assertEquals("108/108", three.getText().toString());
            complete(1);
            assertEquals("http://127.0.0.1:8000/riddhi/2.mp3", sourceOf(activity));
            // 108 completions finish the riddhi and end playback, and the label returns to the
            // plain count "3".
            complete(108);

            assertNull(playerOf(activity));
            assertEquals("3", three.getText().toString());
            assertTrue(enabled(R.id.btnPlay) && enabled(R.id.rmSwitch) && three.isEnabled());
            assertFalse(enabled(R.id.btnPause) || enabled(R.id.btnStop));

            // a second play starts over at the chosen count with the shloka itself
            activity.findViewById(R.id.btnPlay).performClick();
            idle();
            // On the replay, the source is compared with the shloka's plain address.
            assertEquals(shloka, sourceOf(activity));
            assertEquals("1/3", three.getText().toString());
        }

        // Stop during the riddhi, then a new play reaches the mantra again
        complete(111);
        activity.findViewById(R.id.btnStop).performClick();
        activity.findViewById(R.id.btnPlay).performClick();
        idle();
        // Three completions reach the mantra again, which proves Stop reset the sequence to the
        // shloka instead of resuming the riddhi.
        complete(3);
        assertEquals("http://127.0.0.1:8000/mantra/2.mp3", sourceOf(activity));
    }

    @Test
    public void endsAfterTheRepeatsWithTheSwitchOff() {
        ((Switch) activity.findViewById(R.id.rmSwitch)).setChecked(false);
        // Index 0 of radio_times1 is a count of one, so a single completion ends playback when the
        // switch is off.
        playWith(R.id.radio_times1, 0);
        complete(1);
        assertNull(playerOf(activity));
        assertTrue(enabled(R.id.btnPlay));
    }

    @Test
    public void countZeroRepeatsWithoutEnd() {
        // Index 2 of radio_times2 is the endless choice, shown as "∞".
        RadioButton endless = playWith(R.id.radio_times2, 2);
        // 300 completions, far past any finite count, must still leave the shloka playing.
        complete(300);
        assertTrue(playerOf(activity).isPlaying());
        assertTrue(sourceOf(activity).endsWith("/ANP/2.mp3"));
        assertEquals("∞", endless.getText().toString());
    }

    @Test
    public void pauseResumesTheSamePlayerAndStopRestores() {
        // Index 0 of radio_times2 is eleven repeats; four completions bring the label to "5/11".
        RadioButton eleven = playWith(R.id.radio_times2, 0);
        complete(4);
        MediaPlayer player = playerOf(activity);
        activity.findViewById(R.id.btnPause).performClick();
        assertFalse(player.isPlaying());
        assertTrue(enabled(R.id.btnPlay));
        activity.findViewById(R.id.btnPlay).performClick();
        // Resuming must reuse the paused player rather than build a new one.
        assertSame(player, playerOf(activity));
        assertTrue(player.isPlaying());
        assertEquals("5/11", eleven.getText().toString());

        activity.findViewById(R.id.btnStop).performClick();
        assertNull(playerOf(activity));
        // Stop drops the player and restores the plain count label.
        assertEquals("11", eleven.getText().toString());
        assertTrue(enabled(R.id.btnPlay) && eleven.isEnabled());
        assertFalse(enabled(R.id.btnStop) || enabled(R.id.btnPause));
    }

    @Test
    public void audioFocusPausesResumesAndReleases() {
        RadioButton seven = playWith(R.id.radio_times1, 2);
        MediaPlayer player = playerOf(activity);
        // A transient focus loss pauses but keeps the player, regaining focus resumes it, and a
        // permanent loss releases the player and resets the screen as Stop does.
        activity.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertSame(player, playerOf(activity));
        assertFalse(player.isPlaying());
        activity.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(player.isPlaying());
        activity.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertNull(playerOf(activity));
        assertTrue(enabled(R.id.btnPlay));
        assertFalse(enabled(R.id.btnPause) || enabled(R.id.btnStop));
        assertEquals("7", seven.getText().toString());
        assertTrue(((RadioGroup) activity.findViewById(R.id.radio_times2)).getChildAt(0).isEnabled());
    }

    @Test
    public void closingAfterStopReleasesTheSoundsAndFocus() {
        // This activity is built without a shlokaNum extra, since only its teardown is checked.
        ActivityController<ShlokaPlayActivity> controller = Robolectric.buildActivity(ShlokaPlayActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ShlokaPlayActivity.class)).setup();
        activity = controller.get();
        playWith(R.id.radio_times1, 0);
        activity.findViewById(R.id.btnStop).performClick();
        // Destroying after Stop must clear soundPool and abandon audio focus with this activity as
        // the listener.
        controller.destroy();
        assertNull(ReflectionHelpers.getField(activity, "soundPool"));
        assertSame(activity, shadowOf((AudioManager) activity.getSystemService(Activity.AUDIO_SERVICE))
                .getLastAbandonedAudioFocusListener());
    }

    @Test
    public void bellAndShankhPlay() {
        assertSoundsPlay(activity);
    }
}
