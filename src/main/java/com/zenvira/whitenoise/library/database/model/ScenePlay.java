/*
 * Tracks the playback position within a SceneGroup: the current scene, whether next and previous
 * wrap around, and busy and playing flags. set chooses the scene, falling back to the group's
 * active scene, then records it in the group by setting the active id and calling save, and
 * finally recomputes looping. Navigation finds the current scene by equality, steps by one index,
 * and wraps only while looping is on. Removal goes through the group and reselects its active
 * scene when the current one was removed.
 */
package com.zenvira.whitenoise.library.database.model;

import com.zenvira.whitenoise.common.WhiteNoiseDefs;
import com.zenvira.whitenoise.library.database.model.shared.WNSoundsData;

import java.util.ArrayList;
import java.util.List;

public class ScenePlay {
    public static final String TAG="ScenePlay";

    /**
     * set(SceneGroup, SoundScene) replaces a null group with an empty SceneGroup.
     */
    private SceneGroup _group;
    /**
     * True only for non-playlist groups of two or more scenes; recomputed at the end of each set.
     */
    private boolean _looping;
    private SoundScene _scene;
    private boolean _busy;
    private boolean _playing;
    private boolean _artworkLoading;

    public ScenePlay() {
        super();

        _group = new SceneGroup();
        _scene = new SoundScene();
        _looping = false;
        _busy = false;
        _playing = false;
        _artworkLoading = false;
    }

    /**
     * Delegates to set, so the group falls back to an empty one and the scene to the group's
     * active scene; the flags keep Java's false defaults.
     */
    public ScenePlay(SceneGroup group) {
        set(group, null);
    }

    /**
     * Checks only the PLAYLIST type, not the reserved "playlist" uid that SceneGroup.isPlaylist
     * also accepts.
     */
    private void updateLooping() {
        if( _group != null) {
            // Looping is only enabled for non-playlist groups with 2 or more scenes
            _looping = ( _group.size() > 1 && _group.type != WhiteNoiseDefs.ContentType.PLAYLIST ) ? true : false;
        }
        else {
            _looping = false;
        }
    }

    public boolean busy() {
        return _busy;
    }

    /**
     * Scans by index with SoundScene.equals and returns the first matching position, or -1.
     */
    public int find(SoundScene scene) {
        if(_group == null || scene == null) {
            return -1;
        }

        for (int i = 0; i < _group.size(); i++) {
            SoundScene temp = _group.get(i);
            if (temp.equals(scene)) {
                return i;
            }
        }

        return - 1;
    }

    public SoundScene get(int index) {
        if(_group == null) {
            return null;
        }

        if(index < 0 || index >= _group.size()) {
            return null;
        }

        return _group.get(index);
    }

    public int getCurrentIndex() {
        return find(_scene);
    }

    /**
     * Returns null for groups under two scenes, or when getNextIndex reports -1, since get rejects
     * that index.
     */
    public SoundScene getNext() {
        if(_group == null || _group.size() < 2) {
            return null;
        }

        return get(getNextIndex());
    }

    /**
     * Steps one past the current scene and wraps to 0 at the end only while looping; otherwise get
     * yields null and -1 is returned. For example, at index 2 of a looping group of 3 the result
     * is 0, and without looping it is -1. A current scene not found in the group also gives -1.
     */
    public int getNextIndex() {
        int index = find(_scene);
        if(index < 0) {
            return -1;
        }

        index = index + 1;
        // At the end of the list. Check for looping
        if(_looping && index >= _group.size()) {
            index = 0;
        }

        // Check if this is a valid index
        SoundScene scene = get(index);
        if(scene == null) {
            return -1;
        }

        return index;
    }

    public SoundScene getPrev() {

        if(_group == null || _group.size() < 2) {
            return null;
        }

        return get(getPrevIndex());
    }

    /**
     * Mirrors getNextIndex: at index 0 of a looping group of 3 it returns 2, and without looping
     * it returns -1.
     */
    public int getPrevIndex() {

        int index = find(_scene);
        if(index < 0) {
            return -1;
        }

        index = index - 1;
        // At the start of the list. Check for looping
        if(_looping && index < 0) {
            // Snap back to end of list
            index =  _group.size() - 1;
        }

        // Check if this is a valid index
        SoundScene scene = get(index);
        if(scene == null) {
            return -1;
        }

        return index;
    }

