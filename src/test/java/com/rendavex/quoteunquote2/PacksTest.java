/*
 * Tests quote packs read from a storage directory that storage() lays out from path and content
 * pairs. An owned pack's '|'-separated file becomes rows of its genre. Pack Updates scripts are
 * applied line by line, and the pack_upd_age counter records how many lines have run. A header
 * without UID, or no storage directory at all, must insert nothing and show a toast. tearDown
 * clears the storage property so that no directory carries over into later tests.
 */
package com.rendavex.quoteunquote2;

import android.widget.ListView;
import android.widget.TextView;

import com.rendavex.quoteunquote2.util.IabHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;

import static com.rendavex.quoteunquote2.TestKit.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PacksTest {
    /**
     * A header line plus two rows, UID 5001 and 5002, in the age genre.
     */
    static final String AGE = "author|quote|genre|UID\nAnn|Age is a number.|age|5001\nBob|Old is gold.|age|5002";
    /**
     * Appends X to the author of 5001, so Ann becomes AnnX.
     */
    static final String UPD = "UPDATE quotesdbtable SET author = author || 'X' WHERE UID = 5001";

    @Before
    public void setUp() {
        reset();
    }

    @After
    public void tearDown() {
        TestKit.stopClocks();
        System.clearProperty("quoteunquote.storage.dir");
    }

    @Test
    public void ownedPackIsDownloadedUpdatedOnceAndOfferedInCategories() throws Exception {
        File dir = storage("Packs/variety_contents.txt", "anger.csv\nlove.csv", "Packs/large/names.txt", "age.csv\ncar.csv",
                "Packs/large/age.csv", AGE, "Pack Updates/age.txt", UPD);
        ActivityController<MainActivity> c = LaunchApp.launch();
        // The pack becomes owned after launch. pause and resume make the app check purchases
        // again.
        IabHelper.setOwnedForTest("large_age");
        c.pause().resume();
        idle();
        MainActivity a = c.get();
        // Expects two rows with completed 0, time -1 and score -1, and the update applied once.
        assertEquals("2|0|-1|-1|AnnX", one(a, "SELECT COUNT(*)||'|'||MAX(completed)||'|'||MAX(time)||'|'||MAX(score)"
                + "||'|'||MIN(author) FROM quotesdbtable WHERE genre='age'"));
        assertEquals(1, sp().getInt("pack_upd_age", 0));

        nav(a, R.id.quote_packs);
        ListView cats = list();
        // Each category row lists its pack files without the .csv suffix, joined by ", ".
        assertEquals("anger, love", row(cats, 0));
        assertEquals("age, car", row(cats, 1));
        assertEquals("age", ((TextView) cats.getAdapter().getView(4, null, cats)).getText().toString());

        // With the counter at 1, only the second line runs. Author stays AnnX rather than becoming
        // AnnXX, and the quote becomes New.
        put(dir, "Pack Updates/age.txt", UPD + "\nUPDATE quotesdbtable SET quote = 'New.' WHERE UID = 5002");
        a = start();
        assertEquals("2|AnnX|New.", one(a, "SELECT COUNT(*)||'|'||MIN(author)||'|'||MAX(quote) FROM quotesdbtable WHERE genre='age'"));
        assertEquals(2, sp().getInt("pack_upd_age", 0));

        // a failing line undoes the new lines and leaves the database usable
        put(dir, "Pack Updates/age.txt", UPD + "\nUPDATE quotesdbtable SET quote = 'New.' WHERE UID = 5002"
                + "\nUPDATE quotesdbtable SET quote = 'Newer.' WHERE UID = 5002\nNOT SQL");
        a = start();
        // A write succeeding here shows the database is still usable after the rollback.
        sql(a, "UPDATE quotesdbtable SET completed = 1 WHERE UID = 5001");
        assertEquals("New.|1", one(a, "SELECT MAX(quote)||'|'||MAX(completed) FROM quotesdbtable WHERE genre='age'"));
        assertEquals(2, sp().getInt("pack_upd_age", 0));
    }

    @Test
    public void badPackHeaderOrNoNetworkInsertsNothingAndSaysSo() throws Exception {
        // Dropping |UID from the header is expected to be refused with an update-the-app toast.
        storage("Packs/large/age.csv", AGE.replace("|UID", ""));
        IabHelper.setOwnedForTest("large_age");
        MainActivity a = start();
        assertEquals("Please update Quote Unquote before proceeding.", toast());
        assertEquals("0", one(a, "SELECT COUNT(*) FROM quotesdbtable WHERE genre='age'"));
        // With no storage directory, the download must fail and show its toast.
        System.clearProperty("quoteunquote.storage.dir");
        a = start();
        assertTrue(toast().startsWith("Could not download quote pack(s)."));
        assertEquals("0", one(a, "SELECT COUNT(*) FROM quotesdbtable WHERE genre='age'"));
    }

    private static String row(ListView l, int i) {
        return ((TextView) l.getAdapter().getView(i, null, l).findViewById(R.id.text2)).getText().toString();
    }
}
