/*
 * Holds one sound: bundled resource ids or a filename, a uuid, a label and description, a focus
 * point, and playback values such as volume, pitch, speed, radius and a 3D position. Each public
 * constructor assigns a uuid from Utils.genUUID, while the parcel constructor restores the stored
 * one. Parceling writes and reads the same field order. Equality depends on whether both sides are
 * bundled resources, and ordering is by label.
 */
package com.zenvira.library;

import android.os.Parcel;
import android.os.Parcelable;

public class SoundInfo implements Comparable<SoundInfo>, Parcelable {

    public static final int SOUND_TYPE_UNKNOWN = 3;
    public static final int SOUND_TYPE_CAF = 0;
    public static final int SOUND_TYPE_WAV = 1;
    public static final int SOUND_TYPE_WND = 2;

    /**
     * Resource id for the sound
     * in R.raw
     */
    public int sound = 0;

    /**
     * Resource id for the drawable
     * in R.drawable
     */
    public int picture = 0;

    /**
     * Resource id for the drawable
     * in R.drawable
     */
    public int icon = 0;

    /**
     * For dynamic sound
     */
    public String filename = "";

    /**
     * Unique id for dynamic sound
     */
    public String uuid = "";

    /**
     * Extra info about a sound
     */
    public String description = "";

    /**
     * Horizontal focus point
     */
    public double focusX = 0.5;
    /**
     * Vertical focus point
     */
    public double focusY = 0.5;

    /**
     * Label for a sound
     */
    public String label = "";

    /**
     * Whether the sound is marked as a favorite
     */
    public boolean favorite = false;
    private float mXPos = 0.0f;
    private float mYPos = 0.0f;
    private float mZPos = 0.0f;

    /**
     * Kept within 0 to 1 by setVolume; the parcel constructor restores it without that check.
     */
    private float mVolume = 1.0f;
    private float mPitch = 0.0f;
    private float mSpeed = 0.5f;
    private float mRadius = 0.0f;

    public SoundInfo(int resid, int picid, int iconid, String label) {
        this.sound = resid;
        this.picture = picid;
        this.icon = iconid;
        this.label = label;
        this.favorite = false;
        this.description = "";
        this.uuid = Utils.genUUID();
    }

    /**
     * Icon and picture stay 0, so a sound built here is never a resource and is always removable.
     */
    public SoundInfo(String label, int resid) {
        this.label = label;
        this.sound = resid;

        this.icon = 0;
        this.picture = 0;
        this.favorite = false;
        this.description = "";
        this.uuid = Utils.genUUID();
    }

    /**
     * No resource ids are set, so equality for this sound falls to uuid or label.
     */
    public SoundInfo(String filename) {
        this.filename = filename;
        this.uuid = Utils.genUUID();
        this.label = "";
        this.description = "";
        this.favorite = false;
    }

