/*
 * Checks launch-time database setup. A fresh start copies the bundled quotes table at version 15
 * with 40 rows and shows the chosen quote as a letter-substitution cipher. A start from stored
 * version 12 must apply the later upgrade steps without losing completion flags. The idle and
 * count helpers are shared with other tests.
 */
package com.rendavex.quoteunquote2;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.Locale;

import static com.rendavex.quoteunquote2.TestKit.db;
import static com.rendavex.quoteunquote2.TestKit.sp;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LaunchTest {
    @After
    public void stopClocks() {
        TestKit.stopClocks();
    }

    static void idle(long ms) {
        // Advances the main looper clock by ms and runs every task that falls due in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static int count(String where, String... args) {
        // where is pasted into the SQL as is, and args bind its ? placeholders. For example,
        // count("1") counts every row.
        Cursor c = db().rawQuery("SELECT * FROM quotesdbtable WHERE " + where, args);
        int n = c.getCount();
        c.close();
        return n;
    }

    @Test
    public void freshLaunchCopiesDbAndShowsCodedQuote() throws Exception {
        MainActivity a = LaunchApp.launch().get();
        assertEquals(15, sp().getInt("DBVERSION", 0));
        assertEquals(40, count("1"));
        // With no widget extras, this is a normal launch.
        assertFalse(a.getIntent().hasExtra("author"));
        FragmentGame g = (FragmentGame) a.fragment;
        Cursor c = db().rawQuery("SELECT quote, author FROM quotesdbtable WHERE UID = ?",
                new String[]{String.valueOf(g.quoteNo)});
        assertTrue(c.moveToFirst());
        // Rebuilds the plaintext the way the game shows it: fixed apostrophes, " - ", the author,
        // and English upper case.
        String plain = (FragmentGame.fixApostrophes(c.getString(0)) + " - " + c.getString(1)).toUpperCase(Locale.ENGLISH);
        String coded = g.codedText.getText().toString();
        assertEquals(plain.length(), coded.length());
        for (int i = 0; i < plain.length(); i++) {
            char p = plain.charAt(i);
            boolean letter = p >= 'A' && p <= 'Z';
            // Letters map through alphabetCoded by offset from 'A', so 'C' uses index 2. All other
            // characters pass through unchanged.
            assertEquals(letter ? g.alphabetCoded[p - 'A'] : p, coded.charAt(i));
            // No letter may encode to itself.
            assertTrue(!letter || coded.charAt(i) != p);
        }
    }

    @Test
    public void upgradeRunsNewBlocksAndKeepsProgress() throws Exception {
        // The first launch creates the database at the current version, and then the activity is
        // closed.
        LaunchApp.launch().pause().stop().destroy();
        SQLiteDatabase db = db();
        db.execSQL("UPDATE quotesdbtable SET completed = 1 WHERE UID = 5");
        // Adds misspelled author rows that the upgrade is expected to correct or remove.
        for (String au : new String[]{"Erna Bombeck", "Katherine Hepburn", "Bill Cosby"}) {
            db.execSQL("INSERT INTO quotesdbtable (completed, author, quote, UID, genre) VALUES (1, ?, 'Q', 90, 'basic')",
                    new Object[]{au});
        }
        // Setting the version back to 12 makes the next launch run every upgrade step after 12.
        sp().edit().putInt("DBVERSION", 12).commit();
        LaunchApp.launch();
        assertEquals(15, sp().getInt("DBVERSION", 0));
        assertEquals(0, count("author IN ('Erna Bombeck', 'Katherine Hepburn', 'Bill Cosby')"));
        assertEquals(1, count("author = 'Erma Bombeck'"));
        assertEquals(1, count("author = 'Katharine Hepburn'"));
        // The completion flag set by the player must survive the upgrade.
        assertEquals(1, count("UID = 5 AND completed = 1"));
    }
}
