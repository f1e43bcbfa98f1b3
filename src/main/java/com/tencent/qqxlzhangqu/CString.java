package com.tencent.qqxlzhangqu;

import java.util.Vector;

/**
 * Text with selectable links. Links are separated by ';', and entry i of lines pairs with
 * lineRects[i], the per-row rectangles of that link relative to the text origin.
 */
public class CString {
    public CFont font;
    private String text;
    private int[][][] lineRects;
    private int textWidth;
    private int textHeight;
    private Vector lines;
    private int lineCount;
    private int selectedLine;
    private CForm form;
    private CWidget widget;
    private int posX, posY;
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
        // -1 means no link is selected.
        selectedLine = -1;
        lineCount = 0;
    }

    static final boolean isSelectableChar(int c) {
        byte[] widths = GLLib.getKeyStates();
        if (widths == null) {
            return false;
        }
        if (c < 0 || c >= widths.length) {
            return false;
        }
        // Codes outside the state array, or a missing array, count as false. Otherwise true for
        // state 1 or any state of 15 and above.
        return (widths[c] == 1) || (widths[c] >= 15);
    }

    public int getLineCount() {
        return lineCount;
    }

    public void setFontSize(int fontSize) {
        font.setPage(fontSize);
        font.setDefaultPage(fontSize);
    }

    public void ensureFont(int fontType, int anchor) {
        if (font == null) {
            font = CGame.fonts[0];
        }
    }

    void selectLine(int x, int y, int line, int[] clipRect, int anchor) {
        if ((line >= 0 && line < lineCount) && isLineInside(x, y, line, clipRect, anchor)) {
            this.selectedLine = line;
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
        drawLineBackgrounds(graphics, x, y, anchor);
        font.setReversed(false);
        font.drawStringWith(graphics, text, x, y, anchor, true, selectedLine);
    }

    final void drawText(Graphics graphics, int x, int y, int anchor, boolean translate) {
        if (text == null || font == null) {
            return;
        }
        drawLineBackgrounds(graphics, x, y, anchor);
        String displayText = text;
        if (translate) {
            Animator animator = (form != null) ? form.getAnimatorIn() : null;
            displayText = CGame.formatText(text, animator);
        }
        font.setReversed(false);
        font.drawStringWith(graphics, displayText, x, y, anchor, true, selectedLine);
    }

    public void setText(String text) {
        // The same substitution is applied to links in setLines so both strings use the same
        // character.
        this.text = (text != null) ? text.replace('§', (char) 25) : text;
        updateMetrics();
    }

    public void init(String text, int fontType, int anchor, String links) {
        try {
            // resetState comes first so setText has a font to measure with. Exceptions are
            // swallowed, leaving whatever state was reached.
            resetState();
            setText(text);
            ensureFont(fontType, anchor);
            setLines(links);
        } catch (Exception e) {
        }
    }

    public void setTextAndLinks(String text, String links) {
        setText(text);
        setLines(links);
    }

    boolean handlePointer(int screenX, int screenY, int phase, int dragX, int dragY, int[] clipRect, int anchor, int direction, int flags) {
        if (lineCount <= 0 || lineRects == null) {
            return false;
        }
        // Navigation starts from the first link when nothing is selected. Without the lineRects
        // that buildLines makes, the links have no place to select or hit.
        if (selectedLine < 0) {
            selectedLine = 0;
        }
        boolean changed = false;
        int newLine = selectedLine;
        dirty = true;
        // Both directions wrap. With 3 links, up from 0 gives 2 and down from 2 gives 0.
        if (isSelectableChar(anchor)) {
            newLine--;
            if (newLine < 0) {
                newLine = lineCount - 1;
            }
            changed = true;
        }
        if (isSelectableChar(direction)) {
            newLine++;
            if (newLine >= lineCount) {
                newLine = 0;
            }
            changed = true;
        }
        int segmentCount = lineRects[newLine].length;
        int lineTop = lineRects[newLine][0][1] + screenY;
        int lineBottom = lineRects[newLine][segmentCount - 1][1] + lineRects[newLine][segmentCount - 1][3] + screenY;
        // The selection moves only if every row of the new link lies inside the clip. changed is
        // still reported when it does not move.
        if (clipRect == null || isLineInside(screenX, screenY, newLine, clipRect, flags)) {
            selectedLine = newLine;
        }
        if (GLLib.isKeyPressed(5)) {
            fireLink((String) lines.elementAt(selectedLine));
            changed = true;
        }
        // Key handling is combined with a pointer hit test (the press, so a held finger opens a link
        // once), and either one counts as handled.
        boolean accepted = findLineAt(screenX, screenY, phase, GLLib.getPointerPressedX(), GLLib.getPointerPressedY(), clipRect, 1, 2, flags);
        return changed || accepted;
    }

    boolean findLineAt(int screenX, int screenY, int phase, int clickX, int clickY, int[] clipRect, int anchor, int direction, int alignment) {
        if (lineCount <= 0) {
            return false;
        }
        // -1 in both coordinates means no pointer input.
        if (clickX == -1 && clickY == -1) {
            return false;
        }
        dirty = true;
        // Hit areas are enlarged 10 px on each side and vertically by 8 px for a single link or 2
        // px otherwise. With one link, the rect (50,20,30,16) becomes (40,12,50,32).
        int verticalPadding = lineCount == 1 ? 8 : 2;
        boolean found = false;
        for (int i = 0; i < lineCount; i++) {
            int length = lineRects[i].length;
            for (int j = 0; j < length; j++) {
                int[] rect = getLineRect(screenX, screenY, i, j, alignment);
                if (rect == null) {
                    continue;
                }
                if (CGame.isPointInRect(clickX, clickY, rect[0] - 10, rect[1] - verticalPadding, rect[2] + 20, rect[3] + verticalPadding * 2)) {
                    found = true;
                    selectedLine = i;
                    fireLink((String) lines.elementAt(selectedLine));
                    // The first link hit wins and fires immediately.
                    return found;
                }
            }
        }
        return found;
    }

    int[] getLineRect(int screenX, int screenY, int lineIndex, int segmentIndex, int alignment) {
        if (lineCount <= 0 || lineRects == null || lineIndex >= lineRects.length || lineIndex < 0) {
            return null;
        }
        if (segmentIndex < 0 || segmentIndex >= lineRects[lineIndex].length) {
            return null;
        }
        if (lineRects[lineIndex][segmentIndex] == null) {
            return null;
        }
        int x = screenX;
        int y = screenY;
        // anchor bits: 1 horizontal center, 2 vertical center, 8 right, 0x20 bottom
        if ((alignment & 0x2b) != 0) {
            // Right alignment beats centre and bottom beats middle. For textWidth 100 with centre
            // alignment, x moves left by 50.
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
        return new int[]{lineRects[lineIndex][segmentIndex][0] + x,
                lineRects[lineIndex][segmentIndex][1] + y,
                lineRects[lineIndex][segmentIndex][2],
                lineRects[lineIndex][segmentIndex][3]};
    }

    boolean isLineInside(int screenX, int screenY, int lineIndex, int[] clipRect, int alignment) {
        int countTemp = lineRects[lineIndex].length;
        for (int j = 0; j < countTemp; j++) {
            int[] rect = getLineRect(screenX, screenY, lineIndex, j, alignment);
            if (rect == null) {
                // A missing row counts as outside.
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

    final void clear() {
        if (lines != null) {
            lines.removeAllElements();
            lines = null;
        }
        text = null;
        lineRects = (int[][][]) null;
    }

    void drawLineBackgrounds(Graphics graphics, int x, int y, int anchor) {
        if (lineCount <= 0) {
            return;
        }
        // The highlight is painted only on the draw after an interaction sets dirty, then dirty is
        // cleared.
        if (!dirty) {
            return;
        } else {
            if (lineRects == null) {
                return;
            }
            if (selectedLine >= lineRects.length || selectedLine < 0) {
                return;
            }
            int segmentCount = lineRects[selectedLine].length;
            ImageCache.selectImage(-36352);
            for (int i = 0; i < segmentCount; ++i) {
                int[] rect = getLineRect(x, y, selectedLine, i, anchor);
                if (rect != null) {
                    CGame.fillRect(graphics, rect[0], rect[1], rect[2], rect[3], -16755457);
                }
            }
            dirty = false;
            return;
        }
    }

    void updateMetrics() {
        // Reads the static size CFont leaves after measure, so no other measurement may run in
        // between.
        if (text != null && font != null) {
            font.measure(text);
            this.textWidth = CFont.textWidth;
            this.textHeight = CFont.textHeight;
        }
    }

    public void setLines(String links) {
        // null or empty clears the links. lineCount is zeroed only if a list already existed.
        if (links == null || links.equals("")) {
            if (lines != null) {
                lines.removeAllElements();
                lineCount = 0;
            }
            return;
        } else {
            if (links != null) {
                links = links.replace('§', (char) 25);
            }
            if (lines == null) {
                lines = new Vector();
            } else {
                lines.removeAllElements();
            }
            int splitStart = 0;
            int searchFrom = 0;
            int lastIndex;
            // Empty pieces between separators are kept, but a trailing empty piece is not: "a;;b;"
            // gives "a", "", "b".
            while ((lastIndex = links.indexOf(";", searchFrom)) > -1) {
                lines.addElement(links.substring(searchFrom, lastIndex));

                splitStart = ";".length() + lastIndex;
                searchFrom = splitStart;
            }

            String rest = links.substring(splitStart);

            if (rest != null && !rest.equals("")) {
                lines.addElement(rest);
            }

            lineCount = lines.size();

            // A link text inside a list cell has no widget and starts with no link selected.
            if (lineCount > 0 && widget != null && widget.isFocused()) {
                selectedLine = 0;
            }

            return;
        }
    }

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

    void applyLine(int maxWidth) {
        if (text == null || font == null) {
            return;
        }
        // Wrapping changes the text, so metrics and rectangles are rebuilt after it, in this
        // order.
        this.text = this.font.wrapText(this.text, maxWidth);
        updateMetrics();
        buildLines(maxWidth);
    }

    void buildLines(int maxWidth) {
        if (lineCount <= 0) {
            return;
        }
        // Uses the shared CFont.lineIndexBuffer left by the last font call, so it must follow this
        // text's wrap and measure.
        if (CFont.lineIndexBuffer == null) {
            return;
        }

        if ((this.lineRects != null)) {
            this.lineRects = null;
        }

        this.lineRects = new int[this.lineCount][][];
        int j = 0;
        int lineHeight = this.font.getLineSpacing() + this.font.getLineHeight();
        int i = 0;
        // each line is described by four values: start row, start x, end row, end x
        while (j < this.lineCount << 2) {
            int startRow = CFont.lineIndexBuffer[j++];
            int startX = CFont.lineIndexBuffer[j++];
            int endRow = CFont.lineIndexBuffer[j++];
            int endX = CFont.lineIndexBuffer[j++];
            int rowCount = endRow - startRow + 1;
            this.lineRects[i] = new int[rowCount][4];
            if (endRow < startRow) {
                continue;
            }
            // A link spanning rows gets one rectangle per row. The first runs from startX to
            // maxWidth, middle rows are full width, and the last runs from 0 to endX. With
            // lineHeight 20, rows 1 to 2, startX 30, endX 40 and maxWidth 200, this gives
            // (30,20,170,20) and (0,40,40,20).
            if (startRow != endRow) {
                int line;
                for (line = 0; line < rowCount - 1; line++) {
                    this.lineRects[i][line][0] = startX;
                    this.lineRects[i][line][1] = (startRow + line) * lineHeight;
                    this.lineRects[i][line][2] = maxWidth - startX;
                    this.lineRects[i][line][3] = lineHeight;
                    startX = 0;
                }
                this.lineRects[i][line][0] = 0;
                this.lineRects[i][line][1] = endRow * lineHeight;
                this.lineRects[i][line][2] = endX;
                this.lineRects[i][line][3] = lineHeight;
            } else {
                this.lineRects[i][0][0] = startX;
                this.lineRects[i][0][1] = startRow * lineHeight;
                this.lineRects[i][0][2] = endX - startX;
                this.lineRects[i][0][3] = lineHeight;
            }

            i++;
            if (i >= this.lineCount) {
                return;
            }
        }
    }

    void fireLink(String link) {
        CGame.openLink(link, posX, posY, form);
    }

    void setSelectedLine(int line) {
        selectedLine = line;
    }

    boolean isFirstLine() {
        // With no links, the selection counts as both first and last so navigation can leave this
        // text.
        if (lineCount <= 0) {
            return true;
        }
        return selectedLine == 0;
    }

    boolean isLastLine() {
        if (lineCount <= 0) {
            return true;
        }
        return selectedLine == lineCount - 1;
    }
}
