package lanviTra;

import commandBase.CmdStruct;

import dalmeMex.DalmeMexType;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * As TCP_IO, but the module greets a new connection with a line and a prompt, which open() reads
 * past.
 */
public class Telnet_IO extends TCP_IO {
    private static final Logger LOGGER = LoggerFactory.getLogger(Telnet_IO.class);

    /**
     * The binary frame that asks a module to enter its bootloader.
     */
    public static final byte[] ENTER_BOOTLOAD_COMMAND = new byte[]{0x02, 0x00, 0, 1, 5};

    public Telnet_IO(String address, int port) {
        super(address, port);
    }

    @Override
    public DalmeMexType getCommsType() {
        return DalmeMexType.ETHTELNET;
    }

    @Override
    public boolean open() {
        // An open connection has already had its greeting read, and reading again would wait for
        // text the module never sends.
        if (isOpen()) return true;
        if (!super.open()) return false;
        try {
            // Reads the greeting line and prompt, so the first command's reply does not begin with
            // them.
            readReply(new CmdStruct());
            return true;
        } catch (IOException e) {
            LOGGER.debug("No Telnet greeting from " + address + ":" + port, e);
            // Drops the connection so a module that never greeted is not left half-open and
            // reported as open.
            disconnect();
            return false;
        }
    }
}
