/*
 * Tests the completed-quotes screen. It builds the author list from rows marked completed and
 * checks the search box filter. Opening an author shows a dialog that steps through that author's
 * quotes with the positive button, shares with the negative button and emails a report with the
 * neutral one. Rows are marked completed by direct SQL after launch.
 */
package com.rendavex.quoteunquote2;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import static com.rendavex.quoteunquote2.TestKit.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CompletedTest {
    @After
    public void stopClocks() {
        TestKit.stopClocks();
    }

    @Before
    public void setUp() {
        reset();
    }

    @Test
    public void listsSolvedAuthorsSearchesAndCyclesSharesReportsQuotes() throws Exception {
        MainActivity a = start();
        // Three completed rows from two authors. Times 65 and 130 display as 1:05 and 2:10.
        sql(a, "UPDATE quotesdbtable SET completed=1, time=65 WHERE UID=1");
        sql(a, "UPDATE quotesdbtable SET completed=1, time=130 WHERE UID=3");
        sql(a, "UPDATE quotesdbtable SET completed=1, time=5 WHERE UID=9");
        nav(a, R.id.nav_comp_quotes);
        ListView authors = a.findViewById(R.id.authorsList);
        EditText search = a.findViewById(R.id.searchbox);
        assertEquals("[Benjamin Franklin, Oscar Wilde]", names(authors));
        search.setText("wild");
        assertEquals("[Oscar Wilde]", names(authors));
        search.setText("twain");
        // A search with no match empties the list, and clearing it brings back both authors.
        assertEquals("[]", names(authors));
        search.setText("");
        assertEquals(2, authors.getAdapter().getCount());

        click(authors, 0);
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        FragmentCompleted f = (FragmentCompleted) a.fragment;
        // "(1/2)" is the position among this author's completed quotes over their count.
        assertShown(d, f, "Benjamin Franklin (1/2)", "Well done is better than well said.\n\nTime: 1:05");
        // Share opens a chooser around an ACTION_SEND whose text starts with the quote, " - " and
        // the author.
        d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Intent share = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        Intent send = share.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("Well done is better than well said. - Benjamin Franklin"));

        // The positive button moves to the next quote. From 2/2 it wraps back to 1/2.
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertShown(d, f, "Benjamin Franklin (2/2)",
                "Early to bed and early to rise, makes a man healthy, wealthy and wise.\n\nTime: 2:10");
        d.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // The neutral button's email names the quote shown, UID 3.
        Intent mail = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", mail.getType());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Quote UID: 3\n"));
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertShown(d, f, "Benjamin Franklin (1/2)", "Well done is better than well said.\n\nTime: 1:05");
    }

    /**
     * Joins the adapter's item texts as "[a, b]", so the whole list is checked in one comparison.
     */
    private static String names(ListView l) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < l.getAdapter().getCount(); i++)
            s.append(s.length() > 0 ? ", " : "").append(((TextView) l.getAdapter().getView(i, null, l)).getText());
        return "[" + s + "]";
    }

    /**
     * Checks that the dialog is still showing, then its title, then the text of the layout's first
     * two views joined by "|". The joined text is the failure message.
     */
    private static void assertShown(AlertDialog d, FragmentCompleted f, String title, String text) {
        assertTrue(d.isShowing());
        assertEquals(title, ((TextView) d.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        String shown = ((TextView) f.customLay.getChildAt(0)).getText() + "|" + ((TextView) f.customLay.getChildAt(1)).getText();
        assertTrue(shown, shown.contains(text));
    }
}
