package jalneLin;

/**
 * A module running the PIC18F87J50 bootloader.
 */
public class USBstBoot87J50 extends USBSubTypeBase {
}
