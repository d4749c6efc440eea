/*
 * Stand-in for the Kiip rewards SDK (me.kiip.sdk), which shipped as a jar only and is not served by Maven.
 * Written from this app's callers only (com.zenvira.whitenoise.lite.BaseFragmentActivity).
 * There is no Kiip service here: sessions and moments finish with no reward.
 */
package me.kiip.sdk;

/** The notification part of a reward. */
public class Notification {
    public interface OnClickListener {
        void onClick(Notification notification);
    }

    private OnClickListener onClickListener;

    public void setOnClickListener(OnClickListener listener) {
        onClickListener = listener;
    }
}
