/*
 * A named room within a section that owns an ordered list of layouts. The list hooks link each
 * layout back to this room and call notifySection, which forwards through the section to the
 * profile's cache invalidation. Equality and hash code depend on the name alone.
 */
package com.dalrovia.droidcontrol.config;

import java.util.ArrayList;

public class Room extends BaseConfig {
	
	private final String name;

	private LocalizedString label;
	private RoomIcon roomIcon;
	private String subtitle;
	
	/**
	 * Set only through setSection, which Section's room list hooks call.
	 */
	private Section section;
	
	private final ArrayList<RoomLayout> layouts = new ObservableList<RoomLayout>() {
		
		@Override
		protected void onAdded(RoomLayout item) {
			item.setRoom(Room.this);
			notifySection();
		}
		
		@Override
		protected void onRemoved(Object obj) {
			((RoomLayout) obj).setRoom(null);
			notifySection();
		}
	};
	
	public Room(String name, LocalizedString label, RoomIcon icon, String subtitle) {
		super();
		
		this.name = name;
		this.label = label;
		this.roomIcon = icon;
		this.subtitle = subtitle;
	}

	/**
	 * Null always unlinks; linking while already linked throws, so a room must be removed from one
	 * section before it is added to another.
	 */
	void setSection(Section section) {
		if (section != null && this.section != null) 
			throw new IllegalStateException("room already linked to a section");		
		this.section = section;
	}
	
	public Section getSection() {
		return section;
	}
	
	/**
	 * Throws NullPointerException when the room is in no section. indexOf uses equals, which
	 * compares names, so the first room with the same name is found.
	 */
	public int getIndex() {
		return section.getRoomList().indexOf(this);
	}

	public String getName() {
		return name;
	}

	public LocalizedString getLabel() {
		return label;
	}
	
	/**
	 * False for both null and an empty subtitle.
	 */
	public boolean hasSubtitle() {
		return subtitle != null && subtitle.length() > 0;
	}
	
	public String getDescription() {
		return subtitle;
	}
	
	public RoomIcon getIcon() {
        return roomIcon;
    }

    /**
     * A no-op while unlinked, so changes to a detached room reach no profile.
     */
    void notifySection() {
		if (section != null)
			section.notifyProfile();
	}

	public int getLayoutCount() {
		return layouts.size();
	}
	
	public ArrayList<RoomLayout> getLayoutList() {
		return layouts;
	}
	
	public RoomLayout getLayout(int index) {
		return layouts.get(index);
	}

	/**
	 * Only names are compared, so two rooms named "kitchen" are equal even with different labels;
	 * two null names are also equal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof Room))
			return false;
		String otherName = ((Room) obj).name;
		if (name == null)
			return otherName == null;
		return otherName != null && otherName.equals(name);
	}

	@Override
	public int hashCode() {
		return name == null ? 0 : name.hashCode();
	}
	
	@Override
	public String toString(){
		return "Room ("+label+")";
	}
}
