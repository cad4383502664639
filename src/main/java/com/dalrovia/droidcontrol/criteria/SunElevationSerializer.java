/*
 * Stores a sun elevation criterion in one of two layouts, chosen by checkRange. A range writes
 * from and to elevations, each with its anteMeridiem flag, while a single point writes only
 * elevation and anteMeridiem. Reading takes checkRange first to pick the keys, then fills the
 * unused to fields with 0 and false.
 */
package com.dalrovia.droidcontrol.criteria;

public class SunElevationSerializer extends CriterionCodec {
    public static final SunElevationSerializer INSTANCE = new SunElevationSerializer();

    @Override
    protected void writeFields(Object criterion, org.b.d parent) {
        serializeCriterion((SunElevationCriterion) criterion, parent);
    }

    @Override
    protected Object readFields(org.b.d parent) {
        return deserializeCriterion(parent);
    }

    private SunElevationSerializer() {
        super(CriterionType.SUN_ELEVATION);
    }

    protected void serializeCriterion(SunElevationCriterion criterion, org.b.d parent) {
        boolean checkRange = criterion.isCheckRange();
        putBoolean(parent, "checkRange", checkRange);
        if (checkRange) {
            putDouble(parent, "elevationFrom", criterion.getElevationFrom());
            putBoolean(parent, "anteMeridiemFrom", criterion.isAnteMeridiemFrom());
            putDouble(parent, "elevationTo", criterion.getElevationTo());
            putBoolean(parent, "anteMeridiemTo", criterion.isAnteMeridiemTo());
        } else {
            // Without a range only the from values are stored, and the criterion's to values are
            // not written.
            putDouble(parent, "elevation", criterion.getElevationFrom());
            putBoolean(parent, "anteMeridiem", criterion.isAnteMeridiemFrom());
        }
    }

    protected SunElevationCriterion deserializeCriterion(org.b.d parent) {
        boolean checkRange = getBoolean(parent, "checkRange");
        double elevationFrom = getDouble(parent, checkRange ? "elevationFrom" : "elevation");
        boolean anteMeridiemFrom = getBoolean(parent, checkRange ? "anteMeridiemFrom" : "anteMeridiem");
        double elevationTo = checkRange ? getDouble(parent, "elevationTo") : 0;
        // The && short-circuits, so anteMeridiemTo is never read when checkRange is false. For
        // example, stored data with checkRange false and elevation -6 comes back with
        // elevationFrom -6, elevationTo 0 and anteMeridiemTo false.
        boolean anteMeridiemTo = checkRange && getBoolean(parent, "anteMeridiemTo");
        return new SunElevationCriterion(checkRange, elevationFrom, anteMeridiemFrom, elevationTo, anteMeridiemTo);
    }
}
