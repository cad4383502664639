package com.dalrovia.droidcontrol.controls;

import com.dalrovia.droidcontrol.config.control.ControlConfig;

import java.util.Comparator;

/**
 * Pairs a control with an optional description. The control is fixed, but the description can be
 * replaced or null.
 */
public class ControlEntry
{
    public static class ControlEntryComparator
        implements Comparator
    {

        public int compare(Object obj, Object obj1)
        {
            return compareEntries((ControlEntry)obj, (ControlEntry)obj1);
        }

        public int compareEntries(ControlEntry controlentry, ControlEntry controlentry1)
        {
            // Same order as LabelComparator, except that a null entry or an entry without a
            // control also counts as unlabelled and sorts first.
            if(isLabelMissing(controlentry))
                if(isLabelMissing(controlentry1))
                    return 0;
                else
                    return -1;
            if(isLabelMissing(controlentry1))
                return 1;
            else
                return controlentry.getControl().getLabel().getLocalized().compareTo(controlentry1.getControl().getLabel().getLocalized());
        }

        private boolean isLabelMissing(ControlEntry controlentry)
        {
            return controlentry == null || controlentry.getControl() == null || controlentry.getControl().getLabel() == null;
        }

        public ControlEntryComparator()
        {
        }
    }


    private final ControlConfig control;
    private String description;

    public ControlEntry(ControlConfig controlconfig, String s)
    {
        control = controlconfig;
        description = s;
    }

    public ControlConfig getControl()
    {
        return control;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String s)
    {
        description = s;
    }
}
