/*
 * Checks how identifyDevice picks a DeviceInterfaceData: a DalmeMexBase is built with a type and
 * part number, identified, and the features it settled on are read back.
 */
package dalmeMex;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class DeviceInterfaceFeaturesTest {

    private static DeviceInterfaceData featuresOf(DalmeMexType type, String partNo) {
        DalmeMexBase ci = new DalmeMexBase(type, "test");
        ci.setPartNo(partNo);
        ci.identifyDevice();
        return ci.getMyFeatures();
    }

    @Test
    void aPartNumberEntryComesBeforeTheTypeDefault() {
        // Only QTL1079-01 comes out unable to program over USB; the other part number, an unlisted
        // one and a serial interface with no part number all can.
        assertFalse(featuresOf(DalmeMexType.USB, "QTL1079-01").canProgram);
        assertTrue(featuresOf(DalmeMexType.USB, "QTL1079-04").canProgram);
        assertTrue(featuresOf(DalmeMexType.USB, "QTL9999-99").canProgram);
        assertTrue(featuresOf(DalmeMexType.SERIAL, null).canProgram);
    }

    @Test
    void aTypeWithoutEntryHasNoFeatures() {
        DeviceInterfaceData features = featuresOf(DalmeMexType.VIRTUAL, "QTL1079-01");
        // VIRTUAL yields all three flags false whatever the part number.
        assertFalse(features.canProgram || features.canStream || features.isMultiMode);
    }
}
