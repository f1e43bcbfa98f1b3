/*
 * Holds a display string plus its ';'-separated list of links, draws the string through a CFont,
 * and lets keys or the pointer select and open links. setText and setLinks replace '§' with the
 * font's colour character. wrap reflows the text to a width, re-measures it, and builds each
 * link's row rectangles from the shared CFont.lineIndexBuffer. handlePointer steps the selection
 * with wrap-around keys, opens the link on key 5, then runs findLinkAt for pointer presses; both
 * paths open links through fireLink and CGame.openLink. The selected link's background is painted
 * only while dirty is set by input handling, and painting clears that flag.
 */
package com.tencent.qqxlzhangqu;

import java.util.Vector;

/**
 * Text with selectable links. Links are separated by ';', and entry i of links pairs with
 * linkRects[i], the per-row rectangles of that link relative to the text origin.
 */
public class CString {
    public CFont font;
    private String text;
    /**
     * Each row entry is {x, y, width, height}, with y equal to the row number times the line step.
     */
    private int[][][] linkRects;
    private int textWidth;
    private int textHeight;
    private Vector links;
    private int linkCount;
    /**
     * -1 means no selection. The value is passed to drawStringWith to mark the selected link.
     */
    private int selectedLink;
    private CForm form;
    private CWidget widget;
    private int posX, posY;
    /**
     * Set by handlePointer and findLinkAt; drawLinkBackgrounds paints once and clears it.
     */
    private boolean dirty = false;

    CString() {
        init(null, 0, 16, null);
    }

    CString(String text, String links) {
        init(text, 0, 16, links);
    }

    private void resetState() {
        if (font == null) {
            font = CGame.fonts[0];
        }
        selectedLink = -1;
        linkCount = 0;
    }

    /**
     * A key counts when its state is exactly 1 or at least 15, while states 2 to 14 are ignored. A
     * null state array or an out-of-range key gives false.
     */
    static final boolean isKeyPressedOrRepeated(int key) {
        byte[] keys = GLLib.getKeyStates();
        if (keys == null) {
            return false;
        }
        if (key < 0 || key >= keys.length) {
            return false;
        }
        return (keys[key] == 1) || (keys[key] >= 15);
    }

    public int getLinkCount() {
        return linkCount;
    }

    /**
     * Sets both the current and the default page of the font.
     */
    public void setPage(int page) {
        font.setPage(page);
        font.setDefaultPage(page);
    }

    /**
     * fontType and anchor are ignored; only a missing font is replaced with fonts[0].
     */
    public void ensureFont(int fontType, int anchor) {
        if (font == null) {
            font = CGame.fonts[0];
        }
    }

    /**
     * The selection changes only for a valid index whose every row lies inside clipRect; otherwise
     * the old selection stays.
     */
    void selectLink(int x, int y, int link, int[] clipRect, int anchor) {
        if ((link >= 0 && link < linkCount) && isLinkInside(x, y, link, clipRect, anchor)) {
            this.selectedLink = link;
        }
    }

    public void setForm(CForm form) {
        this.form = form;
    }

    public void setWidget(CWidget widget) {
        this.widget = widget;
    }

    final void draw(Graphics graphics, int x, int y, int anchor) {
        if (text == null || font == null) {
            return;
        }
        // The background is painted first so the text is drawn over it.
        drawLinkBackgrounds(graphics, x, y, anchor);
        font.setReversed(false);
        font.drawStringWith(graphics, text, x, y, anchor, true, selectedLink);
    }

    final void drawText(Graphics graphics, int x, int y, int anchor, boolean translate) {
        if (text == null || font == null) {
            return;
        }
        drawLinkBackgrounds(graphics, x, y, anchor);
        String displayText = text;
        // Formatting uses the form's animator, or null when no form is set.
        if (translate) {
            Animator animator = (form != null) ? form.getAnimatorIn() : null;
            displayText = CGame.formatText(text, animator);
        }
        font.setReversed(false);
        font.drawStringWith(graphics, displayText, x, y, anchor, true, selectedLink);
    }