    public SoundInfo() {
        this.sound = 0;
        this.picture = 0;
        this.icon = 0;
        this.label = "";
        this.description = "";
        this.uuid = Utils.genUUID();
        this.favorite = false;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one side without the
     * other shifts every later field. mSpeed and mRadius are not in the parcel, so a restored copy
     * has speed 0.5 and radius 0.
     */
    private SoundInfo(Parcel in) {
        this.sound = in.readInt();
        this.picture = in.readInt();
        this.icon = in.readInt();
        // favorite travels as an int, 1 for true and 0 for false.
        this.favorite = (in.readInt() != 0) ? true : false;
        this.uuid = in.readString();
        this.label = in.readString();
        this.description = in.readString();
        this.filename = in.readString();
        this.focusX = in.readDouble();
        this.focusY = in.readDouble();
        this.mVolume = in.readFloat();
        this.mPitch = in.readFloat();
        this.mXPos = in.readFloat();
        this.mYPos = in.readFloat();
        this.mZPos = in.readFloat();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(this.sound);
        out.writeInt(this.picture);
        out.writeInt(this.icon);
        out.writeInt(this.favorite ? 1 : 0);
        out.writeString(this.uuid);
        out.writeString(this.label);
        out.writeString(this.description);
        out.writeString(this.filename);
        out.writeDouble(this.focusX);
        out.writeDouble(this.focusY);
        out.writeFloat(this.mVolume);
        out.writeFloat(this.mPitch);
        out.writeFloat(this.mXPos);
        out.writeFloat(this.mYPos);
        out.writeFloat(this.mZPos);
    }

    public static final Parcelable.Creator<SoundInfo> CREATOR = new Parcelable.Creator<SoundInfo>() {
        @Override
        public SoundInfo createFromParcel(Parcel in) {
            return new SoundInfo(in);
        }

        @Override
        public SoundInfo[] newArray(int size) {
            return new SoundInfo[size];
        }
    };

    @Override
    public int compareTo(SoundInfo soundInfo) {
        // Returns 0 when every listed field matches, otherwise orders by label alone. Labels Birds
        // and Rain give a negative result. Two sounds both labelled Rain but with different uuids
        // also give 0, from the label comparison. Volume, pitch and position are never consulted.
        if (this.label.equals(soundInfo.label)
                && this.icon == soundInfo.icon
                && this.picture == soundInfo.picture
                && this.sound == soundInfo.sound
                && this.filename.equals(soundInfo.filename)
                && this.description.equals(soundInfo.description)
                && this.uuid.equals(soundInfo.uuid)
                && this.focusX == soundInfo.focusX
                && this.focusY == soundInfo.focusY) {
            return 0;
        }
        return this.label.compareTo(soundInfo.label);
    }

    @Override
    public boolean equals(Object object) {
        // The argument is cast directly, so it must be a non-null SoundInfo. Two resources match
        // on label and all three ids. Otherwise two non-empty uuids decide, so a resource and a
        // file sound with the same uuid are equal. If either uuid is empty, only the labels are
        // compared.
        SoundInfo soundInfo = (SoundInfo) object;
        // If both are resources
        if (this.isResource() && soundInfo.isResource()) {
            return this.label.equals(soundInfo.label)
                    && this.icon == soundInfo.icon && this.picture == soundInfo.picture
                    && this.sound == soundInfo.sound;
        } else if (uuid != null && soundInfo.uuid != null) {
            // If both have a uuid to do the comparison, otherwise
            // fallback on label only
            if (this.uuid.length() > 0 && soundInfo.uuid.length() > 0) {
                return this.uuid.equals(soundInfo.uuid);
            }
        }
        return this.label.equals(soundInfo.label);
    }

    /**
     * equals matches a pair on its labels, its uuids or its resource ids, depending on the pair, so
     * no one field is shared by every equal pair: all objects share one hash.
     */
    @Override
    public int hashCode() {
        return 0;
    }

    /**
     * This object is considered a bundled sound object
     * if it points to R.raw. R.drawable and icon resources.
     * A bundled sound should not be removed from the app.
     */
    public boolean isResource() {
        // All three ids must be positive; one id of 0, as in sounds built from a filename, makes
        // the sound removable.
        return this.sound > 0 && this.picture > 0 && this.icon > 0;
    }

    public boolean isRemovable() {
        return !isResource();
    }

    public float getVolume() {
        return mVolume;
    }

    public void setVolume(float volume) {
        mVolume = volume;
        // A volume of 1.5 is stored as 1.0 and -0.2 as 0.0.
        if (mVolume > 1.0f) mVolume = 1.0f;
        if (mVolume < 0.0f) mVolume = 0.0f;
    }

    public float getPitch() {
        return mPitch;
    }

    public void setPitch(float pitch) {
        mPitch = pitch;
    }

    public float getSpeed() {
        return mSpeed;
    }

    public void setSpeed(float speed) {
        mSpeed = speed;
    }

    public float getRadius() {
        return mRadius;
    }

    public void setRadius(float radius) {
        mRadius = radius;
    }

    public void setXPos(float xPos) {
        mXPos = xPos;
    }

    public float getXPos() {
        return mXPos;
    }

    public void setYPos(float yPos) {
        mYPos = yPos;
    }

    public float getYPos() {
        return mYPos;
    }

    public void setZPos(float zPos) {
        mZPos = zPos;
    }

    public float getZPos() {
        return mZPos;
    }
}
