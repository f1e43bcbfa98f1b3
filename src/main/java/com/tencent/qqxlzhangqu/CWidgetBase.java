/*
 * Base class for game objects shown as widgets. createSprite picks a subclass from
 * CGame.getObjectType. The flags bit field records both the object's kind (bits 0x10000 to
 * 0x100000, read back by getType) and the state bits tested by the is* methods. Cooldowns flow
 * through shared static state: startCooldown refills a widget's countdown and registers it in
 * coolingWidgets. Each updateCooldowns call then ticks every registered widget by GLLib.frameTime,
 * frees its slot once ready, and ticks the class-wide timers of Skill2 and SkillSprite.
 */
package com.tencent.qqxlzhangqu;

/**
 * Base for skill and role widgets. coolingWidgets is a fixed global table of widgets whose
 * cooldowns are still running.
 */
abstract class CWidgetBase
{

    static CWidgetBase coolingWidgets[];
    /**
     * Bit field: low bits feed isSolid, isBlocking and the other state checks, bits 0x10000 to
     * 0x100000 mark the kind, and 0x4000000 and 0x8000000 feed isVisibleNow.
     */
    int flags;
    int typeCode;
    int ownerId;
    int actionMask;
    int actionParam;
    int frame;
    int imageId;
    int slotIndex;
    boolean hidden = false;
    boolean interactive = true;
    int hpPercent = 100;
    /**
     * Remaining cooldown; it drops by GLLib.frameTime on each updateCooldown and may go below
     * zero, which isReady still treats as ready.
     */
    int cooldown;
    int cooldownMax;
    String displayText;
    String name;
    String hint;
    int targetIndex;
    int dataIndex;
    int id;
    int zOrder;

    CWidgetBase()
    {
        targetIndex = -1;
    }

    /**
     * Id 0 short-circuits to a default-constructed Skill2 with no type lookup. Every other id goes
     * through mapCategory and gets the subclass for its category, with -1 for the remaining
     * constructor arguments.
     */
    static CWidgetBase createSprite(int id)
    {
        if(id == 0)
            return new Skill2();
        // Unknown types (-1) have no widget class here, so null is returned.
        switch(mapCategory(id))
        {
        case 10:
            return new NameTable(id);

        case 9:
            return new Skill(id, -1);

        case 4:
            return new SkillSprite(id);

        case 2:
            return new Skill2(id, -1, -1, -1);

        case 3:
            return new Role(id, -1, -1, -1);
        }
        return null;
    }

    /**
     * Passes categories 2, 3, 4, 9 and 10 through unchanged and folds every other object type to
     * -1, so createSprite's switch sees only a known category or -1.
     */
    static int mapCategory(int id)
    {
        switch(CGame.getObjectType(id))
        {
        default:
            return -1;

        case 2:
            return 2;

        case 3:
            return 3;

        case 9:
            return 9;

        case 10:
            return 10;

        case 4:
            return 4;
        }
    }

    static void initCooldowns()
    {
        // Must run before trackCooldown or updateCooldowns; both index coolingWidgets without a null
        // check on the array.
        coolingWidgets = new CWidgetBase[10];
        for(int i = 0; i < 10; i++)
            coolingWidgets[i] = null;

    }

    static void updateCooldowns()
    {
        // Example: a widget with cooldown 500 and frameTime 100 stays registered for five calls.
        // On the fifth its cooldown reaches 0, isReady turns true and its slot is set to null for
        // reuse.
        for(int i = 0; i < coolingWidgets.length; i++)
            if(coolingWidgets[i] != null)
            {
                coolingWidgets[i].updateCooldown();
                if(coolingWidgets[i].isReady())
                    coolingWidgets[i] = null;
            }

        // The shared timers are ticked even when no widget is registered.
        Skill2.tickCooldown();
        SkillSprite.tickCooldown();
    }

    // Puts the widget in the first free slot unless one with the same id is already tracked.
    static void trackCooldown(CWidgetBase widget)
    {
        if(widget == null)
            return;
        // i remembers the first free slot, but the loop still scans all 10 entries, so a duplicate
        // id in a later slot still causes a return. With no free slot and no duplicate, i stays -1
        // and the widget is not tracked.
        int i = -1;
        for(int j = 0; j < 10; j++)
        {
            if(coolingWidgets[j] == null && i == -1)
                i = j;
            if(coolingWidgets[j] != null && coolingWidgets[j].getId() == widget.getId())
                return;
        }

        if(i != -1)
            coolingWidgets[i] = widget;
    }

    int getPrice()
    {
        return 0;
    }

    // The count shown on a shortcut slot; only stacks (Skill2) have one.
    int getDisplayCount()
    {
        return 0;
    }

    final void setFlag(int flag)
    {
        flags |= flag;
    }

    final void clearFlag(int flag)
    {
        flags &= ~flag;
    }

    final void setActionMask(int mask)
    {
        actionMask = mask;
    }

    final void setActionParam(int param)
    {
        actionParam = param;
    }

    final String getName()
    {
        return name;
    }

    final int getId()
    {
        return id;
    }

