/*
 * Browses the Wi-Fi network for one mDNS service type with jmdns and turns its events into
 * ServiceDiscovery listener calls. The constructor takes a non-reference-counted multicast lock
 * and binds jmdns to the Wi-Fi IPv4 address when one is known. start registers the service
 * listener: serviceAdded asks jmdns to resolve the service, serviceResolved reports it once per
 * name, and serviceRemoved forgets the name. Removing the last listener closes jmdns and releases
 * the lock, and the closed flag lets that happen only once.
 */
package com.dalrovia.droidcontrol.transfer;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiManager;

import com.dalrovia.droidcontrol.config.device.DeviceInfo;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Finds schedule servers by mDNS (jmdns) on the Wi-Fi network. Each resolved service becomes a
 * DeviceInfo with its name and IPv4 addresses. Browsing ends when the last listener is removed.
 */
public class JmdnsSchedulerServiceDiscovery implements ServiceDiscovery {

    private static final Logger LOG = LoggerFactory.getLogger("JmdnsSchedulerServiceDiscovery");

    static final String SERVICE_TYPE = "_ecopilot._tcp.local.";

    /**
     * Copy-on-write, so the loops in the service listener can iterate while listeners are added or
     * removed.
     */
    private final List<Listener> listeners = new CopyOnWriteArrayList<Listener>();
    /** Names already reported, since jmdns may resolve a service more than once. */
    private final Set<String> resolvedNames = Collections.synchronizedSet(new HashSet<String>());
    private final JmDNS jmdns;
    private final WifiManager.MulticastLock multicastLock;
    /**
     * Read and written only in the synchronized close; it is set once and never cleared.
     */
    private boolean closed;

    private final ServiceListener serviceListener = new ServiceListener() {
        @Override
        public void serviceAdded(ServiceEvent event) {
            // Asks for the address and port; they arrive in serviceResolved.
            jmdns.requestServiceInfo(event.getType(), event.getName());
        }

        @Override
        public void serviceRemoved(ServiceEvent event) {
            // Forgetting the name lets a service that comes back be reported again.
            resolvedNames.remove(event.getName());
            // When the event carries no info, toDeviceInfo gives a device with the name and no
            // addresses.
            DeviceInfo device = toDeviceInfo(event.getInfo(), event.getName());
            for (Listener listener : listeners) {
                listener.onDeviceRemoved(device);
            }
        }

        @Override
        public void serviceResolved(ServiceEvent event) {
            // add returns false for a name already reported, so repeated resolutions of one
            // service produce one onDeviceAdded.
            if (!resolvedNames.add(event.getName())) {
                return;
            }
            DeviceInfo device = toDeviceInfo(event.getInfo(), event.getName());
            for (Listener listener : listeners) {
                listener.onDeviceAdded(device);
            }
        }
    };

    public JmdnsSchedulerServiceDiscovery(Activity activity) throws IOException {
        WifiManager wifiManager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        InetAddress address = null;
        WifiManager.MulticastLock lock = null;
        if (wifiManager != null) {
            lock = wifiManager.createMulticastLock("SchedulerServiceDiscovery");
            // Without reference counting, the single release in close or in the failure path below
            // frees the lock.
            lock.setReferenceCounted(false);
            lock.acquire();
            // 0 stands for no known address, including when there is no connection info; jmdns is
            // then created without a bound address.
            int ip = wifiManager.getConnectionInfo() != null ? wifiManager.getConnectionInfo().getIpAddress() : 0;
            if (ip != 0) {
                // The int holds the first octet in its low byte, so the bytes are taken from low
                // to high; for example 0x0100A8C0 gives 192.168.0.1.
                byte[] bytes = { (byte) ip, (byte) (ip >> 8), (byte) (ip >> 16), (byte) (ip >> 24) };
                address = InetAddress.getByAddress(bytes);
            }
        }
        multicastLock = lock;
        try {
            jmdns = address != null ? JmDNS.create(address) : JmDNS.create();
        } catch (IOException e) {
            // If jmdns cannot be created, no instance exists whose close could release the lock
            // acquired above, so it is released here.
            if (lock != null) {
                lock.release();
            }
            throw e;
        }
    }

    @Override
    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(Listener listener) {
        listeners.remove(listener);
        // Removing the last listener closes the discovery, and a later addListener does not reopen
        // it.
        if (listeners.isEmpty()) {
            close();
        }
    }

    @Override
    public void start() {
        LOG.debug("Browsing for {}", SERVICE_TYPE);
        jmdns.addServiceListener(SERVICE_TYPE, serviceListener);
    }

    /**
     * Synchronized together with the closed flag, so concurrent removals close jmdns and release
     * the lock only once.
     */
    private synchronized void close() {
        if (closed) {
            return;
        }
        closed = true;
        jmdns.removeServiceListener(SERVICE_TYPE, serviceListener);
        try {
            jmdns.close();
        } catch (IOException e) {
            LOG.warn("Error closing service discovery", e);
        }
        // multicastLock is null when the device had no Wi-Fi manager.
        if (multicastLock != null && multicastLock.isHeld()) {
            multicastLock.release();
        }
    }

    private static DeviceInfo toDeviceInfo(ServiceInfo info, String name) {
        Set<InetSocketAddress> addresses = new LinkedHashSet<InetSocketAddress>();
        if (info != null) {
            // Only IPv4 addresses are kept, each paired with the service port; the LinkedHashSet
            // drops duplicates and keeps the order jmdns gives.
            for (InetAddress inetAddress : info.getInet4Addresses()) {
                addresses.add(new InetSocketAddress(inetAddress, info.getPort()));
            }
        }
        return new DeviceInfo(name, addresses);
    }
}
