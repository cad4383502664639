/*
 * Talks to the portal over HTTPS: each public method builds a GET URL from the base address, an
 * action name and URL-encoded parameters, fetches it with fetchJson, and turns the response into a
 * status or a result object. The account email and the Cipher2-encrypted password are set once in
 * the constructor and added to every request except resetPassword, which sends only the email.
 * Parsing always starts from the Status entry through parseStatus, and Body is read only when that
 * status is NOERROR. Any org.b.c raised while fetching or parsing is rethrown as an IOException,
 * so callers handle one exception type.
 */
package com.dalrovia.droidcontrol.portal;

import android.util.Base64;

import com.dalrovia.droidcontrol.AppSettings;
import com.dalrovia.droidcontrol.config.Language;
import com.dalrovia.droidcontrol.config.LocaleProvider;
import com.dalrovia.droidcontrol.config.LocalizedString;
import com.dalrovia.util.Cipher2;
import com.dalrovia.util.StringUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

public class PortalClient
{


    private final String email;
    /**
     * Stored only in the form Cipher2.encrypt returns and sent that way; a null password stays
     * null.
     */
    private final String password;

    private boolean debug = false;
    private final LocaleProvider configuration;
    /**
     * Read once per client from AppSettings; the action name is appended to it directly, with no
     * separator added.
     */
    private final String baseUrl = AppSettings.getPortalBaseUrl();

    public PortalClient(String s, String s1, LocaleProvider localeprovider)
    {
        email = s;
        configuration = localeprovider;
        if(s1 != null)
            password = Cipher2.encrypt(s1);
        else
            password = null;
    }

    public LicenseResult getLicense(String s, String s1)
        throws IOException
    {
        return getLicense(s, s1, null);
    }

    /**
     * s is sent as iid, s1 as token and s2 as stats; the two-argument overload passes null for s2,
     * which leaves the stats parameter out.
     */
    public LicenseResult getLicense(String s, String s1, String s2)
        throws IOException
    {
        String s3;
        UrlBuilder urlbuilder= new UrlBuilder(baseUrl, "getLicense");
        urlbuilder.appendParam("email", email).appendParam("password", password).appendParam("iid", s).appendParam("token", s1);
        // stats is only sent when given. It is Base64-encoded first, then URL-encoded like every
        // other value.
        if(s2 != null)
            urlbuilder.appendParam("stats", Base64.encodeToString(s2.getBytes(), 0));
        s3 = urlbuilder.toString();

        LicenseResult ret;
        try {
            ret = this.parseLicense(this.fetchJson(s3));
        }
        catch(org.b.c ex)
        {
            throw new IOException("Error parsing JSON response", ex);
        }
        return ret;
    }

    public DevicesResult getDeviceDescriptions()
        throws IOException
    {
        String s;
        UrlBuilder urlbuilder = new UrlBuilder(baseUrl, "getDeviceDescriptions");
        urlbuilder.appendParam("email", email).appendParam("password", password);
        s = urlbuilder.toString();

        DevicesResult ret;
        try {
            ret = this.parseDevices(this.fetchJson(s));
        }
        catch (org.b.c ex)
        {
            throw new IOException("Error parsing JSON response", ex);
        }
        return ret;
    }

    /**
     * Sends s as iid, s1 as deviceType and s2 as deviceName, and returns only the parsed status.
     */
    public ResultStatus registerInstallation(String s, String s1, String s2)
        throws IOException
    {
        String s3;
        UrlBuilder urlbuilder = new UrlBuilder(baseUrl, "registerNewInstallation");
        urlbuilder.appendParam("email", email).appendParam("password", password).appendParam("iid", s).appendParam("deviceType", s1).appendParam("deviceName", s2);
        s3 = urlbuilder.toString();
        ResultStatus ret;
        try {
            ret = this.parseStatus(this.fetchJson(s3).o("Status"));
        }
        catch (org.b.c ex)
        {
            throw new IOException("Error parsing JSON response", ex);
        }
        return ret;
    }

    /**
     * Sends s as oldIid and s1 as newIid, along with the device type and name, and returns only
     * the parsed status.
     */
    public ResultStatus replaceInstallation(String s, String s1, String s2, String s3)
        throws IOException
    {
        String s4;
        UrlBuilder urlbuilder =new UrlBuilder(baseUrl, "replaceInstallation");
        urlbuilder.appendParam("email", email).appendParam("password", password).appendParam("oldIid", s).appendParam("newIid", s1).appendParam("deviceType", s2).appendParam("deviceName", s3);
        s4 = urlbuilder.toString();
        ResultStatus ret;
        try {
            ret = parseStatus(fetchJson(s4).o("Status"));
        }
        catch (org.b.c ex)
        {
            throw new IOException("Error parsing JSON response", ex);
        }
        return ret;
    }

