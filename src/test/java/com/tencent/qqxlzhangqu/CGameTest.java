package com.tencent.qqxlzhangqu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The game as QQXL builds it: frames run and draw, input reaches the top form, the form stack and texts. */
@RunWith(RobolectricTestRunner.class)
public class CGameTest {
    private CGame game;
    private Bitmap buffer;
    private Canvas canvas;

    @Before
    public void startGame() {
        // GameView keeps the first CGame for good; each test builds its own with this test's context,
        // so packs and texts another test loaded through GLLib are replaced.
        GameView.game = null;
        Robolectric.buildActivity(QQXL.class).setup();
        game = GameView.getGame();
        buffer = Bitmap.createBitmap(480, 320, Bitmap.Config.RGB_565);
        canvas = new Canvas(buffer);
        canvas.save(Canvas.CLIP_SAVE_FLAG);
        CGame.changeState(0);
    }

    /** One frame as RenderThread runs it. */
    private void frame() {
        CGame.beginFrame();
        game.update();
        CGame.endFrame();
        CGame.paint(canvas);
        game.afterPaint();
    }

    private int nonBlackPixels(int x, int y, int w, int h) {
        int n = 0;
        for (int i = x; i < x + w; i++) {
            for (int j = y; j < y + h; j++) {
                if ((buffer.getPixel(i, j) & 0xFFFFFF) != 0) {
                    n++;
                }
            }
        }
        return n;
    }

