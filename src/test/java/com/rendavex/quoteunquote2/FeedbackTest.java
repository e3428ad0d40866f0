/*
 * Checks that the feedback screen's button opens a chooser around an rfc822 ACTION_SEND intent
 * with one recipient and a subject starting "Quote Unquote Feedback". When Robolectric is set to
 * check that activities resolve and nothing can handle the intent, the button toasts that no email
 * client is installed.
 */
package com.rendavex.quoteunquote2;

import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class FeedbackTest {
    @After
    public void stopClocks() {
        TestKit.stopClocks();
    }

    @Test
    public void feedbackButtonOpensEmailChooserOrToasts() throws Exception {
        MainActivity a = LaunchApp.launch().get();
        NavigationTest.nav(a, R.id.nav_feedback);
        // Drops intents started earlier, so the next one read is the button's.
        shadowOf(a).clearNextStartedActivities();
        a.fragment.getView().findViewById(R.id.feedbackButton).performClick();
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("message/rfc822", mail.getType());
        assertArrayEquals(new String[]{"support@feedback.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).startsWith("Quote Unquote Feedback"));

        // From here, Robolectric's startActivity throws when no activity matches the intent. The
        // button reports that as the toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        a.fragment.getView().findViewById(R.id.feedbackButton).performClick();
        assertEquals("There are no email clients installed.", ShadowToast.getTextOfLatestToast());
    }
}
