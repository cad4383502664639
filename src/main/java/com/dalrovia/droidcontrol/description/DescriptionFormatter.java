/*
 * Turns automation rules, their criteria and their actions from a profile into localized sentences
 * built from Android string resources. The constructor indexes every control collected from the
 * profile by its id, so criterion and action descriptions can later find device names and slider
 * or value-display settings. describeRule hands off to describeCriterionRule, which joins
 * describeCondition (a recursive walk over AND/OR trees down to leaf criteria) with
 * describeActions (a left fold over the action list). One Calendar and two lazily built DateFormat
 * fields are shared and changed by many calls, so one instance used from several threads at once
 * would mix those writes.
 */
package com.dalrovia.droidcontrol.description;

import android.content.Context;
import android.content.res.Resources;
import android.text.format.DateUtils;

import com.dalrovia.aycontrol.R;
import com.dalrovia.droidcontrol.BaseSettings;
import com.dalrovia.droidcontrol.config.ActionList;
import com.dalrovia.droidcontrol.config.ActionList.WriteAction;
import com.dalrovia.droidcontrol.config.Profile;
import com.dalrovia.droidcontrol.config.util.ActionCollector;
import com.dalrovia.droidcontrol.config.control.SliderConfig;
import com.dalrovia.droidcontrol.config.control.ValueDisplayConfig;
import com.dalrovia.droidcontrol.controls.ControlCollector;
import com.dalrovia.droidcontrol.controls.ControlEntry;
import com.dalrovia.droidcontrol.model.CriterionRule;
import com.dalrovia.droidcontrol.model.Rule;
import com.dalrovia.droidcontrol.model.action.Action;
import com.dalrovia.droidcontrol.model.action.ClearTimestampAction;
import com.dalrovia.droidcontrol.model.action.ControlAction;
import com.dalrovia.droidcontrol.model.action.NotificationAction;
import com.dalrovia.droidcontrol.model.action.PushBlindsAction;
import com.dalrovia.droidcontrol.model.action.PushButtonAction;
import com.dalrovia.droidcontrol.model.action.SaveTimestampAction;
import com.dalrovia.droidcontrol.model.action.SetProfileVariableAction;
import com.dalrovia.droidcontrol.model.action.SetSliderAction;
import com.dalrovia.droidcontrol.model.action.SetSwitchAction;
import com.dalrovia.droidcontrol.model.action.WaitAction;
import com.dalrovia.droidcontrol.criteria.AndCriterion;
import com.dalrovia.droidcontrol.criteria.CalendarCriterion;
import com.dalrovia.droidcontrol.criteria.ComparisonOperator;
import com.dalrovia.droidcontrol.criteria.ControlCriterion;
import com.dalrovia.droidcontrol.criteria.Criterion;
import com.dalrovia.droidcontrol.criteria.DateRangeCriterion;
import com.dalrovia.droidcontrol.criteria.DayOfMonth;
import com.dalrovia.droidcontrol.criteria.Weekday;
import com.dalrovia.droidcontrol.criteria.DayOfWeekCriterion;
import com.dalrovia.droidcontrol.criteria.OrCriterion;
import com.dalrovia.droidcontrol.criteria.ProfileVariableValueCriterion;
import com.dalrovia.droidcontrol.criteria.SliderValueCriterion;
import com.dalrovia.droidcontrol.criteria.SunAzimuthCriterion;
import com.dalrovia.droidcontrol.criteria.SunElevationCriterion;
import com.dalrovia.droidcontrol.criteria.SunriseSunsetCriterion;
import com.dalrovia.droidcontrol.criteria.SwitchIsCriterion;
import com.dalrovia.droidcontrol.criteria.TimeCriterion;
import com.dalrovia.droidcontrol.criteria.TimeElapsedCriterion;
import com.dalrovia.droidcontrol.criteria.TimeRangeCriterion;
import com.dalrovia.droidcontrol.criteria.ValueDisplayValueCriterion;
import com.dalrovia.droidcontrol.profile.ProfileVariableReference;
import com.dalrovia.droidcontrol.profile.ProfileVariableType;
import com.dalrovia.droidcontrol.proto.Realm;
import com.dalrovia.droidcontrol.schedule.NotificationRecipient;
import com.dalrovia.util.MediaButtonDescriber;
import com.dalrovia.util.StringUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.EnumSet;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Holds per-profile lookup state built once in the constructor; each describe method reads it to
 * produce one string and keeps no per-call state except the shared calendar.
 */
