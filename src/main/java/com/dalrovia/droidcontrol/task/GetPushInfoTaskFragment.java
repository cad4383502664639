/*
 * Fetches the push registration in the background through PushNotificationClient and delivers it
 * to the callbacks on the UI thread. setActivity supplies the Activity the client is built with,
 * and it must be called before the task runs.
 */
package com.dalrovia.droidcontrol.task;

import android.app.Activity;
import android.os.AsyncTask;

import com.dalrovia.droidcontrol.schedule.PushRecipient;
import com.dalrovia.droidcontrol.schedule.notification.PushNotificationClient;

/**
 * Fetches the push registration on a background thread. Unlike the other tasks, it never calls
 * callbacks.onTaskStarted.
 */
public class GetPushInfoTaskFragment extends TaskFragment<Object, Integer, PushRecipient> {

    /**
     * Read on the background thread when the client is created; this class never clears it.
     */
    private Activity activity;

    public GetPushInfoTaskFragment() {
        super("getPushInfo");
    }

    @Override
    protected AsyncTask<Object, Integer, PushRecipient> createTask() {
        return new GetPushInfoTask();
    }

    private class GetPushInfoTask extends AsyncTask<Object, Integer, PushRecipient> {
        @Override
        protected PushRecipient doInBackground(Object... params) {
            return runGetPushInfo(params);
        }

        @Override
        protected void onPostExecute(PushRecipient result) {
            deliverResult(result);
        }

        /**
         * There is no try/catch here, and whatever getRegistration returns goes unchanged to
         * onTaskFinished.
         */
        protected PushRecipient runGetPushInfo(Object... params) {
            PushNotificationClient pushNotificationClient = new PushNotificationClient(activity);
            return pushNotificationClient.getRegistration();
        }

        protected void deliverResult(PushRecipient result) {
            if (callbacks != null) callbacks.onTaskFinished(result);
        }

        @Override
        protected void onCancelled() {
            if (callbacks != null) callbacks.onTaskCancelled();
        }
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }
}
