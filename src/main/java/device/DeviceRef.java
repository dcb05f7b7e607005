/*
 * DeviceRef presents one physical device as a single IFCommsIO by forwarding calls to one chosen
 * interface, the current one, out of the list held by a DeviceBase. Most I/O calls, and the
 * background scan thread, share a fair single-permit semaphore, so a scan probe never runs in the
 * middle of a user command. Once started, the scan thread walks the interfaces round-robin about
 * every 300 ms while none is open. It sends "*Serial?" on interfaces whose type is flagged for
 * scanning and drops any that fail, announcing each removal to the change handler and the optional
 * queue. A DeviceBase must exist, from a non-null descriptor or the four-argument constructor,
 * before most methods are called.
 */
package device;

import Elsano.QChangeHandler;

import commandBase.CmdStruct;

import dalmeMex.DalmeMexBase;
import dalmeMex.DalmeMexType;
import dalmeMex.IFCommsIO;

import lanviTra.IDNInfo;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Semaphore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represents a physical device which may be connected via one or more interfaces.<br>
 * Derives from IFCommsIO so it is transparent to the user if multiple interfaces exist. 
 *
 */
public class DeviceRef implements IFCommsIO, Runnable
{
	private static final Logger LOGGER = LoggerFactory.getLogger(DeviceRef.class);
	/**
	 * getHighestAvailableInterfaceType tries these types in this order and returns the first one
	 * the device has; types not listed here, such as VIRTUAL, are never returned.
	 */
	private static final List<DalmeMexType> DEFAULT_COMMS_PRIORITY = Arrays.asList(
			DalmeMexType.USB,
			DalmeMexType.ETHTCP,
			DalmeMexType.ETHREST,
			DalmeMexType.ETHTELNET,
			DalmeMexType.SERIAL,
			DalmeMexType.CONTROLLER);

	/**
	 * The target of every forwarded IFCommsIO call; it stays null until createDevice or
	 * setCurrentDalmeMex sets it, and the forwarding methods dereference it without a check.
	 */
	private DalmeMexBase currentDalmeMexBase = null;
	private boolean lockDalmeMexType= false;
	/**
	 * basicInit puts a key for every type with value false, so no interface is probed until a flag
	 * is set, and the unboxing in get never sees a missing key.
	 */
	private final Map<DalmeMexType, Boolean> deviceInterfaceScanMap = new HashMap<>();
	private DeviceBase deviceBase;
	/**
	 * Volatile because addDalmeMex may set it from any thread while others read it.
	 */
	private volatile boolean isCommsConflict = false;
	private ArrayBlockingQueue<DeviceChangeEventData> deviceChangeQueue;
	private QChangeHandler<DeviceChangeEventData> changeHandler;
	private boolean isStreaming = false;

	private String productStr = "";

	/**
	 * A Java Thread can be started only once, so a second startDeviceInterfaceScan call throws
	 * IllegalThreadStateException.
	 */
	private final Thread thread = new Thread(this);
	private volatile boolean terminate = false;

	/**
	 * The semaphore is not reentrant: a thread already holding the permit that calls another
	 * guarded method here blocks itself forever.
	 */
	private final Semaphore deviceAccessLock = new Semaphore(1, true);

	public DeviceRef(ArrayBlockingQueue<DeviceChangeEventData> deviceChangeQueue, QChangeHandler<DeviceChangeEventData> changeHandler, DalmeMexBase descriptor)
	{
		basicInit(deviceChangeQueue, changeHandler, descriptor);
	}

	/**
	 * With a non-null dalmeMex, basicInit builds a DeviceBase that is then replaced by device,
	 * while the current interface stays dalmeMex; with null, the current interface stays unset.
	 */
	public DeviceRef(ArrayBlockingQueue<DeviceChangeEventData> deviceChangeQueue, QChangeHandler<DeviceChangeEventData> changeHandler, DalmeMexBase dalmeMex, DeviceBase device)
	{
		basicInit(deviceChangeQueue, changeHandler, dalmeMex);
		deviceBase = device;
	}

