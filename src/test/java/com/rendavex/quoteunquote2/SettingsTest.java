/*
 * Checks that settings reach the next game: a launch shows a keyboard row starting QWERTY with
 * some letters already shown, then the settings screen sets DIFF to "2" and clears QWERTY, and
 * after a confirmed new quote the game shows an alphabetical row, no shown letters and a stored
 * CURDIFFICULTY of 2.
 */
package com.rendavex.quoteunquote2;

import android.content.DialogInterface;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SettingsTest {
    @After
    public void stopClocks() {
        TestKit.stopClocks();
    }

    /**
     * Joins the text of every TextView under v in depth-first child order, so a row of key buttons
     * reads as one string such as "QWERTY..."; views that are neither TextView nor ViewGroup add
     * nothing.
     */
    static String keys(View v) {
        if (v instanceof TextView) return ((TextView) v).getText().toString();
        String s = "";
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) s += keys(((ViewGroup) v).getChildAt(i));
        return s;
    }

    @Test
    public void settingsChangeDifficultyAndKeyboard() throws Exception {
        MainActivity a = LaunchApp.launch().get();
        FragmentGame g = (FragmentGame) a.fragment;
        assertTrue(keys(g.rowCont.getChildAt(0)).startsWith("QWERTY"));
        // Indices 0, 4, 8, 14 and 20 give A, E, I, O and U; each must already show its true letter
        // in the slot of its coded letter.
        for (int v : new int[]{0, 4, 8, 14, 20}) {
            assertEquals((char) ('A' + v), g.alphabetpt[g.alphabetCoded[v] - 'A']);
        }

        NavigationTest.nav(a, R.id.nav_settings);
        PreferenceFragment f = (PreferenceFragment) a.fragment;
        assertNotNull(f.findPreference("KEYSIZE"));
        ((ListPreference) f.findPreference("DIFF")).setValue("2");
        ((CheckBoxPreference) f.findPreference("QWERTY")).setChecked(false);

        NavigationTest.nav(a, R.id.nav_play);
        a.onOptionsItemSelected(new RoboMenuItem(R.id.action_new_quote));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        LaunchTest.idle(500);
        // Read again, since the game shown after the new quote need not be the same fragment
        // object.
        g = (FragmentGame) a.fragment;
        assertTrue(keys(g.rowCont.getChildAt(0)).startsWith("ABCDE"));
        assertEquals("                          ", new String(g.alphabetpt));
        assertEquals(2, TestKit.sp().getInt("CURDIFFICULTY", -1));
    }
}
