/*
 * Uploads a list of rules one by one to host:port on a background AsyncTask and hands the
 * callbacks one ReplyCode per rule, in list order. configure copies the rule list and stores the
 * file, profile and address that the worker later reads. A null or empty list, or an IOException
 * on any rule, makes the delivered result null.
 */
package com.dalrovia.droidcontrol.task;

import android.os.AsyncTask;

import com.dalrovia.command.ReplyCode;
import com.dalrovia.droidcontrol.config.Profile;
import com.dalrovia.droidcontrol.model.CriterionRule;
import com.dalrovia.droidcontrol.model.Rule;
import com.dalrovia.droidcontrol.schedule.RuleImportSender;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PushRulesTaskFragment extends TaskFragment<Object, Integer, List<ReplyCode>> {
    private static final Logger LOG = LoggerFactory.getLogger("PushRulesTaskFragment");

    private String host;
    private int port;
    private Profile config;
    private File file;
    private ArrayList<Rule> rules;

    public PushRulesTaskFragment() {
        super("pushRulesTask");
    }


    @Override
    protected AsyncTask<Object, Integer, List<ReplyCode>> createTask() {
        return new PushRulesTask();
    }

    private class PushRulesTask extends AsyncTask<Object, Integer, List<ReplyCode>> {

        @Override
        protected void onPreExecute() {
            if (callbacks != null) callbacks.onTaskStarted();
        }

        @Override
        protected List<ReplyCode> doInBackground(Object... params) {
            return runPush(params);
        }

        @Override
        protected void onPostExecute(List<ReplyCode> result) {
            deliverResult(result);
        }

        @Override
        protected void onCancelled() {
            if (callbacks != null) callbacks.onTaskCancelled();
        }

        protected List<ReplyCode> runPush(Object... params) {
            // This is the only guard; host and port are not checked before the address is built.
            if (rules == null || rules.isEmpty()) return null;

            InetSocketAddress address = new InetSocketAddress(host, port);
            List<ReplyCode> statusList;

            try {
                statusList = new ArrayList<>();
                // A single RuleImportSender is created and used for every rule in the loop.
                RuleImportSender ruleSender = new RuleImportSender(address);

                for (Rule r : rules) {
                    // Each rule must be a CriterionRule; any other Rule throws ClassCastException,
                    // which the IOException handler does not catch.
                    CriterionRule rule = (CriterionRule) r;
                    ReplyCode status = ruleSender.importRule(file, config, rule);
                    statusList.add(status);
                }
            }
            catch (IOException e) {
                LOG.error("Error while uploading rule", e);
                // Statuses already collected are dropped: with three rules and a failure on the
                // second, the callbacks get null rather than a one-element list.
                statusList = null;
            }

            return statusList;
        }

        protected void deliverResult(List<ReplyCode> result) {
            if (callbacks != null) callbacks.onTaskFinished(result);
        }
    }

    public void configure(File f, Profile cfg, List<Rule> r, String host, int port) {
        this.file = f;
        this.config = cfg;
        this.host = host;
        this.port = port;
        // Because of the copy, later changes to the caller's list do not change which rules are
        // pushed; a null list makes addAll throw NullPointerException.
        this.rules = new ArrayList<>();
        this.rules.addAll(r);
    }
}
