package lanviTra;

import Elsano.CIGlobals;

import commandBase.CmdStruct;

import dalmeMex.DalmeMexType;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Text commands as HTTP GETs of "/" plus the URL-encoded command; the body holds the reply lines.
 * open() only checks that the module's port takes a connection.
 */
public class Rest_IO extends EthIOBase {
    private static final Logger LOGGER = LoggerFactory.getLogger(Rest_IO.class);

    /**
     * volatile, so a thread other than the one that opened sees the flag. It is only a flag: no
     * connection is kept between commands.
     */
    private volatile boolean opened = false;

    public Rest_IO(String address, int port) {
        super(address, port);
    }

    @Override
    public DalmeMexType getCommsType() {
        return DalmeMexType.ETHREST;
    }

    @Override
    public boolean isOpen() {
        return opened;
    }

    @Override
    public boolean open() {
        if (opened) return true;
        // The probe socket is closed at once by try-with-resources; "open" only means that the
        // port accepted a connection once.
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(address, port), CIGlobals.defaultTCPTimeout);
            remoteIPAddress = socket.getInetAddress();
            opened = true;
        } catch (IOException e) {
            LOGGER.debug("Could not connect to " + address + ":" + port, e);
        }
        return opened;
    }

    @Override
    protected void disconnect() {
        // Nothing to close, since each command makes and drops its own HTTP connection.
        opened = false;
    }

    @Override
    protected void doTextIO(CmdStruct cmd) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) URI.create("http://" + address + ":" + port + "/"
                + URLEncoder.encode(rawCommand(cmd), StandardCharsets.US_ASCII)).toURL().openConnection();
        connection.setConnectTimeout(CIGlobals.defaultTCPTimeout);
        connection.setReadTimeout(CIGlobals.defaultTCPTimeout);
        try {
            // Any status other than 200 becomes an IOException, so execute() marks the command
            // failed and drops the connection.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " from " + address + ":" + port);
            }
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(connection.getInputStream(), StandardCharsets.US_ASCII))) {
                // Blank lines are dropped. There is no prompt line to wait for, because the reply
                // ends with the body.
                reader.lines().map(String::trim).filter(line -> !line.isEmpty()).forEach(cmd::addReplyStr);
            }
        } finally {
            connection.disconnect();
        }
    }

    @Override
    protected void doBinaryIO(CmdStruct cmd) throws IOException {
        // A binary command here always ends with commsError set, through execute()'s IOException
        // handling.
        throw new IOException("REST carries no binary commands");
    }

    @Override
    public boolean writeData(byte[] data) {
        return false;
    }

    @Override
    public byte[] readData() {
        return null;
    }

    @Override
    public byte[] readStream() {
        return null;
    }
}
