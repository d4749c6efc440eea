/*
 * Opens a stock mix in the mix pad, drags its first sound with a down, move and up touch sequence,
 * and checks that the sound's x, the engine's live stream position and the saved mix all agree. It
 * reuses the activity, looper and current-fragment helpers of MixCreateFragmentTest.
 */
package com.zenvira.whitenoise.app.mixes;

import static com.zenvira.whitenoise.app.mixes.MixCreateFragmentTest.current;
import static com.zenvira.whitenoise.app.mixes.MixCreateFragmentTest.home;
import static com.zenvira.whitenoise.app.mixes.MixCreateFragmentTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;

import com.zenvira.whitenoise.library.R;
import com.zenvira.whitenoise.library.WhiteNoiseEngine;
import com.zenvira.whitenoise.library.database.WhiteNoiseDB;
import com.zenvira.whitenoise.library.database.model.SoundInfo;
import com.zenvira.whitenoise.library.database.model.SoundScene;
import com.zenvira.whitenoise.lite.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.tracking.AppUtils;

@RunWith(RobolectricTestRunner.class)
public class MixPadFragmentTest {

    @Test
    public void draggingASoundMovesItsStreamAndIsKept() throws Exception {
        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(RuntimeEnvironment.getApplication());
        MainActivity home = home(engine);
        WhiteNoiseDB db = WhiteNoiseDB.sharedInstance();
        // The first stored scene of type 1 is the mix opened for editing.
        SoundScene stock = db.getScenesByType(1).get(0);

        // The details dialog's edit button opens the mix pad, which plays the mix.
        AppUtils.openMixEditor(home, stock, false);
        idle(1500);
        assertTrue(current(home) instanceof MixPadFragment);
        assertTrue(engine.isPlaying());
        SoundInfo sound = engine.getPlayItem().scene().get(0);
        float before = sound.x;

        // The square pad fills the width: a sound at x sits at (1 + x) * width / 2.
        MixPadView pad = home.findViewById(R.id.mix_pad_view);
        // A draw pass onto an offscreen bitmap runs before the touches, as it would for a pad on
        // screen.
        pad.draw(new Canvas(Bitmap.createBitmap(pad.getWidth(), pad.getHeight(), Bitmap.Config.ARGB_8888)));
        // Pad coordinates run from -1 to 1: on a 400 px pad, x = -0.5 sits at (1 - 0.5) × 400 / 2
        // = 100 px.
        float px = (1 + before) * pad.getWidth() / 2f, py = (1 + sound.y) * pad.getHeight() / 2f;
        // The full width spans 2 pad units, so an eighth of it is 0.25: on a 400 px pad, 50 px.
        float dx = pad.getWidth() / 8f;
        // All three events share downTime 0 with event times 0, 100 and 200 ms, so the view sees
        // them as one gesture.
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, px, py, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_MOVE, px + dx, py, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 200, MotionEvent.ACTION_UP, px + dx, py, 0));
        idle(300);

        assertEquals(before + 0.25f, sound.x, 0.01f);
        // The engine's stream position is expected to follow the sound's new x at once, not only
        // after saving.
        assertEquals(sound.x, engine.getStreamCurrentX(sound.streamIndex), 0.001f);

        // Leaving the pad saves the mix; the stored mix has the new place.
        home.onBackPressed();
        idle(1000);
        SoundScene stored = db.getScene(stock.uid);
        // A scene fetched from the database is checked only after its sounds are loaded from their
        // own records.
        stored.load(db.getSounds(stored));
        assertEquals(sound.x, stored.get(0).x, 0.001f);
    }
}
