/*
 * Implements a check-box list widget of up to 15 text items, with the checked items kept as bits
 * of selectedMask (bit i for item i). Type 3 instead shows only the focused item's label between
 * two animated arrow buttons. loadFromData reads the type, items and action widget ids from a
 * short array, and bind later resolves those ids to widgets on the form. Each onKey call moves
 * focus, keeps the focused row visible, toggles items by type, scrolls an over-long label, handles
 * touch and then notifies the change and select widgets. paint draws the result from itemBounds
 * and scrollOffset.
 */
package com.tencent.qqxlzhangqu;

public class CCheckBox extends CWidget
{

    /**
     * Chooses the checking rule in toggleItem and the layout; type 3 is the single-label arrow
     * form and steps focus with its own key codes.
     */
    private int checkType;
    private int focusActionId;
    /**
     * Horizontal offset of an over-wide label, bouncing between 0 and width minus labelWidth;
     * scrollStep flips sign each time it passes an end.
     */
    private int labelScroll;
    private int scrollStep;
    /**
     * Key codes tested in onKey to move focus forward and back; setKeyMapping sets them from
     * checkType.
     */
    private int nextKeyCode;
    private int prevKeyCode;
    /**
     * Width of the focused label from the last measure, cached so it is re-measured only on a
     * focus change or a nonzero key.
     */
    private int labelWidth;
    private String items[];
    private AnimPlayer leftButton;
    private AnimPlayer rightButton;
    private boolean hasFrame;
    private int focusColor;
    private int textColor;
    /**
     * Bit i set means item i is checked; setCheckedMask stores any value, and getCheckedMask trims
     * bits past itemCount.
     */
    private int selectedMask;
    /**
     * Mask as it stood at the end of the previous onKey; a difference from selectedMask means the
     * selection changed and triggers selectAction.
     */
    private int lastSelectedMask;
    /**
     * Widget ids from the data array; bind turns them into the three action widgets below, which
     * stay null until then.
     */
    private int selectActionId;
    private int changeActionId;
    private CWidget focusAction;
    private CWidget selectAction;
    private CWidget changeAction;
    private int itemCount;
    private int focusIndex;
    private boolean changed;
    /**
     * Top and bottom offsets of each row relative to the list top, row r at 2r and 2r+1; 30
     * entries fit the 15-item cap.
     */
    private int itemBounds[];

    CCheckBox()
    {
        scrollStep = 1;
        changed = false;
        itemBounds = new int[30];
        focusColor = 0x8889acff;
    }

    CCheckBox(short data[], CForm form)
    {
        this();
        setForm(form);
        loadFromData(data);
    }

    /**
     * Finds the visible row under the pointer and toggles it. The hit box starts 10 px left of
     * savedBounds[0] and is savedBounds[2] minus 28 wide; bounds x 100 and width 200 give a box
     * from x 90 that is 172 px wide. Rows scrolled fully out of view are skipped, and only the
     * first row hit counts.
     */
    private void selectItemAt(int key, int pointerX, int pointerY)
    {
        int left = savedBounds[0];
        left += 10;
        boolean hit = false;
        int previousFocus = -1;
        for(int row = 0; row < itemCount; row++)
        {
            int top = itemBounds[row * 2 + 0];
            int bottom = itemBounds[row * 2 + 1];
            int hitWidth = savedBounds[2];
            hitWidth -= 10;
            hitWidth -= 18;
            int rowY = savedBounds[1];
            rowY += top;
            rowY += scrollOffset;
            if(top + scrollOffset <= savedBounds[3] && bottom + scrollOffset >= 0 && CGame.isPointInRect(pointerX, pointerY, left - 20, rowY, hitWidth, bottom - top))
            {
                hit = true;
                previousFocus = focusIndex;
                focusIndex = row;
                break;
            }
        }

        // On a hit, tapping the already-focused row fires changeAction, and selectAction fires
        // when the mask differs from lastSelectedMask before this toggle is applied.
        if(hit)
        {
            if(previousFocus == focusIndex)
                notifyEvent(changeAction);
            if(lastSelectedMask != selectedMask)
                notifyEvent(selectAction);
            toggleItem(focusIndex);
        }
    }

    /**
     * Fills a band the full widget width at the focused row, shifted by scrollOffset, using the
     * focus colour as the fill image.
     */
    private void drawFocus(Graphics g)
    {
        if(isFocused())
        {
            int rowHeight = getItemHeight();
            ImageCache.selectImage(focusColor);
            ImageCache.fillTiled(g, x, y + focusIndex * rowHeight + scrollOffset, width, rowHeight);
        }
    }

