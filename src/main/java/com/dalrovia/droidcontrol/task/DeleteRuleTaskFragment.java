/*
 * Sends a rule deletion for a given file and profile to host:port on a background AsyncTask and
 * passes the server's ReplyCode to the callbacks. The worker reads the fields that configure sets,
 * so configure must come first. A null host, a negative port, or an IOException from
 * DeleteRuleClient leaves the delivered result null.
 */
package com.dalrovia.droidcontrol.task;

import android.os.AsyncTask;

import com.dalrovia.command.ReplyCode;
import com.dalrovia.droidcontrol.config.Profile;
import com.dalrovia.droidcontrol.model.Rule;
import com.dalrovia.droidcontrol.schedule.DeleteRuleClient;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeleteRuleTaskFragment extends TaskFragment<Object, Integer, ReplyCode> {
    private static final Logger LOG = LoggerFactory.getLogger("DeleteRuleTaskFragment");

    private String host;
    private int port;
    /**
     * The rule to delete, handed to DeleteRuleClient.delete together with the file and config.
     */
    private Rule source;
    private Profile config;
    private File file;

    public DeleteRuleTaskFragment() {
        super("deleteRuleTask");
    }


    @Override
    protected AsyncTask<Object, Integer, ReplyCode> createTask() {
        return new DeleteRuleTask();
    }

    private class DeleteRuleTask extends AsyncTask<Object, Integer, ReplyCode> {

        @Override
        protected void onPreExecute() {
            if (callbacks != null) callbacks.onTaskStarted();
        }

        @Override
        protected ReplyCode doInBackground(Object... params) {
            return runDelete(params);
        }

        @Override
        protected void onPostExecute(ReplyCode result) {
            deliverResult(result);
        }

        /**
         * Replaces onPostExecute for a cancelled task, so only onTaskCancelled fires.
         */
        @Override
        protected void onCancelled() {
            if (callbacks != null) callbacks.onTaskCancelled();
        }

        protected ReplyCode runDelete(Object... params) {
            ReplyCode result = null;
            // Same guard as the profile-variable tasks: port 0 and an empty host are not rejected
            // here.
            if ((host == null) || (port < 0)) {
                return result;
            }

            InetSocketAddress address = new InetSocketAddress(host, port);
            DeleteRuleClient client = new DeleteRuleClient(address);

            try {
                result = client.delete(file, config, source);
            }
            catch (IOException e) {
                // result keeps its initial null, so the callbacks get null both for a refused
                // address and for a failed request.
                LOG.error("Error deleting rule", e);
            }

            return result;
        }

        protected void deliverResult(ReplyCode result) {
            if (callbacks != null) callbacks.onTaskFinished(result);
        }
    }

    public void configure(File f, Profile cfg, Rule r, String host, int port) {
        this.file = f;
        this.config = cfg;
        this.source = r;
        this.host = host;
        this.port = port;
    }
}
