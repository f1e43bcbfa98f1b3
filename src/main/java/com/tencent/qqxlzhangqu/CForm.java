package com.tencent.qqxlzhangqu;

import android.os.Bundle;
import android.os.Message;

import java.util.Vector;

public class CForm {
    private Animator animatorIn;

    private Animator animatorOut;

    private int offsetX = 0;

    private int offsetY = 0;

    private Vector widgets;

    private int widgetCount = 0;

    private int state = 0;

    private boolean dirty = false;

    private final int maxWidgets = 20;

    private int[] drawOrder;

    private int formId;

    private CWidget focusWidget;

    private CWidget primaryWidget;

    private CWidget tertiaryWidget;

    private CWidget secondaryWidget;

    private CWidget topBar;

    private CWidget menuWidget;

    private int parentId;

    private int parentIndex;

    private int mode;

    private boolean fullScreen = false;

    public long lastTick = 0;

    private boolean focusChanged = false;

    private int focusId;

    private boolean notifyEnabled = false;

    CForm() {
        drawOrder = new int[20];
    }

    CForm(int state, int parentState, int index, Vector params) {
        drawOrder = new int[20];
        mode = 1;
        parentId = parentState;
        parentIndex = index;
        // The sub-form takes its animators from the form with the given parent state, if one
        // exists.
        CForm cForm = CGame.findForm(parentState);
        if (cForm != null) {
            setAnimatorIn(cForm.getAnimatorIn());
            setAnimatorOut(cForm.getAnimatorOut());
        }
        if (loadFormWithArgs(state, params)) {
            sortWidgetsByStyle();
            dirty = false;
        }
    }

    CForm(int state, Animator in, Animator out) {
        drawOrder = new int[20];
        mode = 0;
        setAnimatorIn(in);
        setAnimatorOut(out);
        if (loadForm(state)) {
            sortWidgetsByStyle();
            dirty = false;
        }
    }

    // Bubble sort of widget indices into drawOrder, by ascending draw order.
    private void sortWidgetsByStyle() {
        if (widgets != null && widgets.size() != 0) {
            // drawOrder grows to match widgetCount, with a floor of 20 entries, so paintWidgets
            // never indexes past its end.
            if (drawOrder == null || widgetCount > drawOrder.length) {
                drawOrder = new int[widgetCount > 20 ? widgetCount : 20];
            }

            for (int i = 0; i < widgetCount; i++) {
                drawOrder[i] = i;
            }

            for (int i = 0; i < widgetCount - 1; i++) {
                boolean isdone = true;

                for (int j = 0; j < widgetCount - 1 - i; j++) {
                    int index1 = drawOrder[j];
                    int index2 = drawOrder[(j + 1)];

                    CWidget widget1 = (CWidget)widgets.elementAt(index1);
                    CWidget widget2 = (CWidget)widgets.elementAt(index2);
                    if (widget1.getDrawOrder() <= widget2.getDrawOrder()) {
                        continue;
                    }

                    drawOrder[j] = index2;
                    drawOrder[(j + 1)] = index1;
                    isdone = false;
                }

                if (!isdone) {
                    continue;
                }

                break;
            }
        }
    }

    private CWidget createWidget(short[] data) {
        CWidget ret = null;
        switch (data[0]) {
            case 1:
                ret = new CStringItem(data, this);
                break;
            case 2:
                ret = new CList(data, this);
                break;
            case 3:
                ret = new CCommandBar(data, this);
                break;
            case 4:
                ret = new CTextBox(data, this);
                if (ret != null) {
                    // Flag 512 stops paintWidgets from drawing the corner frame when the widget
                    // has focus.
                    ret.addFlags(512);
                }
                break;
            case 5:
                ret = new CGrid(data, this);
                if (ret != null) {
                    ret.addFlags(512);
                }
                break;
            case 6:
                ret = new CMenu(data, this);
                break;
            case 8:
                ret = new CTopBar(data, this);
                break;
            case 101:
            case 100:
                ret = new CEvent(data, this);
                break;
            case 9:
                ret = new CTable(data, this);
                break;
            case 10:
                ret = new CCheckBox(data, this);
                if ((ret != null)
                        && (((CCheckBox)ret).getCheckType() == 3)) {
                    ret.addFlags(512);
                }

                break;
            case 11:
                ret = new CObjectBox(data, this);
                if (ret != null) {
                    ret.addFlags(512);
                }
                break;
            case 7:
            default:
                break;
            case 12:
                ret = new CTimer(data, this);
        }

        return ret;
    }

