/*
 * Models a scene made of one or more SoundInfo entries, whose label, description and filename are
 * rebuilt from those sounds each time the list is set or changed through the parcel and
 * single-sound constructors, addSound or removeSound. Those same paths keep the content type at
 * TYPE_SINGLE for one sound or none and TYPE_MIX for more, though setContentType can override it.
 * Equality and hashing use the UUID alone, while ordering compares labels. A parcel carries only
 * UUID, favorite flag, sounds, play length, version and modify date; titles and type are
 * recomputed on read.
 */
package com.zenvira.whitenoisebase;

import android.os.Parcel;
import android.os.Parcelable;

import com.zenvira.library.Utils;

import java.util.ArrayList;
import java.util.Arrays;

public class SoundScene implements Parcelable, Comparable<SoundScene> {
    private String mUUID;
    private String mLabel;
    private String mDescription;
    private String mFilename;
    private boolean mFavorite;
    private ArrayList<SoundInfo> mSounds;
    private int mType;
    /**
     * Play length in seconds, as the ten-minute default of 600 shows; setPlayLength keeps it
     * within 60 to 86400.
     */
    private int mPlayLength;

    /**
     * Not written to a parcel, so a scene read back from one starts at 0.
     */
    private int mMissingCount = 0;

    // Default image for scene
    private int mDefaultImage;
    private int mDefaultThumbnail;

    // Version Information
    private String mModifyDate;
    private int mVersion = 0;

    public static final int TYPE_SINGLE = 0;
    public static final int TYPE_MIX = 1;

