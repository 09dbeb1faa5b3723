// Stand-in for linkedin-j's CompanyProfileUpdate bean: what changed in a company profile.
package com.google.code.linkedinapi.schema;

public class CompanyProfileUpdate {
	private final String action;

	public CompanyProfileUpdate(String action) { this.action = action; }

	public String getAction() { return action; }
}
