/*
 * Builds a two-level list of rooms and the controls found in each, limited to the allowed control
 * types, for picking a control. The constructor copies the rooms, drops rooms with no matching
 * controls, and puts matching profile controls that sit in no kept room into an extra trailing
 * group. Child labels are built lazily per group and cached, and controls whose descriptions
 * collide within a group get their notes appended so they can be told apart. groups and
 * childrenByGroup stay index-aligned and are not changed after construction, which the positional
 * IDs and the label cache rely on.
 */
package com.dalrovia.droidcontrol.schedule.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.dalrovia.aycontrol.R;
import com.dalrovia.droidcontrol.config.Language;
import com.dalrovia.droidcontrol.config.LocalizedString;
import com.dalrovia.droidcontrol.config.Profile;
import com.dalrovia.droidcontrol.config.Room;
import com.dalrovia.droidcontrol.config.RoomIcon;
import com.dalrovia.droidcontrol.config.layout.ControlComponent;
import com.dalrovia.droidcontrol.config.layout.LayoutComponent;
import com.dalrovia.droidcontrol.config.layout.PageComponent;
import com.dalrovia.droidcontrol.config.control.ControlConfig;
import com.dalrovia.droidcontrol.config.control.ControlType;
import com.dalrovia.droidcontrol.config.util.ControlTreeWalker;
import com.dalrovia.droidcontrol.controls.LabelComparator;
import com.dalrovia.util.MediaButtonDescriber;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ExpandableCriteriaAdapter extends BaseExpandableListAdapter {

    private final Context context;
    /**
     * Index-aligned with childrenByGroup: groups.get(i) owns childrenByGroup.get(i).
     */
    private final List<Room> groups;
    private final List<List<ControlConfig>> childrenByGroup;
    /**
     * One cached label list per group, null until that group's children are first bound.
     */
    private final List<String>[] groupLabels;

    /**
     * @param context       the context
     * @param profile       the profile
     * @param layout        the rooms
     * @param allowedTypes  the subset of allowed target types, or null to allow all
     */
    public ExpandableCriteriaAdapter(Context context, Profile profile, List<Room> layout,
                                     EnumSet<ControlType> allowedTypes) {
        this.context = context;
        // Copied because filterGroups removes empty rooms from it, which leaves the caller's list
        // untouched.
        this.groups = new ArrayList<>(layout);
        // filterGroups trims the rooms and returns their children lists in the same order.
        this.childrenByGroup = filterGroups(groups, allowedTypes);

        // Create a 'misc' group if any item in the profile is not associated with a room
        ArrayList<ControlConfig> miscChildren = unassignedControls(profile, childrenByGroup, allowedTypes);
        // The extra group is appended to both lists at the same index, so the alignment holds.
        if (!miscChildren.isEmpty()) {
            childrenByGroup.add(miscChildren);
            LocalizedString title = new LocalizedString(Language.ENGLISH, context.getString(R.string.no_room_associated));
            groups.add(new Room(null, title, RoomIcon.TOILET_PAPER, null));
        }
        // Sized after the extra group is added, so every group, including that one, has a cache
        // slot.
        groupLabels = new ArrayList[childrenByGroup.size()];
    }

    private static List<List<ControlConfig>> filterGroups(List<Room> groups, EnumSet<ControlType> allowedTypes) {
        List<List<ControlConfig>> childrenByGroup = new ArrayList<>();
        for (Iterator<Room> groupIterator = groups.iterator(); groupIterator.hasNext();) {
            Room group = groupIterator.next();
            ArrayList<ControlConfig> children = childrenOf(group, allowedTypes);
            // Remove the group if it has no valid children
            if (children.isEmpty()) {
                // Only kept rooms get a children entry, which keeps both lists aligned.
                groupIterator.remove();

            } else {
                childrenByGroup.add(children);
            }
        }
        return childrenByGroup;
    }

    private static ArrayList<ControlConfig> childrenOf(Room group, final EnumSet<ControlType> allowedTypes) {
        final ArrayList<ControlConfig> children = new ArrayList<>();
        new ControlTreeWalker() {
            @Override
            protected void visitTarget(ControlComponent controlComponent, LayoutComponent layout, PageComponent page) {
                ControlConfig control = controlComponent.getControl();
                // A null allowedTypes admits every type; the contains check keeps a control that
                // appears several times in the room's tree, such as on two pages, to a single
                // entry.
                if ((allowedTypes == null || allowedTypes.contains(control.getControlType())) &&
                        !children.contains(control)) {
                    children.add(control);
                }
            }
        }.visitPanel(group);
        // Children are ordered by LabelComparator, not by their position in the layout.
        Collections.sort(children, new LabelComparator());
        return children;
    }

    private static ArrayList<ControlConfig> unassignedControls(Profile profile, List<List<ControlConfig>> childrenByGroup,
                                                               EnumSet<ControlType> allowedTypes) {
        // A copy, so the filtering and removal below leave the profile's own collection alone.
        ArrayList<ControlConfig> controls = new ArrayList<>(profile.getControls());
        if (allowedTypes != null) {
            for (Iterator<ControlConfig> iterator = controls.iterator(); iterator.hasNext();) {
                ControlConfig control = iterator.next();
                if (!allowedTypes.contains(control.getControlType())) {
                    iterator.remove();
                }
            }
        }

        for (List<ControlConfig> children : childrenByGroup) {
            // removeAll matches by equals, so a control found in any kept room drops out; rooms
            // removed earlier had no allowed controls, so what remains is the allowed controls
            // found in no room's tree.
            controls.removeAll(children);
        }

        Collections.sort(controls, new LabelComparator());
        return controls;
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return childrenByGroup.get(groupPosition).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return getGroupItem(groupPosition);
    }

    public Room getGroupItem(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return getChildItem(groupPosition, childPosition);
    }

    public ControlConfig getChildItem(int groupPosition, int childPosition) {
        return childrenByGroup.get(groupPosition).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Packs both positions into one ID, e.g. group 2, child 5 gives 2000005; IDs stay distinct
        // only while a group has fewer than 1,000,000 children, and the int product overflows from
        // group 2148 on.
        return groupPosition * 1000000 + childPosition;
    }

    @Override
    public boolean hasStableIds() {
        // Positional IDs count as stable because the group and child lists do not change after
        // construction.
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(R.layout.expandable_list_view_group, parent, false);
        }

        TextView textView = (TextView) convertView.findViewById(R.id.text_view);
        // A layout without this view is tolerated and left as it is.
        if (textView != null) {
            Room group = groups.get(groupPosition);
            textView.setText(group.getLabel().getLocalized());
        }
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflateChild(parent);
        }
        // Binding also runs for reused views, so recycled rows always get fresh text.
        bindChild(groupPosition, childPosition, convertView);
        return convertView;
    }

    private View inflateChild(ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        return inflater.inflate(R.layout.expandable_list_view_child, parent, false);
    }

    private void bindChild(int groupPosition, int childPosition, View convertView) {
        TextView textView = (TextView) convertView.findViewById(R.id.text_view);
        if (textView != null) {
            String itemText = getChildLabel(groupPosition, childPosition);
            String noteText = getChildNote(groupPosition, childPosition);
            // The note goes in parentheses unless buildLabels already added it as a dash suffix
            // for a duplicate: two "Lamp" controls with notes "left" and "right" show "Lamp –
            // left" and "Lamp – right", while a lone "Fan" with note "ceiling" shows "Fan
            // (ceiling)".
            if (noteText != null && !noteText.isEmpty() && !itemText.endsWith(" \u2013 " + noteText)) {
                itemText += " (" + noteText + ")";
            }
            textView.setText(itemText);
        }
    }

    private String getChildLabel(int groupPosition, int childPosition) {
        List<String> labels = getGroupLabels(groupPosition);
        return labels.get(childPosition);
    }

    private List<String> getGroupLabels(int groupPosition) {
        List<String> labels = groupLabels[groupPosition];
        // Built on first request and stored, so each group's controls are described only once.
        if (labels == null) {
            labels = buildLabels(childrenByGroup.get(groupPosition));
            groupLabels[groupPosition] = labels;
        }
        return labels;
    }

    private String getChildNote(int groupPosition, int childPosition) {
        ControlConfig control = childrenByGroup.get(groupPosition).get(childPosition);
        return control.getNote();
    }

    private List<String> buildLabels(List<ControlConfig> children) {
        // Build the initial list of labels.
        List<String> labels = buildBaseLabels(children);

        // Find labels with multiple controls and append the notes to differentiate.
        appendNotes(findDuplicates(labels), labels, children);
        return labels;
    }

    private List<String> buildBaseLabels(List<ControlConfig> children) {
        List<String> labels = new ArrayList<>(children.size());
        for (ControlConfig child : children) {
            labels.add(new MediaButtonDescriber(context).describe(child));
        }
        return labels;
    }

    private Collection<List<Integer>> findDuplicates(List<String> labels) {
        // Maps each label to the ascending indices of the children that carry it.
        Map<String, List<Integer>> labelSet = new HashMap<>();
        for (int i = 0; i < labels.size(); i++) {
            String label = labels.get(i);
            List<Integer> controls = labelSet.get(label);
            if (controls == null) {
                controls = new ArrayList<>();
                labelSet.put(label, controls);
            }
            controls.add(i);
        }
        // HashMap order is unspecified, which does not matter because each index appears in
        // exactly one list.
        return labelSet.values();
    }

    private void appendNotes(Collection<List<Integer>> setCollection, List<String> labels, List<ControlConfig> children) {
        for (List<Integer> controlIndices : setCollection) {
            // Only labels shared by two or more controls change; a duplicate without a note keeps
            // its plain label, so identical labels can remain.
            if (controlIndices.size() > 1) {
                for (Integer controlIndex : controlIndices) {
                    ControlConfig control = children.get(controlIndex);
                    String note = control.getNote();
                    if (note != null && !note.isEmpty()) {
                        labels.set(controlIndex, labels.get(controlIndex) + " \u2013 " + note);
                    }
                }
            }
        }
    }
}
