/*
 * Lets the user name a profile variable and edit its value, then returns both to the caller as
 * JSON text in the result intent. On first launch the state comes from the intent. An absent
 * variable means a new one with a generated unique name, and the value type picks which nested
 * ValueFragment edits the value. The name field's watcher and each ValueFragment's view creation
 * both call updateApplyButton. That method enables OK only for a non-empty name that no listed
 * name matches (ignoring case) and a non-null value. onApply then reads the name and the
 * fragment's value and finishes with RESULT_OK.
 */
package com.dalrovia.droidcontrol.schedule;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.dalrovia.aycontrol.R;
import com.dalrovia.droidcontrol.ProfileManager;
import com.dalrovia.droidcontrol.activity.ProfileVariablesActivity;
import com.dalrovia.droidcontrol.profile.ProfileVariable;
import com.dalrovia.droidcontrol.profile.ProfileVariableType;
import com.dalrovia.util.UiUtils;
import com.dalrovia.util.NameIncrementer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An activity for viewing and editing a profile variable.
 */
public class ProfileVariableDetailsActivity extends ScheduleServerActivity
{
	private static final Logger logger = LoggerFactory.getLogger("ProfileVariableDetailsActivity");

	// Intent extras; the r: keys are returned to the caller on success.

	/** Serialized {@link ProfileVariable}; omit for a new variable. */
	private static final String INTENT_IN_VARIABLE = "variable";

	/** {@link ProfileVariableType} */
	private static final String INTENT_IN_TYPE = "type";

	/** The variable's value */
	private static final String INTENT_IN_VALUE = "value";

	/** Names used by other variables */
	private static final String INTENT_IN_USED_NAMES = "usedNames";

	/**
	 * Result extras: the variable as JSON and the value as formatted by its ProfileVariableType.
	 */
	private static final String INTENT_RESULT_VARIABLE = "r:variable";
	private static final String INTENT_RESULT_VALUE = "r:value";

	// Saved state keys
	// ----------------
	private static final String SS_ID = "pvda:id";
	private static final String SS_SCOPE = "pvda:scope";
	private static final String SS_TYPE = "pvda:type";

	/**
	 * Tag under which the value editor is added, so getValueFromFragment can find it again,
	 * including the instance the fragment manager restores after recreation.
	 */
	private static final String VALUE_FRAGMENT_TAG = "editValueFragment";

	private EditText nameEditText;
	private Button okButton;
	/**
	 * Id and scope are not editable here; they are carried from the incoming variable, or set for
	 * a new one, into the result unchanged.
	 */
	private String profileId;
	private String scope;
	private ProfileVariableType valueType;
	/**
	 * Read from the intent and never saved; may be null, which isNameUsedIgnoreCase treats as no
	 * names used.
	 */
	private String[] usedNames;

	@Override protected void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		ProfileManager.ensureActive();

		setContentView(R.layout.profile_variable_details_activity);
		UiUtils.enableOverflowMenuButton(this);

		okButton = (Button) findViewById(R.id.button_ok);
		nameEditText = (EditText) findViewById(R.id.profile_variable_name);
		// The watcher re-checks the OK button after every edit, so clearing the name or typing a
		// used one disables it at once.
		nameEditText.addTextChangedListener(new TextWatcher()
		{
			@Override public void onTextChanged(final CharSequence s, final int start, final int before,
												final int count) {}

			@Override public void beforeTextChanged(final CharSequence s, final int start, final int count,
													final int after) {}

			@Override public void afterTextChanged(final Editable editable)
			{
				updateApplyButton();
			}
		});

