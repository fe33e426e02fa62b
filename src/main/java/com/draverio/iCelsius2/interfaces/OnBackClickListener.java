package com.draverio.iCelsius2.interfaces;

/**
 * Interface to handle back button clicks
 */
public interface OnBackClickListener {
    /**
     * Called on each back press; the returned flag goes back to the caller.
     */
    boolean onBackClick();
}
