// Stand-in for the platform class android.net.sip.SipErrorCode (not in the SDK 35 API jar): names SIP error
// codes. The stand-in service reports no errors, so no code has a name of its own.
package android.net.sip;

public class SipErrorCode {
    private SipErrorCode() {
    }

    public static String toString(int errorCode) {
        return "SIP error " + errorCode;
    }
}
