/*
 * A container widget that draws one of seven looks chosen by style and carries along the form
 * widgets lying inside its area. The style comes from slot 13 of the record, and arrange hides,
 * shows or moves the table and those widgets together. The child list is gathered on the first
 * arrange call and then cached, so later calls reuse it instead of rescanning the form. bind and
 * onKey do nothing.
 */
package com.tencent.qqxlzhangqu;

import java.util.Vector;

public class CTable extends CWidget {

    private Vector items;
    private int style;
    CTable() {
    }//end method constructor

    CTable(short[] data, CForm form) {
        setForm(form);
        loadData(data);
    }

    /**
     * Draws a bar whose height is that of frame 0 of sprite 0, with only w taken from the caller.
     * The lower two fifths get palette[6] and the rest palette[5]. For example, h 20 gives off 8,
     * a 12-pixel upper box and an 8-pixel lower box. The bar gets line accents at its top and
     * bottom rows and a sprite cap at each end.
     */
    private void drawFrame(Graphics g, int x, int y, int w) {
        int capWidth = CGame.sprites[0].getFrameWidth(0);
        int h = CGame.sprites[0].getFrameHeight(0);

        int off = (h << 1) / 5;

        CGame.drawBox(g, x, y, w, h - off, palette[5]);
        CGame.drawBox(g, x, y + h - off, w, off, palette[6]);

        g.setColor(-16777216);
        g.drawLine(x + 2, y, (x + w) - 4, y);
        g.setColor(palette[9]);
        g.drawLine(x + 2, y + 1, (x + w) - 4, y + 1);
        g.drawLine(x + 2, y + 3, (x + w) - 4, y + 3);
        g.setColor(palette[10]);
        g.drawLine(x + 2, y + 2, (x + w) - 4, y + 2);
        g.setColor(-16777216);
        g.drawLine(x + 2, (y + h) - 1, (x + w) - 4, (y + h) - 1);
        g.setColor(palette[9]);
        g.drawLine(x + 2, (y + h) - 2, (x + w) - 4, (y + h) - 2);
        g.drawLine(x + 2, (y + h) - 4, (x + w) - 4, (y + h) - 4);
        g.setColor(palette[11]);
        g.drawLine(x + 2, (y + h) - 3, (x + w) - 4, (y + h) - 3);

        CGame.sprites[0].paintFrame(g, 0, x, y, 0);
        CGame.sprites[0].paintFrame(g, 0, (x + w) - capWidth, y, 1);
        return;
    }

    // collects the form's widgets lying within this table's area, once
    private int collectChildren() {
        if (items != null) {
            return items.size();
        }
        items = new Vector();
        if (form != null) {
            int count = form.getWidgetCount();
            for (int i = 0; i < count; i++) {
                CWidget w = form.getWidgetAt(i);
                // Overlap is tested against savedBounds, the bounds as last saved, not the current
                // x and y.
                CGame.tempRect[0] = w.getX();
                CGame.tempRect[1] = w.getY();
                CGame.tempRect[2] = w.getWidth();
                CGame.tempRect[3] = w.getHeight();
                // Skips the table itself and any widget with flag 128.
                if (w != null && w.getId() != getId() && !w.hasFlags(128)) {
                    if (CGame.overlaps(CGame.tempRect, savedBounds)) {
                        items.addElement(w);
                    }
                }
            }
        }
        return items.size();
    }

    @Override
    public void release() {
    }

    public void setStyle(int style) {
        this.style = style;
    }

    @Override
    public void paint(Graphics g) {
        switch (style) {
            case 0:
                drawNestedFrames(g, x, y, width, height, shadowColors);
                break;
            case 1:
                drawNestedFrames(g, x, y, width, height, borderColors);
                break;
            case 2:
                CGame.drawBox(g, x, y, width, height, palette[3]);
                break;
            case 3:
                CGame.drawBox(g, x, y, width, height, palette[4]);
                break;
            case 4:
                drawNestedFrames(g, x, y, width, height, new int[]{palette[18]});
                break;
            case 5:
                drawFrame(g, x, y, width);
                break;
            case 6:
                drawWindowFrame(g, x, y, width, height);
                break;

        }
    }

    /**
     * With hide true the table and its children get flag 4096, and text boxes being edited are
     * committed. With hide false it moves the table to (dx, dy) and shifts every child by the
     * same delta.
     * Example: a move from (10,20) to (30,20) shifts each child 20 to the right.
     */
    public void arrange(boolean hide, int dx, int dy) {
        // The offsets stay 0 when hiding, so the move loop below is skipped and only the flags
        // change.
        int ox = 0;
        int oy = 0;
        int size = collectChildren();
        if (hide) {
            addFlags(4096);
        } else {
            removeFlags(4096);
            // The delta is taken before setX and setY overwrite x and y. Each child is moved by
            // that delta, keeping its place relative to the table.
            ox = dx - x;
            oy = dy - y;
            setX(dx);
            setY(dy);
            saveBounds();
        }
        if (size > 0) {
            if (ox != 0 || oy != 0) {
                CWidget w = null;
                for (int i = 0; i < size; i++) {
                    w = (CWidget) items.elementAt(i);
                    if (w == null || w.hasFlags(128)) {
                        // Stepping i back keeps the element that slides into slot i from being
                        // skipped. Refreshing size keeps the loop in range. The removal also drops
                        // the entry from the cached list for later calls.
                        items.removeElementAt(i--);
                        size = items.size();
                        continue;
                    }
                    w.setX(w.getX() + ox);
                    w.setY(w.getY() + oy);
                    w.saveBounds();
                }
            }
            CTextBox box = null;
            // This loop runs for both hide and show, using the size left after any purge above.
            for (int i = 0; i < size; i++) {
                CWidget w = (CWidget) items.elementAt(i);
                if (w == null || w.hasFlags(128)) {
                    continue;
                }
                if (hide) {
                    w.addFlags(4096);
                    if (w.getType() == 4/*TEXT_BOX*/) {
                        box = (CTextBox) w;
                        // Only an active text box of input type 1 is deactivated and committed, so
                        // hiding never commits a box that isn't being edited.
                        if (box.getInputType() == 1 && box.isActive()) {
                            box.setActive(false);
                            box.sendCommitMessage();
                        }
                    }
                } else {
                    w.removeFlags(4096);
                    if (w.getType() == 2) {
                        ((CList) w).resetSelection();
                    }
                    // A child with flag 64 and without flag 4 is bound when shown. Clearing 64 and
                    // 256 afterwards means the next show skips the bind unless 64 is set again.
                    if (!w.hasFlags(4) && w.hasFlags(64)) {
                        w.bind();
                        w.removeFlags(64);
                        w.removeFlags(256);
                    }
                    if (w.getType() == 4/*TEXT_BOX*/) {
                        box = (CTextBox) w;
                        // This mirrors the hide branch: an inactive type-1 box reopens its editor
                        // and sends its current text.
                        if (box.getInputType() == 1 && box.isActive() == false) {
                            box.openEditor();
                            box.sendTextUpdateMessage();
                        }
                    }
                }
            }
        }
        return;
    }

    public void loadData(short[] data) {
        loadBase(data);
        // A style outside 0 to 6 matches no case in paint, so nothing is drawn.
        style = data[13];
        return;
    }

    @Override
    public void bind() {
    }

    @Override
    public void onKey(int key) {
    }
}// end of CTable class