    @Test
    public void framesDrawTheLoadingScreenThenTheLoginForm() {
        frame();
        assertNotNull(CGame.findForm(0));
        // the loading label is drawn in the middle of the screen
        assertTrue(nonBlackPixels(140, 140, 200, 40) > 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        frame();
        assertEquals(1, CGame.gameState);
        assertNull(CGame.findForm(0));
        assertNotNull(CGame.findForm(5));
        assertTrue(CGame.getWidget(5, 1) instanceof CTextBox);
        // text is measured with the font it is drawn with (16 px), not with the last one built (12 px)
        Paint paint = new Paint();
        paint.setTextSize(16);
        CGame.fontSprites[0].measure("Account");
        assertEquals(paint.measureText("Account"), CFont.getTextWidth(), 7);
    }

    @Test
    public void aKeyReachesTheTopFormsButton() {
        frame();
        CGame.showDialog("Title", "Text", CGame.makeCommand(2, new int[] {5}), null);
        assertNotNull(CGame.findForm(1001));
        // the dialog's buttons are bound on its first update
        frame();
        // left soft key (Android key code 1) fires the dialog's OK, whose command opens form 5
        CGame.keyPressed(1, null);
        frame();
        CGame.keyReleased(1, null);
        frame();
        assertNull(CGame.findForm(1001));
        assertNotNull(CGame.findForm(5));
    }

    @Test
    public void aTapReachesTheTopFormsButton() {
        frame();
        CGame.showDialog(null, "Text", null, CGame.dialogCommand(8));
        frame();
        // Cancel sits at 260,195 (110 x 32); its command goes back to the login screen
        game.pointerPressed(300, 210);
        frame();
        game.pointerReleased(300, 210);
        frame();
        assertNull(CGame.findForm(1001));
        assertEquals(1, CGame.gameState);
    }

    @Test
    public void formStackOpensSubFormsOverFormsAndClosesTheTopOne() {
        CGame.changeState(1);
        assertEquals(1, CGame.formStack.size());
        CGame.openDialog(1, null);
        assertEquals(2, CGame.formStack.size());
        assertEquals(1001, ((CForm) CGame.formStack.lastElement()).getState());
        // sub-form 1 and main form 1 share the id; the topmost one closes
        CGame.closeForm(1);
        assertEquals(1, CGame.formStack.size());
        assertNotNull(CGame.findForm(5));
        CGame.changeState(0);
        assertNull(CGame.findForm(5));
        assertNotNull(CGame.findForm(0));
        assertEquals(1, CGame.previousState);
    }

    @Test
    public void textsAreFormattedWithColourCodesAndParameters() {
        assertEquals("The value must not exceed 9.", CGame.replaceToken(2067, "%t", "9"));
        assertEquals("\\\u0003red\\\\", CGame.colorText("red", 3, false));
        assertEquals("^\\\u0002x\\\\^", CGame.colorText("x", 2, true));
        assertEquals("1,234,567", CGame.formatNumber(1234567));
        assertEquals("1:02:05", CGame.formatTime(3725));
        assertEquals("12.34%", CGame.formatPercent(1234));
        // the colour code switches the font to page 3 (red) for the coloured part only
        Graphics g = new Graphics(canvas);
        CGame.resetClip(g);
        CGame.fillRect(g, 0, 0, 480, 320, 0xFF000000);
        CGame.drawText(g, CGame.fonts[0], 0, "WW" + CGame.colorText("WW", 3, false), 0, 0, 20, false);
        boolean red = false;
        boolean white = false;
        for (int x = 0; x < 100; x++) {
            for (int y = 0; y < 30; y++) {
                int p = buffer.getPixel(x, y);
                red |= (p & 0xFF0000) > 0xC00000 && (p & 0xFF00) < 0x8000;
                white |= (p & 0xFFFFFF) > 0xE0E0E0;
            }
        }
        assertTrue(red && white);
    }

    @Test
    public void anArcOutlineIsOnlyItsCurve() {
        Graphics g = new Graphics(canvas);
        g.setColor(0xFFFFFFFF);
        // a quarter of the circle of radius 50 around 150,150, from 3 to 6 o'clock: no radii to the centre
        g.drawArcOutline(100, 100, 100, 100, 0, 90);
        assertTrue(nonBlackPixels(180, 180, 10, 10) > 0);
        assertEquals(0, nonBlackPixels(155, 145, 30, 10) + nonBlackPixels(145, 155, 10, 30));
    }

    @Test
    public void directionsAndProjectionsComeFromTheSineTable() {
        assertEquals(100, CGame.projectX(0, 100));
        assertEquals(0, CGame.projectY(0, 100));
        assertEquals(100, CGame.projectY(GLLib.ANGLE_90, 100));
        assertEquals(-100, CGame.projectX(GLLib.ANGLE_180, 100));
        // four walking directions: 0 up, 1 right, 2 down, 3 left (angle 90 points down the screen)
        assertEquals(1, CGame.angleToDirection(0, 2));
        assertEquals(2, CGame.angleToDirection(GLLib.ANGLE_90, 2));
        assertEquals(3, CGame.angleToDirection(GLLib.ANGLE_180 - 10, 2));
        assertEquals(0, CGame.angleToDirection(-GLLib.ANGLE_90, 2));
        assertEquals(1, CGame.angleToDirection(GLLib.ANGLE_360 + 5, 2));
        // a step mostly to the right faces right, one mostly down faces down
        assertEquals(1, CGame.angleToDirection(GLLib.atan2(100, 30), 2));
        assertEquals(2, CGame.angleToDirection(GLLib.atan2(30, 100), 2));
        // a diagonal step projects back along itself in every quadrant (walking, packet moves, the target cursor)
        int angle = GLLib.atan2(-100, 100);
        assertTrue(CGame.projectX(angle, 100) < -60 && CGame.projectY(angle, 100) > 60);
        angle = GLLib.atan2(100, -100);
        assertTrue(CGame.projectX(angle, 100) > 60 && CGame.projectY(angle, 100) < -60);
    }

    @Test
    public void backClosesTheSoftKeyboardBeforeTheForms() {
        CGame.changeState(1);
        frame();
        assertTrue(!CGame.handlesBack());
        // the password box opens the soft keyboard; input then goes to the keyboard
        game.pointerPressed(250, 150);
        frame();
        game.pointerReleased(250, 150);
        frame();
        assertTrue(CGame.softKeyboard.isVisible());
        assertTrue(CGame.handlesBack());
        game.onBack();
        frame();
        frame();
        assertTrue(!CGame.softKeyboard.isVisible());
        assertNotNull(CGame.findForm(5));
    }
}
