/* Stand-in for Play Games' Snapshot: an opened save's contents and metadata, held in memory. */
package com.google.android.gms.games.snapshot;

public class Snapshot {
    final String name;
    private final SnapshotContents contents;
    private final SnapshotMetadata metadata;

    Snapshot(String name, byte[] bytes, long playedTime) {
        this.name = name;
        contents = new SnapshotContents(bytes);
        metadata = new SnapshotMetadata(playedTime);
    }

    public SnapshotContents getSnapshotContents() {
        return contents;
    }

    public SnapshotMetadata getMetadata() {
        return metadata;
    }
}
