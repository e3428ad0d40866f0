/* Stand-in for Play Games' SnapshotMetadataChange: the values given to its Builder. */
package com.google.android.gms.games.snapshot;

import android.graphics.Bitmap;

public class SnapshotMetadataChange {
    Bitmap coverImage;
    String description;
    Long playedTimeMillis;

    public static class Builder {
        private final SnapshotMetadataChange change = new SnapshotMetadataChange();

        public Builder setCoverImage(Bitmap image) {
            change.coverImage = image;
            return this;
        }

        public Builder setDescription(String description) {
            change.description = description;
            return this;
        }

        public Builder setPlayedTimeMillis(long millis) {
            change.playedTimeMillis = millis;
            return this;
        }

        /**
         * Returns one shared object, so later setters alter earlier builds, unlike Play Games.
         */
        public SnapshotMetadataChange build() {
            return change;
        }
    }
}
