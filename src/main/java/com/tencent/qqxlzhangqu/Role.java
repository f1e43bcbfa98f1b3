/*
 * Describes an item from a static record table plus per-instance state read from saved data or a
 * detail block. loadRecords fills the shared recordData and recordOffsets. The record accessors,
 * the constructors that take an id, and readState (through the enhance-level clamp) reach them
 * through dataIndex, so the table must be loaded first. readState and readDetail each parse a
 * block from a byte array and return the offset just past it, so callers can read blocks one after
 * another. checkState turns the item's requirements and the character's state into a numeric code.
 */
package com.tencent.qqxlzhangqu;

class Role extends CWidgetBase {
    /**
     * readState clamps it to 0 through the record's maximum; readDetail stores it unclamped.
     */
    private int enhanceLevel;
    private int posY;
    boolean hasDetail;
    boolean flagVisible;
    /**
     * Character that readDetail builds to describe a detailed item; null otherwise.
     */
    Animator data;
    int quality;
    int height;
    /**
     * Stat values read through CGame by index; readState replaces them with a fresh 37-entry
     * array.
     */
    short[] stats;
    /**
     * Up to eight slot values, each in its own one-element row; allocated on the first setSlot
     * call.
     */
    short[][] slots;
    int durability;
    int maxDurability;
    private boolean paused;
    /**
     * Record table shared by all instances; null until loadRecords runs and again after
     * clearRecords.
     */
    static byte[] recordData;
    static int[] recordOffsets;
    static int version;
    static int recordCount;

    static final boolean isLoaded() {
        return recordData != null;
    }

    final int getEnhanceLevel() {
        return this.enhanceLevel;
    }

    final int getPosY() {
        return this.posY;
    }

    boolean canAct() {
        // True when isMovable() holds and the item is below full durability, or has no maximum at
        // all (maxDurability 0).
        return this.isMovable() && (this.durability < this.maxDurability || this.maxDurability == 0);
    }

    int getValue(final Actor actor) {
        return 0;
    }

    int getStatus() {
        // Returns 1 in auto mode, 7 with no player, 0 while the player's hp is above 0, and 2
        // otherwise.
        return Actor.isAutoMode() ? 1 : ((CGame.player != null) ? ((CGame.player.getHp() > 0) ? 0 : 2) : 7);
    }

    int getStatValue(final int index) {
        return CGame.getStatValue(this.stats, index);
    }

    int getSlot(final int index) {
        // Returns -1 when there are no slots or the index is out of range.
        return (this.slots != null && index >= 0 && index < this.slots.length) ? this.slots[index][0] : -1;
    }

    public void pause() {
        this.paused = true;
        // Pausing also turns on the game-wide timeout with a duration of 300000; resume clears
        // only this flag and leaves the timeout as set.
        CGame.timeoutEnabled = true;
        CGame.timeoutDuration = 300000L;
    }

    public boolean isPaused() {
        return this.paused;
    }

    public void resume() {
        this.paused = false;
    }

    /**
     * The id must exist in the loaded table: an unknown id gives dataIndex -1, and the icon lookup
     * then fails on recordOffsets[-1]. Durability stays 0 of 0.
     */
    Role(final int id, final int ownerId) {
        this.stats = null;
        this.slots = null;
        this.paused = false;
        this.id = id;
        this.dataIndex = indexOfId(id);
        this.frame = 3;
        this.imageId = getRecordIcon(this.dataIndex);
        this.name = getRecordName(this.dataIndex);
        this.hint = null;
        this.cooldown = 0;
        this.cooldownMax = 0;
        this.ownerId = ownerId;
        this.initStats();
    }

    Role(final int id, final int ownerId, final int durability, final int maxDurability) {
        this.stats = null;
        this.slots = null;
        this.paused = false;
        this.id = id;
        this.dataIndex = indexOfId(id);
        this.frame = 3;
        this.imageId = getRecordIcon(this.dataIndex);
        this.name = getRecordName(this.dataIndex);
        this.hint = null;
        this.cooldown = 0;
        this.cooldownMax = 0;
        this.ownerId = ownerId;
        this.maxDurability = maxDurability;
        // A durability of -1 means full, so (-1, 50) gives 50 of 50.
        if (durability == -1) {
            this.durability = this.maxDurability;
        } else {
            this.durability = durability;
        }
        this.initStats();
    }

