/*
 * Draws a row of selectable items anchored to the right edge of the widget's bounds and keeps one
 * item selected, with each item optionally tied to a table widget. loadItems reads colors, mode,
 * up to ten label and widget id pairs and a linked widget id from a short buffer, then lays the
 * items out. bind must follow, because it fills the itemWidgets array that loadItems allocates,
 * and it resolves the linked widget. Key and pointer input reach moveSelection or selectByPointer
 * through onKey, and each change of selection rearranges the old and new item's table when one is
 * present. hideItem and showItem toggle the enabled flags that paint, moveSelection and the hit
 * rects all read.
 */
package com.tencent.qqxlzhangqu;

public class CTopBar extends CWidget {
    private static int[] colors = {-2709872, -16777216, -24040, -16777216};
    private static final int firstColor = colors[0];
    private boolean showLabels;
    private byte[] enabled;
    private String[] labels = null;
    private int[] itemIds = null;
    private CWidget[] itemWidgets = null;
    private CWidget linkedWidget;
    private int[][] hitRects;
    private int minItemWidth;
    private int linkedId;
    private int selectedIndex = 0;
    private int selectedColor = 0;
    private int normalColor = 0;
    private int itemCount = 0;
    private int itemWidth;
    private int mode = 0;
    private int itemGap;

    /**
     * setForm must come first, because loadItems reads form.getAnimatorIn() while loading labels.
     */
    CTopBar(short[] data, CForm form) {
        setForm(form);
        loadItems(data);
    }

    CTopBar() {
    }

    /**
     * index is an item index into labels. Slot visualIndex 0 sits flush with the right edge, and
     * each further slot moves itemGap to the left.
     */
    private void drawItem(Graphics g, int index, int visualIndex, boolean selected) {
        int color = normalColor;
        if (selected) {
            color = selectedColor;
        }
        boolean active;
        // Items look active while this bar holds focus, and always in mode 0.
        if (isFocused() || getMode() == 0) {
            active = true;
        } else {
            active = false;
        }
        // Example: width 240, itemWidth 80 and itemGap 55 put slot 0 at x+160 and slot 1 at x+105,
        // so neighbouring panels overlap whenever itemGap is below itemWidth.
        drawPanel(g, x + width - itemWidth - itemGap * visualIndex, y, itemWidth, height, selected, active);
        if (CGame.fonts[0] != null) {
            int x0 = x + width - itemWidth - itemGap * visualIndex;
            int y0 = y;
            int alignedX = alignX(x0, itemWidth);
            int alignedY = alignY(y0, height);
            String text;
            // With showLabels the label passes through CGame.formatText with the form's animator;
            // otherwise it is drawn as loaded.
            if (showLabels) {
                text = CGame.formatText(labels[index], form.getAnimatorIn());
            } else  {
                text = labels[index];
            }
            CGame.drawText(g, CGame.fonts[0], color, text, alignedX, alignedY, fontIndex, false);
        }
    }

    /**
     * Steps one position at a time, wrapping at both ends, to the next item whose enabled flag is
     * 1, and tries at most itemCount positions. Example: itemCount 3, selectedIndex 2, item 0
     * disabled, up false: tries 0, then picks 1. If no other item is enabled, the selection does
     * not change.
     */
    private void moveSelection(boolean up) {
        // The table of the item losing selection gets arrange(true) before the index moves, and
        // the new item's table gets arrange(false) after.
        if (itemWidgets[selectedIndex] != null) {
            ((CTable) itemWidgets[selectedIndex]).arrange(true, x, y + height);
        }
        int i = selectedIndex;
        int count = 0;
        do {
            if (!up)	//后一个按钮
            {
                i++;
                if (i >= itemCount) {
                    i = 0; //已经到达最后一个菜单，则要返回第一个菜单
                }
            } 
            else		//前一个按钮
            {
                if (i <= 0) {
                    //下拉列表索引为0时，按向上键则要循环最后一个
                    i = itemCount - 1;

                } else {
                    //按向上键执行如下处理
                    i--;
                }
            }
            if (enabled[i] == 1) {
                selectedIndex = i;
                break;
            }
            count++;
        } while (count < (itemCount));
        if (itemWidgets[selectedIndex] != null) {
            ((CTable) itemWidgets[selectedIndex]).arrange(false, x, y + height);
        }
    }

