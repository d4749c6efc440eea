/*
 * Keeps at most one WhiteNoisePresentation shown on the display given by the presentation
 * callbacks, and keeps it showing the latest SoundScene. The scene is stored even when no
 * presentation exists, so a presentation created later is given it at once.
 */
package com.zenvira.whitenoise.library;

import android.annotation.TargetApi;
import android.view.Display;
import android.view.WindowManager;

import com.google.android.gms.cast.f;
import com.zenvira.library.Log;
import com.zenvira.whitenoise.common.SoundScene;

@TargetApi(17)
public class CastRemoteService extends f
{
	public static final String TAG = "CastRemoteService";

	private WhiteNoisePresentation mPresentation;
	private SoundScene mCurrentScene;

	private void dismissPresentation()
	{
		if (mPresentation != null)
		{
			mPresentation.dismiss();
			mPresentation = null;
		}
	}

	@Override
	public void onCreatePresentation(Display display)
	{
		try
		{
			// Any earlier presentation is dismissed first, so a second display callback never
			// leaves two on screen.
			dismissPresentation();

			mPresentation = new WhiteNoisePresentation(this, display, 0);
			mPresentation.show();
			updateSceneIfNeeded(mCurrentScene);
		} catch (WindowManager.InvalidDisplayException ex)
		{
			Log.e(TAG, "Unable to show presentation, display was removed.", ex);
			dismissPresentation();
		}
	}

	@Override
	public void onDismissPresentation()
	{
		dismissPresentation();
	}

	public void updateSceneIfNeeded(SoundScene scene)
	{
		mCurrentScene = scene;

		if (mPresentation != null)
		{
			final SoundScene displayedScene = mPresentation.getDisplayedScene();
			// The scene is pushed only when it differs from the one shown, so repeated updates
			// with an equal scene do nothing.
			if (displayedScene == null || !displayedScene.equals(mCurrentScene))
			{
				mPresentation.setDisplayedSoundScene(mCurrentScene);
			}
		}
	}

}
