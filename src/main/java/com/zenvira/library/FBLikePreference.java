/*
 * Settings-screen preference whose row is a Facebook Like button pointed at one fixed page, in
 * place of the standard preference layout. Each constructor initialises the Facebook SDK with its
 * context, so the SDK is set up before onCreateView builds and configures the LikeView. The
 * configured LikeView is then kept in a field.
 */
package com.zenvira.library;

import android.content.Context;
import android.content.Intent;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.facebook.FacebookSdk;
import com.facebook.share.widget.LikeView;

public class FBLikePreference extends Preference {
    public static final String  TAG = "FBLikePreference";
    private LikeView mLikeView; 
    
    public FBLikePreference(Context context) {
        super(context);
        FacebookSdk.sdkInitialize(context);
    }

    public FBLikePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        FacebookSdk.sdkInitialize(context);
    }

    public FBLikePreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        FacebookSdk.sdkInitialize(context);
    }

    /**
     * Any failure while building or configuring the view is logged, and the default preference
     * view is returned instead of the layout.
     */
    @Override
    protected View onCreateView(ViewGroup parent) {
        LinearLayout likeLayout = null;
        try
        {
	        // Inflating against the parent with attachToRoot false gives the row the parent's
	        // layout params while leaving attachment to the preference framework.
	        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        likeLayout = (LinearLayout)inflater.inflate(R.layout.fblike_preference, parent, false);
	        // If the layout lacks this id, the lookup yields null and the next call throws, which
	        // the catch below turns into the default view.
	        mLikeView = likeLayout.findViewById(R.id.fblike_button);
	        mLikeView.setObjectIdAndType("http://www.facebook.com/ExamplePage", LikeView.ObjectType.PAGE);
	        mLikeView.setAuxiliaryViewPosition(LikeView.AuxiliaryViewPosition.INLINE);
	        mLikeView.setLikeViewStyle(LikeView.Style.BOX_COUNT);
	        mLikeView.setHorizontalAlignment(LikeView.HorizontalAlignment.CENTER);
        }
        catch (Exception e)
        {
        	Log.e(TAG, "Error creating facebook like button preference", e);
        	likeLayout = null;
        	return super.onCreateView(parent);
        }
        return likeLayout;
    }
        
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
