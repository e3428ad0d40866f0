/*
 * Tests the game's menu and toolbar actions: hint, check, undo, clear, reveal, new quote, the
 * ticking timer and pinch-to-zoom. Each test launches through GameTest.start and drives the
 * FragmentGame with GameTest's tap, key, blanks and wrong helpers. The purchase helper is reset
 * before each test and clocks are stopped after.
 */
package com.rendavex.quoteunquote2;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.MotionEvent.PointerCoords;
import android.view.MotionEvent.PointerProperties;
import android.widget.TextView;

import com.rendavex.quoteunquote2.util.IabHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

import java.util.List;

import static com.rendavex.quoteunquote2.GameTest.*;
import static com.rendavex.quoteunquote2.TestKit.sp;
import static com.rendavex.quoteunquote2.TestKit.text;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ActionsTest {
    @After
    public void stopClocks() {
        TestKit.stopClocks();
    }

    @Before
    public void reset() {
        // Resets purchase outcomes so one test's setting does not reach the next.
        IabHelper.resetForTest();
    }

    /**
     * Sends the menu item straight to the activity and lets the looper run. For actions that ask
     * first, it presses the latest dialog's positive button; check passes false because it asks
     * nothing.
     */
    static void menu(int id, boolean confirm) {
        ctl.get().onOptionsItemSelected(new RoboMenuItem(id));
        idle();
        if (confirm) button(DialogInterface.BUTTON_POSITIVE);
    }

    /**
     * Counts the guess slots that hold a letter, out of the 26 in alphabetpt.
     */
    static int filled(FragmentGame g) {
        int n = 0;
        for (char c : g.alphabetpt) if (c != ' ') n++;
        return n;
    }

    @Test
    public void hintFillsOrFixesALetter() throws Exception {
        FragmentGame g = start(0);
        // With the clock stopped at 0, timerSecs changes only through the hint penalty: 0 → 7
        // after one hint, 14 after two.
        g.clockIsTicking = false;
        g.timerSecs = 0;
        int n = filled(g);
        menu(R.id.action_hint, true);
        assertEquals(n + 1, filled(g));
        // A hinted letter is correct, so check still reports no errors.
        assertEquals("So far, so good!", g.useCheck());
        assertEquals(7, g.timerSecs);
        assertEquals(1, sp().getInt("HINTSUSED", 0));
        // After one hint is used the label reads 9.
        assertEquals("9 hints", ((TextView) g.viewRoot.findViewById(R.id.hint_but)).getText());
        int at = blanks(g).get(0);
        // A wrong consonant goes on the first blank, so the second hint must correct a wrong guess
        // instead of filling a blank.
        tap(g, at);
        key(g, wrong(g).charAt(0));
        menu(R.id.action_hint, true);
        // The guess slot for the coded letter at `at` now holds that offset's plain letter.
        assertEquals(g.quoteCharArr[at], g.alphabetpt[g.quoteCharArrCoded[at] - 'A']);
        assertEquals("So far, so good!", g.useCheck());
        assertEquals(14, g.timerSecs);
        // no hints left: the purchase flow answers unpaid and nothing is granted
        sp().edit().putInt("HINTSUSED", 10).commit();
        char[] before = g.alphabetpt.clone();
        menu(R.id.action_hint, true);
        // Nothing changes: guesses, timer (14), HINTSUSED (10) and HINTSGAINED (0) all stay as
        // before.
        assertArrayEquals(before, g.alphabetpt);
        assertEquals(14, g.timerSecs);
        assertEquals(10, sp().getInt("HINTSUSED", 0));
        assertEquals(0, sp().getInt("HINTSGAINED", 0));
    }

    @Test
    public void checkUndoAndClear() throws Exception {
        FragmentGame g = start(0);
        // Leaves only quote 1 unsolved, so useNewQuote loads it and the first two blanks are known
        // letters.
        onlyUnsolved(1);
        g.useNewQuote();
        char[] start = g.alphabetpt.clone();
        // Check shows its result in a snackbar rather than a dialog.
        menu(R.id.action_check, false);
        assertEquals("So far, so good!",
                ((TextView) ctl.get().findViewById(android.support.design.R.id.snackbar_text)).getText());
        List<Integer> b = blanks(g);
        // The two offsets have different coded letters, because blanks returns the first offset of
        // each coded letter.
        char x = g.quoteCharArrCoded[b.get(0)], y = g.quoteCharArrCoded[b.get(1)];
        tap(g, b.get(0));
        key(g, wrong(g).charAt(0));
        assertEquals("Coded text letter " + x + " is not right.", g.useCheck());
        char[] one = g.alphabetpt.clone();
        tap(g, b.get(1));
        key(g, wrong(g).charAt(1));
        // The letters are listed in alphabetical order; for example, x = 'Q' and y = 'D' give
        // "Coded text letters D, and Q are not right."
        assertEquals("Coded text letters " + (char) Math.min(x, y) + ", and " + (char) Math.max(x, y)
                + " are not right.", g.useCheck());
        // Undo takes back only the last guess, which restores the snapshot taken after the first
        // wrong key.
        g.viewRoot.findViewById(R.id.undo_but).performClick();
        assertArrayEquals(one, g.alphabetpt);
        // Clear returns to the starting guesses, including any locked letters.
        menu(R.id.action_clear, true);
        assertArrayEquals(start, g.alphabetpt);
    }

    @Test
    public void revealAndNewQuote() throws Exception {
        FragmentGame g = start(0);
        int no = g.quoteNo;
        String author = g.quoteCursor.getString(0), quote = g.quoteCursor.getString(1);
        // Reveal shows the author as the title and the quote as the message. The row stays
        // uncompleted, no win is counted and continue is turned off.
        menu(R.id.action_reveal, true);
        AlertDialog d = dialog();
        assertEquals(author, text(d, android.support.v7.appcompat.R.id.alertTitle));
        assertEquals(quote, text(d, android.R.id.message));
        assertEquals("0", row(no, "completed"));
        assertFalse(sp().contains("TotalEasyWins"));
        assertFalse(sp().getBoolean("CONTINUEAVAILABLE", true));
        String cipher = new String(g.alphabetCoded), coded = g.codedText.getText().toString();
        // A new quote comes with a new cipher and new coded text.
        menu(R.id.action_new_quote, true);
        assertNotEquals(cipher, new String(g.alphabetCoded));
        assertNotEquals(coded, g.codedText.getText().toString());
    }

    @Test
    public void timerTicksAndShowsScore() throws Exception {
        FragmentGame g = start(0);
        int t = g.timerSecs;
        // Real time passes, then idle runs the timer's pending ticks. The format assumes fewer
        // than 10 seconds. At this difficulty the score is 2000 minus 2 per second, so 3 s gives
        // 1994.
        Thread.sleep(2200);
        idle();
        int s = g.timerSecs;
        assertTrue(s > t);
        assertEquals("Time: 0:0" + s + "\nScore: " + (2000 - 2 * s), g.timer.getText().toString());
    }

    /**
     * Builds a finger event with one pointer per x value, all at y = 100, with pointer ids 0, 1
     * and so on.
     */
    static MotionEvent touch(int action, float... xs) {
        PointerProperties[] pp = new PointerProperties[xs.length];
        PointerCoords[] pc = new PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            pp[i] = new PointerProperties();
            pp[i].id = i;
            pp[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            pc[i] = new PointerCoords();
            pc[i].x = xs[i];
            pc[i].y = 100;
            pc[i].pressure = 1;
        }
        // Times are 0; meta state, button state, device, edge flags, source and flags are 0; x and
        // y precision are 1.
        return MotionEvent.obtain(0, 0, action, xs.length, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void pinchScalesText() throws Exception {
        FragmentGame g = start(0);
        float size = g.codedText.getTextSize();
        g.codedText.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 200));
        // Second finger down: the pointer index 1 is shifted into the action's index bits.
        g.codedText.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 200, 700));
        g.codedText.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 200, 700));
        // The fingers go from 500 apart (200, 700) to 1000 apart (0, 1000). The distance doubles,
        // so the text size doubles in both views and in the saved TXTSIZE.
        g.codedText.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 0, 1000));
        assertEquals(2 * size, g.codedText.getTextSize(), 0.01);
        assertEquals(2 * size, g.plainText.getTextSize(), 0.01);
        assertEquals(2 * size, sp().getFloat("TXTSIZE", 0), 0.01);
    }
}
