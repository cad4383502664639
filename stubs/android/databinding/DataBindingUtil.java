// Stand-in for the data-binding runtime's android.databinding.DataBindingUtil (not served here):
// setContentView only, binding the inflated layout with its generated binding class.
package android.databinding;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.dalrovia.binding.CredentialsBinding;

public class DataBindingUtil {

	/** Sets the activity's content to the layout and returns the binding of its root view. */
	@SuppressWarnings("unchecked")
	public static <T extends ViewDataBinding> T setContentView(Activity activity, int layoutId) {
		activity.setContentView(layoutId);
		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		View root = content.getChildAt(content.getChildCount() - 1);
		return (T) bind(root, layoutId);
	}

	/** The layouts that have a binding class, found by the tag their root carries. */
	private static ViewDataBinding bind(View root, int layoutId) {
		Object tag = root.getTag();
		if ("layout/credentials_0".equals(tag)) {
			return CredentialsBinding.bind(root, null);
		}
		throw new IllegalArgumentException("No binding for layout " + layoutId + " with tag " + tag);
	}
}
