/*
 * Robolectric tests of the contact-developer screen. Toasts refuse a missing category and
 * questions under 3 or over 200 characters. A valid send opens a chooser around an ACTION_SEND
 * mail whose subject and body combine the category, the question, phone details and stored crash
 * traces. The first test stores a crash record, creates a widget and reaches the screen through
 * the configure screen's tech support button. The second builds the screen directly, with nothing
 * able to handle the chooser.
 */
package com.selvitix.organizer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.selvitix.organizer.local.utils.ErrorDbHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import host.device.Device;

/** Contact developer: opened from the configure screen's tech support button, sent through the e-mail chooser. */
@RunWith(RobolectricTestRunner.class)
public class ContactDeveloperTest {

    @Test
    public void questionWithPhoneInformationAndCrashTracesGoesToTheMailChooser() {
        Application app = RuntimeEnvironment.getApplication();
        // AsyncTasks run inline, so the data the screens load is ready before any click.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Device.install(app);
        // This stored crash record must reappear in the mail body below.
        ErrorDbHelper.getInstance(app).dumpErrorInfo(new ErrorDbHelper.ErrorInfo(System.currentTimeMillis(),
                "java.lang.IllegalStateException: broken tab"));
        int id = shadowOf(AppWidgetManager.getInstance(app)).createWidget(OfficeWidgetProvider.class,
                R.layout.loading_square);
        Activity config = Robolectric.buildActivity(OfficeWidgetConfigurationGoogle.class,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        config.findViewById(R.id.tech_support_button).performClick();
        // The intent the tech support button started builds the contact screen, so any extras the
        // configure screen added reach it.
        Intent open = shadowOf(config).getNextStartedActivity();
        assertEquals(ContactDeveloperActivity.class.getName(), open.getComponent().getClassName());
        Activity contact = Robolectric.buildActivity(ContactDeveloperActivity.class, open).setup().get();
        EditText question = (EditText) contact.findViewById(R.id.question);

        question.setText("Where do I set the clock?");
        // A valid question is still refused while no category radio button is chosen.
        contact.findViewById(R.id.send_mess).performClick(); // no category yet
        assertEquals(app.getString(R.string.please_specify_category_of_request), ShadowToast.getTextOfLatestToast());

        contact.findViewById(R.id.rb_other).performClick();
        // Two characters is one below the three-character minimum.
        question.setText("ab");
        contact.findViewById(R.id.send_mess).performClick();
        assertEquals("Please specify your question: minimum 3 characters", ShadowToast.getTextOfLatestToast());
        // new char[201] holds 201 '\0' characters, replaced by 'x' to give a question one over the
        // 200 limit. The counter updates as the text changes, before any send.
        question.setText(new String(new char[201]).replace('\0', 'x'));
        assertEquals("201 / 200 characters", ((TextView) contact.findViewById(R.id.tv_question_length)).getText());
        contact.findViewById(R.id.send_mess).performClick();
        assertEquals("Please specify your question: maximum 200 characters", ShadowToast.getTextOfLatestToast());
        // None of the refused sends started an activity.
        assertNull(shadowOf(contact).getNextStartedActivity());

        question.setText("Where do I set the clock?");
        // After this click phone information is included, as the body checks below show.
        contact.findViewById(R.id.cb_phone_info).performClick();
        contact.findViewById(R.id.send_mess).performClick();
        Intent chooser = shadowOf(contact).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the real mail intent in EXTRA_INTENT.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("message/rfc822", mail.getType());
        assertArrayEquals(new String[] {"support@widget-dev.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        // The subject joins the app name, the category label and the question with " : ".
        assertEquals("Organizer Widget : Other : Where do I set the clock?", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(body, body.startsWith("Category: Other\nMessage: Where do I set the clock?\nPhone information:\n"));
        // No purchase was made in this test, so the body reports the extra pack as not owned.
        assertTrue(body, body.contains("Extra pack: false\n"));
        assertTrue(body, body.contains("Widget size: 4x3\n"));
        assertTrue(body, body.contains("Selected plugins: [clock#0, callsInt#0, smsInt#0, calendar#0, contacts#0]\n"));
        // The crash record stored at the start appears in the body, so stored traces are read into
        // the mail.
        assertTrue(body, body.contains("java.lang.IllegalStateException: broken tab"));
        // A successful send also finishes the screen.
        assertTrue(contact.isFinishing());
    }

    @Test
    public void withoutAMailAppTheUserIsToldAndTheScreenCloses() {
        Application app = RuntimeEnvironment.getApplication();
        // With activity checking on, starting an intent that nothing resolves fails, and the
        // screen has to treat that failure as having no mail app.
        shadowOf(app).checkActivities(true); // nothing handles the chooser
        // Built directly with widget id 7, which no widget here uses, so the send path runs
        // without a configured widget.
        Activity contact = Robolectric.buildActivity(ContactDeveloperActivity.class,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7)).setup().get();
        contact.findViewById(R.id.rb_func).performClick();
        ((EditText) contact.findViewById(R.id.question)).setText("The widget stays empty");
        contact.findViewById(R.id.send_mess).performClick();
        assertEquals(app.getString(R.string.there_are_no_email_clients_installed), ShadowToast.getTextOfLatestToast());
        // The screen closes even when the mail could not be handed off.
        assertTrue(contact.isFinishing());
    }
}