    public void setText(String text) {
        // The same substitution is applied to links in setLinks so both strings use the same
        // character.
        this.text = (text != null) ? text.replace('§', CFont.COLOR_CHAR) : text;
        updateMetrics();
    }

    public void init(String text, int fontType, int anchor, String links) {
        try {
            // resetState must come first so a font exists before setText measures. Any exception
            // is swallowed, leaving whatever state was reached.
            resetState();
            setText(text);
            ensureFont(fontType, anchor);
            setLinks(links);
        } catch (Exception e) {
        }
    }

    public void setTextAndLinks(String text, String links) {
        setText(text);
        setLinks(links);
    }

    boolean handlePointer(int screenX, int screenY, int phase, int dragX, int dragY, int[] clipRect, int prevKey, int nextKey, int alignment) {
        if (linkCount <= 0 || linkRects == null) {
            return false;
        }
        // Navigation starts from the first link when nothing is selected. Without the linkRects
        // that buildLinkRects makes, the links have no place to select or hit.
        if (selectedLink < 0) {
            selectedLink = 0;
        }
        boolean changed = false;
        int newLink = selectedLink;
        dirty = true;
        // Prev wraps from the first link to the last; with 3 links, 0 becomes 2. Pressing both
        // keys in one frame cancels out.
        if (isKeyPressedOrRepeated(prevKey)) {
            newLink--;
            if (newLink < 0) {
                newLink = linkCount - 1;
            }
            changed = true;
        }
        if (isKeyPressedOrRepeated(nextKey)) {
            newLink++;
            if (newLink >= linkCount) {
                newLink = 0;
            }
            changed = true;
        }
        int segmentCount = linkRects[newLink].length;
        int linkTop = linkRects[newLink][0][1] + screenY;
        int linkBottom = linkRects[newLink][segmentCount - 1][1] + linkRects[newLink][segmentCount - 1][3] + screenY;
        // Key navigation moves only to a link lying fully inside clipRect, so an off-screen link
        // is skipped; a null clipRect accepts any link.
        if (clipRect == null || isLinkInside(screenX, screenY, newLink, clipRect, alignment)) {
            selectedLink = newLink;
        }
        if (GLLib.isKeyPressed(5)) {
            // Opens selectedLink, which stays at the old link if the new one was rejected by the
            // clip test.
            fireLink((String) links.elementAt(selectedLink));
            changed = true;
        }
        // Key handling is combined with a pointer hit test (the press, so a held finger opens a link
        // once), and either one counts as handled.
        boolean accepted = findLinkAt(screenX, screenY, phase, GLLib.getPointerPressedX(), GLLib.getPointerPressedY(), clipRect, 1, 2, alignment);
        return changed || accepted;
    }

    boolean findLinkAt(int screenX, int screenY, int phase, int clickX, int clickY, int[] clipRect, int prevKey, int nextKey, int alignment) {
        if (linkCount <= 0) {
            return false;
        }
        // -1 for both coordinates means no pointer press.
        if (clickX == -1 && clickY == -1) {
            return false;
        }
        dirty = true;
        // The hit area is the row rectangle widened by 10 px on each side and by the padding above
        // and below. With 2 links, a rect {40,100,60,16} accepts x 30 to 109 and y 98 to 117.
        int verticalPadding = linkCount == 1 ? 8 : 2;
        boolean found = false;
        for (int i = 0; i < linkCount; i++) {
            int length = linkRects[i].length;
            for (int j = 0; j < length; j++) {
                int[] rect = getLinkRect(screenX, screenY, i, j, alignment);
                if (rect == null) {
                    continue;
                }
                if (CGame.isPointInRect(clickX, clickY, rect[0] - 10, rect[1] - verticalPadding, rect[2] + 20, rect[3] + verticalPadding * 2)) {
                    found = true;
                    selectedLink = i;
                    fireLink((String) links.elementAt(selectedLink));
                    return found;
                }
            }
        }
        return found;
    }

