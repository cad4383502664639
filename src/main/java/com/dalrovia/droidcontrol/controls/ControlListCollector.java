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

/**
 * Like ControlCollector, but only controls reached during the walk are listed. Controls never
 * placed on a page are left out.
 */
public class ControlListCollector extends ControlTreeWalker
{

    private final Profile configuration;
    private final EnumSet<ControlType> allowedTypes;
    private final HashMap<ControlConfig, List<Room>> labelInstallations;

    public ControlListCollector(Profile profile, EnumSet<ControlType> ar)
    {
        labelInstallations = new HashMap();
        configuration = profile;
        // A null or empty set lets every control type through.
        allowedTypes = ar;
    }


    public List<ControlEntry> getEntries()
    {
        return buildEntries(true);
    }


    public List<ControlEntry> buildEntries(boolean flag)
    {
        // Fills labelInstallations, so it must run before the map is read below. Because
        // visitTarget skips rooms it already has, repeated calls do not grow the lists.
        visitProject(configuration);
        ArrayList arraylist = new ArrayList();
        // This follows HashMap key order, so unsorted results have no fixed order.
        Iterator iterator = labelInstallations.keySet().iterator();
        do
        {
            if(!iterator.hasNext())
                break;
            ControlConfig controlconfig = (ControlConfig)iterator.next();
            if(allowedTypes == null || allowedTypes.isEmpty() || allowedTypes.contains(controlconfig.getControlType()))
            {
                List list= labelInstallations.get(controlconfig);
                ArrayList arraylist1 = new ArrayList();
                Iterator iterator1 = list.iterator();
                while(iterator1.hasNext()) 
                {
                    Room room = (Room)iterator1.next();
                    String s = room.getLabel().getLocalized();
                    // Rooms are already unique here, but distinct rooms that share a name still
                    // collapse to one name.
                    if(!arraylist1.contains(s))
                        arraylist1.add(s);
                }
                arraylist.add(new ControlEntry(controlconfig, arraylist1.isEmpty() ? null : StringUtils.join(arraylist1, ", ")));
            }
        } while(true);
        if(flag)
            Collections.sort(arraylist, new ControlEntry.ControlEntryComparator());
        return arraylist;
    }

    @Override
    protected void visitTarget(ControlComponent controlComponent, LayoutComponent layoutComponent, PageComponent pageComponent)
    {
        ControlConfig controlconfig = controlComponent.getControl();
        if(!labelInstallations.containsKey(controlconfig))
            labelInstallations.put(controlconfig, new ArrayList());
        List list= labelInstallations.get(controlconfig);
        Room room = pageComponent.getRoomLayout().getRoom();
        // Keeps each Room once per control, as judged by Room.equals.
        if(!list.contains(room))
            list.add(room);
    }


}
