/*
 * Base for form widgets: holds bounds, id, flags, font index and four directional links read from
 * a short buffer, plus drawing helpers that paint panels, frames, outlines and a scroll bar from a
 * shared palette. initPalette must run before any helper that reads palette or the color arrays
 * derived from it. Pointer input is a static snapshot shared by every widget: captureInput fills
 * it, clearInput resets it to -1, and handleScrollDrag turns it into scrollOffset. Subclasses
 * supply paint, release, bind and onKey, and links are looked up through the owning form when
 * first needed.
 */
package com.tencent.qqxlzhangqu;

public abstract class CWidget {
    /**
     * 38 raw colors that initPalette converts into palette; until it runs, palette holds zeros and
     * the derived arrays are null.
     */
    static final int[] defaultColors = {
        -9878491, -5998766, -9022953, -6258325, -11726592, -4110080, -6735360, -6203090, -7778258, 
        -10020096, -5495, -8417, -15484503, -16145002, -13001325, -13397624, -1315861, -10858967, 
        -9224952, -8607233, -16777216, -524388, -23264, -11726592, -8164523, -3227784, -921413, 
        -8366021, -1315861, -3096961, -4169, -8366021, -5738492, -549089, -3250944, -5998766, 
        -9022953, -7112352
    };
    static int[] palette = new int[38];
    static int[] shadowColors;
    static int[] borderColors;
    static int[] pressedColors;
    static int[] normalColors;
    static int[] checkColors;
    /**
     * Pointer snapshot shared by every widget; -1 in a coordinate means there is no pointer data.
     */
    public static int startX = -1;
    public static int startY = -1;
    public static int endX = -1;
    public static int endY = -1;
    public static int curX = -1;
    public static int curY = -1;
    int x;
    int y;
    int width;
    int height;
    int type;
    int id;
    int flags;
    int fontIndex;
    int upLinkId;
    int downLinkId;
    int leftLinkId;
    int rightLinkId;
    CWidget upLink;
    CWidget downLink;
    CWidget leftLink;
    CWidget rightLink;
    /**
     * Holds x, y, width and height for restoreBounds. clearReferences sets it to null, after which
     * saveBounds and restoreBounds cannot be used.
     */
    int[] savedBounds = new int[4];
    boolean atBottom = false;
    int drawOrder;
    CForm form;
    int scrollOffset = 0;
    /**
     * 0 waits for a press and 1 is dragging; any other value makes handleScrollDrag do nothing.
     */
    protected int dragPhase = 0;
    /**
     * 1 when the drag began on the scroll bar area, 0 when it began on the content.
     */
    private int dragMode = 0;
    private int dragStartX = -1;
    private int dragStartY = -1;
    private int dragStartOffset = -1;
    private boolean isDrawScrollbar = false;
    boolean atTop = false;

    CWidget() {
    }

    public static void initPalette() {
        for (int i = 0; i < 38; i++) {
            palette[i] = CGame.convertColor(defaultColors[i]);
        }
        // The derived arrays copy palette values, so palette must be filled first, and later
        // changes to palette do not reach them.
        shadowColors = new int[]{palette[24], palette[25], palette[26]};
        borderColors = new int[]{palette[27], palette[28], palette[29], palette[30]};
        pressedColors = new int[]{palette[0], palette[2]};
        normalColors = new int[]{palette[1], palette[2]};
        checkColors = new int[]{palette[35], palette[36]};
    }

    private void clearDrag() {
        dragStartX = -1;
        dragStartY = -1;
        dragPhase = 0;
    }

    /**
     * Zero and negative heights are ignored.
     */
    void setHeight(int height) {
        if (height > 0) {
            this.height = height;
        }
    }

    boolean isAtTop() {
        return atTop;
    }

    boolean isAtBottom() {
        return atBottom;
    }

    int getFlags() {
        return flags;
    }

    int getType() {
        return type;
    }

    int getId() {
        return id;
    }

