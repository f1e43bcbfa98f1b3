package com.tencent.qqxlzhangqu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Forms built from form data made here (records of little-endian shorts, as in form.pack), opened
 * by CGame over the loading screen and driven by keys and taps through frames.
 */
@RunWith(RobolectricTestRunner.class)
public class FormsTest {
    static final int FORM = 100;
    static final int MENU = 3;
    static final int DOWN = 20;
    static final int UP = 19;
    static final int RIGHT = 22;
    static final int LEFT = 21;
    static final int OK = 23;

    private CGame game;
    private Canvas canvas;

    @Before
    public void startGame() {
        GameView.game = null;
        Robolectric.buildActivity(QQXL.class).setup();
        game = GameView.getGame();
        canvas = new Canvas(Bitmap.createBitmap(480, 320, Bitmap.Config.RGB_565));
        canvas.save(Canvas.CLIP_SAVE_FLAG);
        CGame.changeState(0);
    }

    private void frame() {
        CGame.beginFrame();
        game.update();
        CGame.endFrame();
        CGame.paint(canvas);
        game.afterPaint();
    }

    private void key(int code) {
        CGame.keyPressed(code, null);
        frame();
        CGame.keyReleased(code, null);
        frame();
    }

    private void tap(int x, int y) {
        game.pointerPressed(x, y);
        frame();
        game.pointerReleased(x, y);
        frame();
    }

    /** A record: type, id, x, y, flags, font, links up/down/left/right, width, height, style, then the rest. */
    static short[] record(int length, int... values) {
        short[] record = new short[length];
        for (int i = 0; i < values.length; i++) {
            record[i] = (short) values[i];
        }
        return record;
    }

    /** Serves the form data as resource index of form.pack to the next form CGame reads. */
    static void serve(int index, short[]... records) throws Exception {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        for (short[] record : records) {
            data.write(record.length);
            for (short value : record) {
                data.write(value);
                data.write(value >> 8);
            }
        }
        ByteArrayOutputStream pack = new ByteArrayOutputStream();
        int header = 6 + 4 * (index + 2);
        int[] shorts = {index + 1, 1, 0};
        for (int value : shorts) {
            pack.write(value);
            pack.write(value >> 8);
        }
        for (int i = 0; i <= index + 1; i++) {
            int offset = i <= index ? header : header + 1 + data.size();
            for (int b = 0; b < 4; b++) {
                pack.write(offset >> (8 * b));
            }
        }
        pack.write(0);
        data.writeTo(pack);
        GLLib.openPackStream(new ByteArrayInputStream(pack.toByteArray()));
        Field name = GLLib.class.getDeclaredField("packName");
        name.setAccessible(true);
        name.set(null, "form.pack");
    }

    /**
     * Panel 1; label 2 (default focus, OK posts event 10: close form 0); list 3; button 4 (event 11:
     * close form -1, the posting one); label 5, hidden while the list has focus (condition event 12);
     * number box 6 (at most 500); grid 7 of 3 x 2 cells. Down goes 2, 3, 4; right from 4 goes to 7.
     */
    private CForm openForm() throws Exception {
        serve(FORM,
                record(14, 9, 1, 0, 0, 0, 0, 0, 0, 0, 0, 480, 320, 0, 0),
                record(25, 1, 2, 20, 20, 3, 0, 0, 3, 0, 0, 200, 24, 0, -1, 0, 0, 0, 0, 0, -1, 0, 0, 0, 10, 0),
                record(37, 2, 3, 20, 60, 1, 0, 2, 4, 0, 0, 200, 100, 0, 0, 0, -1, -1, -1, -1, -1),
                record(16, 3, 4, 20, 200, 1, 0, 3, 0, 0, 7, 100, 32, 0, 3, -1, 11),
                record(25, 1, 5, 260, 20, 0, 0, 0, 0, 0, 0, 200, 24, 0, -1, 0, 0, 0, 0, 0, -1),
                record(22, 4, 6, 260, 100, 1, 0, 0, 0, 0, 0, 100, 24, 0, 0, 5, 500, 0, -1, 0, 0, 0, 0),
                record(23, 5, 7, 260, 200, 1, 0, 0, 0, 0, 0, 132, 88, 0, 1, 6, 1, -1, -1, -1, -1, 0, 0, 0),
                record(6, 100, 10, 0, 0, 4, 0),
                record(6, 100, 11, 0, 0, 4, -1),
                record(11, 101, 12, 0, 0, 3, 1 << 5, 0, 5, 1 << 2, 0, 0));
        CGame.openScreen(FORM);
        CForm form = CGame.findForm(FORM);
        assertNotNull(form);
        // widgets are bound on the form's first update
        frame();
        return form;
    }

