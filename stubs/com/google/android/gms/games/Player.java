/* Stand-in for Play Games' Player: just a display name. */
package com.google.android.gms.games;

public interface Player {
    String getDisplayName();
}