public class DescriptionFormatter {
    private final Context context;
    private final Resources resources;
    private final Profile config;
    /**
     * Filled only in the constructor. HashMap.put replaces an earlier entry, so if two collected
     * controls share an id, the later one wins. Read by describeDevice and by the slider and
     * value-display methods.
     */
    private final HashMap<String,ControlEntry> configsById  = new HashMap<String,ControlEntry>();
    /**
     * Resolves profile variable ids for describeTarget. The constructor swaps a null argument for
     * BracketResolver.DEFAULT, so this field is never null.
     */
    private final Resolver nameLookup;
    /**
     * Used only by lookupVariableName for calendar criteria. Unlike nameLookup, it gets no
     * default, so it must be non-null whenever a calendar criterion is described.
     */
    private final Resolver fallbackNameLookup;
    /**
     * Mutated by the time, time-range and day-name methods. Each one sets only the fields it
     * needs, and the rest keep whatever the last call or the current date left there.
     */
    private final Calendar calendar;
    /**
     * Evaluates a slider's write operation on the stored slider value to get the physical value
     * shown next to the percentage.
     */
    private final ExpressionEvaluator sliderConverter;

    /**
     * Built on first use by timeFormat() and then reused for the life of this instance.
     */
    private DateFormat timeFormat;

    /**
     * Built on first use by dayNameFormat(), with the locale read at that moment.
     */
    private DateFormat dayNameFormat;

    /**
     * Produces the device name that describeDevice puts in front of an optional target suffix.
     */
    private final MediaButtonDescriber deviceNames;

    public DescriptionFormatter(Context context, Profile config, Resolver nameLookup, Resolver fallbackNameLookup, Realm realm) {
        this.context = context;
        this.config = config;
        // A null primary resolver is replaced so that describeTarget can call resolve without a
        // null check.
        if (nameLookup == null) {
            nameLookup = BracketResolver.DEFAULT;
        }
        this.nameLookup = nameLookup;
        this.fallbackNameLookup = fallbackNameLookup;
        this.sliderConverter = new ExpressionEvaluator(realm);

        resources = context.getResources();
        calendar = new GregorianCalendar();

        // Every collected entry is keyed by its control's id. Later lookups by a criterion's or
        // action's control id depend on these keys matching.
        final ControlCollector collector = new ControlCollector(config);
        for (ControlEntry entry : collector.getEntries()) {
            configsById.put(entry.getControl().getId(), entry);
        }

        deviceNames = new MediaButtonDescriber(context);
    }

    /**
     * Only CRITERION rules are handled. Any other rule type leaves the switch and ends in
     * IllegalStateException.
     */
    public String describeRule(Rule rule) {
        switch (rule.getType()) {
            case CRITERION: {
                return describeCriterionRule((CriterionRule) rule);
            }
        }
        throw new IllegalStateException();
    }

    /**
     * The condition text is the first format argument and the joined action text is the second;
     * both come from the recursive describers below.
     */
    public String describeCriterionRule(CriterionRule criterionRule) {
        final Criterion value = criterionRule.getCriterion();
        final String criterion = describeCondition(value);
        final List<Action> actions = criterionRule.getActions();
        final String actionList = describeActions(actions);
        final String description = resources.getString(R.string.criterion_rule_description, criterion, actionList);
        return description;
    }

    /**
     * Dispatches on the criterion type. AND and OR come back here for each child, so nesting depth
     * sets the recursion depth. A type not listed throws IllegalStateException.
     */
    public String describeCondition(Criterion condition) {
        switch (condition.getType()) {
            case AND: {
                return describeAndCriterion((AndCriterion) condition);
            }
            case OR: {
                return describeOrCriterion((OrCriterion) condition);
            }
            case TIME: {
                return describeTimeCriterion((TimeCriterion) condition);
            }
            case TIME_RANGE: {
                return describeTimeRangeCriterion((TimeRangeCriterion) condition);
            }
            case DAY_OF_WEEK: {
                return describeDayOfWeekCriterion((DayOfWeekCriterion) condition);
            }
            case DATE_RANGE: {
                return describeDateRangeCriterion((DateRangeCriterion) condition);
            }
            case SWITCH_IS: {
                return describeSwitchCriterion((SwitchIsCriterion) condition);
            }
            case SLIDER_VALUE: {
                return describeSliderCriterion((SliderValueCriterion) condition);
            }
            case VALUE_DISPLAY_VALUE: {
                return describeValueDisplayCriterion((ValueDisplayValueCriterion) condition);
            }
            case SUNRISE_SUNSET: {
                return describeSunriseSunsetCriterion((SunriseSunsetCriterion) condition);
            }
            case SUN_AZIMUTH: {
                return describeSunAzimuthCriterion((SunAzimuthCriterion) condition);
            }
            case SUN_ELEVATION: {
                return describeSunElevationCriterion((SunElevationCriterion) condition);
            }
            case PROFILE_VARIABLE: {
                return describeProfileVariableCriterion((ProfileVariableValueCriterion) condition);
            }
            case TIME_ELAPSED: {
                return describeTimeElapsedCriterion((TimeElapsedCriterion) condition);
            }
            case CALENDAR: {
                return describeCalendarCriterion((CalendarCriterion) condition);
            }
            default: {
                throw new IllegalStateException();
            }
        }
    }

