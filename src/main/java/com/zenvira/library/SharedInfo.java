/*
 * Keeps a string key-value store in a property-list file at a shared path. The file is loaded once
 * into an NSDictionary when the single instance is created, and save writes it back whole. Callers
 * read and write entries in memory through getStringForKey and setStringForKey, and nothing
 * reaches disk until save runs. init stores this app's version under its package name, saves, then
 * logs device details and the versions held under four fixed package names.
 */
package com.zenvira.library;

import android.content.Context;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;
import com.zenvira.library.utils.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

public class SharedInfo {
	private static final String LOG_TAG = "SharedInfo";
	private static SharedInfo instance;
	/**
	 * Path built by Utils from a null first argument and a fixed dot-prefixed file name; load and
	 * save both use it.
	 */
	private static final String sharedDataFile = Utils.getSharedDirWithFile(null, ".sharedDataFile");
	NSDictionary sharedDictionary = null;
	
	/**
	 * Created lazily on the first call, and because the constructor calls load, that first call
	 * reads the file from disk.
	 */
	public static SharedInfo sharedInstance() {
		if (instance == null) {
			instance = new SharedInfo();
		}

		return instance;
	}
	
	private SharedInfo() {
		load();
	}
	
	/**
	 * Reads the stream line by line as UTF-8 and rejoins the lines with a newline after each, so
	 * "a\r\nb" comes back as "a\nb\n" and an empty stream gives "". Errors are printed, and
	 * whatever was read before them is returned.
	 */
	public static String convertStreamToString(InputStream is) {
		StringBuilder builder = new StringBuilder();
		
			try {
				BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
				String line;
				while ((line = reader.readLine()) != null) {
					builder.append(line).append("\n");
				}
				is.close();				
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}

		return builder.toString();
	}
    
    /**
     * Returns null for a missing key; otherwise converts the plist value to its plain Java form,
     * e.g. an NSString becomes a String.
     */
    private Object getObjectForKey(String key) {
    	NSObject ref = sharedDictionary.objectForKey(key);
    	if (ref == null) {
    		return null;
    	}
    	return ref.toJavaObject();
    }
    
    private void load() {
    	// Starts from an empty dictionary so a missing or unreadable file still leaves a usable
    	// store; it is replaced only when parsing succeeds.
    	sharedDictionary = new NSDictionary();
    	if (Utils.fileExists(sharedDataFile)) {
    		try {
    			File file = new File(sharedDataFile);
    			FileInputStream fis = new FileInputStream (file);
    			String plistText = convertStreamToString(fis);
    			fis.close();
    			
    			// If the file's root is not a dictionary the cast throws, the error is logged, and
    			// the empty store stays in place.
    			sharedDictionary = (NSDictionary)PropertyListParser.parse(plistText.getBytes());
    		} catch (Exception e) {
    			Log.e(LOG_TAG, "Failed to read device id file: " + e.getMessage());
    		}
    	}
    }
    
    private void logVersion(String app) {
        String version = getStringForKey(app);
        if (version == null || version.isEmpty())
        {
          Log.d(LOG_TAG, app + " is not installed");
        }
        else
        {
          Log.d(LOG_TAG, app + " version installed " + version);
        }    	
    }
    
    /**
     * Gives "" both for a missing key and for a non-String value, so callers cannot tell those
     * cases from a stored empty string.
     */
    public String getStringForKey(String key) {
    	Object value = getObjectForKey(key);
    	if (value == null) {
    		return "";
    	}
    	if (value instanceof String) {
    		return (String)value;
    	}
    	return "";
    }
    
    public void init(Context appContext) {
    	// Set before save so the written file already holds this app's version.
    	setStringForKey(appContext.getPackageName(), Utils.getAppVersion(appContext));
    	save();    
	    Log.d(LOG_TAG, Utils.getDeviceInformationAsString());
	    Log.d(LOG_TAG, "Device id: " + Utils.getDeviceId(appContext));
	    logVersion("com.zenvira.whitenoise.market");
	    logVersion("com.zenvira.whitenoise.full");
	    logVersion("com.zenvira.whitenoise.lite");
	    logVersion("com.zenvira.whitenoise.pro");
    }
    
    public void save() {
    	// The whole dictionary is serialized and the file overwritten, so entries absent in memory
    	// are absent on disk afterwards.
    	String content = sharedDictionary.toXMLPropertyList();
    	try {
    		File file = new File(sharedDataFile);
    		FileOutputStream fos = new FileOutputStream(file);
	    	try {
    		OutputStreamWriter outputStreamWriter = new OutputStreamWriter(fos, "UTF-8");
	        outputStreamWriter.write(content);
	        outputStreamWriter.close();
	    	} finally {
	    		fos.close();
	    	}
	        
	        // Values are logged through getStringForKey, so non-string entries show as empty.
	        for (String key : sharedDictionary.allKeys()) {
	        	Log.d(LOG_TAG,"Shared value " + key + " = " + getStringForKey(key));
	        }
    	} catch (IOException e) {
    	    Log.e("Exception", "File write failed: " + e.toString());
    	}
    }
    
    public void setStringForKey(String key, String value) {
    	sharedDictionary.put(key, value);
    }
    
    
}
