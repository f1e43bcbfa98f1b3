/*
 * Holds a skill record table shared by all instances, and wraps one record as a widget whose use
 * depends on the leader's level, game mode and two cooldowns. load() splits a blob into a
 * per-record offset table and a data array. The static readers index that array by record
 * position, so load must run before any constructor or reader, and unload leaves them unusable.
 * Each instance resolves its id to a record position once and then shares the per-record cooldown
 * timer and use count with every other instance of that record. cooldownTimer and cooldownDuration
 * form one cooldown across all skills. canUse goes through useAction and pickAction, and only a
 * result of 0 starts both cooldowns.
 */
package com.tencent.qqxlzhangqu;

class Skill2 extends CWidgetBase
{
    /**
     * Record payload after the offset table; offsets[i] is where record i starts inside it, so
     * every static reader takes a record position, not an id.
     */
    static byte[] bytes;
    static int[] offsets;
    static int version;
    static int count;
    /**
     * Single cooldown shared by every skill: refreshCooldown sets it from the used skill's shared
     * value, tickCooldown counts it down and isCooldownOver reads it, while cooldownDuration keeps
     * the starting value so the overlay can draw progress.
     */
    static int cooldownTimer;
    static int cooldownDuration;
    /**
     * Sized by load to the record count, so all instances of one record share one use count and
     * one cooldown timer.
     */
    static short[] useCounts;
    static int[] cooldownTimers;
    int points;
    int kind;

    Skill2()
    {
        flags |= 65536;
    }

    Skill2(int id, int ownerId, int points, int kind)
    {
        this.id = id;
        // Resolved first because every later field read goes through dataIndex; an id absent from
        // the table gives -1.
        dataIndex = findIndex(id);
        frame = 0;
        imageId = getIcon(dataIndex);
        name = getName(dataIndex);
        hint = getDescription(dataIndex);
        cooldown = 0;
        cooldownMax = getCooldownValue();
        this.points = points;
        this.ownerId = ownerId;
        this.kind = kind;
        // Runs last because loadFlags replaces flags wholesale with the record's flags plus fixed
        // bits.
        loadFlags();
    }

    /**
     * Linear scan by id that returns the first matching position, or -1 when the id is absent or
     * the table has no records.
     */
    static final int findIndex(int id)
    {
        for (int index = 0; index < count; ++index)
        {
            if (getId(index) == id)
            {
                return index;
            }
        }

        return -1;
    }

    static void load(byte[] source)
    {
        // Header is two little-endian shorts, version then record count, followed by count
        // unsigned 16-bit offsets; e.g. count 3 puts the offsets at bytes 4..9 and the payload
        // from byte 10.
        version = GLLib.readShortLE(source, 0);
        count = GLLib.readShortLE(source, 2);
        offsets = new int[count];
        useCounts = new short[count];
        cooldownTimers = new int[count];
        int pos = 4;
        for (int index = 0; index < count; ++index)
        {
            offsets[index] = GLLib.readUnsignedShortLE(source, pos);
            pos += 2;
        }

        // Offsets are relative to this copied payload, not to source.
        bytes = new byte[source.length - pos];
        System.arraycopy(source, pos, bytes, 0, bytes.length);
    }

    static final int getId(int index)
    {
        // Record layout: id u16 at +0, price u16 at +3, icon +5, min level +6, max level +7,
        // cooldown +8, shared cooldown +9, kind +10, flags u16 at +11, then name and description
        // as length-prefixed strings from +13.
        return GLLib.readUnsignedShortLE(bytes, offsets[index] + 0);
    }

    static final int getRecordPrice(int index)
    {
        return GLLib.readUnsignedShortLE(bytes, offsets[index] + 3);
    }

    static final int getIcon(int index)
    {
        return GLLib.readUnsignedByte(bytes, offsets[index] + 5);
    }

    static final int getMinLevel(int index)
    {
        return GLLib.readUnsignedByte(bytes, offsets[index] + 6);
    }

    static void unload()
    {
        bytes = null;
        offsets = null;
        useCounts = null;
        cooldownTimers = null;
    }

    static final int getMaxLevel(int index)
    {
        return GLLib.readUnsignedByte(bytes, offsets[index] + 7);
    }

