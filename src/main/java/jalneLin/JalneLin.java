/*
 * Wraps one USB device with the vendor ID below as a DalmeMexBase that also serves as its
 * IFCommsIO link. The constructor maps the product ID to a connection type and picks a matching
 * subtype handler and chip type. Callers must fill commandEndpoint, streamEndpoint and
 * endpointSize before createIO, which builds the USB_IO and hands it to the subtype. After that,
 * identifyDevice and the open, lock, read, write and command methods pass straight through to that
 * USB_IO.
 */
package jalneLin;

import commandBase.CmdStruct;

import dalmeMex.DalmeMexBase;
import dalmeMex.DalmeMexType;
import dalmeMex.DeviceChipType;
import dalmeMex.IFCommsIO;

import java.util.List;

import net.codecrete.usb.UsbDevice;

public class JalneLin extends DalmeMexBase implements IFCommsIO {

    public static final int ElsanoVendorID = 0x16d0;
    private final UsbDevice usbDevice;
    private USBSubTypeBase usbSubType;

    //This is the direct device USB product ID.
    public static final int pidDirectWinUsb = 0x0449;
    public static final int pidUsbBoot4550 = 0x03F6;
    public static final int pidUsbBoot87J50 = 0x0442;
    
    /**
     * Only these IDs are checked by getConnectionTypeFromProductID, so each one needs a matching
     * case in setSubType.
     */
    private static final int ElsanoProductIDs[] = { pidDirectWinUsb, pidUsbBoot4550, pidUsbBoot87J50 };

    public int usbConnectionType;
    public int prodId;

    public int commandEndpoint;
    public int streamEndpoint;

    public int endpointSize;

    /**
     * Passed to USB_IO when createIO runs, so a value assigned after that is not given to the
     * existing USB_IO.
     */
    public byte[] useLockString = USB_IO.LOCK_USBSTREAM_COMMAND;

    private USB_IO usb_IO;

    public JalneLin(UsbDevice usbDevice, String appName) {
        super(DalmeMexType.USB, appName);
        this.usbDevice = usbDevice;
        this.prodId = usbDevice.getProductId();
        // Always ends up as one of the three product-ID constants, because an unrecognised ID
        // falls back to pidDirectWinUsb.
        this.usbConnectionType = getConnectionTypeFromProductID(this.prodId);
        setSubType();
        setPortNumber("N/A");
    }

    public void createIO() {
        // The endpoint numbers and size are ints passed by value, so changing the fields after
        // this call does not reach the USB_IO.
        usb_IO = new USB_IO(usbDevice, useLockString, commandEndpoint, streamEndpoint, endpointSize);
        usbSubType.setUSB_IO(usb_IO);
        // Marks the device as usable, so a later identification failure has to clear isValid
        // again.
        this.isValid = true;
    }

    /*
     * Get USB device connection types from product ID.
     * Return default of pidDirectWinUsb if unknown. 
     */
    private int getConnectionTypeFromProductID(int prodId) {
        // For example, product ID 0x03F6 returns pidUsbBoot4550, while any ID not in
        // ElsanoProductIDs returns pidDirectWinUsb.
        int retVal = pidDirectWinUsb;
        for(int i : ElsanoProductIDs) {
            if(i == prodId) {
                retVal = i;
                break;
            }
        }
        return retVal;
    }

    private void setSubType() {
        switch(this.usbConnectionType) {
            case pidUsbBoot4550:
                this.usbSubType = new USBstBoot4550();
                this.setChipType(DeviceChipType.PIC18F4550);
                break;
            case pidUsbBoot87J50:
                this.usbSubType = new USBstBoot87J50();
                this.setChipType(DeviceChipType.PIC18F87J50);
                break;
            case pidDirectWinUsb:
                this.usbSubType = new USBstDirectWinUsb();
                this.setChipType(DeviceChipType.PIC32MZ);
                break;
            default:
                this.usbSubType = new USBstDirectWinUsb();
                break;
        }
    }

    /**
     * Two wrappers match when their UsbDevice objects are equal, whatever their serial or product
     * strings say.
     */
    public boolean matches(JalneLin dCi) {
        return dCi.getUsbDevice().equals(this.usbDevice);
    }

    public static List<JalneLin> listNeDiff(List<JalneLin> l1, List<JalneLin> l2) {
        // Keeps each device in l1 that has no match in l2; for example l1 {A, B} and l2 {B} give
        // {A}. Each element is compared against all of l2, so the cost is the product of the two
        // sizes.
        return l1.stream().filter(dev1 -> l2.stream().noneMatch(dev1::matches)).toList();
    }

    private void setDeviceLockMode() {
        if(this.getMyFeatures().canStream) {
            this.useLockString = USB_IO.LOCK_USBSTREAM_COMMAND;
        }
    }

    @Override
    public void identifyDevice() {
        // Call the module type specific identify device function to do module specific stuff
        usbSubType.preamble();
        usbSubType.identify();
        // Extract the discovered bootloader ver and store it
        if(this.usbConnectionType == JalneLin.pidUsbBoot4550) {
            this.setBootloaderVer(usbSubType.getBootloaderVer());
        }
        // Extract the discovered part no, if any, and store it
        if(null != usbSubType.deviceInfo.valueOf("Part#")) {
            this.setPartNo(usbSubType.deviceInfo.valueOf("Part#"));
        }
        // Runs after identify and before the base class step, so the base class sees the lock
        // string that was chosen.
        setDeviceLockMode();
        super.identifyDevice();
    }

    public boolean isInterfaceLocked() {
        return isInUse;
    }

    public UsbDevice getUsbDevice() {
        return usbDevice;
    }

    @Override
    public boolean isOpen() {
        return usb_IO.isOpen();
    }

    @Override
    public boolean open() {
        return usb_IO.open();
    }

    @Override
    public boolean close() {
        return usb_IO.close();
    }

    @Override
    public void holdOpen() {
        usb_IO.holdOpen();
    }

    @Override
    public void forceClose() {
        usb_IO.forceClose();
    }

    @Override
    public void lockDevice() {
        usb_IO.lockDevice();
    }

    @Override
    public void unlockDevice() {
        usb_IO.unlockDevice();
    }

    @Override
    public void forceLockFlag(boolean value) {
        usb_IO.forceLockFlag(value);
    }

    @Override
    public void setChipType(DeviceChipType usbChipType) {
        super.setChipType(usbChipType);
    }

    @Override
    public boolean writeData(byte[] data) {
        return  usb_IO.writeData(data);
    }

    @Override
    public byte[] readData() {
        return usb_IO.readData();
    }

    @Override
    public byte[] readStream() {
        return usb_IO.readStream();
    }

    @Override
    public void executeCommand(CmdStruct cmd) {
        // Unlike the other delegates, this one does nothing when createIO has not yet run.
        if(usb_IO != null) {
            usb_IO.executeCommand(cmd);
        }
    }

    @Override
    public void executeBinaryCommand(CmdStruct cmd) {
        usb_IO.executeBinaryCommand(cmd);
    }

    @Override
    public void executeBulkDataCommand(CmdStruct cmd) {
        usb_IO.executeBulkDataCommand(cmd);
    }

    @Override
    public void sendSyncAck() {
        usb_IO.sendSyncAck();
    }

    public void forceUsbUnlock() {
        // Used by the scanner right after createIO, so a lock left on the device is cleared before
        // any command is sent.
        usb_IO.forceSendUnlockDevice();
    }
}
