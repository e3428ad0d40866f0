/* Stand-in for Play Games' SnapshotMetadata: the played time only. */
package com.google.android.gms.games.snapshot;

public class SnapshotMetadata {
    private final long playedTime;

    SnapshotMetadata(long playedTime) {
        this.playedTime = playedTime;
    }

    public long getPlayedTime() {
        return playedTime;
    }
}