    // Each record: one count byte, then that many little-endian 16-bit values.
    private void loadWidgets(byte[] formData) {
        // Each record is one count byte (0 to 255) followed by that many 16-bit values, low byte
        // first. For example, the bytes 02 34 12 05 00 give the values 0x1234 and 0x0005. The data
        // must end on a record boundary, because the inner loop reads two bytes per value with no
        // length check.
        for (int offset = 0; offset < formData.length; ) {
            int numEntries = formData[offset] & 255;
            short[] data = new short[numEntries];

            offset++;
            for (int k = 0; k < numEntries; k++) {
                short low = (short)(formData[offset] & 255);
                short high = (short)(formData[(offset + 1)] & 255);
                // The short cast makes values from 0x8000 upward negative. For example, low 0xFF
                // and high 0xFF give -1, not 65535.
                data[k] = (short)(high << 8 | low);
                offset += 2;
            }
            // Type 7 and unknown type codes return null. Their record is consumed and skipped.
            CWidget widget = createWidget(data);
            if (widget != null) {
                // A type 9 widget that starts at or before the origin and spans at least 480 by
                // 320 marks the form full screen. close then refreshes the background for such a
                // form.
                if ((widget.getType() == 9)
                        && (widget.getX() <= 0)
                        && (widget.getY() <= 0)
                        && (widget.getWidth() >= 480)
                        && (widget.getHeight() >= 320)) {
                    fullScreen = true;
                }
                // When several widgets have styles 1 and 2 without 8, the last one loaded becomes
                // the focus. Setting focusId here too keeps the first update from reporting this
                // as a focus change.
                if ((widget.hasFlags(1)
                        && (widget.hasFlags(2))) && (!widget.hasFlags(8))) {
                    focusWidget = widget;
                    focusId = focusWidget.getId();
                }
                addWidget(widget);
            }
        }
    }

    static final boolean isResourceFlag(int index) {
        byte[] flags = GLLib.getKeyStates();
        return (flags != null) && (index >= 0) && (index < flags.length)
                && (flags[index] == 1 || flags[index] >= 7);
    }

    public Animator getAnimatorIn() {
        return animatorIn;
    }

    public Animator getAnimatorOut() {
        return animatorOut;
    }

    final CWidget getFocusWidget() {
        return focusWidget;
    }

    public void setFocusWidget(CWidget w) {
        focusWidget = w;
        focusChanged = true;
    }

    void updateWidget(CWidget pWidget, int pKey) {
        if (pWidget != null
                && pWidget.hasFlags(4) == false
                && pWidget.hasFlags(8) == false
                && pWidget.hasFlags(4096) == false) {
            // Bounds are saved before onKey so that releaseWidget can later restore them.
            pWidget.saveBounds();
            pWidget.onKey(pKey);
        }
    }

    void paint(Graphics g) {
        switch (mode) {
            case 0:
            case 1:
                paintWidgets(g, offsetX, offsetY);
        }
    }

