package Elsano;

/**
 * Shared timeout defaults in milliseconds; mutable statics, so any change applies process-wide.
 */
public class CIGlobals {
    public static int semaphoreTimeout = 5000; // standard global semaphore timeout ms
    public static int defaultTCPTimeout = 5000; // standard global TCP comms timeout ms
 }
