/*
 * Writes a sunrise/sunset criterion as the boolean sunrise and the int offset, and reads them back
 * from the same keys through the validating constructor.
 */
package com.dalrovia.droidcontrol.criteria;

public class SunriseSunsetSerializer extends CriterionCodec {
    public static final SunriseSunsetSerializer INSTANCE = new SunriseSunsetSerializer();

    @Override
    protected void writeFields(Object criterion, org.b.d parent) {
        serializeCriterion((SunriseSunsetCriterion) criterion, parent);
    }

    @Override
    protected Object readFields(org.b.d parent) {
        return deserializeCriterion(parent);
    }

    private SunriseSunsetSerializer() {
        super(CriterionType.SUNRISE_SUNSET);
    }

    protected void serializeCriterion(SunriseSunsetCriterion criterion, org.b.d parent) {
        putBoolean(parent, "sunrise", criterion.isSunrise());
        putInt(parent, "offset", criterion.getOffset());
    }

    protected SunriseSunsetCriterion deserializeCriterion(org.b.d parent) {
        boolean sunrise = getBoolean(parent, "sunrise");
        int offset = getInt(parent, "offset");
        // A stored offset outside -1439..1439 makes this throw IllegalArgumentException instead of
        // producing a criterion.
        return new SunriseSunsetCriterion(sunrise, offset);
    }
}
