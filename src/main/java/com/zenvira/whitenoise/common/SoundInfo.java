/*
 * Wraps one sound's settings as keyed entries in the inherited mDictionary, with typed getters
 * that supply defaults and setters that clamp values before writing them through mDictionary.a.
 * Some state lives outside the dictionary: the mix id, the stream index and three localized
 * strings, which override the stored title, label and description when non-empty. Identity is the
 * case-insensitive pair of UUID and mix id, so one sound can sit twice in a mix when the copies
 * carry different mix ids. Instances pass between components as Parcelables, written and read in
 * one fixed field order.
 */
package com.zenvira.whitenoise.common;

import android.os.Parcel;
import android.os.Parcelable;

import com.dd.plist.g;
import com.dd.plist.l;
import com.zenvira.library.Log;

import java.util.Random;

public class SoundInfo extends DictionaryObject implements Comparable<SoundInfo>, Parcelable {
	public static final String TAG = "SoundInfo";
	
	public static final int SOUND_TYPE_CAF = 0;
	public static final int SOUND_TYPE_WAV = 1;
	public static final int SOUND_TYPE_WND = 2;
	public static final int SOUND_TYPE_UNKNOWN = 3;
	
	/**
	 * Starts empty and setMixId maps null to empty; equals and hashCode call methods on it, so a
	 * null here would throw.
	 */
	private String mMixId = "";
	
	
	private String mLocalizedTitle;
	private String mLocalizedLabel;
	private String mLocalizedDescription;
	/**
	 * Stays -1 until setStreamIndex runs; it is not in the dictionary, so only the copy
	 * constructor and the parcel carry it over.
	 */
	private int mStreamIndex = -1;
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	
	@Override
	public boolean equals(Object o) {
		if( o instanceof SoundInfo ){
			SoundInfo s = (SoundInfo) o;
			// Both UUID and mix id must match, ignoring case, so two copies of one sound with
			// different mix ids count as different.
			return (this.getUUID().equalsIgnoreCase(s.getUUID()) && this.getMixId().equalsIgnoreCase(s.getMixId()));
		}
		return false;
	}

	
	public String getDescription() {
		if( mLocalizedDescription != null && mLocalizedDescription.length() > 0 )
			return mLocalizedDescription;
		return this.getStringForKey("description", "");
	}
	
	public String getFilename() {
		String filename = this.getStringForKey("filename", "");
		// With no stored filename, the name falls back to a dot plus the UUID, so uid abc gives
		// .abc.
		if( filename == null || filename.length() == 0 )
			filename = "."+this.getUUID();
		return filename;
	}
	
	public float getFocusX() {
		return this.getFloatForKey("focusX", 0.5f);
	}
	
	public float getFocusY() {
		return this.getFloatForKey("focusY", 0.5f);
	}
	
	public String getGeneratorColor() {
		return this.getStringForKey("generatorColor", "");
	}
	
	public int getGeneratorHighPass() {
		// The value is read as a float and cast, which truncates toward zero, so 1234.7 becomes
		// 1234.
		return (int)this.getFloatForKey("generatorHighPass", 0);
	}
	
	public int getGeneratorLowPass() {
		return (int)this.getFloatForKey("generatorLowPass", 0);
	}
	
	public int getGeneratorRawColor() {
		return (int)this.getFloatForKey("generatorRawColor", 0);
	}
	
	public String getLabel() {
		if( mLocalizedLabel != null && mLocalizedLabel.length() > 0 )
			return mLocalizedLabel;
		return this.getStringForKey("label", "");
	}
	
	public String getMixId() {
		return mMixId;
	}
	
	public int getMode() {
		return this.getIntForKey("mode", 0);
	}
	
	public float getPitch() {
		return this.getFloatForKey("pitch", 0.0f);
	}
	
	public float getRadius() {
		return this.getFloatForKey("radius", 0.0f);
	}
	
	public int getSoundIndex() {
		// Unlike the other getters, no default is passed here.
		return this.getIntForKey("packSoundIndex");
	}
	
	public String getSource() {
		return this.getStringForKey("source", "");
	}
	
