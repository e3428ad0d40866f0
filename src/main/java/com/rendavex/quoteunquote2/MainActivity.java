/*
 * Runs the app's single activity: it opens the local quotes database, builds the toolbar and
 * navigation drawer, swaps fragments into content_frame, and forwards action-bar commands to the
 * game fragment. It also drives Google Play Games sign-in through a GoogleApiClient, in-app
 * billing through IabHelper, and the loading of quote packs from Firebase Storage into the SQLite
 * table quotesdbtable, followed by replay of per-pack SQL update files. The default
 * SharedPreferences (sp and its shared editor edit) hold state that several methods share:
 * drawer-learned, sign-out, exiting and hint flags, plus a per-pack count of update lines already
 * applied. Billing runs in this order: setup in onCreate, then iabSetupSuccess, then
 * sortOutPurchases, then downloadPack for each owned pack, then either an insert or updatePack.
 * onResume repeats the inventory check once setup has succeeded.
 */
package com.rendavex.quoteunquote2;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.rendavex.quoteunquote2.util.IabHelper;
import com.rendavex.quoteunquote2.util.IabResult;
import com.rendavex.quoteunquote2.util.Inventory;
import com.rendavex.quoteunquote2.util.Purchase;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.example.games.basegameutils.BaseGameUtils;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageMetadata;
import com.google.firebase.storage.StorageReference;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Scanner;

/**
 * Also acts as the drawer's item listener and as the GoogleApiClient's connection and failure
 * callback, so setupGames and onCreate register this instance directly.
 */