    void paintWidgets(Graphics g, int offX, int offY) {
        if (widgets == null || widgets.size() == 0) {
            return;
        }

        for (int i = 0; i < widgetCount; i++) {
            CWidget widget = (CWidget)widgets.elementAt(drawOrder[i]);
            // Widgets with a type of 100 or above (events) are never drawn. Hidden widgets (styles
            // 8 or 4096) are skipped as well.
            if (widget == null
                    || widget.hasFlags(8)
                    || widget.hasFlags(4096)
                    || widget.getType() >= 100) {
                continue;
            }

            CGame.resetClip(g);

            if (!widget.hasFlags(512)
                    && widget.isFocused()) {
                drawCornerFrame(
                        g,
                        7,
                        widget.getLeftEdge(),
                        widget.getTopEdge(),
                        widget.getWidthWithMargin(),
                        widget.getHeightWithMargin());
            }

            // Command bars other than bar type 3 are drawn only while this form is on top.
            if (widget.getType() != 3
                    || ((CCommandBar)widget).getBarType() == 3
                    || isTopForm()) {
                paintWidget(g, widget);
            }
        }

        // The grid caption or list detail popup is drawn after every widget, so it lies above
        // them. It is drawn only on the top form, and only when no popup is showing.
        if (focusWidget != null
                && (focusWidget.getType() == 5
                || focusWidget.getType() == 2)
                && !focusWidget.hasFlags(8)
                && !focusWidget.hasFlags(4096)
                && isTopForm()
                && (CGame.softKeyboard == null
                || CGame.softKeyboard.isVisible() == false)) {
            if (focusWidget.getType() == 5) {
                ((CGrid)focusWidget).paintCaption(g);
            } else if (focusWidget.getType() == 2) {
                ((CList)focusWidget).drawDetailPopup(g);
            }
        }
    }

    /**
     * The same frame is drawn at all four corners and mirrored. The right and bottom copies are
     * offset by the frame size so they end flush at x + w and y + h. For example, with w = 100 and
     * a frame width of 8, the right copies start at x + 92.
     */
    void drawCornerFrame(Graphics g, int frameId, int x, int y, int w, int h) {
        int fw = CGame.sprites[0].getFrameWidth(frameId);
        int fh = CGame.sprites[0].getFrameHeight(frameId);

        CGame.sprites[0].paintFrame(g, frameId, x, y, ASprite.transformFlags[0]);
        CGame.sprites[0].paintFrame(g, frameId, x + w - fw, y, 1);
        CGame.sprites[0].paintFrame(g, frameId, x, y + h - fh, 2);
        CGame.sprites[0].paintFrame(g, frameId, x + w - fw, y + h - fh, ASprite.transformFlags[3]);
    }

    void paintWidget(Graphics g, CWidget pWidget) {
        if (pWidget != null
                && pWidget.hasFlags(8) == false
                && pWidget.hasFlags(4096) == false) {
            pWidget.paint(g);
            if (pWidget.hasFlags(8192)) {
                pWidget.drawOverlay(g);
            }
        }
    }

    public void setAnimatorIn(Animator animatorIn) {
        this.animatorIn = animatorIn;
    }

    public void setNotifyEnabled(boolean notifyEnabled) {
        this.notifyEnabled = notifyEnabled;
    }

    boolean loadForm(int pState) {
        boolean success = false;
        if ((pState >= 0)
                && (pState < 109)) {
            formId = pState;
            fullScreen = false;
            byte[] data = CGame.getFormData(formId);
            if (data != null) {
                CWidget.initPalette();
                loadWidgets(data);
                // Forms 54 and 5 switch GLLib off while open. close switches it back on for the
                // same two ids.
                if ((formId == 54) || (formId == 5)) {
                    GLLib.setKeysEnabled(false);
                }
                success = true;
            }
        }
        return success;
    }

    boolean loadFormWithArgs(int pState, Vector pArgs) {
        boolean success = false;
        if ((pState >= 0)
                && (pState < 86)) {
            formId = pState;
            byte[] data = CGame.getSubFormData(formId);
            if (data != null) {
                CWidget.initPalette();
                loadWidgets(data);
                success = true;
            }
        }
        return success;
    }

    int getState() {
        return state;
    }

    CWidget findWidgetById(int pId) {
        CWidget foundWidget = null;
        // Ids of 0 or below never match anything and return null.
        if (pId > 0
                && widgets != null
                && widgets.size() != 0) {
            for (int i = 0; i < widgetCount; i++) {
                CWidget widget = (CWidget)widgets.elementAt(i);
                if (widget == null || widget.getId() != pId) {
                    continue;
                }

                foundWidget = widget;
                break;
            }
        }

        return foundWidget;
    }

