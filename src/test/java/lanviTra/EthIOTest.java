/*
 * Runs the three Ethernet transports, TCP_IO, Rest_IO and Telnet_IO, against an EthModuleStandIn
 * serving one port for each, started before and stopped after every test. Each interface is a
 * LanviTra made as EthScanner makes one, with its IO attached, and commands go through that
 * LanviTra: a plain command connects, collects the reply lines and disconnects, while holdOpen
 * keeps the connection until forceClose. Other tests cover live streaming of replies, binary
 * frames and boot mode, raw reads and writes, and comms errors when the module stops or drops a
 * connection.
 */
package lanviTra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import commandBase.CmdStruct;

import dalmeMex.DalmeMexType;

import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.EthModuleStandIn;

class EthIOTest {

    /**
     * Ports are TCP 9760, REST 18080 and Telnet 12323, matching the IOs in allTransports.
     */
    private final EthModuleStandIn standIn = new EthModuleStandIn(EthScannerTest.MODULE, "module-a", 9760, 18080, 12323);

    @BeforeEach
    void start() throws Exception {
        standIn.start(false, false);
    }

    @AfterEach
    void stop() throws Exception {
        standIn.stop();
    }

    /**
     * An interface as EthScanner makes it from a locate reply.
     */
    static LanviTra lanviTra(DalmeMexType type, EthIOBase io) {
        LocateDataBlock locateDataBlock = new LocateDataBlock();
        locateDataBlock.setIpAddr("127.0.0.1");
        // Records the IO's port under the given type, as the locate reply would.
        locateDataBlock.setPort(type, io.port);
        IDNInfo idnInfo = new IDNInfo();
        idnInfo.setSerialNo("1999-01-001");
        LanviTra ci = new LanviTra(type, locateDataBlock, idnInfo, "test");
        ci.setEth_IO(io);
        return ci;
    }

    private static List<LanviTra> allTransports() {
        // The order TCP, REST, Telnet matters: the binary test picks transports by index.
        return List.of(lanviTra(DalmeMexType.ETHTCP, new TCP_IO("127.0.0.1", 9760)),
                lanviTra(DalmeMexType.ETHREST, new Rest_IO("127.0.0.1", 18080)),
                lanviTra(DalmeMexType.ETHTELNET, new Telnet_IO("127.0.0.1", 12323)));
    }

    @Test
    void eachTransportAnswersATextCommandWithItsLinesAndClosesAfter() {
        for (LanviTra ci : allTransports()) {
            CmdStruct cmd = new CmdStruct("*idn?");
            ci.executeCommand(cmd);
            assertFalse(cmd.commsError, ci.getInterfaceAsString());
            // Every transport returns the same lines, prompt included, and names itself as the
            // command's backEndDeviceHandler.
            assertEquals(List.of("Name: Power Module", "Part#: QTL1079-04", "Serial#: 1999-01-001", "Bootloader: v1.5",
                    "Fixture: QTL1234-01 Test Rig", ">"), cmd.response, ci.getInterfaceAsString());
            assertEquals(ci.getInterfaceAsString(), cmd.backEndDeviceHandler);
            assertFalse(ci.isOpen());
        }
    }

    @Test
    void repliesStreamIntoLiveResponseStrs() {
        CmdStruct cmd = new CmdStruct("*serial?");
        // With a live queue set, the lines go to the queue as they arrive and response stays
        // empty.
        cmd.liveResponseStrs = new LinkedBlockingQueue<>();
        lanviTra(DalmeMexType.ETHTCP, new TCP_IO("127.0.0.1", 9760)).executeCommand(cmd);
        assertEquals(List.of("1999-01-001", ">"), List.copyOf(cmd.liveResponseStrs));
        assertTrue(cmd.response.isEmpty());
    }

    @Test
    void aHeldConnectionOutlivesCloseUntilForced() {
        LanviTra ci = lanviTra(DalmeMexType.ETHTELNET, new Telnet_IO("127.0.0.1", 12323));
        ci.holdOpen();
        // close refuses while held, and the next command runs over the same connection.
        assertFalse(ci.close());
        CmdStruct cmd = new CmdStruct("*serial?");
        ci.executeCommand(cmd);
        assertEquals(List.of("1999-01-001", ">"), cmd.response);
        assertTrue(ci.isOpen());
        ci.forceClose();
        assertFalse(ci.isOpen());
    }

    @Test
    void binaryFramesAndBootModeGoOverTcpAndTelnetButNotRest() {
        List<LanviTra> transports = allTransports();
        CmdStruct lock = new CmdStruct(new byte[]{0x02, 0, 0, 1, 4});
        // The first transport is TCP; the module answers the frame by setting byte 2 to 1.
        transports.getFirst().executeBinaryCommand(lock);
        assertEquals(1, lock.bArray[2]);

        assertTrue(transports.get(0).enterBootMode());
        assertTrue(transports.get(2).enterBootMode());
        assertTrue(EthScannerTest.MODULE.isInBootMode());
        // REST cannot carry the bootload frame, so enterBootMode returns false there while TCP and
        // Telnet succeed.
        assertFalse(transports.get(1).enterBootMode());
    }

    @Test
    void rawWriteAndReadOnAnOpenConnection() {
        LanviTra ci = lanviTra(DalmeMexType.ETHTCP, new TCP_IO("127.0.0.1", 9760));
        // Raw transfers need an explicit open; the reply keeps its CR LF, so only its start is
        // checked.
        assertTrue(ci.open());
        assertTrue(ci.writeData("*serial?\r\n".getBytes()));
        assertTrue(new String(ci.readData()).startsWith("1999-01-001\r\n"));
        ci.forceClose();
    }

    @Test
    void aStoppedModuleSetsCommsError() throws Exception {
        standIn.stop();
        for (LanviTra ci : allTransports()) {
            CmdStruct cmd = new CmdStruct("*idn?");
            ci.executeCommand(cmd);
            assertTrue(cmd.commsError, ci.getInterfaceAsString());
            // With nothing listening, every transport sets commsError and open fails.
            assertFalse(ci.open(), ci.getInterfaceAsString());
        }
    }

    @Test
    void aModuleThatDropsAHeldConnectionSetsCommsErrorAndTheNextCommandReconnects() throws Exception {
        LanviTra ci = lanviTra(DalmeMexType.ETHTCP, new TCP_IO("127.0.0.1", 9760));
        ci.holdOpen();
        CmdStruct cmd = new CmdStruct("*serial?");
        ci.executeCommand(cmd);
        // Stopping the module drops the held connection, so the next command sets commsError and
        // the interface ends closed.
        standIn.stop();
        ci.executeCommand(cmd);
        assertTrue(cmd.commsError);
        assertFalse(ci.isOpen());

        standIn.start(false, false);
        // After a restart the same CmdStruct succeeds with commsError cleared, showing the
        // interface reconnects on its own.
        ci.executeCommand(cmd);
        assertFalse(cmd.commsError);
        assertEquals(List.of("1999-01-001", ">"), cmd.response);
    }
}
