/*
 * Connects the profile's KNX controls to a bus over an IP connection. The constructor maps each
 * group read address to the readable addresses of this device. Incoming group-value frames are
 * decoded with each address's data-point type and reported. Each read request is recorded in
 * pendingReads until a response for its group arrives. A single timer task resends requests left
 * unanswered for more than 2 s and gives up after five tries. doStart builds the socket addresses
 * from the device entries, and doStop closes the connection and replaces the timer.
 */
package com.dalrovia.droidcontrol.proto;

import com.dalrovia.connection2.NetUtil;
import com.dalrovia.droidcontrol.config.util.ActionCollector;
import com.dalrovia.droidcontrol.config.util.HostNameFilter;
import com.dalrovia.droidcontrol.config.DeviceControl;
import com.dalrovia.droidcontrol.config.KnxAddress;
import com.dalrovia.droidcontrol.config.KnxDevice;
import com.dalrovia.droidcontrol.config.MultiValueDriver.NamedValue;
import com.dalrovia.droidcontrol.config.Profile;
import com.dalrovia.knx.DataPointType;
import com.dalrovia.knx.ErrorCode;
import com.dalrovia.knx.GroupAddress;
import com.dalrovia.connection.Connection;
import com.dalrovia.connection.ConnectionListener;
import com.dalrovia.knx.frame.Apdu;
import com.dalrovia.knx.frame.LDataFrame;
import com.dalrovia.protocol.message.GroupValue;
import com.dalrovia.protocol.message.GroupValueResponse;
import com.dalrovia.protocol.message.GroupValueWrite;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class KnxConnectionHandler extends ConnectionHandler
{
	private static final Logger log = LoggerFactory.getLogger("KnxConnectionHandler");

	private final boolean useRouting;
	private Connection connection;
	/**
	 * Keyed by group address, so addresses sharing a read group share one pending entry. The
	 * concurrent map lets the retry task iterate while entries are added or removed.
	 */
	private final ConcurrentHashMap<GroupAddress, PendingRead> pendingReads = new ConcurrentHashMap<>();
	/**
	 * Keeps at most one ReadRetryTask scheduled at a time.
	 */
	private volatile boolean retryScheduled;
	/**
	 * Set each time the retry task runs, and used by scheduleRetry to space runs. It stays 0 until
	 * the first run.
	 */
	private volatile long lastReadTime;
	/**
	 * Replaced in doStop because a cancelled java.util.Timer cannot schedule new tasks.
	 */
	private Timer timer = new Timer();
	private final KnxDevice device;
	/**
	 * Built once in the constructor, so actions added to the profile later are not matched.
	 */
	private final HashMap<GroupAddress, Set<KnxAddress>> addressesByGroup;

	@Override
	public boolean accepts(DeviceControl address, Object value)
	{
		return isWriteAllowed((KnxAddress)address, value);
	}

	@Override
	public void readValue(DeviceControl address)
	{
		sendRead((KnxAddress)address);
	}

	@Override
	public void writeValue(DeviceControl address, Object value)
	{
		sendWrite((KnxAddress)address, value);
	}

	private final ConnectionListener listener = new ConnectionListener()
	{
		@Override
		public void onConnectionClosed(String message, IOException exception, ErrorCode errorCode)
		{
			log.debug("onConnectionClosedUnexpectedly(message={}, exception={}, errorCode={})", message, exception, errorCode);
			stop();
			onConnectionError(message, exception);
		}

		@Override
		public void onFrameReceived(LDataFrame frame, InetAddress address)
		{
			log.trace("CEmiLDataFrameReceived: {} from {}", frame, address);
			if (isGroupValueFrame(frame)) {
				handleGroupValueFrame(frame);
			}
		}

		private boolean isGroupValueFrame(LDataFrame frame)
		{
			Apdu apdu = frame.getApdu();
			return apdu != null && apdu instanceof GroupValue;
		}

		private void handleGroupValueFrame(LDataFrame frame)
		{
			GroupValue value = (GroupValue)frame.getApdu();

			// Only a GroupValueResponse clears the pending read. A GroupValueWrite to the same
			// group still updates the controls but leaves the read pending.
			if (isReadResponse(frame, value)) {
				// Remove the address from the set of pending reads
				clearPendingRead(frame);
			}

			com.dalrovia.knx.KnxAddress destination = frame.getDestination();
			if (destination instanceof GroupAddress)
			{
				Set<KnxAddress> addresses = addressesByGroup.get(destination);
				// Frames for groups with no readable address of this device are dropped.
				if (addresses != null && !addresses.isEmpty())
				{
					for (KnxAddress address : addresses) {
						notifyAddress(frame, value, address);
					}
				}
			}
		}

		private boolean isReadResponse(LDataFrame frame, GroupValue value)
		{
			return (value instanceof GroupValueResponse && frame.getDestination() instanceof GroupAddress);
		}

		private void clearPendingRead(LDataFrame frame)
		{
			removePendingRead((GroupAddress)frame.getDestination());
		}

		private void notifyAddress(LDataFrame frame, GroupValue value, KnxAddress address)
		{
			DataPointType dataType = address.getDataType();
			// A payload whose length does not fit the address's data type is reported as failed,
			// together with the raw APDU.
			if (value.hasValidLength(dataType))
			{
				Object v = value.getValue(dataType);
				notifyValueReceived(address, v);
			}
			else
			{
				notifyValueFailed(address, frame.getApdu());
			}
		}

		private void removePendingRead(GroupAddress destination)
		{
			if (pendingReads.containsKey(destination)) {
				pendingReads.remove(destination);
			}
		}

		@Override
		public void onConnected()
		{
			notifyValueReceived(null, null);
		}
	};

	KnxConnectionHandler(Profile profile, KnxDevice device, int deviceIndex, boolean useRouting)
	{
		super("KnxConnectionHandler", KnxAddress.class, profile, device, deviceIndex);
		this.device = device;
		this.useRouting = useRouting;
		addressesByGroup = buildAddressMap();
	}

	/**
	 * Only actions assigned to this exact device instance and marked readable are added, and each
	 * is cast to KnxAddress. Several addresses can share one read group. Each then gets the same
	 * frame decoded with its own data type.
	 */
	private HashMap<GroupAddress, Set<KnxAddress>> buildAddressMap()
	{
		HashMap<GroupAddress, Set<KnxAddress>> addresses = new HashMap<GroupAddress, Set<KnxAddress>>();
		Set<DeviceControl> allActions = ActionCollector.collectActions(this.config, new HashSet<DeviceControl>());

		for (DeviceControl action : allActions)
		{
			DeviceControl actionObject = action;
			if (actionObject.getConnection() == this.device)
			{   // Only if the action is assigned to the present Knx device

				KnxAddress address = (KnxAddress)actionObject;
				if (address.isReadable())
				{
					GroupAddress readAddress = address.getReadAddress();
					Set<KnxAddress> addressList = addresses.get(readAddress);
					if (addressList == null)
					{
						addressList = new HashSet<KnxAddress>();
						addresses.put(readAddress, addressList);
					}
					addressList.add(address);
				}
			}
		}
		return addresses;
	}

	@Override
	protected synchronized void doStart() throws IOException
	{
		if (isRunning())
		{
			log.debug("Already running");
			return;
		}
		// A leftover connection from an earlier run is closed first, and the timer is reset.
		if (this.connection != null)
		{
			log.warn("start0: Connection is not null");
			doStop();
		}
		log.debug("Starting KnxConnectionHandler {}", super.toString());
		// The exception is never thrown. It only puts the caller's stack trace in the log.
		log.debug("Call hierarchy:", new RuntimeException());
		NetworkInterface networkInterface = NetUtil.getActiveInterface();
		if (NetUtil.isWifiConnected()) {
			log.debug("Connected to WiFi network {}", NetUtil.getWifiSsid());
		}
		ArrayList<InetSocketAddress> addressList = new ArrayList<InetSocketAddress>();
		for (NamedValue entry : device.getEntries()) {
			// Each entry gives a host as its name and a port as its value. A host that cannot be
			// resolved leaves getAddress null, and orderAddresses then drops it.
			addressList.add(new InetSocketAddress(entry.getName(), entry.getValue()));
		}
		List<InetSocketAddress> addressListOrdered = orderAddresses(addressList);
		// Uses the unordered list because orderAddresses drops multicast addresses.
		InetSocketAddress routingIp = pickRoutingAddress(addressList);
		connection = Connection.connect(addressListOrdered, routingIp, networkInterface, listener, timeout, useRouting);
		log.debug("Connection established: {}", connection);
	}

	private List<InetSocketAddress> orderAddresses(ArrayList<InetSocketAddress> addressList)
	{ // Addresses whose host name matches the filter are placed after the others.
		ArrayList<InetSocketAddress> ipAddresses = new ArrayList<>();
		ArrayList<InetSocketAddress> hostNames = new ArrayList<>();
		for (InetSocketAddress address : addressList)
		{
			// Skips null, unresolved and multicast entries. Multicast entries are handled by
			// pickRoutingAddress instead.
			if (address == null || address.getAddress() == null || address.getAddress().isMulticastAddress())
			{
				log.warn("Invalid address: {} / {}", address, address == null ? null : address.getAddress());
				continue;
			}
			if (HostNameFilter.isHostName(address.getAddress().getHostName())) {
				hostNames.add(address);
			}
			else {
				ipAddresses.add(address);
			}
		}
		ArrayList<InetSocketAddress> addressListOrdered = new ArrayList<>();
		addressListOrdered.addAll(ipAddresses);
		addressListOrdered.addAll(hostNames);
		return addressListOrdered;
	}

	private InetSocketAddress pickRoutingAddress(ArrayList<InetSocketAddress> addresses)
	{
		InetSocketAddress routingIp = null;
		for (InetSocketAddress address : addresses)
		{
			// The first resolved multicast address becomes the routing address. Later ones are
			// logged and ignored, and null comes back when there is none.
			if (!address.isUnresolved() && address.getAddress().isMulticastAddress())
			{
				if (routingIp == null) {
					routingIp = address;
				}
				else {
					log.warn("A KNX connection may only contain one routing address. Ignoring subsequent routing addresses.");
				}
			}
		}
		return routingIp;
	}

	@Override
	protected synchronized void doStop()
	{
		log.debug("Stopping KnxConnectionHandler {}", super.toString());
		if (this.connection != null) {
			this.connection.close();
		}
		timer.cancel();
		timer.purge();
		timer = new Timer();
		// Cleared so that the next tracked read can schedule a task on the new timer.
		retryScheduled = false;
		this.connection = null;
	}

	public boolean isWriteAllowed(KnxAddress address, Object value)
	{
		DataPointType dataType = address.getDataType();

		return GroupValue.isAdequate(dataType, value);
	}

	public void sendWrite(KnxAddress address, Object value)
	{
		// Compares device references, so an address of any other KnxDevice instance is rejected.
		if (device != address.getKnxDevice()) {
			throw new IllegalArgumentException("Address does not belong to this connection");
		}
		GroupAddress groupAddress = address.getWriteAddress();
		DataPointType dataType = address.getDataType();
		GroupValueWrite apdu = Apdu.createValue(dataType, value);
		connection.sendRequest(groupAddress, apdu);
	}

	public void sendRead(KnxAddress address)
	{
		// Reads are dropped silently while there is no connection.
		if (address == null || connection == null)
		{
			return;
		}
		GroupAddress groupAddress = address.getReadAddress();
		connection.sendRequest(groupAddress, Apdu.defaultInstance());
		trackPendingRead(address);
	}

	/**
	 * A new entry starts at tries 1. Each further call for the same group increments tries and
	 * updates sentAt. The call that finds tries at 5 reports the read as failed and removes the
	 * entry. Traced: the first request gives 1, four resends give 5, and the sixth request
	 * triggers the failure, so six requests go out in total.
	 */
	private void trackPendingRead(KnxAddress address)
	{
		final int MAX_RETRIES = 5;
		GroupAddress groupAddress = address.getReadAddress();
		if (groupAddress == null)
			return;
		PendingRead pendingRead = pendingReads.get(groupAddress);
		if (pendingRead != null)
		{
			int tries = pendingRead.getTries();
			if (tries == MAX_RETRIES)
			{
				log.warn("Could not get a read response for address {} after {} tries.", groupAddress, MAX_RETRIES);
				notifyReadFailed(address);
				pendingReads.remove(groupAddress);
			}
			else
			{
				pendingRead.setTries(tries + 1);
				pendingRead.setSentAt(System.currentTimeMillis());
			}
		}
		else
		{
			pendingReads.put(groupAddress, new PendingRead(address));
			log.trace("Added unanswered read for address {}", groupAddress);
		}
		// Runs even after a failure removed the entry. The retry task then finds nothing to
		// resend.
		scheduleRetry();
	}

	private synchronized void scheduleRetry()
	{
		if (!retryScheduled) {
			retryScheduled = true;
			final long minTime = 500;
			final long maxTime = 2000;
			final long minPeriod = 500;
			// The delay aims for 2000 ms between task runs plus 500 ms, and never goes below 500
			// ms. With the last run 300 ms ago: 2000 - 300 + 500 = 2200 ms. With the last run 5 s
			// ago, or lastReadTime still 0: max(500, negative) = 500 ms.
			long timeToElapse = maxTime - (System.currentTimeMillis() - lastReadTime);
			long delay = Math.max(minTime, timeToElapse + minPeriod);
			timer.schedule(new ReadRetryTask(), delay);
		}
	}

	/**
	 * Produces text such as KNX-3@ followed by the device entries separated by commas.
	 */
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("KNX-");
		sb.append(instanceNumber);
		sb.append('@');
		List<NamedValue> entries = this.device.getEntries();
		for (int i = 0, len = entries.size(); i < len; i++)
		{
			NamedValue e = entries.get(i);
			sb.append(e);
			if (i < len - 1) {
				sb.append(',');
			}
		}
		return sb.toString();
	}

	@Override
	public void onStarted()
	{
		super.onStarted();
		// Clears stale entries from a previous connection so they are not resent on the new one.
		pendingReads.clear();
	}

	private class ReadRetryTask extends TimerTask
	{
		@Override
		public void run()
		{
			// The flag is cleared first so that sendRead calls in the loop can schedule the next
			// run. The scheduleRetry at the end then does nothing if one is already set.
			retryScheduled = false;
			final long now = System.currentTimeMillis();
			lastReadTime = now;
			// Returns without rescheduling. The next tracked read starts the cycle again.
			if (pendingReads.isEmpty() || !isRunning()) {
				return;
			}
			log.trace("Checking for unanswered reads: {} found.", pendingReads.size());
			final long maxTime = 2000;
			// Iteration over the concurrent key set is weakly consistent. A key removed during the
			// loop gives null below and is skipped.
			Set<GroupAddress> keys = ((AbstractMap<GroupAddress, PendingRead>) pendingReads).keySet();
			for (GroupAddress groupAddress : keys)
			{
				PendingRead pendingRead = pendingReads.get(groupAddress);
				if (pendingRead == null) {
					continue;
				}
				long delta = now - pendingRead.getSentAt();
				log.trace("Time delta: " + delta);
				// Only requests older than 2000 ms are resent. sendRead then updates their tries
				// and sentAt through trackPendingRead.
				if (delta > maxTime)
				{
					log.debug("Resending read request for address {}", groupAddress);
					try {
						sendRead(pendingRead.getAddress());
					}
					catch (Exception e) {
						// A failed resend is logged, and the loop goes on with the other
						// addresses.
						log.warn("Error while resending read.", e);
					}
				}
			}
			scheduleRetry();
		}
	}

	/**
	 * tries counts the requests sent for one group, and sentAt holds the time of the latest one.
	 */
	private class PendingRead
	{
		private final KnxAddress address;
		private int tries;
		private long sentAt;

		PendingRead(KnxAddress address)
		{
			this(address, 1, System.currentTimeMillis());
		}

		PendingRead(KnxAddress address, int tries, long sentAt)
		{
			this.address = address;
			this.tries = tries;
			this.sentAt = sentAt;
		}

		int getTries()
		{
			return tries;
		}

		void setTries(int tries)
		{
			this.tries = tries;
		}

		long getSentAt()
		{
			return sentAt;
		}

		void setSentAt(long sentAt)
		{
			this.sentAt = sentAt;
		}

		public KnxAddress getAddress()
		{
			return address;
		}
	}
}
