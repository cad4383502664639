/*
 * Pairs a control with a description text, which the collectors fill with room names, and defines
 * the order they sort by: localized control label, with unlabeled entries first.
 */
package com.dalrovia.droidcontrol.controls;

import com.dalrovia.droidcontrol.config.control.ControlConfig;

import java.util.Comparator;

public class ControlEntry
{
    public static class ControlEntryComparator
        implements Comparator
    {

        public int compare(Object o1, Object o2)
        {
            return compareEntries((ControlEntry)o1, (ControlEntry)o2);
        }

        /**
         * Entries that are null, have no control or have no label sort before all others and count
         * as equal to each other; the rest use case-sensitive String.compareTo, so Zone (Z is 90)
         * comes before attic (a is 97).
         */
        public int compareEntries(ControlEntry first, ControlEntry second)
        {
            if(isLabelMissing(first))
                if(isLabelMissing(second))
                    return 0;
                else
                    return -1;
            if(isLabelMissing(second))
                return 1;
            else
                return first.getControl().getLabel().getLocalized().compareTo(second.getControl().getLabel().getLocalized());
        }

        private boolean isLabelMissing(ControlEntry entry)
        {
            return entry == null || entry.getControl() == null || entry.getControl().getLabel() == null;
        }

        public ControlEntryComparator()
        {
        }
    }


    private final ControlConfig control;
    /**
     * Not final, so setDescription can replace it; the collectors set it to null when no room
     * names were found.
     */
    private String description;

    public ControlEntry(ControlConfig control, String description)
    {
        this.control = control;
        this.description = description;
    }

    public ControlConfig getControl()
    {
        return control;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }
}
