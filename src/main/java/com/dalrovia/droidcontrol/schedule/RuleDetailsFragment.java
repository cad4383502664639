/*
 * Edits one schedule rule: a name, an on/off toggle, criteria and a list of actions. The static
 * factories store the starting values before the fragment is shown, and onViewCreated loads them
 * into the two adapters and builds one row view per item. Tapping a row or an add button opens a
 * detail activity with startActivityForResult. onActivityResult parses the returned JSON string
 * and adds or replaces the item, then rebuilds the rows. getRule turns the form back into a rule:
 * a brand-new one, or the edited copy with a next revision when anything changed.
 */
package com.dalrovia.droidcontrol.schedule;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dalrovia.aycontrol.R;
import com.dalrovia.calendar.CalendarMetaInfo;
import com.dalrovia.droidcontrol.ProfileManager;
import com.dalrovia.droidcontrol.activity.ListConverter;
import com.dalrovia.droidcontrol.config.Profile;
import com.dalrovia.droidcontrol.config.control.ControlType;
import com.dalrovia.droidcontrol.model.ControlValidator;
import com.dalrovia.droidcontrol.model.CriterionRule;
import com.dalrovia.droidcontrol.model.action.Action;
import com.dalrovia.droidcontrol.criteria.Criterion;
import com.dalrovia.droidcontrol.profile.ProfileVariable;
import com.dalrovia.util.UiUtils;
import com.dalrovia.geo.GeoLocation;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RuleDetailsFragment extends Fragment implements RecipientsChangeListener {
	private static final Logger LOG = LoggerFactory.getLogger("RuleDetailsFragment");

	/**
	 * Request codes passed to startActivityForResult; onActivityResult switches on them to decide
	 * whether a result is added or replaces selectedCriterion/selectedAction.
	 */
	private static final int REQUEST_ADD_CRITERION = 0;
	private static final int REQUEST_ADD_ACTION = 1;
	private static final int REQUEST_REPLACE_CRITERION = 2;
	private static final int REQUEST_REPLACE_ACTION = 3;

	private EditText ruleNameField;
	private CompoundButton onOffToggle;
	private Button okButton;

	private ScrollView scrollView;
	private LinearLayout criteriaLayout;
	private LinearLayout actionsLayout;

	private CriterionListAdapter criteriaAdapter;
	private com.dalrovia.droidcontrol.schedule.adapter.CriterionListAdapter actionAdapter;

	/**
	 * Set when a row is tapped and read by replaceCriterion/replaceAction when the result returns,
	 * so it must still hold the tapped item at that point.
	 */
	protected Criterion selectedCriterion;
	protected Action selectedAction;

	private Profile catalog;
	private List<ProfileVariable> profiles;
	private List<CalendarMetaInfo> calendarInfos;

	/**
	 * Both stay null for a new rule, which makes getRule build a fresh rule instead of revising an
	 * existing one.
	 */
	private CriterionRule originalRule;
	private CriterionRule editedRule;

	/**
	 * Computed once from the catalog in initState and passed to the add screens as extras.
	 */
	private boolean hasSwitches;
	private boolean hasSliders;
	private boolean hasValueDisplays;
	private boolean hasButtons;
	private boolean hasBlinds;

	private ScheduleServerInfo ecoPilotInfo;

	/**
	 * Starting values, read only by populateForm once the views exist.
	 */
	private String initialName;
	private boolean initialEnabled;
	private Criterion initialCriterion;
	private List<Action> initialActions;

	/**
	 * Set in onAttach; populateForm and buildRule call newRuleName on it, so they need the
	 * fragment to be attached.
	 */
	private RuleDetailsActivity activity;

	/**
	 * A null rule starts a new rule that is enabled by default. rule.getCriterion() becomes the
	 * initial criterion and rule.getActions() the initial actions.
	 */
	public static RuleDetailsFragment fromRule(Context context, Profile catalog,
	                                           List<ProfileVariable> profiles,
	                                           List<CalendarMetaInfo> calendarInfos, CriterionRule rule,
	                                           ScheduleServerInfo ecoPilotInfo) {
		// With a null rule, enabled is true because of the short-circuit in rule == null ||
		// rule.isEnabled(), and the name, criterion and actions are null.
		RuleDetailsFragment fragment = create(context, catalog, profiles, calendarInfos, rule == null ? null : rule
				.getName(), rule == null || rule.isEnabled(), rule == null ? null : rule.getCriterion(), rule != null ?
				rule.getActions() : null, ecoPilotInfo);

		if (rule != null) {
			// originalRule is the baseline that getRule compares editedRule against, so it must be
			// a different object from editedRule.
			fragment.originalRule = rule.copy();
			fragment.editedRule = rule.copy();
		}

		return fragment;
	}

	public static RuleDetailsFragment create(Context context, Profile catalog, List<ProfileVariable>
			profiles, List<CalendarMetaInfo> calendarInfos,
	                                        String name, boolean enabled, Criterion criterion, List<Action> actions,
	                                        ScheduleServerInfo ecoPilotInfo) {
		RuleDetailsFragment fragment = new RuleDetailsFragment();

		fragment.profiles = profiles;
		fragment.calendarInfos = calendarInfos;

		// initState assigns catalog before the five compute calls, which all filter that catalog.
		fragment.initState(context, catalog, name, enabled, criterion, actions);
		fragment.ecoPilotInfo = ecoPilotInfo;

		return fragment;
	}

	private void initState(Context context, Profile catalog, String name, boolean enabled, Criterion criterion,
	                       List<Action> actions) {
		this.catalog = catalog;

		hasSwitches = computeHasSwitches();
		hasSliders = computeHasSliders();
		hasValueDisplays = computeHasValueDisplays();
		hasButtons = computeHasButtons();
		hasBlinds = computeHasBlinds();

		initialName = name;
		initialEnabled = enabled;
		initialCriterion = criterion;
		initialActions = actions;
	}

	private boolean computeHasSwitches() {
		// SLIDER_SWITCH appears here and in computeHasSliders, so a catalog holding only slider
		// switches sets both flags.
		ControlTypeFilter filter = new ControlTypeFilter(catalog, ControlType.SWITCH, ControlType.SLIDER_SWITCH,
				ControlType.SNAPPER_SWITCH);
		return !filter.filterControls().isEmpty();
	}

	private boolean computeHasSliders() {
		ControlTypeFilter filter = new ControlTypeFilter(catalog, ControlType.SLIDER, ControlType.SLIDER_SWITCH);
		return !filter.filterControls().isEmpty();
	}

	private boolean computeHasValueDisplays() {
		ControlTypeFilter filter = new ControlTypeFilter(catalog, ControlType.VALUE_DISPLAY);
		return !filter.filterControls().isEmpty();
	}

	private boolean computeHasButtons() {
		ControlTypeFilter filter = new ControlTypeFilter(catalog, ControlType.BUTTON, ControlType.MEDIA_BUTTON);
		return !filter.filterControls().isEmpty();
	}

	private boolean computeHasBlinds() {
		ControlTypeFilter filter = new ControlTypeFilter(catalog, ControlType.BLINDS);
		return !filter.filterControls().isEmpty();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast throws ClassCastException if the host activity is not a RuleDetailsActivity.
		this.activity = (RuleDetailsActivity) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view =
				inflater.inflate(R.layout.rule_details_editor, container, false);

		scrollView = (ScrollView) view.findViewById(R.id.scroll_view);
		okButton = (Button) view.findViewById(R.id.button_ok);
		ruleNameField = (EditText) view.findViewById(R.id.rule_name);
		ruleNameField.addTextChangedListener(
				new TextWatcher() {
					// Each edit re-checks the OK button and mirrors the text into the activity
					// title; the null check covers edits that arrive while the fragment has no
					// activity.
					public void afterTextChanged(Editable s) {
						updateSaveButton();
						if (RuleDetailsFragment.this.activity != null) {
							RuleDetailsFragment.this.activity.updateTitle(s.toString());
						}
					}

					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					}

					public void onTextChanged(CharSequence s, int start, int before, int count) {
					}
				});
		ruleNameField.setOnEditorActionListener(
				new TextView.OnEditorActionListener() {
					public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
						if (actionId == EditorInfo.IME_ACTION_NEXT) {
							hideKeyboard();
						}
						// Returning false lets the default IME handling run after the keyboard is
						// hidden.
						return false;
					}
				});

		onOffToggle = (CompoundButton) view.findViewById(R.id.toggle_on_off);

		bindViews(view);
		bindAddButtons(view);

		return view;
	}

	protected void hideKeyboard() {
		InputMethodManager imm = null;

		if (getActivity() != null) {
			imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
		}

		if (ruleNameField != null && imm != null) {
			imm.hideSoftInputFromWindow(ruleNameField.getWindowToken(), 0);
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// populateForm has to run first: it fills the adapters that refreshCriteria and
		// refreshActions read, and updateSaveButton counts their items afterwards.
		populateForm();
		refreshCriteria();
		refreshActions();
		updateSaveButton();
	}

	private void bindViews(View view) {
		criteriaLayout = (LinearLayout) view.findViewById(R.id.criteria_layout);
		// getActivity() is non-null here because onAttach runs before onCreateView.
		criteriaAdapter = new CriterionListAdapter(this, getActivity(), null);

		actionsLayout = (LinearLayout) view.findViewById(R.id.actions_layout);
		actionAdapter = new com.dalrovia.droidcontrol.schedule.adapter.CriterionListAdapter(this, getActivity(), null);
	}

	private void refreshCriteria() {
		// Every row is dropped and rebuilt from the adapter, so views never drift from the
		// adapter's contents.
		criteriaLayout.removeAllViews();

		for (int i = 0; i < criteriaAdapter.getCount(); i++) {
			addCriterionView(criteriaAdapter.getItem(i));
		}
	}

	private void refreshActions() {
		actionsLayout.removeAllViews();

		for (int i = 0; i < actionAdapter.getCount(); i++) {
			addActionView(actionAdapter.getItem(i));
		}
	}

	private void addActionView(final Action action) {
		// Finds the item's position by reference; if the same object occurs twice the last index
		// wins, and an item not found passes -1 to getView.
		int index = -1;
		for (int i = 0; i < actionAdapter.getCount(); i++) {
			if (actionAdapter.getItem(i) == action) {
				index = i;
			}
		}

		View view = actionAdapter.getView(index, null, null);

		actionsLayout.addView(view);

		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), ActionDetailsActivity.class);
				intent.putExtra("actionToEdit", action.toJson().toString());
				try {
					if (ecoPilotInfo != null) {
						// A failure here is only logged; the editor still opens, just without the
						// ecoPilotInfo extra.
						intent.putExtra("ecoPilotInfo", ecoPilotInfo.toJson().toString());
					}
				} catch (org.b.c e) {
					LOG.error("Error serializing ScheduleServerInfo", e);
				}
				intent.putStringArrayListExtra("profileVariables", ListConverter
						.scheduleTagsToStrings(profiles));
				// Recorded before launching so that replaceAction swaps out this exact action when
				// the result comes back.
				selectedAction = action;
				ProfileManager.setKeepActive(true);
				startActivityForResult(intent, REQUEST_REPLACE_ACTION);
			}
		});
	}

	private void addCriterionView(final Criterion criterion) {
		int index = -1;
		for (int i = 0; i < criteriaAdapter.getCount(); i++) {
			if (criteriaAdapter.getItem(i) == criterion) {
				index = i;
			}
		}
		View view = criteriaAdapter.getView(index, null, null);

		criteriaLayout.addView(view);

		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), CriterionDetailsActivity.class);
				intent.putExtra("criterionToEdit", criterion.toJson().toString());
				// The server location is sent only when ecoPilotInfo exists and has a location.
				GeoLocation location = ecoPilotInfo == null ? null : ecoPilotInfo.getLocation();
				if (location != null) {
					intent.putExtra("serverLocation", location.serialize());
				}
				intent.putStringArrayListExtra("profileVariables", ListConverter
						.scheduleTagsToStrings(profiles));
				intent.putStringArrayListExtra("calendarMetaInfos", ListConverter
						.identifiersToStrings(calendarInfos));
				selectedCriterion = criterion;
				ProfileManager.setKeepActive(true);
				startActivityForResult(intent, REQUEST_REPLACE_CRITERION);
			}
		});
	}

	private void bindAddButtons(View view) {
		Button addCriterionButton = (Button) view.findViewById(R.id.add_criterion_button);
		addCriterionButton.setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						startAddCriterionScreen();
					}
				});

		Button addActionButton = (Button) view.findViewById(R.id.add_action_button);
		addActionButton.setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						startAddActionScreen();
					}
				});
	}

	protected void startAddActionScreen() {
		Intent intent = new Intent(getActivity(), AddActionActivity.class);
		try {
			if (ecoPilotInfo != null) {
				intent.putExtra("ecoPilotInfo", ecoPilotInfo.toJson().toString());
			}
		} catch (org.b.c e) {
			LOG.error("Error serializing ScheduleServerInfo", e);
		}

		// The action screen gets switch, slider, button and blinds flags; the criterion screen
		// below gets switch, slider and value-display flags instead.
		intent.putExtra("hasSwitches", hasSwitches);
		intent.putExtra("hasSliders", hasSliders);
		intent.putExtra("hasButtons", hasButtons);
		intent.putExtra("hasBlinds", hasBlinds);
		intent.putStringArrayListExtra("profileVariables", ListConverter.scheduleTagsToStrings
				(profiles));

		ProfileManager.setKeepActive(true);
		startActivityForResult(intent, REQUEST_ADD_ACTION);
	}

	protected void startAddCriterionScreen() {
		Intent intent = new Intent(getActivity(), AddCriterionActivity.class);
		try {
			if (ecoPilotInfo != null) {
				intent.putExtra("ecoPilotInfo", ecoPilotInfo.toJson().toString());
			}
		} catch (org.b.c e) {
			LOG.error("Error serializing ScheduleServerInfo", e);
		}

		intent.putExtra("hasSwitches", hasSwitches);
		intent.putExtra("hasSliders", hasSliders);
		intent.putExtra("hasValueDisplays", hasValueDisplays);
		intent.putStringArrayListExtra("profileVariables", ListConverter.scheduleTagsToStrings
				(profiles));
		intent.putStringArrayListExtra("calendarMetaInfos", ListConverter
				.identifiersToStrings(calendarInfos));
		ProfileManager.setKeepActive(true);
		startActivityForResult(intent, REQUEST_ADD_CRITERION);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled or otherwise non-OK result changes nothing.
		if (resultCode != Activity.RESULT_OK) {
			return;
		}

		switch (requestCode) {
			case REQUEST_ADD_CRITERION:
				// parseCriterion and parseAction return null on missing data or a parse error, and
				// that null is passed on to the add/replace call unchanged.
				addCriterion(parseCriterion(data));
				break;

			case REQUEST_ADD_ACTION:
				addAction(parseAction(data));
				break;

			case REQUEST_REPLACE_CRITERION:
				replaceCriterion(parseCriterion(data));
				break;

			case REQUEST_REPLACE_ACTION:
				replaceAction(parseAction(data));
				break;

			default:
				break;
		}
	}

	private Action parseAction(Intent data) {
		if (data == null) {
			return null;
		}

		String jsonAction = data.getStringExtra("actionResult");

		try {
			// Any exception while parsing is logged, an error dialog is shown and null is
			// returned.
			return Action.fromJson(new org.b.d(jsonAction), new ControlValidator(catalog));
		} catch (Exception e) {
			LOG.error("An error occurred while deserializing the action", e);
			UiUtils.showErrorDialog(getActivity(), R.string.error_loading_action);
			return null;
		}
	}

	private Criterion parseCriterion(Intent data) {
		if (data == null) {
			return null;
		}

		String jsonCriterion = data.getStringExtra("criterionResult");

		try {
			return Criterion.parse(new org.b.d(jsonCriterion), new ControlValidator(catalog));
		} catch (Exception e) {
			LOG.error("An error occurred while deserializing the criterion", e);
			UiUtils.showErrorDialog(getActivity(), R.string.error_loading_criterion);
			return null;
		}
	}

	private void populateForm() {
		// A null or empty initial name counts as a new rule: the suggested name is fully selected
		// so typing replaces it.
		if (initialName == null || initialName.isEmpty()) {
			// new rule
			ruleNameField.setText(activity.newRuleName());
			ruleNameField.selectAll();
			ruleNameField.requestFocus();
		} else {
			ruleNameField.setText(initialName);
		}
		onOffToggle.setChecked(initialEnabled);

		// The initial criterion and actions reach the screen only through these adapter calls.
		criteriaAdapter.setCriteria(catalog, profiles, calendarInfos, initialCriterion);
		actionAdapter.updateCriteria(catalog, profiles, initialActions);
	}

	private void updateSaveButton() {
		boolean nameSet = ruleNameField.getText().length() > 0;
		boolean actionsSet = actionAdapter.getCount() > 0;
		boolean criteriaSet = criteriaAdapter.getCount() > 0;
		// All three are required; for example, name "Night", one criterion and zero actions leaves
		// OK disabled.
		boolean okEnabled = nameSet && actionsSet && criteriaSet;
		okButton.setEnabled(okEnabled);
	}

	public CriterionRule getRule() {
		// No stored rule means this fragment was opened for a new rule.
		if (editedRule == null) {
			return buildRule();
		} else {
			// first, re-apply the fields to the rule
			applyToRule();

			// then create a new revision if needed
			if (!editedRule.equals(originalRule)) {
				// Only a changed rule gets a new revision; an unchanged one returns originalRule
				// itself.
				return (CriterionRule) editedRule.nextRevision();
			} else {
				return originalRule;
			}
		}
	}

	private CriterionRule buildRule() {
		String name = ruleNameField.getText().toString();
		// Unlike applyToRule, an empty name here falls back to the activity's suggested name.
		if (name.isEmpty()) {
			name = activity.newRuleName();
		}

		boolean enabled = onOffToggle.isChecked();

		Criterion criterion = criteriaAdapter.getCriterion();
		List<Action> actions = actionAdapter.getItems();

		CriterionRule rule = null;
		// Returns null unless there is a criterion and at least one action.
		if (criterion != null && actions != null && !actions.isEmpty()) {
			rule = new CriterionRule(name, criterion, actions);
			rule.setEnabled(enabled);
		}

		return rule;
	}

	private void applyToRule() {
		// The name field is stored through setName.
		editedRule.setName(ruleNameField.getText().toString());
		editedRule.setEnabled(onOffToggle.isChecked());
		editedRule.setCriterion(criteriaAdapter.getCriterion());
		editedRule.setActions(actionAdapter.getItems());
	}

	public void addCriterion(Criterion criterion) {
		criteriaAdapter.addCriterion(criterion);
		refreshCriteria();

		criteriaLayout.invalidate();
	}

	public void replaceCriterion(Criterion criterion) {
		criteriaAdapter.replaceCriterion(selectedCriterion, criterion);
		refreshCriteria();

		criteriaLayout.invalidate();
	}

	public void addAction(Action action) {
		actionAdapter.addItem(action);
		refreshActions();
		actionsLayout.invalidate();
		// Scrolls to the scroll view's bottom coordinate so the newly added action row comes into
		// view.
		scrollView.scrollTo(0, scrollView.getBottom());
	}

	public void replaceAction(Action action) {
		// Replaces selectedAction, the row tapped before the editor opened.
		actionAdapter.replaceItem(selectedAction, action);
		refreshActions();

		actionsLayout.invalidate();
	}

	@Override
	public void onRecipientsChanged() {
		// Rebuilds all rows and re-checks the OK button after the notification recipients change.
		refreshCriteria();
		refreshActions();
		updateSaveButton();
	}

	/**
	 * These getters are null-safe, so they can be called before onCreateView has created the
	 * adapters and views.
	 */
	public Criterion getCriterion() {
		return criteriaAdapter == null ? null : criteriaAdapter.getCriterion();
	}

	public List<Action> getActions() {
		return actionAdapter == null ? null : actionAdapter.getItems();
	}

	public String getRuleName() {
		return ruleNameField != null && ruleNameField.getText() != null ? ruleNameField.getText().toString() : null;
	}

	public boolean isEnabled() {
		return onOffToggle == null ? false : onOffToggle.isChecked();
	}
}
