/*
 * Gives view controllers that talk to the system a shared Realm connection: the config goes to
 * ViewController, and the connection is kept in a protected field for subclasses to send events or
 * read state.
 */
package com.dalrovia.droidcontrol.controller;

import com.dalrovia.droidcontrol.config.control.ControlConfig;
import com.dalrovia.droidcontrol.proto.Realm;

/**
 * Base for all controllers that need a connection.
 */
abstract class ConnectedController<C extends ControlConfig> extends ViewController<C>
{
	//--- items ------------------------------------------------------------------------------------

	protected final Realm connection;

	//--- construction -----------------------------------------------------------------------------

	ConnectedController(Realm connection, C config)
	{
		super(config);
		this.connection = connection;
	}
}
