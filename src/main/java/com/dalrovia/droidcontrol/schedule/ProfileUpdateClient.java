/*
 * Uploads a profile to the server in two steps. It first sends an "update profile" command naming
 * the profile and its options version, accepting only the listed reply codes. Only when the reply
 * is GO_AHEAD does it stream the file's bytes with pushData. The caller gets the reply from
 * whichever step ran last.
 */
package com.dalrovia.droidcontrol.schedule;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.dalrovia.droidcontrol.config.Profile;
import com.dalrovia.command.ReplyCode;
import com.dalrovia.protocol.client.ProtocolClient;

public abstract class ProfileUpdateClient extends ProtocolClient<ReplyCode>
{
   // == Constants ==
   private static final Logger LOG = LoggerFactory.getLogger("UpdateProfileClient"); //$NON-NLS-1$
   
   // == Constructor ==
   protected ProfileUpdateClient(InetSocketAddress serverAddress)
   {
      super(serverAddress);
   }
   
   /**
    * Send profile update to server.
    */
   protected ReplyCode updateProfile(File profileFile, Profile profile) throws IOException
   {
      // Request profile update.
      ReplyCode replyCode = sendCommand("update profile " + profile.getName() + " " + profile.getOptions().getVersion(), //$NON-NLS-1$ //$NON-NLS-2$
                         new ReplyCode[] { ReplyCode.GO_AHEAD,
                                           ReplyCode.ERROR_ALREADY_IMPORTED,
                                           ReplyCode.ERROR_PROFILE_OUTDATED,
                                           ReplyCode.ERROR_NOT_ALLOWED,
                                           ReplyCode.ERROR_LICENSE });
      LOG.info("Update profile response: {}", replyCode); //$NON-NLS-1$
      
      // Request to transfer profile file succeeded?
      if (replyCode == ReplyCode.GO_AHEAD)
      {
         // Yes. Push data to the session.
         FileInputStream in = new FileInputStream(profileFile);
         // pushData gets the file length as an int along with the stream, and its reply replaces
         // GO_AHEAD as the result; any other command reply is returned unchanged.
         replyCode = pushData((int) profileFile.length(), in);
         LOG.info("Push data result: {}", replyCode); //$NON-NLS-1$
      }
      
      // Return result.
      return replyCode;
   }
}
