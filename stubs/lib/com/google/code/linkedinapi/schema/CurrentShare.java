// Stand-in for linkedin-j's CurrentShare bean: a person's latest share.
package com.google.code.linkedinapi.schema;

public class CurrentShare extends Share {
	public CurrentShare(Content content, String comment) { super(content, comment); }
}
