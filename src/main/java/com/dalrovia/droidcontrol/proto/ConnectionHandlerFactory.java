/*
 * Turns a Connection config into a handler and its queue. createConnectionQueue picks a handler
 * class from the connection's type and casts the config to the matching subtype. It then wraps the
 * handler in a ConnectionQueue that shares this factory's listener and the given forceReconnect
 * flag. The queue is wired back into the handler with setConnectionQueue, which rejects a second
 * call, so each handler belongs to exactly one queue.
 */
package com.dalrovia.droidcontrol.proto;

import com.dalrovia.droidcontrol.config.Connection;
import com.dalrovia.droidcontrol.config.DeviceControl;
import com.dalrovia.droidcontrol.config.HttpAddress;
import com.dalrovia.droidcontrol.config.IrAddress;
import com.dalrovia.droidcontrol.config.JavascriptDriver;
import com.dalrovia.droidcontrol.config.KnxDevice;
import com.dalrovia.droidcontrol.config.Profile;
import com.dalrovia.droidcontrol.config.SonosAction;
import com.dalrovia.droidcontrol.resources.ProfileUri;

/**
 Factory for creating ConnectionQueues and their ConnectionHandlers from Connection configs.
 */
class ConnectionHandlerFactory
{
	private final Profile config;
	private final ConnectionQueue.ConnectionQueueListener listener;
	private ProfileUri profileUri;

	public ConnectionHandlerFactory(Profile config, ProfileUri profileUri,
                                    ConnectionQueue.ConnectionQueueListener listener)
	{
		this.config = config;
		this.profileUri = profileUri;
		this.listener = listener;
	}

    public ConnectionQueue<?> createConnectionQueue(Connection connection, int timeout,
                                                    boolean logTraffic, boolean forceReconnect)
    {
        ConnectionHandler<?> connectionHandler = createConnectionHandler(connection, timeout, logTraffic);
        return wrapInQueue(connectionHandler, forceReconnect);
    }

    /**
     * Only the KNX handler receives timeout and logTraffic; the HTTP and infrared handlers pass a
     * fixed 30 to their base class instead. profileUri is used only in the JS case.
     */
    private ConnectionHandler<?> createConnectionHandler(Connection connection, int timeout,
                                                         boolean logTraffic)
    {
		ConnectionHandler<?> w;
		Connection.ConnectionType connectionType = connection.getType();
		switch (connectionType)
		{
			case HTTP:
				w = new HttpConnectionHandler(config, (HttpAddress) connection);
				break;
			case IR:
				w = new InfraredConnectionHandler(config, (IrAddress) connection);
				break;
			case KNX:
				w = new KnxConnectionHandler(config, (KnxDevice) connection, timeout, logTraffic);
				break;
			case SONOS:
				w = new SonosConnectionHandler(config, (SonosAction) connection);
				break;
			case JS:
				w = new JavascriptConnectionHandler(config, profileUri, (JavascriptDriver) connection);
				break;
			// Any connection type without a case here throws IllegalStateException, so a new type
			// needs its own case before it can be created.
			default:
				throw new IllegalStateException();
		}
		return w;
	}

    /**
     * The type parameter captures the handler's wildcard, so the queue and the handler agree on
     * the same address type A.
     */
    private <A extends DeviceControl> ConnectionQueue<A> wrapInQueue(ConnectionHandler<A> connectionHandler, boolean forceReconnect)
    {
        ConnectionQueue<A> queue = new ConnectionQueue<>(connectionHandler, listener, forceReconnect);
        connectionHandler.setConnectionQueue(queue);
        return queue;
    }

}
