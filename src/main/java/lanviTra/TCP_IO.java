package lanviTra;

import Elsano.CIGlobals;

import commandBase.CmdStruct;

import dalmeMex.DalmeMexType;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Text and binary commands over a TCP socket: a command goes with CR LF, and its reply lines,
 * ending with CR LF, run up to the prompt line.
 */
public class TCP_IO extends EthIOBase {
    private static final Logger LOGGER = LoggerFactory.getLogger(TCP_IO.class);

    private Socket socket = null;
    private InputStream in;
    private OutputStream out;

    public TCP_IO(String address, int port) {
        super(address, port);
    }

    @Override
    public DalmeMexType getCommsType() {
        return DalmeMexType.ETHTCP;
    }

    @Override
    public boolean isOpen() {
        return socket != null && !socket.isClosed();
    }

    @Override
    public boolean open() {
        if (isOpen()) return true;
        try {
            Socket newSocket = new Socket();
            newSocket.connect(new InetSocketAddress(address, port), CIGlobals.defaultTCPTimeout);
            // Reads time out after the same CIGlobals.defaultTCPTimeout, so a silent module raises
            // SocketTimeoutException, an IOException, instead of blocking.
            newSocket.setSoTimeout(CIGlobals.defaultTCPTimeout);
            in = newSocket.getInputStream();
            out = newSocket.getOutputStream();
            // socket is assigned last, so isOpen() stays false if any earlier step throws.
            socket = newSocket;
            remoteIPAddress = newSocket.getInetAddress();
            return true;
        } catch (IOException e) {
            LOGGER.debug("Could not connect to " + address + ":" + port, e);
            return false;
        }
    }

    @Override
    protected void disconnect() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                LOGGER.debug("Error closing connection to " + address + ":" + port, e);
            }
            // Nulled even when close() throws, so isOpen() reports closed and the next open()
            // makes a new socket.
            socket = null;
        }
    }

    @Override
    protected void doTextIO(CmdStruct cmd) throws IOException {
        // E.g. "*idn?" goes out as the bytes of "*idn?\r\n"; characters outside ASCII are sent as
        // '?'.
        out.write((rawCommand(cmd) + "\r\n").getBytes(StandardCharsets.US_ASCII));
        out.flush();
        readReply(cmd);
    }

    /**
     * Adds each trimmed, non-empty line up to and including the prompt.
     */
    protected void readReply(CmdStruct cmd) throws IOException {
        String line;
        do {
            // readLine stops at LF, and trim drops the CR. A line starting with ">" is the prompt:
            // it ends the reply and is kept in it. Without a prompt the loop ends only on timeout
            // or EOF.
            line = readLine().trim();
            if (!line.isEmpty()) {
                cmd.addReplyStr(line);
            }
        } while (!line.startsWith(">"));
    }

    private String readLine() throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        // The LF itself is not added to the line.
        while ((b = in.read()) != '\n') {
            if (b < 0) {
                throw new EOFException("Connection closed by " + address + ":" + port);
            }
            line.write(b);
        }
        return line.toString(StandardCharsets.US_ASCII);
    }

    @Override
    protected void doBinaryIO(CmdStruct cmd) throws IOException {
        out.write(cmd.binCommand);
        out.flush();
        cmd.bArray = readAvailable();
    }

    /**
     * Waits for the first byte, then takes what has arrived with it.
     */
    private byte[] readAvailable() throws IOException {
        // Takes at most buffer.length bytes; anything beyond stays in the stream for the next
        // read.
        byte[] buffer = new byte[1472];
        int len = in.read(buffer);
        if (len < 0) {
            throw new EOFException("Connection closed by " + address + ":" + port);
        }
        // available() counts only bytes already received, so the loop stops as soon as nothing
        // more is waiting, even if the reply continues later.
        while (len < buffer.length && in.available() > 0) {
            len += in.read(buffer, len, Math.min(in.available(), buffer.length - len));
        }
        return Arrays.copyOf(buffer, len);
    }

    @Override
    public boolean writeData(byte[] data) {
        if (!isOpen()) return false;
        try {
            out.write(data);
            out.flush();
            return true;
        } catch (IOException e) {
            LOGGER.error("Write to " + address + ":" + port + " failed", e);
            return false;
        }
    }

    @Override
    public byte[] readData() {
        // Returns null both when the connection is closed and when the read fails or times out.
        if (!isOpen()) return null;
        try {
            return readAvailable();
        } catch (IOException e) {
            LOGGER.debug("Read from " + address + ":" + port + " failed", e);
            return null;
        }
    }

    @Override
    public byte[] readStream() {
        // There is no separate stream mode; this is the same read as readData().
        return readData();
    }
}
