/*
 * Exercises USB_IO through a JalneLin set up with the fields USBScanner fills once it finds a
 * module, each test building a UsbModuleStandIn for a chosen product id. A command opens and locks
 * the device, collects the answer and closes it again, unless holdOpen was called, after which
 * only forceClose releases it. Further tests cover the 64-byte command limit, binary, bulk, stream
 * and raw transfers, the sync ack's wait on cmdLock, boot mode, failure to open and chip
 * identification by product id.
 */
package jalneLin;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import commandBase.CmdStruct;

import dalmeMex.DeviceChipType;

import java.util.List;

import org.junit.jupiter.api.Test;

import standin.ModuleCommands;
import standin.UsbModuleStandIn;

class USB_IOTest {

    /**
     * A module as USBScanner sets it up once found.
     */
    private static JalneLin jalneLin(UsbModuleStandIn standIn) {
        JalneLin jalneLin = new JalneLin(standIn.device, "test");
        jalneLin.commandEndpoint = UsbModuleStandIn.COMMAND_ENDPOINT;
        jalneLin.streamEndpoint = UsbModuleStandIn.STREAM_ENDPOINT;
        jalneLin.endpointSize = UsbModuleStandIn.PACKET_SIZE;
        jalneLin.createIO();
        return jalneLin;
    }

    private static UsbModuleStandIn standIn(int productId) {
        return new UsbModuleStandIn(USBScannerTest.MODULE, productId, "Logger Module", "1999-01-003");
    }

    @Test
    void aTextCommandOpensLocksAnswersAndClosesAgain() {
        UsbModuleStandIn standIn = standIn(JalneLin.pidDirectWinUsb);
        JalneLin jalneLin = jalneLin(standIn);
        // After the answer the device is closed and the module's lock released, so each plain
        // command is a complete open-lock-close cycle.
        CmdStruct cmd = new CmdStruct("*serial?\r\n");
        jalneLin.executeCommand(cmd);

        assertFalse(cmd.commsError);
        assertEquals(List.of("1999-01-003", ">"), cmd.response);
        assertFalse(jalneLin.isOpen());
        assertFalse(standIn.commands.isLocked());
    }

    @Test
    void aHeldModuleStaysLockedUntilForcedClosed() {
        UsbModuleStandIn standIn = standIn(JalneLin.pidDirectWinUsb);
        JalneLin jalneLin = jalneLin(standIn);
        jalneLin.holdOpen();
        assertTrue(standIn.commands.isLocked());
        // close refuses while the device is held and leaves it open.
        assertFalse(jalneLin.close());
        assertTrue(jalneLin.isOpen());
        jalneLin.forceClose();
        assertFalse(standIn.commands.isLocked());
        assertFalse(jalneLin.isOpen());
    }

    @Test
    void anOverLongCommandIsRefusedUnsent() {
        JalneLin jalneLin = jalneLin(standIn(JalneLin.pidDirectWinUsb));
        // 5 characters plus 10 spaces plus 60 letters make 75, over the 64-byte buffer, so the
        // command is refused with this message and nothing is sent.
        CmdStruct cmd = new CmdStruct("*idn?" + " ".repeat(10) + "x".repeat(60));
        jalneLin.executeCommand(cmd);
        assertEquals(List.of("Fail: Command to send exceeded max buffer size 64"), cmd.response);
    }

    @Test
    void binaryBulkStreamSyncAndRawTransfers() {
        UsbModuleStandIn standIn = standIn(JalneLin.pidDirectWinUsb);
        JalneLin jalneLin = jalneLin(standIn);

        CmdStruct frame = new CmdStruct(USB_IO.LOCK_USB_COMMAND);
        jalneLin.executeBinaryCommand(frame);
        // The module answers the lock frame by setting byte 2 to 1.
        assertEquals(1, frame.bArray[2]);

        CmdStruct bulk = new CmdStruct("*serial?");
        jalneLin.executeBulkDataCommand(bulk);
        assertEquals(List.of("1999-01-003", ">"), bulk.response);

        // Exactly one sync ack reaches the module.
        jalneLin.sendSyncAck();
        assertEquals(1, standIn.getSyncAcks());

        // Stream and raw transfers run on a device kept open by holdOpen, and forceClose releases
        // it at the end.
        jalneLin.holdOpen();
        standIn.stream(new byte[]{1, 2, 3});
        assertArrayEquals(new byte[]{1, 2, 3}, jalneLin.readStream());
        assertTrue(jalneLin.writeData("*serial?".getBytes()));
        // The raw read gives the bare serial without the prompt line that the command path adds.
        assertEquals("1999-01-003", new String(jalneLin.readData()));
        jalneLin.forceClose();
    }

