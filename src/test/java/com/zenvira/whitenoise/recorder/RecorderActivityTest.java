/*
 * Robolectric tests drive RecorderActivity as a user would: record from the AppHost.Microphone
 * source, step through the ViewPager's pages with NextButton, name the sound and save it. They
 * then check the saved scene in WhiteNoiseDB and in the playing WhiteNoiseEngine, that editing
 * keeps the name and uid, that a 64-character name is saved, and how a gallery pick is handled
 * when it has a picture and when it has none. Each tap idles the main looper, and each wait polls
 * on the wall clock because the recorder's timers and the database run on their own threads.
 * record() has to come first in every flow that saves a sound.
 */
package com.zenvira.whitenoise.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.zenvira.whitenoise.common.WhiteNoiseData;
import com.zenvira.whitenoise.library.R;
import com.zenvira.whitenoise.library.SoundInfoUtils;
import com.zenvira.whitenoise.library.WhiteNoiseEngine;
import com.zenvira.whitenoise.library.database.WhiteNoiseDB;
import com.zenvira.whitenoise.library.database.model.SoundScene;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import host.AppHost;

@RunWith(RobolectricTestRunner.class)
public class RecorderActivityTest {

    @Before
    public void microphone() {
        // Runs before each test: the package manager reports a microphone, RECORD_AUDIO is
        // granted, and AudioRecord reads a sine tone from AppHost.Microphone at the pace of real
        // time.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ShadowAudioRecord.setSource(new AppHost.Microphone());
    }