    void addWidget(CWidget pWidget) {
        if (pWidget != null) {
            if (widgets == null) {
                widgets = new Vector();
            }

            pWidget.setForm(this);
            // Flag 64 marks the widget as not yet bound. updateWidgets calls bind once and then
            // clears the flag, and clearFlags sets it again to force a rebind.
            pWidget.addFlags(64);
            widgets.addElement(pWidget);
            if (pWidget.getType() == 8
                    && ((CTopBar)pWidget).getMode() == 0) {
                topBar = pWidget;
            }
            // The menu is tracked only in mode 1, which is the sub-form constructor.
            if (mode == 1 && pWidget.getType() == 6) {
                menuWidget = pWidget;
            }
            pWidget.saveBounds();
            // widgetCount always mirrors the vector size after an add or a remove, since every
            // loop is bounded by it.
            widgetCount = widgets.size();
        }
    }

    public void setAnimatorOut(Animator animatorOut) {
        this.animatorOut = animatorOut;
    }

    boolean isCommandBarOf(CWidget pWidget, int p_barType) {
        return isTopForm()
                && pWidget != null
                && pWidget.getType() == 3
                && pWidget.hasFlags(8) == false
                && pWidget.hasFlags(4096) == false
                && pWidget.hasFlags(4) == false
                && pWidget.hasFlags(128) == false
                && ((CCommandBar)pWidget).getBarType() == p_barType;
    }

    int getOffsetX() {
        return offsetX;
    }

    CWidget getWidgetAt(int index) {
        CWidget widget;
        if (index >= 0
                && index < widgetCount
                && widgets != null
                && widgets.size() != 0) {
            widget = (CWidget)widgets.elementAt(index);
        } else {
            widget = null;
        }

        return widget;
    }

    void releaseWidget(CWidget pWidget) {
        pWidget.restoreBounds();
        pWidget.release();
    }

    int getOffsetY() {
        return offsetY;
    }

    public void setTopBar(CWidget topBar) {
        if ((topBar != null)
                && (topBar.getType() == 8)) {
            this.topBar = topBar;
        } else if (topBar == null)
            this.topBar = null;
    }

    int getFormId() {
        return formId;
    }

    void setState(int pState) {
        state = pState;
    }

    int getWidgetCount() {
        return widgetCount;
    }

    void focusById(int pId) {
        CWidget temp = findWidgetById(pId);
        if (temp != null) {
            focusWidget = temp;
            focusChanged = true;
        }
    }

    void close() {
        if ((getFormId() == 54) || (getFormId() == 5)) {
            GLLib.setKeysEnabled(true);
        }

        // The close is reported before the widgets are released, while they are still reachable.
        CGame.onFormClosed(getState(), getFormId());

        if ((widgets != null) && (widgets.size() != 0)) {
            for (int i = 0; i < widgetCount; i++) {
                CWidget pWidget = (CWidget)widgets.elementAt(i);
                if (pWidget != null) {
                    releaseWidget(pWidget);
                }
            }

            widgets.removeAllElements();
            widgets = null;
            if ((isFullScreen()) && (CGame.background != null)) {
                CGame.background.markDirty();
            }

            CGame.requestRedraw();
        }
    }

    void removeWidget(int index) {
        if ((widgets != null) && (widgets.size() != 0)) {
            // index must be within 0 and widgetCount - 1. It is not checked here.
            CWidget toRemove = (CWidget)widgets.elementAt(index);
            if (toRemove != null) {
                releaseWidget(toRemove);
            }

            widgets.removeElementAt(index);
            widgetCount = widgets.size();
            dirty = true;
        }
    }

    void updateWidgets() {
        for (int i = 0; i < widgetCount; i++) {
            CWidget pWidget = (CWidget)widgets.elementAt(i);
            if (pWidget != null) {
                if (pWidget.hasFlags(128)) {
                    // removeWidget shrinks widgetCount and shifts the later widgets down. The
                    // widget that moves into slot i is therefore not visited until the next pass.
                    // drawOrder holds old indices until the dirty re-sort that callers run after
                    // this method.
                    removeWidget(i);
                } else if (pWidget.getType() == 101) {
                    ((CEvent)pWidget).runCondition();
                } else {
                    if (pWidget.hasFlags(4)
                            || pWidget.hasFlags(8)
                            || pWidget.hasFlags(4096)) {
                        continue;
                    }
                    if (pWidget.hasFlags(64)) {
                        pWidget.bind();
                        pWidget.removeFlags(64);
                    }
                    // text typed into a box's Android editor reaches the box, focused or not
                    if (pWidget.getType() == 4) {
                        ((CTextBox)pWidget).flushPendingText();
                    }

                    if (pWidget.getType() == 11) {
                        ((CObjectBox)pWidget).advanceAnimation();
                    }

                    if (pWidget.getType() == 11)
                        ((CObjectBox)pWidget).advanceCounter();
                }
            }
        }
    }

