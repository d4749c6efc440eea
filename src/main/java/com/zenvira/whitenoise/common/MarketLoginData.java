/*
 * Keeps one shared, in-memory JSON object of market login and profile values: token, expiration,
 * login type, user flags, stats and app versions. It persists that object to a private JSON file
 * and also writes a legacy XML property list. Construction runs init, which loads first: a legacy
 * plist not yet marked "upgraded" is migrated under renamed keys; otherwise the JSON file is read
 * into the object. Init then records this package's version and saves both formats. Getters and
 * setters change memory only, so callers must call save to persist; JSON file reads and writes are
 * serialized on _fileLock.
 */
package com.zenvira.whitenoise.common;

import androidx.core.util.AtomicFile;

import android.content.Context;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.zenvira.library.Log;
import com.zenvira.library.utils.PermissionUtils;
import com.zenvira.library.utils.Utils;
import com.zenvira.library.helpers.GsonHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.Map;

public class MarketLoginData {

    public static final String TAG = "MarketLoginData";

    /**
     * Written into the legacy plist under the "version" key by saveCompat.
     */
    public static final int VERSION = 2;
    /**
     * Minimum version code of the market package that isMarketUploadEnabled requires, compared
     * against the stored "<package>.versionCode" string.
     */
    public static final int MARKET_UPLOAD_VERSION_CODE = 19;
    public static final String MARKET_UPLOAD_VERSION = "5.0";
    
    public static final String KEY_VERSION_SUFFIX = ".version";
    /**
     * Appended to a package name to form the key that holds its version code as a string, e.g.
     * "com.zenvira.whitenoise.market.versionCode".
     */
    public static final String KEY_VERSION_CODE_SUFFIX = ".versionCode";

    public static final String KEY_TOKEN = "token";
    public static final String KEY_EXPIRATION = "exp";
    public static final String KEY_LOGIN_TYPE = "loginType";
    public static final String KEY_DISPLAY_NAME = "displayName";
    public static final String KEY_AVATAR_URL = "avatarUrl";
    public static final String KEY_USER_ID = "userId";
    public static final String KEY_IS_ADMIN = "isAdmin";
    public static final String KEY_IS_MODERATOR = "isModerator";
    public static final String KEY_IS_SUBSCRIBER = "isSubscriber";
    public static final String KEY_UPLOAD_MIX = "uploadMix";
    public static final String KEY_UPLOAD_SOUND = "uploadSound";

    /**
     * Names a nested JSON object inside the profile; getUserStat reads its fields.
     */
    public static final String KEY_STATS = "stats";
    public static final String KEY_USER_DESCRIPTION = "userDescription";
    public static final String KEY_USER_WEBSITE = "userWebsite";
    public static final String KEY_ZEN = "zen";

    public static final String LOGIN_TYPE_EMAIL = "email";
    public static final String LOGIN_TYPE_FACEBOOK = "facebook";
    public static final String LOGIN_TYPE_GOOGLE = "google";
    public static final String LOGIN_TYPE_GUEST = "guest";
    public static final String LOGIN_TYPE_NONE = "none";
    
	/**
	 * Legacy plist file name; getDataPath also falls back to it when given no file name.
	 */
	private static final String FILE_NAME_COMPAT = ".sharedDataFile";
    private static final String FILE_NAME = ".marketProfile";
    /**
     * Created lazily by sharedInstance and kept for the life of the process.
     */
    private static MarketLoginData sharedInstance = null;
    private Context _context;
    /**
     * The single store that all getters and setters use; load and clear change its contents but
     * never reassign it, so references from getDictionary stay current.
     */
    private JsonObject _sharedInfo;
    /**
     * Maps legacy plist keys to current JSON keys for convertCompatDictionary; saveCompat writes
     * the same legacy names in reverse.
     */
    private HashMap<String, String> _keyUpgradeMap;
    /**
     * Guards the JSON file read in load and the atomic write in save; this is separate from the
     * instance monitor that the synchronized load method holds.
     */
    private final Object _fileLock = new Object();
    /**
     * True when no legacy file was found or the legacy data has been migrated; saveCompat then
     * writes "upgraded" into the plist so later loads skip conversion.
     */
    private boolean _upgraded = false;

