package dalmeMex;

/**
 * Enumerator used for Interface Types.
 * The text indicates the type as will be displayed in USER reports etc.
 * The alt1Text is used in the gen2 product config files in place of the textual values
 */
public enum DalmeMexType {


    SERIAL("Serial", "COM"),
    USB("USB", "USB"),
    ETHTCP("TCP", "TCP"),
    ETHREST("REST", "REST"),
    ETHTELNET("TELNET", "TEL"),
    CONTROLLER("Controller", "CONT"),
    VIRTUAL("VIRT", "VIRT");

    /* The full text associated with each enumerated type*/
    private String text;
    /* An alternative abbreviated text, used mainly in the gen2 config files*/
    private String alt1Text;

    DalmeMexType(String text, String alt1Text) {
        this.text = text;
        this.alt1Text = alt1Text;
    }

    public String getText() {
        return this.text;
    }

    public String getAlt1Text() {
        return this.alt1Text;
    }

    /**
     * Matches the display text, not the alt1Text, ignoring case; returns null when nothing
     * matches.
     */
    public static DalmeMexType fromString(String text) {
        for (DalmeMexType b : DalmeMexType.values()) {
            if (b.text.equalsIgnoreCase(text)) {
                return b;
            }
        }
        return null;
    }
}
