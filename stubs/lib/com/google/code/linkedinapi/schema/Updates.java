// Stand-in for linkedin-j's Updates bean: a page of updates.
package com.google.code.linkedinapi.schema;

import java.util.List;

public class Updates {
	private final List<Update> updateList;

	public Updates(List<Update> updateList) { this.updateList = updateList; }

	public List<Update> getUpdateList() { return updateList; }
}
