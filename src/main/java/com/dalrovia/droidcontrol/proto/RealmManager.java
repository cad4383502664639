/*
 * Creates RealmImpl instances and shuts them down.
 */
package com.dalrovia.droidcontrol.proto;

import com.dalrovia.droidcontrol.config.Profile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RealmManager
{
	private static final Logger log = LoggerFactory.getLogger("RealmManager");

	public static Realm createRealm(Profile profile, int receiveAllElements, boolean addEventsToList)
	{
		// Same as createRealmWithReconnect with reconnect set to false.
		return createRealmWithReconnect(profile, receiveAllElements, addEventsToList, false);
	}

	public static Realm createRealmWithReconnect(Profile profile, int receiveAllElements, boolean addEventsToList, boolean reconnect)
	{
		log.debug("Creating new Realm(profile={}, packetsPerSecond={}, waitForConfirmation={}, forceReconnect={})", profile, receiveAllElements, addEventsToList, reconnect);
		RealmImpl realm = new RealmImpl(profile, receiveAllElements, addEventsToList, reconnect);
		log.debug("Realm = {}", realm);
		return realm;
	}

	public static void destroyRealm(Realm realm)
	{
		// Null and any Realm that is not a RealmImpl are ignored.
		if ((realm != null) && (realm instanceof RealmImpl))
		{
			log.debug("Destroying Realm {}", realm);
			((RealmImpl)realm).shutdown();
		}
	}
}
