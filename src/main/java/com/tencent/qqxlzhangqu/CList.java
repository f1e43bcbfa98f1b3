package com.tencent.qqxlzhangqu;

import java.util.Vector;

/**
 * CList - scrollable list widget made of CListColumn rows.
 * Style 8 keeps its own columns; other styles share the column
 * vectors held by CGame.
 */
public class CList extends CWidget {

    // ========== Column management ==========
    private Vector columns;         // Vector of CListColumn
    private int totalHeight;        // Sum of all row heights (for scrolling)
    private int cursor;             // Selected column index
    private int lastCursor = -1;    // Last cursor position (for change detection)
    private int rowCount;           // Visible row count config
    private int pageIndex;          // Current page (0-based)
    private int pageCount;          // Total pages

    // ========== Cell layout ==========
    // cellData[i] = { width, x, align, color, translate }
    private short[][] cellData;
    private int cellCount;           // Number of cells per row
    private short[] cellItemIds = new short[5];  // Item ids read from config indices 15-19

    // ========== Style & display ==========
    private int style = 8;          // 8: own columns, otherwise shared columns from CGame
    private int itemColor;          // Default text color
    private int selectedColor;      // Selection highlight color
    private int displayMode;        // Detail mode: 0=sprite, 1=string
    private int detailIndex;        // Item index for detail popup
    private int pageRowsMode;          // 1=add previous/next page rows
    private int timerIndex;         // Cell index that receives timer text

    // ========== Detail popup ==========
    private boolean hasDetail;      // Show detail popup on selection
    private String detailText = "";     // Cached detail text
    private String wrappedDetailText = "";  // Wrapped detail text
    private int textWidth;          // Wrapped text width
    private int textHeight;         // Wrapped text height
    private int[] clipRect;         // Clip region for detail popup
    private CTimer[] timers;        // Per-column timers

    // ========== Scroll state ==========
    private boolean useBuffer;
    private boolean dirty;
    private boolean scrolled;
    private boolean multiLine;      // Auto-size mode
    private boolean hasBorder;
    private boolean wrapCursor;     // Cursor wraps around

    // ========== Events ==========
    private int selectEventId = -1;       // Select action widget
    private int changeEventId = -1;
    private int handlerEventId = -1;
    private CWidget selectEvent;     // Select action widget instance
    private CWidget changeEvent;         // Event when cursor changes
    private CWidget handlerEvent;        // Event fired on bind (type 100)

    // ========== Checkbox events ==========
    private int leftCheckEventId = -1;       // Checkbox left half event
    private int rightCheckEventId = -1;       // Checkbox right half event
    private CWidget leftCheckEvent;
    private CWidget rightCheckEvent;
    private int prevPageEventId = -1;
    private int nextPageEventId = -1;
    private CWidget prevPageEvent;
    private CWidget nextPageEvent;

    // ================================================================
    //  Construction
    // ================================================================

    CList() {
    }

    CList(short[] data, CForm owner) {
        setForm(owner);
        applyConfig(data);
    }

    // ================================================================
    //  Column creation
    // ================================================================

    /**
     * Add a column from a header or string arrays.
     * If the column count has reached rowCount, the column at the
     * opposite end is removed.
     * direction: 0=prepend (at index 0), 1=append (to end).
     */
    public void addColumn(String header, String[] texts, String[] subTexts, Vector items, int direction) {
        // Nothing is added until cell keys exist, and a column needs either a header or texts.
        if (cellCount <= 0 || (header == null && texts == null)) {
            return;
        }

        initCells();

        int currentCount = columns != null ? columns.size() : 0;
        // The list is full only when it already holds exactly rowCount columns. In that case one
        // column is dropped from the end opposite the insert.
        boolean needRemoveOld = rowCount > 0 && currentCount == rowCount;

        CListColumn column;
        if (header == null) {
            column = buildColumn(texts, subTexts, items);
        } else {
            // A header builds a title-only column with no cell layout.
            column = new CListColumn();
            column.setForm(form);
            column.setText(header);
        }

        if (column == null) {
            return;
        }

        int removedCursorIdx = -1;

        if (direction == 0) {
            // Prepend: insert at index 0
            if (columns == null) {
                columns = new Vector();
            }
            if (needRemoveOld && columns.size() > 0) {
                CListColumn last = (CListColumn) columns.lastElement();
                if (last != null) {
                    // If the dropped column held the selection, the column that now sits at the
                    // same index inherits it. For a prepend that is the new last column.
                    if (last.isSelected()) {
                        removedCursorIdx = columns.size() - 1;
                        if (removedCursorIdx < 0) removedCursorIdx = 0;
                    }
                    last.release();
                }
                columns.removeElementAt(columns.size() - 1);
            }
            columns.insertElementAt(column, 0);
            // A prepend shifts every column, so all offsets are recomputed from index 0. An append
            // places the new column at the current end, once the columns left by a dropped first
            // one are recomputed from 0.
            relayoutFrom(0);

        } else if (direction == 1) {
            // Append to end
            if (columns == null) {
                columns = new Vector();
            }
            if (needRemoveOld && columns.size() > 0) {
                CListColumn first = (CListColumn) columns.firstElement();
                if (first != null) {
                    if (first.isSelected()) {
                        removedCursorIdx = 0;
                    }
                    first.release();
                }
                columns.removeElementAt(0);
                totalHeight = 0;
                relayoutFrom(0);
            }
            // The new column starts where the stack ends. totalHeight must already equal the end
            // of the last column for rows not to overlap.
            column.setY(totalHeight);
            totalHeight += column.getHeight();
            columns.addElement(column);
        }

        // Fix cursor if the selected column was removed
        if (columns != null && columns.size() > 0) {
            // Without an inherited selection, the selected column (or else the first one) becomes
            // the cursor.
            if (removedCursorIdx >= 0) {
                CListColumn sel = (CListColumn) columns.elementAt(removedCursorIdx);
                if (sel != null) {
                    sel.select();
                    cursor = removedCursorIdx;
                }
            } else {
                ensureSelection();
            }
        }

        dirty = true;
    }

