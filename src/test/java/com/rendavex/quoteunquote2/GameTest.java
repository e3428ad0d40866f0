/*
 * Game tests plus static helpers that ActionsTest and ChooserTest import. start launches with the
 * chooser showing and keeps the controller in ctl. Later helpers act on the current fragment and
 * latest dialog: they pick entries, press buttons, read table rows, select letters, press keys and
 * play a puzzle to a win. The tests cover the win dialog, records and logging, widget-supplied
 * quotes, cipher and decode rules, locked letters per difficulty, scoring and quotes with
 * brackets.
 */
package com.rendavex.quoteunquote2;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.rendavex.quoteunquote2.TestKit.db;
import static com.rendavex.quoteunquote2.TestKit.sp;
import static com.rendavex.quoteunquote2.TestKit.text;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class GameTest {
    @After
    public void stopClocks() {
        TestKit.stopClocks();
    }

    /**
     * Set by start and read by game and the other helpers, so start must run first in each test.
     */
    static ActivityController<MainActivity> ctl;

    static void idle() {
        // Runs main-looper tasks due within the next 50 ms of looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** Launches with the chooser (SHOWHOWTO false) and picks entry i of it, or leaves it open for i < 0. */
    static FragmentGame start(int i) throws Exception {
        // Turning off SHOWHOWTO makes launch open the chooser dialog.
        sp().edit().putBoolean("SHOWHOWTO", false).commit();
        ctl = LaunchApp.launch();
        if (i >= 0) pick(i);
        return game();
    }

    static FragmentGame game() {
        // Valid only while the game fragment is the one shown.
        return (FragmentGame) ctl.get().fragment;
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static void pick(int i) {
        shadowOf(dialog().getListView()).performItemClick(i);
        idle();
    }

    static void button(int which) {
        dialog().getButton(which).performClick();
        idle();
    }

    static String row(int uid, String col) {
        // The column name is pasted into the SQL and the uid is bound as a string. The row must
        // exist, since the cursor is read right after moveToFirst.
        Cursor c = db().rawQuery("SELECT " + col + " FROM quotesdbtable WHERE UID = ?", new String[]{"" + uid});
        c.moveToFirst();
        return c.getString(0);
    }

    static void onlyUnsolved(int uid) {
        // Marks every other row completed, so the next useNewQuote must choose uid.
        db().execSQL("UPDATE quotesdbtable SET completed = 1 WHERE UID <> ?", new Object[]{uid});
    }

    /** Selects the coded letter at offset off as codedText's tap handler does (real taps need native graphics). */
    static void tap(FragmentGame g, int off) {
        g.textLetterSelected = true;
        g.selectedLet = off;
        g.switchToTut2();
        g.updateTextUI();
    }

    static void key(FragmentGame g, char c) {
        // Letters A–Z use keys 0–25, and '_' uses the extra key at index 26.
        g.viewRoot.findViewById(g.textViews[c == '_' ? 26 : c - 'A']).performClick();
    }

    /** First offset of each coded letter still blank. */
    static List<Integer> blanks(FragmentGame g) {
        List<Integer> r = new ArrayList<>();
        // Coded letters already listed; for coded "ABA C" with nothing guessed, the result is
        // offsets 0, 1 and 4.
        String seen = "";
        for (int i = 0; i < g.quoteCharArrCoded.length; i++) {
            char c = g.quoteCharArrCoded[i];
            // Only A–Z coded characters whose guess slot is still a space count.
            if (c >= 'A' && c <= 'Z' && g.alphabetpt[c - 'A'] == ' ' && seen.indexOf(c) < 0) {
                seen += c;
                r.add(i);
            }
        }
        return r;
    }

    /** Tap offset i and press its plain letter, found through the cipher. */
    static void play(FragmentGame g, int i) {
        tap(g, i);
        // alphabetCoded[p] is the coded form of plain letter p, so the index of the coded letter
        // gives the plain letter. If alphabetCoded[7] = 'Q', coded 'Q' gives 'H'.
        key(g, (char) ('A' + new String(g.alphabetCoded).indexOf(g.quoteCharArrCoded[i])));
    }

    /** Consonant keys not in the puzzle (never locked, always wrong). */
    static String wrong(FragmentGame g) {
        String s = "";
        for (char c : "BCDFGHJKLMNPQRSTVWXYZ".toCharArray()) if (new String(g.quoteCharArr).indexOf(c) < 0) s += c;
        return s;
    }

    /** Solves the puzzle with timerSecs = secs at the last key; with wrongFirst a wrong last letter must not win. */
    static void win(FragmentGame g, int secs, boolean wrongFirst) {
        List<Integer> b = blanks(g);
        // The last blank is held back. The quote number and win count are saved so a wrong last
        // letter can be shown not to win.
        int last = b.remove(b.size() - 1), no = g.quoteNo, wins = sp().getInt("TotalEasyWins", 0);
        for (int i : b) play(g, i);
        tap(g, last);
        if (wrongFirst) {
            key(g, wrong(g).charAt(0));
            // The wrong letter sits in the slot while the quote and the win count stay the same.
            assertEquals(wrong(g).charAt(0), g.alphabetpt[g.quoteCharArrCoded[last] - 'A']);
            assertEquals(no, g.quoteNo);
            assertEquals(wins, sp().getInt("TotalEasyWins", 0));
        }
        // Time and score are set just before the final key, so the win records secs.
        g.timerSecs = secs;
        g.timeAndScore();
        play(g, last);
    }

    static String sent(Intent chooser) {
        // Unwraps the intent inside the chooser and returns its text.
        return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void playPuzzleToWin() throws Exception {
        FragmentGame g = start(0);
        // Clears the recorded events so the last one read comes from this win.
        FirebaseAnalytics.events.clear();
        int no = g.quoteNo;
        String author = g.quoteCursor.getString(0), quote = g.quoteCursor.getString(1);
        win(g, 42, false);
        AlertDialog d = dialog();
        assertEquals(author, text(d, android.support.v7.appcompat.R.id.alertTitle));
        assertEquals(quote + "\n\nTime: 0:42", text(d, android.R.id.message));
        assertEquals("1", row(no, "completed"));
        assertEquals("42", row(no, "time"));
        // At this difficulty 42 s scores 2000 - 2 * 42 = 1916.
        assertEquals("1916", row(no, "score"));
        assertEquals(1916, sp().getInt("HighEasyScore", 0));
        assertEquals(42, sp().getInt("FastEasyTime", 0));
        assertEquals(1, sp().getInt("TotalEasyWins", 0));
        assertFalse(sp().getBoolean("CONTINUEAVAILABLE", true));
        // A win moves straight on to another quote.
        assertNotEquals(no, g.quoteNo);
        // fix (b): the logged time is the time at the win
        Bundle ev = FirebaseAnalytics.events.get(FirebaseAnalytics.events.size() - 1).second;
        assertEquals("quote_comp", FirebaseAnalytics.events.get(FirebaseAnalytics.events.size() - 1).first);
        assertEquals(42, ev.getInt("time_taken"));
        // share: quote and author without the time
        d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        String share = sent(shadowOf(ctl.get()).getNextStartedActivity());
        assertTrue(share, share.startsWith(quote + " - " + author + "\n\nI just completed"));
        assertFalse(share.contains("Time"));
        // fix (c): report names the solved quote
        d.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        assertTrue(sent(shadowOf(ctl.get()).getNextStartedActivity()).contains("Quote UID: " + no + "\n"));
    }

    @Test
    public void widgetQuoteReportsItsQuoteNo() throws Exception {
        // QUOTENO 1 is saved with continue available. The system properties supply an author, a
        // quote and quoteNo 7 at launch. They are cleared in finally so no other test sees them.
        sp().edit().putInt("QUOTENO", 1).putBoolean("CONTINUEAVAILABLE", true).commit();
        System.setProperty("author", "Mark Twain");
        System.setProperty("quote", "The report of my death was an exaggeration.");
        System.setProperty("quoteNo", "7");
        try {
            start(-1);
        } finally {
            System.clearProperty("author");
            System.clearProperty("quote");
            System.clearProperty("quoteNo");
        }
        assertEquals("Mark Twain", text(dialog(), android.support.v7.appcompat.R.id.alertTitle));
        // The game keeps the saved quote 1, while the dialog shows the supplied quote and its
        // report names UID 7.
        assertEquals(1, game().quoteNo);
        button(DialogInterface.BUTTON_NEUTRAL);
        assertTrue(sent(shadowOf(ctl.get()).getNextStartedActivity()).contains("Quote UID: 7\n"));
    }

    @Test
    public void cipherAndDecodeRules() throws Exception {
        FragmentGame g = start(0);
        for (int n = 0; n < 5; n++) {
            char[] s = g.alphabetCoded.clone();
            // A sorted copy equal to the alphabet shows the cipher is a permutation. The next loop
            // checks that no letter maps to itself.
            Arrays.sort(s);
            assertEquals("ABCDEFGHIJKLMNOPQRSTUVWXYZ", new String(s));
            for (int i = 0; i < 26; i++) assertNotEquals('A' + i, g.alphabetCoded[i]);
            String coded = g.codedText.getText().toString();
            assertEquals(g.quoteCharArr.length, coded.length());
            for (int i = 0; i < coded.length(); i++) {
                char p = g.quoteCharArr[i];
                // Characters outside A–Z pass through uncoded.
                assertEquals(p < 'A' || p > 'Z' ? p : g.alphabetCoded[p - 'A'], coded.charAt(i));
            }
            g.useNewQuote();
        }
        char[] pt = new char[26];
        Arrays.fill(pt, ' ');
        pt[0] = 'H';
        // Coded A maps to the guess 'H', and other letters with no guess show '_'. Spaces, quotes,
        // hyphens, commas and '!' are kept.
        assertEquals("H_ '__'-, !", g.decodeText("AB 'BC'-, !".toCharArray(), pt));
    }

    @Test
    public void lockedLettersPerDifficulty() throws Exception {
        FragmentGame g = start(0);
        onlyUnsolved(1); // "Well done is better than well said.": L and T are the commonest consonants
        // Locked plain letters by difficulty 0, 1 and 2. A locked key has no click listener and
        // sits in a FrameLayout.
        String[] locks = {"AEIOULT", "AEL", ""};
        for (int d = 0; d < 3; d++) {
            sp().edit().putString("DIFF", "" + d).commit();
            g.useNewQuote();
            assertEquals(1, g.quoteNo);
            int filled = 0;
            for (int p = 0; p < 26; p++) {
                boolean locked = locks[d].indexOf('A' + p) >= 0;
                TextView k = g.viewRoot.findViewById(g.textViews[p]);
                assertEquals(locked, !k.hasOnClickListeners());
                assertEquals(locked, k.getParent() instanceof FrameLayout);
                // Guess slots are indexed by coded letter, so plain p's slot is alphabetCoded[p] -
                // 'A'. It holds p only when p is locked.
                assertEquals(locked ? (char) ('A' + p) : ' ', g.alphabetpt[g.alphabetCoded[p] - 'A']);
                if (g.alphabetpt[p] != ' ') filled++;
            }
            // The filled slots equal the lock count: 7, 3 and 0.
            assertEquals(locks[d].length(), filled);
        }
    }

    @Test
    public void scoreAndRecordRules() throws Exception {
        FragmentGame g = start(0);
        // The score depends on CURDIFFICULTY: difficulty 1 at 100 s gives 2250, difficulty 2 at
        // 1001 s gives 0, and difficulty 0 at 125 s gives 2000 - 250 = 1750.
        sp().edit().putInt("CURDIFFICULTY", 1).commit();
        g.timerSecs = 100;
        g.timeAndScore();
        assertEquals("Time: 1:40\nScore: 2250", g.timer.getText().toString());
        sp().edit().putInt("CURDIFFICULTY", 2).commit();
        g.timerSecs = 1001;
        g.timeAndScore();
        assertEquals(0, g.score);
        sp().edit().putInt("CURDIFFICULTY", 0).commit();
        g.timerSecs = 125;
        g.timeAndScore();
        assertEquals("Time: 2:05\nScore: 1750", g.timer.getText().toString());
        // Each row holds seconds, expected fastest and expected highest. 150 s scores 1700, which
        // beats neither record. 20 s sets both records, 20 and 1960.
        int[][] wins = {{100, 100, 1800}, {150, 100, 1800}, {20, 20, 1960}};
        for (int[] w : wins) {
            // The wrong-letter check runs only in the 150 s round.
            win(g, w[0], w[0] == 150);
            assertEquals(w[1], sp().getInt("FastEasyTime", 0));
            assertEquals(w[2], sp().getInt("HighEasyScore", 0));
        }
        // All three rounds count as wins.
        assertEquals(3, sp().getInt("TotalEasyWins", 0));
    }

    @Test
    public void quoteWithBracketLoads() throws Exception {
        FragmentGame g = start(0);
        // The quote text now has brackets at offsets 5 and 10. The coded text keeps '[' at the
        // same offset.
        db().execSQL("UPDATE quotesdbtable SET quote = ? WHERE UID = 1", new Object[]{"Well [done] is better."});
        onlyUnsolved(1);
        g.useNewQuote();
        assertEquals(1, g.quoteNo);
        String plain = g.plainText.getText().toString();
        assertEquals('[', plain.charAt(5));
        assertEquals('[', g.codedText.getText().charAt(5));
        assertEquals(']', plain.charAt(10));
    }
}