	private void basicInit(ArrayBlockingQueue<DeviceChangeEventData> deviceChangeQueue, QChangeHandler<DeviceChangeEventData> changeHandler, DalmeMexBase dalmeMex)
	{
		for (DalmeMexType cit : DalmeMexType.values())
		{
			deviceInterfaceScanMap.put(cit, false);
		}
		this.deviceChangeQueue = deviceChangeQueue;
		this.changeHandler = changeHandler;
		if (dalmeMex != null)
		{
			createDevice(dalmeMex);
		}		
	}

	public void startDeviceInterfaceScan()
	{
		// Needs deviceBase to be set, since the thread name uses its serial number.
		thread.setName("Device Scan " + deviceBase.getCommsSerialNo());
		thread.start();
	}

	public void stopDeviceInterfaceScan()
	{
		terminate = true;
	}

	public boolean getDeviceInterfaceScanFlag(DalmeMexType cit)
	{
		boolean retVal;
		synchronized(deviceInterfaceScanMap)
		{
			// Unboxing throws NullPointerException if cit is null, because every real type key
			// exists.
			retVal = deviceInterfaceScanMap.get(cit);
		}
		return retVal;
	}

	public void setDeviceInterfaceScanFlag(DalmeMexType cit, boolean value)
	{
		// VIRTUAL's flag therefore stays false, so virtual interfaces are never probed by run().
		if (cit != DalmeMexType.VIRTUAL)
		{
			synchronized(deviceInterfaceScanMap)
			{
				deviceInterfaceScanMap.put(cit, value);
			}
		}
	}

	/**
	 * Get the {@link DalmeMexType} for all the underlying {@link DalmeMexBase}	
	 */
	public EnumSet<DalmeMexType> getDalmeMexTypes()
	{
		EnumSet<DalmeMexType> retVal = EnumSet.noneOf(DalmeMexType.class);
		for (DalmeMexBase ci : deviceBase.getCommsInterfaces())
		{
			retVal.add(ci.getDalmeMexType());
		}
		return retVal;
	}

	/**
	 * Picks the first interface of the requested type; if none matches, the current interface is
	 * left unchanged and false is returned.
	 */
	public boolean setCurrentDalmeMex(DalmeMexType dalmeMexType)
	{
		boolean retVal = false;
		for (DalmeMexBase ci : deviceBase.getCommsInterfaces())
		{
			if (ci.getDalmeMexType() == dalmeMexType)
			{
				currentDalmeMexBase = ci;
				retVal = true;
				break;
			}
		}
		return retVal;
	}

	public DalmeMexType getCurrentDalmeMexType()
	{
		if (currentDalmeMexBase == null)
		{
			return null;
		}
		return currentDalmeMexBase.getDalmeMexType();
	}

	public String getCurrentDalmeMexAddress()
	{
		if (currentDalmeMexBase == null)
		{
			return null;
		}
		return currentDalmeMexBase.getDalmeMexAddress();
	}

	public void createDevice(DalmeMexBase dalmeMex)
	{
		deviceBase = new DeviceBase(dalmeMex);
		currentDalmeMexBase = dalmeMex;
	}

	public DeviceRef addDalmeMex(DalmeMexBase dalmeMex)
	{
		boolean result;
		// Locks the DeviceBase object, so concurrent additions to the same device are serialized.
		synchronized(deviceBase)
		{
			result = deviceBase.addDalmeMex(dalmeMex);
		}
		if (!result)
		{
			// A rejected interface marks the device as in conflict; nothing in this method clears
			// that flag again.
			setIsCommsConflict(true);
			return null;
		}
		return this;
	}

	/**
	 * Finds the highest priority interface for the Device Reference.
	 */
	public DalmeMexType getHighestAvailableInterfaceType()
	{
		// For example, with SERIAL and USB interfaces, USB comes first in the priority list, is
		// found, and ends the outer loop.
		DalmeMexBase retVal = null;
		for (DalmeMexType cit : DEFAULT_COMMS_PRIORITY)
		{
			if (retVal != null)
			{
				break;
			}
			for (DalmeMexBase ci : deviceBase.getCommsInterfaces())
			{
				if (ci.getDalmeMexType()== cit)
				{
					retVal = ci;
					break;
				}
			}
		}
		if (retVal != null)
		{
			return retVal.getDalmeMexType();
		}
		return null;
	}

