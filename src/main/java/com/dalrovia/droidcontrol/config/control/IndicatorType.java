/*
 * Enumerates the indicator styles a control can show, with NONE for no indicator.
 */
package com.dalrovia.droidcontrol.config.control;

public enum IndicatorType {
    NONE,
    ARROW,
    ARROW_INVERTED,
    LIGHT,
    SIGN,
    VOLUME;
}
