/*
 * Builds one screen of the UI from a byte record stream and runs it each frame. The constructors
 * fetch form data through CGame, loadWidgets decodes it into short arrays, createWidget picks a
 * widget subclass by type code, and addWidget registers each one. A drawOrder index array, sorted
 * by each widget's draw order, sets the paint order, while update and focus logic walk widgets in
 * load order. Mode 0 forms handle key navigation, touch focus, command bar slots and focus-change
 * callbacks; mode 1 sub forms only update their command bars, menu and per-widget housekeeping.
 * close releases every widget and reports to CGame.
 */
package com.tencent.qqxlzhangqu;

import android.os.Bundle;
import android.os.Message;

import java.util.Vector;

public class CForm {
    /**
     * Passed to the mode 0 constructor, or copied from the parent form in mode 1; this class only
     * stores them and hands them back through the getters.
     */
    private Animator animatorIn;

    private Animator animatorOut;

    /**
     * Paint origin handed to paintWidgets; they start at 0 and are not assigned anywhere in this
     * class.
     */
    private int offsetX = 0;

    private int offsetY = 0;

    /**
     * Created on the first addWidget and set to null by close; widgetCount mirrors its size after
     * every add and remove, and most loops are bounded by widgetCount, not by the vector.
     */
    private Vector widgets;

    private int widgetCount = 0;

    /**
     * External key set through setState; isTopForm, close, hideForm and showForm all identify this
     * form to CGame by it.
     */
    private int state = 0;

    /**
     * Set by removeWidget so that the next update re-sorts drawOrder, whose entries are widget
     * indices that a removal shifts.
     */
    private boolean dirty = false;

    private final int maxWidgets = 20;

    /**
     * Permutation of widget indices in paint order, built by sortWidgetsByDrawOrder; it grows past
     * 20 entries only when the form holds more widgets.
     */
    private int[] drawOrder;

    private int formId;

    private CWidget focusWidget;

    /**
     * Command bars of bar types 0, 1 and 2, found and kept by refreshPrimaries and given keys
     * ahead of the focused widget.
     */
    private CWidget primaryWidget;

    private CWidget tertiaryWidget;

    private CWidget secondaryWidget;

    /**
     * Set by addWidget to the latest type 8 widget whose getMode is 0, and replaceable through
     * setTopBar.
     */
    private CWidget topBar;

    /**
     * Filled only in mode 1, with the latest type 6 widget added; the menu size getters read it.
     */
    private CWidget menuWidget;

    private int parentId;

    private int parentIndex;

    private int mode;

    /**
     * Set while loading when a type 9 widget starts at or before 0,0 and is at least 480 by 320;
     * close then marks CGame.background dirty.
     */
    private boolean fullScreen = false;

    /**
     * Time of the last detected focus change, from GLLib.getTime.
     */
    public long lastTick = 0;

    /**
     * When true at the end of updateFocused, focusId is committed to the current focus widget's
     * id.
     */
    private boolean focusChanged = false;

    /**
     * Id of the last committed focus; updateFocused compares it with focusWidget's id to detect a
     * change and fire callbacks.
     */
    private int focusId;

    private boolean notifyEnabled = false;

    CForm() {
        drawOrder = new int[20];
    }

    /**
     * Sub form constructor: mode 1, inheriting the parent form's animators when CGame finds the
     * parent by state. drawOrder is sorted only if the sub form data loaded.
     */
    CForm(int state, int parentState, int index, Vector params) {
        drawOrder = new int[20];
        mode = 1;
        parentId = parentState;
        parentIndex = index;
        CForm parentForm = CGame.findForm(parentState);
        if (parentForm != null) {
            setAnimatorIn(parentForm.getAnimatorIn());
            setAnimatorOut(parentForm.getAnimatorOut());
        }
        if (loadFormWithArgs(state, params)) {
            sortWidgetsByDrawOrder();
            dirty = false;
        }
    }

