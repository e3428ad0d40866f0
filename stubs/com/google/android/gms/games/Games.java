/* Stand-in for Play Games' Games entry point: achievements and scores are recorded in memory; no service is contacted. */
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class Games {
    public static final Object API = new Object();
    public static final Object SCOPE_GAMES = new Object();
    public static final com.google.android.gms.games.snapshot.Snapshots Snapshots =
            new com.google.android.gms.games.snapshot.Snapshots();

    /**
     * signOut does nothing in this stub, so the client stays connected; the real call signs the
     * player out.
     */
    public static void signOut(GoogleApiClient gac) {
    }

    public static class Players {
        public static Player getCurrentPlayer(GoogleApiClient gac) {
            if (!gac.isConnected()) return null;
            return new Player() {
                public String getDisplayName() { return "Player"; }
            };
        }
    }

    public static class Achievements {
        public static final Set<String> unlocked = Collections.synchronizedSet(new HashSet<String>());
        public static final Map<String, Integer> increments = new ConcurrentHashMap<String, Integer>();

        public static void unlock(GoogleApiClient gac, String id) {
            unlocked.add(id);
        }

        public static synchronized void increment(GoogleApiClient gac, String id, int numSteps) {
            Integer old = increments.get(id);
            increments.put(id, (old == null ? 0 : old) + numSteps);
        }

        public static Intent getAchievementsIntent(GoogleApiClient gac) {
            return new Intent("com.google.android.gms.games.SHOW_ACHIEVEMENTS");
        }
    }

    public static class Leaderboards {
        public static final Map<String, Long> scores = new ConcurrentHashMap<String, Long>();

        /**
         * Each submit replaces the stored score, higher or lower, whereas the service keeps the
         * player's best.
         */
        public static void submitScore(GoogleApiClient gac, String leaderboardId, long score) {
            scores.put(leaderboardId, score);
        }

        public static Intent getLeaderboardIntent(GoogleApiClient gac, String leaderboardId) {
            return new Intent("com.google.android.gms.games.SHOW_LEADERBOARD")
                    .putExtra("leaderboardId", leaderboardId);
        }
    }
}
