/*
 * Tests sign-in to the games service and cloud saves. Signing in from the drawer must replay the
 * achievement counters kept in preferences during offline play exactly once, and post the stored
 * highs to leaderboards. Stopping the activity saves completed rows to the SAVE_GAME snapshot,
 * merged with the cloud copy, and writes cloud-only progress back into quotesdbtable. A save is a
 * run of (UID, score, time) int triples, where -1 means no value. The bytes and decode helpers
 * build and read these saves.
 */
package com.rendavex.quoteunquote2;

import android.support.v4.view.GravityCompat;

import com.google.android.gms.games.Games;
import com.google.android.gms.games.snapshot.SnapshotContents;
import com.google.android.gms.games.snapshot.Snapshots;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.TreeMap;

import static com.rendavex.quoteunquote2.TestKit.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class GamesTest {
    @After
    public void stopClocks() {
        TestKit.stopClocks();
    }

    @Before
    public void setUp() {
        reset();
    }

    @Test
    public void drawerSignInReplaysOfflineAchievementsOnceAndSubmitsHighs() throws Exception {
        // Two easy wins and one continue are pending. The stored fastest time 42 is expected on
        // its board as 42000, a factor of 1000.
        sp().edit().putInt("UAFEasyWins", 2).putInt("UAFContinues", 1).putInt("HighEasyScore", 77)
                .putInt("FastEasyTime", 42).commit();
        MainActivity a = start();
        a.drawer.openDrawer(GravityCompat.START, false);
        idle();
        a.findViewById(R.id.sign_in_button).performClick();
        idle();
        // Exactly these two ids must be unlocked. Any extra unlock fails the set comparison.
        assertEquals(new HashSet<>(Arrays.asList(a.getString(R.string.A), a.getString(R.string.M))), Games.Achievements.unlocked);
        Map<String, Integer> inc = new HashMap<>();
        // Three ids rise by 2 and one by 1, the same amounts as the two seeded counters.
        for (int id : new int[]{R.string.B, R.string.C, R.string.D}) inc.put(a.getString(id), 2);
        inc.put(a.getString(R.string.N), 1);
        assertEquals(inc, Games.Achievements.increments);
        assertEquals(77L, (long) Games.Leaderboards.scores.get(a.getString(R.string.LA)));
        assertEquals(42000L, (long) Games.Leaderboards.scores.get(a.getString(R.string.LD)));
        // no intermediate time yet: no 0 on the lowest-time board
        assertFalse(Games.Leaderboards.scores.containsKey(a.getString(R.string.LE)));
        // The replayed counters must be cleared afterwards, so the pair sums to 0.
        assertEquals(0, sp().getInt("UAFEasyWins", -1) + sp().getInt("UAFContinues", -1));
        nav(a, R.id.nav_play);
        // Navigating again must replay nothing, so the increments stay as they were after sign-in.
        assertEquals(inc, Games.Achievements.increments);
    }

    @Test
    public void stopSavesCompletedRowsMergedWithCloudSaveAndWritesThemBack() throws Exception {
        ActivityController<MainActivity> c = LaunchApp.launch();
        MainActivity a = c.get();
        sql(a, "UPDATE quotesdbtable SET completed=1, score=50, time=100 WHERE UID=1");
        sql(a, "UPDATE quotesdbtable SET completed=1, score=12, time=-1 WHERE UID=2");
        sql(a, "UPDATE quotesdbtable SET completed=1, score=20, time=60 WHERE UID=3");
        // the cloud's empty entry for 3 must not drop the local progress on 3
        byte[] cloud = bytes(2, -1, 30, 7, 33, 45, 3, -1, -1);
        // Read as triples, this save holds UID 2 {score -1, time 30}, UID 7 {33, 45} and UID 3
        // {-1, -1}.
        Snapshots.savedBytes.put("SAVE_GAME", cloud);
        a.signInClicked();
        idle();
        // Stopping starts the save on another thread. awaitSave waits until that thread
        // disconnects and then returns the new bytes.
        c.pause().stop();
        cloud = awaitSave(a, cloud);
        // cloud {score -1, time 30} merged with local {12, -1} keeps the time
        assertEquals("{1=50,100, 2=12,30, 3=20,60, 7=33,45}", decode(cloud));
        // UID 7 existed only in the cloud and must now be a completed local row. UID 3 keeps its
        // local 20,60 over the empty cloud entry.
        assertEquals("12,30,1 33,45,1 20,60,1", row(a, 2) + " " + row(a, 7) + " " + row(a, 3));

        // For the next save, local {30, 80} against cloud {50, 100} gives {50, 80}, the higher
        // score and the lower time. The local row takes that result as well.
        sql(a, "UPDATE quotesdbtable SET score=30, time=80 WHERE UID=1");
        c.restart().resume();
        idle();
        c.pause().stop();
        cloud = awaitSave(a, cloud);
        assertEquals("{1=50,80, 2=12,30, 3=20,60, 7=33,45}", decode(cloud));
        assertEquals("50,80,1", row(a, 1));
    }

    @Test
    public void unreadableCloudSaveIsNeitherOverwrittenNorResolved() throws Exception {
        ActivityController<MainActivity> c = LaunchApp.launch();
        MainActivity a = c.get();
        sql(a, "UPDATE quotesdbtable SET completed=1, score=50, time=100 WHERE UID=1");
        byte[] cloud = bytes(7, 33, 45), other = bytes(8, 20, 60);
        Snapshots.savedBytes.put("SAVE_GAME", cloud);
        SnapshotContents.unreadable = true;
        a.signInClicked();
        idle();
        c.pause().stop();
        awaitDisconnect(a);
        // assertSame checks for the very same array, so any write, even of equal bytes, would
        // fail.
        assertSame(cloud, Snapshots.savedBytes.get("SAVE_GAME"));

        // A conflicting snapshot is added. While the contents are unreadable, both it and the
        // saved copy must stay untouched.
        Snapshots.conflicts.put("SAVE_GAME", other);
        c.restart().resume();
        idle();
        c.pause().stop();
        awaitDisconnect(a);
        assertSame(cloud, Snapshots.savedBytes.get("SAVE_GAME"));
        assertSame(other, Snapshots.conflicts.get("SAVE_GAME"));
    }

    private static String row(MainActivity a, int uid) {
        return one(a, "SELECT score||','||time||','||completed FROM quotesdbtable WHERE UID=?", "" + uid);
    }

    private static byte[] bytes(int... v) {
        // Each int takes four bytes in ByteBuffer's default big-endian order, so one triple fills
        // 12 bytes.
        ByteBuffer b = ByteBuffer.allocate(v.length * 4);
        for (int i : v) b.putInt(i);
        return b.array();
    }

    private static String decode(byte[] bytes) {
        ByteBuffer b = ByteBuffer.wrap(bytes);
        Map<Integer, String> m = new TreeMap<>();
        while (b.remaining() >= 12) m.put(b.getInt(), b.getInt() + "," + b.getInt());
        return m.toString();
    }

    private static void awaitDisconnect(MainActivity a) throws InterruptedException {
        // Polls up to 400 times at 25 ms intervals, about ten seconds. It idles the main looper
        // between sleeps so that callbacks posted by the save thread can run.
        for (int i = 0; i < 400 && a.mGoogleApiClient.isConnected(); i++) {
            Thread.sleep(25);
            idle();
        }
        assertFalse(a.mGoogleApiClient.isConnected());
    }

    /** The save thread commits before it disconnects. */
    private static byte[] awaitSave(MainActivity a, byte[] before) throws InterruptedException {
        awaitDisconnect(a);
        byte[] now = Snapshots.savedBytes.get("SAVE_GAME");
        // This compares references, so the save must have stored a new array.
        assertNotSame("no cloud save", before, now);
        return now;
    }
}
