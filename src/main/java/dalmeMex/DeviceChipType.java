package dalmeMex;

/**
 * The firmware chip of a device, as told by its USB product ID.
 */
public enum DeviceChipType {
    /**
     * A product ID outside these three chips has no constant here.
     */
    PIC18F4550,
    PIC18F87J50,
    PIC32MZ
}
