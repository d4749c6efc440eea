/*
 * Holds a scene of one or more SoundInfo entries, plus scene-level settings kept in the inherited
 * mDictionary. Each add, remove or replace on the sound list ends in regenerateTitles, which
 * rebuilds the cached label, title, description and legacy filename from the sounds with distinct
 * UUIDs. Mix descriptions take their wording from two static prefixes that all scenes share, set
 * through setLocalizedDescriptionFormat. A scene can be built from a dictionary, a single sound,
 * another scene or a parcel. It is written out as a property-list string, as an export dictionary
 * or through the parcel.
 */
package com.zenvira.whitenoise.common;

import android.os.Parcel;
import android.os.Parcelable;

import com.dd.plist.d_2;
import com.dd.plist.g;
import com.dd.plist.i;
import com.dd.plist.l;
import com.zenvira.library.Log;
import com.zenvira.library.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class SoundScene extends DictionaryObject implements Parcelable, Comparable<SoundScene> {
	public static final int TYPE_SINGLE = 0;
	public static final int TYPE_MIX = 1;
	
	/**
	 * These are static, so a change affects every scene, but only from that scene's next
	 * regenerateTitles onward.
	 */
	private static String mLocalizedDescriptionPrefixFormat = "";
	private static String mLocalizedDescriptionLastItemPrefixFormat = "";
	
	private String mLabel = "";
	private String mTitle = "";
	private String mDescription = "";
	private String mLegacyFilename = "";
	
	/**
	 * The list is ordered and may hold one sound more than once when the copies differ by mix id;
	 * export and serialization pack it under soundArray.
	 */
	private ArrayList<SoundInfo> mSounds;
	
	/**
	 * Matches on UUID alone, ignoring case and mix id, unlike SoundInfo.equals.
	 */
	private boolean containsUnique(List<SoundInfo> soundArray, SoundInfo info) {
		if( soundArray != null && info != null ) {
			for( int i = 0; i < soundArray.size(); i++) {
				SoundInfo j = soundArray.get(i);
				if( j.getUUID().equalsIgnoreCase(info.getUUID()) )
					return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Places each sound's dictionary at the same index it holds in mSounds.
	 */
	private d_2 extractSoundsToArray()
	{
		int i = 0;
		d_2 array = new d_2(mSounds.size());
		for( SoundInfo s : mSounds ) {
			array.a(i, s.getDictionary());
			i++;
		}
		return array;
	}
	
	/**
	 * For a mix with prefix Mix of and last-item prefix and, the sounds Rain, Wind and Fire give
	 * Mix of Rain, Wind, and Fire, and Rain with Wind alone gives Mix of Rain and Wind. Labels and
	 * titles are joined with commas and filenames with dots.
	 */
	private void regenerateTitles() {
		StringBuilder labels = new StringBuilder();
		StringBuilder titles = new StringBuilder();
		StringBuilder filename = new StringBuilder();
		StringBuilder desc = new StringBuilder();
		
		// Uses unique sounds, so two mix copies of one sound add their title only once.
		List<SoundInfo> sounds = getUniqueSounds();
		for( int i = 0; i < sounds.size(); i++ ) {
			SoundInfo s = sounds.get(i);
			String title = s.getTitle();
			String label = s.getLabel();
			String fileName = s.getFilename();
			String description = s.getDescription();
			if( i > 0 ){
				titles.append(", ");
				labels.append(", ");
				filename.append(".");
			}
			titles.append(title);
			labels.append(label);
			filename.append(fileName);
			
			if( this.isMix() ) {
				if( i == 0 ) {
					if( mLocalizedDescriptionPrefixFormat != null && !mLocalizedDescriptionPrefixFormat.isEmpty() ) {
						desc.append(mLocalizedDescriptionPrefixFormat);
						desc.append(" ");
					}
					desc.append(title);
				} else {
					// With exactly two items the last-item prefix follows a space, and with more
					// it follows a comma; if that prefix is empty, the item gets a plain comma
					// instead.
					if( (i == sounds.size() - 1) && (sounds.size() >= 2) ) {
						if(mLocalizedDescriptionLastItemPrefixFormat != null && !mLocalizedDescriptionLastItemPrefixFormat.isEmpty() ) {
							String andPrefix = (sounds.size() == 2) ? " " : ", ";
							desc.append(andPrefix);
							desc.append(mLocalizedDescriptionLastItemPrefixFormat);
							desc.append(" ");
							desc.append(title);
							continue;
						}
					}
					desc.append(", ");
					desc.append(title);
				}
			} else {
				// For a non-mix scene, the sounds' descriptions are joined with no separator.
				desc.append(description);
			}
		}
		
		mLabel = labels.toString();
		mTitle = titles.toString();
		mLegacyFilename = filename.toString();
		mDescription = desc.toString();
	}
	
	public static void setLocalizedDescriptionFormat(String prefixFormat, String lastItemPrefixFormat) {
		mLocalizedDescriptionPrefixFormat = prefixFormat;
		mLocalizedDescriptionLastItemPrefixFormat = lastItemPrefixFormat;
	}
	
	
	/**
	 * The list is added as given, without the mix-id renaming that addSound applies to duplicates.
	 */
	public void addAllSounds(List<SoundInfo> list)
	{
		mSounds.addAll(list);
		regenerateTitles();
	}
	
	/**
	 * contains uses SoundInfo.equals, so a sound already present with the same UUID and mix id is
	 * copied under a new mix id, and the caller's object is not the one stored.
	 */
	public void addSound(SoundInfo sound) {
		if( mSounds.contains(sound) ) {
			sound = new SoundInfo(sound);
			sound.setMixId(Utils.genUUID());
		}
		
		mSounds.add(sound);
		regenerateTitles();
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	
	@Override
	public boolean equals(Object o) {
		if( o instanceof SoundScene ) {
			SoundScene s = (SoundScene) o;
			// A scene's identity is its UUID, compared case-sensitively, and hashCode hashes the
			// same string so the two agree.
			return this.getUUID().equals(s.getUUID());
		}
		return false;
	}

	@Override
	public int hashCode() {
		return getUUID().hashCode();
	}
	
	public List<SoundInfo> getAllSounds() {
		return mSounds;
	}
	
	public int getContentType() {
		return this.getIntForKey("contentType");
	}
	
	public String getDescription() {
		return mDescription;
	}
	
	
	public String getFilename() {
		String uuid = this.getUUID();
		// An empty UUID gives an empty name; any other gives a dot plus the UUID.
		if( uuid.length() == 0 )
			return "";
		return "."+uuid;
	}
	
	
	public String getLabel() {
		return mLabel;
	}
	
	public String getLegacyFilename() {
		return mLegacyFilename;
	}
	
	public int getMissingCount() {
		return this.getIntForKey("missingcount");
	}
	
	public String getModifyDate() {
		return this.getStringForKey("modifyDate", "");
	}
	
	public int getPlayLength() {
		int len = this.getIntForKey("playDuration");
		// Values outside 60 to 86400 seconds fall back to 600, so a stored 30 reads as 600.
		if( len < 60 || len > 86400 )
			len = 600;
		return len;
	}
	
	/**
	 * Returns null instead of throwing for an index out of range or a missing list.
	 */
	public SoundInfo getSound(int index) {
		if( mSounds == null )
			return null;
		
		if( index < 0 )
			return null;
		
		if( index >= mSounds.size() )
			return null;
		
		return mSounds.get(index);
	}
	
	public int getSoundCount() {
		if( mSounds == null )
			return 0;
		return mSounds.size();
	}
	
	public List<SoundInfo> getSoundsEqualToSound(SoundInfo info) {
		List<SoundInfo> res = new ArrayList<SoundInfo>();
		for( int i = 0; i < mSounds.size(); i++ ) {
			SoundInfo s = mSounds.get(i);
			// Only entries whose UUID and mix id both match, ignoring case, are returned.
			if( s.equals(info) ) {
				res.add(s);
			}
		}
		return res;
	}
	
	public int getTintColor() {
		return this.getIntForKey("tint");
	}
	
	
	public String getTitle() {
		return mTitle;
	}
	
	public String getUUID() {
		return this.getStringForKey("uid", "");
	}
	
	/**
	 * Keeps the first entry for each UUID, in list order; later copies are skipped whatever their
	 * mix id.
	 */
	public List<SoundInfo> getUniqueSounds()
	{
		ArrayList<SoundInfo> array = new ArrayList<SoundInfo>();
		for( int i = 0; i < mSounds.size(); i++ ) {
			SoundInfo s = mSounds.get(i);
			if( !containsUnique(array, s) ) {
				array.add(s);
			}
		}
		return array;
	}
	
	public int getVersion() {
		return this.getIntForKey("version");
	}
	
	public void incrementMissingCount() {
		this.setMissingCount(this.getMissingCount() + 1);
	}
	
	public boolean isFavorite() {
		return this.getBoolForKey("favorite");
	}
	
	public boolean isMix() {
		return this.getContentType() == TYPE_MIX;
	}
	
	public boolean isSound() {
		return this.getContentType() == TYPE_SINGLE;
	}
	
	/**
	 * Copies every top-level entry, then sets soundArray from the current sounds, so the export
	 * reflects the list and not an older stored array.
	 */
	public g makeExportPListDictionary() {
		g plist = new g();
		String[] keys = mDictionary.c();
		for( int i = 0; i < keys.length; i++ ) {
			plist.put(keys[i], mDictionary.get(keys[i]) );
		}
		
		d_2 sounds = new d_2(mSounds.size());
		for( int i = 0; i < mSounds.size(); i++ ) {
			SoundInfo s = mSounds.get(i);
			sounds.a(i, s.getDictionary());
		}
		
		plist.put("soundArray", sounds);
		
		return plist;
	}
	
	public void removeAllSounds() {
		mSounds.clear();
		regenerateTitles();
	}
	
	public void removeSound(SoundInfo s) {
		// List.remove uses equals, so only the first entry with a matching UUID and mix id is
		// removed.
		mSounds.remove(s);
		regenerateTitles();
	}
	
	/**
	 * Puts a copy of repla at old's position and keeps old's placement and playback settings; does
	 * nothing if old is absent.
	 */
	public void replaceSound(SoundInfo old, SoundInfo repla) {
		if( mSounds.contains(old) ) {
			int pos = mSounds.indexOf(old);
			mSounds.remove(old);
			SoundInfo n = new SoundInfo(repla);
			n.setXPos(old.getXPos());
			n.setYPos(old.getYPos());
			n.setZPos(old.getZPos());
			n.setVolume(old.getVolume());
			n.setPitch(old.getPitch());
			n.setSpeed(old.getSpeed());
			n.setRadius(old.getRadius());
			n.setMode(old.getMode());
			mSounds.add(pos, n);
			regenerateTitles();
		}
	}
	
	
	public void resetMissingCount() {
		this.setMissingCount(0);
	}
	
	public String serializeToPropertyList() {
		try {
			g plist = new g();
			String[] keys = mDictionary.c();
			for( int i = 0; i < keys.length; i++ ) {
				String key = keys[i];
				plist.put(key, mDictionary.get(key));
			}
			
			// After the copy, the core keys are rewritten with normalized values; for example,
			// playDuration goes through getPlayLength and is written as a double.
			plist.a("uid", this.getUUID());
			plist.a("version", this.getVersion());
			plist.a("contentType", this.getContentType());
			plist.a("favorite", this.isFavorite());
			plist.a("playDuration", (double) this.getPlayLength());
			plist.put("soundArray", this.extractSoundsToArray());
			
			String modifyDate = this.getModifyDate();
			// A non-empty modifyDate must match the UTC pattern below; a string that fails to
			// parse lands in the catch, which logs and returns null.
			if( modifyDate != null && modifyDate.length() > 0 ) {
				SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'",Locale.US);
				dateFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
				
				plist.a("modifyDate", dateFormatter.parse(modifyDate));
			}
			
			plist.a("tint", this.getTintColor());
			
			return plist.b();
		} catch (Exception e) {
			Log.e(TAG, "Failed to serialize to plist: "+e.getMessage());
		}
		return null;
	}
	
	
	public void setContentType(int type) {
		mDictionary.a("contentType", type);
	}
	
	public void setFavorite(boolean set) {
		mDictionary.a("favorite", set);
	}
	
	/**
	 * Negative counts are stored as 0, so incrementMissingCount always starts from a non-negative
	 * value.
	 */
	public void setMissingCount(int count) {
		if( count < 0 )
			count = 0;
		mDictionary.a("missingcount", count);
	}
	
	public void setModifyDate(String d) {
		mDictionary.a("modifyDate", d);
	}
	
	public void setPlayLength(int len) {
		// Uses the same 60 to 86400 second window as getPlayLength, so 100000 is stored as 600.
		if( len < 60 || len > 86400 )
			len = 600;
		mDictionary.a("playDuration", len);
	}
	
	public void setTintColor(int tint) {
		mDictionary.a("tint", tint);
	}
	
	public void setUUID(String uid) {
		if( uid == null )
			uid = "";
		mDictionary.a("uid", uid);
	}
	
	public void setVersion(int version) {
		if( version < 0 )
			version = 0;
		mDictionary.a("version", version);
	}
	
	
	public static final Creator<SoundScene> CREATOR = new Creator<SoundScene>() {
		@Override
		public SoundScene createFromParcel(Parcel in) {
			return new SoundScene(in);
		}
		
		@Override
		public SoundScene[] newArray(int size) {
			return new SoundScene[size];
		}
	};
	
	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The dictionary string goes first and the sound list second, the order the Parcel
		// constructor reads them in.
		out.writeString(mDictionary.b());
		
		out.writeList(mSounds);
		
	}
	
	@Override
	public int compareTo(SoundScene s) {
		// Orders scenes by the cached label with case-sensitive String.compareTo, so the result
		// depends on the last regenerateTitles.
		return this.getLabel().compareTo(s.getLabel());
	}
	
	
	/**
	 * A new scene gets a fresh UUID, version 2, the single-sound type, 600 seconds, not favorite,
	 * and the date from Utils.getGMTDate.
	 */
	public SoundScene()
	{
		super();
		mLabel = "";
		mTitle = "";
		mDescription = "";
		mSounds = new ArrayList<SoundInfo>();
		
		this.setUUID(Utils.genUUID());
		this.setMissingCount(0);
		this.setVersion(2);
		this.setContentType(TYPE_SINGLE);
		this.setPlayLength(600);
		this.setFavorite(false);
		this.setModifyDate(Utils.getGMTDate());
		
		this.regenerateTitles();
	}
	
	public SoundScene(g dictionary) {
		super(dictionary);
		
		mSounds = new ArrayList<SoundInfo>();
		
		// Each element of soundArray must be a g, or the cast throws; every element goes through
		// addSound, so repeated UUID and mix-id pairs get new mix ids.
		i di = mDictionary.b("soundArray");
		if( di != null && di instanceof d_2 ) {
			d_2 array = (d_2)di;
			for( int i = 0; i < array.c(); i++) {
				g d = (g)array.a(i);
				this.addSound(new SoundInfo(d));
			}
		}
		this.regenerateTitles();
	}
	
	/**
	 * The scene takes the sound's UUID and tint as its own, and stores the sound object itself,
	 * not a copy.
	 */
	public SoundScene(SoundInfo base) {
		super();
		
		mSounds = new ArrayList<SoundInfo>();
		mSounds.add(base);
		this.setPlayLength(600);
		this.setModifyDate(Utils.getGMTDate());
		this.setVersion(2);
		this.setTintColor(base.getTintColor());
		this.setUUID(base.getUUID());
		this.setMissingCount(0);
		
		regenerateTitles();
	}
	
	/**
	 * The new list shares the base's SoundInfo objects; the closing regenerateTitles recomputes
	 * the label, title and description copied here, and the missing count restarts at 0.
	 */
	public SoundScene(SoundScene base) {
		super();
		mDictionary.putAll(base.getDictionary());
		mLabel = base.getLabel();
		mDescription = base.getDescription();
		mTitle = base.getTitle();
		mSounds = new ArrayList<SoundInfo>();
		mSounds.addAll(base.getAllSounds());
		this.setModifyDate(base.getModifyDate());
		this.setVersion(base.getVersion());
		this.setTintColor(base.getTintColor());
		this.setMissingCount(0);
		this.setUUID(base.getUUID());
		
		regenerateTitles();
	}
	
	/**
	 * If the dictionary fails to parse, the error is only logged and the sound list is still read;
	 * sounds come straight from the parcel without addSound's renaming.
	 */
	public SoundScene(Parcel p) {
		mSounds = new ArrayList<SoundInfo>();
		
		try {
			mDictionary = (g) l.a(p.readString().getBytes());
		} catch (Exception e) {
			Log.e(TAG, "Failed to create dictionary from parcel: "+e.getMessage());
		}
		
		p.readList(mSounds, SoundInfo.class.getClassLoader());
		
		regenerateTitles();
	}
	
	public static final String TAG = "SoundScene";
}
