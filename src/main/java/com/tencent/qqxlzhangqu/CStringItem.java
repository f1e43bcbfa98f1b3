package com.tencent.qqxlzhangqu;

/**
 * Displays one CString with an optional frame or background. Flag 32 scrolls it sideways, flag
 * 2048 runs it upward as a ticker, and flag 16 wraps it and scrolls it by keys.
 */
public class CStringItem extends CWidget {

    CStringItem() {
    }

    CStringItem(short[] data, CForm form) {
        setForm(form);
        loadData(data);
    }

    /**
     * Creates the CString on first use and binds it to this form and widget. Passing false keeps
     * the scroll offsets, which paint relies on because it calls this on every frame.
     */
    private void applyText(String s, boolean remeasure) {
        if (text == null) {
            text = new CString();
            text.setForm(form);
            text.setWidget(this);
        }
        text.setText(s);
        layoutText(remeasure);
    }

    private void setText(String s) {
        applyText(s, true);
    }
    private CString text;
    private String caption;
    private String subCaption;
    private int color;
    private boolean framed;
    private int scrollStep = 5;
    private int scrollDir = 1;
    private int scrollPos;
    private int linkedId;
    private CWidget linkedWidget;
    private int nextId;
    private CWidget nextWidget;
    private boolean translated;
    private int prevKey = 1;
    private int nextKey = 2;
    private int scrollFlags;
    private int[] background;
    static final int[] colors = {-1451345, -16777216, -1, -16777216};

    @Override
    public void release() {
        if (text != null) {
            text.clear();
            text = null;
        }
    }

    public void update(int key) {
        if (text != null) {
            dragScroll(key);
            stepScrollForward(key);
        }
    }

    @Override
    public void paint(Graphics g) {

        // The frame takes precedence over the background, which is drawn only when the item is not
        // framed.
        if (framed) {
            drawNestedFrames(g, x - 3, y - 3, width + 6, height + 6, borderColors);
        } else if (background != null) {
            drawNestedFrames(g, x - 1, y, width, height, background);
        }

        // Scrolled or wrapped text can extend past the item, so drawing is clipped to its bounds.
        if (hasFlags(16) || hasFlags(32) || hasFlags(2048)) {
            g.setClipRect(x, y, width, height);
            CFont.setClip(x, y, width, height);
        }

        // The ticker moves up by scrollStep each frame. Once the text's bottom passes the top
        // edge, it restarts at the bottom edge. Example: height 40, text 100, step 5 runs from 20
        // down to -100, then jumps to 40.
        if (hasFlags(2048) && (text.getTextHeight() > height)) {
            scrollOffset -= scrollStep;
            if (scrollOffset + text.getTextHeight() <= 0) {
                scrollOffset = height;
            }
        }

        stepScrollBack();

        // Localizes again on every frame so the form's current language always shows. Passing
        // false keeps the scroll offsets.
        if (translated && caption != null) {
            applyText(CGame.localize(caption, form.getAnimatorIn()), false);
        }
        int boundsX = x;
        int boundsY = y;
        int drawX = alignX(x, width);
        int drawY = alignY(y, height);
        // Needs text to be non-null, which loadData guarantees.
        text.setPage(color);
        text.draw(g, drawX + scrollPos, drawY + scrollOffset, fontIndex);
        // Undoes the item clip set above so later drawing is not cut to this item.
        CFont.setClip(0, 0, 480, 320);
        CGame.resetClip(g);


        if (hasFlags(2048)) {
            return;
        }
        // scrollOffset is negative once the text has scrolled down, so the scroll bar receives its
        // magnitude.
        int contentHeight = text.getTextHeight();
        int barOffset = scrollOffset;
        if (scrollOffset < 0) {
            barOffset = -scrollOffset;
        }
        drawScrollBar(g, savedBounds, contentHeight, barOffset);
    }

    @Override
    public void setTitle(String s) {
        caption = s;
        setText(caption);
    }

    public void setTextPair(String content, String links) {
        if (text == null) {
            text = new CString();
            text.setForm(form);
            text.setWidget(this);
        }
        text.setTextAndLinks(content, links);
        layoutText(true);
    }

