// Stand-in for linkedin-j's Person bean: name plus the parts updates refer to (setters chain).
package com.google.code.linkedinapi.schema;

public class Person {
	private final String firstName;
	private final String lastName;
	/**
	 * Starts as an empty Connections, so it is not null until set otherwise, unlike linkedin-j,
	 * where an unrequested field reads as null.
	 */
	private Connections connections = new Connections();
	private RecommendationsGiven recommendationsGiven;
	private RecommendationsReceived recommendationsReceived;
	private CurrentShare currentShare;

	public Person(String firstName, String lastName) {
		this.firstName = firstName;
		this.lastName = lastName;
	}

	public String getFirstName() { return firstName; }
	public String getLastName() { return lastName; }
	public Connections getConnections() { return connections; }
	public RecommendationsGiven getRecommendationsGiven() { return recommendationsGiven; }
	public RecommendationsReceived getRecommendationsReceived() { return recommendationsReceived; }
	public CurrentShare getCurrentShare() { return currentShare; }

	public Person setConnections(Connections v) { connections = v; return this; }
	public Person setRecommendationsGiven(RecommendationsGiven v) { recommendationsGiven = v; return this; }
	public Person setRecommendationsReceived(RecommendationsReceived v) { recommendationsReceived = v; return this; }
	public Person setCurrentShare(CurrentShare v) { currentShare = v; return this; }
}
