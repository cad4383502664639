/*
 * Defines a profile variable on the server: define stores the profile file, the config and the
 * variable, then execute runs performRequest. The profile is uploaded first with updateProfile.
 * The define command is sent only when that upload returns OK or reports the profile as already
 * imported. A COMPLETION reply carries the defined name in its first line, and getVariableInfo
 * later uses it to return a copy of the variable under that name. The session always ends with
 * quit.
 */
package com.dalrovia.droidcontrol.schedule;

import com.dalrovia.util.ArgumentJoiner;
import com.dalrovia.command.Reply;
import com.dalrovia.command.ReplyCode;
import com.dalrovia.droidcontrol.config.Profile;
import com.dalrovia.droidcontrol.profile.ProfileVariable;
import com.dalrovia.droidcontrol.profile.ProfileVariableAndValue;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefineProfileVariableClient extends ProfileUpdateClient {

	private static final Logger LOGGER = LoggerFactory.getLogger("DefineProfileVariableClient");

	private File file;
	private Profile config;

	private ProfileVariableAndValue variableSource;
	private String definedName;

	public DefineProfileVariableClient(InetSocketAddress address) {
		super(address);
	}

	/**
	 * 
	 * @param file
	 *            the File where to import the profile
	 * @param config
	 *            new config definition of the profile
	 */
	public ReplyCode define(File file, Profile config, ProfileVariableAndValue variable) throws IOException {
		this.file = file;
		this.config = config;
		this.variableSource = variable;

		return execute();
	}

	public ProfileVariableAndValue getVariableInfo() {

		// Null until a define has succeeded. The new variable takes the returned name as its first
		// argument, copies scope, name and type, and keeps the original value.
		ProfileVariableAndValue info = null;

		if (definedName != null) {
			ProfileVariable variable = variableSource.getVariable();
			ProfileVariable newVar =
					new ProfileVariable(definedName, variable.getScope(), variable.getName(), variable.getType());

			info = new ProfileVariableAndValue(newVar, variableSource.getValue());
		}

		return info;
	}

	@Override
	public Object performRequest() throws IOException {
		return defineVariable();
	}

	public ReplyCode defineVariable() throws IOException {

		ReplyCode code;

		try {
			code = super.updateProfile(file, config);
			if (code == ReplyCode.OK || code == ReplyCode.ERROR_ALREADY_IMPORTED) {

				Reply reply = buildDefineCommand();
				code = reply.getCode();

				// Only COMPLETION yields a name; ERROR_REJECTED leaves definedName null.
				definedName = (code == ReplyCode.COMPLETION) ? (String) reply.getLines().get(0) : null;
			}

		} catch (IOException e) {
			LOGGER.error("Error while attempting to define variable", e);
			// An IOException is logged and turned into a null code rather than thrown, and quit is
			// still sent in finally.
			code = null;

		} finally {
			sendCommand("quit", new ReplyCode[] { ReplyCode.GOODBYE });
		}

		return code;
	}

	private Reply buildDefineCommand() throws IOException {

		ProfileVariable variable = variableSource.getVariable();
		Object value = variableSource.getValue();

		// The arguments are the scope, the name, the type name and the value formatted by its own
		// type, joined by ArgumentJoiner.
		final String command =
				"define variable " + ArgumentJoiner.joinArgs(variable.getScope(), variable.getName(), variable.getType()
						.name(), variable.getType().format(value));

		return sendCommandForReply(command, ReplyCode.COMPLETION, ReplyCode.ERROR_REJECTED);
	}

}