    final int compareLevel(final Role role) {
        // Difference in stat 7 between this item and the other; a null other counts as 0, so the
        // result is this item's own stat.
        return this.getStat7() - ((role == null) ? 0 : role.getStat7());
    }

    final void initStats() {
        // The record's flag word replaces any earlier flags before bits are added.
        this.flags = getRecordFlags(this.dataIndex);
        this.flags |= 0x20000;
        // Kind 0 adds 0x4000000 and kind 1 adds 0x8000000; any other kind runs from default on
        // into case 1 and gets both.
        switch (this.getRequiredKind()) {
            case 0: {
                this.flags |= 0x4000000;
                break;
            }
            default: {
                this.flags |= 0x4000000;
            }
            case 1: {
                this.flags |= 0x8000000;
                break;
            }
        }
    }

    // A piece can be enhanced while its +N is below the record's maximum.
    final boolean isUpgradable() {
        return this.enhanceLevel < this.getMaxEnhanceLevel();
    }

    final boolean isEnabled() {
        return this.isDetailed() || this.flagVisible;
    }

    @Override
    int getPrice() {
        return getRecordPrice(this.dataIndex);
    }

    final int getQuality() {
        return this.quality;
    }

    /**
     * Checks run in a fixed order and the first one that fails decides the code; a null character
     * means the player, and with no player the result is 7.
     */
    int checkState(final boolean ignoreState, Animator character) {
        if (character == null) {
            character = CGame.player;
        }
        if (character == null) {
            return 7;
        }
        // With ignoreState set, the grade, detail, auto-mode and hp checks are skipped, leaving
        // only the job, kind and level rules.
        if (!ignoreState) {
            if (this.isGradeTen()) {
                return 6;
            }
            if (this.isDetailed()) {
                return 10;
            }
            if (Actor.isAutoMode()) {
                return 1;
            }
            if (character.getHp() <= 0) {
                return 2;
            }
        }
        // Required job 9 matches any job.
        if (this.getRequiredJob() != character.jobId && this.getRequiredJob() != 9) {
            return 3;
        }
        // The kind rule applies only to the player, and only when the required kind is 0 or 1.
        if (character == CGame.player && this.getRequiredKind() < 2 && character.kind != this.getRequiredKind()) {
            return 4;
        }
        if (character.level < this.getRequiredLevel()) {
            return 5;
        }
        return 0;
    }

    /**
     * Layout: durability and max durability as shorts, a flag byte, height as a short, then
     * quality, enhance level, orientation and posY bytes, a stat count with key-byte/value-short
     * pairs, and a slot count with short values.
     */
    int readState(final byte[] array, int offset) {
        // A state block is never detailed, so the 0x2000 flag at the end is set on every item
        // except grade 10.
        this.hasDetail = false;
        this.durability = GLLib.readShort(array, offset);
        offset += 2;
        this.maxDurability = GLLib.readShort(array, offset);
        offset += 2;
        final int flagValue = GLLib.readUnsignedByte(array, offset);
        offset += 1;
        this.height = GLLib.readShort(array, offset);
        offset += 2;
        this.quality = GLLib.readUnsignedByte(array, offset);
        offset += 1;
        final int enhanceLevel = GLLib.readUnsignedByte(array, offset);
        offset += 1;
        final int orientation = GLLib.readUnsignedByte(array, offset);
        offset += 1;
        final int posYValue = GLLib.readUnsignedByte(array, offset);
        offset += 1;
        this.setFlag(flagValue > 0);
        // Both values are clamped against the record's maximum enhance level, so dataIndex must
        // already be valid.
        this.setEnhanceLevel(enhanceLevel);
        this.setPosY(posYValue);
        // Orientation values other than 0 and 1 leave the orientation flags unchanged.
        if (orientation == 1) {
            this.setOrientation(true);
        } else if (orientation == 0) {
            this.setOrientation(false);
        }
        final int statCount = GLLib.readByte(array, offset);
        // Stats from any earlier read are discarded.
        this.stats = new short[37];
        ++offset;
        for (int i = 0; i < statCount; ++i) {
            final int key = GLLib.readUnsignedByte(array, offset);
            ++offset;
            final int value = GLLib.readShort(array, offset);
            offset += 2;
            this.setStatValue(key, value);
        }
        final int slotCount = GLLib.readUnsignedByte(array, offset);
        ++offset;
        for (int j = 0; j < slotCount; ++j) {
            final short slotValue = GLLib.readShort(array, offset);
            offset += 2;
            // Slot values after the eighth are consumed from the array but not stored.
            this.setSlot(j, slotValue);
        }
        if (this.durability == -1) {
            this.durability = this.maxDurability;
        }
        if (!this.isDetailed() && !this.isGradeTen()) {
            this.flags |= 0x2000;
        }
        return offset;
    }