    /**
     * Folds the children from the left, passing the text built so far and the next child into the
     * AND format each time. For children A, (B or C), D the result is and(and(A, "(B or C)"), D).
     * An empty list uses its own string, and a single OR child is returned without parentheses.
     */
    public String describeAndCriterion(AndCriterion criterion) {
        String description;
        final List<Criterion> criteria = criterion.getCriteria();
        final int size = criteria.size();
        if (size == 0) {
            description = resources.getString(R.string.criterion_description_and_empty);
        } else {
            final Criterion first = criteria.get(0);
            description = describeCondition(first);
            if (size != 1) {
                // nested OR criteria are parenthesized inside an AND
                if (first instanceof OrCriterion) {
                    description = "(" + description + ")";
                }
                // The loop starts at the second child because the first one already seeded the
                // description.
                for (int i = 1; i < size; i++) {
                    final Criterion item = criteria.get(i);
                    String subDescription = describeCondition(item);
                    if (item instanceof OrCriterion) {
                        subDescription = "(" + subDescription + ")";
                    }
                    description = resources.getString(R.string.criterion_description_and, description, subDescription);
                }
            }
        }
        return description;
    }

    /**
     * Same left fold as the AND case but with no parentheses, so an AND nested inside an OR is
     * inserted as is. An empty list uses its own string.
     */
    public String describeOrCriterion(OrCriterion criterion) {
        String description;
        final List<Criterion> criteria = criterion.getCriteria();
        final int size = criteria.size();
        if (size == 0) {
            description = resources.getString(R.string.criterion_description_or_empty);
        } else {
            final Criterion first = criteria.get(0);
            description = describeCondition(first);
            if (size != 1) {
                for (int i = 1; i < size; i++) {
                    final Criterion item = criteria.get(i);
                    final String subDescription = describeCondition(item);
                    description = resources.getString(R.string.criterion_description_or, description, subDescription);
                }
            }
        }
        return description;
    }

    /**
     * Only hour and minute are set on the shared calendar; the time format shows the time of day,
     * so the date left in the calendar does not affect the text.
     */
    public String describeTimeCriterion(TimeCriterion criterion) {
        final DateFormat df = timeFormat();
        calendar.set(Calendar.HOUR_OF_DAY, criterion.getHour());
        calendar.set(Calendar.MINUTE, criterion.getMinute());
        final String timeStr = df.format(calendar.getTime());
        final String description = resources.getString(R.string.criterion_description_time, timeStr);
        return description;
    }

    /**
     * Both ends are formatted with the same shared calendar and format. Each string is produced
     * before the calendar is overwritten, so the order of the from and to steps matters.
     */
    public String describeTimeRangeCriterion(TimeRangeCriterion criterion) {
        final DateFormat df = timeFormat();

        calendar.set(Calendar.HOUR_OF_DAY, criterion.getFromHour());
        calendar.set(Calendar.MINUTE, criterion.getFromMinute());
        final String fromTimeStr = df.format(calendar.getTime());

        calendar.set(Calendar.HOUR_OF_DAY, criterion.getToHour());
        calendar.set(Calendar.MINUTE, criterion.getToMinute());
        final String toTimeStr = df.format(calendar.getTime());

        final String nextDay;
        // The next-day wording is chosen only when isEmpty() is true. Otherwise an empty string
        // goes in, so the third format argument adds nothing.
        if (criterion.isEmpty()) {
            nextDay = resources.getString(R.string.criterion_description_time_range_next_day);
        } else {
            nextDay = "";
        }

        final String description = resources.getString(R.string.criterion_description_time_range, fromTimeStr, toTimeStr, nextDay);
        return description;
    }

    /**
     * The count of selected days indexes the resource array directly, so that array needs one
     * entry for every possible set size, from none selected to all days.
     */
    public String describeDayOfWeekCriterion(DayOfWeekCriterion criterion) {
        final EnumSet<Weekday> days = criterion.getDays();
        final int size = days.size();
        // with more than four days selected, the excluded days are listed instead
        final String[] daysArray = dayNames(size > 4 ? EnumSet.complementOf(days) : days);
        // The array cast spreads the day names over the placeholders of the chosen pattern, so
        // each pattern must take exactly as many arguments as the names it is given.
        final String description = String.format(context.getResources().getStringArray(R.array.criterion_description_day_of_week)[size], (Object[]) daysArray);
        return description;
    }

    /**
     * The start is inclusive and the end exclusive. Both are shown as a day and month with no
     * year.
     */
    public String describeDateRangeCriterion(DateRangeCriterion criterion) {
        final DayOfMonth from = criterion.getFromInclusive();
        final DayOfMonth to = criterion.getToExclusive();
        final String fromStr = formatDate(from);
        final String toStr = formatDate(to);
        final String nextYear;
        // The next-year wording is added when differenceFrom returns zero or more for these two
        // days. Otherwise an empty third argument is passed.
        if (from.differenceFrom(to) >= 0) {
            nextYear = resources.getString(R.string.criterion_description_date_range_next_year);
        } else {
            nextYear = "";
        }
        final String description = resources.getString(R.string.criterion_description_date_range, fromStr, toStr, nextYear);
        return description;
    }

