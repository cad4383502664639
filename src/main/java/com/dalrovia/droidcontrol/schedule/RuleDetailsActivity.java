/*
 * Edits one CriterionRule through a RuleDetailsFragment placed in fragment_container and returns
 * it serialized under "resultRule". On first creation the rule comes from the "criterionRule"
 * extra. A missing or empty extra means a new rule, whose name is made unique against the
 * "existingRuleNames" extra. Before recreation, onSaveInstanceState stores either the whole rule
 * or, if the fragment cannot supply one, its name, enabled flag, criterion and actions.
 * onRestoreInstanceState then rebuilds the fragment from whichever form is present. Profile
 * variables and calendar infos are read from the intent each time a fragment is built.
 */
package com.dalrovia.droidcontrol.schedule;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.dalrovia.aycontrol.R;
import com.dalrovia.calendar.CalendarMetaInfo;
import com.dalrovia.droidcontrol.ProfileManager;
import com.dalrovia.droidcontrol.activity.ListConverter;
import com.dalrovia.droidcontrol.config.Profile;
import com.dalrovia.droidcontrol.criteria.Criterion;
import com.dalrovia.droidcontrol.model.ControlValidator;
import com.dalrovia.droidcontrol.model.CriterionRule;
import com.dalrovia.droidcontrol.model.Rule;
import com.dalrovia.droidcontrol.model.RuleException;
import com.dalrovia.droidcontrol.model.action.Action;
import com.dalrovia.droidcontrol.profile.ProfileVariable;
import com.dalrovia.util.NameIncrementer;
import com.dalrovia.util.UiUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Activity to handle editing of Rule instances.
 *
 * <p>To edit values, this activity hosts {@link RuleDetailsFragment}. The edited Rule is
 * returned to the caller with setResult.</p>
 *
 */
public class RuleDetailsActivity extends ScheduleServerActivity
{
	private static final Logger logger = LoggerFactory.getLogger("RuleDetailsActivity");

	// Saved state keys
	private static final String SS_RULE = "rule";
	private static final String SS_RULE_NAME = "ruleName";
	private static final String SS_IS_ENABLED = "isEnabled";
	private static final String SS_CRITERION = "criterion";
	private static final String SS_ACTIONS = "actions";

	private Profile config;
	private Rule rule;
	private RuleDetailsFragment fragment;
	/**
	 * Names of the caller's other rules; newRuleName steps past any of these on an exact,
	 * case-sensitive match.
	 */
	private final ArrayList<String> existingRuleNames = new ArrayList<String>();

	@Override protected void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		ProfileManager.ensureActive();

		// Read after ensureActive so the profile is available.
		config = ProfileManager.getActiveProfile();

		final Intent intent = getIntent();

		setContentView(R.layout.fragment_frame);

		// On recreation only the names are loaded here; the fragment is rebuilt in
		// onRestoreInstanceState, which the framework calls after onStart with the same bundle.
		if (savedInstanceState == null)
			loadRule(intent);
		else
			existingRuleNames.addAll(readExistingNames(intent));