	public void setIsCommsConflict(boolean value)
	{
		isCommsConflict = value;
	}

	public boolean isCommsConflict()
	{
		return isCommsConflict;
	}

	public String getProductStr()
	{
		// A non-empty product string on the interface wins and is cached here; otherwise the
		// cached value is pushed down to the interface. Without a current interface, the cached
		// value is returned.
		if (currentDalmeMexBase != null)
		{
			if (currentDalmeMexBase.getProductStr().isEmpty())
			{
				currentDalmeMexBase.setProductStr(productStr);
			}
			else
			{
				productStr = currentDalmeMexBase.getProductStr();
			}
		}
		return productStr;
	}

	public void setProductStr(String productStr)
	{
		currentDalmeMexBase.setProductStr(productStr);
	}

	public String getUserSerialNumber()
	{
		return deviceBase.getUserSerialNumber();
	}

	public String getPort()
	{
		return currentDalmeMexBase.getPortNumber();
	}

	public void forceIdnName(String forcedIdnName)
	{
		deviceBase.details.put("Name", forcedIdnName);
	}

	public String getIdnName()
	{
		return deviceBase.details.get("Name");
	}

	public String getEnclosureNumber()
	{
		return deviceBase.details.get("Enclosure#");
	}

	public boolean getCanStream()
	{
		return currentDalmeMexBase.getMyFeatures().canStream;
	}

	public String getHostName()
	{
		String hostName = deviceBase.details.get("HostName");
		if (hostName != null)
		{
			return hostName.trim();
		}
		return "";
	}

	public String getUniqueID()
	{
		return currentDalmeMexBase.getUniqueId();
	}

	/**
	 * Gets the Comms Serial Number of the device.
	 *
	 * @return the CommsSerialNumber 
	 */
	public String getCommsSerialNumber()
	{
		return deviceBase.getCommsSerialNo();
	}

	public Map<String, String> getDetailsAsMap()
	{
		return deviceBase.details;
	}

	public String[] getDetails()
	{
		int size = deviceBase.details.size();
		// Returns null rather than an empty array when there are no details; each entry reads
		// "key: value" in the map's iteration order.
		String[] retVal = null;
		String key;
		if (size > 0)
		{
			int i = 0;
			retVal = new String[size];
			for (Iterator<String> iterator = deviceBase.details.keySet().iterator(); iterator.hasNext();)
			{
				key = iterator.next();
				retVal[i++] = key + ": " + deviceBase.details.get(key);
			}
		}
		return retVal;
	}

	public String[] getConflicts()
	{
		int size = deviceBase.detailsConflicts.size();
		// Like getDetails, returns null rather than an empty array when there are no conflicts.
		String[] retVal = null;
		if (size > 0)
		{
			int i = 0;
			retVal = new String[size];
			for (String s : deviceBase.detailsConflicts)
			{
				retVal[i++] = s;
			}
		}
		return retVal;
	}

	public boolean isLockDalmeMexType()
	{
		return lockDalmeMexType;
	}

	public void setLockDalmeMexType(boolean lockDalmeMexType)
	{
		this.lockDalmeMexType = lockDalmeMexType;
	}

	/**
	 * Check a device is still accessable.  <br>
	 * If successfull returns true.
	 */
	public synchronized boolean enquire()
	{
		final CmdStruct cmd;
		boolean retVal = false;
		// The lock is taken inside executeCommand, not here, because the semaphore is not
		// reentrant.
		cmd= new CmdStruct("*idn?");
		long timer = System.currentTimeMillis();
		this.executeCommand(cmd);
		// getCurrentDalmeMexType() returns null without a current interface, so this logging line
		// needs one.
		LOGGER.debug("DeviceRef->enquire() time " + currentDalmeMexBase.getCommsSerialNo() + " " + getCurrentDalmeMexType().getText() + " " +  (System.currentTimeMillis() - timer) + "ms (" + System.currentTimeMillis() + ")");
		if (!cmd.commsError)
		{
			// Success needs a response of more than two lines, which is then merged into the
			// device details, with clashes going to detailsConflicts.
			if (cmd.response.size() > 2)
			{
				IDNInfo idnInfo = new IDNInfo(cmd.response);
				idnInfo.mergeIdnInfo(deviceBase.details, deviceBase.detailsConflicts);
				retVal = true;
			}
		}
		// The connection is force-closed whether the enquiry succeeded or not.
		forceClose();
		return retVal;
	}

