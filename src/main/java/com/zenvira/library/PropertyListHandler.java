/*
 * Reads a property-list style XML document through SAX callbacks, where each key element names the
 * value in the text that follows it. Outside the sound array, contentType and uid or uuid values
 * go to the handler and the scene. Inside the array that follows a soundArray key, each dict
 * becomes a SoundInfo that is filled key by key and added to both the list and the scene when it
 * closes. startDocument resets all state, and the getters give results after a parse.
 */
package com.zenvira.library;

import android.content.Context;
import android.content.res.Resources;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class PropertyListHandler extends DefaultHandler {
	public static final String LOG_TAG = "PropertyListHandler";
	private static final String ARRAY_TAG = "array";
	private static final String DICT_TAG = "dict";
	private static final String KEY_TAG = "key";
	private static final String KEY_UID = "uid";
	private static final String KEY_UUID = "uuid";
	private static final String KEY_CONTENTTYPE = "contentType";
	private static final String KEY_SOUNDARRAY = "soundArray";
	private static final String KEY_DESCRIPTION = "description";
	private static final String KEY_FILENAME = "filename";
	private static final String KEY_LABEL = "label";
	private static final String KEY_FOCUSX = "focusX";
	private static final String KEY_FOCUSY = "focusY";
	private static final String KEY_PITCH = "pitch";
	private static final String KEY_RADIUS = "radius";
	private static final String KEY_VOLUME = "volume";
	private static final String KEY_SPEED = "speed";
	private static final String KEY_XPOS = "x";
	private static final String KEY_YPOS = "y";
	/**
	 * Filled in document order; each entry is the same object that is also added to mSoundScene.
	 */
	private ArrayList<SoundInfo> mSoundsArray;
	private boolean mInSoundArray;
	private String mCurrentTag;
	/**
	 * Text of the last key element; it stays set until another key is read, so it decides where
	 * every later value goes.
	 */
	private String mCurrentKey;
	private SoundInfo mSoundInfo;
	private int mContentType;
	private SoundScene mSoundScene;
	private String mPackageName;
	private Resources mResources;
	/**
	 * Cleared at every start and end tag, so one element's text never mixes with a neighbor's.
	 */
	private StringBuilder mCharData = new StringBuilder();

	public PropertyListHandler(Context ctx) {
		super();
		mResources = ctx.getResources();
		mPackageName = ctx.getPackageName();
	}

	public ArrayList<SoundInfo> getSoundInfos() {
		return mSoundsArray;
	}

	public SoundScene getSoundScene() {
		return mSoundScene;
	}

	public int getContentType() {
		return mContentType;
	}

	@Override
	public void startDocument() {
		// Resetting here lets one handler parse several documents, each into a fresh list and
		// scene.
		mSoundsArray = new ArrayList<SoundInfo>();
		mSoundScene = new SoundScene();
		mContentType = 0;
		mCurrentKey = null;
		mInSoundArray = false;
		mSoundInfo = null;
	}

	@Override
	public void endDocument() {

	}

	@Override
	public void startElement(final String uri, final String localName,
			final String qName, final Attributes atts) {

		mCurrentTag = qName;
		mCharData.setLength(0);
		// The soundArray key is still current when its array opens, which switches on sound mode;
		// each dict opened inside then starts a new SoundInfo.
		if (mCurrentKey != null && mCurrentTag != null) {
			if (mCurrentKey.equalsIgnoreCase(KEY_SOUNDARRAY)
					&& mCurrentTag.equalsIgnoreCase(ARRAY_TAG)) {
				mInSoundArray = true;
			}
			if (mInSoundArray && mCurrentTag.equalsIgnoreCase(DICT_TAG)) {
				mSoundInfo = new SoundInfo();
			}
		}
	}

	@Override
	public void endElement(final String uri, final String localName,
			final String qName) {
		mCurrentTag = null;
		mCharData.setLength(0);
		if (mInSoundArray && qName.equalsIgnoreCase(ARRAY_TAG)) {
			mInSoundArray = false;
		}
		// Only dicts closed while in sound mode are stored; closing the array first ends that
		// mode.
		if (mInSoundArray && qName.equalsIgnoreCase(DICT_TAG)) {
			mSoundsArray.add(mSoundInfo);
			mSoundScene.addSound(mSoundInfo);
			mSoundInfo = null;
			mSoundInfo = null;
		}

	}

	@Override
	public void characters(final char[] ch, final int start, final int length) {
		// SAX may split one text node across several calls, so text is accumulated and the whole
		// trimmed value is applied again on each call; the last call leaves the complete value.
		// Whitespace between tags trims to empty and is skipped.
		mCharData.append(ch, start, length);
		String charData = mCharData.toString();
		charData = charData.trim();
		if (charData.length() > 0) {
			// Values are matched only by key name; the value's element name, such as string,
			// integer or real, is never checked.
			if (mCurrentTag.equalsIgnoreCase(KEY_TAG) && charData.length() > 0) {
				mCurrentKey = charData;
			} else if (mCurrentKey != null) {
				// We have a value for a keyName
				if (!mInSoundArray) {
					// Class keys
					if (mCurrentKey.equalsIgnoreCase(KEY_CONTENTTYPE)) {
						// A value that is not a plain integer throws NumberFormatException out of
						// the parse.
						mContentType = Integer.valueOf(charData);
					} else if (mCurrentKey.equalsIgnoreCase(KEY_UID)
							|| mCurrentKey.equalsIgnoreCase(KEY_UUID)) {
						mSoundScene.setUUID(charData);
					}
				} else {
					if (mSoundInfo != null) {
						if (mCurrentKey.equalsIgnoreCase(KEY_DESCRIPTION)) {
							mSoundInfo.description = charData;
						} else if (mCurrentKey.equalsIgnoreCase(KEY_FILENAME)) {
							mSoundInfo.filename = charData;
							if (mResources != null) {
								// For a filename of rain this looks up drawable rain, drawable
								// rain_thumb and raw rain; a name with no matching resource gives
								// 0, which keeps isResource false.
								mSoundInfo.picture = mResources.getIdentifier(
										mSoundInfo.filename, "drawable",
										mPackageName);
								mSoundInfo.icon = mResources.getIdentifier(
										mSoundInfo.filename + "_thumb",
										"drawable", mPackageName);
								mSoundInfo.sound = mResources.getIdentifier(
										mSoundInfo.filename, "raw", mPackageName);
							}
						} else if (mCurrentKey.equalsIgnoreCase(KEY_LABEL)) {
							mSoundInfo.label = charData;
						} else if (mCurrentKey.equalsIgnoreCase(KEY_UID)) {
							mSoundInfo.uuid = charData;
						} else if (mCurrentKey.equalsIgnoreCase(KEY_UUID)) {
							mSoundInfo.uuid = charData;
						} else if (mCurrentKey.equalsIgnoreCase(KEY_FOCUSX)) {
							// Malformed numbers throw NumberFormatException; the setters apply
							// their own rules, such as volume being clamped to 0 to 1.
							mSoundInfo.focusX = Double.valueOf(charData);
						} else if (mCurrentKey.equalsIgnoreCase(KEY_FOCUSY)) {
							mSoundInfo.focusY = Double.valueOf(charData);
						} else if (mCurrentKey.equalsIgnoreCase(KEY_PITCH)) {
							mSoundInfo.setPitch(Float.valueOf(charData));
						} else if (mCurrentKey.equalsIgnoreCase(KEY_RADIUS)) {
							mSoundInfo.setRadius(Float.valueOf(charData));
						} else if (mCurrentKey.equalsIgnoreCase(KEY_VOLUME)) {
							mSoundInfo.setVolume(Float.valueOf(charData));
						} else if (mCurrentKey.equalsIgnoreCase(KEY_SPEED)) {
							mSoundInfo.setSpeed(Float.valueOf(charData));
						} else if (mCurrentKey.equalsIgnoreCase(KEY_XPOS)) {
							mSoundInfo.setXPos(Float.valueOf(charData));
						} else if (mCurrentKey.equalsIgnoreCase(KEY_YPOS)) {
							mSoundInfo.setYPos(Float.valueOf(charData));
						}
					}
				}
			}
		}
	}
}
