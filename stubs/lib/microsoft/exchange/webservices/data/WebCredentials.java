// Stand-in for the EWS Java API's WebCredentials: user name and password.
package microsoft.exchange.webservices.data;

public class WebCredentials extends ExchangeCredentials {
	final String user;
	final String password;

	/**
	 * The library also offers a constructor that takes a domain.
	 */
	public WebCredentials(String user, String password) {
		this.user = user;
		this.password = password;
	}
}
