// Stand-in for the Evernote Android SDK's AsyncNoteStoreClient: reads notebooks and notes from InMemoryEvernote.
package com.evernote.client.android;

import com.evernote.edam.notestore.NoteFilter;
import com.evernote.edam.notestore.NotesMetadataList;
import com.evernote.edam.notestore.NotesMetadataResultSpec;
import com.evernote.edam.type.Notebook;

import java.util.List;

public class AsyncNoteStoreClient {
	AsyncNoteStoreClient() {
	}

	public void listNotebooks(OnClientCallback<List<Notebook>> callback) {
		InMemoryEvernote.deliver(callback, InMemoryEvernote.getNotebooks());
	}

	public void findNotesMetadata(NoteFilter filter, int offset, int maxNotes, NotesMetadataResultSpec resultSpec,
			OnClientCallback<NotesMetadataList> callback) {
		InMemoryEvernote.deliver(callback, InMemoryEvernote.findNotesMetadata(filter, offset, maxNotes, resultSpec));
	}
}
