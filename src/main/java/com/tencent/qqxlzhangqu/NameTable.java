/*
 * Loads a table of records, each an image id byte followed by a length-prefixed UTF-16LE name, and
 * builds widgets from them by index. loadRecords must run before the constructor or any lookup,
 * since they all index the shared static arrays; clearRecords drops them.
 */
package com.tencent.qqxlzhangqu;

class NameTable extends CWidgetBase {
    static byte[] recordData;
    static int[] recordOffsets;
    static int count;

    static int readImageId(final int index) {
        return GLLib.readUnsignedByte(NameTable.recordData, NameTable.recordOffsets[index] + 0);
    }

    @Override
    int canUse(final Actor actor) {
        return 0;
    }

    NameTable(final int id) {
        // Widget id is the record index with bits 0xA000 set, so index 5 gives 0xA005.
        this.id = (0xA000 | id);
        this.ownerId = id;
        this.name = "";
        this.hint = getName(id);
        this.imageId = readImageId(id);
        this.frame = 7;
        this.flags |= 0x100000;
    }

    /**
     * Header: one skipped short, the record count, then one unsigned offset per record, each
     * relative to the first byte after the offset table.
     */
    static void loadRecords(final byte[] array) {
        int offset = 0;
        GLLib.readShortLE(array, offset);
        offset += 2;
        NameTable.count = GLLib.readShortLE(array, offset);
        offset += 2;
        NameTable.recordOffsets = new int[NameTable.count];
        for (int i = 0; i < NameTable.count; ++i) {
            NameTable.recordOffsets[i] = GLLib.readUnsignedShortLE(array, offset);
            offset += 2;
        }
        NameTable.recordData = new byte[array.length - offset];
        System.arraycopy(array, offset, NameTable.recordData, 0, NameTable.recordData.length);
    }

    static String getName(final int index) {
        // Byte 0 of a record is the image id; the name length is at byte 1 and the text starts at
        // byte 3.
        final int nameOffset = NameTable.recordOffsets[index] + 1;
        return GLLib.decodeString(NameTable.recordData, nameOffset + 2, GLLib.readUnsignedShortLE(NameTable.recordData, nameOffset), "UTF-16LE");
    }

    NameTable() {
        this.flags |= 0x100000;
    }

    static void clearRecords() {
        NameTable.recordData = null;
        NameTable.recordOffsets = null;
    }
}