    // Shop lists: element 1 is the trade type (1 buy, 3 exchange for points), set by CGame.
    private Vector dataParams;

    public Vector getDataParams() {
        return dataParams;
    }

    public void setDataParams(Vector params) {
        dataParams = params;
    }

    public void setTimers(CTimer[] timers) {
        this.timers = timers;
    }

    /**
     * Append a column.
     */
    public void addColumns(String[] texts, String[] subTexts, Vector items) {
        addColumn(null, texts, subTexts, items, 1);
    }

    public Vector getColumnItems(int index) {
        if (columns != null && columns.size() > 0 && index >= 0 && index < columns.size()) {
            CListColumn col = (CListColumn) columns.elementAt(index);
            return col != null ? col.getItems() : null;
        }
        return null;
    }

    // ================================================================
    //  Initialization
    // ================================================================

    /**
     * Initialize cellData array from widget pointers (keys 15-19).
     * Called once; guarded by cellData == null.
     */
    private void initCells() {
        // cellData is built only once, from the first cellCount ids. Later key changes through
        // applyConfig do not rebuild it.
        if (cellData != null || cellCount <= 0) {
            return;
        }

        cellData = new short[cellCount][5];
        int multiLineAdjust = 0;

        for (int i = 0; i < cellCount; i++) {
            CStringItem si = (CStringItem) form.findWidgetById(cellItemIds[i]);
            if (si != null) {
                cellData[i][1] = (short) (si.getX() - x);

                int w = si.getWidth();
                // Each cell is clipped to end 20 pixels before the list's right edge. For example,
                // width 200, cell x 150 and width 60 give a width of 30.
                if (cellData[i][1] + w > width - 20) {
                    w = width - 20 - cellData[i][1];
                }
                cellData[i][0] = (short) w;
                cellData[i][2] = (short) si.getFontIndex();
                cellData[i][3] = (short) si.getColor();
                cellData[i][4] = (short) (si.isTranslated() ? 1 : 0);

                if (multiLine) {
                    int bottom = si.getY() + si.getHeight();
                    // Each string item reaching below the list top overwrites the adjustment, so
                    // the last matching key decides it. For example, y 100 and bottom 130 move the
                    // list down 35 and shrink it by 35.
                    if (bottom > y) {
                        multiLineAdjust = bottom - y + 5;
                    }
                    si.removeFlags(8);
                    si.removeFlags(4);
                    si.setBackground(new int[] { 0xFFF3DDB8 });
                } else {
                    si.addFlags(8);
                    si.addFlags(4);
                }
            }
        }

        if (multiLine && multiLineAdjust > 0) {
            y += multiLineAdjust;
            height -= multiLineAdjust;
            saveBounds();
        }
    }

    // ================================================================
    //  Column building
    // ================================================================

    /**
     * Build a CListColumn from cell data arrays.
     */
    private CListColumn buildColumn(String[] texts, String[] subTexts, Vector items) {
        CListColumn column = null;
        String text = null;
        String subText = null;

        column = new CListColumn(cellCount);
        column.setForm(form);

        if (column != null) {
            for (int i = 0; i < cellCount; i++) {
                column.setCellParams(i, cellWidth(i), cellX(i),
                        cellAlign(i), cellColor(i), cellTranslate(i));

                if (style == 8) {
                    column.setMode(0);
                } else {
                    column.setMode(1);
                }

                // text and subText are not reset per cell, so when texts or subTexts is shorter
                // than cellCount the remaining cells repeat the last value read.
                if (texts != null && i < texts.length) {
                    text = texts[i];
                }

                if (subTexts != null && i < subTexts.length) {
                    subText = subTexts[i];
                }
                column.setCell(i, text, subText);
            }

            if (column != null) {
                column.setItems(items);
            }
        }

        return column;
    }

    /**
     * Fill the alternating row background.
     */
    private void drawHighlight(Graphics g, int sx, int sy, int w, int h) {
        // This fills the full width but leaves the last 2 pixels of the row height unfilled.
        g.setColor(0xFFF4DDA6);
        g.fillRect(sx, sy, w, h - 2);
    }

    // ================================================================
    //  Key / cell helpers
    // ================================================================

    /**
     * Read up to 5 cell item ids from config array (indices 15-19).
     * Sets cellItemIds[0..cellCount-1].
     */
    private void readCellItemIds(short[] config) {
        CGame.fill(cellItemIds, (short) -1);
        cellCount = 0;
        // Only config entries other than -1 count as ids, and they are packed in order, so
        // cellItemIds[i] need not match config index 15 + i.
        for (int i = 15; i <= 19; i++) {
            if (config[i] != -1) {
                cellItemIds[cellCount++] = config[i];
            }
        }
    }

