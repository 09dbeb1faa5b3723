// Stand-in for linkedin-j's CompanyStatusUpdate (share posted by a company); absent from the
// served linkedin-j build, present here because the app calls it.
package com.google.code.linkedinapi.schema;

public class CompanyStatusUpdate {
	private final Share share;

	public CompanyStatusUpdate(Share share) { this.share = share; }

	public Share getShare() { return share; }
}
