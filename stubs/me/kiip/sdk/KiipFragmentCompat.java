/*
 * Stand-in for the Kiip rewards SDK (me.kiip.sdk), which shipped as a jar only and is not served by Maven.
 * Written from this app's callers only (com.zenvira.whitenoise.lite.BaseFragmentActivity).
 * There is no Kiip service here: sessions and moments finish with no reward.
 */
package me.kiip.sdk;

import android.support.v4.app.Fragment;

/** The headless fragment that shows rewards over its activity; here it shows nothing. */
public class KiipFragmentCompat extends Fragment {
    private Poptart.OnShowListener onShowListener;
    private Poptart.OnDismissListener onDismissListener;

    public void setOnShowListener(Poptart.OnShowListener listener) {
        onShowListener = listener;
    }

    public void setOnDismissListener(Poptart.OnDismissListener listener) {
        onDismissListener = listener;
    }

    public void showPoptart(Poptart poptart) {
    }
}
