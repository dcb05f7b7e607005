package dalmeMex;

import commandBase.CmdStruct;

import lanviTra.FixtureIdnInfo;
import lanviTra.IDNInfo;
import lanviTra.LocateDataBlock;
import lanviTra.Telnet_IO;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DalmeMexBase implements IFCommsIO {

    private final static Logger LOGGER = LoggerFactory.getLogger(DalmeMexBase.class);
    /**
     * The type of interface: REST TCP Serial USB Telnet
     */
    protected DalmeMexType dalmeMexType;

    /**
     * The address of the connection: IP for REST TCP Telnet COM port for Serial COM also bus ID for USB
     */
    private String dalmeMexAddress; //ip address, com port, bus number etc

    /**
     * A flag to show that this interface is valid.
     */
    public boolean isValid;

    /**
     * A flag to show that this interface is in use.
     */
    public boolean isInUse;

    /**
     * Serial Number as reported by the Connection. If we don't get a specific serial number from the server, we
     * generate one.
     */
    private String commsSerialNo;

    /**
     * Device specific data: currently only Controller(Main) uses this.
     */
    private String userSerialNumber;

    /**
     * The position as set by the User: Currently only controller (main) sets this.
     */
    private String position;

    /**
     * This flag is set to true when this particular device is bound to a particular connection: USB or Serial mainly
     */
    private boolean assignedToDevice = false;

    /**
     * The set of features for this device.
     */
    private DeviceInterfaceFeatures deviceInterfaceFeatures;
    /**
     * Product string as read from the device ....
     */
    private String productStr;

    /* This field records the last firmware chip type used to program the fixture.
     * This can be used to detect when the chip type hasn't been selected before use
     */
    private DeviceChipType chipType = null;

    private float bootloaderVer;

    private String partNo;

    private String portNumber;

    private String uniqueId;

    private LocateDataBlock locateDataBlock = null;

    private IDNInfo idnInfo = null;

    private FixtureIdnInfo fixtureIdnInfo = null;

    private final AtomicLong lastScannedTime_mS = new AtomicLong(-1);


    /**
     * This constructor leaves the type and address null and does not apply device-type features.
     */
    public DalmeMexBase(String appName) {
        deviceInterfaceFeatures = new DeviceInterfaceFeatures(appName);

    }

    public DalmeMexBase(DalmeMexType dalmeMexType, String appName) {
        this.dalmeMexType = dalmeMexType;
        this.dalmeMexAddress = "";

        deviceInterfaceFeatures = new DeviceInterfaceFeatures(appName);
        // Runs after the type and address are set, since it reads this object to pick features.
        getDeviceInterfaceFeatures().setFeaturesByDeviceType(this);

    }

    public DalmeMexBase(DalmeMexType type, LocateDataBlock locateDataBlock, IDNInfo idnInfo, String appName) {
        dalmeMexType = type;
        // locateDataBlock must not be null here; idnInfo may be.
        dalmeMexAddress = locateDataBlock.getIpAddr();
        deviceInterfaceFeatures = new DeviceInterfaceFeatures(appName);

        this.locateDataBlock = locateDataBlock;
        this.idnInfo = idnInfo;

        if (idnInfo != null) {
            commsSerialNo = idnInfo.getSerialNo();
        }

        // Called after idnInfo and the serial number are stored so they are visible to feature
        // selection.
        getDeviceInterfaceFeatures().setFeaturesByDeviceType(this);

    }

    public DalmeMexType getDalmeMexType() {
        return dalmeMexType;
    }

    public void setDalmeMexType(DalmeMexType type) {
        this.dalmeMexType = type;
    }

    public String getDalmeMexAddress() {
        return dalmeMexAddress;
    }//ip address, com port, bus number etc

    public void setDalmeMexAddress(String dalmeMexAddress) {
        this.dalmeMexAddress = dalmeMexAddress;
    }

    public String getInterfaceAsString() {
        return dalmeMexType.getText();
    }

    public void identifyDevice() {
        getDeviceInterfaceFeatures().setFeaturesByDeviceType(this);
    }

    /**
     * Base implementations are no-ops that report failure; concrete interfaces override them.
     */
    @Override
    public boolean isOpen() {
        return false;
    }

    @Override
    public boolean open() {
        LOGGER.debug("Requested open connection to device");
        return false;
    }

    @Override
    public boolean close() {
        LOGGER.debug("Requested close connection to device");
        return false;
    }

    @Override
    public boolean writeData(byte[] data) {
        return false;
    }

    @Override
    public byte[] readData() {
        return null;
    }

    @Override
    public byte[] readStream() {
        return null;
    }

    @Override
    public void holdOpen() {

    }

    @Override
    public void forceClose() {

    }

    @Override
    public void lockDevice() {
    }

    @Override
    public void unlockDevice() {
    }

    @Override
    public void sendSyncAck() {
    }

    @Override
    public void setForceCloseFlag() {
    }

    @Override
    public void forceLockFlag(boolean force) {

    }

    @Override
    public void executeCommand(CmdStruct cmdStruct) {
    }

    @Override
    public void executeBinaryCommand(CmdStruct cmdStruct) {
    }

    @Override
    public void executeBulkDataCommand(CmdStruct cmdStruct) {
    }

    @Override
    public boolean enterBootMode() {
        boolean retVal = false;

        byte error;
        CmdStruct cmd = new CmdStruct(Telnet_IO.ENTER_BOOTLOAD_COMMAND);

        executeBinaryCommand(cmd);

        LOGGER.debug("Enter bootload command");
        // The reply must hold at least 4 bytes; byte 2 equal to 1 means the device accepted boot
        // mode, anything else or a short or missing reply gives false.
        if (cmd.bArray != null && cmd.bArray.length >= 4) {
            error = cmd.bArray[2];

            if (error == 1) {
                retVal = true;
            }
        }
        LOGGER.debug("Bootload = " + retVal);
        return retVal;
    }

    public String getCommsSerialNo() {
        //if you have enclosureSerialNo then return it, else return the generated serial no
        if (idnInfo != null && idnInfo.getEnclosureSerialNo() != null) {
            return idnInfo.getEnclosureSerialNo();
        }
        return commsSerialNo;
    }//Serial Number

    public void setCommsSerialNo(String commsSerialNo) {

        // A null serial is replaced only in update mode; otherwise the null reaches equals below
        // and throws. getProductStr must be non-null when the serial is null.
        if (commsSerialNo == null && getProductStr().contains("(Update Mode)")) {
            commsSerialNo = "QTLBlank";
        }
        String prefix;
        // The NO_SERIAL marker is stored without a prefix; other values gain QTL unless already
        // starting with it in any case, e.g. " 1234 " becomes "QTL1234".
        if (commsSerialNo.equals("NO_SERIAL")) {
            prefix = "";
        } else if (!commsSerialNo.toLowerCase().startsWith("qtl")) {
            prefix = "QTL";
        } else {
            prefix = "";
        }

        // Only the value is trimmed, so leading spaces are removed before the prefix is added.
        this.commsSerialNo = prefix + commsSerialNo.trim();
    }//Serial Number

    public String getProductStr() {
        return productStr;
    }

    public void setProductStr(String productStr) {
        this.productStr = productStr;
    }

    public LocateDataBlock getLocateDataBlock() {
        return locateDataBlock;
    }

    public IDNInfo getIDNInfo() {
        return idnInfo;
    }

    public String getUserSerialNumber() {
        return userSerialNumber;
    }

    public void setUserSerialNumber(String userSerialNumber) {
        this.userSerialNumber = userSerialNumber;
    }

    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public DeviceInterfaceFeatures getDeviceInterfaceFeatures() {
        return deviceInterfaceFeatures;
    }

    public void setDeviceInterfaceFeatures(DeviceInterfaceFeatures deviceInterfaceFeatures) {
        this.deviceInterfaceFeatures = deviceInterfaceFeatures;

    }

    // convenience method
    public DeviceInterfaceData getMyFeatures() {
        return getDeviceInterfaceFeatures().getMyFeatures();
    }

    public DeviceChipType getChipType() {
        return chipType;
    }

    public void setChipType(DeviceChipType inChipType) {
        this.chipType = inChipType;
    }

    public float getBootloaderVer() {
        return bootloaderVer;
    }

    public void setBootloaderVer(float bootloaderVer) {
        this.bootloaderVer = bootloaderVer;
    }

    public String getPartNo() {
        return partNo;
    }

    public void setPartNo(String partNo) {
        this.partNo = partNo;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    protected void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    public FixtureIdnInfo getFixtureIdnInfo() {
        return fixtureIdnInfo;
    }

    public void setFixtureIdnInfo(FixtureIdnInfo fixtureIdnInfo) {
        this.fixtureIdnInfo = fixtureIdnInfo;
    }

    /**
     * merge all the information from different REST commands together into a single map
     *
     * @param details          The map to be merged into
     * @param detailsConflicts The list of conflicts that are generated and returned
     */
    public void mergeDetails(Map<String, String> details, List<String> detailsConflicts) {
        // Each available source adds its fields to the same map in this order, reporting clashes
        // through detailsConflicts.
        if (idnInfo != null) {
            idnInfo.mergeIdnInfo(details, detailsConflicts);
        }
        if (locateDataBlock != null) {
            locateDataBlock.mergeLocateInfo(details, detailsConflicts);
        }
        if (fixtureIdnInfo != null) {
            fixtureIdnInfo.mergeFixtureIdnInfo(details, detailsConflicts);
        }
    }

    public boolean isAssignedToDevice() {
        return assignedToDevice;
    }

    public void setAssignedToDevice(boolean assignedToDevice) {
        this.assignedToDevice = assignedToDevice;
    }

    public String getPortNumber() {
        return portNumber;
    }

    protected void setPortNumber(String portNumber) {
        this.portNumber = portNumber;
    }

    /**
     * Atomic so scanner and reader threads can share it; -1 means never scanned.
     */
    public void setLastScannedTime_mS(long lastScannedTime_ms) {
        lastScannedTime_mS.set(lastScannedTime_ms);
    }

    public long getLastScannedTime_mS() {
        return lastScannedTime_mS.get();
    }
}
