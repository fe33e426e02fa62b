/*
 * Drops clicks that arrive less than a second after the previous one and forwards the rest to
 * onMyClick. The last-click time is static, so all instances share it, and ignored clicks still
 * reset it.
 */
package com.draverio.iCelsius2.interfaces;

import android.os.SystemClock;
import android.view.View;

/**
 * Click listener to stop multiple press of same button
 */
public abstract class MyOnClickListener implements View.OnClickListener {

    private final static long MIN_CLICK_INTERVAL = 1000;
    private static long mLastClickTime;

    protected abstract void onMyClick(View v);

    @Override
    public void onClick(View v) {
        long currentClickTime = SystemClock.uptimeMillis();
        long elapsedTime = currentClickTime - mLastClickTime;
        mLastClickTime = currentClickTime;

        if (elapsedTime < MIN_CLICK_INTERVAL)
            return;

        onMyClick(v);
    }
}
