/*
 * Runs a define-profile-variable request against a remote host on an AsyncTask and reports the
 * outcome to the callbacks. configure stores the file, profile, variable handle, host and port in
 * fields that the background thread later reads, so it has to be called before the task starts.
 * The worker builds a client for host:port and sends the define. It then wraps the reply code
 * together with the variable info the client reports back. A refused address or an IOException
 * yields a null result instead.
 */
package com.dalrovia.droidcontrol.task;

import android.os.AsyncTask;

import com.dalrovia.command.ReplyCode;
import com.dalrovia.droidcontrol.config.Profile;
import com.dalrovia.droidcontrol.schedule.DefineProfileVariableClient;
import com.dalrovia.droidcontrol.profile.ProfileVariableAndValue;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefineProfileVariableTaskFragment extends TaskFragment<Object, Integer, DefineProfileVariableTaskFragment.DefineProfileVariableResult> {

    /**
     * Pairs the variable info the client reports after the define (profile) with the reply code
     * the server returned (variable).
     */
    public static final class DefineProfileVariableResult {
        public final ProfileVariableAndValue profile;
        public final ReplyCode variable;

        public DefineProfileVariableResult(ProfileVariableAndValue profile, ReplyCode variable) {
            this.profile = profile;
            this.variable = variable;
        }
    }

    private static final Logger LOG = LoggerFactory.getLogger("DefineProfileVariableTaskFragment");

    private String host;
    private int port;
    private ProfileVariableAndValue handle;
    private Profile config;
    private File file;

    public DefineProfileVariableTaskFragment() {
        super("defineProfileVariableTask");
    }



    @Override
    protected AsyncTask<Object, Integer, DefineProfileVariableResult> createTask() {
        return new DefineTask();
    }

    private class DefineTask extends AsyncTask<Object, Integer, DefineProfileVariableResult> {

        /**
         * Runs on the UI thread before doInBackground, so the callbacks see the start before any
         * network work begins.
         */
        @Override
        protected void onPreExecute() {
            if (callbacks != null) callbacks.onTaskStarted();
        }

        @Override
        protected DefineProfileVariableResult doInBackground(Object... params) {
            return runDefine(params);
        }

        @Override
        protected void onPostExecute(DefineProfileVariableResult result) {
            deliverResult(result);
        }

        /**
         * AsyncTask calls this instead of onPostExecute when the task is cancelled, so a cancelled
         * run never reaches deliverResult.
         */
        @Override
        protected void onCancelled() {
            if (callbacks != null) callbacks.onTaskCancelled();
        }

        protected DefineProfileVariableResult runDefine(Object... params) {
            // Only a null host or a negative port stops the call here; port 0 and an empty host
            // pass through to InetSocketAddress.
            if ((host == null) || (port < 0)) {
                return null;
            }

            InetSocketAddress address = new InetSocketAddress(host, port);
            DefineProfileVariableClient client = new DefineProfileVariableClient(address);

            DefineProfileVariableResult result;
            try {
                ReplyCode status = client.define(file, config, handle);

                LOG.info("Result {}", status);

                // The first field comes from client.getVariableInfo(), read after define returns,
                // not from the handle passed to configure.
                result = new DefineProfileVariableResult(client.getVariableInfo(), status);
            }
            catch (IOException e) {
                LOG.error("Error defining variable", e);
                result = null;
            }

            return result;
        }

        protected void deliverResult(DefineProfileVariableResult result) {
            if (callbacks != null) callbacks.onTaskFinished(result);
        }
    }

    public void configure(File f, Profile cfg, ProfileVariableAndValue v, String host, int port) {
        this.file = f;
        this.config = cfg;
        this.handle = v;
        this.host = host;
        this.port = port;
    }
}