    @Override
    String getHint() {
        if (this.hasDetail && this.data != null) {
            // Rebuilt on each call for a detailed item: the character description, then string
            // 1375 with the height, then string 1348 with the enhance level and posY separated by
            // a slash.
            this.hint = this.data.describe(false) + "\n" + CGame.getString(1375) + this.height + "\n" + CGame.getString(1348) + this.enhanceLevel + "/" + this.posY;
        }
        return this.hint;
    }

    void setStatValue(final int key, final int value) {
        CGame.setStatValue(this.stats, key, value);
    }

    final void setFlag(final boolean flagVisible) {
        this.flagVisible = flagVisible;
    }

    final int compareHeight(final Role role) {
        return this.getStat9() - ((role == null) ? 0 : role.getStat9());
    }

    @Override
    int canUse(final Actor actor) {
        return this.getValue(actor);
    }

    /**
     * Layout: category and grade bytes, three signed shorts stored as attributes 6, 8 and 16, an
     * ignored byte, the enhance level, another ignored byte, posY, height, then a length byte and
     * optional UTF-8 text.
     */
    int readDetail(final byte[] array, int offset) {
        this.hasDetail = true;
        final int category = GLLib.readUnsignedByte(array, offset);
        offset += 1;
        this.frame = 3;
        this.imageId = 20;
        this.data = new Animator();
        final Animator data = this.data;
        data.jobId = category;
        final int grade = GLLib.readUnsignedByte(array, offset);
        offset += 1;
        data.level = grade;
        final int attack = GLLib.readShort(array, offset);
        offset += 2;
        data.setAttribute(6, attack);
        final int defense = GLLib.readShort(array, offset);
        offset += 2;
        data.setAttribute(8, defense);
        final int speed = GLLib.readShort(array, offset);
        offset += 2;
        data.setAttribute(16, speed);
        // skipped byte
        GLLib.readUnsignedByte(array, offset);
        ++offset;
        final int enhanceLevel = GLLib.readUnsignedByte(array, offset);
        ++offset;
        // skipped byte
        GLLib.readUnsignedByte(array, offset);
        ++offset;
        // Stored without the clamp that readState applies.
        this.enhanceLevel = enhanceLevel;
        final int posYValue = GLLib.readUnsignedByte(array, offset);
        ++offset;
        this.posY = posYValue;
        this.height = GLLib.readUnsignedByte(array, offset);
        ++offset;
        final int noteLength = GLLib.readByte(array, offset) & 0xFF;
        ++offset;
        // The length counts one byte more than the decoded text: length 5 decodes 4 bytes and
        // advances 5; 0 means there is no text.
        if (noteLength != 0) {
            this.data.name = GLLib.decodeString(array, offset, noteLength - 1, "UTF-8");
            offset += noteLength;
        }
        // The name becomes the character's name followed by its job name in parentheses.
        this.name = this.data.getName() + "(" + this.data.getJobName() + ")";
        // A detailed item always reads as 1 of 1 durability.
        this.maxDurability = 1;
        this.durability = 1;
        this.setOrientation(false);
        if (!this.isDetailed() && !this.isGradeTen()) {
            this.flags |= 0x2000;
        }
        return offset;
    }

    /**
     * Linear search by record id; returns -1 when the id is absent.
     */
    static final int indexOfId(final int id) {
        for (int i = 0; i < Role.recordCount; ++i) {
            if (getRecordId(i) == id) {
                return i;
            }
        }
        return -1;
    }

    // The wear slot (0..12) is record byte 5; -1 for an unknown record or another value.
    static final int slotOf(final int index) {
        final int slot = (index < 0) ? -1 : getRecordTypeA(index);
        return (slot < 13) ? slot : -1;
    }

