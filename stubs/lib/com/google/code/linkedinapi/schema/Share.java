// Stand-in for linkedin-j's Share bean: optional titled content plus a comment.
package com.google.code.linkedinapi.schema;

public class Share {
	private final Content content;
	private final String comment;

	public Share(Content content, String comment) {
		this.content = content;
		this.comment = comment;
	}

	public Content getContent() { return content; }
	public String getComment() { return comment; }
}
