package com.zenvira.library;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Static helpers for importing .wna zip archives into the data directory and updating the
 * imported, favorites and mix lists. The static list settings must be set before importArchive.
 */
public class WhiteNoiseShare {
	
	/** Debug logging tag */
	public static final String LOG_TAG = "WhiteNoiseShare";
	
	/** Resource R.string or R.raw of the main project list */
	public static int MAIN_LIST = 0;
	
	/** Resource R.string of the imported list */
	public static String IMPORTED_LIST = "";

	/** Resource R.string of the favorites list */
	public static String FAVORITES_LIST = "";
	
	/** Resource R.string of the mix list */
	public static String MIX_LIST = "";
	
	/** Number of allowed imports before showing an error. 0 is no limit */
	public static int MAX_IMPORTS = 0;
	
	/** True if importing sound mixes/scenes is supported, false otherwise */
	public static boolean ALLOW_IMPORT_MIXES = true;
	
	/**
	 * Simple method to check if user has a writable storage/sd-card.
	 * @return True if sdcard is mounted and writable
	 */
	public static boolean isStorageAvailable() {
		boolean isWriteable = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
		return isWriteable;
	}
	
	/**
	 * Imports a wna archive for the path given. You must set the MAIN_LIST,
	 * IMPORTED_LIST, FAVORITES_LIST, MIX_LIST before calling this method otherwise
	 * it will throw an exception.
	 * @param context
	 * @param path to the wna archive for importing
	 * @return SoundScene that was imported
	 * @throws FileNotFoundException if the archive file could not be found
	 * @throws IOException if the archive file is invalid, corrupt or readable.
	 * @throws IllegalArgumentException if there is an invalid parameter
	 * @throws Exception if there is an error during the import
	 */
	public static SoundScene importArchive(Context context, String path) throws FileNotFoundException, IOException, IllegalArgumentException, Exception
	{
        if (context == null) {
        	throw new IllegalArgumentException("Invalid context. Context must not be null.");
        }
        
        if (path == null || path.length() <= 0) {
        	throw new IllegalArgumentException("Invalid path. Path must not be empty or null.");
        }
        
        if (WhiteNoiseShare.MAIN_LIST <= 0) {
        	throw new Exception("Sound resource id not set.");
        }
        
        if (WhiteNoiseShare.IMPORTED_LIST.length() <= 0) {
        	throw new Exception("Imported resource string not set.");
        }

        if (WhiteNoiseShare.FAVORITES_LIST.length() <= 0) {
        	throw new Exception("Favorites resource string not set.");
        }
        
        if (WhiteNoiseShare.MIX_LIST.length() <= 0) {
        	throw new Exception("Mixes resource string not set.");
        }
        
        // Don't import if we can't guarantee it won't be discarded
        if (WhiteNoiseShare.getImportCount(context) >= MAX_IMPORTS && MAX_IMPORTS != 0) {
        	// Thrown before anything is extracted, so a full quota leaves storage unchanged.
        	throw new Exception("Unable to import audio, max imports reached.");
        }
		
        // Make sure storage is available, that is where we are going
		if (!WhiteNoiseShare.isStorageAvailable()) {
			throw new IOException("Storage unavailable.");
		}
		
		File importFile = new File(path);
		if (!importFile.exists()) {
			throw new FileNotFoundException("File does not exist.");
		}
		
		Log.d(LOG_TAG, "Zip File size: " + importFile.length());
		// Closed on the two early exits below and after extraction.
		ZipFile zipFile = new ZipFile(importFile, ZipFile.OPEN_READ);

		int numFiles = zipFile.size();
		Log.d(LOG_TAG, "Zip number of files: " + numFiles);
		
		// Search for the property list, a file containing .plist in its name
		boolean archiveValid = false;
		String propertyFilename = null;
		Enumeration<? extends ZipEntry> entries = zipFile.entries();
		while(entries.hasMoreElements())
		{
			ZipEntry newEntry = entries.nextElement();
			// Substring match on the lowercased name, so "Scene.PLIST" counts; the first match
			// ends the scan.
			String lower = newEntry.getName().toLowerCase();
			
			if (lower.contains(".plist")) {
				archiveValid = true;
				propertyFilename = newEntry.getName();
			}
			
			if (newEntry.getName().contains(".wnd")) {}
			else if (newEntry.getName().contains(".wav")) {}
			else if (newEntry.getName().contains(".caf")) {}
			
			if (archiveValid) {
				break;
			}
		}
		
		// If the archive does not contain a valid property list
		if (!archiveValid || propertyFilename == null) {		
			zipFile.close();
			throw new IOException("File is not a valid archive.");
		}
		
		String dataPath = Utils.getDataDir(context);
		File dataDir = new File(dataPath);
		if (!dataDir.isDirectory())
		{
			// Create directory
			boolean created = dataDir.mkdirs();
			
			if (!created) {
				zipFile.close();
				throw new IOException("Failed to create data directory.");
			}
		}
		
		// Extract the sound archive
		try {
			_extract(zipFile, dataDir.getCanonicalPath());
		} finally {
			zipFile.close();
		}
		
		SoundScene importedScene = null;
		// Resolves to the location _extract writes the entry to.
		String fullpath = dataDir.getCanonicalPath() + File.separator + propertyFilename;
		File plistFile = new File(fullpath);
		importedScene = SoundParser.parsePropertyList(context, plistFile);
		
        if (importedScene == null) {
        	throw new IOException("Error retrieving sound information.");
        }
        
        // Check if its already in the main sound list
        boolean isValid = validateImport(context, importedScene);
        // Also false when MAIN_LIST cannot be parsed, which blocks every import.
        if (!isValid) {
        	throw new Exception("Invalid archive.");
        }
        
		// Import these sounds into white noise
		ArrayList<SoundScene> imported = SoundParser.parseSoundScenes(context, IMPORTED_LIST);
		ArrayList<SoundScene> favorites = SoundParser.parseSoundScenes(context, FAVORITES_LIST);
		ArrayList<SoundScene> mixes = SoundParser.parseSoundScenes(context, MIX_LIST);
		
		if (imported == null || favorites == null) {
			throw new IOException("Failed to import sounds.");
		}
		
		// Remove existing imported list
		if (SoundInfoUtils.isValidScene(context, importedScene)) {
			// A re-import first drops the old generated images and the older entry from all three
			// lists, so the new entry is not added next to it; removal relies on SoundScene
			// equality.
			removeGeneratedAssetsForScene(context, importedScene);
			imported.remove(importedScene);
			mixes.remove(importedScene);
			favorites.remove(importedScene);
			
			// Rebuilds the images deleted above, only when a base image file exists.
			if (SoundInfoUtils.findBaseImageFile(context, importedScene.getFilename(context)) != null) {
				SoundInfoUtils.getPictureDrawableForScene(context, importedScene);
				System.gc();
				
				// This will generate the cached thumbnails
				SoundInfoUtils.getThumbnailDrawableForScene(context, importedScene);
				System.gc();
			}
		}
		
		// Content type 1 is a mix, 0 is a single sound
		int type = importedScene.getContentType();
		// Lists are written only at the end, so this rejection leaves the stored lists as they
		// were.
		if (type == 1 && !ALLOW_IMPORT_MIXES) { 
			throw new Exception("Importing mixes is not supported.");
		} else if (type == 1) {
			mixes.add(importedScene);
			
			// Add each individual sound in the mix
			SoundInfo[] mixSounds = importedScene.getAllSounds();
			for (SoundInfo mixSound : mixSounds) {
				// Only add sound to sound list if it was removable and not included
				if (mixSound.isRemovable()) {
					SoundScene mixScene = new SoundScene(mixSound);
					if (imported.contains(mixScene) == false) {
						imported.add(mixScene);
					}
				}
			}
		}
		else if (type == 0) {
			// Other content types are added to no list, but the lists are still written and the
			// scene returned.
			imported.add(importedScene);
		}
		
		// Write out property lists
		SoundParser.writeSoundScenes(context, IMPORTED_LIST + ".xml", imported);
		SoundParser.writeSoundScenes(context, FAVORITES_LIST + ".xml", favorites);
		SoundParser.writeSoundScenes(context, MIX_LIST + ".xml", mixes);

		return importedScene;
	}
	
