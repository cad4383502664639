// Stand-in for the platform class android.net.sip.SipProfile (not in the SDK 35 API jar): a SIP account
// (user, domain, port), built with SipProfile.Builder. The stand-in service does not authenticate, so
// credentials, proxy and keep-alive are checked by nobody and not kept.
package android.net.sip;

import java.text.ParseException;

public class SipProfile {
    private String userName;
    private String domain;
    private int port = 5060;

    private SipProfile() {
    }

    public String getUriString() {
        StringBuilder uri = new StringBuilder("sip:");
        if (userName != null) {
            uri.append(userName).append('@');
        }
        uri.append(domain);
        if (port != 5060) {
            uri.append(':').append(port);
        }
        return uri.toString();
    }

    @Override
    public String toString() {
        return getUriString();
    }

    public static class Builder {
        private final SipProfile profile = new SipProfile();

        public Builder(String userName, String serverDomain) throws ParseException {
            if (userName == null || serverDomain == null) {
                throw new NullPointerException("userName and serverDomain must not be null");
            }
            if (userName.isEmpty() || serverDomain.isEmpty() || serverDomain.contains("@")) {
                throw new ParseException("Invalid SIP address: " + userName + "@" + serverDomain, 0);
            }
            profile.userName = userName;
            profile.domain = serverDomain;
        }

        public Builder setAuthUserName(String name) {
            return this;
        }

        public Builder setPassword(String password) {
            return this;
        }

        public Builder setPort(int port) {
            if (port < 1 || port > 65535) {
                throw new IllegalArgumentException("incorrect port number: " + port);
            }
            profile.port = port;
            return this;
        }

        /**
         * The protocol is checked but not kept in this stub, unlike the platform class, whose
         * profile reports it through getProtocol.
         */
        public Builder setProtocol(String protocol) {
            String upper = protocol.toUpperCase();
            if (!upper.equals("UDP") && !upper.equals("TCP")) {
                throw new IllegalArgumentException("unsupported protocol: " + protocol);
            }
            return this;
        }

        public Builder setOutboundProxy(String proxyAddress) {
            return this;
        }

        public Builder setSendKeepAlive(boolean flag) {
            return this;
        }

        public SipProfile build() {
            return profile;
        }
    }
}
