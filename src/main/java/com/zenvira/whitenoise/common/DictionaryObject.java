/*
 * Wraps a plist NSDictionary from the dd-plist library and reads typed values from it by key. Each
 * instance getter hands its own map to a static helper, and the static helpers accept any
 * NSDictionary. Every helper goes through getObjectForKey, which turns the stored NSObject into a
 * plain Java object with toJavaObject. The typed helpers then test that object's class and return
 * a default when the key is absent, maps to null, or holds an unusable type.
 */
package com.zenvira.whitenoise.common;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;

public class DictionaryObject {
	
	/**
	 * The map every instance getter reads. getDictionary hands it out directly, so changes made
	 * through that reference are seen by later reads.
	 */
	protected NSDictionary mDictionary;
	
	public DictionaryObject() {
		mDictionary = new NSDictionary();
	}
	
	/**
	 * Builds a fresh map and copies the entries into it with putAll. Keys added to or removed from
	 * the source afterwards do not reach this wrapper, but the NSObject values themselves are
	 * shared between the two maps.
	 */
	public DictionaryObject(NSDictionary dictionary) {
		mDictionary = new NSDictionary();
		mDictionary.putAll(dictionary);
	}
	
	public boolean containsKey(String key) {
		return mDictionary.containsKey(key);
	}
	
	public boolean getBoolForKey(String key) {
		return DictionaryObject.getBoolForKey(mDictionary,key,false);
	}
	
	/**
	 * Returns the live internal map, not a copy.
	 */
	public NSDictionary getDictionary() {
		return mDictionary;
	}
	
	public float getFloatForKey(String key) {
		return DictionaryObject.getFloatForKey(mDictionary,key,0.0F);
	}
	
	public int getIntForKey(String key) {
		return DictionaryObject.getIntForKey(mDictionary,key,0);
	}
	
	public Object getObjectForKey(String key) {
		return DictionaryObject.getObjectForKey(mDictionary,key);
	}
	
	public String getStringForKey(String key) {
		return DictionaryObject.getStringForKey(mDictionary,key);
	}
	
    /**
     * Returns null when the dictionary is null, when the key is missing, or when the key maps to
     * null. Otherwise it returns the value converted by toJavaObject.
     */
    private static Object getObjectForKey(NSDictionary dictionary, String key)
    {        
        if (dictionary != null && dictionary.containsKey(key))
        {
            NSObject value = dictionary.get(key);
            if (value == null) {
            	return null;
            }
            
            return value.toJavaObject();
        }

        return null;
    }
    
    /**
     * Only a Boolean counts. A stored number such as 1, or a string such as "true", returns
     * defaultValue.
     */
    public static boolean getBoolForKey(NSDictionary dictionary, String key, boolean defaultValue)
    {
        Object o = getObjectForKey(dictionary,key);
        if (o != null && o instanceof Boolean) {
        	return (Boolean) o;
        }
        return defaultValue;
    }
    
    /**
     * Accepts any of the four numeric box types and widens it to double. Anything else, including
     * a numeric string, returns defaultValue.
     */
    public static double getDoubleForKey(NSDictionary dictionary, String key, double defaultValue)
    {
        Object o = getObjectForKey(dictionary,key);
        if (o != null) {
        	if (o instanceof Double) {
            	return (Double) o;
            } else if (o instanceof Float) {
            	return ((Float) o).doubleValue();
            } else if (o instanceof Integer) {
            	return ((Integer) o).doubleValue();
            } else if (o instanceof Long) {
            	return ((Long) o).doubleValue();
            }
        }
        return defaultValue;
    }
    
    /**
     * A Double is narrowed to float, so precision beyond float's range is lost.
     */
    public static float getFloatForKey(NSDictionary dictionary, String key, float defaultValue)
    {
        Object o = getObjectForKey(dictionary,key);
        if (o != null) {
        	if (o instanceof Float) {
            	return (Float) o;
            } else if (o instanceof Double) {
            	return ((Double) o).floatValue();
            } else if (o instanceof Integer) {
            	return ((Integer) o).floatValue();
            } else if (o instanceof Long) {
            	return ((Long) o).floatValue();
            }
        }
        return defaultValue;
    }
    
    /**
     * Long and floating values are narrowed with Java's rules. A Long of 3000000000 becomes
     * -1294967296, 2.9 becomes 2, and NaN becomes 0.
     */
    public static int getIntForKey(NSDictionary dictionary, String key, int defaultValue)
    {
        Object o = getObjectForKey(dictionary,key);
        if (o != null) {
        	if (o instanceof Integer) {
            	return (Integer) o;
            } else if (o instanceof Long) {
            	return ((Long) o).intValue();
            } else if (o instanceof Float) {
            	return ((Float) o).intValue();
            } else if (o instanceof Double) {
            	return ((Double) o).intValue();
            }
        }
        return defaultValue;
    }
    
    /**
     * A Float or Double is truncated toward zero, so -1.7 becomes -1.
     */
    public static long getLongForKey(NSDictionary dictionary, String key, long defaultValue)
    {
    	Object o = getObjectForKey(dictionary,key);
        if (o != null) {
        	if (o instanceof Long) {
            	return (Long) o;
            } else if (o instanceof Integer) {
            	return ((Integer) o).longValue();
            } else if (o instanceof Float) {
            	return ((Float) o).longValue();
            } else if (o instanceof Double) {
            	return ((Double) o).longValue();
            }
        }
        return defaultValue;
    }
    
    /**
     * Missing or non-String values give null.
     */
    public static String getStringForKey(NSDictionary dictionary, String key)
    {
        return getStringForKey(dictionary,key,null);
    }

    public static String getStringForKey(NSDictionary dictionary, String key, String defaultValue)
    {
    	Object o  = getObjectForKey(dictionary,key);
        // Only a String counts. A number stored under the key returns defaultValue, not its text.
        if (o != null && o instanceof String) {
        	return (String) o;
        }
        return defaultValue;
    }
    
    /**
     * The overloads from here down let callers pick the fallback. The single-argument getters
     * above fix it at false, 0.0F, 0 or null.
     */
    public boolean getBoolForKey(String key, boolean defaultValue)
    {
        return DictionaryObject.getBoolForKey(mDictionary,key,defaultValue);
    }

    public float getFloatForKey(String key, float defaultValue)
    {
    	return DictionaryObject.getFloatForKey(mDictionary,key,defaultValue);
    }

    public int getIntForKey(String key, int defaultValue)
    {
    	return DictionaryObject.getIntForKey(mDictionary,key,defaultValue);
    }

    public String getStringForKey(String key, String defaultValue)
    {
    	return DictionaryObject.getStringForKey(mDictionary,key,defaultValue);
    }
}
