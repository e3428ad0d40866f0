/*
 * Syncs per-row progress between the local quotesdbtable and a Google Play Games snapshot, and
 * pushes locally stored win counters and best results to Play Games achievements and leaderboards.
 * Progress travels as a map from row UID to a two-int array of score and time. For the snapshot
 * body that map is flattened to UID, score, time triples and then to four big-endian bytes per
 * int. cloudSaveProgress drives the sync on a background thread: it reads local rows, lets
 * processSnapshotOpenResult merge in the cloud copy and resolve conflicts, writes the merged map
 * back to the snapshot and optionally to the database, and ends by disconnecting the client. The
 * decodedSaveData field carries the map between these steps, and the CLOUDSAVEDB preference is set
 * true while the thread touches the database or snapshot contents.
 */
package com.rendavex.quoteunquote2;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.games.snapshot.Snapshots;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class GamesManager {
    /**
     * Name of the one snapshot opened by cloudSaveProgress; it is created if missing.
     */
    private static final String saveGameName = "SAVE_GAME";
    /**
     * Working progress keyed by row UID, each value {score, time}. A -1 marks a missing value, and
     * a pair of -1s marks an entry that merging drops. It is filled from the database and then
     * replaced by merge results on the sync thread.
     */
    private HashMap<Integer, int[]> decodedSaveData;
    /**
     * Bounds the conflict recursion in processSnapshotOpenResult, so repeated conflicts end with
     * null instead of looping.
     */
    private static final int MAX_SNAPSHOT_RESOLVE_RETRIES = 10;
    Activity ctxt;
    DBHelper dbHelper;
    SharedPreferences sp;
    /**
     * Editor reused by cloudSaveProgress from its background thread; each change there is
     * committed synchronously.
     */
    SharedPreferences.Editor edit;

    public GamesManager(Activity ctxt) {
        this.ctxt = ctxt;
        dbHelper = new DBHelper(ctxt);
        sp = PreferenceManager.getDefaultSharedPreferences(ctxt.getApplicationContext());
        edit = sp.edit();
    }

    /**
     * True when any of the four pending counters is positive, meaning SortOutAllUAFAchs has
     * something to push. Missing keys count as 0.
     */
    public boolean UAFAchs(SharedPreferences sp) {
        return (sp.getInt("UAFEasyWins", 0) > 0 || sp.getInt("UAFInterWins", 0) > 0
                || sp.getInt("UAFHardWins", 0) > 0 || sp.getInt("UAFContinues", 0) > 0);
    }

    public void SortOutAllUAFAchs(SharedPreferences sp, GoogleApiClient gac) {
        if (sp.getInt("UAFEasyWins", 0) > 0) {
            Games.Achievements.unlock(gac, ctxt.getString(R.string.A));
            Games.Achievements.increment(gac, ctxt.getString(R.string.B), sp.getInt("UAFEasyWins", 0));
            Games.Achievements.increment(gac, ctxt.getString(R.string.C), sp.getInt("UAFEasyWins", 0));
            Games.Achievements.increment(gac, ctxt.getString(R.string.D), sp.getInt("UAFEasyWins", 0));
        }
        if (sp.getInt("UAFInterWins", 0) > 0) {
            Games.Achievements.unlock(gac, ctxt.getString(R.string.A));
            Games.Achievements.increment(gac, ctxt.getString(R.string.B), sp.getInt("UAFInterWins", 0));
            Games.Achievements.increment(gac, ctxt.getString(R.string.C), sp.getInt("UAFInterWins", 0));
            Games.Achievements.increment(gac, ctxt.getString(R.string.D), sp.getInt("UAFInterWins", 0));
            Games.Achievements.unlock(gac, ctxt.getString(R.string.E));
            Games.Achievements.increment(gac, ctxt.getString(R.string.F), sp.getInt("UAFInterWins", 0));
            Games.Achievements.increment(gac, ctxt.getString(R.string.G), sp.getInt("UAFInterWins", 0));
            Games.Achievements.increment(gac, ctxt.getString(R.string.H), sp.getInt("UAFInterWins", 0));
        }
        if (sp.getInt("UAFHardWins", 0) > 0) {
            Games.Achievements.unlock(gac, ctxt.getString(R.string.A));
            Games.Achievements.increment(gac, ctxt.getString(R.string.B), sp.getInt("UAFHardWins", 0));
            Games.Achievements.increment(gac, ctxt.getString(R.string.C), sp.getInt("UAFHardWins", 0));
            Games.Achievements.increment(gac, ctxt.getString(R.string.D), sp.getInt("UAFHardWins", 0));
            Games.Achievements.unlock(gac, ctxt.getString(R.string.E));
            Games.Achievements.increment(gac, ctxt.getString(R.string.F), sp.getInt("UAFHardWins", 0));
            Games.Achievements.increment(gac, ctxt.getString(R.string.G), sp.getInt("UAFHardWins", 0));
            Games.Achievements.increment(gac, ctxt.getString(R.string.H), sp.getInt("UAFHardWins", 0));
            Games.Achievements.unlock(gac, ctxt.getString(R.string.I));
            Games.Achievements.increment(gac, ctxt.getString(R.string.J), sp.getInt("UAFHardWins", 0));
            Games.Achievements.increment(gac, ctxt.getString(R.string.K), sp.getInt("UAFHardWins", 0));
            Games.Achievements.increment(gac, ctxt.getString(R.string.L), sp.getInt("UAFHardWins", 0));
        }
        if (sp.getInt("UAFContinues", 0) > 0) {
            Games.Achievements.unlock(gac, ctxt.getString(R.string.M));
            Games.Achievements.increment(gac, ctxt.getString(R.string.N), sp.getInt("UAFContinues", 0));
        }
        submitAllHighs(sp, gac);
        // The counters are cleared only after the achievement and leaderboard calls have been
        // issued, and commit writes synchronously, so the reset is stored when the method returns.
        SharedPreferences.Editor e = sp.edit();
        e.putInt("UAFEasyWins", 0);
        e.putInt("UAFInterWins", 0);
        e.putInt("UAFHardWins", 0);
        e.putInt("UAFContinues", 0);
        e.commit();
    }

    /**
     * Runs the cloud sync off the UI thread because each Play Games call is awaited. Nothing
     * happens if the client is disconnected at call time. With updateLocalDb true, merged progress
     * reaches the database only if the EXITING preference is also set.
     */
    public void cloudSaveProgress(final GoogleApiClient gac, final boolean updateLocalDb) {
        if (gac.isConnected())
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The client may have disconnected between scheduling and running the thread.
                    if (!gac.isConnected()) return;
                    // Passing true asks Play Games to create the snapshot if it does not exist
                    // yet.
                    Snapshots.OpenSnapshotResult open = Games.Snapshots
                            .open(gac, saveGameName, true).await();
                    edit.putBoolean("CLOUDSAVEDB", true);
                    edit.commit();
                    // Local progress must be loaded before the open result is processed, because
                    // the merge there starts from decodedSaveData.
                    decodedSaveData = getSaveGameFromDb(dbHelper);
                    edit.putBoolean("CLOUDSAVEDB", false);
                    edit.commit();
                    // Merges the cloud copy into decodedSaveData and returns the snapshot to
                    // write, or null when it could not be opened, read or resolved.
                    Snapshot snap = processSnapshotOpenResult(open, 0, gac);
                    if (snap != null) {
                        edit.putBoolean("CLOUDSAVEDB", true);
                        edit.commit();
                        // The snapshot body is replaced by the merged map, so it carries both
                        // local and cloud progress.
                        snap.getSnapshotContents().writeBytes(toByteArray(hashMapToIntArray(decodedSaveData)));
                        Log.d("DEBUG", String.valueOf(sp.getBoolean("EXITING", false)));
                        if (updateLocalDb && sp.getBoolean("EXITING", false)) updateDbWithSaveGame(decodedSaveData);
                        edit.putBoolean("CLOUDSAVEDB", false);
                        edit.commit();
                        Bitmap bmp = BitmapFactory.decodeResource(ctxt.getResources(), R.drawable.feature_graphic);
                        // Only play time gained since the last upload is added to the snapshot's
                        // own total. Example: PLAYTIMEMILLIS 50000, LASTUPLOADPLAYTIMEMILLIS 30000
                        // and a snapshot time of 100000 give 120000.
                        long timeDiff = sp.getLong("PLAYTIMEMILLIS", 0) - sp.getLong("LASTUPLOADPLAYTIMEMILLIS", 0);
                        long newPlayTime = timeDiff + snap.getMetadata().getPlayedTime();
                        SnapshotMetadataChange metadataChange = new SnapshotMetadataChange.Builder()
                                .setCoverImage(bmp)
                                .setDescription("Quote Unquote save data")
                                .setPlayedTimeMillis(newPlayTime)
                                .build();
                        // Connection is rechecked because time has passed during the reads and
                        // writes.
                        if (!gac.isConnected()) return;
                        Games.Snapshots
                                .commitAndClose(gac, snap, metadataChange).await();
                        // Moved forward only after commitAndClose has been awaited; an early
                        // return above leaves it unchanged, so the next upload counts that
                        // interval.
                        edit.putLong("LASTUPLOADPLAYTIMEMILLIS", sp.getLong("PLAYTIMEMILLIS", 0));
                        edit.commit();
                    } else if (gac.isConnected() && snap != null)
                        Games.Snapshots.discardAndClose(gac, snap);
                    gac.disconnect();
                }
            }).start();
    }

    /**
     * Sends the stored best score of each tier; a missing score key is sent as 0.
     */
    private void submitAllHighs(SharedPreferences sp, GoogleApiClient gac) {
        Games.Leaderboards.submitScore(gac, ctxt.getString(R.string.LA), sp.getInt("HighEasyScore", 0));
        Games.Leaderboards.submitScore(gac, ctxt.getString(R.string.LB), sp.getInt("HighInterScore", 0));
        Games.Leaderboards.submitScore(gac, ctxt.getString(R.string.LC), sp.getInt("HighHardScore", 0));
        // Stored times are in seconds and submitted in milliseconds. Example: 42 becomes 42000.
        // A level never finished has no fastest time to submit.
        if (sp.contains("FastEasyTime"))
            Games.Leaderboards.submitScore(gac, ctxt.getString(R.string.LD), sp.getInt("FastEasyTime", 0) * 1000);
        if (sp.contains("FastInterTime"))
            Games.Leaderboards.submitScore(gac, ctxt.getString(R.string.LE), sp.getInt("FastInterTime", 0) * 1000);
        if (sp.contains("FastHardTime"))
            Games.Leaderboards.submitScore(gac, ctxt.getString(R.string.LF), sp.getInt("FastHardTime", 0) * 1000);
    }

    /**
     * Turns an open result into the snapshot to write, merging cloud progress into decodedSaveData
     * on the way. retryCount counts calls in one chain of conflict resolutions and is incremented
     * on entry. Any status other than 0, 4002 or 4004 yields null.
     */
    private Snapshot processSnapshotOpenResult(Snapshots.OpenSnapshotResult result, int retryCount, GoogleApiClient gac) {
        retryCount++;
        int status = result.getStatus().getStatusCode();
        Snapshot snapshot = null;
        // 0: success
        if (status == 0) {
            snapshot = result.getSnapshot();
            try {
                // Cloud data is passed first, so on equal map sizes the local map is the one
                // mutated and returned.
                decodedSaveData = mergeSaveGames(decodedSaveData, toHashMap(snapshot.getSnapshotContents().readFully()));
            } catch (IOException e) {
                e.printStackTrace();
                // Unread cloud progress must not be overwritten by the local data alone.
                Games.Snapshots.discardAndClose(gac, snapshot);
                snapshot = null;
            }
        } else if (status == 4002) {
            // The snapshot is returned without reading its contents, so the write that follows
            // stores the local data alone.
            snapshot = result.getSnapshot();
        } else if (status == 4004) {
            // 4004: snapshot conflict, merge both versions into the local data and resolve
            Snapshot snap = result.getSnapshot();
            Snapshot conflictSnap = result.getConflictingSnapshot();
            try {
                // Both versions are folded into the local map, so the later write keeps the best
                // score and fastest time that any of the three holds.
                HashMap<Integer, int[]> snap1 = toHashMap(snap.getSnapshotContents().readFully());
                HashMap<Integer, int[]> snap2 = toHashMap(conflictSnap.getSnapshotContents().readFully());
                decodedSaveData = mergeSaveGames(snap1, decodedSaveData);
                decodedSaveData = mergeSaveGames(snap2, decodedSaveData);
            } catch (IOException e) {
                e.printStackTrace();
                // Left unresolved, so neither version is dropped.
                return null;
            }
            // The first version is named the winner; the recursive call reads the resolved
            // snapshot and merges it again, and the caller then overwrites it with the merged map.
            Snapshots.OpenSnapshotResult resolveResult = Games.Snapshots
                    .resolveConflict(gac, result.getConflictId(), snap).await();
            // Example: the first call raises retryCount to 1, so up to nine further calls follow;
            // a tenth consecutive conflict returns null, because snapshot is never set in this
            // branch.
            if (retryCount < MAX_SNAPSHOT_RESOLVE_RETRIES) {
                return processSnapshotOpenResult(resolveResult, retryCount, gac);
            }
        }
        return snapshot;
    }

    /**
     * Packs each int into four consecutive bytes, so the result is four times as long; an empty
     * array gives an empty result.
     */
    private static byte[] toByteArray(int[] values) {
        byte[] result = new byte[values.length * 4];
        for (int i = 0; i < values.length; ++i) {
            byte[] fourResult = toBytes(values[i]);
            result[i * 4] = fourResult[0];
            result[i * 4 + 1] = fourResult[1];
            result[i * 4 + 2] = fourResult[2];
            result[i * 4 + 3] = fourResult[3];
        }
        return result;
    }

    /**
     * Reverses toByteArray; a trailing group of fewer than four bytes is dropped. Example: six
     * bytes yield one int.
     */
    private static int[] toIntArray(byte[] value) {
        int[] result = new int[value.length / 4];
        for (int i = 0; i < value.length / 4; ++i)
            result[i] = byteArrayToInt(new byte[]{value[i * 4], value[i * 4 + 1], value[i * 4 + 2], value[i * 4 + 3]});
        return result;
    }

    // big-endian encoding of an int into four bytes
    private static byte[] toBytes(int i) {
        // Example: 300 gives 0, 0, 1, 44, and -1 gives four bytes of 0xFF.
        return new byte[]{
                (byte) (i >> 24),
                (byte) (i >> 16),
                (byte) (i >> 8),
                (byte) (i)};
    }

    /**
     * The top byte is left unmasked so its sign carries into the result, while the lower three are
     * masked to stop sign extension. The shifted parts don't overlap, so XOR acts as OR. Example:
     * four 0xFF bytes decode back to -1, which the merge sentinel relies on.
     */
    private static int byteArrayToInt(byte[] b) {
        int value = b[0] << 24;
        value ^= (b[1] & 0xFF) << 16;
        value ^= (b[2] & 0xFF) << 8;
        value ^= (b[3] & 0xFF);
        return value;
    }


    /**
     * Flattens each entry to key, value[0], value[1] in HashMap iteration order, which toHashMap
     * does not depend on. Only the first two value elements are written.
     */
    private static int[] hashMapToIntArray(HashMap<Integer, int[]> hmap) {
        int[] result = new int[hmap.size() * 3];
        int counter = 0;
        for (Map.Entry<Integer, int[]> currentEntry : hmap.entrySet()) {
            result[counter * 3] = currentEntry.getKey();
            result[counter * 3 + 1] = currentEntry.getValue()[0];
            result[counter * 3 + 2] = currentEntry.getValue()[1];
            counter++;
        }
        return result;
    }

    /**
     * Reads consecutive triples; numbers after the last full triple are ignored, and a repeated
     * key keeps its last pair. Example: {7, 90, 45} becomes 7 -> {90, 45}.
     */
    private static HashMap<Integer, int[]> toHashMap(int[] array) {
        HashMap<Integer, int[]> result = new HashMap<>();
        for (int i = 0; i < array.length / 3; i++) {
            result.put(array[i * 3], new int[]{array[i * 3 + 1], array[i * 3 + 2]});
        }
        return result;
    }

    private static HashMap<Integer, int[]> toHashMap(byte[] barray) {
        return toHashMap(toIntArray(barray));
    }

    /**
     * Combines two progress maps per key, keeping the highest score and the lowest time, where a
     * time of -1 means none. The larger map (save2 on a tie) is reused as the result, and both
     * inputs are modified, so callers must take the return value.
     */
    private static HashMap<Integer, int[]> mergeSaveGames(HashMap<Integer, int[]> save1, HashMap<Integer, int[]> save2) {
        HashMap<Integer, int[]> result, loopingOver;
        if (save1.size() > save2.size()) {
            result = save1;
            loopingOver = save2;
        } else {
            result = save2;
            loopingOver = save1;
        }
        // First pass drops {-1, -1} entries from the result and, for the same keys, from the other
        // map.
        Iterator<Map.Entry<Integer, int[]>> iter = result.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<Integer, int[]> entry = iter.next();
            if (result.containsKey(entry.getKey()) && result.get(entry.getKey())[0] == -1 && result.get(entry.getKey())[1] == -1)
                iter.remove();
            if (loopingOver.containsKey(entry.getKey()) && loopingOver.get(entry.getKey())[0] == -1 && loopingOver.get(entry.getKey())[1] == -1)
                loopingOver.remove(entry.getKey());
        }
        // Second pass drops the {-1, -1} entries still left in the other map and clears their keys
        // from the result.
        iter = loopingOver.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<Integer, int[]> entry = iter.next();
            if (result.containsKey(entry.getKey()) && result.get(entry.getKey())[0] == -1 && result.get(entry.getKey())[1] == -1)
                result.remove(entry.getKey());
            if (loopingOver.containsKey(entry.getKey()) && entry.getValue()[0] == -1 && entry.getValue()[1] == -1)
                iter.remove();
        }
        // Keys found only in the smaller map are copied as they are.
        for (Map.Entry<Integer, int[]> currentEntry : loopingOver.entrySet()) {
            if (!result.containsKey(currentEntry.getKey()))
                result.put(currentEntry.getKey(), currentEntry.getValue());
            else {
                int[] value = new int[currentEntry.getValue().length];
                // Example: {80, 120} and {95, -1} merge to {95, 120}; {70, 90} and {60, 110} give
                // {70, 90}.
                value[0] = Math.max(currentEntry.getValue()[0], result.get(currentEntry.getKey())[0]);
                if (currentEntry.getValue()[1] == -1)
                    value[1] = result.get(currentEntry.getKey())[1];
                else if (result.get(currentEntry.getKey())[1] == -1) {
                    value[1] = currentEntry.getValue()[1];
                } else
                    value[1] = Math.min(currentEntry.getValue()[1], result.get(currentEntry.getKey())[1]);
                result.put(currentEntry.getKey(), value);
            }
        }
        return result;
    }

    /**
     * Builds the local map from rows with completed > 0 as UID -> {score, time}; this value order
     * must match updateDbWithSaveGame. With no matching rows the map is empty.
     */
    private HashMap<Integer, int[]> getSaveGameFromDb(DBHelper dbHelper) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor c = db.query("quotesdbtable", new String[]{"UID", "time", "score", "completed"},
                "completed > 0", null, null, null, null);
        int count = c.getCount();
        int[] result = new int[count * 3];
        for (int i = 0; i < count; i++) {
            // The cursor starts before the first row, so it must advance before each read.
            c.moveToNext();
            result[i * 3] = c.getInt(c.getColumnIndexOrThrow("UID"));
            result[i * 3 + 1] = c.getInt(c.getColumnIndexOrThrow("score"));
            result[i * 3 + 2] = c.getInt(c.getColumnIndexOrThrow("time"));
        }
        c.close();
        return toHashMap(result);
    }

    /**
     * Writes each entry over the row with the same UID inside one transaction, so a failure
     * part-way rolls back every row. An entry whose UID has no row changes nothing. completed
     * becomes 1 for any score above -1, else 0.
     */
    private void updateDbWithSaveGame(HashMap<Integer, int[]> save) {
        SQLiteDatabase dbWritable = dbHelper.getWritableDatabase();
        String sqlstmt = "UPDATE quotesdbtable SET score=?, time=?, completed=? WHERE UID=?";
        SQLiteStatement stmt = dbWritable.compileStatement(sqlstmt);
        dbWritable.beginTransaction();
        try {
            for (Map.Entry<Integer,int[]> e : save.entrySet()) {
                int completed = e.getValue()[0] > -1 ? 1 : 0;
                stmt.bindString(1, String.valueOf(e.getValue()[0]));
                stmt.bindString(2, String.valueOf(e.getValue()[1]));
                stmt.bindString(3, String.valueOf(completed));
                stmt.bindString(4, String.valueOf(e.getKey()));
                stmt.execute();
                // Bindings are cleared so the next entry starts from an empty statement.
                stmt.clearBindings();
            }
            dbWritable.setTransactionSuccessful();
        } finally {
            dbWritable.endTransaction();
            stmt.close();
            dbWritable.close();
        }
    }

    /**
     * Posts a toast through the activity's UI thread so it can be called from the sync thread;
     * context must be an Activity or the cast throws.
     */
    private void toastOnUiThread(final Context context, final String text, final int time) {
        final Activity act = (Activity) context;
        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, text, time).show();
            }
        });
    }
}
