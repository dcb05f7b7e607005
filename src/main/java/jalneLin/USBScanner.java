package jalneLin;

import Scan.DeviceScanState;
import Scan.DeviceScannerBase;

import commandBase.CmdStruct;

import dalmeMex.DalmeMexBase;

import lanviTra.FixtureIdnInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.codecrete.usb.Usb;
import net.codecrete.usb.UsbDevice;
import net.codecrete.usb.UsbEndpoint;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Polls for attached USB devices with the vendor ID and keeps the detected-device list in step
 * with what is plugged in.
 */
public class USBScanner extends DeviceScannerBase {
    private static final Logger LOGGER = LoggerFactory.getLogger(USBScanner.class);
    private static final Pattern FIXTURE_NAME_REGEX =
            Pattern.compile("Fixture:\\s*(QTL[0-9-]+)?\\s*(?<name>.*)", Pattern.CASE_INSENSITIVE);

    private final List<JalneLin> usbDevicesInUse = new ArrayList<>();
    private final ScheduledExecutorService executorService;
    private ScheduledFuture<?> future;

    private List<JalneLin> scannedDevices = new ArrayList<>();
    private List<JalneLin> prevScannedDevices = null;

    public USBScanner(String appName) throws IOException {
        super ("USBScanner", appName);

        //initialise state of the scanner to not active
        super.setScanState(DeviceScanState.NA);

        //specifies how long the scanner sleeps between each iteration
        super.setScanSleepTime(300);

        //use a virtual thread for the scanner
        ThreadFactory factory = Thread.ofVirtual().name("usb-scanner-virtual-thread-", 0).factory();
        // With a single thread, scans never overlap, so the unsynchronised lists below are only
        // touched by one scan at a time.
        executorService = Executors.newSingleThreadScheduledExecutor(factory);
    }

    @Override
    protected void doScan() {
        scanRunning = true;
        super.setScanState(DeviceScanState.INPROGRESS);
        // Runs every scan-sleep-time milliseconds, starting at once; a fixed-rate scan that
        // overruns delays the next run but never runs alongside it.
        future = executorService.scheduleAtFixedRate(this::performUSBScan, 0, getScanSleepTime(), TimeUnit.MILLISECONDS);
    }

    @Override
    public void shutdown() {
        if (future != null) {
            future.cancel(true);
        }
        executorService.shutdown();
        scanRunning = false;
        super.shutdown();
    }

    //this can only run on a single thread within a scheduled executor - NO threads
    private void performUSBScan() {
        List<JalneLin> newDevices = null;
        List<JalneLin> removedDevices = null;

        //For those already identified as in-use, remove them from the device list so they are scanned again
        if (!usbDevicesInUse.isEmpty()){
            for (JalneLin cI : usbDevicesInUse){
                // Devices that were in use are taken off the detected list so the next scan can
                // report them as new and query them again.
                removeFromDeviceList(cI);
            }
            usbDevicesInUse.clear();
        }

        //copy old device variable
        prevScannedDevices = scannedDevices;
        // set scan to be an empty list before every scan
        scannedDevices = new ArrayList<>();

        //populate new scan list
        getAttachedDevices();

        //process the scans
        if (prevScannedDevices.isEmpty()) {
            //if no previous devices found, all devices are new
            newDevices = new ArrayList<>(scannedDevices);
        }
        else {
            // Reached only when the previous scan was non-empty, so an empty result means every
            // earlier device is gone.
            if (scannedDevices.isEmpty()) {
                //if no devices found on the current scan, all devices are removed
                removedDevices = prevScannedDevices;
            }
            else {
                //previous devices were found and new devices were found, but some may have changed
                newDevices = JalneLin.listNeDiff(scannedDevices , prevScannedDevices);
                // Matching is by UsbDevice equality, so a device that stays attached keeps its
                // existing interface object and is not queried again.
                removedDevices = JalneLin.listNeDiff(prevScannedDevices , scannedDevices);
            }
        }

        //get device data from attached devices
        if (newDevices != null) {
            for (JalneLin ciUSB : newDevices) {
                // Must happen before adding to the list because it sets isValid, which decides
                // where each device goes.
                getInterfaceInformation(ciUSB);
            }
        }

        //remove devices that are no longer available from the device list
        if (removedDevices != null && !removedDevices.isEmpty()) {
            removeDevices(removedDevices);
        }

        //add new devices to the device list
        if (newDevices !=null && !newDevices.isEmpty()){
            for (JalneLin cI : newDevices){
                if (cI.isValid) {
                    addToDeviceList(cI);
                } else {
                    //device not usable, remove from scanned devices and add to the in use list
                    scannedDevices.remove(cI);
                    usbDevicesInUse.add(cI);
                    //if product is unknown, still show it in the device list
                    if (cI.getProductStr().equalsIgnoreCase("unknown")) {
                        addToDeviceList(cI);
                    }
                }
            }
        }
    }

    //get attached elsano devices and store in the arraylist
    private void getAttachedDevices() {
        //returns any connected elsano devices
        List<UsbDevice> elsanoDevices = Usb.findDevices(usbDevice -> usbDevice.getVendorId() == JalneLin.ElsanoVendorID);

        for (UsbDevice device : elsanoDevices) {
            // Check if we already know about this device.
            JalneLin jalneLin = findExistingDevice(prevScannedDevices, device);
            if(jalneLin == null) {
                // Don't recognise the device so create a new interface for it
                JalneLin interfaceDescriptor = new JalneLin(device, this.appName);
                // Put the spec into the list of devices.
                scannedDevices.add(interfaceDescriptor);
            } else {
                // We already know about this device so just add it back into the list
                scannedDevices.add(jalneLin);
            }
        }
    }

