package jalneLin;

import commandBase.CmdStruct;

import lanviTra.IDNInfo;

/**
 * What is particular to one kind of USB module, chosen by its product ID: how it is identified and
 * what its identification tells.
 */
public abstract class USBSubTypeBase {

    /**
     * The module's *idn? reply, empty until identify() has run.
     */
    public IDNInfo deviceInfo = new IDNInfo();

    /**
     * Must be set before identify(), which calls it directly.
     */
    protected USB_IO usb_IO;

    public void setUSB_IO(USB_IO usb_IO) {
        this.usb_IO = usb_IO;
    }

    /**
     * Runs before identify(); nothing is needed for the current modules.
     */
    public void preamble() {
    }

    public void identify() {
        CmdStruct idnCmd = new CmdStruct("*idn?");
        usb_IO.executeCommand(idnCmd);
        // On a comms error the previous deviceInfo is kept, so it stays empty if no identification
        // has succeeded.
        if (!idnCmd.commsError) {
            deviceInfo = new IDNInfo(idnCmd.response);
        }
    }

    /**
     * Only a bootloader that reports its version gives one.
     */
    public float getBootloaderVer() {
        return 0;
    }
}