    /**
     * Top-level form constructor: mode 0 with the given animators; drawOrder is sorted only if
     * loadForm succeeds.
     */
    CForm(int state, Animator in, Animator out) {
        drawOrder = new int[20];
        mode = 0;
        setAnimatorIn(in);
        setAnimatorOut(out);
        if (loadForm(state)) {
            sortWidgetsByDrawOrder();
            dirty = false;
        }
    }

    // Bubble sort of widget indices into drawOrder, by ascending draw order.
    private void sortWidgetsByDrawOrder() {
        if (widgets != null && widgets.size() != 0) {
            // Twelve widgets keep the 20-entry array; 25 widgets get a new 25-entry one.
            if (drawOrder == null || widgetCount > drawOrder.length) {
                drawOrder = new int[widgetCount > 20 ? widgetCount : 20];
            }

            for (int i = 0; i < widgetCount; i++) {
                drawOrder[i] = i;
            }

            for (int i = 0; i < widgetCount - 1; i++) {
                boolean sorted = true;

                for (int j = 0; j < widgetCount - 1 - i; j++) {
                    int index1 = drawOrder[j];
                    int index2 = drawOrder[(j + 1)];

                    CWidget widget1 = (CWidget)widgets.elementAt(index1);
                    CWidget widget2 = (CWidget)widgets.elementAt(index2);
                    // Widgets with equal draw order are never swapped, so ties keep load order.
                    // Example: draw orders 2, 1, 1 for indices 0, 1, 2 end as drawOrder 1, 2, 0
                    // after two passes.
                    if (widget1.getDrawOrder() <= widget2.getDrawOrder()) {
                        continue;
                    }

                    drawOrder[j] = index2;
                    drawOrder[(j + 1)] = index1;
                    sorted = false;
                }

                // A pass with no swap means the array is ordered, so the outer loop stops early.
                if (!sorted) {
                    continue;
                }

                break;
            }
        }
    }

    /**
     * data[0] is the type code; codes 100 and 101 both make a CEvent, and code 7 or any unknown
     * code returns null, which loadWidgets drops. Flag 512 goes to text boxes, grids, object boxes
     * and check boxes of check type 3, and paintWidgets draws no corner focus frame around widgets
     * carrying it.
     */
    private CWidget createWidget(short[] data) {
        CWidget widget = null;
        switch (data[0]) {
            case 1:
                widget = new CStringItem(data, this);
                break;
            case 2:
                widget = new CList(data, this);
                break;
            case 3:
                widget = new CCommandBar(data, this);
                break;
            case 4:
                widget = new CTextBox(data, this);
                if (widget != null) {
                    widget.addFlags(512);
                }
                break;
            case 5:
                widget = new CGrid(data, this);
                if (widget != null) {
                    widget.addFlags(512);
                }
                break;
            case 6:
                widget = new CMenu(data, this);
                break;
            case 8:
                widget = new CTopBar(data, this);
                break;
            case 101:
            case 100:
                widget = new CEvent(data, this);
                break;
            case 9:
                widget = new CTable(data, this);
                break;
            case 10:
                widget = new CCheckBox(data, this);
                if ((widget != null)
                        && (((CCheckBox)widget).getCheckType() == 3)) {
                    widget.addFlags(512);
                }

                break;
            case 11:
                widget = new CObjectBox(data, this);
                if (widget != null) {
                    widget.addFlags(512);
                }
                break;
            case 7:
            default:
                break;
            case 12:
                widget = new CTimer(data, this);
        }

        return widget;
    }

