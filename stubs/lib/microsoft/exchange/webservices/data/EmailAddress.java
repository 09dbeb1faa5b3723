// Stand-in for the EWS Java API's EmailAddress: display name and SMTP address.
package microsoft.exchange.webservices.data;

public class EmailAddress {
	private final String name;
	private final String address;

	/**
	 * Package-private here; the EWS class's constructors are public.
	 */
	EmailAddress(String name, String address) {
		this.name = name;
		this.address = address;
	}

	public String getName() { return name; }

	public String getAddress() { return address; }
}
