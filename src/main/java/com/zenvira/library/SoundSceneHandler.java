/*
 * Builds a list of SoundScene objects from XML through SAX callbacks. startElement opens a new
 * scene at each soundScene element and a new SoundInfo at each soundinfo inside a soundArray.
 * characters routes trimmed text to the scene or the sound by the current tag and by whether
 * parsing is inside a soundArray. endElement attaches each finished SoundInfo to the open scene
 * and appends each finished scene to the result list. startDocument does not clear that list, so
 * scenes pile up if one instance parses several documents.
 */
package com.zenvira.library;

import android.content.Context;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class SoundSceneHandler extends DefaultHandler {
	public static final String TAG = "SoundSceneHandler";
	/**
	 * Name of the open element; set to null at each end tag so text between elements is skipped.
	 */
	private String mCurrentTag = "";
	private boolean mInSoundArray;
	private SoundScene mCurrentSoundScene;
	private SoundInfo mCurrentSoundInfo;
	private Context mContext;
	private ArrayList<SoundScene> mSoundScenes = new ArrayList<SoundScene>();
	/**
	 * Buffers one element's text, since a SAX parser may deliver it across several characters
	 * calls.
	 */
	private StringBuilder mText = new StringBuilder();
	
	public SoundSceneHandler(Context context) {
		mContext = context;
	}
	
	public ArrayList<SoundScene> getSoundScenes() {
		return mSoundScenes;
	}
	
	@Override
	public void startDocument() {
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) {
		
		mCurrentTag = qName;
		// Cleared at each start tag so text from the previous element does not carry into this
		// one.
		mText.setLength(0);
		if (mCurrentTag == null) return;
		
		if (mCurrentTag.equalsIgnoreCase("soundScene")) {
			mCurrentSoundScene = new SoundScene();
		}
		
		if (mCurrentTag.equalsIgnoreCase("soundArray")) {
			mInSoundArray = true;
		}
		
		// A SoundInfo is only created inside a soundArray; a soundinfo element outside one is
		// ignored.
		if (mInSoundArray) {
			if (mCurrentTag.equalsIgnoreCase("soundinfo")) {
				mCurrentSoundInfo = new SoundInfo();
			}
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		
		mCurrentTag = null;
		
		if (qName.equalsIgnoreCase("soundScene")) {
			mSoundScenes.add(mCurrentSoundScene);
			mCurrentSoundScene = null;
		}
		
		if (mInSoundArray && qName.equalsIgnoreCase("soundinfo")) {
			// Goes through addSound, so the label and description are regenerated and a second
			// sound turns the scene into TYPE_MIX.
			mCurrentSoundScene.addSound(mCurrentSoundInfo);
			mCurrentSoundInfo = null;
		}
		
		if (qName.equalsIgnoreCase("soundArray")) {
			mInSoundArray = false;
		}
	}

	@Override
	public void endDocument() {
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		
		// The whole buffer is parsed again on each call, so a later chunk overwrites the value set
		// from an earlier one; "12" split into "1" and "2" first stores 1, then 12.
		mText.append(ch, start, length);
		String data = mText.toString();
		data = data.trim();
		if (data.length() <= 0) return;
		if (mCurrentTag == null) return;
		
		// Outside a soundArray, text goes to the scene: a uid there sets the scene UUID, while
		// inside one it sets the sound's uuid.
		if (!mInSoundArray) {
			if (mCurrentSoundScene != null) {
				if (mCurrentTag.equalsIgnoreCase("contentType")) {
					// Integer.valueOf throws NumberFormatException on non-numeric text, and the
					// exception propagates out of the handler.
					int type = Integer.valueOf(data);
					mCurrentSoundScene.setContentType(type);
				} else if (mCurrentTag.equalsIgnoreCase("uid")) { 
					mCurrentSoundScene.setUUID(data);
				} else if (mCurrentTag.equalsIgnoreCase("favorite")) {
					mCurrentSoundScene.setFavorite(Boolean.valueOf(data));
				} else if (mCurrentTag.equalsIgnoreCase("picture")) {
					// getIdentifier returns 0 when the app package has no drawable of that name,
					// so the scene then keeps image id 0.
					int resId = mContext.getResources().getIdentifier(data, "drawable", mContext.getPackageName());
					mCurrentSoundScene.setDefaultImage(resId);
				} else if (mCurrentTag.equalsIgnoreCase("icon")) {
					int resId = mContext.getResources().getIdentifier(data, "drawable", mContext.getPackageName());
					mCurrentSoundScene.setDefaultThumbnail(resId);
				}						
			}
		} else {			
			if (mCurrentSoundInfo != null) {
				if (mCurrentTag.equalsIgnoreCase("description")) {
					mCurrentSoundInfo.description = data;
				} else if (mCurrentTag.equalsIgnoreCase("filename")) {
					mCurrentSoundInfo.filename = data;
				} else if (mCurrentTag.equalsIgnoreCase("label")) {
					mCurrentSoundInfo.label = data;
				} else if (mCurrentTag.equalsIgnoreCase("uid")) {
					mCurrentSoundInfo.uuid = data;
				} else if (mCurrentTag.equalsIgnoreCase("focusX")) {
					mCurrentSoundInfo.focusX = Double.valueOf(data);
				} else if (mCurrentTag.equalsIgnoreCase("focusY")) {
					mCurrentSoundInfo.focusY = Double.valueOf(data);
				} else if (mCurrentTag.equalsIgnoreCase("favorite")) {
					mCurrentSoundInfo.favorite = Boolean.valueOf(data);
				} else if (mCurrentTag.equalsIgnoreCase("x")) {
					// Position, volume, pitch, radius and speed go through setters, while the
					// other fields are assigned directly.
					mCurrentSoundInfo.setXPos(Float.valueOf(data));
				} else if (mCurrentTag.equalsIgnoreCase("y")) {
					mCurrentSoundInfo.setYPos(Float.valueOf(data));
				} else if (mCurrentTag.equalsIgnoreCase("z")) {
					mCurrentSoundInfo.setZPos(Float.valueOf(data));
				} else if (mCurrentTag.equalsIgnoreCase("volume")) {
					mCurrentSoundInfo.setVolume(Float.valueOf(data));
				} else if (mCurrentTag.equalsIgnoreCase("pitch")) {
					mCurrentSoundInfo.setPitch(Float.valueOf(data));
				} else if (mCurrentTag.equalsIgnoreCase("radius")) {
					mCurrentSoundInfo.setRadius(Float.valueOf(data));
				} else if (mCurrentTag.equalsIgnoreCase("speed")) {
					mCurrentSoundInfo.setSpeed(Float.valueOf(data));
				} else if (mCurrentTag.equalsIgnoreCase("picture")) {
					int resId = mContext.getResources().getIdentifier(data, "drawable", mContext.getPackageName());
					mCurrentSoundInfo.picture = resId;
				} else if (mCurrentTag.equalsIgnoreCase("icon")) {
					int resId = mContext.getResources().getIdentifier(data, "drawable", mContext.getPackageName());
					mCurrentSoundInfo.icon = resId;
				} else if (mCurrentTag.equalsIgnoreCase("file")) {
					// The file tag resolves against raw resources rather than drawables, and the
					// id lands in sound, the field that getFilename names for resource-backed
					// sounds.
					int resId = mContext.getResources().getIdentifier(data, "raw", mContext.getPackageName());
					mCurrentSoundInfo.sound = resId;
				}
			}
		}
	}

}
