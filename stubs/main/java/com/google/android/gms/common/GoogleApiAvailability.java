// Stand-in for Play services' GoogleApiAvailability: sign-in needs only the platform's accounts here, so services are always available.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

public class GoogleApiAvailability {
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        // Always SUCCESS here, while Play services checks whether the services are installed,
        // enabled and current.
        return ConnectionResult.SUCCESS;
    }

    /** No error can occur, so there is never a dialog to resolve one. */
    public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode) {
        return null;
    }
}
