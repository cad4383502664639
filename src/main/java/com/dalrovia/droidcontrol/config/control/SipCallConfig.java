/*
 * Holds the settings of the SIP_CALL control type: a local SIP profile, a peer SIP profile and a
 * string of DTMF tones. As a StatelessControlConfig it declares no variables, so it is neither
 * stateful nor scene capable. accept hands it to the SipCallConfig overload of ControlVisitor.
 */
package com.dalrovia.droidcontrol.config.control;

import com.dalrovia.droidcontrol.config.LocalizedString;
import com.dalrovia.droidcontrol.config.SipServer;

/**
 * Config entry for {@link ControlType#SIP_CALL}.
 */
public class SipCallConfig extends StatelessControlConfig {

    /**
     * Lower boundary of the port range.
     */
    public static final int PORT_RANGE_MINIMUM = 1000;

    /**
     * Upper boundary of the port range.
     */
    public static final int PORT_RANGE_MAXIMUM = 65535;

    /**
     * The three setters below store the value without firePropertyChange, unlike the label and
     * note setters in ControlConfig.
     */
    private SipServer localSipProfile;
    private SipServer peerSipProfile;
    private String dtmfTones;

    public SipCallConfig(String id, LocalizedString label) {
        // Defaults are two new SipServer objects and an empty tone string, so none of the three
        // fields starts out null.
        this(id, label, new SipServer(), new SipServer(), "");
    }

    public SipCallConfig(String id, LocalizedString label, SipServer localSipProfile, SipServer peerSipProfile, String dtmfTones) {
        super(id, label);
        this.localSipProfile = localSipProfile;
        this.peerSipProfile = peerSipProfile;
        this.dtmfTones = dtmfTones;
    }

    public SipCallConfig(String id, SipCallConfig config) {
        super(id, config);

        // Each profile is rebuilt with SipServer's copy constructor, so editing a profile on the
        // copy does not change the source config's profile.
        this.localSipProfile = new SipServer(config.localSipProfile);
        this.peerSipProfile = new SipServer(config.peerSipProfile);
        this.dtmfTones = config.dtmfTones;
    }

    @Override
    public ControlType getControlType() {
        return ControlType.SIP_CALL;
    }

    @Override
    public <V> V accept(ControlVisitor<V> visitor) {
        return visitor.visit(this);
    }

    public SipServer getLocalSipProfile() {
        return localSipProfile;
    }

    public void setLocalSipProfile(SipServer localSipProfile) {
        this.localSipProfile = localSipProfile;
    }

    public SipServer getPeerSipProfile() {
        return peerSipProfile;
    }

    public void setPeerSipProfile(SipServer peerSipProfile) {
        this.peerSipProfile = peerSipProfile;
    }

    public String getDtmfTones() {
        return dtmfTones;
    }

    public void setDtmfTones(String dtmfTones) {
        this.dtmfTones = dtmfTones;
    }
}
