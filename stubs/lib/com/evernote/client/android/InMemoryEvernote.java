// Part of the stand-in for the Evernote Android SDK: the in-memory Evernote account the stand-in session
// logs in to. A try or a test registers the user and adds notebooks and notes (real EDAM types).
package com.evernote.client.android;

import android.os.Handler;
import android.os.Looper;

import com.evernote.edam.notestore.NoteFilter;
import com.evernote.edam.notestore.NoteMetadata;
import com.evernote.edam.notestore.NotesMetadataList;
import com.evernote.edam.notestore.NotesMetadataResultSpec;
import com.evernote.edam.type.Note;
import com.evernote.edam.type.NoteAttributes;
import com.evernote.edam.type.NoteSortOrder;
import com.evernote.edam.type.Notebook;
import com.evernote.edam.type.User;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public final class InMemoryEvernote {
	private static User user;
	private static final List<Notebook> notebooks = new ArrayList<Notebook>();
	private static final List<Note> notes = new ArrayList<Note>();

	private InMemoryEvernote() {
	}

	/** The user EvernoteSession.authenticate logs in. */
	public static synchronized void registerUser(User registered) {
		user = registered;
	}

	public static synchronized void addNotebook(Notebook notebook) {
		notebooks.add(notebook);
	}

	public static synchronized void addNote(Note note) {
		notes.add(note);
	}

	/** Forgets the account and logs out. */
	public static synchronized void clear() {
		user = null;
		notebooks.clear();
		notes.clear();
		EvernoteSession.reset();
	}

	static synchronized User getUser() {
		return user;
	}

	static synchronized List<Notebook> getNotebooks() {
		return new ArrayList<Notebook>(notebooks);
	}

	/** Notes of the filter's notebook (all when none), sorted by update time when asked, one page of metadata. */
	static synchronized NotesMetadataList findNotesMetadata(NoteFilter filter, int offset, int maxNotes,
			NotesMetadataResultSpec spec) {
		List<Note> found = new ArrayList<Note>();
		for (Note note : notes) {
			if (!filter.isSetNotebookGuid() || filter.getNotebookGuid().equals(note.getNotebookGuid())) {
				found.add(note);
			}
		}
		if (filter.getOrder() == NoteSortOrder.UPDATED.getValue()) {
			final int sign = filter.isAscending() ? 1 : -1;
			Collections.sort(found, new Comparator<Note>() {
				@Override
				public int compare(Note a, Note b) {
					return sign * Long.valueOf(a.getUpdated()).compareTo(b.getUpdated());
				}
			});
		}
		List<NoteMetadata> page = new ArrayList<NoteMetadata>();
		for (int i = offset; i < found.size() && page.size() < maxNotes; i++) {
			Note note = found.get(i);
			NoteMetadata metadata = new NoteMetadata(note.getGuid());
			if (spec.isIncludeTitle()) {
				metadata.setTitle(note.getTitle());
			}
			if (spec.isIncludeUpdated()) {
				metadata.setUpdated(note.getUpdated());
			}
			if (spec.isIncludeAttributes()) {
				metadata.setAttributes(note.getAttributes() != null ? note.getAttributes() : new NoteAttributes());
			}
			if (spec.isIncludeNotebookGuid()) {
				metadata.setNotebookGuid(note.getNotebookGuid());
			}
			page.add(metadata);
		}
		return new NotesMetadataList(offset, found.size(), page);
	}

	/** Hands the result to the callback on the main thread, as the SDK does. */
	static <T> void deliver(final OnClientCallback<T> callback, final T result) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.onSuccess(result);
			}
		});
	}
}