    /**
     * Builds a calendar in the fixed year 2000 only to get a timestamp. GregorianCalendar takes
     * zero-based months, so getMonth is used here as a zero-based month. 2000 is a leap year, so
     * the 29th of February can still be built.
     */
    private String formatDate(DayOfMonth dayOfMonth) {
        final int month = dayOfMonth.getMonth();
        final int day = dayOfMonth.getDay();
        final GregorianCalendar cal = new GregorianCalendar(2000, month, day, 0, 0);
        final long ts = cal.getTimeInMillis();
        // FORMAT_NO_YEAR keeps the placeholder year out of the text, and the layout follows the
        // device's date settings through DateUtils.
        final String formatted = DateUtils.formatDateTime(context, ts, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR);
        return formatted;
    }

    /**
     * The status text is the device name, plus the criterion's context name in parentheses when
     * there is one. describeDevice gives null for a control id it does not know.
     */
    public String describeSwitchCriterion(SwitchIsCriterion criterion) {
        final String controlName = criterion.getControl();
        final String status = describeDevice(controlName, describeCriterionTarget(criterion));
        final int resId;

        if (criterion.getOn()) {
            resId = R.string.criterion_description_switch_is_on;
        } else {
            resId = R.string.criterion_description_switch_is_off;
        }

        final String description = resources.getString(resId, status);
        return description;
    }

    /**
     * The percentage always comes from the stored value, for example 0.25 gives 25. The physical
     * value is replaced only when the control is known, is a slider and has a WRITE step with an
     * operation.
     */
    public String describeSliderCriterion(SliderValueCriterion criterion) {
        final String controlName = criterion.getControl();
        final String status = describeDevice(controlName, describeCriterionTarget(criterion));

        int percent = (int) Math.round(100 * criterion.getValue());
        double physicalValue = criterion.getValue();

        final ControlEntry controlEntry = configsById.get(criterion.getControl());
        if (controlEntry != null) {
            // The entry's control is cast to SliderConfig, so a slider criterion whose id names
            // another kind of control fails here with ClassCastException.
            final SliderConfig sliderConfig = (SliderConfig) controlEntry.getControl();
            if (sliderConfig != null) {
                final WriteAction writeAction = findWriteStep(sliderConfig.getSliderSequence());
                if (writeAction != null) {
                    if (writeAction.getOperation() != null) {
                        physicalValue = convertSliderValue(physicalValue, writeAction);
                    }
                }
            }
        }
        
        // The operator picks the pattern. Every slider pattern takes the status, then the physical
        // value as a double, then the integer percentage.
        final int resId = sliderComparisonResId(criterion.getOperator());
        final String description = resources.getString(resId, status, physicalValue, percent);
        return description;
    }

    /**
     * Returns the first WRITE step in the slider's sequence and stops there. Later WRITE steps are
     * ignored, and null is returned when there is none.
     */
    private ActionList.WriteAction findWriteStep(ActionList sliderSequence) {
        WriteAction result = null;
        for (ActionList.Action step : sliderSequence) {
            if (step.getType() == ActionList.ActionType.WRITE) {
                result = (WriteAction) step;
                break;
            }
        }
        return result;
    }

    /**
     * The comparison subtype shows the stored value unconverted. The mapping subtype shows the
     * caption of one configured display text instead of a number.
     */
    public String describeValueDisplayCriterion(ValueDisplayValueCriterion criterion) {
        final String controlName = criterion.getControl();
        final String status = describeDevice(controlName, describeCriterionTarget(criterion));
        final int resId;
        final String description;

        switch (criterion.getSubtype()) {
            case COMPARISON_OPERATOR: {
                final double physicalValue = criterion.getValue();
                resId = valueDisplayComparisonResId(criterion.getOperator());
                description = resources.getString(resId, status, physicalValue);
                break;
            }
            case MAPPING_INDEX: {
                final int mappingIndex = criterion.getMappingIndex();
                // This lookup has no null check. The control must be in configsById and be a
                // ValueDisplayConfig, and the mapping index must fall inside its display-text
                // list, or this throws.
                final ValueDisplayConfig config = (ValueDisplayConfig) configsById.get(criterion.getControl()).getControl();
                final List<ValueDisplayConfig.DisplayText> texts = config.getDisplayTexts();
                final ValueDisplayConfig.DisplayText displayText = texts.get(mappingIndex);
                final String caption = displayText.getDescription().getLocalized();
                description = resources.getString(R.string.criterion_description_value_display_mapping_equal, status, caption);
                break;
            }
            default: {
                throw new IllegalArgumentException("Unhandled subtype: " + criterion.getSubtype());
            }
        }
        return description;
    }