	/**
	 * Extracts the given ZipFile to the path
	 * @param zipFile An open ZipFile object
	 * @param path 
	 * @return true if success, false otherwise
	 * @throws IOException If there is an error during extraction of the file
	 */
	private static boolean _extract(ZipFile zipFile, String path) throws IOException {
		// Always returns true; failures surface as IOException. Files already at a target path are
		// overwritten.
		boolean opSuccess = true;
		
		Enumeration<? extends ZipEntry> entries = zipFile.entries();
		while(entries.hasMoreElements())
		{			
			ZipEntry newEntry = entries.nextElement();		
			// Skips only an entry named exactly ".." plus the separator.
			if (newEntry.getName().equalsIgnoreCase(".." + File.separator)) {
				continue;
			}
			
			// Skip entries that would be written outside the target directory
			File outputFile = new File(path + File.separator + newEntry.getName());
			// path is canonical from the caller, so a plain prefix test works; "../x.wnd" resolves
			// outside the directory and is skipped.
			if (!outputFile.getCanonicalPath().startsWith(path + File.separator)) {
				continue;
			}
			// A folder entry only makes its folder; a file in a folder needs that folder first.
			if (newEntry.isDirectory()) {
				outputFile.mkdirs();
				continue;
			}
			outputFile.getParentFile().mkdirs();
			
			InputStream inputStream = zipFile.getInputStream(newEntry);
			try {
				// Create the output stream
				FileOutputStream outputStream = new FileOutputStream(outputFile);
				try {
			        int dataLength = 0;
			        byte[] byteBuffer = new byte[1024];
			 
					// ZipFile streams return -1 at end of entry, which ends the copy.
					while ((dataLength = inputStream.read(byteBuffer, 0, byteBuffer.length)) > 0) {
						outputStream.write(byteBuffer, 0, dataLength);
					}
					
					Log.d(LOG_TAG, "Extracted " + newEntry.getName() + " to " + path + File.separator + newEntry.getName());
				} finally {
					// Close the streams
					outputStream.close();
				}
			} finally {
				inputStream.close();
			}
		}
		
		return opSuccess;
	}

