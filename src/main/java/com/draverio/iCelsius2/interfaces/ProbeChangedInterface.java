package com.draverio.iCelsius2.interfaces;

/**
 * Registers listeners notified when probes change
 */
public interface ProbeChangedInterface {

    /**
     * Pair each add with a remove to stop probe notifications.
     */
    void addProbeChangedListener(ProbeListener listener);

    void removeProbeChangedListener(ProbeListener listener);

}
