/*
 * Sends a delete for a notification recipient to host:port on a background AsyncTask and hands the
 * server's ReplyCode to the callbacks. configure must run first, since the worker reads info, host
 * and port from the fragment's fields. The delivered result is null when the host is null or
 * empty, when the port is 0, or when the client throws IOException.
 */
package com.dalrovia.droidcontrol.task;

import android.os.AsyncTask;

import com.dalrovia.command.ReplyCode;
import com.dalrovia.droidcontrol.schedule.DeleteNotificationInfoClient;
import com.dalrovia.droidcontrol.schedule.NotificationRecipient;

import java.io.IOException;
import java.net.InetSocketAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeleteNotificationInfoTaskFragment extends TaskFragment<Object, Integer, ReplyCode> {
    private static final Logger LOG = LoggerFactory.getLogger("DeleteNotificationInfoTaskFragment");

    private String host;
    private int port;
    /**
     * The recipient passed unchanged to DeleteNotificationInfoClient.delete.
     */
    private NotificationRecipient info;

    public DeleteNotificationInfoTaskFragment() {
        super("deleteNotificationTask");
    }


    @Override
    protected AsyncTask<Object, Integer, ReplyCode> createTask() {
        return new DeleteNotificationTask();
    }

    private class DeleteNotificationTask extends AsyncTask<Object, Integer, ReplyCode> {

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

        @Override
        protected void onCancelled() {
            if (callbacks != null) callbacks.onTaskCancelled();
        }

        protected ReplyCode runDelete(Object... params) {
            ReplyCode result = null;
            // Unlike the profile-variable tasks, this guard also rejects an empty host, and it
            // checks for port 0 rather than for negative ports.
            if ((host == null) || (host.isEmpty()) || (port == 0)) {
                return result;
            }

            InetSocketAddress address = new InetSocketAddress(host, port);
            DeleteNotificationInfoClient client = new DeleteNotificationInfoClient(address);

            try {
                result = client.delete(info);
            }
            catch (IOException e) {
                LOG.error("Error deleting NotificationRecipientInfo", e);
            }

            return result;
        }

        /**
         * Invoked from onPostExecute on the UI thread; with no callbacks attached, the result is
         * dropped.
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