    /**
     * Check if cell index is valid and initialized.
     */
    private boolean isValidCell(int cellIdx) {
        return cellData != null && cellIdx >= 0 && cellIdx < cellData.length
                && cellData[cellIdx] != null;
    }

    private int cellWidth(int cellIdx) {
        return isValidCell(cellIdx) ? cellData[cellIdx][0] : -1;
    }

    private int cellX(int cellIdx) {
        return isValidCell(cellIdx) ? cellData[cellIdx][1] : -1;
    }

    private int cellAlign(int cellIdx) {
        return isValidCell(cellIdx) ? cellData[cellIdx][2] : -1;
    }

    private int cellColor(int cellIdx) {
        return isValidCell(cellIdx) ? cellData[cellIdx][3] : -1;
    }

    private int cellTranslate(int cellIdx) {
        return isValidCell(cellIdx) ? cellData[cellIdx][4] : -1;
    }

    /**
     * True when the owner has a primary command bar.
     */
    private boolean hasPrimaryBar() {
        return form.getPrimaryWidget() != null;
    }

    /**
     * Check for checkbox event activation (touch on left/right half).
     */
    private void dispatchCheckEvents() {
        // Both checkbox events must be present before the check widget with id 13 is looked up.
        if (rightCheckEvent == null || leftCheckEvent == null) {
            return;
        }
        CCheckBox cb = (CCheckBox) form.findWidgetById(13);
        if (cb == null) {
            return;
        }
        // Each half is width >> 1 wide. An odd width of 81 gives halves at x and x + 40, each 40
        // wide, so the last pixel column is in neither half.
        int halfW = cb.getWidth() >> 1;
        if (CGame.isPointInRect(startX, startY,
                cb.getX(), cb.getY(), halfW, cb.getHeight())) {
            ((CEvent) leftCheckEvent).sendEvent(id);
        }
        if (CGame.isPointInRect(startX, startY,
                cb.getX() + halfW, cb.getY(), halfW, cb.getHeight())) {
            ((CEvent) rightCheckEvent).sendEvent(id);
        }
    }

    // ================================================================
    //  Lifecycle
    // ================================================================

    /**
     * Release dynamically-allocated column data.
     */
    @Override
    public void release() {
        // Only style 8 owns its columns and disposes them. Shared columns are just dropped from
        // this list.
        if (style == 8 && columns != null) {
            for (int i = 0; i < columns.size(); i++) {
                CListColumn col = (CListColumn) columns.elementAt(i);
                if (col != null) {
                    col.release();
                }
            }
            columns.removeAllElements();
        }
        columns = null;
    }

    /**
     * Handle touch click: find which column was tapped,
     * update cursor, fire events.
     */
    public void handleClick(int keyCode) {
        boolean cursorMoved = false;
        boolean eventHandled = true;

        updateBounds(keyCode);
        int colCount = columns.size();

        for (int i = 0; i < colCount; i++) {
            // The loop stops at once when the press point is outside the widget, so no row is
            // tested.
            if (!containsPoint(startX, startY)) {
                break;
            }

            CListColumn col = (CListColumn) columns.elementAt(i);
            if (col != null) {
                int hitY = y + scrollOffset + col.getY();
                // Taps in the rightmost 42 pixels never select a row. For example, a width of 200
                // gives a hit width of 158.
                int hitW = width - 22 - 20;
                int hitH = col.getHeight();

                if (CGame.isPointInRect(startX, startY,
                        x, hitY, hitW, hitH)) {
                    int prevCursor = cursor;
                    cursor = i;

                    if (prevCursor != cursor) {
                        if (hasDetail) {
                            form.lastTick = GLLib.getTime();
                        }

                        CListColumn prevCol = (CListColumn) columns.elementAt(prevCursor);
                        if (prevCol != null) {
                            prevCol.deselect();
                        }
                        col.select();
                    }

                    // While the form has a primary bar, a tap that moves the cursor only
                    // selects the row. Page and select events fire on a second tap of the
                    // same row.
                    if (hasPrimaryBar()) {
                        if (prevCursor != cursor) {
                            eventHandled = false;
                            cursorMoved = true;
                        }
                    } else if (prevCursor != cursor) {
                        cursorMoved = true;
                    }

                    if (eventHandled) {
                        if (col.isArrowUp()) {
                            if (prevPageEvent != null) {
                                ((CEvent) prevPageEvent).sendEvent(id);
                            }
                        } else if (col.isArrowDown()) {
                            if (nextPageEvent != null) {
                                ((CEvent) nextPageEvent).sendEvent(id);
                            }
                        } else if (selectEvent != null) {
                            ((CEvent) selectEvent).sendEvent(id);
                        }
                    }

                    // The change event fires after any select or page event from the
                    // same tap.
                    if (cursorMoved) {
                        if (changeEvent != null) {
                            ((CEvent) changeEvent).sendEvent(id);
                        }
                    }
                    break;
                }
            }
        }

        updateCursorRow(keyCode);
    }

    // ================================================================
    //  Cell manipulation
    // ================================================================

    /**
     * Update a specific cell in a specific column.
     */
    public void setCellText(int colIndex, int cellIndex, String text, String subText, Vector items) {
        if (columns == null || columns.size() <= 0 || colIndex < 0 || colIndex >= columns.size()) {
            return;
        }
        if (cellIndex < 0 || cellIndex >= cellCount) {
            return;
        }
        CListColumn col = (CListColumn) columns.elementAt(colIndex);
        if (col != null) {
            col.setCell(cellIndex, text, subText);
            col.setItems(items);
            relayoutFrom(colIndex);
        }
        dirty = true;
    }

