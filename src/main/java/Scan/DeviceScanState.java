package Scan;

/**
 * NA is both the starting state and the one shutdown() sets.
 */
public enum DeviceScanState {
    NA,
    INPROGRESS
}
