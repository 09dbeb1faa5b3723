// Stand-in for linkedin-j's Company bean: name and optional status.
package com.google.code.linkedinapi.schema;

public class Company {
	private final String name;
	private CompanyStatus status;

	public Company(String name) { this.name = name; }

	public String getName() { return name; }
	public CompanyStatus getStatus() { return status; }
	public Company setStatus(CompanyStatus v) { status = v; return this; }
}
