/*
 * Collects one profile's id, name, rules and variables into a single d and saves its text form as
 * a file named after the profile and the current time. Rules go through
 * RuleSerializer.serializeRules and variables through their own toJsonObject, so export writes
 * whatever the collections hold at call time.
 */
package com.dalrovia.droidcontrol.model;

import com.dalrovia.droidcontrol.profile.ProfileVariableAndValue;
import com.dalrovia.util.AppStorageUtil;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.b.b;
import org.b.c;
import org.b.d;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RuleBackup {

    private static final Logger LOG = LoggerFactory.getLogger("RuleBackup");

    /**
     * Written out as the protocolVersion field of every backup.
     */
    private final int protocolVersion = 2;
    private final String profileId;
    private final String profileName;
    private final Collection<Rule> rules;
    private final List<ProfileVariableAndValue> variables;

    public RuleBackup(String profileId, String profileName, Collection<Rule> rules, List<ProfileVariableAndValue> variables) {
        this.profileId = profileId;
        this.profileName = profileName;
        this.rules = rules;
        this.variables = variables;
    }

    public File export() throws c {
        d root = new d();
        root.a("protocolVersion", protocolVersion);
        // The Object cast picks that overload for the string values.
        root.a("profileId", (Object) profileId);
        root.a("profileName", (Object) profileName);
        root.a("rules", RuleSerializer.serializeRules(rules));
        root.a("profileVariables", buildProfileVariables());
        String fileName = buildFileName(profileName);
        File file = null;
        try {
            // An IOException is logged and swallowed, leaving file null, so callers must treat
            // null as a failed save; c from building the content still propagates.
            file = AppStorageUtil.saveText(fileName, root.a(3));
        } catch (IOException e) {
            LOG.error("Could not export rules", e);
        }
        return file;
    }

    private b buildProfileVariables() {
        b hubs = new b();
        for (ProfileVariableAndValue var : variables) {
            hubs.a(var.toJsonObject());
        }
        return hubs;
    }

    private static String buildFileName(String profileName) {
        // Locale.US keeps the digits ASCII on any device. The name has the form
        // prefix_profileName_yyyyMMdd-HHmmss.a3r, so two exports of one profile within the same
        // second get the same name.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US);
        String timeStamp = sdf.format(new Date());
        return "AcmeHomeRules_" + profileName + "_" + timeStamp + ".a3r";
    }
}