    /**
     * Creates an empty scene with a fresh UUID, the current GMT date and version 1; it gets titles
     * only once sounds are added.
     */
    public SoundScene() {
        mUUID = Utils.genUUID();
        mLabel = "";
        mDescription = "";
        mFilename = "";
        mSounds = new ArrayList<SoundInfo>();
        mFavorite = false;
        mType = TYPE_SINGLE;
        mPlayLength = 600;
        mModifyDate = Utils.getGMTDate();
        mVersion = 1;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, so a change to one must be
     * mirrored in the other. Image, thumbnail and missing count are not carried and stay 0.
     */
    public SoundScene(Parcel parcel) {
        mUUID = parcel.readString();
        mFavorite = (parcel.readInt() == 1);
        mSounds = new ArrayList<SoundInfo>();
        parcel.readList(mSounds, SoundInfo.class.getClassLoader());

        // The type is derived from the sound count rather than read, so a value set by
        // setContentType does not survive a parcel.
        if (mSounds.size() <= 1) {
            mType = TYPE_SINGLE;
        } else {
            mType = TYPE_MIX;
        }

        mPlayLength = parcel.readInt();
        mVersion = parcel.readInt();
        mModifyDate = parcel.readString();

        regenerateTitles();
    }

    /**
     * The scene takes the sound's own UUID and favorite flag, so a single-sound scene and its
     * sound share one identity.
     */
    public SoundScene(SoundInfo info) {
        mUUID = info.uuid;
        mFavorite = info.favorite;
        mType = TYPE_SINGLE;
        mSounds = new ArrayList<SoundInfo>();
        mSounds.add(info);
        mDefaultImage = info.picture;
        mDefaultThumbnail = info.icon;
        mPlayLength = 600;
        mModifyDate = Utils.getGMTDate();
        mVersion = 1;

        regenerateTitles();
    }

    /**
     * The new list holds the same SoundInfo objects as the source scene, so editing a sound
     * affects both scenes. Titles are copied rather than regenerated.
     */
    public SoundScene(SoundScene scene) {
        mUUID = scene.getUUID();
        mLabel = scene.getLabel();
        mDescription = scene.getDescription();
        mFilename = scene.getFilename();
        mSounds = new ArrayList<SoundInfo>();
        mSounds.addAll(Arrays.asList(scene.getAllSounds()));
        mFavorite = scene.isFavorite();
        mType = scene.getContentType();
        mPlayLength = scene.getPlayLength();
        mMissingCount = scene.getMissingCount();
        mDefaultImage = scene.getDefaultImage();
        mDefaultThumbnail = scene.getDefaultThumbnail();
        mModifyDate = scene.getModifyDate();
        mVersion = scene.getVersion();
    }

    public String getUUID() {
        return mUUID;
    }

    public void setUUID(String uid) {
        mUUID = uid;
    }

    public String getLabel() {
        return mLabel;
    }

    public String getDescription() {
        return mDescription;
    }

    public int getContentType() {
        return mType;
    }

    public void setContentType(int type) {
        mType = type;
    }

    public boolean isFavorite() {
        return mFavorite;
    }

    public void setFavorite(boolean isFavorite) {
        mFavorite = isFavorite;
    }

    /**
     * Joins the sound fields in list order; for sounds labelled "Rain" and "Wind" with filenames
     * "rain" and "wind" this gives label "Rain, Wind" and filename "rain.wind". An empty list
     * yields three empty strings.
     */
    private void regenerateTitles() {
        mLabel = "";
        mDescription = "";
        mFilename = "";

        for (int i=0; i < mSounds.size(); i++) {
            SoundInfo info = (SoundInfo)mSounds.get(i);

            mLabel += info.label;
            mDescription += info.description;
            mFilename += info.filename;

            if (i + 1 < mSounds.size()) {
                mLabel += ", ";
                mDescription += ", ";
                mFilename += ".";
            }
        }
    }

    /**
     * Only promotes the type to TYPE_MIX; adding the first sound leaves the current type
     * unchanged.
     */
    public void addSound(SoundInfo info) {
        mSounds.add(info);
        regenerateTitles();

        if (mSounds.size() > 1) {
            mType = TYPE_MIX;
        }
    }

    /**
     * ArrayList.remove matches by SoundInfo.equals and removes the first match only; titles are
     * rebuilt even when nothing matched.
     */
    public void removeSound(SoundInfo info) {
        mSounds.remove(info);
        regenerateTitles();

        if (mSounds.size() <= 1) {
            mType = TYPE_SINGLE;
        }
    }

    /**
     * Returns a new array on each call, so reordering it does not touch the scene, but its
     * elements are the scene's own SoundInfo objects.
     */
    public SoundInfo[] getAllSounds() {
        SoundInfo[] sounds = new SoundInfo[mSounds.size()];
        sounds = mSounds.toArray(sounds);
        return sounds;
    }

    public String getFilename() {
        return mFilename;
    }

    public void setDefaultImage(int resid) {
        mDefaultImage = resid;
    }

    public int getDefaultImage() {
        return mDefaultImage;
    }

    public void setDefaultThumbnail(int resid) {
        mDefaultThumbnail = resid;
    }

    public int getDefaultThumbnail() {
        return mDefaultThumbnail;
    }

    /**
     * A mix is always removable; any other scene defers to its first sound, and an empty one
     * returns false.
     */
    public boolean isRemovable() {
        boolean removable = false;

        if (getContentType() != TYPE_MIX) {
            SoundInfo[] allSounds = getAllSounds();
            if (allSounds.length > 0) {
                SoundInfo info = allSounds[0];
                if (info != null) {
                    removable = info.isRemovable();
                }
            }
        } else {
            removable = true;
        }
        return removable;
    }

    /**
     * Only a non-mix scene can report recording, and only when its first sound does.
     */
    public boolean isRecording() {
        boolean recording = false;

        if (getContentType() != TYPE_MIX) {
            SoundInfo[] allSounds = getAllSounds();
            if (allSounds.length > 0) {
                SoundInfo info = allSounds[0];
                if (info != null) {
                    recording = info.isRecording();
                }
            }
        }
        return recording;
    }

    public int getPlayLength() {
        return mPlayLength;
    }

    /**
     * Any value outside 60 to 86400 falls back to 600, so 30 or 90000 both become 600, while 60
     * and 86400 are kept.
     */
    public void setPlayLength(int length) {
        if (length < 60 || length > 86400) {
            //default value is ten minutes
            length = 600;
        }
        mPlayLength = length;
    }


    public int getMissingCount() {
        return mMissingCount;
    }

    public void resetMissingCount() {
        mMissingCount = 0;
    }

    public void incrementMissingCount() {
        mMissingCount += 1;
    }

    /**
     * Negative counts are clamped to zero, so -3 is stored as 0.
     */
    public void setMissingCount(int count) {
        if (count < 0) {
            count = 0;
        }
        mMissingCount = count;
    }

    public void setModifyDate(String modifyDate) {
        mModifyDate = modifyDate;
    }

    public String getModifyDate() {
        return mModifyDate;
    }

    /**
     * Negative versions are clamped to zero.
     */
    public void setVersion(int version) {
        if (version < 0) {
            version = 0;
        }
        mVersion = version;
    }

    public int getVersion() {
        return mVersion;
    }

    /**
     * Two scenes are equal when their UUIDs match, whatever their sounds or labels.
     */
    @Override
    public boolean equals(Object obj) {
        boolean equal = false;

        if (obj instanceof SoundScene) {
            SoundScene other = (SoundScene)obj;
            equal = getUUID().equals(other.getUUID());
        }

        return equal;
    }

    @Override
    public int hashCode() {
        return getUUID().hashCode();
    }

    /**
     * Ordering uses labels, case-sensitively, while equality uses UUIDs, so two different scenes
     * with the same label compare as 0.
     */
    @Override
    public int compareTo(SoundScene another) {
        return getLabel().compareTo(another.getLabel());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Field order here defines the parcel layout read by the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(mUUID);
        parcel.writeInt(mFavorite ? 1 : 0);
        parcel.writeList(mSounds);
        parcel.writeInt(mPlayLength);
        parcel.writeInt(mVersion);
        parcel.writeString(mModifyDate);
    }


    public static final Parcelable.Creator<SoundScene> CREATOR = new Parcelable.Creator<SoundScene>() {
        @Override
        public SoundScene createFromParcel(Parcel parcel) {
            return new SoundScene(parcel);
        }

        @Override
        public SoundScene[] newArray(int size) {
            return new SoundScene[size];
        }
    };
}
