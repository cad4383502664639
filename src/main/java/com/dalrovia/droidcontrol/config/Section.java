/*
 * A named group of rooms owned by one profile. The room list hooks link each room back and call
 * notifyProfile, which is also where notices from rooms and layouts end, invalidating the
 * profile's binding cache.
 */
package com.dalrovia.droidcontrol.config;

import java.util.ArrayList;

public class Section extends BaseConfig {
	
	private final String name;
	private final ArrayList<Room> rooms = new ObservableList<Room>() {
		
		@Override
		protected void onAdded(Room item) {
			item.setSection(Section.this);
			notifyProfile();
		}
		
		@Override
		protected void onRemoved(Object obj) {
			((Room) obj).setSection(null);
			notifyProfile();
		}
	};
	private LocalizedString label;
	
	private Profile profile;
	
	public Section(String name, LocalizedString label) {
		super();
		
		this.name = name;
		this.label = label;
	}
	
	/**
	 * Null always unlinks; linking while already linked to a profile throws IllegalStateException.
	 */
	void setProfile(Profile profile) {
		
		if (profile != null && this.profile != null)
			throw new IllegalStateException("section already linked to a profile");
		
		this.profile = profile;
	}
	
	/**
	 * Throws NullPointerException when the section belongs to no profile.
	 */
	public int getIndex() {
		return profile.getSections().indexOf(this);
	}

	public String getName() {
		return name;
	}

	public LocalizedString getLabel() {
		return label;
	}

	/**
	 * A no-op while unlinked, so edits to a detached section touch no cache.
	 */
	void notifyProfile() {
		if (profile != null)
			profile.invalidateCache();
	}
	
	public int getRoomCount() {
		return rooms.size();
	}
	
	public ArrayList<Room> getRoomList() {
		return rooms;
	}
	
	/**
	 * Out-of-range indexes give null: with three rooms, index 3 gives null.
	 */
	public Room getRoom(int index) {
		if (index < 0 || index >= rooms.size())
			return null;
		return rooms.get(index);
	}
	
	@Override
	public String toString() {
	    return "Section ("+label+")";
	}
}