    void update(int key) {
        CWidget.captureInput();
        switch (mode) {
            case 0:
                updateFocused(key);
                break;
            case 1:
                updateByMode(key);
        }
    }

    public CWidget getPrimaryWidget() {
        return primaryWidget;
    }

    void updateFocused(int key) {
        if (widgets == null || widgets.size() == 0) {
            return;
        }
        // Order matters. Key navigation runs first, then pointer hit testing can override it, and
        // both happen before the command bars and the focused widget receive the key.
        handleNavigation(key);
        chooseFocusAt(key);
        refreshPrimaries();

        updateWidget(primaryWidget, key);
        updateWidget(secondaryWidget, key);
        updateWidget(tertiaryWidget, key);
        updateWidget(topBar, key);

        // focusId still holds the id committed at the end of the previous tick, so this detects a
        // focus change since then. The old widget gets onFocusChanged(false) before the new one
        // gets true.
        if (focusWidget != null && focusId != focusWidget.getId()) {
            if (key != 0)
                focusChanged = true;
            CGame.requestRedraw();

            if (CGame.hasFocusListener()) {
                CWidget tempWidget = findWidgetById(focusId);
                if (tempWidget != null) {
                    CGame.onFocusChanged(false, this, tempWidget);
                }
                CGame.onFocusChanged(true, this, focusWidget);
            }

            if (focusWidget.getType() == 2) {
                ((CList)focusWidget).markDirty();
            }
            lastTick = GLLib.getTime();
        }

        updateWidgets();

        updateWidgetFlags(key);

        updateWidget(focusWidget, key);

        if (dirty) {
            sortWidgetsByStyle();
            dirty = false;
        }

        if (CGame.isPointerDown()) {
            focusChanged = true;
        }
        // focusId is committed only when focusChanged is set. If focus moved with key 0 and no
        // pointer, the change is seen again next tick, with a further redraw and listener call.
        if (focusWidget != null && focusChanged) {
            focusId = focusWidget.getId();
            focusChanged = false;
        }
    }

    public void sendFormOpen() {
        if (notifyEnabled) {
            GameView.getGame();
            Message msg = CGame.handler.obtainMessage();
            Bundle b = new Bundle();
            // Message type 3 announces an opened form and type 4 a closed one. Both carry the
            // formId, which the text editors are keyed by.
            b.putInt("msg_type", 3);
            b.putInt("msg_formID", getFormId());
            msg.setData(b);
            GameView.getGame();
            CGame.handler.sendMessage(msg);
        }
    }

    void updateByMode(int key) {
        // In mode 1 only the command bar slots and the menu receive keys. There is no key
        // navigation, focus tracking or pointer focus.
        updateWidget(primaryWidget, key);
        updateWidget(secondaryWidget, key);
        updateWidget(menuWidget, key);

        refreshPrimaries();

        updateWidgets();

        if (dirty) {
            sortWidgetsByStyle();
            dirty = false;
        }
    }

    public void sendFormClose() {
        if (notifyEnabled) {
            GameView.getGame();
            Message msg = CGame.handler.obtainMessage();
            Bundle b = new Bundle();
            b.putInt("msg_type", 4);
            b.putInt("msg_formID", getFormId());
            msg.setData(b);
            GameView.getGame();
            CGame.handler.sendMessage(msg);
        }
    }

    void updateWidgetFlags(int key) {
        for (int i = 0; i < widgetCount; i++) {
            CWidget w = (CWidget)widgets.elementAt(i);
            // Widgets with flag 0x4000 receive every key whether or not they have focus. A focused
            // widget that also has this flag gets the key twice in one tick.
            if ((w.getFlags() & 0x4000) != 0)
                w.onKey(key);
        }
    }