	/**
	 * Checks if the import scene is valid by comparing it to the list in MAIN_LIST.  In other
	 * words it checks if the main sound list already contains a given scene.
	 * @param ctx
	 * @param scene An imported SoundScene from a wna file.
	 * @return true if the imported scene can be imported safely, false otherwise
	 */
	public static boolean validateImport(Context ctx, SoundScene scene) {
		// False for an invalid scene, an unreadable main list, or a filename or UUID matching a
		// main sound, ignoring case.
		boolean isValid = false;
		
		boolean isValidScene = SoundInfoUtils.isValidScene(ctx, scene);
		
		if (isValidScene) {
			ArrayList<SoundInfo> soundList = SoundParser.parse(ctx, MAIN_LIST);
			if (soundList != null) {
				isValid = true;
				for (SoundInfo info : soundList) {
					if (scene.getFilename(ctx).equalsIgnoreCase(info.filename) ||
						scene.getUUID().equalsIgnoreCase( info.uuid) )
					{
						isValid = false;
						break;
					}
				}
			} else {
				Log.w(LOG_TAG, "Error loading sound list from resource, unable to check imports!!");
			}
		}
		
		return isValid;
	}
	
	/**
	 * Filters out any imported soundscenes that are already in 
	 * the valid list or are not marked as valid.
	 *  
	 * @param ctx
	 * @param importList A list of scenes to filter
	 * @return true if at least 1 sound has been removed, false otherwise
	 */
	public static boolean filterImports(Context ctx, ArrayList<SoundScene> importList) {	
		// A null list is only logged and returns false.
		boolean removalOccured = false;
		
		if (importList == null) {
			Log.w(LOG_TAG, "Filter list not valid!");
		} else {
			ArrayList<SoundInfo> mainList = SoundParser.parse(ctx, MAIN_LIST);

			for (Iterator<SoundScene> it = importList.iterator(); it.hasNext();) {
				SoundScene importedScene = it.next();
	
				boolean isValidScene = SoundInfoUtils.isValidScene(ctx, importedScene);
				
				if (!isValidScene) {
					Log.d(LOG_TAG, "Removing invalid scene: " + importedScene.getLabel() + " media mounted: " + isStorageAvailable());
					// Removal through the iterator keeps the loop valid while the list shrinks.
					it.remove();
					removalOccured = true;
				}
				else {
					boolean removeIt = false;
					
					if (mainList != null) {
						for (SoundInfo info : mainList) {
							if (importedScene.getFilename(ctx).equalsIgnoreCase(info.filename) ||
								importedScene.getUUID().equalsIgnoreCase(info.uuid) )
							{
								removeIt = true;
								break;
							}
						}
					} else {
						// When the main list cannot be parsed, valid scenes are kept.
						Log.w(LOG_TAG, "Error loading sound list from resource, unable to check imports!!");
					}
					
					if (removeIt) {
						Log.d(LOG_TAG, "Removing invalid scene: " + importedScene.getLabel() + " media mounted: " + isStorageAvailable());
						it.remove();
						removalOccured = true;
					}
				}
			}
		}
		
		return removalOccured;
	}
	
