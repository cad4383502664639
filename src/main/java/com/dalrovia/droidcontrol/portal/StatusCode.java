/*
 * Codes matched by exact name from the portal's PORTAL_-prefixed code strings; only NOERROR marks
 * success.
 */
package com.dalrovia.droidcontrol.portal;

public enum StatusCode
{

    NOERROR, BADARGUMENTS, BADCREDENTIALS, BADID, BADIID, 
    BADUDID, DUPLICATE_IID, DUPLICATEENTRY, INVALIDTOKEN, LAST_REGISTERED_UPDATE_FAILED, 
    NO_FREE_LICENSE, NO_LICENSE_ASSIGN_ENABLED, NODELETE, NOSAVE, NOTFOUND, 
    REQUESTFAILED;

}