    public void setHandler(CEvent e) {
        if (e == null) {
            handlerEventId = -1;
            handlerEvent = null;
        } else {
            handlerEventId = e.id;
            handlerEvent = e;
        }
    }

    // ================================================================
    //  Rendering
    // ================================================================

    /**
     * Paint the list: scroll offset, column rendering, scrollbar.
     */
    @Override
    public void paint(Graphics g) {
        Graphics target = g;

        // Without a buffer everything redraws every frame. With a buffer, rows are redrawn only
        // when dirty and the buffer is blitted each time.
        if (useBuffer && CGame.bufferGraphics != null) {
            target = CGame.bufferGraphics;
        } else {
            dirty = true;
        }

        // Draw border
        if (hasBorder && dirty) {
            drawNestedFrames(target, x - 2, y - 2, width + 4, height + 4, shadowColors);
        }

        if (columns == null) {
            return;
        }
        int colCount = columns.size();

        if (colCount <= 0) {
            // No data: blit backup buffer
            if (useBuffer && CGame.bufferGraphics != null && CGame.bufferImage != null) {
                g.clipRect(x - 2, y - 2, width + 4, height + 4);
                g.drawImage(CGame.bufferImage, 0, 0, 20);
                CGame.resetClip(g);
                dirty = false;
            }
            return;
        }

        if (dirty) {
            int textColor = itemColor;

            for (int i = 0; i < colCount; i++) {
                CListColumn col = (CListColumn) columns.elementAt(i);
                if (col == null) {
                    continue;
                }

                target.clipRect(x, y, width, height);

                // Alternating row highlight
                if (hasBorder && (i % 2 == 0)) {
                    drawHighlight(target, x, y + scrollOffset + col.getY(),
                            width, col.getHeight());
                }

                // Selected column uses selection color
                textColor = itemColor;
                // The selection color applies only while the list has focus. A selected row in an
                // unfocused list draws in the item color.
                if (col.isSelected() && isFocused()) {
                    textColor = selectedColor;
                    target.setColor(0xFFB5CFFF);
                    target.fillRect(x, y + scrollOffset + col.getY(),
                            width, col.getHeight());
                    target.setColor(0xFF3F82FF);
                    target.drawRectOutline(x, y + scrollOffset + col.getY(),
                            width - 2, col.getHeight() - 2);
                }

                col.paintColumn(target, x, y + scrollOffset, width,
                        textColor, savedBounds);
            }

            // Draw scroll indicators
            drawScrollBar(target, savedBounds, totalHeight, scrollOffset);
            CGame.resetClip(target);
        }

        // Blit buffer back to screen
        if (useBuffer && CGame.bufferGraphics != null && CGame.bufferImage != null) {
            g.clipRect(x - 2, y - 2, width + 4, height + 4);
            g.drawImage(CGame.bufferImage, 0, 0, 20);
            CGame.resetClip(g);
            dirty = false;
        }
    }

    // ================================================================
    //  Input handling (onKey = touch event handler)
    // ================================================================

    /**
     * Handle touch events: forward checkbox events, move cursor,
     * fire events, redraw.
     */
    @Override
    public void onKey(int keyCode) {
        // Forward checkbox events for specific keys
        if (GLLib.isKeyPressed(3)) {
            if (leftCheckEvent != null) {
                ((CEvent) leftCheckEvent).sendEvent(id);
            }
        } else if (GLLib.isKeyPressed(4)) {
            if (rightCheckEvent != null) {
                ((CEvent) rightCheckEvent).sendEvent(id);
            }
        }

        dispatchCheckEvents();

        if (columns == null || columns.size() <= 0) {
            return;
        }

        int colCount = columns.size();

        if (cursor < 0) {
            ensureSelection();
        }

        int newCursor = cursor;
        // Only the column read is clamped to the last index. The cursor field itself changes only
        // if the new position differs.
        if (newCursor >= colCount) {
            newCursor = colCount - 1;
        }
        CListColumn col = (CListColumn) columns.elementAt(newCursor);

        // UP or DOWN - mark dirty for redraw
        if (GLLib.isKeyPressed(1) || GLLib.isKeyPressed(2)) {
            dirty = true;
        }

        // UP key (isKeyPressed(1)) - move cursor up
        if (GLLib.isKeyPressed(1) && (col == null || col.isAtFirstLine())) {
            newCursor--;
            if (newCursor < 0) {
                if (wrapCursor) {
                    newCursor = colCount - 1;
                } else {
                    newCursor = 0;
                }
            }
        }
        // DOWN key (isKeyPressed(2)) - move cursor down
        else if (GLLib.isKeyPressed(2) && (col == null || col.isAtLastLine())) {
            newCursor++;
            if (newCursor >= colCount) {
                if (wrapCursor) {
                    newCursor = 0;
                } else {
                    newCursor = colCount - 1;
                }
            }
        }

        if (newCursor != cursor) {
            if (hasDetail) {
                form.lastTick = GLLib.getTime();
            }
            if (col != null) {
                col.deselect();
            }
            col = (CListColumn) columns.elementAt(newCursor);
            if (col != null) {
                col.select();
            }
            cursor = newCursor;
            scrolled = true;
            if (changeEvent != null) {
                ((CEvent) changeEvent).sendEvent(id);
            }
        }

        keepCursorVisible();

        // SELECT key (isKeyPressed(5)) - fire select/page events
        if (col != null) {
            if (GLLib.isKeyPressed(5)) {
                if (col.isArrowUp()) {
                    if (prevPageEvent != null) {
                        ((CEvent) prevPageEvent).sendEvent(id);
                    }
                } else if (col.isArrowDown()) {
                    if (nextPageEvent != null) {
                        ((CEvent) nextPageEvent).sendEvent(id);
                    }
                } else if (selectEvent != null) {
                    ((CEvent) selectEvent).sendEvent(id);
                }
            }
        }

        // Touch handling runs after key movement on every call, so both paths can act within one
        // event.
        handleClick(keyCode);
        refreshDetail();

        // Update first/last position flags
        setAtTop(cursor == 0);
        setAtBottom(cursor == colCount - 1);

        applyTimers();
    }

