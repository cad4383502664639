/*
 * Lists the commands a media action can send, each tagged with the MediaValueType of its argument:
 * VOID for transport commands and TOGGLE_MUTE, INTEGER for the three volume commands, BOOLEAN for
 * SET_MUTE and STRING for SET_URI.
 */
package com.dalrovia.droidcontrol.config;

import com.dalrovia.droidcontrol.config.MediaAction.MediaValueType;

public enum MediaCommand {
	
	NONE(MediaValueType.VOID),
	
	PLAY(MediaValueType.VOID), 
    
    PAUSE(MediaValueType.VOID),
    
    STOP(MediaValueType.VOID),
    
    NEXT(MediaValueType.VOID),
    
    PREVIOUS(MediaValueType.VOID),
    
    VOLUME_UP(MediaValueType.INTEGER),
    
    VOLUME_DOWN(MediaValueType.INTEGER),
    
    SET_VOLUME(MediaValueType.INTEGER),
    
    SET_MUTE(MediaValueType.BOOLEAN),
    
    TOGGLE_MUTE(MediaValueType.VOID),
    
    SET_URI(MediaValueType.STRING);

    private final MediaValueType valueType;

    private MediaCommand(MediaValueType valueType) {
    	this.valueType = valueType;
    }
}
