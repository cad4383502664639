/*
 * Shows the conditions of a schedule as a flat list of leaf criteria, each row with a text
 * description and a delete button. An incoming criterion is flattened by collectLeaves, so nested
 * AND criteria become one list, and getCriterion rebuilds a single criterion from the rows. Every
 * add, remove or replace rebuilds the item array with setItems and then tells the host through
 * onRecipientsChanged. Rows get a description and a delete action only after setCriteria has
 * supplied a non-null profile, because the formatter stays null until then.
 */
package com.dalrovia.droidcontrol.schedule;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalrovia.aycontrol.R;
import com.dalrovia.calendar.CalendarMetaInfo;
import com.dalrovia.droidcontrol.ProfileManager;
import com.dalrovia.droidcontrol.config.Profile;
import com.dalrovia.droidcontrol.criteria.AndCriterion;
import com.dalrovia.droidcontrol.criteria.Criterion;
import com.dalrovia.droidcontrol.description.DescriptionFormatter;
import com.dalrovia.droidcontrol.description.MapResolver;
import com.dalrovia.droidcontrol.description.ValueMapResolver;
import com.dalrovia.droidcontrol.profile.ProfileVariable;
import com.dalrovia.droidcontrol.proto.Realm;
import com.dalrovia.util.UiUtils;
import com.dalrovia.widget.ItemAdapter;

import java.util.ArrayList;
import java.util.List;

public class CriterionListAdapter extends ItemAdapter<Criterion> {
	private final RecipientsChangeListener host;

	private DescriptionFormatter formatter;

	/**
	 * Create a CriterionListAdapter with the specified criterion.
	 * 
	 * @param criteria
	 *            a Criterion whose type is an AndCriterion or any non-composite
	 *            Criterion type
	 */
	public CriterionListAdapter(RecipientsChangeListener host, Context context, Criterion criteria) {
		super(context, R.layout.action_criterion_list_item, toLeafArray(criteria));
		this.host = host;
	}

	/**
	 * Flattens the criterion into an array of leaves; an OR anywhere in the tree throws
	 * IllegalArgumentException, and a null criterion gives an empty array.
	 */
	private static Criterion[] toLeafArray(Criterion criteria) {
		ArrayList<Criterion> recipients = new ArrayList<Criterion>();
		collectLeaves(recipients, criteria);

		return recipients.toArray(new Criterion[recipients.size()]);
	}

	public void setCriteria(Profile profile, List<ProfileVariable> variables, List<CalendarMetaInfo> calendars,
			Criterion criteria) {

		Realm realm = ProfileManager.getRealm(ProfileManager.getActiveProfileUri());

		// The formatter needs the profile, resolvers for variable and calendar names, and the
		// realm of the active profile. With a null profile the formatter is cleared, and bindView
		// then leaves rows untouched.
		formatter = (profile == null) ? null : new DescriptionFormatter(context, profile, new ValueMapResolver(
				variables), new MapResolver(calendars), realm);

		// A null criteria keeps the current rows, so only the formatter changes.
		if (criteria != null) {
			setItems(toLeafArray(criteria));
		}
	}

	/**
	 * Depth-first: an AND at any depth contributes its children in order. For example, AND(a,
	 * AND(b, c)) yields [a, b, c].
	 */
	private static void collectLeaves(List<Criterion> recipients, Criterion criteria) {
		if (criteria != null) {
			switch (criteria.getType()) {
				case AND:
					for (Criterion c : ((AndCriterion) criteria).getCriteria()) {
						collectLeaves(recipients, c);
					}
					break;

				case OR:
					throw new IllegalArgumentException("Or-criterion is not supported yet!");

				default:
					recipients.add(criteria);
			}
		}
	}

	@Override
	protected void bindView(int position, View view, final Criterion criterion) {
		ViewHolder holder = ViewHolder.from(view);

		if (formatter != null) {
			holder.descriptionView.setText(formatter.describeCondition(criterion));

			holder.deleteImageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					confirmDelete(criterion);
				}
			});
		}
	}

	/**
	 * The dialog needs a Context. It is the host itself if the host is one, otherwise the activity
	 * of a Fragment host. Any other host gets no dialog, and nothing is removed.
	 */
	protected void confirmDelete(final Criterion criterion) {
		Context activityContext = null;

		if (host instanceof Context) {
			activityContext = (Context) host;
		} else if (host instanceof Fragment) {
			activityContext = ((Fragment) host).getActivity();
		} else {
			return;
		}

		UiUtils.showConfirmDialog(activityContext, R.string.confirm_delete_criterion_title,
				R.string.confirm_delete_criterion_message, R.string.delete, R.string.cancel,
				new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						removeCriterion(criterion);
					}
				});

	}

	private static final class ViewHolder {
		private final TextView descriptionView;
		private final ImageView deleteImageView;

		/**
		 * Caches the two child views in the row's tag, so recycled rows skip findViewById.
		 */
		public static ViewHolder from(View view) {
			ViewHolder holder = (ViewHolder) view.getTag();
			if (holder == null) {
				holder = new ViewHolder(view);
				view.setTag(holder);
			}
			return holder;
		}

		private ViewHolder(View view) {
			this.descriptionView = (TextView) view.findViewById(R.id.description_text_view);
			this.deleteImageView = (ImageView) view.findViewById(R.id.delete_image_view);
		}
	}

	/**
	 * Reverses the flattening. No rows gives null, one row gives that criterion itself, and n rows
	 * give one AndCriterion of all of them in row order, so AND(a, AND(b, c)) comes back as AND(a,
	 * b, c).
	 */
	public Criterion getCriterion() {

		Criterion criterion = null;

		switch (getCount()) {
			case 0:
				criterion = null;
				break;

			case 1:
				criterion = getItem(0);
				break;

			default:
				ArrayList<Criterion> conditions = new ArrayList<Criterion>();
				int count = getCount();
				for (int i = 0; i < count; i++) {
					conditions.add(getItem(i));
				}

				criterion = new AndCriterion(conditions);
		}

		return criterion;
	}

	private List<Criterion> getCriteriaList() {
		int count = getCount();
		ArrayList<Criterion> conditions = new ArrayList<Criterion>();
		for (int i = 0; i < count; i++) {
			conditions.add(getItem(i));
		}
		return conditions;
	}

	public void addCriterion(Criterion criterion) {
		List<Criterion> current = getCriteriaList();
		current.add(criterion);
		setItems(current.toArray(new Criterion[current.size()]));
		host.onRecipientsChanged();
	}

	/**
	 * List.remove drops only the first row equal to the criterion. The host is notified even when
	 * nothing matched.
	 */
	protected void removeCriterion(Criterion criterion) {

		List<Criterion> criteria = getCriteriaList();
		if (criteria == null || criteria.isEmpty())
			return;

		criteria.remove(criterion);

		setItems(criteria.toArray(new Criterion[criteria.size()]));
		host.onRecipientsChanged();
	}

	public void replaceCriterion(Criterion oldCriterion, Criterion newCriterion) {
		List<Criterion> current = getCriteriaList();
		// oldCriterion must be among the rows; if indexOf returns -1, set throws
		// IndexOutOfBoundsException before the host is notified.
		int index = current.indexOf(oldCriterion);
		current.set(index, newCriterion);
		setItems(current.toArray(new Criterion[current.size()]));
		host.onRecipientsChanged();
	}

}
