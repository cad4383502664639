/*
 * Immutable key of profile ID, room ID and page index. It can be built from the three values
 * directly, or read from an org.b.d under the keys "profileID", "roomID" and "pageIndex". toJson
 * writes those same three keys. pageIndex has no getter and is read only by toJson.
 */
package com.dalrovia.droidcontrol.schedule;

/**
 * Profile identifier, page index and room identifier that together specify a room/page.
 */
public class ProfilePageKey {
	private final String profileId;
	private final String roomId;
	private final int pageIndex;
	
	public ProfilePageKey(String profileId, String roomId, int pageIndex2) {
		this.profileId = profileId;
		this.roomId = roomId;
		this.pageIndex = pageIndex2;
	}

	public ProfilePageKey(org.b.d ids) {
		this.profileId = ids.k("profileID");
		this.roomId = ids.k("roomID");
		this.pageIndex = ids.h("pageIndex");
	}

	public String getProfileId() {
		return profileId;
	}
	
	public String getRoomId() {
		return roomId;
	}
	
	public org.b.d toJson() {
		org.b.d json = new org.b.d();
		json.a("profileID", (Object) profileId);
		json.a("roomID", (Object) roomId);
		json.a("pageIndex", pageIndex);
		return json;
	}
}