		// Only id, scope and type come back from the bundle, and usedNames is re-read from the
		// intent; the value editor is not created again here but looked up later by
		// VALUE_FRAGMENT_TAG.
		if (savedInstanceState == null)
		{
			// Initialise from the intent
			initFromIntent();
		}
		else
		{
			// Initialise from the saved state
			usedNames = getIntent().getStringArrayExtra(INTENT_IN_USED_NAMES);
			profileId = savedInstanceState.getString(SS_ID);
			scope = savedInstanceState.getString(SS_SCOPE);
			valueType = (ProfileVariableType) savedInstanceState.getSerializable(SS_TYPE);
		}
	}

	private void initFromIntent()
	{
		final Intent intent = getIntent();

		usedNames = intent.getStringArrayExtra(INTENT_IN_USED_NAMES);

		Object variableValue = null;
		final String variableJson = intent.getStringExtra(INTENT_IN_VARIABLE);
		if (variableJson == null)
		{
			// A new variable gets this fixed id and the USER scope; the generated name is selected
			// so that typing replaces it.
			profileId = "<placeholder>";
			scope = "USER";
			nameEditText.setText(newUniqueName());
			nameEditText.selectAll();
		}
		else
		{
			final ProfileVariable profileVariable = ProfileVariable.fromJson(variableJson);
			profileId = profileVariable.getId();
			scope = profileVariable.getScope();
			nameEditText.setText(profileVariable.getName());
		}

		// The type extra is dereferenced both to parse a value and to choose the editor. With no
		// value extra the editor receives null and falls back to its own default.
		valueType = (ProfileVariableType) intent.getSerializableExtra(INTENT_IN_TYPE);
		final String valueJson = intent.getStringExtra(INTENT_IN_VALUE);
		if (valueJson != null)
			variableValue = valueType.parseOrThrow(valueJson);
		final ValueFragment fragment = createValueFragment(valueType, variableValue);

		getSupportFragmentManager().beginTransaction().add(R.id.profile_variable_value_fragment, fragment, VALUE_FRAGMENT_TAG)
								   .commit();
	}

	/**
	 * Tries the default name, then keeps incrementing its suffix until no used name equals it
	 * ignoring case.
	 */
	private String newUniqueName()
	{
		// Each pass feeds the previous candidate to incrementSuffix; if the default and its first
		// two increments are all used, three increments run and the third is returned.
		String name = getString(R.string.new_profile_variable_name);
		while (isNameUsedIgnoreCase(name))
			name = NameIncrementer.incrementSuffix(name);
		return name;
	}

	private ValueFragment createValueFragment(final ProfileVariableType profileVariableType, final Object value)
	{
		switch (profileVariableType)
		{
			// Each editor receives the parsed value, or null for none, only through its arguments
			// bundle.
			case BOOLEAN:
				return BooleanFragment.newInstance(value);
			case LONG:
			case DOUBLE:
			case STRING:
				throw new IllegalStateException("Not yet implemented");
			case TIMESTAMP:
				return TimestampFragment.newInstance(value);
			default:
				throw new IllegalStateException("missing case");
		}
	}

	/**
	 * Saves exactly the three keys that onCreate's restore branch reads back.
	 */
	@Override protected void onSaveInstanceState(final Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putString(SS_ID, profileId);
		outState.putString(SS_SCOPE, scope);
		outState.putSerializable(SS_TYPE, valueType);
	}

	/**
	 * onApply itself checks only for an empty name and a null value, logging and staying open; the
	 * used-name check applies through the OK button's enabled state.
	 */
	public void onApply(final View view)
	{
		// Validate the inputs
		final String name = getNameText();
		if (name.isEmpty())
		{
			logger.warn("Name is empty");
			return;
		}

		final Object value = getValueFromFragment();
		if (value == null)
		{
			logger.warn("Value is null");
			return;
		}

		// Send the intent result back to the caller
		final ProfileVariable variable = new ProfileVariable(profileId, scope, name, valueType);
		// The variable is rebuilt from the stored id and scope plus the edited name and the type.
		final Intent data = new Intent();
		data.putExtra(INTENT_RESULT_VARIABLE, variable.toJsonObject().toString());
		data.putExtra(INTENT_RESULT_VALUE, valueType.format(value));
		setResult(Activity.RESULT_OK, data);
		finish();
	}

	public void onCancel(final View view)
	{
		setResult(Activity.RESULT_CANCELED);
		finish();
	}

	/** Called usually immediately after the user or the fragment modifies the data */
	private void updateApplyButton()
	{
		final String name = getNameText();
		// Example: with used names {"Lamp"} and the name "lamp", isNameUsedIgnoreCase returns true
		// and OK stays disabled even with a value present.
		final boolean enabled = name.length() > 0 && !isNameUsedIgnoreCase(name) && getValueFromFragment() != null;
		okButton.setEnabled(enabled);
	}

	private boolean isNameUsedIgnoreCase(final String name)
	{
		if (usedNames != null)
		{
			for (final String usedName : usedNames)
			{
				if (name.equalsIgnoreCase(usedName))
					return true;
			}
		}
		return false;
	}

	private String getNameText()
	{
		final Editable nameEditable = nameEditText.getText();
		return nameEditable == null ? "" : nameEditable.toString();
	}

	/**
	 * Returns null while no fragment is registered under the tag, which keeps OK disabled until
	 * the editor exists.
	 */
	private Object getValueFromFragment()
	{
		final FragmentManager fm = getSupportFragmentManager();
		final ValueFragment editedValueFragment = (ValueFragment) fm.findFragmentByTag(VALUE_FRAGMENT_TAG);
		return editedValueFragment == null ? null : editedValueFragment.getValue();
	}

	/** Abstract base class to implement editing a specific value type. */
	private abstract static class ValueFragment extends Fragment
	{
		public abstract Object getValue();

		/**
		 * Once the editor's view exists its value can be read, so the host re-evaluates the OK
		 * button at that point.
		 */
		@Override public void onViewCreated(final View view, final Bundle savedInstanceState)
		{
			refreshHost();
		}

		/**
		 * Assumes the host activity is a ProfileVariableDetailsActivity; any other host fails the
		 * cast.
		 */
		protected void refreshHost()
		{
			((ProfileVariableDetailsActivity) getActivity()).updateApplyButton();
		}
	}

	/**
	 * Displays a timestamp without editing it; the value comes only from its arguments.
	 */
	public static final class TimestampFragment extends ValueFragment
	{
		public TimestampFragment()
		{

		}

		@Override public Object getValue()
		{
			return getTimestamp();
		}

		public static TimestampFragment newInstance(final Object value)
		{
			final TimestampFragment fragment = new TimestampFragment();
			final Bundle args = new Bundle();
			// A null value is stored as -1, which getTimestamp then returns and onCreateView
			// formats.
			args.putLong("arg:ts", value == null ? -1 : (Long) value);
			fragment.setArguments(args);
			return fragment;
		}

		@Override public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
										   final Bundle savedInstanceState)
		{
			final View view = inflater.inflate(R.layout.edit_profile_variable_timestamp, container, false);
			((TextView) view.findViewById(R.id.profile_variable_timestamp_value))
					.setText(ProfileVariablesActivity.formatTimestamp(getTimestamp()));
			return view;
		}

		public Long getTimestamp()
		{
			return getArguments().getLong("arg:ts");
		}
	}

	/**
	 * The toggle is the source of the value, read live by getValue, so onCreateView must have run
	 * first.
	 */
	public static final class BooleanFragment extends ValueFragment
	{
		private CompoundButton toggle;

		public BooleanFragment()
		{

		}

		public static BooleanFragment newInstance(final Object value)
		{
			final BooleanFragment fragment = new BooleanFragment();
			final Bundle args = new Bundle();
			// With no value the key is left out, and onCreateView's default of false applies.
			if (value != null)
				args.putBoolean("arg:value", (Boolean) value);
			fragment.setArguments(args);
			return fragment;
		}

		@Override public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
										   final Bundle savedInstanceState)
		{
			final View view = inflater.inflate(R.layout.edit_profile_variable_boolean, container, false);

			toggle = (CompoundButton) view.findViewById(R.id.toggle_on_off);
			final boolean startState = getArguments().getBoolean("arg:value", false);
			toggle.setChecked(startState);
			return view;
		}

		@Override public Object getValue()
		{
			return toggle.isChecked();
		}
	}
}
