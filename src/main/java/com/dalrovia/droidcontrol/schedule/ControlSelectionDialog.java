/*
 * Dialog fragment that shows the profile's controls grouped by room in an expandable list with all
 * groups expanded. configure must be called before show, because the title, profile, listener and
 * type filter are held only in fields. Clicking a control reports it with its room's name to the
 * listener and closes the dialog; the cancel button closes it without a callback.
 */
package com.dalrovia.droidcontrol.schedule;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ExpandableListView;

import com.dalrovia.aycontrol.R;
import com.dalrovia.droidcontrol.config.Profile;
import com.dalrovia.droidcontrol.config.Room;
import com.dalrovia.droidcontrol.config.Section;
import com.dalrovia.droidcontrol.config.control.ControlConfig;
import com.dalrovia.droidcontrol.config.control.ControlType;
import com.dalrovia.droidcontrol.schedule.adapter.ExpandableCriteriaAdapter;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

public class ControlSelectionDialog extends DialogFragment {

    private String title;
    private Context context;
    private OnControlSelectedListener listener;
    private Profile config;
    private List<Room> controlGroups;

    private EnumSet<ControlType> controlTypes;

    public static final String TAG = ControlSelectionDialog.class.getSimpleName();
    private ExpandableCriteriaAdapter adapter;
    private LayoutInflater inflater;

    public void configure(Context context, String title, Profile config, OnControlSelectedListener listener,
                          EnumSet<ControlType> controlTypes) {
        this.context = context;
        this.title = title;
        this.config = config;
        // Rooms of every section in section order; a null profile gives an empty list.
        this.controlGroups = collectControlGroups(config);
        this.listener = listener;
        this.controlTypes = controlTypes;
    }

    private List<Room> collectControlGroups(Profile config) {
        ArrayList<Room> rooms = new ArrayList<Room>();

        if (config != null) {
            for (Section section : config.getSections()) {
                rooms.addAll(section.getRoomList());
            }
        }

        return rooms;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Replaces the context from configure with the hosting activity.
        context = getActivity();
        inflater = getActivity().getLayoutInflater();

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        return builder.setTitle(title)
                      .setView(buildView(savedInstanceState))
                      .setNegativeButton(getString(R.string.cancel), null)
                      .create();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance, and the fields set by configure, when the activity is recreated.
        setRetainInstance(true);
    }

    @SuppressLint("InflateParams")
    private View buildView(Bundle savedInstanceState) {
        // Null parent because the AlertDialog attaches the view itself.
        View view = inflater.inflate(R.layout.dialog_expandable_list, null);

        final ExpandableListView list = (ExpandableListView) view.findViewById(R.id.list_view);
        adapter = new ExpandableCriteriaAdapter(context, config, controlGroups, controlTypes);
        list.setAdapter(adapter);

        list.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                String group = adapter.getGroupItem(groupPosition).getName();
                listener.onControlSelected(adapter.getChildItem(groupPosition, childPosition),
                                           group);
                dismiss();

                // Returning true marks the click as handled.
                return true;
            }
        });

        // Expands every group so all matching controls are visible without tapping.
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            list.expandGroup(i);
        }

        return view;
    }

    public interface OnControlSelectedListener {

        /**
         * value carries the name of the group the control was picked from.
         */
        void onControlSelected(ControlConfig control, String value);

    }
}
