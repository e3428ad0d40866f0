/*
 * Tests drawer navigation and the rating prompt. Each drawer item must put its fragment in
 * content_frame and set the toolbar title. The five game actions in the options menu must be
 * enabled only while FragmentGame is shown. Back first closes an open drawer, and from another
 * fragment it returns to the game. The rating test uses round to set the first-launch date and
 * count navigations, then presses each dialog button and checks what the apprater preferences
 * remember.
 */
package com.rendavex.quoteunquote2;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v4.view.GravityCompat;
import android.support.v7.app.AlertDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class NavigationTest {
    @After
    public void stopClocks() {
        TestKit.stopClocks();
    }

    static void nav(MainActivity a, int id) {
        // Calls the listener directly rather than tapping the drawer, then idles 500 ms so the
        // fragment transaction completes.
        a.onNavigationItemSelected(a.navigationView.getMenu().findItem(id));
        LaunchTest.idle(500);
    }

    static void check(MainActivity a, Class<?> frag, String title) {
        assertTrue(frag.isInstance(a.fragment));
        assertSame(a.fragment, a.getFragmentManager().findFragmentById(R.id.content_frame));
        assertEquals(title, a.getSupportActionBar().getTitle().toString());
        // onPrepareOptionsMenu recomputes which actions are enabled before they are read.
        a.onPrepareOptionsMenu(a.menu);
        boolean game = frag == FragmentGame.class;
        for (int id : new int[]{R.id.action_hint, R.id.action_check, R.id.action_new_quote, R.id.action_clear, R.id.action_reveal}) {
            assertEquals(game, a.menu.findItem(id).isEnabled());
        }
    }

    @Test
    public void drawerSwitchesFragmentsTitleAndMenu() throws Exception {
        MainActivity a = LaunchApp.launch().get();
        Object[][] items = {{R.id.nav_ach, FragmentAcheive.class, "Achievements"},
                {R.id.nav_comp_quotes, FragmentCompleted.class, "Completed quotes"},
                {R.id.nav_feedback, FragmentFeedback.class, "Feedback"},
                {R.id.nav_play, FragmentGame.class, "Play Now"},
                {R.id.nav_settings, FragmentSettings.class, "Settings"}};
        for (Object[] it : items) {
            nav(a, (Integer) it[0]);
            check(a, (Class<?>) it[1], (String) it[2]);
        }
        // Back from Settings is expected to return to the game fragment.
        a.onBackPressed();
        LaunchTest.idle(500);
        check(a, FragmentGame.class, "Play Now");

        Object game = a.fragment;
        a.drawer.openDrawer(GravityCompat.START, false);
        // With the drawer open, back must close the drawer and keep the same game fragment
        // instance.
        a.onBackPressed();
        LaunchTest.idle(1000);
        a.drawer.computeScroll(); // Robolectric draws no frames: end the slide as a frame would
        LaunchTest.idle(100);
        assertFalse(a.drawer.isDrawerOpen(GravityCompat.START));
        assertSame(game, a.fragment);

        // Quote packs keeps the game fragment and opens a dialog holding authorsList.
        nav(a, R.id.quote_packs);
        check(a, FragmentGame.class, "Play Now");
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        assertNotNull(d.findViewById(R.id.authorsList));
    }

    static boolean rateShown() {
        Dialog d = ShadowDialog.getLatestDialog();
        // A dialog without an AppCompat title view is not counted as the prompt.
        return d != null && d.isShowing() && d.findViewById(android.support.v7.appcompat.R.id.alertTitle) != null
                && TestKit.text(d, android.support.v7.appcompat.R.id.alertTitle).equals("Rate Quote Unquote");
    }

    static void round(MainActivity a, int navs, long daysAgo) {
        a.getSharedPreferences("apprater", 0).edit()
                .putLong("date_firstlaunch", System.currentTimeMillis() - daysAgo * 86400000L).commit();
        for (int i = 0; i < navs; i++) {
            // Checked before each navigation, so the prompt must not appear until after the last
            // navigation of the round.
            assertFalse(rateShown());
            nav(a, R.id.nav_settings);
        }
    }

    static void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        LaunchTest.idle(500);
    }

    @Test
    public void appRaterAsksAfterLaunchesAndDays() throws Exception {
        MainActivity a = LaunchApp.launch().get();
        SharedPreferences ar = a.getSharedPreferences("apprater", 0);
        // With the first launch four days back, the prompt must appear only after the sixth
        // navigation.
        round(a, 6, 4);
        assertTrue(rateShown());
        press(DialogInterface.BUTTON_NEUTRAL);
        assertFalse(rateShown());
        // Neutral resets launch_count to 0.
        assertEquals(0, ar.getLong("launch_count", -1));
        // Seven navigations with no days passed are not enough, but one more with four days brings
        // the prompt back.
        round(a, 7, 0);
        assertFalse(rateShown());
        round(a, 1, 4);
        assertTrue(rateShown());
        // After No, even 50 launches and nine days show nothing, until dontshowagain is removed.
        press(DialogInterface.BUTTON_NEGATIVE);
        ar.edit().putLong("launch_count", 50).commit();
        round(a, 1, 9);
        assertFalse(rateShown());

        ar.edit().remove("dontshowagain").commit();
        // Drops earlier started intents so that the next one read is the one from the positive
        // button.
        shadowOf(a).clearNextStartedActivities();
        round(a, 1, 9);
        assertTrue(rateShown());
        press(DialogInterface.BUTTON_POSITIVE);
        Intent store = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(Uri.parse("market://details?id=com.rendavex.quoteunquote2"), store.getData());
        // Accepting opens the store page and also stops future prompts.
        assertTrue(ar.getBoolean("dontshowagain", false));
    }
}
