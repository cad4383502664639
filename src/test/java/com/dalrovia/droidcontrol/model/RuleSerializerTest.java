/*
 * Round-trips every criterion and action type, and a whole rule, through their serializers. It
 * also feeds hand-written JSON text with bad types, times or control references to the parsers and
 * expects RuleException. validator builds a small profile with one control of each kind the
 * criteria and actions name. Every parse call takes a ControlValidator over that profile, so
 * control references are checked while reading. criteria and actions return fresh lists with one
 * instance per type, nested And/Or included; the tests both write these and read them back.
 */
package com.dalrovia.droidcontrol.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dalrovia.droidcontrol.config.DefaultLocale;
import com.dalrovia.droidcontrol.config.Language;
import com.dalrovia.droidcontrol.config.LocalizedString;
import com.dalrovia.droidcontrol.config.Profile;
import com.dalrovia.droidcontrol.config.control.BlindsConfig;
import com.dalrovia.droidcontrol.config.control.ButtonConfig;
import com.dalrovia.droidcontrol.config.control.SliderConfig;
import com.dalrovia.droidcontrol.config.control.SwitchConfig;
import com.dalrovia.droidcontrol.config.control.ValueDisplayConfig;
import com.dalrovia.droidcontrol.criteria.AndCriterion;
import com.dalrovia.droidcontrol.criteria.CalendarCriterion;
import com.dalrovia.droidcontrol.criteria.ComparisonOperator;
import com.dalrovia.droidcontrol.criteria.Criterion;
import com.dalrovia.droidcontrol.criteria.DateRangeCriterion;
import com.dalrovia.droidcontrol.criteria.DayOfMonth;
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
import com.dalrovia.droidcontrol.criteria.Weekday;
import com.dalrovia.droidcontrol.model.action.Action;
import com.dalrovia.droidcontrol.model.action.ClearTimestampAction;
import com.dalrovia.droidcontrol.model.action.NotificationAction;
import com.dalrovia.droidcontrol.model.action.PushBlindsAction;
import com.dalrovia.droidcontrol.model.action.PushButtonAction;
import com.dalrovia.droidcontrol.model.action.SaveTimestampAction;
import com.dalrovia.droidcontrol.model.action.SetProfileVariableAction;
import com.dalrovia.droidcontrol.model.action.SetSliderAction;
import com.dalrovia.droidcontrol.model.action.SetSwitchAction;
import com.dalrovia.droidcontrol.model.action.WaitAction;
import com.dalrovia.droidcontrol.profile.ProfileVariableReference;
import com.dalrovia.droidcontrol.profile.ProfileVariableType;
import com.dalrovia.droidcontrol.schedule.ProfilePageKey;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rule, criterion and action serializers: what they write reads back the same, and what they refuse. */
@RunWith(RobolectricTestRunner.class)
public class RuleSerializerTest {

    /**
     * Shared by criteria and actions so both sides refer to the same variables. The boolean one
     * serves value comparison and setting; the timestamp one serves saving, clearing and
     * elapsed-time checks.
     */
    private static final ProfileVariableReference AWAY = new ProfileVariableReference("v1", ProfileVariableType.BOOLEAN);
    private static final ProfileVariableReference STAMP = new ProfileVariableReference("v2", ProfileVariableType.TIMESTAMP);

    private static ControlValidator validator() {
        // The ids switch, slider, button, blinds and display are the ones the criteria and actions
        // refer to. A reference to any other id, or to an id of the wrong kind, is what the
        // refusal test expects to fail.
        Profile profile = new Profile("p", new LocalizedString(Language.ENGLISH, "P"), DefaultLocale.getInstance());
        profile.addControl(new SwitchConfig("switch", label(), null, null));
        profile.addControl(new SliderConfig("slider", label(), null, null, null, 200));
        profile.addControl(new ButtonConfig("button", label(), null, null));
        profile.addControl(new BlindsConfig("blinds", label(), true, null, null, null, null, null, null, null));
        profile.addControl(new ValueDisplayConfig("display", label(), true, null, null, null, 1, null));
        return new ControlValidator(profile);
    }

    private static LocalizedString label() {
        return new LocalizedString(Language.ENGLISH, "control");
    }

    /**
     * Builds new objects on each call. Later tests pick entries by position (0 the time, 1 the
     * time range, 3 the date range), so the order must stay.
     */
    private static List<Criterion> criteria() {
        return Arrays.asList(
                new TimeCriterion(6, 5),
                new TimeRangeCriterion(22, 0, 6, 30),
                new DayOfWeekCriterion(EnumSet.of(Weekday.MONDAY, Weekday.SUNDAY)),
                new DateRangeCriterion(new DayOfMonth(1, 10), new DayOfMonth(1, 2), new HashSet<>(Arrays.asList(new DayOfMonth(24, 11)))),
                new CalendarCriterion("cal", new HashSet<>(Arrays.asList("Holiday"))),
                new SwitchIsCriterion("switch", "On", true),
                new SliderValueCriterion("slider", "50 %", ComparisonOperator.GREATER_OR_EQUAL, 0.5),
                new ValueDisplayValueCriterion("display", "21 °C", false, ComparisonOperator.LESS_THAN, 21.0),
                new ProfileVariableValueCriterion(AWAY, ComparisonOperator.EQUAL_TO, true),
                new TimeElapsedCriterion(STAMP, 90000L),
                new SunriseSunsetCriterion(false, -15),
                new SunAzimuthCriterion(true, 90.0, 180.0, true, 10.0),
                new SunElevationCriterion(true, 5.0, true, 20.0, false),
                new AndCriterion(new ArrayList<>(Arrays.asList(new TimeCriterion(7, 0), new OrCriterion(new ArrayList<>(Arrays.asList(
                        new SwitchIsCriterion("switch", "Off", false), new SunriseSunsetCriterion(true, 0))))))));
    }