    @Test
    public void recordingNamedAndSavedIsANewSoundThatPlays() throws Exception {
        RecorderActivity recorder = record();
        tap(recorder, R.id.NextButton); // photo
        tap(recorder, R.id.NextButton); // map: no Play services here
        assertEquals("Map unavailable", ((TextView) page(recorder).findViewById(R.id.LocationLabel)).getText().toString());
        tap(recorder, R.id.NextButton); // details
        // On the details page with the title still empty, Next shows an error dialog and the
        // recorder does not finish.
        tap(recorder, R.id.NextButton); // no name yet: refused
        assertEquals(recorder.getString(R.string.error_recorder_missing_title), ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        assertFalse(recorder.isFinishing());
        ((TextView) page(recorder).findViewById(R.id.TitleField)).setText("Hum");
        // With a title set, Next saves the sound and finishes; the save ends off the main thread,
        // so the test waits for it.
        tap(recorder, R.id.NextButton);
        waitFor(recorder::isFinishing);

        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(recorder);
        // The new sound starts playing, so the engine's play item is the scene just saved.
        waitFor(engine::isPlaying);
        SoundScene saved = engine.getPlayItem().scene();
        assertEquals("Hum", saved.name);
        // Opens the data file of the scene's first sound; it is closed at the end of the test.
        WhiteNoiseData data = SoundInfoUtils.openSoundDataFile(recorder, WhiteNoiseDB.sharedInstance().getSounds(saved).get(0));
        assertTrue(data.getDuration(0) > 1); // 2 s or more recorded, less the half second folded into the loop
        // The engine's stream 0 must report the file's own duration, within 1e-6.
        assertEquals(data.getDuration(0), engine.getDurationForStream(0), 1e-6);
        data.close();
    }

    @Test
    @Config(qualifiers = "land")
    public void theRingKeepsTheWidthOfItsPlaceOnAWideScreen() {
        // Built in landscape through the qualifier, then idled so layout has given the ring its
        // size.
        RecorderActivity recorder = Robolectric.buildActivity(RecorderActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        View ring = page(recorder).findViewById(R.id.ProgressBar);
        assertTrue(ring.getWidth() > ring.getHeight());
        assertEquals(((View) ring.getParent()).getWidth(), ring.getWidth()); // its ring centred under the record button
    }

    @Test
    public void editingARecordingKeepsItsNameAndUid() throws Exception {
        // saveRecording returns the uid of the scene it saved, taken from the engine's play item.
        String uid = saveRecording("Rain");
        // The "soundId" extra opens the recorder on an existing scene instead of a new recording.
        Intent edit = new Intent(RuntimeEnvironment.getApplication(), RecorderActivity.class).putExtra("soundId", uid);
        RecorderActivity recorder = Robolectric.buildActivity(RecorderActivity.class, edit).setup().get();
        tap(recorder, R.id.NextButton); // from the photo page: editing has no sound page
        tap(recorder, R.id.NextButton);
        // On the details page the title field is filled with the saved name.
        assertEquals("Rain", ((TextView) page(recorder).findViewById(R.id.TitleField)).getText().toString());
        tap(recorder, R.id.NextButton);
        waitFor(recorder::isFinishing);
        // Exactly one scene named "Rain" means the edit updated the scene instead of adding a
        // second one, and it is still found under the same uid.
        long named = WhiteNoiseDB.sharedInstance().getScenes().stream().filter(s -> "Rain".equals(s.name)).count();
        assertEquals(1, named);
        assertEquals("Rain", WhiteNoiseDB.sharedInstance().getScene(uid).name);
    }

    @Test
    public void aNameOfTheFullSixtyFourCharactersIsSaved() throws Exception {
        String name = "Rain on a tin roof at night with a distant train and far thunder";
        assertEquals(64, name.length()); // the title field's limit
        assertEquals(name, WhiteNoiseDB.sharedInstance().getScene(saveRecording(name)).name);
    }

    @Test
    public void photoPickedFromTheGalleryIsSavedWithTheSound() throws Exception {
        RecorderActivity recorder = record();
        tap(recorder, R.id.NextButton);
        tap(recorder, R.id.PhotoView); // no camera here: the gallery opens at once
        Intent pick = shadowOf(recorder).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Writes a 40×30 PNG into the cache folder and answers the pick with its file URI.
        File picture = new File(recorder.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(recorder).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        // Once a picture is set, the page's label changes to the recorder_set_focus text.
        assertEquals(recorder.getString(R.string.recorder_set_focus), ((TextView) page(recorder).findViewById(R.id.TitleLabel)).getText().toString());
        // Two more Next taps: past the map page, then onto the details page.
        tap(recorder, R.id.NextButton);
        tap(recorder, R.id.NextButton);
        ((TextView) page(recorder).findViewById(R.id.TitleField)).setText("Hum");
        tap(recorder, R.id.NextButton);
        waitFor(recorder::isFinishing);
        SoundScene saved = WhiteNoiseEngine.sharedInstance(recorder).getPlayItem().scene();
        // The scene's image is stored as a dot-prefixed JPEG named by the scene's uid.
        assertTrue(SoundInfoUtils.findImageForScene(recorder, saved).endsWith("/." + saved.uid + ".jpg"));
    }

    @Test
    public void aGalleryAnswerWithoutAPictureShowsAnErrorAndTheGalleryOpensAgain() throws Exception {
        RecorderActivity recorder = record();
        tap(recorder, R.id.NextButton);
        tap(recorder, R.id.PhotoView);
        Intent pick = shadowOf(recorder).getNextStartedActivityForResult().intent;
        // RESULT_OK with no data intent, so there is no picture to read.
        shadowOf(recorder).receiveResult(pick, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();
        tap(recorder, R.id.PhotoView);
        // After the error dialog is dismissed, a new tap on the photo starts another ACTION_PICK
        // request.
        assertEquals(Intent.ACTION_PICK, shadowOf(recorder).getNextStartedActivityForResult().intent.getAction());
    }

    /** Opens the recorder as the add dialog does and records until the recorder takes the stop. */
    private static RecorderActivity record() throws Exception {
        RecorderActivity recorder = Robolectric.buildActivity(RecorderActivity.class).setup().get();
        // The first tap may raise a Do Not Disturb question, which is answered below if a dialog
        // is there.
        tap(recorder, R.id.RecordButton);
        AlertDialog dnd = (AlertDialog) ShadowDialog.getLatestDialog(); // asked once: record without DND
        if (dnd != null) dnd.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The second tap starts recording.
        tap(recorder, R.id.RecordButton);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the recorder starts after a second
        TextView title = page(recorder).findViewById(R.id.TitleLabel);
        // tap always returns true, so this condition presses RecordButton on every poll until the
        // label reads "Processing". That keeps asking for a stop until the recorder accepts it,
        // within waitFor's roughly 10 s.
        waitFor(() -> tap(recorder, R.id.RecordButton) && title.getText().toString().equals("Processing")); // 2 s at least
        View next = page(recorder).findViewById(R.id.NextButton);
        // NextButton is enabled only once processing is done, so the caller can move on at once.
        waitFor(next::isEnabled); // looped, now listening
        return recorder;
    }

    private String saveRecording(String name) throws Exception {
        RecorderActivity recorder = record();
        // Three taps lead from the record page through the photo and map pages to the details
        // page.
        for (int i = 0; i < 3; i++) tap(recorder, R.id.NextButton);
        ((TextView) page(recorder).findViewById(R.id.TitleField)).setText(name);
        tap(recorder, R.id.NextButton);
        waitFor(recorder::isFinishing);
        return WhiteNoiseEngine.sharedInstance(recorder).getPlayItem().scene().uid;
    }

    /**
     * Looks the current page up again on each call, so it follows the pager as Next moves it; the
     * page's fragment must already have a view, or findViewById on it fails.
     */
    private static View page(RecorderActivity recorder) {
        ViewPager pager = recorder.findViewById(R.id.ViewPager);
        return ((FragmentStatePagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem()).getView();
    }

    /**
     * Returns true only so it can be used inside a boolean condition; the idle runs whatever the
     * click posted.
     */
    private static boolean tap(RecorderActivity recorder, int id) {
        page(recorder).findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return true;
    }

    /** The recorder's timers and the database run on their own threads, on the wall clock. */
    private static void waitFor(BooleanSupplier condition) throws Exception {
        // Up to 200 rounds of 50 ms of real sleep plus a main looper idle, about 10 s. The final
        // assert makes a timeout fail the test.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }
}
