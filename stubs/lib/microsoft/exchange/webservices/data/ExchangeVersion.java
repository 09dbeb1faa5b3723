// Stand-in for the EWS Java API's ExchangeVersion: the server version a service speaks.
package microsoft.exchange.webservices.data;

public enum ExchangeVersion {
	/**
	 * This is the only constant here; the library also lists later Exchange versions.
	 */
	Exchange2007_SP1
}
