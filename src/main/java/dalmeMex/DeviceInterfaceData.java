package dalmeMex;

import jakarta.xml.bind.annotation.XmlTransient;

/**
 * Instances of this class hold the actual feature data for a particular
 * interface/serial combination, as found by key in the featuresData map
 * of a DeviceFeaturesData object.
 * <p>
 * The internals of this class are made public for convenience.
 */
public class DeviceInterfaceData {

    /**
     * True if this device can stream data.
     */
    public boolean canStream = false;

    /**
     * True if this device can be programmed.
     */
    public boolean canProgram = false;

    public boolean isMultiMode = false;

    public DeviceInterfaceData() {
    }

    public DeviceInterfaceData(boolean[] features) {
        setFeatures(features);
    }

    public DeviceInterfaceData(DeviceInterfaceData did) {
        this.canStream = did.canStream;
        this.canProgram = did.canProgram;
        this.isMultiMode = did.isMultiMode;
    }

    @XmlTransient
    private void setFeatures(boolean[] features) {
        // Array order is program, stream, multi-mode; at least 3 elements are required.
        canProgram = features[0];
        canStream = features[1];
        isMultiMode = features[2];
    }

    /**
     * Copies values rather than the reference, so later changes to the source do not affect this
     * object.
     */
    public void apply(DeviceInterfaceData did) {
        this.canStream = did.canStream;
        this.canProgram = did.canProgram;
        this.isMultiMode = did.isMultiMode;
    }

}
