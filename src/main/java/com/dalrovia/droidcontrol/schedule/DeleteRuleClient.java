/*
 * Deletes a rule on the server after uploading the profile with updateProfile. The delete rule
 * command is sent only if that upload returns OK or reports the profile as already imported;
 * otherwise the upload's code is returned as it is.
 */
package com.dalrovia.droidcontrol.schedule;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;

import com.dalrovia.command.ReplyCode;
import com.dalrovia.droidcontrol.config.Profile;
import com.dalrovia.droidcontrol.model.Rule;

public class DeleteRuleClient extends ProfileUpdateClient {

	private File file;
	private Profile config;

	private Rule rule;

	public DeleteRuleClient(InetSocketAddress address) {
		super(address);
	}

	/**
	 * 
	 * @param file
	 *            the File where to import the profile
	 * @param config
	 *            new config definition of the profile
	 */
	public ReplyCode delete(File file, Profile config, Rule rule) throws IOException {
		this.file = file;
		this.config = config;
		
		this.rule = rule;

		return execute();
	}

	@Override
	protected Object performRequest() throws IOException {
		return deleteRule();
	}

	protected ReplyCode deleteRule() throws IOException {

		ReplyCode code = super.updateProfile(file, config);
		if (code == ReplyCode.OK || code == ReplyCode.ERROR_ALREADY_IMPORTED) {
			// The rule is named by its id and revision, separated by spaces. OK, ERROR_NOT_FOUND
			// and ERROR_NOT_ALLOWED are the accepted replies.
			return sendCommand("delete rule " + rule.getId() + " " + rule.getRevision(), new ReplyCode[] { ReplyCode.OK,
					ReplyCode.ERROR_NOT_FOUND, ReplyCode.ERROR_NOT_ALLOWED });
		}

		return code;
	}
}
