/*
 * Loads, activates and stores the app's license, and keeps per-install values encrypted in private
 * SharedPreferences. getLicense caches the result of loadLicense. loadLicense reads the license
 * and signature files from app storage, checks them with SignatureVerifier, and then calls
 * validateLicense, which parses with LicenseReader and requires version code 300 and an
 * installation id equal to this device's key. Any failure falls back to the shared default from
 * License.getInstance. activate runs the same checks on supplied bytes before persisting them and
 * resetting the timing and verified preferences. File names, preference keys and preference values
 * all pass through the nested Rc4Cipher and Base64.
 */
package com.dalrovia.droidcontrol.license;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;

import com.dalrovia.app.AppContext;
import com.dalrovia.io.StreamUtils;
import com.dalrovia.random.FixedSecureRandom;
import com.dalrovia.util.AppResources;
import com.dalrovia.util.Cipher2;
import com.dalrovia.util.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;
import java.util.Random;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LicenseManager {
    private static final Logger logger = LoggerFactory.getLogger("LicenseManager");

    /**
     * This key must stay above the fields that call decryptValue. Static initializers run top to
     * bottom, so a key declared below them would still be null when they run, and the Rc4Cipher
     * constructor would throw on key.length.
     */
    private static final byte[] cipherKey = {};
    /**
     * File and preference names are decrypted once, during class initialization; an exception here
     * makes the class unusable.
     */
    private static final String licenseFileName = decryptValue("");
    private static final String licenseSignatureFileName = decryptValue("");
    private static final String preferencesName = decryptValue("");
    private static final String deviceKeyPrefKey = decryptValue("");
    private static final String userNamePrefKey = decryptValue("");
    private static final String userEmailPrefKey = decryptValue("");
    private static final String userPhonePrefKey = decryptValue("");
    private static final String firstUseTimePrefKey = decryptValue("");
    private static final String lastCheckTimePrefKey = decryptValue("");
    private static final String lastReminderTimePrefKey = decryptValue("");
    private static final String verifiedFlagPrefKey = decryptValue("");
    private static final String offlineFlagPrefKey = decryptValue("");

    /**
     * getSecretOne and getSecretTwo turn these arrays into Strings with the platform default
     * charset and then decrypt the result.
     */
    private static final byte[] secretOneBytes = {};
    private static final byte[] secretTwoBytes = {};
    private static final byte[] thirdSecretBytes = {};
    private static final byte[] fourthSecretBytes = {};

    private static License cachedLicense = null;
    private static String cachedDeviceKey = null;

    /**
     * loadLicense assigns a non-null license on every path, so after the first call the cache is
     * never null.
     */
    public static License getLicense() {
        if (cachedLicense == null) {
            cachedLicense = loadLicense();
        }
        return cachedLicense;
    }
    
    /**
     * Falls back to the default in four cases: no license file, no signature file, a signature
     * that does not verify, or a license rejected by validateLicense.
     */
    private static License loadLicense() {
        License license;
        byte[] licenseBytes = readFile(licenseFileName);
        if (licenseBytes == null) {
            license = License.getInstance(AppContext.isChromium());
        } else {
            // The signature file is read only when a license file exists.
            byte[] signatureBytes = readFile(licenseSignatureFileName);
            if (signatureBytes == null) {
                license = License.getInstance(AppContext.isChromium());
            } else {
                if (SignatureVerifier.verify(licenseBytes, signatureBytes)) {
                    license = validateLicense(licenseBytes);
                    if (license == null) {
                        license = License.getInstance(AppContext.isChromium());
                    }
                } else {
                    license = License.getInstance(AppContext.isChromium());
                }
            }
        }
        return license;
    }

    /**
     * Returns null when the file is missing (logged at debug level) or cannot be read (logged as
     * an error). An empty file gives an empty array, not null. FileNotFoundException has to be
     * caught before IOException because it is a subclass.
     */
    private static byte[] readFile(String fileName) {
        byte[] result = null;
        try {
            FileInputStream in = AppContext.getContext().openFileInput(fileName);
            ByteArrayOutputStream bos = new ByteArrayOutputStream(256);
            StreamUtils.copy(in, bos);
            result = bos.toByteArray();
        } catch (FileNotFoundException e) {
            logger.debug("{} not found", fileName);
        } catch (IOException e) {
            logger.error("Error loading {}", fileName, e);
        }
        return result;
    }

    /**
     * Returns null on any failure and leaves the cache and the preferences unchanged. If the
     * device clock reads exactly 0 ms, the activation is rejected.
     */
    public static License activate(byte[] fileContents, byte[] signatureBytes) {
        License result = null;
        long now = System.currentTimeMillis();
        if (now != 0L && SignatureVerifier.verify(fileContents, signatureBytes)) {
            License license = validateLicense(fileContents);
            if (license != null) {
                // successfully loaded, valid license file -> save it
                if (persistLicense(fileContents, signatureBytes)) {
                    cachedLicense = license;
                    // license file saved in file system -> init date values
                    String nowString = String.valueOf(now);
                    // First use and last check get the same timestamp string.
                    setPreference(firstUseTimePrefKey, nowString);
                    setPreference(lastCheckTimePrefKey, nowString);
                    // reset the verified flag
                    setVerified(false);
                    result = license;
                }
            }
        }
        return result;
    }

    /**
     * Resets the license to BASIC
     */
    public static void resetLicense() {
        // Changes only the in-memory license; the stored files remain, so the next process start
        // loads them again. The empty first-use value makes getFirstUseTime return 0.
        cachedLicense = License.getInstance(AppContext.isChromium());
        setPreference(firstUseTimePrefKey, "");
    }

    /**
     * Returns null for unparseable content, a version code other than 300, or an installation id
     * different from getDeviceKey(). That call can create and store a device key if none exists
     * yet.
     */
    private static License validateLicense(byte[] fileContents) {
        License result = parseLicense(fileContents);
        if (result != null) {
            // licenses must be issued for app version code 300 and this device
            if (result.getAppVersionCode() != 300) {
                result = null;
            } else if (!getDeviceKey().equals(result.getInstallationId())) {
                result = null;
            }
        }
        return result;
    }

    /**
     * Parse errors are logged and give null. An IOException is rethrown unchecked and propagates
     * out of getLicense or activate.
     */
    private static License parseLicense(byte[] fileContents) {
        License result = null;
        try {
            result = new LicenseReader().readLicense(new ByteArrayInputStream(fileContents));
        } catch (LicenseParseException e) {
            logger.warn("Error parsing license", e);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return result;
    }

    private static boolean persistLicense(byte[] fileContents, byte[] signatureBytes) {
        boolean savedSuccessfully;
        // The && skips the signature write if the license write fails. Deleting both files on
        // failure ensures no license is left without its matching signature.
        savedSuccessfully = writeFile(licenseFileName, fileContents) && writeFile(licenseSignatureFileName, signatureBytes);
        if (!savedSuccessfully) {
            Context context = AppContext.getContext();
            context.deleteFile(licenseFileName);
            context.deleteFile(licenseSignatureFileName);
        }
        return savedSuccessfully;
    }

    /**
     * MODE_PRIVATE replaces any existing file with the same name. Returns false only when an
     * IOException occurs.
     */
    private static boolean writeFile(String fileName, byte[] contents) {
        boolean success = false;
        try {
            FileOutputStream out = AppContext.getContext().openFileOutput(fileName, Context.MODE_PRIVATE);
            ByteArrayInputStream in = new ByteArrayInputStream(contents);
            StreamUtils.copy(in, out);
            success = true;
        } catch (IOException e) {
            logger.error("Error saving {}", fileName, e);
        }
        return success;
    }

    public static String getDeviceKey() {
        if (cachedDeviceKey == null) {
            cachedDeviceKey = loadDeviceKey();
        }
        return cachedDeviceKey;
    }

    /**
     * On first run, a new key is generated and stored encrypted. On later runs the stored key is
     * decrypted and rechecked against this device; a mismatch schedules a crash but still returns
     * the stored key.
     */
    private static String loadDeviceKey() {
        String deviceKey;
        SharedPreferences preferences = getPreferences();
        String encValue = preferences.getString(deviceKeyPrefKey, null);
        if (encValue == null) {
            deviceKey = generateDeviceKey();
            preferences.edit().putString(deviceKeyPrefKey, encryptValue(deviceKey)).apply();
        } else {
            deviceKey = decryptValue(encValue);
            verifyDeviceKey(deviceKey);
        }
        return deviceKey;
    }

    private static SharedPreferences getPreferences() {
        return AppContext.getContext().getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
    }

    /**
     * Produces "hash:40 hex digits". verifyDeviceKey splits at the first ':', so the hash must not
     * itself contain ':'.
     */
    private static String generateDeviceKey() {
        return computeDeviceHash() + ":" + generateRandomHex();
    }

    /**
     * Hashes "device:serial:androidId"; each part is lowercased in Locale.US, and a null part
     * becomes an empty string, so a missing serial gives "device::androidId".
     */
    private static String computeDeviceHash() {
        StringBuilder sb = new StringBuilder();
        sb.append(getDeviceModel());
        sb.append(':');
        sb.append(getDeviceSerial());
        sb.append(':');
        sb.append(getAndroidId());
        return Cipher2.hash(sb.toString());
    }

    private static String getDeviceModel() {
        return normalizeValue(Build.DEVICE);
    }

    private static String getDeviceSerial() {
        return normalizeValue(Build.SERIAL);
    }

    private static String getAndroidId() {
        return normalizeValue(Settings.Secure.getString(AppContext.getContext().getContentResolver(), Settings.Secure.ANDROID_ID));
    }

    private static String normalizeValue(String value) {
        return value == null ? "" : value.toLowerCase(Locale.US);
    }

    /**
     * Builds 40 lowercase hex digits, one per nextInt(16) value. For example, 7 becomes '0' + 7,
     * which is '7', and 12 becomes 'a' + (12 - 10), which is 'c'.
     */
    private static String generateRandomHex() {
        StringBuilder result = new StringBuilder();
        Random random = new FixedSecureRandom();
        for (int i = 0; i < 40; i++) {
            int value = random.nextInt(16);
            if (value < 10) {
                value += '0';
            } else {
                value -= 10;
                value += 'a';
            }
            result.append((char) value);
        }
        return result.toString();
    }

    /**
     * A stored key without ':' makes indexOf return -1, and substring then throws
     * StringIndexOutOfBoundsException. On a hash mismatch, DelayedCrash throws
     * IllegalStateException("1") on a background thread after 100 seconds.
     */
    private static void verifyDeviceKey(String deviceKey) {
        String deviceHash = deviceKey.substring(0, deviceKey.indexOf(':'));
        if (!deviceHash.equals(computeDeviceHash())) {
            DelayedCrash.scheduleCrash(1);
        }
    }
    
    public static String getUserName() {
        return getPreference(userNamePrefKey, "");
    }
    
    public static void setUserName(String name) {
        setPreference(userNamePrefKey, name);
    }
    
    public static Credentials getUserInfo() {
        return new Credentials(getUserName(), getUserEmail());
    }

    public static String getUserEmail() {
        return getPreference(userEmailPrefKey, "");
    }

    public static void setUserEmail(String email) {
        setPreference(userEmailPrefKey, email);
    }

    public static String getUserPhone() {
        return getPreference(userPhonePrefKey, "");
    }

    public static void setUserPhone(String phone) {
        setPreference(userPhonePrefKey, phone);
    }

    public static long getFirstUseTime() {
        return parseTimestamp(firstUseTimePrefKey);
    }

    public static long getLastCheckTime() {
        return parseTimestamp(lastCheckTimePrefKey);
    }

    public static void updateLastCheckTime() {
        setPreference(lastCheckTimePrefKey, String.valueOf(System.currentTimeMillis()));
    }

    public static long getLastReminderTime() {
        return parseTimestamp(lastReminderTimePrefKey);
    }

    public static void updateLastReminderTime() {
        setPreference(lastReminderTimePrefKey, String.valueOf(System.currentTimeMillis()));
    }

    /**
     * A missing or empty value gives 0. An unparseable value is logged and also gives 0.
     */
    private static long parseTimestamp(String key) {
        long result = 0L;
        try {
            String value = getPreference(key, "");
            if (value != null && !value.isEmpty()) {
                result = Long.parseLong(value);
            }
        } catch (NumberFormatException e) {
            logger.warn("Could not parse timestamp", e);
        }
        return result;
    }

    public static boolean isVerified() {
        // A missing preference reads as "0", which gives false. Unlike parseTimestamp, a stored
        // non-numeric value throws NumberFormatException here.
        int flag = Integer.parseInt(getPreference(verifiedFlagPrefKey, "0"));
        return flag == 1;
    }

    public static void setVerified(boolean verified) {
        // Stored as the encrypted string "1" or "0", the format isVerified parses.
        setPreference(verifiedFlagPrefKey, String.valueOf(verified ? 1 : 0));
    }

    public static void setOffline(boolean offline) {
        setPreference(offlineFlagPrefKey, String.valueOf(offline ? 1 : 0));
    }

    public static String getSecretOne() {
        return decryptValue(new String(secretOneBytes));
    }

    public static String getSecretTwo() {
        return decryptValue(new String(secretTwoBytes));
    }

    /**
     * Only stored values are decrypted; the default is returned as given.
     */
    private static String getPreference(String key, String aDefault) {
        String value = getPreferences().getString(key, null);
        if (value != null) {
            value = decryptValue(value);
        } else {
            value = aDefault;
        }
        return value;
    }

    private static void setPreference(String key, String value) {
        // apply() writes to disk asynchronously but updates the in-memory preferences at once, so
        // a getPreference right after sees the new value.
        getPreferences().edit().putString(key, encryptValue(value)).apply();
    }

    private static String encryptValue(String string) {
        return Rc4Cipher.encrypt(string, cipherKey);
    }

    private static String decryptValue(String string) {
        return Rc4Cipher.decrypt(string, cipherKey);
    }

    /**
     * Each encrypt or decrypt call builds a new cipher, so every value is processed from the start
     * of the keystream. Since XOR with the same keystream undoes itself, decrypt(encrypt(s), k)
     * returns s.
     */
    private static final class Rc4Cipher {
        /**
         * Holds a permutation of 0..255; the key schedule and each keystream step only swap
         * entries.
         */
        private final int[] state = new int[256];
        private int i=0, j=0;

        public Rc4Cipher(byte[] key) {
            for (int a = 0; a < 256; a++) {
                state[a] = (short) a;
            }
            for (int a = 0, b = 0; a < 256; a++) {
                // An empty key adds nothing to the schedule (and must not divide by zero).
                b = (b + state[a] + (key.length == 0 ? 0 : key[a%key.length])) & 0xff;
                swap(a, b);
            }
        }

        /**
         * Base64.NO_WRAP keeps line breaks out of the stored string. decrypt's DEFAULT flag
         * accepts that output.
         */
        public static String encrypt(String plainTextValue, byte[] cipherKey) {
            byte[] bytes = StringUtils.getUtf8Bytes(plainTextValue);
            applyKeystream(bytes, new Rc4Cipher(cipherKey));
            return Base64.encodeToString(bytes, Base64.NO_WRAP);
        }

        public static String decrypt(String string, byte[] cipherKey) {
            byte[] bytes = Base64.decode(string, Base64.DEFAULT);
            applyKeystream(bytes, new Rc4Cipher(cipherKey));
            return StringUtils.fromUtf8Bytes(bytes);
        }

        /**
         * XORs the data in place, consuming one keystream byte per data byte.
         */
        private static void applyKeystream(byte[] data, Rc4Cipher cipher) {
            for (int i = 0; i < data.length; i++) {
                data[i] = (byte) (data[i] ^ cipher.nextKeystreamByte());
            }
        }

        /**
         * Uses the instance counters i and j, which carry over from one call to the next; they are
         * not the loop index in applyKeystream.
         */
        public int nextKeystreamByte() {
            i = (i + 1) & 0xff;
            j = (j + state[i]) & 0xff;
            swap(i, j);
            return state[(state[i] + state[j]) & 0xff];
        }

        private void swap(int i, int j) {
            int temp = state[i];
            state[i] = state[j];
            state[j] = temp;
        }
    }

    /**
     * Shows the basic name whenever the cached license equals the default, because equals compares
     * only type, limits and flags; a stored license identical to the default in those fields also
     * shows as basic. getLicense() is called first so that cachedLicense is loaded before it is
     * used directly.
     */
    public static String getLicenseTypeName(Context context) {
        String licenseTypeName;
            if (getLicense() != null && !cachedLicense.equals(License.getInstance(AppContext.isChromium()))) {
                LicenseEdition licenseType = cachedLicense.getLicenseType();
                // A license read without a V3LicenseType entry has a null type and shows as basic.
                if (licenseType == null) {
                    licenseTypeName = context.getString(AppResources.StringRes.license_type_basic);
                } else {
                    switch (licenseType) {
                        case TITANIUM_2012:
                        case TITANIUM:
                        case TITANIUM_2017:
                            licenseTypeName = context.getString(AppResources.StringRes.license_type_titanium);
                            break;
                        case PLATINUM_2012:
                        case PLATINUM_2014:
                        case PLATINUM_2015:
                        case PLATINUM_2017:
                            licenseTypeName = context.getString(AppResources.StringRes.license_type_platinum);
                            break;
                        case PLATINUM_SINGLE:
                        case PLATINUM_SINGLE_2017:
                            licenseTypeName = context.getString(AppResources.StringRes.license_type_platinum_single);
                            break;
                        case GOLD_2012:
                        case GOLD_2014:
                        case GOLD_2015:
                        case GOLD_2017:
                            licenseTypeName = context.getString(AppResources.StringRes.license_type_gold);
                            break;
                        case SILVER_2012:
                        case SILVER_2014:
                        case SILVER_2015:
                        case SILVER_2017:
                            licenseTypeName = context.getString(AppResources.StringRes.license_type_silver);
                            break;
                        case BASIC:
                            licenseTypeName = context.getString(AppResources.StringRes.license_type_basic);
                            break;
                        case SALES_PARTNER:
                            licenseTypeName = context.getString(AppResources.StringRes.license_type_sales_partner);
                            break;
                        // Any edition not listed above is shown with the custom name.
                        default:
                            licenseTypeName = context.getString(AppResources.StringRes.license_type_custom);
                            break;
                    }
                }
            } else {
                licenseTypeName = context.getString(AppResources.StringRes.license_type_basic);
            }
        return licenseTypeName;
    }

}
