// Stand-in for the EWS Java API's Item: one item of a mailbox folder.
package microsoft.exchange.webservices.data;

/**
 * This is empty, unlike the library's Item, which carries subject, dates and load methods.
 */
public class Item {
}