    /**
     * Styles 16 and 2048 wrap 20 pixels narrower than the item. A remeasure resets both offsets.
     * An overflowing ticker then starts halfway down, so height 60 starts it at 30.
     */
    public void layoutText(boolean remeasure) {
        if (text == null || text.getText() == null) {
            return;
        }
        if (hasFlags(16) || hasFlags(2048)) {
            text.wrap(width - 20);
        }
        if (remeasure) {
            setAtTop(true);
            scrollPos = 0;
            scrollOffset = 0;
            if (hasFlags(2048)) {
                if (text.getTextHeight() > height) {
                    scrollOffset = height >> 1;
                }
            }
        }
        return;
    }

    /**
     * A null argument is ignored. Clearing framed is required because paint never draws the
     * background while framed is set.
     */
    public void setBackground(int[] bg) {
        if (bg != null) {
            framed = false;
            background = bg;
        }
    }

    /**
     * Fields come from fixed slots 13 to 24 of the record. A negative string id means there is no
     * caption. Non-positive steps fall back to 5, and keys outside 1 to 24 keep their defaults.
     */
    public void loadData(short[] data) {
        loadBase(data);
        if (data[13] >= 0) {
            caption = CGame.getString(data[13]);
        }
        color = data[14];
        framed = data[15] > 0;
        scrollStep = data[16];
        if (scrollStep <= 0) {
            scrollStep = 5;
        }
        scrollDir = data[17];
        translated = data[18] > 0;
        linkedId = data[22];
        nextId = data[23];
        scrollFlags = data[24];
        if (data[19] >= 0) {
            subCaption = CGame.getString(data[19]);
        } else {
            subCaption = null;
        }
        short key = data[20];
        if (key > 0 && key < 25) {
            prevKey = key;
        }
        key = data[21];
        if (key > 0 && key < 25) {
            nextKey = key;
        }
        if (scrollDir == 0) {
            scrollDir = 1;
        }
        // Creating the text here lets paint and bind use it without a check.
        if (text == null) {
            text = new CString();
            text.setForm(form);
            text.setWidget(this);
        }
        if (hasFlags(16)) {
            fontIndex = 20;
        }
    }

    @Override
    public int[] getBounds(int linkIndex) {
        // Returns null when there are no links or no rectangle. Otherwise it copies the first four
        // values into a fresh array, so the source must hold at least four.
        if (text == null || text.getLinkCount() <= 0) {
            return null;
        }
        int[] bounds = new int[4];
        int[] link = text.getLinkRect(x, y, linkIndex, 0, fontIndex);
        if (link == null) {
            return null;
        }
        System.arraycopy(link, 0, bounds, 0, bounds.length);
        return bounds;
    }

    @Override
    public void bind() {
        // Linked and next widgets are looked up by the ids read in loadData. Either may be null.
        if (form != null) {
            linkedWidget = form.findWidgetById(linkedId);
            if (linkedWidget != null) {
                notifyEvent(linkedWidget);
            }
            nextWidget = form.findWidgetById(nextId);
        }
        if (caption == null) {
            return;
        }
        String title = caption;
        if (translated) {
            title = CGame.localize(caption, form.getAnimatorIn());
        }
        // A subCaption turns the content into a text-and-links pair instead of plain text.
        if (subCaption == null) {
            setText(title);
            return;
        }
        setTextPair(title, subCaption);
        return;
    }

    void dragScroll(int key) {
        handleScrollDrag(savedBounds, text.getTextHeight());
    }

    public int getScrollDirection() {
        return scrollDir;
    }

    /**
     * Marquee step used by paint. It runs only for flag 32 without 16, and only when the text is
     * wider than the item. Text that has scrolled fully off the left edge wraps in from the right.
     */
    void stepScrollBack() {
        if (!hasFlags(32)) {
            return;
        }
        if (hasFlags(16)) {
            return;
        }
        if (text == null || text.getText() == null) {
            return;
        }
        // A width of zero or less means the text has not been measured yet.
        if (text.getTextWidth() <= 0) {
            text.updateMetrics();
        }
        if (text.getTextWidth() <= width) {//not scrolling
            return;
        }
        scrollPos -= scrollDir;
        if (scrollPos < -text.getTextWidth()) {
            scrollPos = width;
        }
        return;
    }

