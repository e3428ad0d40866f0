/*
 * Counts launches and records the first-launch time in the "apprater" preferences, then shows a
 * three-button rating dialog once both thresholds are met. app_launched is meant to run on each
 * launch. The dialog's buttons write back to the same preferences. Rate and "No, thanks" set
 * dontshowagain, which makes every later app_launched return at once. Later resets both counters.
 */
package com.rendavex.quoteunquote2;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v7.app.AlertDialog;

/**
 * Asks the player to rate the app once it has been used a few times over a few days.
 */
public class AppRater {

    /**
     * Turned into milliseconds at the check: 3 * 24L * 60 * 60 * 1000 = 259,200,000; the 24L keeps
     * the product a long.
     */
    private static final int DAYS_UNTIL_PROMPT = 3;
    /**
     * The count includes the current launch, so the seventh call is the earliest that can prompt.
     */
    private static final int LAUNCHES_UNTIL_PROMPT = 7;

    public static void app_launched(Context context) {
        // Mode 0 is Context.MODE_PRIVATE.
        SharedPreferences prefs = context.getSharedPreferences("apprater", 0);
        // Once set, launches are no longer counted.
        if (prefs.getBoolean("dontshowagain", false)) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        // Incremented before the check, so the very first launch counts as 1.
        long launchCount = prefs.getLong("launch_count", 0) + 1;
        editor.putLong("launch_count", launchCount);
        long firstLaunch = prefs.getLong("date_firstlaunch", 0);
        // 0 means no first launch is stored yet, so this call records now.
        if (firstLaunch == 0) {
            firstLaunch = System.currentTimeMillis();
            editor.putLong("date_firstlaunch", firstLaunch);
        }
        editor.commit();

        // Both conditions must hold; a seventh launch on the first day waits until 72 hours have
        // passed. Dismissing without a button changes nothing, so every later launch prompts
        // again.
        if (launchCount >= LAUNCHES_UNTIL_PROMPT
                && System.currentTimeMillis() >= firstLaunch + DAYS_UNTIL_PROMPT * 24L * 60 * 60 * 1000) {
            showRateDialog(context, prefs);
        }
    }

    private static void showRateDialog(final Context context, final SharedPreferences prefs) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Rate " + context.getString(R.string.app_name));
        builder.setMessage("If you enjoy playing, please take a moment to rate it. Thanks for your support!");
        builder.setPositiveButton("Rate", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The flag is committed before the store activity starts.
                prefs.edit().putBoolean("dontshowagain", true).commit();
                context.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=" + context.getPackageName())));
                dialog.dismiss();
            }
        });
        builder.setNeutralButton("Later", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Restarts both thresholds: another 7 launches and 3 days are needed before the
                // next prompt.
                prefs.edit().putLong("launch_count", 0).putLong("date_firstlaunch", System.currentTimeMillis()).commit();
                dialog.dismiss();
            }
        });
        builder.setNegativeButton("No, thanks", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                prefs.edit().putBoolean("dontshowagain", true).commit();
                dialog.dismiss();
            }
        });
        builder.create().show();
    }
}
