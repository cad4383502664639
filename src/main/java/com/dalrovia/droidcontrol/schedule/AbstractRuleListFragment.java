/*
 * A list fragment that shows a profile's rules through a RuleListAdapter. Enabled rules come
 * before disabled ones, and rules in the same group are ordered by name using the locale's
 * collation. setRealm builds the adapter from the activity captured in onAttach, so onAttach must
 * run first for the adapter to get a non-null activity. updateRules sorts the incoming array in
 * place and hands it to the adapter; if no adapter exists yet, it creates one and posts a single
 * retry two seconds later. Item clicks reach the subclass's onRuleSelected along with the
 * adapter's profile.
 */
package com.dalrovia.droidcontrol.schedule;

import android.app.Activity;
import android.os.Handler;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.dalrovia.droidcontrol.config.Profile;
import com.dalrovia.droidcontrol.description.Resolver;
import com.dalrovia.droidcontrol.model.Rule;
import com.dalrovia.droidcontrol.proto.Realm;

import java.text.Collator;
import java.util.Arrays;
import java.util.Comparator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractRuleListFragment extends ListFragment {
    private static final Logger logger = LoggerFactory.getLogger("AbstractRuleListFragment");

    protected Realm realm;
    private Activity activity;
    /**
     * True while a delayed retry is posted but has not yet run, so repeated calls queue at most
     * one retry.
     */
    private boolean updatePending;
    /**
     * Created with the constructing thread's Looper, so the delayed retry runs on that thread.
     */
    private final Handler handler = new Handler();

    public AbstractRuleListFragment() {
    }

    @Override
    public ListAdapter getListAdapter() {
        // Routes the base accessor through getRuleAdapter, which reads super.getListAdapter() so
        // that this override does not call itself.
        return getRuleAdapter();
    }

    public void setRealm(final Realm realm) {
        this.realm = realm;
        // A fresh adapter is set even when realm or activity is null; the checks below only log,
        // and activity is checked only when realm is non-null.
        setListAdapter(new RuleListAdapter(activity, realm));
        if (realm == null) {
            logger.warn("realm is null.");
        }
        else if (activity == null) {
            logger.warn("activity is null.");
        }
    }

    @Override
    public void onAttach(final Activity activity) {
        this.activity = activity;
        super.onAttach(activity);
    }

    public RuleListAdapter getRuleAdapter() {
        // Throws ClassCastException if an adapter of another type was set through setListAdapter.
        return (RuleListAdapter) super.getListAdapter();
    }

    @Override
    public void onListItemClick(final ListView l, final View v, final int position, final long id) {
        final RuleListAdapter adapter = getRuleAdapter();
        onRuleSelected(adapter.getConfig(), adapter.getItem(position));
    }

    protected abstract void onRuleSelected(Profile config, Rule rule);

    public synchronized void updateRules(Profile profile, Rule[] rules, Resolver controlResolver, Resolver roomResolver) {
        // rules must be non-null, because its length is read here and the array is sorted next.
        logger.trace("updateRules: Profile {}, {} rules", profile != null ? profile.getTitle().getLocalized() : null, rules.length);

        // Sorts the caller's array in place: enabled "b", disabled "a", enabled "a" becomes
        // enabled "a", enabled "b", disabled "a".
        Arrays.sort(rules, new RuleComparator());
        RuleListAdapter adapter = getRuleAdapter();
        if (adapter == null) {
            logger.trace("updateRules: list adapter is null!");

            // Only creates the adapter; the data is applied by the delayed retry, and no retry is
            // scheduled when profile is null.
            setRealm(realm);
            if (profile != null) {
                scheduleUpdate(profile, rules, controlResolver, roomResolver);
            }
        }
        else {
            adapter.setData(profile, rules, controlResolver, roomResolver);
        }
    }

    // Retries the update once after a delay, while no adapter is available yet.
    private synchronized void scheduleUpdate(final Profile profile, final Rule[] rules, final Resolver controlResolver, final Resolver roomResolver) {
        if (!updatePending) {
            updatePending = true;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Cleared before calling updateRules so that a retry which still finds no
                    // adapter can post another one.
                    updatePending = false;
                    updateRules(profile, rules, controlResolver, roomResolver);
                }
            }, 2000);
        }
    }

    private static final class RuleComparator implements Comparator {
        private final Collator collator = Collator.getInstance();

        @Override
        public int compare(final Object lhso, final Object rhso) {
            return compareRules((Rule) lhso, (Rule) rhso);
        }

        public int compareRules(final Rule lhs, final Rule rhs) {
            // The enabled state decides first; only rules with the same state are compared by name
            // through the Collator.
            if (lhs.isEnabled() && !rhs.isEnabled()) {
                return -1;
            }
            else if (!lhs.isEnabled() && rhs.isEnabled()) {
                return 1;
            }
            else {
                return collator.compare(lhs.getName(), rhs.getName());
            }
        }
    }
}
