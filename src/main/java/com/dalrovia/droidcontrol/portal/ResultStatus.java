/*
 * Holds a portal StatusCode, its localized message and a log text that has no getter. isNoError is
 * the one success test. toString gives just the code name, such as NOERROR, when the message is
 * blank, and otherwise the name, a colon and the message.
 */
package com.dalrovia.droidcontrol.portal;

import com.dalrovia.droidcontrol.config.LocalizedString;

public class ResultStatus
{

    private final StatusCode status;
    private final LocalizedString message;
    private final String log;

    ResultStatus(StatusCode statuscode, LocalizedString localizedstring, String s)
    {
        status = statuscode;
        message = localizedstring;
        log = s;
    }

    public StatusCode getStatus()
    {
        return status;
    }

    public LocalizedString getMessage()
    {
        return message;
    }

    public boolean isNoError()
    {
        return status == StatusCode.NOERROR;
    }

    public String toString()
    {
        String s;
        if(message.isBlank())
            s= status.name();
        else
            s = (new StringBuilder()).append(status.name()).append(": ").append(message).toString();
        return s;
    }


}