    int getFontIndex() {
        return fontIndex;
    }

    int getX() {
        return x;
    }

    /**
     * Bounds with a 3 px margin on every side: the left and top edges sit 3 px outside, and the
     * margin sizes add 6.
     */
    int getLeftEdge() {
        return x - 3;
    }

    int getY() {
        return y;
    }

    int getTopEdge() {
        return y - 3;
    }

    int getWidth() {
        return width;
    }

    int getWidthWithMargin() {
        return width + 6;
    }

    int getHeight() {
        return height;
    }

    int getHeightWithMargin() {
        return height + 6;
    }

    CForm getForm() {
        return form;
    }

    int getFormId() {
        return form == null ? -1 : form.getFormId();
    }

    /**
     * Static counterpart of hasFlags, for a flags value that no widget holds.
     */
    static final boolean hasFlag(int flags, int flag) {
        return (flags & flag) != 0;
    }

    /**
     * Only a key state of exactly 1, or of 15 and above, counts as set. States 2 to 14, a null
     * array and an out-of-range key all read as not set.
     */
    static final boolean isKeyPressedOrRepeated(int key) {
        byte[] keys = GLLib.getKeyStates();
        return !(keys == null || key < 0 || key >= keys.length) && ((keys[key] == 1) || (keys[key] >= 15));
    }

    /**
     * Copies the press, release and current pointer positions from CGame into the shared statics;
     * call it before widgets read them.
     */
    public static void captureInput() {
        startX = CGame.getPointerPressedX();
        startY = CGame.getPointerPressedY();
        endX = CGame.getPointerReleasedX();
        endY = CGame.getPointerReleasedY();
        curX = CGame.getPointerX();
        curY = CGame.getPointerY();
    }

    public static void clearInput() {
        startX = -1;
        startY = -1;
        endX = -1;
        endY = -1;
        curX = -1;
        curY = -1;
    }

    public void saveBounds() {
        savedBounds[0] = x;
        savedBounds[1] = y;
        savedBounds[2] = width;
        savedBounds[3] = height;
    }

    public void restoreBounds() {
        x = savedBounds[0];
        y = savedBounds[1];
        width = savedBounds[2];
        height = savedBounds[3];
    }

    public void clearReferences() {
        savedBounds = null;
        upLink = null;
        downLink = null;
        leftLink = null;
        rightLink = null;
    }

    void setForm(CForm form) {
        this.form = form;
    }

    /**
     * Buffer fields 0 to 12 in order: type, id, x, y, flags, font, the up, down, left and right
     * link ids, width, height, draw order. Marks the widget at top and at bottom.
     */
    public void loadBase(short[] data) {
        type = data[0];
        id = data[1];
        x = data[2];
        y = data[3];
        flags = data[4];
        fontIndex = data[5];
        upLinkId = data[6];
        downLinkId = data[7];
        leftLinkId = data[8];
        rightLinkId = data[9];
        width = data[10];
        height = data[11];
        drawOrder = data[12];
        setAtTop(true);
        setAtBottom(true);
    }