    /**
     * Keep cursor column visible in the scrolled view.
     */
    private void keepCursorVisible() {
        if (columns != null && columns.size() > 0) {
            if (cursor < 0 || cursor >= columns.size()) {
                ensureSelection();
            }
            CListColumn col = (CListColumn) columns.elementAt(cursor);
            // Scrolling follows the cursor only on the same isKeyPressed(1) and (2) checks that move it in
            // onKey. Taps and setSelectedIndex without them leave the scroll unchanged.
            if (col != null && (GLLib.isKeyPressed(1) || GLLib.isKeyPressed(2))) {
                int top = col.getY() + scrollOffset + y;
                int bottom = col.getY() + scrollOffset + y + col.getHeight();

                // The row is scrolled so its bottom meets the visible height. For example, offset
                // 120, width 30 and savedBounds[3] of 100 give scrollOffset -50. A row above the
                // top is scrolled so its top meets y.
                if (top > y + savedBounds[3] || bottom > y + savedBounds[3]) {
                    scrollOffset = -col.getY() - col.getHeight() + savedBounds[3];
                } else if (bottom < y || top < y) {
                    scrollOffset = -col.getY();
                }
            }
        }
    }

    /**
     * Rebuild the wrapped detail text when the cursor has changed.
     */
    private void refreshDetail() {
        if (!hasDetail) {
            return;
        }

        // Reset timer if not hovering over us
        if (form != null && (form.getFocusId() != getId() || !form.isTopForm())) {
            form.lastTick = GLLib.getTime();
            lastCursor = -1;
            return;
        }

        // The detail text is rebuilt only when the cursor changed since the last rebuild. Setting
        // lastCursor to -1 forces a rebuild the next time this list has focus.
        if (lastCursor != cursor) {
            String text = buildDetailText();
            if (text != null && !text.equals("")) {
                // Wrapping to 440 and measuring is skipped when the new text matches the cached
                // one. Empty text clears both strings, and drawDetailPopup skips a null text.
                if (detailText == null || !detailText.equals(text)) {
                    detailText = text;
                    wrappedDetailText = CGame.fonts[0].wrapText(detailText, 440);
                    CGame.fonts[0].measure(wrappedDetailText);
                    textWidth = CFont.textWidth;
                    textHeight = CFont.textHeight;
                }
            } else {
                detailText = null;
                wrappedDetailText = null;
            }
            lastCursor = cursor;
        }
    }

    /**
     * Build detail text for the current popup display.
     */
    private String buildDetailText() {
        String text = "";

        if (!hasDetail) {
            return text;
        }

        Vector selectedItems = getSelectedItems();
        if (selectedItems == null || selectedItems.size() <= 0) {
            return text;
        }

        switch (displayMode) {
            case 0:
                // Sprite info
                CWidgetBase sprite = null;
                try {
                    sprite = (CWidgetBase) selectedItems.elementAt(detailIndex);
                } catch (Exception ex) {
                    hasDetail = false;
                }

                if (sprite == null) {
                    text = "";
                    break;
                }

                if (sprite.isRole() && ((Role) sprite).isDetailed()) {
                    // Role with its own description
                    text = sprite.getName() + "\n" + sprite.getHint();
                } else if (sprite.isRole()) {
                    // Role - use descriptor info
                    text = CGame.describeRole((Role) sprite, form.getAnimatorIn());
                } else {
                    // Plain sprite
                    text = "" + sprite.getName();
                    if (sprite.getHint() != null) {
                        String extra = sprite.getHint();
                        if (text.equals("")) {
                            text = text + extra;
                        } else {
                            text = text + ("\n" + extra);
                        }
                    }
                }
                break;

            case 1:
                // String data item
                try {
                    text = (String) selectedItems.elementAt(detailIndex);
                } catch (Exception ex2) {
                    hasDetail = false;
                }
                break;
        }

        return text;
    }

    /**
     * Apply timer texts to columns.
     */
    private void applyTimers() {
        // Timers are applied only when there is exactly one timer per column. Each call overwrites
        // cell timerIndex in every column.
        if (timers == null || columns == null || timers.length != columns.size()) {
            return;
        }

        for (int i = 0; i < timers.length; i++) {
            timers[i].onKey(-1);
            CListColumn col = (CListColumn) columns.elementAt(i);
            if (col != null) {
                col.setCell(timerIndex, timers[i].getText().getText(), null);
            }
        }
    }

