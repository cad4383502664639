/*
 * Edits a single schedule criterion: either a new one of a given type, or an existing one passed
 * as JSON. onCreate reads that input plus the server location, profile variables and calendar
 * infos from the intent, builds the matching CriterionFragment and places it in the shared details
 * layout. If no fragment results, an error dialog is shown and the activity closes.
 * updateSaveButton enables Save from the fragment's hasSelection, and onSave returns the built
 * criterion's JSON.
 */
package com.dalrovia.droidcontrol.schedule;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Button;

import com.dalrovia.aycontrol.R;
import com.dalrovia.calendar.CalendarMetaInfo;
import com.dalrovia.droidcontrol.ProfileManager;
import com.dalrovia.droidcontrol.activity.ListConverter;
import com.dalrovia.droidcontrol.config.Profile;
import com.dalrovia.droidcontrol.model.ControlValidator;
import com.dalrovia.droidcontrol.criteria.Criterion;
import com.dalrovia.droidcontrol.criteria.CriterionType;
import com.dalrovia.droidcontrol.profile.ProfileVariable;
import com.dalrovia.util.UiUtils;
import com.dalrovia.geo.GeoLocation;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CriterionDetailsActivity extends ForegroundAwareActivity {
	private static final Logger logger = LoggerFactory.getLogger("CriterionDetailsActivity");

	private CriterionFragment<?> fragment;
	private Button saveButton;
	/**
	 * Handed only to the sun azimuth and elevation fragments.
	 */
	private GeoLocation serverLocation;
	private Profile config;
	private List<ProfileVariable> profileVariables;
	private List<CalendarMetaInfo> calendarMetaInfos;

	
	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		if ( intent != null ) {
			// try to deserialize
			String criterionToEdit = intent.getStringExtra("criterionToEdit");
			CriterionType criterionType = (CriterionType) intent.getSerializableExtra("criterionType");
			serverLocation = GeoLocation.parse(intent.getStringExtra("serverLocation"));
			config = ProfileManager.getActiveProfile();
			profileVariables = ListConverter.stringsToScheduleTags(intent.getStringArrayListExtra("profileVariables"));
			calendarMetaInfos = ListConverter.stringsToIdentifiers(intent.getStringArrayListExtra("calendarMetaInfos"));
			// With no "criterionToEdit" extra, a new criterion of criterionType is made. Otherwise
			// the parsed JSON decides the type and criterionType is unused.
			if (criterionToEdit == null) {
				// no serialized criterion param -> create new one
				fragment = createFragment(criterionType);
				// show the correct criterion type
				showCriterionTitle(criterionType);
			}
			else {
				// found serialized criterion -> create fragment for type
				try {
					// Parsing uses a ControlValidator built on the active profile. Any exception
					// is logged and leaves fragment null, which leads to the error path below.
					Criterion criterion = Criterion.parse(new org.b.d(criterionToEdit), new ControlValidator(config));
					showCriterionTitle(criterion.getType());
					// createFragment may return null, so the null check below keeps setCriterion
					// from being called and the error path handles it.
					fragment = createFragment(criterion.getType());
					// give initial value to fragment
					if ( fragment != null ) {
						fragment.setCriterion(criterion);
					}
				}
				catch (Exception e) {
					logger.error("Error while deserializing Criterion", e);
				}
			}
		}
		else {
			logger.error("ActionDetailsActivity started without passing an Criterion or CriterionType");
		}
		// The layout and the Save button are set up only when a fragment exists.
		if ( null == fragment ) {
			UiUtils.showErrorDialog(this, R.string.error_loading_criterion);
			finish();
		}
		else {
			setContentView(R.layout.details_activity);
			saveButton = (Button) findViewById(R.id.save_button);
			commitFragment();
		}
		UiUtils.enableOverflowMenuButton(this);
	}
	
	/**
	 * show the criterion title and icon
	 * @param criterionType
	 */
	private void showCriterionTitle(CriterionType criterionType) {
		//set the image
		UiUtils.setActionBarIcon(this, criterionType.getIconResId());
		//set the title
		setTitle(getString(criterionType.getTitleResId()));
	}

	/**
	 * build the fragment from the current state
	 */
	private void commitFragment() {
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		// The container id is the one ActionDetailsActivity also uses, since both inflate
		// details_activity. replace swaps out any fragment already there.
		ft.replace(R.id.action_details, fragment);
		ft.commit();
	}

	/**
	 * creates the details fragment for the given criterion type, or null if there is none
	 * @param criterionType
	 * @return
	 */
	private CriterionFragment<? extends Criterion> createFragment(CriterionType criterionType) {
		CriterionFragment f;
		// An unmapped type yields null rather than an exception, so onCreate shows the loading
		// error. Types that need the profile, variables or calendars get them through a call right
		// after construction, so onCreate sets those fields before calling here.
		switch (criterionType) {
		case DAY_OF_WEEK:
			f = new DayOfWeekCriterionFragment();
			break;
		case DATE_RANGE:
			f = new DateRangeCriterionFragment();
			break;
		case SUNRISE_SUNSET:
			f = new SunriseSunsetCriterionFragment();
			break;
		case SUN_AZIMUTH:
			// Both sun-position fragments are built through newInstance with the server location.
			f = SunAzimuthCriterionFragment.newInstance(serverLocation);
			break;
		case SUN_ELEVATION:
			f = SunElevationCriterionFragment.newInstance(serverLocation);
			break;
		case TIME:
			f = new TimeCriterionFragment();
			break;
		case TIME_RANGE:
			f = new TimeRangeCriterionFragment();
			break;
		case SLIDER_VALUE:
			f = new SliderValueCriterion();
			((SliderValueCriterion) f).init(this, config);
			break;
		case SWITCH_IS:
			f = new SwitchCriterionFragment();
			((SwitchCriterionFragment) f).initialize(this, config);
			break;
		case VALUE_DISPLAY_VALUE:
			f = new ValueDisplayCriterionFragment();
			((ValueDisplayCriterionFragment) f).initAdapters(this, config);
			break;
		case PROFILE_VARIABLE:
			f = new BooleanCriterionFragment();
			((BooleanCriterionFragment) f).loadVariables(this, profileVariables);
			break;
		case TIME_ELAPSED:
			f = new TimeElapsedCriterionFragment();
			((TimeElapsedCriterionFragment) f).loadVariables(this, profileVariables);
			break;
		case CALENDAR:
			f = new CalendarCriterionFragment();
			((CalendarCriterionFragment) f).loadCalendars(this, calendarMetaInfos);
			break;
		default:
			logger.warn("No Fragment defined for criterion type: " + criterionType);
			f = null;
		}
		return f;
	}
	
	/**
	 * fired on 'Save' button press
	 * @param view
	 */
	public void onSave(View view) {
		Intent i = new Intent();
		// When this screen was opened from AddCriterionFragment, AddCriterionActivity relays this
		// JSON to its own caller. Save itself does not check hasSelection.
		i.putExtra("criterionResult", fragment.buildCriterion().toJson().toString());
		setResult(RESULT_OK, i);
		finish();
	}

	/**
	 * fired on 'Cancel' button press
	 * @param view
	 */
	public void onCancel(View view) {
		setResult(RESULT_CANCELED);
		finish();
	}
	
	/**
	 * allow fragments to enable/disable the save button depending on the current fragment's state 
	 */
	public void updateSaveButton() {
		// Save is enabled exactly when the current fragment reports a selection.
		saveButton.setEnabled(fragment.hasSelection());
	}

}