	public float getSpeed() {
		return this.getFloatForKey("speed", 0.0f);
	}
	
	public int getStreamIndex() {
		return mStreamIndex;
	}
	
	public int getTintColor() {
		// Keeps only the low 24 bits and drops the top byte, so 0xFF336699 reads back as 0x336699.
		return this.getIntForKey("tint") & 0x00FFFFFF;
	}
	
	/**
	 * The order is localized title, localized label, stored title, then getLabel, which by that
	 * point can only return the stored label.
	 */
	public String getTitle() {
		if( mLocalizedTitle != null && mLocalizedTitle.length() > 0 )
			return mLocalizedTitle;
		if( mLocalizedLabel != null && mLocalizedLabel.length() > 0 )
			return mLocalizedLabel;
		
		String title = this.getStringForKey("title", "");
		if( title == null || title.length() == 0 )
			title = this.getLabel();
		
		return title;
	}
	
	public String getUUID() {
		return this.getStringForKey("uid", "");
	}
	
	public float getVolume() {
		return this.getFloatForKey("volume", 1.0f);
	}
	
	public float getXPos() {
		return this.getFloatForKey("x", 0.0f);
	}
	
	public float getYPos() {
		return this.getFloatForKey("y", 0.0f);
	}
	
	public float getZPos() {
		return this.getFloatForKey("z", 0.0f);
	}
	
	public boolean isFavorite() {
		return this.getBoolForKey("favorite");
	}

	@Override
	public int hashCode() {
		// Case-insensitive like equals(), so equal sounds give equal hashes.
		int h = 0;
		// Each char is folded through upper then lower case, as equalsIgnoreCase does, so uid AB
		// with mix x hashes the same as ab with X.
		for (char c : (getUUID() + "/" + getMixId()).toCharArray()) {
			h = 31 * h + Character.toLowerCase(Character.toUpperCase(c));
		}
		return h;
	}
	
	/**
	 * Goes through the clamping setters; speed and radius reset to 0.5, not the 0.0 their getters
	 * return when the key is absent.
	 */
	public void resetForMix() {
		this.setVolume(1.0f);
		this.setRadius(0.5f);
		this.setPitch(0.0f);
		this.setSpeed(0.5f);
		this.setXPos(0.0f);
		this.setYPos(0.0f);
		this.setZPos(0.0f);
		this.setMode(0);
	}
	
	public void setLocalizedDescription(String localizedDescription) {
		mLocalizedDescription = localizedDescription;
	}
	
	public void setLocalizedLabel(String localizedLabel) {
		mLocalizedLabel = localizedLabel;
	}
	
	public void setLocalizedTitle(String localizedTitle) {
		mLocalizedTitle = localizedTitle;
	}
	
	public void setMixId(String id) {
		if( id == null )
			id = "";
		mMixId = id;
	}
	
	/**
	 * Only 0 or 1 is stored, so -3 becomes 0 and 5 becomes 1.
	 */
	public void setMode(int mode) {
		if( mode < 0 )
			mode = 0;
		else if( mode > 1 )
			mode = 1;
		mDictionary.a("mode", mode);
	}
	
	/**
	 * Clamped to [-1, 1], so 1.5 is stored as 1.0; the position setters below use the same range.
	 */
	public void setPitch(float pitch) {
		if( pitch < -1.0f )
			pitch = -1.0f;
		else if( pitch > 1.0f )
			pitch = 1.0f;
		mDictionary.a("pitch", pitch);
	}
	
	public void setRadius(float radius) {
		if( radius < 0.0f )
			radius = 0.0f;
		else if( radius > 1.0f )
			radius = 1.0f;
		
		mDictionary.a("radius", radius);
	}
	
	// Places the sound on a random angle at a distance between 0.3 and 0.8
	public void setRandomX()
	{
		Random rand = new Random(System.currentTimeMillis());
		int num = rand.nextInt();
		// Math.random scaled by 5 lies in [0, 5), so the radius lies in [0.3, 0.8); a draw of 0.5
		// gives (3 + 2.5) / 10 = 0.55.
		float radius = (float)(3.0f + (Math.random() * 5.0f)) / 10.0f;
		
		float ang = (float)(num * (Math.PI/2.0f));
		// The radius stays below 0.8 and the cosine lies in [-1, 1], so the result always falls
		// inside setXPos's clamp.
		this.setXPos((float) (radius * Math.cos(ang)));

	}
	
