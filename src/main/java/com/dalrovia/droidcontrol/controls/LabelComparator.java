package com.dalrovia.droidcontrol.controls;

import com.dalrovia.droidcontrol.config.control.ControlConfig;

import java.util.Comparator;

/**
 * Orders controls by localized label text. Controls that are null or have no label sort first.
 */
public class LabelComparator implements Comparator
{
    public int compare(Object obj, Object obj1)
    {
        return compareLabels((ControlConfig)obj, (ControlConfig)obj1);
    }

    public int compareLabels(ControlConfig controlconfig, ControlConfig controlconfig1)
    {
        // Two unlabelled controls compare equal, so a stable sort such as Collections.sort keeps
        // their original order.
        if(controlconfig == null || controlconfig.getLabel() == null)
        {
            if(controlconfig1 == null || controlconfig1.getLabel() == null)
                return 0;
            else
                return -1;
        }
        if(controlconfig1 == null || controlconfig1.getLabel() == null)
            return 1;
        else
            return controlconfig.getLabel().getLocalized().compareTo(controlconfig1.getLabel().getLocalized());
    }
}
