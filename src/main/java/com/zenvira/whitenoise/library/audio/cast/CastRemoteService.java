package com.zenvira.whitenoise.library.audio.cast;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.Display;
import android.view.WindowManager;

import com.google.android.gms.cast.CastRemoteDisplayLocalService;
import com.zenvira.library.Log;
import com.zenvira.whitenoise.library.database.model.SoundScene;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
public class CastRemoteService extends CastRemoteDisplayLocalService {
    public static final String TAG = "CastRemoteService";

    private WhiteNoisePresentation mPresentation;
    private SoundScene mCurrentScene;

    private void dismissPresentation() {
        if (mPresentation != null) {
            mPresentation.dismiss();
            mPresentation = null;
        }
    }

    /**
     * Called when the Cast remote display becomes active and the content of the screen should be
     * projected.
     *
     * @param display The {@link Display} to which the content should be projected.
     */
    @Override
    public void onCreatePresentation(Display display) {
        try {
            dismissPresentation();
            mPresentation = new WhiteNoisePresentation(this, display, 0);
            mPresentation.show();
            updateSceneIfNeeded(mCurrentScene);
        } catch (WindowManager.InvalidDisplayException ex) {
            Log.e(TAG, "Unable to show presentation, display was removed.", ex);
            dismissPresentation();
        }
    }

    /**
     * Called when the Cast remote display becomes inactive and the content of this screen should
     * be be removed.
     */
    @Override
    public void onDismissPresentation() {
        dismissPresentation();
    }

    public void updateSceneIfNeeded(SoundScene soundScene) {
        mCurrentScene = soundScene;
        if (mPresentation != null) {
            SoundScene current = mPresentation.getDisplayedScene();
            if ((current == null) || (!current.equals(mCurrentScene))) {
                mPresentation.setDisplayedSoundScene(mCurrentScene);
            }
        }
    }
}