    public ResultStatus resetPassword()
        throws IOException
    {
        String s;
        UrlBuilder urlbuilder = new UrlBuilder(baseUrl, "resetPassword");
        urlbuilder.appendParam("email", email);
        s = urlbuilder.toString();
        ResultStatus ret;
        try {
            ret = this.parseStatus(this.fetchJson(s).o("Status"));
        }
        catch (org.b.c ex)
        {
            throw new IOException("Error parsing JSON response", ex);
        }
        return ret;
    }

    /**
     * Only an HTTP 200 response is read and handed to the org.b.d constructor; any other code
     * throws an IOException carrying the server's response message.
     */
    private org.b.d fetchJson(String s)
        throws IOException, org.b.c
    {
        org.b.d jsonobject;
        HttpsURLConnection httpsurlconnection = (HttpsURLConnection)(new URL(s)).openConnection();
        if(httpsurlconnection.getResponseCode() == 200)
        {
            String s1 = readResponse(httpsurlconnection);
            if(debug)
            {
                System.out.println((new StringBuilder()).append("--> ").append(s).toString());
                System.out.println((new StringBuilder()).append("<-- ").append(s1).toString());
            }
            jsonobject = new org.b.d(s1);
        } else
        {
            throw new IOException((new StringBuilder()).append("Unexpected response: ").append(httpsurlconnection.getResponseMessage()).toString());
        }
        return jsonobject;
    }

    /**
     * Reads the body with the platform default charset and joins the lines with no separator, so
     * line breaks in the response are dropped; the finally block closes the reader even when
     * reading fails.
     */
    private String readResponse(HttpsURLConnection httpsurlconnection)
        throws IOException
    {
        BufferedReader bufferedreader = null;
        try
        {
            bufferedreader = new BufferedReader(new InputStreamReader(httpsurlconnection.getInputStream()));
            StringBuilder stringbuilder = new StringBuilder();
            String s;
            while(null != (s = bufferedreader.readLine()))
                stringbuilder.append(s);
            return stringbuilder.toString();
        } finally
        {
            if(bufferedreader != null)
                bufferedreader.close();
        }
    }

    private LicenseResult parseLicense(org.b.d jsonobject)
        throws org.b.c
    {
        LicenseResult licenseresult;
        ResultStatus resultstatus = parseStatus(jsonobject.o("Status"));
        if(!resultstatus.isNoError())
        {
            licenseresult = LicenseResult.create(resultstatus);
        } else
        {
            // Reached only on NOERROR: the license text is turned into bytes with
            // StringUtils.getUtf8Bytes, the signature is Base64-decoded and length-checked, and
            // the token is kept as text.
            org.b.d jsonobject1 = jsonobject.o("Body");
            byte abyte0[] = StringUtils.getUtf8Bytes(jsonobject1.k("license"));
            byte abyte1[] = decodeSignature(jsonobject1.k("signature"));
            String s = jsonobject1.k("token");
            licenseresult = LicenseResult.create(resultstatus, abyte0, abyte1, s);
        }
        return licenseresult;
    }

    private byte[] decodeSignature(String s)
        throws org.b.c
    {
        byte abyte0[];
        try
        {
            // Surrounding whitespace is trimmed before decoding, and a result of any length other
            // than 64 bytes is rejected; invalid Base64, which the Android decoder reports as
            // IllegalArgumentException, is rethrown as org.b.c with the original as its cause.
            abyte0 = Base64.decode(s.trim(), 0);
            if(abyte0.length != 64)
                throw new org.b.c("Unexpected signature length");
        }
        catch(IllegalArgumentException illegalargumentexception)
        {
            throw (org.b.c)(new org.b.c("Error decoding base64 signature")).initCause(illegalargumentexception);
        }
        return abyte0;
    }

    private DevicesResult parseDevices(org.b.d jsonobject)
        throws org.b.c
    {
        DevicesResult devicesresult;
        ResultStatus resultstatus = parseStatus(jsonobject.o("Status"));
        if(!resultstatus.isNoError())
        {
            devicesresult = DevicesResult.create(resultstatus);
        } else
        {
            org.b.d jsonobject1 = jsonobject.o("Body");
            // The device list is walked only when jsonobject1.n("devices") is not null; otherwise
            // the result carries the count with an empty set.
            int i = jsonobject1.h("device_max_count");
            // DeviceInfo defines no equals or hashCode, so this set keeps every parsed device,
            // even two with identical fields.
            Set set= new HashSet();
            org.b.b jsonarray = jsonobject1.n("devices");
            if(jsonarray != null)
            {
                int j = jsonarray.a();
                for(int k = 0; k < j; k++)
                    set.add(parseDevice(jsonarray.e(k)));

            }
            devicesresult = DevicesResult.create(resultstatus, i, set);
        }
        return devicesresult;
    }

