package com.zenvira.core.app;

import android.content.pm.ActivityInfo;
import android.os.Bundle;

import com.zenvira.library.views.SplashActivity;

public class WhiteNoiseSplashActivity extends SplashActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Find out if we need to lock the orientation to portrait or let sensor control
        SettingsProvider settings = SettingsProvider.getInstance(this);
        // Read on every launch. True locks portrait, and false lets the sensor choose the
        // orientation.
        boolean fixed_portrait = settings.getBoolean("portrait_orientation_lock", false);
        setRequestedOrientation(fixed_portrait ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    }
}
