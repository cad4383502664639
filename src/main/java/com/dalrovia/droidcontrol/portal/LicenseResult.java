/*
 * Carries the portal status with the license bytes, the decoded signature bytes and a token. The
 * one-argument create serves failed calls and leaves all three null, so callers check isSuccess
 * before reading them. The arrays are stored and returned as the same references passed in, and
 * toString prints them as lists of byte values.
 */
package com.dalrovia.droidcontrol.portal;

import java.util.Arrays;

public class LicenseResult extends PortalResult
{

    private final byte licensePList[];
    private final byte signature[];
    private final String token;

    public static LicenseResult create(ResultStatus resultstatus)
    {
        return new LicenseResult(resultstatus, null, null, null);
    }

    public static LicenseResult create(ResultStatus resultstatus, byte abyte0[], byte abyte1[], String s)
    {
        return new LicenseResult(resultstatus, abyte0, abyte1, s);
    }

    private LicenseResult(ResultStatus resultstatus, byte abyte0[], byte abyte1[], String s)
    {
        super(resultstatus);
        licensePList = abyte0;
        signature = abyte1;
        token = s;
    }

    public byte[] getLicensePList()
    {
        return licensePList;
    }

    public byte[] getSignature()
    {
        return signature;
    }

    public String getToken()
    {
        return token;
    }

    public String toString()
    {
        return (new StringBuilder()).append("{status=").append(super.getStatus()).append(", ").append("licensePList=").append(Arrays.toString(licensePList)).append(", ").append("signature=").append(Arrays.toString(signature)).append(", ").append("token=").append(token).append("}").toString();
    }


}
