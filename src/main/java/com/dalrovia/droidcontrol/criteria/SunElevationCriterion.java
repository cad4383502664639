/*
 * Describes a sun-elevation condition as a starting elevation with its own anteMeridiem flag and,
 * when checkRange is set, an ending elevation with a second flag. The two factory methods choose
 * the single or the range form. The constructor checks that both elevations lie within -90 to 90
 * degrees before storing anything. All five fields are final primitives, so the copy constructor
 * copies them directly.
 */
package com.dalrovia.droidcontrol.criteria;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Elevation in degrees, -90 to 90. */
public class SunElevationCriterion extends Criterion {
    private static final Logger logger = LoggerFactory.getLogger("SunElevationCriterion");
    
    private final boolean checkRange;
    private final double elevationFrom;
    private final boolean anteMeridiemFrom;
    private final double elevationTo;
    private final boolean anteMeridiemTo;
    
    public SunElevationCriterion(boolean checkRange, double elevationFrom, boolean anteMeridiemFrom, double elevationTo, boolean anteMeridiemTo) {
        super(CriterionType.SUN_ELEVATION);
        // Both bounds are checked even in the single form, and ofElevationFrom passes 0 and false
        // for the unused end so that it passes. The bounds are inclusive: -90 and 90 are accepted,
        // while 90.5 throws.
        if (elevationFrom < -90 || elevationFrom > 90) throw new IllegalArgumentException("elevationFrom: " + elevationFrom);
        if (elevationTo < -90 || elevationTo > 90) throw new IllegalArgumentException("elevationTo: " + elevationTo);
        
        this.checkRange = checkRange;
        this.elevationFrom = elevationFrom;
        this.anteMeridiemFrom = anteMeridiemFrom;
        this.elevationTo = elevationTo;
        this.anteMeridiemTo = anteMeridiemTo;
    }
    
    private SunElevationCriterion(SunElevationCriterion copyFrom) {
        super(copyFrom);
        this.checkRange = copyFrom.checkRange;
        this.elevationFrom = copyFrom.elevationFrom;
        this.anteMeridiemFrom = copyFrom.anteMeridiemFrom;
        this.elevationTo = copyFrom.elevationTo;
        this.anteMeridiemTo = copyFrom.anteMeridiemTo;
    }
    
    public static SunElevationCriterion ofElevationFrom(double elevation, boolean anteMeridiem) {
        // Only the first elevation and its flag carry the caller's data here.
        return new SunElevationCriterion(false, elevation, anteMeridiem, 0, false);
    }
    
    public static SunElevationCriterion ofElevationRange(double elevationFrom, boolean anteMeridiemFrom, double elevationTo, boolean anteMeridiemTo) {
        // No order between the two ends is enforced, so elevationFrom may be larger than
        // elevationTo.
        return new SunElevationCriterion(true, elevationFrom, anteMeridiemFrom, elevationTo, anteMeridiemTo);
    }
    
    @Override
    public Criterion copyAny() {
        return copy();
    }
    
    public SunElevationCriterion copy() {
        return new SunElevationCriterion(this);
    }
    
    public boolean isCheckRange() {
        return checkRange;
    }
    
    public double getElevationFrom() {
        return elevationFrom;
    }
    
    public boolean isAnteMeridiemFrom() {
        return anteMeridiemFrom;
    }
    
    public double getElevationTo() {
        return elevationTo;
    }
    
    public boolean isAnteMeridiemTo() {
        return anteMeridiemTo;
    }
    
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("SunElevation")
                .append("{checkRange=").append(checkRange)
                .append(", elevationFrom=").append(elevationFrom)
                .append(", anteMeridiemFrom=").append(anteMeridiemFrom)
                .append(", elevationTo=").append(elevationTo)
                .append(", anteMeridiemTo=").append(anteMeridiemTo)
                .append('}');
        return sb.toString();
    }
}
