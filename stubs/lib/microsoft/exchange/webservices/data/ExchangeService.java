// Stand-in for the EWS Java API's ExchangeService: answers from the mailboxes in InMemoryExchange
// for the URL and credentials set, and keeps the HTTP status of the last call.
package microsoft.exchange.webservices.data;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ExchangeService {
	private ExchangeCredentials credentials;
	private URI url;
	private int httpResponseStatusCode;

	/**
	 * The requested version is ignored here, whereas the EWS Java API keeps it and sends it with
	 * every request.
	 */
	public ExchangeService(ExchangeVersion requestedServerVersion) {
	}

	public void setCredentials(ExchangeCredentials credentials) {
		this.credentials = credentials;
	}

	public void setUrl(URI url) {
		this.url = url;
	}

	/** HTTP status of the last call: 200, 401 for wrong credentials, or the error the mailbox is set to. */
	public int getHttpResponseStatusCode() {
		return httpResponseStatusCode;
	}

	/** The newest view-size messages, newest first, with the folder's total count. */
	public FindItemsResults<Item> findItems(WellKnownFolderName parentFolderName, ItemView view) throws Exception {
		// Only WebCredentials work here; other ExchangeCredentials fail this cast, which the
		// library does not require.
		WebCredentials webCredentials = (WebCredentials) credentials;
		InMemoryExchange.Mailbox mailbox = InMemoryExchange.getMailbox(url, webCredentials.user);
		if (mailbox == null || !mailbox.password.equals(webCredentials.password))
			httpResponseStatusCode = 401;
		else
			httpResponseStatusCode = mailbox.httpStatus;
		if (httpResponseStatusCode != 200)
			throw new EWSHttpException("HTTP status " + httpResponseStatusCode);

		List<EmailMessage> inbox = mailbox.getInbox();
		Collections.sort(inbox, new Comparator<EmailMessage>() {
			@Override
			public int compare(EmailMessage m1, EmailMessage m2) {
				return m2.getDateTimeReceived().compareTo(m1.getDateTimeReceived());
			}
		});
		List<Item> page = new ArrayList<Item>(inbox.subList(0, Math.min(view.pageSize, inbox.size())));
		return new FindItemsResults<Item>(inbox.size(), page);
	}

	/** The in-memory messages always carry all their properties, so nothing is left to load. */
	public void loadPropertiesForItems(Iterable<Item> items, PropertySet propertySet) throws Exception {
	}
}
