// Stand-in for linkedin-j's Recommendee bean (a named person).
package com.google.code.linkedinapi.schema;

public class Recommendee extends Person {
	public Recommendee(String firstName, String lastName) { super(firstName, lastName); }
}
