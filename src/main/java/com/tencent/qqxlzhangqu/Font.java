/*
 * Wraps an Android Typeface and a pixel size, measures single characters through the shared Paint
 * from GLLib, and keeps line metrics copied from a Paint. create maps a style number to the
 * default normal, bold or italic typeface.
 */
package com.tencent.qqxlzhangqu;

import android.graphics.Paint;
import android.graphics.Typeface;

public class Font {
    private Typeface typeface = Typeface.DEFAULT;
    private int lineHeight;
    private int digitWidth;
    private int size;
    private int ascent;
    private int top;

    public Font() {
        typeface = null;
        size = 16;
    }

    public Font(Typeface typeface, int size) {
        
        if (this.typeface != null) {
            this.typeface = typeface;
        }

        this.size = size;
    }

    public int getLeading() {
        return 0;
    }

    public int getSize() {
        return size;
    }

 	public int getAscent() {
        return top;
    }

    public int getLineHeight() {
        return lineHeight;
    }

    /**
     * Sets the shared Paint to this font's typeface and size before measuring. With no Paint,
     * digits and lowercase letters count as digitWidth and any other character as size.
     */
    public int measureChar(char ch) {
        charBuffer[0] = ch;

        Paint paint = GLLib.instance.getPaint();
        if (paint != null) {
            // measured at the size and style it is drawn with, not the last font's
            paint.setTypeface(typeface);
            paint.setTextSize(size);
        }
        return paint != null ? (int) paint.measureText(charBuffer, 0, 1)
                : (Character.isDigit(ch) || Character.isLowerCase(ch) ? digitWidth
                : size);
    }

    /**
     * lineHeight is the span from top to bottom, rounded up; getAscent returns the stored top
     * value, while ascent is kept separately.
     */
    public void updateMetrics(Paint paint) {
        Paint.FontMetrics fm = paint.getFontMetrics();
        lineHeight = (int) Math.ceil(fm.bottom - fm.top);
        ascent = (int) fm.ascent;
        top = (int) fm.top + 0;
    }

    public Typeface getTypeface() {
        return typeface;
    }

    private final static Font DEFAULT_FONT = new Font(null, 18);
    private static char[] charBuffer = new char[1];

    /**
     * style picks the typeface: 0 normal, 1 bold, 2 italic. Any other value returns the one shared
     * DEFAULT_FONT of size 18.
     */
    public static Font create(int face, int style, int size) {
        Font font;

        switch (style) {
            case 0:
                font = new Font(Typeface.defaultFromStyle(Typeface.NORMAL),
                        size);

                break;

            case 1:
                font = new Font(Typeface.defaultFromStyle(Typeface.BOLD),
                        size);

                break;

            case 2:
                font = new Font(Typeface.defaultFromStyle(Typeface.ITALIC),
                        size);

                break;

            default:
                font = DEFAULT_FONT;
        }

        return font;
    }
}