public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    /**
     * Request code passed to BaseGameUtils when a connection failure needs a resolution screen;
     * onActivityResult acts only on results carrying this code.
     */
    private static int RC_SIGN_IN = 9001;
    private CharSequence title;
    private CharSequence drawerTitle;
    /**
     * Mirrors the undo state pushed by the game through setUndoEnabled; onPrepareOptionsMenu reads
     * it and forces it false whenever the shown fragment is not a game.
     */
    boolean undoButEnabled = false;
    /**
     * Title applied to the hint action item on every menu rebuild; setHintsText replaces it.
     */
    String hintsText = "Hint";
    Menu menu;
    public AdMediator admedFS;
    /**
     * Fragment currently placed in content_frame. Most action handlers cast it to FragmentGame,
     * which works because onPrepareOptionsMenu disables those items when it is something else.
     */
    Fragment fragment;
    NavigationView navigationView;
    ActionBarDrawerToggle toggle;
    DrawerLayout drawer;
    /**
     * Loaded from the SIGNEDOUT preference, which defaults to true, so a first launch does not
     * auto-connect in onStart until the user signs in once.
     */
    public boolean explicitSignOut;
    SharedPreferences sp;
    SharedPreferences.Editor edit;
    public GoogleApiClient mGoogleApiClient;
    /**
     * True while a resolution screen from onConnectionFailed is open, so repeated failures in the
     * meantime are ignored.
     */
    private boolean mResolvingConnectionFailure = false;
    /**
     * Lets the first failure after launch start a resolution without a click; onConnectionFailed
     * clears it after that one use.
     */
    private boolean mAutoStartSignInFlow = true;
    private boolean mSignInClicked = false;
    /**
     * When true, onStart skips the automatic connect.
     */
    public boolean inSignInFlow = false;
    DBHelper dbHelper;
    IabHelper mHelper;
    IabHelper.OnIabPurchaseFinishedListener iabPurchaseFinished;
    String base64license;
    /**
     * Shifted form of the billing license key: each character is one code point above the real
     * one, and onCreate shifts it back into base64license.
     */
    String base64licenseEncode = "NJJCJkBOChlriljH:x1CBRFGBBPDBR9BNJJCDhLDBRFBk4gMCgBVJXrRi45,z1rUK{ZjWKbN74GQhvFRC4KNC7fGBV6{O8YmMPh8yRqsQTTOqieTpI:CEbSL[Nzelp:9{jckcgwH6JKKUO15v9uXSbKml3RL49bVUzd:J{XpSjKbGme{5,:S6rtZ79oT6meM3KK70xgJ1ZHh{r,RKYmQ0SlvdDcNi9NZ5UGf8iUeeWNOqussJjqB[7Hk4lYzcuKQrUhfkCQiV9sn8D1H4UPziPd:NC9b9Ke0cKCZBUnrNt7YLc7YizczQToREUp6uXoCsyB0JuH59hehfpKURmlg,2K25g2i:Bi[jquCz:PpJU5wJHOuFd5EoxrnjEGZJ6fJtRJEBRBC";
    /**
     * Set only in the successful setup callback and cleared in onDestroy. It guards the purchase
     * menu items and the inventory check in onResume.
     */
    boolean mHelperSetUp = false;
    String SKU_HINTS = "unlim_hints";
    String SKU_ADS = "no_ads";
    String SKU_HINTS_ADS = "unlim_hints_and_no_ads";
    /**
     * SKU prefixes that sortOutPurchases and iabPurchaseFinished match with startsWith; the pack
     * name follows the underscore. The medium prefix is spelled "medum_" here, and downloadPack
     * maps it to the "medium" storage folder.
     */
    String SKU_LARGE_PACK = "large_";
    String SKU_MEDUIM_PACK = "medum_";
    String SKU_SMALL_PACK = "small_";
    /**
     * Variety SKU; downloadPack splits it into "pack" and "variety" and treats a "pack" prefix as
     * no subfolder.
     */
    String SKU_VARIETY_PACK = "pack_variety";
    /**
     * Bucket root under which downloadPack reads the "Packs" folder and updatePack reads "Pack
     * Updates".
     */
    public static final String FIREBASE_STORAGE_LOC = "gs://YOUR_PROJECT_ID.appspot.com";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Hides the status bar before the layout is inflated.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Set-up and creation of DB helper that interacts with the internal database
        setContentView(R.layout.activity_main);
        // The database must exist and be open before anything queries it, including hasPack during
        // the first inventory callback, so this runs before any billing setup.
        dbHelper = new DBHelper(this);
        try {
            dbHelper.createDataBase();
        } catch (IOException ioe) {
            // An IOException here becomes an unchecked Error and ends the activity, since the game
            // cannot run without its quotes table.
            throw new Error("Unable to create database");
        }
        try {
            dbHelper.openDataBase();
        } catch (SQLException sqle) {
            throw sqle;
        }
        // Create shared prefs object
        sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Single editor shared by most methods; each change is followed by a synchronous commit so
        // later reads of sp see it at once.
        edit = sp.edit();
        // Toolbar and the navigation drawer
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Local variable that shadows the drawer field; the field is only assigned later, in
        // onNavigationItemSelected.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                // Restores the section title that setTitle saved, replacing the drawer title shown
                // while the drawer was open.
                getSupportActionBar().setTitle(title);
                supportInvalidateOptionsMenu();
            }

            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                getSupportActionBar().setTitle(drawerTitle);
                supportInvalidateOptionsMenu();
                // The first manual open counts as having learned the drawer, which stops it from
                // being auto-opened again.
                if (!sp.getBoolean("USER_LEARNED_NAVDRAW", false)) {
                    edit.putBoolean("USER_LEARNED_NAVDRAW", true);
                    edit.commit();
                }
                // The sign-in and sign-out buttons live inside the drawer, so their click
                // listeners are attached again on each open rather than once in onCreate.
                findViewById(R.id.sign_in_button).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        signInClicked();
                    }
                });
                findViewById(R.id.sign_out_button).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        signOutClicked();
                    }
                });
            }
        };
        drawer.setDrawerListener(toggle);
        // Opens the drawer at launch until USER_LEARNED_NAVDRAW becomes true.
        if (!sp.getBoolean("USER_LEARNED_NAVDRAW", false)) {
            drawer.openDrawer(GravityCompat.START);
        }
        navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        // Runs the full navigation handler for the Play item. It commits a FragmentGame, sets the
        // title and checked item, and can also auto-open the drawer and call AppRater.
        onNavigationItemSelected(navigationView.getMenu().findItem(R.id.nav_play));
        /* Google Games stuff */
        setupGames();
        // Read after setupGames but before onStart, which uses it to decide whether to
        // auto-connect.
        explicitSignOut = sp.getBoolean("SIGNEDOUT", true);
        // Converting the shifted chars back into the license key
        char[] lKCharArr = base64licenseEncode.toCharArray();
        char[] lKCharArrDecoded = new char[base64licenseEncode.length()];
        // Subtracts one from each character code; for example a 'B' in the stored string becomes
        // 'A'. Length is unchanged.
        for (int i = 0; i < lKCharArr.length; i++) {
            lKCharArrDecoded[i] = (char) (lKCharArr[i] - 1);
        }
        base64license = String.valueOf(lKCharArrDecoded);

        mHelper = new IabHelper(this, base64license);
        // Setup is asynchronous. Purchases are not checked until the success branch sets
        // mHelperSetUp and calls iabSetupSuccess, and a failure is only logged.
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                if (!result.isSuccess()) {
                    Log.d("IAB", "Problem setting up IAB: " + result.getMessage());
                } else {
                    MainActivity.this.mHelperSetUp = true;
                    iabSetupSuccess();
                }
            }
        });
        // Listener reused by every launchPurchaseFlow call. Failures, including a user cancel, are
        // only logged, and successes are dispatched by SKU in the private iabPurchaseFinished.
        iabPurchaseFinished = new IabHelper.OnIabPurchaseFinishedListener() {
            public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
                if (result.isFailure()) {
                    Log.d("IAB", "Error purchasing: " + result);
                } else {
                    iabPurchaseFinished(purchase);
                }
            }
        };
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Syncs the hamburger icon with the drawer's open or closed state after the activity is
        // restored.
        toggle.syncState();
        // Re-queries owned SKUs on each resume once billing is ready, so purchases made elsewhere
        // are picked up and their packs downloaded.
        if (mHelperSetUp) sortOutPurchases();
        final FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        // A new AdMediator is built on each resume, and the banner container is emptied first so
        // ads do not pile up across resumes.
        admedFS = new AdMediator(this, (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE));
        LinearLayout banner = findViewById(R.id.ad_banner);
        banner.removeAllViews();
        admedFS.addBannerAd(banner);
        //cache expiration in seconds
        firebaseRemoteConfig.fetch(AdMediator.CACHE_EXPIRATION).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                if (task.isSuccessful()) {
                    firebaseRemoteConfig.activateFetched();
                }
                // Called whether or not the fetch succeeded, so ad frequency falls back to
                // whatever config values were already active when the network fails.
                admedFS.setAdFrequency(firebaseRemoteConfig);
            }
        });
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // Back order: an open drawer closes first, then the game fragment handles back itself, and
        // any other section returns to Play instead of leaving the activity.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else if (fragment instanceof FragmentGame) {
            ((FragmentGame) fragment).onBackPressed();
        } else {
            onNavigationItemSelected(navigationView.getMenu().findItem(R.id.nav_play));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        this.menu = menu;
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();
        // One builder serves every dialog below; each case sets its own message and buttons before
        // create().
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        switch (id) {
            case R.id.action_settings:
                openSettings();
                return true;
            case R.id.action_new_quote:
                builder.setMessage("Would you like to start a new quote?");
                builder.setPositiveButton("New quote", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // User clicked OK button
                        ((FragmentGame) fragment).useNewQuote();
                        dialog.dismiss();
                    }
                }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // User cancelled the dialog
                        dialog.dismiss();
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
                return true;
            case R.id.action_hint:
                builder.setMessage("A hint will fix a letter or solve a new letter for you.");
                builder.setPositiveButton("Use hint", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // User clicked OK button
                        ((FragmentGame) fragment).useHint();
                        dialog.dismiss();
                    }
                }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // User cancelled the dialog
                        dialog.dismiss();
                    }
                });
                dialog = builder.create();
                dialog.show();
                return true;
            case R.id.action_check:
                Snackbar.make(findViewById(R.id.coordinator),
                        ((FragmentGame) fragment).useCheck(), Snackbar.LENGTH_LONG).show();
                return true;
            case R.id.action_undo:
                ((FragmentGame) fragment).useUndo();
                return true;
            case R.id.action_clear:
                builder.setMessage("Do you want to restart this quote?");
                builder.setPositiveButton("Start again", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // User clicked OK button
                        ((FragmentGame) fragment).useClear();
                        Snackbar.make(findViewById(R.id.coordinator), "Quote restarted", Snackbar.LENGTH_LONG).show();
                        dialog.dismiss();
                    }
                }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // User cancelled the dialog
                        dialog.dismiss();
                    }
                });
                dialog = builder.create();
                dialog.show();
                return true;
            case R.id.action_reveal:
                builder.setMessage("This quote will not count towards your highscores if you reveal it.");
                builder.setPositiveButton("Reveal quote", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // User clicked OK button
                        ((FragmentGame) fragment).useReveal();
                        dialog.dismiss();
                    }
                }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // User cancelled the dialog
                        dialog.dismiss();
                    }
                });
                dialog = builder.create();
                dialog.show();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Every game action is enabled only when the shown fragment is a FragmentGame.
        boolean inGame = fragment instanceof FragmentGame;
        menu.findItem(R.id.action_hint).setEnabled(inGame);
        menu.findItem(R.id.action_check).setEnabled(inGame);
        menu.findItem(R.id.action_clear).setEnabled(inGame);
        menu.findItem(R.id.action_reveal).setEnabled(inGame);
        menu.findItem(R.id.action_new_quote).setEnabled(inGame);
        if (!inGame) {
            undoButEnabled = false;
        }
        MenuItem undoItem = menu.findItem(R.id.action_undo);
        if (undoItem != null) {
            undoItem.setEnabled(undoButEnabled);
            if (undoButEnabled) {
                // Undo stays visible when disabled but is dimmed: alpha 130 out of 255, about half
                // opacity.
                undoItem.getIcon().setAlpha(255);
            } else {
                undoItem.getIcon().setAlpha(130);
            }
        }
        MenuItem hintItem = menu.findItem(R.id.action_hint);
        if (hintItem != null) {
            // Puts the current hint label, set through setHintsText, onto the hint item.
            hintItem.setTitle(hintsText);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        Analytics.logNavEvent(this, item.getTitle().toString());
        int id = item.getItemId();
        boolean newFrag = true;
        switch (id) {

            case R.id.nav_play:
                fragment = FragmentGame.newInstance();
                break;

            case R.id.nav_ach:
                fragment = FragmentAcheive.newInstance();
                break;

            case R.id.nav_comp_quotes:
                fragment = FragmentCompleted.newInstance();
                break;

            case R.id.quote_packs:
                fragment = FragmentGame.newInstance();
                Bundle bundle = new Bundle();
                bundle.putBoolean("categories", true);
                fragment.setArguments(bundle);
                break;

            case R.id.nav_settings:
                fragment = FragmentSettings.newInstance();
                break;

            case R.id.nav_feedback:
                fragment = FragmentFeedback.newInstance();
                break;

            case R.id.unlim_hints:
                if (mHelperSetUp) {
                    // 10001 is the request code handed to IabHelper for this flow, and the result
                    // arrives through iabPurchaseFinished. When billing is not ready, a toast
                    // explains why no price can be shown.
                    mHelper.launchPurchaseFlow(this, SKU_HINTS, 10001, iabPurchaseFinished);
                } else
                    Toast.makeText(this, "Could not connect to Google to check price. Please check your internet connection " +
                            "and re-open Quote Unquote.", Toast.LENGTH_LONG).show();
                newFrag = false;
                break;

            case R.id.no_ads:
                if (mHelperSetUp) {
                    mHelper.launchPurchaseFlow(this, SKU_ADS, 10001, iabPurchaseFinished);
                } else
                    Toast.makeText(this, "Could not connect to Google to check price. Please check your internet connection " +
                            "and re-open Quote Unquote.", Toast.LENGTH_LONG).show();
                newFrag = false;
                break;

            default:
                // Open game as the default fragment
                fragment = FragmentGame.newInstance();
                break;
        }

        if (newFrag) {
            FragmentManager fragMan = getFragmentManager();
            FragmentTransaction transaction = fragMan.beginTransaction();

            // Fade animations are set before replace so they apply to this transaction.
            transaction.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();

            setTitle(id == R.id.quote_packs ? "Play Now" : item.getTitle());
            navigationView.setCheckedItem(id);
        }

        // Assigns the drawer field here, because the one in onCreate was local.
        drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);

        // Auto-opens the drawer once, after a navigation, for users who have not opened it
        // themselves and have no game tutorial pending; the flag is saved at once so this cannot
        // repeat.
        if (!sp.getBoolean("USER_LEARNED_NAVDRAW", false) && !FragmentGame.tutAvailable(sp)) {
            // Draw it
            drawer.openDrawer(GravityCompat.START);
            // Only auto-open the drawer once
            edit.putBoolean("USER_LEARNED_NAVDRAW", true);
            edit.commit();
        }
        // AppRater is notified on every navigation, including the initial one from onCreate.
        AppRater.app_launched(this);
        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        SharedPreferences.Editor edit = sp.edit();
        // EXITING is false while the activity is visible and set true in onStop; other code can
        // read it from the shared preferences.
        edit.putBoolean("EXITING", false);
        edit.commit();
        // Auto-connects only when no sign-in resolution is in progress and the user has not signed
        // out explicitly.
        if (!inSignInFlow && !explicitSignOut) {
            // auto sign in
            if (mGoogleApiClient != null) mGoogleApiClient.connect();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        SharedPreferences.Editor edit = sp.edit();
        edit.putBoolean("EXITING", true);
        edit.commit();
        // A connected client triggers a cloud save of progress through GamesManager; the
        // disconnect branch runs only when the client is not connected.
        if (mGoogleApiClient != null) {
            if (mGoogleApiClient.isConnected()) {
                GamesManager gamesManager = new GamesManager(this);
                gamesManager.cloudSaveProgress(mGoogleApiClient, true);
            } else {
                mGoogleApiClient.disconnect();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the billing helper and clears the ready flag, so onResume and the purchase
        // items stop using it.
        if (mHelper != null) mHelper.dispose();
        mHelper = null;
        mHelperSetUp = false;
    }

    public void setTitle(CharSequence title) {
        // Saved so the drawer-closed callback can restore it after the drawer title was shown.
        this.title = title;
        getSupportActionBar().setTitle(title);
    }

    public void setupGames() {
        // Requests the Games, Plus login and Drive app-folder scopes in one client; sign-in
        // screens from onConnectionFailed cover all three.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(Games.API).addScope(Games.SCOPE_GAMES)
                .addApi(Plus.API).addScope(Plus.SCOPE_PLUS_LOGIN)
                // Drive is used for saving game data to cloud
                .addApi(Drive.API).addScope(Drive.SCOPE_APPFOLDER)
                .build();
    }


    public boolean isSignedIn() {
        // A built but disconnected client counts as signed out.
        return (mGoogleApiClient != null && mGoogleApiClient.isConnected());
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Hides the sign-in button and shows the sign-out button and the player's name, including
        // in the achievements fragment when it is on screen.
        showSignInBut(false);
        Player p = Games.Players.getCurrentPlayer(mGoogleApiClient);
        // With no current player the name view is hidden instead of showing empty text.
        if (p == null) {
            Log.w("Games", "mGamesClient.getCurrentPlayer() is NULL!");
            findViewById(R.id.user_name).setVisibility(View.GONE);
        } else {
            findViewById(R.id.user_name).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.user_name)).setText(p.getDisplayName());
        }
        GamesManager gamesManager = new GamesManager(this);
        // When GamesManager reports UAFAchs for the stored preferences, it is asked to sort them
        // out against the connected client.
        if (gamesManager.UAFAchs(sp)) {
            gamesManager.SortOutAllUAFAchs(sp, mGoogleApiClient);
        }
    }

    /**
     * Controls the visibility of the sign in button, sign out button and the name of user
     */
    private void showSignInBut(boolean shown) {
        if (shown) {
            findViewById(R.id.user_name).setVisibility(View.GONE);
            findViewById(R.id.sign_in_button).setVisibility(View.VISIBLE);
            findViewById(R.id.sign_out_button).setVisibility(View.GONE);
        } else {
            findViewById(R.id.user_name).setVisibility(View.VISIBLE);
            findViewById(R.id.sign_in_button).setVisibility(View.GONE);
            findViewById(R.id.sign_out_button).setVisibility(View.VISIBLE);
        }
        if (fragment instanceof FragmentAcheive) {
            ((FragmentAcheive) fragment).showSignInBut(shown);
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
        if (mGoogleApiClient != null) {
            // Reconnects straight away after a suspension, without going through the sign-in
            // flags.
            mGoogleApiClient.connect();
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // While a resolution screen is open, further failures would only stack dialogs, so they
        // return early without touching the buttons.
        if (mResolvingConnectionFailure) {
            // If already in resolution, don't report another error
            return;
        }
        // Only a user click or the one automatic attempt after launch may open a resolution; both
        // flags are cleared so later background failures just show the sign-in button.
        if (mSignInClicked || mAutoStartSignInFlow) {
            mAutoStartSignInFlow = false;
            mSignInClicked = false;
            mResolvingConnectionFailure = true;
            if (!BaseGameUtils.resolveConnectionFailure(this, mGoogleApiClient, connectionResult,
                    RC_SIGN_IN, "Sign-in other error")) {
                // resolveConnectionFailure returns false when it could not start a resolution, so
                // the flag is reset to let a later click try again.
                mResolvingConnectionFailure = false;
            }
        }
        showSignInBut(true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Both flags are reset whatever the result. RESULT_OK retries the connect, and any other
        // result shows the signin_failure message.
        if (requestCode == RC_SIGN_IN) {
            mSignInClicked = false;
            mResolvingConnectionFailure = false;
            if (resultCode == RESULT_OK) {
                mGoogleApiClient.connect();
            } else {
                BaseGameUtils.showActivityResultError(this, requestCode, resultCode, R.string.signin_failure);
            }
        }
    }

    public void openSettings() {
        // Goes through the normal navigation handler so the title, checked item and drawer stay
        // consistent.
        onNavigationItemSelected(navigationView.getMenu().findItem(R.id.nav_settings));
    }

    public void setUndoEnabled(boolean enabled) {
        // Rebuilds the menu only when the state changes, which avoids needless redraws from
        // frequent game updates.
        if (enabled != undoButEnabled) {
            undoButEnabled = enabled;
            supportInvalidateOptionsMenu();
        }
    }

    public void setHintsText(String hintsText) {
        if (hintsText != this.hintsText) {
            // Invalidating the menu makes onPrepareOptionsMenu put the new label on the hint item.
            this.hintsText = hintsText;
            supportInvalidateOptionsMenu();
        }
    }

    public void signInClicked() {
        // start the sign-in flow
        mSignInClicked = true;
        mGoogleApiClient.connect();
        explicitSignOut(false);
    }

    public void signOutClicked() {
        mSignInClicked = false;
        // Saved before signing out so the next onStart does not reconnect.
        explicitSignOut(true);
        // Games.signOut runs before the disconnect, because it needs the client that is still
        // connected.
        Games.signOut(mGoogleApiClient);
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
        }
        showSignInBut(true);
    }

    public void explicitSignOut(boolean signedOut) {
        // Keeps the field and the SIGNEDOUT preference in step; onCreate reloads the preference on
        // the next launch.
        this.explicitSignOut = signedOut;
        edit.putBoolean("SIGNEDOUT", signedOut);
        edit.commit();
    }

    /**
     * Checks owned purchases and loads packs into the main games database once billing is set up
     */
    private void iabSetupSuccess() {
        // Reached only from the setup-success callback; after that onResume repeats the same
        // check.
        sortOutPurchases();
    }

    private void iabPurchaseFinished(Purchase purchase) {
        // Dispatches by SKU. Packs are matched by prefix, so "large_age" is passed whole to
        // downloadPack and logged as "large Pack" with item "age" (characters 0 to 4, then from
        // index 6). The variety SKU is passed as "variety" so downloadPack takes its branch for
        // names without an underscore.
        if (purchase.getSku().equals(SKU_ADS)) {
            noAds();
            Analytics.logPurchase(this, "No ads", "no_ads");
        } else if (purchase.getSku().equals(SKU_HINTS)) {
            hints();
            Analytics.logPurchase(this, "Unlim hints", "unlim_hints");
        } else if (purchase.getSku().startsWith(SKU_LARGE_PACK) || purchase.getSku().startsWith(SKU_MEDUIM_PACK) ||
                purchase.getSku().startsWith(SKU_SMALL_PACK)) {
            downloadPack(purchase.getSku());
            Analytics.logPurchase(this, purchase.getSku().substring(0, 5) + " Pack", purchase.getSku().substring(6));
        } else if (purchase.getSku().equals(SKU_VARIETY_PACK)) {
            downloadPack("variety");
            Analytics.logPurchase(this, "Variety pack", "Variety pack");
        }
    }

    private void noAds() {
        // Stores false under ADSSHAKINNA, the flag this purchase sets; it is committed at once.
        edit.putBoolean("ADSSHAKINNA", false);
        edit.commit();
    }

    private void hints() {
        // -1 is the unlimited-hints marker; hintsPackCheck leaves the count alone when it sees it.
        edit.putInt("HINTSGAINED", -1);
        edit.commit();
    }

    private void sortOutPurchases() {
        // Asynchronous inventory query. On failure nothing changes and no message is shown.
        mHelper.queryInventoryAsync(true, new IabHelper.QueryInventoryFinishedListener() {
            @Override
            public void onQueryInventoryFinished(IabResult result, Inventory inv) {
                if (!result.isFailure()) {
                    ArrayList<String> packsOwned = new ArrayList<>(inv.getAllOwnedSkus());
                    // The 40-hint pack is a consumable, so it is consumed and credited before
                    // being dropped from the list.
                    if (packsOwned.contains("hints_pack_40")) hintsPackCheck(inv);
                    if (packsOwned.contains(SKU_HINTS))
                        hints();
                    if (packsOwned.contains(SKU_ADS))
                        noAds();
                    // Dont want these
                    packsOwned.remove("hints_pack_40");
                    packsOwned.remove(SKU_HINTS);
                    packsOwned.remove(SKU_ADS);
                    packsOwned.remove(SKU_HINTS_ADS);
                    // We always have basic pack
                    packsOwned.add("basic");
                    for (String packName : packsOwned) {
                        downloadPack(packName);
                    }
                }
            }
        });

    }

    /**
     * Consumes the 40 hints pack and adds the hints unless hints are unlimited
     * @param inv inventory holding the hints pack purchase
     */
    public void hintsPackCheck(Inventory inv) {
        // Consumes the purchase so it can be bought again; the hints are credited only after the
        // consume succeeds.
        mHelper.consumeAsync(inv.getPurchase("hints_pack_40"), new IabHelper.OnConsumeFinishedListener() {
            @Override
            public void onConsumeFinished(Purchase purchase, IabResult result) {
                if (result.isSuccess()) {
                    // Reads fresh preferences inside the callback; the local sp and edit shadow
                    // the activity's fields.
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    SharedPreferences.Editor edit = sp.edit();
                    // Adds 40 to the current count, so 12 becomes 52. The count stays -1 when
                    // hints are unlimited.
                    if (sp.getInt("HINTSGAINED", 0) != -1)
                        edit.putInt("HINTSGAINED", sp.getInt("HINTSGAINED", 0) + 40);
                    edit.commit();
                } else {
                    // When the consume fails, the purchase stays owned, so the next inventory
                    // check tries again and the hints are not lost.
                    Toast.makeText(MainActivity.this, "Please check your internet connection " +
                            "and re-open Quote Unquote to receive your hints.", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Maps a SKU or plain name to a pack name and a storage folder, then either inserts the pack's
     * CSV or, if its rows already exist, checks it for updates.
     */
    private void downloadPack(String packNameTemp) {
        // Get a reference to the storage service, using the default FirebaseApp
        FirebaseStorage storage = FirebaseStorage.getInstance();

        // Create a storage reference from our app
        StorageReference storageRef = storage.getReferenceFromUrl(FIREBASE_STORAGE_LOC);
        StorageReference packsRef = storageRef.child("Packs");
        String packName;
        // "medum_np" splits into "medum" and "np", giving pack "np" under Packs/medium.
        // "pack_variety" gives "variety" directly under Packs, and "basic" has no underscore so it
        // is used as it stands.
        if (packNameTemp.contains("_")) { // in app billing pack
            String[] vals = packNameTemp.split("_");
            packName = vals[1]; // np pack = medum_np | variety = pack_variety
            if (!vals[0].equals("pack"))
                packsRef = packsRef.child(vals[0].equals("medum") ? "medium" : vals[0]);
        } else {
            packName = packNameTemp;
        }

        // Packs whose rows are already present are not downloaded again; only their update file is
        // checked.
        if (hasPack(packName)) {
            // Check if update
            updatePack(packName);
        } else {
            // Create a reference to the packFile.
            final StorageReference pack = packsRef.child(packName + ".csv");
            final String s = packName;
            // Metadata is fetched first so getBytes can be given the exact file size as its
            // download limit.
            pack.getMetadata().addOnSuccessListener(new OnSuccessListener<StorageMetadata>() {
                @Override
                public void onSuccess(StorageMetadata storageMetadata) {
                    // Metadata now contains the metadata for 'packname.csv'
                    long packSize = storageMetadata.getSizeBytes();
                    // Download quote pack
                    pack.getBytes(packSize).addOnSuccessListener(new OnSuccessListener<byte[]>() {
                        @Override
                        public void onSuccess(byte[] bytes) {
                            // Data for pack is returned, use this as needed
                            String file = new String(bytes);
                            Scanner sc = new Scanner(file);
                            String firstLine = sc.nextLine();
                            // The first line is a header of four pipe-separated column names; any
                            // other count means the table layout differs, so nothing is inserted.
                            if (firstLine.split("\\|").length != 4) {
                                // Local DB not matching new pack standard
                                Toast.makeText(MainActivity.this, "Please update Quote Unquote before proceeding.", Toast.LENGTH_LONG).show();
                            } else {
                                String commaed = firstLine.replace('|', ',');
                                // Each column name becomes a placeholder, so a header "a|b|c|d"
                                // gives INSERT INTO quotesdbtable (a,b,c,d) VALUES (?,?,?,?).
                                String sql = "INSERT INTO quotesdbtable (" + commaed + ") VALUES (" + commaed.replaceAll("\\w+", "?") + ")";

                                SQLiteDatabase sqlite = dbHelper.getWritableDatabase();
                                SQLiteStatement insertStmt = sqlite.compileStatement(sql); // pre-compile
                                // All rows go in one transaction, which makes the insert much
                                // faster than committing each row.
                                sqlite.beginTransaction();
                                while (sc.hasNextLine()) {
                                    String[] line = sc.nextLine().split("\\|");
                                    // Each data line is split on pipes and bound in order as
                                    // string arguments matching the header's columns.
                                    insertStmt.bindAllArgsAsStrings(line); // bind args
                                    insertStmt.execute(); // run DB insert
                                    insertStmt.clearBindings(); // clear all args again
                                }
                                sqlite.setTransactionSuccessful(); // complete transaction
                                sqlite.endTransaction(); // finish DB transaction
                                sqlite.close(); // always close
                                // Applies any update lines for the new pack straight after the
                                // insert; s is the final copy of packName for use in this
                                // callback.
                                updatePack(s); // check for updates
                            }
                        }
                    }).addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception exception) {
                            // Handle any errors
                            Toast.makeText(MainActivity.this, "Could not download quote pack(s). " +
                                    "Please check your internet connection and reopen the app.", Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception exception) {
                    // Uh-oh, an error occurred!
                    Toast.makeText(MainActivity.this, "Could not download quote pack(s). " +
                            "Please check your internet connection and reopen the app.", Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * Runs any new SQL update lines for a pack that are not yet applied
     *
     * @param packName plain pack name, without the purchase prefix
     */
    private void updatePack(String packName) {
        // Get a reference to the storage service, using the default FirebaseApp
        FirebaseStorage storage = FirebaseStorage.getInstance();

        // Create a storage reference from our app
        StorageReference storageRef = storage.getReferenceFromUrl(FIREBASE_STORAGE_LOC);
        // Update files live under "Pack Updates" as plain text, one SQL command per line.
        StorageReference packUpdsRef = storageRef.child("Pack Updates");

        // Create a reference to the 'packname.txt' file
        final StorageReference pack = packUpdsRef.child(packName + ".txt");
        pack.getMetadata().addOnSuccessListener(new OnSuccessListener<StorageMetadata>() {
            @Override
            public void onSuccess(StorageMetadata storageMetadata) {
                // Metadata now contains the metadata for 'packname.txt'
                long packSize = storageMetadata.getSizeBytes();
                // Download quote pack
                pack.getBytes(packSize).addOnSuccessListener(new OnSuccessListener<byte[]>() {
                    @Override
                    public void onSuccess(byte[] bytes) {
                        String currSQLCommand = "";
                        try {
                            // Data for pack is returned, use this as needed
                            String file = new String(bytes);
                            Scanner sc = new Scanner(file);
                            // lines 0 and onwards are our SQL update commands
                            // sp.getInt = number of lines known
                            int prevLines = sp.getInt("pack_upd_" + packName, 0);
                            for (int i = 0; i < prevLines; i++) {
                                // Skip the lines that were read
                                sc.nextLine();
                            }
                            SQLiteDatabase sqlite = dbHelper.getWritableDatabase();
                            // All new commands run in one transaction. A failing command leaves
                            // setTransactionSuccessful uncalled, so the whole batch is rolled
                            // back.
                            sqlite.beginTransaction();
                            try {
                                while (sc.hasNextLine()) {
                                    currSQLCommand = sc.nextLine();
                                    sqlite.execSQL(currSQLCommand);
                                    prevLines++;
                                }
                                sqlite.setTransactionSuccessful(); // complete transaction
                            } finally {
                                sqlite.endTransaction(); // finish DB transaction
                                sqlite.close(); // always close
                            }
                            // Set new amount of lines known
                            edit.putInt("pack_upd_" + packName, prevLines);
                            edit.commit();
                        } catch (SQLException e) {
                            // Logs the command that failed, so a bad update line can be found from
                            // analytics.
                            Analytics.logError(MainActivity.this, "Firebase SQL error", currSQLCommand);
                        }
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception exception) {
                        // Handle any errors
                        Toast.makeText(MainActivity.this, "Could not check for database updates. " +
                                "Please check your internet connection.", Toast.LENGTH_LONG).show();
                    }
                });
            }
        });
    }

    /**
     * Checks if the quotes database has any entries from a pack
     *
     * @param packName pack to check for
     * @return true or false
     */
    public boolean hasPack(String packName) {
        // Check if we actually have the pack
        String genreSearch = packName;
        // The variety pack adds no rows with genre "variety", so a row with one of its genres,
        // "anger", stands in as proof that it is installed.
        if (packName.equals("variety"))
            genreSearch = "anger"; // a genre from the variety pack marks it as present
        Cursor check = dbHelper.getReadableDatabase().query("quotesdbtable", new String[]{"genre"},
                "genre = ?", new String[]{genreSearch}, null, null, null);
        // Any matching row counts as having the pack; the cursor is closed before returning.
        boolean hasRows = check.getCount() > 0;
        check.close();
        return hasRows;
    }

    /**
     * Pack names as they look after downloadPack strips any purchase prefix; "basic" is the pack
     * sortOutPurchases adds for every user.
     */
    public static final String[] packs = {"basic", "age", "variety"};
}
