/*
 * Discovers network devices in two ways: it sends a UDP discovery broadcast from one socket per
 * IPv4 address, and it can also run mDNS lookups of "_http._tcp.local." services. Both paths build
 * a LocateDataBlock and pass it to createInterfaces, which makes one LanviTra for each REST, TCP
 * or Telnet port found and announces new ones. doScan sets up periodic tasks: a sender, one
 * receiver per socket that queues replies on packetQ, a single consumer that decodes them, and a
 * retirement check that pings stale devices. scannedDevices' monitor guards device changes, and it
 * is always taken before removedDevices. scanIPAddress probes one given address directly.
 */
package lanviTra;

import Scan.DeviceScanState;
import Scan.DeviceScannerBase;

import commandBase.CmdStruct;

import dalmeMex.DalmeMexType;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

import mDNS.ListenerHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EthScanner extends DeviceScannerBase {
	private static final Logger LOGGER = LoggerFactory.getLogger(EthScanner.class);
	/**
	 * 1472 bytes is the largest UDP payload that fits a 1500-byte Ethernet frame (1500 minus 20 IP
	 * and 8 UDP header bytes); it sizes both each receive buffer and the socket receive buffer.
	 */
	private static final int udpBufferSize = 1472;  // maximum UDP packet size.
	/**
	 * The trailing NUL and newline are sent as part of the payload; the packet length uses
	 * String.length(), which matches the byte count because the text is plain single-byte
	 * characters.
	 */
	private static final String DISCOVERY_STRING = "Discovery: Who is out there?\0\n";
	/**
	 * Destination port only; the scan sockets themselves bind ephemeral ports (port 0).
	 */
	private static final int DEFAULT_SOCKET_PORT_NUMBER = 30303;
	// Settings for where discovery goes; runs and tests keep both on this machine.
	public static final String DISCOVERY_ADDRESS_PROPERTY = "ethscanner.discoveryAddress";
	public static final String MDNS_BIND_ADDRESS_PROPERTY = "ethscanner.mdnsBindAddress";

	/**
	 * Time of the latest discovery send; checkPacket measures prevTimeToLocate from it, and it is
	 * shared across scheduler threads, hence atomic.
	 */
	private final AtomicLong scanStartTime = new AtomicLong();

	/**
	 * Built once and reused for every send on every socket.
	 */
	private final DatagramPacket packet;
	private final ScheduledExecutorService executorService;
	/**
	 * Handles of all scheduled tasks so shutdown can cancel them.
	 */
	private final List<Future<?>> futures = new ArrayList<>();

	private boolean enable_mdns = true;
	private JmDNS jmdns;

	/**
	 * Period in ms for discovery sends, mDNS listing and retirement checks, and also the floor of
	 * a device's remove time; doScan reads it once when scheduling, so later changes don't alter
	 * tasks already running.
	 */
	private final AtomicLong locateMsgSendPeriod = new AtomicLong(20000);

	private boolean scanning = false;
	/**
	 * Bounded hand-off from the socket receivers to the single processing task; a receiver blocks
	 * in put once 1024 packets are waiting.
	 */
	private final BlockingQueue<DatagramPacket> packetQ = new ArrayBlockingQueue<>(1024);

	private final List<LanviTra> scannedDevices = new ArrayList<>();
	/**
	 * Devices already announced through addToDeviceList; findByLocateInfo searches it so a repeat
	 * reply reuses the existing object instead of creating a duplicate.
	 */
	private final List<LanviTra> prevScannedDevices = new ArrayList<>();
	/**
	 * Scratch list filled by checkForRetiredDevices and emptied after each round, guarded by its
	 * own monitor.
	 */
	private final List<LanviTra> removedDevices = new ArrayList<>();
	private final List<DatagramSocket> sockets = new ArrayList<>();

	public EthScanner(String appName) {
		super("EthScanner", appName);
		setScanSleepTime(300);
		setScanState(DeviceScanState.NA);
		try {
			// The target address comes from the system property, defaulting to the limited
			// broadcast address; an unresolvable setting makes construction fail with a
			// RuntimeException.
			packet = new DatagramPacket(DISCOVERY_STRING.getBytes(), DISCOVERY_STRING.length(),
			                            InetAddress.getByName(System.getProperty(DISCOVERY_ADDRESS_PROPERTY, "255.255.255.255")),
			                            DEFAULT_SOCKET_PORT_NUMBER);
		} catch (UnknownHostException e) {
			throw new RuntimeException(e);
		}
		ThreadFactory factory = Thread.ofVirtual()
		                              .name("eth-scanner-virtual-thread-", 0)
		                              .factory();
		// Six scheduler threads, each virtual and named with a counter starting at 0.
		executorService = Executors.newScheduledThreadPool(6, factory);
	}

	@Override
	public String getScanTime() {
		return String.valueOf(locateMsgSendPeriod.get());
	}

	@Override
	public void setScanTime(int scanTime) {
		// Clamped to at least 1 ms because scheduleAtFixedRate rejects a period of zero or less;
		// setScanTime(0) stores 1.
		locateMsgSendPeriod.set(Math.max(scanTime, 1));
	}

	@Override
	protected void doScan() {
		// While scanning is true, repeat calls return without scheduling a second set of tasks.
		if (scanning) {
			return;
		}

		setScanState(DeviceScanState.INPROGRESS);
		scanning = true;

		// Sockets must exist before the receiver loop below, which schedules one receiver for each
		// socket present at this moment.
		populateSockets();

		if (enable_mdns) {
			try {
				LOGGER.debug("Creating a single JmDNS instance...");
				// Create a single JmDNS instance.
				jmdns = JmDNS.create(InetAddress.getByName(System.getProperty(MDNS_BIND_ADDRESS_PROPERTY, "0.0.0.0")));
				ListenerHandler listenerHandler = new ListenerHandler(jmdns);
				jmdns.addServiceListener("_http._tcp.local.", listenerHandler);
				// Each tick lists the known services and hands them to mdnsScan; the lambda reads
				// the jmdns field when it runs.
				futures.add(executorService.scheduleAtFixedRate(() -> mdnsScan(jmdns.list("_http._tcp.local.")), 0L, locateMsgSendPeriod.get(), TimeUnit.MILLISECONDS));
			} catch (UnknownHostException e) {
				throw new RuntimeException(e);
			} catch (IOException e) {
				LOGGER.error("Failed to start mDNS listener", e);
				throw new RuntimeException(e);
			}
		}

		// The retirement check and the sender start at once and share the period read here.
		futures.add(executorService.scheduleAtFixedRate(this::checkForRetiredDevices, 0L, locateMsgSendPeriod.get(), TimeUnit.MILLISECONDS));
		futures.add(executorService.scheduleAtFixedRate(this::doSendDiscoveryPacket, 0L, locateMsgSendPeriod.get(), TimeUnit.MILLISECONDS));
		for (DatagramSocket socket : sockets) {
			// Each receive blocks for up to the 100 ms socket timeout, so with a 1 ms delay each
			// socket is polled almost continuously.
			futures.add(executorService.scheduleWithFixedDelay(() -> doReceiveDiscoveryPacket(socket), 0L, 1L, TimeUnit.MILLISECONDS));
		}
		// A single consumer, so packets are decoded one at a time in queue order; take blocks, and
		// the next run starts 1 ms after it returns.
		futures.add(executorService.scheduleWithFixedDelay(this::doProcessDiscoveryPacket, 0L, 1L, TimeUnit.MILLISECONDS));
	}

	@Override
	public void forceScan() {
		// Every current device that is not manually identified is pinged and dropped if
		// unreachable, then one discovery round is sent at once instead of waiting for the period.
		removeDevices(scannedDevices);
		setScanState(DeviceScanState.INPROGRESS);
		executorService.execute(this::doSendDiscoveryPacket);
	}

	@Override
	public int getScanTimeout() {
		// The period doubles as the scan timeout, which getRemoveTime uses as the minimum
		// lifetime.
		return (int) locateMsgSendPeriod.get();
	}

	@Override
	public void shutdown() {
		// Closing sockets first makes receivers blocked in receive throw at once; cancel then
		// interrupts the tasks, and shutdown stops new ones without waiting.
		clearAllSockets();
		futures.forEach(future -> future.cancel(true));
		executorService.shutdown();
		if (jmdns != null) {
			try {
				jmdns.close();
			} catch (IOException e) {
				LOGGER.error("Failed to close mDNS", e);
			}
		}
		super.shutdown();
	}

	public boolean isMdnsEnabled() {
		return enable_mdns;
	}

	public void setEnableMdns(boolean enable_mdns) {
		this.enable_mdns = enable_mdns;
	}

	/**
	 * Tries TCP on 9760, REST on 80 and Telnet on 23 at the same time and returns true as soon as
	 * any one identifies a device. The remaining probes are not cancelled and keep running. A
	 * probe that throws counts as a failure, and an interrupt ends the wait with false.
	 */
	public boolean scanIPAddress(String address) {
		ExecutorCompletionService<Boolean> completionService = new ExecutorCompletionService<>(executorService);
		completionService.submit(() -> doScanOnFixedIO(new TCP_IO(address, 9760)));
		completionService.submit(() -> doScanOnFixedIO(new Rest_IO(address, 80)));
		completionService.submit(() -> doScanOnFixedIO(new Telnet_IO(address, 23)));

		try {
			// Exactly three takes, one per submitted probe.
			for (int i = 0; i < 3; i++) {
				Future<Boolean> future = completionService.take();
				try {
					if (future.get()) {
						return true;
					}
				} catch (ExecutionException e) {
					// End this futures execution due to an error
					LOGGER.error("Error during scanIPAddress", e);
				}
			}
		} catch (InterruptedException e) {
			LOGGER.error("Error during scanIPAddress", e);
		}

		return false;
	}

	private void populateSockets() {
		synchronized (sockets) {
			clearAllSockets();

			List<InetAddress> ipAddresses = new ArrayList<>();
			try {
				Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
				while (interfaces.hasMoreElements()) {
					NetworkInterface networkInterface = interfaces.nextElement();
					if (networkInterface.isLoopback() || !networkInterface.isUp()) {
						continue;    // Don't want to broadcast to the loopback
					}

					Enumeration<InetAddress> addresses = networkInterface.getInetAddresses();
					while (addresses.hasMoreElements()) {
						InetAddress address = addresses.nextElement();
						if (address instanceof Inet6Address) {
							continue;
						}
						ipAddresses.add(address);
					}
				}
				ipAddresses.add(InetAddress.getByName("0.0.0.0"));
			} catch (SocketException | UnknownHostException e) {
				LOGGER.error("Failed to enumerate network interfaces", e);
				throw new IllegalStateException(e);
			}
			ipAddresses.forEach(inetAddress -> {
				try {
					DatagramSocket socket = new DatagramSocket(0, inetAddress);
					// Needed so the default broadcast destination can be sent to.
					socket.setBroadcast(true);
					socket.setReceiveBufferSize(udpBufferSize);
					// Bounds each receive so receiver tasks return regularly instead of blocking
					// forever.
					socket.setSoTimeout(100);
					socket.setReuseAddress(false);
					sockets.add(socket);
				} catch (SocketException ex) {
					LOGGER.error("Failed to create scan socket for address: " + inetAddress, ex);
				}
			});
		}
	}

	private void clearAllSockets() {
		synchronized (sockets) {
			sockets.forEach(DatagramSocket::close);
			sockets.clear();
		}
	}

	private void doSendDiscoveryPacket() {
		// Stamped before sending so elapsed times of this round are measured from the send.
		scanStartTime.set(System.currentTimeMillis());
		for (DatagramSocket socket : sockets) {
			try {
				// A failure on one socket is logged and the remaining sockets still send.
				socket.send(packet);
			} catch (IOException e) {
				LOGGER.error("Error while sending locate packet", e);
			}
		}
	}

	private void doReceiveDiscoveryPacket(DatagramSocket socket) {
		try {
			long rxTimeBase = System.currentTimeMillis();
			// A fresh buffer per call, because the received packet is queued and must not be
			// overwritten by the next receive.
			byte[] buffer = new byte[udpBufferSize];
			DatagramPacket receivedPacket = new DatagramPacket(buffer, buffer.length);
			socket.receive(receivedPacket);
			long rxTime = calcScanElapsedTime_mS(rxTimeBase);
			LOGGER.debug("\r\n[Time in RX:" + rxTime + "ms]");

			int length = receivedPacket.getLength();
			// Replies of 35 bytes or fewer are logged and dropped here; checkPacket tests the
			// length again.
			if (length > 35) {        // minimum valid packet size
				packetQ.put(receivedPacket);
			} else {
				LOGGER.debug("Skipping Short Packet [" + new String(receivedPacket.getData()).trim() + "]");
			}
		} catch (InterruptedException e) {
			LOGGER.error("Interrupted while waiting for response packet", e);
		} catch (SocketTimeoutException e) {
			// Failed to receive a packet before the timeout, this is okay
			LOGGER.trace("Socket timeout while waiting for a response packet", e);
		} catch (IOException e) {
			LOGGER.error("Error while receiving response packets", e);
		}
	}

	private void doProcessDiscoveryPacket() {
		try {
			// Blocks until a packet arrives; every exception is caught, because a scheduled task
			// that throws is never run again.
			DatagramPacket receivedPacket = packetQ.take();
			checkPacket(receivedPacket);
		} catch (Exception e) {
			LOGGER.error("Error while processing scan responses", e);
		}
	}

	/**
	 * Collects the scanned devices that have not responded within their remove time
	 * and removes them.
	 */
	private void checkForRetiredDevices() {
		// scannedDevices is held throughout, so the locks are taken in the same order as in
		// removeDevices, which forceScan may run at the same time.
		synchronized (scannedDevices) {
			for (LanviTra sd : scannedDevices) {
				// Example: with a 20000 ms period and a previous locate time of 15000 ms, the
				// remove time is 30000 ms, so a device last seen 31 s ago is flagged.
				long removeTime = getRemoveTime(sd);
				long timeSinceLastResponse = System.currentTimeMillis() - sd.getLastScannedTime_mS();
				if (timeSinceLastResponse > removeTime) {
					// Collected rather than removed here, since removing from scannedDevices while
					// iterating it would throw ConcurrentModificationException.
					removedDevices.add(sd);
				}
			}
			synchronized (removedDevices) {
				if (!removedDevices.isEmpty()) {
					removeDevices(removedDevices);
				}
				// Cleared so the next round starts empty.
				removedDevices.clear();
			}
		}
	}

	/**
	 * Uses the larger of the scan timeout and twice the device's last measured locate time. For
	 * example, a timeout of 20000 and a locate time of 4000 give max(20000, 8000) = 20000.
	 */
	private long getRemoveTime(LanviTra sd) {
		int minResponseExpiryTimeMs = getScanTimeout();
		long doublePrevTimeToLocate = sd.getLocateDataBlock().prevTimeToLocate * 2;
		long removeTime;
		//   pick the max of last time to send and limit contained in scan timeout
		if (doublePrevTimeToLocate < minResponseExpiryTimeMs) {
			removeTime = minResponseExpiryTimeMs;
		} else {
			removeTime = doublePrevTimeToLocate;
		}
		return removeTime;
	}

	private void mdnsScan(ServiceInfo[] serviceInfoList) {
		if (enable_mdns) {
			LOGGER.debug("mDNS Scan Started...");
			for (ServiceInfo event : serviceInfoList) {

				// Only services carrying property "85", the value later stored as the TCP port,
				// are considered.
				if (event.getPropertyString("85") != null) {
					boolean deviceScanned = false;

					// Only the first host address is used, both for matching known devices and for
					// the locate block.
					String moduleAddress = event.getHostAddresses()[0];

					synchronized (scannedDevices) {
						for (LanviTra device : scannedDevices) {
							if (device.getLocateDataBlock().getIpAddr().equals(moduleAddress)) {
								deviceScanned = true;
								break;
							}
						}
					}

					// If device already exists, don't add it to the scanned list again
					if (pingModule(moduleAddress) && ! deviceScanned) {
						LOGGER.debug("mDNS Found Device: " + event.getPropertyString("86"));
						LocateDataBlock locateDataBlock = new LocateDataBlock();
						IDNInfo idnInfo = new IDNInfo();

						setLocateBlockProperties(event, locateDataBlock);
						setIDNInfo(event, idnInfo);
						FixtureIdnInfo fixtureIdnInfo = createFixtureInfo(event);

						// createInterfaces changes shared lists, so the lock is needed here.
						synchronized (scannedDevices) {
							createInterfaces(locateDataBlock, idnInfo, fixtureIdnInfo);
						}
					}
				}
			}
		}
	}

	private void checkPacket(DatagramPacket packet) {
		// Short packets are ignored before any decoding.
		if (packet.getLength() < 35) {
			return;
		}
		try {
			LocateDataBlock locateDataBlock = new LocateDataBlock();
			IDNInfo idnInfo = new IDNInfo();
			FixtureIdnInfo fixtureIdnInfo = new FixtureIdnInfo();
			// Measured from the latest send to processing time, so queue wait is included; a send
			// at t=1000 processed at t=1250 gives 250.
			locateDataBlock.prevTimeToLocate = calcScanElapsedTime_mS();
			// The decoder fills all three objects; on a bad packet it sets packetError, which
			// makes createInterfaces return early.
			UDPPacketDecoder.decodeLocatePacket(packet, locateDataBlock, idnInfo, fixtureIdnInfo);
			synchronized (scannedDevices) {
				createInterfaces(locateDataBlock, idnInfo, fixtureIdnInfo);
			}
		} catch (Exception e) {
			LOGGER.error("Error while checking packet", e);
		}
	}

	/**
	 * @param baseTime The base time of the "mickey mouse" timer.
	 * @return Elapsed time in milliseconds of the "mickey mouse" timer.
	 */
	private long calcScanElapsedTime_mS(long baseTime) {
		long currTime = System.currentTimeMillis();
		return (currTime - baseTime);
	}

	private long calcScanElapsedTime_mS() {
		// Always uses the newest send time, so a packet processed after a later round started is
		// timed from that later send.
		return calcScanElapsedTime_mS(scanStartTime.get());
	}

	/**
	 * Remove devices from internal and global Scanner.Lists
	 *
	 * @param removedDevices List of devices needing to be removed.
	 */
	private void removeDevices(List<LanviTra> removedDevices) {
		// Locks are taken in the same order as checkForRetiredDevices to avoid deadlock; both
		// monitors are reentrant, so callers that already hold them can call in.
		synchronized (scannedDevices) {
			synchronized (this.removedDevices) {
				List<LanviTra> itemsToDelete = new ArrayList<>();

				// Need to remove devices that don't have a recent ping, but still have connected devices. So iterate through all
				// of the devices flagged for removal
				// Mark matched devices with pendingResponseTimeout = true and ping them, then wait for the result
				// If no response, remove them
				List<LanviTra> filteredRemoveDevices = removedDevices.stream()
				                                                                   .filter(Objects::nonNull)
				                                                                   .filter(device -> ! device.isManualIndentify())
				                                                                   .toList();
				// For each candidate, the first matching entry in detectedDevicesList is flagged
				// pendingResponseTimeout and pinged at its address; a candidate with no match gets
				// a future of false, which means removal. pingFutures keeps the same order as
				// filteredRemoveDevices.
				List<Future<Boolean>> pingFutures = filteredRemoveDevices.stream()
				                                                         .map(removeDevice ->
					  detectedDevicesList.stream()
					                     .filter(detectedDevice -> removeDevice
							        .matches((LanviTra) detectedDevice))
					                     .map(detectedDevice -> (LanviTra) detectedDevice)
					                     .findFirst()
					                     .map(matchedDevice -> {
						                          matchedDevice.pendingResponseTimeout = true;
						                          return executorService.submit(() -> pingModule(matchedDevice.getDalmeMexAddress()));
					                          }
					                     ).orElse(executorService.submit(() -> false))
				                                                         ).toList();

				for (int i = 0; i < pingFutures.size(); i++) {
					Future<Boolean> future = pingFutures.get(i);
					LanviTra cie = filteredRemoveDevices.get(i);
					boolean remove = false;
					try {
						// Example: for three candidates with results true, false and no match, the
						// second and third are removed. These waits block while both locks are
						// held.
						remove = ! future.get();
					} catch (InterruptedException | ExecutionException e) {
						LOGGER.error("Interrupted while removing devices", e);
						// When this devices ping task fails, we will just remove it as well as if it did not get a response at all
						remove = true;
					}
					if (remove) {
						// Dropping it from prevScannedDevices means a later reply creates and
						// announces a new device.
						prevScannedDevices.remove(filteredRemoveDevices.get(i));
						itemsToDelete.add(cie);
					}
				}

				for (LanviTra dCi : itemsToDelete) {
					// Removed from the inherited global list as well as from scannedDevices.
					removeFromDeviceList(dCi);
					scannedDevices.remove(dCi);
					LOGGER.debug("Removing network device at " + dCi.getDalmeMexAddress() + " from the known list");
				}
			}
		}
	}

	/**
	 * Linear search that returns the first previously announced device matching the locate block
	 * for that transport, or null.
	 */
	private LanviTra findByLocateInfo(List<LanviTra> prevScannedDevices,
	                                                LocateDataBlock locateDataBlock,
	                                                DalmeMexType commsType) {
		LanviTra retVal = null;

		for (LanviTra cie : prevScannedDevices) {
			if (cie.matches(locateDataBlock, commsType)) {
				// Device check is based on the address and port information contained in
				//   the locateDataBlock, and identification information.
				retVal = cie;
				break;
			}
		}

		return retVal;
	}

	/**
	 * Every caller holds the scannedDevices lock. For each port the block advertises, it either
	 * refreshes the previously announced device or creates a new LanviTra with the matching IO for
	 * that transport. It then works out which scanned devices are not yet announced, fetches their
	 * interface information, and adds them to prevScannedDevices and the global list. For example,
	 * the first packet with REST and TCP ports yields two devices, and both are announced.
	 */
	private void createInterfaces(LocateDataBlock locateDataBlock, IDNInfo idnInfo, FixtureIdnInfo fixtureIdnInfo) {
		if (locateDataBlock.packetError) {
			return;
		}

		List<LanviTra> newDevices = new ArrayList<>();

		if (locateDataBlock.hasRestPort()) {
			LanviTra ci = findByLocateInfo(prevScannedDevices, locateDataBlock, DalmeMexType.ETHREST);
			if (ci != null) {
				// A reply clears the pending flag that removeDevices set before pinging.
				ci.pendingResponseTimeout = false;
				addUniqueScannedDevice(ci);
			} else {
				LanviTra cie = new LanviTra(DalmeMexType.ETHREST, locateDataBlock, idnInfo, appName);

				if (fixtureIdnInfo != null) {
					cie.setFixtureIdnInfo(fixtureIdnInfo);
				}

				// The port string is converted through idnInfo; the IO object targets the device's
				// IP address.
				Rest_IO io = new Rest_IO(locateDataBlock.getIpAddr(), idnInfo.getPortAsInt(locateDataBlock.getRestPortStr()));
				cie.setEth_IO(io);
				addUniqueScannedDevice(cie);
				LOGGER.debug("Discovered REST device at " + locateDataBlock.getIpAddr() + ":" + locateDataBlock.getRestPortStr());
			}
		}

		if (locateDataBlock.hasTCPPort()) {
			LanviTra ci = findByLocateInfo(prevScannedDevices, locateDataBlock, DalmeMexType.ETHTCP);
			if (ci != null) {
				ci.pendingResponseTimeout = false;
				addUniqueScannedDevice(ci);
			} else {
				LanviTra cie = new LanviTra(DalmeMexType.ETHTCP, locateDataBlock, idnInfo, appName);

				if (fixtureIdnInfo != null) {
					cie.setFixtureIdnInfo(fixtureIdnInfo);
				}

				TCP_IO io = new TCP_IO(locateDataBlock.getIpAddr(), idnInfo.getPortAsInt(locateDataBlock.getTcpPortStr()));
				cie.setEth_IO(io);
				addUniqueScannedDevice(cie);
				LOGGER.debug("Discovered TCP device at " + locateDataBlock.getIpAddr() + ":" + locateDataBlock.getTcpPortStr());
			}
		}

		if (locateDataBlock.hasTelnetPort()) {
			LanviTra ci = findByLocateInfo(prevScannedDevices, locateDataBlock, DalmeMexType.ETHTELNET);
			if (ci != null) {
				ci.pendingResponseTimeout = false;
				addUniqueScannedDevice(ci);
			} else {
				LanviTra cie = new LanviTra(DalmeMexType.ETHTELNET, locateDataBlock, idnInfo, appName);

				if (fixtureIdnInfo != null) {
					cie.setFixtureIdnInfo(fixtureIdnInfo);
				}

				Telnet_IO io = new Telnet_IO(locateDataBlock.getIpAddr(), idnInfo.getPortAsInt(locateDataBlock.getTelnetPortStr()));
				cie.setEth_IO(io);
				addUniqueScannedDevice(cie);
				LOGGER.debug("Discovered Telnet device at " + locateDataBlock.getIpAddr() + ":" + locateDataBlock.getTelnetPortStr());
			}
		}

		if (prevScannedDevices.isEmpty()) {
			//   go with all devices in the device list
			newDevices.addAll(scannedDevices);
		} else if (scannedDevices.isEmpty()) {
			//   the device list is empty
			newDevices = null;
		} else {
			//   make a list of all devices in the new device list that do not appear in
			//   in the old device list
			synchronized (scannedDevices) {
				// Reentrant, since callers already hold this monitor.
				newDevices.addAll(LanviTra.listNeDiff(scannedDevices, prevScannedDevices));
			}
		}

		if ((newDevices != null) && ( ! newDevices.isEmpty())) {
			for (LanviTra cI : newDevices) {
				// Fetched for each new device before it is announced.
				getInterfaceInformation(cI);
				cI.isValid = true;
			}
		}


		if ((newDevices != null) && ( ! newDevices.isEmpty())) {
			for (LanviTra cI : newDevices) {
				// Only add devices that are valid (can be communicated with)
				if (cI.isValid) {
					// Once here, a later reply finds this object through findByLocateInfo instead
					// of creating a duplicate.
					prevScannedDevices.add(cI);
					addToDeviceList(cI);
				} else {
					scannedDevices.remove(cI);
				}
			}
		}
	}

	/**
	 * Do not add device if another with same Serial No and Port is in known device list
	 *
	 * @param ci instrument
	 */
	private void addUniqueScannedDevice(LanviTra ci) {
		// Both values must be non-null, because equals is called on them.
		String portNumber = ci.getPortNumber();
		String serialNo = ci.getCommsSerialNo();

		Optional<LanviTra> device = scannedDevices.stream().filter(sd -> portNumber.equals(sd.getPortNumber()) &&
			  serialNo.equals(sd.getCommsSerialNo())).findFirst();

		// If device already exists, update its scan time, else insert device
		if (device.isPresent()) {
			// When a match exists, ci is discarded and only the existing device's time is
			// refreshed, which keeps it from being retired.
			device.get().setLastScannedTime_mS(System.currentTimeMillis());
		} else {
			ci.setLastScannedTime_mS(System.currentTimeMillis());
			scannedDevices.add(ci);
		}
	}

	private boolean pingModule(String ipAddress) {
		try {
			InetAddress addressToPing = InetAddress.getByName(ipAddress);
			// Waits up to 1 s; any IOException, including an unknown host, is reported as
			// unreachable.
			return addressToPing.isReachable(1000);
		} catch (IOException e) {
			return false;
		}
	}

	private void setLocateBlockProperties(ServiceInfo properties, LocateDataBlock locateDataBlock) {
		// Port properties that are absent leave the LocateDataBlock's own defaults in place.
		locateDataBlock.setIpAddr(properties.getHostAddresses()[0]);

		if (properties.getPropertyString("85") != null) {
			locateDataBlock.setTcpPortStr(properties.getPropertyString("85"));
		}

		if (properties.getPropertyString("84") != null) {
			locateDataBlock.setRestPortStr(properties.getPropertyString("84"));
		}

		if (properties.getPropertyString("88") != null) {
			locateDataBlock.setTelnetPortStr(properties.getPropertyString("88"));
		}
	}

	private void setIDNInfo(ServiceInfo properties, IDNInfo idnInfo) {
		if (properties.getPropertyString("80") != null) {
			idnInfo.setProdString(properties.getPropertyString("80"));
		}

		if (properties.getPropertyString("81") != null) {
			idnInfo.setBootLoader(properties.getPropertyString("81"));
		}

		if (properties.getPropertyString("83") != null) {
			idnInfo.setSerialNo(properties.getPropertyString("83"));
		}

		if (properties.getPropertyString("86") != null) {
			String encSerialNo = properties.getPropertyString("86");

			// A value without "QTL" anywhere in it gets the prefix, so "1234" becomes "QTL1234".
			if ( ! encSerialNo.contains("QTL")) {
				idnInfo.setEnclosureSerialNo("QTL" + encSerialNo);
			} else {
				idnInfo.setEnclosureSerialNo(encSerialNo);
			}
		}

		if (properties.getPropertyString("87") != null) {
			idnInfo.setEnclosurePosition(properties.getPropertyString("87"));
		}

		// Called last so it sees every field set above.
		idnInfo.postSetup();
	}

	private FixtureIdnInfo createFixtureInfo(ServiceInfo properties) {
		String fixtureName = properties.getPropertyString("8C");
		String fixtureVersion = properties.getPropertyString("8D");

		// No name means null, so createInterfaces skips setFixtureIdnInfo; the version may still
		// be null.
		if (fixtureName != null) {
			FixtureIdnInfo result = new FixtureIdnInfo();
			result.setName(fixtureName);
			result.setFpga_1(fixtureVersion);
			return result;
		}

		return null;
	}

	private boolean doScanOnFixedIO(EthIOBase ethIOBase) {
		// First attempt to connect to the ip address
		boolean open = ethIOBase.open();

		// On failure, move on
		if ( ! open) {
			// Logged at info level because a closed port is an expected result while probing.
			LOGGER.info("Force scan could not open connection to " + ethIOBase.getIpAddress() + " via " + ethIOBase.getCommsType().toString());
			return false;
		}

		//Attempt to query for serial
		CmdStruct serialNoCmd = new CmdStruct("*Serial?");
		CmdStruct idnCmd = new CmdStruct("*idn?");

		// Ignore the result of either sending this
		ethIOBase.executeCommand(serialNoCmd);
		ethIOBase.executeCommand(idnCmd);

		// Closed before the results are checked, so the connection is released either way.
		ethIOBase.forceClose();

		// A probe counts only when the serial reply has exactly two lines and the idn reply has
		// more than two, with no comms error on either.
		if ((serialNoCmd.commsError) || (serialNoCmd.response.size() != 2) || (idnCmd.commsError) || (idnCmd.response.size() <= 2)) {
			LOGGER.info("Force scan could not get serial and idn from " + ethIOBase.getIpAddress() + " via " + ethIOBase.getCommsType().toString());
			return false;
		}

		LocateDataBlock locateDataBlock = new LocateDataBlock();

		// Only this transport's port is set, so createInterfaces creates a single device of that
		// type.
		locateDataBlock.setPort(ethIOBase.getCommsType(), ethIOBase.port);

		// When no remote address is known, the IP address and host name stay unset.
		if (ethIOBase.remoteIPAddress != null) {
			locateDataBlock.setIpAddr(ethIOBase.remoteIPAddress.getHostAddress());
			locateDataBlock.setHostName(ethIOBase.remoteIPAddress.getHostName());
		}

		// Manually identified devices are skipped by removeDevices, so a later ping failure won't
		// retire them.
		locateDataBlock.setManualIdentify(true);

		IDNInfo idnInfo = new IDNInfo(idnCmd.response);

		// The serial is taken from the first reply line, trimmed, and prefixed with "QTL" unless
		// it already starts with it.
		String serialNumber = serialNoCmd.response.getFirst().trim();

		if ( ! serialNumber.startsWith("QTL")) {
			serialNumber = "QTL" + serialNumber;
		}

		idnInfo.setSerialNo(serialNumber);

		// Create the device
		synchronized (scannedDevices) {
			// This runs on an executor thread, so the shared device lists must be locked.
			createInterfaces(locateDataBlock, idnInfo, null);
		}

		LOGGER.info("Force scan identified device " + serialNumber + " at " + ethIOBase.getIpAddress() + " via " + ethIOBase.getCommsType().toString());

		return true;
	}
}
