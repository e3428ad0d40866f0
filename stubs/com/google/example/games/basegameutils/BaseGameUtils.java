/* Stand-in for the Play Games sample helper BaseGameUtils: shows a plain error dialog; nothing is resolved. */
package com.google.example.games.basegameutils;

import android.app.Activity;
import android.app.AlertDialog;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

public class BaseGameUtils {
    /**
     * Always shows the error and returns false; the sample helper first tries the result's
     * resolution.
     */
    public static boolean resolveConnectionFailure(Activity activity, GoogleApiClient client,
            ConnectionResult result, int requestCode, String errorMessage) {
        showError(activity, errorMessage);
        return false;
    }

    public static void showActivityResultError(Activity activity, int requestCode, int resultCode,
            int errorDescription) {
        showError(activity, activity.getString(errorDescription));
    }

    private static void showError(Activity activity, String message) {
        new AlertDialog.Builder(activity).setMessage(message)
                .setNeutralButton(android.R.string.ok, null).create().show();
    }
}
