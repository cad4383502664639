/*
 * Shows a profile's variables with their values in a sorted list and hands user requests to the
 * host activity, which must implement ProfileVariableCallbacks. Row taps go to onItemSelected, the
 * add button to onAddRequested, and a confirmed delete to onDeleteRequested. The fragment does not
 * change its list in response to those requests. The host pushes changes back through
 * onVariablesReceived, onVariableDefined, onVariableSet and onVariableDeleted, which edit the
 * adapter's item list and notify it. The three methods that bring variables in re-sort by scope,
 * with USER first, and then by name.
 */
package com.dalrovia.droidcontrol.schedule;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dalrovia.aycontrol.R;
import com.dalrovia.droidcontrol.activity.ProfileVariablesActivity;
import com.dalrovia.droidcontrol.profile.ProfileVariable;
import com.dalrovia.droidcontrol.profile.ProfileVariableAndValue;
import com.dalrovia.droidcontrol.profile.ProfileVariableType;
import com.dalrovia.util.UiUtils;
import com.dalrovia.widget.ItemAdapter;

import java.text.Collator;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This fragment presents a list of variables for the profile, allowing the
 * operator to add and delete variables.
 */
public class ProfileVariablesListFragment extends ListFragment
{
	private static final Logger logger = LoggerFactory.getLogger("ProfileVariablesListFragment");

	/**
	 * Routes ListFragment's adapter lookups through the typed getter; that getter calls
	 * super.getListAdapter, which avoids recursing back into this override.
	 */
	@Override public ListAdapter getListAdapter()
	{
		return getVariableAdapter();
	}

	/**
	 * The host activity is cast on each call, so a host that does not implement
	 * ProfileVariableCallbacks fails with ClassCastException at the first event.
	 */
	private ProfileVariableCallbacks getListener()
	{
		return (ProfileVariableCallbacks) getActivity();
	}

