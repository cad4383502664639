/*
 * Orders ControlConfig objects by localized label, the same rule ControlEntryComparator applies to
 * entries: null controls or labels sort first and count as equal, and the rest compare
 * case-sensitively, so B sorts before a.
 */
package com.dalrovia.droidcontrol.controls;

import com.dalrovia.droidcontrol.config.control.ControlConfig;

import java.util.Comparator;

public class LabelComparator implements Comparator
{
    public int compare(Object o1, Object o2)
    {
        return compareLabels((ControlConfig)o1, (ControlConfig)o2);
    }

    public int compareLabels(ControlConfig first, ControlConfig second)
    {
        if(first == null || first.getLabel() == null)
        {
            if(second == null || second.getLabel() == null)
                return 0;
            else
                return -1;
        }
        if(second == null || second.getLabel() == null)
            return 1;
        else
            return first.getLabel().getLocalized().compareTo(second.getLabel().getLocalized());
    }
}
