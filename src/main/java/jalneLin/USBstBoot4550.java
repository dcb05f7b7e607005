package jalneLin;

/**
 * A module running the PIC18F4550 bootloader, which reports its version as "Bootloader: v1.5".
 */
public class USBstBoot4550 extends USBSubTypeBase {

    @Override
    public float getBootloaderVer() {
        String version = deviceInfo.valueOf("Bootloader");
        if (version == null) {
            return 0;
        }
        try {
            // "v1.5" gives 1.5; a missing key or unparsable text gives 0, as the base does.
            return Float.parseFloat(version.replaceFirst("^[vV]", "").trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
