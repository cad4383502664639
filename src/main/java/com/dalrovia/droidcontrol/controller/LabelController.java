/*
 * Renders a read-only text label for a control. createView builds a non-focusable TextView, fills
 * it with the resolved label text, sizes and styles it from the label's layout, and after the
 * first layout pass caps the line count to what fits. applyTextSize relies on the context that
 * createView stores first.
 */
package com.dalrovia.droidcontrol.controller;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.dalrovia.aycontrol.R;
import com.dalrovia.droidcontrol.AppSettings;
import com.dalrovia.droidcontrol.config.LocalizedString;
import com.dalrovia.droidcontrol.config.RoomLayout;
import com.dalrovia.droidcontrol.config.control.ControlLayout;
import com.dalrovia.droidcontrol.config.control.LabelConfig;
import com.dalrovia.util.UiUtils;

class LabelController extends ViewController<LabelConfig>
{
	//--- items ------------------------------------------------------------------------------------

	private Context context;
	private TextView label;

	//--- construction -----------------------------------------------------------------------------

	LabelController(LabelConfig config)
	{
		super(config);
	}

	//--- methods ----------------------------------------------------------------------------------

	@Override
	public View createView(Context context, Resources.Theme theme, RoomLayout roomLayout)
	{
		this.context = context;
		label = new TextView(context, null, R.attr.styleWidgetLabel);
		label.setFocusable(false);

		// Calculate the label height and avoid ellipsis text
		LocalizedString resolvedLabel = resolveLabel(config.getLabel());
		label.setText(resolvedLabel.getLocalized());
		ControlLayout controlLayout = resolvedLabel.getStyle();
		// A label without its own style falls back to a default ControlLayout, so a size and text
		// style are still applied.
		if(controlLayout == null) controlLayout = new ControlLayout();

		applyTextSize(controlLayout.getSize());
		UiUtils.applyTextStyle(label, controlLayout);

		label.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
		{
			@SuppressWarnings("deprecation")
			@Override
			public void onGlobalLayout()
			{
				// Integer division keeps only whole lines: a view 100 px tall with a 24 px line
				// height gives 4, so text wraps within four complete lines.
				int lines = label.getHeight() / label.getLineHeight();
				label.setMaxLines(lines);
				// The listener removes itself, so the cap is computed once, from the first layout.
				label.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			}
		});

		return label;
	}

	private void applyTextSize(ControlLayout.Size size)
	{
		final int scale = AppSettings.getActiveFontSize();
		switch(size)
		{
			case LARGE:
			{
				float dimension = context.getResources().getDimension(R.dimen.labelSizeLarge);
				// The theme dimension is scaled by the font setting as a percentage: a setting of
				// 120 on a 20 px dimension gives 24 px. A size outside the three cases leaves the
				// text size unchanged.
				label.setTextSize(TypedValue.COMPLEX_UNIT_PX, (scale * dimension) / 100.f);
			}
			break;

			case MEDIUM:
			{
				float dimension = context.getResources().getDimension(R.dimen.labelSizeMedium);
				label.setTextSize(TypedValue.COMPLEX_UNIT_PX, (scale * dimension) / 100.f);
			}
			break;

			case SMALL:
			{
				float dimension = context.getResources().getDimension(R.dimen.labelSizeSmall);
				label.setTextSize(TypedValue.COMPLEX_UNIT_PX, (scale * dimension) / 100.f);
			}
			break;
		}
	}
}
