package com.tencent.qqxlzhangqu;

/**
 * List of up to 15 items with a checked bitmask. Type 3 shows only the focused item, flanked by
 * arrow animations.
 */
public class CCheckBox extends CWidget
{

    private int checkType;
    private int focusActionId;
    private int scrollOffset2;
    private int scrollStep;
    private int nextKeyCode;
    private int prevKeyCode;
    private int labelWidth;
    private String items[];
    private AnimPlayer leftButton;
    private AnimPlayer rightButton;
    private boolean hasFrame;
    private int colorValue;
    private int fontIndex2;
    private int selectedMask;
    private int lastSelectedMask;
    private int selectActionId;
    private int changeActionId;
    private CWidget focusAction;
    private CWidget selectAction;
    private CWidget changeAction;
    private int itemCount;
    private int focusIndex;
    private boolean changed;
    private int itemBounds[];

    CCheckBox()
    {
        scrollStep = 1;
        changed = false;
        // Top and bottom edge per item: 15 items times 2 gives 30 ints.
        itemBounds = new int[30];
        colorValue = 0x8889acff;
    }

    CCheckBox(short aword0[], CForm cform)
    {
        this();
        setForm(cform);
        loadFromData(aword0);
    }

    private void selectItemAt(int i, int j, int k)
    {
        int l = savedBounds[0];
        l += 10;
        boolean flag = false;
        int j1 = -1;
        for(int i1 = 0; i1 < itemCount; i1++)
        {
            int k1 = itemBounds[i1 * 2 + 0];
            int j2 = itemBounds[i1 * 2 + 1];
            int ia[] = savedBounds;
            int i2 = ia[2];
            i2 -= 10;
            i2 -= 18;
            ia = savedBounds;
            int k2 = ia[1];
            k2 += k1;
            k2 += scrollOffset;
            // Rows scrolled fully out of view cannot be hit. The hit box starts 10 px left of
            // savedBounds[0] and is savedBounds[2] - 28 wide.
            if(k1 + scrollOffset <= savedBounds[3] && j2 + scrollOffset >= 0 && CGame.isPointInRect(j, k, l - 20, k2, i2, j2 - k1))
            {
                flag = true;
                j1 = focusIndex;
                focusIndex = i1;
                break;
            }
        }

        if(flag)
        {
            // changeAction fires only when the tapped row already had focus. The mask comparison
            // runs before the toggle, so it sees earlier changes only.
            if(j1 == focusIndex)
                notifyEvent(changeAction);
            if(lastSelectedMask != selectedMask)
                notifyEvent(selectAction);
            toggleItem(focusIndex);
        }
    }

    private void drawFocus(Graphics g)
    {
        if(isFocused())
        {
            int w = getItemHeight();
            ImageCache.selectImage(colorValue);
            ImageCache.fillTiled(g, x, y + focusIndex * w + scrollOffset, width, w);
        }
    }

    private void drawItem(Graphics g, int i, int j, int k, int l, int i1)
    {
        // The 24 px box is centred vertically in the row. For a 30 px row, boxY = k + 3.
        int boxY = k + (i1 - 24 >> 1);
        drawFilledBox(g, j, boxY, 24, 24, palette[1], palette[2]);
        if(isItemChecked(i))
        {
            int j2 = CGame.sprites[0].getFrameWidth(2);
            j2 = 24 - j2 >> 1;
            j2 = j + j2;
            int j1 = CGame.sprites[0].getFrameHeight(2);
            j1 = 24 - j1 >> 1;
            j1 = boxY + j1;
            CGame.sprites[0].paintFrame(g, 2, j2, j1, ASprite.transformFlags[0]);
        }
        // Text starts 44 px right of j: the 24 px box plus a 20 px gap.
        int textX = j + 24;
        textX += 20;
        int textY = k + (i1 >> 1);
        if(CGame.fonts[0] != null)
            CGame.drawText(g, CGame.fonts[0], fontIndex2, items[i], textX, textY, 6, false);
    }

