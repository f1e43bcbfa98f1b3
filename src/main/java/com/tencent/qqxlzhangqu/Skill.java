/*
 * Describes a skill backed by a static record table: loadRecords fills recordData and
 * recordOffsets, and the id constructor, the accessors and init read them through dataIndex. Each
 * instance also holds up to eight key/value entries parsed by readEntries, plus a level where -1
 * marks an unset skill. getState combines the level, the current game event and the player's state
 * into a numeric code.
 */
package com.tencent.qqxlzhangqu;

class Skill extends CWidgetBase {
    int level;
    static byte[] recordData;
    static int[] recordOffsets;
    static int version;
    static int count;
    byte[] keys;
    short[] values;
    byte usedCount;

    static final boolean isLoaded() {
        return Skill.recordData != null;
    }

    private int getStatus() {
        // Returns 1 in auto mode, 7 with no player, 0 while the player's hp is above 0, and 2
        // otherwise.
        return Actor.isAutoMode() ? 1 : ((CGame.player != null) ? ((CGame.player.getHp() > 0) ? 0 : 2) : 7);
    }

    @Override
    int getPrice() {
        return getRecordPrice(this.dataIndex);
    }

    static final int getRecordTypeA(final int index) {
        return GLLib.readByte(Skill.recordData, Skill.recordOffsets[index] + 4) & 0xFF;
    }

    static final int getRecordPrice(final int index) {
        return GLLib.readShortLE(Skill.recordData, Skill.recordOffsets[index] + 5) & 0xFFFF;
    }

    static final int getRecordByte8(final int index) {
        return GLLib.readByte(Skill.recordData, Skill.recordOffsets[index] + 8);
    }

    int getValue(final Actor actor) {
        return 3;
    }

    static final int getRecordByte9(final int index) {
        return GLLib.readByte(Skill.recordData, Skill.recordOffsets[index] + 9);
    }

    /**
     * Layout: a signed count byte, then that many pairs of key byte and signed short value;
     * returns the offset after the last pair.
     */
    int readEntries(final byte[] array, int offset) {
        final int entryCount = GLLib.readByte(array, offset);
        ++offset;
        for (int i = 0; i < entryCount; ++i) {
            final int key = GLLib.readUnsignedByte(array, offset);
            ++offset;
            final int value = GLLib.readShort(array, offset);
            offset += 2;
            this.setEntry(key, value);
        }
        return offset;
    }

    void setEntry(final int key, final int value) {
        // Both arrays are created together, each with room for eight entries.
        if (this.keys == null || this.values == null) {
            this.keys = new byte[8];
            this.values = new short[8];
        }
        boolean found = false;
        // An existing key is overwritten in place; a new key is appended only while fewer than
        // eight are in use, so a ninth distinct key is dropped.
        for (int i = 0; i < this.usedCount; ++i) {
            if ((this.keys[i] & 0xFF) == key) {
                this.values[i] = (short)value;
                found = true;
                break;
            }
        }
        if (!found && this.usedCount < 8) {
            this.keys[this.usedCount] = (byte)key;
            this.values[this.usedCount] = (short)value;
            ++this.usedCount;
        }
    }

    Skill(final int id, final int ownerId) {
        this.keys = null;
        this.values = null;
        this.usedCount = 0;
        this.level = 0;
        this.id = id;
        // The id must exist in the loaded table; an unknown id leaves dataIndex -1, and the icon
        // lookup then fails.
        this.dataIndex = indexOfId(id);
        this.frame = 3;
        this.imageId = getRecordIcon(this.dataIndex);
        this.name = getTitle(this.dataIndex);
        this.hint = null;
        this.cooldown = 0;
        this.cooldownMax = 0;
        this.ownerId = ownerId;
        this.init();
    }

    Skill() {
        this.keys = null;
        this.values = null;
        this.usedCount = 0;
        this.level = 0;
        this.flags |= 0x80000;
    }

    @Override
    int canUse(final Actor actor) {
        return this.getValue(actor);
    }

    final boolean isMount() {
        return this.getSlot() == 4;
    }

    final boolean isSpecialId() {
        // True for ids 0x9600 through 0x96FF, whose high byte is 150.
        return this.id >> 8 == 150;
    }

