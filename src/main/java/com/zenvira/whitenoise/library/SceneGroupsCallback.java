/*
 * Second step of the add-scene chain. It takes the first group the database returned, inserts the
 * new scene at its front, then saves and stores the group. When the currently playing group has
 * the same id, it merges the scenes into it. It then starts cache deletion for the scene,
 * continuing in CacheDeleteCallback.
 */
package com.zenvira.whitenoise.library;

import com.zenvira.library.Log;
import com.zenvira.whitenoise.library.database.WhiteNoiseDBAsync;
import com.zenvira.whitenoise.library.database.model.SceneGroup;

import java.util.List;

class SceneGroupsCallback extends WhiteNoiseDBAsync.DatabaseResultsCallback<SceneGroup>
{
    final SceneAddCallback parent;
    final String groupId;

    SceneGroupsCallback(SceneAddCallback parent, String groupId)
    {
        this.parent = parent;
        this.groupId = groupId;
    }

    @Override
    public void onCompleted(List<SceneGroup> objects)
    {
        SceneGroup group = null;
        // An empty result leaves group null, so the chain logs and stops without running the
        // caller's callback.
        if (objects.size() > 0) {
            group = objects.get(0);
        }

        if (group == null) {
            Log.e("WhiteNoiseEngine", "Failed to add scene to group.");
            return;
        }

        group.insert(parent.scene, 0);
        group.save();
        // The empty result callback means the stored group is not awaited before the next steps
        // run.
        parent.dba.putGroup(group, new WhiteNoiseDBAsync.DatabaseResultCallback<>());

        if (parent.play.group().uid.equals(groupId)) {
            parent.play.group().mergeScenes(group);
        }

        parent.engine.deleteCachesAsync(parent.scene.uid, new CacheDeleteCallback(this, group));
    }
}
