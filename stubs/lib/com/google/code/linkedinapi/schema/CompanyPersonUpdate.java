// Stand-in for linkedin-j's CompanyPersonUpdate bean: a person joined/left/... a company.
package com.google.code.linkedinapi.schema;

public class CompanyPersonUpdate {
	private final Person person;
	private final String action;

	public CompanyPersonUpdate(Person person, String action) {
		this.person = person;
		this.action = action;
	}

	public Person getPerson() { return person; }
	public String getAction() { return action; }
}
