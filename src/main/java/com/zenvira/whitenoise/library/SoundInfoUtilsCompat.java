/*
 * canPlay resolves a scene's filename to an audio file path and checks that file with
 * SoundInfoUtils; findSceneByUid finds a scene's list index by UUID.
 */
package com.zenvira.whitenoise.library;

import android.content.Context;

import com.zenvira.whitenoise.common.compat.SoundSceneCompat;

import java.util.List;

/**
 * Utility methods for interacting with sound metadata.
 */
public class SoundInfoUtilsCompat
{
    public final static String TAG = "SoundInfoUtilsCompat";

    public static boolean canPlay(Context context, SoundSceneCompat scene)
    {
        if (scene == null)
        {
            return false;
        }

        String path = SoundInfoUtils.findAudioFileWithName(context, scene.getFilename());
        // A scene whose file cannot be found, giving a null or empty path, is reported as not
        // playable.
        if (path == null || path.length() == 0)
        {
            return false;
        }

        return SoundInfoUtils.canPlay(context, path);
    }

    public static int findSceneByUid(String uid, List<SoundSceneCompat> sounds)
    {
        // Returns -1 for a null list, a null or empty uid, or no match, and null entries are
        // skipped. The first match wins: with the uid at indexes 1 and 3 it returns 1.
        if (sounds == null || uid == null || uid.length() == 0)
        {
            return -1;
        }

        for (int i=0; i<sounds.size(); i++)
        {
            SoundSceneCompat sound = sounds.get(i);
            if (sound == null)
            {
                continue;
            }

            if (sound.getUUID().equals(uid))
            {
                return i;
            }
        }

        return -1;
    }
}
