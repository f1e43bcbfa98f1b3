package com.tencent.qqxlzhangqu;

/**
 * Skill widget backed by a shared static record table; each instance reads its fields through
 * dataIndex. load must run before any constructor or reader.
 */
class SkillSprite extends CWidgetBase
{

    static byte data[];
    static int offsets[];
    static int fileVersion;
    static int recordCount;
    static int cooldownDuration = 0;
    static int cooldownTimer = 0;
    /**
     * Indexed as [faction][getMaxHp()], so both the leader's faction and the byte at record offset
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
    int range;
    int level;
    int cost;
    int pointsBonus;

    SkillSprite()
    {
        // Bit 0x40000 makes getType() report 4, the same code createSprite maps to SkillSprite.
        flags |= 0x40000;
    }

    SkillSprite(int i)
    {
        id = i;
        // An id absent from the table gives -1, and every read below then throws
        // ArrayIndexOutOfBoundsException.
        dataIndex = findRecord(id);
        imageId = readLevel(dataIndex);
        frame = 2;
        range = readHealth(dataIndex);
        level = 0;
        cost = readCost(dataIndex);
        name = readName(dataIndex);
        hint = readDescription(dataIndex);
        pointsBonus = readGroup(dataIndex);
        cooldownMax = readMaxHp(dataIndex);
        // Sets 0x40000 so getType() returns 4 for this sprite.
        markDirty();
    }

    static final int readSpeed(int i)
    {
        return GLLib.readUnsignedByte(data, offsets[i] + 35);
    }

    static final boolean isEnabled(int i)
    {
        return readState(i) == 1;
    }

    static final void resetCooldowns()
    {
        cooldownDuration = 0;
        cooldownTimer = 0;
    }

    /**
     * Linear scan returning the first record whose id matches, or -1 when none does.
     */
    static final int findRecord(int i)
    {
        for(int j = 0; j < recordCount; j++)
            if(readId(j) == i)
                return j;

        return -1;
    }

