/*
 * Abstract base for the body element a NetIpFrame carries after its header.
 */
package com.dalrovia.knx.frame;

public abstract class ServiceBody extends Element {


}