    /**
     * The offset is split as minutes: its absolute value divided by 60 gives hours and the
     * remainder gives minutes. The sign picks before (negative) or after (positive).
     */
    private String describeSunriseSunsetCriterion(SunriseSunsetCriterion criterion) {
        final String description;
        final boolean sunrise = criterion.isSunrise();
        int offset = criterion.getOffset();
        if (offset == 0) {
            if (sunrise) {
                description = resources.getString(R.string.criterion_description_sunrise_exactly);
            } else {
                description = resources.getString(R.string.criterion_description_sunset_exactly);
            }
        } else {
            // For example, an offset of -90 gives 1 hour 30 minutes and the sunrise or sunset
            // before hh:mm string. An offset of 45 gives 0 hours, so the plural minutes-only
            // string is used with 45.
            final int hours = Math.abs(offset) / 60;
            final int minutes = Math.abs(offset) % 60;
            if (sunrise) {
                if (offset < 0) {
                    if (hours == 0) {
                        // getQuantityString uses minutes both to pick the plural form and as the
                        // format argument.
                        description = resources.getQuantityString(R.plurals.criterion_description_sunrise_before_mm, minutes, minutes);
                    } else {
                        description = resources.getString(R.string.criterion_description_sunrise_before_hh_mm, hours, minutes);
                    }
                } else {
                    if (hours == 0) {
                        description = resources.getQuantityString(R.plurals.criterion_description_sunrise_after_mm, minutes, minutes);
                    } else {
                        description = resources.getString(R.string.criterion_description_sunrise_after_hh_mm, hours, minutes);
                    }
                }
            } else {
                if (offset < 0) {
                    if (hours == 0) {
                        description = resources.getQuantityString(R.plurals.criterion_description_sunset_before_mm, minutes, minutes);
                    } else {
                        description = resources.getString(R.string.criterion_description_sunset_before_hh_mm, hours, minutes);
                    }
                } else {
                    if (hours == 0) {
                        description = resources.getQuantityString(R.plurals.criterion_description_sunset_after_mm, minutes, minutes);
                    } else {
                        description = resources.getString(R.string.criterion_description_sunset_after_hh_mm, hours, minutes);
                    }
                }
            }
        }
        return description;
    }

    /**
     * A range check shows both azimuth bounds. A single-value check shows only the from bound, and
     * the to bound is not read.
     */
    private String describeSunAzimuthCriterion(SunAzimuthCriterion criterion) {
        final String description;
        if (criterion.isCheckRange()) {
            description = resources.getString(R.string.criterion_description_sun_azimuth_range, criterion.getAzimuthFrom(), criterion.getAzimuthTo());
        } else {
            description = resources.getString(R.string.criterion_description_sun_azimuth_value, criterion.getAzimuthFrom());
        }
        return description;
    }

    /**
     * Each elevation bound comes with its own morning or evening word from its ante-meridiem flag.
     * A single value uses only the from bound and the from flag.
     */
    private String describeSunElevationCriterion(SunElevationCriterion criterion) {
        final String description;
        if (criterion.isCheckRange()) {
            final String fromPhase = describeSunElevationPhase(criterion.isAnteMeridiemFrom());
            final String toPhase = describeSunElevationPhase(criterion.isAnteMeridiemTo());
            description = resources.getString(R.string.criterion_description_sun_elevation_range, criterion.getElevationFrom(), fromPhase, criterion.getElevationTo(), toPhase);
        } else {
            final String phase = describeSunElevationPhase(criterion.isAnteMeridiemFrom());
            description = resources.getString(R.string.criterion_description_sun_elevation_value, criterion.getElevationFrom(), phase);
        }
        return description;
    }

    /**
     * Only boolean variables get a real description. Every other type gets a fixed placeholder
     * string and its value is not read.
     */
    private String describeProfileVariableCriterion(ProfileVariableValueCriterion criterion) {
        final String description;
        final ProfileVariableReference variable = criterion.getVariable();
        if (variable.getType() != ProfileVariableType.BOOLEAN) {
            description = resources.getString(R.string.criterion_description_profile_variable_future_version);
        } else {
            // The value is held as an Object and unboxed as a Boolean. For a boolean variable it
            // must be a non-null Boolean, or this cast or unboxing throws.
            final boolean value = (Boolean) criterion.getValue();
            final String visible = describeTarget(variable);
            final int resId;
            if (value) {
                resId = R.string.criterion_description_boolean_profile_variable_on;
            } else {
                resId = R.string.criterion_description_boolean_profile_variable_off;
            }
            description = resources.getString(resId, visible);
        }
        return description;
    }

    private String describeTimeElapsedCriterion(TimeElapsedCriterion criterion) {
        final String target = describeTarget(criterion.getVariable());
        // Milliseconds are truncated to whole seconds, so 1500 becomes 1. The seconds value
        // selects the plural form (narrowed to int) and is also the first format argument,
        // followed by the target name. The target is the variable name from nameLookup.
        final long seconds = criterion.getMillis() / 1000;
        final String minutes = resources.getQuantityString(R.plurals.criterion_description_time_elapsed, (int) seconds, seconds, target);
        return minutes;
    }

    /**
     * The calendar id is resolved through the fallback resolver, not through nameLookup as the
     * profile-variable criteria are.
     */
    private String describeCalendarCriterion(CalendarCriterion criterion) {
        final String target = lookupVariableName(criterion.getId());
        return resources.getString(R.string.criterion_description_calendar, target);
    }

