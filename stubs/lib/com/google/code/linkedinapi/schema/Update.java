// Stand-in for linkedin-j's Update bean: one network update (type, time in ms, content).
package com.google.code.linkedinapi.schema;

public class Update {
	private final NetworkUpdateReturnType updateType;
	private final Long timestamp;
	private final UpdateContent updateContent;

	public Update(NetworkUpdateReturnType updateType, long timestamp, UpdateContent updateContent) {
		this.updateType = updateType;
		this.timestamp = timestamp;
		this.updateContent = updateContent;
	}

	public NetworkUpdateReturnType getUpdateType() { return updateType; }
	public Long getTimestamp() { return timestamp; }
	public UpdateContent getUpdateContent() { return updateContent; }
}
