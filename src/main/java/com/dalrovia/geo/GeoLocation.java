/*
 * Immutable latitude/longitude pair with a lossless text form: serialize writes each coordinate's
 * raw IEEE bits as hex joined by a comma, and parse reverses it exactly. equals and hashCode both
 * work from bit patterns, through Double.compare and doubleToLongBits, so they agree with each
 * other.
 */
package com.dalrovia.geo;

import java.math.BigInteger;

public class GeoLocation {
    public static final GeoLocation ZERO = new GeoLocation(0, 0);

    public final double latitude;
    public final double longitude;

    public GeoLocation(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String serialize() {
        // For 1.0 the bits are 0x3ff0000000000000, written "3ff0000000000000"; negative values
        // give 16 digits with the top bit set.
        long i1 = Double.doubleToRawLongBits(this.latitude);
        long i2 = Double.doubleToRawLongBits(this.longitude);
        return Long.toHexString(i1) + "," + Long.toHexString(i2);
    }

    public static GeoLocation parse(String s) {
        GeoLocation result;
        if (s == null) {
            result = null;
        } else {
            int i;
            double latitude;
            double longitude;

            i = s.indexOf(',');
            // BigInteger accepts digits above Long.MAX_VALUE that Long.parseLong would reject, and
            // longValue keeps the low 64 bits, so "bff0000000000000" gives back -1.0. A string
            // with no comma makes indexOf return -1 and substring throw.
            latitude = Double.longBitsToDouble(new BigInteger(s.substring(0, i), 16).longValue());
            longitude = Double.longBitsToDouble(new BigInteger(s.substring(i + 1), 16).longValue());

            result = new GeoLocation(latitude, longitude);
        }
        return result;
    }

    @Override public int hashCode() {
        long temp;
        int result;
        temp = Double.doubleToLongBits(latitude);
        result = (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(longitude);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        return result;
    }

    @Override public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        GeoLocation location = (GeoLocation) o;
        if (Double.compare(location.latitude, latitude) != 0) return false;
        if (Double.compare(location.longitude, longitude) != 0) return false;
        return true;
    }

    @Override public String toString() {
        return "Location{" +
                "latitude=" + latitude +
                ", longitude=" + longitude +
                '}';
    }
}
