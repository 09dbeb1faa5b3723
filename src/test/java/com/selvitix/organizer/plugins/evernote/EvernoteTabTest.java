/*
 * Tests the Evernote tab against an in-memory Evernote service, which setUp fills with one user,
 * one notebook and two notes; one note has a reminder due at the end of today. Each test adds the
 * tab through its settings screen, logs in with the login button, saves, and reads the rows of tab
 * 5 through WidgetUser. A later openTab brings the same screen back to log out. The tests check
 * row order and notebook suffixes, the reminder badge, the note-view intent of a row tap, the
 * session-expired row after a logout or failed login, and that removing the tab deletes its
 * interval preference.
 */
package com.selvitix.organizer.plugins.evernote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.evernote.client.android.InMemoryEvernote;
import com.evernote.edam.type.Note;
import com.evernote.edam.type.NoteAttributes;
import com.evernote.edam.type.Notebook;
import com.evernote.edam.type.User;
import com.selvitix.organizer.R;
import com.selvitix.organizer.plugins.WidgetUser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Calendar;

import host.device.Launcher;

/** The Evernote tab: log in, recently updated notes with notebooks, reminders due today, taps, log out; removal. */
@RunWith(RobolectricTestRunner.class)
public class EvernoteTabTest {
    private static final int TAB = 5; // after the five default tabs
    /**
     * Captured once, so note update and reminder times share one reference time.
     */
    private final long now = System.currentTimeMillis();
    private WidgetUser user;

    @Before
    public void setUp() {
        InMemoryEvernote.clear();
        User ann = new User();
        ann.setName("Ann Lee");
        InMemoryEvernote.registerUser(ann);
        InMemoryEvernote.addNotebook(notebook("nb1", "Work"));
        // Set to 23:59:59 today, so Plan's reminder is due later today at whatever time the test
        // runs.
        Calendar endOfDay = Calendar.getInstance();
        endOfDay.set(Calendar.HOUR_OF_DAY, 23);
        endOfDay.set(Calendar.MINUTE, 59);
        endOfDay.set(Calendar.SECOND, 59);
        // Plan was updated 10 minutes ago and Old idea 20 minutes ago, so Plan lists first.
        InMemoryEvernote.addNote(note("n1", "Plan", "nb1", now - 600000, endOfDay.getTimeInMillis(), 0));
        InMemoryEvernote.addNote(note("n2", "Old idea", "nb1", now - 1200000, 0, 0));
        user = new WidgetUser();
        user.installedAt(now);
    }

    private static Notebook notebook(String guid, String name) {
        Notebook notebook = new Notebook();
        notebook.setGuid(guid);
        notebook.setName(name);
        return notebook;
    }

    /**
     * Times are epoch milliseconds; in this data 0 for reminder or done means none.
     */
    private static Note note(String guid, String title, String notebook, long updated, long reminder, long done) {
        Note note = new Note();
        note.setGuid(guid);
        note.setTitle(title);
        note.setNotebookGuid(notebook);
        note.setUpdated(updated);
        NoteAttributes attributes = new NoteAttributes();
        attributes.setReminderTime(reminder);
        attributes.setReminderDoneTime(done);
        note.setAttributes(attributes);
        return note;
    }

    /**
     * Opens the tab's settings and clicks login, idling so the sign-in result reaches the screen
     * before it is read.
     */
    private Activity addEvernoteTab() {
        Activity config = user.addTab("Evernote");
        config.findViewById(R.id.login_button).performClick();
        Launcher.idle();
        return config;
    }

    @Test
    public void evernoteTab() {
        InMemoryEvernote.addNotebook(notebook("nb2", "Home"));
        // Shopping, updated 15 minutes ago, falls between Plan and Old idea; its reminder is one
        // minute away but already done.
        InMemoryEvernote.addNote(note("n3", "Shopping", "nb2", now - 900000, now + 60000, now));
        Activity config = addEvernoteTab();
        assertEquals("Logged in as Ann Lee", ((TextView) config.findViewById(R.id.tv_logged_user)).getText());
        config.findViewById(R.id.save_button).performClick();
        user.save(config);

        // With two notebooks each row ends with " - <notebook>".
        assertEquals(Arrays.asList("new | Plan - Work", "Shopping - Home" /* reminder done */, "Old idea - Work"),
                user.tapTab(TAB));
        assertEquals("1", user.badge(TAB)); // the reminder due later today
        // Tapping row 0, Plan, yields the VIEW_NOTE intent carrying its guid.
        Intent open = user.tapItem(0);
        assertEquals("com.evernote.action.VIEW_NOTE", open.getAction());
        assertEquals("n1", open.getStringExtra("NOTE_GUID"));

        config = user.openTab(TAB);
        config.findViewById(R.id.login_button).performClick(); // log out
        assertEquals("Log in", ((TextView) config.findViewById(R.id.login_button)).getText());
        config.findViewById(R.id.save_button).performClick();
        user.save(config);
        // After logout the tab shows only the session-expired row.
        assertEquals(Arrays.asList("Session expired, please log in again"), user.tapTab(TAB));
    }

    @Test
    public void aCancelledLoginLeavesTheSessionExpiredRow() {
        InMemoryEvernote.clear(); // nobody can sign in
        Activity config = addEvernoteTab();
        // With no registered user the sign-in fails, and the button still offers "Log in".
        assertEquals("Log in", ((TextView) config.findViewById(R.id.login_button)).getText());
        config.findViewById(R.id.save_button).performClick();
        user.save(config);
        assertEquals(Arrays.asList("Session expired, please log in again"), user.tapTab(TAB));
    }

    @Test
    public void oneNotebookGivesPlainTitlesAndRemovalDropsTheInterval() {
        Activity config = addEvernoteTab();
        config.findViewById(R.id.save_button).performClick();
        user.save(config);
        // With a single notebook the titles carry no suffix.
        assertEquals(Arrays.asList("new | Plan", "Old idea"), user.tapTab(TAB));
        // The interval key carries the widget id; saving the tab creates it and removing tab 5
        // deletes it.
        String interval = "OWP-Evernote-Interval-" + user.id;
        assertTrue(user.app.getSharedPreferences("EvernotePlugin", 0).contains(interval));

        user.removeTab(TAB);
        assertFalse(user.app.getSharedPreferences("EvernotePlugin", 0).contains(interval));
    }
}
