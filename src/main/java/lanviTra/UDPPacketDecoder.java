package lanviTra;

import java.net.DatagramPacket;
import java.nio.charset.StandardCharsets;

/**
 * Decodes a module's reply to the discovery packet: its host name padded to 16 characters, CR LF,
 * then fields of a tag byte (0x80 or more) followed by an ASCII value that runs to the next tag.
 */
public class UDPPacketDecoder {

    private static final int TAG_PRODUCT = 0x80;
    private static final int TAG_BOOTLOADER = 0x81;
    private static final int TAG_SERIAL = 0x83;
    private static final int TAG_REST_PORT = 0x84;
    private static final int TAG_TCP_PORT = 0x85;
    private static final int TAG_ENCLOSURE_SERIAL = 0x86;
    private static final int TAG_ENCLOSURE_POSITION = 0x87;
    private static final int TAG_TELNET_PORT = 0x88;
    private static final int TAG_FIXTURE_NAME = 0x8C;
    private static final int TAG_FIXTURE_VERSION = 0x8D;

    private UDPPacketDecoder() {
    }

    public static void decodeLocatePacket(DatagramPacket packet, LocateDataBlock locateDataBlock,
                                          IDNInfo idnInfo, FixtureIdnInfo fixtureIdnInfo) {
        byte[] data = packet.getData();
        int end = packet.getOffset() + packet.getLength();
        int idx = packet.getOffset();

        locateDataBlock.setIpAddr(packet.getAddress().getHostAddress());
        // The host name runs to the first CR or LF. Without either, the whole packet is the name
        // and no fields follow.
        while (idx < end && data[idx] != '\r' && data[idx] != '\n') {
            idx++;
        }
        // The name is not trimmed here, so the padding to 16 characters stays.
        locateDataBlock.setHostName(new String(data, packet.getOffset(), idx - packet.getOffset(), StandardCharsets.US_ASCII));

        while (idx < end) {
            // The mask stops Java's signed bytes from reading 0x80 as -128, which would fail every
            // tag comparison.
            int tag = data[idx++] & 0xFF;
            int start = idx;
            // A value ends at the next byte of 0x80 or more, so a value can never hold such a
            // byte.
            while (idx < end && (data[idx] & 0xFF) < 0x80) {
                idx++;
            }
            // The CR read as a tag takes the LF and any text before the first real tag as its
            // value, and both are dropped.
            if (tag < 0x80) {
                continue;       // the CR LF after the host name
            }
            String value = new String(data, start, idx - start, StandardCharsets.US_ASCII).trim();
            switch (tag) {
                case TAG_PRODUCT -> idnInfo.setProdString(value);
                case TAG_BOOTLOADER -> idnInfo.setBootLoader(value);
                case TAG_SERIAL -> idnInfo.setSerialNo(value);
                case TAG_REST_PORT -> locateDataBlock.setRestPortStr(value);
                case TAG_TCP_PORT -> locateDataBlock.setTcpPortStr(value);
                // the enclosure serial gains its prefix as EthScanner gives it to an mDNS one
                case TAG_ENCLOSURE_SERIAL -> idnInfo.setEnclosureSerialNo(value.contains("QTL") ? value : "QTL" + value);
                case TAG_ENCLOSURE_POSITION -> idnInfo.setEnclosurePosition(value);
                case TAG_TELNET_PORT -> locateDataBlock.setTelnetPortStr(value);
                case TAG_FIXTURE_NAME -> fixtureIdnInfo.setName(value);
                case TAG_FIXTURE_VERSION -> fixtureIdnInfo.setFpga_1(value);
                // Unknown tags, such as 0x82, are skipped; their values have already been read
                // past.
                default -> {
                }
            }
        }

        // A reply without a serial number is flagged, but postSetup still runs on whatever fields
        // were set.
        if (idnInfo.getSerialNo() == null || idnInfo.getSerialNo().isEmpty()) {
            locateDataBlock.packetError = true;
        }
        idnInfo.postSetup();
    }
}
