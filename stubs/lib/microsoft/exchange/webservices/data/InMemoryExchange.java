// Part of the stand-in for the EWS Java API: the in-memory Exchange servers ExchangeService talks
// to. A try or a test adds mailboxes under the service URL the app builds
// ("http(s)://<host>/EWS/Exchange.asmx") and fills their inboxes.
package microsoft.exchange.webservices.data;

import java.net.ConnectException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class InMemoryExchange {
	/** Service URL -> user -> mailbox. */
	private static final Map<String, Map<String, Mailbox>> servers = new HashMap<String, Map<String, Mailbox>>();

	private InMemoryExchange() {
	}

	public static synchronized Mailbox addMailbox(String url, String user, String password) {
		Map<String, Mailbox> users = servers.get(url);
		if (users == null) {
			users = new HashMap<String, Mailbox>();
			servers.put(url, users);
		}
		Mailbox mailbox = new Mailbox(password);
		users.put(user, mailbox);
		return mailbox;
	}

	public static synchronized void clear() {
		servers.clear();
	}

	/** The user's mailbox, null for an unknown user; no server at the URL fails like a refused connection. */
	static synchronized Mailbox getMailbox(URI url, String user) throws ConnectException {
		Map<String, Mailbox> users = url == null ? null : servers.get(url.toString());
		if (users == null)
			throw new ConnectException("No Exchange server at " + url);
		return users.get(user);
	}

	public static class Mailbox {
		final String password;
		private final List<EmailMessage> inbox = new ArrayList<EmailMessage>();
		int httpStatus = 200;

		Mailbox(String password) {
			this.password = password;
		}

		public synchronized EmailMessage addMessage(String senderName, String senderAddress, String subject, Date received, boolean isRead) {
			EmailMessage message = new EmailMessage(new EmailAddress(senderName, senderAddress), subject, received, isRead);
			inbox.add(message);
			return message;
		}

		/** Makes the server answer this mailbox's requests with an HTTP error, e.g. 403 or 500; 200 serves the inbox again. */
		public synchronized void setHttpStatus(int httpStatus) {
			this.httpStatus = httpStatus;
		}

		synchronized List<EmailMessage> getInbox() {
			return new ArrayList<EmailMessage>(inbox);
		}
	}
}
