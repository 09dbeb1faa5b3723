// Stand-in for the EWS Java API's FindItemsResults: one page of items and the folder's total.
package microsoft.exchange.webservices.data;

import java.util.ArrayList;
import java.util.List;

/**
 * It lacks the library's isMoreAvailable and getNextPageOffset.
 */
public class FindItemsResults<T extends Item> {
	private final int totalCount;
	private final ArrayList<T> items;

	FindItemsResults(int totalCount, List<T> items) {
		this.totalCount = totalCount;
		this.items = new ArrayList<T>(items);
	}

	public int getTotalCount() { return totalCount; }

	public ArrayList<T> getItems() { return items; }
}
