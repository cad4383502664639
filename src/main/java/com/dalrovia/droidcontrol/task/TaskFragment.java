package com.dalrovia.droidcontrol.task;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.dalrovia.droidcontrol.activity.RoomValueLookup;

/**
 * A retained fragment without a view that runs one AsyncTask. It starts the task when it is
 * created and reports to the callbacks that its activity hands out under the task name, so a
 * recreated activity receives the result of a task its previous instance started.
 */
public abstract class TaskFragment<P, G, R> extends Fragment {

    private final String taskName;

    protected TaskCallbacks<R> callbacks;

    private AsyncTask<P, G, R> task;

    protected TaskFragment(String taskName) {
        this.taskName = taskName;
    }

    public String getTaskName() {
        return taskName;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof RoomValueLookup) {
            callbacks = (TaskCallbacks<R>) ((RoomValueLookup) activity).lookupValue(taskName);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        task = createTask();
        task.execute();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        callbacks = null;
    }

    public void cancel() {
        if (task != null) {
            task.cancel(true);
        }
    }

    protected abstract AsyncTask<P, G, R> createTask();
}
