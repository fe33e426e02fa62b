/*
 * Opens MainActivity with a scene transition and finishes at once, so this screen is left off the
 * back stack.
 */
package com.draverio.iCelsius2;

import android.app.ActivityOptions;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.navigation.ActivityNavigator;

public class SplashActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent, ActivityOptions.makeSceneTransitionAnimation(this).toBundle());
        finish();
        // Applies any pop animations the navigation library set for this activity to its exit.
        ActivityNavigator.applyPopAnimationsToPendingTransition(this);
    }
}