	/**
	 * Filters out any imported soundscenes according to the MAX_IMPORT
	 * value. If an import exceed's the max count allowed, the last imported
	 * coun't is removed.
	 * 
	 * @param ctx
	 * @param importList
	 * @return true if at least 1 sound has been removed, false otherwise
	 */
	public static boolean filterMaxImports(Context ctx, ArrayList<SoundScene> importList) { 		
		// Keeps the first MAX_IMPORTS removable scenes in list order; non-removable scenes do not
		// count. Example: limit 2 with removable A, B, C, D removes C and D.
		boolean removalOccured = false;
		
		if (MAX_IMPORTS > 0) {		
			int importedCount = 0;	
			for (int cii = 0; cii < importList.size(); cii++) {
				SoundScene info = importList.get(cii);

				if (info.isRemovable()) { 
					importedCount++;
					
					if (importedCount > MAX_IMPORTS) {
						Log.d(LOG_TAG, "User has over max imports (" + MAX_IMPORTS + ") Removing " + info.getLabel() + ".");
						
						// Remove it and roll-back the counter
						importList.remove(info);
						// Removal shifts the next scene into this index, so the index and count
						// step back.
						cii--;
						importedCount--;
						removalOccured = true;
					}
				}
			}
		}
	
		return removalOccured;
	}
	
	/*
	 * Removes generated asset files from the local user storage
	 * for the given SoundScene.
	 */
	private static void removeGeneratedAssetsForScene(Context context, SoundScene scene) {
		// Deletes "<path>_thumb.png" and "<path>_android.png"; missing files are skipped.
		String baseFilename = scene.getFilename(context);

		// Remove thumbnail image
		String dataPath = Utils.getDataDirWithFile(context, baseFilename);
		File thumbFile = new File(dataPath + "_thumb.png");
		if (thumbFile.exists()) {
			thumbFile.delete();
		}
		
		// Remove optimized image
		File baseFile = new File(dataPath + "_android.png");
		if (baseFile.exists()) {
			baseFile.delete();
		}		
	}
	
	/**
	 * Returns the number of removable sounds in the given import list
	 * @param ctx
	 * @return
	 */
	public static int getImportCount(Context ctx) {
		ArrayList<SoundScene> soundList = SoundParser.parseSoundScenes(ctx, IMPORTED_LIST);
		int count = 0;
    	for (SoundScene info : soundList) {
    		if (info.isRemovable() && SoundInfoUtils.isValidScene(ctx, info)) {
    			count++;
    		}
    	}
    	return count;
	}
	
	/**
	 * Polls the download folder for a list of available imports.
	 * @param ctx
	 * @return true if there are available imports in the download folder or false otherwise
	 */
	public static boolean hasImportsAvailable(Context ctx) {
		boolean hasImports = false;
    	
    	// The suffix test matches only all-lower or all-upper "wna", so "x.Wna" is not found. A
    	// missing folder gives null and returns false.
    	String downloadPath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separatorChar + Environment.DIRECTORY_DOWNLOADS;
    	File downloadDir = new File(downloadPath);
    	FilenameFilter filter = new FilenameFilter() {
    		public boolean accept(File directory, String fileName) {
    			if (fileName.endsWith("wna") || fileName.endsWith("WNA")) {
    				return true;
    			}
    			return false;
    		}
    	};

    	String[] importList = downloadDir.list(filter);
    	
    	// Could not find the downloads dir
    	if (importList != null) {
    		if (importList.length > 0) {
    			hasImports = true;
    		}
    	}
    	
		return hasImports;
	}
	