    /**
     * Paints the border colors as nested frames, then eight one-pixel rows in palette 31 to 34 and
     * black, starting dh-1 px above y and mirrored below y+height, and last sprite frame 8 at the
     * four corners. The rows run from dw in from each side, so they span the gap between the
     * corner frames.
     */
    public final void drawWindowFrame(Graphics g, int x, int y, int width, int height) {
        int dw = CGame.sprites[0].getFrameWidth(8);
        int dh = CGame.sprites[0].getFrameHeight(8);
        drawNestedFrames(g, x, y, width, height, borderColors);
        g.setColor(palette[31]);
        g.drawLine(x + dw, (y - dh) + 1, (x + width) - dw, (y - dh) + 1);
        g.drawLine(x + dw, (y - dh) + 4, (x + width) - dw, (y - dh) + 4);
        g.setColor(palette[32]);
        g.drawLine(x + dw, (y - dh) + 2, (x + width) - dw, (y - dh) + 2);
        g.drawLine(x + dw, (y - dh) + 3, (x + width) - dw, (y - dh) + 3);
        g.setColor(-16777216);
        g.drawLine(x + dw, (y - dh) + 5, (x + width) - dw, (y - dh) + 5);
        g.drawLine(x + dw, (y - dh) + 8, (x + width) - dw, (y - dh) + 8);
        g.setColor(palette[33]);
        g.drawLine(x + dw, (y - dh) + 6, (x + width) - dw, (y - dh) + 6);
        g.setColor(palette[34]);
        g.drawLine(x + dw, (y - dh) + 7, (x + width) - dw, (y - dh) + 7);
        g.setColor(palette[31]);
        g.drawLine(x + dw, (y + height + dh) - 2, (x + width) - dw, (y + height + dh) - 2);
        g.drawLine(x + dw, (y + height + dh) - 5, (x + width) - dw, (y + height + dh) - 5);
        g.setColor(palette[32]);
        g.drawLine(x + dw, (y + height + dh) - 3, (x + width) - dw, (y + height + dh) - 3);
        g.drawLine(x + dw, (y + height + dh) - 4, (x + width) - dw, (y + height + dh) - 4);
        g.setColor(-16777216);
        g.drawLine(x + dw, (y + height + dh) - 6, (x + width) - dw, (y + height + dh) - 6);
        g.drawLine(x + dw, (y + height + dh) - 9, (x + width) - dw, (y + height + dh) - 9);
        g.setColor(palette[33]);
        g.drawLine(x + dw, (y + height + dh) - 7, (x + width) - dw, (y + height + dh) - 7);
        g.setColor(palette[34]);
        g.drawLine(x + dw, (y + height + dh) - 8, (x + width) - dw, (y + height + dh) - 8);
        CGame.sprites[0].paintFrame(g, 8, x, y - dh, 0);
        CGame.sprites[0].paintFrame(g, 8, (x + width) - dw, y - dh, 1);
        CGame.sprites[0].paintFrame(g, 8, x, y + height, 2);
        CGame.sprites[0].paintFrame(g, 8, (x + width) - dw, y + height, ASprite.transformFlags[3]);
    }

    /**
     * Fills width-1 columns and adds a line one pixel above and one below, each starting 1 px in
     * from the left and ending 2 px short of the fill's right edge. Example: width 20 fills 19
     * columns, and the extra lines run from x+1 to x+17.
     */
    final void drawPlainBox(Graphics g, int x, int y, int width, int height, int color) {
        int fillWidth = width - 1;
        CGame.fillRect(g, x, y, fillWidth, height, color);
        g.setColor(color);
        g.drawLine(x + 1, y - 1, (x + fillWidth) - 2, y - 1);
        g.drawLine(x + 1, y + height, (x + fillWidth) - 2, y + height);
    }

    void drawFilledBox(Graphics g, int x, int y, int width, int height, int bgColor, int borderColor) {
        CGame.fillRectTwoColor(g, x, y, width, height, bgColor, borderColor);
    }

    void drawButton(Graphics g, int x, int y, int width, int height, boolean isSelected) {
        drawPanel(g, x, y, width, height, isSelected, true);
    }

