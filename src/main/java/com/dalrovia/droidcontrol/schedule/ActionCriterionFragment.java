/*
 * Base for fragments that edit one action: each subclass supplies initViews, buildAction and
 * isValid, while this class holds the action being edited and keeps the hosting activity's save
 * button in step. Once the view exists, initViews runs and then the activity is notified;
 * itemSelectedListener sends the same notice for spinner changes.
 */
package com.dalrovia.droidcontrol.schedule;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AdapterView;

import com.dalrovia.droidcontrol.model.action.Action;

public abstract class ActionCriterionFragment<A extends Action> extends Fragment {

    protected A action;

    abstract public void initViews();

    abstract public A buildAction();

    abstract public boolean isValid();

    public void setAction(Action action) {
        // The cast is unchecked and erased at runtime, so a mismatched Action subtype is stored
        // without error and fails only where a subclass uses it as A.
        this.action = (A)action;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews();
        notifyActivity();
    }

    /**
     * The host must be an ActionDetailsActivity, or this cast throws ClassCastException.
     */
    protected void notifyActivity() {
        // Notify the activity
        ((ActionDetailsActivity)getActivity()).updateSaveButton();
    }

    protected AdapterView.OnItemSelectedListener itemSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
            notifyActivity();
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {
            notifyActivity();
        }
    };

}
