/*
 * Shares, exports and imports sound scenes, which are single sounds or mixes. Sharing sends a text
 * or photo intent, stages files for the market app, or zips the scene plist with each sound's
 * image and audio on a worker thread, saving it into a picked folder or attaching it to an email.
 * Importing moves an ImportConfig through four ordered steps: extract, check errors, check
 * warnings, install. Each check either advances the step or throws ImportException, with a result
 * code stored on the config. Two static text-file-backed name lists track which archives are
 * installed and which listed imports were seen.
 */
package com.zenvira.whitenoise.library;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.documentfile.provider.DocumentFile;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.zenvira.library.Log;
import com.zenvira.library.helpers.GsonHelper;
import com.zenvira.library.helpers.TMAnalytics;
import com.zenvira.library.utils.ImageUtils;
import com.zenvira.library.utils.StorageUtils;
import com.zenvira.library.utils.Utils;
import com.zenvira.whitenoise.common.WhiteNoiseData;
import com.zenvira.whitenoise.common.WhiteNoiseDefs;
import com.zenvira.whitenoise.common.compat.SoundParser;
import com.zenvira.whitenoise.common.compat.SoundSceneCompat;
import com.zenvira.whitenoise.common.market.MarketDataReader;
import com.zenvira.whitenoise.library.database.DBUtils;
import com.zenvira.whitenoise.library.database.WhiteNoiseDB;
import com.zenvira.whitenoise.library.database.WhiteNoiseDBAsync;
import com.zenvira.whitenoise.library.database.model.SoundInfo;
import com.zenvira.whitenoise.library.database.model.SoundScene;
import com.zenvira.whitenoise.library.database.model.shared.WNSoundsData;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * The outer class has only static members. Its shared state is the export progress dialog and the
 * two lazily loaded name caches, and these are shared by every caller in the process.
 */
public class WhiteNoiseShare {

    public static final String LOG_TAG = "WhiteNoiseShare";

	/**
	 * Only one export progress dialog exists at a time. showExportDialog dismisses any previous
	 * one before creating another, and the export result handler dismisses it through
	 * closeExportDialog.
	 */
	private static ProgressDialog mExportDialog = null;

	// Broadcast actions

    public static final String IMPORT_ACTION_PREPARING = "com.zenvira.whitenoise.share.IMPORT_PREPARING";
    /**
     * notifyApp sends these actions through LocalBroadcastManager, with a localized progress text
     * in the "message" extra. importBatch sends PREPARING once per archive while extracting, then
     * SINGLES and MIXES once per scene in the install phases.
     */
    public static final String IMPORT_ACTION_SINGLES = "com.zenvira.whitenoise.share.IMPORT_SINGLES";
    public static final String IMPORT_ACTION_MIXES = "com.zenvira.whitenoise.share.IMPORT_MIXES";

	// Result Codes
	public static final int IMPORT_OK                     = 0;
	/**
	 * Error results are 5 to 8. Most of them are set after cancelImportArchive has deleted the
	 * extracted files. IMPORT_OK is set only by installImport once the scene is installed.
	 */
	public static final int IMPORT_ERROR_UPDATE_APP       = 5;
	public static final int IMPORT_ERROR_UPGRADE_APP      = 6;
	public static final int IMPORT_ERROR_MIX_LIMIT        = 7;
	public static final int IMPORT_ERROR_UNSPECIFIED      = 8;

	/**
	 * ImportException.isWarning treats exactly these four codes as warnings. No warning path
	 * deletes the extracted files, so an import can still go on to installation after a warning.
	 */
	public static final int IMPORT_WARNING_MISSING_SOUNDS = 1;
	public static final int IMPORT_WARNING_SCENE_EXISTS   = 2;
	public static final int IMPORT_WARNING_QUALITY_DOWNGRADE = 3;
	public static final int IMPORT_WARNING_QUALITY_MONO   = 4;

	// Steps
	public static final int IMPORT_STEP_EXTRACT           = 0;
	/**
	 * importArchive tests the steps in this numeric order and setNextStep adds one, so the values
	 * must stay consecutive. A step outside 0 to 3 is only logged.
	 */
	public static final int IMPORT_STEP_ERRORS            = 1;
	public static final int IMPORT_STEP_WARNINGS          = 2;
	public static final int IMPORT_STEP_INSTALL           = 3;

	/**
	 * Returns without feedback when the scene is null or SoundInfoUtils.canDeleteOrShare rejects
	 * it. Emailing exports into the app's own data directory so the file can be attached later.
	 * Otherwise the user picks a folder first and the export writes into that tree Uri; cancelling
	 * the picker does nothing.
	 */
	public static void performExportSoundScene( final Activity context, final SoundScene scene, final boolean email ) {
        if( scene == null ) return;
        if( !SoundInfoUtils.canDeleteOrShare( context, scene ) ) {
            return;
        }

        if( !email ) {
            // If not emailing, provide an option for the user to select a location on external storage
            final Activity finalContext = context;
            StorageUtils.showExportPicker( context, new StorageUtils.StoragePickerResult() {
                @Override
                public void onPickerCancelled() {

                }

                @Override
                public void onPickerLocationSelected(Uri uri) {
                    // The picker returns a document tree Uri, and exportSoundScene creates the
                    // archive inside it through DocumentFile.fromTreeUri.
                    startExportBackground( finalContext, scene, false, uri );
                }
            });
        } else {
            startExportBackground( context, scene, email, null );
        }
	}

