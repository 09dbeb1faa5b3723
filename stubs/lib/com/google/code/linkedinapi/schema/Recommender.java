// Stand-in for linkedin-j's Recommender bean (a named person).
package com.google.code.linkedinapi.schema;

public class Recommender extends Person {
	public Recommender(String firstName, String lastName) { super(firstName, lastName); }
}
