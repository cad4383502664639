/*
 * Base type for the info element a CemiMessage writes after its payload.
 */
package com.dalrovia.knx.frame;

public abstract class CemiInfo extends Element {

}