    /**
     * Returns a new absolute rectangle for one row of a link, or null for any out-of-range index
     * or missing row.
     */
    int[] getLinkRect(int screenX, int screenY, int linkIndex, int segmentIndex, int alignment) {
        if (linkCount <= 0 || linkRects == null || linkIndex >= linkRects.length || linkIndex < 0) {
            return null;
        }
        if (segmentIndex < 0 || segmentIndex >= linkRects[linkIndex].length) {
            return null;
        }
        if (linkRects[linkIndex][segmentIndex] == null) {
            return null;
        }
        int x = screenX;
        int y = screenY;
        // anchor bits: 1 horizontal center, 2 vertical center, 8 right, 0x20 bottom
        if ((alignment & 0x2b) != 0) {
            if ((alignment & 8) != 0) {
                x -= textWidth;
            } else if ((alignment & 1) != 0) {
                x -= textWidth >> 1;
            }
            if ((alignment & 0x20) != 0) {
                y -= textHeight;
            } else if ((alignment & 2) != 0) {
                y -= textHeight >> 1;
            }
        }
        return new int[]{linkRects[linkIndex][segmentIndex][0] + x,
                linkRects[linkIndex][segmentIndex][1] + y,
                linkRects[linkIndex][segmentIndex][2],
                linkRects[linkIndex][segmentIndex][3]};
    }

    /**
     * Every row must exist and lie inside clipRect; the first failing row returns false.
     */
    boolean isLinkInside(int screenX, int screenY, int linkIndex, int[] clipRect, int alignment) {
        int segmentCount = linkRects[linkIndex].length;
        for (int j = 0; j < segmentCount; j++) {
            int[] rect = getLinkRect(screenX, screenY, linkIndex, j, alignment);
            if (rect == null) {
                return false;
            }
            if (!CGame.rectInside(rect, clipRect)) {
                return false;
            }
        }

        return true;
    }

    public int getTextHeight() {
        return textHeight;
    }

    public int getTextWidth() {
        return textWidth;
    }

    /**
     * Drops the text, the link list and the rectangles; handlePointer returns false until
     * rectangles are built again.
     */
    final void clear() {
        if (links != null) {
            links.removeAllElements();
            links = null;
        }
        text = null;
        linkRects = (int[][][]) null;
    }

    /**
     * Paints nothing unless input set dirty since the last paint, then fills every row of the
     * selected link and clears the flag.
     */
    void drawLinkBackgrounds(Graphics graphics, int x, int y, int anchor) {
        if (linkCount <= 0) {
            return;
        }
        if (!dirty) {
            return;
        } else {
            if (linkRects == null) {
                return;
            }
            if (selectedLink >= linkRects.length || selectedLink < 0) {
                return;
            }
            int segmentCount = linkRects[selectedLink].length;
            ImageCache.selectImage(-36352);
            for (int i = 0; i < segmentCount; ++i) {
                int[] rect = getLinkRect(x, y, selectedLink, i, anchor);
                if (rect != null) {
                    CGame.fillRect(graphics, rect[0], rect[1], rect[2], rect[3], -16755457);
                }
            }
            dirty = false;
            return;
        }
    }

    /**
     * The width and height come from CFont's static fields filled by measure; the old values are
     * kept when the text or font is null.
     */
    void updateMetrics() {
        if (text != null && font != null) {
            font.measure(text);
            this.textWidth = CFont.textWidth;
            this.textHeight = CFont.textHeight;
        }
    }

    public void setLinks(String linkText) {
        // null or empty clears the links. linkCount is zeroed only if a list already existed.
        if (linkText == null || linkText.equals("")) {
            if (links != null) {
                links.removeAllElements();
                linkCount = 0;
            }
            return;
        } else {
            if (linkText != null) {
                linkText = linkText.replace('§', CFont.COLOR_CHAR);
            }
            if (links == null) {
                links = new Vector();
            } else {
                links.removeAllElements();
            }
            int splitStart = 0;
            int searchFrom = 0;
            int lastIndex;
            // Splits on ';' with the text before each separator. An empty piece between separators
            // is kept and a trailing empty one is dropped, so "a;;b" gives a, empty, b and "a;b;"
            // gives a, b.
            while ((lastIndex = linkText.indexOf(";", searchFrom)) > -1) {
                links.addElement(linkText.substring(searchFrom, lastIndex));

                splitStart = ";".length() + lastIndex;
                searchFrom = splitStart;
            }

            String rest = linkText.substring(splitStart);

            if (rest != null && !rest.equals("")) {
                links.addElement(rest);
            }

            linkCount = links.size();

            // A link text inside a list cell has no widget and starts with no link selected.
            if (linkCount > 0 && widget != null && widget.isFocused()) {
                selectedLink = 0;
            }

            return;
        }
    }