    final boolean isFlagged() {
        // Needs only a non-zero level, so an unset skill (level -1) still passes when the record
        // has bit 0x100.
        return this.getLevel() != 0 && (getRecordFlags(this.dataIndex) & 0x100) != 0x0;
    }

    static final int indexOfId(final int id) {
        for (int i = 0; i < Skill.count; ++i) {
            if (getRecordId(i) == id) {
                return i;
            }
        }
        return -1;
    }

    static final int getRecordFlags(final int index) {
        return GLLib.readShortLE(Skill.recordData, Skill.recordOffsets[index] + 2) & 0xFFFF;
    }

    final void init() {
        // The record's flags replace any earlier flags; then bits 0x80000, 0x20000000 and 0x2000
        // are added and bit 8 is cleared.
        this.flags = getRecordFlags(this.dataIndex);
        this.flags |= 0x80000;
        this.flags |= 0x20000000;
        this.flags |= 0x2000;
        this.clearFlag(8);
    }

    static final int getRecordSlot(final int index) {
        // A slot byte of 25 gives 4, the value isMount tests for; bytes below 21 give negative
        // values, which slotOf maps to -1.
        return (GLLib.readByte(Skill.recordData, Skill.recordOffsets[index] + 10) & 0xFF) - 21;
    }

    // The special slot (0..4) is record byte 10 less 21; -1 for an unknown record or another value.
    static final int slotOf(final int index) {
        final int slot = (index < 0) ? -1 : getRecordSlot(index);
        return (slot >= 0 && slot < 5) ? slot : -1;
    }

    final int getTypeA() {
        return getRecordTypeA(this.dataIndex);
    }

    final int getByte8() {
        return getRecordByte8(this.dataIndex);
    }

    final int getByte9() {
        return getRecordByte9(this.dataIndex);
    }

    final int getSlot() {
        return getRecordSlot(this.dataIndex);
    }

    final int getLookId(final int kind) {
        return (kind == 0) ? this.getByte8() : this.getByte9();
    }

    static final int getRecordId(final int index) {
        return GLLib.readShortLE(Skill.recordData, Skill.recordOffsets[index] + 0) & 0xFFFF;
    }

    final int getLevel() {
        return this.level;
    }

    static final int getRecordIcon(final int index) {
        return GLLib.readByte(Skill.recordData, Skill.recordOffsets[index] + 7) & 0xFF;
    }

    // header: version, record count, record offsets; the rest is the record data
    static void loadRecords(final byte[] array) {
        // Offsets index recordData, which begins right after the offset table. Within a record: id
        // u16 at 0, flags u16 at 2, type byte at 4, price u16 at 5, icon at 7, signed bytes at 8
        // and 9, slot byte at 10, title from 14.
        int offset = 0;
        Skill.version = GLLib.readShortLE(array, offset);
        offset += 2;
        Skill.count = GLLib.readShortLE(array, offset);
        offset += 2;
        Skill.recordOffsets = new int[Skill.count];
        for (int i = 0; i < Skill.count; ++i) {
            Skill.recordOffsets[i] = (GLLib.readShortLE(array, offset) & 0xFFFF);
            offset += 2;
        }
        Skill.recordData = new byte[array.length - offset];
        System.arraycopy(array, offset, Skill.recordData, 0, Skill.recordData.length);
    }

    final void setLevel(final int level) {
        this.level = level;
    }

    final boolean isUnset() {
        return this.level == -1;
    }

    int getStatusCode() {
        return this.getStatus();
    }

    static final String getTitle(final int index) {
        final int titleOffset = Skill.recordOffsets[index] + 14;
        // The title length is a u16 at record byte 14, and the UTF-16LE text starts at byte 16.
        return GLLib.decodeString(Skill.recordData, titleOffset + 2, GLLib.readShortLE(Skill.recordData, titleOffset) & 0xFFFF, "UTF-16LE");
    }

    int getState() {
        // Returns 8 for an unset skill, and 9 for a slot-4 skill while an unfinished event is
        // current; otherwise it returns the player status from getStatus.
        return this.isUnset() ? 8 : ((CGame.currentEvent == null || CGame.currentEvent.isFinished() || this.getSlot() != 4) ? this.getStatus() : 9);
    }

    static void clearRecords() {
        // After this, isLoaded returns false and record lookups fail until loadRecords runs again.
        Skill.recordData = null;
        Skill.recordOffsets = null;
    }
}
