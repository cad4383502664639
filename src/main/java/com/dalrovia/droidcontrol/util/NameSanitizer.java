/*
 * Rewrites a control's name in place, replacing colons with U+02F8 and square brackets with round
 * ones.
 */
package com.dalrovia.droidcontrol.util;

import com.dalrovia.droidcontrol.config.DeviceControl;

public class NameSanitizer {

    public static void sanitize(DeviceControl control) {
        control.setName ( control.getName().replace ( ':' , '\u02f8' ) ) ;
        control.setName ( control.getName().replace ( '[' , '(' ) ) ;
        control.setName ( control.getName().replace ( ']' , ')' ) ) ;
    }
}
