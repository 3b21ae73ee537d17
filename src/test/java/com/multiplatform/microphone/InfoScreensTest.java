/*
 * Robolectric tests of the about, contact and FAQ screens, each run against a fresh WebService
 * started in setUp and stopped in tearDown. About and FAQ wait on the main looper for their served
 * content and then check the text and the clicks. Contact needs no server reply: it checks the
 * refusal of an empty message, the mail intent it builds and the FAQ link.
 */
package com.multiplatform.microphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import webservice.WebService;

/** About (num 33), contact (a mail with the typed text) and FAQ (num 32) against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class InfoScreensTest {
    WebService server;

    @Before
    public void setUp() throws Exception {
        // Each test gets a new server, so data from one test never reaches the next.
        server = Host.startServer();
    }

    @After
    public void tearDown() {
        // Stopping frees the fixed port for the next test's server.
        server.stop();
    }

    /**
     * Finds the view under root and reads its text. An id that is not a TextView fails with a
     * ClassCastException, and a missing id fails with a NullPointerException.
     */
    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void aboutShowsTheServedTextAndOpensEachLink() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        View cover = about.findViewById(R.id.loading_cnt);
        // The loading cover turns GONE only once the served text is in place, so waiting on it
        // replaces a fixed delay.
        Host.runUntil(() -> cover.getVisibility() == View.GONE);

        // The decor view lets text() search the whole window, not only the content area.
        View root = about.getWindow().getDecorView();
        assertTrue(text(root, R.id.content).startsWith("این برنامه برای خواندن"));
        assertEquals("https://example.com", text(root, R.id.footer));
        // buttons and links are paired by index, so button i must open the link ending in
        // links[i].
        int[] buttons = {R.id.facebook, R.id.google_plus, R.id.twitter};
        String[] links = {"one", "two", "three"};
        for (int i = 0; i < 3; i++) {
            about.findViewById(buttons[i]).performClick();
            // getNextStartedActivity removes the intent it returns, so each pass sees only the
            // intent from its own click.
            Intent view = shadowOf(about).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals("https://example.com/social/" + links[i], view.getDataString());
        }
    }

    @Test
    public void contactMailsTheTypedTextAndRefusesAnEmptyOne() {
        ContactActivity_new contact = Robolectric.buildActivity(ContactActivity_new.class).setup().get();
        EditText message = contact.findViewById(R.id.message_et);
        View send = contact.findViewById(R.id.send_btn);

        // With the message field still empty, the tap must show the error toast and start nothing.
        send.performClick();
        assertEquals(contact.getString(R.string.contact_error), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(contact).getNextStartedActivity());

        String typed = "The recording stops after ten seconds on my phone.";
        message.setText(typed);
        send.performClick();
        // The send intent is wrapped in a chooser and carried in EXTRA_INTENT.
        Intent chooser = shadowOf(contact).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("support@feedback.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals(contact.getString(R.string.contact1), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // endsWith, not equals, because the body may carry text before the typed message.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).endsWith(typed));

        contact.findViewById(R.id.msg).performClick();
        // The msg view leads to the FAQ screen, named by its class.
        assertEquals(FAQActivity.class.getName(), shadowOf(contact).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void faqListsTheServedQuestionsAndATapOpensAndClosesTheAnswer() {
        FAQActivity faq = Robolectric.buildActivity(FAQActivity.class).setup().get();
        ListView list = faq.findViewById(R.id.post_listview);
        // Waits until all three served questions are in the adapter.
        Host.runUntil(() -> list.getAdapter().getCount() == 3);

        // A null convertView makes the adapter build a fresh row for position 1.
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("چطور صدایم را منتشر کنم؟", text(row, R.id.title));
        TextView answer = row.findViewById(R.id.content);
        assertEquals("پس از ضبط، توضیحی بنویسید و دکمه ارسال را بزنید.\nصدای شما در صفحه‌تان دیده می‌شود.",
                answer.getText().toString());
        assertEquals(View.GONE, answer.getVisibility());
        // Each tap on cnt toggles the answer, so two taps return it to GONE.
        row.findViewById(R.id.cnt).performClick();
        assertEquals(View.VISIBLE, answer.getVisibility());
        row.findViewById(R.id.cnt).performClick();
        assertEquals(View.GONE, answer.getVisibility());
    }
}
