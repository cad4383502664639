/*
 * Uploads a profile file to the server and then sends a "set variable" command on the same
 * connection. setVariable stores its arguments in fields and then calls the inherited execute().
 * performRequest and runSetVariable read those fields, so they act on the arguments of the latest
 * setVariable call. On each path out of runSetVariable a "quit" command is sent.
 */
package com.dalrovia.droidcontrol.schedule;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.dalrovia.droidcontrol.config.Profile;
import com.dalrovia.droidcontrol.profile.ProfileVariable;
import com.dalrovia.command.ReplyCode;
import com.dalrovia.util.ArgumentJoiner;

/**
 * Client that uploads a profile to the server and then sets a profile variable.
 * 
 */
public class SetProfileVariableClient extends ProfileUpdateClient {
	private static final Logger log = LoggerFactory.getLogger(SetProfileVariableClient.class.getSimpleName());

	private File file;
	private Profile config;
	private ProfileVariable variableDescriptor;
	/**
	 * May be null. In that case the command is sent without a value argument.
	 */
	private Object value;

	@Override
	public Object performRequest() throws IOException {
		return runSetVariable();
	}

	public SetProfileVariableClient(InetSocketAddress serverAddress) {
		super(serverAddress);
	}

	/**
	 * Upload and set the variable.
	 * 
	 * @param file
	 *            file with the bytes to upload to the server
	 * @param variable
	 *            variable to set
	 * @param value
	 *            value of variable
	 */
	public ReplyCode setVariable(File file, Profile config, ProfileVariable variable, Object value) throws IOException {
		this.file = file;
		this.config = config;
		this.variableDescriptor = variable;
		this.value = value;
		return execute();
	}

	/**
	 * Returns the upload's reply code unchanged when the upload fails, the set command's reply
	 * code otherwise, and null after an IOException. The finally block sends quit on each of these
	 * paths. If sending quit itself throws, that exception leaves the method.
	 */
	public ReplyCode runSetVariable() throws IOException {
		try {
			ReplyCode updateReplyCode = super.updateProfile(file, config);
			// ERROR_ALREADY_IMPORTED is treated like OK: the server already has the profile, so
			// the variable can still be set.
			if (updateReplyCode == ReplyCode.OK || updateReplyCode == ReplyCode.ERROR_ALREADY_IMPORTED) {
				return sendSetVariableCommand();
			} else {
				return updateReplyCode;
			}
		} catch (IOException e) {
			log.error("Error while attempting to set variable", e);
			return null;
		} finally {
			sendCommand("quit", new ReplyCode[] { ReplyCode.GOODBYE });
		}
	}

	/**
	 * Sends the variable's id and name, plus the value formatted by the variable's own type when a
	 * value is given. OK, ERROR_NOT_FOUND and ERROR_REJECTED are the reply codes passed to
	 * sendCommand for either form.
	 */
	private ReplyCode sendSetVariableCommand() throws IOException {
		ReplyCode setVariableCommandReplyCode;
		if (value == null) {
			setVariableCommandReplyCode = sendCommand("set variable "
					+ ArgumentJoiner.joinArgs(variableDescriptor.getId(), variableDescriptor.getName()),
					new ReplyCode[] { ReplyCode.OK, ReplyCode.ERROR_NOT_FOUND, ReplyCode.ERROR_REJECTED });
		} else {
			String formattedValue = variableDescriptor.getType().format(value);

			setVariableCommandReplyCode = sendCommand("set variable "
					+ ArgumentJoiner.joinArgs(variableDescriptor.getId(), variableDescriptor.getName(), formattedValue),
					new ReplyCode[] { ReplyCode.OK, ReplyCode.ERROR_NOT_FOUND, ReplyCode.ERROR_REJECTED });
		}
		return setVariableCommandReplyCode;
	}

}