    @Test
    void aSyncAckWaitsForTheCommandInProgress() throws Exception {
        UsbModuleStandIn standIn = standIn(JalneLin.pidDirectWinUsb);
        // Built directly rather than through JalneLin so the test can take cmdLock itself.
        USB_IO usbIO = new USB_IO(standIn.device, null, UsbModuleStandIn.COMMAND_ENDPOINT,
                UsbModuleStandIn.STREAM_ENDPOINT, UsbModuleStandIn.PACKET_SIZE);
        // the lock as a command in progress on another thread holds it
        usbIO.cmdLock.acquire();
        // sendSyncAck blocks on cmdLock, so the 500 ms join times out with no ack sent; after the
        // release exactly one ack arrives.
        Thread ack = Thread.ofVirtual().start(usbIO::sendSyncAck);
        ack.join(500);
        assertEquals(0, standIn.getSyncAcks());
        usbIO.cmdLock.release();
        ack.join();
        assertEquals(1, standIn.getSyncAcks());
    }

    @Test
    void enterBootModeSendsTheBootloadFrame() {
        UsbModuleStandIn standIn = standIn(JalneLin.pidDirectWinUsb);
        assertTrue(jalneLin(standIn).enterBootMode());
        // The bootload frame puts the module into boot mode.
        assertTrue(standIn.commands.isInBootMode());
    }

    @Test
    void aModuleThatCannotOpenSetsCommsError() {
        UsbModuleStandIn standIn = standIn(JalneLin.pidDirectWinUsb);
        standIn.setInUseElsewhere(true);
        CmdStruct cmd = new CmdStruct("*serial?");
        jalneLin(standIn).executeCommand(cmd);
        // A module in use elsewhere cannot be opened, so the command ends with commsError set.
        assertTrue(cmd.commsError);
    }

    @Test
    void identifyDeviceByProductId() {
        // The two bootloader product ids give their own chip types and QTL1079-01, but only the
        // 4550 one reports bootloader version 1.5; the 87J50 one reports 0.
        JalneLin boot4550 = jalneLin(standIn(JalneLin.pidUsbBoot4550));
        boot4550.identifyDevice();
        assertEquals(DeviceChipType.PIC18F4550, boot4550.getChipType());
        assertEquals("QTL1079-01", boot4550.getPartNo());
        assertEquals(1.5f, boot4550.getBootloaderVer());
        // the part number's own entry in DeviceFeatures.xml, not USB::default
        assertFalse(boot4550.getMyFeatures().canProgram);

        JalneLin boot87J50 = jalneLin(standIn(JalneLin.pidUsbBoot87J50));
        boot87J50.identifyDevice();
        assertEquals(DeviceChipType.PIC18F87J50, boot87J50.getChipType());
        assertEquals("QTL1079-01", boot87J50.getPartNo());
        assertEquals(0f, boot87J50.getBootloaderVer());

        // An id matching neither bootloader id is taken as a PIC32MZ with version 0 and uses
        // LOCK_USBSTREAM_COMMAND as its lock frame.
        JalneLin direct = jalneLin(standIn(0x1234));
        direct.identifyDevice();
        assertEquals(DeviceChipType.PIC32MZ, direct.getChipType());
        assertEquals(0f, direct.getBootloaderVer());
        assertArrayEquals(USB_IO.LOCK_USBSTREAM_COMMAND, direct.useLockString);
    }
}