    static final int getRecordGrade(final int index) {
        return GLLib.readUnsignedByte(Role.recordData, Role.recordOffsets[index] + 7);
    }

    void setSlot(final int index, final int value) {
        if (this.slots == null) {
            // All eight rows are allocated, whatever index is being set.
            this.slots = new short[8][1];
        }
        if (index >= 0 && index < this.slots.length) {
            this.slots[index][0] = (short)value;
        }
    }

    static final int getRecordFlags(final int index) {
        return GLLib.readUnsignedShortLE(Role.recordData, Role.recordOffsets[index] + 24);
    }

    void setOrientation(final boolean enabled) {
        if (enabled) {
            // Enabled sets flag 0x20000000 and clears flag 8; disabled does the reverse, so
            // exactly one of the two ends up set.
            this.setFlag(536870912);
            this.clearFlag(8);
        } else {
            this.clearFlag(536870912);
            this.setFlag(8);
        }
    }

    Role() {
        this.stats = null;
        this.slots = null;
        this.paused = false;
        this.flags |= 0x20000;
    }

    final int compareWeight(final Role role) {
        return this.getStat10() - ((role == null) ? 0 : role.getStat10());
    }

    static final int getRecordRequiredKind(final int index) {
        return GLLib.readByte(Role.recordData, Role.recordOffsets[index] + 10);
    }

    Role(final int ownerId) {
        this.stats = null;
        this.slots = null;
        this.paused = false;
        this.ownerId = ownerId;
        this.initStats();
    }

    int checkStateOnly(final boolean ignoreState) {
        return this.checkState(ignoreState, null);
    }

    final int getTypeA() {
        return getRecordTypeA(this.dataIndex);
    }

    final int compareX(final Role role) {
        return this.getStat11() - ((role == null) ? 0 : role.getStat11());
    }

    static final int getRecordTypeA(final int index) {
        return GLLib.readUnsignedByte(Role.recordData, Role.recordOffsets[index] + 5);
    }

    final int getTypeB() {
        return getRecordTypeB(this.dataIndex);
    }

    final int compareY(final Role role) {
        return this.getStat2() - ((role == null) ? 0 : role.getStat2());
    }

    static final int getRecordTypeB(final int index) {
        return GLLib.readUnsignedByte(Role.recordData, Role.recordOffsets[index] + 6);
    }

    final int getGrade() {
        return getRecordGrade(this.dataIndex);
    }

    final int compareZ(final Role role) {
        return this.getStat5() - ((role == null) ? 0 : role.getStat5());
    }

    static final int getRecordPrice(final int index) {
        return GLLib.readUnsignedShortLE(Role.recordData, Role.recordOffsets[index] + 2);
    }

    final int getDurability() {
        return this.durability;
    }

    final int getRequiredLevel() {
        return getRecordRequiredLevel(this.dataIndex);
    }

    final int getRequiredJob() {
        return getRecordRequiredJob(this.dataIndex);
    }

    final int getRequiredKind() {
        return getRecordRequiredKind(this.dataIndex);
    }

    static final int getRecordId(final int index) {
        return GLLib.readUnsignedShortLE(Role.recordData, Role.recordOffsets[index] + 0);
    }

    static final int getRecordRequiredLevel(final int index) {
        return GLLib.readUnsignedByte(Role.recordData, Role.recordOffsets[index] + 8);
    }

    final boolean isEnhanceable() {
        // A detailed item is never enhanceable; any other item needs a record maximum above 0.
        return !this.isDetailed() && getRecordMaxEnhanceLevel(this.dataIndex) > 0;
    }

    static final int getRecordMaxEnhanceLevel(final int index) {
        return GLLib.readUnsignedByte(Role.recordData, Role.recordOffsets[index] + 11);
    }

    final int getMaxEnhanceLevel() {
        return getRecordMaxEnhanceLevel(this.dataIndex);
    }

    final boolean hasSlot() {
        // True only for a non-detailed item whose first slot holds a value of 0 or more.
        return this.slots != null && this.slots[0] != null && !this.isDetailed() && this.slots[0][0] >= 0;
    }

    static final int getRecordRequiredJob(final int index) {
        return GLLib.readByte(Role.recordData, Role.recordOffsets[index] + 9);
    }

