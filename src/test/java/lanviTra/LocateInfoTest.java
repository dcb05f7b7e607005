/*
 * Tests that a locate reply is decoded into a LocateDataBlock, an IDNInfo and a FixtureIdnInfo,
 * and that *idn? reply lines are parsed and merged into a details map. locatePacket builds the
 * bytes that UDPPacketDecoder.decodeLocatePacket reads: a host name padded to 16 characters and
 * ended by CRLF, then each tag byte followed directly by its ASCII value. After decoding, each
 * info object's merge method adds its values to one shared map, and values that clash with ones
 * already in the map are listed as conflicts.
 */
package lanviTra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class LocateInfoTest {

    /**
     * Tags and values alternate, so tagsAndValues needs an even length, with an Integer at each
     * even index and a String after it; for example, (0x80, "Power Module") writes the byte 0x80
     * and then the 12 name bytes.
     */
    private static DatagramPacket locatePacket(Object... tagsAndValues) throws Exception {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        data.writeBytes(String.format("%-16s\r\n", "module-b").getBytes());
        for (int i = 0; i < tagsAndValues.length; i += 2) {
            data.write((Integer) tagsAndValues[i]);
            data.writeBytes(((String) tagsAndValues[i + 1]).getBytes());
        }
        DatagramPacket packet = new DatagramPacket(data.toByteArray(), data.size());
        // The decoder takes the module's IP address from the packet's source, so it is set here as
        // a received packet would carry it.
        packet.setAddress(InetAddress.getByName("127.0.0.1"));
        return packet;
    }

    @Test
    void decodeReadsEveryFieldAndSkipsUnknownTags() throws Exception {
        LocateDataBlock block = new LocateDataBlock();
        IDNInfo idnInfo = new IDNInfo();
        FixtureIdnInfo fixture = new FixtureIdnInfo();
        // Tag 0x9F is expected to be skipped without setting packetError, while every other tag
        // reaches a getter or a merged field asserted below.
        UDPPacketDecoder.decodeLocatePacket(locatePacket(0x80, "Power Module", 0x81, "v1.5", 0x83, "1999-01-002",
                0x84, "80", 0x85, "9760", 0x86, "2000-01-001", 0x87, "3", 0x88, "23", 0x9F, "odd",
                0x8C, "Test Rig", 0x8D, "1.2"), block, idnInfo, fixture);

        assertFalse(block.packetError);
        assertEquals("127.0.0.1", block.getIpAddr());
        assertEquals(List.of("80", "9760", "23"), List.of(block.getRestPortStr(), block.getTcpPortStr(), block.getTelnetPortStr()));
        assertEquals("Power Module", idnInfo.getProdString());
        assertEquals("1999-01-002", idnInfo.getSerialNo());
        // The enclosure serial from tag 0x86 is expected with QTL put in front of it: 2000-01-001
        // becomes QTL2000-01-001.
        assertEquals("QTL2000-01-001", idnInfo.getEnclosureSerialNo());

        // postSetup carries the values into a merge, with the host name and the fixture's
        Map<String, String> details = new LinkedHashMap<>();
        idnInfo.mergeIdnInfo(details, List.of());
        block.mergeLocateInfo(details, List.of());
        fixture.mergeFixtureIdnInfo(details, List.of());
        assertEquals("Power Module", details.get("Name"));
        assertEquals("v1.5", details.get("Bootloader"));
        assertEquals("3", details.get("Position"));
        // trim() is used because the host name comes from the 16-character padded header and may
        // keep its trailing spaces.
        assertEquals("module-b", details.get("HostName").trim());
        assertEquals("Test Rig", details.get("Fixture Name"));
        assertEquals("1.2", details.get("Fixture FPGA"));
    }

    @Test
    void aPacketWithoutSerialNumberIsAnError() throws Exception {
        LocateDataBlock block = new LocateDataBlock();
        // Without tag 0x83 the packet counts as an error, yet the TCP port from tag 0x85 is still
        // kept, and the missing tag 0x84 leaves hasRestPort false.
        UDPPacketDecoder.decodeLocatePacket(locatePacket(0x80, "Power Module", 0x85, "9760"), block, new IDNInfo(), new FixtureIdnInfo());
        assertTrue(block.packetError);
        assertTrue(block.hasTCPPort());
        assertFalse(block.hasRestPort());
    }

    @Test
    void idnRepliesParseByKeyAndMergesRecordConflicts() {
        // Each line splits at its first colon only, so the Fixture value keeps "Rig: A"; the
        // prompt line ">" has no colon and gives no key.
        IDNInfo idnInfo = new IDNInfo(List.of("Name: Power Module", "Part#: QTL1079-04", "Fixture: QTL1234-01 Rig: A", ">"));
        assertEquals("QTL1079-04", idnInfo.valueOf("Part#"));
        assertEquals("QTL1234-01 Rig: A", idnInfo.valueOf("Fixture"));
        assertEquals("Power Module", idnInfo.getProdString());
        assertNull(idnInfo.valueOf(">"));

        // A value already in the map wins and the clash is recorded as "existing / new", while
        // keys not yet in the map, such as Part#, are added.
        Map<String, String> details = new LinkedHashMap<>(Map.of("Name", "Other Module"));
        List<String> conflicts = new ArrayList<>();
        idnInfo.mergeIdnInfo(details, conflicts);
        assertEquals("Other Module", details.get("Name"));
        assertEquals("QTL1079-04", details.get("Part#"));
        assertEquals(List.of("Name: Other Module / Power Module"), conflicts);
    }
}
