/*
 * Loads the signed-in user's recently updated Evernote notes and saves them as widget rows in the
 * evernote0 cache slot. sendRequests first checks the session and writes a session-expired row
 * when logged out. Otherwise it lists the notebooks, and only that callback requests the note
 * metadata, so the two calls always run in that order. Each note becomes one row with its title,
 * an optional notebook name, its update time, a reminder icon and an intent that opens it. The
 * count of rows marked active is saved alongside the rows.
 */
package com.selvitix.organizer.plugins.evernote;

import android.content.Context;
import android.content.SharedPreferences;

import com.selvitix.organizer.R;
import com.selvitix.organizer.local.utils.CachedDataMulti;
import com.selvitix.organizer.local.utils.Constants;
import com.selvitix.organizer.local.utils.SerializableIntent;
import com.selvitix.organizer.local.utils.WidgetDataMulti;
import com.evernote.client.android.EvernoteSession;
import com.evernote.client.android.OnClientCallback;
import com.evernote.edam.notestore.NoteFilter;
import com.evernote.edam.notestore.NoteMetadata;
import com.evernote.edam.notestore.NotesMetadataList;
import com.evernote.edam.notestore.NotesMetadataResultSpec;
import com.evernote.edam.type.NoteSortOrder;
import com.evernote.edam.type.Notebook;
import com.evernote.thrift.transport.TTransportException;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

public class EvernoteRequestHelper {

	/**
	 * Number of cache slots this helper writes, each named evernote plus its index.
	 */
	public final static int REQUEST_TOTAL = 1;

    Context mContext;
    SharedPreferences config;
    private EvernoteSession mEvernoteSession;
    /**
     * Maps each notebook guid to its name; it is refilled on each successful notebook listing and
     * read while note rows are built.
     */
    private HashMap<String, String> mNoteBooksMap = new HashMap<String, String>();

    int appWidgetId;
	public EvernoteRequestHelper(Context context, int appWidgetId) {
		this.appWidgetId = appWidgetId;
        mContext = context;
        config = context.getSharedPreferences(ConfigActivityEvernote.PREFS_NAME, Context.MODE_PRIVATE);

        mEvernoteSession = EvernoteSession.getInstance(mContext, ConfigActivityEvernote.CONSUMER_KEY,
                ConfigActivityEvernote.CONSUMER_SECRET,
                ConfigActivityEvernote.EVERNOTE_SERVICE);
	}

	public void sendRequests() {

        // Re-reads the preferences on each run.
        config = mContext.getSharedPreferences(ConfigActivityEvernote.PREFS_NAME, Context.MODE_PRIVATE);

        if (! checkSession()) {
            return;
        }

        try {
            // Only starting the request can throw here; results and errors arrive later in the
            // callbacks.
            readNoteBooks();
        } catch (TTransportException e) {
            e.printStackTrace();
        }
	}