    /**
     * Provider checks compare case-insensitively, so "Email" matches; a null or empty provider
     * never matches a named type.
     */
    public static boolean isProviderEmail(String provider) {
        return isProviderValid(provider) && LOGIN_TYPE_EMAIL.equalsIgnoreCase(provider);

    }

    public static boolean isProviderGoogle(String provider) {
        return isProviderValid(provider) && LOGIN_TYPE_GOOGLE.equalsIgnoreCase(provider);
    }

    public static boolean isProviderFacebook(String provider) {
        return isProviderValid(provider) && LOGIN_TYPE_FACEBOOK.equalsIgnoreCase(provider);
    }

    public static boolean isProviderGuest(String provider) {
        return isProviderValid(provider) && LOGIN_TYPE_GUEST.equalsIgnoreCase(provider);
    }

    /**
     * Inverse of the validity test, so null, "" and "none" in any case all count as no provider.
     */
    public static boolean isProviderNone(String provider) {
        return !isProviderValid(provider) || LOGIN_TYPE_NONE.equalsIgnoreCase(provider);
    }

    private static boolean isProviderValid(String provider) {
        return provider != null && provider.length() > 0;
    }

    /**
     * Private; instances come only from sharedInstance. The application context is stored rather
     * than the one passed in, and init runs here, so construction already does file I/O.
     */
    private MarketLoginData(Context context) {
    	
    	if( context == null ) {
            throw new IllegalArgumentException("Context must not be null.");
    	}
    	
        _context = context.getApplicationContext();
        _sharedInfo = new JsonObject();
        _keyUpgradeMap = new HashMap<String,String>();
        _keyUpgradeMap.put("LoginAvatarUrl", KEY_AVATAR_URL);
        _keyUpgradeMap.put("LoginDisplayName", KEY_DISPLAY_NAME);
        _keyUpgradeMap.put("LoginBearerToken", KEY_TOKEN);
        _keyUpgradeMap.put("LoginUserId", KEY_USER_ID);
        _keyUpgradeMap.put("LoginAdmin", KEY_IS_ADMIN);
        _keyUpgradeMap.put("LoginModerator", KEY_IS_MODERATOR);
        _keyUpgradeMap.put("LoginSubscriber", KEY_IS_SUBSCRIBER);
        _keyUpgradeMap.put("LoginUploadMix", KEY_UPLOAD_MIX);
        _keyUpgradeMap.put("LoginUploadSound", KEY_UPLOAD_SOUND);
        _keyUpgradeMap.put("LoginExpiration", KEY_EXPIRATION);
        _keyUpgradeMap.put("LoginType", KEY_LOGIN_TYPE);
        init();
    }

    /**
     * Each legacy value goes through toJavaObject and is stored as its String.valueOf text, so
     * booleans become "true" or "false" and numbers become digits. Keys without a mapping, such as
     * "version", keep their own name. An entry that throws is logged and skipped, and the loop
     * goes on.
     */
    private void convertCompatDictionary(NSDictionary nsDictionary) {
        if( nsDictionary == null ) return;
        String[] keys = nsDictionary.allKeys();
        for( int i = 0; i < keys.length; i++ ) {
        	
        	try {
                String key = keys[i];
                NSObject value = nsDictionary.get(key);
                if (value != null) {
                    Object object = value.toJavaObject();
                    String newKey = _keyUpgradeMap.get(key);
                    if( newKey != null && newKey.length() > 0 ) {
                        Log.d(TAG, "Key for value changed from " + key + " to " + newKey );
                        key = newKey;
                    }
                    setString(key, String.valueOf(object));
                }
            }catch(Exception ex){
                Log.e(TAG, "Failed to convert NSObject to Json: " + ex.getMessage());
            }
        }
    }