    private String describeSunElevationPhase(boolean morning) {
        return resources.getString(morning ? R.string.criterion_description_sun_elevation_morning : R.string.criterion_description_sun_elevation_evening);
    }

    /**
     * The action's context id is looked up in the profile through ActionCollector. A null context
     * gives null, which describeDevice treats as having no suffix.
     */
    private String describeActionTarget(ControlAction action) {
        return lookupName(action.getContext());
    }

    /**
     * Same lookup as for actions, applied to a control criterion's context id.
     */
    private String describeCriterionTarget(ControlCriterion criterion) {
        return lookupName(criterion.getContext());
    }

    private String lookupName(String id) {
        return id == null ? null : ActionCollector.findValue(config, id);
    }


    /**
     * Left fold like describeOrCriterion: each further action is joined to the text so far with
     * the list pattern. An empty list gives a dedicated string.
     */
    public String describeActions(List<Action> actions) {
        String description;

        int size = actions.size();
        if (size == 0) {
            description = resources.getString(R.string.actions_empty);
        } else {
            description = describeAction(actions.get(0));
            if (size != 1) {
                for (int i = 1; i < size; i++) {
                    final String subDescription = describeAction(actions.get(i));
                    description = resources.getString(R.string.actions_and_format_string, description, subDescription);
                }
            }
        }

        return description;
    }


    /**
     * A null action gives a null description instead of throwing. An action type not listed throws
     * IllegalStateException.
     */
    public String describeAction(Action action) {
        final String description;

        if (action == null) {
            description = null;
        } else {
            switch (action.getType()) {
                case SET_SWITCH: {
                    description = describeSetSwitchAction((SetSwitchAction) action);
                    break;
                }
                case SET_SLIDER: {
                    description = describeSetSliderAction((SetSliderAction) action);
                    break;
                }
                case PUSH_BUTTON: {
                    description = describePushButtonAction((PushButtonAction) action);
                    break;
                }
                case PUSH_BLINDS: {
                    description = describePushBlindsAction((PushBlindsAction) action);
                    break;
                }
                case WAIT: {
                    description = describeWaitAction((WaitAction) action);
                    break;
                }
                case NOTIFICATION:
                    description = describeNotificationAction((NotificationAction) action);
                    break;
                case SET_PROFILE_VARIABLE:
                    description = describeSetProfileVariableAction((SetProfileVariableAction) action);
                    break;
                case SAVE_TIMESTAMP:
                    description = describeSaveTimestampAction((SaveTimestampAction) action);
                    break;
                case CLEAR_TIMESTAMP:
                    description = describeClearTimestampAction((ClearTimestampAction) action);
                    break;
                default: {
                    throw new IllegalStateException();
                }
            }
        }

        return description;
    }

    /**
     * The switch target is the device name with an optional context suffix, and the boolean value
     * picks the on or off pattern.
     */
    public String describeSetSwitchAction(SetSwitchAction setSwitchAction) {
        final String controlName = setSwitchAction.getControl();
        final String target = describeDevice(controlName, describeActionTarget(setSwitchAction));
        final String description;
        final int res;
        if (setSwitchAction.getValue()) {
            res = R.string.action_set_switch_on_format_string;
        } else {
            res = R.string.action_set_switch_off_format_string;
        }
        description = resources.getString(res, target);
        return description;
    }

    /**
     * Same conversion rule as the slider criterion: the first WRITE step's operation, if any,
     * turns the stored value into the physical value shown.
     */
    public String describeSetSliderAction(SetSliderAction setSliderAction) {
        final String controlName = setSliderAction.getControl();
        final String target = describeDevice(controlName, describeActionTarget(setSliderAction));

        double physicalValue = setSliderAction.getValue();

        // The entry is used without a null check, so the action's control id must be present in
        // configsById. The cast also requires that control to be a slider.
        final ControlEntry controlEntry = configsById.get(setSliderAction.getControl());
        final SliderConfig sliderConfig = (SliderConfig) controlEntry.getControl();
        if (sliderConfig != null) {
            final WriteAction writeAction = findWriteStep(sliderConfig.getSliderSequence());
            if (writeAction != null) {
                if (writeAction.getOperation() != null) {
                    physicalValue = convertSliderValue(physicalValue, writeAction);
                }
            }
        }

        // The percentage comes from the unconverted stored value, for example 0.4 gives 40,
        // whatever the physical conversion returned.
        int percent = (int) Math.round(100 * setSliderAction.getValue());
        int res = R.string.action_set_slider_format_string;
        final String description = resources.getString(res, target, physicalValue, percent);
        return description;
    }

    /**
     * The evaluator's result must be a Long or a Double. A Long such as 12 is widened to 12.0, and
     * any other type fails the Double cast.
     */
    private double convertSliderValue(double physicalValue, WriteAction writeAction) {
        final Object o = sliderConverter.evaluate(writeAction.getOperation(), physicalValue);
        final double converted;
        if (o instanceof Long) {
            converted = ((Long) o).doubleValue();
        } else {
            converted = (Double) o;
        }
        return converted;
    }

