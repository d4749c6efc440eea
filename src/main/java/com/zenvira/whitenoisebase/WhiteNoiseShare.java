/*
 * Moves sound scenes into and out of the app as zip archives that hold one property list plus
 * image and audio files. On import, a zip stream is extracted into the app data directory by
 * _extract, and the first entry whose name contains "plist" is parsed into a SoundScene. That
 * scene then has to pass version, content type, limit and stock-scene checks before it is inserted
 * into the engine's "mixes" or "sounds" list. On export, the scene and its sounds become an XML
 * plist, which is zipped with their media into a .wna file on external storage. The other static
 * helpers trim scene lists against stock scenes and engine limits, and track which Download-folder
 * archives have already been seen through a private cache file.
 */
package com.zenvira.whitenoisebase;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.zenvira.library.Log;
import com.zenvira.library.Utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class WhiteNoiseShare {
	
	/**
	 * Tag passed to every Log call in this class.
	 */
	public static final String LOG_TAG = "WhiteNoiseShare";
	
	/*
	 * Imports a compressed WNA file into the app. The imported scene is inserted at index 0
	 */
	public static SoundScene importArchive(final Context ctx, final InputStream stream) throws FileNotFoundException, IOException, IllegalArgumentException, Exception {
		if (ctx == null) {
			throw new IllegalArgumentException("Invalid context. Context must not be null.");
		}
		
		if (stream == null) {
			throw new IllegalArgumentException("Invalid stream. Stream must not be null");
		}
		
		// The engine is needed up front because the mix flags, the limits and the current counts
		// are all read from it.
		WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(ctx);
		
		boolean exists = Utils.isExternalStorageAvailable();
		if (!exists) {
			throw new IOException("Storage unavailable.");
		} else {
			// Extract the archive and create a sound scene from its plist
			ZipInputStream zis = new ZipInputStream(stream);
			
			// Ensure the path exists
			String dataPath = Utils.getDataDir(ctx);
			// Extraction writes into this directory, and the plist path built further down assumes
			// the same directory.
			File dataFile = new File(dataPath);
			if (!dataFile.isDirectory()) {
				if(!dataFile.mkdirs()) {
					// This early exit is outside the try/finally below, so the zip stream has to
					// be closed here by hand.
					zis.close();
					throw new IOException("Failed to create data directory.");
				}
			}
			
			// Extract the archive
			ArrayList<ZipEntry> entries;
			// The finally closes the zip stream even when extraction throws partway through the
			// archive.
			try {
				entries = _extract(zis, dataFile.getAbsolutePath());
			} finally {
				zis.close();
			}
			
			// Find the Plist file
			String plistFile = null;
			// Only file entries that _extract actually wrote are searched. If several names
			// contain "plist" in any case, the first one in archive order wins.
			for (ZipEntry entry : entries) {
				String name = entry.getName();
				if (name.toLowerCase().contains("plist")) {
					plistFile = entry.getName();
					break;
				}
			}
			
			if (plistFile == null) {
				throw new IOException("File does not contain sound information.");
			} else {
				// Parse the Plist
				String path = dataFile.getAbsolutePath() + File.separator + plistFile;
				SoundScene extractedScene = SoundParser.parsePropertyList(ctx, new File(path));
				// A null result means the plist could not be turned into a scene.
				if (extractedScene == null) {
					Utils.fileRemove(path);
					throw new IOException("Error reading sound information.");
				} else {
					// Check version
					int version = extractedScene.getVersion();
					int contentType = extractedScene.getContentType();
					
					Log.d(LOG_TAG, "Importing scene with version = " + version + " contentType = " + contentType);
					
					// Only versions up to 1 are accepted. For example, a scene with version 2 is
					// deleted and rejected with the update message.
					if (version > 1) {
						Utils.fileRemove(path);
						Log.d(LOG_TAG, "Failing import for unknown version= " + version + " wnd version= " + 1);
						throw new Exception("This sound was created for a newer version of " + Utils.getAppName(ctx) + ". Please update and try again.");
					} else if (contentType != 0 && contentType != 1) {
						Utils.fileRemove(path);
						Log.d(LOG_TAG, "Failing import for unknown contentType= " + contentType);
						throw new Exception("This sound was created for a newer version of " + Utils.getAppName(ctx) + ". Please update and try again.");
					} else if (contentType == 1 && !engine.isMixImportingEnabled()) {
						Utils.fileRemove(path);
						throw new Exception("Importing mixes is not supported.");
					} else {
						// Verify the user doesn't have max imported sounds reached
						if (contentType == 0) {
							SoundInfo[] sounds = extractedScene.getAllSounds();
							if (sounds.length > 0) {
								SoundInfo info = sounds[0];
								if (!SoundInfoUtils.canPlay(ctx, info)) {
									Utils.fileRemove(path);
									throw new Exception("This sound was created for a newer version of " + Utils.getAppName(ctx) + ". Please update and try again.");
								} else {
									if (extractedScene.isRecording()) {
										int maxRecords = engine.getMaxRecordings();
										int totalRecords = engine.getRecordingCount();

										if (totalRecords >= maxRecords && maxRecords > 0) {
											Utils.fileRemove(path);
											throw new Exception("You have the maximum allowed recorded sounds (" + maxRecords + ")."
													+ " Upgrade to the full version to remove this limitation or delete some recordings and try again.");
										}
									} else {
										int maxSounds = engine.getMaxImports();
										int totalImported = engine.getImportCount();
										if (totalImported >= maxSounds && maxSounds > 0) {
											Utils.fileRemove(path);
											throw new Exception("You have the maximum allowed downloaded sounds (" + maxSounds + ")."
													+ " Upgrade to the full version to remove this limitation or delete some sounds and try again.");
										}
									}
								}
							} else {
								Utils.fileRemove(path);
								throw new Exception("Sound information is incomplete.");
							}
						} else if (contentType == 1) { // Check max mixes
							// Unlike the sound limits, this check has no "> 0" guard. With 3
							// existing mixes and a max of 3 the import fails, and a max of 0
							// rejects every mix.
							SoundScene[] existingScenes = engine.getScenesForList("mixes");
							int totalScenes = existingScenes.length;
							int maxMixes = engine.getMaxMixes();
							if (totalScenes >= maxMixes) {
								Utils.fileRemove(path);
								throw new Exception("A maximum of " + maxMixes + " can be created. Remove a mix to import a new one.");
							}
						}
						
						// Validate the import against existing sounds
						boolean valid = validateImport(ctx, extractedScene);
						if (!valid) {
							Utils.fileRemove(path);
							throw new Exception("File import is not valid.");
						}
						
						if (!SoundInfoUtils.isValidScene(ctx, extractedScene)) {
							Utils.fileRemove(path);
							Log.e(LOG_TAG, "Sound scene did not pass scene validity checks: " + extractedScene.getUUID());
							throw new Exception("Invalid Sound Data");
						}
						
						// Remove assets that may be already generated
						removeGeneratedAssetsForScene(ctx, extractedScene);
						
						// Remove any existing copy of the scene before adding it again
						engine.removeScene(extractedScene, false);
											
						// Generate Bitmaps
						String fullImageFile = SoundInfoUtils.findBaseImageFile(ctx, extractedScene.getFilename());
						// The two drawable calls are made only for their side effect of generating
						// files; their return values are discarded.
						if (fullImageFile != null) {
							SoundInfoUtils.getPictureDrawableForScene(ctx, extractedScene);
							SoundInfoUtils.getThumbnailDrawableForScene(ctx, extractedScene);
						}
						
						// The mix goes to the top of "mixes". Each removable sound inside it is
						// then also offered as its own scene in "sounds", under the same limits as
						// a single import. A sound over a limit is logged and skipped rather than
						// failing the import.
						if (contentType == 1) { // If the user downloads a mixed sound, import it and individual sounds
							engine.insertScene(extractedScene, 0, "mixes");
							
							SoundInfo[] sounds = extractedScene.getAllSounds();
							for (SoundInfo info : sounds) {
								if (info.isRemovable()) {
									if (info.isRecording()) {
										// Counts are re-read on every pass, so sounds added
										// earlier in this loop can push later ones over the limit.
										int maxRecords = engine.getMaxRecordings();
										int totalRecords = engine.getRecordingCount();
									
										if (maxRecords > 0 && totalRecords >= maxRecords) {
											Log.d(LOG_TAG, "Not adding single scene from mix, already at maximum recordings.");
											continue;
										}
									} else {
										int maxSounds = engine.getMaxImports();
										int totalImported = engine.getImportCount();
										
										if (maxSounds > 0 && totalImported >= maxSounds) {
											Log.d(LOG_TAG, "Not adding single scene from mix, already at maximum imports.");
											continue;
										}
									}
									
									// Resets the playback values before the standalone scene is
									// built: volume 1, radius 0.5, and pitch, speed and position
									// 0.
									info.setVolume(1.0f);
									info.setPitch(0.0f);
									info.setRadius(0.5f);
									info.setSpeed(0.0f);
									info.setXPos(0.0f);
									info.setYPos(0.0f);
									info.setZPos(0.0f);
									SoundScene singleScene = new SoundScene(info);
									
									// Check if this scene already exists
									List<SoundScene> currentScenes = Arrays.asList(engine.getScenesForList("sounds"));
								
									if (!currentScenes.contains(singleScene)) {
										engine.addScene(singleScene, "sounds");
									}
								}
							}
						} else if (contentType == 0) {
							// Single scenes are inserted at index 0 of "sounds".
							engine.insertScene(extractedScene, 0, "sounds");
						}
						
						return extractedScene;
					}
				}
			}
		}
	}
	
	/**
	 * Checks that the file exists, then hands a FileInputStream to the stream overload, which
	 * already closes it through its zip wrapper.
	 */
	public static SoundScene importArchive(final Context context, final String fromPath) throws FileNotFoundException, IOException, IllegalArgumentException, Exception {
		Log.d(LOG_TAG, "Attempting to import file at path: " + fromPath);
		
		File file = new File(fromPath);
		if (!file.exists()) {
			throw new FileNotFoundException("File does not exist.");
		} else {
			Log.d(LOG_TAG, "Zip File size: " + file.length());
			
			FileInputStream fis = new FileInputStream(file);
			SoundScene scene = importArchive(context, fis);
			fis.close();
			
			return scene;
		}
	}
	
	// Returns the list of files extracted from the zip
	private static ArrayList<ZipEntry> _extract(final ZipInputStream stream, final String toPath) throws IOException {
		ArrayList<ZipEntry> filelist = new ArrayList<ZipEntry>();
		String basePath = new File(toPath).getCanonicalPath() + File.separator;
		
		ZipEntry entry;
		while ((entry = stream.getNextEntry()) != null) {
			String filename = entry.getName();
			// Matches only an entry named exactly ".." followed by the platform separator; every
			// other form is left to the canonical-path check below.
			if (filename.equalsIgnoreCase(".." + File.separator)) { // Filter out relative paths
				continue;
			}
			
			// Skip entries that would be written outside the target directory
			if (!new File(toPath, filename).getCanonicalPath().startsWith(basePath)) {
				continue;
			}
			// A folder entry only makes its folder; a file in a folder needs that folder first.
			if (entry.isDirectory()) {
				new File(toPath, filename).mkdirs();
				continue;
			}
			// The parent is never null here because the file sits under toPath, and it is created
			// so that files nested in folders can be written.
			new File(toPath, filename).getParentFile().mkdirs();
			
			filelist.add(entry);
			FileOutputStream fos = new FileOutputStream(toPath + File.separator + filename);
			
			byte[] bytesIn = new byte[1024];
			int read = 0;
			try {
				// read returns -1 at the end of the current entry, not the whole archive, and
				// getNextEntry then moves on to the next one.
				while ((read = stream.read(bytesIn)) != -1) {
					fos.write(bytesIn, 0, read);
				}
			} finally {
				fos.close();
			}
			
			Log.d(LOG_TAG, "Extracted " + filename + " to " + toPath + File.separator + filename);
		}
		
		return filelist;
	}
	
	/**
	 * Used in the export error path so that failing closes are only logged. A null argument stands
	 * for a stream that was never opened.
	 */
	private static void closeQuietly(final Closeable c) {
		if (c == null) {
			return;
		}
		try {
			c.close();
		} catch (IOException e) {
			Log.e(LOG_TAG, "Error closing stream: " + e.getMessage());
		}
	}
	
	/*
	 * Adds the file at the given path to the zip stream under its base file name.
	 */
	private static void saveFileToZip(final ZipOutputStream zipStream, final String file) throws IOException {
		// The entry name is the text after the last '/', so every file lands at the zip root. Two
		// files with the same base name make putNextEntry throw a ZipException.
		String baseFileName = file.substring(file.lastIndexOf("/") + 1);
		
		ZipEntry fileEntry = new ZipEntry(baseFileName);
		zipStream.putNextEntry(fileEntry);
		
		FileInputStream fis = new FileInputStream(file);
		
		byte buf[]=new byte[1024]; 
		int len;
		while((len=fis.read(buf))>0) {
			zipStream.write(buf,0,len); 
		}
		
		fis.close();
		zipStream.closeEntry();
	}
	
	/**
	 * Removes commas, spaces and periods from the label, and appends "Mix" for content type 1. For
	 * example, "Rain, Heavy." becomes "RainHeavy", or "RainHeavyMix" for a mix. Exporting again
	 * with the same name overwrites the earlier .wna.
	 */
	private static String createShareName(final SoundScene scene) {
		String label = scene.getLabel();
		label = label.replace(",", "");
		label = label.replace(" ", "");
		label = label.replace(".", "");
		
		if (scene.getContentType() == 1) {
			label += "Mix";
		}
		
		return label;
	}
	
	/**
	 * Builds one dictionary per sound, in getAllSounds order, with fixed keys plus any recording
	 * metadata found in the Bundle. Several Bundle keys are renamed, for example recordingLat to
	 * "lat" and recordingLng to "long".
	 */
	private static NSArray extractSoundsToArray(final SoundScene scene) {
		NSArray soundArray = new NSArray(scene.getAllSounds().length);
		
		int counter = 0;
		for (SoundInfo info : scene.getAllSounds()) {
			NSDictionary dict = new NSDictionary();
			
			dict.put("uid", info.getUUID());
			dict.put("description", info.description);
			dict.put("filename", info.filename);
			dict.put("packSoundIndex", info.getSoundIndex());
			dict.put("focusX", info.focusX);
			dict.put("focusY", info.focusY);
			dict.put("label", info.label);
			dict.put("pitch", info.getPitch());
			dict.put("radius", info.getRadius());
			dict.put("volume", info.getVolume());
			dict.put("speed", info.getSpeed());
			dict.put("x", info.getXPos());
			dict.put("y", info.getYPos());
			dict.put("z", info.getZPos());
			dict.put("source", info.getSource());
			dict.put("generatorColor", info.getGeneratorColor());
			dict.put("generatorRawColor", info.getGeneratorRawColor());
			dict.put("generatorLowPass", info.getGeneratorLowPass());
			dict.put("generatorHighPass", info.getGeneratorHighPass());
			
			Bundle bundle = info.getRecordingData();
			if (bundle != null) {
				if (bundle.containsKey("recordingVersion")) {
					dict.put("recordingVersion", bundle.get("recordingVersion"));
				}
				if (bundle.containsKey("recordingDevice")) {
					dict.put("recordingDevice", bundle.get("recordingDevice"));
				}

				if (bundle.containsKey("recorderOSVersion")) {
					dict.put("recorderOSVersion", bundle.get("recorderOSVersion"));
				}
				if (bundle.containsKey("recordingLat")) {
					String data = bundle.getString("recordingLat");
					// The coordinate and distance values are kept as strings in the Bundle and
					// converted to doubles here. Text that is not a number throws
					// NumberFormatException, which during export ends in the generic failure.
					double value = Double.valueOf(data);
					dict.put("lat", value);
				}
				if (bundle.containsKey("recordingLng")) {
					String data = bundle.getString("recordingLng");
					double value = Double.valueOf(data);
					dict.put("long", value);
				}
				if (bundle.containsKey("recordingGpsDistance")) {
					String data = bundle.getString("recordingGpsDistance");
					double value = Double.valueOf(data);
					dict.put("gpsDistance", value);
				}
				if (bundle.containsKey("recordingCity")) {
					dict.put("city", bundle.get("recordingCity"));
				}
				if (bundle.containsKey("recordingState")) {
					dict.put("state", bundle.get("recordingState"));
				}
				if (bundle.containsKey("recordingCountry")) {
					dict.put("country", bundle.get("recordingCountry"));
				}
				if (bundle.containsKey("recordingLocation")) {
					dict.put("location", bundle.get("recordingLocation"));
				}
				if (bundle.containsKey("recordingGpsDrop")) {
					String data = bundle.getString("recordingGpsDrop");
					// Boolean.valueOf yields true only for "true" in any case; any other text, or
					// null, is stored as false.
					boolean value = Boolean.valueOf(data);
					dict.put("gpsDrop", value);
				}
				if (bundle.containsKey("recordingDate")) {
					dict.put("date", bundle.get("recordingDate"));
				}
				if (bundle.containsKey("recordingDescriptionEdited")) {
					String data = bundle.getString("recordingDescriptionEdited");
					boolean value = Boolean.valueOf(data);
					dict.put("descriptionEdited", value);
				}
			}
			
			soundArray.setValue(counter, dict);
			counter += 1;
		}
		
		return soundArray;
	}
	
	/*
	 * Exports a sound scene with all its necessary assets into a zipped .wna file.
	 */
	public static String exportSoundScene(final Context ctx, final SoundScene exportScene) throws Exception, IOException {
		
		if (exportScene == null || !exportScene.isRemovable()) {
			throw new Exception("Export failed. Invalid sound or sound cannot exported.");
		}
		
		WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(ctx);
		if (exportScene.getContentType() == 1) {
			if (!engine.isMixExportingEnabled()) {
				throw new Exception("Exporting mixes is not supported.");
			}
		} else if (exportScene.getContentType() == 0) {
			if (!engine.isSingleExportingEnabled()) {
				throw new Exception("Exporting sounds is not supported.");
			}
		}
		
		boolean exists = Utils.isExternalStorageAvailable();
		if (!exists) {
			throw new Exception("External storage is not available.");
		}
		
		String appName = ctx.getResources().getString(R.string.app_name);
		
		String sdPath = Environment.getExternalStorageDirectory().getAbsolutePath();
		// This is the same folder that hasImportsAvailable scans for archives.
		sdPath += File.separator + "EXAMPLECO" + File.separator + appName + File.separator;
		
		File zenviraDir = new File(sdPath);
		if (!zenviraDir.exists()) {
			if (!zenviraDir.mkdirs()) {
				throw new Exception("Unable to create necessary files on SDCard.");
			}
		}
		
		String zipPath = null;
		FileOutputStream fos = null;
		ZipOutputStream zos = null;
		try {
			String shareName = createShareName(exportScene);
			zipPath = zenviraDir.getAbsolutePath() + File.separator + shareName + ".wna";
			fos = new FileOutputStream(zipPath);
			zos = new ZipOutputStream(fos);
			
			// Save Plist file
			String infoFileName = exportScene.getFilename();
			// The plist is written next to the zip under the scene filename, added to the zip,
			// then deleted. Its ".plist" name is what the import's "plist" search finds.
			String plistPath = zenviraDir.getAbsolutePath() + File.separator + infoFileName + ".plist";
			
			File plistFile = new File(plistPath);
			NSDictionary plistDict = new NSDictionary();
			
			plistDict.put("uid", exportScene.getUUID());
			plistDict.put("version", exportScene.getVersion());
			plistDict.put("contentType", exportScene.getContentType());
			plistDict.put("favorite", exportScene.isFavorite());
			// playDuration is stored as a double.
			plistDict.put("playDuration", (double) exportScene.getPlayLength());
			plistDict.put("soundArray", extractSoundsToArray(exportScene));
			
			String dateStr = exportScene.getModifyDate();
			if (dateStr != null && dateStr.length() > 0) {
				// The 'Z' is quoted as a literal, so it is not read as a zone and parsing uses the
				// device's default time zone. Text that does not match throws ParseException, and
				// the export then fails.
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
				Date date = dateFormat.parse(dateStr);
				plistDict.put("modifyDate", date);
			}
			
			String xmlPlist = plistDict.toXMLPropertyList();
			
			PrintWriter out = new PrintWriter(plistFile);
			out.write(xmlPlist);
			out.close();
			
			saveFileToZip(zos, plistPath);
			plistFile.delete();
			
			// Save media files
			for (SoundInfo info : exportScene.getAllSounds()) {
				// Sounds that are not removable or are app resources add no media files; they
				// appear only as dictionaries in the plist.
				if (!info.isRemovable() || info.isResource()) {
					continue;
				}
				
				// Get the main base image
				String baseImagePath = SoundInfoUtils.findBaseImageFile(ctx, info.filename);
				if (baseImagePath != null && baseImagePath.length() > 0) {
					saveFileToZip(zos, baseImagePath);
				} else {
					Log.d(LOG_TAG, "WARNING: Unable to locate image file for sound: " + info.label);
				}
				
				// Get the audio file
				String audioPath = SoundInfoUtils.findAudioFileWithName(ctx, info.filename);
				if (audioPath != null && audioPath.length() > 0) {
					saveFileToZip(zos, audioPath);
				} else {
					Log.d(LOG_TAG, "WARNING: Unable to locate audio file for sound: " + info.label);
				}
			}
			
			// Write the zip and clean up
			zos.close();
			fos.close();
			
			return zipPath;
		} catch (Exception e) {
			Log.e(LOG_TAG, "Export failed: " + e.getMessage());
			closeQuietly(zos);
			closeQuietly(fos);
			// fos is set only after zipPath is assigned, so a non-null fos means a partial zip
			// file exists on disk to be deleted.
			if (fos != null) {
				new File(zipPath).delete();
			}
			throw new Exception("An unknown error occurred.");
		}
	}
	
	/**
	 * Checks whether an imported scene may be added; scenes matching a stock scene are rejected
	 */
	public static boolean validateImport(final Context context, final SoundScene importedScene) {
		boolean result = true;
		
		// Only allow single sound imports that can be deleted
		if (importedScene.getContentType() == 0) {
			SoundInfo[] sounds = importedScene.getAllSounds();
			if (sounds.length <= 0) {
				result = false;
				Log.e(LOG_TAG, "No sounds found to import");
				return result;
			} else {
				SoundInfo info = sounds[0];
				if (!SoundInfoUtils.canDelete(context, info)) {
					result = false;
					Log.e(LOG_TAG, "Sound does not support importing");
					return result;
				}
			}
		}
		
		List<SoundScene> stockScenes = WhiteNoiseEngine.sharedInstance(context).getStockScenes();
		
		if (stockScenes == null || stockScenes.size() <= 0) {
			result = false;
			Log.e(LOG_TAG, "Failed to find stock sounds");
		} else {
			// Reject imports that match the name or UUID of a core sound
			for (SoundScene mainSound : stockScenes) {
				if (importedScene.getFilename().equalsIgnoreCase(mainSound.getFilename()) ||
						importedScene.getUUID().equalsIgnoreCase(mainSound.getUUID())) {
					result = false;
					Log.e(LOG_TAG, "Imported sound scene matches a stock scene");
					break;
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Changes the list in place through its iterator, which is what makes removal possible during
	 * the loop. Non-removable scenes are kept unchecked. Returns true if at least one scene was
	 * removed, and false for a null list.
	 */
	public static boolean filterImports(final Context context, ArrayList<SoundScene> importList) {
		boolean removed = false;
		
		if (importList == null) {
			Log.e(LOG_TAG, "Sound list is null and not valid");
		} else {
			// Remove bad scenes
			Iterator<SoundScene> importIt = importList.iterator();
			while (importIt.hasNext()) {
				SoundScene importedScene = importIt.next();
				if (!importedScene.isRemovable()) { // Only check importable sounds
					continue;
				}
				
				if (!validateImport(context, importedScene)) {
					Log.e(LOG_TAG, "Removing invalid scene: " + importedScene.getLabel() + " (" + importedScene.getUUID() + ")");
					importIt.remove();
					removed = true;
				}
			}
		}
		
		return removed;
	}
	
	/**
	 * Keeps the first N removable non-recording scenes in list order and removes the rest. With
	 * max 2 and imported scenes A, B, C, scene C is removed. Decrementing after a removal keeps
	 * the count equal to the scenes kept, so once the max is reached every later one is removed
	 * too. A max of 0 or less leaves the list unchanged.
	 */
	public static boolean filterMaxImports(final Context ctx, ArrayList<SoundScene> importList) {
		WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(ctx);
		boolean removed = false;
		
		// If max imports are configured, remove any scenes that would pass the limit
		if (engine.getMaxImports() > 0) {
			int currentCount = 0;
			
			Iterator<SoundScene> importIt = importList.iterator();
			while (importIt.hasNext()) {
				SoundScene scene = importIt.next();
				
				if (!scene.isRemovable() || scene.isRecording()) { // Only check importable sounds
					continue;
				}
				currentCount += 1;
				
				if (currentCount > engine.getMaxImports()) {
					Log.d(LOG_TAG, "User has over max imports (" + engine.getMaxImports() + ") Removing " + scene.getLabel() + ".");
					importIt.remove();
					currentCount -= 1;
					removed = true;
				}
			}
		}
		
		return removed;
	}
	
	/**
	 * Same rule as filterMaxImports, applied only to removable recordings and the recording limit.
	 */
	public static boolean filterMaxRecordings(final Context ctx, ArrayList<SoundScene> list) {
		WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(ctx);
		boolean removed = false;
		
		// If max recordings are configured, remove any scenes that would pass the limit
		if (engine.getMaxRecordings() > 0) {
			int currentCount = 0;
			
			Iterator<SoundScene> importIt = list.iterator();
			while (importIt.hasNext()) {
				SoundScene scene = importIt.next();
				
				if (!scene.isRemovable() || !scene.isRecording()) {
					continue;
				}
				
				currentCount += 1;
				
				if (currentCount > engine.getMaxRecordings()) {
					Log.d(LOG_TAG, "User has over max recordings (" + engine.getMaxRecordings() + ") Removing " + scene.getLabel() + ".");
					importIt.remove();
					currentCount -= 1;
					removed = true;
				}
			}
		}
		
		return removed;
	}
	
	/*
	 * Removes the thumbnail and image generated by this app for the scene
	 */
	private static void removeGeneratedAssetsForScene(final Context context, final SoundScene scene) {
		// The files to remove are the data-directory path for the scene filename plus the two
		// generated suffixes.
		String basePath = Utils.getDataDirWithFile(context, scene.getFilename());
		
		File file = new File(basePath + "_thumb.png");
		if (file.exists()) {
			file.delete();
		}
		
		file = new File(basePath + "_android.png");
		if (file.exists()) {
			file.delete();
		}
	}
	
	/**
	 * True if the Download folder or the export folder holds a name ending in "wna" or "WNA";
	 * other mixes of case do not match. File.list returns null for a missing or unreadable folder,
	 * and that counts as no files.
	 */
	public static boolean hasImportsAvailable(final Context ctx) {
		boolean exists = false;
		
		FilenameFilter filter = new FilenameFilter() {
			public boolean accept(File dir, String filename) {
				return filename.endsWith("wna") || filename.endsWith("WNA");
			}
		};
		
		String downloadPath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separatorChar + "Download";
		File downloadDir = new File(downloadPath);
		
		String appName = ctx.getResources().getString(R.string.app_name);
		String exportPath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separatorChar + "EXAMPLECO" + File.separatorChar + appName;
		File exportDir = new File(exportPath);
		
		String[] downloadFiles = downloadDir.list(filter);
		String[] exportFiles = exportDir.list(filter);
		
		if ((downloadFiles != null && downloadFiles.length > 0) || (exportFiles != null && exportFiles.length > 0)) {
			exists = true;
		}
		
		return exists;
	}
	
	/**
	 * Writes one name per line to the app-private importCache.txt, replacing its earlier contents.
	 * Errors are logged and swallowed; the NullPointerException catch also covers a null list.
	 */
	private static void saveImportList(final Context ctx, final String[] list) {
		try {
            FileOutputStream fos = ctx.openFileOutput("importCache.txt", Context.MODE_PRIVATE);
            BufferedWriter bwriter = new BufferedWriter(new OutputStreamWriter(fos), 8192);
            for (int i = 0; i < list.length; i += 1) {
	            bwriter.write(list[i] + "\n");
            }
            bwriter.close();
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
	 * Scans only the Download folder, not the export folder, and returns null if that folder
	 * cannot be listed.
	 */
	public static String[] getImportsAvailable(Context ctx) {
		String downloadPath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separatorChar + "Download";
		File downloadDir = new File(downloadPath);
		
		FilenameFilter filter = new FilenameFilter() {
			public boolean accept(File dir, String filename) {
				return filename.endsWith("wna") || filename.endsWith("WNA");
			}
		};
		String[] wnaFiles = downloadDir.list(filter);
		
		return wnaFiles;
	}
	
	/**
	 * Compares the current Download archive names with those cached by the previous call, then
	 * overwrites the cache with the current names. Each call therefore uses up the "new" state.
	 * With cache {a.wna} and folder {a.wna, b.wna} it returns true, and an immediate second call
	 * returns false. With no archives present the cache is left unchanged.
	 */
	public static boolean hasNewImportsAvailable(final Context ctx) {
		boolean hasNew = false;
		
		String downloadPath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separatorChar + "Download";
		File downloadDir = new File(downloadPath);
		
		FilenameFilter filter = new FilenameFilter() {
			public boolean accept(File dir, String filename) {
				return filename.endsWith("wna") || filename.endsWith("WNA");
			}
		};
		String[] wnaFiles = downloadDir.list(filter);
		
		if (wnaFiles == null || wnaFiles.length <= 0) {
			// No import files
		} else {
			ArrayList<String> seenWnaFiles = new ArrayList<String>();
			try {
				// A missing cache, as on the first call, leaves the seen list empty, so every
				// archive counts as new.
				FileInputStream fis = ctx.openFileInput("importCache.txt");
				BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
				
                String newCurFile = "";
                while((newCurFile = reader.readLine()) != null) {
                	seenWnaFiles.add(newCurFile);
                }
                
                reader.close();
                fis.close();
			} catch (FileNotFoundException e) {
				// Non-issue
			} catch (IOException e) {
				// Non-issue
			}
			
			hasNew = false;
			for (int i = 0; i < wnaFiles.length; i+= 1) {
				String newCurFile = wnaFiles[i];
				// Names must match exactly, so a renamed archive counts as new. The loop does not
				// stop early; any single unseen name is enough.
				if (!seenWnaFiles.contains(newCurFile)) {
					hasNew = true;
				}
			}
			
			saveImportList(ctx, wnaFiles);
		}
		
		return hasNew;
	}
}
