/*
 * Drives an RGB control: a colour disc, a value slider (a switch-slider when the config has a
 * switch), an optional hex colour indicator and up to five preset buttons, all inflated from one
 * layout. Changes from the disc or slider pass through one SliderThrottle. When it lets a change
 * through, the other widgets are refreshed from the disc and the disc's colour is written to the
 * control state. Incoming state changes repaint the widgets unless the user is dragging. Presets
 * keep their colours in per-control preferences, and RgbViewLayout hides the indicator and presets
 * when the view is too short.
 */
package com.dalrovia.droidcontrol.controller;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.dalrovia.app.AppContext;
import com.dalrovia.aycontrol.R;
import com.dalrovia.droidcontrol.config.RoomLayout;
import com.dalrovia.droidcontrol.config.control.RgbConfig;
import com.dalrovia.droidcontrol.ProfileManager;
import com.dalrovia.droidcontrol.ProfilePreferences;
import com.dalrovia.droidcontrol.controller.control.ControlState;
import com.dalrovia.droidcontrol.controller.state.RgbControlState;
import com.dalrovia.droidcontrol.widget.ButtonWidget;
import com.dalrovia.droidcontrol.widget.ColorDiscWidget;
import com.dalrovia.droidcontrol.widget.SliderSwitchWidget;
import com.dalrovia.droidcontrol.widget.SliderWidget;
import com.dalrovia.droidcontrol.widget.TouchPhase;
import com.dalrovia.util.ViewCompatHelper;

