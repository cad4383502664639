/*
 * Makes the adjustment negative whatever its sign, so 5 and -5 both send -5.
 */
package com.dalrovia.upnp.command;

public class GroupVolumeDownCommand extends SetRelativeGroupVolumeCommand {

     public GroupVolumeDownCommand(String host, int adjustment) {
         super(host, Math.abs(adjustment) * -1);
     }

}
