// Stand-in for the EWS Java API's EWSHttpException: an HTTP error answer of the server.
package microsoft.exchange.webservices.data;

public class EWSHttpException extends Exception {
	public EWSHttpException(String message) {
		super(message);
	}
}
