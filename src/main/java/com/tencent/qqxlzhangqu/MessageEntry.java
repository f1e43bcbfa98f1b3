package com.tencent.qqxlzhangqu;

/**
 * Message record backed by a shared static table with the same header format as SkillSprite;
 * instances add text, slot and a countdown.
 */
class MessageEntry
{

    static byte data[];
    static int offsets[];
    static int fileVersion;
    static int recordCount;
    String text;
    int count;
    short flags[];
    int id;
    int index;
    int pairValue;
    String name;
    int active;
    int expiry;
    int slot;

    MessageEntry()
    {
        count = 0;
        flags = null;
    }

    /**
     * i is the record id, j the slot and k the starting expiry. An unknown id gives index -1, and
     * the reads below then throw.
     */
    MessageEntry(int i, int j, int k)
    {
        count = 0;
        flags = null;
        id = i;
        index = findIndex(id);
        pairValue = readValue(index);
        name = readName(index);
        active = 1;
        expiry = k;
        slot = j;
        count = 0;
    }

    static final int findIndex(int i)
    {
        for(int j = 0; j < recordCount; j++)
            if(readKey(j) == i)
                return j;

        return -1;
    }

    static void clearData()
    {
        data = null;
        offsets = null;
    }

    // Header: version, record count, then one offset per record; the rest is record data.
    static void load(byte bytes[])
    {
        // Same header as SkillSprite.load: offsets are unsigned shorts counted from the start of
        // data.
        int i = GLLib.readShortLE(bytes, 0);
        fileVersion = i;
        i = GLLib.readShortLE(bytes, 2);
        recordCount = i;
        offsets = new int[recordCount];
        int j = 4;
        for(int l = 0; l < recordCount; l++)
        {
            i = GLLib.readUnsignedShortLE(bytes, j);
            offsets[l] = i;
            j += 2;
        }

        i = bytes.length - j;
        data = new byte[i];
        System.arraycopy(bytes, j, data, 0, data.length);
    }

    static final int readKey(int i)
    {
        return GLLib.readUnsignedShortLE(data, offsets[i] + 0);
    }

    static final boolean isLoaded()
    {
        return data != null;
    }

    static final int readValue(int i)
    {
        return GLLib.readUnsignedByte(data, offsets[i] + 2);
    }

    static final String readName(int i)
    {
        // The name's length prefix sits at record offset 4. Bytes 3 and beyond 2 are not read
        // here.
        int j = offsets[i] + 4;
        int length = GLLib.readUnsignedShortLE(data, j);
        return GLLib.decodeString(data, j + 2, length, "UTF-16LE");
    }

    final void drawLabel(Graphics g, int i, int j)
    {
        CGame.drawSprite(g, 5, pairValue, i, j);
    }

    final void setText(String s)
    {
        text = s;
    }

    final int getId()
    {
        return id;
    }

    final String getName()
    {
        return name;
    }

    final String getText()
    {
        return text != null ? text : "";
    }

    final void tickExpiry()
    {
        // Clamped so expiry never goes below 0.
        expiry -= GLLib.frameTime;
        if(expiry < 0)
            expiry = 0;
    }

    final int getExpiry()
    {
        return expiry;
    }

    // Adds an expiry notice when less than a day remains.
    String buildTooltip()
    {
        String s = "" + getText();
        // 0x5265c00 is 86,400,000, so expiry is in milliseconds. An expired entry (0) still gets
        // the notice, and id 33165 never does.
        if(getId() != 33165 && expiry - 0x5265c00 < 0)
            s += "\n" + CGame.getString(2087) + ":!" + CGame.getString(2079);
        return s;
    }
}