    final int getDataIndex()
    {
        return dataIndex;
    }

    final int getOwnerId()
    {
        return ownerId;
    }

    final int getFrame()
    {
        return frame;
    }

    final int getImageId()
    {
        return imageId;
    }

    /**
     * Kind bits are tested in a fixed order, so if several were set the first wins: SkillSprite,
     * Skill2, Role, Skill, NameTable. The codes match those from mapCategory, and an object with
     * no kind bit gives -1.
     */
    final int getType()
    {
        return isSkillSprite() ? 4 : isSkill2() ? 2 : isRole() ? 3 : isSkill() ? 9 : isNameTable() ? 10 : -1;
    }

    final boolean isSolid()
    {
        return (flags & 1) != 0;
    }

    final boolean isSelectable()
    {
        return (flags & 0x40) != 0;
    }

    final boolean isBlocking()
    {
        return (flags & 4) != 0;
    }

    final boolean isDirectional()
    {
        return (flags & 8) != 0;
    }

    final boolean isSpecial()
    {
        return (flags & 0x20000000) != 0;
    }

    final boolean isTargetable()
    {
        return (flags & 0x10) != 0;
    }

    String getHint()
    {
        return hint;
    }

    void draw(Graphics g, int x, int y)
    {
        CGame.drawSprite(g, frame, imageId, x, y);
    }

    void startCooldown()
    {
        // Restarts the cooldown at full length and registers the widget so updateCooldowns counts it
        // down.
        cooldown = cooldownMax;
        trackCooldown(this);
    }

    final boolean isStunned()
    {
        return (flags & 0x80) != 0;
    }

    /**
     * Needs both the role kind bit and bit 0x200; bit 0x200 on any other kind gives false.
     */
    final boolean isMovable()
    {
        return isRole() && (flags & 0x200) != 0;
    }

    final boolean isLocked()
    {
        return (flags & 0x8000) != 0;
    }

    final boolean isInvisible()
    {
        return (flags & 0x4000) != 0;
    }

    final boolean isSkill2()
    {
        return (flags & 0x10000) != 0;
    }

    final boolean isRole()
    {
        return (flags & 0x20000) != 0;
    }

    final boolean isSkillSprite()
    {
        return (flags & 0x40000) != 0;
    }

    boolean isHiddenFlag()
    {
        return (flags & 0x2000) != 0;
    }

    final boolean isSkill()
    {
        return (flags & 0x80000) != 0;
    }

    final boolean isNameTable()
    {
        return (flags & 0x100000) != 0;
    }

    final int getFlags()
    {
        return flags;
    }

    final boolean isVisibleNow()
    {
        // Chooses which visibility bit applies from the leader's body.kind: 0x8000000 when it is
        // non-zero, 0x4000000 when it is zero.
        return Actor.leader.body.kind != 0 ? (flags & 0x8000000) != 0 : (flags & 0x4000000) != 0;
    }

    final int getActionMask()
    {
        return actionMask;
    }

    final int getActionParam()
    {
        return actionParam;
    }

    /**
     * Masks 8, 9 and 10 count as skill actions and fail all four can* checks unless
     * CGame.gameState is 4. Example: mask 8 has bit 8 set, yet canMove is false outside state 4;
     * mask 0x28 is not a skill action, so canAttack and canMove both hold.
     */
    final boolean canAttack()
    {
        return (!isSkillAction() || CGame.gameState == 4) && (getActionMask() & 0x20) != 0;
    }

    final boolean canMove()
    {
        return (!isSkillAction() || CGame.gameState == 4) && (getActionMask() & 8) != 0;
    }

    final boolean canTrade()
    {
        return (!isSkillAction() || CGame.gameState == 4) && (getActionMask() & 0x80) != 0;
    }

    final boolean canHeal()
    {
        return (!isSkillAction() || CGame.gameState == 4) && (getActionMask() & 0x10) != 0;
    }

    final boolean isSkillAction()
    {
        return getActionMask() == 8 || getActionMask() == 9 || getActionMask() == 10;
    }

    final String getLabelText()
    {
        return CGame.getPackText(getFrame(), getImageId());
    }

    abstract int canUse(Actor actor);

    void drawDefault(Graphics g, int x, int y)
    {
        draw(g, x, y);
    }

    /**
     * No clamp at zero: a cooldown of 30 with frameTime 50 becomes -20, which still counts as
     * ready.
     */
    void updateCooldown()
    {
        if(cooldown > 0)
            cooldown -= GLLib.frameTime;
    }

    /**
     * Passes the full length as the total and the remaining cooldown as the remainder; nothing is
     * drawn once ready.
     */
    void drawCooldownOverlay(Graphics g, int x, int y)
    {
        if(!isReady())
            CGame.drawCooldown(g, cooldownMax, cooldown, x, y);
    }

    boolean isReady()
    {
        return cooldown <= 0;
    }

    void drawPlaceholder(Graphics g, int x, int y)
    {
        // Draws with total and remainder both 1, a fixed ratio independent of this widget's own
        // cooldown.
        CGame.drawCooldown(g, 1, 1, x, y);
    }

}
