/* Stand-in for Play Games' SnapshotContents: bytes in memory, persisted only by Snapshots.commitAndClose. */
package com.google.android.gms.games.snapshot;

import java.io.IOException;

public class SnapshotContents {
    /** Set by a test: contents can't be read, as when their download fails. */
    public static volatile boolean unreadable;
    byte[] bytes;

    SnapshotContents(byte[] bytes) {
        this.bytes = bytes;
    }

    public byte[] readFully() throws IOException {
        if (unreadable) throw new IOException("contents could not be read");
        return bytes.clone();
    }

    public boolean writeBytes(byte[] content) {
        bytes = content.clone();
        return true;
    }
}
