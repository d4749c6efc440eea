package com.zenvira.whitenoise.lite;

import base.SplashActivityBase;

/**
 * Adds nothing; all splash behaviour comes from SplashActivityBase.
 */
public class MainSplashActivity extends SplashActivityBase {
}
