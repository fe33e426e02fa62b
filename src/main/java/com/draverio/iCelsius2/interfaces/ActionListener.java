package com.draverio.iCelsius2.interfaces;

/**
 * Listener notified when an action has been performed
 */
public interface ActionListener {
    /**
     * Carries no arguments, so listeners get no detail about the action.
     */
    void onActionPerformed();
}
