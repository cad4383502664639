// Stand-in for the data-binding runtime's android.databinding.ViewDataBinding (not served here):
// the base of the generated binding classes, with only the members those classes call.
package android.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;

public abstract class ViewDataBinding {

	private static final String bindingTagPrefix = "binding_";
	private static final String layoutTagPrefix = "layout/";

	protected ViewDataBinding(DataBindingComponent bindingComponent, View root, int localFieldCount) {
	}

	/**
	 * Finds the bound views below root: the layout's root (tag "layout/...") goes to slot 0, a
	 * view tagged "binding_N" to slot N, and a view whose id is in viewsWithIds to the slot mapped
	 * to that id.
	 */
	protected static Object[] mapBindings(DataBindingComponent bindingComponent, View root, int numBindings,
			IncludedLayouts includes, SparseIntArray viewsWithIds) {
		Object[] bindings = new Object[numBindings];
		mapBindings(root, bindings, viewsWithIds, true);
		return bindings;
	}

	private static void mapBindings(View view, Object[] bindings, SparseIntArray viewsWithIds, boolean isRoot) {
		Object tag = view.getTag();
		String tagText = tag instanceof String ? (String) tag : null;
		int index = -1;
		if (isRoot && tagText != null && tagText.startsWith(layoutTagPrefix)) {
			index = 0;
		} else if (tagText != null && tagText.startsWith(bindingTagPrefix)) {
			index = Integer.parseInt(tagText.substring(bindingTagPrefix.length()));
		} else if (viewsWithIds != null && view.getId() != View.NO_ID) {
			index = viewsWithIds.get(view.getId(), -1);
		}
		if (index >= 0 && index < bindings.length && bindings[index] == null) {
			bindings[index] = view;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				mapBindings(group.getChildAt(i), bindings, viewsWithIds, false);
			}
		}
	}

	/** The views are found by mapBindings, so the root needs no tag of its own. */
	protected void setRootTag(View view) {
	}

	/** Writes the changed values into the views; this stand-in does so at once. */
	protected void requestRebind() {
		if (hasPendingBindings()) {
			executeBindings();
		}
	}

	/** No property observers are registered with these bindings, so there is nobody to tell. */
	public void notifyPropertyChanged(int fieldId) {
	}

	public abstract boolean hasPendingBindings();

	protected abstract void executeBindings();

	public static class IncludedLayouts {
	}
}
