/*
 * Round-trips sounds and mixes through the share archive under Robolectric. The first test
 * generates a sound, exports it as an e-mail attachment, deletes it and reimports it with a VIEW
 * intent, then does the same for an existing scene with a changed volume, and finally feeds a file
 * that is not an archive. The second test exports through the document-tree picker into Folder, a
 * provider backed by a temp directory. Imports and exports run on other threads, so each step is
 * followed by idle or await, which advance the main looper while sleeping real time.
 */
package com.zenvira.whitenoise.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.widget.ListView;

import androidx.core.content.FileProvider;

import com.zenvira.whitenoise.generator.GeneratorConfig;
import com.zenvira.whitenoise.generator.GeneratorInAppActivity;
import com.zenvira.whitenoise.generator.GeneratorService;
import com.zenvira.whitenoise.library.database.WhiteNoiseDB;
import com.zenvira.whitenoise.library.database.model.SoundScene;
import com.zenvira.whitenoise.lite.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class WhiteNoiseShareTest {

    @Test
    public void exportedSoundAndMixAreImportedFromAViewIntentAndPlay() throws Exception {
        ActivityController<MainActivity> home = startHome();
        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(home.get());
        WhiteNoiseDB db = WhiteNoiseDB.sharedInstance();

        SoundScene sound = generateSound();
        // The attachment's file name becomes the imported shareName: "My Noise.wna" is expected
        // back as "My Noise".
        File archive = saveAttachment(home.get(), sound, "My Noise.wna");
        // Deleted so the import must recreate the scene under the same uid.
        engine.deleteScene(sound);
        open(home, archive, () -> engine.isPlaying() && sound.uid.equals(engine.getPlayItem().scene().uid));
        assertEquals("My Noise", db.getScene(sound.uid).getDataString("shareName", ""));

        // First scene of type 1, loaded with its sounds so the volume change is written into the
        // archive.
        SoundScene mix = db.getScenesByType(1).get(0);
        mix.load(db.getSounds(mix));
        // Only the second sound's volume changes; the first is expected back at 0.8.
        mix.get(1).volume = 0.25f;
        archive = saveAttachment(home.get(), mix, "Copy.wna");
        engine.deleteScene(mix);
        open(home, archive, () -> engine.isPlaying() && mix.uid.equals(engine.getPlayItem().scene().uid));
        SoundScene back = db.getScene(mix.uid);
        back.load(db.getSounds(back));
        assertEquals(2, back.size());
        assertEquals(mix.get(1).uid, back.get(1).uid);
        assertEquals(0.8f, back.get(0).volume, 1e-6);
        assertEquals(0.25f, back.get(1).volume, 1e-6);

        File junk = new File(Files.createTempDirectory("mail").toFile(), "junk.wna");
        Files.write(junk.toPath(), "no archive".getBytes());
        // Waits until the progress dialog has given way to a showing dialog, which must carry the
        // missing-sound-info error.
        open(home, junk, () -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog) && ShadowDialog.getLatestDialog().isShowing());
        assertEquals(home.get().getString(R.string.error_sound_info_missing), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void exportThroughTheFolderPickerWritesTheArchiveThere() throws Exception {
        MainActivity home = startHome().get();
        ProviderInfo info = new ProviderInfo();
        // The authority the picker result below names; Folder answers for it.
        info.authority = "test.folder";
        Robolectric.buildContentProvider(Folder.class).create(info);
        // Set after the provider is created but before any call reaches it, since Folder reads it
        // on every call.
        Folder.root = Files.createTempDirectory("picked").toFile();

        SoundScene mix = WhiteNoiseDB.sharedInstance().getScenesByType(1).get(0);
        choose(home, mix, R.string.share_export_sound);
        // Export asks for a folder first, through the tree picker.
        Intent picker = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        // Document id "." makes Folder resolve the tree to root itself.
        Uri tree = DocumentsContract.buildTreeDocumentUri("test.folder", ".");
        shadowOf(home).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(tree));
        await(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog)); // the export's progress
        // The archive is named by createShareName with the .wna suffix and created in root through
        // Folder.call.
        File written = new File(Folder.root, WhiteNoiseShare.createShareName(mix, ".wna"));
        assertTrue(written.length() > 0);
        assertEquals(home.getString(R.string.export_success_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    private static ActivityController<MainActivity> startHome() throws Exception {
        ((java.util.Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear(); // roots of an earlier test's app
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        idle(300);
        // Removing it here means later getNextStartedActivity calls see only activities the share
        // flow starts.
        shadowOf(home.get()).getNextStartedActivity(); // the first-run help screen
        return home;
    }

    /** Saves a noise in the generator as a user would; returns the installed sound. */
    public static SoundScene generateSound() throws Exception {
        ActivityController<GeneratorInAppActivity> generator = Robolectric.buildActivity(GeneratorInAppActivity.class).setup();
        GeneratorConfig[] saved = new GeneratorConfig[1];
        GeneratorService.getInstance(generator.get()).addListener(new GeneratorService.GenerateListener() {
            public void onBeforeGenerate(GeneratorService service, GeneratorConfig config) {}
            // Preview generations are skipped, so only the saved config is kept.
            public void onGenerated(GeneratorService service, GeneratorConfig config) { if (!config.isPreview()) saved[0] = config; }
        });
        shadowOf(generator.get()).clickMenuItem(R.id.Menu_Save);
        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(generator.get());
        // Up to 400 rounds of 25 ms; the saved scene must also be the engine's current play item,
        // meaning it has been installed.
        for (int i = 0; i < 400 && (saved[0] == null || !saved[0].getScene().equals(engine.getPlayItem().scene())); i++) idle(25);
        generator.pause().stop().destroy();
        return saved[0].getScene();
    }

    /** Picks the share action with the given label for the scene. */
    private static void choose(MainActivity home, SoundScene scene, int label) throws Exception {
        WhiteNoiseShare.showShareActions(home, scene);
        AlertDialog actions = ShadowAlertDialog.getLatestAlertDialog();
        ListView list = actions.getListView();
        for (int i = 0; i < list.getCount(); i++) {
            // Clicks every item whose label matches; the loop does not stop at the first.
            if (home.getString(label).equals(list.getItemAtPosition(i).toString())) shadowOf(actions).clickOnItem(i);
        }
        // Done when an activity was started, such as the mail chooser or folder picker, or when a
        // new dialog other than a progress dialog became the latest.
        await(() -> shadowOf(home).peekNextStartedActivity() != null
                || ShadowDialog.getLatestDialog() != actions && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
    }

    /** Sends the scene by e-mail and saves the attachment under a new name, as a mail app would. */
    public static File saveAttachment(MainActivity home, SoundScene scene, String name) throws Exception {
        choose(home, scene, R.string.share_email_sound);
        AlertDialog large = ShadowAlertDialog.getLatestAlertDialog();
        // The latest alert may be the actions list rather than a size warning; a dialog that is
        // not showing is skipped.
        if (large.isShowing()) {
            large.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // "Send" despite the size
            idle(200);
        }
        // The started activity is a chooser: the send intent is in its EXTRA_INTENT and the
        // archive URI in that intent's EXTRA_STREAM.
        Intent mail = shadowOf(home).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        File file = new File(Files.createTempDirectory("mail").toFile(), name);
        // Reads through the content resolver, then copies under the given name, replacing any file
        // already there.
        try (InputStream in = home.getContentResolver().openInputStream(mail.getParcelableExtra(Intent.EXTRA_STREAM))) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return file;
    }

    /** Opens the file as Android would (to the activity whose filter takes it), then waits for the outcome. */
    private static void open(ActivityController<MainActivity> home, File file, BooleanSupplier outcome) throws Exception {
        idle(500);
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.fromFile(file));
        // Proves the manifest's intent filter accepts a file URI for VIEW before the intent is
        // delivered.
        assertEquals(MainActivity.class.getName(), home.get().getPackageManager().resolveActivity(view, 0).activityInfo.name);
        // Delivered to the running home activity through newIntent; setClass makes the intent
        // explicit.
        home.newIntent(view.setClass(home.get(), MainActivity.class));
        await(outcome);
    }

    private static void await(BooleanSupplier condition) throws Exception {
        // Up to 800 rounds of 25 ms, about 20 s; the final assert fails the test on timeout.
        for (int i = 0; i < 800 && !condition.getAsBoolean(); i++) idle(25);
        assertTrue(condition.getAsBoolean());
    }

    private static void idle(int millis) throws Exception {
        // Integer division: idle(300) runs 12 rounds, and anything under 25 runs none.
        for (int i = 0; i < millis / 25; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25); // imports and exports run on their own threads
        }
    }

    /** The folder the user picks in the system's document picker (the provider calls DocumentFile makes). */
    public static class Folder extends ContentProvider {
        /**
         * Static, so the instance Robolectric creates and the test share one directory.
         */
        static File root;

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Document ids are paths under root; "." is root itself.
            File f = new File(root, DocumentsContract.getDocumentId(uri));
            Object[] row = new Object[projection.length];
            for (int i = 0; i < row.length; i++) {
                // Fills each requested column: MIME type is the directory type for a folder, flags
                // allow creating and deleting, and every other column, including id and display
                // name, gets the file name.
                row[i] = projection[i].equals(Document.COLUMN_MIME_TYPE) ? (f.isDirectory() ? Document.MIME_TYPE_DIR : "application/whitenoise")
                        : projection[i].equals(Document.COLUMN_FLAGS) ? Document.FLAG_DIR_SUPPORTS_CREATE | Document.FLAG_SUPPORTS_DELETE : f.getName();
            }
            MatrixCursor c = new MatrixCursor(projection);
            // A missing file gives an empty cursor, which reads as no such document.
            if (f.exists()) c.addRow(row);
            return c;
        }

        @Override
        public Bundle call(String method, String arg, Bundle in) { // DocumentsContract.createDocument
            String name = in.getString(Document.COLUMN_DISPLAY_NAME);
            try {
                new File(root, name).createNewFile();
            } catch (IOException e) {
                // Wraps the checked exception, since call cannot throw IOException.
                throw new IllegalStateException(e);
            }
            Bundle out = new Bundle();
            out.putParcelable("uri", DocumentsContract.buildDocumentUriUsingTree(in.getParcelable("uri"), name));
            return out;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // parseMode turns a mode string such as "w" or "rw" into open flags for the file under
            // root.
            return ParcelFileDescriptor.open(new File(root, DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.parseMode(mode));
        }
    }
}