    /**
     * Re-layout columns starting from given index after an insert/append.
     */
    public void relayoutFrom(int insertIdx) {
        if (columns == null || columns.size() <= 0) {
            return;
        }

        int colCount = columns.size();
        if (insertIdx >= colCount) {
            return;
        }

        int offset = 0;
        int startIdx = insertIdx - 1;

        // Recomputing starts at the end of the column before insertIdx. For example, a previous
        // offset of 40 and width of 20 put column insertIdx at 60. Null columns add nothing.
        if (startIdx >= 0) {
            CListColumn prev = (CListColumn) columns.elementAt(startIdx);
            if (prev != null) {
                offset = prev.getY() + prev.getHeight();
            }
        }

        for (int i = insertIdx; i < colCount; i++) {
            CListColumn col = (CListColumn) columns.elementAt(i);
            if (col != null) {
                col.setY(offset);
                offset += col.getHeight();
            }
        }

        // totalHeight always ends as the end of the last laid-out column, which is the scroll
        // extent passed to drawScrollBar and handleScrollDrag.
        totalHeight = offset;
        dirty = true;
    }

    // ================================================================
    //  Column re-layout
    // ================================================================

    /**
     * Re-apply one cell layout to all columns and stack them sequentially.
     * Used when shared columns were laid out with other cell settings.
     */
    private void layoutColumns(int cellIndex, int cellWidth, int cellX, int cellAlign, int cellColor, boolean translate) {
        if (columns == null || columns.size() <= 0) {
            return;
        }

        int offset = 0;
        int colCount = columns.size();

        for (int i = 0; i < colCount; i++) {
            CListColumn col = (CListColumn) columns.elementAt(i);
            if (col != null) {
                col.clearLayout();
                col.setCellParams(cellIndex, cellWidth, cellX, cellAlign, cellColor,
                        translate ? 1 : 0);
                col.updateHeight(cellIndex);
                col.setY(offset);
                offset += col.getHeight();
            }
        }

        totalHeight = offset;
        dirty = true;
    }

    // ================================================================
    //  Data population
    // ================================================================

    /**
     * Apply widget configuration from the data array.
     */
    public void applyConfig(short[] config) {
        loadBase(config);

        // Flag 8 from the config is swapped for flag 4096 before the other settings are read.
        if (hasFlag(flags, 8)) {
            removeFlags(8);
            addFlags(4096);
        }

        itemColor = config[13];
        selectedColor = config[30];
        rowCount = config[14];
        pageRowsMode = config[29];
        readCellItemIds(config);
        style = config[22];
        useBuffer = config[23] > 0;
        multiLine = config[24] > 0;
        useBuffer = false;
        addFlags(16);

        if (CGame.bufferGraphics == null) {
            useBuffer = false;
        }

        hasBorder = config[25] > 0;
        selectEventId = config[26];
        changeEventId = config[27];
        handlerEventId = config[28];
        leftCheckEventId = config[32];
        rightCheckEventId = config[33];
        prevPageEventId = config[20];
        nextPageEventId = config[21];
        wrapCursor = config[31] <= 0;
        hasDetail = config[34] > 0;
        displayMode = config[35];
        detailIndex = config[36];

        // Starting the form's lastTick here delays the first detail popup by the same 1000 as later
        // cursor moves.
        if (hasDetail) {
            form.lastTick = GLLib.getTime();
        }

        resetDrag();
    }

    /**
     * Set data from raw string/vector arrays (single page).
     */
    public boolean setData(String[][] texts, String[][] subTexts,
                           Vector[] items, int pageIdx) {
        return setData(texts, subTexts, items, pageIdx, 1);
    }

    /**
     * Set data from raw string/vector arrays with page info.
     */
    public boolean setData(String[][] texts, String[][] subTexts,
                           Vector[] items, int pageIdx, int pageTotal) {
        return setData(texts, subTexts, items, pageIdx, pageTotal, -1);
    }

    /**
     * Set data from raw string/vector arrays with page info and row count.
     */
    public boolean setData(String[][] texts, String[][] subTexts,
                           Vector[] items, int pageIdx, int pageTotal, int rowCnt) {
        if (cellCount <= 0 || texts == null) {
            return false;
        }

        initCells();
        // release disposes only style 8 columns. Shared columns belong to CGame and are only
        // detached here, so other lists using them keep their rows.
        release();
        resetDrag();

        pageIndex = pageIdx;
        pageCount = pageTotal;
        rowCount = rowCnt;

        // When rowCnt is positive it sets how many rows are built, and texts must then hold at
        // least that many entries. A negative rowCnt (the overloads pass -1) builds one row per
        // entry of texts.
        int colCount = rowCount > 0 ? rowCount : texts.length;
        int offset = 0;

        // With page rows on and a page after the first, a "previous page" row takes index 0 and
        // the cursor starts on index 1. getSelectedIndex subtracts this row back out.
        if (pageRowsMode == 1 && pageIdx > 0) {
            CListColumn prevCol = new CListColumn();
            prevCol.setForm(form);
            prevCol.setArrowUp();
            prevCol.setY(0);
            offset = prevCol.getHeight();

            if (columns == null) {
                columns = new Vector();
            }
            columns.addElement(prevCol);
            // This runs after resetDrag, which zeroed the cursor, so the first data row rather
            // than the previous-page row is the one selected at the end.
            cursor = 1;
        }

        Vector cellItems = null;
        String[] cellTexts = null;

        for (int i = 0; i < colCount; i++) {
            // cellTexts and cellItems keep their previous row's value when subTexts or items is
            // shorter than texts, so trailing rows repeat the last sub-texts and items given.
            if (subTexts != null && i < subTexts.length) {
                cellTexts = subTexts[i];
            }
            if (items != null && i < items.length) {
                cellItems = items[i];
            }

            CListColumn col = buildColumn(texts[i], cellTexts, cellItems);
            if (col != null) {
                col.setY(offset);
                offset += col.getHeight();
                if (columns == null) {
                    columns = new Vector();
                }
                columns.addElement(col);
            }
        }

        // A "next page" row is appended on every page but the last. For example, page 0 of 3 gets
        // only a next row, page 1 gets both, and page 2 gets only a previous row.
        if (pageRowsMode == 1 && pageIdx < pageTotal - 1) {
            CListColumn nextCol = new CListColumn();
            nextCol.setForm(form);
            nextCol.setArrowDown();

            if (columns == null) {
                columns = new Vector();
            }

            nextCol.setY(offset);
            offset += nextCol.getHeight();

            if (columns == null) {
                columns = new Vector();
            }
            columns.addElement(nextCol);
        }

        totalHeight = offset;

        if (columns != null && columns.size() > 0 && cursor >= 0 && cursor < columns.size()) {
            ((CListColumn) columns.elementAt(cursor)).select();
        }

        dirty = true;
        return true;
    }

