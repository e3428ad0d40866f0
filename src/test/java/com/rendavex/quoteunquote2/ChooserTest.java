/*
 * Tests the chooser dialog that opens at game start: continue, random quote, author list with
 * search, category list and exit. GameTest.start(i) picks entry i, or leaves the dialog open for
 * -1, so a test can read the entries first. IabHelper is reset before each test so price and
 * purchase outcomes start fresh.
 */
package com.rendavex.quoteunquote2;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.rendavex.quoteunquote2.util.IabHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import static com.rendavex.quoteunquote2.GameTest.*;
import static com.rendavex.quoteunquote2.TestKit.sp;
import static com.rendavex.quoteunquote2.TestKit.text;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ChooserTest {
    @After
    public void stopClocks() {
        TestKit.stopClocks();
    }

    @Before
    public void reset() {
        // Clears purchase-helper state left by an earlier test.
        IabHelper.resetForTest();
    }

    /**
     * The author or category list inside the latest dialog's custom layout.
     */
    static ListView list() {
        return (ListView) dialog().findViewById(R.id.authorsList);
    }

    /**
     * The text of entry i in the chooser's own list.
     */
    static String item(int i) {
        return dialog().getListView().getAdapter().getItem(i).toString();
    }

    @Test
    public void continueRestoresSavedPuzzle() throws Exception {
        FragmentGame g = start(0);
        // One correct letter, so the saved guesses are not all blank.
        play(g, blanks(g).get(0));
        int no = g.quoteNo;
        String cipher = new String(g.alphabetCoded), guesses = new String(g.alphabetpt);
        // Destroys the activity so the next launch must restore from the stored state. DIFF
        // changes in between.
        ctl.pause().stop().destroy();
        sp().edit().putString("DIFF", "2").commit();
        g = start(-1);
        // With a saved puzzle, entry 0 is "Continue quote"; without one it is "Random quote".
        assertEquals("Continue quote", item(0));
        pick(0);
        g = game();
        assertEquals(no, g.quoteNo);
        // the saved puzzle keeps the difficulty it was started at, not the new setting
        assertEquals(0, sp().getInt("CURDIFFICULTY", -1));
        assertEquals(0, g.difficulty);
        assertEquals(cipher, new String(g.alphabetCoded));
        assertEquals(guesses, new String(g.alphabetpt));
        assertEquals(1, sp().getInt("UAFContinues", 0)); // fix (a)
    }

    @Test
    public void randomQuoteWithoutContinueEntryLoadsANewPuzzle() throws Exception {
        FragmentGame g = start(-1);
        assertEquals("Random quote", item(0));
        String cipher = new String(g.alphabetCoded);
        // Picking the random entry builds a new cipher and starts the clock.
        pick(0); // fix (a)
        assertNotEquals(cipher, new String(g.alphabetCoded));
        assertTrue(g.clockIsTicking);
    }

    @Test
    public void authorChooser() throws Exception {
        FragmentGame g = start(1);
        EditText search = dialog().findViewById(R.id.searchbox);
        // The list starts with 13 authors. "zzzz" matches none and "wild" leaves one.
        assertEquals(13, list().getAdapter().getCount());
        search.setText("zzzz");
        assertEquals(0, list().getAdapter().getCount());
        search.setText("wild");
        assertEquals(1, list().getAdapter().getCount());
        shadowOf(list()).performItemClick(0);
        idle();
        assertEquals("Oscar Wilde", row(g.quoteNo, "author"));
        // Choosing an author stores RANDOMAUTHOR false, shows the author link and ends the plain
        // text with " - " and the author.
        assertFalse(sp().getBoolean("RANDOMAUTHOR", true));
        assertEquals(View.VISIBLE, g.authorLink.getVisibility());
        assertTrue(g.plainText.getText().toString().endsWith(" - Oscar Wilde"));
    }

    @Test
    public void categoryChooser() throws Exception {
        FragmentGame g = start(2);
        ListView l = list();
        assertEquals(7, l.getAdapter().getCount());
        for (int i = 0; i < 4; i++) {
            // Entries 0 to 3 show "Could not load prices" in text2.
            assertEquals("Could not load prices", ((TextView) l.getAdapter().getView(i, null, l).findViewById(R.id.text2)).getText());
        }
        assertEquals("humour", ((TextView) l.getAdapter().getView(5, null, l).findViewById(android.R.id.text1)).getText());
        shadowOf(l).performItemClick(1);
        idle();
        // Entry 1 only toasts the price error instead of loading a quote.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Could not load prices"));
        // Entry 5 loads a humour quote, stores RANDOMAUTHOR true and hides the author link.
        shadowOf(l).performItemClick(5);
        idle();
        assertEquals("humour", row(g.quoteNo, "genre"));
        assertTrue(sp().getBoolean("RANDOMAUTHOR", false));
        assertEquals(View.GONE, g.authorLink.getVisibility());
    }

    @Test
    public void playAnotherTimeExits() throws Exception {
        start(3);
        // Entry 3 asks for confirmation, and the positive button finishes the activity.
        assertEquals("Are you sure you want to exit?", text(dialog(), android.R.id.message));
        button(DialogInterface.BUTTON_POSITIVE);
        assertTrue(ctl.get().isFinishing());
    }
}
