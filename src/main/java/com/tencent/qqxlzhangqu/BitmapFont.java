/*
 * Gives each instance a sequential id from a static counter, so the first instance gets id 1.
 */
package com.tencent.qqxlzhangqu;

public class BitmapFont
{

    private boolean dirty;
    private static int instanceCounter = 0;
    public int id;
    public static int defaultFlags = 0;

    public BitmapFont()
    {
        dirty = false;
        instanceCounter++;
        id = instanceCounter;
    }
}
