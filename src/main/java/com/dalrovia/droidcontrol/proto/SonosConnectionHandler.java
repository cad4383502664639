/*
 * Sends media commands to Sonos speakers as SOAP calls on a background thread pool. The
 * constructor joins each entry's name and value into a target string. The first entry becomes the
 * main host and the rest become extra hosts. doStart must run before send, which otherwise throws.
 * send hands the work to sendToAll, which runs the command on the main host and, for commands
 * without an argument, repeats it on each extra host. Reading values is not supported and always
 * throws.
 */
package com.dalrovia.droidcontrol.proto;

import com.dalrovia.droidcontrol.config.DeviceControl;
import com.dalrovia.droidcontrol.config.MediaAction;
import com.dalrovia.droidcontrol.config.MultiValueDriver;
import com.dalrovia.droidcontrol.config.Profile;
import com.dalrovia.droidcontrol.config.SonosAction;
import com.dalrovia.upnp.SoapClient;
import com.dalrovia.upnp.command.GetGroupMuteCommand;
import com.dalrovia.upnp.command.GroupVolumeDownCommand;
import com.dalrovia.upnp.command.GroupVolumeUpCommand;
import com.dalrovia.upnp.command.NextCommand;
import com.dalrovia.upnp.command.PauseCommand;
import com.dalrovia.upnp.command.PlayCommand;
import com.dalrovia.upnp.command.PreviousCommand;
import com.dalrovia.upnp.command.SetAVTransportUriCommand;
import com.dalrovia.upnp.command.SetGroupVolumeCommand;
import com.dalrovia.upnp.command.SetMuteCommand;
import com.dalrovia.upnp.command.StopCommand;
import com.dalrovia.upnp.response.MuteStateResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Each Sonos command is repeated for every extra host unless it carries an argument; started
 * gates whether send accepts commands at all.
 */
public class SonosConnectionHandler extends ConnectionHandler {
    /**
     * A cached pool creates threads as needed, so several submitted commands can run at the same
     * time and finish in any order.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * Set only by doStart and cleared by doStop; send rejects every command while this is false.
     */
    private boolean started = false;
    /**
     * Filled once by the constructor with every entry after the first, in list order.
     */
    private final ArrayList<String> extraHosts = new ArrayList<String>();
    private final String host;

    @Override
    public boolean accepts(DeviceControl control, Object value) {
        // The cast fails with ClassCastException for any control that is not a MediaAction.
        MediaAction action = (MediaAction)control;
        return isAllowed(action, value);
    }

    @Override protected void readValue(DeviceControl control) {
        read((MediaAction)control);
    }

    @Override protected void writeValue(DeviceControl control, Object value) {
        send((MediaAction)control, value);
    }

    public SonosConnectionHandler(Profile source, SonosAction action) {
        super("SonosConnectionHandler", MediaAction.class, source, action, 30);

        final List<MultiValueDriver.NamedValue> entries = action.getEntries();
        // An empty entry list throws IndexOutOfBoundsException here; an entry named "a" with value
        // "1400" gives the target "a:1400".
        this.host = formatEntry(entries.get(0));

        // Starts at 1 because entry 0 is the main host; a single entry leaves extraHosts empty.
        for (int i = 1; i < entries.size(); i++) {
            extraHosts.add(formatEntry(entries.get(i)));
        }
    }

    private String formatEntry(MultiValueDriver.NamedValue entry) {
        return entry.getName() + ":" + entry.getValue();
    }

    @Override protected void doStart() throws IOException {
        try {
            // Starting opens nothing; it only lets send accept commands.
            started = true;
        } catch (Exception e) {
            throw new IOException("Unable to start SonosConnection", e);
        }
    }

    @Override protected void doStop() {
        started = false;
    }

    public boolean isAllowed(MediaAction action, Object value) {
        // Every action and value is accepted, so accepts always returns true.
        return true; 
    }

    protected void send(final MediaAction action, final Object value) {
        if (!started) {
            // sneakyThrow lets this checked IOException escape a method that declares none.
            throw sneakyThrow(new IOException("Not running"));
        }
        logger.debug("Sending Sonos command {} to {}", action, host);
        // Returns before the command runs; any failure is only logged inside the task and never
        // reaches the caller.
        executor.submit(new Runnable() {
            @Override public void run() {
                try {
                    sendToAll(action, value);
                } catch (Exception e) {
                    logger.warn("Error sending Sonos request to {}", host, e);
                }
            }
        });
    }

    protected void sendToAll(MediaAction action, Object value) throws IOException {
        execute(action, value, host);

        // Commands with an argument go only to the main host. If one extra host fails, the
        // exception skips the hosts after it in the list.
        if (!action.hasArgument()) {
            // Send the same command to all hosts (when relevant)
            for (String h : extraHosts) {
                execute(action, value, h);
            }
        }
    }

    private Object execute(MediaAction action, Object value, String host) throws IOException {
        // A new client is built for every host and every call.
        SoapClient client = new SoapClient(host);
        switch (action.getCommand()) {
            case NEXT:
                return client.execute(new NextCommand(host));
            case PREVIOUS:
                return client.execute(new PreviousCommand(host));
            case PAUSE:
                return client.execute(new PauseCommand(host));
            case PLAY:
                return client.execute(new PlayCommand(host));
            case SET_URI:
                // SET_URI needs a String value; it sets the transport URI, then starts playback
                // and returns the play result.
                client.execute(new SetAVTransportUriCommand(host, (String) value));
                return client.execute(new PlayCommand(host));
            case STOP:
                return client.execute(new StopCommand(host));
            case VOLUME_UP:
                return client.execute(new GroupVolumeUpCommand(host, toInt(value)));
            case VOLUME_DOWN:
                return client.execute(new GroupVolumeDownCommand(host, toInt(value)));
            case TOGGLE_MUTE:
                // Toggling takes two round trips: it reads the group's mute state and then sets
                // the inverse.
                org.ksoap2.serialization.SoapPrimitive response = (org.ksoap2.serialization.SoapPrimitive) client.execute(new GetGroupMuteCommand(host));
                boolean mute = !new MuteStateResponse(response).isMuted();
                return client.execute(new SetMuteCommand(host, mute));
            case SET_MUTE:
                return client.execute(new SetMuteCommand(host, toBoolean(value)));
            case SET_VOLUME:
                return client.execute(new SetGroupVolumeCommand(host, toInt(value)));
            case NONE:
                // NONE is rejected like any unhandled type, but with its own message.
                throw new IllegalStateException("Can't execute SonosCommand with type NONE");
            default:
                throw new IllegalStateException("Unhandled Sonos command type: " + action.getCommand());
        }
    }

    // Expressions hand numbers over as Double; integer and boolean arguments are taken from any number
    private static int toInt(Object value) {
        // Truncates toward zero, so 5.7 becomes 5; a null value throws NullPointerException and a
        // non-number throws ClassCastException.
        return ((Number) value).intValue();
    }

    private static boolean toBoolean(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        // Any non-zero number counts as true: 0.0 gives false and 0.5 gives true.
        return ((Number) value).doubleValue() != 0;
    }

    protected void read(MediaAction action) {
        // Always throws, so readValue can never return normally.
        throw sneakyThrow(new IOException("Cannot read from Sonos connection yet"));
    }

    @Override
	public String toString() {
		return "SonosConnectionHandler{" +
				"instanceNumber=" + instanceNumber +
				'}';
	}

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast is erased, so the original Throwable is thrown as is; the
        // RuntimeException return type lets callers write "throw sneakyThrow(...)".
        throw (T) thrown;
    }

}
