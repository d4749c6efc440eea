/*
 * Checks the generator's output as stored on disk rather than as previewed. saveAndPlay selects a
 * tab, presses Save, waits until the generated scene is the engine's current play item, then reads
 * the installed sound file back as stereo 16-bit PCM. octavePower and risingZeroCrossings measure
 * that PCM: the first sums Goertzel bin powers over one octave to test a noise's spectral slope,
 * the second estimates a tone's frequency from sign changes. A third test checks that the free
 * build hides and disables the generator entry.
 */
package com.zenvira.whitenoise.generator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;

import com.google.android.material.tabs.TabLayout;
import com.zenvira.whitenoise.common.WhiteNoiseData;
import com.zenvira.whitenoise.library.AppSettings;
import com.zenvira.whitenoise.library.R;
import com.zenvira.whitenoise.library.SoundInfoUtils;
import com.zenvira.whitenoise.library.WhiteNoiseEngine;
import com.zenvira.whitenoise.library.database.model.SoundInfo;
import com.zenvira.whitenoise.lite.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

@RunWith(RobolectricTestRunner.class)
public class GeneratorInAppActivityTest {

    @Test
    public void savedPinkNoiseHasEqualEnergyPerOctaveAndPlays() throws Exception {
        // Set before saveAndPlay builds the activity, so the generator starts with this setting.
        AppSettings.getSettings(RuntimeEnvironment.getApplication()).setIntForKey("genNoiseColor", 25); // -3 dB/octave
        short[][] pcm = saveAndPlay(0, "noise");
        // The three octaves start 100, 800 and 6400 Hz, so each ratio spans 3 octaves; pink noise
        // keeps power per octave level, so both ratios should sit within 1.5 dB of 0.
        double low = octavePower(pcm[0], 100), mid = octavePower(pcm[0], 800), high = octavePower(pcm[0], 6400);
        assertEquals(0, 10 * Math.log10(mid / low), 1.5); // white would give +9 dB, brown -9 dB
        assertEquals(0, 10 * Math.log10(high / mid), 1.5);
    }

    @Test
    public void savedBeatIs440HzLeftAnd444HzRightAndPlays() throws Exception {
        AppSettings settings = AppSettings.getSettings(RuntimeEnvironment.getApplication());
        settings.setIntForKey("genBeatFrequency", 442);
        settings.setIntForKey("genBinauralBeat", 4);
        short[][] pcm = saveAndPlay(1, "binaural");
        // One rising crossing per cycle, so crossings times 44100 over the frame count gives Hz;
        // e.g. 880 crossings in 88200 frames (2 s) gives 440. The expected pair splits the 442
        // centre by half the beat of 4 each way.
        assertEquals(440, risingZeroCrossings(pcm[0]) * 44100.0 / pcm[0].length, 0.5);
        assertEquals(444, risingZeroCrossings(pcm[1]) * 44100.0 / pcm[1].length, 0.5);
    }

    @Test
    public void freeBuildAddDialogOffersNoGeneratorAndNoUpsell() {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(home).getNextStartedActivity(); // the first-run help screen
        home.findViewById(R.id.toolbar_first_group).performClick(); // Create
        Dialog add = ShadowDialog.getLatestDialog();
        View generator = add.findViewById(R.id.add_generator_button);
        assertEquals(View.GONE, generator.getVisibility());
        // performClick returns false when no click listener ran, so the hidden button also does
        // nothing when clicked directly.
        assertFalse(generator.performClick());
        app.tracking.AppUtils.openGenerator(home);
        // The direct call must start no activity either.
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    /** Presses the tab and the Save item as a user would; returns the installed sound's left and right samples. */
    private static short[][] saveAndPlay(int tab, String type) throws Exception {
        ActivityController<GeneratorInAppActivity> controller = Robolectric.buildActivity(GeneratorInAppActivity.class).setup();
        GeneratorInAppActivity activity = controller.get();
        ((TabLayout) activity.findViewById(R.id.tabGroup)).getTabAt(tab).select();
        shadowOf(Looper.getMainLooper()).idle(); // the preview
        // One-element array so the anonymous listener can store the config it receives.
        GeneratorConfig[] saved = new GeneratorConfig[1];
        GeneratorService.GenerateListener listener = new GeneratorService.GenerateListener() {
            public void onBeforeGenerate(GeneratorService service, GeneratorConfig config) {}
            public void onGenerated(GeneratorService service, GeneratorConfig config) { saved[0] = config; }
        };
        GeneratorService.getInstance(activity).addListener(listener);
        shadowOf(activity).clickMenuItem(R.id.Menu_Save);
        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(activity);
        // Up to 400 rounds: done once a config has arrived and its scene is the one the engine now
        // holds as its play item.
        for (int i = 0; i < 400 && (saved[0] == null || !saved[0].getScene().equals(engine.getPlayItem().scene())); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25); // the database installs the scene on its own threads
        }
        GeneratorService.getInstance(activity).removeListener(listener);
        // Saving closes the generator; the controller is then wound down so the engine must keep
        // playing without it.
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();
        assertTrue(engine.isPlaying());
        SoundInfo sound = engine.getPlayItem().scene().get(0);
        assertEquals(type, sound.getDataString("generatorType", ""));
        WhiteNoiseData data = SoundInfoUtils.openSoundDataFile(activity, sound);
        WhiteNoiseData.WNDSoundHeader header = data.getSound(0);
        assertEquals(1, header.format);
        // The read loop below relies on these: 16 bits and 2 channels make each frame 4 bytes,
        // left sample first, little-endian.
        assertEquals(16, header.bits);
        assertEquals(2, header.channels);
        assertEquals(data.getDuration(0), engine.getDurationForStream(0), 1e-6);
        byte[] bytes = data.getBytesForSound(0);
        data.close();
        ByteBuffer frames = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        // Frames are bytes.length / 4; a trailing partial frame would be dropped.
        short[][] pcm = new short[2][bytes.length / 4];
        for (int i = 0; i < pcm[0].length; i++) {
            pcm[0][i] = frames.getShort();
            pcm[1][i] = frames.getShort();
        }
        return pcm;
    }

    /** Power of the octave [from, 2 from) Hz, summed over 32 blocks of 4096 frames (Goertzel per bin). */
    private static double octavePower(short[] x, double from) {
        int n = 4096;
        double sum = 0;
        for (int k = (int) Math.ceil(from * n / 44100); k < 2 * from * n / 44100; k++) {
            // Goertzel coefficient 2cos(2πk/n) for bin k.
            double c = 2 * Math.cos(2 * Math.PI * k / n);
            for (int b = 0; b < 32 * n; b += n) {
                double s1 = 0, s2 = 0;
                for (int i = 0; i < n; i++) {
                    double s = x[b + i] + c * s1 - s2;
                    s2 = s1;
                    s1 = s;
                }
                // s1² + s2² − c·s1·s2 after the block's last sample is the squared magnitude of
                // bin k for that block.
                sum += s1 * s1 + s2 * s2 - c * s1 * s2;
            }
        }
        return sum;
    }

    /**
     * A sample rising from negative to zero or above counts once; a clean sine crosses this way
     * once per cycle.
     */
    private static int risingZeroCrossings(short[] x) {
        int count = 0;
        for (int i = 1; i < x.length; i++) {
            if (x[i - 1] < 0 && x[i] >= 0) count++;
        }
        return count;
    }
}
