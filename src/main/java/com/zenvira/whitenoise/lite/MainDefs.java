package com.zenvira.whitenoise.lite;

/**
 * Constants of the older lite screens.
 */
public class MainDefs {
    /** Facebook application id reported at start; this code names none. */
    public static final String FACEBOOK_APPID = "";
}
