/*
 * Drives the app through its launcher activity, Main, the way a real start would. Main is set up
 * first, then polled until it starts the next activity, and that intent is used to build and set
 * up MainActivity. Other tests call launch to get a running MainActivity controller. start()
 * prints the visible game state and writes PNG screenshots of a first start and of a second start
 * after the tutorial's first step.
 */
package com.rendavex.quoteunquote2;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in its host, Robolectric: mvn -q test -Dtest=LaunchApp. Not named like a test,
 * so the suite skips it. -Dauthor=.. -Dquote=.. -DquoteNo=.. start it as the widget's quote tap.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LaunchApp {

    @Test
    public void start() throws Exception {
        ActivityController<MainActivity> first = launch();
        show(first.get(), "target/screen-first.png");
        // The player plays the tutorial's first step and leaves; the next start offers the chooser.
        ((FragmentGame) first.get().fragment).finishTut();
        // The first activity is torn down fully so that the next launch is a separate start.
        first.pause().stop().destroy();
        // Clears the recorded dialogs so that show draws only the second launch's dialogs.
        ShadowDialog.reset();
        show(launch().get(), "target/screen.png");
    }

    static ActivityController<MainActivity> launch() throws InterruptedException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Main.class);
        // Only with an author property set does the launch carry widget extras; quote defaults to
        // an empty string and quoteNo to 1.
        if (System.getProperty("author") != null) {
            intent.putExtra("author", System.getProperty("author"));
            intent.putExtra("quote", System.getProperty("quote", ""));
            intent.putExtra("quoteNo", Integer.getInteger("quoteNo", 1));
        }
        return launch(intent);
    }

    /** Starts Main with the intent, waits for its database thread and follows it into MainActivity. */
    static ActivityController<MainActivity> launch(Intent intent) throws InterruptedException {
        // setup() takes Main through create, start and resume.
        Main main = Robolectric.buildActivity(Main.class, intent).setup().get();
        Intent next = null;
        // Polls up to 200 times at 50 ms intervals, about ten seconds, because Main starts
        // MainActivity only after its database thread finishes.
        for (int i = 0; i < 200 && next == null; i++) {
            Thread.sleep(50);
            next = shadowOf(main).getNextStartedActivity();
        }
        assertNotNull("Main started nothing", next);
        // Any activity other than MainActivity fails here.
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, next).setup();
        TestKit.started.add(controller.get());
        // Advances the main looper clock by 1.5 s, so work posted with delays up to that point
        // runs before tests inspect the screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        return controller;
    }

    static void show(MainActivity act, String png) throws Exception {
        FragmentGame game = (FragmentGame) act.fragment;
        System.out.println("=== " + png);
        System.out.println("toolbar title: " + act.getSupportActionBar().getTitle());
        System.out.println("puzzle:  " + game.codedText.getText());
        System.out.println("guesses: " + game.plainText.getText());
        System.out.println(((TextView) act.findViewById(R.id.timer)).getText());
        // sv is null until a tutorial overlay has been created.
        System.out.println("tutorial overlay: " + (game.sv != null && game.sv.isShowing()));
        View root = act.getWindow().getDecorView();
        // The decor view was laid out by setup(), so its size is nonzero. At w360dp and xhdpi, the
        // width is 720 px.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        // Dialogs are separate windows outside the decor view, so each one is drawn onto the same
        // bitmap.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // Skips dismissed dialogs and any that are not AppCompat AlertDialogs.
            if (!d.isShowing() || !(d instanceof AlertDialog)) continue;
            TextView title = d.findViewById(android.support.v7.appcompat.R.id.alertTitle);
            System.out.println("dialog: " + (title == null ? "" : title.getText()));
            ListView list = ((AlertDialog) d).getListView();
            // Message-only dialogs have no list view, which the null check guards against.
            for (int i = 0; list != null && i < list.getAdapter().getCount(); i++) {
                System.out.println("  - " + list.getAdapter().getItem(i));
            }
            TextView message = d.findViewById(android.R.id.message);
            if (message != null) System.out.println("  " + message.getText());
            View dv = d.getWindow().getDecorView();
            canvas.save();
            // Centres the dialog. For example, a 600 px dialog on a 720 px root is shifted right
            // by 60 px.
            canvas.translate((root.getWidth() - dv.getWidth()) / 2f, (root.getHeight() - dv.getHeight()) / 2f);
            dv.draw(canvas);
            // Restoring the canvas undoes the translation, so the next dialog starts from the
            // origin again.
            canvas.restore();
        }
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png);
    }
}
