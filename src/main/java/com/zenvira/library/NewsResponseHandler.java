/*
 * Collects named values from a SAX parse of XML in which a "key" element names a field and the
 * text of a later element supplies its value, as in <key>title</key><string>Hello</string>.
 * startElement records the open tag and empties the text buffer. characters joins text chunks and
 * then either remembers a new key or stores the text in the field that key names. endElement
 * clears the tag and buffer. After parsing, getNewsBundle copies every field into a Bundle.
 */
package com.zenvira.library;

import android.os.Bundle;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parses XML key/value data that can contain Latest News.
 */
public class NewsResponseHandler extends DefaultHandler {

	public static final String TAG = "NewsResponseHandler";
	/**
	 * Element names are compared case-insensitively against this to decide whether an element's
	 * text names a field rather than giving a value.
	 */
	private static final String KEY_TAG = "key";

	private String mCurrentTag;
	/**
	 * endElement does not clear this, so a key applies to each later element with text until the
	 * next key replaces it; before the first key is read, values are dropped.
	 */
	private String mCurrentKey;
	
	/**
	 * These defaults stay when a key never appears, so the bundle always carries every entry, with
	 * empty strings or zero.
	 */
	private String mMessage = "";
	private String mType = "";
    private String mUrl = "";
    private int mScreenTime = 0;
    private int mFadeTime = 0;
    private String mTextColor = "";
    private String mShadowColor = "";
    private String mShadowOffset = "";
    private String mBackColor = "";
    private String mTitle = "";
    private String mRefresh = "";
    private String mUnique = "";
    private StringBuilder mText = new StringBuilder();
	
    /* (non-Javadoc)
     * @see org.xml.sax.helpers.DefaultHandler#characters(char[], int, int)
     */
    @Override
    public void characters(char[] ch, int start, int length) {
    	// SAX may deliver one text node in several chunks, so the chunks are joined first.
    	mText.append(ch, start, length);
    	// Each chunk reassigns the field with all text read so far in this element, so chunks
    	// "Hel" then "lo" leave "Hel" and then "Hello".
    	String value = mText.toString();
    	value = value.trim();
    	if (value.length() <= 0) {
    		// Ignore whitespace.
    		return;
    	}
    	
    	if (mCurrentTag.equalsIgnoreCase(KEY_TAG) && value.length() > 0) {
    		mCurrentKey = value;
    		return;
    	}

    	// Must have a key.
    	if (mCurrentKey == null) {
    		return;
    	}
    	
    	if (mCurrentKey.equalsIgnoreCase("type")) {
    		mType = value;
    	} else if (mCurrentKey.equalsIgnoreCase("message")) {
    		mMessage = value;
    	} else if (mCurrentKey.equalsIgnoreCase("screenTime")) {
    		// Integer.valueOf throws NumberFormatException for text such as "2.5", and nothing in
    		// this method catches it.
    		mScreenTime = Integer.valueOf(value);
    	} else if (mCurrentKey.equalsIgnoreCase("url")) {
    		mUrl = value;
    	} else if (mCurrentKey.equalsIgnoreCase("fadeTime")) {
    		mFadeTime = Integer.valueOf(value);
    	} else if (mCurrentKey.equalsIgnoreCase("textColor")) {
    		mTextColor = value;
    	} else if (mCurrentKey.equalsIgnoreCase("backColor")) {
    		mBackColor = value;
    	} else if (mCurrentKey.equalsIgnoreCase("shadowColor")) {
    		mShadowColor = value;
    	} else if (mCurrentKey.equalsIgnoreCase("shadowOffset")) {
    		mShadowOffset = value;
    	} else if (mCurrentKey.equalsIgnoreCase("resfresh")) {
    		// The same spelling "resfresh" is used as the bundle key in getNewsBundle, so both
    		// must change together.
    		mRefresh = value;
    	} else if (mCurrentKey.equalsIgnoreCase("title")) {
    		mTitle = value;
    	} else if (mCurrentKey.equalsIgnoreCase("unique")) {
    		mUnique = value;
    	}
    }
    
    /* (non-Javadoc)
     * @see org.xml.sax.helpers.DefaultHandler#endElement(java.lang.String, java.lang.String, java.lang.String)
     */
    @Override
    public void endElement(String uri, String localName, String qName) {
    	mCurrentTag = null;
    	// Emptying the buffer keeps text that follows this element from joining this element's
    	// value.
    	mText.setLength(0);
    }

    /**
     * Returns a Bundle containing News Object data.
     * 
     */
    public Bundle getNewsBundle() {

    	// This is meant to be called after parsing ends, since it copies whatever values the
    	// fields hold at the time of the call.
    	Bundle results = new Bundle();
    	results.putString("message", mMessage);
    	results.putString("type", mType);
    	results.putString("url", mUrl);
    	results.putInt("screenTime", mScreenTime);
    	results.putInt("fadeTime", mFadeTime);
    	results.putString("textColor", mTextColor);
    	results.putString("backColor", mBackColor);
    	results.putString("shadowColor", mShadowColor);
    	results.putString("shadowOffset", mShadowOffset);
    	results.putString("unique", mUnique);
    	results.putString("title", mTitle);
    	results.putString("resfresh", mRefresh);

    	return results;
    }

    /* (non-Javadoc)
     * @see org.xml.sax.helpers.DefaultHandler#startDocument()
     */
    @Override
    public void startDocument() {
    	// No state is reset here, so a handler reused for a second document keeps the first
    	// document's values and key.
    	return;
    }

    /* (non-Javadoc)
     * @see org.xml.sax.helpers.DefaultHandler#endDocument()
     */
    @Override
    public void endDocument() {
    	return;
    }

    /* (non-Javadoc)
     * @see org.xml.sax.helpers.DefaultHandler#startElement(java.lang.String, java.lang.String, java.lang.String, org.xml.sax.Attributes)
     */
    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {

    	mCurrentTag = qName;
    	// Clearing on start as well as on end keeps a parent element's earlier text out of the
    	// child's value.
    	mText.setLength(0);
    	
    	if (mCurrentKey != null) {
    		// We should always end the key/value combo before opening a new tag.
    		if (mCurrentTag == null) {
    		}
    		
    	}
    }

}