    /**
     * Any event other than BUTTON_PRESSED is described as a release. The press or release word is
     * the first format argument and the device text is the second.
     */
    public String describePushButtonAction(PushButtonAction pushButtonAction) {
        String press;
        if (pushButtonAction.getEvent() == PushButtonAction.ButtonEvent.BUTTON_PRESSED) {
            press = resources.getString(R.string.press);
        } else {
            press = resources.getString(R.string.release);
        }
        final String controlName = pushButtonAction.getControl();
        final String target = describeDevice(controlName, describeActionTarget(pushButtonAction));
        final int res = R.string.action_push_button_format_string;
        final String description = resources.getString(res, press, target);
        return description;
    }

    /**
     * The blinds direction picks one of four patterns, and the device text is the only argument.
     */
    public String describePushBlindsAction(PushBlindsAction pushBlindsAction) {
        final String controlName = pushBlindsAction.getControl();
        final String target = describeDevice(controlName, describeActionTarget(pushBlindsAction));
        final int res = blindsDirectionResId(pushBlindsAction.getEvent());
        final String description = resources.getString(res, target);
        return description;
    }


    /**
     * The delay is in milliseconds. For example, 120000 gives 2 minutes, 5000 gives 5 seconds, and
     * 1500 gives 1500 milliseconds. A zero delay passes the first test and is shown as 0 minutes.
     */
    public String describeWaitAction(WaitAction waitAction) {
        final int time = waitAction.getDelay();
        int actualTime;
        String unit;
        // use the largest unit that divides the delay evenly
        if (time % 60000 == 0) {
            actualTime = time / 60000;
            // The count only picks the plural form of the unit word. The number itself goes into
            // the final pattern as its first argument.
            unit = resources.getQuantityString(R.plurals.minutes, actualTime);
        } else if (time % 1000 == 0) {
            actualTime = time / 1000;
            unit = resources.getQuantityString(R.plurals.seconds, actualTime);
        } else {
            actualTime = time;
            unit = resources.getQuantityString(R.plurals.milliseconds, actualTime);
        }
        final String description = resources.getString(R.string.action_wait_format_string, actualTime, unit);
        return description;
    }

    /**
     * Recipient display names are joined with a comma and a space in the order given by
     * getRecipients, then passed after the message text.
     */
    public String describeNotificationAction(NotificationAction action) {
        final String message = action.getMessage();
        final ArrayList<String> names = new ArrayList<String>();
        for (NotificationRecipient recipient : action.getRecipients()) {
            names.add(recipient.getDisplayName());
        }
        final String recipients = StringUtils.join(names, ", ");
        final int res = R.string.action_notification_format_string;
        final String description = resources.getString(res, message, recipients);
        return description;
    }

    /**
     * Mirrors the profile-variable criterion: non-boolean variables get the same placeholder
     * string, and boolean ones pick the set-on or set-off pattern.
     */
    public String describeSetProfileVariableAction(SetProfileVariableAction action) {
        final String description;
        final ProfileVariableReference reference = action.getProfileVariableReference();
        if (reference.getType() != ProfileVariableType.BOOLEAN) {
            description = resources.getString(R.string.criterion_description_profile_variable_future_version);
        } else {
            final boolean value = (Boolean) action.getValue();
            final String visible = describeTarget(reference);
            final int resId;
            if (value) {
                resId = R.string.action_description_set_boolean_profile_variable_on;
            } else {
                resId = R.string.action_description_set_boolean_profile_variable_off;
            }
            description = resources.getString(resId, visible);
        }
        return description;
    }

    /**
     * Only the variable's resolved name goes into the text. Nothing about the timestamp value is
     * shown.
     */
    public String describeSaveTimestampAction(SaveTimestampAction action) {
        final String visible = describeTarget(action.getProfileVariableReference());
        final String description = resources.getString(R.string.action_description_save_timestamp, visible);
        return description;
    }

    public String describeClearTimestampAction(ClearTimestampAction action) {
        final String visible = describeTarget(action.getProfileVariableReference());
        final String description = resources.getString(R.string.action_description_clear_timestamp, visible);
        return description;
    }



    /**
     * Maps each comparison operator to its slider pattern. All these patterns take the same three
     * arguments: status, physical value and percentage.
     */
    private int sliderComparisonResId(ComparisonOperator operator) {
        final int resId;
        switch (operator) {
            case LESS_THAN: {
                resId = R.string.criterion_description_slider_value_less_than;
                break;
            }
            case LESS_OR_EQUAL: {
                resId = R.string.criterion_description_slider_value_less_or_equal;
                break;
            }
            case GREATER_THAN: {
                resId = R.string.criterion_description_slider_value_greater_than;
                break;
            }
            case GREATER_OR_EQUAL: {
                resId = R.string.criterion_description_slider_value_greater_or_equal;
                break;
            }
            case EQUAL_TO: {
                resId = R.string.criterion_description_slider_value_equal_to;
                break;
            }
            case NOT_EQUAL_TO: {
                resId = R.string.criterion_description_slider_value_not_equal_to;
                break;
            }
            default: {
                throw new IllegalStateException();
            }
        }
        return resId;
    }