    void focusFirstSelectable() {
        if ((widgets == null) || (widgets.size() == 0)) {
            return;
        }

        for (int i = 0; i < widgetCount; i++) {
            CWidget pWidget = (CWidget)widgets.elementAt(i);
            if (pWidget.hasFlags(1)
                    && pWidget.hasFlags(2)
                    && !pWidget.hasFlags(8)
                    && !pWidget.hasFlags(4096)) {
                focusWidget = pWidget;
                focusChanged = true;
                return;
            }
        }
    }

    void chooseFocusAt(int key) {
        if ((widgets == null) || (widgets.size() == 0)) {
            return;
        }

        // the press point: a finger dragged on into another widget leaves the focus (and the drag) where it began
        int pX = CGame.getPointerPressedX();
        int pY = CGame.getPointerPressedY();

        for (int i = 0; i < widgetCount; i++) {
            CWidget pWidget = (CWidget)widgets.elementAt(i);
            // The first widget in load order that holds the pointer wins, not the topmost one in
            // draw order. This does not set focusChanged.
            if (pWidget.hasFlags(1)
                    && (pWidget.getType() != 3
                    || pWidget.getType() == 3
                    && ((CCommandBar)pWidget).getBarType() == 3)
                    && !pWidget.hasFlags(8)
                    && !pWidget.hasFlags(4096)
                    && pWidget.containsPoint(pX, pY)) {
                focusWidget = pWidget;
                return;
            }
        }
    }

    CWidget getWidgetByType(int pType) {
        if ((widgets == null) || (widgets.size() == 0)) {
            return null;
        }

        for (int i = 0; i < widgetCount; i++) {
            CWidget pWidget = (CWidget)widgets.elementAt(i);
            if (pWidget.getType() == pType) {
                return pWidget;
            }
        }

        return null;
    }

    void refreshFocus() {
        focusFirstSelectable();
    }

    void refreshPrimaries() {
        // Slots that are empty or whose widget is hidden are cleared. Each cleared slot is then
        // refilled with the first command bar of bar type 0, 1 or 2. isCommandBarOf requires this
        // form to be on top, so on other forms the cleared slots stay empty.
        boolean pDone1 = false;
        boolean pDone2 = false;
        boolean pDone3 = false;
        if ((primaryWidget == null)
                || (primaryWidget.hasFlags(8))
                || (primaryWidget.hasFlags(4096))) {
            pDone1 = true;
            primaryWidget = null;
        }

        if ((secondaryWidget == null)
                || (secondaryWidget.hasFlags(8))
                || (secondaryWidget.hasFlags(4096))) {
            pDone2 = true;
            secondaryWidget = null;
        }

        if ((tertiaryWidget == null)
                || (tertiaryWidget.hasFlags(8))
                || (tertiaryWidget.hasFlags(4096))) {
            pDone3 = true;
            tertiaryWidget = null;
        }

        if (!pDone1
                && !pDone2
                && !pDone3) {
            return;
        }

        // pDoneN here means "slot N still needs a widget"; it is cleared once found.
        for (int i = 0; i < widgetCount; i++) {
            CWidget pWidget = (CWidget)widgets.elementAt(i);
            if (pDone1 && isCommandBarOf(pWidget, 0)) {
                primaryWidget = pWidget;
                pDone1 = false;
            }

            if (pDone2 && isCommandBarOf(pWidget, 1)) {
                secondaryWidget = pWidget;
                pDone2 = false;
            }

            if (pDone3 && isCommandBarOf(pWidget, 2)) {
                tertiaryWidget = pWidget;
                pDone3 = false;
            }

            if (!pDone1 && !pDone2 && !pDone3)
                return;
        }
    }