    @Override
    public int[] getBounds(int index) {
        if (columns != null && columns.size() > 0 && index >= 0 && index < columns.size()) {
            CListColumn col = (CListColumn) columns.elementAt(index);
            if (col != null) {
                // A new array is returned on each call, in screen coordinates: x, row top after
                // scrolling, width and row height.
                return new int[] {
                        x,
                        y + scrollOffset + col.getY(),
                        width,
                        col.getHeight()
                };
            }
        }
        return null;
    }

    // ================================================================
    //  Tick / bind
    // ================================================================

    @Override
    public void bind() {
        initCells();

        // Non-8 styles adopt CGame's shared vector for that style. The first list bound fixes the
        // shared cell layout, and later lists re-lay out the rows only when cell 0's width
        // differs.
        if (style != 8) {
            columns = CGame.sharedColumns[style];
            if (!CGame.sharedLayoutSet) {
                CGame.sharedCellWidth = cellWidth(0);
                CGame.sharedCellX = cellX(0);
                CGame.sharedCellAlign = cellAlign(0);
                CGame.sharedCellColor = cellColor(0);
                CGame.sharedLayoutSet = true;
            }

            if (columns != null && columns.size() > 0) {
                CListColumn col = (CListColumn) columns.elementAt(0);
                if (col != null && col.getCellWidth(0) != CGame.sharedCellWidth) {
                    layoutColumns(0, CGame.sharedCellWidth, CGame.sharedCellX,
                            CGame.sharedCellAlign, CGame.sharedCellColor, false);
                }
                relayoutFrom(0);
            }
        }

        ensureSelection();

        if (form != null) {
            // Events are looked up by id on every bind, so ids changed by applyConfig or
            // setSelectEvent take effect here.
            selectEvent = form.findWidgetById(selectEventId);
            changeEvent = form.findWidgetById(changeEventId);
            handlerEvent = form.findWidgetById(handlerEventId);
            leftCheckEvent = form.findWidgetById(leftCheckEventId);
            rightCheckEvent = form.findWidgetById(rightCheckEventId);
            prevPageEvent = form.findWidgetById(prevPageEventId);
            nextPageEvent = form.findWidgetById(nextPageEventId);
        }

        // Only a handler of type 100 fires at bind. Other handler types are looked up but not
        // fired here.
        if (handlerEvent != null && handlerEvent.getType() == 100) {
            ((CEvent) handlerEvent).sendEvent(id);
        }

        dirty = true;
    }

    // ================================================================
    //  Internal helpers
    // ================================================================

    /**
     * Pass key and pointer input to the cursor row's cells.
     */
    void updateCursorRow(int keyCode) {
        // Only the cursor row is updated. keyCode is only passed through to updateCells.
        int colCount = columns.size();

        if (cursor >= 0 && cursor < colCount) {
            CListColumn col = (CListColumn) columns.elementAt(cursor);
            if (col != null && col.isDataRow()) {
                col.updateCells(x, y + scrollOffset, keyCode, -1, -1, savedBounds, -1, 17);
            }
        }
    }

    /**
     * Draw detail popup background and text.
     */
    public void drawDetailPopup(Graphics g) {
        // The popup stays hidden until getTime() is at least 1000 past lastTick. Cursor moves
        // reset lastTick when detail is on.
        if (GLLib.getTime() - form.lastTick < 1000L) {
            return;
        }
        if (detailText == null || detailText.equals("") || columns == null || columns.size() <= 0)
            return;
        if (cursor < 0 || cursor >= columns.size()) {
            return;
        }

        CListColumn col = (CListColumn) columns.elementAt(cursor);
        if (col == null) {
            return;
        }

        int popupX = x;
        int popupY = y + scrollOffset + col.getY();
        int textX = popupX + 5;
        int textY = popupY + col.getHeight();

        // The popup is drawn below the selected row and is skipped when that row lies wholly
        // outside the visible area.
        if (textY < y || popupY > y + height) {
            return;
        }

        // The clip array is allocated once and refilled on each draw.
        if (clipRect == null) {
            clipRect = new int[4];
        }
        clipRect[0] = popupX;
        clipRect[1] = popupY;
        clipRect[2] = width;
        clipRect[3] = col.getHeight();

        CGame.drawTextBox(g, wrappedDetailText, textWidth, textHeight, textX, textY, clipRect);
    }

