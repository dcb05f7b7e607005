package device;

import dalmeMex.DalmeMexBase;

/**
 * What a DeviceRef hands its change handler and change queue: the device, the interface and what
 * happened to it.
 */
public record DeviceChangeEventData(DeviceRef deviceRef, DalmeMexBase dalmeMex, DeviceChangeEventTypes eventType) {
}