    void handleNavigation(int key) {
        if ((widgets == null) || (widgets.size() == 0)) {
            return;
        }

        if (focusWidget == null
                || focusWidget.hasFlags(8)
                || focusWidget.hasFlags(4096)
                || focusWidget.hasFlags(1024)
                || focusWidget.hasFlags(128)) {
            // Style 1024 keeps the current focus but blocks navigation. Styles 8, 4096 and 128
            // drop the focus. A new focus is then picked by focusFirstSelectable on a later call,
            // or by pointer hit testing in the same update.
            if (focusWidget == null) {
                focusFirstSelectable();
            } else if ((focusWidget.hasFlags(8))
                    || (focusWidget.hasFlags(4096))
                    || (focusWidget.hasFlags(128))) {
                focusWidget = null;
            }
        } else if (isResourceFlag(1)) {
            // On a string item, up and down scroll the text first. Focus moves only once the item
            // cannot scroll further that way.
            if ((focusWidget.getType() != 1)
                    || !((CStringItem)focusWidget).canScrollUp()) {
                if ((focusWidget.resolveUpLink() != null) && (focusWidget.isAtTop()))
                    focusWidget = findLinked(1);
            }
        } else if (isResourceFlag(2)) {
            if ((focusWidget.getType() != 1)
                    || !((CStringItem)focusWidget).canScrollDown()) {
                if ((focusWidget.resolveDownLink() != null) && (focusWidget.isAtBottom()))
                    focusWidget = findLinked(2);
            }
        } else if (isResourceFlag(3)) {
            if (focusWidget.resolveLeftLink() != null)
                focusWidget = findLinked(3);
        } else if ((isResourceFlag(4))
                && (focusWidget.resolveRightLink() != null))
            focusWidget = findLinked(4);
    }

    // Follows links in one direction, skipping hidden widgets; falls back to the current focus.
    CWidget findLinked(int movement) {
        CWidget foundWidget = null;
        if ((focusWidget != null) && (widgets != null) && (widgets.size() != 0)) {
            CWidget currentFocus = focusWidget;
            while (true) {
                switch (movement) {
                    case 1:
                        foundWidget = currentFocus.resolveUpLink();
                        break;
                    case 2:
                        foundWidget = currentFocus.resolveDownLink();
                        break;
                    case 3:
                        foundWidget = currentFocus.resolveLeftLink();
                        break;
                    case 4:
                        foundWidget = currentFocus.resolveRightLink();
                }

                if ((foundWidget == null) || (foundWidget.hasFlags(1) == false)) {
                    foundWidget = focusWidget;
                    break;
                }

                if (foundWidget.hasFlags(8) == false && foundWidget.hasFlags(4096) == false) {
                    break;
                }

                currentFocus = foundWidget;
            }
        }
        return foundWidget;
    }

    void clearFlags() {
        for (int i = 0; i < widgetCount; i++) {
            CWidget w = (CWidget)widgets.elementAt(i);
            if (w == null || w.hasFlags(128)) {
                continue;
            }

            w.addFlags(64);
            w.removeFlags(256);
        }
    }

    public boolean isTopForm() {
        // This compares states, not object identity, so a form whose state equals the top form's
        // also counts as top. The form stack must not be empty.
        return ((CForm)CGame.formStack.elementAt(CGame.formStack.size() - 1)).getState() == getState();
    }

    // While the soft keyboard is up, the focused text box keeps the focus (flag 1024).
    void onKeyboardShown() {
        if (focusWidget != null) {
            focusWidget.addFlags(1024);
        }
    }

    void onKeyboardHidden() {
        if (focusWidget != null) {
            focusWidget.removeFlags(1024);
        }
    }

    public int getParentId() {
        return parentId;
    }

    public int getParentIndex() {
        return parentIndex;
    }

    public CWidget getMenuWidget() {
        return menuWidget;
    }

    public int getMenuWidth() {
        if ((menuWidget != null) && (menuWidget.getType() == 6)) {
            return ((CMenu)menuWidget).getMenuWidth();
        }
        return 0;
    }

    public int getMenuHeight() {
        if ((menuWidget != null) && (menuWidget.getType() == 6)) {
            return ((CMenu)menuWidget).getTotalHeight();
        }
        return 0;
    }

    public int getMode() {
        return mode;
    }

    public int getFocusId() {
        return focusId;
    }

    public boolean isFullScreen() {
        return fullScreen;
    }

    public void hideForm() {
        CGame.hideForm(getState());
    }

    public void showForm() {
        CGame.showForm(getState());
    }
}