	@Override public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The adapter starts empty; items arrive through onVariablesReceived and the other event
		// methods.
		setListAdapter(new ProfileVariableAdapter(getActivity()));
	}

	@Override public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
									   final Bundle savedInstanceState)
	{
		final View view = inflater.inflate(R.layout.profile_variables_list, container, false);

		final Button addButton = (Button) view.findViewById(R.id.add_profile_variable_button);
		addButton.setOnClickListener(new View.OnClickListener()
		{
			@Override public void onClick(final View view)
			{
				onAddClicked();
			}
		});

		return view;
	}

	/**
	 * The clicked position maps to the adapter item, so the host receives the variable together
	 * with its current value.
	 */
	@Override public void onListItemClick(final ListView l, final View v, final int position, final long id)
	{
		final ProfileVariableAndValue item = (ProfileVariableAndValue) getVariableAdapter().getItem(position);
		getListener().onItemSelected(item);
	}

	private void onAddClicked()
	{
		getListener().onAddRequested();
	}

	private void requestDelete(final ProfileVariable profileVariable)
	{
		getListener().onDeleteRequested(profileVariable);
	}

	/** Collect the set of known names of all variables in the given scope */
	public Set<String> getNamesInScope(final String scope)
	{
		// Scope and name are compared with exact case here; two variables with the same name in
		// the scope collapse to one entry.
		final Set<String> names = new HashSet<String>();
		final List<ProfileVariableAndValue> items = getVariableAdapter().getItems();
		for (final ProfileVariableAndValue item : items)
		{
			final ProfileVariable variable = item.getVariable();
			if (variable.getScope().equals(scope))
				names.add(variable.getName());
		}
		return names;
	}

	/**
	 * Linear scan of the current items; returns the first variable whose id matches, or null when
	 * none does.
	 */
	public ProfileVariable findById(final String id)
	{
		final List<ProfileVariableAndValue> items = getVariableAdapter().getItems();
		for (final ProfileVariableAndValue item : items)
		{
			final ProfileVariable variable = item.getVariable();
			if (variable.getId().equals(id))
				return variable;
		}
		return null;
	}

	// Event handling methods
	// ----------------------

	/**
	 * Replaces the listed variables with the given ones, sorted.
	 */
	public void onVariablesReceived(final List<ProfileVariableAndValue> profileVariableAndValues)
	{
		logger.trace("onVariablesReceived(profileVariableAndValues={})", profileVariableAndValues);
		// The incoming list is sorted in place before being handed to the adapter, so the caller
		// sees its own list reordered.
		getVariableAdapter().setItems(sortVariables(profileVariableAndValues));
	}

	public void onVariableDeleted(final ProfileVariable profileVariable)
	{
		logger.trace("onProfileVariableDeleted(profileVariable={})", profileVariable);
		// Unlike removeVariable, this keeps scanning after a match, removing every equal entry and
		// notifying the adapter after each removal; with no match, the list and the adapter are
		// left untouched.
		final Iterator<ProfileVariableAndValue> iter = getVariableAdapter().getItems().iterator();
		while (iter.hasNext())
		{
			final ProfileVariableAndValue pvav = iter.next();
			final ProfileVariable pv = pvav.getVariable();
			if (pv.equals(profileVariable))
			{
				iter.remove();
				getVariableAdapter().notifyDataSetChanged();
			}
		}
	}

	public void onVariableDefined(final ProfileVariableAndValue profileVariableAndValue)
	{
		logger.trace("onProfileVariableDefined(profileVariableAndValue={})", profileVariableAndValue);
		final ItemAdapter<ProfileVariableAndValue> adapter = getVariableAdapter();
		final List<ProfileVariableAndValue> list = adapter.getItems();
		// The new entry is appended and the whole list re-sorted, so it lands at its ordered
		// position before the adapter redraws.
		list.add(profileVariableAndValue);
		sortVariables(list);
		adapter.notifyDataSetChanged();
	}

	public void onVariableSet(final ProfileVariable oldProfileVariable,
							  final ProfileVariableAndValue newProfileVariableAndValue)
	{
		logger.trace("onProfileVariableSet(oldProfileVariable={}, newProfileVariableAndValue={})", oldProfileVariable, newProfileVariableAndValue);
		final ItemAdapter<ProfileVariableAndValue> adapter = getVariableAdapter();
		final List<ProfileVariableAndValue> list = adapter.getItems();

		// Removal runs before the add, so the list never holds both entries; if no entry equals
		// the old variable, the new one is simply added.
		removeVariable(list, oldProfileVariable);
		list.add(newProfileVariableAndValue);

		sortVariables(list);
		adapter.notifyDataSetChanged();
	}

	/**
	 * Stops at the first equal entry, so at most one item is removed.
	 */
	private void removeVariable(final List<ProfileVariableAndValue> list, final ProfileVariable profileVariable)
	{
		final Iterator<ProfileVariableAndValue> iter = list.iterator();
		while (iter.hasNext())
		{
			final ProfileVariableAndValue pvav = iter.next();
			final ProfileVariable pv = pvav.getVariable();
			if (pv.equals(profileVariable))
			{
				iter.remove();
				break;
			}
		}
	}

	/**
	 * The adapter is installed in onCreate; before that this returns null.
	 */
	public ItemAdapter<ProfileVariableAndValue> getVariableAdapter()
	{
		return (ProfileVariableAdapter) super.getListAdapter();
	}

	/**
	 * Order variables by scope (User first, then everything else) and then by
	 * name.
	 *
	 * @param values values to sort
	 * @return the given list, sorted
	 */
	private List<ProfileVariableAndValue> sortVariables(final List<ProfileVariableAndValue> values)
	{
		// The default-locale Collator orders names by language rules rather than by raw character
		// codes.
		final Collator collator = Collator.getInstance();
		Collections.sort(values, new Comparator<ProfileVariableAndValue>()
		{
			@Override public int compare(final ProfileVariableAndValue lhs, final ProfileVariableAndValue rhs)
			{
				return compareValues(lhs, rhs);
			}

			public int compareValues(final ProfileVariableAndValue lhs, final ProfileVariableAndValue rhs)
			{
				final ProfileVariable lhsVariable = lhs.getVariable();
				final ProfileVariable rhsVariable = rhs.getVariable();
				return compareVariables(lhsVariable, rhsVariable);
			}

			private int compareVariables(final ProfileVariable lhs, final ProfileVariable rhs)
			{
				// Scope decides first; names are compared only between variables of the same
				// scope.
				final int scopeCompare = compareScopes(lhs.getScope(), rhs.getScope());
				if (scopeCompare != 0)
					return scopeCompare;
				return collator.compare(lhs.getName(), rhs.getName());
			}

			private int compareScopes(final String s1, final String s2)
			{
				// Example: "USER" against any other scope gives -1 and the reverse gives 1, so
				// USER entries come first. Two other scopes such as "alpha" and "Beta" fall back
				// to case-insensitive order, putting "alpha" first. Two USER scopes give 0 and
				// defer to the name.
				if (s1.equals("USER") && !s2.equals("USER"))
					return -1;
				else if (!s1.equals("USER") && s2.equals("USER"))
					return 1;
				return s1.compareToIgnoreCase(s2);
			}
		});
		return values;
	}

	private final class ProfileVariableAdapter extends ItemAdapter<ProfileVariableAndValue>
	{
		public ProfileVariableAdapter(final Context context)
		{
			super(context, R.layout.profile_variables_list_item);
		}

		/**
		 * Row views are recycled, so every field and the delete listener are set again on each
		 * bind; the listener captures this row's item.
		 */
		@Override protected void bindView(final int position, final View view, final ProfileVariableAndValue item)
		{
			final ViewHolder holder = ViewHolder.from(view);

			holder.typeIcon.setImageResource(iconFor(item.getVariable().getType()));
			holder.nameText.setText(item.getVariable().getName());
			holder.valueText.setText(formatValue(item.getVariable().getType(), item.getValue()));
			holder.deleteButton.setOnClickListener(new View.OnClickListener()
			{
				@Override public void onClick(final View view)
				{
					confirmDelete(item.getVariable());
				}
			});
		}

		/**
		 * Each type maps to a drawable, with LONG, DOUBLE and STRING sharing one.
		 */
		private int iconFor(final ProfileVariableType variableType)
		{
			switch (variableType)
			{
				case BOOLEAN:   return R.drawable.icon_switch;
				case LONG:
				case DOUBLE:
				case STRING:    return R.drawable.icon_value_display;
				case TIMESTAMP: return R.drawable.icon_time;
				default:		throw new IllegalStateException("Missing case");
			}
		}

		private String formatValue(final ProfileVariableType type, final Object objectValue)
		{
			switch (type)
			{
				// The value is cast to the Java class that matches the declared type, so a value
				// of another class throws ClassCastException; booleans show the on or off string.
				case BOOLEAN:   return getString((Boolean) objectValue ? R.string.on : R.string.off);
				case LONG:
				case DOUBLE:
				case STRING:    return String.valueOf(objectValue);
				case TIMESTAMP: return ProfileVariablesActivity.formatTimestamp((Long) objectValue);
				default:		throw new IllegalStateException("Missing case");
			}
		}

		/**
		 * Delete waits for the dialog's confirming button, then only asks the host; the row stays
		 * until the host calls onVariableDeleted.
		 */
		private void confirmDelete(final ProfileVariable profileVariable)
		{
			UiUtils.showConfirmDialog(context, context.getString(R.string.delete_profile_variable),
							  String.format(context.getString(R.string.confirm_delete_profile_variable_message),
									 profileVariable.getName()), context.getString(R.string.delete),
							  context.getString(R.string.cancel), new DialogInterface.OnClickListener()
					{
						@Override public void onClick(final DialogInterface dialogInterface, int i)
						{
							requestDelete(profileVariable);
						}
					});
		}
	}

	private static final class ViewHolder
	{
		private final ImageView typeIcon;
		private final TextView nameText;
		private final TextView valueText;
		private final ImageView deleteButton;

		/**
		 * The holder is cached in the row's tag, so the findViewById lookups run once per row view
		 * and recycled views reuse them.
		 */
		public static ViewHolder from(final View view)
		{
			ViewHolder holder = (ViewHolder) view.getTag();
			if (holder == null)
			{
				holder = new ViewHolder(view);
				view.setTag(holder);
			}
			return holder;
		}

		private ViewHolder(final View view)
		{
			typeIcon = (ImageView) view.findViewById(R.id.profile_variable_type);
			nameText = (TextView) view.findViewById(R.id.profile_variable_name);
			valueText = (TextView) view.findViewById(R.id.profile_variable_value);
			deleteButton = (ImageView) view.findViewById(R.id.delete_profile_variable_image_button);
		}
	}

	/** Callbacks for managing ProfileVariables */
	public interface ProfileVariableCallbacks
	{
		void onItemSelected(ProfileVariableAndValue profileVariableAndValue);

		void onAddRequested();

		/**
		 * Called only after the user confirms the dialog; the fragment leaves the row in place.
		 */
		void onDeleteRequested(final ProfileVariable profileVariable);
	}
}