	public boolean isDeviceAccessLock()
	{
		// True whenever any thread, including the scan thread, holds the single permit.
		return deviceAccessLock.availablePermits() ==0;
	}

	public void shutDown()
	{
		terminate = true;
		 
	}

	private boolean delayMsTestTerminate(int period)
	{
		// Polls in 10 ms steps, so a stop request ends the wait within about 10 ms. Interrupts are
		// logged and swallowed, and the wait continues.
		long endTime = System.currentTimeMillis() + period;
		do
		{
			try
			{
				Thread.sleep(10);
			} catch (InterruptedException e)
			{
				LOGGER.error("Interrupted while delayMsTestTerminate", e);
			}
		}
		while (!terminate && System.currentTimeMillis() < endTime);
		return terminate;
	}

	@Override
	public void run()
	{
		int interfaceIdx = 0;
		boolean scanrequired;
		DalmeMexBase interfaceToScan = null;
		// One command object is reused for every probe, so its response fields must be cleared
		// before each use.
		CmdStruct testCmd = new CmdStruct("*Serial?");
		while(!terminate)
		{
			if (delayMsTestTerminate(300) )
				continue;

			// No scanning happens while any interface of the device is open.
			if (deviceBase.getOpenInterface() != null)
				continue;

			// tryAcquire makes the scan skip a cycle instead of waiting behind a user command.
			if (!deviceAccessLock.tryAcquire())
				continue;
			try
			{
				// Post-increment advances the round-robin index; a null result is treated as the
				// end of the list and restarts the walk at 0.
				interfaceToScan = deviceBase.getInterface(interfaceIdx++);
				if (interfaceToScan == null)
				{
					interfaceIdx = 0;
					continue;
				}
				synchronized(deviceInterfaceScanMap)
				{
					scanrequired = deviceInterfaceScanMap.get(interfaceToScan.getDalmeMexType());
				}
				if (scanrequired)
				{
					testCmd.clearResponseFields();
					interfaceToScan.executeCommand(testCmd);
					if (testCmd.commsError)
					{
						// A failed probe closes the interface, drops it from the device and fires
						// an InterfaceWasRemoved event through removeDalmeMex.
						interfaceToScan.close();
						testCmd.clearResponseFields();
						removeDalmeMex(interfaceToScan);
					}
				}
			}
			finally
			{
				deviceAccessLock.release();
			}
		}
		terminate = false;
	}

	/**
	 * Removes and underlying CommInterface, will also generate a change event.<br>
	 * @param interfaceToScan The {@link DalmeMexBase} entry to remove.
	 */
	public void removeDalmeMex(DalmeMexBase interfaceToScan)
	{
		deviceBase.removeDalmeMex(interfaceToScan);
		DeviceChangeEventData ed = new DeviceChangeEventData(this, interfaceToScan, DeviceChangeEventTypes.InterfaceWasRemoved);
		// The handler is called synchronously, before the queue is filled; ArrayBlockingQueue.add
		// throws IllegalStateException if the queue is full.
		changeHandler.fire(ed);
		if (deviceChangeQueue != null)
		{
			deviceChangeQueue.add(ed);
		}
	}
	/**
	 * Returns a list of {@link DalmeMexBase} for the device
	 */
	public List<DalmeMexBase> getCommsInterfaces()
	{
		return deviceBase.getCommsInterfaces();
	}

	/**
	 * Returns the interface of the given type or null if one does not exist.
	 */
	public DalmeMexBase getDalmeMexBaseFor(DalmeMexType ifType)
	{
		// Returns the first interface whose type matches, or null if none does.
		DalmeMexBase retVal = null;
		List<DalmeMexBase> commsInterfaces = getCommsInterfaces();
		for (DalmeMexBase ci : commsInterfaces)
		{
			if (ci.getDalmeMexType() == ifType)
			{
				retVal = ci;
				break;
			}
		}
		return retVal;
	}

