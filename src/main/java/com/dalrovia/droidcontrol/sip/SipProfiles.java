package com.dalrovia.droidcontrol.sip;

import android.net.sip.SipProfile;

import com.dalrovia.droidcontrol.config.SipServer;

import java.text.ParseException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Turns the SIP accounts of a SIP call control into platform SIP profiles, and its DTMF tone string
 * into tone codes.
 */
public final class SipProfiles {
	private static final Logger log = LoggerFactory.getLogger("SipProfiles");

	private SipProfiles() {
	}

	/**
	 * SipServer keeps the user name in its userName field (the parser passes the user name there), the
	 * password in its password field and the keep-alive flag in its sendKeepAlive flag. Returns null when the
	 * account has no user name or domain (a peer left empty) or cannot be parsed.
	 */
	public static SipProfile fromConfig(SipServer server) {
		if (server == null || server.getUserName() == null || server.getDomain() == null) {
			return null;
		}
		try {
			SipProfile.Builder builder = new SipProfile.Builder(server.getUserName(), server.getDomain());
			if (server.getPassword() != null) {
				builder.setPassword(server.getPassword());
			}
			if (server.getAuthUser() != null) {
				builder.setAuthUserName(server.getAuthUser());
			}
			builder.setPort(server.getPort());
			builder.setProtocol(server.getTransport().name());
			if (server.getProxy() != null) {
				builder.setOutboundProxy(server.getProxy());
			}
			builder.setSendKeepAlive(server.isSendKeepAlive());
			return builder.build();
		} catch (ParseException | IllegalArgumentException e) {
			log.warn("Invalid SIP account {}", server, e);
			return null;
		}
	}

	/**
	 * Digits 0-9 give codes 0-9, '*' 10, '#' 11 and 'A'-'D' 12-15; other characters (separators)
	 * are skipped. Null gives no tones.
	 */
	public static int[] parseDtmfTones(String tones) {
		if (tones == null) {
			return new int[0];
		}
		int[] codes = new int[tones.length()];
		int count = 0;
		for (int i = 0; i < tones.length(); i++) {
			char c = Character.toUpperCase(tones.charAt(i));
			int code;
			if (c >= '0' && c <= '9') {
				code = c - '0';
			} else if (c == '*') {
				code = 10;
			} else if (c == '#') {
				code = 11;
			} else if (c >= 'A' && c <= 'D') {
				code = 12 + (c - 'A');
			} else {
				continue;
			}
			codes[count++] = code;
		}
		int[] result = new int[count];
		System.arraycopy(codes, 0, result, 0, count);
		return result;
	}
}
