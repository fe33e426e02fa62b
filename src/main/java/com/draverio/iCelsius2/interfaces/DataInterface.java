package com.draverio.iCelsius2.interfaces;

import java.util.LinkedHashMap;

/**
 * Interface to share data across different modules
 */
public interface DataInterface {
    /**
     * LinkedHashMap keeps the entries in insertion order.
     */
    LinkedHashMap<String, String> getData();

    boolean isDone();

    /**
     * This interface offers no way to clear the done flag again.
     */
    void setDone();

}
