package com.dalrovia.droidcontrol.task;

/**
 * Receives the stages of a TaskFragment's task on the main thread.
 */
public interface TaskCallbacks<R> {

    void onTaskStarted();

    void onProgress(int progress);

    void onTaskFinished(R result);

    void onTaskCancelled();
}