    /**
     * Same operator mapping as for sliders but with separate value-display strings. Those patterns
     * get only the status and the raw value.
     */
    private int valueDisplayComparisonResId(ComparisonOperator operator) {
        final int resId;
        switch (operator) {
            case LESS_THAN: {
                resId = R.string.criterion_description_value_display_value_less_than;
                break;
            }
            case LESS_OR_EQUAL: {
                resId = R.string.criterion_description_value_display_value_less_or_equal;
                break;
            }
            case GREATER_THAN: {
                resId = R.string.criterion_description_value_display_value_greater_than;
                break;
            }
            case GREATER_OR_EQUAL: {
                resId = R.string.criterion_description_value_display_value_greater_or_equal;
                break;
            }
            case EQUAL_TO: {
                resId = R.string.criterion_description_value_display_value_equal_to;
                break;
            }
            case NOT_EQUAL_TO: {
                resId = R.string.criterion_description_value_display_value_not_equal_to;
                break;
            }
            default: {
                throw new IllegalStateException();
            }
        }
        return resId;
    }

    /**
     * Each of the four blinds directions has its own pattern, and any other value throws
     * IllegalStateException.
     */
    private int blindsDirectionResId(PushBlindsAction.BlindsDirection direction) {
        final int resId;
        switch (direction) {
            case DOWN: {
                resId = R.string.action_push_blinds_down_format_string;
                break;
            }
            case DOWN_LONG: {
                resId = R.string.action_push_blinds_down_long_format_string;
                break;
            }
            case UP: {
                resId = R.string.action_push_blinds_up_format_string;
                break;
            }
            case UP_LONG: {
                resId = R.string.action_push_blinds_up_long_format_string;
                break;
            }
            default: {
                throw new IllegalStateException();
            }
        }
        return resId;
    }

    /**
     * Names appear in EnumSet iteration order, which is the enum's declaration order, not the
     * order in which days were chosen.
     */
    private String[] dayNames(EnumSet<Weekday> days) {
        final String[] result = new String[days.size()];
        int i = 0;
        for (Weekday day : days) {
            result[i++] = dayName(day);
        }
        return result;
    }

    /**
     * Setting DAY_OF_WEEK moves the shared calendar to that weekday, and the full-name pattern
     * turns it into a localized day name. getCalendarDay must return a Calendar day-of-week value.
     */
    private String dayName(Weekday day) {
        calendar.set(Calendar.DAY_OF_WEEK, day.getCalendarDay());
        return dayNameFormat().format(calendar.getTime());
    }

    /**
     * Android's time format follows the device's 12- or 24-hour setting as read on first use. A
     * later change to that setting does not reach this cached instance.
     */
    private DateFormat timeFormat() {
        if (timeFormat == null) {
            this.timeFormat = android.text.format.DateFormat.getTimeFormat(context);
        }
        return timeFormat;
    }

    /**
     * Uses the app's language setting when one is set and the default locale otherwise. The result
     * is cached, so a language change after first use is not picked up by this instance.
     */
    private DateFormat dayNameFormat() {
        if (dayNameFormat == null) {
            final String lang = BaseSettings.getLanguage();
            final Locale locale = lang == null ? Locale.getDefault() : new Locale(lang);
            dayNameFormat = new SimpleDateFormat("EEEE", locale);
        }
        return dayNameFormat;
    }

    /**
     * Returns null when the control id is unknown. Otherwise it returns the device name, with the
     * target in parentheses only when the target is non-null and non-empty, so "Lamp" with "Hall"
     * gives "Lamp (Hall)".
     */
    private String describeDevice(String controlName, String target) {
        final ControlEntry entry = configsById.get(controlName);
        final String description;
        if (entry == null) {
            description = null;
        } else {
            final StringBuilder sb = new StringBuilder();
            final String deviceName = deviceNames.describe(entry.getControl());
            sb.append(deviceName);
            if (target != null && !target.isEmpty()) {
                sb.append(" (");
                sb.append(target);
                sb.append(")");
            }
            description = sb.toString();
        }
        return description;
    }

    /**
     * Resolves a profile variable's id through the primary resolver. It is used by the boolean,
     * elapsed-time and timestamp descriptions.
     */
    private String describeTarget(ProfileVariableReference reference) {
        final String variableId = reference.getId();
        final String variableName = nameLookup.resolve(variableId);
        return variableName;
    }

    /**
     * The only user of the fallback resolver; the id is passed through unchanged.
     */
    private String lookupVariableName(String variableId) {
        final String variableName = fallbackNameLookup.resolve(variableId);
        return variableName;
    }
}
