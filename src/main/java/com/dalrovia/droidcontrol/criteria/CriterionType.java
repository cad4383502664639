/*
 * Lists every kind of criterion and ties each one to the title and icon resources used to show it
 * and to the codec that serializes it. Each constant overrides getCodec to return one shared codec
 * instance, and CriterionCodec.encode and decode use that mapping to dispatch. Adding a criterion
 * kind therefore means adding a constant here together with its codec. Each codec's own
 * constructor names its constant back, so the two must agree.
 */
package com.dalrovia.droidcontrol.criteria;

import com.dalrovia.aycontrol.R;

/**
 * Each codec is returned from a method body rather than passed to the constructor, so a codec
 * class is only initialized when getCodec is first called for its constant, not when the enum
 * itself loads.
 */
public enum CriterionType {
    /**
     * AND and OR pass 0 for both ids, so getTitleResId and getIconResId return 0 for them instead
     * of a real resource; code that displays these ids must handle that case.
     */
    AND(0, 0) {
        @Override public CriterionCodec<?> getCodec() {
            return AndSerializer.INSTANCE;
        }
    },
    
    OR(0, 0) {
        @Override public CriterionCodec<?> getCodec() {
            return OrCodec.instance;
        }
    },
    
    TIME(R.string.criterion_time, R.drawable.icon_time) {
        @Override public CriterionCodec<?> getCodec() {
            return TimeSerializer.INSTANCE;
        }
    },
    
    TIME_RANGE(R.string.criterion_time_range, R.drawable.icon_time_range) {
        @Override public CriterionCodec<?> getCodec() {
            return TimeRangeSerializer.INSTANCE;
        }
    },
    
    DAY_OF_WEEK(R.string.criterion_day_of_week, R.drawable.icon_day_of_week) {
        @Override public CriterionCodec<?> getCodec() {
            return DayOfWeekCodec.instance;
        }
    },
    
    DATE_RANGE(R.string.criterion_date_range, R.drawable.icon_date_range) {
        @Override public CriterionCodec<?> getCodec() {
            return DateRangeCodec.instance;
        }
    },
    
    CALENDAR(R.string.criterion_calendar, R.drawable.icon_calendar) {
        @Override public CriterionCodec<?> getCodec() {
            return CalendarSerializer.INSTANCE;
        }
    },
    
    SWITCH_IS(R.string.criterion_switch_is, R.drawable.icon_switch) {
        @Override public CriterionCodec<?> getCodec() {
            return SwitchIsSerializer.INSTANCE;
        }
    },
    
    SLIDER_VALUE(R.string.criterion_slider_value, R.drawable.icon_slider) {
        @Override public CriterionCodec<?> getCodec() {
            return SliderValueCodec.instance;
        }
    },
    
    VALUE_DISPLAY_VALUE(R.string.criterion_value_display_value, R.drawable.icon_value_display) {
        @Override public CriterionCodec<?> getCodec() {
            return ValueDisplayValueSerializer.INSTANCE;
        }
    },
    
    PROFILE_VARIABLE(R.string.criterion_profile_variable, R.drawable.icon_profile_variable) {
        @Override public CriterionCodec<?> getCodec() {
            return ProfileVariableCodec.instance;
        }
    },
    
    TIME_ELAPSED(R.string.criterion_time_elapsed, R.drawable.icon_time_elapsed) {
        @Override public CriterionCodec<?> getCodec() {
            return TimeElapsedSerializer.INSTANCE;
        }
    },
    
    SUNRISE_SUNSET(R.string.criterion_sunrise_sunset, R.drawable.icon_sunrise_sunset) {
        @Override public CriterionCodec<?> getCodec() {
            return SunriseSunsetSerializer.INSTANCE;
        }
    },
    
    SUN_AZIMUTH(R.string.criterion_sun_azimuth, R.drawable.icon_sun_azimuth) {
        @Override public CriterionCodec<?> getCodec() {
            return SunAzimuthCodec.instance;
        }
    },
    
    SUN_ELEVATION(R.string.criterion_sun_elevation, R.drawable.icon_sun_elevation) {
        @Override public CriterionCodec<?> getCodec() {
            return SunElevationSerializer.INSTANCE;
        }
    };
    
    /** The resource ID for the title string. */
    private final int titleResId;
    
    /** The resource ID for the icon. */
    private final int iconResId;
    
    /** Constructor. */
    CriterionType(int titleResId, int iconResId) {
        // Both ids are fixed per constant, and the enum offers no way to change them later.
        this.titleResId = titleResId;
        this.iconResId = iconResId;
    }
    
    /** Identifies the resource ID for the title string. */
    public int getTitleResId() {
        return titleResId;
    }
    
    /** Identifies the resource ID for the icon. */
    public int getIconResId() {
        return iconResId;
    }
    
    /** Identifies a serializer that serializes and deserializes instances of this type. */
    public abstract CriterionCodec<?> getCodec();
}
