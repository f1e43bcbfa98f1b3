/*
 * A widget type whose fixed data comes from a static record table, parsed from bytes and read
 * field by field at fixed record offsets. A sprite is built either from an id, taking its fields
 * from the record, or by readFrom from a saved record. In that case the save supplies level,
 * cooldowns and other values, while icon and name still come from the table. Besides its own
 * cooldown it shares a class-wide one: startCooldown restarts both, and
 * CWidgetBase.updateCooldowns ticks the shared one through tickCooldown. computeStatus turns
 * leader, target, cooldown, HP and MP checks into a reason code for canUse.
 */
package com.tencent.qqxlzhangqu;

class SkillSprite extends CWidgetBase
{

    /**
     * Record bytes with the header removed; offsets index into this array directly.
     */
    static byte data[];
    static int offsets[];
    static int fileVersion;
    static int recordCount;
    /**
     * Shared by every instance: duration is the full length used for drawing, and the timer is the
     * remainder that tickCooldown counts down.
     */
    static int cooldownDuration = 0;
    static int cooldownTimer = 0;
    /**
     * Indexed as [faction][getTitleIndex()], so both the leader's faction and the byte at record offset
     * 4 must be 0..2.
     */
    static final int TEXT_IDS[][] = {
        {
            2091, 2092, 2093
        }, {
            2091, 2094, 2095
        }, {
            2091, 2096, 2097
        }
    };
    /**
     * Taken from record offset 29 by the id constructor but from the save by readFrom; getRange
     * returns this field, not the record value.
     */
    int range;
    int level;
    int cost;
    int pointsBonus;

    SkillSprite()
    {
        // Sets the kind bit so getType reports 4.
        flags |= 0x40000;
    }

    SkillSprite(int id)
    {
        this.id = id;
        // An unknown id gives -1, and the record reads that follow then throw
        // ArrayIndexOutOfBoundsException on offsets[-1].
        dataIndex = findRecord(id);
        imageId = readIcon(dataIndex);
        frame = 2;
        range = readRange(dataIndex);
        level = 0;
        cost = readCost(dataIndex);
        name = readName(dataIndex);
        hint = readDescription(dataIndex);
        pointsBonus = readGroup(dataIndex);
        cooldownMax = readCooldown(dataIndex);
        // Sets the same kind bit as the default constructor.
        markDirty();
    }

    static final int readSpeed(int index)
    {
        return GLLib.readUnsignedByte(data, offsets[index] + 35);
    }

    static final boolean targetsFoe(int index)
    {
        return readTargetMode(index) == 1;
    }

    static final void resetCooldowns()
    {
        cooldownDuration = 0;
        cooldownTimer = 0;
    }

    static final int findRecord(int id)
    {
        for(int index = 0; index < recordCount; index++)
            if(readId(index) == id)
                return index;

        return -1;
    }

    // Header: version, record count, then one offset per record; the rest is record data.
    static void load(byte bytes[])
    {
        fileVersion = GLLib.readShortLE(bytes, 0);
        recordCount = GLLib.readShortLE(bytes, 2);
        offsets = new int[recordCount];
        int pos = 4;
        for(int index = 0; index < recordCount; index++)
        {
            offsets[index] = GLLib.readUnsignedShortLE(bytes, pos);
            pos += 2;
        }

        data = new byte[bytes.length - pos];
        System.arraycopy(bytes, pos, data, 0, data.length);
    }

    static final int readId(int index)
    {
        return GLLib.readUnsignedShortLE(data, offsets[index] + 0);
    }

    static final int readCost(int index)
    {
        return GLLib.readByte(data, offsets[index] + 36);
    }

    static final String readName(int index)
    {
        int pos = offsets[index] + 37;
        int length = GLLib.readUnsignedShortLE(data, pos);
        return GLLib.decodeString(data, pos + 2, length, "UTF-16LE");
    }

    // The description follows the length-prefixed name.
    static final String readDescription(int index)
    {
        int pos = offsets[index] + 37;
        // Skips the name: with a name length of 6 at offset 37, k is 43, so the description length
        // is read at 45 and its text starts at 47.
        int k = pos + GLLib.readUnsignedShortLE(data, pos);
        int length = GLLib.readUnsignedShortLE(data, k + 2);
        return GLLib.decodeString(data, k + 2 + 2, length, "UTF-16LE");
    }

    static void unload()
    {
        data = null;
        offsets = null;
    }

    static final int readIcon(int index)
    {
        return GLLib.readByte(data, offsets[index] + 24);
    }

    static final boolean isLoaded()
    {
        return data != null;
    }

    static final int readState(int index)
    {
        return GLLib.readUnsignedByte(data, offsets[index] + 2);
    }

