/*
 * Lists rules through a DeletableRuleListAdapter bound to the active profile's realm and forwards
 * a selected rule to the host activity.
 */
package com.dalrovia.droidcontrol.schedule;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalrovia.aycontrol.R;
import com.dalrovia.droidcontrol.ProfileManager;
import com.dalrovia.droidcontrol.config.Profile;
import com.dalrovia.droidcontrol.model.Rule;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This fragment presents a list of rules, allowing the operator to select one
 * for editing or delete an existing one.
 */
public class RuleListFragment extends AbstractRuleListFragment
{
	private static final Logger logger = LoggerFactory.getLogger("RuleListFragment");

	@Override public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		try
		{
			// The host activity must implement DeletableRuleListAdapter.RuleDeleteListener, and
			// RuleSelectionListener for onRuleSelected.
			setListAdapter(new DeletableRuleListAdapter(getActivity(), (DeletableRuleListAdapter.RuleDeleteListener) getActivity(),
					ProfileManager.getRealm(ProfileManager.getActiveProfileUri())));
		}
		catch (final IllegalStateException e)
		{
			// An IllegalStateException while looking up the realm or building the adapter is
			// logged and ends the host activity.
			logger.error("Could not initialize RuleListFragment.", e);
			getActivity().finish();
		}
	}

	@Override public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
									   final Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.rule_list, container, false);
	}

	@Override protected void onRuleSelected(final Profile profile, final Rule rule)
	{
		// The host is cast on each selection, so a host lacking RuleSelectionListener fails with
		// ClassCastException here.
		final RuleSelectionListener listener = (RuleSelectionListener) getActivity();
		listener.onRuleSelected(profile, rule);
	}
}