    // Each record: one count byte, then that many little-endian 16-bit values.
    private void loadWidgets(byte[] formData) {
        // Example: bytes 02 05 00 10 01 form one record of two values, 0x0005 = 5 and 0x0110 =
        // 272, and offset ends at 5.
        for (int offset = 0; offset < formData.length; ) {
            int numEntries = formData[offset] & 255;
            short[] data = new short[numEntries];

            offset++;
            for (int k = 0; k < numEntries; k++) {
                short low = (short)(formData[offset] & 255);
                short high = (short)(formData[(offset + 1)] & 255);
                // Masking each byte with 255 stops sign extension before the halves are joined;
                // the short cast makes values of 0x8000 and above negative.
                data[k] = (short)(high << 8 | low);
                offset += 2;
            }
            CWidget widget = createWidget(data);
            if (widget != null) {
                if ((widget.getType() == 9)
                        && (widget.getX() <= 0)
                        && (widget.getY() <= 0)
                        && (widget.getWidth() >= 480)
                        && (widget.getHeight() >= 320)) {
                    fullScreen = true;
                }
                // A later record that matches replaces an earlier one, so the last matching widget
                // starts with focus; setting focusId too means updateFocused reports no focus
                // change on the first frame.
                if ((widget.hasFlags(1)
                        && (widget.hasFlags(2))) && (!widget.hasFlags(8))) {
                    focusWidget = widget;
                    focusId = focusWidget.getId();
                }
                addWidget(widget);
            }
        }
    }

    /**
     * True only for key state 1 or states of 7 and above; a null state array or an index outside
     * it gives false.
     */
    static final boolean isKeyPressedOrHeld(int key) {
        byte[] states = GLLib.getKeyStates();
        return (states != null) && (key >= 0) && (key < states.length)
                && (states[key] == 1 || states[key] >= 7);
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
        // focusChanged makes updateFocused commit the new id once it has fired the change
        // callbacks.
        focusWidget = w;
        focusChanged = true;
    }

    /**
     * Widgets with flag 4, 8 or 4096 get no key; saveBounds is called before each onKey.
     */
    void updateWidget(CWidget widget, int key) {
        if (widget != null
                && widget.hasFlags(4) == false
                && widget.hasFlags(8) == false
                && widget.hasFlags(4096) == false) {
            widget.saveBounds();
            widget.onKey(key);
        }
    }