    private void handleKeyState(int i)
    {
        switch(checkType)
        {
        // Types 0 and 1 toggle only while key 5 is pressed. Types 2 and 3 select the focused item
        // on every call, keeping exactly one checked.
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

    private void clampScroll()
    {
        int j = (itemCount - 1) * 2 + 1;
        int i = itemBounds[j];
        // If all rows fit, both ends count as reached. Otherwise the focused row is scrolled into
        // view. For example, row 40..60 in a 50 px view at offset 0 gives offset -10.
        if(i <= savedBounds[3])
        {
            setReady(true);
            setLaidOut(true);
        } else
        {
            int l = itemBounds[focusIndex * 2 + 0];
            j = itemBounds[focusIndex * 2 + 1];
            if(scrollOffset + l < 0)
                scrollOffset = -l;
            else
            if(scrollOffset + j > savedBounds[3])
                scrollOffset = savedBounds[3] - j;
            setReady(scrollOffset == 0);
            int k = savedBounds[3];
            // Laid out means scrolled to the bottom: offset equals view height minus total height.
            setLaidOut(scrollOffset == k - i);
        }
    }

    private void layoutItems()
    {
        // Rows get equal heights: 3 items of 20 give bounds 0,20, 20,40, 40,60. Flag 16 marks
        // content taller than the view.
        int l = 0;
        scrollOffset = 0;
        removeFlags(16);
        if(itemCount > 0)
        {
            int i = getItemHeight();
            for(int j = 0; j < itemCount; j++)
            {
                itemBounds[j * 2 + 0] = j * i;
                itemBounds[j * 2 + 1] = (j + 1) * i;
            }

            int k = (itemCount - 1) * 2 + 1;
            l = itemBounds[k];
            if(l > savedBounds[3])
                addFlags(16);
        }
    }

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
     * Height is split evenly but is at least font ascent + 2. For example, height 60, 4 items and
     * ascent 20 give 22. itemCount must be above 0.
     */
    private int getItemHeight()
    {
        int i = CGame.fonts[0].getAscent();
        i += 2;
        int k = height / itemCount;
        if(k < i)
            k = i;
        return k;
    }

    @Override
    public void release()
    {
    }

    void handlePointer(int i, int j, int k)
    {
        if(j != -1 && k != -1)
        {
            int l = focusIndex;
            // The left half, extended 8 px above and below, steps back. The right half steps
            // forward. Both wrap around.
            if(CGame.isPointInRect(j, k, x, y - 8, width >> 1, height + 16))
            {
                focusIndex--;
                if(focusIndex < 0)
                    focusIndex = itemCount - 1;
                CGame.notifySelectionChanged();
                CWidget.clearInput();
            }
            if(CGame.isPointInRect(j, k, x + (width >> 1), y - 8, width >> 1, height + 16))
            {
                focusIndex++;
                if(focusIndex >= itemCount)
                    focusIndex = 0;
                CGame.notifySelectionChanged();
                CWidget.clearInput();
            }
            String s = items[focusIndex];
            if(s != null)
            {
                // The label is measured again only when focus moved. The offset then bounces
                // between 0 and width - labelWidth.
                if(focusIndex != l)
                {
                    CGame.fonts[0].measure(items[focusIndex]);
                    int i1 = CFont.textWidth;
                    labelWidth = i1;
                }
                if(labelWidth > width)
                {
                    scrollOffset2 += scrollStep;
                    if(scrollOffset2 > 0 || scrollOffset2 < width - labelWidth)
                        scrollStep = -scrollStep;
                }
            }
        }
    }

    public void paint(Graphics g)
    {
        if(hasFrame && checkType != 3)
            drawNestedFrames(g, x - 3, y - 3, width + 6, height + 6, borderColors);
        if(itemCount > 0)
        {
            int i = savedBounds[0];
            i += 10;
            int j = savedBounds[2];
            j += -20;
            // Type 3 draws only the focused item. Other types clip to the box and draw only rows
            // that overlap the view.
            if(checkType == 3)
            {
                if(isFocused())
                    drawBorderedBox(g, x, y, width, height, pressedColors);
                else
                    drawBorderedBox(g, x, y, width, height, normalColors);
                if(leftButton != null && rightButton != null)
                {
                    if(isFocused())
                    {
                        leftButton.advance();
                        rightButton.advance();
                    } else
                    {
                        leftButton.play(0, -1, true);
                        rightButton.play(1, -1, true);
                    }
                    int k = height >> 1;
                    k = y + k;
                    leftButton.setPosition(x, k);
                    rightButton.setPosition(x + width, k);
                    leftButton.draw(g);
                    rightButton.draw(g);
                }
                if(hasStyle(16))
                    g.setClipRect(x, y, width, height);
                int k = x + scrollOffset2;
                int l = y;
                k = alignX(k, width);
                l = alignY(l, height);
                CGame.drawText(g, CGame.fonts[0], fontIndex2, items[focusIndex], k, l, 3, false);
            } else
            {
                g.setClipRect(x, y, width, height);
                drawFocus(g);
                for(int i1 = 0; i1 < itemCount; i1++)
                {
                    int l1 = itemBounds[i1 * 2 + 0];
                    int j2 = itemBounds[i1 * 2 + 1];
                    if(l1 + scrollOffset <= savedBounds[3] && j2 + scrollOffset >= 0)
                    {
                        int k2 = y;
                        k2 += l1;
                        k2 += scrollOffset;
                        drawItem(g, i1, i, k2, j, j2 - l1);
                    }
                }

                int l2 = (itemCount - 1) * 2 + 1;
                int j3 = itemBounds[l2];
                drawScrollBar(g, savedBounds, j3, scrollOffset);
            }
            CGame.resetClip(g);
        }
    }

    public void moveFocus(boolean flag)
    {
        if(flag)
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

    public void setItemIds(int ai[])
    {
        // A null array sets the count to 0 but keeps the old items array.
        if(ai == null)
        {
            itemCount = 0;
            return;
        }
        setItemCount(ai.length);
        for(int i = 0; i < itemCount; i++)
            if(ai[i] > 0)
                items[i] = CGame.getString(ai[i]);

    }

    public void setItems(String as[])
    {
        if(as == null)
        {
            itemCount = 0;
            return;
        }
        setItemCount(as.length);
        for(int i = 0; i < itemCount; i++)
            items[i] = as[i];

    }

    public void loadFromData(short aword0[])
    {
        loadBase(aword0);
        // checkType must be set before setItemCount, because it decides layout, key mapping and
        // the initial mask.
        checkType = aword0[13];
        int j = aword0[14];
        setItemCount(j);
        fontIndex2 = aword0[15];
        hasFrame = aword0[26] > 0;
        int k = aword0[27];
        selectActionId = k;
        k = aword0[28];
        focusActionId = k;
        k = aword0[29];
        changeActionId = k;
        int l = 0;
        for(int i = 0; i < itemCount; i++)
        {
            // Negative ids are skipped and later texts move up, leaving trailing slots null.
            int i1 = aword0[16 + i];
            if(i1 < 0)
                continue;
            items[l] = CGame.getString(i1);
            l++;
        }

    }

    public boolean isItemChecked(int i)
    {
        boolean flag = false;
        // Out-of-range indexes read as unchecked.
        if(i >= 0 && i < itemCount)
            if((selectedMask >> i & 1) == 1)
                flag = true;
        return flag;
    }

    @Override
    public void bind()
    {
        if(form != null)
        {
            int i = selectActionId;
            CWidget cwidget = form.findWidgetById(i);
            selectAction = cwidget;
            i = focusActionId;
            cwidget = form.findWidgetById(i);
            focusAction = cwidget;
            i = changeActionId;
            cwidget = form.findWidgetById(i);
            changeAction = cwidget;
            // focusAction fires once, when the widget is bound.
            if(focusAction != null)
                notifyEvent(focusAction);
        }
    }

    public void setItemCount(int i)
    {
        if(i > 0)
        {
            // The cap of 15 keeps every index inside itemBounds' 30 entries. Counts of 0 or below
            // change nothing.
            itemCount = i <= 15 ? i : 15;
            focusIndex = 0;
            items = new String[itemCount];
            if(checkType != 3)
                layoutItems();
            if(checkType == 2 || checkType == 3)
            {
                // Types 2 and 3 start with item 0 checked.
                lastSelectedMask = 1;
                selectedMask = 1;
            }
            if(itemCount == 1)
            {
                setReady(true);
                setLaidOut(true);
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

    public void setChanged(boolean flag)
    {
        changed = flag;
    }

    public int getItemCount()
    {
        return itemCount;
    }

    public void setFocusIndex(int i)
    {
        if(i < itemCount && i >= 0)
            focusIndex = i;
    }

    public int getCheckedMask()
    {
        int i = 0;
        for(int j = 0; j < itemCount; j++)
            i |= 1 << j;

        // Bits at or beyond itemCount are dropped. With 3 items, mask 0b1010 becomes 0b0010.
        return i &= selectedMask;
    }

    public void setCheckedMask(int i)
    {
        selectedMask = i;
    }

    public int getFocusIndex()
    {
        return focusIndex;
    }

    public void handleTouch(int i)
    {
        int j = startX;
        int l = startY;
        selectItemAt(i, j, l);
        if(checkType == 3)
        {
            int k = startX;
            int i1 = startY;
            handlePointer(i, k, i1);
        } else
        {
            int j1 = (itemCount - 1) * 2 + 1;
            int k1 = itemBounds[j1];
            handleScrollDrag(savedBounds, k1);
        }
    }

    @Override
    public void onKey(int i)
    {
        if(itemCount > 0)
        {
            if(hasGameFlag(prevKeyCode))
            {
                focusIndex--;
                if(focusIndex < 0)
                    focusIndex = itemCount - 1;
                changed = true;
            } else
            if(hasGameFlag(nextKeyCode))
            {
                focusIndex++;
                if(focusIndex >= itemCount)
                    focusIndex = 0;
                changed = true;
            }
            if(checkType == 3)
            {
                setReady(true);
                setLaidOut(true);
            } else
            {
                clampScroll();
                // For non-type-3 lists these calls override what clampScroll set: ready means the
                // first item is focused and laid out means the last is.
                int j = focusIndex;
                setReady(j == 0);
                j = focusIndex;
                int l = itemCount - 1;
                setLaidOut(j == l);
            }
            handleKeyState(i);
            updateTextScroll(i);
            handleTouch(i);
            if(GLLib.isKeyPressed(5))
            {
                notifyEvent(changeAction);
            }
            if(lastSelectedMask != selectedMask)
                notifyEvent(selectAction);
            // Saved after the comparison, so selectAction fires once per change.
            lastSelectedMask = selectedMask;
        }
    }

    public boolean hasChecked()
    {
        return selectedMask != 0;
    }

    public int getFirstCheckedIndex()
    {
        for(int i = 0; i < itemCount; i++)
            if(hasFlag(selectedMask, 1 << i))
                return i;

        return -1;
    }

    void updateTextScroll(int i)
    {
        // Marquee scrolling only applies with style 16. A nonzero key re-measures the label.
        if(!hasStyle(16))
            return;
        String s = items[focusIndex];
        if(s == null)
            return;
        if(i != 0)
        {
            CGame.fonts[0].measure(items[focusIndex]);
            int k = CFont.textWidth;
            labelWidth = k;
        }
        if(labelWidth > width)
        {
            scrollOffset2 += scrollStep;
            if(scrollOffset2 > 0 || scrollOffset2 < width - labelWidth)
                scrollStep = -scrollStep;
        }
    }

    public int getCheckType()
    {
        return checkType;
    }

    // Type 0: at most one item checked, 1: items toggle independently, 2 and 3: exactly one item checked
    public void toggleItem(int i)
    {
        // Indexes at or beyond itemCount are ignored. For type 0, mask 0b100 toggled at 2 becomes
        // 0, and toggled at 1 becomes 0b010.
        if(i >= itemCount)
            return;
        switch(checkType)
        {
        case 0:
            int j = selectedMask;
            int k = 1 << i;
            if((j &= k) > 0)
            {
                selectedMask = 0;
                return;
            }
            selectedMask = 1 << i;
            break;

        case 1:
            int i1 = selectedMask;
            int l1 = 1 << i;
            selectedMask = i1 ^= l1;
            break;

        case 2:
        case 3:
            int j1 = 1 << i;
            selectedMask = j1;
            break;
        }
    }

    @Override
    public boolean isSelectable()
    {
        return itemCount <= 0;
    }

    @Override
    public boolean isSelected(int i)
    {
        return isItemChecked(i);
    }

    public boolean isChanged()
    {
        return changed;
    }
}
