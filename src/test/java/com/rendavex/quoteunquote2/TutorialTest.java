/*
 * Checks the first-play tutorial: a fresh launch shows the tutorial view with no dialog, tapping
 * the first blank moves its title to "...and replace it.", and playing that blank closes it,
 * clears inTut and turns SHOWHOWTO off; a relaunch then opens the play-type dialog with no
 * tutorial.
 */
package com.rendavex.quoteunquote2;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import static com.rendavex.quoteunquote2.GameTest.*;
import static com.rendavex.quoteunquote2.TestKit.sp;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class TutorialTest {
    @After
    public void stopClocks() {
        TestKit.stopClocks();
    }

    @Test
    public void firstPlayTutorialEndsOnFirstKey() throws Exception {
        ctl = LaunchApp.launch();
        FragmentGame g = game();
        assertTrue(g.sv.isShowing());
        assertNull(ShadowDialog.getLatestDialog());
        int at = blanks(g).get(0);
        tap(g, at);
        Object td = ReflectionHelpers.getField(g.sv, "textDrawer");
        assertEquals("...and replace it.", ReflectionHelpers.getField(td, "titleString").toString());
        play(g, at);
        assertNull(g.sv);
        assertFalse(g.inTut);
        assertFalse(sp().getBoolean("SHOWHOWTO", true));
        // The old activity is paused, stopped and destroyed before the second launch, so the two
        // runs do not overlap.
        ctl.pause().stop().destroy();
        ctl = LaunchApp.launch();
        assertTrue(game().playTypeDialog.isShowing());
        assertNull(game().sv);
    }
}
