/*
 * Callback with no arguments that ProbeChangedInterface implementations register through
 * addProbeChangedListener.
 */
package com.draverio.iCelsius2.interfaces;

public interface ProbeListener {
    void onProbeChange();
}
