/*
 * Static helpers the Robolectric tests share: reset empties the static records kept by the library
 * classes and sets two preference flags, storage writes given files into a temp folder and names
 * it in a system property, and the rest read preferences and the database, pump the main looper
 * and drive dialogs and lists. reset clears the property that storage sets, so storage has to come
 * after reset to take effect.
 */
package com.rendavex.quoteunquote2;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.snapshot.SnapshotContents;
import com.google.android.gms.games.snapshot.Snapshots;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.rendavex.quoteunquote2.util.IabHelper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** Shared test steps: reset the stand-ins, start the app, drive the drawer and the DB. */
final class TestKit {
    /** Activities the tests started. A game's clock ticks on its own timer thread until it is cancelled. */
    static final List<MainActivity> started = new ArrayList<>();

    /** Run after each test, so that no game clock posts a tick into the start of the next test. */
    static void stopClocks() {
        // Only games with a clock are cancelled; clearing the list keeps a later call from
        // visiting these activities again.
        for (MainActivity a : started)
            if (a.fragment instanceof FragmentGame && ((FragmentGame) a.fragment).clock != null)
                ((FragmentGame) a.fragment).clock.cancel();
        started.clear();
    }

    static SharedPreferences sp() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    static SQLiteDatabase db() {
        return new DBHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
    }

    static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    static void reset() {
        // These records are static, so without clearing them a test could see unlocks, scores,
        // saves and events left by an earlier one.
        IabHelper.resetForTest();
        Games.Achievements.unlocked.clear();
        Games.Achievements.increments.clear();
        Games.Leaderboards.scores.clear();
        Snapshots.savedBytes.clear();
        Snapshots.savedPlayedTime.clear();
        Snapshots.conflicts.clear();
        SnapshotContents.unreadable = false;
        FirebaseAnalytics.events.clear();
        InterstitialAd.shownCount = 0;
        System.clearProperty("quoteunquote.storage.dir");
        // commit writes synchronously, so a launch right after reset already sees SHOWHOWTO off
        // and USER_LEARNED_NAVDRAW on.
        sp().edit().putBoolean("SHOWHOWTO", false).putBoolean("USER_LEARNED_NAVDRAW", true).commit();
    }

    /**
     * Arguments are path and text pairs: storage("a/b.txt", "x", "c.txt", "y") writes two files;
     * an odd count throws ArrayIndexOutOfBoundsException at the unpaired path.
     */
    static File storage(String... pathThenText) throws IOException {
        File dir = Files.createTempDirectory("qu").toFile();
        for (int i = 0; i < pathThenText.length; i += 2) put(dir, pathThenText[i], pathThenText[i + 1]);
        System.setProperty("quoteunquote.storage.dir", dir.getPath());
        return dir;
    }

    static void put(File dir, String path, String text) throws IOException {
        File f = new File(dir, path);
        // Parent folders are made first so nested paths work; an existing file is overwritten.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes("UTF-8"));
    }

    static MainActivity start() throws InterruptedException {
        return LaunchApp.launch().get();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void nav(MainActivity a, int id) {
        a.onNavigationItemSelected(a.navigationView.getMenu().findItem(id));
        idle();
    }

    static void sql(MainActivity a, String sql, Object... args) {
        new DBHelper(a).getWritableDatabase().execSQL(sql, args);
    }

    static String one(MainActivity a, String sql, String... args) {
        Cursor c = new DBHelper(a).getReadableDatabase().rawQuery(sql, args);
        // Gives the first column of the first row, or null when the query returns no rows.
        String s = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        return s;
    }

    static String text(MainActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    static ListView list() {
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        // Uses the latest dialog's built-in list when it has one, else its authorsList view.
        return d.getListView() != null ? d.getListView() : (ListView) d.findViewById(R.id.authorsList);
    }

    static void click(ListView l, int i) {
        // Makes the row view from the adapter and clicks it at position i with id i, then idles so
        // any work the click posts runs.
        l.performItemClick(l.getAdapter().getView(i, null, l), i, i);
        idle();
    }
}