    void paint(Graphics g) {
        // Both modes paint the same way; any other mode value paints nothing.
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

        // Walks drawOrder, so later entries paint over earlier ones; event widgets (type 100 and
        // above) and widgets with flag 8 or 4096 are never painted.
        for (int i = 0; i < widgetCount; i++) {
            CWidget widget = (CWidget)widgets.elementAt(drawOrder[i]);
            if (widget == null
                    || widget.hasFlags(8)
                    || widget.hasFlags(4096)
                    || widget.getType() >= 100) {
                continue;
            }

            CGame.resetClip(g);

            // The corner frame is drawn before the widget, so the widget paints over its inner
            // part.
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

            // Command bars other than bar type 3 are painted only while this form is on top of
            // CGame.formStack.
            if (widget.getType() != 3
                    || ((CCommandBar)widget).getBarType() == 3
                    || isTopForm()) {
                paintWidget(g, widget);
            }
        }

        // After all widgets, a focused grid's caption or a focused list's detail popup is drawn
        // over them, only on the top form and only while no soft keyboard is visible.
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
     * Paints sprite frame frameId at the four corners of the box, each with its own transform
     * argument. Right and bottom corners are pulled in by the frame size: with x 10, w 100 and
     * frame width 8 the right corners start at 102.
     */
    void drawCornerFrame(Graphics g, int frameId, int x, int y, int w, int h) {
        int fw = CGame.sprites[0].getFrameWidth(frameId);
        int fh = CGame.sprites[0].getFrameHeight(frameId);

        CGame.sprites[0].paintFrame(g, frameId, x, y, ASprite.transformFlags[0]);
        CGame.sprites[0].paintFrame(g, frameId, x + w - fw, y, 1);
        CGame.sprites[0].paintFrame(g, frameId, x, y + h - fh, 2);
        CGame.sprites[0].paintFrame(g, frameId, x + w - fw, y + h - fh, ASprite.transformFlags[3]);
    }

    void paintWidget(Graphics g, CWidget widget) {
        if (widget != null
                && widget.hasFlags(8) == false
                && widget.hasFlags(4096) == false) {
            widget.paint(g);
            // Flag 8192 adds an overlay drawn after the widget's own paint.
            if (widget.hasFlags(8192)) {
                widget.drawOverlay(g);
            }
        }
    }

    public void setAnimatorIn(Animator animatorIn) {
        this.animatorIn = animatorIn;
    }

    public void setNotifyEnabled(boolean notifyEnabled) {
        this.notifyEnabled = notifyEnabled;
    }

    /**
     * Accepts ids 0 to 108; out-of-range ids or missing data leave the form empty and return
     * false. The palette is reset before any widget is built. Forms 54 and 5 turn keys off through
     * GLLib until close turns them back on.
     */
    boolean loadForm(int id) {
        boolean success = false;
        if ((id >= 0)
                && (id < 109)) {
            formId = id;
            fullScreen = false;
            byte[] data = CGame.getFormData(formId);
            if (data != null) {
                CWidget.initPalette();
                loadWidgets(data);
                if ((formId == 54) || (formId == 5)) {
                    GLLib.setKeysEnabled(false);
                }
                success = true;
            }
        }
        return success;
    }

    /**
     * Sub form variant: ids 0 to 85, data from CGame.getSubFormData; fullScreen is not reset here
     * and no keys are disabled.
     */
    boolean loadFormWithArgs(int id, Vector args) {
        boolean success = false;
        if ((id >= 0)
                && (id < 86)) {
            formId = id;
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

    /**
     * Ids of 0 or below never match; with duplicate ids the first in load order is returned.
     */
    CWidget findWidgetById(int id) {
        CWidget foundWidget = null;
        if (id > 0
                && widgets != null
                && widgets.size() != 0) {
            for (int i = 0; i < widgetCount; i++) {
                CWidget widget = (CWidget)widgets.elementAt(i);
                if (widget == null || widget.getId() != id) {
                    continue;
                }

                foundWidget = widget;
                break;
            }
        }

        return foundWidget;
    }

    /**
     * Flag 64 marks the widget for a single bind call in updateWidgets, which then clears the
     * flag.
     */
    void addWidget(CWidget widget) {
        if (widget != null) {
            if (widgets == null) {
                widgets = new Vector();
            }

            widget.setForm(this);
            widget.addFlags(64);
            widgets.addElement(widget);
            if (widget.getType() == 8
                    && ((CTopBar)widget).getMode() == 0) {
                topBar = widget;
            }
            if (mode == 1 && widget.getType() == 6) {
                menuWidget = widget;
            }
            widget.saveBounds();
            widgetCount = widgets.size();
        }
    }

    public void setAnimatorOut(Animator animatorOut) {
        this.animatorOut = animatorOut;
    }

    /**
     * Requires this form to be on top, so refreshPrimaries fills no slot on a form that is
     * covered.
     */
    boolean isCommandBarOf(CWidget widget, int barType) {
        return isTopForm()
                && widget != null
                && widget.getType() == 3
                && widget.hasFlags(8) == false
                && widget.hasFlags(4096) == false
                && widget.hasFlags(4) == false
                && widget.hasFlags(128) == false
                && ((CCommandBar)widget).getBarType() == barType;
    }

    int getOffsetX() {
        return offsetX;
    }

    /**
     * Indices outside 0 to widgetCount - 1 give null.
     */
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

    void releaseWidget(CWidget widget) {
        // Bounds are restored before the widget is released.
        widget.restoreBounds();
        widget.release();
    }

    int getOffsetY() {
        return offsetY;
    }

    /**
     * A non-null widget that is not type 8 is ignored; null clears the slot.
     */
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

    /**
     * An unknown id leaves the focus unchanged and nothing marked.
     */
    void focusById(int id) {
        CWidget widget = findWidgetById(id);
        if (widget != null) {
            focusWidget = widget;
            focusChanged = true;
        }
    }

    /**
     * CGame is told the form's state and id while its widgets still exist; each is then released
     * and the vector dropped. The background is marked dirty only for full-screen forms, and a
     * redraw is requested only if there were widgets.
     */
    void close() {
        if ((getFormId() == 54) || (getFormId() == 5)) {
            GLLib.setKeysEnabled(true);
        }

        CGame.onFormClosed(getState(), getFormId());

        if ((widgets != null) && (widgets.size() != 0)) {
            for (int i = 0; i < widgetCount; i++) {
                CWidget widget = (CWidget)widgets.elementAt(i);
                if (widget != null) {
                    releaseWidget(widget);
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

    /**
     * Later widgets shift down one index, so dirty forces drawOrder to be rebuilt on the next
     * update.
     */
    void removeWidget(int index) {
        if ((widgets != null) && (widgets.size() != 0)) {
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
            CWidget widget = (CWidget)widgets.elementAt(i);
            if (widget != null) {
                if (widget.hasFlags(128)) {
                    // Flag 128 marks a widget for removal, carried out here on the next update.
                    removeWidget(i);
                } else if (widget.getType() == 101) {
                    ((CEvent)widget).runCondition();
                } else {
                    if (widget.hasFlags(4)
                            || widget.hasFlags(8)
                            || widget.hasFlags(4096)) {
                        continue;
                    }
                    // Consumes flag 64 set by addWidget or clearFlags, so bind runs once per mark.
                    if (widget.hasFlags(64)) {
                        widget.bind();
                        widget.removeFlags(64);
                    }
                    // text typed into a box's Android editor reaches the box, focused or not
                    if (widget.getType() == 4) {
                        ((CTextBox)widget).flushPendingText();
                    }

                    // Object boxes advance their animation and their counter on every update in
                    // which they are not skipped.
                    if (widget.getType() == 11) {
                        ((CObjectBox)widget).advanceAnimation();
                    }

                    if (widget.getType() == 11)
                        ((CObjectBox)widget).advanceCounter();
                }
            }
        }
    }

    void update(int key) {
        // Input is captured before either update path reads keys or the pointer.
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

    /**
     * Order per frame: key navigation, then pointer hit-test (which overrides it), then command
     * bar slots, then keys to the bars and top bar, then focus-change reporting, housekeeping,
     * keys to 0x4000 widgets, and last the focused widget. Stops at once on an empty form.
     */
    void updateFocused(int key) {
        if (widgets == null || widgets.size() == 0) {
            return;
        }
        handleNavigation(key);
        chooseFocusAt(key);
        refreshPrimaries();

        updateWidget(primaryWidget, key);
        updateWidget(secondaryWidget, key);
        updateWidget(tertiaryWidget, key);
        updateWidget(topBar, key);

        // focusId still holds the last committed focus, so any move since the last commit is
        // reported here: the old widget, when still found, gets a false callback and the new one a
        // true callback.
        if (focusWidget != null && focusId != focusWidget.getId()) {
            if (key != 0)
                focusChanged = true;
            CGame.requestRedraw();

            if (CGame.hasFocusListener()) {
                CWidget oldFocus = findWidgetById(focusId);
                if (oldFocus != null) {
                    CGame.onFocusChanged(false, this, oldFocus);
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
            sortWidgetsByDrawOrder();
            dirty = false;
        }

        // focusId is committed only when focusChanged is set, by a nonzero key, a pointer press,
        // setFocusWidget, focusById or focusFirstSelectable; a pointer focus move otherwise stays
        // uncommitted and is reported again next frame.
        if (CGame.isPointerDown()) {
            focusChanged = true;
        }
        if (focusWidget != null && focusChanged) {
            focusId = focusWidget.getId();
            focusChanged = false;
        }
    }

    public void sendFormOpen() {
        // Posts a message on CGame.handler only when notifyEnabled is set; sendFormClose below
        // does the same with type 4.
        if (notifyEnabled) {
            GameView.getGame();
            Message message = CGame.handler.obtainMessage();
            Bundle bundle = new Bundle();
            // Message type 3 announces an opened form and type 4 a closed one. Both carry the
            // formId, which the text editors are keyed by.
            bundle.putInt("msg_type", 3);
            bundle.putInt("msg_formID", getFormId());
            message.setData(bundle);
            GameView.getGame();
            CGame.handler.sendMessage(message);
        }
    }

    /**
     * Mode 1 has no navigation or focus handling; bars get keys before refreshPrimaries, so a slot
     * filled this frame first gets a key on the next one.
     */
    void updateByMode(int key) {
        updateWidget(primaryWidget, key);
        updateWidget(secondaryWidget, key);
        updateWidget(menuWidget, key);

        refreshPrimaries();

        updateWidgets();

        if (dirty) {
            sortWidgetsByDrawOrder();
            dirty = false;
        }
    }

    public void sendFormClose() {
        if (notifyEnabled) {
            GameView.getGame();
            Message message = CGame.handler.obtainMessage();
            Bundle bundle = new Bundle();
            bundle.putInt("msg_type", 4);
            bundle.putInt("msg_formID", getFormId());
            message.setData(bundle);
            GameView.getGame();
            CGame.handler.sendMessage(message);
        }
    }

    /**
     * Widgets carrying flag 0x4000 receive every key whatever their focus or hidden flags, with no
     * saveBounds first.
     */
    void updateWidgetFlags(int key) {
        for (int i = 0; i < widgetCount; i++) {
            CWidget w = (CWidget)widgets.elementAt(i);
            if ((w.getFlags() & 0x4000) != 0)
                w.onKey(key);
        }
    }

    /**
     * Picks the first widget in load order with flags 1 and 2 and neither flag 8 nor 4096; unlike
     * loadWidgets it also rejects flag 4096 and prefers the earliest match.
     */
    void focusFirstSelectable() {
        if ((widgets == null) || (widgets.size() == 0)) {
            return;
        }

        for (int i = 0; i < widgetCount; i++) {
            CWidget widget = (CWidget)widgets.elementAt(i);
            if (widget.hasFlags(1)
                    && widget.hasFlags(2)
                    && !widget.hasFlags(8)
                    && !widget.hasFlags(4096)) {
                focusWidget = widget;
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
        int pressX = CGame.getPointerPressedX();
        int pressY = CGame.getPointerPressedY();

        for (int i = 0; i < widgetCount; i++) {
            CWidget widget = (CWidget)widgets.elementAt(i);
            // The first widget in load order containing the press point wins; only flag 1 is
            // required, command bars qualify only with bar type 3, and focusChanged is left
            // untouched.
            if (widget.hasFlags(1)
                    && (widget.getType() != 3
                    || widget.getType() == 3
                    && ((CCommandBar)widget).getBarType() == 3)
                    && !widget.hasFlags(8)
                    && !widget.hasFlags(4096)
                    && widget.containsPoint(pressX, pressY)) {
                focusWidget = widget;
                return;
            }
        }
    }

    /**
     * Returns the first widget of that type in load order, or null.
     */
    CWidget getWidgetByType(int type) {
        if ((widgets == null) || (widgets.size() == 0)) {
            return null;
        }

        for (int i = 0; i < widgetCount; i++) {
            CWidget widget = (CWidget)widgets.elementAt(i);
            if (widget.getType() == type) {
                return widget;
            }
        }

        return null;
    }

    void refreshFocus() {
        focusFirstSelectable();
    }

    /**
     * Keeps slots whose widget is still shown and searches only for empty or hidden ones; the bar
     * types differ, so one widget fills at most one slot.
     */
    void refreshPrimaries() {
        boolean needPrimary = false;
        boolean needSecondary = false;
        boolean needTertiary = false;
        if ((primaryWidget == null)
                || (primaryWidget.hasFlags(8))
                || (primaryWidget.hasFlags(4096))) {
            needPrimary = true;
            primaryWidget = null;
        }

        if ((secondaryWidget == null)
                || (secondaryWidget.hasFlags(8))
                || (secondaryWidget.hasFlags(4096))) {
            needSecondary = true;
            secondaryWidget = null;
        }

        if ((tertiaryWidget == null)
                || (tertiaryWidget.hasFlags(8))
                || (tertiaryWidget.hasFlags(4096))) {
            needTertiary = true;
            tertiaryWidget = null;
        }

        if (!needPrimary
                && !needSecondary
                && !needTertiary) {
            return;
        }

        // Each needX flag is cleared once its slot is found.
        for (int i = 0; i < widgetCount; i++) {
            CWidget widget = (CWidget)widgets.elementAt(i);
            if (needPrimary && isCommandBarOf(widget, 0)) {
                primaryWidget = widget;
                needPrimary = false;
            }

            if (needSecondary && isCommandBarOf(widget, 1)) {
                secondaryWidget = widget;
                needSecondary = false;
            }

            if (needTertiary && isCommandBarOf(widget, 2)) {
                tertiaryWidget = widget;
                needTertiary = false;
            }

            if (!needPrimary && !needSecondary && !needTertiary)
                return;
        }
    }

    void handleNavigation(int key) {
        if ((widgets == null) || (widgets.size() == 0)) {
            return;
        }

        // No focus picks the first selectable widget; a hidden or flag 128 focus is dropped and a
        // new one is picked on the next frame. Flag 1024 keeps the focus but blocks all key
        // movement.
        if (focusWidget == null
                || focusWidget.hasFlags(8)
                || focusWidget.hasFlags(4096)
                || focusWidget.hasFlags(1024)
                || focusWidget.hasFlags(128)) {
            if (focusWidget == null) {
                focusFirstSelectable();
            } else if ((focusWidget.hasFlags(8))
                    || (focusWidget.hasFlags(4096))
                    || (focusWidget.hasFlags(128))) {
                focusWidget = null;
            }
        } else if (isKeyPressedOrHeld(1)) {
            // A string item that can still scroll in the pressed direction keeps the focus;
            // otherwise focus moves only when the widget reports being at its top or bottom edge.
            if ((focusWidget.getType() != 1)
                    || !((CStringItem)focusWidget).canScrollUp()) {
                if ((focusWidget.resolveUpLink() != null) && (focusWidget.isAtTop()))
                    focusWidget = findLinked(1);
            }
        } else if (isKeyPressedOrHeld(2)) {
            if ((focusWidget.getType() != 1)
                    || !((CStringItem)focusWidget).canScrollDown()) {
                if ((focusWidget.resolveDownLink() != null) && (focusWidget.isAtBottom()))
                    focusWidget = findLinked(2);
            }
        } else if (isKeyPressedOrHeld(3)) {
            if (focusWidget.resolveLeftLink() != null)
                focusWidget = findLinked(3);
        } else if ((isKeyPressedOrHeld(4))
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

    /**
     * Marks every widget not pending removal for a fresh bind on the next updateWidgets and clears
     * its flag 256.
     */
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

    /**
     * Compares by state, not identity, so any form sharing the top form's state also counts as on
     * top.
     */
    public boolean isTopForm() {
        return ((CForm)CGame.formStack.elementAt(CGame.formStack.size() - 1)).getState() == getState();
    }

    // While the soft keyboard is up, the focused text box keeps the focus (flag 1024).
    void onKeyboardShown() {
        if (focusWidget != null) {
            focusWidget.addFlags(1024);
        }
    }

    /**
     * Clears flag 1024 only from the widget focused at the moment of the call.
     */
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

    /**
     * Both menu size getters return 0 when there is no type 6 menu widget.
     */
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

    /**
     * CGame finds the form to hide or show by this form's state.
     */
    public void hideForm() {
        CGame.hideForm(getState());
    }

    public void showForm() {
        CGame.showForm(getState());
    }
}
