// Stand-in for the EWS Java API's WellKnownFolderName: the folders the app reads.
package microsoft.exchange.webservices.data;

public enum WellKnownFolderName {
	/**
	 * This is the only folder here; the library also names Drafts, SentItems and others.
	 */
	Inbox
}
