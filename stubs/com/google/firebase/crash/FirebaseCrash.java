/* Stand-in for Firebase Crash Reporting: messages go to the log only. */
package com.google.firebase.crash;

import android.util.Log;

public class FirebaseCrash {
    public static void log(String message) {
        Log.d("FirebaseCrash", message);
    }
}