    @Test
    public void focusMovesWithKeysAndTapsAndOkOnTheLabelPostsItsEvent() throws Exception {
        CForm form = openForm();
        assertEquals(2, form.getFocusWidget().getId());
        key(DOWN);
        assertEquals(3, form.getFocusWidget().getId());
        key(DOWN);
        assertEquals(4, form.getFocusWidget().getId());
        key(UP);
        assertEquals(3, form.getFocusWidget().getId());
        tap(60, 30);
        assertEquals(2, form.getFocusWidget().getId());
        // the label's event carries its parameter: close form 0
        key(OK);
        assertNull(CGame.findForm(0));
        assertNotNull(CGame.findForm(FORM));
        // a tap on the button takes the focus and fires its event: close form -1, the one that posted it
        tap(60, 210);
        assertEquals(4, form.getFocusWidget().getId());
        assertNull(CGame.findForm(FORM));
    }

    @Test
    public void conditionEventHidesItsTargetWhileTheListHasFocus() throws Exception {
        CForm form = openForm();
        CWidget label = form.findWidgetById(5);
        assertTrue(!label.hasFlags(8));
        key(DOWN);
        assertTrue(label.hasFlags(8));
        key(UP);
        assertTrue(!label.hasFlags(8));
    }

    @Test
    public void menuItemFiresItsEventForTheParentFormAndCloses() throws Exception {
        openForm();
        // menu 1 at 100, 50: item 0 fires event 2 (close form 0), item 1 event 3 (close the posting form);
        // flag 4 closes the menu; the other 12 items have no text
        short[] menu = record(61, 6, 1, 100, 50, 0, 2067, -1, 2, 4, 2067, -1, 3, 4);
        for (int item = 2; item < 14; item++) {
            menu[5 + 4 * item] = -1;
        }
        serve(109 + MENU, menu, record(6, 100, 2, 0, 0, 4, 0), record(5, 100, 3, 0, 0, 1));
        CGame.openMenu(MENU, 100, 50);
        assertNotNull(CGame.findForm(1000 + MENU));
        frame();
        // down selects the second item, whose event (close the posting form) goes to form 100
        key(DOWN);
        key(OK);
        assertNull(CGame.findForm(1000 + MENU));
        assertNull(CGame.findForm(FORM));
        assertNotNull(CGame.findForm(0));
    }

    /** Opens menu MENU for widget of form FORM: item 0 under condition, item 1 always; both close it. */
    private CMenu openMenuFor(int widget, int condition) throws Exception {
        short[] menu = record(61, 6, 1, 100, 50, 0, 2700, condition, 2, 4, 2701, -1, 2, 4);
        for (int item = 2; item < 14; item++) {
            menu[5 + 4 * item] = -1;
        }
        serve(109 + MENU, menu, record(6, 100, 2, 0, 0, 1));
        CGame.postEvent(FORM, widget, CGame.makeCommand(3, new int[] {MENU, 100, 50}));
        return (CMenu) CGame.findForm(1000 + MENU).getMenuWidget();
    }

    @Test
    public void menuConditionsOnAnEmptyGridCellOrAListWithoutRowsDisableTheirItems() throws Exception {
        openForm();
        // condition 12 asks the grid's cursor sprite, which an empty cell does not have
        CMenu menu = openMenuFor(7, 12);
        assertNull(menu.getBounds(0));
        assertNotNull(menu.getBounds(1));
        CGame.closeMenus();
        // condition 63 reads the list's selected row, which a list without rows does not have
        menu = openMenuFor(3, 63);
        assertNull(menu.getBounds(0));
        assertNotNull(menu.getBounds(1));
    }

    @Test
    public void anObjectBoxWithoutAStageTakesKeys() throws Exception {
        serve(FORM,
                record(14, 9, 1, 0, 0, 0, 0, 0, 0, 0, 0, 480, 320, 0, 0),
                record(18, 11, 2, 20, 20, 3, 0, 0, 0, 0, 0, 100, 100, 0, 1, -1, -1, -1, 0));
        CGame.openScreen(FORM);
        frame();
        CObjectBox box = (CObjectBox) CGame.getWidget(FORM, 2);
        box.setSelectionScene(null, null);
        key(OK);
        tap(60, 60);
        assertEquals(-1, box.getSelectedId());
    }

