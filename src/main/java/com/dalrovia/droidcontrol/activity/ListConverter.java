package com.dalrovia.droidcontrol.activity;

import com.dalrovia.calendar.CalendarMetaInfo;
import com.dalrovia.droidcontrol.profile.ProfileVariable;
import com.dalrovia.droidcontrol.profile.ProfileVariableAndValue;

import java.util.ArrayList;
import java.util.List;

/**
 * Each pair of methods maps null to null, an empty list to an empty list, and keeps the element
 * order.
 */
public class ListConverter {
	
	/**
	 * Returns ArrayList rather than List so the result can be stored directly where an
	 * ArrayList<String> is required.
	 */
	public static ArrayList<String> tagsToStrings(List<ProfileVariableAndValue> tags) {
		ArrayList<String> result;
		if(tags == null) {
			result = null;
		} else {
			result = new ArrayList<>();
			for(ProfileVariableAndValue tag : tags) {
				result.add(tag.toJsonObject().toString());	// Generate the assignment string
			}
		}
		return result;
	}
	
	public static List<ProfileVariableAndValue> stringsToTags(List<String> strings) {
		List<ProfileVariableAndValue> result;
		if(strings == null) {
			result = null;
		} else {
			result = new ArrayList<>();
			for(String string : strings) {
				// A round trip relies on fromJson accepting exactly what toJsonObject().toString()
				// produces.
				result.add(ProfileVariableAndValue.fromJson(string));	// Parse the assignment string
			}
		}
		return result;
	}
	
	public static ArrayList<String> scheduleTagsToStrings(List<ProfileVariable> tags) {
		ArrayList<String> result;
		if(tags == null) {
			result = null;
		} else {
			result = new ArrayList<>();
			for(ProfileVariable tag : tags) {
				result.add(tag.toJsonObject().toString());	// Generate the schedule string
			}
		}
		return result;
	}
	
	public static List<ProfileVariable> stringsToScheduleTags(List<String> strings) {
		List<ProfileVariable> result;
		if(strings == null) {
			result = null;
		} else {
			result = new ArrayList<>();
			for(String string : strings) {
				// Must accept the output of toJsonObject().toString() for a round trip.
				ProfileVariable variable = ProfileVariable.fromJson(string);	// Parse the variable string
				result.add(variable);
			}
		}
		return result;
	}
	
	public static ArrayList<String> identifiersToStrings(List<CalendarMetaInfo> calendars) {
		ArrayList<String> result;
		if(calendars == null) {
			result = null;
		} else {
			result = new ArrayList<>();
			for(CalendarMetaInfo calendar : calendars) {
				result.add(calendar.toJson().toString());	// Generate the identifier string
			}
		}
		return result;
	}
	
	public static List<CalendarMetaInfo> stringsToIdentifiers(List<String> strings) {
		List<CalendarMetaInfo> result;
		if(strings == null) {
			result = null;
		} else {
			result = new ArrayList<>();
			for(String string : strings) {
				// Must accept the output of toJson().toString() for a round trip.
				CalendarMetaInfo variable = CalendarMetaInfo.fromJson(string);	// Parse the identifier string
				result.add(variable);
			}
		}
		return result;
	}
}
