// Stand-in for the EWS Java API's EmailMessage: a mail item as kept by InMemoryExchange.
package microsoft.exchange.webservices.data;

import java.util.Date;

public class EmailMessage extends Item {
	private final EmailAddress sender;
	private final String subject;
	private final Date dateTimeReceived;
	private final boolean isRead;

	EmailMessage(EmailAddress sender, String subject, Date dateTimeReceived, boolean isRead) {
		this.sender = sender;
		this.subject = subject;
		this.dateTimeReceived = dateTimeReceived;
		this.isRead = isRead;
	}

	/**
	 * These getters never throw here, unlike EWS, whose getters throw ServiceLocalException for a
	 * property that was not loaded.
	 */
	public EmailAddress getSender() { return sender; }

	public String getSubject() { return subject; }

	public Date getDateTimeReceived() { return dateTimeReceived; }

	public Boolean getIsRead() { return isRead; }
}
