/*
 * Callback that receives a selected rule together with a profile.
 */
package com.dalrovia.droidcontrol.schedule;

import com.dalrovia.droidcontrol.config.Profile;
import com.dalrovia.droidcontrol.model.Rule;

public interface RuleSelectionListener {
    void onRuleSelected(Profile profile, Rule rule);
}
