/*
 * Preference whose row shows a Facebook login button, inflated from its own layout in
 * onCreateView. The button's default audience is set to friends, so permissions requested through
 * it apply to that audience. If inflating or configuring fails, the error is logged and the method
 * returns null instead of a view.
 */
package com.zenvira.library;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.facebook.login.DefaultAudience;
import com.facebook.login.widget.LoginButton;

public class FacebookPreference extends Preference {
    public static final String  TAG = "FacebookPreference";
    
    public FacebookPreference(Context context) {
        super(context);
    }

    public FacebookPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FacebookPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        LinearLayout fbLayout = null;
        try
        {
	        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        // attachToRoot is false because the preference framework adds the returned row to the
	        // list itself.
	        fbLayout = (LinearLayout)inflater.inflate(R.layout.facebook_preference, parent, false);
	        LoginButton mButton = fbLayout.findViewById(R.id.fblogin_button);
	        mButton.setDefaultAudience(DefaultAudience.FRIENDS);
        }
        catch (Exception e)
        {
        	Log.e(TAG, "Error creating facebook login button preference", e);
        	fbLayout = null;
        }
        
        
        return fbLayout;
    }   
}
