// STAND-IN for a measurement module's command handling: the device itself is not here. Shared by
// the Ethernet and USB module stand-ins, as ../shared/protocol.md describes the module's answers.
package standin;

import java.util.ArrayList;
import java.util.List;

public class ModuleCommands {

    public static final String BOOTLOADER = "v1.5";
    public static final byte FRAME_UNLOCK = 3;
    public static final byte FRAME_LOCK = 4;
    public static final byte FRAME_ENTER_BOOTLOAD = 5;

    public final String serial;
    public final String name;
    public final String partNo;
    public final String fixturePartNo;
    public final String fixtureName;

    private volatile boolean locked = false;
    private volatile boolean inBootMode = false;

    /**
     * @param fixtureName null for a module without a fixture
     */
    public ModuleCommands(String serial, String name, String partNo, String fixturePartNo, String fixtureName) {
        this.serial = serial;
        this.name = name;
        this.partNo = partNo;
        this.fixturePartNo = fixturePartNo;
        this.fixtureName = fixtureName;
    }

    /**
     * The reply lines to one text command, the prompt last.
     */
    public List<String> answer(String command) {
        List<String> lines = new ArrayList<>();
        switch (command.trim().toLowerCase()) {
            case "*serial?" -> lines.add(serial);
            case "*idn?" -> {
                lines.add("Name: " + name);
                lines.add("Part#: " + partNo);
                lines.add("Serial#: " + serial);
                lines.add("Bootloader: " + BOOTLOADER);
                if (fixtureName != null) {
                    lines.add("Fixture: " + fixturePartNo + " " + fixtureName);
                }
            }
            default -> lines.add("FAIL: unknown command " + command.trim());
        }
        lines.add(">");
        return lines;
    }

    public static boolean isFrame(byte[] data) {
        return data.length > 0 && data[0] == 0x02;
    }

    /**
     * The answer to a binary frame: byte 2 is 1 when the module did what byte 4 asks.
     */
    public byte[] answerFrame(byte[] frame) {
        byte command = frame.length >= 5 ? frame[4] : 0;
        boolean done = true;
        switch (command) {
            case FRAME_LOCK -> locked = true;
            case FRAME_UNLOCK -> locked = false;
            case FRAME_ENTER_BOOTLOAD -> inBootMode = true;
            default -> done = false;
        }
        return new byte[]{0x02, 0, (byte) (done ? 1 : 0), 1, command};
    }

    public boolean isLocked() {
        return locked;
    }

    public boolean isInBootMode() {
        return inBootMode;
    }
}