    /**
     * One instance of each action kind. The notification text holds double quotes, so the round
     * trip also covers quotes inside written text.
     */
    private static List<Action> actions() {
        return Arrays.asList(
                new SetSwitchAction("switch", "On", true),
                new SetSliderAction("slider", "30 %", 0.3),
                new PushButtonAction("button", "Press", PushButtonAction.ButtonEvent.BUTTON_PRESSED),
                new PushBlindsAction("blinds", "Down", PushBlindsAction.BlindsDirection.DOWN_LONG),
                new WaitAction(30),
                new NotificationAction("Door \"front\" open", NotificationAction.NotificationSound.NONE, new ProfilePageKey("p", "kitchen", 0), new ArrayList<>()),
                new SetProfileVariableAction(AWAY, false),
                new SaveTimestampAction(STAMP),
                new ClearTimestampAction(STAMP));
    }

    @Test
    public void everyCriterionTypeReadsBackAsWritten() throws Exception {
        ControlValidator validator = validator();
        // The written form goes to its string, is rebuilt from it and passed to Criterion.parse.
        // The class must be the same, and writing the result again must give the identical string,
        // so no field is lost, changed or reordered.
        for (Criterion criterion : criteria()) {
            org.b.d json = criterion.toJson();
            assertEquals(criterion.getType().name(), json.k("type"));
            Criterion read = Criterion.parse(new org.b.d(json.toString()), validator);
            assertSame(criterion.getClass(), read.getClass());
            assertEquals(json.toString(), read.toJson().toString());
        }
        // TimeCriterion(6, 5) is written as 06:05: hour, then minute, each padded to two digits.
        assertEquals("06:05", criteria().get(0).toJson().k("at"));
        // DayOfMonth(1, 10) is written as Nov 1 and DayOfMonth(24, 11) as Dec 24. So the arguments
        // are day, then month counted from 0 (10 → November, 11 → December).
        org.b.d dates = criteria().get(3).toJson();
        assertEquals("Nov 1", dates.k("from"));
        assertEquals("Dec 24", dates.m("exceptions").d(0));
    }

    @Test
    public void everyActionTypeReadsBackAsWritten() throws Exception {
        ControlValidator validator = validator();
        // The same round trip as for criteria, through Action.fromJson.
        for (Action action : actions()) {
            org.b.d json = action.toJson();
            assertEquals(action.getType().name(), json.k("type"));
            Action read = Action.fromJson(new org.b.d(json.toString()), validator);
            assertSame(action.getClass(), read.getClass());
            assertEquals(json.toString(), read.toJson().toString());
        }
    }

    @Test
    public void aRuleReadsBackWithItsFieldsCriterionAndActions() throws Exception {
        // The rule's criterion is the 22:00 to 06:30 time range, and its actions are a copy of all
        // the action kinds.
        CriterionRule rule = new CriterionRule("Evening", criteria().get(1), new ArrayList<>(actions()));
        rule.setEnabled(true);
        // The next revision is what gets serialized. The read rule must equal it, keep the first
        // rule's id and carry revision 2.
        Rule next = rule.nextRevision();
        Rule read = Rule.deserialize(new org.b.d(next.serialize().toString()), validator());
        assertEquals(next, read);
        assertEquals(rule.getId(), read.getId());
        assertEquals(2, read.getRevision());
        assertTrue(read.isEnabled());
        // The nested criterion is written in the same two-digit hour and minute form, 22:00 for
        // the range start.
        assertEquals("22:00", next.serialize().o("criterion").k("from"));
    }

    @Test
    public void unknownTypesBadTimesAndWrongControlsAreRefused() throws Exception {
        ControlValidator validator = validator();
        // 24:00 is past the last valid hour, and 7:30 lacks the leading zero. slider is a control
        // of the wrong kind for SWITCH_IS, and nowhere is not in the profile at all.
        String[] criteria = {
                "{\"type\":\"MOON_PHASE\"}",
                "{\"type\":\"TIME\",\"at\":\"24:00\"}",
                "{\"type\":\"TIME\",\"at\":\"7:30\"}",
                "{\"type\":\"SWITCH_IS\",\"control\":\"slider\",\"context\":\"On\",\"value\":true}",
                "{\"type\":\"SWITCH_IS\",\"control\":\"nowhere\",\"context\":\"On\",\"value\":true}",
        };
        // Any Exception is caught here, so a type other than RuleException fails through the
        // assertion with both the JSON and the exception in its message.
        for (String json : criteria) {
            try {
                Criterion.parse(new org.b.d(json), validator);
                fail("accepted " + json);
            } catch (Exception expected) {
                assertTrue(json + ": " + expected, expected instanceof RuleException);
            }
        }
        try {
            Action.fromJson(new org.b.d("{\"type\":\"LAUNCH_ROCKET\"}"), validator);
            fail("accepted an unknown action");
        } catch (Exception expected) {
            assertTrue(expected.toString(), expected instanceof RuleException);
        }
        // Only RuleException is caught here, so any other exception ends the test as an error.
        try {
            Rule.deserialize(new org.b.d("{\"type\":\"SCRIPT\",\"id\":\"x\",\"revision\":1,\"name\":\"n\",\"enabled\":true}"), validator);
            fail("accepted an unknown rule type");
        } catch (RuleException expected) {
        }
    }
}
