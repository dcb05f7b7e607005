package commandBase;

import dalmeMex.DalmeMexBase;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Semaphore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class holds all the information required for a command to be passed to the communications layer
 * and encloses the returned response. It is also used to send back an asynchronous stream data block.
 *
 */
public class CmdStruct {

    private static final Logger LOGGER = LoggerFactory.getLogger(CmdStruct.class);

    /**
     * Fair single-permit lock, so waiting threads take the struct in arrival order.
     */
    protected final Semaphore cmdStrucLock = new Semaphore(1, true);

    public int action;// Pre-defined actions e.g. lock device, response read etc.

    public String originalCmd;          // original command string, if any

    public boolean defaultDeviceIsValid = true;

    public DalmeMexBase defaultDeviceCI;

    public String command; // text command strings

    public byte[] binCommand; // Bytes to send "AS-IS"

    public List<String> longCommand; // String... giving bytes to ask (string)

    public List<String> response; // text response string

    /**
     * When set, replies are queued here for a streaming consumer instead of collected in response.
     */
    public BlockingQueue<String> liveResponseStrs = null;

    public byte[] bArray; // Byte[] from response

    public ByteBuffer bBuffer = null;

    public ByteBuffer directResponseBuffer;

    public String backEndDeviceHandler; // Index to device handler

    public String probableEcho;

    public String stringResponse;

    public boolean commsError = false;

    public boolean forceCloseConnection = false;

    /**
     * Every constructor runs commonInit, so the lists are never null and action starts at -1.
     */
    public CmdStruct() {
        commonInit();

    }

    public CmdStruct(String cmdStr) {
        commonInit();
        command = cmdStr;
    }

    public CmdStruct(byte[] binCommand) {
        commonInit();
        this.binCommand = binCommand;
    }

    void commonInit() {
        command = null;
        binCommand = null;
        longCommand = new ArrayList<>();
        response = new ArrayList<>();
        bArray = null;
        backEndDeviceHandler = null;
        action = -1;
        commsError = false;
        probableEcho = null;
    }

    /**
     * This method adds a new reply to the response List<String>.
     * If streaming mode has been enabled, then it adds the streaming
     * blocks to liveResponseStrs instead.
     *
     * @param s the reply string
     */
    public void addReplyStr(String s) {
        if (liveResponseStrs != null) {
            try {
                // put blocks while a bounded queue is full; on interrupt the reply is logged and
                // dropped, and the interrupt flag is restored for the caller to see.
                liveResponseStrs.put(s);
            } catch (InterruptedException e) {
                LOGGER.error("Interrupted while adding response Strings", e);
                Thread.currentThread().interrupt();
            }
        } else {
            response.add(s);
        }
    }

    public void replaceCommand(String newCmd) {
        // Only one level is kept: a second replace overwrites originalCmd with the
        // already-replaced command.
        originalCmd = command;
        command = newCmd;
    }

    public void lockCmdStruc() {
        // Cannot be interrupted; every call must be paired with unlockCmdStruc or later callers
        // wait forever.
        cmdStrucLock.acquireUninterruptibly();
    }

    public void unlockCmdStruc() {
        // Release does not check ownership, so an extra unlock adds a permit and lets two holders
        // in at once.
        cmdStrucLock.release();
    }

    /**
     * Leaves the command fields and liveResponseStrs untouched so the struct can be resent.
     */
    public void clearResponseFields() {
        response.clear();
        commsError = false;
        bArray = null;
    }
}
