/*
 * Stand-in for the Kiip rewards SDK (me.kiip.sdk), which shipped as a jar only and is not served by Maven.
 * Written from this app's callers only (com.zenvira.whitenoise.lite.BaseFragmentActivity).
 * There is no Kiip service here: sessions and moments finish with no reward.
 */
package me.kiip.sdk;

/** A reward shown to the user. */
public class Poptart {
    public interface OnShowListener {
        void onShow(Poptart poptart);
    }

    public interface OnDismissListener {
        void onDismiss(Poptart poptart);
    }

    /** The reward's notification, or null when it has none. */
    public Notification getNotification() {
        return null;
    }
}
