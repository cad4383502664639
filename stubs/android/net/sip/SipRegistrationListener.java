// Stand-in for the platform interface android.net.sip.SipRegistrationListener (not in the SDK 35 API jar):
// told how the registration of a local SIP profile goes.
package android.net.sip;

public interface SipRegistrationListener {
    void onRegistering(String localProfileUri);

    void onRegistrationDone(String localProfileUri, long expiryTime);
}