import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RgbController extends StatefulController<RgbConfig, RgbControlState> {

    private static final Logger logger = LoggerFactory.getLogger("RgbController");
    /**
     * Scratch array for hue, saturation and value, reused by updateSlider so that no array is
     * allocated on each update.
     */
    private final float[] hsvBuffer = new float[3];
    private ColorDiscWidget colorDisc;
    private SliderWidget valueSlider;
    private ButtonWidget indicator;
    /**
     * These flags are true while the user drags the disc or the slider. Incoming state then leaves
     * the colour widgets alone, so they are not moved from under the finger.
     */
    private boolean discDragging;
    private boolean sliderDragging;

    RgbController(RgbConfig config, RgbControlState state) {
        super(config, state);
    }

    @Override
    public View createView(final Context context, Resources.Theme theme, RoomLayout roomLayout) {
        RgbViewLayout view = (RgbViewLayout)LayoutInflater
                .from(context)
                .inflate(R.layout.widget_rgb_control, null);

        // RgbViewLayout needs the config so that it can decide on resize what to show.
        view.setConfig(config);

        indicator = (ButtonWidget) view.findViewById(R.id.widget_rgb_control_color_indicator);
        colorDisc = (ColorDiscWidget)view.findViewById(R.id.widget_rgb_control_color_disc);
        ViewCompatHelper.setLayerTypeHardware(colorDisc);
        valueSlider = findSlider(view);
        View valuePresets = view.findViewById(R.id.widget_rgb_control_color_presets);

        // These config flags hide parts up front; onSizeChanged can hide them further, but it only
        // shows again what these flags allow.
        if (!config.isShowColorIndicator()) {
            indicator.setVisibility(View.GONE);
        }

        if (!config.isShowColorPresets()) {
            valuePresets.setVisibility(View.GONE);
        }

        // A single throttle serves both the disc and slider listeners.
        SliderThrottle throttle = new SliderThrottle(config);

        colorDisc.setSliderListener(new ColorDiscWidget.OnSliderChangeListener() {
            @Override
            public void onSliderChanged(ColorDiscWidget widget, TouchPhase phase, float h, float s, float v) {
                boolean dragging = phase.isActive();

                if (dragging != discDragging) {
                    discDragging = dragging;
                }

                // Only changes that the throttle passes refresh the other widgets and reach the
                // state.
                if (throttle.shouldSend(phase)) {
                    updateIndicator();
                    updateSlider();

                    if (state != null) {
                        state.setColor(colorDisc.getColor());
                    }
                }
            }
        });

        valueSlider.setSliderListener(new SliderWidget.SliderListener() {
            @Override
            public void onSliderChanged(SliderWidget v, TouchPhase phase, float progress) {
                boolean dragging = phase.isActive();

                if (dragging != sliderDragging) {
                    sliderDragging = dragging;
                }

                if (throttle.shouldSend(phase)) {
                    // The slider sets the disc's HSV value, and the disc's resulting colour is
                    // what gets sent, so the disc and the slider always report one colour.
                    colorDisc.setHsvValue(progress);
                    updateIndicator();

                    if (state != null) {
                        state.setColor(colorDisc.getColor());
                    }
                }
            }
        });

        if (config.hasSwitch()) {
            valueSlider.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The state gets the opposite of the widget's current checked state, so a
                    // click on a checked switch sets it off.
                    boolean checked = ((SliderSwitchWidget) v).isChecked();

                    if (state != null) {
                        state.setSwitchOn(!checked);
                    }
                }
            });
        }

        // Each preset gets its own number, which forms its preferences key, and a fallback colour
        // that is used until a long press stores one.
        ButtonWidget preset1 = (ButtonWidget) view.findViewById(R.id.widget_rgb_control_color_preset_1);
        if (preset1 != null) bindPreset(preset1, 1, 0xFF000000);

        ButtonWidget preset2 = (ButtonWidget) view.findViewById(R.id.widget_rgb_control_color_preset_2);
        if (preset2 != null) bindPreset(preset2, 2, 0xFFCC3333);

        ButtonWidget preset3 = (ButtonWidget) view.findViewById(R.id.widget_rgb_control_color_preset_3);
        if (preset3 != null) bindPreset(preset3, 3, 0xFF33CC33);

        ButtonWidget preset4 = (ButtonWidget) view.findViewById(R.id.widget_rgb_control_color_preset_4);
        if (preset4 != null) bindPreset(preset4, 4, 0xFF3333CC);

        ButtonWidget preset5 = (ButtonWidget) view.findViewById(R.id.widget_rgb_control_color_preset_5);
        if (preset5 != null) bindPreset(preset5, 5, 0xFFCCCCCC);

        // Each new view starts with neither widget marked as dragging.
        discDragging = false;
        sliderDragging = false;

        return view;
    }

    private SliderWidget findSlider(View view) {
        SliderWidget sliderView = (SliderWidget) view.findViewById(R.id.widget_rgb_control_value_slider);
        SliderSwitchWidget switchSliderView = (SliderSwitchWidget) view.findViewById(R.id.widget_rgb_control_value_slider_switch);
        SliderWidget slider;

        if (config.hasSwitch()) {
            slider = switchSliderView;
            switchSliderView.setVisibility(View.VISIBLE);
            sliderView.setVisibility(View.GONE);
        } else {
            slider = sliderView;
            sliderView.setVisibility(View.VISIBLE);
            switchSliderView.setVisibility(View.GONE);
        }

        return slider;
    }

    private void bindPreset(ButtonWidget button, int id, int defaultValue) {
        final PresetStore store = new PresetStore(id, defaultValue);
        button.setColor(store.getColor());

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The stored colour goes to the state only; no widget is repainted here.
                int color = store.getColor();

                if (state != null) {
                    state.setColor(color);
                }
            }
        });

        // A long press stores the current disc color in this preset
        button.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (colorDisc == null) {
                    return false;
                }

                int color = colorDisc.getColor();

                // The button is recoloured only when the preference commit succeeds, so it shows
                // only colours that were actually stored.
                if (store.saveColor(color)) {
                    button.setColor(color);
                }

                return true;
            }
        });
    }

    /**
     * Reads this.state, not the parameter. The switch is synced even during a drag, but the colour
     * only when neither the disc nor the slider is being dragged.
     */
    @Override
    public void onStateChanged(ControlState<?> state, boolean local) {
        if (config.hasSwitch()) {
            valueSlider.setChecked(this.state.isSwitchOn());
        }

        if (!discDragging && !sliderDragging) {
            int color = this.state.getColor();
            colorDisc.setColor(color);
            updateIndicator();
            updateSlider();
        }
    }

    private void updateIndicator() {
        int color = colorDisc.getColor();
        indicator.setColor(color);
        indicator.setText(formatHex(color));
    }

    /**
     * Places the slider at the disc's value, then sets the value to 1 to get the brightest colour
     * with the same hue and saturation. The slider's gradient runs from black to that colour, so a
     * disc at value 0.5 puts the slider at 0.5 with a full-brightness end colour.
     */
    private void updateSlider() {
        colorDisc.getHsv(hsvBuffer);
        valueSlider.setSliderPosition(hsvBuffer[2]);
        hsvBuffer[2] = 1f;
        int targetColor = Color.HSVToColor(hsvBuffer);
        valueSlider.setGradientColors(0xFF000000, targetColor);
    }

    /**
     * Alpha is dropped: red 255, green 128, blue 0 gives "#FF8000".
     */
    private String formatHex(int color) {
        return String.format(
                "#%02x%02x%02x",
                Color.red(color),
                Color.green(color),
                Color.blue(color)
        ).toUpperCase(Locale.US);
    }

    public static final class RgbViewLayout extends LinearLayout {
        private RgbConfig config;

        public RgbViewLayout(Context context) {
            super(context);
        }

        public RgbViewLayout(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public RgbViewLayout(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
        }

        public void setConfig(RgbConfig config) {
            this.config = config;
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);

            // Nothing happens before setConfig is called or while either side is zero.
            if (config != null && w != 0 && h != 0) {
                View indicator = findViewById(R.id.widget_rgb_control_color_indicator);
                View presets = findViewById(R.id.widget_rgb_control_color_presets);
                double factor = getDisplayDensityFactor();
                // Pixels to dp: 840 px at density 2.0 gives 420 dp.
                long heightDp = Math.round(h / factor);
                logger.info("RGB view height in dp: {}", heightDp);

                // Hide the indicator and presets when there is not enough vertical space
                if (heightDp < 420 && (heightDp < 360 || config.isShowColorPresets())) {
                    indicator.setVisibility(View.GONE);
                } else if (config.isShowColorIndicator()) {
                    indicator.setVisibility(View.VISIBLE);
                }

                // Presets need at least 360 dp; a taller view shows them again only if the config
                // enables them.
                if (heightDp < 360) {
                    presets.setVisibility(View.GONE);
                } else if (config.isShowColorPresets()) {
                    presets.setVisibility(View.VISIBLE);
                }
            }
        }

        private double getDisplayDensityFactor() {
            return AppContext.getResources().getDisplayMetrics().density;
        }
    }

    /**
     * Stores one preset colour in the active profile's preferences for this control, under the key
     * "preset_" plus the preset number.
     */
    private final class PresetStore {
        private final String key;
        private final SharedPreferences prefs;
        private final int defaultColor;

        PresetStore(int label, int defaultColor) {
            this.key = "preset_" + label;
            this.prefs = ProfilePreferences.controlPreferences(
                    ProfileManager.getActiveProfile(), RgbController.this.config
            );
            this.defaultColor = defaultColor;
        }

        public int getColor() {
            return prefs.getInt(key, defaultColor);
        }

        boolean saveColor(int color) {
            // commit writes synchronously and returns whether it succeeded, which the long-press
            // handler checks.
            return prefs.edit()
                    .putInt(key, color)
                    .commit();
        }
    }
}
