/*
 * Reads a SOAP primitive mute value, treating exactly "1" as muted and any other text as not
 * muted.
 */
package com.dalrovia.upnp.response;

import org.ksoap2.serialization.SoapPrimitive;

public class MuteStateResponse extends ResponseHolder<SoapPrimitive, Boolean> {
    public MuteStateResponse(SoapPrimitive value) {
        super(value);
    }

    public Boolean isMuted() {
        return value.getValue().equals("1");
    }

}
