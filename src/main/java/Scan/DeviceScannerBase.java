package Scan;

import dalmeMex.DalmeMexBase;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of the device scanners: holds the list of detected interfaces that a scan fills, and the
 * scan state and timing that the scanners share.
 */
public abstract class DeviceScannerBase {
    private static final Logger LOGGER = LoggerFactory.getLogger(DeviceScannerBase.class);

    private final String scannerName;

    protected final String appName;

    protected volatile boolean scanRunning = false;

    private volatile DeviceScanState scanState = DeviceScanState.NA;

    private volatile int scanSleepTime;

    /**
     * Written by the scanners' threads and read by the caller's, so it is a copy-on-write list.
     */
    protected final CopyOnWriteArrayList<DalmeMexBase> detectedDevicesList = new CopyOnWriteArrayList<>();

    protected DeviceScannerBase(String scannerName, String appName) {
        this.scannerName = scannerName;
        this.appName = appName;
    }

    protected abstract void doScan();

    public abstract int getScanTimeout();

    public void startScan() {
        LOGGER.debug("Starting " + scannerName);
        doScan();
    }

    /**
     * Skips the start while scanRunning is set; this class never sets it, so its subclasses
     * decide.
     */
    public void forceScan() {
        if (!scanRunning) {
            startScan();
        }
    }

    /**
     * This base only marks the state NA and keeps the detected list, so the list can still be read
     * afterwards.
     */
    public void shutdown() {
        setScanState(DeviceScanState.NA);
    }

    /**
     * Identifies a newly found interface before it is listed.
     */
    protected void getInterfaceInformation(DalmeMexBase ci) {
        ci.identifyDevice();
    }

    /**
     * Returns the live list, not a copy; an iteration sees the snapshot taken when it began.
     */
    public List<DalmeMexBase> getDetectedDevicesList() {
        return detectedDevicesList;
    }

    protected void addToDeviceList(DalmeMexBase ci) {
        // addIfAbsent compares with equals, so an interface already listed is not added twice.
        detectedDevicesList.addIfAbsent(ci);
    }

    protected void removeFromDeviceList(DalmeMexBase ci) {
        detectedDevicesList.remove(ci);
    }

    public DeviceScanState getScanState() {
        return scanState;
    }

    public void setScanState(DeviceScanState scanState) {
        this.scanState = scanState;
    }

    public int getScanSleepTime() {
        return scanSleepTime;
    }

    public void setScanSleepTime(int scanSleepTime) {
        this.scanSleepTime = scanSleepTime;
    }

    /**
     * The same value as getScanSleepTime(), as text; setScanTime() writes that same field.
     */
    public String getScanTime() {
        return String.valueOf(getScanSleepTime());
    }

    public void setScanTime(int scanTime) {
        setScanSleepTime(scanTime);
    }
}
