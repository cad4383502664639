/*
 * Deletes a profile variable by its id. The profile is uploaded first with updateProfile, and if
 * that returns OK or reports the profile as already imported, a delete variable command follows.
 * execute drives performRequest, and the session is closed with quit in every case.
 */
package com.dalrovia.droidcontrol.schedule;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.dalrovia.command.ReplyCode;
import com.dalrovia.droidcontrol.config.Profile;
import com.dalrovia.droidcontrol.profile.ProfileVariable;
import com.dalrovia.util.ArgumentJoiner;

public class DeleteProfileVariableClient extends ProfileUpdateClient {

	private static final Logger LOGGER = LoggerFactory.getLogger("DeleteProfileVariableClient");

	private File file;
	private Profile config;

	private String variableName;

	public DeleteProfileVariableClient(InetSocketAddress address) {
		super(address);
	}

	/**
	 * 
	 * @param file
	 *            the File where to import the profile
	 * @param config
	 *            new config definition of the profile
	 */
	public ReplyCode delete(File file, Profile config, ProfileVariable variable) throws IOException {
		this.file = file;
		this.config = config;
		
		// Only the id is kept, because it is the argument of the delete command.
		this.variableName = variable.getId();

		return execute();
	}

	@Override
	public Object performRequest() throws IOException {
		return deleteVariable();
	}

	public ReplyCode deleteVariable() throws IOException {

		ReplyCode code = null;

		try {
			code = super.updateProfile(file, config);
			if (code == ReplyCode.OK || code == ReplyCode.ERROR_ALREADY_IMPORTED) {
				
				// Returning from inside try still runs finally, so quit is sent after the delete
				// reply.
				return buildDeleteCommand();
			}

		} catch (IOException e) {
			LOGGER.error("Error while attempting to delete variable", e);
			// An IOException is logged and reported as a null code instead of being thrown.
			code = null;

		} finally {
			sendCommand("quit", new ReplyCode[] { ReplyCode.GOODBYE });
		}

		return code;
	}

	private ReplyCode buildDeleteCommand() throws IOException {

		final String scriptName = ArgumentJoiner.joinArgs(variableName);
		final String command = "delete variable " + scriptName;

		// Any of OK, ERROR_NOT_FOUND and ERROR_REJECTED is returned to the caller as the result.
		return sendCommand(command, new ReplyCode[] { ReplyCode.OK, ReplyCode.ERROR_NOT_FOUND, ReplyCode.ERROR_REJECTED });
	}
}
