/*
 * Finds the device's local IPv4 address and network status using Android's connectivity and Wi-Fi
 * system services, obtained through AppContext. getLocalAddress first checks that an active
 * network is connected. It then tries an Ethernet interface and falls back to the Wi-Fi address
 * when Ethernet yields nothing. getActiveInterface picks the network interface whose name fits the
 * type of the active network, using matchesNetwork. All methods are static and keep no state apart
 * from the logger, and most return null rather than throwing when a service, network or address is
 * missing.
 */
package com.dalrovia.connection2;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.dalrovia.app.AppContext;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.Enumeration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NetUtil {
    private static final Logger LOG = LoggerFactory.getLogger("NetUtil");

    public static InetAddress getWifiAddress() {
        WifiManager wifiManager = getWifiManager();
        // Returns null when the Wi-Fi service is unavailable; otherwise getWifiIpAddress may still
        // return null.
        return wifiManager == null ? null : getWifiIpAddress(wifiManager);
    }

    public static WifiManager getWifiManager() {
        WifiManager wifiManager = null;
        wifiManager = (WifiManager) AppContext.getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null) {
            LOG.info("WifiManager is null");
        }
        return wifiManager;
    }

    public static InetAddress getWifiIpAddress(WifiManager wifiManager) {
        InetAddress inetAddress = null;
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        if (wifiInfo == null) {
            LOG.info("WifiInfo is null");
        } else {
            int ip = wifiInfo.getIpAddress();
            // A zero address is treated as no address, and the method returns null.
            if (ip == 0) {
                LOG.info("WiFi IP address is zero");
            } else {
                try {
                    // The int holds the first octet in its lowest byte, so bytes are taken from
                    // least to most significant: for example, 0x0101A8C0 gives C0, A8, 01, 01,
                    // which is 192.168.1.1.
                    inetAddress = InetAddress.getByAddress(new byte[]{(byte) ((ip) & 0xFF), (byte) (ip >> 8 & 0xFF), (byte) ((ip >> 16) & 0xFF), (byte) ((ip >> 24) & 0xFF)});
                } catch (UnknownHostException e) {
                    LOG.warn("Invalid WiFi IP address", e);
                }
            }
        }
        return inetAddress;
    }

    public static InetAddress getEthernetAddress() throws SocketException {
        // Interfaces are scanned only when the connectivity service reports Ethernet as connected;
        // an interface counts as Ethernet when its name starts with "eth".
        if (isEthernetConnected()) {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (networkInterface.getName().startsWith("eth") && networkInterface.isUp()) {
                    for (InetAddress inetAddress : Collections.list(networkInterface.getInetAddresses())) {
                        // Returns the first non-loopback IPv4 address of the first "eth" interface
                        // that is up, in enumeration order; IPv6 addresses are skipped.
                        if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
                            return inetAddress;
                        }
                    }
                }
            }
            // Ethernet is connected, but no matching interface has a usable IPv4 address.
            return null;
        }
        return null;
    }

    public static boolean isNetworkAvailable() {
        // Starts as true and is cleared when the service is missing, there is no active network,
        // or that network is not connected.
        boolean result = true;
        ConnectivityManager cm = (ConnectivityManager) AppContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            result = false;
        } else {
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            if (networkInfo == null) {
                LOG.warn("No network available.");
                result = false;
            } else {
                if (!networkInfo.isConnected()) {
                    LOG.debug("No network connectivity.");
                    result = false;
                }
            }
        }
        return result;
    }

    public static NetworkInfo getActiveNetworkInfo() {
        ConnectivityManager cm = (ConnectivityManager) AppContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    public static String getWifiSsid() {
        String ssid = null;
        // The SSID is read only while Wi-Fi is connected; otherwise the result stays null.
        if (isWifiConnected()) {
            WifiManager wifiManager = (WifiManager) AppContext.getSystemService(Context.WIFI_SERVICE);
            if (wifiManager != null) {
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                ssid = wifiInfo == null ? null : wifiInfo.getSSID();
            }
        }
        return ssid;
    }

    public static boolean isEthernetConnected() {
        boolean result = true;
        // isSimulated returns false, so the connectivity service is always queried here.
        if (!isSimulated()) {
            NetworkInfo networkInfo = ((ConnectivityManager) AppContext.getSystemService(Context.CONNECTIVITY_SERVICE)).getNetworkInfo(ConnectivityManager.TYPE_ETHERNET);
            result = networkInfo != null && networkInfo.isConnected();
        }
        return result;
    }

    private static boolean isSimulated() {
        return false;
    }

    public static boolean isWifiConnected() {
        boolean result = true;
        ConnectivityManager cm = (ConnectivityManager) AppContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            result = false;
        } else {
            NetworkInfo networkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            // A missing Wi-Fi NetworkInfo counts as not connected.
            result = networkInfo == null ? false : networkInfo.isConnected();
        }
        return result;
    }

    public static InetAddress getLocalAddress() {
        InetAddress result = null;

        // Without a connected active network, the method returns null without looking at any
        // interface.
        if (isNetworkAvailable()) {
            try {
                // Ethernet takes precedence over Wi-Fi.
                result = getEthernetAddress();
            } catch (SocketException e) {
                LOG.warn("Error while trying to get ethernet address", e);
                // A SocketException ends the lookup with null; Wi-Fi is not tried in that case.
                return result;
            }
            if (result == null) {
                if (isWifiConnected()) {
                    result = getWifiAddress();
                }
            }
        }
        return result;
    }

    /**
     * @return the active network interface
     */
    public static NetworkInterface getActiveInterface() {
        // As default take the address that belongs to the active data connection
        NetworkInfo networkInfo = getActiveNetworkInfo();

        // With no active network there is nothing to match, so null is returned.
        if (networkInfo == null) {
            return null;
        }

        try {
            Enumeration<NetworkInterface> e = NetworkInterface.getNetworkInterfaces();
            // Guarded because the enumeration can be null when no interfaces exist.
            if (e == null) {
                return null;
            }
            while (e.hasMoreElements()) {
                NetworkInterface networkInterface = e.nextElement();
                if (networkInterface == null) continue;

                try {
                    // The first interface in enumeration order that is not virtual, not loopback,
                    // is up and whose name fits the active network type is returned.
                    if (networkInterface.isVirtual() || networkInterface.isLoopback() || !networkInterface.isUp() || !matchesNetwork(networkInterface, networkInfo)) {
                        continue;
                    }
                    LOG.debug("Active network interface: {}", networkInterface);
                    return networkInterface;
                } catch (SocketException e2) {
                    // ignore
                }
            }
        } catch (SocketException e) {
            LOG.error("Error getting network interfaces", e);
        }
        return null;
    }

    private static boolean matchesNetwork(NetworkInterface networkInterface, NetworkInfo networkInfo) {
        boolean result = false;
        // Mobile matches any name without "eth" or "wlan", Wi-Fi needs "wlan" in the name and
        // Ethernet needs "eth"; any other type matches nothing. For example, "wlan0" matches under
        // Wi-Fi and "rmnet0" matches under mobile.
        switch (networkInfo.getType()) {
            case ConnectivityManager.TYPE_MOBILE:
                result = !(networkInterface.getName().contains("eth") || networkInterface.getName().contains("wlan"));
                break;
            case ConnectivityManager.TYPE_WIFI:
                result = networkInterface.getName().contains("wlan");
                break;
            case ConnectivityManager.TYPE_ETHERNET:
                result = networkInterface.getName().contains("eth");
                break;
        }
        return result;
    }
}
