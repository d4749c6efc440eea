package com.amazon.device.ads;

import android.app.Activity;
import android.content.Context;

/**
 * ContextWrapper is a class for retrieving and storing an {@link android.app.Activity Activity}.
 */
class ContextWrapper {
    private Context context_;

    public ContextWrapper() {
        context_ = null;
    }

    public ContextWrapper(Context context) {
        context_ = context;
    }

    public Context getContext() {
        return context_;
    }

    /**
     * The wrapped Context must be an Activity, or this cast throws ClassCastException.
     */
    public Activity getActivity() {
        return (Activity) context_;
    }

    /**
     * Needs a non-null context; the no-argument constructor leaves it null.
     */
    public Context getApplicationContext() {
        return context_.getApplicationContext();
    }
}
