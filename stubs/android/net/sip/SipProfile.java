// Stand-in for the platform class android.net.sip.SipProfile (not in the SDK 35 API jar): a SIP account
// (user, domain, port, transport, credentials), built with SipProfile.Builder.
package android.net.sip;

import java.text.ParseException;

public class SipProfile {
    private String userName;
    private String authUserName;
    private String password;
    private String domain;
    private int port = 5060;
    private String protocol = "UDP";
    private String proxyAddress;
    private boolean sendKeepAlive;
    private boolean autoRegistration = true;
    private String displayName;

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

    public String getUserName() {
        return userName;
    }

    public String getAuthUserName() {
        return authUserName;
    }

    public String getPassword() {
        return password;
    }

    public String getSipDomain() {
        return domain;
    }

    public int getPort() {
        return port;
    }

    public String getProtocol() {
        return protocol;
    }

    public String getProxyAddress() {
        return proxyAddress;
    }

    public boolean getSendKeepAlive() {
        return sendKeepAlive;
    }

    public boolean getAutoRegistration() {
        return autoRegistration;
    }

    public String getDisplayName() {
        return displayName;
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
            profile.authUserName = name;
            return this;
        }

        public Builder setPassword(String password) {
            profile.password = password;
            return this;
        }

        public Builder setPort(int port) {
            if (port < 1 || port > 65535) {
                throw new IllegalArgumentException("incorrect port number: " + port);
            }
            profile.port = port;
            return this;
        }

        public Builder setProtocol(String protocol) {
            if (protocol == null) {
                throw new NullPointerException("protocol cannot be null");
            }
            String upper = protocol.toUpperCase();
            if (!upper.equals("UDP") && !upper.equals("TCP")) {
                throw new IllegalArgumentException("unsupported protocol: " + protocol);
            }
            profile.protocol = upper;
            return this;
        }

        public Builder setOutboundProxy(String proxyAddress) {
            profile.proxyAddress = proxyAddress;
            return this;
        }

        public Builder setSendKeepAlive(boolean flag) {
            profile.sendKeepAlive = flag;
            return this;
        }

        public Builder setAutoRegistration(boolean flag) {
            profile.autoRegistration = flag;
            return this;
        }

        public Builder setDisplayName(String displayName) {
            profile.displayName = displayName;
            return this;
        }

        public SipProfile build() {
            return profile;
        }
    }
}
