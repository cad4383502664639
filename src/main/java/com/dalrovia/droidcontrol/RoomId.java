/*
 * Identifies a room by its profile URI plus section and room indexes, optionally with a subsection
 * and subroom pair, and travels between Android components as a Parcelable. The value -1 marks an
 * unset index throughout. Equality and hashing use only the profile and the first two indexes.
 */
package com.dalrovia.droidcontrol;

import android.os.Parcel;
import android.os.Parcelable;

import com.dalrovia.droidcontrol.resources.ProfileUri;

/**
 * Mini class to identify a room. It contains a reference to its profile, the room's position within
 * the section list of the profile and the room's position within the room list of that section.
 */
public class RoomId implements Parcelable {
    public final ProfileUri profileUri;
    /**
     * The section index, or -1 if the room has no position.
     */
    public final int sectionIndex;
    /**
     * The room index within that section, or -1 when the room has no position.
     */
    public final int roomIndex;
    /**
     * -1 when no subroom is addressed; it is set or unset together with subroomIndex.
     */
    public final int subsectionIndex;
    public final int subroomIndex;

    public static RoomId fromProfileUri(ProfileUri uri) {
        // Addresses the profile as a whole with no room position, so hasRoomPosition returns false
        // for it.
        return new RoomId(uri, -1, -1);
    }

    public RoomId(ProfileUri uri, int sectionIndex, int roomIndex) {
        this(uri, sectionIndex, roomIndex, -1, -1);
    }

    public RoomId(ProfileUri profileUri, int sectionIndex, int roomIndex, int subsectionIndex, int subroomIndex) {
        if (profileUri == null) {
            throw new IllegalArgumentException();
        }
        // The subsection and subroom indexes must both be -1 or both be set; e.g. (2, -1) throws,
        // while (2, 0) and (-1, -1) pass. Section and room indexes are not range-checked.
        if (subsectionIndex == -1 && subroomIndex != -1 ||
                subsectionIndex != -1 && subroomIndex == -1) {
            throw new IllegalArgumentException();
        }
        this.profileUri = profileUri;
        this.sectionIndex = sectionIndex;
        this.roomIndex = roomIndex;
        this.subsectionIndex = subsectionIndex;
        this.subroomIndex = subroomIndex;
    }

    public boolean hasRoomPosition() {
        // Both indexes must be non-negative; ids from fromProfileUri, or with either index
        // negative, return false.
        return sectionIndex >= 0 && roomIndex >= 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Reads fields in the exact order writeToParcel writes them; this path skips the constructor's
     * null and pairing checks.
     */
    private RoomId(Parcel in) {
        profileUri = in.readParcelable(RoomId.class.getClassLoader());
        sectionIndex = in.readInt();
        roomIndex = in.readInt();
        subsectionIndex = in.readInt();
        subroomIndex = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The profile URI is written as a nested Parcelable and read back with this class's class
        // loader.
        dest.writeParcelable(profileUri, 0);
        dest.writeInt(sectionIndex);
        dest.writeInt(roomIndex);
        dest.writeInt(subsectionIndex);
        dest.writeInt(subroomIndex);
    }

    public boolean hasSubroom() {
        // Only the subroom index is checked, which the constructor keeps paired with the
        // subsection index.
        return subroomIndex != -1;
    }

    @Override
    public int hashCode() {
        // Mixes the URI hash with the section index, multiplies by 9001 and adds the room index,
        // with int overflow wrapping; subsection and subroom are left out, matching equals.
        return ((profileUri.hashCode() ^ sectionIndex) * 9001) + roomIndex;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof RoomId) {
            RoomId roomId = (RoomId) obj;
            // Ids that differ only in subsection or subroom are equal, so sets and map keys treat
            // them as the same room.
            return profileUri.equals(roomId.profileUri) &&
                    this.sectionIndex == roomId.sectionIndex &&
                    this.roomIndex == roomId.roomIndex;
        }
        return false;
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        result.append(profileUri);
        result.append(':');
        result.append(sectionIndex);
        result.append(':');
        result.append(roomIndex);
        // E.g. "uri:0:2" for a plain room, and "uri:0:2:1:3" when subsection 1 and subroom 3 are
        // set.
        if (subroomIndex != -1) {
            result.append(':');
            result.append(subsectionIndex);
            result.append(':');
            result.append(subroomIndex);
        }
        return result.toString();
    }

    /**
     * The Parcelable framework uses this creator to rebuild single ids and arrays of ids from a
     * Parcel.
     */
    public static final Parcelable.Creator<RoomId> CREATOR = new Parcelable.Creator<RoomId>() {
        public RoomId createFromParcel(Parcel in) {
            return new RoomId(in);
        }

        public RoomId[] newArray(int size) {
            return new RoomId[size];
        }
    };
}
