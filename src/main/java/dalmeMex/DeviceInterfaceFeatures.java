package dalmeMex;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;

import java.io.IOException;
import java.io.InputStream;
import java.util.SortedMap;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Picks the features of one interface from the master list in DeviceFeatures.xml, by the
 * interface type's alt text and the device's part number.
 */
public class DeviceInterfaceFeatures {

    private static final Logger LOGGER = LoggerFactory.getLogger(DeviceInterfaceFeatures.class);
    private static final String FEATURES_FILE = "/DeviceFeatures.xml";

    /**
     * Shared by every instance and filled once, under the class lock held in getFeaturesData().
     */
    private static DeviceFeaturesData featuresData = null;

    private final String appName;

    private final DeviceInterfaceData myFeatures = new DeviceInterfaceData();

    public DeviceInterfaceFeatures(String appName) {
        this.appName = appName;
    }

    /**
     * Read once, on first use; a file that can't be read gives an empty list.
     */
    private static synchronized DeviceFeaturesData getFeaturesData() {
        if (featuresData == null) {
            // Set before parsing, so a failed read still leaves a non-null object and the file is
            // not tried again.
            featuresData = new DeviceFeaturesData();
            // A missing resource gives a null stream, which unmarshal rejects with
            // IllegalArgumentException; that is caught below.
            try (InputStream in = DeviceInterfaceFeatures.class.getResourceAsStream(FEATURES_FILE)) {
                featuresData = (DeviceFeaturesData) JAXBContext.newInstance(DeviceFeaturesData.class)
                        .createUnmarshaller().unmarshal(in);
            } catch (JAXBException | IOException | IllegalArgumentException e) {
                LOGGER.error("Failed to read " + FEATURES_FILE, e);
            }
            // A file with no entries unmarshals with a null map; the empty TreeMap keeps the
            // lookups working.
            if (featuresData.getFeaturesData() == null) {
                featuresData.setFeaturesData(new TreeMap<>());
            }
        }
        return featuresData;
    }

    /**
     * Takes the entry for the part number, else the type's default, else no features at all.
     */
    public void setFeaturesByDeviceType(DalmeMexBase dalmeMex) {
        SortedMap<String, DeviceInterfaceData> features = getFeaturesData().getFeaturesData();
        // Keys are "<alt text>::<part number>", with the part number in lower case; e.g. alt text
        // "TCP" and part "AB12" look up "TCP::ab12", then "TCP::default".
        String typeKey = dalmeMex.getDalmeMexType().getAlt1Text() + "::";
        DeviceInterfaceData found = null;
        if (dalmeMex.getPartNo() != null) {
            found = features.get(typeKey + dalmeMex.getPartNo().toLowerCase());
        }
        if (found == null) {
            found = features.get(typeKey + "default");
        }
        if (found == null) {
            LOGGER.debug("{}: no features for {}", appName, typeKey);
            found = new DeviceInterfaceData();
        }
        // An unmatched device still goes through apply(), with an empty entry.
        myFeatures.apply(found);
    }

    public DeviceInterfaceData getMyFeatures() {
        return myFeatures;
    }
}
