/*
 * Builds the view for a blinds control: two equal-width buttons, down on the left and up on the
 * right, each bound to a click sequence and a long-press sequence. A row of labels sits on top of
 * them inside a FrameLayout. That row holds optional down and up icons, taken from theme
 * attributes by the configured symbol set, and either one shared label or separate down and up
 * labels. Label text is scaled by the app's font size percentage. Clicks and long presses are sent
 * through the inherited connection.
 */
package com.dalrovia.droidcontrol.controller;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalrovia.aycontrol.R;
import com.dalrovia.droidcontrol.config.ActionList;
import com.dalrovia.droidcontrol.config.RoomLayout;
import com.dalrovia.droidcontrol.config.control.BlindsConfig;
import com.dalrovia.droidcontrol.config.LocalizedString;
import com.dalrovia.droidcontrol.AppSettings;
import com.dalrovia.droidcontrol.proto.Realm;
import com.dalrovia.util.DensityUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class BlindsController extends ConnectedController<BlindsConfig> {

    private static final Logger logger = LoggerFactory.getLogger("BlindsController");

    BlindsController(Realm realm, BlindsConfig config) {
        super(realm, config);
    }

    @Override
    public View createView(final Context context, Resources.Theme theme, RoomLayout roomLayout) {
        // This row of buttons is added to the frame first, so the label row added after it is
        // drawn above it.
        LinearLayout buttons = new LinearLayout(context);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        buttons.setBaselineAligned(false);

        View downButton = new View(context, null, R.attr.styleWidgetBlindsDown);
        // A width of 0 with weight 1 splits the row evenly between the two buttons, whatever their
        // content.
        downButton.setLayoutParams(new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.MATCH_PARENT, 1f
        ));
        downButton.setFocusable(true);
        bindSequences(downButton, config.getDownClickSequence(), config.getDownLongPressSequence());
        buttons.addView(downButton);

        View upButton = new View(context, null, R.attr.styleWidgetBlindsUp);
        upButton.setLayoutParams(new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.MATCH_PARENT, 1f
        ));
        upButton.setFocusable(true);
        bindSequences(upButton, config.getUpClickSequence(), config.getUpLongPressSequence());
        buttons.addView(upButton);

        LinearLayout labels = new LinearLayout(context);
        labels.setOrientation(LinearLayout.HORIZONTAL);
        labels.setGravity(Gravity.CENTER_VERTICAL);
        labels.setBaselineAligned(false);
        // The padding copies the buttons' styled padding so the labels line up inside the button
        // areas: left and top come from the down button, right and bottom from the up button.
        labels.setPadding(
                downButton.getPaddingLeft(), downButton.getPaddingTop(),
                upButton.getPaddingRight(), upButton.getPaddingBottom()
        );

        // Gap of 8 dp, rounded to whole pixels, between an icon and the label beside it.
        int iconOffset = DensityUtils.dpToPixelsRounded(8f);
        // ids[0] is the down symbol and ids[1] the up symbol; 0 means no icon is added.
        int[] ids = obtainSymbolIds(context);

        if (ids[0] != 0) {
            ImageView downIcon = createIcon(context, ids[0]);
            downIcon.setLayoutParams(createLayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0f, 0, iconOffset
            ));
            labels.addView(downIcon);
        }

        // A percentage: each label's text size is multiplied by scale/100, so 120 turns a 30 px
        // styled size into 36 px.
        int scale = AppSettings.getActiveFontSize();

        if (config.isUseSingleLabel()) {
            // Only the single label goes through resolveLabel, so an override label can replace
            // it; the split labels below always show the configured down and up texts.
            TextView label = createLabel(context, Gravity.CENTER_HORIZONTAL, resolveLabel(config.getLabel()));
            label.setLayoutParams(createLayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f, 0, 0));
            label.setTextSize(TypedValue.COMPLEX_UNIT_PX, label.getTextSize() * scale / 100f);
            labels.addView(label);
        } else {
            // Without a down icon the label centres in its half; with one it sits at the start,
            // next to the icon.
            TextView downLabel = createLabel(context,
                    ids[0] == 0 ? Gravity.CENTER : Gravity.START,
                    config.getDownLabel()
            );
            // This right margin and the up label's left margin together leave two icon offsets, 16
            // dp, between the two labels.
            downLabel.setLayoutParams(createLayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f, 0, iconOffset));
            downLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, downLabel.getTextSize() * scale / 100f);
            labels.addView(downLabel);

            // Mirrors the down label: centred when there is no up icon, otherwise placed at the
            // end, next to that icon.
            TextView upLabel = createLabel(context,
                    ids[1] == 0 ? Gravity.CENTER : Gravity.END,
                    config.getUpLabel()
            );
            upLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, upLabel.getTextSize() * scale / 100f);
            upLabel.setLayoutParams(createLayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f, iconOffset, 0));
            labels.addView(upLabel);
        }

        if (ids[1] != 0) {
            ImageView upIcon = createIcon(context, ids[1]);
            upIcon.setLayoutParams(createLayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0f, iconOffset, 0
            ));
            labels.addView(upIcon);
        }

        FrameLayout frame = new FrameLayout(context);
        frame.addView(buttons);
        frame.addView(labels);

        return frame;
    }

    /**
     * A click always sends clickSequence, even when it is empty. The long-press listener is set
     * only when longPressSequence has actions, so it must not be null.
     */
    private void bindSequences(View button, final ActionList clickSequence, final ActionList longPressSequence) {
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                connection.processEvents(clickSequence);
            }
        });

        if (!longPressSequence.isEmpty()) {
            button.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    connection.processEvents(longPressSequence);
                    // Returning true consumes the long press, so the click listener does not also
                    // fire when the finger lifts.
                    return true;
                }
            });
        }
    }

    // Returns the down and up symbol resources for the configured symbol set
    private int[] obtainSymbolIds(Context context) {
        // Reads the Blinds attributes through the blinds-button style attribute. The finally block
        // recycles the array on every path, including the throw.
        TypedArray attributes = context.obtainStyledAttributes(null, R.styleable.Blinds, R.attr.styleWidgetBlindsButton, 0);

        try {
            switch (config.getSymbols()) {
                case NONE:
                    // Two zeros, so neither icon is added.
                    return new int[2];
                case ARROW:
                    return new int[] {
                            attributes.getResourceId(R.styleable.Blinds_blindsArrowDown, 0),
                            attributes.getResourceId(R.styleable.Blinds_blindsArrowUp, 0)
                    };
                case ARROW_INVERTED:
                    // Inverted swaps the symbols: the down button shows the up arrow and the up
                    // button shows the down arrow.
                    return new int[] {
                            attributes.getResourceId(R.styleable.Blinds_blindsArrowUp, 0),
                            attributes.getResourceId(R.styleable.Blinds_blindsArrowDown, 0)
                    };
                case LIGHT:
                    return new int[] {
                            attributes.getResourceId(R.styleable.Blinds_blindsLightDown, 0),
                            attributes.getResourceId(R.styleable.Blinds_blindsLightUp, 0)
                    };
                case VOLUME:
                    return new int[] {
                            attributes.getResourceId(R.styleable.Blinds_blindsVolumeDown, 0),
                            attributes.getResourceId(R.styleable.Blinds_blindsVolumeUp, 0)
                    };
                case SIGN:
                    return new int[] {
                            attributes.getResourceId(R.styleable.Blinds_blindsSignDown, 0),
                            attributes.getResourceId(R.styleable.Blinds_blindsSignUp, 0)
                    };
                // A symbol value not handled above fails with an exception instead of quietly
                // giving no icons.
                default:
                    throw new IllegalStateException();
            }
        } finally {
            attributes.recycle();
        }
    }

    /**
     * Background and padding are removed so only the drawable shows, centred and shrunk to fit if
     * it is too large, but never enlarged.
     */
    private ImageView createIcon(Context context, int id) {
        ImageView iconView = new ImageView(context);
        iconView.setBackgroundDrawable(null);
        iconView.setPadding(0, 0, 0, 0);
        iconView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        iconView.setImageResource(id);
        return iconView;
    }

    /**
     * Uses the button text style without its background or padding so it can lie over the buttons.
     * It shows at most two lines and cuts off with an ellipsis at the end; text must not be null.
     */
    private TextView createLabel(Context context, int gravity, LocalizedString text) {
        TextView view = new TextView(context, null, R.attr.styleWidgetButton);
        view.setEllipsize(TextUtils.TruncateAt.END);
        view.setMaxLines(2);
        view.setBackgroundDrawable(null);
        view.setPadding(0, 0, 0, 0);
        view.setGravity(gravity);
        view.setText(text.getLocalized());
        return view;
    }

    /**
     * Sets horizontal margins only; the top and bottom margins stay 0.
     */
    private LinearLayout.LayoutParams createLayoutParams(int width, int height, float weight, int spaceLeft, int spaceRight) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height, weight);
        params.leftMargin = spaceLeft;
        params.rightMargin = spaceRight;
        return params;
    }
}
