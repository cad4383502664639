/*
 * Builds the text view for a value-display control and keeps it showing the value of the state it
 * was created with. createView must run first, because it stores the TextView that onStateChanged
 * writes into. Numbers get the configured description prefix and then either a matching display
 * text or fixed-precision digits plus unit. Strings are trimmed and optionally mapped, and other
 * types are converted to a double first. Display texts are boolean expressions tried in configured
 * order, with the value bound to the value variable.
 */
package com.dalrovia.droidcontrol.controller;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.dalrovia.aycontrol.R;
import com.dalrovia.droidcontrol.AppSettings;
import com.dalrovia.droidcontrol.config.RoomLayout;
import com.dalrovia.droidcontrol.config.control.ControlLayout;
import com.dalrovia.droidcontrol.config.control.ValueDisplayConfig;
import com.dalrovia.droidcontrol.config.expression.EvaluationException;
import com.dalrovia.droidcontrol.config.expression.Evaluator;
import com.dalrovia.droidcontrol.config.expression.Resolver;
import com.dalrovia.droidcontrol.config.expression.Value;
import com.dalrovia.droidcontrol.config.expression.VariableRef;
import com.dalrovia.droidcontrol.controller.control.ControlState;
import com.dalrovia.droidcontrol.controller.control.DoubleValueAdapter;
import com.dalrovia.droidcontrol.controller.state.ValueDisplayState;
import com.dalrovia.util.UiUtils;

import java.util.List;

class ValueDisplayViewFactory extends StatefulController<ValueDisplayConfig, ValueDisplayState> {

    /**
     * Set by whichever create method runs; onStateChanged writes into it, so it is null until
     * createView has been called.
     */
    private TextView valueView;

    ValueDisplayViewFactory(ValueDisplayConfig config, ValueDisplayState state) {
        super(config, state);
    }

    @Override
    public View createView(Context context, Resources.Theme theme, RoomLayout room) {
        return config.isVisibleLabel() ? createLabelledView(context) : createUnlabelledView(context);
    }

    @SuppressLint("InflateParams")
    private View createLabelledView(Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.widget_labelled_value_display, null);

        // update label
        TextView widgetLabel = (TextView) view.findViewById(R.id.widget_label);
        widgetLabel.setText(resolveLabel(config.getLabel()).getLocalized());

        // apply custom style
        ControlLayout style = config.getLabel().getStyle();
        // A label without its own style falls back to a default ControlLayout, so the label and
        // value views are always styled alike.
        if (style == null) {
            style = new ControlLayout();
        }
        UiUtils.applyTextStyle(widgetLabel, style);
        
        // calculate font size
        float size = AppSettings.getActiveFontSize() * widgetLabel.getTextSize() / 100;
        // The active font size acts as a percentage of the themed size: 120 with a 20px label
        // gives 120 * 20 / 100 = 24px. It is set in raw pixels so it is not scaled again.
        widgetLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);

        // initialize widget
        valueView = (TextView) view.findViewById(R.id.widget_value_display);
        // The value text reuses the label's scaled size instead of scaling its own themed size.
        valueView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);

        // apply style
        UiUtils.applyTextStyle(valueView, style);

        return view;
    }

    private View createUnlabelledView(Context context) {
        // initialize widget
        valueView = new TextView(context, null, R.attr.styleWidgetUnlabelledValueDisplay);

        // calculate font size
        float size = AppSettings.getActiveFontSize() * valueView.getTextSize() / 100;
        valueView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);

        return valueView;
    }

    @Override
    public void onStateChanged(ControlState<?> controlState, boolean remote) {
        // The controlState argument is not read; the value comes from the state given at
        // construction.
        if (state != null) {
            Object value = state.getValue();
            String text = formatValue(value);
            valueView.setText(text);
        }
    }

    private String formatValue(Object value) {
        String res;

        // number?
        if (value instanceof Number) {
            double val = ((Number) value).doubleValue();

            // get value description
            String valueDesc = config.getValueDescription().getLocalized();

            // NaN shows as the description followed by two dashes, with no unit.
            if (Double.isNaN(val)) {
                res = valueDesc + "--";
            } else {
                // try to map known value
                String text = findDisplayText(val);
                // Without a matching display text the number is formatted: description "Temp ",
                // precision 1, value 21.46 and unit "°C" give "Temp 21.5°C".
                if (text == null) {
                    // format value
                    res = valueDesc + formatNumber(val) + config.getUnitString().getLocalized();
                } else {
                    res = valueDesc + text;
                }
            }
        } else if (value instanceof String) {
            // Strings are trimmed before matching and get neither the description prefix nor the
            // unit.
            res = findDisplayText(((String) value).trim());
            if (res == null) {
                res = ((String) value).trim();
            }
        } else {
            // convert to a number
            res = formatValue(DoubleValueAdapter.toDouble(value));
        }

        return res;
    }

    private String formatNumber(double val) {
        // Builds a pattern such as %.2f from the precision; String.format uses the default locale,
        // so the decimal separator follows the device.
        return String.format("%." + config.getPrecision() + "f", val);
    }

    /**
     * Returns the description of the first display text whose expression is true for the value, or
     * null when the value is null, nothing matches or evaluation fails.
     */
    private String findDisplayText(final Object value) {
        String res = null;

        if (value != null) {
            List<ValueDisplayConfig.DisplayText> texts = config.getDisplayTexts();
            if (!texts.isEmpty()) {

                final Resolver resolver = new Resolver() {
                    @Override
                    public Value<Object> resolve(VariableRef name) {
                        // Only the value variable resolves, as a constant; any other reference
                        // yields null.
                        return (name.equals(ValueDisplayConfig.VAR_VALUE) ? new Value<Object>(value, true) : null);
                    }
                };

                for (ValueDisplayConfig.DisplayText text : texts) {
                    try {
                        if (Evaluator.evaluateAsBoolean(text.getExpression(), resolver).value) {
                            res = text.getDescription().getLocalized();
                            break;
                        }
                    } catch (EvaluationException e) {
                        e.printStackTrace();
                        // An evaluation error stops the search, so later display texts are not
                        // tried and the caller falls back to the raw value.
                        break;
                    }
                }
            }
        }

        return res;
    }
}
