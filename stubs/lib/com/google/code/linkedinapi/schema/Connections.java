// Stand-in for linkedin-j's Connections bean: a list of people.
package com.google.code.linkedinapi.schema;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Connections {
	private final List<Person> personList;

	public Connections(Person... people) { personList = new ArrayList<Person>(Arrays.asList(people)); }

	public List<Person> getPersonList() { return personList; }
}
