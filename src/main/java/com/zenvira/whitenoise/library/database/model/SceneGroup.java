/*
 * Holds an ordered list of SoundScene objects as one named group, tracks which scene is active by
 * uid, and writes the order and active uid back into its plist data. Scenes enter through add,
 * insert or mergeScenes, and each of these seeds the active id from the first scene while none is
 * set. remove hands the active id to a remaining scene before dropping the current one.
 * activeScene reads the stored "active" key when the in-memory id is empty and falls back to the
 * first scene. save rebuilds the "sceneArray" entries and re-serializes the dictionary, so list
 * edits reach the data string only after save runs.
 */
package com.zenvira.whitenoise.library.database.model;

import android.content.ContentValues;

import com.zenvira.library.Log;
import com.zenvira.library.utils.Utils;
import com.zenvira.whitenoise.common.WhiteNoiseDefs;
import com.zenvira.whitenoise.library.database.model.shared.WNSoundsData;
import com.zenvira.whitenoise.library.localization.Localization;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Random;

public class SceneGroup extends WNSoundsData implements Comparable<SceneGroup> {
    public static final String TAG = "SceneGroup";

    private transient String _activeId = "";                   // Internal ID of current active scene.
    /**
     * Kept private so every change goes through add, insert and remove, which maintain the active
     * id; scenes() hands out copies.
     */
    private final transient List<SoundScene> _scenes = new ArrayList<>();

    public SceneGroup() {
        super();
        initCommon();
    }

    /**
     * Copies the descriptive fields and appends the other group's scenes one by one through add,
     * so the SoundScene objects are shared, not cloned. Because the active id starts empty, the
     * first appended scene becomes active. filename and data keep the blank values from
     * initCommon.
     */
    public SceneGroup(final SceneGroup other) {
        super();
        initCommon();
        if (other != null) {
            uid = other.uid;
            type = other.type;
            name = other.name;
            flags = other.flags;
            color = other.color;
            description = other.description;
            created = other.created;
            updated = other.updated;

            // Copy all the scenes as well.
            for (int i = 0; i < other.size(); i++) {
                add(other.get(i));
            }
        }
    }

    /**
     * Builds a blank group and lets WNSoundsData.setValues copy the row's values into it.
     */
    public static SceneGroup fromValues(final ContentValues contentValues) {
        SceneGroup result = new SceneGroup();
        WNSoundsData.setValues(result, contentValues);
        return result;
    }

    /**
     * Sets the shared string fields to empty and the numbers to zero, and fixes the type to GROUP.
     * This keeps equals, isPlaylist and compareTo from meeting null strings on a new group.
     */
    private void initCommon() {
        uid = "";
        type = WhiteNoiseDefs.ContentType.GROUP;
        name = "";
        flags = 0;
        color = 0;
        description = "";
        filename = "";
        created = "";
        updated = "";
    }

    /**
     * Resolves the active scene in order: null for an empty group, then the stored "active" data
     * key if no id is held in memory, then a lookup by uid. Playlists skip the lookup and, like an
     * id that matches no scene, fall back to index 0. For example, scenes [A, B] with stored
     * active B return B, but the same group typed as a playlist returns A.
     */
    public SoundScene activeScene() {
        if(_scenes.size() == 0) {
            return null;
        }

        if(_activeId == null || _activeId.length() == 0) {
            _activeId = getDataString("active", "");
        }

        // Check for active scene
        SoundScene activeScene = null;
        if(!isPlaylist()) {
            activeScene = getByUid(_activeId);
            if(activeScene != null) {
                return activeScene;
            }
        }

        // Default to 1st scene if nothing.
        return _scenes.get(0);
    }

    /**
     * Appends the scene even when an equal one is already present; in that case the passed scene's
     * groupId gets a fresh UUID first. The first scene's uid becomes the active id only while no
     * active id is set.
     */
    public void add(SoundScene scene) {

        if (scene != null) {
            if (_scenes.contains(scene) == true) {
                // If is already an object then we assume it's a copy and we need to create a new uid for it.
                scene.groupId = Utils.genUUID();
            }

            _scenes.add(scene);

            if (_activeId == null || _activeId.length() == 0) {
                WNSoundsData activeScene = _scenes.get(0);
                if (activeScene != null) {
                    setActiveId(activeScene.uid);
                }
            }
        }

    }

    /**
     * Matching uses SoundScene.equals through indexOf, so an equal but distinct object counts as
     * present.
     */
    public boolean contains(SoundScene scene) {
        if(scene == null) {
            return false;
        }

        return find(scene) >= 0;
    }