    static void tickCooldown()
    {
        // Unclamped, so the timer may end below zero; isCooldownOver treats that as over.
        if(cooldownTimer > 0)
            cooldownTimer -= GLLib.frameTime;
    }

    static final int readTitleIndex(int index)
    {
        return GLLib.readUnsignedByte(data, offsets[index] + 4);
    }

    static final boolean isCooldownOver()
    {
        return cooldownTimer <= 0;
    }

    static final int readTier(int index)
    {
        return GLLib.readUnsignedByte(data, offsets[index] + 5);
    }

    static final int readWeight(int index)
    {
        return GLLib.readUnsignedByte(data, offsets[index] + 6);
    }

    static final int readDuration(int index)
    {
        return GLLib.readUnsignedShortLE(data, offsets[index] + 7);
    }

    static final int readSharedCooldown(int index)
    {
        return GLLib.readIntLE(data, offsets[index] + 9);
    }

    static final int readCooldown(int index)
    {
        return GLLib.readIntLE(data, offsets[index] + 13);
    }

    static final int readKind(int index)
    {
        return GLLib.readByte(data, offsets[index] + 17) & 0xff;
    }

    static final int readTargetMode(int index)
    {
        return GLLib.readByte(data, offsets[index] + 18);
    }

    static final int readMaxTargets(int index)
    {
        return GLLib.readByte(data, offsets[index] + 19) & 0xff;
    }

    static final int readAreaWidth(int index)
    {
        return GLLib.readByte(data, offsets[index] + 20) & 0xff;
    }

    static final int readReleaseEffect(int index)
    {
        return GLLib.readByte(data, offsets[index] + 21);
    }

    static final int readStartEffect(int index)
    {
        return GLLib.readByte(data, offsets[index] + 22);
    }

    static final int readCastEffect(int index)
    {
        return GLLib.readByte(data, offsets[index] + 23);
    }

    static final int readBaseCost(int index)
    {
        return GLLib.readShortLE(data, offsets[index] + 25);
    }

    static final int readActionBits(int index)
    {
        return GLLib.readShortLE(data, offsets[index] + 27);
    }

    static final int readRange(int index)
    {
        return GLLib.readShortLE(data, offsets[index] + 29);
    }

    static final int readDefense(int index)
    {
        return GLLib.readShortLE(data, offsets[index] + 31);
    }

    static final int readSlot(int index)
    {
        return GLLib.readByte(data, offsets[index] + 33);
    }

    static final int readGroup(int index)
    {
        return GLLib.readUnsignedByte(data, offsets[index] + 34);
    }

    final boolean isIdle()
    {
        return getState() == 0;
    }

    final void refreshCooldowns()
    {
        // Both shared fields get the record's offset-9 value, so the shared countdown restarts at
        // its full length. drawCooldownOverlay uses duration as the total and timer as the
        // remainder.
        cooldownDuration = readSharedCooldown(dataIndex);
        cooldownTimer = readSharedCooldown(dataIndex);
    }

    boolean hasFlag(int bit)
    {
        // Tests one bit of the byte at record offset 35 that getActionBits returns. Example: a
        // byte of 5 makes bits 0 and 2 true.
        return (getActionBits() & 1 << bit) != 0;
    }

    final boolean isActive()
    {
        return getTargetMode() == 1;
    }

    final void markDirty()
    {
        flags |= 0x40000;
    }

    // Returns 0 when the skill can be used, otherwise a reason code.
    int computeStatus(Actor actor)
    {
        // Checks run in a fixed order and the first failure decides the code. 14 means no leader
        // or leader down; 15 and 6 follow; then 18 or 2 for the target, 1 for cooldown, 5 for the
        // HP comparison and 4 for the MP comparison.
        if(Actor.leader == null || Actor.leader.isDown())
            return 14;
        // A record with non-zero state also needs the leader's hasFrames to be true.
        if(getState() != 0 && !Actor.leader.hasFrames())
            return 15;
        // Mode flag 8 always refuses; mode flag 4 refuses only for a record with non-zero state.
        if(Animator.hasModeFlag(8) || Animator.hasModeFlag(4) && getState() != 0)
            return 6;
        boolean targetOk;
        // Target mode 0 or 2 needs no target. Mode 1 needs a non-null actor whose isFoe() is
        // true. Any other value refuses with code 2.
        switch(getTargetMode())
        {
        case 0:
        case 2:
            targetOk = true;
            break;

        case 1:
            if(actor == null)
                return 18;
            targetOk = actor.isFoe();
            break;

        default:
            targetOk = false;
            break;
        }
        if(!targetOk)
            return 2;
        // Both this sprite's own cooldown and the shared class-wide one must be over.
        if(!isReady() || !isCooldownOver())
            return 1;
        // Uses >=, so a value equal to the leader's HP already refuses.
        if(getMaxDamage() >= Actor.leader.body.getHp() || getMana() >= Actor.leader.body.getHp())
            return 5;
        // Here > is used, so equality passes: with MP 30, a value of 30 is allowed and 31 returns
        // 4. getMinDamage reads record offset 25, while the range compared is the instance field.
        if(getMinDamage() > Actor.leader.body.getMp() || getRange() > Actor.leader.body.getMp())
            return 4;
        return 0;
    }

