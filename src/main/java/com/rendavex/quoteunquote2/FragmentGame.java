/*
 * Runs the substitution-cipher puzzle screen. A quote is read from the SQLite table quotesdbtable,
 * and each letter A to Z is swapped through a random derangement held in alphabetCoded. The player
 * builds the reverse mapping in alphabetpt by tapping a coded letter and then a key on the
 * on-screen keyboard. The coded and guessed texts are two overlaid monospaced text views in
 * textLay, redrawn by updateTextUI from quoteCharArrCoded and alphabetpt. The cipher, guesses,
 * time and difficulty are kept in default SharedPreferences so a puzzle can be continued. onCreate
 * must open the database and read preferences before onCreateView builds the views, and
 * restartWithNewVal repeats that setup for every later puzzle while a one-second timer drives the
 * score.
 */
package com.rendavex.quoteunquote2;

import android.app.Activity;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatTextView;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.Layout;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.rendavex.quoteunquote2.util.IabHelper;
import com.rendavex.quoteunquote2.util.IabResult;
import com.rendavex.quoteunquote2.util.Inventory;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.SimpleShowcaseEventListener;
import com.github.amlcurran.showcaseview.targets.ViewTarget;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.crash.FirebaseCrash;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageMetadata;
import com.google.firebase.storage.StorageReference;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class FragmentGame extends Fragment {

    DBHelper dbHelper;
    /**
     * Cipher key indexed by plain letter: alphabetCoded[i] is the coded letter that plain letter
     * 'A'+i is shown as, so if alphabetCoded[0] is 'Q' every A in the quote appears as Q. Every
     * letter differs from its own index, as the shuffles below enforce.
     */
    char[] alphabetCoded;
    /**
     * Player guesses indexed by coded letter: alphabetpt[c - 'A'] is the plain letter chosen for
     * coded letter c, or a space while unsolved. It is saved and restored as a 26-character
     * string, and keys and hints keep each plain letter in at most one slot.
     */
    char[] alphabetpt;
    /**
     * Upper-cased quote, including the appended author when RANDOMAUTHOR is true;
     * quoteCharArrCoded has the same length with only A to Z substituted, so a position means the
     * same character in both.
     */
    char[] quoteCharArr;
    char[] quoteCharArrCoded;
    /**
     * Undo history: each change pushes the whole alphabetpt as a string and selectedLet at the
     * front, and useUndo pops one of each, so the two deques must always grow and shrink together.
     */
    Deque<String> undoAlphabetPt;
    Deque<Integer> undoPrevSelect;
    String quote;
    AlertDialog authorSelectDia, genreSelectDia;
    Cursor quoteCursor;
    /**
     * Set by a completed or revealed puzzle so that onDestroy does not save it as a puzzle to
     * continue.
     */
    boolean win;
    LinearLayout rowCont;
    RelativeLayout infobar;
    AppCompatTextView codedText, plainText;
    TextView authorLink;
    /**
     * Seconds on the clock. startTime is the value loaded with the puzzle, so timerSecs -
     * startTime is the time played in this session, which is added to PLAYTIMEMILLIS.
     */
    int timerSecs;
    int startTime;
    int score;
    AlertDialog playTypeDialog;
    /**
     * Read by the timer thread every second; dialogs clear it to pause the clock and score, and
     * their dismiss listeners set it again.
     */
    boolean clockIsTicking;
    /**
     * True once a coded character has been tapped; keyboard taps do nothing until then.
     */
    boolean textLetterSelected;
    boolean continueWasPressed;
    int quoteNo;
    FrameLayout textLay;
    Timer clock;
    /**
     * selectedLet is an index into quoteCharArrCoded, not a letter; width and height are the
     * screen size in pixels and decide landscape versus portrait keyboards.
     */
    int width, height, difficulty, selectedLet;
    /**
     * Screen width, height and diagonal in inches, used only to pick the first text size.
     */
    float physwidth, physheight, physsize;
    /**
     * Display density, used to turn dp values into pixels as dp * scale + 0.5.
     */
    float scale;
    SharedPreferences.Editor edit;
    SharedPreferences sp;
    TextView timer;
    DBSelectAdapter dbAuthorsAdapter;
    DBGenreAdapter dbgenreAdapter;
    SimpleOnScaleGestureListener onScaleGestureListener;
    ScaleGestureDetector scaleGD;
    SpannableString plainTextString, codedTextString;
    Resources res;
    /**
     * Keyboard indexes (0 for A) whose letters are given at the current difficulty; these keys are
     * locked and coded letters already guessed as one of them cannot be selected.
     */
    ImageView[] lockSymbols;
    int[] textViewsToBeReplaced;
    /**
     * Key ids in alphabet order with the underscore key last, so index i is the key for letter
     * 'A'+i and index 26 clears a guess; pt is filled in the same order.
     */
    int[] textViews = {R.id.A, R.id.B, R.id.C, R.id.D, R.id.E, R.id.F, R.id.G, R.id.H, R.id.I, R.id.J, R.id.K, R.id.L,
            R.id.M, R.id.N, R.id.O, R.id.P, R.id.Q, R.id.R, R.id.S, R.id.T, R.id.U, R.id.V, R.id.W, R.id.X, R.id.Y,
            R.id.Z, R.id.__};
    MainActivity act;
    ShowcaseView sv;
    boolean inTut;
    String skuToUse;
    /**
     * Row picked in the start menu, or -1 before a choice.
     */
    int modeChoiceDiaClicked;
    View viewRoot;
    /**
     * The 27 keyboard text views in the order of textViews; rebuilt every time alphabetBars
     * inflates a keyboard.
     */
    TextView[] pt;

    /**
     * Only plain defaults are set here; the activity, preferences and database are not available
     * until onCreate.
     */
    public FragmentGame() {
        // Required empty public constructor
        pt = new TextView[27];
        alphabetCoded = new char[26];
        alphabetpt = new char[26];
        undoAlphabetPt = new ArrayDeque<>();
        undoPrevSelect = new ArrayDeque<>();
        quote = " ";
        win = false;
        timerSecs = 0;
        startTime = 0;
        score = 0;
        clockIsTicking = true;
        textLetterSelected = false;
        continueWasPressed = false;
        inTut = false;
        skuToUse = "";
        modeChoiceDiaClicked = -1;
    }

    /**
     * Factory method to create a new instance of this fragment.
     *
     * @return A new instance of fragment FragmentGame.
     */
    public static FragmentGame newInstance() {
        return new FragmentGame();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Casting to MainActivity means this fragment can only be hosted by that activity, whose
        // billing helper, API client and database helper are used throughout.
        act = (MainActivity) getActivity();
        res = act.getApplicationContext().getResources();
        dbHelper = new DBHelper(act);

        sp = PreferenceManager.getDefaultSharedPreferences(act.getApplicationContext());
        // DIFF is stored as a string preference, so it is parsed here: 0 is easy, 1 intermediate
        // and 2 hard, matching the switch cases below.
        difficulty = Integer.parseInt(sp.getString("DIFF", "0"));


        edit = sp.edit();
        // A saved puzzle that may be continued keeps the difficulty it was started at.
        if (!continueAvailable()) {
            edit.putInt("CURDIFFICULTY", difficulty);
            edit.commit();
        }

        // Captured once, so onCreateView chooses between restoring and starting fresh from the
        // state at creation time.
        continueWasPressed = continueAvailable();

        // Physical size is pixels divided by dots per inch, and the diagonal is their hypotenuse;
        // for example 1080 px at 440 dpi by 1920 px at 440 dpi gives 2.45 by 4.36 inches, about
        // 5.0 inches, which picks the 1.4 text factor in setKeyboardTextSizes.
        DisplayMetrics dm = res.getDisplayMetrics();
        scale = dm.density;
        width = dm.widthPixels;
        height = dm.heightPixels;
        physwidth = width / dm.xdpi;
        physheight = height / dm.ydpi;
        physsize = (float) Math.sqrt(physwidth * physwidth + physheight * physheight);

        // createDataBase must run before openDataBase. An IOException becomes an uncaught Error,
        // so the screen never starts without its quote table.
        try {
            dbHelper.createDataBase();
        } catch (IOException ioe) {
            throw new Error("Unable to create database");
        }

        try {

            dbHelper.openDataBase();

        } catch (SQLException sqle) {

            throw sqle;
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        viewRoot = inflater.inflate(R.layout.fragment_game, container, false);

        // All guesses start empty before either a new cipher is made or saved guesses are loaded
        // over them.
        Arrays.fill(alphabetpt, ' ');

        SQLiteDatabase db = dbHelper.getReadableDatabase();

        //Pick a random alphabet sequence
        ArrayList<Character> randChars = new ArrayList<>();
        for (char c = 'A'; c <= 'Z'; c++) {
            randChars.add(c);
        }
        boolean unusableSqnce = true;

        // A new cipher and quote are made unless a continue was requested and the saved QUOTENO
        // still names a row; a saved number whose row no longer exists falls through to a fresh
        // puzzle.
        if (!(continueWasPressed && quoteAvailable(sp.getInt("QUOTENO", -1)))) {
            // Reshuffles until no letter maps to itself, so every coded letter differs from its
            // plain letter. About one shuffle in 2.7 meets this, so the loop usually ends after a
            // few tries.
            while (unusableSqnce) {
                Collections.shuffle(randChars);
                Log.d("SEQUENCE", randChars.toString());
                unusableSqnce = false;
                for (int i = 0; i < 26; i++) {
                    if ((randChars.get(i) - 'A') == i) {
                        //One of the letters stays the same in this sequence.
                        unusableSqnce = true;
                    }
                }
            }
            for (int i = 0; i < 26; i++) {
                alphabetCoded[i] = randChars.get(i);
            }
            // storeRandQuote writes the chosen UID to QUOTENO, which is read back on the next
            // line.
            storeRandQuote();
            quoteNo = sp.getInt("QUOTENO", 1);
            FirebaseCrash.log("quoteNo = " + quoteNo);

            // quoteCursor stays open for the fragment's life because the author link, win dialog,
            // hints and clearing all read the author and quote from it again.
            quoteCursor = db.query("quotesdbtable", new String[]{
                            "author", "quote"}, "UID = " + quoteNo, null, null,
                    null, null);

            quoteCursor.moveToFirst();

            quote = quoteCursor.getString(quoteCursor.getColumnIndexOrThrow(
                    "quote"));
            // Gives the difficulty's free letters; it needs alphabetCoded and quote set, which is
            // why it comes after both.
            resetAlphabetpt();

        } else {
            // Restores the saved cipher, guesses and time. resetAlphabetpt is not called, so saved
            // guesses are kept.
            loadPrefsFromLastExit();
            quoteNo = sp.getInt("QUOTENO", 1);
            FirebaseCrash.log("quoteNo = " + quoteNo);

            quoteCursor = db.query("quotesdbtable", new String[]{
                            "author", "quote"}, "UID = " + quoteNo, null, null,
                    null, null);

            quoteCursor.moveToFirst();

            quote = quoteCursor.getString(quoteCursor.getColumnIndexOrThrow(
                    "quote"));
        }

        quote = fixApostrophes(quote);

        textLay = viewRoot.findViewById(R.id.textlay);

        infobar = viewRoot.findViewById(R.id.infobar);

        authorLink = viewRoot.findViewById(R.id.authorlink);
        // With RANDOMAUTHOR true the author is appended to the quote and must be decoded too, so
        // the link is hidden; otherwise the author is shown plainly and tapping it opens a web
        // search with spaces turned into plus signs.
        if (sp.getBoolean("RANDOMAUTHOR", true)) {
            authorLink.setVisibility(View.GONE);
        } else {
            authorLink.setVisibility(View.VISIBLE);
            RelativeLayout.LayoutParams alignleft = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            alignleft.addRule(RelativeLayout.ALIGN_PARENT_LEFT); //Aligns to left of parent.
            alignleft.addRule(RelativeLayout.CENTER_VERTICAL); //Centres vertically.
            authorLink.setPaintFlags(authorLink.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            authorLink.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    String author = quoteCursor.getString(quoteCursor.getColumnIndexOrThrow("author")).replace(' ', '+');
                    String searchSite = "http://www.google.com/search?q=" + author;
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(searchSite));
                    startActivity(browserIntent);
                }
            });
            // 5 * scale + 0.5 rounds 5 dp to pixels, for example 13.75 + 0.5 gives 14 px at scale
            // 2.75.
            authorLink.setPadding((int) (5 * scale + 0.5f), (int) (5 * scale + 0.5f), (int) (5 * scale + 0.5f),
                    (int) (5 * scale + 0.5f)); //5dp padding on all sides.
            authorLink.setLayoutParams(alignleft);
        }

        timer = viewRoot.findViewById(R.id.timer);

        // The TimerTask runs on a background thread, so the increment and redraw are posted to the
        // UI thread. While clockIsTicking is false the tick is skipped, which pauses both clock
        // and score.
        clock = new Timer();
        TimerTask tt = new TimerTask() {
            public void run() {
                if (clockIsTicking) {
                    act.runOnUiThread(new Runnable() {
                        public void run() {
                            timerSecs++;
                            timeAndScore();
                        }
                    });
                }
            }
        };
        clock.schedule(tt, 1000, 1000); //Begins in 1 second, then adds one second every time.
        // Shows the starting time and score before the first tick, one second later.
        timeAndScore();
        RelativeLayout.LayoutParams alignright = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        alignright.addRule(RelativeLayout.ALIGN_PARENT_RIGHT); //Aligns to right of parent.
        alignright.addRule(RelativeLayout.CENTER_VERTICAL); //Centres vertically.
        timer.setTextColor(Color.BLACK);
        timer.setPadding((int) (5 * scale + 0.5f), (int) (5 * scale + 0.5f), (int) (5 * scale + 0.5f),
                (int) (5 * scale + 0.5f)); //5dp padding on all sides.
        timer.setLayoutParams(alignright);

        rowCont = viewRoot.findViewById(R.id.rowcontainer);

        // The keyboard is built here, before the author is appended to quote, so locked letters
        // are based on the quote's length and letters alone.
        alphabetBars();

        // Confirmation comes first because a hint costs a hint from the counter and adds 7
        // seconds.
        viewRoot.findViewById(R.id.hint_but).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(act);
                builder.setMessage(
                        "A hint will fix a letter or solve a new letter for you.");
                builder.setPositiveButton("Use hint", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        useHint();
                        dialog.dismiss();
                    }
                }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });


        // useCheck returns the message for the snackbar and changes no guesses.
        viewRoot.findViewById(R.id.check_but).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Snackbar.make(act.findViewById(R.id.coordinator), useCheck(), Snackbar.LENGTH_LONG).show();
            }
        });
        viewRoot.findViewById(R.id.undo_but).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                useUndo();
            }
        });

        // The author is appended before coding, so its letters are ciphered and must be solved
        // like the quote.
        if (sp.getBoolean("RANDOMAUTHOR", true)) {
            quote += " - " + quoteCursor.getString(quoteCursor.getColumnIndexOrThrow(
                    "author"));
        }

        // Locale.ENGLISH keeps upper-casing independent of the device locale, so only the ASCII
        // letters the coding handles are produced for English text.
        quoteCharArr = quote.toUpperCase(Locale.ENGLISH).toCharArray();

        quoteCharArrCoded = quoteCharArr.clone(); //Use coded char arr & pass to decode.
        // Only 'A' to 'Z' are substituted; spaces, punctuation, digits and other characters stay
        // unchanged, keeping every index aligned between the plain and coded arrays.
        for (int i = 0; i < quoteCharArr.length; i++) {
            int charArrVal = quoteCharArr[i] - 'A';
            if (charArrVal >= 0 && charArrVal <= 25) {
                //If in range 0 <= charArrVal <= 25, i.e. represents A to Z.
                quoteCharArrCoded[i] = alphabetCoded[charArrVal];
            }
        }

        codedText = new AppCompatTextView(act);
        codedText.setTextColor(Color.BLACK);
        codedText.setTypeface(Typeface.createFromAsset(act.getAssets(),
                "DroidSansMonoEdited.ttf"));
        // Both views use the same monospaced font and spacing multiplier 2.7 so their characters
        // align column for column. plainText is later padded down by lineHeight / 2.7, about one
        // unspaced line, so each guessed line sits in the gap under its coded line.
        codedText.setLineSpacing(0f, 2.7f);
        codedText.setPadding(0, 0, 0, 0);

        onScaleGestureListener = new SimpleOnScaleGestureListener();
        scaleGD = new ScaleGestureDetector(act, onScaleGestureListener);
        // onSingleTapUp returning true makes gd.onTouchEvent report true only for the event that
        // ends a single tap, so drags do not select letters.
        final GestureDetector gd = new GestureDetector(act, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return true;
            }
        });

        codedText.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                // Single touch
                if (event.getPointerCount() == 1) {
                    if (gd.onTouchEvent(event)) {
                        // The grandparent is stopped from intercepting so the tap is not taken as
                        // a scroll.
                        v.getParent().getParent().requestDisallowInterceptTouchEvent(true);
                        Layout layout = ((TextView) v).getLayout();
                        int x = (int) event.getX();
                        int y = (int) event.getY();
                        if (layout != null) {
                            // Moving x left by half the width of 'M', one cell in this monospaced
                            // font, makes a tap anywhere on a glyph map to that glyph's offset
                            // rather than the next one.
                            float charWidth = ((TextView) v).getPaint().measureText("M");
                            int hOffset = layout.getOffsetForHorizontal(layout.getLineForVertical(y), x - (0.5f * charWidth));
                            // Clamped because the coded view can also show an appended ' - author'
                            // beyond the end of quoteCharArrCoded; a tap there selects the last
                            // character.
                            hOffset = Math.max(Math.min(hOffset, quoteCharArrCoded.length - 1), 0);
                            char tempClickedChar = quoteCharArrCoded[hOffset];
                            if (tempClickedChar - 'A' >= 0 && tempClickedChar - 'A' <= 25) {
                                // Selection is refused only when the letter's current guess is a
                                // locked key. An unsolved letter holds a space, and ' ' - 'A' is
                                // -33, which never matches an index, so unsolved letters can
                                // always be selected.
                                if (unsortedCharArraySearch(textViewsToBeReplaced, alphabetpt[tempClickedChar - 'A'] - 'A') < 0) {
                                    textLetterSelected = true;
                                    selectedLet = hOffset;

                                    // The tutorial moves to its second step before the redraw.
                                    switchToTut2();
                                    updateTextUI();
                                }
                            }
                        }
                    }
                } else {
                    // Two or more pointers are a pinch. Each new pointer resets the listener so
                    // the next onScale takes its starting span and size afresh.
                    switch (event.getAction() & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_DOWN:
                            onScaleGestureListener.setScaleBegin(true);
                            v.getParent().getParent().requestDisallowInterceptTouchEvent(true);
                            scaleGD.onTouchEvent(event);
                            break;
                        case MotionEvent.ACTION_UP:
                            v.getParent().getParent().requestDisallowInterceptTouchEvent(false);
                            break;
                        case MotionEvent.ACTION_POINTER_DOWN:
                            onScaleGestureListener.setScaleBegin(true);
                            v.getParent().getParent().requestDisallowInterceptTouchEvent(false);
                            break;
                        case MotionEvent.ACTION_MOVE:
                            v.getParent().getParent().requestDisallowInterceptTouchEvent(true);
                            scaleGD.onTouchEvent(event);
                            break;
                    }
                    // Keeps the guessed text one line below the coded text after the line height
                    // changes.
                    plainText.setPadding(0, (int) (codedText.getLineHeight() / 2.7f), 0, 0);
                }
                return true;
            }
        });

        plainText = new AppCompatTextView(act);
        plainText.setTextColor(res.getColor(R.color.blue));
        plainText.setTypeface(Typeface.createFromAsset(act.getAssets(),
                "DroidSansMonoEdited.ttf"));
        plainText.setLineSpacing(0f, 2.7f);
        Log.d("DEBUG", "" + codedText.getLineHeight());
        textLay.addView(codedText, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // plainText is added after codedText, so it is drawn on top; both fill the frame so their
        // text starts at the same place.
        textLay.addView(plainText, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // The overlay only lines up if both views wrap at the same positions, so both get the
        // simple break strategy on API 23 and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            codedText.setBreakStrategy(Layout.BREAK_STRATEGY_SIMPLE);
            plainText.setBreakStrategy(Layout.BREAK_STRATEGY_SIMPLE);
        }

        viewRoot.findViewById(R.id.undo_but).setEnabled(undoAlphabetPt.size() != 0);

        // Achievements are synced only when the activity's API client is connected.
        if (act.mGoogleApiClient != null && act.mGoogleApiClient.isConnected()) {
            GamesManager gamesManager = new GamesManager(act);
            gamesManager.SortOutAllUAFAchs(sp, act.mGoogleApiClient);
        }

        updateUI();

        // Opens the start menu straight away, unless the first-run tutorial is pending.
        modeChoiceDialog();

        // When launched with a quote in the intent, that quote is shown first, then the saved
        // puzzle is restored, or a new cipher is made when none is saved.
        if (act.getIntent().hasExtra("author")) {
            winDialog(act.getIntent().getStringExtra("author"),
                    fixApostrophes(act.getIntent().getStringExtra("quote")), true);
            restartWithNewVal(continueAvailable(), true);
        }

        // A true categories argument opens the category chooser on top of the start menu.
        if (getArguments() != null && getArguments().containsKey("categories") && getArguments().getBoolean("categories")) {
            chooseCategoryDia();
        }

        // Posted so it runs after layout, when the key and frame sizes are known; before layout
        // getHeight returns 0.
        viewRoot.post(new Runnable() {
            @Override
            public void run() {
                setKeyboardTextSizes();
                //Stretch both text views to at least the parent's height.
                codedText.setMinHeight(((View) codedText.getParent()).getHeight());
                plainText.setMinHeight(((View) codedText.getParent()).getHeight());
            }
        });

        // Delayed one second so codedText has a layout; tutorial does nothing while getLayout is
        // null.
        codedText.postDelayed(new Runnable() {
            @Override
            public void run() {
                tutorial();
            }
        }, 1000);

        return viewRoot;
    }

    /**
     * Shows the start menu and pauses the clock while it is open. It is skipped while the tutorial
     * is pending but not yet running, so the tutorial overlay is not covered. The chosen row goes
     * to onDiaDismiss, and Back on the menu asks whether to exit instead of closing it.
     */
    public void modeChoiceDialog() {

        if (!tutAvailable(sp) || inTut) {

            modeChoiceDiaClicked = -1;
            clockIsTicking = false;
            AlertDialog.Builder builder = new AlertDialog.Builder(act);
            String[] options;
            // The Continue row is offered only while a saved puzzle exists, which shifts every
            // later row by one.
            if (continueAvailable()) {
                options = new String[]{"Continue quote", "Random quote", "Choose an author", "Choose a category",
                        "Play another time"};

            } else {
                options = new String[]{"Random quote", "Choose an author", "Choose a category", "Play another time"};
            }
            builder.setItems(options, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    modeChoiceDiaClicked = which;
                    dialog.dismiss();
                    onDiaDismiss();
                }
            }).setOnDismissListener(new DialogInterface.OnDismissListener() {
                public void onDismiss(DialogInterface dia) {
                    //Resume the clock once the dialog is dismissed.
                    clockIsTicking = true;
                }
            }).setOnKeyListener(new DialogInterface.OnKeyListener() {
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_UP) && !event.isCanceled()) {
                        exitDialog();
                        return true;
                    }
                    return false;
                }
            });
            playTypeDialog = builder.create();
            playTypeDialog.show();
        }
    }

    /**
     * Confirming closes the start menu as well as this dialog and then finishes the activity.
     */
    public void exitDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(act);
        builder.setMessage("Are you sure you want to exit?");
        builder.setPositiveButton("Exit", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                playTypeDialog.dismiss();
                act.finish();
            }
        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog dialogExit = builder.create();
        dialogExit.show();
    }

    /**
     * Runs the start menu choice. The clock restarts first; any row other than 0 drops the undo
     * history.
     */
    public void onDiaDismiss() {
        clockIsTicking = true;

        if (modeChoiceDiaClicked != 0) {
            undoAlphabetPt = new ArrayDeque<>();
            undoPrevSelect = new ArrayDeque<>();
        }

        // Without a Continue row the list starts at Random quote, so adding one keeps the case
        // numbers fixed; for example 'Choose a category' at index 2 becomes case 3.
        if (!continueAvailable()) {
            modeChoiceDiaClicked++;
        }

        switch (modeChoiceDiaClicked) {
            case 0:
                if (continueAvailable()) {
                    // Counts continues in the UAFContinues preference before reloading the saved
                    // cipher and guesses.
                    edit.putInt("UAFContinues", sp.getInt("UAFContinues", 0) + 1);
                    edit.commit();
                    restartWithNewVal(true, true);
                }
                break;
            case 1:
                restartWithNewVal(false, false);
                break;
            case 2:
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(act);
                LayoutInflater inflater = act.getLayoutInflater();
                View dialogView = inflater.inflate(R.layout.quote_sel, null);
                dialogBuilder.setView(dialogView);

                dialogBuilder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    public void onDismiss(DialogInterface dialog) {
                        clockIsTicking = true;
                    }
                }).setOnKeyListener(new DialogInterface.OnKeyListener() {
                    // Back in the author list returns to the start menu instead of leaving a blank
                    // game.
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_UP) && !event.isCanceled()) {
                            modeChoiceDialog();
                            dialog.dismiss();
                            return true;
                        }
                        return false;
                    }
                });

                ListView authors = dialogView.findViewById(R.id.authorsList);

                authors.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // The list item is the adapter's cursor moved to that row; the author name
                        // is read from it.
                        Cursor selected = (Cursor) parent.getItemAtPosition(position);
                        final String authorClicked = selected.getString(selected.getColumnIndexOrThrow("author"));
                        selected.close();
                        final SQLiteDatabase db2 = dbHelper.getReadableDatabase();
                        // Picks a random unsolved quote (completed = 0) by the chosen author. When
                        // all of theirs are completed it picks among all of them and warns of a
                        // repeat. Math.random() * count floors to 0 .. count-1, for example 0 to 4
                        // for five quotes.
                        Cursor f = db2.query("quotesdbtable", new String[]{
                                        "completed", "UID", "author"}, "author = ? AND completed = 0",
                                new String[]{authorClicked}, null,
                                null, null);
                        if (f.getCount() == 0) {
                            f.close();
                            f = db2.query("quotesdbtable", new String[]{
                                            "UID", "author"}, "author = ?",
                                    new String[]{authorClicked}, null,
                                    null, null);
                            showLongToast("You have completed all of these quotes. This will be a repeat.");
                        }
                        int quoteNo = (int) (Math.random() * f.getCount());
                        f.moveToPosition(quoteNo);
                        edit.putInt("QUOTENO", f.getInt(f.getColumnIndexOrThrow("UID")));
                        // A chosen author is shown plainly rather than ciphered, so RANDOMAUTHOR
                        // is set false before the restart reads it.
                        edit.putBoolean("RANDOMAUTHOR", false);
                        edit.commit();
                        f.close();
                        restartWithNewVal(false, true);
                        authorSelectDia.dismiss();

                    }
                });

                SQLiteDatabase db = dbHelper.getReadableDatabase();
                // Distinct authors sorted by name; the _id column is included because
                // CursorAdapter requires one.
                Cursor c = db.query(true, "quotesdbtable",
                        new String[]{"author", "_id"}, null, null, "author", null, "author", null);
                dbAuthorsAdapter = new DBSelectAdapter(act, c, 0);

                authors.setAdapter(dbAuthorsAdapter);

                EditText editText = dialogView.findViewById(R.id.searchbox);

                editText.addTextChangedListener(new TextWatcher() {
                    public void afterTextChanged(Editable s) {
                        // Each edit filters authors by substring with LIKE; changeCursor closes
                        // the previous cursor.
                        Cursor c = dbHelper.getReadableDatabase().query(true, "quotesdbtable",
                                new String[]{"author", "_id"}, "author like ?",
                                new String[]{"%" + s.toString() + "%"}, "author", null, "author", null);

                        dbAuthorsAdapter.changeCursor(c);
                    }

                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }
                });

                authorSelectDia = dialogBuilder.create();
                authorSelectDia.show();
                break;
            case 3:
                chooseCategoryDia();
                break;

            case 4:
                exitDialog();
                break;
        }
    }

    private boolean continueAvailable() {
        return sp.getBoolean("CONTINUEAVAILABLE", false);
    }

    /**
     * Chooses a random unsolved quote, or any quote once every row is completed, and stores its
     * UID as QUOTENO. It also marks the puzzle as a fresh random one, with the author ciphered and
     * no continue offered. Callers read QUOTENO back from preferences.
     */
    private void storeRandQuote() {
        SQLiteDatabase qdb = dbHelper.getReadableDatabase();
        Cursor c;
        c = qdb.query("quotesdbtable", new String[]{"UID", "quote"}, "completed = 0",
                null, null, null, null);

        if (c.getCount() == 0) {
            c.close();
            c = qdb.query("quotesdbtable", new String[]{"UID", "quote"}, null,
                    null, null, null, null);
        }

        // For example with 40 rows, Math.random() * 40 floors to a position from 0 to 39.
        c.moveToPosition((int) (Math.random() * c.getCount()));
        edit.putInt("QUOTENO", (c.getInt(c.getColumnIndexOrThrow("UID"))));
        edit.putBoolean("RANDOMAUTHOR", true);
        edit.putBoolean("CONTINUEAVAILABLE", false);

        c.close();
        edit.commit();
    }

    /**
     * Resets all per-puzzle state and rebuilds the coded text for the quote in QUOTENO, reusing
     * the existing views. continuing true loads the cipher, guesses and time from preferences;
     * false makes a new derangement and gives the difficulty's free letters. quoteStored false
     * first picks a random quote; true uses a QUOTENO already written by a chooser.
     */
    private void restartWithNewVal(boolean continuing, boolean quoteStored) {
        // The seconds of the puzzle being left are added before the clock is reset.
        edit.putLong("PLAYTIMEMILLIS", sp.getLong("PLAYTIMEMILLIS", 0) + (timerSecs - startTime) * 1000);
        edit.commit();
        timerSecs = 0;
        startTime = 0;
        clockIsTicking = true;
        win = false;
        textLetterSelected = false;
        selectedLet = 0;
        Arrays.fill(alphabetpt, ' ');
        undoAlphabetPt.clear();
        undoPrevSelect.clear();
        // The activity's undo control follows the emptied history.
        act.setUndoEnabled(undoAlphabetPt.size() != 0);
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        if (!quoteStored) {
            storeRandQuote();
        }

        //Pick a random alphabet sequence
        ArrayList<Character> randChars = new ArrayList<>();
        for (char c = 'A'; c <= 'Z'; c++) {
            randChars.add(c);
        }

        boolean unusableSqnce = true;

        if (!continuing) {
            while (unusableSqnce) {
                Collections.shuffle(randChars);
                unusableSqnce = false;
                for (int i = 0; i < 26; i++) {
                    if ((randChars.get(i) - 'A') == i) {
                        //One of the letters stays the same in this sequence.
                        unusableSqnce = true;
                    }
                }
            }

            for (int i = 0; i < 26; i++) {
                alphabetCoded[i] = randChars.get(i);
            }
        } else {
            // Overwrites the zeroed timerSecs and startTime with the saved time, so the clock
            // continues from where it stopped.
            loadPrefsFromLastExit();
        }

        quoteNo = sp.getInt("QUOTENO", 1);

        // The previous puzzle's cursor is closed before being replaced.
        quoteCursor.close();
        quoteCursor = db.query("quotesdbtable", new String[]{
                        "author", "quote"}, "UID = " + quoteNo, null, null,
                null, null);

        quoteCursor.moveToFirst();

        quote = quoteCursor.getString(quoteCursor.getColumnIndexOrThrow(
                "quote"));

        // Free letters are given only for a new puzzle; a continued one keeps its saved guesses.
        if (!continuing) {
            resetAlphabetpt();
        }

        quote = fixApostrophes(quote);

        if (sp.getBoolean("RANDOMAUTHOR", true)) {
            authorLink.setVisibility(View.GONE);
        } else {
            authorLink.setVisibility(View.VISIBLE);
            authorLink.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    String author = quoteCursor.getString(quoteCursor.getColumnIndexOrThrow("author")).replace(' ', '+');
                    String searchSite = "http://www.google.com/search?q=" + author;
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(searchSite));
                    startActivity(browserIntent);
                }
            });
        }

        // Rebuilt so locked keys match the difficulty just saved; it runs before the author is
        // appended, as in onCreateView, so length checks see the quote alone.
        alphabetBars();
        if (sp.getBoolean("RANDOMAUTHOR", true)) {
            quote += " - " + quoteCursor.getString(quoteCursor.getColumnIndexOrThrow(
                    "author"));
        }


        quoteCharArr = quote.toUpperCase(Locale.ENGLISH).toCharArray();
        quoteCharArrCoded = quoteCharArr.clone(); //Use coded char arr & pass to decode.
        for (int i = 0; i < quoteCharArr.length; i++) {
            int charArrVal = quoteCharArr[i] - 'A';
            if (charArrVal >= 0 && charArrVal <= 25) {
                quoteCharArrCoded[i] = alphabetCoded[charArrVal];
            }
        }

        codedText.setTextColor(Color.BLACK);
        codedText.setText(String.valueOf(quoteCharArrCoded));

        plainText.setTextColor(res.getColor(R.color.blue));


        // When the author is shown plainly it is added uncoded to the guessed text; updateUI below
        // redraws both views anyway.
        if (!sp.getBoolean("RANDOMAUTHOR", true)) {
            plainText.setText(decodeText(quoteCharArrCoded, alphabetpt) +
                    " - " + quoteCursor.getString(quoteCursor.getColumnIndexOrThrow(
                    "author")));
        } else {
            plainText.setText(decodeText(quoteCharArrCoded, alphabetpt));
        }

        if (act.mGoogleApiClient != null && act.mGoogleApiClient.isConnected()) {
            GamesManager gamesManager = new GamesManager(act);
            gamesManager.SortOutAllUAFAchs(sp, act.mGoogleApiClient);
        }

        updateUI();
        tutorial();

    }

    /**
     * Redraws both overlaid texts from quoteCharArrCoded and alphabetpt. When the author is shown
     * plainly, ' - author' is appended to both strings so they keep the same length and wrap
     * alike. Keys whose letter is already used as a guess turn blue and the rest black.
     */
    protected void updateTextUI() {
        plainText.setTextColor(Color.BLUE);
        codedText.setTextColor(Color.BLACK);

        if (!sp.getBoolean("RANDOMAUTHOR", true)) {
            final String author = quoteCursor.getString(quoteCursor.getColumnIndexOrThrow("author"));
            codedTextString = new
                    SpannableString(String.valueOf(quoteCharArrCoded) + " - " + author);
            plainTextString = new
                    SpannableString(decodeText(quoteCharArrCoded, alphabetpt) +
                    " - " + author);
        } else {
            codedTextString = new SpannableString(String.valueOf(quoteCharArrCoded));
            plainTextString = new SpannableString(decodeText(quoteCharArrCoded, alphabetpt));
        }

        // Every occurrence of the selected coded letter is coloured red in both views; decodeText
        // keeps the length, so offset i is the same character in each, for example all five Q's
        // and the five guesses under them.
        if (textLetterSelected) {
            for (int i = 0; i < quoteCharArrCoded.length; i++) {
                if (quoteCharArrCoded[i] == quoteCharArrCoded[selectedLet]) {
                    plainTextString.setSpan(new ForegroundColorSpan(Color.RED), i, i + 1, 0);
                    codedTextString.setSpan(new ForegroundColorSpan(Color.RED), i, i + 1, 0);
                }
            }
        }

        plainText.setText(plainTextString, TextView.BufferType.SPANNABLE);
        codedText.setText(codedTextString, TextView.BufferType.SPANNABLE);

        // Only the 26 letter keys are coloured; the underscore key at index 26 is skipped.
        for (int i = 0; i < pt.length - 1; i++) { //-1 to account for underscore at end.
            if (unsortedCharArraySearch(alphabetpt, (char) (i + 'A')) < 0) {
                //Letter is unused.
                pt[i].setTextColor(Color.BLACK);
            } else {
                pt[i].setTextColor(Color.BLUE);
            }

        }
    }

    /**
     * Keys are reset to black before the redraw, and the undo button is enabled only while history
     * exists.
     */
    protected void updateUI() {
        for (int i = 0; i < 26; i++) {
            pt[i].setTextColor(Color.BLACK);
        }
        updateTextUI();

        viewRoot.findViewById(R.id.undo_but).setEnabled(undoAlphabetPt.size() != 0);
    }

    /**
     * Replaces the keyboard container with a fresh layout. In landscape an alphabetical keyboard
     * goes beside the text, height / KEYSIZE wide; in portrait a QWERTY or alphabetical one goes
     * at child index 2, width / KEYSIZE tall, for example 1080 / 3 = 360 px. It then binds pt to
     * the keys, wires their taps and locks the keys of given letters.
     */
    public void alphabetBars() {
        LinearLayout rcParent = (LinearLayout) rowCont.getParent();
        rcParent.removeView(rowCont);

        if (width > height) {
            rowCont = (LinearLayout) act.getLayoutInflater().inflate(R.layout.abcde_kb, rcParent, false);
            rowCont.setLayoutParams(new LinearLayout.LayoutParams((int) (height / Float.parseFloat(sp.getString("KEYSIZE", "3"))),
                    ViewGroup.LayoutParams.MATCH_PARENT));
            rcParent.addView(rowCont);

        } else {
            if (sp.getBoolean("QWERTY", true)) {
                rowCont = (LinearLayout) act.getLayoutInflater().inflate(R.layout.qwerty_kb, rcParent, false);
            } else {
                rowCont = (LinearLayout) act.getLayoutInflater().inflate(R.layout.abcde_kb, rcParent, false);
            }
            rowCont.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    (int) (width / Float.parseFloat(sp.getString("KEYSIZE", "3")))));
            rcParent.addView(rowCont, 2);

        }


        // Each key's listener reads the letter from the tapped view's own text, so one listener
        // body serves every key, and '_' clears a guess.
        for (int i = 0; i < textViews.length; i++) {
            pt[i] = rowCont.findViewById(textViews[i]);
            pt[i].setTypeface(pt[i].getTypeface(), Typeface.BOLD);

            pt[i].setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    // The current guesses and selection are pushed for undo before any change. If
                    // the key's letter is already used for another coded letter it is removed
                    // there, so each plain letter is used at most once; then it is set for the
                    // selected coded letter.
                    if (textLetterSelected) {
                        finishTut();
                        undoAlphabetPt.addFirst(String.valueOf(alphabetpt));
                        undoPrevSelect.addFirst(selectedLet);
                        act.setUndoEnabled(true);
                        if (unsortedCharArraySearch(alphabetpt, ((TextView) v).getText().charAt(0)) >= 0) {

                            //If the character is there already, remove it.
                            alphabetpt[unsortedCharArraySearch(alphabetpt, ((TextView) v).getText().charAt(0))] = ' ';
                        }

                        if (((TextView) v).getText().charAt(0) != '_') {
                            alphabetpt[quoteCharArrCoded[selectedLet] - 'A'] = ((TextView) v).getText().charAt(0);
                        } else {
                            alphabetpt[quoteCharArrCoded[selectedLet] - 'A'] = ' ';
                        }
                        // Moves the selection to the next position after selectedLet, wrapping
                        // round, whose coded letter is still unsolved; with 10 characters and
                        // selectedLet 8 it checks 9, 0, 1 and so on. If every letter is solved,
                        // selectedLet stays put.
                        for (int i = 0; i < quoteCharArrCoded.length; i++) {
                            if (quoteCharArrCoded[(selectedLet + i + 1) % quoteCharArrCoded.length] - 'A' >= 0 &&
                                    quoteCharArrCoded[(selectedLet + i + 1) % quoteCharArrCoded.length] - 'A' <= 25) {
                                if (alphabetpt[quoteCharArrCoded[(selectedLet + i + 1) % quoteCharArrCoded.length] - 'A']
                                        == ' ') {
                                    selectedLet = (selectedLet + i + 1) % quoteCharArrCoded.length;
                                    break;
                                }
                            }
                        }


                        updateUI();
                        // Checked after every guess, so the last correct letter ends the puzzle at
                        // once.
                        checkForWin();
                    }
                }
            });

        }

        // Posted so text sizes are set after the new keys have been measured.
        pt[0].post(new Runnable() {
            @Override
            public void run() {
                setKeyboardTextSizes();
            }
        });

        // Locks follow CURDIFFICULTY, the level the puzzle was started with, not the current DIFF
        // setting.
        difficulty = sp.getInt("CURDIFFICULTY", 0);

        textViewsToBeReplaced = new int[0];
        switch (difficulty) {
            case 2: //Hard
                break;
            case 1: //Intermediate
                // Quotes under 140 characters also lock the most frequent letter other than A, E,
                // I, O and U; longer quotes lock only A and E.
                if (quote.length() < 140) {
                    textViewsToBeReplaced = new int[3];
                    int[] decodedLetAppearances = new int[26];
                    // A fresh zeroed array is passed because getMaxValue adds its counts to
                    // whatever the array holds.
                    int commonLetter = getMaxValue(decodedLetAppearances, new int[]{0, 4, 8, 14, 20});
                    textViewsToBeReplaced[2] = commonLetter;

                } else {
                    textViewsToBeReplaced = new int[2];
                }
                textViewsToBeReplaced[0] = 0;
                textViewsToBeReplaced[1] = 4;
                break;
            case 0: // Easy
                if (quote.length() < 140) {
                    textViewsToBeReplaced = new int[7];
                    int[] decodedLetAppearances = new int[26];
                    int commonLetter = getMaxValue(decodedLetAppearances, new int[]{0, 4, 8, 14, 20});
                    // Zeroed again before the second count for the same reason; the first letter
                    // found is added to the exclusions so a different letter is returned.
                    Arrays.fill(decodedLetAppearances, 0);
                    int secondComLet = getMaxValue(decodedLetAppearances, new int[]{commonLetter, 0, 4, 8, 14, 20});
                    textViewsToBeReplaced[5] = commonLetter;
                    textViewsToBeReplaced[6] = secondComLet;
                } else {
                    textViewsToBeReplaced = new int[5];
                }
                textViewsToBeReplaced[0] = 0;
                textViewsToBeReplaced[1] = 4;
                textViewsToBeReplaced[2] = 8;
                textViewsToBeReplaced[3] = 14;
                textViewsToBeReplaced[4] = 20;
                break;
        }

        lockSymbols = new ImageView[textViewsToBeReplaced.length];
        addLockSymbolsToTextViews(textViewsToBeReplaced);

    }

    /**
     * For each locked key index the key is moved out of its row into a new FrameLayout at the same
     * child position, with a faint lock image over it. The frame takes weight 1 along the row,
     * width in portrait and height in landscape, so the row spacing is kept. The key's own
     * listener is removed; tapping the lock flashes it.
     */
    private void addLockSymbolsToTextViews(int[] textViewsToBeReplaced) {

        FrameLayout[] lockedPtLets = new FrameLayout[textViewsToBeReplaced.length];

        for (int tvs = 0; tvs < textViewsToBeReplaced.length; tvs++) {
            lockSymbols[tvs] = new ImageView(act);
            lockSymbols[tvs].setPadding((int) (3 * scale + 0.5f), (int) (3 * scale + 0.5f), (int) (3 * scale + 0.5f),
                    (int) (3 * scale + 0.5f));

            lockSymbols[tvs].setImageResource(R.drawable.ic_lock_black_36dp);

            // Alpha 45 of 255 is about 0.1765, the start value of the flash animation, so the
            // flash begins from the resting look.
            lockSymbols[tvs].setAlpha(45);

            LinearLayout correctRow = (LinearLayout)
                    pt[textViewsToBeReplaced[tvs]].getParent();
            int replaceLoc = correctRow.indexOfChild(pt[textViewsToBeReplaced[tvs]]);
            correctRow.removeView(pt[textViewsToBeReplaced[tvs]]);
            Log.d("DEBUG", "replaceLoc: " + String.valueOf(replaceLoc));

            lockedPtLets[tvs] = new FrameLayout(act);
            lockedPtLets[tvs].addView(pt[textViewsToBeReplaced[tvs]], new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            lockedPtLets[tvs].addView(lockSymbols[tvs], new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            if (width < height) {
                correctRow.addView(lockedPtLets[tvs], replaceLoc,
                        new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
            } else {
                correctRow.addView(lockedPtLets[tvs], replaceLoc,
                        new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
            }
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)
                    lockedPtLets[tvs].getLayoutParams();
            int margin = (int) (2 * scale + 0.5f);
            lp.setMargins(margin, margin, margin, margin);
            // The same params object is set again so the new margins are applied.
            lockedPtLets[tvs].setLayoutParams(lockedPtLets[tvs].getLayoutParams());

            pt[textViewsToBeReplaced[tvs]].setOnClickListener(null);

            lockSymbols[tvs].setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Fades from 0.1765 to full over 750 ms and back; with 3 repeats the animation
                    // runs four passes, about 3 s, and then the alpha returns to 45.
                    Animation fadeAnim = new AlphaAnimation(0.1765f, 1.0f);
                    fadeAnim.setDuration(750);
                    fadeAnim.setRepeatMode(Animation.REVERSE);
                    fadeAnim.setRepeatCount(3);
                    fadeAnim.setAnimationListener(new Animation.AnimationListener() {
                        public void onAnimationStart(Animation animation) {
                        }

                        public void onAnimationRepeat(Animation animation) {
                        }

                        public void onAnimationEnd(Animation animation) {
                            ((ImageView) v).setAlpha(45);
                        }
                    });
                    ((ImageView) v).setAlpha(255);
                    v.startAnimation(fadeAnim);
                }
            });

        }
    }

    /**
     * The score is (CURDIFFICULTY * 0.25 + 1) * (2000 - 2 * seconds), never below 0. For example
     * intermediate after 90 s gives 1.25 * 1820 = 2275, and every difficulty reaches 0 at 1000 s.
     */
    public void timeAndScore() {
        if ((sp.getInt("CURDIFFICULTY", 0) * 0.25 + 1) * (2000 - timerSecs * 2) > 0) {
            score = (int) ((sp.getInt("CURDIFFICULTY", 0) * 0.25 + 1) * (2000 - timerSecs * 2));
        } else {
            score = 0; //Ensures score is never negative.
        }
        // Seconds under 10 get a leading zero, so 65 s shows as 1:05.
        if (timerSecs % 60 < 10) {

            timer.setText("Time: " + timerSecs / 60 + ":0" + timerSecs % 60 + "\nScore: " + score);
        } else {
            timer.setText("Time: " + timerSecs / 60 + ":" + timerSecs % 60 + "\nScore: " + score);
        }
    }

    /**
     * Adds each A to Z letter of quote, ignoring other characters, to the counts in toBeInspected,
     * so callers pass zeros. It then zeroes the excluded indexes and returns the highest count,
     * the lowest index winning ties and 0 when all counts are 0. For example 'HELLO' excluding
     * vowels counts H once and L twice and returns 11 for L.
     */
    private int getMaxValue(int[] toBeInspected, int[] excluding) {
        for (int i = 0; i < quote.length(); i++) {
            if (quote.toUpperCase(Locale.ENGLISH).charAt(i) - 'A' < 26 && quote.toUpperCase(Locale.ENGLISH).charAt(i) - 'A' >= 0) {
                toBeInspected[quote.toUpperCase(Locale.ENGLISH).charAt(i) - 'A']++;
            }
        }
        for (int a = 0; a < excluding.length; a++) {
            toBeInspected[excluding[a]] = 0;
        }

        int max = 0;
        for (int a = 1; a < 26; a++) {
            if (toBeInspected[a] > toBeInspected[max]) {
                max = a;
            }
        }
        return max;

    }

    public int[] toIntArray(ArrayList<Integer> list) {
        int[] ret = new int[list.size()];
        for (int i = 0; i < ret.length; i++)
            ret[i] = list.get(i);
        return ret;
    }

    /**
     * Maps each coded A to Z character through the guesses, writing '_' for unsolved ones and
     * copying other characters unchanged. The result has the input's length, which keeps span and
     * tap offsets valid; for example coded 'QX!' with Q guessed as A and X unsolved gives 'A_!'.
     */
    public String decodeText(char[] codedText, char[] alphabetpt) {
        char[] quoteCharArrDecoded = codedText.clone();
        for (int i = 0; i < codedText.length; i++) {
            int codedTextVal = codedText[i] - 'A';
            if (codedTextVal >= 0 && codedTextVal <= 25) {
                quoteCharArrDecoded[i] = alphabetpt[codedTextVal];
                if (alphabetpt[codedTextVal] == ' ') {
                    quoteCharArrDecoded[i] = '_';
                }
            }
        }
        return String.valueOf(quoteCharArrDecoded);
    }

    /**
     * Linear search returning the first matching index or -1, used for the locked-key list.
     */
    public int unsortedCharArraySearch(int[] toBeSearched, int searchFor) {
        for (int i = 0; i < toBeSearched.length; i++) {
            if (toBeSearched[i] == searchFor) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Same search for characters; used to find which coded slot already holds a plain letter.
     */
    public int unsortedCharArraySearch(char[] toBeSearched, char searchFor) {
        for (int i = 0; i < toBeSearched.length; i++) {
            if (toBeSearched[i] == searchFor) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Progress is saved before the start menu is reopened, so choosing Continue there restores
     * this exact state.
     */
    public void onBackPressed() {
        savePrefsOnExit(alphabetpt, alphabetCoded, quoteNo);
        if (playTypeDialog == null || !playTypeDialog.isShowing()) {
            modeChoiceDialog();
        }
    }

    @Override
    public void onPause() {
        // Saving here keeps progress when the app is left; the clock stops until onResume.
        savePrefsOnExit(alphabetpt, alphabetCoded, quoteNo);
        clockIsTicking = false;
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        setKeyboardTextSizes();
        // The clock resumes only when the start menu is not open.
        clockIsTicking = playTypeDialog == null || !playTypeDialog.isShowing();
        setHintsText();
    }

    @Override
    public void onDestroy() {
        // The database is closed together with the quote cursor, only while that cursor is still
        // open.
        if (quoteCursor != null && !quoteCursor.isClosed()) {
            quoteCursor.close();
            dbHelper.close();
        }
        Log.d("WIN", String.valueOf(win));
        // A won or revealed puzzle is not saved, so it is not offered as a continue.
        if (!win) {
            savePrefsOnExit(alphabetpt, alphabetCoded, quoteNo);
        }

        // Cancelling the Timer ends its background thread; this session's time is then added to
        // the total play time.
        if (clock != null) {
            clock.cancel();
        }
        edit.putLong("PLAYTIMEMILLIS", sp.getLong("PLAYTIMEMILLIS", 0) +
                (timerSecs - startTime) * 1000);
        edit.commit();

        showPreloadedFS();

        super.onDestroy();
    }

    private void showPreloadedFS() {
        if (act.admedFS != null) {
            act.admedFS.showPreloadedFS();
        }
    }

    /**
     * Missing values default to 26 spaces (no guesses) and the plain alphabet. startTime is set to
     * the saved time so only new seconds are added to PLAYTIMEMILLIS.
     */
    private void loadPrefsFromLastExit() {

        String alphabetptstr = sp.getString("ALPHABETPT", "                          ");
        String alphabetCodedstr = sp.getString("ALPHABETCODED", "ABCDEFGHIJKLMNOPQRSTUVWXYZ");
        alphabetpt = alphabetptstr.toCharArray();
        alphabetCoded = alphabetCodedstr.toCharArray();
        timerSecs = sp.getInt("TIMETAKEN", 0);
        startTime = timerSecs;


    }

    /**
     * Writes everything loadPrefsFromLastExit reads, plus the quote number, and marks a continue
     * as available.
     */
    private void savePrefsOnExit(char[] alphabetpt, char[] alphabetCoded, int quoteNo) {
        edit.putString("ALPHABETPT", String.valueOf(alphabetpt));
        edit.putString("ALPHABETCODED", String.valueOf(alphabetCoded));
        edit.putInt("QUOTENO", quoteNo);
        edit.putBoolean("CONTINUEAVAILABLE", true);
        edit.putBoolean("ORIENTATIONCHANGE", false);
        edit.putInt("TIMETAKEN", timerSecs);
        edit.commit();
    }

    private void checkForWin() {
        // quote includes the appended author when RANDOMAUTHOR is true, so the author must be
        // solved too; any '_' left in the decoded text prevents a match.
        if (decodeText(quoteCharArrCoded, alphabetpt).equals(quote.toUpperCase(Locale.ENGLISH))) {
            Snackbar.make(act.findViewById(R.id.coordinator), "Congratulations - you completed the puzzle!", Snackbar.LENGTH_LONG).show();
            // Results are saved and the time string built before winDialog, because winDialog
            // restarts the puzzle and resets timerSecs.
            saveSuccOnWin(quoteNo);
            String time;
            if (timerSecs % 60 < 10) {
                time = "Time: " + timerSecs / 60 + ":0" + timerSecs % 60;
            } else {
                time = "Time: " + timerSecs / 60 + ":" + timerSecs % 60;
            }
            Analytics.logQuoteCompleted(act, timerSecs, difficulty);
            winDialog(quoteCursor.getString(quoteCursor.getColumnIndexOrThrow("author")),
                    fixApostrophes(quoteCursor.getString(quoteCursor.getColumnIndexOrThrow("quote"))) +
                            "\n\n" + time);
        }
    }

    /**
     * currentDiff is CURDIFFICULTY + 1, so 1 is easy, 2 intermediate and 3 hard. A win adds to its
     * own level's UAF counter and to the Total counter of its level and each easier one; a hard
     * win adds 1 to TotalEasyWins, TotalInterWins and TotalHardWins. Best score and fastest time
     * per level are kept, the time being written when none is stored yet.
     */
    private void saveSuccOnWin(int quoteNo) {
        int currentDiff = sp.getInt("CURDIFFICULTY", 0) + 1;
        SharedPreferences.Editor editGames = sp.edit();

        switch (currentDiff) {
            case 1:
                editGames.putInt("UAFEasyWins", sp.getInt("UAFEasyWins", 0) + 1);
                editGames.putInt("TotalEasyWins", sp.getInt("TotalEasyWins", 0) + 1);

                if (sp.getInt("HighEasyScore", 0) < score) {
                    editGames.putInt("HighEasyScore", score);
                    Toast.makeText(act, "NEW PERSONAL BEST!!!", Toast.LENGTH_LONG).show();
                }
                if (!sp.contains("FastEasyTime") || sp.getInt("FastEasyTime", 600000) > timerSecs) {
                    editGames.putInt("FastEasyTime", timerSecs);
                }
                break;
            case 2:
                editGames.putInt("UAFInterWins", sp.getInt("UAFInterWins", 0) + 1);
                editGames.putInt("TotalEasyWins", sp.getInt("TotalEasyWins", 0) + 1);
                editGames.putInt("TotalInterWins", sp.getInt("TotalInterWins", 0) + 1);

                if (sp.getInt("HighInterScore", 0) < score) {
                    editGames.putInt("HighInterScore", score);
                    Toast.makeText(act, "NEW PERSONAL BEST!!!", Toast.LENGTH_LONG).show();
                }
                if (!sp.contains("FastInterTime") || sp.getInt("FastInterTime", 600000) > timerSecs) {
                    editGames.putInt("FastInterTime", timerSecs);
                }
                break;
            case 3:
                editGames.putInt("UAFHardWins", sp.getInt("UAFHardWins", 0) + 1);
                editGames.putInt("TotalEasyWins", sp.getInt("TotalEasyWins", 0) + 1);
                editGames.putInt("TotalInterWins", sp.getInt("TotalInterWins", 0) + 1);
                editGames.putInt("TotalHardWins", sp.getInt("TotalHardWins", 0) + 1);

                if (sp.getInt("HighHardScore", 0) < score) {
                    editGames.putInt("HighHardScore", score);
                    Toast.makeText(act, "NEW PERSONAL BEST!!!", Toast.LENGTH_LONG).show();
                }
                if (!sp.contains("FastHardTime") || sp.getInt("FastHardTime", 600000) > timerSecs) {
                    editGames.putInt("FastHardTime", timerSecs);
                }
                break;
        }
        editGames.commit();
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // completed is set to the level, which is non-zero, so the quote leaves the completed = 0
        // pools used for random picks.
        db.execSQL("UPDATE quotesdbtable SET completed = " + currentDiff + " WHERE UID = " + quoteNo);
        Cursor u = dbHelper.getReadableDatabase().query("quotesdbtable", new String[]{"time", "score"}, "UID = " + quoteNo,
                null, null, null, null);
        u.moveToFirst();
        int oldTime = u.getInt(u.getColumnIndexOrThrow("time"));
        int oldScore = u.getInt(u.getColumnIndexOrThrow("score"));
        u.close();
        // Time and score are stored only while the row still holds -1, so the first recorded
        // result for a quote is kept.
        if (oldTime == -1) {
            db.execSQL("UPDATE quotesdbtable SET time = " + timerSecs + " WHERE UID = " + quoteNo);
        }
        if (oldScore == -1) {
            db.execSQL("UPDATE quotesdbtable SET score = " + score + " WHERE UID = " + quoteNo);
        }
        SharedPreferences.Editor edit = sp.edit();
        // The solved puzzle is no longer offered as a continue, and win stops onDestroy from
        // saving it.
        edit.putBoolean("CONTINUEAVAILABLE", false);
        edit.putBoolean("ORIENTATIONCHANGE", false);
        edit.commit();

        win = true;
    }

    /**
     * On first run (TXTSIZE unset, -1) the quote size is the view's default size in sp times a
     * factor chosen by screen diagonal: 1.3 under 4.8 inches, 1.4 under 7, 1.6 under 11 and 1.8
     * otherwise. For example 42 px at scale 3 on a 5-inch screen gives 42 * 1.4 / 3 = 19.6 sp. The
     * resulting pixel size is stored in TXTSIZE, which pinching also updates, and later calls
     * reuse it.
     */
    private void setKeyboardTextSizes() {
        float textsizePrev = sp.getFloat("TXTSIZE", -1);
        if (textsizePrev == -1) {
            float textsizesp;
            if (physsize < 4.8f) {
                textsizesp = codedText.getTextSize() * 1.3f / (scale);
            } else if (physsize < 7) {
                textsizesp = codedText.getTextSize() * 1.4f / (scale);
            } else if (physsize < 11) {
                textsizesp = codedText.getTextSize() * 1.6f / (scale);
            } else {
                textsizesp = codedText.getTextSize() * 1.8f / (scale);
            }

            codedText.setTextSize(TypedValue.COMPLEX_UNIT_SP, textsizesp);
            plainText.setTextSize(TypedValue.COMPLEX_UNIT_SP, textsizesp);
            edit.putFloat("TXTSIZE", codedText.getTextSize());
            edit.commit();
        } else {
            codedText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textsizePrev);
            plainText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textsizePrev);
        }

        codedText.setTextScaleX(1.2f);
        plainText.setTextScaleX(1.2f);

        // Keeps the guessed text one line below the coded text at the current size.
        plainText.setPadding(0, (int) (codedText.getLineHeight() / 2.7f), 0, 0);

        // Key text is half the smaller side of the A key, for example 50 px for a 100 by 150 px
        // key; the key must already be laid out, or the size is 0.
        float ptsWidth = pt[0].getWidth();
        float ptsHeight = pt[0].getHeight();
        float ptsSmall = Math.min(ptsWidth, ptsHeight);

        for (int a = 0; a < pt.length; a++) {
            pt[a].setTextSize(TypedValue.COMPLEX_UNIT_PX, ptsSmall / 2f);
        }

    }

    /**
     * Hints are allowed when HINTSGAINED is -1, which setHintsText shows with no count, or when 10
     * - HINTSUSED + HINTSGAINED is not 0; for example 4 used and 5 gained leaves 11. Otherwise a
     * purchase flow starts if the activity's billing helper is set up, else a toast explains the
     * failure.
     */
    public void useHint() {
        if (sp.getInt("HINTSGAINED", 0) == -1 || 10 - sp.getInt("HINTSUSED", 0)
                + sp.getInt("HINTSGAINED", 0) != 0) {
            undoAlphabetPt.addFirst(String.valueOf(alphabetpt));
            undoPrevSelect.addFirst(selectedLet);
            act.setUndoEnabled(true);
            // Each hint costs 7 seconds, lowering the score by 14 on easy and 17.5 on
            // intermediate.
            timerSecs += 7;
            char incorrectLet = '?';
            ArrayList<Integer> excluding = new ArrayList<>();
            SharedPreferences.Editor editor = sp.edit();

            editor.putInt("HINTSUSED", sp.getInt("HINTSUSED", 0) + 1);
            editor.commit();

            // Finds the first wrong guess, scanning coded letters A to Z. Guess g for coded letter
            // a is right only when alphabetCoded[g] is a, meaning plain g really encodes to a.
            boolean allok = true;
            for (int a = 0; a < 26; a++) {
                if (alphabetpt[a] - 'A' >= 0 && alphabetpt[a] - 'A' < 26) {
                    if (a != alphabetCoded[alphabetpt[a] - 'A'] - 'A') {
                        incorrectLet = (char) (a + 'A');
                        allok = false;
                        break;
                    }
                }
            }
            // With no wrong guesses, the most frequent plain letter not yet used as a guess is
            // revealed, written at the coded letter it appears as.
            if (allok) {
                int[] decodedLets = new int[26];

                excluding.clear();
                for (int i = 0; i < 26; i++) {
                    if (alphabetpt[i] != ' ') {
                        excluding.add(alphabetpt[i] - 'A');
                    }
                }
                int letterToBeChanged = getMaxValue(decodedLets, toIntArray(excluding));

                //There are no errors.
                alphabetpt[alphabetCoded[letterToBeChanged] - 'A'] = (char) (letterToBeChanged + 'A');
            } else {
                //There is an error.
                alphabetpt[incorrectLet - 'A'] = ' ';
                if (unsortedCharArraySearch(alphabetpt, (char) (unsortedCharArraySearch(alphabetCoded,
                        incorrectLet) + 'A')) < 0) {
                    alphabetpt[incorrectLet - 'A'] = (char) (unsortedCharArraySearch(alphabetCoded, incorrectLet) + 'A');
                } else {
                    alphabetpt[unsortedCharArraySearch(alphabetpt, (char)
                            (unsortedCharArraySearch(alphabetCoded, incorrectLet) + 'A'))] = ' ';
                    alphabetpt[incorrectLet - 'A'] = (char) (unsortedCharArraySearch(alphabetCoded, incorrectLet) + 'A');
                }
            }

            // Redraw, counter text and win check follow, since a hint can supply the last missing
            // letter.
            updateUI();
            setHintsText();
            checkForWin();
        } else if (act.mHelperSetUp) {
            act.mHelper.launchPurchaseFlow(act, act.SKU_HINTS, 10001, act.iabPurchaseFinished);
        } else {
            Toast.makeText(act, "Could not connect to Google to check price. "
                    + "Please check your internet connection and re-open Quote Unquote.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Remaining hints are 10 - HINTSUSED + HINTSGAINED; -1 gained shows a plain 'Hint', and 0
     * remaining offers more.
     */
    public void setHintsText() {
        String hintsText;
        int hintsRem = 10 - sp.getInt("HINTSUSED", 0) + sp.getInt("HINTSGAINED", 0);
        if (sp.getInt("HINTSGAINED", 0) == -1) {
            hintsText = "Hint";
        } else if (hintsRem == 0) {
            hintsText = "Get more hints";
        } else if (hintsRem == 1) {
            hintsText = "1 Hint";
        } else {
            hintsText = hintsRem + " hints";
        }
        act.setHintsText(hintsText);
        ((Button) act.findViewById(R.id.hint_but)).setText(hintsText);
    }

    /**
     * Lists every coded letter whose guess is wrong by the same test as useHint; unsolved letters
     * are not counted. Three problems 'BKQ' give 'Coded text letters B, K, and Q are not right.',
     * and one gives the singular message.
     */
    public String useCheck() {
        boolean allok = true;
        String problems = "";
        for (int a = 0; a < 26; a++) {
            if (alphabetpt[a] - 'A' >= 0 && alphabetpt[a] - 'A' < 26) {
                if (a != alphabetCoded[alphabetpt[a] - 'A'] - 'A') {
                    allok = false;
                    problems += String.valueOf((char) (a + 'A'));
                }
            }
        }

        if (allok) {
            return "So far, so good!";

        } else {
            String msg = "Coded text letters ";
            if (problems.length() == 1) {
                return "Coded text letter " + problems.charAt(0) + " is not right.";
            } else {
                for (int i = 0; i < problems.length(); i++) {
                    if (i < problems.length() - 1) {
                        msg += problems.charAt(i) + ", ";
                    } else {
                        msg += "and " + problems.charAt(i);
                    }
                }
                msg += " are not right.";
                return msg;
            }
        }
    }

    public void useClear() {
        // The letters are given from the quote alone, as when it started, not with the appended
        // author.
        String shown = quote;
        quote = fixApostrophes(quoteCursor.getString(quoteCursor.getColumnIndexOrThrow("quote")));
        // Guesses go back to only the given letters; the undo history is left as it was.
        resetAlphabetpt();
        quote = shown;
        updateUI();
    }

    /**
     * Clears all guesses and fills in the free letters for the current DIFF setting, which it also
     * saves as CURDIFFICULTY. Hard gives none, intermediate gives A and E, and easy gives all five
     * vowels. Quotes shorter than 140 characters also get the one (intermediate) or two (easy)
     * most frequent other letters. Needs alphabetCoded and the quote without author set first.
     */
    private void resetAlphabetpt() {
        Arrays.fill(alphabetpt, ' ');
        difficulty = Integer.parseInt(sp.getString("DIFF", "0"));

        SharedPreferences.Editor edit = sp.edit();
        edit.putInt("CURDIFFICULTY", difficulty);
        edit.commit();

        switch (difficulty) {
            case 2: //Hard
                break;
            case 1: //Intermediate
                if (quote.length() < 140) {
                    int[] decodedLetAppearances = new int[26];
                    int commonLetter = getMaxValue(decodedLetAppearances, new int[]{0, 4, 8, 14, 20});
                    // A given plain letter p is written at alphabetCoded[p] - 'A', the coded
                    // letter it appears as; if alphabetCoded[19] is 'M' and p is T, slot M becomes
                    // 'T'.
                    alphabetpt[alphabetCoded[commonLetter] - 'A'] = (char) (commonLetter + 'A');
                }
                alphabetpt[alphabetCoded[0] - 'A'] = 'A';
                alphabetpt[alphabetCoded[4] - 'A'] = 'E';
                break;
            case 0: // Easy
                if (quote.length() < 140) {
                    int[] decodedLetAppearances = new int[26];
                    int commonLetter = getMaxValue(decodedLetAppearances, new int[]{0, 4, 8, 14, 20});
                    Arrays.fill(decodedLetAppearances, 0);
                    int secondComLet = getMaxValue(decodedLetAppearances, new int[]{commonLetter, 0, 4, 8, 14, 20});
                    alphabetpt[alphabetCoded[commonLetter] - 'A'] = (char) (commonLetter + 'A');
                    alphabetpt[alphabetCoded[secondComLet] - 'A'] = (char) (secondComLet + 'A');
                }
                alphabetpt[alphabetCoded[0] - 'A'] = 'A';
                alphabetpt[alphabetCoded[4] - 'A'] = 'E';
                alphabetpt[alphabetCoded[8] - 'A'] = 'I';
                alphabetpt[alphabetCoded[14] - 'A'] = 'O';
                alphabetpt[alphabetCoded[20] - 'A'] = 'U';
                break;
        }
    }

    /**
     * Ends the puzzle without recording a win. win is set so onDestroy does not save it, and
     * winDialog then starts a new puzzle.
     */
    public void useReveal() {
        //Ensures that continue can NOT be pressed after this method.
        edit.putBoolean("CONTINUEAVAILABLE", false);
        edit.putBoolean("ORIENTATIONCHANGE", false);
        edit.commit();
        win = true;
        winDialog(quoteCursor.getString(quoteCursor.getColumnIndexOrThrow("author")),
                fixApostrophes(quoteCursor.getString(quoteCursor.getColumnIndexOrThrow("quote"))));

    }

    public void winDialog(String author, final String quote) {
        winDialog(author, quote, false);
    }

    /**
     * When not fromWidget, the finished puzzle is replaced with a new random one and the start
     * menu is opened before the dialog is shown. shownQuoteNo is captured first because the
     * restart changes quoteNo, and the report button must send the number of the quote on screen;
     * for a widget launch it comes from the intent's quoteNo extra.
     */
    public void winDialog(final String author, final String quote, boolean fromWidget) {
        final int shownQuoteNo = fromWidget ? act.getIntent().getIntExtra("quoteNo", quoteNo) : quoteNo;
        if (!fromWidget) {
            restartWithNewVal(false, false);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(act);
        builder.setTitle(author);
        builder.setMessage(quote);
        builder.setNegativeButton("share", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                shareQuote(quote, author, act);
            }
        });
        builder.setPositiveButton("Close", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setNeutralButton("Report quote", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                reportQuote(quote, author, act, shownQuoteNo);
            }
        });
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                showPreloadedFS();
            }
        });
        AlertDialog winDia = builder.create();
        // The start menu is opened before the win dialog, so the win dialog is the last one shown.
        if (!fromWidget) {
            modeChoiceDialog();
        }
        winDia.show();

    }

    /**
     * Lists purchasable pack rows first (extras of them: 4, or 3 when the variety pack is owned),
     * then distinct genres. Pack rows give a toast while prices are loading or after they failed.
     * The variety row buys pack_variety directly, and the other pack rows list the pack names from
     * the row's second line. A genre row picks a random unsolved quote of that genre with the
     * author ciphered.
     */
    public void chooseCategoryDia() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(act);
        LayoutInflater inflater = act.getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.quote_sel, null);
        dialogBuilder.setView(dialogView);

        dialogBuilder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                clockIsTicking = true;
            }
        }).setOnKeyListener(new DialogInterface.OnKeyListener() {
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_UP) && !event.isCanceled()) {
                    modeChoiceDialog();
                    dialog.dismiss();
                    return true;
                }
                return false;
            }
        });

        ListView cats = dialogView.findViewById(R.id.authorsList);

        cats.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                int extras = ((DBGenreAdapter) parent.getAdapter()).extras;
                // A fixed text2 value marks the loading and failed states set by changeTv2 and the
                // adapter.
                if (position < extras) { //Pack options at top of list.
                    String text2 = (String) ((TextView) view.findViewById(R.id.text2)).getText();
                    if (text2.equals("Loading price/quotes")) {
                        showLongToast("Please wait - finding prices");
                    } else if (text2.equals("Could not load prices")) {
                        showLongToast("Could not load prices - please check your internet connection and "
                                + "relaunch Quote Unquote.");
                    } else if (position == extras - 4) {
                        act.mHelper.flagEndAsync();
                        act.mHelper.launchPurchaseFlow(act, "pack_variety",
                                10001, act.iabPurchaseFinished);
                    } else {
                        final String[] purchasePacks = text2.split(", ");
                        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(act);
                        skuToUse = "";
                        if (position == extras - 3) { //Large pack selected
                            skuToUse += "large_";
                            dialogBuilder.setTitle("Large pack: " + ((DBGenreAdapter) parent.getAdapter()).prices[1]);
                        } else if (position == extras - 2) { //Medium pack selected
                            skuToUse += "medum_";
                            dialogBuilder.setTitle("Medium pack: " + ((DBGenreAdapter) parent.getAdapter()).prices[2]);
                        } else if (position == extras - 1) { //Small pack selected
                            skuToUse += "small_";
                            dialogBuilder.setTitle("Small pack: " + ((DBGenreAdapter) parent.getAdapter()).prices[3]);
                        }

                        dialogBuilder.setItems(purchasePacks, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The product id is the row's prefix plus the lower-cased name, so
                                // the Large row and a name 'Age' give 'large_age'.
                                skuToUse += purchasePacks[which].toLowerCase().trim();
                                act.mHelper.launchPurchaseFlow(act, skuToUse, 10001, act.iabPurchaseFinished);
                                dialog.dismiss();
                            }
                        });

                        AlertDialog packChooser = dialogBuilder.create();
                        packChooser.show();

                    }

                } else {
                    Cursor selected = ((DBGenreAdapter) parent.getAdapter()).getCursor();
                    // Genre rows follow the pack rows, so list position p is cursor row p -
                    // extras.
                    selected.moveToPosition(position - extras);
                    final String genreClicked = selected.getString(selected.getColumnIndexOrThrow("genre"));
                    selected.close();
                    SQLiteDatabase db2 = act.dbHelper.getReadableDatabase();
                    Cursor f = db2.query("quotesdbtable", new String[]{
                                    "completed", "UID", "genre"}, "genre = ? AND completed = 0",
                            new String[]{genreClicked}, null,
                            null, null);
                    if (f.getCount() == 0) {
                        f.close();
                        f = db2.query("quotesdbtable", new String[]{
                                "UID", "genre"}, "genre = ?", new String[]{genreClicked}, null,
                                null, null);
                        showLongToast("You have completed all of these quotes. This will be a repeat.");
                    }
                    int qNo = (int) (Math.random() * f.getCount());
                    f.moveToPosition(qNo);
                    edit.putInt("QUOTENO", f.getInt(f.getColumnIndexOrThrow("UID")));
                    // A genre pick keeps the author inside the cipher, unlike the author chooser.
                    edit.putBoolean("RANDOMAUTHOR", true);
                    edit.commit();
                    f.close();
                    restartWithNewVal(false, true);
                    genreSelectDia.dismiss();

                }
            }
        });

        SQLiteDatabase db = act.dbHelper.getReadableDatabase();
        // Distinct genres sorted by name, with _id included for CursorAdapter.
        Cursor c = db.query(true, "quotesdbtable",
                new String[]{"genre", "_id"}, null, null, "genre", null, "genre", null);
        dbgenreAdapter = new DBGenreAdapter(act, c);

        cats.setAdapter(dbgenreAdapter);

        EditText editText = dialogView.findViewById(R.id.searchbox);
        editText.setHint("Search genres...");

        editText.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {

                Cursor c = act.dbHelper.getReadableDatabase().query(true, "quotesdbtable",
                        new String[]{"genre", "_id"}, "genre like ?",
                        new String[]{"%" + s.toString() + "%"}, "genre", null, "genre", null);

                dbgenreAdapter.changeCursor(c);
            }

            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }
        });

        genreSelectDia = dialogBuilder.create();
        genreSelectDia.show();

    }

    /**
     * Fills the second line of pack row packType with pack names read from a text file in Firebase
     * Storage. The metadata request comes first and gives the file size, used as the byte limit
     * for getBytes. Offline, the row is marked as failed at once, but the requests are still made.
     */
    public void changeTv2(final DBGenreAdapter adapter, final int packType,
                          final StorageReference sr, String fileName) {

        if (!isOnline()) {
            adapter.tv2Text[packType] = "Could not load prices";
        }


        final StorageReference file = sr.child(fileName);
        file.getMetadata().addOnSuccessListener(new OnSuccessListener<StorageMetadata>() {
            @Override
            public void onSuccess(StorageMetadata storageMetadata) {
                long packSize = storageMetadata.getSizeBytes();
                file.getBytes(packSize).addOnSuccessListener(new OnSuccessListener<byte[]>() {
                    @Override
                    public void onSuccess(byte[] bytes) {
                        // Lines are split on newlines with matches of the regex '.csv' removed.
                        // Arrays.toString gives '[age, car]' and the brackets are cut off, leaving
                        // 'age, car', which the row shows and the pack chooser splits on ', '.
                        String arr = Arrays.toString(new String(bytes).replaceAll(".csv", "").split("\n"));
                        adapter.tv2Text[packType] = arr.substring(1, arr.length() - 1);
                        // The adapter is told to rebind so the new text appears in the open list.
                        adapter.notifyDataSetChanged();
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception exception) {
                        adapter.tv2Text[packType] = "Could not load prices";
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                showLongToast("Could not download quote pack(s). Please check your internet connection and reopen the app.",
                        act);
            }
        });
    }

    /**
     * removeFirst throws on an empty deque, so undo depends on the undo controls being enabled
     * only while history exists; both are updated here after the pop.
     */
    public void useUndo() {
        alphabetpt = undoAlphabetPt.removeFirst().toCharArray();
        selectedLet = undoPrevSelect.removeFirst();
        updateUI();
        act.setUndoEnabled(undoAlphabetPt.size() != 0);
        act.findViewById(R.id.undo_but).setEnabled(undoAlphabetPt.size() != 0);
    }

    /**
     * Starts a new random puzzle; restartWithNewVal with quoteStored false picks a quote as well.
     */
    public void useNewQuote() {
        storeRandQuote();
        restartWithNewVal(false, false);
    }

    /**
     * While the how-to has not been dismissed, places an invisible view the size of an 'M' over
     * the first unsolved position, the first '_' in plainText, and points a ShowcaseView at it.
     * codedText must have a layout, or nothing happens. Hiding the showcase stores SHOWHOWTO false
     * so it never returns.
     */
    private void tutorial() {
        if (tutAvailable(sp) && !inTut && codedText.getLayout() != null) {
            View v = new View(act);
            int firstGap = plainText.getText().toString().indexOf('_');
            textLay.addView(v);
            Paint textPaint = codedText.getPaint();
            Rect textRect = new Rect();
            textPaint.getTextBounds("M", 0, 1, textRect);
            v.setLayoutParams(new FrameLayout.LayoutParams(textRect.width(), textRect.height() * 4));
            ((FrameLayout.LayoutParams) v.getLayoutParams()).leftMargin = (int) (codedText.getLayout().getPrimaryHorizontal(firstGap));
            ((FrameLayout.LayoutParams) v.getLayoutParams()).topMargin = codedText.getLayout().getLineTop(
                    codedText.getLayout().getLineForOffset(firstGap));
            v.setLayoutParams(v.getLayoutParams());
            Log.d("Left:", "" + ((FrameLayout.LayoutParams) v.getLayoutParams()).leftMargin);
            Log.d("Top:", "" + codedText.getLayout().getLineTop(
                    codedText.getLayout().getLineForOffset(firstGap)));
            sv = new ShowcaseView.Builder(act)
                    .withMaterialShowcase()
                    .setTarget(new ViewTarget(v))
                    .setStyle(R.style.showcaseTheme)
                    .setContentTitle("Choose a letter...")
                    .setContentText("Touch a letter to be filled in")
                    .setShowcaseEventListener(new SimpleShowcaseEventListener() {
                        @Override
                        public void onShowcaseViewDidHide(ShowcaseView showcaseView) {
                            edit.putBoolean("SHOWHOWTO", false);
                            edit.commit();
                            inTut = false;
                        }
                    })
                    .build();
            inTut = true;
        }
    }

    /**
     * Moves the showcase to the key of the selected position's true plain letter, taken from quote
     * at selectedLet.
     */
    public void switchToTut2() {
        if (inTut && sv != null) {

            View tv = act.findViewById(textViews[quote.toUpperCase().charAt(selectedLet) - 'A']);
            sv.setTarget(new ViewTarget(tv));
            sv.setContentTitle("...and replace it.");
            sv.setContentText("");
        }
    }

    /**
     * Called on the first key tap; hides the showcase and records that the how-to is done.
     */
    public void finishTut() {

        if (inTut && sv != null) {
            sv.hide();
            sv = null;
            edit.putBoolean("SHOWHOWTO", false);
            edit.commit();
            inTut = false;
        }

    }

    public static boolean tutAvailable(SharedPreferences sp) {
        return sp.getBoolean("SHOWHOWTO", true);
    }

    /**
     * Strips any text after the last blank line, such as the time line added on a win, then
     * appends the author and a promotional line. The message is copied to the clipboard with the
     * API suited to the platform version, a toast asks the user to paste it now and again after 7
     * s, and a share chooser opens. The timer cancels itself after its one run so its thread ends.
     */
    public static void shareQuote(String quote, String author, Activity act) {
        String toShare = quote;
        if (quote.contains("\n\n")) {
            toShare = quote.substring(0, quote.lastIndexOf("\n\n"));
        }
        String msg = toShare + " - " + author + "\n\nI just completed this quote puzzle on Quote Unquote for Android. Get the game at: http://download.example/quote-game";
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
        sendIntent.setType("text/plain");
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            ClipboardManager clipboard = (ClipboardManager) act.getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setText(msg);
        } else {
            android.content.ClipboardManager clipboard = (android.content.ClipboardManager)
                    act.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("Message", msg);
            clipboard.setPrimaryClip(clip);
        }
        showLongToast("For Facebook, please paste the message into the text box after clicking Facebook.", act);
        Timer clock = new Timer();
        TimerTask fBreminder = new TimerTask() {
            public void run() {
                showLongToast("For Facebook, please paste the message into the text box after clicking Facebook.", act);
                clock.cancel();
            }
        };
        clock.schedule(fBreminder, 7000);

        act.startActivity(Intent.createChooser(sendIntent, "Share quote using..."));
    }

    /**
     * Builds an email with the app version and quote UID so a report names the exact row; the
     * version stays empty if the package lookup fails. With no email app installed, a short toast
     * is shown instead of crashing.
     */
    public static void reportQuote(String quote, String author, Activity act, int quoteNo) {
        String toShare = quote;
        if (quote.contains("\n\n")) {
            toShare = quote.substring(0, quote.lastIndexOf("\n\n"));
        }
        String versionNumber = "";
        try {
            versionNumber = act.getPackageManager().getPackageInfo(act.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        String emailStr = "Version number: " + versionNumber + "\nQuote UID: " +
                quoteNo + "\n\nHi,\nI am reporting this quote:\n"
                + toShare + " - " + author + "\nbecause....";
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("message/rfc822");
        i.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@mail.example"});
        i.putExtra(Intent.EXTRA_SUBJECT, "Quote Unquote: Reporting a quote");
        i.putExtra(Intent.EXTRA_TEXT, emailStr);
        try {
            act.startActivity(Intent.createChooser(i, "Send email to the developer..."));
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(act, "There are no email clients installed.",
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Posts to the UI thread, so it can be called from timer threads and Firebase callbacks.
     */
    public static void showLongToast(final String msg, final Activity act) {
        act.runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(act.getApplicationContext(), msg, Toast.LENGTH_LONG).show();
            }
        });
    }

    public void showLongToast(String msg) {
        showLongToast(msg, act);
    }

    /**
     * Reports whether the active network is connected or connecting; no active network counts as
     * offline.
     */
    public boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager) act.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    /**
     * True when a row with this UID exists; used to decide whether a saved puzzle can still be
     * continued.
     */
    public boolean quoteAvailable(int qNo) {
        Cursor c = dbHelper.getReadableDatabase().query("quotesdbtable", new String[]{
                        "quote"}, "UID = " + qNo, null, null,
                null, null);
        boolean available = c.getCount() > 0;
        c.close();
        return available;
    }

    /**
     * Replaces each of the two listed characters with a plain apostrophe, applied to every quote
     * before it is coded or shown.
     */
    public static String fixApostrophes(String in) {
        return in.replace('\uFFFD', '\'').replace('\u0092', '\'');
    }

    /**
     * Shows one author name per cursor row in a simple list item.
     */
    public class DBSelectAdapter extends CursorAdapter {

        public DBSelectAdapter(Context context, Cursor cursor, int flags) {
            super(context, cursor, 0);
        }

        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false);
        }

        public void bindView(View view, Context context, Cursor cursor) {
            TextView tv = view.findViewById(android.R.id.text1);
            tv.setText(cursor.getString(cursor.getColumnIndexOrThrow("author")));
        }
    }

    /**
     * Puts extras pack rows before the genre rows: getCount adds them and getView builds them
     * itself, mapping position p of at least extras to cursor row p - extras. When the variety
     * pack is owned, extras is 3 and row 0 becomes the Large row, since each pack row is found as
     * position == extras - k. Pack names arrive from changeTv2 and prices from the billing query,
     * both asynchronously.
     */
    public class DBGenreAdapter extends CursorAdapter {

        public int extras = 4;
        String[] tv1Text = {"Variety Pack: Over 5000 quotes", "Large Packs: 800+ quotes each",
                "Medium Packs: 600-800 quotes each", "Small Packs: <600 quotes each"};
        String[] tv2Text = new String[4];
        String[] prices = new String[4];
        LayoutInflater inflater;

        public DBGenreAdapter(MainActivity act, Cursor cursor) {
            super(act, cursor, 0);
            inflater = LayoutInflater.from(act);

            // Owning the variety pack removes its row by lowering extras.
            if (act.hasPack("variety")) {
                extras = 3;
            }
            Arrays.fill(tv2Text, "Loading price/quotes");
            StorageReference packsRef = FirebaseStorage.getInstance().getReferenceFromUrl(
                    MainActivity.FIREBASE_STORAGE_LOC).child("Packs");
            changeTv2(this, 0, packsRef, "variety_contents.txt");
            changeTv2(this, 1, packsRef.child("large"), "names.txt");
            changeTv2(this, 2, packsRef.child("medium"), "names.txt");
            changeTv2(this, 3, packsRef.child("small"), "names.txt");
            ArrayList<String> skuList = new ArrayList<>();
            skuList.add("pack_variety");
            skuList.add("large_age");
            skuList.add("medum_car");
            skuList.add("small_attitude");
            act.mHelper.queryInventoryAsync(true, skuList, new IabHelper.QueryInventoryFinishedListener() {
                @Override
                public void onQueryInventoryFinished(IabResult result, Inventory inv) {
                    // A failed price query marks every pack row as failed, which the click handler
                    // then reports.
                    if (result.isFailure()) {
                        Arrays.fill(tv2Text, "Could not load prices");
                        notifyDataSetChanged();
                    } else {
                        prices[0] = inv.getSkuDetails("pack_variety").getPrice();
                        prices[1] = inv.getSkuDetails("large_age").getPrice();
                        prices[2] = inv.getSkuDetails("medum_car").getPrice();
                        prices[3] = inv.getSkuDetails("small_attitude").getPrice();
                    }
                }
            });
        }

        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
        }

        public void bindView(View view, Context context, Cursor cursor) {
            TextView tv1 = view.findViewById(android.R.id.text1);
            tv1.setText(cursor.getString(cursor.getColumnIndexOrThrow("genre")));
        }

        @Override
        public int getCount() {
            return extras + super.getCount();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            if (position < extras) {
                view = inflater.inflate(R.layout.two_line_price, parent, false);
                TextView tv1 = view.findViewById(R.id.text1);
                TextView tv2 = view.findViewById(R.id.text2);
                TextView tv3 = view.findViewById(R.id.text3);
                if (position == extras - 4) {
                    tv1.setText(tv1Text[0]);
                    tv2.setText(tv2Text[0]);
                } else if (position == extras - 3) {
                    tv1.setText(tv1Text[1]);
                    tv2.setText(tv2Text[1]);
                } else if (position == extras - 2) {
                    tv1.setText(tv1Text[2]);
                    tv2.setText(tv2Text[2]);
                } else if (position == extras - 1) {
                    tv1.setText(tv1Text[3]);
                    tv2.setText(tv2Text[3]);
                }

                tv2.setSingleLine(true);
                tv2.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                tv2.setMarqueeRepeatLimit(-1);
                tv2.setSelected(true);

                // Prices are indexed by pack type, so position - extras + 4 maps a row to its
                // pack; with extras 3, row 0 reads prices[1], the Large price.
                tv3.setText(prices[position - extras + 4]);
            } else {
                try {
                    view = inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
                    TextView tv1 = view.findViewById(android.R.id.text1);

                    getCursor().moveToPosition(position - extras);
                    tv1.setText(getCursor().getString(getCursor().getColumnIndexOrThrow("genre")));
                } catch (IllegalStateException e) {
                    Log.e("DEBUG", "IllegalStateException: " + e);
                    view = inflater.inflate(R.layout.two_line_price, parent, false);
                }
            }
            return view;
        }

    }

    /**
     * Scales both texts by the ratio of finger span to the span at the start of the pinch: size =
     * initial size * current span / initial span. For example 60 px at a 200 px span pinched out
     * to 300 px becomes 90 px. scaleBegin, set by the touch handler on each new pointer, makes the
     * next onScale capture the starting values.
     */
    public class SimpleOnScaleGestureListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        float initSpan, initTextSize;
        boolean scaleBegin = false;

        public boolean onScale(ScaleGestureDetector sgd) {
            if (scaleBegin) {
                this.initSpan = sgd.getCurrentSpan();
                initTextSize = codedText.getTextSize();
                setScaleBegin(false);
            }
            float size = initTextSize * sgd.getCurrentSpan() / initSpan;
            codedText.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
            plainText.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
            // Every step is saved to TXTSIZE in pixels, the unit setKeyboardTextSizes reads back.
            SharedPreferences.Editor edit = sp.edit();
            edit.putFloat("TXTSIZE", size);
            edit.commit();

            return super.onScale(sgd);
        }

        public void setScaleBegin(boolean b) {
            scaleBegin = b;
        }
    }

}
