/*
 * Parses a table of records from bytes in load, filling the static data and offsets arrays. Static
 * readers fetch each field at a fixed offset within a record. An instance built from an id copies
 * its record's type and name, keeps an expiry counted down by tickExpiry, and builds tooltip text.
 * load must have run before such an instance is made.
 */
package com.tencent.qqxlzhangqu;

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
    int type;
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
     * An unknown id gives index -1, and the reads below then throw.
     */
    MessageEntry(int id, int slot, int expiry)
    {
        count = 0;
        flags = null;
        this.id = id;
        index = findIndex(id);
        type = readType(index);
        name = readName(index);
        active = 1;
        this.expiry = expiry;
        this.slot = slot;
        count = 0;
    }

    static final int findIndex(int id)
    {
        for(int i = 0; i < recordCount; i++)
            if(readId(i) == id)
                return i;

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
        fileVersion = GLLib.readShortLE(bytes, 0);
        recordCount = GLLib.readShortLE(bytes, 2);
        offsets = new int[recordCount];
        int pos = 4;
        for(int i = 0; i < recordCount; i++)
        {
            offsets[i] = GLLib.readUnsignedShortLE(bytes, pos);
            pos += 2;
        }

        // data drops the header, so offsets index into it directly. Example: 3 records make a
        // 10-byte header (4 plus 3×2), and data is everything from byte 10 on.
        data = new byte[bytes.length - pos];
        System.arraycopy(bytes, pos, data, 0, data.length);
    }

    static final int readId(int index)
    {
        return GLLib.readUnsignedShortLE(data, offsets[index] + 0);
    }

    static final boolean isLoaded()
    {
        return data != null;
    }

    static final int readType(int index)
    {
        return GLLib.readUnsignedByte(data, offsets[index] + 2);
    }

    static final String readName(int index)
    {
        // A two-byte little-endian length at record offset 4, then the UTF-16LE text from offset
        // 6.
        int pos = offsets[index] + 4;
        int length = GLLib.readUnsignedShortLE(data, pos);
        return GLLib.decodeString(data, pos + 2, length, "UTF-16LE");
    }

    final void drawLabel(Graphics g, int x, int y)
    {
        CGame.drawSprite(g, 5, type, x, y);
    }

    final void setText(String text)
    {
        this.text = text;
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
        // Clamped at 0, so getExpiry never returns a negative value.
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
        // Record id 33165 never gets the notice. Example: an expiry of 3600000 is below 0x5265c00,
        // so the notice is appended.
        if(getId() != 33165 && expiry - 0x5265c00 < 0)
            s += "\n" + CGame.getString(2087) + ":!" + CGame.getString(2079);
        return s;
    }
}