    /**
     * The parameter shadows the field and may be an enabled count rather than itemCount; it must
     * be above zero because it is the divisor. itemWidth is split raised to minItemWidth, and
     * itemGap shrinks by that overflow spread over the items, rounded to nearest. Example: width
     * 240, count 3, minItemWidth 100: split 80, overflow 20, and 20 % 3 = 2 > 1, so itemGap = 80 -
     * 7 = 73.
     */
    private void layoutItems(int itemCount) {
        int split = width / itemCount;
        if (split < minItemWidth) {
            itemWidth = minItemWidth;
        } else  {
            itemWidth = split;
        }
        if (((itemWidth - split) % itemCount) > (itemCount >> 1)) {
            itemGap = split - (((itemWidth - split) / itemCount) + 1);
        }else {
            itemGap = split - (((itemWidth - split) / itemCount) + 0);
        }
        layoutHitRects();
    }

    @Override
    public void release() {
        labels = null;
        itemIds = null;
        itemWidgets = null;
    }

    /**
     * Tests the press point (startX, startY) against the rects from layoutHitRects. A hit consumes
     * the pointer and clears the shared input, so no other widget reacts to the same press.
     */
    public void selectByPointer(int keyCode) {
        if (hitRects == null) {
            layoutHitRects();
        }
        int halfW = width / itemCount;
        int i = 0;
        // The first rect that contains the press point wins; when none does, i runs on to
        // itemCount.
        while (i < itemCount) {
            if (CGame.isPointInRect(startX, startY, hitRects[i])) {
                CGame.resetPointerEvents();
                CWidget.clearInput();
                break;
            }
            i++;
        }
        if (i >= itemCount) {
            i = -1;
        }
        if (i != -1) {
            // Pressing the item that is already selected changes nothing, so its table is not
            // rearranged.
            if (i != selectedIndex) {
                if (itemWidgets[selectedIndex] != null) {
                    ((CTable) itemWidgets[selectedIndex]).arrange(true, x, y + height);
                }
                selectedIndex = i;
                if (itemWidgets[selectedIndex] != null) {
                    ((CTable) itemWidgets[selectedIndex]).arrange(false, x, y + height);
                }
            }
        }
    }

    public void setItemLabel(int textId, int index) {
        // Indices outside 0 to itemCount-1 are ignored.
        if (index >= 0 && index < itemCount) {
            labels[index] = CGame.getString(textId);
        }
    }

    @Override
    public void paint(Graphics g) {
        //绘制子菜单列表
        int drawnCount = 0;
        int selectedSlot = 0;
        // Walks from the last index down, so the last item lands in slot 0 at the right edge and
        // item 0 ends furthest left. Disabled items take no slot, but the selected item keeps its
        // slot either way. Example: three enabled items with selectedIndex 1: item 2 goes in slot
        // 0, slot 1 is reserved, item 0 goes in slot 2, then item 1 is drawn into slot 1 over its
        // neighbours.
        int i = itemCount - 1;
        while (i >= 0) {
            if (i == selectedIndex) {
                // leave a slot for the selected item, drawn last on top
                selectedSlot = drawnCount;
                drawnCount++;
            } else if (enabled[i] != 0) {
                drawItem(g, i, drawnCount++, false);
            }
            i--;
        }
        drawItem(g, selectedIndex, selectedSlot, true);
    }

    /**
     * Buffer fields 13 to 15 are the selected color, normal color and mode. Fields 16 to 35 hold
     * ten pairs of text id and widget id, field 36 sets showLabels and field 37 is the linked id.
     * A pair with a negative text id is skipped and later pairs move up, so the indices stay
     * packed. loadBase runs first because layoutItems divides width.
     */
    public void loadItems(short[] data) {
        int labelWidth = 0;
        loadBase(data);
        selectedColor = data[13];
        normalColor = data[14];
        mode = data[15];
        if (data[36] > 0) {
            showLabels = true;
        } else  {
            showLabels = false;
        }
        linkedId = data[37];
        labels = new String[10];
        itemIds = new int[10];
        enabled = new byte[10];
        itemCount = 0;
        int i = 16;
        while (i < 36) {
            if (data[i] >= 0) {
                labels[itemCount] = CGame.loadText(data[i], form.getAnimatorIn());
                // measure leaves the width in CFont.textWidth. minItemWidth only grows and ends at
                // the widest label plus 20: labels 40 and 60 px wide give 80, and a reload never
                // lowers it.
                CGame.fonts[0].measure(labels[itemCount]);
                labelWidth = CFont.textWidth + 20;
                if (labelWidth <= minItemWidth) {
                    labelWidth = minItemWidth;
                }

                minItemWidth = labelWidth;
                itemIds[itemCount] = data[i + 1];
                enabled[itemCount] = 1;
                itemCount++;
            }
            i += 2;
        }
        // A reload may bring more items, so layoutHitRects builds the hit rects anew.
        hitRects = null;
        layoutItems(itemCount);
        // Sized to itemCount after the layout; bind fills it, so bind must run after this.
        itemWidgets = new CWidget[itemCount];
    }

