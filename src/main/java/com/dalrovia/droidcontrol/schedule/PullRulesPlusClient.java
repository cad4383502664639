/*
 * A server client that updates the local profile and then pulls the rule list, optionally followed
 * by profile variables and calendars. fetchRules stores its arguments in fields and calls
 * execute(); performRequest then runs fetchAndImport using those fields, and the outcome is left
 * in a PullResult read through getResult. Each pull sends a text command expecting COMPLETION,
 * joins the reply lines with newlines and converts the parsed array element by element into model
 * objects. The quit command is sent on every path out of fetchAndImport, including failures and
 * exceptions.
 */
package com.dalrovia.droidcontrol.schedule;

import com.dalrovia.calendar.CalendarMetaInfo;
import com.dalrovia.command.Reply;
import com.dalrovia.command.ReplyCode;
import com.dalrovia.droidcontrol.config.Profile;
import com.dalrovia.droidcontrol.model.ControlValidator;
import com.dalrovia.droidcontrol.model.Rule;
import com.dalrovia.droidcontrol.model.RuleException;
import com.dalrovia.droidcontrol.profile.ProfileVariableAndValue;
import com.dalrovia.util.ArgumentJoiner;
import com.dalrovia.util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Pulls rules and, optionally, profile variables and calendars from the server.
 */
public class PullRulesPlusClient extends ProfileUpdateClient {
    private static final Logger logger = LoggerFactory.getLogger("PullRulesPlusClient");
    private File rulesFile;
    private Profile profile;
    private boolean includeVariables;
    private String variableName;
    private ControlValidator ruleParser;
    /**
     * Stays null until a call records a reply code or finishes importing; after an exception it
     * keeps whatever the previous call left.
     */
    private PullResult result = null;
    private boolean includeCalendars;

    public PullRulesPlusClient(final InetSocketAddress address) {
        super(address);
    }

    /**
     * Arguments are kept in fields because performRequest() takes none. ruleParser is built from this
     * profile and passed to every Rule.deserialize call.
     */
    public ReplyCode fetchRules(final File rulesFile, final Profile profile,
            boolean includeVariables, final String variableName, boolean includeCalendars) throws IOException {

        this.rulesFile = rulesFile;
        this.profile = profile;
        this.includeVariables = includeVariables;
        this.variableName = variableName;
        this.includeCalendars = includeCalendars;
        ruleParser = new ControlValidator(profile);
        return execute();
    }

    @Override
    public Object performRequest() throws IOException {
        return fetchAndImport();
    }

    public ReplyCode fetchAndImport() throws IOException {
        try {
            // OK and ERROR_ALREADY_IMPORTED both go on to the pulls; any other code is stored in a
            // PullResult with an empty rule list and returned.
            final ReplyCode code = super.updateProfile(rulesFile, profile);
            if (code == ReplyCode.OK || code == ReplyCode.ERROR_ALREADY_IMPORTED) {
                return importRules();
            }
            else {
                result = new PullResult(code);
                return code;
            }
        }
        catch (final IOException e) {
            logger.error("Error while attempting to fetch rules", e);
            // On I/O failure the method returns null instead of a code and leaves result
            // untouched, so callers must handle a null code.
            return null;
        }
        catch (final Exception e) {
            logger.error("Could not deserialize rules", e);
            return null;
        }
        finally {
            // Runs after the return value is chosen, including the null returns, so every session
            // ends with quit expecting GOODBYE.
            sendCommand("quit", ReplyCode.GOODBYE);
        }
    }

    private ReplyCode importRules() throws RuleException, IOException, org.b.c {
        final List<Rule> rules = pullRules();
        // A list that is not requested stays null rather than empty, so readers of PullResult must
        // null-check getVariables and getCalendars.
        final List<ProfileVariableAndValue> variables = includeVariables ? pullProfileVariables() : null;
        final List<CalendarMetaInfo> calendars = includeCalendars ? pullCalendars() : null;
        result = new PullResult(rules, variables, calendars);
        return ReplyCode.OK;
    }

    private List<Rule> pullRules() throws RuleException, IOException, org.b.c {
        Reply reply = sendCommandExpecting("pull rules", ReplyCode.COMPLETION);
        logger.trace("Pull rules response code: {}", reply.getCode());
        // The reply lines are rejoined with newlines before parsing them as one array, so a single
        // element may span several lines.
        final String joined = StringUtils.join(reply.getLines(), "\n");
        final org.b.b array = new org.b.b(joined);
        final List<Rule> rules = new ArrayList<Rule>();
        for (int i = 0; i < array.a(); i++) {
            // A RuleException from any one rule aborts the whole pull, and no partial list is
            // kept.
            final Rule rule = Rule.deserialize(array.e(i), ruleParser);
            rules.add(rule);
        }
        return rules;
    }

    private List<ProfileVariableAndValue> pullProfileVariables() throws IOException, org.b.c {
        String cmd = "pull variables";
        // With a name, ArgumentJoiner formats it as the command's argument after "pull variables
        // "; with null, the bare command is sent.
        if (variableName != null) {
            cmd += " " + ArgumentJoiner.joinArgs(variableName);
        }
        final Reply reply = sendCommandExpecting(cmd, ReplyCode.COMPLETION);
        logger.trace("Pull profile variables response code: {}", reply.getCode());
        final String joined = StringUtils.join(reply.getLines(), "\n");
        final org.b.b array = new org.b.b(joined);
        final List<ProfileVariableAndValue> variables = new ArrayList<ProfileVariableAndValue>();
        for (int i = 0; i < array.a(); i++) {
            final org.b.d jo = array.e(i);
            final ProfileVariableAndValue variable = ProfileVariableAndValue.fromJsonObject(jo);
            variables.add(variable);
        }
        return variables;
    }

    private List<CalendarMetaInfo> pullCalendars() throws IOException, org.b.c {
        final Reply reply = sendCommandExpecting("pull calendars", ReplyCode.COMPLETION);
        logger.trace("Pull calendars response code: {}", reply.getCode());
        final String joined = StringUtils.join(reply.getLines(), "\n");
        final org.b.b array = new org.b.b(joined);
        final List<CalendarMetaInfo> calendars = new ArrayList<>();
        for (int i = 0; i < array.a(); i++) {
            final org.b.d jo = array.e(i);
            final CalendarMetaInfo calendar = CalendarMetaInfo.fromJson(jo);
            calendars.add(calendar);
        }
        return calendars;
    }

    public PullResult getResult() {
        return result;
    }

    public static final class PullResult {
        private final ReplyCode status;
        private final List<Rule> rules;
        private final List<ProfileVariableAndValue> variables;
        private final List<CalendarMetaInfo> calendars;

        /**
         * Failure result: status is the server's code, rules is an empty immutable list, and
         * variables and calendars are null.
         */
        public PullResult(final ReplyCode status) {
            this.status = status;
            rules = Collections.emptyList();
            variables = null;
            calendars = null;
        }

        /**
         * Success result: status is always OK, and the lists are stored as given, nulls included.
         */
        public PullResult(final List<Rule> rules, final List<ProfileVariableAndValue> variables, List<CalendarMetaInfo> calendars) {
            this.calendars = calendars;
            status = ReplyCode.OK;
            this.rules = rules;
            this.variables = variables;
        }

        public ReplyCode getStatus() {
            return status;
        }

        public List<Rule> getRules() {
            return rules;
        }

        public List<ProfileVariableAndValue> getVariables() {
            return variables;
        }

        public List<CalendarMetaInfo> getCalendars() {
            return calendars;
        }
    }
}
