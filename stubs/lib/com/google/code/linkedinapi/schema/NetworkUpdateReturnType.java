// Stand-in for linkedin-j's NetworkUpdateReturnType: the kind of a returned update, with the
// NetworkUpdateType a request must name to receive it.
package com.google.code.linkedinapi.schema;

import com.google.code.linkedinapi.client.enumeration.NetworkUpdateType;

public enum NetworkUpdateReturnType {
	COMPANY_UPDATED(NetworkUpdateType.COMPANY_FOLLOW_UPDATE),
	CONNECTION_RECOMMENDED(NetworkUpdateType.RECOMMENDATION_UPDATE),
	SHARED_ITEM(NetworkUpdateType.SHARED_ITEM),
	VIRAL_UPDATE(NetworkUpdateType.VIRAL_UPDATE),
	CONNECTION_ADDED_CONNECTIONS(NetworkUpdateType.CONNECTION_UPDATE),
	NEW_CONNECTIONS(NetworkUpdateType.CONNECTION_UPDATE),
	CONNECTION_UPDATED_PROFILE(NetworkUpdateType.PROFILE_UPDATE);

	private final NetworkUpdateType requestType;

	NetworkUpdateReturnType(NetworkUpdateType requestType) { this.requestType = requestType; }

	public NetworkUpdateType getRequestType() { return requestType; }
}