    /**
     * Entry point for uploading to the market app. It checks that the scene may be uploaded and
     * that the market package is recent enough, makes sure the scene's sounds are loaded, and then
     * hands off to goShareSceneToMarket.
     */
    public static void performShareSceneToMarket( final Context ctx, final SoundScene scene ) {
        WhiteNoiseEngine.sharedInstance(ctx);
        if( !SoundInfoUtils.canUploadScene( ctx, scene ) ) {
            Log.e(LOG_TAG, "Attempted to upload scene that cannot be shared or sharing is disabled.");
            return;
        }

        // Check the version of market before attempting to continue
        if( Utils.getInstalledVersion( ctx, "com.zenvira.whitenoise.market" ) < 830 ) {
            // Utils.getInstalledVersion is compared as a number. For example, version 829 gets
            // this non-cancelable update prompt and stops here, while 830 continues.
            AlertDialog.Builder builder = new AlertDialog.Builder( ctx );
            builder.setTitle( R.string.update_market );
            builder.setMessage( R.string.android_error_update_market_uploading );
            builder.setPositiveButton( R.string.update, new Dialog.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Utils.openMarketStore( ctx );
                }
            });
            builder.setNegativeButton( R.string.cancel, null);
            builder.setCancelable(false);
            builder.create().show();
            return;
        }

        // An unloaded scene has no SoundInfo list yet, so the sounds are fetched asynchronously
        // and the share continues in the callback. A loaded scene continues at once.
        if( !(scene.isLoaded()) ) {
            WhiteNoiseDBAsync.sharedInstance().getSounds( scene, new WhiteNoiseDBAsync.DatabaseResultsCallback<SoundInfo>() {
                @Override
                public void onCompleted(List<SoundInfo> result) {
                    scene.load( result );
                    goShareSceneToMarket( ctx, scene );
                }
            });
        } else {
            goShareSceneToMarket( ctx, scene );
        }
    }

    /**
     * Returns localized labels that performShareAction also uses as action keys. The order is:
     * market (only when the scene can be uploaded and market upload is enabled), photo (always),
     * then email and export together when canDeleteOrShare allows. A null scene or context gives
     * an empty list.
     */
    public static List<CharSequence> getShareActionsForScene( Context context, SoundScene scene ) {

        if( scene == null || context == null ) {
            return new ArrayList<CharSequence>();
        }

        String shareToMarket = context.getString( R.string.share_to_market );
        String sharePhoto = context.getString( R.string.share_photo );
        String shareEmail = context.getString( R.string.share_email_sound );
        String shareExport = context.getString( R.string.share_export_sound );
        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance( context );
        boolean smEnabled = engine.isMarketUploadEnabled();

        List<CharSequence> shareOptions = new ArrayList<CharSequence>();
        if( SoundInfoUtils.canUploadScene( context, scene ) && smEnabled  ) {
            shareOptions.add( shareToMarket );
        }
        shareOptions.add(sharePhoto);
        if( SoundInfoUtils.canDeleteOrShare( context, scene ) ) {
            shareOptions.add(shareEmail);
            shareOptions.add(shareExport);
        }
        return shareOptions;
    }

    public static void showShareActions(final Activity ctx, final SoundScene scene ) {

        final List<CharSequence> shareOptions = getShareActionsForScene( ctx, scene );

        // Goes straight to the photo/text share when there is no scene, the scene is stock, or no
        // options exist. The photo label is always added for a non-null scene and context, so the
        // empty case arises only when one of them is null.
        if( scene == null || SoundInfoUtils.isStockSound( ctx, scene ) || shareOptions.size() == 0 ) {
            performShareMessage( ctx, scene, true );
            return;
        }

        CharSequence[] items = shareOptions.toArray( new CharSequence[shareOptions.size()] );
        AlertDialog.Builder builder = new AlertDialog.Builder( ctx );
        builder.setTitle( R.string.options );
        builder.setItems( items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int index) {

                // Index should never exceed the bounds since the dialog is built with the same options
                // but just in case we'll trap it
                if (index >= shareOptions.size()) {
                    Log.d(LOG_TAG, "Index exceeds share options, using default.");
                    performShareMessage( ctx, scene, true );
                    return;
                }

                // The chosen label string is matched again against freshly loaded labels in
                // performShareAction, so both lists must come from the same string resources.
                String action = shareOptions.get( index ).toString();
                performShareAction( ctx, action, scene );
            }
        });
        builder.create().show();
    }

    /**
     * Dispatches by comparing the action case-insensitively with the four localized labels, in the
     * order market, photo, email, export. An unmatched string only logs a warning.
     */
    public static void performShareAction( final Activity ctx, String action, SoundScene scene ) {

        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(ctx);
        String shareToMarket = ctx.getString( R.string.share_to_market );
        String sharePhoto = ctx.getString( R.string.share_photo );
        String shareEmail = ctx.getString( R.string.share_email_sound );
        String shareExport = ctx.getString( R.string.share_export_sound );

        if( shareToMarket.equalsIgnoreCase( action ) ) {

            boolean canUpload = SoundInfoUtils.canUploadScene( ctx, scene );
            boolean isEnabled = engine.isMarketUploadEnabled();
            boolean isInstalled = engine.isMarketInstalled();
            boolean isSupportedVersion = engine.isMarketVersionSupportingUploads();
            String cancel = ctx.getString( R.string.cancel );

            // Upload permission and the enabled flag are checked first and end with a toast.
            // Installation and version problems are handled afterwards with a dialog.
            if( !(isEnabled && canUpload) ) {
                Log.w( LOG_TAG, "Attempted to share to market, but sharing is disabled." );
                Toast.makeText( ctx, R.string.error_share_market_disabled, Toast.LENGTH_SHORT ).show();
                return;
            }

            String title = "";
            String message = "";
            String positiveLabel = "";
            DialogInterface.OnClickListener errorClick = null;

            // At most one of the two dialogs applies, and a missing app takes precedence over an
            // outdated one. Both dialogs' positive buttons open the same market app URL.
            if( !isInstalled ) {
                // The market application is not installed, give them the option to install it
                Log.e( LOG_TAG, "Failed to share to market because the market app is not installed" );
                title = ctx.getString( R.string.share_to_market );
                message = ctx.getString( R.string.share_error_market_install );
                positiveLabel = ctx.getString( R.string.download_market );
                errorClick = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick( DialogInterface dialog, int which ) {
                        Utils.openURL( ctx, Utils.getMarketAppUrl() );
                    }
                };
            }
            else if( !isSupportedVersion ) {
                // The market application is installed but an unsupported version, give an option to update it
                Log.e( LOG_TAG, "Failed to share to market because the market app is outdated." );
                title = ctx.getString( R.string.share_to_market );
                message = ctx.getString( R.string.share_error_market_update );
                positiveLabel = ctx.getString( R.string.update_market );
                errorClick = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick( DialogInterface dialog, int which ) {
                        Utils.openURL( ctx, Utils.getMarketAppUrl() );
                    }
                };
            }

            // An empty title and message mean neither install nor version problem was found, and
            // that is the signal to go on with the upload.
            if( title.length() > 0 && message.length() > 0 ) {
                AlertDialog.Builder builder = new AlertDialog.Builder( ctx );
                builder.setTitle( title );
                builder.setMessage( message );
                builder.setPositiveButton( positiveLabel, errorClick );
                builder.setNegativeButton( cancel, null );
                builder.create().show();
            }
            else {
                WhiteNoiseShare.performShareSceneToMarket( ctx, scene );
            }

        } else if( sharePhoto.equalsIgnoreCase( action ) ) {

            WhiteNoiseShare.performShareMessage( ctx, scene, true );

        } else if( shareEmail.equalsIgnoreCase( action ) ) {

            WhiteNoiseShare.performExportSoundScene( ctx, scene, true );

        } else if( shareExport.equalsIgnoreCase( action ) ) {

            WhiteNoiseShare.performExportSoundScene( ctx, scene, false );

        } else {
            Log.w( LOG_TAG, "Unknown share action: " + action );
        }
    }

    public static void performShareMessage(Activity ctx) {
        performShareMessage( ctx, null, true );
    }

    public static void performShareMessage( Activity ctx, SoundScene scene, boolean includePhoto ) {

        try {
            String message = buildShareMessage( ctx, scene );
            String appName = Utils.getAppName( ctx );

            Intent appIntent = new Intent();
            appIntent.setAction( Intent.ACTION_SEND );
            appIntent.putExtra( Intent.EXTRA_TEXT, message );
            appIntent.putExtra( Intent.EXTRA_SUBJECT, appName );
            appIntent.setType("text/plain");

            String analyticsData = "";
            if( includePhoto && scene != null ) {

                analyticsData = scene.name;

                // A generated image for the scene filename is reused when it exists. Otherwise the
                // scene picture is rendered and saved as JPEG under the cache directory's photos
                // folder; for example, filename rain gives cache/photos/rain.jpg.
                String photoFile = scene.filename;
                String path = SoundInfoUtils.findGeneratedImageFile( ctx, photoFile );
                if( path == null ) {
                    Bitmap photo = SoundInfoUtils.getPictureForScene( ctx, scene );
                    if( photo != null ) {
                        path = ctx.getCacheDir().getAbsolutePath() + File.separator + "photos" + File.separator + photoFile + ".jpg";
                        boolean saved = ImageUtils.saveBitmap( photo, path, Bitmap.CompressFormat.JPEG );
                        Log.d( LOG_TAG, "Save share photo to path: " + path + " result: " + saved );
                    }
                }

                if( path != null ) {
                    File imageFile = new File( path );
                    // The FileProvider authority is the package name plus .fileprovider. The file
                    // must lie under a path that this provider exposes, or getUriForFile throws
                    // and the catch below logs it.
                    String providerName = ctx.getPackageName() + ".fileprovider";

                    Uri photoUri = FileProvider.getUriForFile( ctx, providerName, imageFile );
                    if( photoUri != null ) {
                        appIntent.setType("image/*");
                        appIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        appIntent.putExtra(android.content.Intent.EXTRA_STREAM, photoUri);

                        // When the Utils platform check is true, read permission for the photo Uri
                        // is also granted directly to installed apps, on top of the intent flag.
                        if( Utils.isAmazon() ) {
                            Utils.grantUriPermissionToInstalledApps( ctx, photoUri, Intent.FLAG_GRANT_READ_URI_PERMISSION );
                        }
                    }
                }
            }

            // Analytics records the scene name only when a photo was requested for a scene;
            // otherwise the label is empty.
            TMAnalytics.logEvent("social", "share_message", analyticsData);
            ctx.startActivity(Intent.createChooser( appIntent, ctx.getString( R.string.share_to ) ) );
        } catch( Exception e ) {
            Log.e( LOG_TAG, "Failed to send share message: " + e.getMessage() );
        }
    }

    public static String buildShareMessage( Context ctx ) {
        return buildShareMessage( ctx, null );
    }

    /**
     * Builds the text by scene type. With no scene, the engine's current play item is used. If
     * that is also null, or the type is neither mix nor sound, the default message formatted with
     * the word sounds is returned. For mixes, the mix template text is followed by two spaces and
     * the app sharing URL.
     */
    public static String buildShareMessage( Context ctx, SoundScene scene ) {

        String appName = Utils.getAppName( ctx );
        String appSharingUrl = Utils.getAppSharingUrl( ctx );
        String shareProductTypeDefault = "sounds";
        String defaultShareMessage =  String.format( ctx.getString( R.string.share_message_default ), shareProductTypeDefault );

        if( scene == null ) {
            scene = WhiteNoiseEngine.sharedInstance( ctx ).getPlayItem().scene();
        }

        if( scene == null ) {
            return defaultShareMessage;
        }

        String name = scene.name;
        int type = scene.type;

        if( type == WhiteNoiseDefs.ContentType.MIX ) {
            // Mix
            String mixShareMessage = String.format(ctx.getString(R.string.share_message_mix), name, appName);
            String shareMessage = String.format("%1$s  %2$s", mixShareMessage, appSharingUrl);
            return shareMessage;
        } else if( type == WhiteNoiseDefs.ContentType.SOUND ) {
            // Single sound
            String linkData = Utils.getAppSharingUrl(ctx);
            // Market sounds with a non-empty slug link to a web page built from the slug, with the
            // scene uid in an id query parameter. Other sounds, or an empty slug, keep the app
            // sharing URL.
            if (SoundInfoUtils.isMarketSound(scene)) {
                String slug = SoundInfoUtils.createSlug(scene);
                String id = scene.uid;
                if (slug.length() > 0) {
                    linkData = "http://sounds.example/sound/" + slug + "?id=" + id;
                }
            }
            String soundShareMessage = String.format(ctx.getString(R.string.share_message_sound), name, appName);
            String shareMessage = String.format("%1$s  %2$s", soundShareMessage, linkData);
            return shareMessage;
        }

        return defaultShareMessage;
    }

	/**
	 * The base name comes from scene.shareName() cleaned by createShareNameFromLabel, with Mix
	 * appended for mixes. For example, if cleaning yields Ocean, a mix becomes OceanMix and a
	 * sound stays Ocean.
	 */
	public static String createShareName( SoundScene scene ) {

		String name = scene.shareName();
		name = createShareNameFromLabel( name );

		if( scene.type == WhiteNoiseDefs.ContentType.MIX ) {
			return name + "Mix";
		} else {
			return name;
		}
	}

	/**
	 * The extension gets a dot only when it lacks one, and is ignored when null or empty. So .wna
	 * and wna both give OceanMix.wna, and an empty string gives the bare name that installImport
	 * and removeInstalledFile use.
	 */
	public static String createShareName( SoundScene scene, String extension ) {
		String name = createShareName( scene );
		if( extension != null && extension.length() > 0 ) {
			if( extension.charAt( 0 ) != '.' ) {
				name += ".";
			}
			name += extension;
		}
		return name;
	}

	/**
	 * Null gives an empty string. The listed punctuation is deleted before Utils.capitalizeString
	 * runs, and spaces only afterwards; then Uri.encode escapes any reserved characters left. For
	 * example, Rain & Thunder (Loud) reaches capitalizeString as Rain  Thunder Loud, and its
	 * spaces are dropped after that.
	 */
	public static String createShareNameFromLabel( String name ) {

		if( name == null ) return "";

		name = name.replace( ",", "" );
		name = name.replace( "'", "" );
		name = name.replace( "/", "" );
		name = name.replace( ":", "" );
		name = name.replace( "-", "" );
		name = name.replace( "&", "" );
		name = name.replace( ".", "" );
		name = name.replace( "(", "" );
		name = name.replace( ")", "" );
		name = Utils.capitalizeString( name );
		name = name.replace( " ", "" );
		return Uri.encode( name );
	}

    /**
     * Applies the same extension rule as createShareName(scene, extension), but to a raw label.
     */
    public static String createShareNameFromLabel( String name, String extension ) {
        name = createShareNameFromLabel( name );
        if( extension != null && extension.length() > 0 ) {
            if( extension.charAt( 0 ) != '.' ) {
                name += ".";
            }
            name += extension;
        }
        return name;
    }

	/**
	 * Only single sounds are checked: their audio file must be found by name and pass
	 * SoundInfoUtils.canDeleteAudio. Mixes and any other type return true.
	 */
	public static boolean validateAudioFile( Context ctx, SoundScene scene ) {

		if( scene.type == WhiteNoiseDefs.ContentType.SOUND ) {
			String path = SoundInfoUtils.findAudioFileWithName( ctx, scene.filename );
			if( validateAudioFile( ctx, path ) == false ) {
				Log.e( LOG_TAG, "Sound does not support importing" );
				return false;
			}
		}

		return true;
	}

	/**
	 * A null or empty path, as when the audio file could not be located, counts as invalid.
	 */
	public static boolean validateAudioFile( Context ctx, String path ) {

		if( path == null || path.length() == 0 ) return false;

		return SoundInfoUtils.canDeleteAudio( ctx, path );
	}

	/**
	 * A stock scene also needs its market data flag set to true. For example, a stock sound with
	 * valid audio but no market flag returns false, while a non-stock scene depends only on the
	 * audio check.
	 */
	public static boolean validateImport( Context ctx, SoundScene scene ) {
		if( scene == null ) {
			return false;
		}

		boolean isStock = SoundInfoUtils.isStockSound( ctx, scene );
		boolean isValid = validateAudioFile( ctx, scene );
		if( isStock ) {
			boolean local = scene.getDataBoolean( "market", false );
			boolean result = local && isValid;
			return result;
		} else {
			return isValid;
		}
	}

	/**
	 * This filter and the next two return false for every input and leave the scene list
	 * untouched.
	 */
	public static boolean filterImports( Context context, ArrayList<SoundSceneCompat> scenes ) {
		return false;
	}

	public static boolean filterMaxImports( Context context, ArrayList<SoundSceneCompat> scenes ) {
		return false;
	}

	public static boolean filterMaxRecordings( Context context, ArrayList<SoundSceneCompat> scenes ) {
		return false;
	}

	/**
	 * Batch import in two phases. First, each archive is extracted, parsed, sorted into singles or
	 * mixes by type, and advanced to the error step; an archive that throws is logged and left out
	 * of both lists. Then, where configuration allows, all singles go through importArchive before
	 * any mix. Every failure, including a warning ImportException, is only logged, so callers
	 * inspect each config's result and step afterwards. The same list is returned.
	 */
	public static List<ImportConfig> importBatch( final Context context, final List<ImportConfig> imports ) {

		Log.d( LOG_TAG, "Batch import: Extracting files." );

		ArrayList<ImportConfig> singles = new ArrayList<ImportConfig>();
		ArrayList<ImportConfig> mixes = new ArrayList<ImportConfig>();
		for( int i=0; i<imports.size(); i++ ) {

			try {
				// Progress positions are 1-based; for example, the second of three archives
				// formats 2 and 3 into the template.
				String message = String.format( context.getString( R.string.import_batch_preparing_progress ), i + 1, imports.size() );
				notifyApp( context, IMPORT_ACTION_PREPARING, message );

				ImportConfig config = imports.get( i );
				extractImportData( context, config );
				createSceneFromData( context, config );
				WNSoundsData scene = config.scene();
				if( scene != null ) {
					int type = scene.type;
					if( type == WhiteNoiseDefs.ContentType.SOUND ) {
						singles.add( config );
					} else if( type == WhiteNoiseDefs.ContentType.MIX ) {
						mixes.add( config );
					}
					// Advancing past extraction here makes the later importArchive call skip that
					// step, which matters because extractImportData has already closed the input
					// stream.
					config.setNextStep();
				}
			} catch( Exception e ) {
				Log.e( LOG_TAG, "Failed to batch import archive: " + e.getMessage() );
			}
		}

		// As elsewhere in this class, the engine is obtained before WhiteNoiseEngine.Config is
		// read; the returned instance is not used.
		WhiteNoiseEngine.sharedInstance( context );

		if( WhiteNoiseEngine.Config.enableSingleImport ) {
			Log.d( LOG_TAG, "Batch import: Importing single scenes." );

			for( int i=0; i<singles.size(); i++ ) {
				try {
					String message = String.format( context.getString( R.string.import_batch_single_progress ), i + 1, singles.size() );
					notifyApp( context, IMPORT_ACTION_SINGLES, message );
					importArchive( context, singles.get( i ) );
				} catch( Exception e ) {
					Log.e( LOG_TAG, "Failed to import single scene: " + e.getMessage() );
				}
			}
		}

		if( WhiteNoiseEngine.Config.enableMixImport ) {
			Log.d( LOG_TAG, "Batch import: Importing mixes." );

			for( int i=0; i<mixes.size(); i++ ) {
				try {
					String message = String.format( context.getString( R.string.import_batch_mix_progress ), i + 1, mixes.size() );
					notifyApp( context, IMPORT_ACTION_MIXES, message );
					importArchive( context, mixes.get( i ) );
				} catch( Exception e ) {
					Log.e( LOG_TAG, "Failed to import mix scene: " + e.getMessage() );
				}
			}
		}

		Log.d( LOG_TAG, "Batch import: Complete." );
		return imports;
	}

	/**
	 * Runs the steps from wherever the config's step counter stands, so a config already extracted
	 * by importBatch resumes at the error check. A check that throws leaves the step unchanged, so
	 * a second call repeats that check unless the step is advanced first. A null config or
	 * context, or an app with both import kinds disabled, fails before any step; the last two
	 * cases close the input stream.
	 */
	public static ImportConfig importArchive( Context context, ImportConfig config ) throws Exception {

		if( config == null ) {
			throw new IllegalArgumentException( "Invalid import data. Data must not be null." );
		}

		if( context == null ) {
			config.closeStream();
			throw new IllegalArgumentException( "Invalid context. Context must not be null." );
		}

		WhiteNoiseEngine.sharedInstance(context);
		boolean playable = WhiteNoiseEngine.Config.enableSingleImport;
		boolean mix = WhiteNoiseEngine.Config.enableMixImport;
		if( !(playable || mix) ) {
			config.closeStream();
			String message = context.getString( R.string.error_importing_unsupported );
			throw new Exception( message );
		}

		if( config.currentStep() == IMPORT_STEP_EXTRACT ) {
			extractImportData( context, config );
			createSceneFromData( context, config );
			config.setNextStep();
		}

		if( config.currentStep() == IMPORT_STEP_ERRORS ) {
			checkImportForErrors( context, config );
			config.setNextStep();
		}

		if( config.currentStep() == IMPORT_STEP_WARNINGS ) {
			checkImportForWarnings( context, config );
			config.setNextStep();
		}

		if( config.currentStep() == IMPORT_STEP_INSTALL ) {
			installImport( context, config );
		} else if( config.currentStep() > IMPORT_STEP_INSTALL || config.currentStep() < IMPORT_STEP_EXTRACT ) {
			Log.e(LOG_TAG, "Import process reached an unknown step: " + config.currentStep() );
		}

		return config;
	}

	/**
	 * Runs on the export worker thread and returns where the archive went: a file path in the
	 * shared folder of the preferred data directory, or the created document's Uri as a string. A
	 * scene that cannot be shared, or whose type has export disabled, fails before anything is
	 * written. The archive holds the scene plist plus the image and audio of each non-asset sound.
	 */
	private static String exportSoundScene(Context context, SoundScene scene, boolean useExternalUri, Uri storageUri ) throws Exception {

		if( !SoundInfoUtils.canDeleteOrShare( context, scene ) ) {
			throw new Exception( "Export failed. Invalid sound or sound cannot exported.");
		}

		WhiteNoiseEngine.sharedInstance(context);
		if( !WhiteNoiseEngine.Config.enableMixExport && !WhiteNoiseEngine.Config.enableSingleExport ) {
			throw new Exception( context.getString( R.string.error_exporting_unsupported ) );
		}

		if( scene.type == WhiteNoiseDefs.ContentType.MIX && !WhiteNoiseEngine.Config.enableMixExport ) {
			throw new Exception( context.getString( R.string.error_mix_exporting_unsupported ) );
		}
		else if( scene.type == WhiteNoiseDefs.ContentType.SOUND && !WhiteNoiseEngine.Config.enableSingleExport ) {
			throw new Exception( context.getString( R.string.error_sound_exporting_unsupported ) );
		}

		// make sure scene has all the sound data it will need
		if( !scene.isLoaded() ) {
			// Sounds are read synchronously because this method's only caller runs it on a
			// separate thread.
			List<SoundInfo> sounds = WhiteNoiseDB.sharedInstance().getSounds( scene );
			scene.load( sounds );
		}

		String fileName = createShareName( scene, ".wna" );

		// Prepare the storage location
		String path = null;
		OutputStream stream = null;
		DocumentFile fileHandle = null;

		// Without an external Uri, the name from createShareName, for example OceanMix.wna, is
		// placed in the shared subfolder of the preferred data directory.
		if( !useExternalUri ) {
			Utils.getPreferredDataDir( context );
			fileName = createShareName( scene, ".wna" );
			path = Utils.getPreferredDataDirWithFile( context, "shared", fileName );
			stream = new FileOutputStream( path );
		} else {

			if( storageUri == null ) {
				throw new Exception( "No external Uri provided." );
			}

			DocumentFile documentTree = DocumentFile.fromTreeUri( context, storageUri );
			// The picked tree must be writable, and createFile must produce an existing document;
			// otherwise the export stops with an error before any data is written.
			if( documentTree != null && documentTree.canWrite() ) {

				fileHandle = documentTree.createFile( "application/whitenoise", fileName );
				if( fileHandle != null && fileHandle.exists() ) {
					stream = context.getContentResolver().openOutputStream( fileHandle.getUri() );
					path = fileHandle.getUri().toString();
				} else {
					throw new Exception( "Failed to create file at selected Uri." );
				}

			} else {
				throw new Exception( "Export uri is invalid or not writeable." );
			}
		}

		// openOutputStream can return null. In that case the empty document just created is
		// deleted so no zero-length archive is left in the picked folder.
		if( stream == null ) {
			// Something went wrong
			if( fileHandle != null ) {
				fileHandle.delete();
			}
			throw new Exception( "Failed to open output stream for export." );
		}

		ZipOutputStream out = null;
		try {
			out = new ZipOutputStream( stream );
			saveFileToZip( out, SoundInfoUtils.createPlistFile( context, scene ) );
			// Each sound from scene.uniqueSounds() adds its image and audio file. A file that
			// cannot be found is only logged, so the archive can lack it.
			for( SoundInfo sound : scene.uniqueSounds() ) {

				if( SoundInfoUtils.isAsset( context, sound.filename ) ) {
					// Bundled asset sounds are not exported
					continue;
				}

				String imagePath = SoundInfoUtils.findImageForSound( context, sound );
				if( imagePath != null && imagePath.length() > 0 ) {
					saveFileToZip( out, imagePath );
				} else {
					Log.w( LOG_TAG, "WARNING: Unable to locate image file for sound: " + sound.name );
				}
				String audioPath = SoundInfoUtils.findAudioFileWithName( context, sound.filename );
				if( audioPath != null && audioPath.length() > 0 ) {
					saveFileToZip( out, audioPath );
				} else {
					Log.w( LOG_TAG, "WARNING: Unable to locate audio file for sound: " + sound.name );
				}
			}
		} catch( Exception e ) {
			// A failure while writing deletes the document created in a picked folder, closes both
			// streams and reports a generic error. A file written to the data directory is not
			// deleted here.
			Log.e( LOG_TAG, "Export failed: " + e.getMessage() );

			// Something went wrong, just delete it
			if( fileHandle != null ) {
				fileHandle.delete();
			}

			Utils.tryCloseHandle( out );
			Utils.tryCloseHandle( stream );

			throw new Exception( context.getString( R.string.error_unknown ) );
		}

		Utils.tryCloseHandle( out );
		Utils.tryCloseHandle( stream );

		// Clean up
		String tempDir = Utils.getTempDataDir( context );
		// The temp data directory is removed only after a successful export, once both streams are
		// closed.
		Utils.fileRemove( tempDir );

		return path;
	}

    /**
     * Throws ImportException with a warning result for the first condition found, and never
     * deletes the extracted files. A single sound that is both stock and from the market is
     * skipped; otherwise a stereo file on mono playback warns. For mixes, sounds with no installed
     * scene are first replaced, then downgrades are reported, then missing sounds the archive can
     * supply.
     */
    private static void checkImportForWarnings( Context context, ImportConfig config ) throws ImportException {

        SoundScene scene = config.scene();
        int type = scene.type;
        scene.getDataInt( "version", 0 );
        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance( context );

        if( type == WhiteNoiseDefs.ContentType.SOUND ) {
            boolean isStock = SoundInfoUtils.isStockSound( context, scene );
            boolean isMarket = SoundInfoUtils.isMarketSound( scene );
            if( isStock && isMarket ) {
                return;
            }

            // check the stereo flag
            String path = SoundInfoUtils.findAudioFileInDirectory( config.rootDir(), scene.filename );
            // The stereo check reads the audio from the extraction directory, because nothing from
            // this import is installed yet.
            boolean isStereo = SoundInfoUtils.isStereoSound( context, scene, path );
            boolean isMono = engine.isMonoPlayback();
            if( isStereo && isMono ) {
                String err = String.format( context.getString( R.string.error_import_sound_quality_mono ), scene.name );
                config.setResult( IMPORT_WARNING_QUALITY_MONO );
                throw new ImportException( config, err );
            }

            return;
        }
        else if( type == WhiteNoiseDefs.ContentType.MIX ) {

            // Replace sounds that are not installed with upgraded or downgraded versions
            boolean hasDowngrades = false;
            for( int i=0; i<scene.size(); i++ ) {
                SoundInfo sound = scene.get( i );
                // Zero means no installed scene holds this sound uid. The result of
                // getUpgradedSound is used first, and the result of getDowngradedSound only when
                // that is null; only the downgrade case sets the flag. The scene is saved after
                // each replacement.
                int matches = WhiteNoiseDB.sharedInstance().getScenes( sound.uid ).size();
                if( matches == 0 ) {
                    SoundInfo lower = engine.getUpgradedSound( sound );
                    SoundInfo upper = engine.getDowngradedSound(sound);
                    if( lower != null ) {
                        Log.d( LOG_TAG, "Upgrading sound in mix.");
                        scene.replace( i, lower );
                        scene.save( scene.sounds() );
                    } else if( upper != null ) {
                        Log.d( LOG_TAG, "Downgrading sound in mix." );
                        scene.replace( i, upper );
                        scene.save( scene.sounds() );
                        hasDowngrades = true;
                    }
                }
            }

            // Check if there were any downgrades
            if( hasDowngrades ) {
                String err = String.format( context.getString( R.string.error_import_sound_quality_downgrade ), scene.name );
                config.setResult( IMPORT_WARNING_QUALITY_DOWNGRADE );
                throw new ImportException( config, err );
            }

            // Check for missing sounds
            String path = config.rootDir();
            // Missing sounds produce a warning only when the extraction directory also holds them.
            // Missing sounds that the archive cannot supply pass this check silently.
            boolean hasMissing = SoundInfoUtils.hasMissingSounds( context, scene );
            boolean hasSounds = SoundInfoUtils.hasMissingSoundsInDirectory( context, scene, path );
            if( hasMissing && hasSounds ) {
                // The scene has missing sounds and they are available for installation.
                String err = String.format( context.getString( R.string.warning_missing_sounds ), scene.name );
                config.setResult( IMPORT_WARNING_MISSING_SOUNDS );
                throw new ImportException( config, err );
            }
        }

    }

    /**
     * Runs just before installation and is skipped when overwrite is set. For scene types 0 and 1,
     * an existing scene with the same uid throws the scene-exists warning without deleting files.
     * A new scene is checked against the recording, import or mix limits; reaching one deletes the
     * extracted files and throws an error. Any other type throws an unspecified error.
     */
    private static void checkInstallErrorsAndWarnings(Context ctx, ImportConfig config) throws ImportException {
        final WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(ctx);
        SoundScene scene = config.scene();

        // See if there are potential issues with the scene being installed
        if( !config.overwrite() ) {
            int i = scene.type;
            if (i == 0) {

                final WhiteNoiseDB db = WhiteNoiseDB.sharedInstance();
                SoundScene dup = db.getScene(scene.uid);
                if (dup != null) {

                    // A scene with the same uid already exists. A stock market sound gets the remastered warning.
                    boolean market = SoundInfoUtils.isMarketSound( scene );
                    boolean stock = SoundInfoUtils.isStockSound( ctx, scene );

                    String message = String.format( ctx.getString( R.string.warning_scene_exists ), scene.name );
                    if( stock && market ) {
                        message = String.format( ctx.getString( R.string.warning_scene_stock_remastered ), scene.name );
                    }
                    config.setResult( IMPORT_WARNING_SCENE_EXISTS );
                    throw new ImportException( config, message );


                } else {

                    // A scene with the same id does not exist, so we'll be adding a brand new scene.
                    // We'll just make sure the user has space for another scene
                    boolean record = SoundInfoUtils.isRecording( ctx, scene );
                    boolean edit = SoundInfoUtils.canEdit( ctx, scene );

                    if (record && edit) {
                        // A limit of zero or less disables the check. For example, a limit of 5
                        // with 5 recordings already rejects the import, while 4 recordings let it
                        // through.
                        int recordMax = WhiteNoiseEngine.Config.maxRecordings;
                        int count = engine.getRecordingCount();

                        if (recordMax > 0 && count >= recordMax) {

                            // Max recordings hit, no more recordings can be imported
                            cancelImportArchive(ctx, config);

                            String message = String.format(ctx.getString(R.string.error_max_recordings), recordMax);
                            config.setResult( IMPORT_ERROR_UPGRADE_APP );
                            throw new ImportException(config, message);
                        }
                    } else {
                        int importMax = WhiteNoiseEngine.Config.maxImports;
                        int count = engine.getImportCount();

                        if (importMax > 0 && count >= importMax) {
                            cancelImportArchive(ctx, config);
                            String message = String.format(ctx.getString(R.string.error_max_downloads), importMax);
                            config.setResult( IMPORT_ERROR_UPGRADE_APP );
                            throw new ImportException(config, message);
                        }
                    }
                }
            }
            else if( i == 1 ) {

                final WhiteNoiseDB db = WhiteNoiseDB.sharedInstance();
                SoundScene dup = db.getScene(scene.uid);
                if (dup != null) {

                    // A scene with the same uid already exists
                    String message = String.format(ctx.getString(R.string.warning_scene_exists), scene.name);
                    config.setResult( IMPORT_WARNING_SCENE_EXISTS );
                    throw new ImportException( config, message);

                } else {
                    // A scene with the same id does not exist, so we'll be adding a brand new scene.
                    // We'll just make sure the user has space for another scene
                    if (!engine.canCreateMix()) {
                        cancelImportArchive(ctx, config);
                        // getMaxMixes only fills the message; the limit decision itself comes from
                        // canCreateMix.
                        int max = engine.getMaxMixes();
                        String message = String.format(ctx.getString(R.string.error_max_mixes), max);
                        config.setResult( IMPORT_ERROR_MIX_LIMIT );
                        throw new ImportException(config, message);
                    }
                }
            } else {
                String message = ctx.getString( R.string.error_unknown );
                config.setResult( IMPORT_ERROR_UNSPECIFIED );
                throw new ImportException( config, message );
            }
        }

    }

    /**
     * Parses the first extracted file ending in .plist into the scene; no plist, or one that fails
     * to parse, deletes all extracted files and throws IOException. The import name, or else the
     * Uri's last path segment, becomes shareName when it ends in .wna or .WNA. For example,
     * Rain.wna stores Rain, which installImport later records as installed. Finally, the metadata
     * is checked against the extracted audio.
     */
    private static void createSceneFromData( Context context, ImportConfig config ) throws Exception {

        // Generate the scene data
        SoundSceneCompat scene = null;
        String pListFile = null;
        for( String f : config.files() ) {
            if( f.endsWith( ".plist" ) ) {
                pListFile = f;
                break;
            }
        }

        if( pListFile == null ) {
            cancelImportArchive( context, config );
            String message = context.getString( R.string.error_sound_info_missing );
            throw new IOException( message );
        }

        scene = SoundParser.parsePropertyList( new File( pListFile ) );
        if( scene == null ) {
            cancelImportArchive( context, config );
            throw new IOException( context.getString( R.string.error_sound_info_reading ) );
        }

        String name = config.importName();
        if( name == null || name.length() == 0 ) {
            Uri uri = config.importUri();
            if( uri != null ) {
                name = uri.getLastPathSegment();
            }
        }

        // A name without either suffix leaves any shareName from the plist untouched.
        if( name != null && ( name.endsWith( ".wna" ) || name.endsWith( ".WNA" ) ) ) {
            name = name.replace( ".wna", "" );
            name = name.replace( ".WNA", "" );
            scene.getDictionary().put( "shareName", name );
        }

        config.setScene( DBUtils.convertScene( scene ) );

        verifyImportMeta( context, config.scene(), config.rootDir() );

    }

    /**
     * Final step. Each extracted file is moved by its base name into the data directory, so any
     * folders inside the archive are flattened. Mixes then install their individual sounds, the
     * scene is installed with the config's autoplay choice, and the archive name is added to the
     * installed list so listings stop offering it.
     */
    public static void installImport( Context context, ImportConfig config ) throws ImportException {

        checkInstallErrorsAndWarnings( context, config );

        // Move files to the data directory
        SoundScene scene = config.scene();
        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance( context );
        for( String src : config.files() ) {
            int index = src.lastIndexOf( File.separator );
            if( index >= 0 ) {
                String fileName = src.substring( index + 1 );
                String dst = Utils.getDataDirWithFile( context, fileName );

                boolean moved = Utils.fileMove( src, dst );
                Log.d( LOG_TAG, "Moved " + src + " to " + dst + " result: " + moved );
            }
        }

        // Install the individual sounds of a mix as their own scenes
        if( scene.isMix() ) {
            installAllMixSounds( context, config );
        }

        // Now install the scene
        engine.installScene( scene, config.autoPlay(), true );

        // The shareName from the import file name is used first, so the recorded name matches the
        // archive on disk, for example Rain.wna. Otherwise a name is rebuilt from the scene, and
        // addInstalledFile appends .wna.
        String shared = scene.getDataString( "shareName", "" );
        if( shared == null || shared.length() == 0 ) {
            shared = createShareName( scene, "" );
        }

        // Keep track of the installed import files
        WhiteNoiseShare.addInstalledFile( context, shared );

        config.setResult( IMPORT_OK );
    }

	/**
	 * Also installs each sound of the mix as its own single-sound scene, without autoplay. A sound
	 * is skipped when canDelete rejects it, when the positive recording or import limit is already
	 * reached, or when its audio file is missing. What gets installed is a copy made with the
	 * SoundInfo copy constructor and then reset.
	 */
	private static void installAllMixSounds( Context context, ImportConfig config ) {
		WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance( context );
		SoundScene scene = config.scene();
		for( int i = 0; i < scene.size(); i++ ) {

			SoundInfo sound = scene.get( i );

			if( SoundInfoUtils.canDelete( context, sound ) == false ) {
				continue;
			}

			boolean record = SoundInfoUtils.isRecording( context, sound );
			boolean edit = SoundInfoUtils.canEdit( context, sound );
			if( record && edit ) {
				int recordingMax = WhiteNoiseEngine.Config.maxRecordings;
				int count = engine.getRecordingCount();
				if( recordingMax > 0 && count >= recordingMax ) {
					Log.d( LOG_TAG, "Skipping single scene from mix: at max recordings." );
					continue;
				}
			} else {
				int importMax = WhiteNoiseEngine.Config.maxImports;
				int count = engine.getImportCount();
				if( importMax > 0 && count >= importMax ) {
					Log.d( LOG_TAG, "Skipping single scene from mix: at max imports." );
					continue;
				}
			}

			boolean missing = SoundInfoUtils.isSoundMissing( context, sound.filename );
			if( missing ) {
				Log.d( LOG_TAG, "Skipping single scene from mix: sound is missing." );
			} else {
				SoundInfo copy = new SoundInfo( sound );
				copy.reset();
				engine.installScene( new SoundScene( copy ), false, false );
			}
		}
	}

	/**
	 * Rejects the import with an error code, deleting the extracted files first. The checks run in
	 * this order: unknown content type, a type disabled by configuration, an invalid scene with no
	 * sounds, a version above 2, and for single sounds an empty scene, missing, corrupt or
	 * unplayable audio, or audio whose export flag forbids it or that is a bundled asset. Unknown
	 * types, newer versions and unplayable audio share the update-app message.
	 */
	private static void checkImportForErrors( Context context, ImportConfig config ) throws ImportException {

		SoundScene scene = config.scene();
		int type = scene.type;
		int version = scene.getDataInt( "version", 0);

		WhiteNoiseEngine.sharedInstance( context );
		Log.d( LOG_TAG, "Created import scene with version = " + version + " contentType = " + type );
		String appName = Utils.getAppName( context );
		String upgradeMessage = String.format( context.getString(R.string.error_newer_version), appName );
		boolean isMix = (type == WhiteNoiseDefs.ContentType.MIX);
		boolean isSingle = (type == WhiteNoiseDefs.ContentType.SOUND);

		if( isSingle == false && isMix == false ) {
			// Annotate the error and bail
			Log.e( LOG_TAG, "Failing import for unknown contentType = " + type );
			cancelImportArchive( context, config );

			config.setResult( IMPORT_ERROR_UPDATE_APP );
			throw new ImportException( config, upgradeMessage );
		}
		else if( isSingle )	{
			boolean single = WhiteNoiseEngine.Config.enableSingleImport;

			if( !single ) {

				// Single sounds not supported by the app configuration
				cancelImportArchive( context, config );
				String message = context.getString( R.string.error_sound_importing_unsupported );
				config.setResult( IMPORT_ERROR_UNSPECIFIED);
				throw new ImportException( config, message );
			}

		}
		else if( isMix ) {
			boolean mix = WhiteNoiseEngine.Config.enableMixImport;

			if( !mix ) {

				// Mix not supported for this application configuration
				cancelImportArchive(context, config);
				String message = context.getString(R.string.error_mix_importing_unsupported);
				config.setResult( IMPORT_ERROR_UNSPECIFIED );
				throw new ImportException( config, message);
			}
		}

		// Both conditions must hold, so an invalid scene that still has sounds, or a valid empty
		// one, passes here.
		if( config.scene().valid() == false && config.scene().size() == 0 ) {
			// Supposedly valid but doesn't have anything to import into the library
			cancelImportArchive( context, config );
			config.setResult( IMPORT_ERROR_UNSPECIFIED );
			throw new ImportException( config, context.getString( R.string.error_file_invalid ) );
		}

		// Make sure we can handle this version of content
		int importVersion = version;
		// Version 2 is the newest accepted. Version 3 fails with IMPORT_ERROR_UPDATE_APP, while a
		// missing version reads as 0 and passes.
		int max = 2;
		if( importVersion > max ) {
			Log.d( LOG_TAG, "Failing import for unknown version = " + version + " wnd version = " + max );
			// Annotate error and bail
			cancelImportArchive( context, config );
			config.setResult( IMPORT_ERROR_UPDATE_APP );
			throw new ImportException( config, upgradeMessage );
		}

		// For individual sounds check to make sure the audio file is valid.
		if( isSingle ) {

			if( scene.size() <= 0 ) {
				cancelImportArchive( context, config );
				String message = context.getString( R.string.error_sound_info_incomplete );
				config.setResult( IMPORT_ERROR_UNSPECIFIED );
				throw new ImportException( config, message );
			}

			String audioPath = SoundInfoUtils.findAudioFileInDirectory( config.rootDir(), scene.filename );

			// Make sure the sound isn't missing
			if( audioPath == null || audioPath.length() == 0 ) {
				cancelImportArchive( context, config );
				String message = context.getString( R.string.error_sound_missing );
				config.setResult( IMPORT_ERROR_UNSPECIFIED );
				throw new ImportException( config, message );
			}

			// Check for corruption
			boolean corrupt = SoundInfoUtils.isCorrupt( context, audioPath );
			if( corrupt ) {
				cancelImportArchive( context, config );
				String message = context.getString(R.string.error_sound_corrupt);
				config.setResult( IMPORT_ERROR_UNSPECIFIED );
				throw new ImportException( config, message );
			}

			// Verify that we are able to play this audio file
			boolean canPlay = SoundInfoUtils.canPlay( context, audioPath );
			if( canPlay == false ) {
				cancelImportArchive( context, config );

				config.setResult( IMPORT_ERROR_UPDATE_APP );
				throw new ImportException( config, upgradeMessage );
			}

			// Validate the export flag of the sound and reject bundled assets
			boolean canDelete = SoundInfoUtils.canDeleteAudio( context, audioPath );

			if( canDelete == false || SoundInfoUtils.isAsset( context, scene ) ) {

				// Annotate the error and bail
				cancelImportArchive( context, config );
				String message = context.getString( R.string.error_sound_export_flag );
				config.setResult( IMPORT_ERROR_UNSPECIFIED );
				throw new ImportException( config, message );
			}

		}

	}

    /**
     * Prefers the stored shareName, so removal uses the same name that installImport recorded.
     */
    public static void removeInstalledFile( Context context, SoundScene scene ) {
        String shared = scene.getDataString( "shareName", "" );
        if( shared == null || shared.length() == 0 ) {
            shared = createShareName( scene, "" );
        }
        removeInstalledFile( context, shared );
    }

    /**
     * A name without .wna gets it appended. The check is case-sensitive, so Rain becomes Rain.wna
     * and Rain.WNA becomes Rain.WNA.wna. The cached list is edited in place and the file is
     * rewritten only when the name was present.
     */
    public static void removeInstalledFile( Context context, String fileName ) {

        if( fileName == null || fileName.length() == 0 ) {
            return;
        }

        if( fileName.lastIndexOf( ".wna" ) < 0 ) {
            fileName += ".wna";
        }

        ArrayList<String> files = loadInstalledList( context );
        if( files.contains( fileName ) ) {
            Log.d( LOG_TAG, "Removing import file " + fileName + " from installed list." );
            files.remove( fileName );
            saveInstalledList( context, files );
        }
    }

    /**
     * Uses the same suffix rule as removeInstalledFile and adds a name only when it is not already
     * listed.
     */
    public static void addInstalledFile( Context context, String fileName ) {

        if( fileName == null || fileName.length() == 0 ) {
            return;
        }

        if( fileName.lastIndexOf( ".wna" ) < 0 ) {
            fileName += ".wna";
        }

        ArrayList<String> files = loadInstalledList( context );
        if( !(files.contains( fileName )) ) {
            Log.d(LOG_TAG, "Adding import file " + fileName + " to installed list.");
            files.add(fileName);
            saveInstalledList( context, files );
        }
    }

    public static boolean isFileInstalled( Context context, String fileName ) {

        if( fileName == null || fileName.length() == 0 ) {
            return false;
        }

        if( fileName.lastIndexOf( ".wna" ) < 0 ) {
            fileName += ".wna";
        }

        ArrayList<String> files = loadInstalledList( context );
        return files.contains( fileName );
    }

    /**
     * Loaded once from installedCache.txt and then shared by all callers. The add and remove
     * methods change this same list before saving it, so memory and file normally match.
     */
    private static ArrayList<String> installedImportsCache = null;

    private static ArrayList<String> loadInstalledList(Context context) {

        if (installedImportsCache != null) {
            // Use cache
            return installedImportsCache;

        } else {

            try {
                Log.d( LOG_TAG, "Loading installed imports cache." );

                // The cache is assigned before reading, so a read failure leaves an empty or
                // partial list. That list is kept for the rest of the process and never reloaded.
                WhiteNoiseShare.installedImportsCache = new ArrayList<String>();

                // Creating the file when absent lets openFileInput succeed on first use, giving an
                // empty list instead of a FileNotFoundException.
                File prefsFile = context.getFileStreamPath("installedCache.txt");
                if( prefsFile != null && !prefsFile.exists() ) {
                    if( !prefsFile.createNewFile() ) {
                        Log.e( LOG_TAG, "Failed to create file at path: " + prefsFile.getAbsolutePath() );
                    }
                }

                FileInputStream inputStream = context.openFileInput("installedCache.txt");
                BufferedReader reader = new BufferedReader( new InputStreamReader( inputStream ) );
                String line;
                while ((line = reader.readLine()) != null) {
                    WhiteNoiseShare.installedImportsCache.add(line);
                }
                reader.close();
                inputStream.close();

            } catch (Exception e) {
                Log.e( LOG_TAG, "Failed to load installed imports cache: " + e.getMessage() );
            }

            return WhiteNoiseShare.installedImportsCache;
        }

    }

    /**
     * Rewrites the whole file with one name per line in private app storage. Failures are only
     * logged, which leaves the in-memory cache ahead of the file.
     */
    private static void saveInstalledList( Context context, List<String> files ) {

        try {
            Log.d( LOG_TAG, "Saving installed imports cache." );

            FileOutputStream outputStream = context.openFileOutput("installedCache.txt", Context.MODE_PRIVATE);
            OutputStreamWriter writer = new OutputStreamWriter(outputStream);

            for (int i = 0; i < files.size(); i++) {
                writer.write(files.get( i ) + "\n");
            }
            writer.close();
            outputStream.close();
        } catch (Exception e) {
            Log.e( LOG_TAG, "Failed to save installed imports cache: " + e.getMessage() );
        }

    }

    /**
     * Names already seen. hasNewImportsAvailable loads them lazily from importCache.txt, and
     * markImportsAsSeen updates them.
     */
    private static ArrayList<String> seenImportCache;

    /**
     * Does nothing until hasNewImportsAvailable has loaded the cache. It adds every currently
     * listed import to the cache, then writes the current import list, not the cache, to
     * importCache.txt. Names seen earlier but no longer listed therefore drop out of the file.
     */
    public static void markImportsAsSeen( Context context ) {

        if (seenImportCache == null) {
            // Nothing to do
            return;
        }

        List<String> imports = getImportList( context );
        for( String file : imports ) {
            if( !(seenImportCache.contains( file )) ) {
                seenImportCache.add( file );
            }
        }
        saveImportList( context, imports );
    }

    /**
     * Returns false at once when nothing is listed, without loading the cache. Otherwise it
     * returns true for the first listed import missing from the seen cache; for example, A.wna and
     * B.wna listed with only A.wna seen gives true. After a read failure, the listed imports count
     * as new.
     */
    public static boolean hasNewImportsAvailable( Context context ) {
        List<String> imports = getImportList( context );
        if( imports.size() == 0 ) {
            // Nothing to do
            return false;
        }

        if (seenImportCache == null) {

            try {
                seenImportCache = new ArrayList<String>();

                FileInputStream inputStream = context.openFileInput("importCache.txt");
                BufferedReader reader = new BufferedReader( new InputStreamReader( inputStream ) );
                String line;
                while ((line = reader.readLine()) != null) {
                    seenImportCache.add(line);
                }
                reader.close();
                inputStream.close();

            } catch (Exception e) {
                Log.e(LOG_TAG, "Failed to read import cache: " + e.getMessage() );
            }

        }

        boolean hitMatch = false;
        for( String file : imports ) {
            if( !(seenImportCache.contains( file )) ) {
                hitMatch = true;
                break;
            }
        }

        return hitMatch;
    }

    private static void saveImportList(Context context, List<String> files) {

        try {
            FileOutputStream outputStream = context.openFileOutput("importCache.txt", Context.MODE_PRIVATE);
            // The writer buffers 8192 characters, and closing it flushes the last names to the
            // file.
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream), 8192);

            for (int i = 0; i < files.size(); i++) {
                writer.write(files.get( i ) + "\n");
            }
            writer.close();
            outputStream.close();
        } catch (Exception e) {
            Log.e( LOG_TAG, "Error saving import cache: " + e.getMessage() );
        }

    }

    public static String[] getImportsAvailable(Context context) {
		List<String> list = getImportList( context );
        return list.toArray( new String[ list.size() ] );
    }

	public static boolean hasImportsAvailable( Context context ) {
		return getImportList( context ).size() > 0;
	}

	public static List<JsonObject> getImportAbsoluteFileList( Context ctx ) {
		return getImportAbsoluteFileList( ctx, getWNAFileFilter( ctx ) );
	}

	/**
	 * Describes each importable archive in the public Downloads directory as a JsonObject with uri
	 * (a file Uri), name and date (last-modified milliseconds). It then appends the market app's
	 * download entries whose name is not in the installed list. Those entries are added as
	 * returned and do not go through the filter.
	 */
	public static List<JsonObject> getImportAbsoluteFileList( Context ctx, FilenameFilter filter ) {

		List<JsonObject> result = new ArrayList<JsonObject>();

		String downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
		List<File> downloadList = getImportAbsoluteFileList( ctx, downloads, filter );
		for( File f : downloadList ) {
			Uri uri = Uri.fromFile( f );
			String name = f.getName();
			long last = f.lastModified();

			JsonObject object = new JsonObject();
			object.add( "uri", new JsonPrimitive( uri.toString() ) );
			object.add( "name", new JsonPrimitive( name ) );
			object.add( "date", new JsonPrimitive( last ) );
			result.add( object );
		}

		// Also add the market downloads
		List<JsonObject> marketDownloads = MarketDataReader.getDownloads();
		if( marketDownloads != null ) {
			for( JsonObject o : marketDownloads ) {
				String name = GsonHelper.getStringForKey( o, "name", "" );
				if( isFileInstalled( ctx, name ) == false ) {
					result.add( o );
				}
			}
		}

		return result;
	}

	/**
	 * File.list returns null for a missing or unreadable directory, which gives an empty list.
	 * Each result is a File rooted at the given directory.
	 */
	public static List<File> getImportAbsoluteFileList( Context ctx, String directory, FilenameFilter filter ) {

		// Returns absolute path of wna files in that directory
		File dirfile = new File( directory );
		String[] files = dirfile.list( filter );
		List<File> result = new ArrayList<File>();
		if( files != null ) {
			for( String fn : files ) {
				File f = new File( directory, fn );
				result.add( f );
			}
		}

		return result;
	}

	/**
	 * Collects bare file names, not paths, from the Download folder of external storage and from
	 * an export folder named after the app_name string, both through the WNA filter. Download
	 * names come first, and a name present in both folders appears twice.
	 */
	public static List<String> getImportList( Context ctx ) {

		FilenameFilter filter = getWNAFileFilter( ctx );

		// Download directory
		String path = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separatorChar + "Download";
		File downloadDirectory = new File( path );

		// App specific export directory
		String buildName = ctx.getResources().getString( R.string.app_name );
		path = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separatorChar + "ACME" + File.separatorChar + buildName;
		File compatibleDirectory = new File( path );

		String[] legacyImportlist = downloadDirectory.list( filter );
		String[] importList = compatibleDirectory.list( filter );

		List<String> mergedImportList = new ArrayList<String>();

		if( legacyImportlist != null ) {
			mergedImportList.addAll(Arrays.asList(legacyImportlist));
		}

		if( importList != null ) {
			mergedImportList.addAll(Arrays.asList(importList));
		}

		return mergedImportList;
	}

	/**
	 * The suffix test has no dot and accepts only these two spellings, so rain.wna and rainwna
	 * pass while Rain.Wna does not. Each accepted name also goes through the installed list, so
	 * installed archives vanish from every listing built with this filter.
	 */
	public static FilenameFilter getWNAFileFilter( final Context ctx ) {
		// Create a FilenameFilter to make sure we only get our WNA files
		FilenameFilter filter = new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				boolean valid = name.endsWith( "wna" ) || name.endsWith( "WNA" );
				// Only return files that have not been installed yet.
				boolean installed = isFileInstalled( ctx, name );
				return valid && installed == false;
			}
		};
		return filter;
	}

	/**
	 * Deletes every extracted file recorded on the config. A failure is logged and the loop
	 * continues, and the extraction directory itself stays.
	 */
	public static void cancelImportArchive( Context ctx, ImportConfig config ) {
		for( String file : config.files() ) {
			boolean result = Utils.fileRemove( file );
			if( result == false ) {
				Log.e( LOG_TAG, "Failed to remove file: " + file );
			}
			Log.d( LOG_TAG, "Remove file " + file + " result: " + result );
		}
	}

	/**
	 * Exceptions from dismiss are swallowed, and the field is cleared only after dismiss succeeds.
	 */
	private static void closeExportDialog() {
		try {
			if( null != mExportDialog ) {
				mExportDialog.dismiss();
				mExportDialog = null;
			}
		} catch( Exception e ) {}
	}

	/**
	 * Unzips the config's stream into its root directory, which defaults to a tmp folder in the
	 * data directory. It then records the absolute path of each extracted entry as the config's
	 * file list. The zip stream and the input stream are closed in every case, so one config can
	 * be extracted only once. A directory that cannot be created closes the stream and throws
	 * IOException.
	 */
	private static void extractImportData( Context context, ImportConfig data ) throws Exception {

		if( data.rootDir() == null || data.rootDir().length() == 0 ) {
			String extractDirectory = Utils.getDataDir( context ) + File.separator + "tmp" + File.separator;
			data.setRootDir(extractDirectory);
		}

		File extractPath = new File( data.rootDir() );
		if( !extractPath.isDirectory() ) {
			if( !extractPath.mkdirs() ) {
				data.closeStream();

				String message = context.getString( R.string.error_create_data_directory );
				throw new IOException( message );
			}
		}

		ZipInputStream zipStream = new ZipInputStream( data.stream() );

		ArrayList<ZipEntry> entries;
		try {
			entries = extract( zipStream, extractPath.getAbsolutePath() );
		} finally {
			zipStream.close();
			data.closeStream();
		}

		// Paths are rebuilt from entry names against the extraction directory; for example, entry
		// rain.jpg under data/tmp gives data/tmp/rain.jpg.
		List<String> files = new ArrayList<String>( entries.size() );
		for( ZipEntry entry : entries ) {
			String entryName = entry.getName();
			File f = new File( extractPath, entryName );
			files.add( f.getAbsolutePath() );
		}

		data.setFiles( files );
	}

	/**
	 * Copies each entry into targetDir in 1024-byte chunks and returns the entries written. A
	 * ZipException while reading an entry header is logged, and the loop then asks for the next
	 * entry.
	 */
	private static ArrayList<ZipEntry> extract( ZipInputStream zis, String targetDir ) throws IOException {
		ArrayList<ZipEntry> entries = new ArrayList<ZipEntry>();

		while(true) {

			ZipEntry ze = null;
			try {
				ze = zis.getNextEntry();
			} catch( ZipException e ) {
				Log.w( LOG_TAG, "Ignoring zip entry for ZipException: " + e.getMessage() );
				continue;
			}

			if( ze == null ) {
				break;
			}

			String fName = ze.getName();
			// Only an entry named exactly .. plus the platform separator is skipped here; other
			// relative names are caught by the canonical-path test below.
			if( fName.equalsIgnoreCase( ".." + File.separator ) ) {
				// Skip parent relative directory entries
				continue;
			}

			// Skip entries that would be written outside of the target directory
			File outFile = new File( targetDir + File.separator + fName );
			String targetPath = new File( targetDir ).getCanonicalPath() + File.separator;
			// The appended separator stops a sibling such as tmp2 from matching the prefix tmp.
			// For example, entry ../x.plist resolves above targetDir and is skipped.
			if( !outFile.getCanonicalPath().startsWith( targetPath ) ) {
				Log.w( LOG_TAG, "Ignoring zip entry outside of target directory: " + fName );
				continue;
			}

			FileOutputStream fos = new FileOutputStream( outFile );

			try {
				byte[] buffer = new byte[1024];
				int len;
				while( (len = zis.read( buffer )) != -1 ) {
					fos.write( buffer, 0, len );
				}
			} finally {
				fos.close();
			}
			entries.add( ze );

			Log.d( LOG_TAG, "Extracted " + fName + " to " + targetDir + File.separator + fName );
		}

		return entries;
	}

	/**
	 * Shows the progress dialog, then runs exportSoundScene on a new thread and reports back
	 * through a Handler. Message what 0 carries the output path and what 1 the error text. The
	 * join waits at most 100 ms, so this normally returns while the export is still running.
	 */
	private static void startExportBackground( final Activity context, final SoundScene scene, final boolean email, final Uri externalUri ) {
		WhiteNoiseShare.showExportDialog( context, scene.name );

		// The no-argument Handler binds to the calling thread's Looper, so this must be called
		// from a thread that has one, such as the UI thread that shows the dialogs.
		final Handler exportResult = new Handler() {
			@Override
			public void handleMessage(Message msg) {

				closeExportDialog();

				if( msg.what == 0 ) {
					Log.d( LOG_TAG, "Export success." );

					// Folder exports show a success alert naming the export folder, while email
					// exports pass the returned file path on to the email step.
					if( !email ) {
						String appname = Utils.getAppName( context );
						String index = File.separator;
						String archiveName = "ACME" + index + appname + index;
						String message = String.format( context.getString(R.string.android_export_success_message), scene.name, archiveName );
						String title = context.getString( R.string.export_success_title );
						Utils.showAlert( context, title, message );
					} else {
						sendEmailWithScene( context, scene, (String) msg.obj );
					}
				} else {
					String title = context.getString( R.string.error_exporting_title );
					String error = (String) msg.obj;
					String err = context.getString( R.string.error_export_failed_message );
					// The error text is the failed-export template filled with the scene name,
					// then a blank line, then the worker's exception message.
					String message = String.format("%1$s\n\n%2$s", String.format( err, scene.name ), error);
					Utils.showAlert( context, title, message );
					Log.d( LOG_TAG, "Export failed: " + error );
				}
			}
		};

		Runnable exportThread = new Runnable() {
			@Override
			public void run() {

				try {

					// The third argument is !email: emailing writes to the data directory, and
					// other exports write into the picked Uri.
					String path = exportSoundScene( context, scene, !email, externalUri );
					Message message = exportResult.obtainMessage();
					message.what = 0;
					message.obj = path;
					exportResult.sendMessage(message);

				} catch( Exception e ) {
					Message message = exportResult.obtainMessage();
					message.what = 1;
					message.obj = e.getMessage();
					exportResult.sendMessage( message );
				}
			}
		};

		try {
			Thread thread = new Thread( exportThread );
			thread.start();
			thread.join(100);
		}
		catch( Exception e ) {
			Log.e( LOG_TAG, "Error joining import thread." );
		}
	}

	/**
	 * Local broadcasts stay within the app process, and receivers read the progress text from the
	 * message extra.
	 */
	private static void notifyApp( Context context, String action, String message ) {
		Intent intent = new Intent( action );
		intent.putExtra( "message", message );
		LocalBroadcastManager.getInstance( context ).sendBroadcast( intent );
	}

	/**
	 * Entries are flat: only the text after the last slash is kept, so /data/files/rain.jpg
	 * becomes rain.jpg. A second file with the same base name makes putNextEntry throw
	 * ZipException, which exportSoundScene turns into its generic error.
	 */
	private static void saveFileToZip( ZipOutputStream out, String path ) throws IOException {
		// Name using only name.extension and no path since these will be in the same archive
		String filename = path.substring( path.lastIndexOf("/") + 1 );
		out.putNextEntry( new ZipEntry( filename ) );

		// Create a buffer for reading the files
		byte[] buf = new byte[1024];

		// Compress the file
		FileInputStream in = new FileInputStream( path );

		// Transfer bytes from the file to the ZIP file
		try {
			int len;
			// read returns -1 at end of file, so the > 0 test ends the loop there as well.
			while( (len = in.read(buf)) > 0 ) {
				out.write( buf, 0, len );
			}
		} finally {
			in.close();
		}

		// Complete the entry
		out.closeEntry();
	}

	/**
	 * The dialog is indeterminate and non-cancelable, so it stays until the export handler calls
	 * closeExportDialog. ProgressDialog is deprecated, hence the suppression.
	 */
	@SuppressWarnings("deprecation")
	private static void showExportDialog( Activity ctx, String scene ) {
		closeExportDialog();
		mExportDialog = new ProgressDialog( ctx );
		String exportMessage = String.format( ctx.getString(R.string.exporting_message), scene );
		mExportDialog.setMessage( exportMessage );
		mExportDialog.setIndeterminate( true );
		mExportDialog.setCancelable( false );
		mExportDialog.show();
	}

	/**
	 * An archive larger than 1,048,576 bytes needs confirmation; for example, 2,000,000 bytes
	 * shows the large-backup dialog, and only Send continues to the chooser. A missing file has
	 * length 0 and goes straight to the chooser.
	 */
	private static void sendEmailWithScene( final Activity ctx, final SoundScene scene, String compressedPath ) {

		Log.d( LOG_TAG, "Sending email with path: " + compressedPath );

		final File source = new File( compressedPath );
		long size = source.length();
		long MB_LIMIT = 1048576; // 1mb
		if( size > MB_LIMIT ) {

			// Show warning for email size limit
			String warning = ctx.getString( R.string.error_large_backup_message );
			AlertDialog.Builder dialog = new AlertDialog.Builder( ctx );
			dialog.setTitle( ctx.getString( R.string.error_large_backup_title ) );
			dialog.setMessage( warning );
			dialog.setPositiveButton( ctx.getString( R.string.send ), new Dialog.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					showEmailChooser( ctx, scene, source );
				}
			});
			dialog.setNegativeButton( ctx.getString( R.string.cancel ), null );
			dialog.create().show();

		} else {
			showEmailChooser( ctx, scene, source );
		}
	}

	/**
	 * Builds an HTML body from templates and passes it through Html.fromHtml as the text, with the
	 * scene name as subject. For market sounds with a non-empty slug, the free-download hint is
	 * replaced by a preview link to the sound's page. When the archive exists, it is attached
	 * through the FileProvider with type application/whitenoise; any exception shows an error
	 * toast.
	 */
	private static void showEmailChooser( final Activity ctx, SoundScene scene, File source ) {

		try {
			String soundName = scene.name;
			String appName = Utils.getAppName( ctx );
			String shareUrlTemplate = ctx.getString( R.string.share_html_format );
			String url = Utils.getAppSharingUrl( ctx );
			// The same URL fills both placeholders of the HTML link template.
			String appLink = String.format( shareUrlTemplate, url, url );
			String freeShareMessage = ctx.getString( R.string.share_message );
			String baseMessage = String.format( freeShareMessage, soundName, appName, appLink );
			String freeDownloadMessageTemplate = ctx.getString( R.string.share_message_free_download );
			String messageLink = String.format( freeDownloadMessageTemplate, appLink );
			String message = String.format( "%1$s %2$s", baseMessage, messageLink );

			if( SoundInfoUtils.isMarketSound( scene ) ) {

				String slug = SoundInfoUtils.createSlug( scene );
				String id = scene.uid;
				String link = "";
				if( slug.length() > 0 ) {
					link = "http://sounds.example/sound/" + slug + "?id=" + id;

					String urlLink = String.format( shareUrlTemplate, link, link );
					String playHintTemplate = ctx.getString( R.string.share_message_preview_format );
					messageLink = String.format( playHintTemplate, urlLink );

					freeShareMessage = ctx.getString( R.string.share_message );
					baseMessage = String.format( freeShareMessage, soundName, appName, appLink );
					message = String.format( "%1$s %2$s", baseMessage, messageLink );
				}
			}

			Intent emailIntent = new Intent( Intent.ACTION_SEND );
			emailIntent.setType("text/plain");
			emailIntent.putExtra( Intent.EXTRA_TEXT, Html.fromHtml( message ) );
			emailIntent.putExtra( Intent.EXTRA_SUBJECT, scene.name );

			if( source != null && source.exists() ) {

				String providerName = ctx.getPackageName() + ".fileprovider";
				Uri uri = FileProvider.getUriForFile( ctx, providerName, source );
				if( uri != null ) {
					Log.d( LOG_TAG, "Attempting to share wna archive with uri: " + uri );
					emailIntent.setType( "application/whitenoise" );
					emailIntent.putExtra( Intent.EXTRA_STREAM, uri );
					emailIntent.addFlags( Intent.FLAG_GRANT_READ_URI_PERMISSION );

					if( Utils.isAmazon() ) {
						Utils.grantUriPermissionToInstalledApps( ctx, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION );
					}
				} else {
					Toast.makeText(ctx, ctx.getString(R.string.error_sending_photo), Toast.LENGTH_SHORT).show();
					Log.e( LOG_TAG, "Failed to resolve share uri for file: " + source.getAbsolutePath() );
				}
			}

			ctx.startActivity(Intent.createChooser( emailIntent, ctx.getString( R.string.send_via ) ) );

		} catch( Exception e ) {
			Log.e( LOG_TAG, "Exception sending email: " + e.getMessage() );
			Toast.makeText( ctx, ctx.getString(R.string.error_sending_email), Toast.LENGTH_LONG).show();
		}
	}

    /**
     * Recordings need confirmation in a non-cancelable dialog before staging, and other scenes
     * stage at once. The market app is opened with the scene uid and the staged paths only when
     * staging returns at least one path.
     */
    private static void goShareSceneToMarket( final Context ctx, final SoundScene scene ) {

        boolean isRecording = SoundInfoUtils.isRecording( ctx, scene );
        if( isRecording ) {

            // Ask the user to verify the recording before uploading
            AlertDialog.Builder builder = new AlertDialog.Builder( ctx );
            builder.setTitle( R.string.verify_recording );
            builder.setMessage( R.string.verify_message );
            builder.setPositiveButton( R.string.upload, new Dialog.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    List<String> generated = shareSceneToMarket( ctx, scene );
                    boolean result = (generated != null && generated.size() > 0);
                    Log.d( LOG_TAG, "Result of sharing scene for market upload: " + result );

                    if( result ) {
                        Utils.openMarketShare( ctx, scene.uid, generated );
                    }
                }
            });
            builder.setNegativeButton( R.string.cancel, null );
            builder.setCancelable(false);
            builder.create().show();

        }
        else {

            List<String> fileList = shareSceneToMarket( ctx, scene );
            boolean result = (fileList != null && fileList.size() > 0);
            Log.d(LOG_TAG, "Result of sharing scene for market upload: " + result);

            if( result ) {
                Utils.openMarketShare( ctx, scene.uid, fileList );
            }
        }
    }

    /**
     * Stages upload files in a per-uid folder under the staging area of the preferred data
     * directory. Files are named with a dot, the uid and an extension, so uid abc gives
     * .abc.plist, .abc.jpg and .abc.wnd. Returns the staged paths, or null after showing an alert
     * when a step fails. Mixes need every sound to be stock or from the market; single sounds need
     * exactly one deletable sound with image and audio files.
     */
    private static List<String> shareSceneToMarket( Context ctx, SoundScene scene ) {

        try {
            String directory = scene.uid;
            String markDirectory = Utils.getPreferredDataDirWithFile( ctx, "staging",  directory );
            if( !markDirectory.endsWith( File.separator ) ) {
                markDirectory += File.separator;
            }

            String markPrefix = "." + directory;
            File check = new File( markDirectory );
            if( check.exists() ) {
                // A leftover staging folder for the same uid is removed first. If removal fails,
                // mkdirs below returns false because the folder exists, and the method ends with
                // an alert.
                if( Utils.fileRemoveDirectory( markDirectory ) == false ) {
                    Log.w( LOG_TAG, "Failed to delete shared file at path: " + check.getAbsolutePath() );
                }
            }

            List<String> markPath = new ArrayList<String>();
            boolean result = check.mkdirs();
            if( result == false ) {
                Log.e( LOG_TAG, "Failed to create shared directory: " + markDirectory );
                String title = ctx.getString( R.string.share_to_market );
                String message = ctx.getString( R.string.error_share_market_directory );
                Utils.showAlert( ctx, title, message );
                return null;
            } else {

                // Copy the .plist data to the staging directory with the correct name
                String data = markPrefix + ".plist";
                String path = markDirectory + data;

                // The plist file whose path createPlistFile returns is moved, not copied, into the
                // staging folder under the dotted uid name.
                String source = SoundInfoUtils.createPlistFile( ctx, scene );
                if( source != null && source.length() > 0 ) {
                    boolean plist = Utils.fileMove( source, path );
                    if( plist == false ) {
                        Log.e( LOG_TAG, "Failed to move plist to shared directory: " + path );
                        return null;
                    }
                }
                Log.d( LOG_TAG, "Saved property list file to: " + path );
                markPath.add( path );

                data = markPrefix + ".jpg";
                String destinationFilePath = markDirectory + data;

                Bitmap image = null;
                // 1024 pixels is both the edge size requested for mix images and the threshold for
                // resizing single-sound images.
                int mixSize = 1024;
                if( scene.isMix() ) {

                    // Make sure all sounds in the mix are from the Market or are stock
                    for( SoundInfo sound : scene.sounds() ) {
                        boolean stock = SoundInfoUtils.isStockSound( ctx, sound );
                        boolean market = SoundInfoUtils.isMarketSound( sound );
                        if( !(stock || market) ) {
                            Log.e( LOG_TAG, "Sharing to Market requires that all sounds in the mix are downloaded from the Market or available in the application." );
                            String title = ctx.getString( R.string.share_to_market );
                            String message = ctx.getString( R.string.error_share_market_mix_sounds );
                            Utils.showAlert( ctx, title, message );
                            return null;
                        }
                    }

                    // Generate a photo to represent the mix
                    Bitmap photo = SoundInfoUtils.getPictureForSceneWithSize( ctx, scene, mixSize, mixSize );
                    if( photo != null ) {
                        boolean jpg = ImageUtils.saveBitmap( photo, destinationFilePath, Bitmap.CompressFormat.JPEG );
                        if( jpg ) {
                            markPath.add( destinationFilePath );
                        }
                        Log.d( LOG_TAG, "Generated image for market result: " + jpg );
                    }

                } else if( scene.isSound() && scene.size() == 1 ) {

                    // scene.size() was checked to be 1, so index 0 is the only sound; a null entry
                    // still ends with an alert.
                    SoundInfo info = scene.get( 0 );
                    if( info == null ) {
                        Log.e( LOG_TAG, "Failed to find sound info for market upload!" );
                        String title = ctx.getString(R.string.share_to_market);
                        String message = ctx.getString(R.string.error_share_market_files);
                        Utils.showAlert( ctx, title, message );
                        return null;
                    }

                    // check if it supports export flags
                    boolean canExport = SoundInfoUtils.canDelete(ctx, info);
                    if( !canExport ) {
                        Log.e( LOG_TAG, "Sound in market upload does not support sharing!" );
                        String title = ctx.getString( R.string.share_to_market );
                        String message = ctx.getString( R.string.error_share_market_files );
                        Utils.showAlert( ctx, title, message );
                        return null;
                    }

                    // Copy the image to the staging directory with the correct name
                    String sourceFilePath = SoundInfoUtils.findImageForSound( ctx, info );
                    if( sourceFilePath != null && sourceFilePath.length() > 0 ) {

                        // inJustDecodeBounds reads only the dimensions, without allocating the
                        // bitmap. For example, a 2048 by 768 image exceeds 1024 in width and is
                        // re-rendered through getPictureForSoundWithSize at 1024 by 1024, while an
                        // 800 by 800 image is copied unchanged.
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inJustDecodeBounds = true;
                        BitmapFactory.decodeFile( sourceFilePath, options );
                        int imageHeight = options.outHeight;
                        int imageWidth = options.outWidth;

                        boolean exceedsMixSize = imageWidth > mixSize || imageHeight > mixSize;
                        boolean resized = false;
                        if( exceedsMixSize ) {
                            image = SoundInfoUtils.getPictureForSoundWithSize( ctx, info, mixSize, mixSize );
                            if( image != null ) {
                                resized = ImageUtils.saveBitmap( image, destinationFilePath, Bitmap.CompressFormat.JPEG );
                                if( resized ) {
                                    markPath.add( destinationFilePath );
                                }
                                Log.d( LOG_TAG, "Saving resized image to: " + destinationFilePath + " result: " + resized );
                            }
                        }

                        // When resizing was not needed or failed, the original image is copied
                        // instead, so the upload still gets an image if the copy succeeds.
                        if( !resized ) {
                            boolean moved = Utils.fileCopy( sourceFilePath, destinationFilePath );
                            if( moved ) {
                                markPath.add( destinationFilePath );
                            }
                            Log.d( LOG_TAG, "Copied " + sourceFilePath + " to path " + destinationFilePath + " result: " + moved );
                        }

                        // The audio is always staged under the .wnd name, whatever the source file
                        // is called.
                        String sourceFileName = SoundInfoUtils.findAudioFileWithName( ctx, info.filename );
                        if( sourceFileName != null && sourceFileName.length() > 0 ) {

                            // Copy the audio file to the staging directory with the correct name
                            destinationFilePath = markDirectory + markPrefix + ".wnd";
                            boolean copied = Utils.fileCopy(sourceFileName, destinationFilePath);
                            if( copied ) {
                                markPath.add( destinationFilePath );
                            }
                            Log.d( LOG_TAG, "Copied " + sourceFileName + " to path " + destinationFilePath + " result: " + copied );

                        } else {
                            Log.e(LOG_TAG, "Failed to locate audio file for sound: " + info.name );
                            String title = ctx.getString( R.string.share_to_market );
                            String message = ctx.getString( R.string.error_share_market_files );
                            Utils.showAlert( ctx, title, message );
                            return null;
                        }
                    } else {
                        Log.e( LOG_TAG, "Failed to locate image file for sound: " + info.name );
                        String title = ctx.getString( R.string.share_to_market );
                        String message = ctx.getString( R.string.error_share_market_photo );
                        Utils.showAlert(ctx, title, message);
                        return null;
                    }

                } else {

                    Log.e( LOG_TAG, "Attempted to share an unknown or invalid scene!" );
                    String title = ctx.getString( R.string.share_to_market );
                    String message = ctx.getString( R.string.error_share_market_files );
                    Utils.showAlert( ctx, title, message );
                    return null;
                }

            }

            return markPath;

        } catch( Exception e ) {

            Log.e( LOG_TAG, "Failed to share sound with market: " + e.getMessage() );
            String title = ctx.getString( R.string.share_to_market );
            String message = ctx.getString( R.string.error_share_market_files );
            Utils.showAlert( ctx, title, message );
        }

        return null;
    }

	// Correct sound metadata that does not match the audio data file.
	public static void verifyImportMeta( Context context, SoundScene scene, String rootDirectory ) {

		if( context == null || scene == null ) {
			// nothin' to do
			return;
		}

		// Each sound of the scene is checked against the same root directory.
		for( int i=0; i<scene.size(); i++ ) {
			SoundInfo sound = scene.get( i );
			verifyImportMeta( context, sound, rootDirectory );
		}
	}

	/**
	 * Only sounds whose metadata already has a version, channels or stock key are checked. The
	 * data file is read from the extraction directory when one is given, otherwise from the
	 * installed sound. Its file header and the sound header at the sound's index then overwrite
	 * mismatched version and channels values, and the stock flag is recomputed. For example,
	 * metadata channels 1 against a 2-channel header becomes 2.
	 */
	public static void verifyImportMeta( Context context, SoundInfo sound, String rootDirectory ) {

		if( context == null || sound == null ) {
			// nothing to do
			return;
		}

		boolean containsData = sound.dataContains( "version" ) || sound.dataContains( "channels" ) || sound.dataContains( "stock" );
		if( !containsData ) {
			// Nothing to do
			return;
		}

		WhiteNoiseData data = null;
		if( rootDirectory != null && rootDirectory.length() > 0 ) {
			String path = SoundInfoUtils.findAudioFileInDirectory( rootDirectory, sound.filename );
			if( path != null && path.length() > 0 ) {
				InputStream stream = null;
				try {
					stream = SoundInfoUtils.createFileStream( path );
					data = new WhiteNoiseData( context, stream );
				} catch( Exception e ) {
					// A stream opened before WhiteNoiseData failed is closed here. data stays
					// null, so verification stops below with a warning.
					Utils.tryCloseHandle( stream );
				}
			}
		} else {
			data = SoundInfoUtils.openSoundDataFile( context, sound );
		}

		if( data == null ) {
			Log.w( LOG_TAG, "Failed to open data file for verification." );
			return;
		}

		WhiteNoiseData.WNDFileHeader fileHeader = data.getFileHeader();
		WhiteNoiseData.WNDSoundHeader soundHeader = data.getSound(sound.soundIndex());
		data.close();

		if( fileHeader == null || soundHeader == null ) {
			// we can't validate anything!
			return;
		}

		String id = sound.getDataString("uid", "");
		// A missing key reads as -1, so a present header value replaces it unless the header also
		// holds -1.
		int iVersion = sound.getDataInt("version", -1);

		if( iVersion != fileHeader.version ) {
			Log.w( LOG_TAG, String.format( Locale.US, "WARNING: Meta for %s has incorrect version (%d vs %d)", id, iVersion, fileHeader.version ) );
			sound.setData( "version", fileHeader.version );
		}

		int iChannel = sound.getDataInt("channels", -1);
		if( iChannel != soundHeader.channels ) {
			Log.w( LOG_TAG, String.format( Locale.US, "WARNING: Meta for %s has incorrect channels (%d vs %d)", id, iChannel, soundHeader.channels ) );
			sound.setData( "channels", soundHeader.channels );
		}

		// In the case of stock, we'll completely recheck this
		boolean correctStock = SoundInfoUtils.isStockSound( context, sound );
		boolean isStock = sound.getDataBoolean( "stock", false );
		if( isStock != correctStock ) {
			Log.w( LOG_TAG, String.format( Locale.US, "WARNING: Meta for %s has incorrect stock flag (%b vs %b)", id, isStock, correctStock ) );
			sound.setData( "stock", correctStock );
		}

	}

	/**
	 * Carries the config: its result code decides isWarning, and its step shows where the import
	 * stopped.
	 */
	public static class ImportException extends Exception {

		private final ImportConfig mImportConfig;

		public ImportException( ImportConfig config, String message ) {
			super(message);
			mImportConfig = config;
		}

		public ImportConfig getImportConfig() {
			return mImportConfig;
		}

		/**
		 * A config whose result is still 0 or an error code reports false.
		 */
		public boolean isWarning() {
			int result = mImportConfig.result();
			return result == IMPORT_WARNING_MISSING_SOUNDS || result == IMPORT_WARNING_QUALITY_DOWNGRADE || result == IMPORT_WARNING_QUALITY_MONO || result == IMPORT_WARNING_SCENE_EXISTS;
		}

	}

	/**
	 * Mutable state of one import: the source stream, extraction directory, extracted file paths,
	 * parsed scene, current step and result code. Both constructors start at the extract step with
	 * an empty root directory, which extractImportData replaces with its default tmp folder.
	 */
	public static class ImportConfig {

		private InputStream mInputStream;
		private String mRootDir;
		private String mImportName;
		private Uri mImportUri;
		private boolean mOverwrite;
		private boolean mAutoPlay;
		private SoundScene mScene;
		private List<String> mExtractedFiles;
		private int mCurrentStep;
		/**
		 * Filled only through addWarning; hasWarnings reports whether it is non-empty.
		 */
		private ArrayList<ImportException> mWarnings;
		/**
		 * Defaults to 0, which equals IMPORT_OK, until a step sets it.
		 */
		private int mResult;

		public ImportConfig( InputStream stream ) {
			mAutoPlay = false;
			mInputStream = stream;
			mRootDir = "";
			mCurrentStep = IMPORT_STEP_EXTRACT;
			mExtractedFiles = new ArrayList<String>();
			mWarnings = new ArrayList<ImportException>();
			resetStep();
		}

		public ImportConfig() {
			mAutoPlay = false;
			mRootDir = "";
			mCurrentStep = IMPORT_STEP_EXTRACT;
			mExtractedFiles = new ArrayList<String>();
			mWarnings = new ArrayList<ImportException>();
			resetStep();
		}

		public void addWarning( ImportException ex ) {
			mWarnings.add( ex );
		}

		public List<ImportException> warnings() {
			return mWarnings;
		}

		public boolean hasWarnings() {
			return mWarnings.size() != 0;
		}

		public void setRootDir( String rootDir ) {
			mRootDir = rootDir;
		}

		public int result() {
			return mResult;
		}
		public void setResult( int result ) { mResult = result; }

		public String rootDir() {
			return mRootDir;
		}

		public String importName() {
			return mImportName;
		}
		public void setImportName( String value ) { mImportName = value; }

		public Uri importUri() { return mImportUri; }
		public void setImportUri( Uri value ) { mImportUri = value; }

		public int currentStep() {
			return mCurrentStep;
		}

		public void resetStep() {
			mCurrentStep = IMPORT_STEP_EXTRACT;
		}

		public void setNextStep() {
			mCurrentStep += 1;
		}

		/**
		 * The field is cleared only after a successful close. A null stream raises an exception
		 * that is caught and logged, so repeated calls only log.
		 */
		public void closeStream() {
			try {
				mInputStream.close();
				mInputStream = null;
			} catch( Exception e ) {
				Log.e( LOG_TAG, "Failed to close stream: " + e.getMessage() );
			}
		}

		public InputStream stream() {
			return mInputStream;
		}
		public void setStream( InputStream value ) { mInputStream = value; }

		public void setFiles( List<String> files ) {
			mExtractedFiles = files;
		}

		public List<String> files() {
			return mExtractedFiles;
		}

		public void setScene( SoundScene scene ) {
			mScene = scene;
		}

		public SoundScene scene() {
			return mScene;
		}

		public boolean overwrite() {
			return mOverwrite;
		}
		public void setOverwrite( boolean value ) {
			mOverwrite = value;
		}

		public void setAutoPlay( boolean autoPlay ) {
			mAutoPlay = autoPlay;
		}
		public boolean autoPlay() {
			return mAutoPlay;
		}

	}

    /**
     * Callbacks for one finished import, a finished batch, and a failure; the exception may be an
     * ImportException that carries its config.
     */
    public interface ImportCompleteListener {
        void onImportComplete( ImportConfig data );
		void onImportBatchComplete( List<ImportConfig> data );
		void onImportException( Exception ex );
    }

}
