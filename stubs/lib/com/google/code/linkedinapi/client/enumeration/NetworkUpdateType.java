// Stand-in for linkedin-j's NetworkUpdateType: the update kinds a client asks for.
package com.google.code.linkedinapi.client.enumeration;

public enum NetworkUpdateType {
	COMPANY_FOLLOW_UPDATE, CONNECTION_UPDATE, PROFILE_UPDATE, RECOMMENDATION_UPDATE, VIRAL_UPDATE, SHARED_ITEM
}
