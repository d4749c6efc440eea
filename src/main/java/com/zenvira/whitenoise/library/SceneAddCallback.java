/*
 * First step of a three-callback chain that files a newly stored scene into its group. When the
 * database insert reports its result, it picks the group id "sounds" or "mixes" from
 * scene.isSound() and queries that group. It hands over a SceneGroupsCallback that reads this
 * object's fields. SceneGroupsCallback and then CacheDeleteCallback continue the chain, and the
 * caller's callback is reached only through CacheDeleteCallback.
 */
package com.zenvira.whitenoise.library;

import com.zenvira.library.BackgroundTask;
import com.zenvira.library.Log;
import com.zenvira.whitenoise.library.database.WhiteNoiseDBAsync;
import com.zenvira.whitenoise.library.database.model.ScenePlay;
import com.zenvira.whitenoise.library.database.model.SoundScene;

/**
 * Adds the scene to its group once it has been stored in the database.
 */
class SceneAddCallback extends WhiteNoiseDBAsync.DatabaseResultCallback<Long> {

    final SoundScene scene;
    final ScenePlay play;
    final WhiteNoiseEngine engine;
    final WhiteNoiseDBAsync dba;
    /**
     * autoPlay and callback are not read here; CacheDeleteCallback uses them to choose between
     * changeGroup and running callback directly.
     */
    final boolean autoPlay;
    final BackgroundTask.Callback callback;

    SceneAddCallback(WhiteNoiseEngine engine, SoundScene scene, WhiteNoiseDBAsync dba, ScenePlay play,
                     boolean autoPlay, BackgroundTask.Callback callback) {
        this.engine = engine;
        this.scene = scene;
        this.dba = dba;
        this.play = play;
        this.autoPlay = autoPlay;
        this.callback = callback;
    }

    // Get groups to add new sound into.
    @Override
    public void onCompleted(Long result)
    {

        // A result of 0 is taken as a failed insert: the chain stops here and the caller's
        // callback is never run.
        if (result == 0L)
        {
            Log.e("WhiteNoiseEngine", "Failed to add scene to database.");
            return;
        }

        String groupId = null;
        if (scene.isSound())
        {
            groupId = "sounds";
        }
        else
        {
            groupId = "mixes";
        }

        dba.getGroups(groupId, new SceneGroupsCallback(this, groupId));
    }
}