    private DeviceInfo parseDevice(org.b.d jsonobject)
    {
        String s = jsonobject.k("udid");
        String s1 = jsonobject.k("iid");
        String s2 = jsonobject.k("type");
        String s3 = jsonobject.k("name");
        // The Date(long) constructor takes milliseconds since the epoch, so lastRegistered is
        // treated as a millisecond timestamp.
        Date date = new Date(jsonobject.j("lastRegistered"));
        return new DeviceInfo(s, s1, s2, s3, date);
    }

    /**
     * Builds the status from the code, message and log entries; the code is checked strictly,
     * while the message goes through parseMessages.
     */
    private ResultStatus parseStatus(org.b.d jsonobject)
        throws org.b.c
    {
        StatusCode statuscode= parseStatusCode(jsonobject.k("code"));
        LocalizedString localizedstring = parseMessages(jsonobject.p("message"));
        String s = jsonobject.l("log");
        return new ResultStatus(statuscode, localizedstring, s);
    }

    /**
     * Starts from an empty English value and adds one value per language-code key, skipping the
     * key default. A null object yields just that empty English value, while an unknown code fails
     * the whole parse with org.b.c.
     */
    private LocalizedString parseMessages(org.b.d jsonobject)
        throws org.b.c
    {
        LocalizedString localizedstring= new LocalizedString(Language.ENGLISH, "", configuration);
        if(jsonobject != null)
        {
            Iterator iterator = jsonobject.b();
            while(iterator.hasNext())
            {
                String s = (String)iterator.next();
                if(!s.equals("default"))
                {
                    Language language = Language.fromCode(s);
                    if(language == null)
                        throw new org.b.c((new StringBuilder()).append("Unexpected language: ").append(s).toString());
                    localizedstring.putValue(language, jsonobject.k(s));
                }
            }

        }
        return localizedstring;
    }

    /**
     * Only codes with the PORTAL_ prefix are accepted: PORTAL_NOERROR becomes NOERROR, while
     * PORTAL_UNKNOWN passes the prefix check but fails valueOf and is rethrown as org.b.c with the
     * full string.
     */
    private StatusCode parseStatusCode(String s)
        throws org.b.c
    {
        StatusCode statuscode;
        if(!s.startsWith("PORTAL_"))
            throw new org.b.c((new StringBuilder()).append("Unexpected status code: ").append(s).toString());
        try
        {
            // strip the "PORTAL_" prefix
            statuscode = StatusCode.valueOf(s.substring(7));
        }
        catch(IllegalArgumentException illegalargumentexception)
        {
            throw new org.b.c( (new StringBuilder()).append("Unexpected status code: ").append(s).toString());
        }
        return statuscode;
    }

    /**
     * Accumulates a URL as text. The base and action are joined, then each appendParam adds a
     * separator, the name, = and the UTF-8 URL-encoded value, and returns the builder so calls can
     * chain. For example, action resetPassword with email x y@z ends in
     * resetPassword?email=x+y%40z.
     */
    private static final class UrlBuilder
    {

        private final StringBuilder builder = new StringBuilder();
        private boolean firstParam;

        UrlBuilder(String baseURL, String action)
        {
            builder.append(baseURL);
            builder.append(action);
            // the first parameter opens the query unless the URL already has one
            firstParam = builder.indexOf("?") == -1;
        }

        public UrlBuilder appendParam(String s, String s1)
        {
            appendSeparator();
            // Parameter names are appended unencoded, so they must already be URL-safe.
            builder.append(s);
            builder.append('=');
            builder.append(encode(s1));
            return this;
        }

        private void appendSeparator()
        {
            // The first parameter gets ? and every later one gets &, so the flag flips once and
            // then stays false.
            builder.append(firstParam ? '?' : '&');
            firstParam = false;
        }

        private String encode(String s)
        {
            String s1;
            try
            {
                // Every Java platform must support UTF-8, so the catch only turns the checked
                // exception into an unchecked one.
                s1 = URLEncoder.encode(s, "UTF-8");
            }
            catch(UnsupportedEncodingException unsupportedencodingexception)
            {
                throw new IllegalStateException(unsupportedencodingexception);
            }
            return s1;
        }

        public String toString()
        {
            return builder.toString();
        }


    }


}
