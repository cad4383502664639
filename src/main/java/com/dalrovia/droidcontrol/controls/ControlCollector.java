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

/**
 * Lists every control in the profile, including ones never placed on a page, with the names of the
 * rooms where each one appears.
 */
public class ControlCollector extends ControlTreeWalker
{

    private final Profile configuration;
    private final HashSet<ControlType> allowedTypes;
    private final HashMap<ControlConfig, List<Room>> labelPortals;

    public ControlCollector(Profile profile,
                            ControlType... controltype)
    {
        labelPortals = new HashMap();
        configuration = profile;
        // An empty argument list leaves the set empty, which lets every control type through.
        allowedTypes = new HashSet(Arrays.asList(controltype));
    }

    public List<ControlEntry> getEntries()
    {
        return buildEntries(true);
    }

    public List<ControlEntry> buildEntries(boolean flag)
    {
        Set set = configuration.getControls();
        // This must run before the loop, because it fills labelPortals through visitTarget. The
        // map is never cleared, so each call adds the placements again; the name check below keeps
        // the text the same.
        visitProject(configuration);
        ArrayList arraylist = new ArrayList();
        Iterator iterator = set.iterator();
        do
        {
            if(!iterator.hasNext())
                break;
            ControlConfig controlconfig = (ControlConfig)iterator.next();
            // A null or empty type set accepts every control.
            if(allowedTypes == null || allowedTypes.isEmpty() || allowedTypes.contains(controlconfig.getControlType()))
            {
                ArrayList arraylist1 = null;
                List<Room> list= labelPortals.get(controlconfig);
                String s;
                if(list != null)
                {
                    arraylist1 = new ArrayList();
                    Iterator<Room> iterator1 = list.iterator();
                    do
                    {
                        if(!iterator1.hasNext())
                            break;
                        Room room = iterator1.next();
                        s = room.getLabel().getLocalized();
                        // Names are deduplicated, not Room objects, so two rooms with the same
                        // name appear once: Kitchen, Hall, Kitchen gives "Kitchen, Hall".
                        if(!arraylist1.contains(s))
                            arraylist1.add(s);
                    } while(true);
                }
                // A control with no recorded placement gets a null description.
                if(arraylist1 == null || arraylist1.isEmpty())
                    s = null;
                else
                    s = StringUtils.join(arraylist1, ", ");
                arraylist.add(new ControlEntry(controlconfig, s));
            }
        } while(true);
        // Without sorting, the order follows the profile's control set.
        if(flag)
            Collections.sort(arraylist, new ControlEntry.ControlEntryComparator());
        return arraylist;
    }

    @Override
    protected void visitTarget(ControlComponent controlComponent, LayoutComponent layoutComponent, PageComponent pageComponent)
    {
        ControlConfig controlconfig = controlComponent.getControl();
        // Every placement is recorded, so a control shown twice in one room lists that room twice.
        if(!labelPortals.containsKey(controlconfig))
            labelPortals.put(controlconfig, new ArrayList());
        labelPortals.get(controlconfig).add(pageComponent.getRoomLayout().getRoom());
    }

}