    /**
     * Returns the path in the private data directory. When write permission is held and a file of
     * that name exists in the shared directory, it is moved to the private path first. A failed
     * move is only logged, and the private path is still returned.
     */
    private String getDataPath(String fileName) {
    	
        if( fileName == null || fileName.length() == 0 ) {
            Log.w(TAG, "Filename was not specified for data path. Defaulting to " + FILE_NAME_COMPAT );
	    	fileName = FILE_NAME_COMPAT;
        }
    	
    	// Computed before the context check because it is the only path available without a
    	// context.
    	String publicPath = Utils.getSharedDirWithFile(null, fileName);
    	
    	if( _context == null ) {
    		return publicPath;
    	}
    	
    	String privatePath = Utils.getDataDirWithFile(_context, fileName);
    	boolean hasWritePermissions = PermissionUtils.hasWritePermissions(_context);
    	
        if (hasWritePermissions) {
        	
            File publicFile = new File(publicPath);
            
            if( publicFile.exists() ) {
            	
                Log.d(TAG,"Moving public shared data file to local data path.");
                
                if (!Utils.fileMove(publicPath, privatePath)) {
                    Log.e(TAG,"Failed to move public data file!");
                }
            }
        }
        
        return privatePath;
    }

    /**
     * If a legacy plist without the "upgraded" key exists, its values are migrated and the JSON
     * file is not read at all. Otherwise the JSON file replaces the in-memory values.
     */
    private synchronized void load() {
        boolean success = false;

        NSDictionary nsDictionary = loadCompat();
        if( nsDictionary == null ) {
            _upgraded = true;
        }
        
        if( nsDictionary != null ) {
        	
        	Log.d(TAG, "Reading MarketLoginData from old format...");
        	
            // The key is present only in plists that saveCompat wrote while _upgraded was true.
            _upgraded = nsDictionary.containsKey("upgraded");
        	
            if( !_upgraded ) {
                convertCompatDictionary(nsDictionary);
                // Writes only the JSON file. init then calls save(), and because _upgraded is now
                // true, that call writes the plist with "upgraded" so the next launch reads JSON
                // instead.
                if (save(false)) {
                    Log.d(TAG, "Compat read complete.");
                    _upgraded = true;
                }
                // Set even when the save fails, so migrated values are not overwritten by an older
                // JSON file. In that case _upgraded stays false and the migration repeats on the
                // next load.
                success = true;
            }
        }

        if( !success ) {
            Log.d(TAG, "Loading MarketProfile data from new format...");
            String targetPath = getDataPath(FILE_NAME);
            File targetFile = new File(targetPath);
            // A missing or unreadable file leaves _sharedInfo as it was, which is empty on a first
            // run.
            if( !targetFile.exists() ) {
                return;
            }

            if( !targetFile.canRead() ) {
                Log.e(TAG, "MarketLoginData file exists, but cannot be read at path: " + targetPath);
                return;
            }

            synchronized (_fileLock) {

                FileInputStream in = null;
                InputStreamReader reader = null;
                JsonReader jsonReader = null;

                try {

                    Gson gson = new GsonBuilder().create();
                    in = new FileInputStream(targetFile);
                    reader = new InputStreamReader(in);
                    jsonReader = gson.newJsonReader(reader);

                    JsonObject loadedInfo = gson.fromJson(jsonReader, JsonObject.class);
                    // Values are replaced only when parsing yields an object. A parse exception is
                    // logged, and the previous values are kept.
                    if( loadedInfo != null ) {
                        GsonHelper.clear(_sharedInfo);
                        GsonHelper.copy(loadedInfo, _sharedInfo);
                    }

                } catch (Exception ex) {
                    Log.e(TAG, "Failed to read MarketLoginData file: " + ex.getMessage());
                }finally{
                    Utils.tryCloseHandle(in);
                    Utils.tryCloseHandle(reader);
                    Utils.tryCloseHandle(jsonReader);
                }
            }
        }
    }