    /**
     * Reads a 14-byte saved record (2+1+4+2+1+4) starting at offset and returns the offset just
     * past it: starting at 10 returns 24.
     */
    int readFrom(byte bytes[], int offset, int ownerId)
    {
        // Field order is id, level, cooldownMax, range, pointsBonus, cooldown.
        id = GLLib.readUShort(bytes, offset);
        int pos = offset + 2;
        level = GLLib.readUByte(bytes, pos);
        pos++;
        cooldownMax = GLLib.readInt(bytes, pos);
        pos += 4;
        range = GLLib.readShort(bytes, pos);
        pos += 2;
        pointsBonus = GLLib.readUByte(bytes, pos);
        pos++;
        cooldown = GLLib.readInt(bytes, pos);
        pos += 4;
        // The record is found by the restored id, and only icon and name are taken from it; cost
        // and hint are not set here.
        dataIndex = findRecord(id);
        imageId = readIcon(dataIndex);
        frame = 2;
        name = readName(dataIndex);
        // A running cooldown is registered so that updateCooldowns resumes counting it down.
        if(cooldown > 0)
            trackCooldown(this);
        // Kind 0 sets bit 1, which isSolid reports.
        if(getKind() == 0)
            flags |= 1;
        // Both visibility bits are set, so isVisibleNow is true whatever the leader's body.kind.
        flags |= 0x4000000;
        flags |= 0x8000000;
        this.ownerId = ownerId;
        return pos;
    }

    @Override
    void startCooldown()
    {
        // super.startCooldown restarts this sprite's own cooldown and registers it. The shared
        // skill cooldown is then restarted as well.
        super.startCooldown();
        refreshCooldowns();
    }

    @Override
    int canUse(Actor actor)
    {
        return computeStatus(actor);
    }

    @Override
    void drawCooldownOverlay(Graphics g, int x, int y)
    {
        // Shows the own cooldown while it is running and longer than the shared remainder,
        // otherwise the shared one. Example: own 3000 and shared 1000 draw the own; own 500 and
        // shared 1000 draw the shared.
        if(!isReady() && cooldown > cooldownTimer)
            CGame.drawCooldown(g, cooldownMax, cooldown, x, y);
        else
        if(!isCooldownOver())
            CGame.drawCooldown(g, cooldownDuration, cooldownTimer, x, y);
    }

    final int getState()
    {
        return readState(dataIndex);
    }

    /**
     * Reads the byte at record offset 4, the same field readTitleIndex reads.
     */
    final int getTitleIndex()
    {
        return readTitleIndex(dataIndex);
    }

    final int getTier()
    {
        return readTier(dataIndex);
    }

    final int getLevel()
    {
        return level;
    }

    final int getWeight()
    {
        return readWeight(dataIndex);
    }

    final int getDuration()
    {
        return readDuration(dataIndex);
    }

    final int getKind()
    {
        return readKind(dataIndex);
    }

    final int getTargetMode()
    {
        return readTargetMode(dataIndex);
    }

    final int getMinDamage()
    {
        // Reads record offset 25.
        return readBaseCost(dataIndex);
    }

    final int getMaxDamage()
    {
        // Reads record offset 27 through readActionBits, not the byte that getActionBits returns.
        return readActionBits(dataIndex);
    }

    final int getRange()
    {
        return range;
    }

    final int getMana()
    {
        return readDefense(dataIndex);
    }

    final int getCost()
    {
        return cost;
    }

    final int getActionBits()
    {
        // Reads record offset 35 through readSpeed.
        return readSpeed(dataIndex);
    }

    final String getTitle()
    {
        // Indexes TEXT_IDS by the leader's body.jobId.
        return CGame.getString(TEXT_IDS[Actor.leader.body.jobId][getTitleIndex()]);
    }

    final String getWarning()
    {
        // Empty when pointsBonus exceeds the leader's level, when level equals getTier, or when
        // CGame.checkSkill accepts this sprite; otherwise it returns pack text (1, 21).
        return pointsBonus > Actor.leader.body.level || level == getTier() || CGame.checkSkill(this) ? "" : CGame.getPackText(1, 21);
    }

    final int getPointsBonusValue()
    {
        return pointsBonus;
    }

    final String getDescriptionLine()
    {
        // Concatenates title, name, pack text 2 for the icon id and the warning, with no
        // separators.
        return getTitle() + getName() + CGame.getPackText(2, imageId) + getWarning();
    }
}
