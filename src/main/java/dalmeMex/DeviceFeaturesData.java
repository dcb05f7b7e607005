package dalmeMex;

import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.SortedMap;
import java.util.TreeMap;

/**
 * This class is intended to hold a deserialized representation of the data
 * contained in the DeviceFeatures.xml file. In other words, it contains the
 * master device features list from which a device's comms features can be
 * identified and selected.
 */
@XmlRootElement(name = "DeviceFaetures")
public class DeviceFeaturesData {

    private String lastModified;
    private SortedMap<String, DeviceInterfaceData> featuresData;

    /**
     * Fills a fixed set of entries, replacing any loaded map; keys are interface alt text, "::",
     * then a part number or "default".
     */
    public void debug() {
        featuresData = new TreeMap<>();
        featuresData.put("COM::default", new DeviceInterfaceData(new boolean[]{true, false, false}));
        featuresData.put("USB::default", new DeviceInterfaceData(new boolean[]{true, false, false}));
        featuresData.put("TCP::default", new DeviceInterfaceData(new boolean[]{true, false, false}));
        featuresData.put("TEL::default", new DeviceInterfaceData(new boolean[]{false, false, false}));
        featuresData.put("REST::default", new DeviceInterfaceData(new boolean[]{false, false, false}));
        featuresData.put("USB::qtl1079-01", new DeviceInterfaceData(new boolean[]{false, false, false}));
        featuresData.put("USB::qtl1079-04", new DeviceInterfaceData(new boolean[]{true, false, false}));
        featuresData.put("COM::qtl1079-01", new DeviceInterfaceData(new boolean[]{true, false, false}));
    }

    public String getLastModified() {
        return this.lastModified;
    }

    public void setLastModified(String lastModified) {
        this.lastModified = lastModified;
    }

    public SortedMap<String, DeviceInterfaceData> getFeaturesData() {
        return this.featuresData;
    }

    public void setFeaturesData(
        SortedMap<String, DeviceInterfaceData> featuresData) {
        this.featuresData = featuresData;
    }

    /**
     * Returns null for an empty prefix; featuresData must already be set.
     */
    public SortedMap<String, DeviceInterfaceData> filterPrefix(String prefix) {
        SortedMap<String, DeviceInterfaceData> subMap = null;
        String end;
        char nextLetter;
        if (prefix.length() > 0) {
            // the upper bound is the prefix with its last character incremented
            nextLetter = (char) (prefix.charAt(prefix.length() - 1) + 1);
            end = prefix.substring(0, prefix.length() - 1) + nextLetter;
            subMap = featuresData.subMap(prefix, end);
        }
        return subMap;
    }
}
