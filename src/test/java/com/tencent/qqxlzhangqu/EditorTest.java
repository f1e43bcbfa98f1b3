/*
 * Opens form 5 through game state 1, runs frames until text box 1 of that form has an Android
 * editor in the activity's ViewManager, then closes the form and checks that the editor is gone
 * after one more frame.
 */
package com.tencent.qqxlzhangqu;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The Android editors over a form's text boxes go with the form. */
@RunWith(RobolectricTestRunner.class)
public class EditorTest {
    private CGame game;
    private Canvas canvas;

    /**
     * Idles the main looper before and after the frame, so view changes posted to the UI thread
     * have run by each check.
     */
    private void frame() {
        shadowOf(Looper.getMainLooper()).idle();
        CGame.beginFrame();
        game.update();
        CGame.endFrame();
        CGame.paint(canvas);
        game.afterPaint();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void closingAFormRemovesTheEditorsOfItsTextBoxes() {
        // Drops the kept CGame so getGame builds one with this activity.
        GameView.game = null;
        QQXL activity = Robolectric.buildActivity(QQXL.class).setup().get();
        game = GameView.getGame();
        canvas = new Canvas(Bitmap.createBitmap(480, 320, Bitmap.Config.RGB_565));
        canvas.save(Canvas.CLIP_SAVE_FLAG);
        CGame.changeState(1);
        frame();
        frame();
        ViewManager views = activity.getViewManager();
        assertNotNull(views.findEdit(5, 1));

        CGame.closeForm(5);
        frame();
        assertNull(views.findEdit(5, 1));
    }
}
