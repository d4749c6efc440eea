/*
 * Stand-in for the Kiip rewards SDK (me.kiip.sdk), which shipped as a jar only and is not served by Maven.
 * Written from this app's callers only (com.zenvira.whitenoise.lite.BaseFragmentActivity).
 * There is no Kiip service here: sessions and moments finish with no reward.
 */
package me.kiip.sdk;

/** The Kiip client: sessions and rewarded moments. */
public class Kiip {
    private static final Kiip instance = new Kiip();

    /** Result of a Kiip request: the reward, or null when there is none. */
    public interface Callback {
        void onFailed(Kiip kiip, Exception exception);

        void onFinished(Kiip kiip, Poptart poptart);
    }

    public static Kiip getInstance() {
        return instance;
    }

    public void startSession(Callback callback) {
        callback.onFinished(this, null);
    }

    public void endSession(Callback callback) {
        callback.onFinished(this, null);
    }

    public void saveMoment(String momentId, Callback callback) {
        callback.onFinished(this, null);
    }
}