    static final boolean isLoaded()
    {
        return bytes != null;
    }

    static final int getCooldown(int index)
    {
        // The stored byte is scaled by 1000, e.g. 3 becomes 3000, which is then counted down by
        // GLLib.frameTime.
        return GLLib.readUnsignedByte(bytes, offsets[index] + 8) * 1000;
    }

    static void tickCooldown()
    {
        if (cooldownTimer > 0)
        {
            // Can pass below zero; isCooldownOver treats any value <= 0 as finished.
            cooldownTimer -= GLLib.frameTime;
        }
    }

    static final int getSharedCooldown(int index)
    {
        return GLLib.readUnsignedByte(bytes, offsets[index] + 9) * 1000;
    }

    static final boolean isCooldownOver()
    {
        return cooldownTimer <= 0;
    }

    static final int getKindOf(int index)
    {
        return GLLib.readUnsignedByte(bytes, offsets[index] + 10);
    }

    static final int getRecordFlags(int index)
    {
        return GLLib.readUnsignedShortLE(bytes, offsets[index] + 11);
    }

    static final String getName(int index)
    {
        int pos = offsets[index] + 13;
        int length = GLLib.readUnsignedShortLE(bytes, pos);
        return GLLib.decodeString(bytes, pos + 2, length, "UTF-16LE");
    }

    static final String getDescription(int index)
    {
        int pos = offsets[index] + 13;
        // skip the name string (length prefix plus characters)
        pos += GLLib.readUnsignedShortLE(bytes, pos) + 2;
        // The skip adds the prefix value directly, so the prefix counts bytes; e.g. a name prefix
        // of 10 puts the description prefix at +25.
        int length = GLLib.readUnsignedShortLE(bytes, pos);
        return GLLib.decodeString(bytes, pos + 2, length, "UTF-16LE");
    }

    static String getNameById(int id)
    {
        return getName(findIndex(id));
    }

    static String getDescriptionById(int id)
    {
        return getDescription(findIndex(id));
    }

    static final void resetCooldowns()
    {
        cooldownDuration = 0;
        cooldownTimer = 0;
    }

    static final void resetUseCounts()
    {
        for (int index = 0; index < count; ++index)
        {
            useCounts[index] = 0;
        }
    }

    static final void resetTimers()
    {
        for (int index = 0; index < count; ++index)
        {
            cooldownTimers[index] = 0;
        }
    }

    /**
     * Returns the first Skill2 in Animator.bagSlots whose record kind equals skillKind and that
     * still has points, or null; findActiveIndex applies the same test and returns the slot index
     * or -1.
     */
    static final CWidgetBase findActive(int skillKind)
    {
        CWidgetBase[] widgets = Animator.bagSlots;

        for (int index = 0; index < widgets.length; ++index)
        {
            if (widgets[index] != null && widgets[index].isSkill2() && ((Skill2)widgets[index]).getKindValue() == skillKind && ((Skill2)widgets[index]).getPoints() > 0)
            {
                return widgets[index];
            }
        }

        return null;
    }

    static final int findActiveIndex(int skillKind)
    {
        CWidgetBase[] widgets = Animator.bagSlots;

        for (int index = 0; index < widgets.length; ++index)
        {
            if (widgets[index] != null && widgets[index].isSkill2() && ((Skill2)widgets[index]).getKindValue() == skillKind && ((Skill2)widgets[index]).getPoints() > 0)
            {
                return index;
            }
        }

        return -1;
    }

    @Override
    int getPrice()
    {
        return getRecordPrice(dataIndex);
    }

    int pickAction(Actor actor)
    {
        // Result codes: 14 when there is no usable leader, 17 when the leader's level is outside
        // the record's inclusive range, otherwise the chain below.
        if (Actor.leader == null || Actor.leader.isDown())
        {
            return 14;
        }
        else if (Actor.leader.body.level >= getMinLevel() && Actor.leader.body.level <= getMaxLevel())
        {
            // Checked in order: 21 when actor is the leader and the widget is not selectable or
            // not visible, 7 when mode flag 2 is set, 9 in auto mode unless stunned, 0 when both
            // the record timer and the global cooldown have run out, else 11. E.g. leader level 12
            // with range 10..15 reaches this chain.
            return actor == Actor.leader && (!isSelectable() || !isVisibleNow()) ? 21 : (Animator.hasModeFlag(2) ? 7 : (Actor.isAutoMode() && !isStunned() ? 9 : (isReady() && isCooldownOver() ? 0 : 11)));
        }
        else
        {
            return 17;
        }
    }

