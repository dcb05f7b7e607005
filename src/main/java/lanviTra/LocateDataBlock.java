package lanviTra;

import dalmeMex.DalmeMexType;

import java.util.List;
import java.util.Map;

/**
 * Where a module was found: its address, host name and the ports of its interfaces.
 */
public class LocateDataBlock {

    private String ipAddr;
    private String hostName;
    private String restPortStr;
    private String tcpPortStr;
    private String telnetPortStr;
    private boolean manualIdentify = false;

    /**
     * Milliseconds from the discovery packet to this module's reply.
     */
    public long prevTimeToLocate = 0;

    /**
     * Set when the locate packet lacked what a module must announce.
     */
    public boolean packetError = false;

    public String getIpAddr() {
        return ipAddr;
    }

    public void setIpAddr(String ipAddr) {
        this.ipAddr = ipAddr;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public String getRestPortStr() {
        return restPortStr;
    }

    public void setRestPortStr(String restPortStr) {
        this.restPortStr = restPortStr;
    }

    public String getTcpPortStr() {
        return tcpPortStr;
    }

    public void setTcpPortStr(String tcpPortStr) {
        this.tcpPortStr = tcpPortStr;
    }

    public String getTelnetPortStr() {
        return telnetPortStr;
    }

    public void setTelnetPortStr(String telnetPortStr) {
        this.telnetPortStr = telnetPortStr;
    }

    /**
     * A port counts as present only when it is non-null and not blank; "" or " " mean no port.
     */
    public boolean hasRestPort() {
        return isSet(restPortStr);
    }

    public boolean hasTCPPort() {
        return isSet(tcpPortStr);
    }

    public boolean hasTelnetPort() {
        return isSet(telnetPortStr);
    }

    private static boolean isSet(String port) {
        return port != null && !port.isBlank();
    }

    /**
     * Only the three Ethernet types have ports. Any other type throws IllegalArgumentException
     * here, while getPortStr returns null for it.
     */
    public void setPort(DalmeMexType type, int port) {
        switch (type) {
            case ETHREST -> restPortStr = String.valueOf(port);
            case ETHTCP -> tcpPortStr = String.valueOf(port);
            case ETHTELNET -> telnetPortStr = String.valueOf(port);
            default -> throw new IllegalArgumentException("No port for " + type);
        }
    }

    /**
     * @return the port string of the interface type, null for a type without one
     */
    public String getPortStr(DalmeMexType type) {
        return switch (type) {
            case ETHREST -> restPortStr;
            case ETHTCP -> tcpPortStr;
            case ETHTELNET -> telnetPortStr;
            default -> null;
        };
    }

    public boolean isManualIdentify() {
        return manualIdentify;
    }

    public void setManualIdentify(boolean manualIdentify) {
        this.manualIdentify = manualIdentify;
    }

    /**
     * Unset values add nothing. A second interface reporting another address records an "IP
     * Address" conflict, and details keeps the first address.
     */
    public void mergeLocateInfo(Map<String, String> details, List<String> detailsConflicts) {
        IDNInfo.mergeValue(details, detailsConflicts, "HostName", hostName);
        IDNInfo.mergeValue(details, detailsConflicts, "IP Address", ipAddr);
        IDNInfo.mergeValue(details, detailsConflicts, "REST Port", restPortStr);
        IDNInfo.mergeValue(details, detailsConflicts, "TCP Port", tcpPortStr);
        IDNInfo.mergeValue(details, detailsConflicts, "Telnet Port", telnetPortStr);
    }
}
