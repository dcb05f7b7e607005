/*
 * Connects a command interface to a USB device through bulk transfers. Each command is zero-padded
 * to endpointSize and written to the command endpoint, and replies are read back from that same
 * endpoint until a read comes back empty or fails (text replies also stop at a fragment starting
 * with ">"). The execute methods and sendSyncAck serialize on cmdLock, open the device when it is
 * closed, and close it afterwards only if they opened it. Opening claims interface 0 and runs a
 * lock handshake, and closing sends the unlock handshake first; isLocked records the handshake
 * outcome and decides whether unlocking is sent.
 */
package jalneLin;

import commandBase.CmdStruct;

import dalmeMex.DalmeMexType;
import dalmeMex.IFCommsIO;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Semaphore;

import net.codecrete.usb.UsbDevice;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class USB_IO implements IFCommsIO {
    private static final Logger LOGGER = LoggerFactory.getLogger(USB_IO.class);

    /**
     * Every transfer in and out uses this timeout; when a read throws for any reason, readUSB
     * returns null, which is how the reply loops end.
     */
    private static final int TIMEOUT_MS = 300;

    /**
     * These arrays are 64 bytes and are copied into an endpointSize buffer on write, so an
     * endpointSize below 64 makes that copy throw and the write report false.
     */
    public static final byte[] LOCK_USB_COMMAND = new byte[]{
            0x02, 0x00, 0, 1, 4, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
    public static final byte[] LOCK_USBSTREAM_COMMAND = new byte[]{
            0x02, 0x00, 0, 1, 4, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, };
    public static final byte[] UNLOCK_USB_COMMAND = new byte[]{
            0x02, 0x00, 0, 1, 3, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

    /**
     * While true, close() refuses to close; only forceClose() clears it.
     */
    private boolean isHeldOpen = false;
    private boolean isLocked = false;

    private final int commandEndpoint;
    private final int streamEndpoint;
    private final int endpointSize;
    private final UsbDevice usbDevice;

    /**
     * Fair, single-permit semaphore held for a whole command-and-reply exchange so that replies
     * from concurrent callers cannot interleave on the shared endpoint.
     */
    public final Semaphore cmdLock = new Semaphore(1, true);
    /**
     * When null, no lock or unlock bytes are ever sent and the lock flag is simply set or cleared.
     */
    public byte[] useLockString;

    public USB_IO(UsbDevice usbDevice, byte[] useLockString,
                  int commandEndpoint, int streamEndpoint, int endpointSize) {
        this.usbDevice = usbDevice;
        this.useLockString = useLockString;
        this.commandEndpoint = commandEndpoint;
        this.streamEndpoint = streamEndpoint;
        this.endpointSize = endpointSize;
    }

    /**
     * A failure inside lockDevice is only logged, so open still returns true once interface 0 is
     * claimed.
     */
    @Override
    public boolean open() {
        if (isOpen()) return true;
        LOGGER.debug("Opening USB device: " + usbDevice);
        try {
            usbDevice.open();
            usbDevice.claimInterface(0);
            lockDevice();
            return true;
        } catch (Exception e) {
            LOGGER.error("Error opening USB device: " + usbDevice, e);
            // A device opened before claimInterface failed is closed again, so it is not left open.
            usbDevice.close();
            return false;
        }
    }

    /**
     * Unlocking happens before closing because the unlock exchange needs the device still open;
     * any exception from either step yields false.
     */
    @Override
    public boolean close() {
        if (isHeldOpen) return false;
        if (!isOpen()) return true;

        try {
            unlockDevice();
            usbDevice.close();
            return true;
        } catch (Exception e) {
            LOGGER.error("Error closing USB device: " + usbDevice, e);
            return false;
        }
    }

    @Override
    public boolean writeData(byte[] data) {
        return writeUSBCommandEndpoint(data);
    }

    @Override
    public byte[] readData() {
        return readUSBCommandEndpoint();
    }

    /**
     * The hold flag is set even when open() failed, so a later close() will still refuse until
     * forceClose().
     */
    @Override
    public void holdOpen() {
        open();
        isHeldOpen = true;
    }

    /**
     * Unlike close(), this ignores the hold flag, and it resets isLocked and closes the device
     * even if the unlock exchange throws.
     */
    @Override
    public void forceClose() {
        isHeldOpen = false;
        try {
            unlockDevice();
        } catch (Exception e) {
            LOGGER.error("Error closing USB device: " + usbDevice, e);
        } finally {
            isLocked = false;
            usbDevice.close();
        }
    }

    /**
     * Sends an unlock first and discards its reply, then sends useLockString. Lock succeeds only
     * when the reply has at least three bytes and the third is 0x01: a reply {a, b, 0x01} locks,
     * while a two-byte reply or a failed read leaves isLocked false.
     */
    @Override
    public void lockDevice() {
        LOGGER.debug("Locking device into USB mode: " + usbDevice.toString());
        if(isLocked || useLockString == null ) {
            isLocked = true;
            return;
        }

        // Clear any previous lock before locking
        boolean unlockCommandSent = writeUSBCommandEndpoint(UNLOCK_USB_COMMAND);
        if (!unlockCommandSent) {
            LOGGER.warn("Failed to clear previous lock on device: " + usbDevice);
        }
        readUSBCommandEndpoint();

        isLocked = false;
        boolean lockCommandSent = writeUSBCommandEndpoint(useLockString);
        if (lockCommandSent) {
            byte[] lockResponse = readUSBCommandEndpoint();
            isLocked = lockResponse != null && lockResponse.length >= 3 && lockResponse[2] == 0x01;
        }
        if (!isLocked) {
            LOGGER.warn("Failed to lock device into USB mode: " + usbDevice);
        }
    }

    /**
     * Does nothing unless a previous lock succeeded, so close() on an unlocked device skips the
     * exchange.
     */
    @Override
    public void unlockDevice() {
        if( isLocked ) {
            forceSendUnlockDevice();
        }
    }

    /**
     * Uses the inverse test of lockDevice: isLocked becomes false only when the reply's third byte
     * is 0x01. If the write fails, isLocked keeps its old value.
     */
    public void forceSendUnlockDevice() {
        if(useLockString == null) {
            isLocked = false;
            return;
        }
        try {
            boolean unlockCommandSent = writeUSBCommandEndpoint(UNLOCK_USB_COMMAND);
            if (unlockCommandSent) {
                byte[] lockResponse = readUSBCommandEndpoint();
                isLocked = lockResponse == null || lockResponse.length < 3 || lockResponse[2] != 0x01;
            }
        } catch (Exception e) {
            LOGGER.error("Error unlocking USB device: " + usbDevice, e);
        }
    }

    /**
     * Sets the flag without any USB traffic, so it can disagree with the device's real state.
     */
    @Override
    public void forceLockFlag(boolean value) { isLocked = value; }

    /**
     * Response fields are cleared before the semaphore is taken, so they are reset even while
     * another thread still owns the device; commsError is set only when opening failed.
     */
    @Override
    public void executeCommand(CmdStruct cmd) {
        boolean wasClosed = false;
        cmd.clearResponseFields();
        cmdLock.acquireUninterruptibly();
        try {
            cmd.backEndDeviceHandler = DalmeMexType.USB.getText();
            cmd.response.clear();
            if (isClosed()) {
                wasClosed = true;
                open();
            }
            if (isOpen()) {
                doTextIO(cmd);
                if (wasClosed) {
                    close();
                }
            } else {
                cmd.commsError = true;
            }
        } finally {
            cmdLock.release();
        }
    }

    @Override
    public boolean isOpen() {
        return usbDevice.isOpened();
    }

    public boolean isClosed() {
        return !isOpen();
    }

    /**
     * Same open-on-demand pattern as executeCommand, but the reply goes into bArray instead of the
     * text response list.
     */
    @Override
    public void executeBinaryCommand(CmdStruct cmd) {
        boolean wasClosed = false;
        cmd.clearResponseFields();
        cmdLock.acquireUninterruptibly();
        try {
            cmd.backEndDeviceHandler = DalmeMexType.USB.getText();
            cmd.bArray = null;
            if (isClosed()) {
                wasClosed = true;
                open();
            }
            if (isOpen()) {
                doBinaryIO(cmd);
                if (wasClosed) {
                    close();
                }
            } else {
                cmd.commsError = true;
            }
        } finally {
            cmdLock.release();
        }
    }

    /**
     * Unlike the other execute methods, it clears neither the response fields nor the response
     * list, so new reply lines are appended to whatever cmd already holds.
     */
    @Override
    public void executeBulkDataCommand(CmdStruct cmd) {
        boolean wasClosed = false;
        cmdLock.acquireUninterruptibly();
        try {
            cmd.backEndDeviceHandler = DalmeMexType.USB.getText();
            if (isClosed()) {
                wasClosed = true;
                open();
            }
            if (isOpen()) {
                doTextIO(cmd);
                if (wasClosed) {
                    close();
                }
            } else {
                cmd.commsError = true;
            }
        } finally {
            cmdLock.release();
        }
    }

    private void doTextIO(CmdStruct cmd) {
        // CR and LF are removed anywhere in the command, not only at the ends; US_ASCII encoding
        // turns non-ASCII characters into '?'.
        String rawCommand = cmd.command.replaceAll("([\\r\\n])", "").trim();
        byte[] commandBytes = rawCommand.getBytes(StandardCharsets.US_ASCII);

        // The size is checked here because writeUSBCommandEndpoint would otherwise fail inside its
        // array copy.
        if (commandBytes.length > endpointSize) {
            LOGGER.error("Write USB error: data length {} exceeds endpoint size {}", commandBytes.length, endpointSize);
            cmd.response.add("Fail: Command to send exceeded max buffer size " + endpointSize);
            return;
        }

        boolean commandSent = writeUSBCommandEndpoint(commandBytes);
        if (commandSent) {
            boolean done = false;
            // A fragment that is empty after cleanup is skipped but does not end the loop; only an
            // empty or failed read or a fragment beginning with ">" ends it, and that ">" fragment
            // is still added to the reply.
            while (!done) {
                byte[] nextBytes = readUSBCommandEndpoint();
                if (nextBytes == null || nextBytes.length == 0) {
                    done = true;
                } else {
                    String fragment = new String(nextBytes, StandardCharsets.US_ASCII);
                    // Remove control characters other than CR, LF and tab
                    fragment = fragment.replaceAll("[\\p{Cntrl}&&[^\r\n\t]]", "");
                    fragment = fragment.trim();
                    if (!fragment.isEmpty()) {
                        cmd.addReplyStr(fragment);
                    }
                    if (fragment.startsWith(">")) {
                        done = true;
                    }
                }
            }
        } else {
            cmd.response.add("Fail: command failed to send to USB device");
        }
    }

    /**
     * Sends binCommand unchanged, without the text stripping, under the same endpointSize limit.
     */
    private void doBinaryIO(CmdStruct cmd) {
        byte[] commandBytes = cmd.binCommand;
        if (commandBytes.length > endpointSize) {
            LOGGER.error("Write USB error: data length {} exceeds endpoint size {}", commandBytes.length, endpointSize);
            cmd.response.add("Fail: Command to send exceeded max buffer size " + endpointSize);
            return;
        }

        boolean commandSent = writeUSBCommandEndpoint(commandBytes);
        if (commandSent) {
            List<byte[]> responses = new ArrayList<>();
            int totalLength = 0;
            boolean done = false;

            // Reads until an empty or failed read. For example, two 64-byte reads followed by a
            // timeout give a 128-byte result, and a first read that fails gives an empty, non-null
            // array.
            while (!done) {
                byte[] nextBytes = readUSBCommandEndpoint();
                if (nextBytes == null || nextBytes.length == 0) {
                    done = true;
                } else {
                    responses.add(nextBytes);
                    totalLength += nextBytes.length;
                }
            }

            byte[] result = new byte[totalLength];
            int currentPos = 0;
            for (byte[] arr : responses) {
                System.arraycopy(arr, 0, result, currentPos, arr.length);
                currentPos += arr.length;
            }
            cmd.bArray = result;
        } else {
            cmd.response.add("Fail: command failed to send to USB device");
        }
    }

    /**
     * Replies come back on the same endpoint number that commands are written to.
     */
    private byte[] readUSBCommandEndpoint() {
        return readUSB(commandEndpoint);
    }

    private byte[] readUSB(int endpoint) {
        try {
            return usbDevice.transferIn(endpoint, TIMEOUT_MS);
        } catch (Exception e) {
            LOGGER.error("Read USB error", e);
            return null;
        }
    }

    private boolean writeUSBCommandEndpoint(byte[] data) {
        try {
            // Data shorter than endpointSize is zero-filled to a full-size packet, and data longer
            // than it makes arraycopy throw, which is reported as false.
            byte[] paddedData = new byte[endpointSize];
            Arrays.fill(paddedData, (byte)0);
            System.arraycopy(data, 0, paddedData, 0, data.length);
            usbDevice.transferOut(commandEndpoint, paddedData, TIMEOUT_MS);
            return true;
        } catch (Exception e) {
            LOGGER.error("Write USB error", e);
            return false;
        }
    }

    /**
     * Boot mode is not supported over this transport, so it always reports failure.
     */
    @Override
    public boolean enterBootMode() {
        return false;
    }

    /**
     * Reads the stream endpoint without taking cmdLock, so it can run alongside a command
     * exchange.
     */
    @Override
    public byte[] readStream() {
        return readUSB(streamEndpoint);
    }

    @Override
    public void sendSyncAck() {
        // cmdLock keeps the ack out of another thread's command and its reply.
        boolean wasClosed = false;
        cmdLock.acquireUninterruptibly();
        try {
            if (isClosed()) {
                open();
                wasClosed = true;
            }
            try {
                // The acknowledgement is a zero-length write that skips the padding in
                // writeUSBCommandEndpoint.
                usbDevice.transferOut(commandEndpoint, new byte[]{}, TIMEOUT_MS);
            } catch (Exception e) {
                LOGGER.error("SyncAckSendFail", e);
            }
            if (wasClosed) {
                close();
            }
        } finally {
            cmdLock.release();
        }
    }

    /**
     * Implemented as a no-op, so the flag has no effect on this transport.
     */
    @Override
    public void setForceCloseFlag() {
        // do nothing
    }
}
