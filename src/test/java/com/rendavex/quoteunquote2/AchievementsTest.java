/*
 * Robolectric tests of the achievements screen. One test checks the stats fields before and after
 * rows are marked completed by direct SQL. The other walks through sign-in and sign-out and checks
 * the buttons, the user name, the SIGNEDOUT preference, and whether achievements and leaderboards
 * start an activity or only toast. TestKit's reset runs before each test and its clocks are
 * stopped after each.
 */
package com.rendavex.quoteunquote2;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import static com.rendavex.quoteunquote2.TestKit.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AchievementsTest {
    @After
    public void stopClocks() {
        // Stops the clocks that TestKit started, so no timer carries over into the next test.
        TestKit.stopClocks();
    }

    @Before
    public void setUp() {
        reset();
    }

    @Test
    public void statsShowNAUntilSolvedThenFastestHighestAndCount() throws Exception {
        MainActivity a = start();
        // Opened before any row is completed, so fastest and highest have no data and show N/A.
        nav(a, R.id.nav_ach);
        assertEquals("N/A", text(a, R.id.fastest));
        assertEquals("N/A", text(a, R.id.highest));
        // The denominator is the quote count the screen reports, 40.
        assertEquals("0/40", text(a, R.id.completed));
        sql(a, "UPDATE quotesdbtable SET completed=1, time=?, score=? WHERE UID=?", 125, 40, 1);
        sql(a, "UPDATE quotesdbtable SET completed=1, time=?, score=? WHERE UID=?", 600, 55, 2);
        // Row 3 adds to the total (3/40). Fastest still comes out as row 1's 125 s, shown as 2:05,
        // and highest as row 2's 55.
        sql(a, "UPDATE quotesdbtable SET completed=1 WHERE UID=3");
        // Navigates again so the screen re-reads the table.
        nav(a, R.id.nav_ach);
        assertEquals("2:05", text(a, R.id.fastest));
        assertEquals("55", text(a, R.id.highest));
        assertEquals("3/40", text(a, R.id.completed));
    }

    @Test
    public void signInOpensGamesScreensAndSignOutReverses() throws Exception {
        MainActivity a = start();
        nav(a, R.id.nav_ach);
        View in = a.findViewById(R.id.sign_in_button_ach), out = a.findViewById(R.id.sign_out_button_ach);
        assertEquals(View.VISIBLE, in.getVisibility());
        // While signed out, achievements only toasts and starts nothing.
        a.findViewById(R.id.achievements).performClick();
        assertEquals("Signing in lets you do this.", toast());
        assertNull(shadowOf(a).getNextStartedActivity());

        in.performClick();
        // Lets the sign-in result run on the main looper before the views are checked.
        idle();
        assertEquals(View.GONE, in.getVisibility());
        assertEquals(View.VISIBLE, out.getVisibility());
        // The drawer's own sign-in and sign-out buttons follow the achievements screen's buttons.
        assertEquals(View.GONE, a.findViewById(R.id.sign_in_button).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.sign_out_button).getVisibility());
        assertEquals("Player", text(a, R.id.user_name));
        assertEquals(View.VISIBLE, a.findViewById(R.id.user_name).getVisibility());
        assertFalse(sp().getBoolean("SIGNEDOUT", true));

        a.findViewById(R.id.achievements).performClick();
        assertEquals("com.google.android.gms.games.SHOW_ACHIEVEMENTS", shadowOf(a).getNextStartedActivity().getAction());
        // Leaderboard ids in the order of the chooser's six entries. Each pass reopens the
        // chooser, picks entry i and checks the leaderboardId extra.
        int[] boards = {R.string.LA, R.string.LB, R.string.LC, R.string.LD, R.string.LE, R.string.LF};
        for (int i = 0; i < 6; i++) {
            a.findViewById(R.id.leaderboards).performClick();
            idle();
            ListView l = list();
            assertEquals(6, l.getAdapter().getCount());
            click(l, i);
            Intent board = shadowOf(a).getNextStartedActivity();
            assertEquals(a.getString(boards[i]), board.getStringExtra("leaderboardId"));
        }

        out.performClick();
        idle();
        assertEquals(View.VISIBLE, in.getVisibility());
        assertEquals(View.GONE, out.getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.sign_in_button).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.sign_out_button).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.user_name).getVisibility());
        assertTrue(sp().getBoolean("SIGNEDOUT", false));
        // Clears earlier toasts so the next assertion sees only this click's toast.
        ShadowToast.reset();
        a.findViewById(R.id.leaderboards).performClick();
        assertEquals("Signing in lets you do this.", toast());
        assertNull(shadowOf(a).getNextStartedActivity());
    }
}
