/*
 * Checks the about screen under Robolectric. Each test gets a fresh, fully set-up AboutActivity,
 * acts on a view or key, and then inspects either the intent the activity started or whether it is
 * finishing.
 */
package com.zalvaTec.bhaktamarstotra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {
    /**
     * JUnit makes a new instance for each test method, so this initializer builds a separate
     * activity per test and no test sees another's state.
     */
    private final AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();

    @Test
    public void tappingTheTextOpensItsLink() {
        TextView text = about.findViewById(R.id.txtAbout);
        // Exactly one link span must exist, so the click below can only open that link.
        assertEquals(1, text.getUrls().length);
        text.performClick();
        Intent view = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(text.getUrls()[0].getURL(), view.getDataString());
        assertTrue(view.getDataString().startsWith("https://play.google.com/"));
    }

    @Test
    public void backButtonCloses() {
        about.findViewById(R.id.btnBack).performClick();
        assertTrue(about.isFinishing());
    }

    @Test
    public void backKeyCloses() {
        about.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(about.isFinishing());
    }
}
