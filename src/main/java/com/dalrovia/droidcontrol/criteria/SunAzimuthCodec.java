/*
 * Serializes a SunAzimuthCriterion, writing only the fields its two flags make meaningful: either
 * the range bounds or a single azimuth, and the elevation only when it is checked. readFields
 * mirrors the same branching to choose which keys to read.
 */
package com.dalrovia.droidcontrol.criteria;

import org.b.d;

public class SunAzimuthCodec extends CriterionCodec<SunAzimuthCriterion> {
    public static final SunAzimuthCodec instance = new SunAzimuthCodec();
    private SunAzimuthCodec() {
        super(CriterionType.SUN_AZIMUTH);
    }
    
    @Override
    protected void writeFields(SunAzimuthCriterion criterion, d json) {
        // checkRange
        boolean checkRange = criterion.isCheckRange();
        putBoolean(json, "checkRange", checkRange);
        
        if (checkRange) {
            putDouble(json, "azimuthFrom", criterion.getAzimuthFrom());
            putDouble(json, "azimuthTo", criterion.getAzimuthTo());
        } else {
            // Without a range, the single azimuth is stored under the key azimuth and azimuthTo is
            // not written at all.
            putDouble(json, "azimuth", criterion.getAzimuthFrom());
        }
        
        // checkElevation
        boolean checkElevation = criterion.isCheckElevation();
        putBoolean(json, "checkElevation", checkElevation);
        
        if (checkElevation) {
            putDouble(json, "elevation", criterion.getElevation());
        }
    }
    
    @Override
    protected SunAzimuthCriterion readFields(d json) {
        boolean checkRange = getBoolean(json, "checkRange");
        double azimuthFrom = getDouble(json, checkRange ? "azimuthFrom" : "azimuth");
        // Values that were not stored come back as 0.0. For example, ofAzimuth(90) round-trips as
        // checkRange false, azimuthFrom 90, azimuthTo 0.0, checkElevation false and elevation 0.0.
        double azimuthTo = checkRange ? getDouble(json, "azimuthTo") : 0.0;
        boolean checkElevation = getBoolean(json, "checkElevation");
        double elevation = checkElevation ? getDouble(json, "elevation") : 0.0;
        return (new SunAzimuthCriterion(checkRange, azimuthFrom, azimuthTo, checkElevation, elevation));
    }
}