    /**
     * The lower band takes 2/5 of the inner height. Example: height 32 gives lowerHeight =
     * 60/5 = 12, so the top band is 18 px and the bottom 12. Selected uses palette 12/13, or 14/15 when
     * inactive. Unselected uses 5/6, or 7/8 when inactive. Corner frames are painted last, over
     * the outlines.
     */
    void drawPanel(Graphics g, int x, int y, int width, int height, boolean isSelected, boolean isActive) {
        int dw = CGame.sprites[0].getFrameWidth(1);
        int dh = CGame.sprites[0].getFrameHeight(1);
        int lowerHeight = ((height - 2) << 1) / 5;
        int upperColor = palette[5];
        int lowerColor = palette[6];
        if (!isActive) {
            upperColor = palette[7];
            lowerColor = palette[8];
        }
        if (isSelected) {
            upperColor = palette[12];
            lowerColor = palette[13];
            if (!isActive) {
                upperColor = palette[14];
                lowerColor = palette[15];
            }
        }
        CGame.fillRect(g, x + 1, y + 1, width - 2, (height - 2) - lowerHeight, upperColor);
        CGame.fillRect(g, x + 1, (y + height) - lowerHeight - 1, width - 2, lowerHeight, lowerColor);
        // Four outlines, each 1 px further in, use palette 20 to 23.
        drawOutline(g, x, y, width, height, palette[20]);
        drawOutline(g, x + 1, y + 1, width - 2, height - 2, palette[21]);
        drawOutline(g, x + 2, y + 2, width - 4, height - 4, palette[22]);
        drawOutline(g, x + 3, y + 3, width - 6, height - 6, palette[23]);
        CGame.sprites[0].paintFrame(g, 1, x, y, ASprite.transformFlags[0]);
        CGame.sprites[0].paintFrame(g, 1, (x + width) - dw, y, 1);
        CGame.sprites[0].paintFrame(g, 1, x, (y + height) - dh, 2);
        CGame.sprites[0].paintFrame(g, 1, (x + width) - dw, (y + height) - dh, ASprite.transformFlags[3]);
    }

    void drawBorderedBox(Graphics g, int x, int y, int width, int height, int[] colors) {
        CGame.fillRectColors(g, x, y, width, height, colors);
    }

    final boolean containsPoint(int x, int y) {
        return CGame.isPointInRect(x, y, this.x, this.y, width, height);
    }

    public boolean canScroll() {
        return false;
    }

    public boolean isInteractive() {
        return false;
    }

    public void drawOverlay(Graphics g) {
        ImageCache.selectImage(-1627389952);
        ImageCache.fillTiled(g, getX(), getY(), getWidth(), getHeight());
    }

    /**
     * r is {x, y, w, h}. Nothing is drawn unless flag 16 or 2048 is set and the content is taller
     * than r[3]. The track is r[3]-20 tall and starts 10 px below the top, with a proportional
     * thumb. Example: r[3] 200, content 400: track 180, thumb 90, and offset 200 puts the thumb 90
     * px into the track.
     */
    final void drawScrollBar(Graphics g, int[] r, int contentHeight, int offset) {
        // Reset first, so the flag is true only when this call draws a bar.
        isDrawScrollbar = false;
        if (!hasFlags(16) && !hasFlags(2048)) {
            return;
        }
        if (r != null) {
            if (r.length >= 4) {
                if (contentHeight > r[3]) {
                    int trackHeight = r[3] - 20;
                    int thumbHeight = (r[3] * trackHeight) / contentHeight;
                    if (thumbHeight < trackHeight) {
                        isDrawScrollbar = true;
                        // The offset is taken as its magnitude, so a negative scrollOffset places
                        // the thumb as far down as its absolute value.
                        int newY = offset < 0 ? -offset : offset;
                        if (thumbHeight < 2) {
                            thumbHeight = 2;
                        }
                        // The track is 20 px wide and sits 2 px in from r's right edge; the thumb
                        // sits 1 px inside it and is 18 px wide.
                        drawPlainBox(g, (r[0] + r[2]) - 20 - 2, r[1] + 10, 20, trackHeight, -9878491);
                        drawPlainBox(g, (r[0] + r[2]) - 20 - 2 + 1, r[1] + ((trackHeight * newY) / contentHeight) + 10, 20 - 2, thumbHeight, -6258325);
                    }
                }
            }
        }
    }

    public void setTitle(String title) {
    }

