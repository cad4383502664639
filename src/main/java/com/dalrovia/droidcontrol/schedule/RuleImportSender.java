/*
 * Uploads a profile and then one rule to a server. importRule stores the file, profile and rule in
 * fields and calls execute; sendRuleImport, reached through performRequest, first runs the
 * inherited updateProfile and, when the profile is accepted or was already imported, announces the
 * rule by id and revision and sends its serialized form. The returned ReplyCode comes from
 * whichever step ended the exchange.
 */
package com.dalrovia.droidcontrol.schedule;

import com.dalrovia.command.ReplyCode;
import com.dalrovia.droidcontrol.config.Profile;
import com.dalrovia.droidcontrol.model.CriterionRule;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;

public class RuleImportSender extends ProfileUpdateClient {

    private File file;
    private Profile config;
    private CriterionRule rule;


    public RuleImportSender(final InetSocketAddress address) {
        super(address);
    }

    public ReplyCode importRule(final File file, final Profile config, final CriterionRule rule) throws IOException {
        this.file = file;
        this.config = config;
        this.rule = rule;
        return execute();
    }

    @Override
    protected Object performRequest() throws IOException {
        return sendRuleImport();
    }

    protected ReplyCode sendRuleImport() throws IOException {
        // Any other reply from the profile upload is returned as is, and no rule is sent.
        ReplyCode reply = super.updateProfile(file, config);
        // Don't care if the profile was already imported
        if (reply == ReplyCode.OK || reply == ReplyCode.ERROR_ALREADY_IMPORTED) {
            // The rule is serialized before the push command, so an exception from serialize stops
            // the import before the rule is announced.
            final String json = rule.serialize().toString();

            final String id = rule.getId();
            // Command text is the id and revision separated by spaces, e.g. rule r7 at revision 3
            // gives "push rule r7 3".
            reply = sendCommand("push rule " + id + " " + rule.getRevision(),
                    new ReplyCode[]{ReplyCode.GO_AHEAD, ReplyCode.ERROR_REJECTED,
                    ReplyCode.ERROR_ALREADY_IMPORTED, ReplyCode.ERROR_LICENSE});
            if (reply == ReplyCode.GO_AHEAD) {
                // The result becomes the reply to the rule data; on a refusal the push reply
                // itself is returned, after quit in both cases.
                reply = sendText(json);
                sendCommand("quit", new ReplyCode[]{ReplyCode.GOODBYE});
            } else {
                sendCommand("quit", new ReplyCode[]{ReplyCode.GOODBYE});
            }
        }
        return reply;
    }

    private ReplyCode sendText(final String text) throws IOException {
        // The length sent is the byte count in the inherited charset, not the string length.
        final byte[] bytes = text.getBytes(charset);
        return sendData(bytes.length, new ByteArrayInputStream(bytes));
    }
}
