/*
 * Final step of the add-scene chain, run once the engine has deleted caches for the new scene. It
 * flags the scene list as changed and sends SCENE_ADDED and REFRESH_VIEWS to the app. With
 * autoPlay on it switches playback to the target group and passes the caller's callback to
 * changeGroup; otherwise it runs that callback itself.
 */
package com.zenvira.whitenoise.library;

import com.zenvira.library.BackgroundTask;
import com.zenvira.whitenoise.library.database.model.SceneGroup;

class CacheDeleteCallback extends BackgroundTask.Callback {

    final SceneGroupsCallback parent;
    final SceneGroup target;

    CacheDeleteCallback(SceneGroupsCallback parent, SceneGroup target) {
        this.parent = parent;
        this.target = target;
    }

    @Override
    public void onTaskCompleted() {
        parent.parent.engine.markScenesChanged();
        parent.parent.engine.notifyApp("SCENE_ADDED", null);
        parent.parent.engine.notifyApp("REFRESH_VIEWS", null);

        if (parent.parent.autoPlay) {
            parent.parent.engine.changeGroup(target, parent.parent.scene, true, parent.parent.callback);
        } else {
            if (parent.parent.callback != null) {
                parent.parent.callback.onTaskCompleted();
            }
        }
    }
}
