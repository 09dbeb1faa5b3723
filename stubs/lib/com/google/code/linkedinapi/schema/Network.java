// Stand-in for linkedin-j's Network bean: the answer to an updates request.
package com.google.code.linkedinapi.schema;

public class Network {
	private final Updates updates;

	public Network(Updates updates) { this.updates = updates; }

	public Updates getUpdates() { return updates; }
}
