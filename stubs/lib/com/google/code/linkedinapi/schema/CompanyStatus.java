// Stand-in for the status of a linkedin-j Company (its name is shown).
package com.google.code.linkedinapi.schema;

public class CompanyStatus {
	private final String name;

	public CompanyStatus(String name) { this.name = name; }

	public String getName() { return name; }
}
