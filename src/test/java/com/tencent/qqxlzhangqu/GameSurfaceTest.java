package com.tencent.qqxlzhangqu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import com.tencent.qqxlzhangqu.host.BitmapSurfaceShadow;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = BitmapSurfaceShadow.class, qualifiers = "w800dp-h480dp-land-mdpi")
public class GameSurfaceTest {
    @Test
    public void renderThreadDrawsTheGameOntoTheSurface() throws Exception {
        GameView.game = null; // static: another test's game would keep that test's context
        ActivityController<QQXL> controller = Robolectric.buildActivity(QQXL.class).setup();
        BitmapSurfaceShadow screen = BitmapSurfaceShadow.of((GameView) controller.get().findViewById(R.id.gameview));
        boolean drawn = false;
        // the game's first frames may be plain: wait up to 20 s for one with more than one colour
        for (int n = 1; n < 300 && !drawn && screen.awaitFrames(n, 20000); n++) {
            Bitmap frame = screen.lastFrame();
            assertEquals(800, frame.getWidth());
            assertEquals(480, frame.getHeight());
            // the 480x320 game area, scaled by 1.5 and centred: x 40..760
            int first = frame.getPixel(40, 0);
            for (int y = 0; y < 480 && !drawn; y += 2) {
                for (int x = 40; x < 760 && !drawn; x += 2) {
                    drawn = frame.getPixel(x, y) != first;
                }
            }
        }
        controller.pause().stop().destroy();
        assertTrue("the render thread drew no frame with content onto the surface", drawn);
    }
}
