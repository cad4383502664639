package com.dalrovia.droidcontrol.schedule;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AdapterView;

import com.dalrovia.droidcontrol.criteria.Criterion;
import com.dalrovia.geo.GeoLocation;

/**
 * Base for editors of one criterion type C. The hosting activity must be a
 * CriterionDetailsActivity, because onSelectionChanged casts to it.
 */
public abstract class CriterionFragment<C extends Criterion> extends Fragment {

	protected C criterion;

	/**
	 * The schedule server's location, for the sun criteria; null when the server has none.
	 */
	protected GeoLocation location;
	
	/**
	 * Listener that signals a change of the UI state whenever the selection changes.
	 */
	protected AdapterView.OnItemSelectedListener itemSelectedListener = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> adapter, View view, int pos, long id) {
			onSelectionChanged();
		}

		@Override
		public void onNothingSelected(AdapterView<?> adapter) {
			onSelectionChanged();
		}
	};
	
	public abstract C buildCriterion();
	
	public abstract boolean hasSelection();

	public void setLocation(GeoLocation location) {
		this.location = location;
	}

	public void setCriterion(Criterion criterion) {
		// C is erased, so this cast checks nothing. A wrong type fails only where a subclass casts
		// the field.
		this.criterion = (C) criterion;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		
		super.onViewCreated(view, savedInstanceState);
		
		// Sets the save button's initial state once the subclass views exist.
		onSelectionChanged();
	}
	
	/**
	 * Delegates UI interaction to the host Activity.
	 */
	protected void onSelectionChanged() {
		CriterionDetailsActivity activity = (CriterionDetailsActivity) getActivity();
		activity.updateSaveButton();
	}
}