    private void drawItem(Graphics g, int index, int left, int top, int rowWidth, int rowHeight)
    {
        // The 24 px box is centred vertically in the row. For a 30 px row, boxY = top + 3.
        int boxY = top + (rowHeight - 24 >> 1);
        drawFilledBox(g, left, boxY, 24, 24, palette[1], palette[2]);
        if(isItemChecked(index))
        {
            // Centres sprite frame 2 in the box; a frame 14 px wide gives an offset of (24 - 14)
            // >> 1 = 5.
            int markX = CGame.sprites[0].getFrameWidth(2);
            markX = 24 - markX >> 1;
            markX = left + markX;
            int markY = CGame.sprites[0].getFrameHeight(2);
            markY = 24 - markY >> 1;
            markY = boxY + markY;
            CGame.sprites[0].paintFrame(g, 2, markX, markY, ASprite.transformFlags[0]);
        }
        // Text starts 44 px right of the row's left edge: the 24 px box plus a 20 px gap.
        int textX = left + 24;
        textX += 20;
        // textY is the row's vertical midpoint.
        int textY = top + (rowHeight >> 1);
        if(CGame.fonts[0] != null)
            CGame.drawText(g, CGame.fonts[0], textColor, items[index], textX, textY, 6, false);
    }

    /**
     * Types 0 and 1 toggle the focused item only when key 5 is pressed; types 2 and 3 re-select
     * the focused item on every call, so the single check follows focus.
     */
    private void handleKeyState(int key)
    {
        switch(checkType)
        {
        case 0:
        case 1:
            if(GLLib.isKeyPressed(5))
                toggleItem(focusIndex);
            break;

        case 2:
        case 3:
            toggleItem(focusIndex);
            break;
        }
    }

    /**
     * Makes the focused row fully visible and updates the at-top and at-bottom flags; scrollOffset
     * is zero or negative. With view height 90, rows of 30 px and row 4 (120 to 150) focused at
     * offset 0, the bottom overflows, so the offset becomes 90 - 150 = -60, which with 5 rows
     * (total 150) is also the bottom.
     */
    private void clampScroll()
    {
        // The bottom of the last row is the total content height.
        int lastIndex = (itemCount - 1) * 2 + 1;
        int totalHeight = itemBounds[lastIndex];
        if(totalHeight <= savedBounds[3])
        {
            setAtTop(true);
            setAtBottom(true);
        } else
        {
            int focusTop = itemBounds[focusIndex * 2 + 0];
            int focusBottom = itemBounds[focusIndex * 2 + 1];
            if(scrollOffset + focusTop < 0)
                scrollOffset = -focusTop;
            else
            if(scrollOffset + focusBottom > savedBounds[3])
                scrollOffset = savedBounds[3] - focusBottom;
            setAtTop(scrollOffset == 0);
            int viewHeight = savedBounds[3];
            // At bottom means scrolled to the bottom: offset equals view height minus total height.
            setAtBottom(scrollOffset == viewHeight - totalHeight);
        }
    }

    /**
     * Gives every row the same height and resets scrolling; flag 16 marks content taller than the
     * view. For example, 4 items of 30 px give bounds 0,30,30,60,60,90,90,120 and a total of 120.
     */
    private void layoutItems()
    {
        int totalHeight = 0;
        scrollOffset = 0;
        // Cleared first so that a shorter list drops a flag left over from an earlier layout.
        removeFlags(16);
        if(itemCount > 0)
        {
            int rowHeight = getItemHeight();
            for(int row = 0; row < itemCount; row++)
            {
                itemBounds[row * 2 + 0] = row * rowHeight;
                itemBounds[row * 2 + 1] = (row + 1) * rowHeight;
            }

            int lastIndex = (itemCount - 1) * 2 + 1;
            totalHeight = itemBounds[lastIndex];
            if(totalHeight > savedBounds[3])
                addFlags(16);
        }
    }

    /**
     * Type 3 steps focus with key codes 3 and 4; the other types use 1 and 2.
     */
    private void setKeyMapping()
    {
        if(checkType == 3)
        {
            prevKeyCode = 3;
            nextKeyCode = 4;
        } else
        {
            prevKeyCode = 1;
            nextKeyCode = 2;
        }
    }

