// Stand-in for the platform class android.net.sip.SipException (not in the SDK 35 API jar): a failed SIP operation.
package android.net.sip;

public class SipException extends Exception {
    public SipException(String message) {
        super(message);
    }
}