    /**
     * Clear drag state and reset scroll/cursor to top.
     */
    public void resetDrag() {
        // The cursor is reset to 0 without selecting any column, so callers select a column
        // afterwards.
        cursor = 0;
        scrollOffset = 0;
        totalHeight = 0;
        lastCursor = -1;
    }

    public int getColumnCount() {
        return columns == null ? 0 : columns.size();
    }

    /**
     * Update drag scrolling for the current content height.
     */
    void updateBounds(int keyCode) {
        handleScrollDrag(savedBounds, totalHeight);
    }

    @Override
    public boolean canScroll() {
        boolean canScroll = false;
        if (columns != null && columns.size() > 0 && cursor >= 0 && cursor < columns.size()) {
            CListColumn col = (CListColumn) columns.elementAt(cursor);
            // Only a selected up-arrow row allows scrolling.
            canScroll = col != null && col.isArrowUp();
        }
        return canScroll;
    }

    // ================================================================
    //  Utility accessors
    // ================================================================

    /**
     * Find the index of the currently selected column.
     */
    public int findSelectedIndex() {
        if (columns == null || columns.size() <= 0) {
            return -1;
        }

        int idx = -1;
        for (int i = 0; i < columns.size(); i++) {
            CListColumn col = (CListColumn) columns.elementAt(i);
            if (col != null && col.isSelected()) {
                return i;
            }
        }

        return idx;
    }

    @Override
    public boolean isInteractive() {
        boolean interactive = false;
        if (columns != null && columns.size() > 0 && cursor >= 0 && cursor < columns.size()) {
            CListColumn col = (CListColumn) columns.elementAt(cursor);
            // Only a selected down-arrow row counts as interactive.
            interactive = col != null && col.isArrowDown();
        }
        return interactive;
    }

    /**
     * Move the cursor to the selected column, or select the first one.
     */
    public void ensureSelection() {
        if (columns == null || columns.size() <= 0) {
            return;
        }

        // The first selected column wins. Without one, the first column is selected.
        int selectedIdx = findSelectedIndex();
        if (selectedIdx >= 0) {
            cursor = selectedIdx;
        } else {
            selectFirstRow();
        }

        dirty = true;
    }

    /**
     * Select the first column.
     */
    private void selectFirstRow() {
        CListColumn col = (CListColumn) columns.firstElement();
        if (col != null) {
            col.select();
            cursor = 0;
        }
    }

    /**
     * Deselect the selected column and select the first one.
     */
    public void resetSelection() {
        if (columns == null || columns.size() <= 0) {
            return;
        }

        int selectedIdx = findSelectedIndex();
        // Index 0 is not deselected because selectFirstRow selects it again anyway.
        if (selectedIdx > 0) {
            CListColumn col = (CListColumn) columns.elementAt(selectedIdx);
            col.deselect();
        }

        selectFirstRow();
        dirty = true;
    }

    public int getCellCount() {
        return cellCount;
    }

    public CListColumn getColumn(int index) {
        return (CListColumn) columns.elementAt(index);
    }

    @Override
    public boolean isSelectable() {
        // True only when the list has no columns.
        return columns == null || columns.size() <= 0;
    }

    public int getSelectedIndex() {
        // This undoes the "previous page" row offset, under the same condition that setData adds
        // it.
        return pageRowsMode == 1 && pageIndex > 0 ? cursor - 1 : cursor;
    }

    public void setSelectEvent(int eventId) {
        selectEventId = eventId;
        if (form != null) {
            selectEvent = form.findWidgetById(eventId);
        }
    }

    public Vector getSelectedItems() {
        return getColumnItems(cursor);
    }

    public void setSelectedIndex(int index) {
        if (columns != null && columns.size() > 0 && index >= 0 && index < columns.size()) {
            if (index != cursor) {
                CListColumn col = (CListColumn) columns.elementAt(cursor);
                if (col != null) {
                    col.deselect();
                }
                col = (CListColumn) columns.elementAt(index);
                if (col != null) {
                    col.select();
                }
                cursor = index;
                if (changeEvent != null) {
                    ((CEvent) changeEvent).sendEvent(id);
                }
            }
            keepCursorVisible();
            dirty = true;
        }
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public void setTimerIndex(int index) {
        timerIndex = index;
    }

    public CListColumn getSelectedColumn() {
        return (CListColumn) columns.elementAt(cursor);
    }

    public void markDirty() {
        dirty = true;
    }

    public String getSelectedText() {
        Vector items = getSelectedItems();

        // Shared-style rows need at least two items. The first item not equal to the leader's name
        // is returned, else null. Style 8 returns the first item.
        if (style != 8) {
            // Shared columns: first item, fallback to second, skipping the leader's entry
            if (items != null && items.size() >= 2) {
                String first = (String) items.elementAt(0);
                String second = (String) items.elementAt(1);
                String skip = Actor.leader.body.name;

                if (first != null && !first.equals(skip)) {
                    return first;
                }
                if (second != null && !second.equals(skip)) {
                    return second;
                }
            }
        } else if (items != null && items.size() > 0) {
            return (String) items.elementAt(0);
        }

        return null;
    }

}