    @Override
    public void bind() {
        if (itemIds != null) {
            for (int i = 0; i < itemCount; i++) {
                CWidget widget = form.findWidgetById(itemIds[i]);
                if (widget != null) {
                    if (widget.getType() == 9) {
                        if (i == selectedIndex) {
                            ((CTable) widget).arrange(false, x, y + height);
                        } else  {
                            ((CTable) widget).arrange(true, x, y + height);
                        }
                        itemWidgets[i] = widget;
                    }
                }
            }
        }
        if (form != null) {
            // notifyEvent acts only when the linked widget has type 100.
            linkedWidget = form.findWidgetById(linkedId);
            if (linkedWidget != null) {
                notifyEvent(linkedWidget);
            }
        }
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * Splits the full width equally among enabled items, left to right in index order. A disabled
     * item gets a zero-width rect at the current x. hitRects is allocated with itemCount rows
     * on the first call after each loadItems. With no enabled item the rects keep their old values.
     */
    public void layoutHitRects() {
        if (hitRects == null) {
            hitRects = new int[itemCount][4];
        }
        int count = itemCount;
        for (int i = 0; i < itemCount; i++) {
            if (enabled[i] == 0) {
                count--;
            }
        }
        if (count > 0) {
            int itemWidth = width / count;
            int itemHeight = height;
            int hx = x;
            int hy = y;
            // j steps together with i, so both name the same item.
            for (int i = 0, j = i; i < itemCount; i++, j++) {
                if (enabled[j] == 0) {
                    hitRects[j][0] = hx;
                    hitRects[j][1] = hy;
                    hitRects[j][2] = 0;
                    hitRects[j][3] = itemHeight;
                    continue;
                }
                hitRects[j][0] = hx;
                hitRects[j][1] = hy;
                hitRects[j][2] = itemWidth;
                hitRects[j][3] = itemHeight;
                hx += itemWidth;
            }
        }
    }

    public int getMode() {
        return mode;
    }

    /**
     * Out-of-range values are ignored. Selecting the current index still calls arrange(true) and
     * then arrange(false) on its table.
     */
    public void setSelectedIndex(int selectedIndex) {
        if (selectedIndex < 0) {
            return;
        }
        if (selectedIndex >= itemCount) {
            return;
        }
        if (selectedIndex >= 0 && selectedIndex < itemCount) {
            if (itemWidgets[this.selectedIndex] != null) {
                ((CTable) itemWidgets[this.selectedIndex]).arrange(true, x, y + height);
            }
            this.selectedIndex = selectedIndex;
            if (itemWidgets[this.selectedIndex] != null) {
                ((CTable) itemWidgets[this.selectedIndex]).arrange(false, x, y + height);
            }
        }
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * Counts enabled flags over all ten array slots and lays the items out for that count, so the
     * remaining items widen. If the hidden item was selected, the selection moves forward to the
     * next enabled item.
     */
    public void hideItem(int index) {
        if (index < 0) {
            return;
        }
        if (index >= itemCount) {
            return;
        }
        if (index >= 0 && index < itemCount) {
            enabled[index] = 0;
            int enabledCount = 0;
            for (int i = 0; i < 10; i++) {
                if (enabled[i] == 1) {
                    enabledCount++;
                }
            }
            layoutItems(enabledCount);
            if (index == selectedIndex) {
                moveSelection(false);
            }
        }
    }

    @Override
    public void onKey(int keyCode) {
        // Key 3 steps to the previous enabled item and key 4 to the next; both can fire in one
        // call.
        if (isKeyPressedOrRepeated(3)) {
            moveSelection(true);
        }
        if (isKeyPressedOrRepeated(4)) {
            moveSelection(false);
        }
        // In mode 1, key 2 hands focus back to the form, unless flag 2 is set or there is a
        // positive down link id.
        if (mode == 1) {
            if (!hasFlags(2)) {
                if (downLinkId <= 0) {
                    if (isKeyPressedOrRepeated(2)) {
                        form.refreshFocus();
                    }
                }
            }
        }
        // The pointer is tested on every call; selectByPointer does not read keyCode.
        selectByPointer(keyCode);
    }

    /**
     * Unlike hideItem, this leaves the selection alone and only recomputes the layout for the new
     * enabled count.
     */
    public void showItem(int index) {
        int enabledCount;
        if (index < 0) {
            return;
        }
        if (index >= itemCount) {
            return;
        }
        if (index >= 0 && index < itemCount) {
            enabled[index] = 1;
            enabledCount = 0;
            for (int i = 0; i < 10; i++) {
                if (enabled[i] == 1) {
                    enabledCount++;
                }
            }
            layoutItems(enabledCount);
        }
    }

    @Override
    public boolean isSelected(int index) {
        return getSelectedIndex() == index;
    }
}
