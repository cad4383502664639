/*
 * Deletes a profile variable on a remote host from a background AsyncTask and reports the outcome
 * to the callbacks. configure stores the file, profile, variable, host and port. The worker reads
 * these later on the background thread, so configure must be called before the task runs. On
 * success the callbacks get the variable that was passed in, paired with the server's ReplyCode. A
 * null host, a negative port or an IOException gives them null instead.
 */
package com.dalrovia.droidcontrol.task;

import android.os.AsyncTask;

import com.dalrovia.command.ReplyCode;
import com.dalrovia.droidcontrol.config.Profile;
import com.dalrovia.droidcontrol.schedule.DeleteProfileVariableClient;
import com.dalrovia.droidcontrol.profile.ProfileVariable;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeleteProfileVariableTaskFragment extends TaskFragment<Object, Integer, DeleteProfileVariableTaskFragment.DeleteProfileVariableResult> {

    /**
     * Echoes the requested variable (handle) alongside the reply code (variable), so the receiver
     * can tell which deletion the code belongs to.
     */
    public static final class DeleteProfileVariableResult {
        public final ProfileVariable handle;
        public final ReplyCode variable;

        public DeleteProfileVariableResult(ProfileVariable handle, ReplyCode variable) {
            this.handle = handle;
            this.variable = variable;
        }
    }

    private static final Logger LOG = LoggerFactory.getLogger("DeleteProfileVariableTaskFragment");

    private String host;
    private int port;
    private ProfileVariable variable;
    private Profile config;
    private File file;

    public DeleteProfileVariableTaskFragment() {
        super("deleteProfileVariableTask");
    }



    @Override
    protected AsyncTask<Object, Integer, DeleteProfileVariableResult> createTask() {
        return new DeleteProfileVariableTask();
    }

    private class DeleteProfileVariableTask extends AsyncTask<Object, Integer, DeleteProfileVariableResult> {

        /**
         * UI-thread hook that announces the start before doInBackground opens any connection.
         */
        @Override
        protected void onPreExecute() {
            if (callbacks != null) callbacks.onTaskStarted();
        }

        @Override
        protected DeleteProfileVariableResult doInBackground(Object... params) {
            return runDelete(params);
        }

        @Override
        protected void onPostExecute(DeleteProfileVariableResult result) {
            deliverResult(result);
        }

        @Override
        protected void onCancelled() {
            if (callbacks != null) callbacks.onTaskCancelled();
        }

        protected DeleteProfileVariableResult runDelete(Object... params) {
            // Port 0 passes this check; only a negative port or a null host is refused.
            if ((host == null) || (port < 0)) {
                return null;
            }

            InetSocketAddress address = new InetSocketAddress(host, port);
            DeleteProfileVariableClient client = new DeleteProfileVariableClient(address);

            DeleteProfileVariableResult result;
            try {
                ReplyCode status = client.delete(file, config, variable);

                LOG.info("Result {}", status);

                // The handle is the configured variable itself, not anything returned by the
                // client, so it is set for every reply code the client returns.
                result = new DeleteProfileVariableResult(variable, status);
            }
            catch (IOException e) {
                // The exception is logged rather than propagated, so the caller only sees a null
                // result and cannot tell it apart from the refused-address case.
                LOG.error("Error deleting variable", e);
                result = null;
            }

            return result;
        }

        protected void deliverResult(DeleteProfileVariableResult result) {
            if (callbacks != null) callbacks.onTaskFinished(result);
        }
    }

    public void configure(File f, Profile cfg, ProfileVariable v, String host, int port) {
        this.file = f;
        this.config = cfg;
        this.variable = v;
        this.host = host;
        this.port = port;
    }
}