	/**
	 * Saves an import name list to the importCache.txt in the data folder.
	 * @param ctx
	 * @param list An array of filenames representing the wna import list
	 */
	private static void saveImportList(Context ctx, String[] list) {
		// Replaces importCache.txt with one name per line; errors are logged and not rethrown.
		try {
            FileOutputStream fos = ctx.openFileOutput("importCache.txt", Context.MODE_PRIVATE);
            BufferedWriter out = new BufferedWriter(new OutputStreamWriter(fos));
            
            for(int i = 0; i < list.length; ++i) {
                out.write(list[i] + "\n");
            }
 
            out.close();
            fos.close();
        } catch (FileNotFoundException e) {
        	Log.e(LOG_TAG, "Error saving import cache: " + e.getMessage());
        } catch (IOException e) {
        	Log.e(LOG_TAG, "Error saving import cache: " + e.getMessage());
        } catch (NullPointerException e) {
        	Log.e(LOG_TAG, "Error saving import cache: " + e.getMessage());
		}
	}
	
	/**
	 * Polls the download folder for a list of available imports.
	 * @param ctx
	 * @return String array of filenames of imports in the download folder
	 */
	public static String[] getImportsAvailable(Context ctx) {
    	
    	// May return null when the download folder cannot be listed.
    	String downloadPath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separatorChar + Environment.DIRECTORY_DOWNLOADS;
    	File downloadDir = new File(downloadPath);
    	FilenameFilter filter = new FilenameFilter() {
    		public boolean accept(File directory, String fileName) {
    			if (fileName.endsWith("wna") || fileName.endsWith("WNA")) {
    				return true;
    			}
    			return false;
    		}
    	};

    	String[] importList = downloadDir.list(filter);
    	
		return importList;
	}
	
	/**
	 * Checks to see if there are new imports available that were not previously
	 * in the available import list. This assumes that the import cache has
	 * been updated at some point using saveImportList.
	 * @param ctx
	 * @return true if there are files in the download folder that were not in the available
	 * list or false if there are no new files.
	 */
	public static boolean hasNewImportsAvailable(Context ctx) {
		// A missing cache makes every file new. The cache is rewritten afterwards, so a repeat
		// call for the same files returns false.
		boolean newAvailable = false;
		
    	String downloadPath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separatorChar + Environment.DIRECTORY_DOWNLOADS;
    	File downloadDir = new File(downloadPath);
    	FilenameFilter filter = new FilenameFilter() {
    		public boolean accept(File directory, String fileName) {
    			if (fileName.endsWith("wna") || fileName.endsWith("WNA")) {
    				return true;
    			}
    			return false;
    		}
    	};

    	String[] importList = downloadDir.list(filter);
    	
    	// Could not find the downloads dir
    	if (importList != null) {
    		if (importList.length > 0) {
    			ArrayList<String> previousList = new ArrayList<String>();
    			
    			try {
                    FileInputStream fis = ctx.openFileInput("importCache.txt");
                    BufferedReader in = new BufferedReader(new InputStreamReader(fis));
                    
                    String curLine = null;
                    // Names are compared exactly, including case.
                    while ((curLine = in.readLine()) != null) {
                    	previousList.add(curLine);
                    }
		
                    in.close();
                    fis.close();  
                } catch (FileNotFoundException e) {}
                catch (IOException e) {}

    			for (int cii = 0; cii < importList.length; cii++) {
    				String curFile = importList[cii];
    				
	    			// See if we are a previous file
    				boolean isContained = previousList.contains(curFile);
	    			if (!isContained) {
	    				newAvailable = true;
	    			}
    			}
    	
    			// Only saved when at least one archive is present, so an emptied folder keeps the
    			// old cache.
    			saveImportList(ctx, importList);
    		}
    	}
    	
		return newAvailable;
	}
	
}
