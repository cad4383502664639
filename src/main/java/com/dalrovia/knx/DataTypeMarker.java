/*
 * Empty interface that DataPointType implements to tag its constants as data types.
 */
package com.dalrovia.knx;

public interface DataTypeMarker {

}
