package com.tencent.qqxlzhangqu;

/**
 * Command button, form data type 3. Record fields after the base ones: 13 bar type, 14 text id
 * (negative for none), 15 event id. Bar types 0, 1 and 2 fill the form's primary, secondary and
 * tertiary slots and answer the left soft key (18), the right soft key (19) and OK (5); bar type
 * 3 is an on-screen button that takes pointer focus and answers OK while focused. A tap inside
 * the button fires it too. Firing hands the event to notifyEvent, which posts it with this id.
 */
public class CCommandBar extends CWidget {
    private int barType;
    private String text;
    private int eventId;
    private CWidget event;

    CCommandBar(short[] data, CForm form) {
        setForm(form);
        loadBase(data);
        barType = data[13];
        if (data[14] >= 0) {
            setTextId(data[14]);
        }
        eventId = data[15];
    }

    int getBarType() {
        return barType;
    }

    void setTextId(int textId) {
        text = CGame.getString(textId);
    }

    @Override
    public void setTitle(String title) {
        text = title;
    }

    /**
     * Events made in code have no form yet; they take this one so that they post its form id.
     */
    void setEvent(CWidget w) {
        if (w != null && w.getForm() == null) {
            w.setForm(form);
        }
        event = w;
    }

    /**
     * The action id becomes the eventType of a fresh event, so CGame.postEvent receives it first.
     */
    void setActionId(int actionId) {
        CEvent e = new CEvent();
        e.setEventType(actionId);
        setEvent(e);
    }

    @Override
    public void paint(Graphics g) {
        drawButton(g, x, y, width, height, isFocused());
        if (text != null && CGame.fonts[0] != null) {
            CGame.drawText(g, CGame.fonts[0], 0, text, alignX(x, width), alignY(y, height), fontIndex, false);
        }
    }

    @Override
    public void onKey(int key) {
        int fireKey = barType == 0 ? 18 : barType == 1 ? 19 : 5;
        if ((GLLib.isKeyPressed(fireKey) && (barType != 3 || isFocused()))
                || (startX != -1 && startY != -1 && containsPoint(startX, startY))) {
            notifyEvent(event);
        }
    }

    /** Fires the button as its key or a tap does (back on the form, CGame.onBack). */
    void fire() {
        notifyEvent(event);
    }

    @Override
    public void bind() {
        if (form != null && eventId > 0) {
            setEvent(form.findWidgetById(eventId));
        }
    }

    @Override
    public void release() {
        event = null;
    }
}