    /**
     * Returns null when the file is missing, cannot be read, or does not parse to a dictionary; a
     * failed cast is caught by the general catch. In load, null means there is nothing to migrate.
     */
    private NSDictionary loadCompat() {
        String path = getDataPath(FILE_NAME_COMPAT);

        if (!Utils.fileExists(path))
            return null;

        FileInputStream in = null;
        try {
            Log.d(TAG, "Loading compat shared data from: " + path);
            File file = new File(path);
            in = new FileInputStream(file);
            String contents = readAsString(in);
            // readAsString appends "\n" after every line, so the parser sees the text with
            // normalized line ends.
            return (NSDictionary) PropertyListParser.parse(contents.getBytes());
        } catch (Exception ex) {
            Log.e(TAG, "Failed to read MarketLoginData compat: " + ex.getMessage());
        } finally {
            Utils.tryCloseHandle(in);
        }

        return null;
    }

    /**
     * The value read is the version name stored under the bare package name; init sets it only for
     * its own package, so other packages show only if the loaded data has them.
     */
    private void logVersion(String appId) {
        String key = appId;
        String value = getString(key);
        if (value == null || value.length() == 0) {
            Log.d(TAG, key + " is not installed");
        } else {
            Log.d(TAG, key + " version installed " + value);
        }
    }

