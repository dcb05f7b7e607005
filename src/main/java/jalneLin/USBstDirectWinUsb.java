package jalneLin;

/**
 * A PIC32MZ module talking straight over WinUSB.
 */
public class USBstDirectWinUsb extends USBSubTypeBase {
}
