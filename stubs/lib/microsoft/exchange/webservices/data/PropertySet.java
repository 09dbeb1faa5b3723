// Stand-in for the EWS Java API's PropertySet: the properties to load for items.
package microsoft.exchange.webservices.data;

public class PropertySet {
	final BasePropertySet basePropertySet;

	/**
	 * The library also accepts extra properties to load.
	 */
	public PropertySet(BasePropertySet basePropertySet) {
		this.basePropertySet = basePropertySet;
	}
}
