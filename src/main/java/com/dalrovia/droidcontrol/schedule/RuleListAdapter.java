/*
 * Shows rules in a list, one row per Rule, with its name, a condition description and an actions
 * description. setData swaps in a profile, rules and resolvers and builds a DescriptionFormatter
 * from them; bindView then fills each row, reusing a RuleViewHolder stored in the row view's tag.
 * Without a profile the formatter is null, so rows show names but no descriptions are set.
 * Disabled rules are drawn at half opacity.
 */
package com.dalrovia.droidcontrol.schedule;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.dalrovia.aycontrol.R;
import com.dalrovia.droidcontrol.config.Profile;
import com.dalrovia.droidcontrol.description.DescriptionFormatter;
import com.dalrovia.droidcontrol.description.Resolver;
import com.dalrovia.droidcontrol.model.CriterionRule;
import com.dalrovia.droidcontrol.model.Rule;
import com.dalrovia.droidcontrol.proto.Realm;
import com.dalrovia.widget.ItemAdapter;

import java.util.ArrayList;
import java.util.List;

public class RuleListAdapter extends ItemAdapter<Rule> {

    /**
     * Shared zero-length array so a new adapter starts with no rows.
     */
    protected static final Rule[] EMPTY_RULES = new Rule[0];

    private Profile config;
    private DescriptionFormatter formatter;
    private final Realm proto;



    /**
     * Caches a row's three TextViews so findViewById runs once per row view rather than on every
     * bind.
     */
    protected static class RuleViewHolder {
        private final TextView nameView;
        private final TextView criterionView;
        private final TextView actionsView;


        public static RuleViewHolder from(View view) {
            // A view that already has a tag reuses it; the cast requires any tag on a row view to
            // be a RuleViewHolder.
            RuleViewHolder viewHolder = (RuleViewHolder) view.getTag();
            if (viewHolder == null) {
                viewHolder = new RuleViewHolder(view);
                view.setTag(viewHolder);
            }
            return viewHolder;
        }

        protected RuleViewHolder(final View view) {
            nameView = (TextView) view.findViewById(R.id.rule_name);
            criterionView = (TextView) view.findViewById(R.id.rule_criterion);
            actionsView = (TextView) view.findViewById(R.id.rule_actions);
        }
    }

    public RuleListAdapter(final Context context, final Realm proto) {
        super(context, R.layout.rule_list_item, EMPTY_RULES);
        this.proto = proto;
    }

    public RuleListAdapter(final Context context, final int resource, final Realm proto) {
        super(context, resource, EMPTY_RULES);
        this.proto = proto;
    }

    public void setData(final Profile config, final Rule[] rules, final Resolver stateResolver, final Resolver actionResolver) {
        this.config = config;
        // The formatter is rebuilt on every setData so descriptions follow the new profile and
        // resolvers.
        this.formatter = config == null ? null : new DescriptionFormatter(context, config, stateResolver, actionResolver, this.proto);
        setItems(rules);
    }

    public Profile getConfig() {
        return config;
    }

    @Override
    protected void bindView(final int position, final View view, final Rule item) {
        final RuleViewHolder holder = RuleViewHolder.from(view);
        holder.nameView.setText(item.getName());
        // Criterion rules get separate condition and actions lines; other rules get one
        // description line.
        if (item instanceof CriterionRule) {
            final CriterionRule criterionRule = (CriterionRule) item;
            if (formatter != null) {
                holder.criterionView.setText(context.getString(R.string.rule_criterion,
                    formatter.describeCondition(criterionRule.getCriterion())));
                holder.actionsView.setText(context.getString(R.string.rule_actions,
                        formatter.describeActions(criterionRule.getActions())));
            }
        } else {
            if (formatter != null) {
                holder.criterionView.setText(formatter.describeRule(item));
            }
            // The actions line is cleared so no actions text is shown for this kind of rule, even
            // if the view held some before.
            holder.actionsView.setText("");
        }
        setRowAlpha(view, item.isEnabled());
    }

    private void setRowAlpha(final View view, final boolean enabled) {
        // Enabled rows are fully opaque; disabled ones use 0.5.
        final float alpha = enabled ? 1.0f : 0.5f;
        view.setAlpha(alpha);
    }


    // Returns null when the adapter holds no rules
    public List<Rule> getItems() {
        // Gives null rather than an empty list when there are no rows; otherwise, e.g. with 3
        // rows, a new list of 3 rules in adapter order.
        List<Rule> rules = null;
        final int count = getCount();
        if (count != 0) {
            rules = new ArrayList<Rule>();
            for (int index = 0; index < count; index++) {
                rules.add(getItem(index));
            }
        }
        return rules;
    }
}
