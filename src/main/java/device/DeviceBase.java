package device;

import dalmeMex.DalmeMexBase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The interfaces of one physical device, with the details that they report about it.
 */
public class DeviceBase {

    /**
     * Each interface's details merged as it joins; a clash goes into detailsConflicts.
     */
    public final Map<String, String> details = Collections.synchronizedMap(new LinkedHashMap<>());

    /**
     * Entries made by IDNInfo.mergeValue read "key: held / new".
     */
    public final List<String> detailsConflicts = Collections.synchronizedList(new ArrayList<>());

    /**
     * The interface-watch thread removes entries while callers read them.
     */
    private final List<DalmeMexBase> commsInterfaces = new CopyOnWriteArrayList<>();

    private final String commsSerialNo;

    private final String userSerialNumber;

    /**
     * The serial numbers come from the first interface only; interfaces added later don't change
     * them.
     */
    public DeviceBase(DalmeMexBase dalmeMex) {
        commsSerialNo = dalmeMex.getCommsSerialNo();
        userSerialNumber = dalmeMex.getUserSerialNumber();
        addDalmeMex(dalmeMex);
    }

    /**
     * Refuses an interface of a type that the device already has.
     */
    public synchronized boolean addDalmeMex(DalmeMexBase dalmeMex) {
        for (DalmeMexBase ci : commsInterfaces) {
            // Types are compared by identity, and a device holds at most one interface per type; a
            // rejected one has its details not merged.
            if (ci.getDalmeMexType() == dalmeMex.getDalmeMexType()) {
                return false;
            }
        }
        commsInterfaces.add(dalmeMex);
        dalmeMex.mergeDetails(details, detailsConflicts);
        return true;
    }

    /**
     * Details merged from the removed interface stay in details.
     */
    public synchronized void removeDalmeMex(DalmeMexBase dalmeMex) {
        commsInterfaces.remove(dalmeMex);
    }

    public List<DalmeMexBase> getCommsInterfaces() {
        return commsInterfaces;
    }

    /**
     * Returns null past the end of the list.
     */
    public DalmeMexBase getInterface(int index) {
        // Copies first, so the size check and get() see the same list while another thread removes
        // entries. A negative index still throws.
        List<DalmeMexBase> interfaces = List.copyOf(commsInterfaces);
        return index < interfaces.size() ? interfaces.get(index) : null;
    }

    /**
     * Returns the first open interface in joining order, or null when none is open.
     */
    public DalmeMexBase getOpenInterface() {
        return commsInterfaces.stream().filter(DalmeMexBase::isOpen).findFirst().orElse(null);
    }

    public String getCommsSerialNo() {
        return commsSerialNo;
    }

    public String getUserSerialNumber() {
        return userSerialNumber;
    }
}
