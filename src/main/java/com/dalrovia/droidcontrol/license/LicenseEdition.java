package com.dalrovia.droidcontrol.license;

import java.util.EnumSet;

/**
 * Enumeration type for all product editions. Internally, the editions have a numeric code.
 */
public enum LicenseEdition {

    /**
     * Declaration order does not follow the codes, so ordinal() and compareTo() say nothing about
     * them. Codes must stay unique for fromCode to give one answer.
     */
    BASIC(0),
    SALES_PARTNER(200),
    TITANIUM_2017(401),
    SILVER_2017 (402),
    GOLD_2017 (403),
    PLATINUM_2017 (404),
    PLATINUM_SINGLE_2017 (405),
    SILVER_2015(302),
    GOLD_2015 (303),
    PLATINUM_2015 (304),
    TITANIUM(201),
    PLATINUM_SINGLE (205),
    SILVER_2014(202),
    GOLD_2014 (203),
    PLATINUM_2014 (204),
    TITANIUM_2012(101),         //old Titanium edition
    SILVER_2012(102),
    GOLD_2012 (103),
    PLATINUM_2012 (104)
    ;

    private final int code;

    private LicenseEdition(int code) {
        this.code = code;
    }

    /**
     * Gets the internal code for this edition.
     *
     * @return the code
     */
    public int getCode() {
        return code;
    }

    /**
     * Gets the {@link LicenseEdition} with the given internal code.
     *
     * @param code the internal code of the edition
     * @return the edition or {@code null}, if unknown
     */
    public static LicenseEdition fromCode(int code) {
        for (LicenseEdition edition : EnumSet.allOf(LicenseEdition.class)) {
            if (edition.getCode() == code) {
                return edition;
            }
        }
        // An unknown code gives null rather than an exception, so callers must check the result.
        return null;
    }

}
