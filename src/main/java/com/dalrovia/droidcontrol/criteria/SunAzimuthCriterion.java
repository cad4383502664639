/*
 * Describes a sun-azimuth condition: either a single azimuth or a from/to range, optionally
 * combined with an elevation. Four factory methods cover the combinations of the two flags and
 * fill unused values with 0. The constructor normalizes both azimuths into [0, 360) and
 * range-checks the elevation. The copy constructor copies the already-normalized fields directly,
 * so copies skip both steps.
 */
package com.dalrovia.droidcontrol.criteria;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Azimuth measured in degrees, normalized to 0 (inclusive) to 360 (exclusive). Elevation in degrees, -90 to 90. */
public class SunAzimuthCriterion extends Criterion {
    private static final Logger logger = LoggerFactory.getLogger("SunAzimuthCriterion");
    
    private final boolean checkRange;
    private final double azimuthFrom;
    private final double azimuthTo;
    private final boolean checkElevation;
    private final double elevation;
    
    public SunAzimuthCriterion(boolean checkRange, double azimuthFrom, double azimuthTo, boolean checkElevation, double elevation) {
        super(CriterionType.SUN_AZIMUTH);
        // Elevation is range-checked even when checkElevation is false, so the factories pass 0
        // for it in that case.
        if (elevation < -90 || elevation > 90) throw new IllegalArgumentException("elevation: " + elevation);
        this.checkRange = checkRange;
        // Both azimuths are normalized whatever checkRange says; for a single azimuth, azimuthTo
        // is just the 0 passed in.
        this.azimuthFrom = normalizeAzimuth(azimuthFrom);
        this.azimuthTo = normalizeAzimuth(azimuthTo);
        this.checkElevation = checkElevation;
        this.elevation = elevation;
    }
    
    private SunAzimuthCriterion(SunAzimuthCriterion copyFrom) {
        super(copyFrom);
        this.checkRange = copyFrom.checkRange;
        this.azimuthFrom = copyFrom.azimuthFrom;
        this.azimuthTo = copyFrom.azimuthTo;
        this.checkElevation = copyFrom.checkElevation;
        this.elevation = copyFrom.elevation;
    }
    
    public static SunAzimuthCriterion ofAzimuth(double azimuth) {
        return new SunAzimuthCriterion(false, azimuth, 0, false, 0);
    }
    
    public static SunAzimuthCriterion ofAzimuthRange(double azimuthFrom, double azimuthTo) {
        return new SunAzimuthCriterion(true, azimuthFrom, azimuthTo, false, 0);
    }
    
    public static SunAzimuthCriterion ofAzimuthAndElevation(double azimuth, double elevation) {
        return new SunAzimuthCriterion(false, azimuth, 0, true, elevation);
    }
    
    /**
     * This is the only factory that sets both flags.
     */
    public static SunAzimuthCriterion ofAzimuthRangeAndElevation(double azimuthFrom, double azimuthTo, double elevation) {
        return new SunAzimuthCriterion(true, azimuthFrom, azimuthTo, true, elevation);
    }
    
    public boolean isCheckRange() {
        return checkRange;
    }
    
    public double getAzimuthFrom() {
        return azimuthFrom;
    }
    
    public double getAzimuthTo() {
        return azimuthTo;
    }
    
    public boolean isCheckElevation() {
        return checkElevation;
    }
    
    public double getElevation() {
        return elevation;
    }
    
    @Override
    public Criterion copyAny() {
        return copy();
    }
    
    public SunAzimuthCriterion copy() {
        return new SunAzimuthCriterion(this);
    }
    
    private double normalizeAzimuth(double azimuth) {
        // Java's % keeps the sign of the dividend, so negative results need 360 added back: -30 %
        // 360 is -30, which then becomes 330. Likewise 725 gives 5 and 360 gives 0.
        azimuth = azimuth % 360.0;
        if (azimuth < 0.0) azimuth += 360.0;
        return azimuth;
    }
    
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("SunAzimuth")
                .append("{checkRange=").append(checkRange)
                .append(", azimuthFrom=").append(azimuthFrom)
                .append(", azimuthTo=").append(azimuthTo)
                .append(", checkElevation=").append(checkElevation)
                .append(", elevation=").append(elevation)
                .append('}');
        return sb.toString();
    }
    
}
