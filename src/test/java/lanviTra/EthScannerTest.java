/*
 * Tests EthScanner's discovery against an EthModuleStandIn whose start flags turn on UDP locate
 * replies or mDNS services. Each test waits with await for the listed interfaces to reach an
 * expected state, and after every test the scanner is shut down and any module stopped. Cases
 * cover one entry per served port, refresh after a forced rescan, pinging of silent entries,
 * manual identification by IP address, and interfaces made from mDNS services.
 */
package lanviTra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dalmeMex.DalmeMexBase;
import dalmeMex.DalmeMexType;

import java.time.Duration;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.EthModuleStandIn;
import standin.ModuleCommands;

class EthScannerTest {

    static final ModuleCommands MODULE = new ModuleCommands("1999-01-001", "Power Module", "QTL1079-04", "QTL1234-01", "Test Rig");

    private EthModuleStandIn standIn;
    private final EthScanner scanner = new EthScanner("test");

    @AfterEach
    void stop() throws Exception {
        scanner.shutdown();
        if (standIn != null) {
            standIn.stop();
        }
    }

    /**
     * Polls every 50 ms until the timeout, then checks once more and asserts, so a condition met
     * on the last poll still passes.
     */
    static void await(BooleanSupplier condition, Duration timeout) throws InterruptedException {
        long end = System.currentTimeMillis() + timeout.toMillis();
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean(), "condition not met within " + timeout);
    }

    private List<LanviTra> listed() {
        // Every detected interface here is an Ethernet one, so each is cast to LanviTra.
        return scanner.getDetectedDevicesList().stream().map(ci -> (LanviTra) ci).toList();
    }

    @Test
    void discoveryListsEachPortOnceAndARepeatedReplyRefreshesIt() throws Exception {
        standIn = new EthModuleStandIn(MODULE, "module-a", 9760, 18080, 12323);
        standIn.start(true, false);
        scanner.setEnableMdns(false);
        scanner.startScan();

        // One locate reply with three served ports yields three entries, each carrying the
        // unprefixed serial and the product.
        await(() -> listed().size() == 3, Duration.ofSeconds(5));
        assertEquals(Set.of("REST:18080", "TCP:9760", "TELNET:12323"),
                listed().stream().map(ci -> ci.getInterfaceAsString() + ":" + ci.getPortNumber()).collect(Collectors.toSet()));
        for (LanviTra ci : listed()) {
            assertEquals("127.0.0.1", ci.getDalmeMexAddress());
            assertEquals("1999-01-001", ci.getCommsSerialNo());
            assertEquals("Power Module", ci.getProductStr());
        }

        // the forced rescan pings every entry, then the module's next locate reply refreshes them
        long before = listed().getFirst().getLastScannedTime_mS();
        scanner.forceScan();
        // Every entry must have cleared its pending flag and been scanned after the recorded time.
        await(() -> listed().stream().allMatch(ci -> !ci.pendingResponseTimeout && ci.getLastScannedTime_mS() > before),
                Duration.ofSeconds(5));
        assertEquals(3, listed().size());
    }

    @Test
    void silentEntriesArePingedAfterTheirRemoveTime() throws Exception {
        standIn = new EthModuleStandIn(MODULE, "module-a", 9760, 0, 0);
        standIn.start(true, false);
        scanner.setEnableMdns(false);
        // Shortens the scan time so a silent entry reaches its remove time within the wait.
        scanner.setScanTime(300);
        scanner.startScan();
        await(() -> listed().size() == 1, Duration.ofSeconds(5));

        standIn.stop();
        // a ping on loopback always answers, so the entry stays, flagged as awaiting a reply
        await(() -> listed().getFirst().pendingResponseTimeout, Duration.ofSeconds(5));
        assertEquals(1, listed().size());
    }

    @Test
    void scanIPAddressListsAManuallyIdentifiedModuleThatARescanLeavesAlone() throws Exception {
        // The module serves only the default TCP port, where scanIPAddress, given just an address,
        // finds it.
        standIn = new EthModuleStandIn(MODULE, "module-a", EthModuleStandIn.DEFAULT_TCP_PORT, 0, 0);
        standIn.start(false, false);

        assertTrue(scanner.scanIPAddress("127.0.0.1"));
        LanviTra ci = listed().getFirst();
        assertEquals(DalmeMexType.ETHTCP, ci.getDalmeMexType());
        // Unlike locate entries, the manually identified serial carries the QTL prefix.
        assertEquals("QTL1999-01-001", ci.getCommsSerialNo());
        assertTrue(ci.isManualIndentify());

        // The forced rescan leaves the manual entry unpinged and as the single listed object.
        scanner.forceScan();
        assertFalse(ci.pendingResponseTimeout);
        assertEquals(List.of(ci), listed());
    }

    @Test
    void scanIPAddressIsFalseWhereNothingAnswers() {
        // With no module running nothing answers, so nothing is listed.
        assertFalse(scanner.scanIPAddress("127.0.0.1"));
        assertTrue(scanner.getDetectedDevicesList().isEmpty());
    }

    @Test
    void mdnsServicesBecomeInterfaces() throws Exception {
        standIn = new EthModuleStandIn(MODULE, "module-m", 9760, 0, 12323);
        // Only mDNS is on here, and the scanner keeps mDNS enabled, so up to 30 seconds are
        // allowed for the two served ports, TCP and Telnet, to appear.
        standIn.start(false, true);
        scanner.startScan();

        await(() -> listed().size() == 2, Duration.ofSeconds(30));
        for (DalmeMexBase ci : listed()) {
            assertEquals("1999-01-001", ci.getCommsSerialNo());
            assertEquals("127.0.0.1", ci.getDalmeMexAddress());
        }
        assertEquals(Set.of(DalmeMexType.ETHTCP, DalmeMexType.ETHTELNET),
                listed().stream().map(DalmeMexBase::getDalmeMexType).collect(Collectors.toSet()));
    }
}