    final int countSlots() {
        return this.countSlotsFrom(0);
    }

    final boolean isReady2() {
        return true;
    }

    final int countSlotsFrom(final int minValue) {
        // Counts slots whose value is at least minValue, and untouched slots hold 0: with values
        // 3, -1 and six untouched slots, countSlots gives 7 and countFilled gives 1.
        int count = 0;
        if (this.slots != null) {
            for (int i = 0; i < this.slots.length; ++i) {
                if (this.slots[i][0] >= minValue) {
                    ++count;
                }
            }
        }
        return count;
    }

    final int countFilled() {
        return this.countSlotsFrom(2);
    }

    // header: version, record count, record offsets; the rest is the record data
    static void loadRecords(final byte[] array) {
        // Offsets index recordData, which begins right after the offset table. Within a record: id
        // u16 at 0, price u16 at 2, icon at 4, type bytes at 5 and 6, grade at 7, required level
        // at 8, signed required job at 9 and kind at 10, max enhance level at 11, flag word at 24,
        // name from 26.
        int offset = 0;
        Role.version = GLLib.readShortLE(array, offset);
        offset += 2;
        Role.recordCount = GLLib.readShortLE(array, offset);
        offset += 2;
        Role.recordOffsets = new int[Role.recordCount];
        for (int i = 0; i < Role.recordCount; ++i) {
            Role.recordOffsets[i] = GLLib.readUnsignedShortLE(array, offset);
            offset += 2;
        }
        Role.recordData = new byte[array.length - offset];
        System.arraycopy(array, offset, Role.recordData, 0, Role.recordData.length);
    }

    final int getTypeOf(final int kind) {
        // Kind 0 reads the type at record byte 5; any other kind reads byte 6.
        return (kind == 0) ? this.getTypeA() : this.getTypeB();
    }

    static final int getRecordIcon(final int index) {
        return GLLib.readUnsignedByte(Role.recordData, Role.recordOffsets[index] + 4);
    }

    final boolean isGradeTen() {
        return this.getGrade() == 10;
    }

    static final String getRecordName(final int index) {
        // The name length is a u16 at record byte 26, and the UTF-16LE text starts at byte 28.
        final int nameOffset = Role.recordOffsets[index] + 26;
        return GLLib.decodeString(Role.recordData, nameOffset + 2, GLLib.readUnsignedShortLE(Role.recordData, nameOffset), "UTF-16LE");
    }

    final void setHeight(final int height) {
        this.height = height;
    }

    final boolean isDetailed() {
        return this.hasDetail;
    }

    final int getStat6() {
        return this.getStatValue(6);
    }

    final void setQuality(final int quality) {
        this.quality = quality;
    }

    final int getStat7() {
        return this.getStatValue(7);
    }

    static final String getRecordNameById(final int id) {
        // An unknown id gives index -1, and the name lookup cannot read it.
        return getRecordName(indexOfId(id));
    }

    final int getStat8() {
        return this.getStatValue(8);
    }

    void setEnhanceLevel(final int value) {
        // Clamps to 0 through the maximum enhance level: with a maximum of 5, -2 becomes 0 and 9
        // becomes 5.
        if (value < 0) {
            this.enhanceLevel = 0;
            return;
        }
        if (value > this.getMaxEnhanceLevel()) {
            this.enhanceLevel = this.getMaxEnhanceLevel();
            return;
        }
        this.enhanceLevel = value;
    }

    final int getStat9() {
        return this.getStatValue(9);
    }

    void setPosY(final int value) {
        // Clamped to the same range as the enhance level.
        if (value < 0) {
            this.posY = 0;
            return;
        }
        if (value > this.getMaxEnhanceLevel()) {
            this.posY = this.getMaxEnhanceLevel();
            return;
        }
        this.posY = value;
    }

    final int getStat10() {
        return this.getStatValue(10);
    }

    final int getStat11() {
        return this.getStatValue(11);
    }

    final int getStat2() {
        return this.getStatValue(2);
    }

    final int getStat5() {
        return this.getStatValue(5);
    }

    static void clearRecords() {
        // After this, isLoaded returns false and record lookups fail until loadRecords runs again.
        Role.recordData = null;
        Role.recordOffsets = null;
    }
}