    /**
     * Splits the widget height evenly among the items, but never below the font ascent plus 2.
     * Height 100 with 4 items gives 25, which is raised to 32 if the ascent is 30. Callers reach
     * it only with itemCount above zero, since it divides by it.
     */
    private int getItemHeight()
    {
        int minHeight = CGame.fonts[0].getAscent();
        minHeight += 2;
        int rowHeight = height / itemCount;
        if(rowHeight < minHeight)
            rowHeight = minHeight;
        return rowHeight;
    }

    @Override
    public void release()
    {
    }

    /**
     * Type 3 pointer handling. A press in the left half of the widget, with the box extended 8 px
     * above and below, steps focus back, and a press in the right half steps it forward; both wrap
     * around. It then advances the label marquee, re-measuring only if focus changed.
     */
    void handlePointer(int key, int pointerX, int pointerY)
    {
        // Coordinates of -1 mean there is no pointer position, so nothing happens.
        if(pointerX != -1 && pointerY != -1)
        {
            int previousFocus = focusIndex;
            if(CGame.isPointInRect(pointerX, pointerY, x, y - 8, width >> 1, height + 16))
            {
                focusIndex--;
                if(focusIndex < 0)
                    focusIndex = itemCount - 1;
                CGame.notifySelectionChanged();
                CWidget.clearInput();
            }
            if(CGame.isPointInRect(pointerX, pointerY, x + (width >> 1), y - 8, width >> 1, height + 16))
            {
                focusIndex++;
                if(focusIndex >= itemCount)
                    focusIndex = 0;
                CGame.notifySelectionChanged();
                CWidget.clearInput();
            }
            String label = items[focusIndex];
            if(label != null)
            {
                if(focusIndex != previousFocus)
                {
                    CGame.fonts[0].measure(items[focusIndex]);
                    labelWidth = CFont.textWidth;
                }
                // Bounces the label: with width 100 and labelWidth 140 it moves within 0 to -40
                // and reverses once it passes either end.
                if(labelWidth > width)
                {
                    labelScroll += scrollStep;
                    if(labelScroll > 0 || labelScroll < width - labelWidth)
                        scrollStep = -scrollStep;
                }
            }
        }
    }

    /**
     * Draws the frame 3 px outside each edge (except for type 3), then either the single type 3
     * label or the list rows. The left padding and the visibility tests use savedBounds, while the
     * focus band and row tops are placed from x and y.
     */
    public void paint(Graphics g)
    {
        if(hasFrame && checkType != 3)
            drawNestedFrames(g, x - 3, y - 3, width + 6, height + 6, borderColors);
        if(itemCount > 0)
        {
            int left = savedBounds[0];
            left += 10;
            int rowWidth = savedBounds[2];
            rowWidth += -20;
            if(checkType == 3)
            {
                if(isFocused())
                    drawBorderedBox(g, x, y, width, height, pressedColors);
                else
                    drawBorderedBox(g, x, y, width, height, normalColors);
                if(leftButton != null && rightButton != null)
                {
                    // While focused, the arrow animations advance each frame; otherwise play is
                    // called again with animations 0 and 1.
                    if(isFocused())
                    {
                        leftButton.advance();
                        rightButton.advance();
                    } else
                    {
                        leftButton.play(0, -1, true);
                        rightButton.play(1, -1, true);
                    }
                    int arrowY = height >> 1;
                    arrowY = y + arrowY;
                    leftButton.setPosition(x, arrowY);
                    rightButton.setPosition(x + width, arrowY);
                    leftButton.draw(g);
                    rightButton.draw(g);
                }
                // The type 3 label is clipped only when flag 16 is set.
                if(hasFlags(16))
                    g.setClipRect(x, y, width, height);
                int textX = x + labelScroll;
                int textY = y;
                textX = alignX(textX, width);
                textY = alignY(textY, height);
                CGame.drawText(g, CGame.fonts[0], textColor, items[focusIndex], textX, textY, 3, false);
            } else
            {
                // The list always clips to the widget; rows outside the scrolled view are skipped,
                // and the scroll bar gets the full content height.
                g.setClipRect(x, y, width, height);
                drawFocus(g);
                for(int row = 0; row < itemCount; row++)
                {
                    int top = itemBounds[row * 2 + 0];
                    int bottom = itemBounds[row * 2 + 1];
                    if(top + scrollOffset <= savedBounds[3] && bottom + scrollOffset >= 0)
                    {
                        int rowY = y;
                        rowY += top;
                        rowY += scrollOffset;
                        drawItem(g, row, left, rowY, rowWidth, bottom - top);
                    }
                }

                int lastIndex = (itemCount - 1) * 2 + 1;
                int totalHeight = itemBounds[lastIndex];
                drawScrollBar(g, savedBounds, totalHeight, scrollOffset);
            }
            // Both branches may set a clip, so it is reset after either one.
            CGame.resetClip(g);
        }
    }