    /**
     * dragPhase 0 waits for a press; 1 follows the drag until curX or curY return to -1 (released).
     */
    void handleScrollDrag(int[] r, int contentHeight) {
        // Only flag 16 enables dragging, while drawScrollBar also draws for flag 2048.
        if (!hasFlags(16)) {
            return;
        }
        if (r != null) {
            if (r.length >= 4) {
                if (contentHeight > r[3]) {
                    int thumbHeight = (r[3] * r[3]) / contentHeight;
                    int barX = (r[0] + r[2]) - 20 - 2;
                    switch (dragPhase) {
                        case 1:
                            if (curX != -1 && curY != -1) {
                                int newOffset = 0;
                                // Mode 0 moves the content with the finger: dragging down 10 px
                                // raises the offset by 10. Mode 1 drives the bar, scaled by
                                // contentHeight / r[3]: with view 200 and content 400, dragging
                                // down 10 px lowers the offset by 20.
                                int dy = dragStartY - curY;
                                if (dragMode == 0) {
                                    dy = -dy;
                                } else {
                                    dy = (dy * contentHeight) / r[3];
                                }
                                // scrollOffset stays between r[3]-contentHeight and 0. Example: view
                                // 200, content 400 gives a range of -200 to 0.
                                newOffset = dragStartOffset + dy;
                                if (newOffset > 0) {
                                    newOffset = 0;
                                } else if (newOffset < r[3] - contentHeight) {
                                    newOffset = r[3] - contentHeight;
                                }
                                scrollOffset = newOffset;
                                return;
                            }
                            clearDrag();
                            return;
                        case 0:
                            break;
                        default:
                            return;
                    }
                    // the grab area extends 20 pixels around the scroll bar
                    barX -= 20;
                    // The bar area is tested before containsPoint, so a press near the bar grabs
                    // the bar even inside the widget. The box starts 42 px left of r's right edge
                    // and is 58 px wide, running from 10 px above r[1] to 10 px below r's bottom.
                    if (CGame.isPointInRect(curX, curY, barX, r[1] + 10 - 20, 58, (r[3]) - 20 + 40)) {
                        dragMode = 1;
                        dragPhase = 1;
                        dragStartX = curX;
                        dragStartY = curY;
                        dragStartOffset = scrollOffset;
                    } else if (containsPoint(curX, curY)) {
                        dragMode = 0;
                        dragPhase = 1;
                        dragStartX = curX;
                        dragStartY = curY;
                        dragStartOffset = scrollOffset;
                    }
                }
            }
        }
    }

    /**
     * mode is not read, and each call returns a new array.
     */
    public int[] getBounds(int mode) {
        return new int[]{x, y, width, height};
    }

    void setAtTop(boolean atTop) {
        this.atTop = atTop;
    }

    void setAtBottom(boolean atBottom) {
        this.atBottom = atBottom;
    }

    public abstract void paint(Graphics g);

    int alignX(int rx, int rw) {
        return CGame.alignTextX(rx, rw, getFontIndex());
    }

    int alignY(int ry, int rh) {
        return CGame.alignTextY(ry, rh, getFontIndex());
    }

    public boolean isSelected(int visibleIndex) {
        return false;
    }

    public abstract void release();

    public abstract void bind();

    public boolean isSelectable() {
        return false;
    }

    void notifyEvent(CWidget widget) {
        if (widget != null) {
            if (widget.getType() == 100)
                ((CEvent) widget).sendEvent(id);
        }
    }

    public abstract void onKey(int key);

    /**
     * Index 0 is up, 1 down, 2 left and 3 right; any other value gives null. A stored link wins;
     * otherwise a positive id is looked up in the form without storing the result, which the
     * resolve methods do.
     */
    CWidget getLink(int index) {
        int linkId = -1;
        CWidget w = null;
        switch (index) {
            case 0:
                linkId = upLinkId;
                w = upLink;
                break;
            case 1:
                linkId = downLinkId;
                w = downLink;
                break;
            case 2:
                linkId = leftLinkId;
                w = leftLink;
                break;
            case 3:
                linkId = rightLinkId;
                w = rightLink;
        }
        if (w == null && linkId > 0) {
            w = form.findWidgetById(linkId);
        }
        return w;
    }

