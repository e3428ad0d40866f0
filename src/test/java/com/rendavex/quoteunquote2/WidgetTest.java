/*
 * Checks the quote widget: clicking refresh broadcasts an APPWIDGET_UPDATE to QuoteWidget for just
 * this widget id, and clicking the quote starts Main with author, quote and quoteNo extras that
 * match that row of quotesdbtable and the widget's text. Launching the app with that intent then
 * shows the quote in a dialog on top of a game.
 */
package com.rendavex.quoteunquote2;

import android.app.Application;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class WidgetTest {
    @After
    public void stopClocks() {
        TestKit.stopClocks();
    }

    @Test
    public void widgetShowsQuoteRefreshesAndOpensItInTheGame() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowAppWidgetManager wm = shadowOf(AppWidgetManager.getInstance(app));
        int id = wm.createWidget(QuoteWidget.class, R.layout.quote_widget);
        View v = wm.getViewFor(id);

        v.findViewById(R.id.widget_quote_refresh).performClick();
        // get(0) is the first broadcast sent in this test, which the refresh click must have
        // produced.
        Intent refresh = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_UPDATE, refresh.getAction());
        assertEquals(QuoteWidget.class.getName(), refresh.getComponent().getClassName());
        assertArrayEquals(new int[]{id}, refresh.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS));

        v.findViewById(R.id.widget_quote_text).performClick();
        Intent tap = shadowOf(app).getNextStartedActivity();
        assertEquals(Main.class.getName(), tap.getComponent().getClassName());
        String author = tap.getStringExtra("author"), quote = tap.getStringExtra("quote");
        // The quoteNo extra is the row's UID; the quote is compared after fixApostrophes, as the
        // extra carries the adjusted text.
        Cursor c = TestKit.db().rawQuery("SELECT author, quote FROM quotesdbtable WHERE UID = ?",
                new String[]{String.valueOf(tap.getIntExtra("quoteNo", -1))});
        assertTrue(c.moveToFirst());
        assertEquals(c.getString(0), author);
        assertEquals(FragmentGame.fixApostrophes(c.getString(1)), quote);
        // The widget text is the author, a blank line, then the quote, e.g. "A\n\nQ" for author
        // "A" and quote "Q".
        assertEquals(author + "\n\n" + quote,
                ((TextView) v.findViewById(R.id.widget_quote_text)).getText().toString());

        MainActivity a = LaunchApp.launch(tap).get();
        // The -2 default differs from the -1 above, so a missing extra cannot pass by both
        // defaults matching.
        assertEquals(tap.getIntExtra("quoteNo", -1), a.getIntent().getIntExtra("quoteNo", -2));
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        // The title view has appcompat's alertTitle id because the dialog is an appcompat
        // AlertDialog.
        assertEquals(author, TestKit.text(d, android.support.v7.appcompat.R.id.alertTitle));
        assertEquals(quote, TestKit.text(d, android.R.id.message));
        for (int i = 0; i < 26; i++) assertNotEquals('A' + i, ((FragmentGame) a.fragment).alphabetCoded[i]);
    }
}
