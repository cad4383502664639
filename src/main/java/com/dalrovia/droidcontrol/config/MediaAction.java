package com.dalrovia.droidcontrol.config;

import com.dalrovia.knx.DataTypeMarker;

import java.util.EnumSet;

public class MediaAction extends DeviceControl {

	public enum MediaValueType implements DataTypeMarker {
		BOOLEAN, INTEGER, STRING, VOID;
	}

	private static final EnumSet<MediaCommand> volumeCommands = EnumSet.of(MediaCommand.SET_VOLUME, MediaCommand.VOLUME_DOWN, MediaCommand.VOLUME_UP);
	
	private final MediaCommand command;
	private final MediaValueType valueType;
	
	/**
	 * The connection must be a SonosAction, because getConnection casts it back.
	 */
	public MediaAction(String key, SonosAction connection, String description, MediaCommand command, MediaValueType valueType) {
		super(key, connection, description);
		
		this.command = command;
		this.valueType = valueType;
	}
	
	@Override
	public SonosAction getConnection() {
		return (SonosAction) super.getConnection();
	}
	
	@Override
	public MediaValueType getValueKind() {
		return valueType;
	}
	
	/**
	 * A media action is never readable and always writable.
	 */
	@Override
	public boolean isReadable() {
		return false;
	}

	@Override
	public boolean isWritable() {
		return true;
	}

	public MediaCommand getCommand() {
		return command;
	}

	/**
	 * Gives true for the commands that carry a value: SET_VOLUME, VOLUME_UP and VOLUME_DOWN
	 * (integer), SET_MUTE (boolean) and SET_URI (string); every other command gives false.
	 */
	public boolean hasArgument() {
		return volumeCommands.contains(command) || command == MediaCommand.SET_MUTE || command == MediaCommand.SET_URI;
	}

}
