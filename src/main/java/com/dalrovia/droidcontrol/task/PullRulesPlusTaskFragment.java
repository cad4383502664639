/*
 * Pulls rules from a remote host for a given file and profile on a background AsyncTask and hands
 * the client's PullResult to the callbacks, forwarding progress as integers. configure sets all
 * seven inputs, including the secure, tag and verbose options that are passed straight to
 * fetchRules, and it must be called before the task starts. The result is null when the host is
 * null or empty, when the port is 0, or when fetching throws IOException.
 */
package com.dalrovia.droidcontrol.task;

import android.os.AsyncTask;

import com.dalrovia.droidcontrol.config.Profile;
import com.dalrovia.droidcontrol.schedule.PullRulesPlusClient;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PullRulesPlusTaskFragment extends TaskFragment<Object, Integer, PullRulesPlusClient.PullResult> {
    private static final Logger LOG = LoggerFactory.getLogger("PullRulesPlusTaskFragment");

    private Profile config;
    private File file;
    private String host;
    private int port;
    /**
     * Passed through unchanged to fetchRules; this class gives it no meaning of its own.
     */
    private boolean secure;
    private String tag;
    private boolean verbose;

    public PullRulesPlusTaskFragment() {
        super("pullRulesPlusTask");
    }

    @Override
    protected AsyncTask<Object, Integer, PullRulesPlusClient.PullResult> createTask() {
        return new PullRulesPlusTask();
    }

    private class PullRulesPlusTask extends AsyncTask<Object, Integer, PullRulesPlusClient.PullResult> {

        @Override
        protected void onPreExecute() {
            if (callbacks != null) callbacks.onTaskStarted();
        }

        @Override
        protected PullRulesPlusClient.PullResult doInBackground(Object... params) {
            return runPull(params);
        }

        @Override
        protected void onPostExecute(PullRulesPlusClient.PullResult result) {
            deliverResult(result);
        }

        /**
         * Runs on the UI thread for each publishProgress call made while the task runs.
         */
        @Override
        protected void onProgressUpdate(Integer... values) {
            reportProgress(values);
        }

        @Override
        protected void onCancelled() {
            if (callbacks != null) callbacks.onTaskCancelled();
        }

        protected PullRulesPlusClient.PullResult runPull(Object... params) {
            return pullRules();
        }

        /**
         * getResult is read only after fetchRules returns, and on the same client instance that
         * did the fetch.
         */
        private PullRulesPlusClient.PullResult pullRules() {
            PullRulesPlusClient.PullResult status = null;
            if ((host == null) || (host.isEmpty()) || (port == 0)) {
                return status;
            }

            InetSocketAddress address = new InetSocketAddress(host, port);
            PullRulesPlusClient ruleImporter = new PullRulesPlusClient(address);

            try {
                ruleImporter.fetchRules(file, config, secure, tag, verbose);
                status = ruleImporter.getResult();
            }
            catch (IOException e) {
                // status stays null here, so an I/O failure reaches the callbacks as a null
                // result.
                LOG.error("Error while pulling plus plus", e);
            }

            return status;
        }

        protected void deliverResult(PullRulesPlusClient.PullResult result) {
            if (callbacks != null) callbacks.onTaskFinished(result);
        }


        /**
         * Only the first value is forwarded, so each progress update needs at least one element;
         * for example, publishProgress(40, 90) reports 40.
         */
        protected void reportProgress(Integer... values) {
            if (callbacks != null) callbacks.onProgress(values[0].intValue());
        }
    }

    public void configure(File file, Profile cfg, String host, int port, boolean secure, String tag, boolean verbose) {
        this.file = file;
        this.config = cfg;
        this.host = host;
        this.port = port;
        this.secure = secure;
        this.tag = tag;
        this.verbose = verbose;
    }
}