	@Override
	public boolean isOpen() {
		// Checks every interface of the device, not only the current one.
		return deviceBase.getOpenInterface() != null;
	}

	@Override
	public boolean open() {
		boolean retVal = false;
		deviceAccessLock.acquireUninterruptibly();
		try
		{
			retVal = currentDalmeMexBase.open();
		}
		finally
		{
			deviceAccessLock.release();
		}
		return retVal;
	}

	/**
	 * Not guarded by deviceAccessLock, so it can run while another thread holds the permit; the
	 * same holds for readStream, forceClose, setForceCloseFlag, forceLockFlag and sendSyncAck.
	 */
	@Override
	public boolean close() {
		return currentDalmeMexBase.close();
	}

	@Override
	public boolean writeData(byte[] data) {
		boolean retVal = false;
		deviceAccessLock.acquireUninterruptibly();
		try
		{
			retVal = currentDalmeMexBase.writeData(data);
		}
		finally
		{
			deviceAccessLock.release();
		}
		return retVal;
	}

	@Override
	public byte[] readData() {
		byte[] retVal = null;
		deviceAccessLock.acquireUninterruptibly();
		try
		{
			retVal = currentDalmeMexBase.readData();
		}
		catch (Exception e)
		{
			// Unlike the other guarded calls, any exception is logged here and null is returned
			// instead of being thrown.
			LOGGER.error("Error while reading data", e);			
		}
		finally
		{
			deviceAccessLock.release();
		}
		return retVal;
	}

	@Override
	public byte[] readStream() {
		return currentDalmeMexBase.readStream();
	}

	@Override
	public void holdOpen() {
		deviceAccessLock.acquireUninterruptibly();
		try
		{
			currentDalmeMexBase.holdOpen();
		}
		finally
		{
			deviceAccessLock.release();
		}
	}

	@Override
	public void forceClose() {
		currentDalmeMexBase.forceClose();
	}

	@Override
	public void setForceCloseFlag() {
		currentDalmeMexBase.setForceCloseFlag();
	}

	@Override
	public void lockDevice() {
		deviceAccessLock.acquireUninterruptibly();
		try
		{
			currentDalmeMexBase.lockDevice();
		}
		finally
		{
			deviceAccessLock.release();
		}
	}

	@Override
	public void unlockDevice() {
		deviceAccessLock.acquireUninterruptibly();
		try
		{
			currentDalmeMexBase.unlockDevice();
		}
		finally
		{
			deviceAccessLock.release();
		}
	}

	@Override
	public void forceLockFlag(boolean value)
	{
		currentDalmeMexBase.forceLockFlag(value);		
	}
	/**
	 * The outcome comes back in cmd's own fields, such as commsError and response, which enquire
	 * reads.
	 */
	@Override
	public void executeCommand(CmdStruct cmd)
	{
		deviceAccessLock.acquireUninterruptibly();
		try
		{
			currentDalmeMexBase.executeCommand(cmd);
		}
		finally {
			deviceAccessLock.release();
		}
	}

	@Override
	public void executeBinaryCommand(CmdStruct cmd) {
		deviceAccessLock.acquireUninterruptibly();
		try
		{
			currentDalmeMexBase.executeBinaryCommand(cmd);
		}
		finally {
			deviceAccessLock.release();
		}
	}

	@Override
	public void executeBulkDataCommand(CmdStruct cmd) {
		deviceAccessLock.acquireUninterruptibly();
		try
		{
			currentDalmeMexBase.executeBulkDataCommand(cmd);
		}
		finally {
			deviceAccessLock.release();
		}
	}

	@Override
	public boolean enterBootMode() {
		boolean retVal;
		deviceAccessLock.acquireUninterruptibly();
		try
		{
			retVal = currentDalmeMexBase.enterBootMode();
		}
		finally {
			deviceAccessLock.release();
		}
		return retVal;
	}

	/**
	 * A plain field that nothing else in this class reads or sets.
	 */
	public boolean isStreaming() {
		return isStreaming;
	}

	public void setStreaming(boolean isStreaming) {
		this.isStreaming = isStreaming;
	}
	
	@Override
	public void sendSyncAck()
	{
		currentDalmeMexBase.sendSyncAck();
	}
}
