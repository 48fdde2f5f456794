/*
 * Tests the home screen: the launcher entry, the 48-cell shloka grid, the language and voice
 * preferences it stores, grid and button navigation, and the options menu. Every test uses the
 * app's default SharedPreferences. MainActivity writes "hindi" and "paudwal" there but keeps
 * values already stored. One test follows menu choices through to a newly opened
 * ShlokaPlayActivity, using helpers from ShlokaPlayActivityTest.
 */
package com.zalvaTec.bhaktamarstotra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Robolectric resets the application between tests, so each test starts with empty
     * preferences.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

    /**
     * setup() runs create, start and resume, so the preference defaults are written before this
     * returns.
     */
    private MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void launcherShowsAllShlokasAndStoresDefaults() {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        // The manifest must name App as the application class; the player screens cast to it to
        // reach getProxyCacheServer.
        assertTrue(context instanceof App);

        GridView grid = start().findViewById(R.id.grdView);
        String[] names = context.getResources().getStringArray(R.array.shlokaArray);
        String[] uses = context.getResources().getStringArray(R.array.shlokaUseArray);
        // Both arrays must have 48 entries; if they differed in size, names and uses would
        // misalign.
        assertEquals(48, grid.getAdapter().getCount());
        assertEquals(48, uses.length);
        for (int i = 0; i < 48; i++) {
            // A null convertView makes the adapter inflate a fresh cell, so every position is
            // checked whatever the grid has laid out.
            android.view.View cell = grid.getAdapter().getView(i, null, grid);
            assertEquals(names[i], ((TextView) cell.findViewById(R.id.shlokaName)).getText().toString());
            assertEquals(uses[i], ((TextView) cell.findViewById(R.id.shlokaDetail)).getText().toString());
        }
        assertEquals("hindi", preferences.getString("cardLanguage", ""));
        assertEquals("paudwal", preferences.getString("voice", ""));
    }

    @Test
    public void storedChoicesAreKept() {
        // commit() writes synchronously, so both values are stored before the activity starts and
        // reads them.
        preferences.edit().putString("cardLanguage", "english").putString("voice", "agarkar").commit();
        start();
        assertEquals("english", preferences.getString("cardLanguage", ""));
        assertEquals("agarkar", preferences.getString("voice", ""));
    }

    @Test
    public void tappingACellOpensThatShloka() {
        MainActivity main = start();
        GridView grid = main.findViewById(R.id.grdView);
        // Position 4 is the fifth cell, and the intent carries 5, so shloka numbers are one-based.
        grid.performItemClick(grid.getChildAt(4), 4, 0);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ShlokaPlayActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(5, next.getIntExtra("shlokaNum", 0));
    }

    @Test
    public void fullStotraButtonOpensThePlayer() {
        MainActivity main = start();
        main.findViewById(R.id.btnFullStotra).performClick();
        assertEquals(FullStotraPlayActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /** The language and voice chosen in the menu reach the next shloka screen. */
    @Test
    public void menuChoicesReachTheShlokaScreen() {
        MainActivity main = start();
        // The menu choices are stored in preferences, and ShlokaPlayActivity reads them when it is
        // created, so each new open reflects the latest choice.
        shadowOf(main).clickMenuItem(R.id.englishItem);
        shadowOf(main).clickMenuItem(R.id.AGSItem);
        assertEquals("english", preferences.getString("cardLanguage", ""));
        ShlokaPlayActivity shloka = ShlokaPlayActivityTest.open(7);
        // With language "english", card 7 comes from card_eng_7; after switching back to hindi it
        // comes from card_7.
        assertEquals(R.drawable.card_eng_7, ShlokaPlayActivityTest.cardOf(shloka));
        // Play stays disabled until a count is chosen, so one is picked before tapping it.
        ShlokaPlayActivityTest.choose(shloka, R.id.radio_times1, 0);
        shloka.findViewById(R.id.btnPlay).performClick();
        // The voice chosen in the menu decides the folder in the track address, AGS here and ANP
        // below.
        assertEquals("http://127.0.0.1:8000/AGS/7.mp3", ShlokaPlayActivityTest.sourceOf(shloka));

        shadowOf(main).clickMenuItem(R.id.hindiItem);
        shadowOf(main).clickMenuItem(R.id.ANPItem);
        shloka = ShlokaPlayActivityTest.open(7);
        assertEquals(R.drawable.card_7, ShlokaPlayActivityTest.cardOf(shloka));
        ShlokaPlayActivityTest.choose(shloka, R.id.radio_times1, 0);
        shloka.findViewById(R.id.btnPlay).performClick();
        assertEquals("http://127.0.0.1:8000/ANP/7.mp3", ShlokaPlayActivityTest.sourceOf(shloka));
    }

    @Test
    public void menuOpensAboutShareAndRate() {
        MainActivity main = start();
        shadowOf(main).clickMenuItem(R.id.aboutItem);
        assertEquals(AboutActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        shadowOf(main).clickMenuItem(R.id.shareItem);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The share intent is wrapped in a chooser, so the inner intent is read from EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals("https://play.google.com/store/apps/details?id=com.zalvaTec.bhaktamarstotra",
                share.getStringExtra(Intent.EXTRA_TEXT));

        shadowOf(main).clickMenuItem(R.id.rateItem);
        Intent rate = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals("market://details?id=com.zalvaTec.bhaktamarstotra", rate.getDataString());

        // with no app for the market scheme the menu stays on the grid
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // With activity checking on, starting an intent that nothing handles throws; the test
        // passes only if the rate handler deals with that and returns.
        shadowOf(main).clickMenuItem(R.id.rateItem);
    }
}
