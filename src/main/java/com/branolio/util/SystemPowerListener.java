package com.branolio.util;

/**
 * A listener of the system power events that {@link MacUtilities} fires.
 * 
 */
public interface SystemPowerListener {

    /**
     * Invoked when the system is going to sleep.
     */
    void systemSleeping();

    /**
     * Invoked when the system has woken up.
     */
    void systemPowered();
}