        UiUtils.enableOverflowMenuButton(this);
	}

	private void loadRule(final Intent intent)
	{
		try
		{
			// Initialise display from intent
			rule = parseRule(intent);
			existingRuleNames.clear();
			existingRuleNames.addAll(readExistingNames(intent));
			setContentView(R.layout.fragment_frame);
			final String name = rule != null ? rule.getName() : newRuleName();
			setTitle(String.format(getString(R.string.format_string_rule_name), name));

			// parseRule returns only a CriterionRule or null, so this cast cannot fail.
			fragment = RuleDetailsFragment.fromRule(this, config, getProfileVariables(), getCalendarInfos(),
					(CriterionRule) rule, scheduleServerInfo);
			showFragment();
		}
		catch (final Exception e)
		{
			// Any failure while parsing or building the fragment, including a rule of the wrong
			// class, shows an error dialog and closes the activity without setting a result.
			logger.error("Error while deserializing rule", e);
			UiUtils.showErrorDialog(this, R.string.error_loading_rule);
			finish();
		}
	}

	private Rule parseRule(final Intent intent) throws RuleException, org.b.c
	{
		final String ruleJson = intent.getStringExtra("criterionRule");
		final Rule rule;
		// A missing extra and an empty one both mean a new rule, returned as null.
		if (ruleJson != null && ruleJson.length() > 0)
		{
			rule = Rule.deserialize(new org.b.d(ruleJson), new ControlValidator(config));
			if (!(rule instanceof CriterionRule))
				throw new IllegalArgumentException("Rule is not a CriterionRule!");
		}
		else
			rule = null;
		return rule;
	}

	private List<String> readExistingNames(final Intent intent)
	{
		final String[] ruleNames = intent.getStringArrayExtra("existingRuleNames");
		// Arrays.asList gives a fixed-size view; that is enough here because callers only copy it
		// with addAll.
		return ruleNames == null ? new ArrayList<String>() : Arrays.asList(ruleNames);
	}

	private List<ProfileVariable> getProfileVariables()
	{
		return ListConverter.stringsToScheduleTags(getIntent().getStringArrayListExtra("profileVariables"));
	}

	private List<CalendarMetaInfo> getCalendarInfos()
	{
		return ListConverter.stringsToIdentifiers(getIntent().getStringArrayListExtra("calendarMetaInfos"));
	}

	private void showFragment()
	{
		final FragmentManager fragmentManager = getSupportFragmentManager();
		final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		fragmentTransaction.replace(R.id.fragment_container, fragment);
		fragmentTransaction.commit();
	}

	@Override protected void onRestoreInstanceState(final Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		try
		{
			final ControlValidator validator = new ControlValidator(config);
			final String serClr = savedInstanceState.getString(SS_RULE);
			// A missing or empty rule string means the bundle holds the separate parts. Missing
			// parts fall back to a fresh name, false for enabled, no criterion and an empty action
			// list.
			if (serClr == null || serClr.isEmpty())
			{
				String name = savedInstanceState.getString(SS_RULE_NAME);
				if (name == null || name.isEmpty())
					name = newRuleName();
				final boolean enabled = savedInstanceState.getBoolean(SS_IS_ENABLED);
				final Criterion criterion;
				final String serCriterion = savedInstanceState.getString(SS_CRITERION);
				if (serCriterion == null || serCriterion.isEmpty())
					criterion = null;
				else
					criterion = Criterion.parse(new org.b.d(serCriterion), validator);

				final String actionArray[] = savedInstanceState.getStringArray(SS_ACTIONS);
				final ArrayList<Action> actions = new ArrayList<Action>();
				if (actionArray != null && actionArray.length > 0)
				{
					for (final String actionString : actionArray)
						actions.add(Action.fromJson(new org.b.d(actionString), validator));
				}

				fragment = RuleDetailsFragment.create(this, config, getProfileVariables(),
						getCalendarInfos(), name, enabled, criterion, actions, scheduleServerInfo);
				showFragment();
			}
			else
			{
				rule = Rule.deserialize(new org.b.d(serClr), validator);
				fragment = RuleDetailsFragment.fromRule(this, config, getProfileVariables(),
						getCalendarInfos(), (CriterionRule) rule, scheduleServerInfo);
				showFragment();
			}
		}
		catch (final Exception e)
		{
			// Restore failures are only logged; the activity stays open.
			logger.warn("Error while deserializing rule.", e);
		}
	}

	String newRuleName()
	{
		String proposedName = getString(R.string.new_rule);
		// Example: if the default name and its first increment are both taken, two increments run
		// and the second is returned.
		while (isNameTaken(proposedName))
			proposedName = NameIncrementer.incrementSuffix(proposedName);

		return proposedName;
	}

	private boolean isNameTaken(final String proposedName)
	{
		if (!existingRuleNames.isEmpty())
		{
			for (final String ruleName : existingRuleNames)
			{
				if (ruleName.equals(proposedName))
					return true;
			}
		}
		return false;
	}

	@Override protected void onSaveInstanceState(final Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// fragment is null when loading failed, and then nothing is saved.
		if (fragment != null)
		{
			Rule ruleClr;
			try
			{
				ruleClr = fragment.getRule();
			}
			catch (final NullPointerException e)
			{
				// A NullPointerException from getRule falls back to saving the separate parts,
				// which onRestoreInstanceState reads when SS_RULE is absent.
				logger.debug("Could not save rule.", e);
				ruleClr = null;
			}

			if (ruleClr != null)
				outState.putString(SS_RULE, ruleClr.serialize().toString());
			else
			{
				String name = fragment.getRuleName();
				// A blank name is replaced with a fresh unique one, so restore always finds a
				// name.
				if (name == null || name.isEmpty())
					name = newRuleName();
				outState.putString(SS_RULE_NAME, name);
				outState.putBoolean(SS_IS_ENABLED, fragment.isEnabled());

				final Criterion crit = fragment.getCriterion();
				if (crit != null)
					outState.putString(SS_CRITERION, crit.toJson().toString());

				final List<Action> actions = fragment.getActions();
				// Actions are stored only when present; an absent key restores as an empty list.
				if (actions != null && !actions.isEmpty())
				{
					final String actionArray[] = new String[actions.size()];
					for (int i = 0; i < actions.size(); i++)
						actionArray[i] = actions.get(i).toJson().toString();

					outState.putStringArray(SS_ACTIONS, actionArray);
				}
			}
		}
	}

	/**
	 * Sets the title of this Activity from the rule name.
	 *
	 * @param name rule name.
	 */
	public void updateTitle(final String name)
	{
		setTitle(String.format(getString(R.string.format_string_rule_name), name));
	}

	public void onCancel(final View view)
	{
		setResult(Activity.RESULT_CANCELED);
		finish();
	}

	public void onApply(final View view)
	{
		final Intent data = new Intent();
		// The fragment's current rule is serialized to JSON text for the caller.
		data.putExtra("resultRule", fragment.getRule().serialize().toString());
		setResult(Activity.RESULT_OK, data);
		finish();
	}
}
