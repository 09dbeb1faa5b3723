// Stand-in for the action of a linkedin-j UpdateAction (its code, e.g. "LIKE").
package com.google.code.linkedinapi.schema;

public class Action {
	private final String code;

	public Action(String code) { this.code = code; }

	public String getCode() { return code; }
}