    // Header: version, record count, then one offset per record; the rest is record data.
    static void load(byte bytes[])
    {
        // Offsets are read as unsigned shorts and count from the start of data, not of bytes. With
        // 3 records the header is 4 + 3*2 = 10 bytes, and data is bytes[10..].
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

    /**
     * Record layout: unsigned short id at 0, fixed-width fields up to byte 36, then the
     * length-prefixed name and description from byte 37.
     */
    static final int readId(int i)
    {
        return GLLib.readUnsignedShortLE(data, offsets[i] + 0);
    }

    static final int readCost(int i)
    {
        return GLLib.readByte(data, offsets[i] + 36);
    }

    static final String readName(int i)
    {
        // The unsigned short at 37 is the name's byte length, so the text starts 2 bytes later.
        int j = offsets[i] + 37;
        int length = GLLib.readUnsignedShortLE(data, j);
        return GLLib.decodeString(data, j + 2, length, "UTF-16LE");
    }

    // The description follows the length-prefixed name.
    static final String readDescription(int i)
    {
        int j = offsets[i] + 37;
        // k is where the name bytes end, minus 2. A name length of 6 puts the description length
        // at 37+2+6 = 45 and its text at 47.
        int k = j + GLLib.readUnsignedShortLE(data, j);
        int length = GLLib.readUnsignedShortLE(data, k + 2);
        return GLLib.decodeString(data, k + 2 + 2, length, "UTF-16LE");
    }

    static void unload()
    {
        data = null;
        offsets = null;
    }

    static final int readLevel(int i)
    {
        return GLLib.readByte(data, offsets[i] + 24);
    }

    static final boolean isLoaded()
    {
        return data != null;
    }

    static final int readRange(int i)
    {
        return GLLib.readUnsignedByte(data, offsets[i] + 2);
    }

    /**
     * One timer shared by every SkillSprite. It can step below zero, which isCooldownOver still
     * treats as over.
     */
    static void tickCooldown()
    {
        if(cooldownTimer > 0)
            cooldownTimer -= GLLib.frameTime;
    }

    static final int readPointsBonus(int i)
    {
        return GLLib.readUnsignedByte(data, offsets[i] + 4);
    }

    static final boolean isCooldownOver()
    {
        return cooldownTimer <= 0;
    }

    static final int readTier(int i)
    {
        return GLLib.readUnsignedByte(data, offsets[i] + 5);
    }

    static final int readWeight(int i)
    {
        return GLLib.readUnsignedByte(data, offsets[i] + 6);
    }

    static final int readDuration(int i)
    {
        return GLLib.readUnsignedShortLE(data, offsets[i] + 7);
    }

    static final int readLimit(int i)
    {
        return GLLib.readIntLE(data, offsets[i] + 9);
    }

    /**
     * Reads the 4-byte field at record offset 13.
     */
    static final int readMaxHp(int i)
    {
        return GLLib.readIntLE(data, offsets[i] + 13);
    }

    static final int readKind(int i)
    {
        return GLLib.readByte(data, offsets[i] + 17) & 0xff;
    }

    static final int readState(int i)
    {
        return GLLib.readByte(data, offsets[i] + 18);
    }

    static final int readActiveFlag(int i)
    {
        return GLLib.readByte(data, offsets[i] + 19) & 0xff;
    }

    static final int readMinDamage(int i)
    {
        return GLLib.readByte(data, offsets[i] + 20) & 0xff;
    }

    static final int readMaxDamage(int i)
    {
        return GLLib.readByte(data, offsets[i] + 21);
    }

    static final int readAgility(int i)
    {
        return GLLib.readByte(data, offsets[i] + 22);
    }

    static final int readMana(int i)
    {
        return GLLib.readByte(data, offsets[i] + 23);
    }

    static final int readBaseCost(int i)
    {
        return GLLib.readShortLE(data, offsets[i] + 25);
    }

    static final int readActionBits(int i)
    {
        return GLLib.readShortLE(data, offsets[i] + 27);
    }

    static final int readHealth(int i)
    {
        return GLLib.readShortLE(data, offsets[i] + 29);
    }

    static final int readDefense(int i)
    {
        return GLLib.readShortLE(data, offsets[i] + 31);
    }

    static final int readSlot(int i)
    {
        return GLLib.readByte(data, offsets[i] + 33);
    }

    static final int readGroup(int i)
    {
        return GLLib.readUnsignedByte(data, offsets[i] + 34);
    }

    final boolean isIdle()
    {
        return getState() == 0;
    }

    final void refreshCooldowns()
    {
        // Both shared fields get the record's offset-9 value, so the shared countdown restarts at
        // its full length. drawIcon uses duration as the total and timer as the remainder.
        int i = readLimit(dataIndex);
        cooldownDuration = i;
        i = readLimit(dataIndex);
        cooldownTimer = i;
    }

    boolean hasFlag(int i)
    {
        return (getActionBits() & 1 << i) != 0;
    }

    final boolean isActive()
    {
        return getActiveFlag() == 1;
    }

    final void markDirty()
    {
        flags |= 0x40000;
    }

    // Returns 0 when the skill can be used, otherwise a reason code.
    int computeStatus(Actor actor)
    {
        if(Actor.leader == null || Actor.leader.isDown())
            return 14;
        if(getState() != 0 && !Actor.leader.hasFrames())
            return 15;
        // && binds tighter, so flag 8 always blocks, and flag 4 blocks only when getState() is
        // non-zero.
        if(Animator.hasModeFlag(8) || Animator.hasModeFlag(4) && getState() != 0)
            return 6;
        boolean flag;
        // Active flag 0 or 2 needs no target. Flag 1 needs a non-null actor whose isFoe() is
        // true. Any other value refuses with code 2.
        switch(getActiveFlag())
        {
        case 0: // '\0'
        case 2: // '\002'
            flag = true;
            break;

        case 1: // '\001'
            if(actor == null)
                return 18;
            flag = actor.isFoe();
            break;

        default:
            flag = false;
            break;
        }
        if(!flag)
            return 2;
        if(!isReady() || !isCooldownOver())
            return 1;
        // Uses >=, so a value equal to the leader's rank already refuses.
        if(getMaxDamage() >= Actor.leader.body.getStat0() || getMana() >= Actor.leader.body.getStat0())
            return 5;
        if(getMinDamage() > Actor.leader.body.getStat4() || getRange() > Actor.leader.body.getStat4())
            return 4;
        return 0;
    }

    /**
     * Reads a 14-byte saved record (2+1+4+2+1+4) starting at i and returns the offset just past
     * it: starting at 10 returns 24. j becomes ownerId.
     */
    int readFrom(byte bytes[], int i, int j)
    {
        int k = GLLib.readUShort(bytes, i);
        id = k;
        k = i + 2;
        i = GLLib.readUByte(bytes, k);
        level = i;
        k++;
        i = GLLib.readInt(bytes, k);
        cooldownMax = i;
        k += 4;
        i = GLLib.readShort(bytes, k);
        range = i;
        k += 2;
        i = GLLib.readUByte(bytes, k);
        pointsBonus = i;
        k++;
        i = GLLib.readInt(bytes, k);
        cooldown = i;
        k += 4;
        dataIndex = findRecord(id);
        imageId = readLevel(dataIndex);
        frame = 2;
        name = readName(dataIndex);
        // A cooldown still running in the saved state is registered in the global sprite table so
        // it keeps ticking.
        if(cooldown > 0)
            trackCooldown(this);
        if(getKind() == 0)
            flags |= 1;
        // Setting both visibility bits makes isVisibleNow() true in either leader mode.
        flags |= 0x4000000;
        flags |= 0x8000000;
        ownerId = j;
        return k;
    }

    @Override
    void update()
    {
        // super.update restarts this sprite's own cooldown and registers it. The shared skill
        // cooldown is then restarted as well.
        super.update();
        refreshCooldowns();
    }

    @Override
    int canUse(Actor actor)
    {
        return computeStatus(actor);
    }

    @Override
    void drawIcon(Graphics g, int i, int j)
    {
        // Shows the per-sprite cooldown while more of it remains than of the shared one, otherwise
        // the shared one while it runs.
        if(!isReady() && cooldown > cooldownTimer)
            CGame.drawCooldown(g, cooldownMax, cooldown, i, j);
        else
        if(!isCooldownOver())
            CGame.drawCooldown(g, cooldownDuration, cooldownTimer, i, j);
    }

    final int getState()
    {
        return readRange(dataIndex);
    }

    /**
     * Reads the byte at record offset 4, the same field readPointsBonus reads.
     */
    final int getMaxHp()
    {
        return readPointsBonus(dataIndex);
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

    final int getActiveFlag()
    {
        return readState(dataIndex);
    }

    final int getMinDamage()
    {
        return readBaseCost(dataIndex);
    }

    final int getMaxDamage()
    {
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
        return readSpeed(dataIndex);
    }

    /**
     * Requires Actor.leader to be non-null.
     */
    final String getTitle()
    {
        return CGame.getString(TEXT_IDS[Actor.leader.body.jobId][getMaxHp()]);
    }

    final String getWarning()
    {
        // Empty when pointsBonus exceeds the leader's level, level equals the tier, or
        // CGame.checkSkill accepts the skill. Otherwise a pack text is shown.
        return pointsBonus > Actor.leader.body.level || level == getTier() || CGame.checkSkill(this) ? "" : CGame.getPackText(1, 21);
    }

    final int getPointsBonusValue()
    {
        return pointsBonus;
    }

    final String getDescriptionLine()
    {
        return getTitle() + getName() + CGame.getPackText(2, imageId) + getWarning();
    }
}
