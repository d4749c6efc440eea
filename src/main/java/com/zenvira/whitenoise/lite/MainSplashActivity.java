package com.zenvira.whitenoise.lite;

import com.zenvira.whitenoise.library.WhiteNoiseSplashActivity;

/**
 * Adds nothing; all splash behaviour comes from WhiteNoiseSplashActivity.
 */
public class MainSplashActivity extends WhiteNoiseSplashActivity {
}
