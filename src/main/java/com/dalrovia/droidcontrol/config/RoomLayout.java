/*
 * One layout of a room for a device class and orientation, holding an ordered list of page
 * components. The list hooks link each component back to this layout and call notifyRoom, which
 * forwards through room and section to the profile cache. compareTo orders layouts by device
 * first, then orientation.
 */
package com.dalrovia.droidcontrol.config;

import com.dalrovia.droidcontrol.config.layout.PageComponent;

import java.util.ArrayList;

public class RoomLayout implements Comparable<RoomLayout> {
	
	/**
	 * Must be non-null: getDevice, getOrientation, compareTo and toString all dereference it.
	 */
	private final DeviceOrientation placement;
	
	private Room room;
	
	private final ArrayList<PageComponent> items = new ObservableList<PageComponent>() {

		@Override
		protected void onAdded(PageComponent item) {
			item.setRoomLayout(RoomLayout.this);
			notifyRoom();
		}
		
		@Override
		protected void onRemoved(Object item) {
			((PageComponent) item).setRoomLayout(null);
			notifyRoom();
		}
	};
	
	public RoomLayout(DeviceOrientation orientation) {
		super();
		
		this.placement = orientation;
	}
	
	/**
	 * Null always unlinks; linking to a second room while linked throws IllegalStateException.
	 */
	void setRoom(Room room) {
		
		if (room != null && this.room != null) 
			throw new IllegalStateException("room layout already linked to a room");
		
		this.room = room;
	}

	public Room getRoom() {
		return room;
	}
	
	/**
	 * Throws NullPointerException when unlinked; RoomLayout does not override equals, so indexOf
	 * finds this very instance.
	 */
	public int getIndex(){
		return room.getLayoutList().indexOf(this);
	}
	
	/**
	 * A no-op while unlinked, so changes to a detached layout invalidate nothing.
	 */
	void notifyRoom() {
		if (room != null)
			room.notifySection();
	}

	public int getItemCount() {
		return items.size();
	}
	
	public ArrayList<PageComponent> getItems() {
		return items;
	}
	
	public PageComponent getItem(int index) {
		return items.get(index);
	}

	public DeviceClass getDevice() {
		return placement.getDevice();
	}

	public Orientation getOrientation() {
		return placement.getOrientation();
	}

	/**
	 * The orientation decides only when the devices compare equal, so two distinct layouts with
	 * the same device and orientation compare as 0.
	 */
	@Override
	public int compareTo(RoomLayout another) {
		
		int result = placement.getDevice().compareTo(another.placement.getDevice());
		
		if (result == 0)
			result = placement.getOrientation().compareTo(another.placement.getOrientation());
		
		return result;
	}
	
	@Override
	public String toString(){
		return "RoomLayout["+placement.getDevice()+";"+placement.getOrientation()+"]";
	}
}
