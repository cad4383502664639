/*
 * Extends the rule list so that each row has a delete button, which asks for confirmation first.
 * On confirmation the rule is dropped from the adapter's items and handed to the
 * RuleDeleteListener.
 */
package com.dalrovia.droidcontrol.schedule;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ImageView;

import com.dalrovia.aycontrol.R;
import com.dalrovia.droidcontrol.model.Rule;
import com.dalrovia.droidcontrol.proto.Realm;
import com.dalrovia.util.UiUtils;

import java.util.List;

public class DeletableRuleListAdapter extends RuleListAdapter {

	private final RuleDeleteListener listener;

	public interface RuleDeleteListener {
		void onRuleDelete(Rule rule);
	}

	public DeletableRuleListAdapter(Context context, RuleDeleteListener listener, Realm server) {
		super(context, R.layout.rule_list_item, server);
		this.listener = listener;
	}

	@Override
	protected void bindView(int position, View view, final Rule rule) {
		super.bindView(position, view, rule);

		// Runs after super.bindView, so the base row content is bound first and the holder then
		// adds the delete button.
		ViewHolder holder = ViewHolder.from(view);

		holder.deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				confirmDelete(rule);
			}
		});
	}

	protected void confirmDelete(final Rule rule) {
		// The message is the confirmation text formatted with the rule's name.
		UiUtils.showConfirmDialog(context, context.getString(R.string.delete_rule), String.format(
				context.getString(R.string.confirm_delete_rule_message), rule.getName()), context
				.getString(R.string.delete), context.getString(R.string.cancel),
				new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						deleteRule(rule);
					}
				});
	}

	/**
	 * The listener is called whether or not the adapter had items to remove the rule from.
	 */
	private void deleteRule(Rule rule) {
		List<Rule> current = getItems();

		if (current != null) {
			current.remove(rule);
			this.setItems(current.toArray(new Rule[current.size()]));
		}

		listener.onRuleDelete(rule);
	}

	protected static class ViewHolder extends RuleListAdapter.RuleViewHolder {

		private final ImageView deleteButton;

		public static ViewHolder from(View view) {

			ViewHolder holder;

			Object tag = view.getTag();
			// A tag of any other type, such as one set for the base holder, is replaced, so
			// deleteButton is always available.
			if (tag == null || !(tag instanceof ViewHolder)) {
				holder = new ViewHolder(view);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}

			return holder;
		}

		private ViewHolder(View view) {
			super(view);

			deleteButton = (ImageView) view.findViewById(R.id.delete_rule_image_button);
		}
	}
}