    private JalneLin findExistingDevice(List<JalneLin> prevScannedDevices, UsbDevice testDevice){
        return prevScannedDevices.stream().filter(jalneLin -> jalneLin.getUsbDevice().equals(testDevice)).findFirst().orElse(null);
    }

    private void removeDevices(List<JalneLin> removedDevices) {
        List<JalneLin> toDelete = new ArrayList<>();
        for (JalneLin rCi : removedDevices) {
            for (DalmeMexBase dCi : getDetectedDevicesList()) {
                // Assumes every detected device held by this scanner is a JalneLin.
                JalneLin ciu = (JalneLin) dCi;
                if (rCi.matches(ciu)) {
                    toDelete.add(ciu);
                }
            }
        }
        for (JalneLin dCi : toDelete) {
            removeFromDeviceList(dCi);
        }
    }

    //get identification information about fixture
    @Override
    protected void getInterfaceInformation(DalmeMexBase ciBase) {
        JalneLin jalneLin = (JalneLin) ciBase;
        UsbDevice usbDevice = jalneLin.getUsbDevice();
        // A locked (in-use) interface is skipped, so its fields stay as they were.
        if(! jalneLin.isInterfaceLocked()) {
            try {
                usbDevice.open();
                usbDevice.claimInterface(0);
                //retrieve and populate product name and serial number
                jalneLin.setProductStr(usbDevice.getProduct());
                String serialNumberFromUSBDevice  = usbDevice.getSerialNumber();
                jalneLin.setCommsSerialNo(serialNumberFromUSBDevice);
                jalneLin.streamEndpoint = 1;

                List<UsbEndpoint> endpoints = usbDevice.getInterface(0).getCurrentAlternate().getEndpoints();
                // The highest-numbered endpoint on interface 0 is used for commands, while
                // streaming is fixed to endpoint 1. With no endpoints, 1 is used.
                int maxEndpoint = endpoints.stream().mapToInt(UsbEndpoint::getNumber).max().orElse(1);
                jalneLin.commandEndpoint = maxEndpoint;
                jalneLin.endpointSize =
                        endpoints.stream()
                                .filter(ep -> ep.getNumber() == maxEndpoint)
                                .findFirst()
                                .map(UsbEndpoint::getPacketSize)
                                .orElse(512);

                jalneLin.createIO();
                // Clears any lock left on the device before commands are sent.
                jalneLin.forceUsbUnlock();
                if (serialNumberFromUSBDevice.contains("Unknown")){
                    //if module is in update mode don't send *serial
                    if(jalneLin.getProductStr().contains("(Update Mode)")) {
                        jalneLin.setCommsSerialNo("Blank");
                    }
                    else {
                        CmdStruct sNoCmd = new CmdStruct("*Serial?");
                        jalneLin.executeCommand(sNoCmd);
                        // More than one response line is needed; a first line containing "fail:"
                        // counts as a failure and marks the interface invalid.
                        if (!sNoCmd.commsError && sNoCmd.response.size() > 1
                                && !sNoCmd.response.getFirst().toLowerCase().contains("fail:")) {
                            jalneLin.setCommsSerialNo(sNoCmd.response.getFirst());
                        } else {
                            jalneLin.isValid = false;
                        }
                    }
                }
                // Send IDN command to extract fixture name
                CmdStruct idnCmd = new CmdStruct("*idn?");
                jalneLin.executeCommand(idnCmd);
                if (!idnCmd.commsError && idnCmd.response.size() > 1
                        && !idnCmd.response.getFirst().toLowerCase().contains("fail:")) {
                    // Go through all the response lines to find the Fixture name
                    for (String line : idnCmd.response) {
                        Matcher matcher = FIXTURE_NAME_REGEX.matcher(line);
                        if (matcher.matches()) {
                            // For example, "Fixture: QTL1234-01 My Rig" gives "My Rig", since the
                            // optional QTL code is consumed before the name group.
                            String fixtureName = matcher.group("name").trim();
                            if (!fixtureName.isEmpty()) {
                                FixtureIdnInfo fixtureIdnInfo = new FixtureIdnInfo();
                                fixtureIdnInfo.setName(fixtureName);
                                jalneLin.setFixtureIdnInfo(fixtureIdnInfo);
                            }
                        }
                    }
                } else {
                    // Couldn't send the idn command
                    LOGGER.error("Error getting IDN from device with S/N {}",
                            jalneLin.getCommsSerialNo());
                }
                jalneLin.isInUse = false;

            }

            catch (Exception e) {
                //device may be in use elsewhere, mark the interface as invalid and in use
                if (e.getMessage() != null && e.getMessage().contains("Access is denied")) {
                    LOGGER.debug("USB access denied for device {}",
                            usbDevice.getSerialNumber(), e);
                } else {
                    LOGGER.error("Error getting USB interface information", e);
                }
                jalneLin.isValid = false;
                jalneLin.isInUse = true;
                jalneLin.setProductStr("Unknown");
                jalneLin.setCommsSerialNo("QTL0000-00-000");

            }

            finally {
                // Runs on success and on failure, so the device is never left open after the
                // query.
                usbDevice.close();
            }
        }
    }

    @Override
    public int getScanTimeout() {
        return 1000;
    }
}
