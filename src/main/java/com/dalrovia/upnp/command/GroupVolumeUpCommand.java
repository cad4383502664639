/*
 * Passes the adjustment through unchanged, so a negative value lowers the volume.
 */
package com.dalrovia.upnp.command;

public class GroupVolumeUpCommand extends SetRelativeGroupVolumeCommand {
    public GroupVolumeUpCommand(String host, int adjustment) {
        super(host, adjustment);
    }
}
