package com.draverio.iCelsius2.interfaces;

/**
 * Listener receiving audio buffer output
 */
public interface AudioBufferListener {
    /**
     * Each call delivers one buffer of 16-bit audio samples.
     */
    void OnAudioBufferListener(short[] audioData);
}