    @Test
    public void aTopBarLoadedAgainWithMoreItemsTakesTapsOnTheNewOnes() throws Exception {
        short[] bar = record(38, 8, 2, 0, 0, 0, 3, 0, 0, 0, 0, 480, 30, 0, 0, 0, 0, 2700, -1);
        for (int item = 1; item < 10; item++) {
            bar[16 + 2 * item] = -1;
        }
        serve(FORM, record(14, 9, 1, 0, 0, 0, 0, 0, 0, 0, 0, 480, 320, 0, 0), bar);
        CGame.openScreen(FORM);
        frame();
        CTopBar topBar = (CTopBar) CGame.getWidget(FORM, 2);
        bar[18] = 2701;
        topBar.loadItems(bar);
        // the hit rects split the bar between its two items, left to right
        tap(360, 15);
        assertEquals(1, topBar.getSelectedIndex());
    }

    @Test
    public void gridCursorStaysOnItsItems() throws Exception {
        CForm form = openForm();
        CGrid grid = (CGrid) form.findWidgetById(7);
        // five stacks of item 1 (a one-record item table)
        byte[] table = new byte[23];
        table[0] = 1;
        table[2] = 1;
        table[6] = 1;
        Skill2.load(table);
        CWidgetBase[] items = new CWidgetBase[5];
        for (int i = 0; i < items.length; i++) {
            items[i] = new Skill2(1, i, 1, 0);
        }
        grid.setItems(items, 1);
        key(DOWN);
        key(DOWN);
        key(RIGHT);
        assertSame(grid, form.getFocusWidget());
        for (int i = 0; i < 6; i++) {
            key(RIGHT);
        }
        assertSame(items[4], grid.getCursorItem());
        key(UP);
        assertSame(items[1], grid.getCursorItem());
        key(DOWN);
        assertSame(items[4], grid.getCursorItem());
        for (int i = 0; i < 6; i++) {
            key(LEFT);
        }
        assertSame(items[0], grid.getCursorItem());
    }

    @Test
    public void aListFullOfRowsDropsItsFirstRowForAnAppendedOneAndKeepsItsRowsStacked() throws Exception {
        // list 3 of at most 2 rows of its own (style 8), laid out by label 2
        serve(FORM,
                record(25, 1, 2, 20, 20, 0, 0, 0, 0, 0, 0, 200, 24, 0, -1, 0, 0, 0, 0, 0, -1),
                record(37, 2, 3, 20, 60, 1, 0, 0, 0, 0, 0, 200, 100, 0, 0, 2, 2, -1, -1, -1, -1, -1, -1, 8));
        CGame.openScreen(FORM);
        frame();
        CList list = (CList) CGame.findForm(FORM).findWidgetById(3);
        for (String row : new String[] {"a", "b", "c"}) {
            list.addColumns(new String[] {row}, null, null);
        }
        assertEquals(2, list.getColumnCount());
        int[] first = list.getBounds(0);
        assertEquals(60, first[1]);
        assertEquals(60 + first[3], list.getBounds(1)[1]);
    }

    @Test
    public void numberBoxTakesDigitsUpToItsMaxValue() throws Exception {
        CForm form = openForm();
        CTextBox box = (CTextBox) form.findWidgetById(6);
        tap(300, 110);
        assertTrue(CGame.softKeyboard.isVisible());
        // keys of the number pad: 1..9, CLOSE, 0, BACKSPACE
        typeKey(3);
        typeKey(8);
        typeKey(8);
        assertEquals("499", box.getText());
        // 4991 is over 500: refused, and the box is emptied
        typeKey(0);
        assertEquals("", box.getText());
        // zero is not allowed in this box
        typeKey(10);
        assertEquals("", box.getText());
        typeKey(4);
        assertEquals("5", box.getText());
        // the refusals' messages age out (3 s, 62 ms a frame) so that they don't show in later tests
        for (int i = 0; i < 50; i++) {
            frame();
        }
    }

    private void typeKey(int index) {
        int[] rect = new int[4];
        CGame.sprites[8].getFModuleRect(0, index, rect, 0);
        tap(rect[0] + rect[2] / 2, rect[1] + rect[3] / 2);
    }
}