    void setUpLink(CWidget w) {
        upLink = w;
    }

    final int getDrawOrder() {
        return drawOrder;
    }

    boolean hasFlags(int flag) {
        return (flags & flag) != 0;
    }

    void setFlags(int flags) {
        this.flags = flags;
    }

    /**
     * Compares ids, so any widget that shares the focused widget's id also counts as focused.
     */
    final boolean isFocused() {
        return form != null && form.getFocusWidget() != null && form.getFocusWidget().getId() == getId();
    }

    void addFlags(int mask) {
        flags |= mask;
    }

    void removeFlags(int mask) {
        flags &= ~mask;
    }

    /**
     * Stores the link it finds, so later getLink calls skip the form lookup.
     */
    CWidget resolveUpLink() {
        return upLink = getLink(0);
    }

    void setFontIndex(int fontIndex) {
        this.fontIndex = fontIndex;
    }

    void drawFrameWithCorners(Graphics g, int x, int y, int w, int h, int bgColor) {
        drawFilledBox(g, x + 1, y + 1, w - 2, h - 2, bgColor, bgColor);
        drawOutline(g, x + 1, y + 1, w - 2, h - 2, palette[16]);
        int dw = CGame.sprites[0].getFrameWidth(4);
        int dh = CGame.sprites[0].getFrameHeight(4);
        CGame.sprites[0].paintFrame(g, 4, x, y, ASprite.transformFlags[0]);
        CGame.sprites[0].paintFrame(g, 4, (x + w) - dw, y, 1);
        CGame.sprites[0].paintFrame(g, 4, x, (y + h) - dh, 2);
        CGame.sprites[0].paintFrame(g, 4, (x + w) - dw, (y + h) - dh, ASprite.transformFlags[3]);
    }

    /**
     * Each color sits 1 px further in: all but the last draw an outline, and the last fills what
     * is left. Example: four colors at width 100 draw outlines 99, 97 and 95 wide, then a 94-wide
     * fill 3 px in. Null colors draw nothing.
     */
    void drawNestedFrames(Graphics g, int x, int y, int width, int height, int[] colors) {
        if (colors == null) {
            return;
        }
        int nColors = colors.length;
        for (int i = 0; i < nColors; i++) {
            if (i < nColors - 1) {
                CGame.drawRect(g, x + i, y + i, (width - (i << 1)) - 1, (height - (i << 1)) - 1, colors[i]);
            } else {
                CGame.fillRect(g, x + i, y + i, width - (i << 1), height - (i << 1), colors[i]);
            }
        }
    }

    /**
     * Lines stop short of the corners: vertical lines run from y+2 to y+height-4 and horizontal
     * lines from x+2 to x+width-4. drawPanel and drawFrameWithCorners paint sprite frames over the
     * corners afterwards.
     */
    void drawOutline(Graphics g, int x, int y, int width, int height, int color) {
        g.setColor(color);
        g.drawLine(x, y + 2, x, (y + height) - 4);
        g.drawLine((x + width) - 1, y + 2, (x + width) - 1, (y + height) - 4);
        g.drawLine(x + 2, y, (x + width) - 4, y);
        g.drawLine(x + 2, (y + height) - 1, (x + width) - 4, (y + height) - 1);
    }

    void setDownLink(CWidget w) {
        downLink = w;
    }

    CWidget resolveDownLink() {
        return downLink = getLink(1);
    }

    void setX(int x) {
        this.x = x;
    }

    CWidget resolveLeftLink() {
        return leftLink = getLink(2);
    }

    void setY(int y) {
        this.y = y;
    }

    CWidget resolveRightLink() {
        return rightLink = getLink(3);
    }

    /**
     * Zero and negative widths are ignored, as in setHeight.
     */
    void setWidth(int width) {
        if (width > 0) {
            this.width = width;
        }
    }
}
