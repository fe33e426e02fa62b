/*
 * Adds and removes ActionListener instances; implementations decide when they are notified.
 */
package com.draverio.iCelsius2.interfaces;

public interface ActionPerformedInterface {

    void addActionListener(ActionListener listener);

    void removeActionListener(ActionListener listener);
}
