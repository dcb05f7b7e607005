package lanviTra;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The identification of a module: the "Key: Value" lines of its *idn? reply, in their order, or
 * the same values as a locate packet or mDNS service announces them.
 */
public class IDNInfo {

    public static final String NAME = "Name";
    public static final String SERIAL = "Serial#";
    public static final String BOOTLOADER = "Bootloader";
    public static final String ENCLOSURE = "Enclosure#";
    public static final String POSITION = "Position";

    /**
     * LinkedHashMap keeps the reply's line order, and mergeIdnInfo passes that order on to
     * details.
     */
    private final Map<String, String> keyValues = new LinkedHashMap<>();

    private String serialNo;
    private String enclosureSerialNo;
    private String enclosurePosition;
    private String prodString;
    private String bootLoader;

    public IDNInfo() {
    }

    /**
     * @param response the reply lines of *idn?; the prompt and lines without a key are skipped
     */
    public IDNInfo(List<String> response) {
        for (String line : response) {
            int idx = line.indexOf(':');
            // idx > 0 skips lines without a colon and lines that start with one. Only the first
            // colon splits: "Time: 12:30" gives key "Time" and value "12:30". A repeated key keeps
            // its last value.
            if (idx > 0) {
                keyValues.put(line.substring(0, idx).trim(), line.substring(idx + 1).trim());
            }
        }
        // A key that is absent from the reply leaves its field null.
        prodString = keyValues.get(NAME);
        serialNo = keyValues.get(SERIAL);
        bootLoader = keyValues.get(BOOTLOADER);
        enclosureSerialNo = keyValues.get(ENCLOSURE);
        enclosurePosition = keyValues.get(POSITION);
    }

    /**
     * Puts the values given to the setters into the key/values, so that a merge carries them.
     */
    public void postSetup() {
        // A setter's value overwrites a parsed value under the same key; fields left null change
        // nothing.
        putIfSet(NAME, prodString);
        putIfSet(SERIAL, serialNo);
        putIfSet(BOOTLOADER, bootLoader);
        putIfSet(ENCLOSURE, enclosureSerialNo);
        putIfSet(POSITION, enclosurePosition);
    }

    private void putIfSet(String key, String value) {
        if (value != null) {
            keyValues.put(key, value);
        }
    }

    public String valueOf(String key) {
        return keyValues.get(key);
    }

    /**
     * Surrounding blanks are allowed, so " 80 " gives 80. Other text throws NumberFormatException,
     * and null throws NullPointerException.
     */
    public int getPortAsInt(String port) {
        return Integer.parseInt(port.trim());
    }

    public void mergeIdnInfo(Map<String, String> details, List<String> detailsConflicts) {
        keyValues.forEach((key, value) -> mergeValue(details, detailsConflicts, key, value));
    }

    /**
     * Adds a value whose key details lacks; one that differs from the value held is recorded in
     * detailsConflicts, and details keeps the first.
     */
    static void mergeValue(Map<String, String> details, List<String> detailsConflicts, String key, String value) {
        if (value == null) {
            return;
        }
        // Check and insert are one call, and on a synchronized map one locked step. E.g. held "A1"
        // and new "A2" under "Serial#" record "Serial#: A1 / A2"; equal values record nothing.
        String held = details.putIfAbsent(key, value);
        if (held != null && !held.equals(value)) {
            detailsConflicts.add(key + ": " + held + " / " + value);
        }
    }

    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    public String getEnclosureSerialNo() {
        return enclosureSerialNo;
    }

    public void setEnclosureSerialNo(String enclosureSerialNo) {
        this.enclosureSerialNo = enclosureSerialNo;
    }

    public void setEnclosurePosition(String enclosurePosition) {
        this.enclosurePosition = enclosurePosition;
    }

    public String getProdString() {
        return prodString;
    }

    public void setProdString(String prodString) {
        this.prodString = prodString;
    }

    public void setBootLoader(String bootLoader) {
        this.bootLoader = bootLoader;
    }
}
