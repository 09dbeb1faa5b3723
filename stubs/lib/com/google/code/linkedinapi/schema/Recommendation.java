// Stand-in for linkedin-j's Recommendation bean: who recommended whom.
package com.google.code.linkedinapi.schema;

public class Recommendation {
	private final Recommender recommender;
	private final Recommendee recommendee;

	public Recommendation(Recommender recommender, Recommendee recommendee) {
		this.recommender = recommender;
		this.recommendee = recommendee;
	}

	public Recommender getRecommender() { return recommender; }
	public Recommendee getRecommendee() { return recommendee; }
}
