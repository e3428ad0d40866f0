/* Stand-in for Play Games' saved-game Snapshots API: snapshots are kept in memory by name; a conflict arises only where a test puts one. */
package com.google.android.gms.games.snapshot;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Snapshots {
    /** Committed data and played time, by snapshot name. */
    public static final Map<String, byte[]> savedBytes = new ConcurrentHashMap<String, byte[]>();
    public static final Map<String, Long> savedPlayedTime = new ConcurrentHashMap<String, Long>();
    /** Another device's data that clashes with the committed data, by name, until it is resolved. */
    public static final Map<String, byte[]> conflicts = new ConcurrentHashMap<String, byte[]>();

    public static class OpenSnapshotResult {
        private final Status status;
        private final Snapshot snapshot;
        private Snapshot conflicting;
        private String conflictId;

        OpenSnapshotResult(Status status, Snapshot snapshot) {
            this.status = status;
            this.snapshot = snapshot;
        }

        public Status getStatus() { return status; }

        public Snapshot getSnapshot() { return snapshot; }

        public Snapshot getConflictingSnapshot() { return conflicting; }

        public String getConflictId() { return conflictId; }
    }

    public synchronized PendingResult<OpenSnapshotResult> open(GoogleApiClient gac, String name, boolean createIfMissing) {
        byte[] data = savedBytes.get(name);
        if (data == null && !createIfMissing) return new PendingResult<OpenSnapshotResult>(new OpenSnapshotResult(new Status(1), null));
        Long played = savedPlayedTime.get(name);
        Snapshot snap = new Snapshot(name, data == null ? new byte[0] : data.clone(), played == null ? 0 : played);
        byte[] other = conflicts.get(name);
        // A conflict, status 4004 with a conflicting snapshot, arises here only from the conflicts
        // map; the service raises one when devices commit the same save.
        OpenSnapshotResult result = new OpenSnapshotResult(new Status(other == null ? 0 : 4004), snap);
        if (other != null) {
            result.conflicting = new Snapshot(name, other.clone(), played == null ? 0 : played);
            result.conflictId = name;
        }
        return new PendingResult<OpenSnapshotResult>(result);
    }

    /** Keeps the chosen snapshot's contents and opens the save again. */
    public synchronized PendingResult<OpenSnapshotResult> resolveConflict(GoogleApiClient gac, String conflictId, Snapshot snapshot) {
        savedBytes.put(conflictId, snapshot.getSnapshotContents().bytes.clone());
        conflicts.remove(conflictId);
        return open(gac, conflictId, true);
    }

    /**
     * Only the bytes and played time are kept; the cover image and description are dropped, while
     * the service stores them with the save.
     */
    public synchronized PendingResult<Status> commitAndClose(GoogleApiClient gac, Snapshot snapshot, SnapshotMetadataChange change) {
        savedBytes.put(snapshot.name, snapshot.getSnapshotContents().bytes.clone());
        long played = change.playedTimeMillis != null ? change.playedTimeMillis : snapshot.getMetadata().getPlayedTime();
        savedPlayedTime.put(snapshot.name, played);
        return new PendingResult<Status>(new Status(0));
    }

    public void discardAndClose(GoogleApiClient gac, Snapshot snapshot) {
    }
}