    /**
     * Steps focus by one item, wrapping from the last to the first and back; it changes neither
     * the checks nor the scroll.
     */
    public void moveFocus(boolean forward)
    {
        if(forward)
        {
            focusIndex++;
            if(focusIndex >= itemCount)
                focusIndex = 0;
        } else
        {
            focusIndex--;
            if(focusIndex < 0)
                focusIndex = itemCount - 1;
        }
    }

    /**
     * Loads item texts by string id; ids of 0 or less leave that entry null. A null array sets
     * itemCount to 0 without replacing items. A non-empty array first goes through setItemCount,
     * which resets focus, layout and the default mask.
     */
    public void setItemIds(int textIds[])
    {
        if(textIds == null)
        {
            itemCount = 0;
            return;
        }
        setItemCount(textIds.length);
        for(int i = 0; i < itemCount; i++)
            if(textIds[i] > 0)
                items[i] = CGame.getString(textIds[i]);

    }

    /**
     * Works like setItemIds but with ready-made strings; entries past the 15-item cap are ignored.
     */
    public void setItems(String texts[])
    {
        if(texts == null)
        {
            itemCount = 0;
            return;
        }
        setItemCount(texts.length);
        for(int i = 0; i < itemCount; i++)
            items[i] = texts[i];

    }

    /**
     * Reads the type at index 13 before the count at 14, because setItemCount uses checkType to
     * choose the layout and the default mask. Text ids start at index 16; negative ids are skipped
     * and later ones move down, so the tail of items stays null.
     */
    public void loadFromData(short data[])
    {
        loadBase(data);
        checkType = data[13];
        setItemCount(data[14]);
        textColor = data[15];
        hasFrame = data[26] > 0;
        selectActionId = data[27];
        focusActionId = data[28];
        changeActionId = data[29];
        int loaded = 0;
        for(int i = 0; i < itemCount; i++)
        {
            int textId = data[16 + i];
            if(textId < 0)
                continue;
            items[loaded] = CGame.getString(textId);
            loaded++;
        }

    }

    /**
     * Indexes out of range report unchecked.
     */
    public boolean isItemChecked(int index)
    {
        boolean checked = false;
        if(index >= 0 && index < itemCount)
            if((selectedMask >> index & 1) == 1)
                checked = true;
        return checked;
    }

    /**
     * Looks up the three action widgets by id on the form and notifies the focus action once, at
     * bind time; without a form they stay null.
     */
    @Override
    public void bind()
    {
        if(form != null)
        {
            selectAction = form.findWidgetById(selectActionId);
            focusAction = form.findWidgetById(focusActionId);
            changeAction = form.findWidgetById(changeActionId);
            if(focusAction != null)
                notifyEvent(focusAction);
        }
    }

    /**
     * Counts of zero or less are ignored and keep the old state; larger counts are capped at 15 to
     * fit itemBounds. Types 2 and 3 start with item 0 checked, and lastSelectedMask matches, so
     * the first onKey fires no select event. Type 3 skips row layout and instead creates arrow
     * animations at the left and right edges.
     */
    public void setItemCount(int count)
    {
        if(count > 0)
        {
            itemCount = count <= 15 ? count : 15;
            focusIndex = 0;
            items = new String[itemCount];
            if(checkType != 3)
                layoutItems();
            if(checkType == 2 || checkType == 3)
            {
                lastSelectedMask = 1;
                selectedMask = 1;
            }
            if(itemCount == 1)
            {
                setAtTop(true);
                setAtBottom(true);
            }
            setKeyMapping();
            if(checkType == 3)
            {
                leftButton = new AnimPlayer(CGame.sprites[0], x, y);
                leftButton.playFrom(0, -1);
                rightButton = new AnimPlayer(CGame.sprites[0], x + width, y);
                rightButton.playFrom(1, -1);
            }
        }
    }

    public void setChanged(boolean changed)
    {
        this.changed = changed;
    }

    public int getItemCount()
    {
        return itemCount;
    }

    /**
     * Indexes out of range are ignored.
     */
    public void setFocusIndex(int index)
    {
        if(index < itemCount && index >= 0)
            focusIndex = index;
    }

