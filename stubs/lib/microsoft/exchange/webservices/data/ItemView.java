// Stand-in for the EWS Java API's ItemView: how many items one FindItems call returns.
package microsoft.exchange.webservices.data;

public class ItemView {
	/**
	 * There is no offset here, unlike the library's ItemView.
	 */
	final int pageSize;

	public ItemView(int pageSize) {
		this.pageSize = pageSize;
	}
}
