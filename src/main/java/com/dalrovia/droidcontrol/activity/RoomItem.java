package com.dalrovia.droidcontrol.activity;

import com.dalrovia.droidcontrol.ProfileManager;
import com.dalrovia.droidcontrol.RoomId;
import com.dalrovia.droidcontrol.config.Profile;
import com.dalrovia.droidcontrol.config.Room;
import com.dalrovia.droidcontrol.config.Section;
import com.dalrovia.droidcontrol.resources.ProfileUri;

import java.util.ArrayList;

/**
 * Helper structure for visualizing a {@link Room} in the room list.
 */
public class RoomItem {
    /**
     * Rooms appear in profile order, section by section.
     */
    public final Room config;
    public final RoomId roomId;

    /**
     * Loads the array of rooms from the specified profile in the order they appear in the list.
     * @param profileUri The profile URI.
     * @return The array of rooms.
     */
    public static RoomItem[] loadRooms(ProfileUri profileUri) {
        final Profile profile = ProfileManager.getBundle(profileUri).getProfile();

        final ArrayList<RoomItem> items = new ArrayList<RoomItem>();
        int sectionIndex = 0;
        for (Section section : profile.getSections()) {
            int roomIndex = 0;
            for (Room room : section.getRoomList()) {
                final RoomId roomId = new RoomId(profileUri, sectionIndex, roomIndex);
                items.add(new RoomItem(room, roomId));
                roomIndex += 1;
            }
            sectionIndex += 1;
        }

        return items.toArray(new RoomItem[items.size()]);
    }

    public RoomItem(Room config, RoomId roomId) {
        this.config = config;
        this.roomId = roomId;
    }
}