    /**
     * Keeps only the bits of existing items: 3 items with selectedMask 0b1101 give 0b111 & 0b1101
     * = 0b101.
     */
    public int getCheckedMask()
    {
        int mask = 0;
        for(int index = 0; index < itemCount; index++)
            mask |= 1 << index;

        return mask &= selectedMask;
    }

    public void setCheckedMask(int mask)
    {
        selectedMask = mask;
    }

    public int getFocusIndex()
    {
        return focusIndex;
    }

    /**
     * Uses the press position in startX and startY. Tap selection runs first; type 3 then does
     * arrow stepping, and the other types do drag scrolling over the full content height.
     */
    public void handleTouch(int key)
    {
        selectItemAt(key, startX, startY);
        if(checkType == 3)
        {
            handlePointer(key, startX, startY);
        } else
        {
            int lastIndex = (itemCount - 1) * 2 + 1;
            int totalHeight = itemBounds[lastIndex];
            handleScrollDrag(savedBounds, totalHeight);
        }
    }

    /**
     * Runs one input step. Focus moves first, so that scrolling and toggling see the new focus;
     * marquee and touch follow, then events. lastSelectedMask is updated last, so each change of
     * the mask fires selectAction once.
     */
    @Override
    public void onKey(int key)
    {
        if(itemCount > 0)
        {
            // If both keys are active, the back key wins.
            if(isKeyPressedOrRepeated(prevKeyCode))
            {
                focusIndex--;
                if(focusIndex < 0)
                    focusIndex = itemCount - 1;
                changed = true;
            } else
            if(isKeyPressedOrRepeated(nextKeyCode))
            {
                focusIndex++;
                if(focusIndex >= itemCount)
                    focusIndex = 0;
                changed = true;
            }
            // Type 3 shows only one label, so it is always at both ends.
            if(checkType == 3)
            {
                setAtTop(true);
                setAtBottom(true);
            } else
            {
                clampScroll();
                // For non-type-3 lists these calls override what clampScroll set: at top means the
                // first item is focused and at bottom means the last is.
                setAtTop(focusIndex == 0);
                setAtBottom(focusIndex == itemCount - 1);
            }
            handleKeyState(key);
            updateTextScroll(key);
            handleTouch(key);
            // Key 5 fires the change action whether or not any check changed.
            if(GLLib.isKeyPressed(5))
            {
                notifyEvent(changeAction);
            }
            if(lastSelectedMask != selectedMask)
                notifyEvent(selectAction);
            lastSelectedMask = selectedMask;
        }
    }

    /**
     * Tests the raw mask, so bits past itemCount stored by setCheckedMask also count.
     */
    public boolean hasChecked()
    {
        return selectedMask != 0;
    }

    /**
     * Returns the lowest checked item below itemCount, or -1 if none is checked.
     */
    public int getFirstCheckedIndex()
    {
        for(int i = 0; i < itemCount; i++)
            if(hasFlag(selectedMask, 1 << i))
                return i;

        return -1;
    }

    void updateTextScroll(int key)
    {
        // Marquee scrolling only applies with flag 16. A nonzero key re-measures the label.
        if(!hasFlags(16))
            return;
        String label = items[focusIndex];
        if(label == null)
            return;
        if(key != 0)
        {
            CGame.fonts[0].measure(items[focusIndex]);
            labelWidth = CFont.textWidth;
        }
        if(labelWidth > width)
        {
            labelScroll += scrollStep;
            if(labelScroll > 0 || labelScroll < width - labelWidth)
                scrollStep = -scrollStep;
        }
    }

    public int getCheckType()
    {
        return checkType;
    }

    // Type 0: at most one item checked, 1: items toggle independently, 2 and 3: exactly one item checked
    public void toggleItem(int index)
    {
        // Indexes at or past itemCount are ignored. For type 0 with mask 0b100, toggling item 2
        // clears the mask to 0, and toggling item 1 gives 0b10.
        if(index >= itemCount)
            return;
        switch(checkType)
        {
        case 0:
            if((selectedMask & 1 << index) > 0)
            {
                selectedMask = 0;
                return;
            }
            selectedMask = 1 << index;
            break;

        case 1:
            selectedMask ^= 1 << index;
            break;

        case 2:
        case 3:
            selectedMask = 1 << index;
            break;
        }
    }

    @Override
    public boolean isSelectable()
    {
        return itemCount <= 0;
    }

    @Override
    public boolean isSelected(int index)
    {
        // The checked state answers the base class's selected query.
        return isItemChecked(index);
    }

    /**
     * True once onKey has moved focus, until setChanged resets it.
     */
    public boolean isChanged()
    {
        return changed;
    }
}
