package com.tencent.qqxlzhangqu;

import android.os.Bundle;
import android.os.Message;

/**
 * Text input widget over a fixed char buffer of maxLength. Text-type boxes (inputType 1) are
 * mirrored by an Android editor through Handler messages. Number and password boxes go through
 * CGame.softKeyboard instead.
 */
public class CTextBox
    extends CWidget
{
    private char[] charBuffer;
    private int maxLength;
    private int textLength;
    private String displayString;
    private int optionFlags;             // &1=allow zero input, &2=wide chars count double, &4=multi-line
    private boolean dirty;          // content changed, notifies the linked widget in onKey
    private int inputType;          // 0=number, 1=text, 2=password
    private int maxValue;           // max number value (0 or less = no limit)
    private int labelTextId;         // label string index (-1=none)
    private int labelMode;          // 1=beside, 2=above
    private int index;
    private int linkedWidgetId;         // linked widget index
    private int labelColor;         // label text color
    private String labelText;       // resolved label string
    private int labelOffsetX, labelOffsetY; // computed label position offset
    private int lineHeight;
    private boolean active;         // Android editor is open
    private CWidget linkedWidget;
    private int editState;          // 0=normal, 1=hot key options shown
    String pendingText;
    boolean pendingTextSet;
    private int selectedOption;     // selected hot key option
    private boolean ready2;
    int wrappedHeight;
    int scrollX = 0;                // horizontal scroll offset
    int scrollTick = 0;
    private int cursorPos;          // cursor position in charBuffer

    CTextBox() {
        dirty = false;
        linkedWidgetId = -1;
        editState = 0;
        selectedOption = 0;
        ready2 = false;
        active = false;
        pendingText = "";
        pendingTextSet = false;
    }

    CTextBox(short[] data, CForm parent) {
        this();
        setForm(parent);
        loadFromData(data);
    }

    /**
     * Inserts a character at the cursor position.
     * @param ch character to insert
     * @return position of the inserted character, or -1 if the buffer is full or the input is refused
     */
    public int insertChar(char ch) {
        // A full buffer has no free slot for the right shift below, so the insert is refused
        // before anything moves.
        if (textLength == charBuffer.length) {
            return -1;
        }
        // Shifts the tail one slot right to open a gap at the cursor. With "ab|c" (length 3,
        // cursor 2), 'c' moves from index 2 to index 3.
        System.arraycopy(charBuffer, cursorPos, charBuffer, cursorPos + 1, textLength - cursorPos);
        textLength++;
        charBuffer[cursorPos] = ch;
        cursorPos++;
        try {
            // The whole text is validated after the insert. In number mode a digit that pushes the
            // value past maxValue, or leaves it zero without flag bit 0, is removed again by
            // deleteChar.
            if (!validateInput(charBuffer, 0, textLength)) {
                deleteChar();
                return -1;
            }
        } catch (IllegalArgumentException exception) {
            // Long.parseLong throws NumberFormatException, which is an IllegalArgumentException.
            // This happens for 19-digit values above Long.MAX_VALUE, which the 19-char cap still
            // allows.
            deleteChar();
            return -1;
        }
        refreshDisplay();
        return cursorPos - 1;
    }

    // =========================================================================
    // Lifecycle
    // =========================================================================

    @Override
    public void release() {
        // Only text boxes have an Android editor open, so only they send the commit message.
        if (inputType == 1) {
            sendCommitMessage();
        }
    }

    public void handleTouch(int action) {
        // The hit area reaches 8 px above and below the box, the same vertical margin sent with
        // the editor bounds.
        if (CGame.isPointInRect(startX, startY, x, y - 8, width, height + 16)) {
            dispatchInputEvent();
        }
        // Options react only while shown (editState 1) on a focused box in a visible form.
        if (CGame.hotKeyTexts == null || !isFocused() || !form.isTopForm() || editState != 1) {
            return;
        }
        // Options stack below the box, each lineHeight + 4 tall. Empty slots take no space, the
        // same layout paint uses.
        int ly = y + height;
        int optH = lineHeight + 4;
        for (int idx = 0; idx < 3; idx++) {
            if (CGame.hotKeyTexts[idx] == null || CGame.hotKeyTexts[idx].equals("")) {
                continue;
            }
            if (CGame.isPointInRect(startX, startY, x, ly, width, optH)) {
                selectedOption = idx;
                if (CGame.hotKeyTexts[selectedOption] != null) {
                    // Picking an option replaces the whole text. dirty makes onKey notify the
                    // linked widget.
                    trySetText(CGame.hotKeyTexts[selectedOption]);
                    dirty = true;
                }
                editState = 0;
            }
            ly += optH;
        }
    }

    // =========================================================================
    // Paint
    // =========================================================================

    @Override
    public void paint(Graphics g) {
        // Draw background box (selected vs normal)
        if (isFocused()) {
            drawBorderedBox(g, x, y, width, height, pressedColors);
        } else {
            drawBorderedBox(g, x, y, width, height, normalColors);
        }

        int textX = alignX(x, width);
        int textY = alignY(y, height);

        // Draw label
        if (labelMode == 1 && labelText != null && !labelText.equals("")) {
            // Label beside the text box
            CGame.drawText(g, CGame.fonts[0], labelColor, labelText,
                textX - labelOffsetX, textY - labelOffsetY, fontIndex, false);
        } else if (labelMode == 2 && labelText != null && !labelText.equals("")) {
            // Label above the text box
            CGame.drawText(g, CGame.fonts[0], labelColor, labelText,
                x - labelOffsetX, y - labelOffsetY, 20, false);
        }

        // Clip to widget bounds
        g.setClipRect(x, y, width, height);

        // Draw text content with scroll offset
        int drawX = textX;
        int drawY = textY;
        if (isFocused()) {
            // Scroll offsets apply only while focused, so an unfocused box always shows the start
            // of its text.
            drawX -= scrollX;
            drawY -= scrollOffset;
        }
        // The 3 px inset matches the width - 6 that refreshDisplay measures against, leaving 3 px
        // per side.
        CGame.drawText(g, CGame.fonts[0], 0, getDisplayText(), drawX + 3, drawY, fontIndex, false);

        // Scroll bar
        if (!hasFlags(2048)) {
            // In multi-line mode wrappedHeight holds the full wrapped text height from
            // refreshDisplay.
            drawScrollBar(g, savedBounds, wrappedHeight, scrollOffset < 0 ? -scrollOffset : scrollOffset);
        }
        CGame.resetClip(g);

        // === Hot key options overlay (editState == 1) ===
        if (CGame.hotKeyTexts == null || !isFocused() || !form.isTopForm()) {
            // Options cannot be shown: close them
            if (editState == 1) {
                // Closes the options when they can no longer be shown, so onKey does not stay in
                // option selection.
                editState = 0;
            }
            return;
        }
        if (editState != 1) return;

        int optH = lineHeight + 4;
        int ly = y + height;
        for (int idx = 0; idx < 3; idx++) {
            if (CGame.hotKeyTexts[idx] == null || CGame.hotKeyTexts[idx].equals("")) continue;
            // A 1 px offset shadow is drawn first, then the option fill over it.
            CGame.fillRect(g, x + 1, ly + 1, width, optH, -16777216);
            CGame.fillRect(g, x, ly, width, optH, palette[0]);
            int textColor = 0;
            int scrollOff = 0;
            if (selectedOption == idx) {
                // Highlighted option, scrolls when wider than the box
                CGame.fillRect(g, x, ly, width, optH, -4861953);
                textColor = 1;
                // Only the selected option scrolls, and only when wider than the box. scrollTick
                // advances 2 px per frame and wraps to -width. With width 100 and text 150, it
                // runs 0..148, then restarts at -100 and re-enters from the right.
                if (CGame.hotKeyTextWidths[idx] > width) {
                    scrollTick += 2;
                    if (scrollTick >= CGame.hotKeyTextWidths[idx]) {
                        scrollTick = -width;
                    }
                }
                scrollOff = scrollTick;
            }
            g.setClipRect(x, ly, width, optH);
            CGame.drawText(g, CGame.fonts[0], textColor, CGame.hotKeyTexts[idx],
                x - scrollOff, ly + (optH >> 1), 2, false);
            // Restores the clip to the full 480x320 screen, the same bounds openEditor checks.
            g.setClipRect(0, 0, 480, 320);
            ly += optH;
        }
    }

    // =========================================================================
    // Content manipulation
    // =========================================================================

    final void insertSelection(CWidgetBase sprite) {
        // Inserts a token at the cursor. If the longer text does not fit, trySetText fails, the
        // text stays as it was and a popup is shown.
        String curText = getText();
        int pos = getCursorPos();
        if (sprite.isNameTable()) {
            String hint = "/" + sprite.getHint();
            StringBuffer sb = new StringBuffer(curText);
            sb.insert(pos, hint);
            if (!trySetText(sb.toString())) {
                CGame.showTextId(3, 1062);
            }
            return;
        }
        if (CGame.isInsertable(sprite)) {
            // selectedItem - 1 is stored as a single char code after "/H".
            String token = "/H" + (char) (CGame.selectedItem - 1);
            StringBuffer sb = new StringBuffer(curText);
            sb.insert(pos, token);
            if (!trySetText(sb.toString())) {
                CGame.resetSelection();
                CGame.showTextId(3, 1062);
            }
        }
    }

    /**
     * Tries to set text via trySetText.
     */
    @Override
    public void setTitle(String title) {
        trySetText(title);
    }

    /**
     * Sets the allow-zero flag.
     * Bit 0 of optionFlags.
     */
    public void setAllowZero(boolean allow) {
        if (allow) {
            optionFlags |= 1;
        } else {
            optionFlags &= ~1;
        }
    }

    public void loadFromData(short[] data) {
        // inputType is read before setMaxLength because the 19-char number cap depends on it.
        loadBase(data);
        dirty = false;
        inputType = data[13];
        setMaxLength(data[14]);
        maxValue = data[15];
        labelMode = data[16];
        labelTextId = data[17];
        labelColor = data[20];
        index = data[18];
        linkedWidgetId = data[19];
        optionFlags = data[21];
        // Without a label index, labelText stays null and paint draws no label.
        if (labelTextId >= 0) {
            labelText = CGame.getString(labelTextId);
            applyLabelMode(labelMode);
        }
        lineHeight = CGame.fonts[0].getAscent();
        editState = 0;
        // Replaces the buffer setMaxLength just allocated with an empty one of the same size.
        charBuffer = new char[maxLength];
        // The trailing "_" is the cursor marker that getDisplayText blinks.
        displayString = new String(charBuffer, 0, textLength) + "_";
        setAtTop(true);
        setAtBottom(true);
        ready2 = false;
    }

    /**
     * null clears the text. '§' is stripped before copying. The result is false only when the
     * filtered text does not fit the buffer. Invalid number input clears the text but still
     * returns true.
     */
    public boolean setTextChecked(String str, boolean setTitleAfter) {
        if (str == null) {
            textLength = 0;
            cursorPos = 0;
            refreshDisplay();
            if (setTitleAfter && inputType == 1) {
                sendTextUpdateMessage();
            }
            return true;
        }
        // Filter '§' character
        String filtered = CGame.replaceAll(str, String.valueOf('§'), "");
        boolean result = setCharsFrom(filtered.toCharArray(), 0, filtered.length());
        // flushPendingText passes false, so text coming from the editor is not sent back to it.
        if (setTitleAfter && inputType == 1) {
            sendTextUpdateMessage();
        }
        return result;
    }

    // =========================================================================
    // CWidget overrides
    // =========================================================================

    @Override
    public void bind() {
        if (form != null) {
            // Only text boxes open the Android editor when bound.
            if (inputType == 1) {
                openEditor();
            }
            linkedWidget = form.findWidgetById(linkedWidgetId);
        }
    }

    /**
     * Sets the input type.
     * Valid types: 0=number, 1=text, 2=password.
     */
    public void setInputType(int type) {
        inputType = type;
    }

    /**
     * Sets whether the editor is currently active.
     */
    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * Opens the Android editor when the box lies on screen.
     */
    public void openEditor() {
        active = false;
        // Opens only when the top-left corner is on the 480x320 screen; otherwise active stays
        // false.
        if (x < 480 && y < 320) {
            form.setNotifyEnabled(true);
            sendOpenEditorMessage();
            // the editor starts with the text the box already holds
            sendTextUpdateMessage();
            active = true;
        }
    }

    public boolean isActive() {
        return active;
    }

    /**
     * Sets text with validation.
     */
    public boolean trySetText(String text) {
        return setTextChecked(text, true);
    }

    /**
     * Returns the input type: 0=number, 1=text, 2=password.
     */
    public int getInputType() {
        return inputType;
    }

    /**
     * Sets a pending text that will be applied by flushPendingText.
     */
    public void setPendingText(String text) {
        pendingText = text;
        pendingTextSet = true;
    }

    // =========================================================================
    // Accessors
    // =========================================================================

    public String getText() {
        if (inputType == 1) {
        }
        // Keeps the cursor within the text before the text is read.
        if (cursorPos > textLength) {
            cursorPos = textLength;
        }
        return new String(charBuffer, 0, textLength);
    }

    public void setEditState(int state) {
        editState = state;
        if (editState == 1) {
            // Each time the options open, selection restarts at the first slot.
            selectedOption = 0;
        }
    }

    public void deleteChar() {
        // Deletes the char before the cursor, like backspace; nothing happens at position 0.
        if (cursorPos == 0) {
            return; // already at start
        }
        // Shifts the tail one slot left over the deleted char.
        System.arraycopy(charBuffer, cursorPos, charBuffer, cursorPos - 1, textLength - cursorPos);
        textLength--;
        cursorPos--;
        refreshDisplay();
    }

    public void setMaxLength(int len) {
        // A non-positive length falls back to 40. Number input is capped at 19 chars, the digit
        // count of Long.MAX_VALUE.
        if (len <= 0) {
            len = 40; // default max length
        }
        maxLength = inputType == 0 && 19 < len ? 19 : len; // number input max 19
        char[] arr = new char[maxLength];
        if (charBuffer != null) {
            // Copies the shorter of the old and new buffers, so shrinking drops trailing chars.
            System.arraycopy(charBuffer, 0, arr, 0, arr.length < charBuffer.length ? arr.length : charBuffer.length);
        }
        charBuffer = arr;
    }

    public int getIndex() {
        return index;
    }

    // =========================================================================
    // Key handling
    // =========================================================================

    @Override
    public void onKey(int keyAction) {
        // Handle hot key display toggle
        if (GLLib.isKeyPressed(17) && form != null && form.getFormId() == 56) {
            editState = editState == 0 ? 1 : 0;
            if (editState == 1) {
                selectedOption = 0;
            }
        }

        if (editState == 0) {
            int action = CGame.getKeyAction();
            // Actions 6..15 stand for the digits 0..9, so action 9 gives "3". Number mode
            // replaces the whole text rather than inserting.
            if (action >= 6 && action <= 15) {
                // digit keys
                if (inputType == 0) {
                    // Number mode
                    int digit = action - 6;
                    setTitle(String.valueOf(digit));
                    dirty = true;
                } else {
                    dispatchInputEvent();
                }
            } else if (action == 16 || action == 24) {
                // Delete key
                deleteChar();
            } else if (action == 3) {
                // Directions 5 and 6 wrap around at the ends of the text.
                moveCursor(5);
            } else if (action == 4) {
                moveCursor(6);
            } else if (action == 5) {
                dispatchInputEvent();
            }
            setAtTop(true);
            setAtBottom(true);
        } else if (editState == 1) {
            // Hot key option selection
            if (CGame.hotKeyTexts == null || CGame.hotKeyTexts[0] == null || CGame.hotKeyTexts[0].equals("")) {
                editState = 0;
                scrollTick = 0;
                return;
            }
            int idx = selectedOption;
            if (GLLib.isKeyPressed(1)) {
                // Up and down wrap over the 3 slots. Landing on an empty slot keeps the previous
                // selection. scrollTick resets so the marquee restarts.
                idx--;
                if (idx < 0) idx = 2;
                scrollTick = 0;
            } else if (GLLib.isKeyPressed(2)) {
                idx++;
                if (idx >= 3) idx = 0;
                scrollTick = 0;
            }
            if (CGame.hotKeyTexts[idx] != null && !CGame.hotKeyTexts[idx].equals("")) {
                selectedOption = idx;
            }
            if (GLLib.isKeyPressed(5)) {
                // replace with hot key text
                if (CGame.hotKeyTexts[selectedOption] != null) {
                    trySetText(CGame.hotKeyTexts[selectedOption]);
                    dirty = true;
                }
                editState = 0;
                scrollTick = 0;
                return;
            }
            setAtTop(false);
            setAtBottom(false);
        }
        // Touch runs before the dirty check, so a hot key picked by touch is reported in the same
        // call.
        handleTouch(keyAction);
        flushPendingText();
        if (dirty) {
            notifyEvent(linkedWidget);
            dirty = false;
        }
    }

    public void setMaxValue(int value) {
        maxValue = value;
    }

    public void markDirty() {
        dirty = true;
    }

    /**
     * Directions 3 and 4 stop at the ends, while 5 and 6 wrap. With length 4 and cursor 4,
     * direction 6 gives cursor 0.
     */
    public void moveCursor(int direction) {
        switch (direction) {
            case 3:
                if (cursorPos > 0) {
                    cursorPos--;
                }
                break;
            case 4:
                if (cursorPos < textLength) {
                    cursorPos++;
                }
                break;
            case 5:
                if (cursorPos > 0) {
                    cursorPos--;
                } else {
                    cursorPos = textLength;
                }
                break;
            case 6:
                if (cursorPos < textLength) {
                    cursorPos++;
                } else {
                    cursorPos = 0;
                }
                break;
        }
        refreshDisplay();
    }

    public int getMaxLength() {
        return maxLength;
    }

    public void setIndex(int idx) {
        index = idx;
    }

    // =========================================================================
    // Private helpers
    // =========================================================================

    private void refreshDisplay() {
        // All offsets are recomputed from scratch on every change.
        scrollOffset = 0;
        scrollX = 0;
        wrappedHeight = 0;

        String base = new String(charBuffer, 0, textLength);
        StringBuffer sb = new StringBuffer(base);
        // "abc" with cursor 1 becomes "a_bc".
        sb.insert(cursorPos, "_");
        if ((optionFlags & 4) != 0) {
            // Multi-line support
            displayString = CGame.fonts[0].wrapText(sb.toString(), width - 6);
            CGame.fonts[0].measure(displayString);
            if (CGame.fonts[0].textHeight > height && (fontIndex & 32) == 0) {
                wrappedHeight = CGame.fonts[0].textHeight;
                // Measures only the text up to the cursor to find how far down the cursor line is.
                String beforeCursor = new String(charBuffer, 0, cursorPos) + "_";
                String wrapped = CGame.fonts[0].wrapText(beforeCursor, width - 6);
                CGame.fonts[0].measure(wrapped);
                if (CGame.fonts[0].textHeight > height && CGame.fonts[0].textHeight > CGame.fonts[0].getLineHeight()) {
                    if ((fontIndex & 2) != 0) {
                        // With fontIndex bit 2 only half the overflow is scrolled. For textHeight
                        // 60 and height 40 that gives (60 - 40) >> 1 = 10 instead of 20.
                        scrollOffset = CGame.fonts[0].textHeight - height >> 1;
                    } else {
                        scrollOffset = CGame.fonts[0].textHeight - height;
                    }
                } else if ((fontIndex & 2) != 0) {
                    scrollOffset = CGame.fonts[0].textHeight - wrappedHeight >> 1;
                }
            }
        } else {
            displayString = sb.toString();
            String beforeCursor = new String(charBuffer, 0, cursorPos) + "_";
            CGame.fonts[0].measure(beforeCursor);
            // Scrolls just enough to keep the cursor visible, unless fontIndex bit 8 is set. With
            // 150 px before the cursor and width 106 (inner 100), scrollX is 50.
            if (CGame.fonts[0].textWidth > width - 6 && (fontIndex & 8) == 0) {
                scrollX = CGame.fonts[0].textWidth - (width - 6);
            }
        }
    }

    private String getDisplayText() {
        // A password shows one '*' per char and no cursor marker.
        if (inputType == 2) {
            // Password: mask characters
            String masked = "";
            for (int i = 0; i < textLength; i++) {
                masked = masked + "*";
            }
            return masked;
        }
        if (isFocused()) {
            // Blinking cursor every 20 ticks
            if (GLLib.frameCounter % 20 >= 10) {
                return displayString;
            }
            return CGame.replaceAll(displayString, "_", " ");
        }
        // Unfocused, the box shows the plain text without a marker.
        return getText();
    }

    /**
     * Counts display width in text mode: chars outside 0..255 count 2 when flag bit 1 is set. The
     * text is cut after the last char that fits. With maxLength 5, the flag set and "ab" plus two
     * wide chars, the counts run 1, 2, 4, 6, so textLength becomes 3.
     */
    private void clampLength() {
        // Text mode (1): cut the text off where it exceeds the max length
        if (inputType == 1) {
            int numChars = 0;
            for (int i = 0; i < textLength; i++) {
                if (charBuffer[i] < 0 || charBuffer[i] > 255) {
                    // Wide char: counts double when flags bit 1 is set
                    if ((optionFlags & 2) == 0) {
                        numChars++;
                    } else {
                        numChars += 2;
                    }
                } else {
                    numChars++;
                }
                if (numChars > maxLength) {
                    textLength = i;
                    break;
                }
                if (numChars == maxLength) {
                    textLength = i + 1;
                    break;
                }
            }
        }
        // Keeps the cursor inside the possibly shortened text.
        if (cursorPos > textLength) {
            cursorPos = textLength;
        }
    }

    /**
     * Gets the current cursor position.
     */
    private final int getCursorPos() {
        return cursorPos;
    }

    /**
     * Passes number and password input to the game's soft keyboard.
     */
    private void dispatchInputEvent() {
        // Number input opens keyboard mode 0 and password opens mode 1. Text boxes use the Android
        // editor instead.
        if (inputType == 0) {
            if (CGame.softKeyboard != null) {
                CGame.softKeyboard.show(0, this);
            }
            return;
        }
        if (inputType == 2) {
            if (CGame.softKeyboard != null) {
                CGame.softKeyboard.show(1, this);
            }
        }
    }

    /**
     * Sets chars from a char array (copy).
     */
    private boolean setCharsFrom(char[] chars, int offset, int length) {
        if (chars == null) {
            textLength = 0;
            cursorPos = 0;
            return true;
        }
        // A slice outside the array, or one longer than the buffer, is rejected with the text
        // unchanged.
        if (offset < 0 || length < 0 || offset + length > chars.length) {
            return false;
        }
        if (length > charBuffer.length) {
            return false;
        }
        // Invalid input empties the text instead of keeping the old value. As in insertChar, a
        // 19-digit value above Long.MAX_VALUE makes Long.parseLong throw, which counts as invalid.
        boolean valid;
        try {
            valid = validateInput(chars, offset, length);
        } catch (IllegalArgumentException exception) {
            valid = false;
        }
        if (valid) {
            System.arraycopy(chars, offset, charBuffer, 0, length);
            textLength = length;
            cursorPos = length;
        } else {
            textLength = 0;
            cursorPos = 0;
        }
        // Clamped after the copy because wide-char counting can make the text shorter than length.
        clampLength();
        refreshDisplay();
        return true;
    }

    /**
     * Validates input.
     * Returns true if input is valid for the current input type.
     */
    private boolean validateInput(char[] chars, int offset, int length) {
        // Only number input is checked; text and password accept any char here.
        if (inputType != 0) {
            return true; // only number input is validated
        }
        for (int i = offset; i < offset + length; i++) {
            if (chars[i] < 48 /* '0' */ || chars[i] > 57 /* '9' */) {
                CGame.showMessage(CGame.getString(1790));
                if (CGame.softKeyboard != null) {
                    CGame.softKeyboard.clearKeys();
                }
                return false;
            }
        }
        String numStr = new String(chars, offset, length);
        // Empty text parses as 0, so it is subject to the allow-zero check below.
        long numVal = Long.parseLong(numStr == null || numStr.equals("") ? "0" : numStr);
        // maxValue overflow check
        if (maxValue > 0 && numVal > maxValue) {
            CGame.showMessage(CGame.replaceToken(2067, "%t", Integer.toString(maxValue)));
            if (CGame.softKeyboard != null) {
                CGame.softKeyboard.clearKeys();
            }
            return false;
        }
        // allow zero flag (optionFlags bit 0). If 0 and value=0: invalid
        if ((optionFlags & 1) == 0 && numVal == 0L) {
            CGame.showTextId(3, 1027);
            if (CGame.softKeyboard != null) {
                CGame.softKeyboard.clearKeys();
            }
            return false;
        }
        return true;
    }

    public static void resetStatic() {
    }

    /**
     * Computes the label offset for the label type.
     * Label type: 1=beside, 2=above.
     */
    private void applyLabelMode(int mode) {
        // Mode 1 shifts the label left by its width + 5. Mode 2 moves it up by one line height +
        // 5.
        switch (mode) {
            case 0:
                labelOffsetX = 0;
                break;
            case 1:
                // Label beside the textbox: offset by label text width + 5
                CGame.fonts[0].measure(labelText);
                labelOffsetX = CGame.fonts[0].textWidth + 5;
                break;
            case 2:
                // Label above the textbox
                labelOffsetX = 0;
                labelOffsetY = CGame.fonts[0].getLineHeight() + 5;
                break;
        }
    }

    // =========================================================================
    // Android editor dispatch
    // =========================================================================

    /**
     * Sends a message to the Android Activity via the game Handler to open the editor.
     */
    public void sendOpenEditorMessage() {
        GameView.getGame();
        Message message = CGame.handler.obtainMessage();
        Bundle bundle = new Bundle();
        // msg_type 1 opens the editor, 0 carries a text update and 2 commits.
        bundle.putInt("msg_type", 1);
        bundle.putInt("msg_inputtype", inputType);
        bundle.putInt("msg_maxlength", maxLength);
        bundle.putInt("msg_formID", form.getFormId()); // form ID
        bundle.putInt("msg_widgetID", getId());
        // The editor rectangle extends 10 px left and right and 8 px above and below the box.
        bundle.putInt("msg_posX", x - 10);
        bundle.putInt("msg_posY", y - 8);
        bundle.putInt("msg_width", width + 20);
        bundle.putInt("msg_height", height + 16);
        message.setData(bundle);
        GameView.getGame();
        CGame.handler.sendMessage(message);
    }

    /**
     * Sends a message to the Android Activity via the game Handler when the widget is released.
     */
    public void sendCommitMessage() {
        GameView.getGame();
        Message message = CGame.handler.obtainMessage();
        Bundle bundle = new Bundle();
        bundle.putInt("msg_type", 2);
        bundle.putInt("msg_formID", form.getFormId());
        bundle.putInt("msg_widgetID", getId());
        message.setData(bundle);
        GameView.getGame();
        CGame.handler.sendMessage(message);
    }

    /**
     * Sends the current text to the Android Activity.
     */
    public void sendTextUpdateMessage() {
        GameView.getGame();
        Message message = CGame.handler.obtainMessage();
        Bundle bundle = new Bundle();
        bundle.putInt("msg_type", 0); // text update
        bundle.putString("msg_curtext", getText());
        bundle.putInt("msg_formID", form.getFormId());
        bundle.putInt("msg_widgetID", getId());
        message.setData(bundle);
        GameView.getGame();
        CGame.handler.sendMessage(message);
    }

    // Helper: apply pending text once, then clear the flag
    void flushPendingText() {
        if (pendingTextSet) {
            if (pendingText != null && !pendingText.equals(getText())) {
                setTextChecked(pendingText, false);
            }
            pendingTextSet = false;
        }
    }
}
