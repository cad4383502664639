/*
 * Lists the criterion types the user may add and opens CriterionDetailsActivity for the tapped
 * one. Its setters must run before onCreateView, which reads the flags and the calendar list once
 * to build the adapter. The server info is used only when a type is tapped, to pass its location
 * along, and the profile variables and calendar infos go along as string lists.
 */
package com.dalrovia.droidcontrol.schedule;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dalrovia.aycontrol.R;
import com.dalrovia.calendar.CalendarMetaInfo;
import com.dalrovia.droidcontrol.ProfileManager;
import com.dalrovia.droidcontrol.activity.ListConverter;
import com.dalrovia.droidcontrol.criteria.CriterionType;
import com.dalrovia.droidcontrol.profile.ProfileVariable;
import com.dalrovia.droidcontrol.profile.ProfileVariableType;
import com.dalrovia.droidcontrol.schedule.adapter.CriterionTypeAdapter;
import com.dalrovia.geo.GeoLocation;

import java.util.EnumSet;
import java.util.List;

public class AddCriterionFragment extends Fragment {

	/**
	 * Read only in openCriterionDetails, for its location.
	 */
	private ScheduleServerInfo serverInfo;
	private boolean hasLocation;
	private boolean hasSwitch;
	private boolean hasSlider;
	private boolean hasValueDisplay;
	private boolean hasDateRange;
	private boolean hasSunData;
	private List<ProfileVariable> profileVariables;
	private List<CalendarMetaInfo> calendarMetaInfos;
	/**
	 * Derived by setProfileVariables, never set directly.
	 */
	private boolean hasBooleanVariables;
	private boolean hasTimestampVariables;

	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.add_criterion_fragment, container);
		
		ListView criterionList = (ListView) view.findViewById(R.id.criterion_list_view);
		CriterionType[] types = getAvailableCriteria();
		final CriterionTypeAdapter adapter = new CriterionTypeAdapter(getActivity(), types );
		criterionList.setAdapter(adapter);
		criterionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			/* (non-Javadoc)
			 * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView, android.view.View, int, long)
			 */
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				CriterionType type = (CriterionType) adapter.getItem(position);
				openCriterionDetails(type);
			}
		});
		
		return view;
	}
	
	/**
	 * gather the criterion types that should be available to the user
	 * @return the available criterion types
	 */
	private CriterionType[] getAvailableCriteria() {
		// AND and OR are never offered, because complementOf starts from every type except those
		// two. Sun azimuth and elevation need both location and sun data, while sunrise/sunset
		// needs only location. With hasLocation true and hasSunData false, SUNRISE_SUNSET stays
		// and both sun-position types are removed.
		EnumSet<CriterionType> criteria = EnumSet.complementOf(EnumSet.of(CriterionType.AND, CriterionType.OR));
		if (!this.hasLocation) {
			criteria.remove(CriterionType.SUNRISE_SUNSET);
		}
		if (!this.hasLocation || !this.hasSunData) {
			criteria.remove(CriterionType.SUN_AZIMUTH);
			criteria.remove(CriterionType.SUN_ELEVATION);
		}
		if (!this.hasSwitch) {
			criteria.remove(CriterionType.SWITCH_IS);
		}
		if (!this.hasSlider) {
			criteria.remove(CriterionType.SLIDER_VALUE);
		}
		if (!this.hasValueDisplay) {
			criteria.remove(CriterionType.VALUE_DISPLAY_VALUE);
		}
		if (!this.hasDateRange) {
			criteria.remove(CriterionType.DATE_RANGE);
		}
		if (!this.hasBooleanVariables) {
			criteria.remove(CriterionType.PROFILE_VARIABLE);
		}
		if (!this.hasTimestampVariables) {
			criteria.remove(CriterionType.TIME_ELAPSED);
		}
		// CALENDAR needs at least one calendar info; null and empty lists hide it alike.
		if (this.calendarMetaInfos == null || this.calendarMetaInfos.isEmpty()) {
			criteria.remove(CriterionType.CALENDAR);
		}
		// The array keeps EnumSet order, so the list follows CriterionType's declaration order.
		return criteria.toArray(new CriterionType[criteria.size()]);
	}

	/**
	 * @param serverInfo
	 */
	public void setServerInfo(ScheduleServerInfo serverInfo) {
		this.serverInfo = serverInfo;
	}

	/**
	 * Both variable flags are reset and then set from the types present, so calling again replaces
	 * the earlier outcome. A null list leaves both false, which hides PROFILE_VARIABLE and
	 * TIME_ELAPSED.
	 */
	public void setProfileVariables(List<ProfileVariable> vars) {
		this.profileVariables = vars;
		this.hasBooleanVariables = false;
		this.hasTimestampVariables = false;
		if (vars != null) {
			for (ProfileVariable var : vars) {
				ProfileVariableType type = var.getType();
				if (type == ProfileVariableType.BOOLEAN) {
					this.hasBooleanVariables = true;
				}
				else if (type == ProfileVariableType.TIMESTAMP) {
					this.hasTimestampVariables = true;
				}
			}
		}
	}

	public void setCalendarMetaInfos(List<CalendarMetaInfo> calendarMetaInfos) {
		this.calendarMetaInfos = calendarMetaInfos;
	}

	/**
	 * @param locationEnabled
	 */
	public void setLocationEnabled(boolean locationEnabled) {
		this.hasLocation = locationEnabled;
	}
	
	/**
	 * opens the details activity for the given criterion type
	 * @param type
	 */
	private void openCriterionDetails(CriterionType type) {
		// No server info is required here. A null server info or a missing location only leaves
		// out the "serverLocation" extra.
		ProfileManager.setKeepActive(true);

		Intent i = new Intent(getActivity(), CriterionDetailsActivity.class);
		i.putExtra("criterionType", type);
		GeoLocation serverLocation = (this.serverInfo == null) ? null : this.serverInfo.getLocation();
		if (serverLocation != null) {
			// The location travels as its serialized string, which CriterionDetailsActivity reads
			// back with GeoLocation.parse.
			i.putExtra("serverLocation", serverLocation.serialize());
		}
		i.putStringArrayListExtra("profileVariables", ListConverter.scheduleTagsToStrings(this.profileVariables));
		// The details activity rebuilds these identifier strings with
		// ListConverter.stringsToIdentifiers.
		i.putStringArrayListExtra("calendarMetaInfos", ListConverter.identifiersToStrings(this.calendarMetaInfos));
		startActivityForResult(i, 0);
	}

	/**
	 * @param hasSwitches
	 */
	public void setSwitchEnabled(boolean hasSwitches) {
		this.hasSwitch = hasSwitches;
	}

	/**
	 * @param hasSliders
	 */
	public void setSliderEnabled(boolean hasSliders) {
		this.hasSlider = hasSliders;
	}

	/**
	 * @param hasValueDisplays
	 */
	public void setValueDisplayEnabled(boolean hasValueDisplays) {
		this.hasValueDisplay = hasValueDisplays;
	}

	/**
	 * @param dateRangeEnabled
	 */
	public void setDateRangeEnabled(boolean dateRangeEnabled) {
		this.hasDateRange = dateRangeEnabled;
	}

	/**
	 * @param sunDataEnabled
	 */
	public void setSunDataEnabled(boolean sunDataEnabled) {
		this.hasSunData = sunDataEnabled;
	}

}
