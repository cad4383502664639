/*
 * Sends notification recipient info to host:port with RecipientInfoSender on a background
 * AsyncTask and passes the returned ReplyCode to the callbacks. configure sets the recipient, host
 * and port that the worker reads, so it must be called first. The callbacks receive null when the
 * host is null or empty, when the port is 0, or when sending throws IOException.
 */
package com.dalrovia.droidcontrol.task;

import android.os.AsyncTask;

import com.dalrovia.command.ReplyCode;
import com.dalrovia.droidcontrol.schedule.NotificationRecipient;
import com.dalrovia.droidcontrol.schedule.RecipientInfoSender;

import java.io.IOException;
import java.net.InetSocketAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PushNotificationInfoTaskFragment extends TaskFragment<Object, Integer, ReplyCode> {
    private static final Logger LOG = LoggerFactory.getLogger("PushNotificationInfoTaskFragment");

    private String host;
    private int port;
    /**
     * The recipient is sent as it is; this class never inspects it.
     */
    private NotificationRecipient info;

    public PushNotificationInfoTaskFragment() {
        super("pushNotificationTask");
    }


    @Override
    protected AsyncTask<Object, Integer, ReplyCode> createTask() {
        return new PushNotificationTask();
    }

    private class PushNotificationTask extends AsyncTask<Object, Integer, ReplyCode> {

        /**
         * Fires onTaskStarted on the UI thread before any connection is opened.
         */
        @Override
        protected void onPreExecute() {
            if (callbacks != null) callbacks.onTaskStarted();
        }

        @Override
        protected ReplyCode doInBackground(Object... params) {
            return runPush(params);
        }

        @Override
        protected void onPostExecute(ReplyCode result) {
            deliverResult(result);
        }

        @Override
        protected void onCancelled() {
            if (callbacks != null) callbacks.onTaskCancelled();
        }

        protected ReplyCode runPush(Object... params) {
            ReplyCode result = null;
            // A port of 0 counts as unset; this guard does not check for negative ports.
            if ((host == null) || (host.isEmpty()) || (port == 0)) {
                return result;
            }

            InetSocketAddress address = new InetSocketAddress(host, port);
            RecipientInfoSender notificationSender = new RecipientInfoSender(address);

            try {
                result = notificationSender.send(info);
            }
            catch (IOException e) {
                // The exception is only logged, and the null result is what onTaskFinished
                // receives.
                LOG.error("Error pushing NotificationRecipientInfo", e);
            }

            return result;
        }

        /**
         * Called from onPostExecute; if the callbacks reference is missing, the result is dropped.
         */
        protected void deliverResult(ReplyCode result) {
            if (callbacks != null) callbacks.onTaskFinished(result);
        }
    }

    public void configure(NotificationRecipient info, String host, int port) {
        this.info = info;
        this.host = host;
        this.port = port;
    }
}