    /**
     * Bouncing step used by update, which keeps scrollPos within [width - textWidth, 0]. Example:
     * width 100 and text 250 give the range -150 to 0.
     */
    void stepScrollForward(int key) {
        if (!hasFlags(32)) {
            return;
        }
        if (hasFlags(16)) {
            return;
        }
        if (text == null || text.getText() == null) {
            return;
        }
        if (text.getTextWidth() <= 0) {
            text.updateMetrics();
        }
        if (text.getTextWidth() <= width) {//not scrolling
            return;
        }
        scrollPos += scrollDir;
        // reverse direction when the text reaches either edge, stopping at that edge
        if (scrollPos > 0 || scrollPos < width - text.getTextWidth()) {
            scrollDir = -scrollDir;
            scrollPos = scrollPos > 0 ? 0 : width - text.getTextWidth();
        }
        return;
    }

    int getColor() {
        return color;
    }

    public String getCaption() {
        return caption;
    }

    /**
     * Key scrolling for flag 16 keeps scrollOffset within [height - textHeight, 0]. Example: height 80
     * and text 200 allow -120 to 0. setAtTop marks the top and setAtBottom the bottom, and text
     * that fits sets both.
     */
    void autoScroll(int key) {
        if (!hasFlags(16)) {
            return;
        }
        if (text == null || text.getText() == null) {
            return;
        }
        if (text.getTextHeight() <= 0) {
            text.wrap(width);
        }
        if (text.getTextHeight() <= height) {//dont need to scroll
            setAtTop(true);
            setAtBottom(true);
            return;
        }
        if (isKeyPressedOrRepeated(1)) {
            scrollOffset += scrollStep;
            if (scrollOffset >= 0) {
                scrollOffset = 0;
            }
        }
        if (isKeyPressedOrRepeated(2)) {
            scrollOffset -= scrollStep;
            int bottom = height - text.getTextHeight();
            if (scrollOffset <= bottom) {
                scrollOffset = bottom;
            }
        }
        setAtTop(scrollOffset == 0);
        setAtBottom(scrollOffset == (height - text.getTextHeight()));
        return;
    }

    public int getTextHeight() {
        if (text != null) {
            return text.getTextHeight();
        }
        return height;
    }

    @Override
    public void onKey(int key) {
        if (text != null) {
            autoScroll(key);
            if (text.getLinkCount() > 0) {
                // Uses the same origin as paint so pointer hits match the drawn links.
                int px = alignX(x, width) + scrollPos;
                int py = alignY(y, height) + scrollOffset;
                text.handlePointer(px, py, key, -1, -1, savedBounds, prevKey, nextKey, fontIndex);
            }
        }
        if (GLLib.isKeyPressed(5)) {
            notifyEvent(nextWidget);
        }
        update(key);
    }

    public void setCaptionId(int textId) {
        caption = CGame.getString(textId);
        setTitle(caption);
    }

    public boolean isTranslated() {
        return translated;
    }

    public void selectLink(int link) {
        if (text == null) {
            return;
        }
        if (text.getLinkCount() <= 0) {
            return;
        }
        text.selectLink(x, y, link, savedBounds, fontIndex);
    }

    public boolean hasText() {
        if (text == null || text.getLinkCount() == 0) {
            return false;
        }
        return true;
    }

    public CString getText() {
        return text;
    }

    /**
     * Requires prevKey 1 and bit 1 of scrollFlags. canScrollDown likewise requires nextKey 2 and
     * bit 2.
     */
    public boolean canScrollUp() {
        if (prevKey != 1) {
            return false;
        }
        if ((scrollFlags & 1) == 0) {
            return false;
        }
        if (text.isFirstLink()) {
            return false;
        }
        return true;
    }

    public boolean canScrollDown() {
        if (nextKey != 2) {
            return false;
        }
        if ((scrollFlags & 2) == 0) {
            return false;
        }
        if (text.isLastLink()) {
            return false;
        }
        return true;
    }
}// end of CStringItem class
