// Stand-in for the EWS Java API's BasePropertySet.
package microsoft.exchange.webservices.data;

/**
 * Only FirstClassProperties here; the EWS enum also has IdOnly.
 */
public enum BasePropertySet {
	FirstClassProperties
}