    public SceneGroup group() {
        return _group;
    }

    /**
     * Delegates to getNext, so it follows the same size and looping rules.
     */
    public boolean hasNext() {
        return getNext() != null;
    }

    public boolean hasPrev() {
        return getPrev() != null;
    }

    public boolean isFavorites() {
        return _group != null && _group.isFavorites();
    }

    public boolean isMixes() {
        return _group != null && _group.isMixes();
    }

    public boolean isMusic() {
        return _group != null && _group.isMusic();
    }

    public boolean isPlaylist() {
        return _group != null && _group.isPlaylist();
    }

    public boolean isSounds() {
        return _group != null && _group.isSounds();
    }

    public boolean looping() {
        return _looping;
    }

    /**
     * Needs a current scene with a non-empty uid.
     */
    public boolean playable() {
        return _scene != null && _scene.uid.length() > 0;
    }

    /**
     * Busy counts as playing, so callers see playback as active while busy is set.
     */
    public boolean playing() {
        return busy() || _playing;
    }

    /**
     * Removes from the group first, which may move the group's active id. If the removed scene was
     * the current one, set then adopts the group's new active scene and saves it.
     */
    public void remove(SoundScene scene) {
        if(scene == null) {
            return;
        }

        _group.remove(scene);

        if(scene.equals(_scene)) {
            set(_group.activeScene());
        }

    }

    /**
     * Reads the scene before removing it so it can tell afterwards whether the current one was
     * dropped.
     */
    public void remove(int index) {
        if(index < 0 || index >= _group.size()) {
            return;
        }

        SoundScene scene = _group.get(index);
        if(scene == null) {
            return;
        }

        _group.remove(index);

        if(scene.equals(_scene)) {
            set(_group.activeScene());
        }
    }

    /**
     * Fills a null current scene from the group's active scene on first access.
     */
    public SoundScene scene() {
        if(_scene == null && _group != null) {
            _scene = _group.activeScene();
        }
        return _scene;
    }

    /**
     * Builds a fresh list by index, so changes to it do not reach the group.
     */
    public List<SoundScene> scenes() {

        List<SoundScene> result = new ArrayList<>();
        if(_group == null) {
            return result;
        }

        for(int i = 0; i < _group.size(); i++) {
            result.add(_group.get(i));
        }

        return result;
    }

    /**
     * Keeps the group and switches the scene; a null scene, or one the group does not contain, is
     * replaced by the group's active scene. The chosen uid is stored as active and the group is
     * saved, so the selection is written into the group's data.
     */
    public void set(SoundScene scene) {
        _scene = scene;
        if(_scene == null || !_group.contains(_scene)) {
            _scene = _group.activeScene();
        }

        if(_group != null && _scene != null) {
            _group.setActiveId(_scene.uid);
            _group.save();
        }

        updateLooping();
    }

    /**
     * Replaces both group and scene: a null group becomes an empty SceneGroup, and a null scene
     * becomes that group's active scene. Unlike set(SoundScene), the scene is not checked for
     * membership.
     */
    public void set(SceneGroup group, SoundScene scene) {
        _group = group;
        if(_group == null) {
            _group = new SceneGroup();
        }

        _scene = scene;
        if(_scene == null) {
            _scene = _group.activeScene();
        }

        if(_group != null && _scene != null) {
            _group.setActiveId(_scene.uid);
            _group.save();
        }

        updateLooping();
    }

    public void setPlaying(boolean value) {
        _playing = value;
    }

    public int size() {
        return (_group != null) ? _group.size() : 0;
    }

    /**
     * Requires a non-empty uid on both the group and the scene; a default-constructed instance
     * fails because initCommon leaves the group uid empty.
     */
    public boolean valid() {
        WNSoundsData group = _group;
        WNSoundsData scene = _scene;
        return group != null && group.uid.length() > 0 && scene != null && scene.uid.length() > 0;
    }

}
