/*
 * Builds two shareable archives, a lone sound and a mix of one stock sound and one new sound,
 * moves them into the public Downloads folder, and deletes their scenes. It then checks that the
 * catalog's imports tab finds both archives and that its import-all action reinstalls them. Waits
 * go through the local idle, which drains the main looper and also sleeps so work on other threads
 * can advance. find searches the fragment tree recursively because ImportFragment sits inside
 * nested child managers. Bounded loops such as 800 passes of 25 ms give background work up to
 * about twenty seconds.
 */
package app.catalog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.ListFragment;

import com.google.android.material.tabs.TabLayout;
import com.zenvira.library.BackgroundTask;
import com.zenvira.whitenoise.library.R;
import com.zenvira.whitenoise.library.SoundInfoUtils;
import com.zenvira.whitenoise.library.WhiteNoiseEngine;
import com.zenvira.whitenoise.library.WhiteNoiseShare;
import com.zenvira.whitenoise.library.WhiteNoiseShareTest;
import com.zenvira.whitenoise.library.database.WhiteNoiseDB;
import com.zenvira.whitenoise.library.database.model.SoundScene;
import com.zenvira.whitenoise.lite.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ImportFragmentTest {

    @Test
    public void importAllInstallsEveryArchiveInDownloads() throws Exception {
        ((java.util.Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear(); // roots of an earlier test's app
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(300);
        shadowOf(home).getNextStartedActivity(); // the first-run help screen
        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(home);
        WhiteNoiseDB db = WhiteNoiseDB.sharedInstance();
        // A new sound on its own, and a new mix of a stock sound and a sound new to this device.
        SoundScene single = WhiteNoiseShareTest.generateSound(), sound = WhiteNoiseShareTest.generateSound();
        SoundScene mix = SoundInfoUtils.createMix();
        // A one-slot array lets the anonymous callback set a flag that the wait loop reads, since
        // a captured local variable must be effectively final.
        boolean[] saved = new boolean[1];
        SoundInfoUtils.addMixSounds(mix, Arrays.asList(db.getSounds(db.getGroup("sounds").get(0)).get(0), db.getSounds(sound).get(0)), new BackgroundTask.Callback() {
            public void onTaskCompleted() { saved[0] = true; }
        });
        // Waits up to 400 passes of 25 ms, about ten seconds, for the mix's sounds to be saved
        // before the mix is exported.
        for (int i = 0; i < 400 && !saved[0]; i++) idle(25);
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // Gives the moves below an existing folder to land in.
        downloads.mkdirs();
        for (SoundScene scene : Arrays.asList(single, mix)) { // e-mailed to this device and saved in Downloads
            // Each archive is named from its scene with the .wna extension, and the Downloads copy
            // keeps that name.
            String name = WhiteNoiseShare.createShareName(scene, ".wna");
            Files.move(WhiteNoiseShareTest.saveAttachment(home, scene, name).toPath(), new File(downloads, name).toPath());
        }
        // Deleting sound as well means the mix's import must bring that sound back. The stock
        // sound stays installed.
        for (SoundScene scene : Arrays.asList(single, mix, sound)) engine.deleteScene(scene);
        idle(500);

        home.findViewById(R.id.toolbar_third_group).performClick(); // Library
        idle(500);
        TabLayout tabs = home.findViewById(R.id.tab_layout);
        tabs.getTabAt(3).select(); // Imports
        // Polls until the imports fragment exists and lists at least one row, because the
        // Downloads scan finishes later. find runs again each pass since the fragment may not
        // exist yet.
        for (int i = 0; i < 800 && (find(home.getSupportFragmentManager()) == null || find(home.getSupportFragmentManager()).getListView().getCount() == 0); i++) idle(25);
        assertEquals(2, find(home.getSupportFragmentManager()).getListView().getCount());
        shadowOf(home).clickMenuItem(R.id.menu_import_all);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Keeps waiting while the confirm dialog is still the latest or a progress dialog is
        // showing. The result is a new alert whose message holds the imported count 2.
        for (int i = 0; i < 800 && (ShadowAlertDialog.getLatestAlertDialog() == ask || ShadowDialog.getLatestDialog() instanceof ProgressDialog); i++) idle(25);
        assertEquals(home.getString(R.string.import_successfully_completed, 2), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        ListView sounds = ((ListFragment) CatalogListFragmentTest.tab(home, 0)).getListView();
        // The imported sounds head the sounds list, sound at 0 and single at 1, and the mix heads
        // the mixes list.
        assertEquals(sound.uid, ((SoundScene) sounds.getItemAtPosition(0)).uid);
        assertEquals(single.uid, ((SoundScene) sounds.getItemAtPosition(1)).uid);
        assertEquals(mix.uid, ((SoundScene) ((ListFragment) CatalogListFragmentTest.tab(home, 1)).getListView().getItemAtPosition(0)).uid);
    }

    private static ImportFragment find(FragmentManager fragments) {
        for (Fragment f : fragments.getFragments()) {
            // Depth-first: each fragment is either the match or is searched through its own child
            // manager. The method returns null when nothing matches.
            ImportFragment found = f instanceof ImportFragment ? (ImportFragment) f : find(f.getChildFragmentManager());
            if (found != null) return found;
        }
        return null;
    }

    private static void idle(int millis) throws Exception {
        // Runs millis/25 passes, so idle(300) makes twelve drains and sleeps. Any value under 25
        // does nothing.
        for (int i = 0; i < millis / 25; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25); // imports and exports run on their own threads
        }
    }
}
