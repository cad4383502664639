/*
 * Runs one profile-variable update on a worker thread through the TaskFragment machinery.
 * configure stores the file, the profile, the old variable, the new variable-and-value and the
 * server address in fields. createTask supplies the inner AsyncTask, and doInBackground reads
 * those fields, sends newValue's variable and value with SetProfileVariableClient, and wraps the
 * reply code together with the old and new variable. Callbacks hear of start, finish and cancel
 * only while the fragment is attached. Because TaskFragment starts the task in onCreate, configure
 * has to run before the fragment is created.
 */
package com.dalrovia.droidcontrol.task;

import android.os.AsyncTask;

import com.dalrovia.command.ReplyCode;
import com.dalrovia.droidcontrol.config.Profile;
import com.dalrovia.droidcontrol.profile.ProfileVariable;
import com.dalrovia.droidcontrol.profile.ProfileVariableAndValue;
import com.dalrovia.droidcontrol.schedule.SetProfileVariableClient;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sets the name and value of one profile variable on the server and reports the outcome to
 * callbacks. configure must be called before the task starts.
 */
public class SetProfileVariableTaskFragment extends TaskFragment<Object, Integer, SetProfileVariableTaskFragment.SetProfileVariableResult> {

    /**
     * oldVariable and newValue are the ones passed to configure; status is the server's reply
     * code, null after an I/O error.
     */
    public static final class SetProfileVariableResult {
        public final ProfileVariable oldVariable;
        public final ProfileVariableAndValue newValue;
        /**
         * Any reply the server sends arrives here as a code, refusals included.
         */
        public final ReplyCode status;

        public SetProfileVariableResult(ProfileVariable oldVariable, ProfileVariableAndValue newValue, ReplyCode status) {
            this.oldVariable = oldVariable;
            this.newValue = newValue;
            this.status = status;
        }
    }

    private static final Logger LOG = LoggerFactory.getLogger("SetProfileVariableTaskFragment");

    /**
     * host and port are read on the worker thread; a null host or a negative port makes
     * doInBackground return null without contacting a server.
     */
    private String host;
    private int port;
    private ProfileVariable oldVariable;
    private ProfileVariableAndValue newValue;
    private Profile config;
    private File file;

    public SetProfileVariableTaskFragment() {
        super("setProfileVariableTask");
    }

    @Override
    protected AsyncTask<Object, Integer, SetProfileVariableResult> createTask() {
        return new SetTask();
    }

    private class SetTask extends AsyncTask<Object, Integer, SetProfileVariableResult> {

        @Override
        protected void onPreExecute() {
            if (callbacks != null) callbacks.onTaskStarted();
        }

        @Override
        protected SetProfileVariableResult doInBackground(Object... params) {
            // In this case the task finishes with a null result, so onTaskFinished receives null
            // instead of a SetProfileVariableResult.
            if (host == null || port < 0) {
                return null;
            }
            SetProfileVariableClient client = new SetProfileVariableClient(new InetSocketAddress(host, port));
            ReplyCode status;
            try {
                status = client.setVariable(file, config, newValue.getVariable(), newValue.getValue());
                LOG.info("Result {}", status);
            }
            catch (IOException e) {
                // The error is not rethrown; it becomes a null status, so the task still finishes
                // normally and onPostExecute runs.
                LOG.error("Error setting variable", e);
                status = null;
            }
            return new SetProfileVariableResult(oldVariable, newValue, status);
        }

        @Override
        protected void onPostExecute(SetProfileVariableResult result) {
            // callbacks is null while the fragment is detached, for example during activity
            // recreation, and the outcome is then dropped rather than kept.
            if (callbacks != null) callbacks.onTaskFinished(result);
        }

        @Override
        protected void onCancelled() {
            if (callbacks != null) callbacks.onTaskCancelled();
        }
    }

    /**
     * Only stores the values and starts nothing; the request is sent only if host is non-null and
     * port is at least 0.
     */
    public void configure(File f, Profile cfg, ProfileVariable oldVariable, ProfileVariableAndValue newValue, String host, int port) {
        this.file = f;
        this.config = cfg;
        this.oldVariable = oldVariable;
        this.newValue = newValue;
        this.host = host;
        this.port = port;
    }
}
