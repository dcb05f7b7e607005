/*
 * Drives a DeviceRef that joins a TCP LanviTra and a USB JalneLin answering for the same module,
 * with the EthModuleStandIn started before and stopped after each test. Commands go through
 * whichever interface is current, and each interface change is both put on changeQueue and passed
 * to the handled callback. The tests cover the identity fields DeviceRef merges from its
 * interfaces, switching the current interface, the access lock held around binary, bulk and boot
 * commands, and the background watch that drops an interface which stops answering.
 */
package device;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import commandBase.CmdStruct;

import dalmeMex.DalmeMexType;

import jalneLin.JalneLin;
import jalneLin.USB_IO;

import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import lanviTra.IDNInfo;
import lanviTra.LanviTra;
import lanviTra.LocateDataBlock;
import lanviTra.TCP_IO;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.EthModuleStandIn;
import standin.ModuleCommands;
import standin.UsbModuleStandIn;

class DeviceRefTest {

    /**
     * Both interfaces answer from this one ModuleCommands, so TCP and USB report the same serial
     * 1999-01-005 and the same product.
     */
    private static final ModuleCommands MODULE = new ModuleCommands("1999-01-005", "Twin Module", "QTL1079-04", "QTL1234-01", "Rig");

    /**
     * Only the TCP port 9760 is served; the zero REST and Telnet ports leave those transports off.
     */
    private final EthModuleStandIn ethStandIn = new EthModuleStandIn(MODULE, "module-t", 9760, 0, 0);
    private final List<DeviceChangeEventData> handled = new CopyOnWriteArrayList<>();
    /**
     * Holds up to ten change events, which the interface watch offers so the test can poll for
     * them.
     */
    private final ArrayBlockingQueue<DeviceChangeEventData> changeQueue = new ArrayBlockingQueue<>(10);

    @BeforeEach
    void start() throws Exception {
        ethStandIn.start(false, false);
    }

    @AfterEach
    void stop() throws Exception {
        ethStandIn.stop();
    }

    /**
     * Builds the interface as a locate reply would fill it, host name padded to 16 characters,
     * which DeviceRef later reports trimmed to module-t.
     */
    private static LanviTra tcpInterface() {
        LocateDataBlock locateDataBlock = new LocateDataBlock();
        locateDataBlock.setIpAddr("127.0.0.1");
        locateDataBlock.setHostName("module-t        ");
        locateDataBlock.setTcpPortStr("9760");
        IDNInfo idnInfo = new IDNInfo();
        idnInfo.setSerialNo("1999-01-005");
        idnInfo.setProdString("Twin Module");
        idnInfo.setEnclosureSerialNo("QTL2000-01-002");
        idnInfo.postSetup();
        LanviTra ci = new LanviTra(DalmeMexType.ETHTCP, locateDataBlock, idnInfo, "test");
        ci.setEth_IO(new TCP_IO("127.0.0.1", 9760));
        return ci;
    }

    /**
     * Sets by hand the endpoint fields USBScanner would fill, and empties the product string so
     * the USB side has no product of its own.
     */
    private static JalneLin usbInterface() {
        JalneLin jalneLin = new JalneLin(new UsbModuleStandIn(MODULE, JalneLin.pidDirectWinUsb, "Twin Module", "1999-01-005").device, "test");
        jalneLin.commandEndpoint = UsbModuleStandIn.COMMAND_ENDPOINT;
        jalneLin.endpointSize = UsbModuleStandIn.PACKET_SIZE;
        jalneLin.createIO();
        jalneLin.setProductStr("");
        return jalneLin;
    }

