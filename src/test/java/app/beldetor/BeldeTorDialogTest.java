/*
 * Tests the details dialog in Robolectric. First it opens details for the playing sound and checks
 * the name and the hidden actions row. Then it copies the first mix, checks that the group grew
 * and a toast appeared, reopens details on the first row, and deletes the copy. Finally it checks
 * that the database and the list are back to the old count.
 */
package app.beldetor;

import static app.catalog.CatalogListFragmentTest.openCatalog;
import static app.catalog.CatalogListFragmentTest.tab;
import static com.zenvira.whitenoise.app.mixes.MixCreateFragmentTest.home;
import static com.zenvira.whitenoise.app.mixes.MixCreateFragmentTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import com.zenvira.whitenoise.library.WhiteNoiseEngine;
import com.zenvira.whitenoise.library.database.WhiteNoiseDB;
import com.zenvira.whitenoise.library.database.model.SoundScene;
import com.zenvira.whitenoise.lite.MainActivity;
import com.zenvira.whitenoise.lite.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BeldeTorDialogTest {

    /**
     * Opens catalog tab 1 and clicks the context button of the first laid-out row. The idle wait
     * lets the dialog show before getLatestDialog reads it.
     */
    private static Dialog infoOfFirstRow(MainActivity home) throws InterruptedException {
        ListView mixes = ((ListFragment) openCatalog(home, 1)).getListView();
        mixes.getChildAt(0).findViewById(R.id.context_button).performClick();
        idle(1000);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void detailsShowASoundAndCopyThenDeleteAUserMix() throws Exception {
        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(RuntimeEnvironment.getApplication());
        WhiteNoiseDB db = WhiteNoiseDB.sharedInstance();
        MainActivity home = home(engine);
        home.findViewById(R.id.info_button).performClick();
        idle(1000);
        Dialog details = ShadowDialog.getLatestDialog();
        assertTrue(details.isShowing());
        assertEquals(engine.getPlayItem().scene().localizedName(), ((TextView) details.findViewById(R.id.name)).getText().toString());
        assertEquals(View.GONE, details.findViewById(R.id.actions_row).getVisibility()); // a shipped sound can't be deleted
        details.dismiss();

        // Baseline count, used to compare after the copy and again after the delete.
        int mixes = db.getGroup("mixes").size();
        infoOfFirstRow(home).findViewById(R.id.copy).performClick();
        idle(1000);
        assertEquals(mixes + 1, db.getGroup("mixes").size());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Copied"));
        // Expects the copy at index 0 of the group, the same row that infoOfFirstRow opens next.
        SoundScene copy = db.getGroup("mixes").get(0);

        home.getOnBackPressedDispatcher().onBackPressed();
        idle(1000);
        // The first row must now be the copy, which the name check confirms.
        details = infoOfFirstRow(home);
        assertEquals(copy.localizedName(), ((TextView) details.findViewById(R.id.name)).getText().toString());
        details.findViewById(R.id.delete).performClick();
        idle(1000);
        assertFalse(details.isShowing());
        // Checks the database directly. The next two asserts check the group size and then the
        // visible list, so the UI must have refreshed after the delete.
        assertNull(db.getScene(copy.uid));
        assertEquals(mixes, db.getGroup("mixes").size());
        assertEquals(mixes, ((ListFragment) tab(home, 1)).getListView().getCount());
    }
}