    /**
     * Removes line breaks without re-measuring, so the metrics keep their old values until
     * updateMetrics runs.
     */
    void stripNewlines() {
        if (text == null) {
            return;
        }
        if (text.equals("")) {
            return;
        }
        text = CGame.replaceAll(text, "\n", "");
    }

    public String getText() {
        return text;
    }

    public int getFontHeight() {
        return font.getLineHeight();
    }

    void wrap(int maxWidth) {
        if (text == null || font == null) {
            return;
        }
        // The order matters: wrap, then measure, then build the rectangles from the buffer the
        // font calls left behind.
        this.text = this.font.wrapText(this.text, maxWidth);
        updateMetrics();
        buildLinkRects(maxWidth);
    }

    void buildLinkRects(int maxWidth) {
        if (linkCount <= 0) {
            return;
        }
        // Uses the shared CFont.lineIndexBuffer left by the last font call, so it must follow this
        // text's wrap and measure.
        if (CFont.lineIndexBuffer == null) {
            return;
        }

        if ((this.linkRects != null)) {
            this.linkRects = null;
        }

        this.linkRects = new int[this.linkCount][][];
        int j = 0;
        // The row step is line spacing plus line height, used for both the row y and the rect
        // height.
        int lineHeight = this.font.getLineSpacing() + this.font.getLineHeight();
        int i = 0;
        // each link is described by four values: start row, start x, end row, end x
        while (j < this.linkCount << 2) {
            int startRow = CFont.lineIndexBuffer[j++];
            int startX = CFont.lineIndexBuffer[j++];
            int endRow = CFont.lineIndexBuffer[j++];
            int endX = CFont.lineIndexBuffer[j++];
            int rowCount = endRow - startRow + 1;
            this.linkRects[i] = new int[rowCount][4];
            if (endRow < startRow) {
                continue;
            }
            // A multi-row link gets its first row from startX to maxWidth, full-width middle rows,
            // and a last row from 0 to endX. For example, rows 1 to 2, startX 30, endX 50,
            // maxWidth 200 and step 20 give {30,20,170,20} and {0,40,50,20}.
            if (startRow != endRow) {
                int row;
                for (row = 0; row < rowCount - 1; row++) {
                    this.linkRects[i][row][0] = startX;
                    this.linkRects[i][row][1] = (startRow + row) * lineHeight;
                    this.linkRects[i][row][2] = maxWidth - startX;
                    this.linkRects[i][row][3] = lineHeight;
                    startX = 0;
                }
                this.linkRects[i][row][0] = 0;
                this.linkRects[i][row][1] = endRow * lineHeight;
                this.linkRects[i][row][2] = endX;
                this.linkRects[i][row][3] = lineHeight;
            } else {
                this.linkRects[i][0][0] = startX;
                this.linkRects[i][0][1] = startRow * lineHeight;
                this.linkRects[i][0][2] = endX - startX;
                this.linkRects[i][0][3] = lineHeight;
            }

            i++;
            // Stops once every link has rectangles, even if the buffer holds more entries.
            if (i >= this.linkCount) {
                return;
            }
        }
    }

    void fireLink(String link) {
        CGame.openLink(link, posX, posY, form);
    }

    void setSelectedLink(int link) {
        selectedLink = link;
    }

    /**
     * With no links, both isFirstLink and isLastLink return true, so the text counts as both ends
     * of the list.
     */
    boolean isFirstLink() {
        if (linkCount <= 0) {
            return true;
        }
        return selectedLink == 0;
    }

    boolean isLastLink() {
        if (linkCount <= 0) {
            return true;
        }
        return selectedLink == linkCount - 1;
    }
}