    private void readNoteBooks() throws TTransportException {

        mEvernoteSession.getClientFactory().createNoteStoreClient().listNotebooks(new OnClientCallback<List<Notebook>>() {
            @Override
            public void onSuccess(List<Notebook> data) {
                // Clearing first drops notebooks that are no longer listed. Notebook names are
                // appended to note titles only when more than one notebook exists, because with a
                // single notebook every row would get the same suffix.
                mNoteBooksMap.clear();
                for (Notebook notebook : data) {
                    mNoteBooksMap.put(notebook.getGuid(), notebook.getName());
                }

                try {
                    readAllNotes(mNoteBooksMap.size() > 1);
                } catch (TTransportException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onException(Exception exception) {
                exception.printStackTrace();
            }
        });
    }

    private void readAllNotes(final boolean addNoteBook) throws TTransportException {
        // Fetches only the first page, up to Constants.MAX_ROWS notes, most recently updated
        // first. The spec requests exactly the fields that onSuccess reads.
        int offset = 0;
        int pageSize = Constants.MAX_ROWS;
        NoteFilter filter = new NoteFilter();
        filter.setOrder(NoteSortOrder.UPDATED.getValue());
        NotesMetadataResultSpec spec = new NotesMetadataResultSpec();
        spec.setIncludeTitle(true);
        spec.setIncludeUpdated(true);
        spec.setIncludeAttributes(true);
        spec.setIncludeNotebookGuid(true);
        mEvernoteSession.getClientFactory().createNoteStoreClient().findNotesMetadata(filter, offset, pageSize, spec,
                new OnClientCallback<NotesMetadataList>() {
                    // Count of notes marked active, raised by getNoteIcon while rows are built.
                    // Each readAllNotes call creates a new callback, so the count starts at 0 for
                    // every request.
                    private int mNumberNotify = 0;

                    @Override
                    public void onSuccess(NotesMetadataList data) {
                        ArrayList<WidgetDataMulti> dataList = new ArrayList<WidgetDataMulti>();

                        for (NoteMetadata note : data.getNotes()) {
                            WidgetDataMulti widgetData = new WidgetDataMulti();
                            widgetData.res_str = note.getTitle();
                            if (addNoteBook) {
                                // For example, a note titled Groceries in the notebook Personal
                                // becomes Groceries - Personal.
                                widgetData.res_str += " - " + mNoteBooksMap.get(note.getNotebookGuid());
                            }
                            widgetData.data = note.getUpdated();
                            widgetData.iconResourceName = getNoteIcon(note);
                            widgetData.onClickIntent = addIntent(note);
                            dataList.add(widgetData);
                        }

                        // All rows and the active count go into slot 0.
                        saveTmpResult(0, dataList, mNumberNotify);
                    }

                    private SerializableIntent addIntent(NoteMetadata note) {
                        // Opens the note in the Evernote app by its guid.
                        SerializableIntent intent = new SerializableIntent("com.evernote.action.VIEW_NOTE");
                        intent.putExtra("NOTE_GUID", note.getGuid());
                        return intent;
                    }

                    // Marks a note active only when its reminder is set, not yet done, falls on
                    // today's calendar day and year, and is still ahead. If it is now 15:00, a
                    // reminder at 18:00 today is marked and counted, while one at 10:00 today or
                    // at any time tomorrow is not. Returns null for notes that are not marked.
                    private String getNoteIcon(NoteMetadata note) {
                        String ret = null;
                        final long reminderTime = note.getAttributes().getReminderTime();
                        final long reminderDoneTime = note.getAttributes().getReminderDoneTime();
                        if (reminderTime > 0 && reminderDoneTime <= 0) {
                            Calendar timeNow = Calendar.getInstance();
                            Calendar timeReminder = Calendar.getInstance();
                            timeReminder.setTimeInMillis(reminderTime);
                            if ((timeNow.get(Calendar.DAY_OF_YEAR) ==  timeReminder.get(Calendar.DAY_OF_YEAR)) && timeNow.get(Calendar.YEAR) == timeReminder.get(Calendar.YEAR)) {
                                if (reminderTime > System.currentTimeMillis()) {
                                    mNumberNotify += 1;
                                    ret = "mark_listdata_active";
                                }
                            }
                        }
                        return ret;
                    }

                    @Override
                    public void onException(Exception exception) {
                        exception.printStackTrace();
                    }
                });
    }

    private boolean checkSession() {
        // When logged out, every slot gets the session-expired row and no request is sent.
        boolean ret = mEvernoteSession.isLoggedIn();
        if (! ret) {
            returnGlobalError(mContext.getString(R.string.error_session_expired));
        }

        return ret;
    }

    /**
     * Writes the same single error row, with error code 1, into each of the REQUEST_TOTAL slots.
     */
    private void returnGlobalError(String error) {
        ArrayList<WidgetDataMulti> result = new ArrayList<WidgetDataMulti>();

        WidgetDataMulti tmpWidgetData = new WidgetDataMulti();

        tmpWidgetData.res_str = error;
        tmpWidgetData.error_code = 1;
        result.add(tmpWidgetData);

        for (int i = 0; i < REQUEST_TOTAL; i++) {
            CachedDataMulti cachedData = new CachedDataMulti(result, 0, "evernote" + i, 1);
            CachedDataMulti.saveData(cachedData, mContext, 0);
        }
    }

	/**
	 * Saves one request's rows and its active-reminder count under the slot evernote plus
	 * request_number.
	 */
	private void saveTmpResult(int request_number,
			ArrayList<WidgetDataMulti> data, int numberOfNotify) {
		CachedDataMulti cachedData = new CachedDataMulti(data, numberOfNotify, "evernote" + request_number, 1);
		CachedDataMulti.saveData(cachedData, mContext, 0);
	}

}
