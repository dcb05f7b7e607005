package device;

/**
 * Removal is the only change reported; there is no event for an added interface.
 */
public enum DeviceChangeEventTypes {
    InterfaceWasRemoved
}
