/*
 * Exercises the contacts tab, its call/SMS popup, the settings list and the contacts book against
 * a contacts provider seeded through the contact helper. Each test places a widget and taps tab
 * button 4 to read the grid rows, or builds activities from the intents the widget or plugin
 * starts and drives them with clicks and synthetic touch events. The settings test follows the
 * chain settings, book, result, settings, pausing and resuming the settings controller as the
 * system would. It then checks both the id list saved in the ContactsPlugin preferences and the
 * regenerated grid. Native graphics mode lets the photo bitmap be really encoded and drawn.
 */
package com.selvitix.organizer.plugins.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.selvitix.organizer.OfficeWidgetProvider;
import com.selvitix.organizer.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import host.device.Device;
import host.device.Launcher;

/** Contacts tab: default contacts, the grid, the call/SMS popup, the settings (delete, reorder, add) and the contacts book. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ContactsTabTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Device.install(app);
    }

    /**
     * Inserts the contact and takes its new id from the last path segment of the returned URI. It
     * then adds one phone row (phone_v2 mimetype, number in data1) for each given number and
     * returns the id as a string for later preference checks.
     */
    private String contact(String name, int starred, int timesContacted, String... numbers) {
        String id = Device.insert(app, "content://com.android.contacts/contacts", "display_name", name, "starred", starred,
                "times_contacted", timesContacted).getLastPathSegment();
        for (String number : numbers) {
            Device.insert(app, "content://com.android.contacts/data", "contact_id", id,
                    "mimetype", "vnd.android.cursor.item/phone_v2", "data1", number);
        }
        return id;
    }

    /**
     * Taps the photo-or-letter cell of a grid row and returns the popup intent the widget started.
     */
    private Intent popUp(int id, int position) throws Exception {
        Launcher.tapRow(id, position, R.id.contact_item_photo_as_text);
        Intent popup = shadowOf(app).getNextStartedActivity();
        // Gives the popup intent source bounds, as a launcher tap on the cell would.
        popup.setSourceBounds(new Rect(10, 20, 110, 120));
        return popup;
    }

    @Test
    public void newWidgetGetsDefaultContactsInItsGridAndATapOffersCallAndSms() throws Exception {
        String zoe = contact("Zoe", 0, 0, "5550");
        // Boris has two numbers; the outgoing call logged to 5562 makes that his most called
        // number, which both the grid and the call intent use.
        contact("Boris", 0, 9, "5552", "5562");
        contact("Anna", 1, 0, "5551");
        Device.insert(app, "content://call_log/calls", "number", "5562", "type", 2, "date", 1000);
        // A 96x96 PNG in the app's files dir becomes Zoe's photo_uri, so her cell shows the photo
        // rather than her initial.
        File photo = new File(app.getFilesDir(), "zoe.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ContentValues withPhoto = new ContentValues();
        withPhoto.put("photo_uri", Uri.fromFile(photo).toString());
        app.getContentResolver().update(Uri.parse("content://com.android.contacts/contacts"), withPhoto, "_id = ?",
                new String[] {zoe});
        int id = Launcher.place(OfficeWidgetProvider.class, R.layout.loading_square);
        Launcher.tap(id, R.id.tab_for_button, 4);
        // starred first, then by times contacted, each with its most called number; a photo instead of the letter
        assertEquals(Arrays.asList("A Anna 5551", "B Boris 5562", "<contact_item_gradient> Zoe 5550"), Launcher.rows(id));

        // Position 1 is Boris: his phone area starts ACTION_CALL on his most called number and
        // closes the popup.
        Activity call = Robolectric.buildActivity(PopUpContactActivity.class, popUp(id, 1)).setup().get();
        call.findViewById(R.id.contactPhoneLayout).performClick();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, started.getAction());
        assertEquals("tel:5562", started.getDataString());
        assertTrue(call.isFinishing());

        // Position 2 is Zoe, whose SMS area targets her only number.
        Activity sms = Robolectric.buildActivity(PopUpContactActivity.class, popUp(id, 2)).setup().get();
        sms.findViewById(R.id.contactSmsLayout).performClick();
        assertEquals("sms:5550", shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void settingsDeleteReorderAndAddContactsAndTheGridFollows() throws Exception {
        String anna = contact("Anna", 1, 0, "5551");
        contact("Boris", 0, 9, "5552");
        contact("Zoe", 0, 0, "5550");
        int id = Launcher.place(OfficeWidgetProvider.class, R.layout.loading_square);
        Launcher.tap(id, R.id.tab_for_button, 4);
        ActivityController<ConfigActivityContacts> controller = Robolectric.buildActivity(ConfigActivityContacts.class,
                SOWContactsPlugin.getInstance().getConfigActivity(app, id, 0)).setup();
        ConfigActivityContacts config = controller.get();
        ListView list = (ListView) config.findViewById(R.id.selectedContacts);
        // A new widget starts with all three contacts selected, in the grid order Anna, Boris,
        // Zoe.
        assertEquals(3, list.getCount());

        Launcher.find(list.getChildAt(0), R.id.deleteContact).get(0).performClick(); // Anna
        Launcher.idle();
        // After Anna's deletion the list holds Boris at 0 and Zoe at 1. Moving and releasing one
        // pixel below Boris's top drops Zoe above him.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 1, 1); // pick Zoe up
        View boris = list.getChildAt(0);
        list.onTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, 5,
                boris.getTop() + 1, 0));
        list.onTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5,
                boris.getTop() + 1, 0));

        // The add control starts the contacts book for a result; the same request intent is used
        // to build the book and to deliver its answer back.
        config.findViewById(R.id.tab_add_spinner).performClick();
        Intent book = shadowOf(config).getNextStartedActivityForResult().intent;
        controller.pause(); // the book covers the settings
        ActivityController<ContactsBook> bookController = Robolectric.buildActivity(ContactsBook.class, book).setup();
        ListView all = (ListView) bookController.get().findViewById(R.id.all_contacts_list_view);
        all.performItemClick(all.getAdapter().getView(0, null, all), 0, 0); // tick Anna
        // Pressing back is how the book returns; its result intent carries the ticked contacts.
        bookController.get().onBackPressed();
        shadowOf(config).receiveResult(book, Activity.RESULT_OK, shadowOf(bookController.get()).getResultIntent());
        // Resuming hands the result to the settings, and the pause ends that visit before the
        // preference and grid checks.
        controller.resume().pause();

        // Ids are stored in display order, each followed by a comma. Anna's re-added id is mapped
        // to 1, so the expected string reads Zoe (3), Boris (2), Anna.
        assertEquals("3,2,1,", app.getSharedPreferences("ContactsPlugin", 0).getString("selected-id-" + id, null)
                .replace(anna, "1"));
        assertEquals(Arrays.asList("Z Zoe 5550", "B Boris 5552", "A Anna 5551"), Launcher.rows(id));
    }

    @Test
    public void theContactsBookIndexesByLetterAndKeepsTheTrialLimitOf15() throws Exception {
        // Sixteen contacts, Aname to Pname, one more than the trial limit.
        for (int i = 0; i < 16; i++) {
            contact((char) ('A' + i) + "name", 0, 0, "55" + i);
        }
        int id = Launcher.place(OfficeWidgetProvider.class, R.layout.loading_square);
        // The book is opened directly, needing only the widget id extra.
        Intent intent = new Intent(app, ContactsBook.class).putExtra("appWidgetId", id);
        ContactsBook book = Robolectric.buildActivity(ContactsBook.class, intent).setup().get();
        // The max-count notice is shown for the trial limit.
        assertEquals(View.VISIBLE, book.findViewById(R.id.maxCountRestriction).getVisibility());
        ListView all = (ListView) book.findViewById(R.id.all_contacts_list_view);

        // a touch at the foot of the index bar jumps to the last letter
        all.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, all.getWidth() - 2, all.getHeight() - 2, 0));
        all.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, all.getWidth() - 2, all.getHeight() - 2, 0));
        // Lets the jump triggered by the index bar settle before the last visible row is read.
        Launcher.idle();
        assertEquals("P", ((TextView) Launcher.find(all.getChildAt(all.getChildCount() - 1),
                R.id.separatorForContacts).get(0)).getText());

        // Inflated once and reused for every click, so its checkbox state can be read after each
        // one.
        View sixteenth = all.getAdapter().getView(15, null, all);
        // The click is refused: the box stays clear and a toast names the limit. The untick of row
        // 0 below shows that the book opens with 15 already ticked.
        all.performItemClick(sixteenth, 15, 15);
        assertFalse(((CheckBox) sixteenth.findViewById(R.id.isSelected)).isChecked());
        assertEquals(app.getString(R.string.max_contacts_count_reached), ShadowToast.getTextOfLatestToast());
        all.performItemClick(all.getAdapter().getView(0, null, all), 0, 0); // untick one, then the 16th fits
        all.performItemClick(sixteenth, 15, 15);
        assertTrue(((CheckBox) sixteenth.findViewById(R.id.isSelected)).isChecked());
    }
}