    @Test
    void oneDeviceOverTcpAndUsb() {
        LanviTra tcp = tcpInterface();
        DeviceRef deviceRef = new DeviceRef(changeQueue, handled::add, tcp);
        // A matching interface is accepted and the same DeviceRef is returned; USB then ranks as
        // the highest available type, and the comms serial number is the enclosure serial taken
        // from the TCP side.
        assertSame(deviceRef, deviceRef.addDalmeMex(usbInterface()));
        assertEquals(DalmeMexType.USB, deviceRef.getHighestAvailableInterfaceType());
        assertEquals("module-t", deviceRef.getHostName());
        assertEquals("QTL2000-01-002", deviceRef.getEnclosureNumber());
        assertEquals("QTL2000-01-002", deviceRef.getCommsSerialNumber());
        assertEquals("Twin Module", deviceRef.getProductStr());

        assertTrue(deviceRef.setCurrentDalmeMex(DalmeMexType.USB));
        assertEquals(DalmeMexType.USB, deviceRef.getCurrentDalmeMexType());
        // the USB interface has no product of its own, so it takes the device's
        assertEquals("Twin Module", deviceRef.getProductStr());
        // The command goes over USB now, and its response is the module's lines ending with the
        // ">" prompt.
        CmdStruct cmd = new CmdStruct("*serial?");
        deviceRef.executeCommand(cmd);
        assertEquals(List.of("1999-01-005", ">"), cmd.response);
        assertTrue(deviceRef.enquire());
        // An enquire over USB fills the details map, including the part number QTL1079-04.
        assertEquals("QTL1079-04", deviceRef.getDetailsAsMap().get("Part#"));

        assertTrue(deviceRef.setCurrentDalmeMex(DalmeMexType.ETHTCP));
        // ETHREST is not among the interfaces, so the switch fails and TCP stays current.
        assertFalse(deviceRef.setCurrentDalmeMex(DalmeMexType.ETHREST));
        assertEquals(DalmeMexType.ETHTCP, deviceRef.getCurrentDalmeMexType());
        assertTrue(deviceRef.enquire());
        assertEquals("Twin Module", deviceRef.getIdnName());
        // No conflicts exist while each interface type appears once.
        assertNull(deviceRef.getConflicts());

        assertFalse(deviceRef.isCommsConflict());
        // A second TCP interface for the same module is refused with null yet still recorded, so
        // the conflict flag turns on and two interfaces remain.
        assertNull(deviceRef.addDalmeMex(tcpInterface()));
        assertTrue(deviceRef.isCommsConflict());
        assertEquals(2, deviceRef.getCommsInterfaces().size());
    }

    @Test
    void binaryBulkAndBootModeCommandsHoldTheAccessLock() {
        // Records isDeviceAccessLock at the moment each binary or bulk call reaches the IO.
        List<Boolean> lockHeld = new CopyOnWriteArrayList<>();
        LanviTra tcp = tcpInterface();
        DeviceRef deviceRef = new DeviceRef(changeQueue, handled::add, tcp);
        // The IO is swapped after the DeviceRef exists, so DeviceRef's own calls run through these
        // overrides.
        tcp.setEth_IO(new TCP_IO("127.0.0.1", 9760) {
            @Override
            public void executeBinaryCommand(CmdStruct cmd) {
                lockHeld.add(deviceRef.isDeviceAccessLock());
                super.executeBinaryCommand(cmd);
            }

            @Override
            public void executeBulkDataCommand(CmdStruct cmd) {
                lockHeld.add(deviceRef.isDeviceAccessLock());
                super.executeBulkDataCommand(cmd);
            }
        });
        CmdStruct bulk = new CmdStruct("*serial?");
        deviceRef.executeBinaryCommand(new CmdStruct(USB_IO.LOCK_USB_COMMAND));
        deviceRef.executeBulkDataCommand(bulk);
        assertTrue(deviceRef.enterBootMode());
        assertEquals(List.of("1999-01-005", ">"), bulk.response);
        // Three entries mean enterBootMode also reached the IO through one of the overridden
        // calls, and each found the lock held; afterwards it is released.
        assertEquals(List.of(true, true, true), lockHeld);
        assertFalse(deviceRef.isDeviceAccessLock());
    }

    @Test
    void theInterfaceWatchRemovesAnInterfaceThatStopsAnswering() throws Exception {
        LanviTra tcp = tcpInterface();
        DeviceRef deviceRef = new DeviceRef(changeQueue, handled::add, tcp);
        deviceRef.addDalmeMex(usbInterface());
        // Only the TCP interface is flagged for the watch, so only its loss is expected to be
        // detected.
        deviceRef.setDeviceInterfaceScanFlag(DalmeMexType.ETHTCP, true);
        deviceRef.startDeviceInterfaceScan();
        try {
            // Gives the watch time to run while both interfaces still answer, so neither is
            // dropped early.
            Thread.sleep(1000);
            assertEquals(2, deviceRef.getCommsInterfaces().size());

            ethStandIn.stop();
            // Waits up to 10 seconds for the removal; the same event goes to the queue and to the
            // handler, leaving only USB.
            DeviceChangeEventData event = changeQueue.poll(10, TimeUnit.SECONDS);
            assertEquals(new DeviceChangeEventData(deviceRef, tcp, DeviceChangeEventTypes.InterfaceWasRemoved), event);
            assertEquals(List.of(event), handled);
            assertEquals(EnumSet.of(DalmeMexType.USB), deviceRef.getDalmeMexTypes());
        } finally {
            // Stops the watch even when an assertion fails, so its thread does not outlive the
            // test.
            deviceRef.stopDeviceInterfaceScan();
        }
    }
}
