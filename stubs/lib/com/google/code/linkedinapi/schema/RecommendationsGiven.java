// Stand-in for linkedin-j's RecommendationsGiven bean.
package com.google.code.linkedinapi.schema;

import java.util.Arrays;
import java.util.List;

public class RecommendationsGiven {
	private final List<Recommendation> recommendationList;

	/**
	 * Arrays.asList gives a fixed-size list, unlike linkedin-j's modifiable list.
	 */
	public RecommendationsGiven(Recommendation... list) { recommendationList = Arrays.asList(list); }

	public List<Recommendation> getRecommendationList() { return recommendationList; }
}
