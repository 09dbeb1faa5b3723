// Stand-in for linkedin-j's UpdateAction bean: an action (e.g. LIKE, COMMENT) on an earlier update.
package com.google.code.linkedinapi.schema;

public class UpdateAction {
	private final Action action;
	private final Update originalUpdate;

	public UpdateAction(String code, Update originalUpdate) {
		this.action = new Action(code);
		this.originalUpdate = originalUpdate;
	}

	public Action getAction() { return action; }
	public Update getOriginalUpdate() { return originalUpdate; }
}