	public void setRandomY()
	{
		Random rand = new Random(System.currentTimeMillis());
		int num = rand.nextInt();
		float radius = (float)(3.0f + (Math.random() * 5.0f)) / 10.0f;
		
		float ang = (float)(num * (Math.PI/2.0f));
		this.setYPos((float) (radius * Math.sin(ang)));
	}
	
	/**
	 * Negative indices are stored as 0.
	 */
	public void setSoundIndex(int index) {
		if( index < 0 )
			index = 0;
		mDictionary.a("packSoundIndex", index);
		
	}
	
	public void setSpeed(float speed) {
		if( speed < 0.0f )
			speed = 0.0f;
		else if( speed > 1.0f )
			speed = 1.0f;
		mDictionary.a("speed", speed);
	}
	
	public void setStreamIndex(int streamIndex) {
		mStreamIndex = streamIndex;
	}
	
	public void setTintColor(int tint) {
		mDictionary.a("tint", tint & 0x00FFFFFF);
	}
	
	/**
	 * Clamped to [0, 1], so 1.2 is stored as 1.0.
	 */
	public void setVolume(float volume) {
		if( volume > 1.0f )
			volume = 1.0f;
		else if( volume < 0.0f )
			volume = 0.0f;
		mDictionary.a("volume", volume);
	}
	
	public void setXPos(float x) {
		if( x < -1.0f )
			x = -1.0f;
		else if( x > 1.0f )
			x = 1.0f;
		mDictionary.a("x", x);
	}
	
	public void setYPos(float y) {
		if( y < -1.0f )
			y = -1.0f;
		else if( y > 1.0f )
			y = 1.0f;
		mDictionary.a("y", y);
	}
	
	public void setZPos(float z) {
		if( z < -1.0f )
			z = -1.0f;
		else if( z > 1.0f )
			z = 1.0f;
		mDictionary.a("z", z);
	}
	
	@Override
	public int compareTo(SoundInfo s) {
		return this.getLabel().compareTo(s.getLabel());
	}
	
	
	
	public SoundInfo() {
		super();
	}
	public SoundInfo(g dictionary) {
		super(dictionary);
	}
	/**
	 * Copies the dictionary entries, mix id and stream index, then stores the resolved title,
	 * label and description as localized overrides, so the copy shows the same text the source
	 * showed at copy time.
	 */
	public SoundInfo(SoundInfo info)
	{
		mDictionary.putAll(info.getDictionary());
		mMixId = info.getMixId();
		mStreamIndex = info.getStreamIndex();
		
		mLocalizedTitle = info.getTitle();
		mLocalizedLabel = info.getLabel();
		mLocalizedDescription = info.getDescription();
	}
	
	/**
	 * Reads in exactly the order writeToParcel writes; on any failure the error is logged and the
	 * fields not yet read keep their initial values.
	 */
	private SoundInfo(Parcel p)
	{
		try {
			mDictionary = (g) l.a(p.readString().getBytes());
			mMixId = p.readString();
			
			mLocalizedTitle = p.readString();
			mLocalizedLabel = p.readString();
			mLocalizedDescription = p.readString();
			mStreamIndex = p.readInt();
			
		} catch (Exception e) {
			Log.e(TAG, "Failed to create dictionary from parcel: "+e.getMessage());
		}
	}
	
	@Override
	public void writeToParcel(Parcel out, int flags) {
		// This order must match the Parcel constructor: the string from mDictionary.b(), the mix
		// id, the three localized strings, then the stream index.
		out.writeString(mDictionary.b());
		out.writeString(mMixId);
		
		out.writeString(mLocalizedTitle);
		out.writeString(mLocalizedLabel);
		out.writeString(mLocalizedDescription);
		out.writeInt(mStreamIndex);
	}
	
	/**
	 * Android uses this to rebuild instances, including each element of SoundScene's readList.
	 */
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
}
