/*
 * Base class of the portal results, holding the shared ResultStatus; isSuccess is true only when
 * its code is NOERROR.
 */
package com.dalrovia.droidcontrol.portal;

public abstract class PortalResult
{

    private final ResultStatus status;

    PortalResult(ResultStatus resultstatus)
    {
        status = resultstatus;
    }

    public ResultStatus getStatus()
    {
        return status;
    }

    public boolean isSuccess()
    {
        return status.isNoError();
    }


}
