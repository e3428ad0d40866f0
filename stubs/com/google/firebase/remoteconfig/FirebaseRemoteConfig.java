/* Stand-in for Firebase Remote Config: answers the defaults it is given; fetch brings nothing new. */
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;

import java.util.HashMap;
import java.util.Map;

public class FirebaseRemoteConfig {
    private static final FirebaseRemoteConfig INSTANCE = new FirebaseRemoteConfig();
    private Map<String, Object> defaults = new HashMap<String, Object>();

    public static FirebaseRemoteConfig getInstance() {
        return INSTANCE;
    }

    public void setDefaults(Map<String, Object> values) {
        defaults = new HashMap<String, Object>(values);
    }

    public double getDouble(String key) {
        Object v = defaults.get(key);
        // A String default such as "0.5" gives 0 here, while the library parses it.
        return v instanceof Number ? ((Number) v).doubleValue() : 0;
    }

    public Task<Void> fetch(long cacheExpirationSeconds) {
        return new Task<Void>(null, null);
    }

    public boolean activateFetched() {
        return false;
    }
}
