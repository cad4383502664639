/*
 * Lists the profile variable types offered for selection, BOOLEAN and TIMESTAMP, each with a label
 * and an icon supplied by TypeAdapter. A tap on a row looks up the type by position and passes it
 * to the hosting activity, which must implement TypeSelectionListener. The adapter's switches
 * handle BOOLEAN, LONG, DOUBLE, STRING and TIMESTAMP, so any of these can be offered by adding it
 * in getTypes. Any other value throws IllegalStateException when its row is drawn.
 */
package com.dalrovia.droidcontrol.schedule;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dalrovia.aycontrol.R;
import com.dalrovia.droidcontrol.profile.ProfileVariableType;
import com.dalrovia.droidcontrol.schedule.adapter.EnumSpinnerAdapter;

import java.util.EnumSet;

/**
 * Lets the user select the type of a profile variable.
 */
public class SelectProfileVariableTypeFragment extends Fragment {
    public SelectProfileVariableTypeFragment() {
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        final View result = inflater.inflate(R.layout.select_profile_variable_type_fragment, container);
        final ListView listView = (ListView) result.findViewById(R.id.profile_variable_type_list_view);
        final ProfileVariableType[] types = getTypes();
        final TypeAdapter adapter = new TypeAdapter(getActivity(), types);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> adapterView, final View view, final int position, final long id) {
                // The position maps back into the array from getTypes, which has the same order as
                // the rows.
                final ProfileVariableType selectedType = adapter.getItem(position);
                onTypeSelected(selectedType);
            }
        });

        return result;
    }

    private ProfileVariableType[] getTypes() {
        // An EnumSet returns its elements in enum declaration order, so the rows follow
        // ProfileVariableType's declaration order rather than the order written here.
        final EnumSet<ProfileVariableType> types = EnumSet.of(ProfileVariableType.BOOLEAN,
                ProfileVariableType.TIMESTAMP
        );
        return types.toArray(new ProfileVariableType[types.size()]);
    }

    private void onTypeSelected(final ProfileVariableType type) {
        final TypeSelectionListener l = getListener();
        l.onTypeSelected(type);
    }

    private TypeSelectionListener getListener() {
        // Throws ClassCastException on the first tap if the hosting activity does not implement
        // TypeSelectionListener.
        return (TypeSelectionListener) getActivity();
    }

    public interface TypeSelectionListener {
        void onTypeSelected(ProfileVariableType type);
    }

    private static final class TypeAdapter extends EnumSpinnerAdapter<ProfileVariableType> {
        public TypeAdapter(final Context context, final ProfileVariableType[] objects) {
            super(context, objects);
        }

        @Override
        protected int getTextResource(final ProfileVariableType type) {
            final int result;
            // Each type maps to its own label string; an unhandled type throws instead of showing
            // a blank label.
            switch (type) {
                case BOOLEAN:
                    result = R.string.profile_variable_type_boolean;
                    break;
                case LONG:
                    result = R.string.profile_variable_type_long;
                    break;
                case DOUBLE:
                    result = R.string.profile_variable_type_double;
                    break;
                case STRING:
                    result = R.string.profile_variable_type_string;
                    break;
                case TIMESTAMP:
                    result = R.string.profile_variable_type_timestamp;
                    break;
                default:
                    throw new IllegalStateException("missing case!");
            }
            return result;
        }

        @Override
        protected int getIconResource(final ProfileVariableType type) {
            final int result;
            // LONG, DOUBLE and STRING share the value-display icon, while BOOLEAN gets the switch
            // icon and TIMESTAMP the time icon.
            switch (type) {
                case BOOLEAN:
                    result = R.drawable.icon_switch;
                    break;
                case LONG:
                    result = R.drawable.icon_value_display;
                    break;
                case DOUBLE:
                    result = R.drawable.icon_value_display;
                    break;
                case STRING:
                    result = R.drawable.icon_value_display;
                    break;
                case TIMESTAMP:
                    result = R.drawable.icon_time;
                    break;
                default:
                    throw new IllegalStateException("missing case!");
            }
            return result;
        }
    }
}
