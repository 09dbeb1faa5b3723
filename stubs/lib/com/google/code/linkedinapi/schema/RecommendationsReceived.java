// Stand-in for linkedin-j's RecommendationsReceived bean.
package com.google.code.linkedinapi.schema;

import java.util.Arrays;
import java.util.List;

public class RecommendationsReceived {
	private final List<Recommendation> recommendationList;

	/**
	 * Arrays.asList gives a fixed-size list, unlike linkedin-j's modifiable list.
	 */
	public RecommendationsReceived(Recommendation... list) { recommendationList = Arrays.asList(list); }

	public List<Recommendation> getRecommendationList() { return recommendationList; }
}
