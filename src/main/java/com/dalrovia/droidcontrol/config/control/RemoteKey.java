/*
 * Enumerates remote-control keys: ten digits, four directions, volume and transport keys, power,
 * menu navigation keys, and a CUSTOM entry.
 */
package com.dalrovia.droidcontrol.config.control;

public enum RemoteKey {
    ZERO,
    ONE,
    TWO,
    THREE,
    FOUR,
    FIVE,
    SIX,
    SEVEN,
    EIGHT,
    NINE,
    UP,
    DOWN,
    LEFT,
    RIGHT,
    MUTE,
    VOLUME_UP,
    VOLUME_DOWN,
    BACKWARD_SKIP,
    BACKWARD,
    STOP,
    PAUSE,
    PLAY,
    FORWARD,
    FORWARD_SKIP,
    POWER,
    OKAY,
    MENU,
    BACK,
    CUSTOM;
}
