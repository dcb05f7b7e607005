package lanviTra;

import Elsano.CIGlobals;

import commandBase.CmdStruct;

import dalmeMex.DalmeMexType;
import dalmeMex.IFCommsIO;

import java.io.IOException;
import java.net.InetAddress;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The connection to one Ethernet interface of a module. Each execute method opens a closed
 * connection for that one command and closes it after; one that can't be opened sets commsError.
 */
public abstract class EthIOBase implements IFCommsIO {
    private static final Logger LOGGER = LoggerFactory.getLogger(EthIOBase.class);

    protected final String address;

    public final int port;

    /**
     * The address connected to, set by open().
     */
    public InetAddress remoteIPAddress = null;

    /**
     * Set by holdOpen() and cleared only by forceClose(); while it is set, execute() leaves the
     * connection up between commands.
     */
    private boolean isHeldOpen = false;

    /**
     * Allows one command at a time per connection; fair, so waiting commands run in the order they
     * arrived.
     */
    private final Semaphore cmdLock = new Semaphore(1, true);

    protected EthIOBase(String address, int port) {
        this.address = address;
        this.port = port;
    }

    public String getIpAddress() {
        return address;
    }

    public abstract DalmeMexType getCommsType();

    /**
     * Drops the connection, held open or not.
     */
    protected abstract void disconnect();

    protected abstract void doTextIO(CmdStruct cmd) throws IOException;

    protected abstract void doBinaryIO(CmdStruct cmd) throws IOException;

    /**
     * The command as one line: CR and LF removed, then trimmed.
     */
    protected static String rawCommand(CmdStruct cmd) {
        // E.g. " *idn?\r\n" gives "*idn?". A CR or LF inside the command is dropped too, which
        // joins its parts.
        return cmd.command.replaceAll("([\\r\\n])", "").trim();
    }

    @Override
    public boolean close() {
        // A held-open connection ignores close() and reports false. Only forceClose() clears the hold.
        if (isHeldOpen) return false;
        disconnect();
        return true;
    }

    @Override
    public void holdOpen() {
        open();
        isHeldOpen = true;
    }

    @Override
    public void forceClose() {
        isHeldOpen = false;
        disconnect();
    }

    @Override
    public void executeCommand(CmdStruct cmd) {
        cmd.clearResponseFields();
        execute(cmd, true);
    }

    @Override
    public void executeBinaryCommand(CmdStruct cmd) {
        cmd.clearResponseFields();
        execute(cmd, false);
    }

    /**
     * Unlike the other two, this leaves the response fields from earlier calls in place.
     */
    @Override
    public void executeBulkDataCommand(CmdStruct cmd) {
        execute(cmd, true);
    }

    private void execute(CmdStruct cmd, boolean text) {
        try {
            // Waits at most CIGlobals.semaphoreTimeout milliseconds; on timeout the command fails
            // without touching the connection.
            if (!cmdLock.tryAcquire(CIGlobals.semaphoreTimeout, TimeUnit.MILLISECONDS)) {
                LOGGER.error("Timed out waiting for the command lock of " + address + ":" + port);
                cmd.commsError = true;
                return;
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag that tryAcquire cleared, so the caller still sees it.
            Thread.currentThread().interrupt();
            cmd.commsError = true;
            return;
        }
        try {
            // Records which transport ran the command, even when the open below fails.
            cmd.backEndDeviceHandler = getCommsType().getText();
            // Remembered so that only a connection opened here is closed here; one that was
            // already open stays open.
            boolean wasClosed = !isOpen();
            if (wasClosed) {
                open();
            }
            // Checked again instead of using open()'s result; a failed open sets commsError and
            // skips the IO.
            if (isOpen()) {
                try {
                    if (text) {
                        doTextIO(cmd);
                    } else {
                        doBinaryIO(cmd);
                    }
                } catch (IOException e) {
                    LOGGER.error("Command to " + address + ":" + port + " failed", e);
                    cmd.commsError = true;
                    // the connection can't be trusted after a failed exchange
                    forceClose();
                }
                if (wasClosed) {
                    close();
                }
            } else {
                cmd.commsError = true;
            }
        } finally {
            // Released in finally, so an exception other than IOException still frees the lock.
            cmdLock.release();
        }
    }

    @Override
    public void lockDevice() {
    }

    @Override
    public void unlockDevice() {
    }

    @Override
    public void sendSyncAck() {
    }

    @Override
    public void setForceCloseFlag() {
    }

    @Override
    public void forceLockFlag(boolean force) {
    }

    @Override
    public boolean enterBootMode() {
        return false;
    }
}