    int useAction(Actor actor, boolean auto)
    {
        int result;
        // Kinds 5 and 59 fire their handlers at once, skipping the level and cooldown checks and
        // startCooldown.
        switch (getKindValue())
        {
            case 5:
                CGame.triggerSkill5();
                result = 13;
                break;
            case 59:
                CGame.triggerSkill59();
                result = 22;
                break;
            default:
                result = pickAction(actor);

                // Only a 0 from pickAction starts cooldowns and casts; every other code is just
                // returned.
                if (result == 0)
                {
                    startCooldown();
                    CGame.castSkill(ownerId, auto);
                }
                break;
        }

        return result;
    }

    @Override
    void draw(Graphics graphics, int x, int y)
    {
        CGame.drawSkillIcon(graphics, frame, imageId, x, y, points);
    }

    @Override
    void startCooldown()
    {
        // Restarts the per-record timer shared by every instance of this record, then sets the
        // global cooldown from this record.
        cooldownTimers[dataIndex] = cooldownMax;
        trackCooldown(this);
        refreshCooldown();
    }

    @Override
    int canUse(Actor actor)
    {
        return useAction(actor, false);
    }

    @Override
    void drawDefault(Graphics graphics, int x, int y)
    {
        // Shows the shared per-record use count instead of this instance's points.
        CGame.drawSkillIcon(graphics, 0, imageId, x, y, useCounts[dataIndex]);
    }

    @Override
    void updateCooldown()
    {
        if (cooldownTimers[dataIndex] > 0)
        {
            cooldownTimers[dataIndex] -= GLLib.frameTime;
        }
    }

    @Override
    void drawCooldownOverlay(Graphics graphics, int x, int y)
    {
        // Draws whichever cooldown ends later: the record timer while it runs and exceeds the
        // global one, else the global timer if it runs. E.g. record 4000 and global 1000 draws the
        // record timer against cooldownMax.
        if (!isReady() && cooldownTimers[dataIndex] > cooldownTimer)
        {
            CGame.drawCooldown(graphics, cooldownMax, cooldownTimers[dataIndex], x, y);
        }
        else if (!isCooldownOver())
        {
            CGame.drawCooldown(graphics, cooldownDuration, cooldownTimer, x, y);
        }
    }

    @Override
    boolean isReady()
    {
        return cooldownTimers[dataIndex] <= 0;
    }

    final int getMinLevel()
    {
        return getMinLevel(dataIndex);
    }

    final int getMaxLevel()
    {
        return getMaxLevel(dataIndex);
    }

    final int getCooldownValue()
    {
        return getCooldown(dataIndex);
    }

    final int getSharedCooldownValue()
    {
        return getSharedCooldown(dataIndex);
    }

    final void refreshCooldown()
    {
        cooldownDuration = getSharedCooldownValue();
        cooldownTimer = getSharedCooldownValue();
    }

    final void setPoints(int points)
    {
        this.points = points;
    }

    final int addUseCount(int amount)
    {
        // Short arithmetic wraps past 32767.
        useCounts[dataIndex] = (short)(useCounts[dataIndex] + (short)amount);
        return useCounts[dataIndex];
    }

    final int getKindValue()
    {
        return getKindOf(dataIndex);
    }

    final int addPoints(int amount)
    {
        points += amount;
        return points;
    }

    final int getPoints()
    {
        return points;
    }

    @Override
    int getDisplayCount()
    {
        return points;
    }

    final void loadFlags()
    {
        // Record flags are 16 bits, so the three bits ORed in above them never overlap record
        // data.
        flags = getRecordFlags(dataIndex);
        flags |= 65536;
        flags |= 67108864;
        flags |= 134217728;
    }

    /**
     * True only when the kind passed to the constructor is 0.
     */
    boolean isNotBoss()
    {
        return kind == 0;
    }

    final String describe()
    {
        return CGame.formatSkillInfo(getFrame(), getImageId(), getPoints());
    }
}
