/*
 * Builds ControlEntry items like ControlCollector, but only for controls actually found during the
 * tree walk, filtered by an EnumSet of types. visitTarget records each control's rooms without
 * repeating the same Room. buildEntries starts that walk with visitProject, then goes through the
 * recorded controls, joins their unique localized room names and can sort the result by label.
 */
package com.dalrovia.droidcontrol.controls;

import com.dalrovia.droidcontrol.config.util.ControlTreeWalker;
import com.dalrovia.droidcontrol.config.Profile;
import com.dalrovia.droidcontrol.config.Room;
import com.dalrovia.droidcontrol.config.layout.ControlComponent;
import com.dalrovia.droidcontrol.config.layout.LayoutComponent;
import com.dalrovia.droidcontrol.config.layout.PageComponent;
import com.dalrovia.droidcontrol.config.control.ControlConfig;
import com.dalrovia.droidcontrol.config.control.ControlType;
import com.dalrovia.util.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class ControlListCollector extends ControlTreeWalker
{

    private final Profile profile;
    /**
     * Held as passed in; null or empty lets every control type through.
     */
    private final EnumSet<ControlType> allowedTypes;
    private final HashMap<ControlConfig, List<Room>> roomsByControl;

    public ControlListCollector(Profile profile, EnumSet<ControlType> controlTypes)
    {
        roomsByControl = new HashMap();
        this.profile = profile;
        allowedTypes = controlTypes;
    }


    public List<ControlEntry> getEntries()
    {
        return buildEntries(true);
    }


    public List<ControlEntry> buildEntries(boolean sorted)
    {
        // Fills roomsByControl, so it must run before the map is read below. Because
        // visitTarget skips rooms it already has, repeated calls do not grow the lists.
        visitProject(profile);
        ArrayList entries = new ArrayList();
        // The map's keys drive the loop, so controls that were never placed get no entry, and the
        // unsorted order is the HashMap's iteration order.
        Iterator controlIterator = roomsByControl.keySet().iterator();
        do
        {
            if(!controlIterator.hasNext())
                break;
            ControlConfig control = (ControlConfig)controlIterator.next();
            if(allowedTypes == null || allowedTypes.isEmpty() || allowedTypes.contains(control.getControlType()))
            {
                // Every key came from visitTarget, which always adds a room right after creating
                // the list, so rooms is never null here.
                List rooms= roomsByControl.get(control);
                ArrayList roomNames = new ArrayList();
                Iterator roomIterator = rooms.iterator();
                while(roomIterator.hasNext()) 
                {
                    Room room = (Room)roomIterator.next();
                    String roomName = room.getLabel().getLocalized();
                    // Two distinct Room objects with the same localized label both reach this
                    // point but yield one name.
                    if(!roomNames.contains(roomName))
                        roomNames.add(roomName);
                }
                entries.add(new ControlEntry(control, roomNames.isEmpty() ? null : StringUtils.join(roomNames, ", ")));
            }
        } while(true);
        if(sorted)
            Collections.sort(entries, new ControlEntry.ControlEntryComparator());
        return entries;
    }

    @Override
    protected void visitTarget(ControlComponent controlComponent, LayoutComponent layoutComponent, PageComponent pageComponent)
    {
        ControlConfig control = controlComponent.getControl();
        if(!roomsByControl.containsKey(control))
            roomsByControl.put(control, new ArrayList());
        List rooms= roomsByControl.get(control);
        Room room = pageComponent.getRoomLayout().getRoom();
        // Repeats are found with the Room's equals, so a second placement in the same room leaves
        // the list unchanged.
        if(!rooms.contains(room))
            rooms.add(room);
    }


}
