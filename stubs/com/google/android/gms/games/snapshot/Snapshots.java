/* Stand-in for Play Games' saved-game Snapshots API: snapshots are kept in memory by name; there are never conflicts. */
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

    public static class OpenSnapshotResult {
        private final Status status;
        private final Snapshot snapshot;

        OpenSnapshotResult(Status status, Snapshot snapshot) {
            this.status = status;
            this.snapshot = snapshot;
        }

        public Status getStatus() { return status; }

        public Snapshot getSnapshot() { return snapshot; }

        public Snapshot getConflictingSnapshot() { return null; }

        public String getConflictId() { return null; }
    }

    public synchronized PendingResult<OpenSnapshotResult> open(GoogleApiClient gac, String name, boolean createIfMissing) {
        byte[] data = savedBytes.get(name);
        if (data == null && !createIfMissing) return new PendingResult<OpenSnapshotResult>(new OpenSnapshotResult(new Status(1), null));
        Long played = savedPlayedTime.get(name);
        Snapshot snap = new Snapshot(name, data == null ? new byte[0] : data.clone(), played == null ? 0 : played);
        return new PendingResult<OpenSnapshotResult>(new OpenSnapshotResult(new Status(0), snap));
    }

    public PendingResult<OpenSnapshotResult> resolveConflict(GoogleApiClient gac, String conflictId, Snapshot snapshot) {
        return new PendingResult<OpenSnapshotResult>(new OpenSnapshotResult(new Status(0), snapshot));
    }

    public synchronized PendingResult<Status> commitAndClose(GoogleApiClient gac, Snapshot snapshot, SnapshotMetadataChange change) {
        savedBytes.put(snapshot.name, snapshot.getSnapshotContents().bytes.clone());
        long played = change.playedTimeMillis != null ? change.playedTimeMillis : snapshot.getMetadata().getPlayedTime();
        savedPlayedTime.put(snapshot.name, played);
        return new PendingResult<Status>(new Status(0));
    }

    public void discardAndClose(GoogleApiClient gac, Snapshot snapshot) {
    }
}
