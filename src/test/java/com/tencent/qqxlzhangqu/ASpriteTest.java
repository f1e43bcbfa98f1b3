package com.tencent.qqxlzhangqu;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import java.io.ByteArrayOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** ASprite read from bytes in its documented format and painted into a Bitmap. */
@RunWith(RobolectricTestRunner.class)
public class ASpriteTest {
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    private void le(int... shorts) {
        for (int v : shorts) {
            out.write(v);
            out.write(v >> 8);
        }
    }

    /**
     * Image 4x2, red left half and blue right half. Modules: 0 red, 1 blue, 2 both. Frame 0: red at
     * (0,0), blue at (2,0); frame 1: module 2 mirrored. Animation 0: frame 0 for 3 ticks at offset
     * (5,0), then frame 1 for 1 tick. Mapping 0 draws module 0 as module 1.
     */
    private <T extends ASprite> T load(T sprite) {
        le(3);
        for (int[] m : new int[][] {{0, 0, 2, 2}, {2, 0, 2, 2}, {0, 0, 4, 2}}) {
            out.write(0);
            le(m);
        }
        le(2, 2);
        out.write(0); out.write(0); le(0, 0);
        out.write(1); out.write(0); le(2, 0);
        le(1);
        out.write(2); out.write(1); le(0, 0);
        le(1, 2, 0);
        out.write(3); le(5, 0, 1);
        out.write(1); le(0, 0);
        out.write(1);
        le(1, 1, 2);
        Bitmap img = Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888);
        img.eraseColor(Color.RED);
        img.setPixel(2, 0, Color.BLUE); img.setPixel(3, 0, Color.BLUE);
        img.setPixel(2, 1, Color.BLUE); img.setPixel(3, 1, Color.BLUE);
        img.compress(Bitmap.CompressFormat.PNG, 100, out);
        sprite.load(out.toByteArray(), 0);
        return sprite;
    }

    @Test
    public void paintsFrameModulesAtTheirOffsetsWithFlips() {
        ASprite s = load(new ASprite());
        Bitmap screen = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        Graphics g = new Graphics(new Canvas(screen));
        s.paintFrame(g, 0, 10, 10, 0);
        // mirrored, the frame stays in its box: blue left, red right
        s.paintFrame(g, 0, 10, 20, ASprite.transformFlags[1]);
        // the module's own mirror flag
        s.paintFrame(g, 1, 20, 10, 0);
        // an animation frame is moved by its offset
        s.paintAFrame(g, 0, 0, 20, 20, 0);
        assertEquals(Color.RED, screen.getPixel(10, 10));
        assertEquals(Color.BLUE, screen.getPixel(13, 11));
        assertEquals(Color.BLUE, screen.getPixel(10, 20));
        assertEquals(Color.RED, screen.getPixel(13, 21));
        assertEquals(Color.BLUE, screen.getPixel(20, 10));
        assertEquals(Color.RED, screen.getPixel(23, 10));
        assertEquals(0, screen.getPixel(24, 20));
        assertEquals(Color.RED, screen.getPixel(25, 20));
        int[] rect = new int[4];
        s.getFrameRect(rect, 0, 10, 10, 0);
        assertEquals("10 10 4 2", rect[0] + " " + rect[1] + " " + rect[2] + " " + rect[3]);
        s.getFModuleRect(0, 1, rect, 1);
        assertEquals("0 0 2 2", rect[0] + " " + rect[1] + " " + rect[2] + " " + rect[3]);
    }

    @Test
    public void frameSpritePaintsTheMappedModule() {
        FrameSprite s = load(new FrameSprite());
        s.buildIndex();
        s.setNumber(0);
        Bitmap screen = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        s.paintFrame(new Graphics(new Canvas(screen)), 0, 0, 0, 0);
        assertEquals(Color.BLUE, screen.getPixel(0, 0));
    }

    /** An unbuffered map of three 4x2 tiles (the last frame 1) scrolled to its right edge. */
    @Test
    public void unbufferedTileMapPaintsItsLastColumn() {
        TileMap map = new TileMap(8, 2, false, null, null);
        map.load(load(new ASprite()), null, new byte[] {3, 0, 1, 0}, new byte[] {0, 0, 1}, new byte[3]);
        map.scrollTo(100, 0);
        Bitmap screen = Bitmap.createBitmap(8, 2, Bitmap.Config.ARGB_8888);
        map.draw(new Graphics(new Canvas(screen)));
        assertEquals(Color.RED, screen.getPixel(0, 0));
        assertEquals(Color.BLUE, screen.getPixel(4, 0));
    }

    @Test
    public void animationTimesAdvanceAnimPlayer() {
        AnimPlayer player = new AnimPlayer(load(new ASprite()), 0, 0);
        player.playAnim(0);
        player.advance();
        player.advance();
        assertEquals(0, player.getFrame());
        player.advance();
        assertEquals(1, player.getFrame());
        player.advance();
        assertEquals(0, player.getFrame());
    }
}
