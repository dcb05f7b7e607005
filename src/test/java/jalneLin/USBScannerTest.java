/*
 * Tests how USBScanner identifies a module: getInterfaceInformation runs on a JalneLin built from
 * a UsbModuleStandIn's device, and the validity, in-use flag, product, comms serial, fixture
 * details and endpoints it sets are checked. One test instead starts the scanning thread with no
 * modules attached and shuts it down.
 */
package jalneLin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Scan.DeviceScanState;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import standin.ModuleCommands;
import standin.UsbModuleStandIn;

class USBScannerTest {

    /**
     * Also used by USB_IOTest, whose modules answer with this serial and product.
     */
    static final ModuleCommands MODULE = new ModuleCommands("1999-01-003", "Logger Module", "QTL1079-01", "QTL1234-01", "Cal Rig");

    private final USBScanner scanner = new USBScanner("test");

    USBScannerTest() throws Exception {
    }

    private JalneLin identified(UsbModuleStandIn standIn) {
        JalneLin jalneLin = new JalneLin(standIn.device, "test");
        scanner.getInterfaceInformation(jalneLin);
        return jalneLin;
    }

    @Test
    void aStartedScanRunsAndListsNothingWithoutModules() throws Exception {
        scanner.startScan();
        // The state reads INPROGRESS straight after startScan and returns to NA only after
        // shutdown.
        assertEquals(DeviceScanState.INPROGRESS, scanner.getScanState());
        Thread.sleep(1000);
        assertTrue(scanner.getDetectedDevicesList().isEmpty());
        scanner.shutdown();
        assertEquals(DeviceScanState.NA, scanner.getScanState());
    }

    @Test
    void aNewModuleGetsProductSerialAndFixtureName() {
        UsbModuleStandIn standIn = new UsbModuleStandIn(MODULE, JalneLin.pidDirectWinUsb, "Logger Module", "1999-01-003");
        JalneLin jalneLin = identified(standIn);

        assertTrue(jalneLin.isValid);
        assertFalse(jalneLin.isInUse);
        assertEquals("Logger Module", jalneLin.getProductStr());
        // The descriptor serial 1999-01-003 becomes the comms serial with a QTL prefix.
        assertEquals("QTL1999-01-003", jalneLin.getCommsSerialNo());
        Map<String, String> details = new HashMap<>();
        jalneLin.mergeDetails(details, List.of());
        assertEquals("Cal Rig", details.get("Fixture Name"));
        assertEquals(UsbModuleStandIn.COMMAND_ENDPOINT, jalneLin.commandEndpoint);
        assertEquals(UsbModuleStandIn.PACKET_SIZE, jalneLin.endpointSize);
        // Identification leaves the device closed once it has read what it needs.
        assertFalse(standIn.device.isOpened());
    }

    @Test
    void anUnknownDescriptorSerialIsAskedForWithSerialCommand() {
        // With Unknown as the descriptor serial, the serial comes from the module's answer instead
        // and ends with the same prefixed value.
        JalneLin jalneLin = identified(new UsbModuleStandIn(MODULE, JalneLin.pidDirectWinUsb, "Logger Module", "Unknown"));
        assertTrue(jalneLin.isValid);
        assertEquals("QTL1999-01-003", jalneLin.getCommsSerialNo());
    }

    @Test
    void aModuleWithoutFixtureHasNoFixtureInfo() {
        ModuleCommands bare = new ModuleCommands("1999-01-004", "Bare Module", "QTL1079-04", null, null);
        // A module with no fixture part or name leaves getFixtureIdnInfo null rather than an empty
        // record.
        assertNull(identified(new UsbModuleStandIn(bare, JalneLin.pidDirectWinUsb, "Bare Module", "1999-01-004")).getFixtureIdnInfo());
    }

    @Test
    void aModuleInUseElsewhereEndsInvalidAndUnknown() {
        UsbModuleStandIn standIn = new UsbModuleStandIn(MODULE, JalneLin.pidDirectWinUsb, "Logger Module", "1999-01-003");
        standIn.setInUseElsewhere(true);
        JalneLin jalneLin = identified(standIn);

        // A device that cannot be opened is marked invalid and in use, and keeps the fixed unknown
        // product and serial.
        assertFalse(jalneLin.isValid);
        assertTrue(jalneLin.isInUse);
        assertEquals("Unknown", jalneLin.getProductStr());
        assertEquals("QTL0000-00-000", jalneLin.getCommsSerialNo());
    }
}
