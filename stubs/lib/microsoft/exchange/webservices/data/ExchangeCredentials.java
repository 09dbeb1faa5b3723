// Stand-in for the EWS Java API's ExchangeCredentials: base of the credentials a service sends.
package microsoft.exchange.webservices.data;

public abstract class ExchangeCredentials {
}
