/*
 * Models a scene built from one or more SoundInfo entries, whose label and description are each
 * sound's label and description joined with ", ". The type moves between TYPE_SINGLE and TYPE_MIX
 * as sounds are added or removed. Identity for equals and hashCode is the UUID, while ordering is
 * by label. The parcel form carries only the UUID, the favorite flag and the sound list: the type
 * and titles are rebuilt on read, and the image and thumbnail ids are not written.
 */
package com.zenvira.library;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class SoundScene implements Parcelable, Comparable<SoundScene> {
	
	public static final int TYPE_SINGLE = 0;
	public static final int TYPE_MIX = 1;
	
	private String mUUID;
	private String mLabel;
	private String mDescription;
	
	private int mDefaultImage;
	private int mDefaultThumbnail;
	
	private int mType;
	private ArrayList<SoundInfo> mSounds;
	private boolean mFavorite;
	
	public SoundScene() {
		mType = TYPE_SINGLE;
		mUUID = Utils.genUUID();
		mLabel = "";
		mDescription = "";
		mSounds = new ArrayList<SoundInfo>();
		mFavorite = false;
		mType = TYPE_SINGLE;
	}
	
	/**
	 * Takes the sound's UUID, favorite flag, picture and icon, so a scene wrapping one sound
	 * equals, by UUID, any other scene built from that same sound.
	 */
	public SoundScene(SoundInfo sound) {
		mType = TYPE_SINGLE;
		mUUID = sound.uuid;
		mFavorite = sound.favorite;
		mSounds = new ArrayList<SoundInfo>();
		mSounds.add(sound);
		mType = TYPE_SINGLE;
		mDefaultImage = sound.picture;
		mDefaultThumbnail = sound.icon;
		regenerateTitles();
	}
	
	/**
	 * Reads in the same order writeToParcel writes. The type comes from the list size: zero or one
	 * sound gives TYPE_SINGLE, two or more give TYPE_MIX. Image and thumbnail ids are not in the
	 * parcel and stay 0.
	 */
	public SoundScene(Parcel in) {
		mType = TYPE_SINGLE;
		mUUID = in.readString();
		mFavorite = in.readInt() == 1 ? true : false;
		mSounds = new ArrayList<SoundInfo>();
		in.readList(mSounds, SoundInfo.class.getClassLoader());
		if (mSounds.size() <= 1) {
			mType = TYPE_SINGLE;
		} else {
			 mType = TYPE_MIX;
		}
		regenerateTitles();
	}
	
	public String getUUID() {
		return mUUID;
	}
	
	public void setUUID(String uuid) {
		mUUID = uuid;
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
	
	public void setFavorite(boolean favorite) {
		mFavorite = favorite;
	}
	
	/**
	 * Joins in list order with ", " only between entries, so labels "Rain" and "Wind" give "Rain,
	 * Wind". An empty list leaves both strings empty.
	 */
	private void regenerateTitles() {
		mLabel = "";
		// Collect our labels
		for (int i = 0; i < mSounds.size(); i++) {
			SoundInfo info = mSounds.get(i);
			mLabel += info.label;
			if (i+1 < mSounds.size()) {
				mLabel += ", ";
			}
		}
		
		mDescription = "";
		// Collect our descriptions
		for (int i = 0; i < mSounds.size(); i++) {
			SoundInfo info = mSounds.get(i);
			mDescription += info.description;
			if (i+1 < mSounds.size()) {
				mDescription += ", ";
			}
		}
	}
	
	public void addSound(SoundInfo sound) {
		mSounds.add(sound);
		regenerateTitles();
		// Adding only ever promotes the type, so adding one sound to an empty scene keeps whatever
		// type was already set.
		if (mSounds.size() > 1) {
			mType = TYPE_MIX;
		}			
	}
	
	public void removeSound(SoundInfo sound) {
		mSounds.remove(sound);
		regenerateTitles();
		// Only a drop to exactly one sound resets the type, so removing down to zero sounds leaves
		// the type as it was.
		if (mSounds.size() == 1) {
			mType = TYPE_SINGLE;
		}
	}
	
	public SoundInfo[] getAllSounds() {
		SoundInfo[] soundInfos = new SoundInfo[mSounds.size()];
		// The array is presized to the list, so toArray fills and returns this same array.
		return (SoundInfo[])mSounds.toArray(soundInfos);
	}
	
	/**
	 * Resource-backed sounds contribute their raw resource entry name and others their filename
	 * field, joined by dots; two sounds named "rain" and "wind" give "rain.wind".
	 */
	public String getFilename(Context context) {
		String filename = "";
		String separator = ".";
		SoundInfo[] sounds = getAllSounds();
		for (int i = 0; i < sounds.length; i++) {
			SoundInfo s = sounds[i];
			if (s.isResource()) {
				filename += context.getResources().getResourceEntryName(s.sound);
			} else {
				filename += sounds[i].filename;
			}
			if (i+1 < sounds.length) {
				filename += separator;
			}
		}
		
		return filename;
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
	 * Mixes are always removable. A single scene follows its first sound, and a missing or null
	 * first entry is not removable.
	 */
	public boolean isRemovable() {
		boolean result = true;
		if (getContentType() != SoundScene.TYPE_MIX) {
			SoundInfo[] infos = getAllSounds();
			SoundInfo info = infos.length > 0 ? infos[0] : null;
			if (info != null) {
				result = info.isRemovable();
			} else {
				result = false;
			}
		}
		
		return result;
	}
	
	@Override
	public boolean equals(Object o) {
		if (o instanceof SoundScene) {
			SoundScene obj = (SoundScene) o;
			// Equality ignores the sounds and label, and hashCode uses the same key, so hashed
			// collections treat scenes with one UUID as one entry.
			return getUUID().equals(obj.getUUID());
		}
		return false;
	}

	@Override
	public int hashCode() {
		return getUUID().hashCode();
	}

	@Override
	public int compareTo(SoundScene another) {
		// Compares label text, so two scenes that equals treats as different can still tie here.
		return getLabel().compareTo(another.getLabel());
	}	
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(mUUID);
		// Written as 1 or 0 to match the int the Parcel constructor reads back.
		out.writeInt(mFavorite == true ? 1 : 0);
		out.writeList(mSounds);
	}	
	
	public static final Parcelable.Creator<SoundScene> CREATOR = new Parcelable.Creator<SoundScene>() {

		@Override
		public SoundScene createFromParcel(Parcel source) {
			return new SoundScene(source);
		}

		@Override
		public SoundScene[] newArray(int size) {
			return new SoundScene[size];
		}
		 
	}; 		
}
