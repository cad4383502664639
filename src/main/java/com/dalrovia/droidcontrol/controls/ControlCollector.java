/*
 * Builds one ControlEntry per control of a profile, with a description listing the rooms where
 * that control is placed. visitTarget collects each control's rooms into roomsByControl during the
 * tree walk that buildEntries starts with visitProject. buildEntries then goes through every
 * control of the profile, keeps those whose type passes the filter, turns their rooms into unique
 * localized names and can sort the result by label.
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
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class ControlCollector extends ControlTreeWalker
{

    private final Profile profile;
    /**
     * Built from the constructor's varargs; when no types are given the set is empty and every
     * control passes the check in buildEntries.
     */
    private final HashSet<ControlType> allowedTypes;
    /**
     * Maps each placed control to the room of every placement, in visit order; a control placed
     * twice in one room gets that room twice.
     */
    private final HashMap<ControlConfig, List<Room>> roomsByControl;

    public ControlCollector(Profile profile,
                            ControlType... controlTypes)
    {
        roomsByControl = new HashMap();
        this.profile = profile;
        allowedTypes = new HashSet(Arrays.asList(controlTypes));
    }

    public List<ControlEntry> getEntries()
    {
        return buildEntries(true);
    }

    public List<ControlEntry> buildEntries(boolean sorted)
    {
        // The profile's controls drive the loop, so a control that was never placed still gets an
        // entry, with a null description.
        Set controls = profile.getControls();
        // This must run before the loop, because it fills roomsByControl through visitTarget. The
        // map is never cleared, so each call adds the placements again; the name check below keeps
        // the text the same.
        visitProject(profile);
        ArrayList entries = new ArrayList();
        Iterator controlIterator = controls.iterator();
        do
        {
            if(!controlIterator.hasNext())
                break;
            ControlConfig control = (ControlConfig)controlIterator.next();
            if(allowedTypes == null || allowedTypes.isEmpty() || allowedTypes.contains(control.getControlType()))
            {
                ArrayList roomNames = null;
                List<Room> rooms= roomsByControl.get(control);
                String description;
                if(rooms != null)
                {
                    roomNames = new ArrayList();
                    Iterator<Room> roomIterator = rooms.iterator();
                    do
                    {
                        if(!roomIterator.hasNext())
                            break;
                        Room room = roomIterator.next();
                        description = room.getLabel().getLocalized();
                        // Names are compared as text, so rooms labelled Kitchen, Hall, Kitchen
                        // leave roomNames as [Kitchen, Hall], in first-seen order.
                        if(!roomNames.contains(description))
                            roomNames.add(description);
                    } while(true);
                }
                if(roomNames == null || roomNames.isEmpty())
                    description = null;
                else
                    description = StringUtils.join(roomNames, ", ");
                entries.add(new ControlEntry(control, description));
            }
        } while(true);
        // Without sorting, the order follows the iteration of the profile's control set.
        if(sorted)
            Collections.sort(entries, new ControlEntry.ControlEntryComparator());
        return entries;
    }

    /**
     * Appends the room of the page's room layout for every placement, with no check for repeats;
     * buildEntries drops repeated names later.
     */
    @Override
    protected void visitTarget(ControlComponent controlComponent, LayoutComponent layoutComponent, PageComponent pageComponent)
    {
        ControlConfig control = controlComponent.getControl();
        if(!roomsByControl.containsKey(control))
            roomsByControl.put(control, new ArrayList());
        roomsByControl.get(control).add(pageComponent.getRoomLayout().getRoom());
    }

}