    /**
     * Groups are equal when their uids match; name, type and scenes are ignored.
     */
    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }
        if (!(o instanceof SceneGroup)) {
            return false;
        }

        SceneGroup that = (SceneGroup) o;
        return uid.equals(that.uid);
    }

    /**
     * Groups have no export form and yield an empty string.
     */
    @Override
    public String export() {
        return "";
    }

    /**
     * Returns the list index widened to long, or -1 when the scene is null or absent.
     */
    public long find(SoundScene scene) {
        if(scene == null) {
            return -1;
        }

        return _scenes.indexOf(scene);
    }

    /**
     * Out-of-range indexes return null rather than throwing. remove(SoundScene) relies on this
     * when it probes index 1 of a one-scene group.
     */
    public SoundScene get(int index) {
        if(index < 0 || index >= _scenes.size()) {
            return null;
        }

        return _scenes.get(index);
    }

    /**
     * Linear scan returning the first scene whose uid matches; a null or empty uid never matches.
     */
    public SoundScene getByUid(String uid) {
        if(uid == null || uid.length() == 0) {
            return null;
        }

        for (int i = 0; i < _scenes.size(); i++) {
            SoundScene scene = _scenes.get(i);
            if(scene.uid.equals(uid)) {
                return scene;
            }
        }
        return null;
    }

    /**
     * Unlike add, refuses scenes already present and places the new one at index. index must lie
     * within 0..size, or List.add throws IndexOutOfBoundsException.
     */
    public void insert(SoundScene scene, int index) {
        if(scene != null && !_scenes.contains(scene)) {
            _scenes.add(index, scene);

            if (_activeId == null || _activeId.length() == 0) {
                WNSoundsData activeScene = _scenes.get(0);
                if (activeScene != null) {
                    setActiveId(activeScene.uid);
                }
            }
        }

    }

    /**
     * Special groups are recognised by reserved uid strings rather than by type.
     */
    public boolean isFavorites() {
        return uid.equals("favorites");
    }

    public boolean isMixes() {
        return uid.equals("mixes");
    }

    public boolean isMusic() {
        return uid.equals("music");
    }

    /**
     * A group counts as a playlist by its reserved uid or by the PLAYLIST type; activeScene
     * ignores the stored active id for such groups.
     */
    @Override
    public boolean isPlaylist() {
        return uid.equals("playlist") || type == WhiteNoiseDefs.ContentType.PLAYLIST;
    }

    public boolean isSounds() {
        return uid.equals("sounds");
    }

    /**
     * Inserts each scene the source has and this group lacks at its index in the source, keeping
     * the source order. For example, merging [A, B, C] into [A, C] inserts B at 1, giving [A, B,
     * C]. A non-empty merge with matching uids always calls save, even when nothing was added; the
     * return value reports whether anything was inserted.
     */
    public boolean mergeScenes(SceneGroup scenes) {
        if(scenes == null || scenes.size() == 0) {
            return false;
        }

        if(this.uid.equals(scenes.uid) == false) {
            Log.e(TAG, String.format(Locale.US, "Illegal scene merge: Mismatching uids. (%s : %s)", this.uid, scenes.uid));
            return false;
        }

        boolean hasUpdate = false;
        for(int i = 0; i < scenes.size(); i++) {
            SoundScene scene = scenes.get(i);
            if(contains(scene) == false) {
                insert(scene, i);
                hasUpdate = true;
            }
        }

        save();

        return hasUpdate;
    }

    /**
     * Shifts every scene between from and to one step toward from, then puts the moved scene at
     * to. For example, moving 0 to 2 in [A, B, C] copies B to 0 and C to 1, then puts A at 2,
     * giving [B, C, A]. Both indexes must be valid, and the new order is not saved until save
     * runs.
     */
    public void move(int from, int to) {
        if(from == to) {
            return;
        }

        int dir = from < to ? 1 : -1;

        SoundScene scene = get(from);
        int current = from;
        while(current != to) {
            _scenes.set(current, _scenes.get(current + dir));
            current = current + dir;
        }

        _scenes.set(to, scene);
        Log.d(TAG, "Moved scene: " + scene.name + "(" + scene.uid + ") from: " + from + " to: " + to);
    }

    /**
     * When the removed scene is the active one, the active id moves to a scene that will remain:
     * index 1 if the scene sits at index 0, otherwise index 0, or empty when none remains. This
     * runs before the list removal so get(0) and get(1) still see the old order.
     */
    public void remove(SoundScene scene) {
        if(scene == null) {
            return;
        }

        // Check if we are deleting the active scene
        SoundScene active = activeScene();
        if(active != null && active.equals(scene))
        {
            // Make the first remaining scene the active scene
            WNSoundsData firstScene = get(scene.equals(get(0)) ? 1 : 0);
            if(firstScene != null) {
                setActiveId(firstScene.uid);
            }
            else {
                setActiveId("");
            }
        }

        _scenes.remove(scene);
     }

    /**
     * Delegates to remove(SoundScene) so the active-id handover also applies. List.remove drops
     * the first equal entry.
     */
    public void remove(int index) {
        if(index < 0 || index >= _scenes.size()) {
            return;
        }

        SoundScene scene = get(index);
        remove(scene);
    }

    /**
     * Clears only the list; the active id keeps its old value.
     */
    public void removeAll() {
        _scenes.clear();
    }

    /**
     * Writes the current order as "sceneArray" entries of uid and playDuration, plus the active
     * id, into the dictionary from getData. It then stores the XML plist from serialize in data
     * and calls resetLocalization.
     */
    public void save() {

        NSDictionary data = getData();
        NSArray arr = new NSArray(_scenes.size());
        for(int i = 0; i < _scenes.size(); i++) {
            NSDictionary sd = new NSDictionary();
            SoundScene scene = _scenes.get(i);
            sd.put("uid", scene.uid);
            sd.put("playDuration", scene.playDuration);
            arr.setValue(i, sd);
        }

        data.put("active", _activeId);
        data.put("sceneArray", arr);
        this.data = serialize();

        resetLocalization();
    }

    /**
     * Returns a copy, so callers can reorder or filter it without changing the group.
     */
    public List<SoundScene> scenes() {
        return new ArrayList<>(_scenes);
    }

    /**
     * Matches the lowercased filter as a substring of each scene's lowercased localized name. A
     * whole word equal to the localized "fav" token limits results to favorites and is dropped
     * from the query; if nothing else remains, every favorite matches. For example, "fav rain"
     * keeps favorites whose name contains "rain". A null or empty filter returns all scenes.
     */
    public List<SoundScene> search(String filter) {
        List<SoundScene> result = new ArrayList<>();
        if(filter == null || filter.length() == 0) {
            result.addAll(_scenes);
            return result;
        }

        filter = filter.toLowerCase();
        String favFilterStr = Localization.str("fav", "fav");
        String[] filterSplit = filter.split(" ");
        List<String> filterParts = new ArrayList<>(filterSplit.length);
        filterParts.addAll(Arrays.asList(filterSplit));
        boolean usesFav = filterParts.contains(favFilterStr);
        if(usesFav) {
            filterParts.remove(favFilterStr);
        }

        // Rejoins the remaining words with spaces so the rest of the query matches as one phrase.
        StringBuilder sb = new StringBuilder();
        for(String part : filterParts) {
            if(sb.length() > 0) {
                sb.append(" ");
            }
            sb.append(part);
        }
        filter = sb.toString();

        for(SoundScene scene : _scenes) {
            if(usesFav) {
                if(scene.isFavorite() == false) {
                    continue;
                }

                // If only the fav string, then add
                if(filter.length() == 0) {
                    result.add(scene);
                    continue;
                }
            }

            String name = scene.localizedName().toLowerCase();
            if (name.contains(filter)) {
                result.add(scene);
            }
        }

        return result;
    }

    /**
     * Returns the getData dictionary rendered as an XML property list string.
     */
    @Override
    public String serialize() {

        NSDictionary data = getData();

        // Build a json object containing all the data.
        return data.toXMLPropertyList();
    }

    /**
     * A null uid is stored as an empty string, so later emptiness checks treat both the same.
     */
    public void setActiveId(String uid) {
        _activeId = uid;
        if(_activeId == null){
            _activeId = "";
        }
    }

    /**
     * Makes count random swaps in place; pairs may repeat or swap an index with itself. If the
     * same object is still last afterwards, it is swapped with a random earlier position, so the
     * old last scene never stays last. Groups of zero or one scene are left as they are, and the
     * new order is not saved here.
     */
    public void shuffle() {

        final int count = size();
        if(count <= 1) {
            return;
        }

        Random random = new Random();
        SoundScene lastScene = _scenes.get(count - 1);

        // Perform a number of shuffles based on the number of Sounds.
        for (int i = 0; i < count; i++) {
            int a = random.nextInt(count);
            int b = random.nextInt(count);
            Collections.swap(_scenes, a, b);
        }

        // Make sure the last sound isn't still the last sound
        SoundScene test = _scenes.get(count - 1);
        if(test == lastScene) {
            int a = count - 1;
            int b = random.nextInt(count - 1);
            Collections.swap(_scenes, a, b);
        }

    }

    public int size() {
        return _scenes.size();
    }

    /**
     * Orders groups by name with the case-sensitive String.compareTo.
     */
    @Override
    public int compareTo(SceneGroup another) {
        return this.name.compareTo(another.name);
    }

    /**
     * Ignores the group's own data and renders only the given dictionary, or an empty one for
     * null, as an XML plist.
     */
    @Override
    public String serialize(NSDictionary data) {

        NSDictionary outerData = data;
        if(outerData == null) {
            outerData = new NSDictionary();
        }

        // Build a json object containing all the data.
        return outerData.toXMLPropertyList();
    }
}