    /**
     * Decodes the stream as UTF-8 line by line. A null stream gives ""; on a read error, whatever
     * was read so far is returned.
     */
    private static String readAsString(InputStream in) {
        if (in == null)
            return "";

        StringBuilder sb = new StringBuilder();
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
                sb.append("\n");
            }
            in.close();
        } catch (Exception ex) {
            Log.e(TAG, "Failed to convert stream: " + ex.getMessage());
        }

        return sb.toString();
    }

    /**
     * Writes a fixed subset of values under legacy names. Flags become booleans by the same >= 1
     * test the is* methods use. Expiration is written as the decimal text of its long, e.g.
     * 1700000000 becomes "1700000000". Errors are only logged.
     */
    private void saveCompat() {
    	
        NSDictionary data = new NSDictionary();
        
        data.put("LoginAvatarUrl", getString(KEY_AVATAR_URL));
        data.put("LoginDisplayName", getString(KEY_DISPLAY_NAME));
        data.put("LoginBearerToken", getString(KEY_TOKEN));
        data.put("LoginUserId", getString(KEY_USER_ID));
        
        data.put("LoginAdmin", (getUserFlag(KEY_IS_ADMIN) >= 1));
        data.put("LoginModerator", (getUserFlag(KEY_IS_MODERATOR) >= 1));
        data.put("LoginSubscriber", (getUserFlag(KEY_IS_SUBSCRIBER) >= 1));
        data.put("LoginUploadMix", (getUserFlag(KEY_UPLOAD_MIX) >= 1));
        data.put("LoginUploadSound", (getUserFlag(KEY_UPLOAD_SOUND) >= 1));
        
        data.put("LoginExpiration", String.valueOf(getValue(KEY_EXPIRATION)));
        data.put("LoginType", getString(KEY_LOGIN_TYPE));
        
        data.put("version", VERSION);

        if( _upgraded ) {
            data.put("upgraded", true);
        }

        String targetPath = getDataPath(FILE_NAME_COMPAT);
        File targetFile = new File(targetPath);

        FileOutputStream out = null;
        OutputStreamWriter writer = null;
        
        try {

            String xmlString = data.toXMLPropertyList();
            out = new FileOutputStream(targetFile);
            writer = new OutputStreamWriter(out, "UTF-8");

            writer.write(xmlString);
            writer.close();
            
        } catch (Exception e) {
            Log.e(TAG, "Failed to save MarketLoginData compat: " + e.getMessage());
        } finally {
            Utils.tryCloseHandle(out);
            Utils.tryCloseHandle(writer);
        }
    }

    /**
     * Static and synchronized, so concurrent first calls create one instance. Only the first
     * caller's context is used; later contexts are ignored.
     */
    public static synchronized MarketLoginData sharedInstance(Context context) {
        if (sharedInstance == null) {
            sharedInstance = new MarketLoginData(context);
        }

        return sharedInstance;
    }

    /**
     * Empties memory only; the files keep their data until save is called.
     */
    public void clear() {
        GsonHelper.clear(_sharedInfo);
    }

    /**
     * Returns the live store itself, so edits through it change the profile directly.
     */
    public JsonObject getDictionary() {
        return _sharedInfo;
    }
    
    public String getProvider() {
        return getString(KEY_LOGIN_TYPE);
    }
    
    /**
     * A missing key yields the "" default passed here.
     */
    public String getString(String key) {
        return GsonHelper.getStringForKey(_sharedInfo,key, "");
    }
    
    public int getUserFlag(String key) {
        return GsonHelper.getIntForKey(_sharedInfo,key, 0);
    }

    /**
     * Reads from the nested stats object, passing 0 as the default for a missing value.
     */
    public long getUserStat(String key) {
        JsonObject stats = GsonHelper.getJsonObjectForKey(_sharedInfo,KEY_STATS);
        return GsonHelper.getLongForKey(stats,key, 0);
    }
    
    public long getValue(String key) {
        return GsonHelper.getLongForKey(_sharedInfo,key, 0);
    }
    
    /**
     * Public and can be rerun. It stores this package's version name under the package name and
     * its version code under the package plus ".versionCode", then save() writes both formats.
     */
    public void init() {
        load();

        Log.d(TAG, "===== Begin Device Info ======");
        
        final String packageName = _context.getPackageName();
        setString(packageName, Utils.getAppVersion(_context));
        setString(packageName + KEY_VERSION_CODE_SUFFIX, String.valueOf(Utils.getAppVersionCode(_context)));
        Log.d(TAG, Utils.getDeviceInformationAsString());
        Log.d(TAG, "Device id: " + Utils.getDeviceId(_context));

        logVersion("com.zenvira.whitenoise.market");
        logVersion("com.zenvira.whitenoise.full");
        logVersion("com.zenvira.whitenoise.lite");
        logVersion("com.zenvira.whitenoise.pro");

        Log.d(TAG, "===== End Device Info  ======");
        
        save();
    }
    
    /**
     * Requires admin, mix-upload or sound-upload rights, and a stored market version code of at
     * least 19.
     */
    public boolean isMarketUploadEnabled() {
        return (isMarketAdmin() || isMarketUploadMixEnabled() || isMarketUploadSoundEnabled()) && isMarketAtLeastVersion(MARKET_UPLOAD_VERSION_CODE);
    }
    
    public boolean isProviderEmail() {
        return MarketLoginData.isProviderEmail(getProvider());
    }
    
    public boolean isProviderFacebook() {
        return MarketLoginData.isProviderFacebook(getProvider());
    }
    
    public boolean isProviderGoogle() {
        return MarketLoginData.isProviderGoogle(getProvider());
    }
    
    public boolean isProviderGuest() {
        return MarketLoginData.isProviderGuest(getProvider());
    }
    
    public boolean isProviderNone() {
        return MarketLoginData.isProviderNone(getProvider());
    }

    public boolean isMarketAdmin() {
        return getUserFlag(KEY_IS_ADMIN) >= 1;
    }

    public boolean isMarketUploadSoundEnabled() {
        return getUserFlag(KEY_UPLOAD_SOUND) >= 1;
    }

    public boolean isMarketUploadMixEnabled() {
        return getUserFlag(KEY_UPLOAD_MIX) >= 1;
    }

    /**
     * Parses the stored version-code string. A missing key gives "", which returns false; stored
     * "21" against 19 returns true. A non-numeric value makes Integer.parseInt throw
     * NumberFormatException to the caller.
     */
    public boolean isAppAtLeastVersion(String appId, int versionCode) {
        String key = appId + KEY_VERSION_CODE_SUFFIX;
        String valueStr = getString(key);
        boolean found = false;

        if( valueStr != null && valueStr.length() > 0 ) {
            if( Integer.parseInt(valueStr) >= versionCode ) {
                found = true;
            }
        }

        return found;
    }

    public boolean isMarketAtLeastVersion(int versionCode) {
        return isAppAtLeastVersion("com.zenvira.whitenoise.market", versionCode);
    }

    /**
     * Logs every profile entry, with the token value replaced by "<hidden>".
     */
    public void logValues() {
		Log.d(TAG,"===== Begin Profile Data ======");
        for( Map.Entry<String, JsonElement> entry : _sharedInfo.entrySet() ) {
            // Never write the bearer token to the log
            String value = KEY_TOKEN.equals(entry.getKey()) ? "<hidden>" : entry.getValue().toString();
			Log.d(TAG,String.format("%s=%s",entry.getKey(),value));
		}
		Log.d(TAG,"===== End Profile Data ======");
	}
    
    /**
     * Clears memory, then reloads. If no readable file exists, the profile stays empty; a legacy
     * plist not yet marked "upgraded" is migrated again.
     */
    public void refresh() {
    	Log.d(TAG,"Refreshing MarketLoginData...");
    	clear();
    	load();
    }
    
    /**
     * Save the profile.
     * @return True on success, false otherwise.
     */
    public boolean save() {
        return save(true);
    }

	public void setAll(JsonObject sourceInfo) {
		if( sourceInfo == null ) return;
		GsonHelper.copy(sourceInfo, _sharedInfo);
	}

	public void setProvider(String providerType) {
        setString(KEY_LOGIN_TYPE, providerType);
	}
	
    public void setString(String key, String value) {
        GsonHelper.set(_sharedInfo,key, value);
    }

    public void setUserFlag(String key, int value) {
        GsonHelper.set(_sharedInfo,key, value);
    }

    public void setValue(String key, long value) {
        GsonHelper.set(_sharedInfo,key, value);
    }

    /**
     * Writes the legacy plist first when writeCompat is true, then the JSON file through
     * AtomicFile. Data goes to startWrite's stream and is committed by finishWrite; on any
     * exception, failWrite discards it and the previous file stays. Returns true only after
     * finishWrite.
     */
    public boolean save(boolean writeCompat) {

        if( _sharedInfo == null ) return false;

        if( writeCompat ) {
            saveCompat();
        }

        String targetPath = getDataPath(FILE_NAME);
        File targetFile = new File(targetPath);


        synchronized (_fileLock) {

            AtomicFile fileWriter = null;
            OutputStreamWriter writer = null;
            FileOutputStream out = null;
            JsonWriter jsonWriter = null;

            try {

                fileWriter = new AtomicFile(targetFile);
                out = fileWriter.startWrite();
                writer = new OutputStreamWriter(out);

                GsonBuilder gsonBuilder = new GsonBuilder();

                // The store is written as pretty-printed JSON with a two-space indent.
                gsonBuilder.setPrettyPrinting();
                Gson gson = gsonBuilder.create();
                jsonWriter = gson.newJsonWriter(writer);
                jsonWriter.setIndent("  ");

                gson.toJson(_sharedInfo, jsonWriter);

                // Flushes the JsonWriter and its OutputStreamWriter so all bytes reach the stream
                // before finishWrite commits it.
                jsonWriter.flush();

                fileWriter.finishWrite(out);
                return true;

            } catch (Exception e) {
                Log.e(TAG, "Failed to save MarketLoginData: " + e.getMessage());
                if (fileWriter != null) {
                    fileWriter.failWrite(out);
                }
            } finally {
                Utils.tryCloseHandle(out);
                Utils.tryCloseHandle(writer);
                Utils.tryCloseHandle(jsonWriter);
            }
        }

        return false;
    }
}
