/*
 * Adds and removes OnBackClickListener instances held by the implementing back-button handler.
 */
package com.draverio.iCelsius2.interfaces;

/**
 * Interface for onBackClick
 */
public interface BackButtonHandlerInterface {
    void addBackClickListener(OnBackClickListener newListener);

    void removeBackClickListener(OnBackClickListener listener);
}
