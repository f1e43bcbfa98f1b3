package com.tencent.qqxlzhangqu;

import javax.microedition.lcdui.Graphics;

class Actor
{
    public static byte[] buffer2;

    static int animFrame2;

    static int inputFlags;

    static int slotCount;

    static Actor leader;

    static Actor[] nearbyUnits;

    static int actorCount;

    static int[] actionTimers;

    static int idleTicks;

    static Actor focusUnit;

    public static int frameCounter = 0;

    static int activeSlot = -1;

    static int lastActivatedIndex = -1;

    static Actor currentTarget = null;

    static int castCount = 0;

    static int lastSnapX = 0;

    static int lastSnapY = 0;

    static int keyState = 0;

    static int pauseFlag = 0;

    static int pendingFlags = 0;

    static int[] slotIds = new int[5];

    static int inputAccumA = 0;

    static int inputAccumB = 0;

    static int actionCount = 0;

    static int activeLock = -1;

    static boolean disabledFlag = false;

    public int screenY;

    public int writePos;

    public byte[] extraData;

    public int actionType;

    public int[] actionState;

    public byte[] cachedBytes;

    public Animator body;

    public AnimPlayer sprite;

    public boolean alive;

    public AnimPlayer[] sprites;

    int phaseA;

    boolean blocked;

    int phaseD;

    Actor parent;

    Actor linkedUnit;

    boolean clampX;

    int flags;

    public AnimPlayer animation;

    public int actorType;

    public int facing;

    public int posX;

    public int posY;

    public int velX;

    public int velY;

    public boolean visible;

    public int flags2;

    public int countM;

    public int[] counters;

    public int state;

    public int direction;

    public int animIndex;

    public Actor attached;

    public int actionCount2;

    public int iconIndex;

    public int screenX;

    public Stage listener = null;

    public int actionCodeA = -1;

    public int actionCodeB = -1;

    public int actionIndex2 = -1;

    public int actionSlot = 1;

    public int countdown = 0;

    boolean actionDone = false;

    public int pendingTarget = -1;

    public int tileX = -1;

    public int tileY = -1;

    public String label = "";

    AnimPlayer bodySprite = null;

    void tick2()
    {
        onStepA();

        updateByMode();

        clearMotion();

        // The target follows the position only after this tick's motion has been applied and
        // cleared.
        if (this == currentTarget)
        {
            setTarget(posX, posY);
        }
    }

    final void onStepA()
    {
    }

    void updateByMode()
    {
        switch (state)
        {
        case 0:
            onModeZero();
            break;
        default:
            break;
        }
    }

    final void onModeZero()
    {
    }

    final void resetIdleState()
    {
        setStateOnly(0);
    }

    final void onAfterMove()
    {
    }

    void refreshSpriteIndex()
    {
        // The animation is set only when the upgrade stage changes, so it is not restarted every
        // tick.
        if (counters[1] != CGame.getUpgradeStage(counters[0]))
        {
            counters[1] = CGame.getUpgradeStage(counters[0]);
            setAnim(computeSpriteIndex(), -1);
        }
    }

    int computeSpriteIndex()
    {
        return CGame.getUpgradeFrame(counters[2], counters[0]);
    }

    final void onFlagsCleared()
    {
    }

    final void refreshLabels()
    {
        int index = counters[0];
        int stage = counters[1];
        int[] stages = CGame.stageTable;
        int[] levels = CGame.levelTable;
        int[] statuses = CGame.statusTable;
        int[] readyFlags = CGame.readyTable;
        int[] timers = CGame.timerTable;

        // counters[6] selects the second set of tables
        if (counters[6] == 1)
        {
            stages = CGame.stageTableAlt;
            levels = CGame.levelTableAlt;
            statuses = CGame.statusTableAlt;
            readyFlags = CGame.readyTableAlt;
            timers = CGame.timerTableAlt;
        }

        // As above, setAnim only runs on a stage change so a playing animation is not restarted.
        if (counters[1] != stages[index])
        {
            counters[1] = stages[index];
            stage = counters[1];
            int frame = mapAnimFrame(index, stage);
            setAnim(frame, -1);
        }

        if (counters[2] != levels[index] || counters[3] != statuses[index] || counters[4] != readyFlags[index])
        {
            counters[2] = levels[index];
            counters[3] = statuses[index];
            counters[4] = readyFlags[index];
        }

        int textId = -1;

        // Status 2 shows a fixed text with no cost. Status 1 picks a text by slot index and fills
        // %i with the cost.
        if (counters[3] == 2)
        {
            textId = 2178;
        }
        else if (counters[3] == 1 && index == 0)
        {
            textId = 2184;
        }
        else if (counters[3] == 1 && index == 1)
        {
            textId = 2185;
        }

        int cost;

        if (counters[6] == 0)
        {
            cost = CGame.costTable[index];
        }
        else
        {
            cost = CGame.costTableAlt[index];
        }

        String costText;

        if (counters[3] == 1)
        {
            costText = CGame.replaceToken(CGame.getText(textId), "%i", TextUtil.formatNumber(cost));
        }
        else if (counters[3] == 2)
        {
            costText = CGame.getText(textId);
        }
        else
        {
            costText = "";
        }

        String timeText = "";
        String iconText;

        if (counters[3] == 1)
        {
            if (timers[0] > 0 && index == 0)
            {
                timeText = CGame.formatTime(timers[0]);
            }

            if (timers[1] > 0 && index == 1)
            {
                timeText = CGame.formatTime(timers[1]);
            }

            // The icon is hidden while the current state is either of the two skip-label states;
            // the icon frame is 11 when counters[4] is positive, otherwise 13.
            if (!CGame.skipLabelState.equals(CGame.currentState.getName())
                && !CGame.skipLabelStateAlt.equals(CGame.currentState.getName()))
            {
                iconText = CGame.iconText(4, counters[4] > 0 ? 11 : 13, 0);
            }
            else
            {
                iconText = "";
            }
        }
        else
        {
            iconText = "";
        }

        // The label always has three lines (icon, time, cost); empty lines are kept so the lines
        // stay in the same place.
        label = iconText + "\n" + timeText + "\n" + costText;

        int titleId = CGame.getSlotTextId(index, stage);

        if (stage != 0 && stage != 0)
        {
            if (counters[6] == 0)
            {
                // Slots past stage 0 get the level number put in for %l.
                CGame.slotTitles[index] = CGame.replaceToken(CGame.getText(titleId), "%l", Integer.toString(counters[2]));
            }
            else
            {
                CGame.slotTitlesAlt[index] = CGame.replaceToken(CGame.getText(titleId), "%l", Integer.toString(counters[2]));
            }
        }
        else if (counters[6] == 0)
        {
            CGame.slotTitles[index] = CGame.getText(titleId);
        }
        else
        {
            CGame.slotTitlesAlt[index] = CGame.getText(titleId);
        }
    }

    final void resetToStart()
    {
        initState();

        if (body != null)
        {
            body.setKnockedOut(false);

            // Health is raised to 1 so the restored unit does not count as dead at once.
            if (body.getHealth() <= 0)
            {
                body.setHealth(1);
            }
        }

        // Restarting places the unit one follow distance on the negative-x side of the leader.
        flags = -getFollowDistance();
        enterMoveState();
    }

    void updateFollow()
    {
        // A missing, removed or bodiless leader ends the follower here, before any code that reads
        // linkedUnit.body.
        if (linkedUnit == null || linkedUnit.isRemoved() || linkedUnit.body == null)
        {
            reset3();
        }
        else
        {
            releaseChildren();
            applyPacket();
            updateMode();
            clearMotion();
        }
    }

    final void applyPacket()
    {
        // A new packet is read only after the previous one has been cleared, so one packet is
        // handled at a time.
        if (isPacketEmpty())
        {
            extraData = readPacket();

            if (!isPacketEmpty())
            {
                actionType = GLLib.I(extraData, 1);

                switch (actionType)
                {
                case 1:
                    // The type byte is masked to 0..255 and the 16-bit fields to 0..65535, so high
                    // values are not read as negative.
                    bindTarget(getTypeId(GLLib.I(extraData, 6) & 255),
                               GLLib.M(extraData, 7));

                    Actor target = findTarget();

                    // An order aimed at a missing or busy target is discarded instead of starting
                    // the action.
                    if (target == null || target.isBusy())
                    {
                        clearPacket();
                    }
                    else
                    {
                        animIndex = SkillSprite.findRecord(GLLib.K(extraData, 4) &
                                                           '\uffff');
                        actionCount2 = GLLib.K(extraData, 2) & '\uffff';
                        readHeader(extraData);
                        changeAction(2);
                    }

                    break;
                }

                // actionType only holds the packet code while the switch runs; -1 marks that no
                // command is being decoded.
                actionType = -1;
            }
        }
    }

    void updateMode()
    {
        if (tickPacketTimeout())
        {
            enterMoveState();
        }
        else
        {
            switch (state)
            {
            case 0:
                updateWander();
                break;
            case 1:
                updateChase();
                break;
            case 2:
                updateAttack();
                break;
            case 3:
                updateReturn();
            }
        }
    }

    final void updateWander()
    {
        if (isTargetFar())
        {
            changeAction(1);
        }

        if (isAnimFinished())
        {
            playAnim(0, -1);
        }

        // phaseD counts down by GLLib.qQ each tick; when it goes negative a one-shot animation
        // plays and the countdown restarts at 5000.
        phaseD -= GLLib.qQ;

        if (phaseD < 0)
        {
            int randomAnim = GLLib.et(0, 3);
            playAnim(randomAnim + 1, 1);
            phaseD = 5000;
        }
    }

    final void updateChase()
    {
        snapToTarget();
        int targetX = linkedUnit.posX;
        byte signX = -1;

        if (flags >= 0)
        {
            signX = 1;
        }

        int absX = flags;

        if (flags < 0)
        {
            absX = -flags;
        }

        // Offsets are in whole units and positions in 8-bit fixed point, so the magnitude is
        // shifted and the sign reapplied: an offset of -32 moves the target 8192 to the left.
        targetX += (int)signX * (absX << 8);
        int targetY = linkedUnit.posY;
        byte signY = -1;

        if (phaseA >= 0)
        {
            signY = 1;
        }

        int absY = phaseA;

        if (phaseA < 0)
        {
            absY = -phaseA;
        }

        targetY += (int)signY * (absY << 8);

        if (!stepToward(targetX, targetY) && linkedUnit.state != 1)
        {
            changeAction(0);
        }
    }

    final void updateAttack()
    {
        if (handleAttackPacket())
        {
            changeAction(3);
        }
        else
        {
            playAnim(0, -1);
        }
    }

    final void updateReturn()
    {
        if (isHitFrame())
        {
            updateChildren(animIndex);
        }

        if (handleStopPacket())
        {
            changeAction(0);
        }
    }

    void enterMoveState()
    {
        changeAction(1);
    }

    void snapToTarget()
    {
        // 40960 is 160 << 8, so the smooth chase only runs within 160 units on both axes; beyond
        // that the unit is teleported.
        if (Math.abs(posX - linkedUnit.posX) <= 40960
            && Math.abs(posY - linkedUnit.posY) <= 40960)
        {
            // Direction 3 keeps the unit on the positive-x side of the leader and direction 1 on
            // the negative side; other directions keep the current offset.
            if (linkedUnit.direction == 3)
            {
                flags = getFollowDistance();
                phaseA = 0;
            }
            else if (linkedUnit.direction == 1)
            {
                flags = -getFollowDistance();
                phaseA = 0;
            }
        }
        else
        {
            // too far away: jump straight to the follow offset
            posX = linkedUnit.posX + flags;
            posY = linkedUnit.posY + phaseA;
            changeAction(0);
        }
    }

    boolean isTargetFar()
    {
        // The unit counts as out of place when the x gap exceeds (follow distance + 16) << 8, the
        // y gap exceeds 4096 (16 units), or the x gap is under 4096. For a mounted leader the x
        // limit is 64 << 8 = 16384, so only a gap between 16 and 64 units keeps it idle.
        return Math.abs(posX - linkedUnit.posX)
                > (getFollowDistance() + 16 < 0 ? -1 : 1) * (Math.abs(getFollowDistance() + 16) << 8)
            || Math.abs(posY - linkedUnit.posY) > 4096
            || Math.abs(posX - linkedUnit.posX) < 4096;
    }

    final int getFollowDistance()
    {
        // Reads linkedUnit.body with no null check, so callers must first make sure the linked
        // unit still has a body, as updateFollow does.
        return linkedUnit.body.isMounted() ? 48 : 32;
    }

    void release()
    {
        updateCommon();
        CGame.releaseSlot(counters[5]);

        switch (state)
        {
        default:

            if (this == currentTarget)
            {
                setTarget(posX, posY);
            }

            // bodySprite is set only in initFromData, so this path needs an actor built that way.
            bodySprite.advance();
            return;
        }
    }

    boolean isHidden()
    {
        return (flags2 & 128) != 0;
    }

    final void onReset()
    {
    }

    final void placeAtStoredPos()
    {
        bindTarget(counters[3], counters[4]);
    }

    void updateTimedState()
    {
        switch (counters[0])
        {
        case 0:
        case 1:
            if (actionIndex2 != -1 && !isAnimFinished())
            {
                break;
            }

            reset3();
            break;
        case 2:
            if (counters[9] != 16)
            {
                // Each tick closes half the remaining gap to counters[8], except while counters[9]
                // is still 16. From 0 toward 1000 this gives 500, 750, 875; integer division stops
                // the gap shrinking once it is a single step.
                counters[7] += (counters[8] - counters[7]) / 2;
            }

            // The check is post-decrement, so the effect lasts counters[9] + 1 ticks before
            // reset3.
            if (counters[9]-- <= 0)
            {
                reset3();
            }

            break;
        case 3:
        case 4:
        case 5:
        case 6:
            // 768 is 3 << 8: the value falls three units per tick and the actor is removed once it
            // reaches counters[8].
            counters[7] -= 768;

            if (counters[7] <= counters[8])
            {
                reset3();
            }

            break;
        }
    }

    final void restoreMode()
    {
        state = counters[3];
    }

    void checkHitPlayer()
    {
        // Only type 2 triggers with bit 0 of state set are tested; a one-shot trigger clears bit 0
        // after firing, and that stops all later tests.
        if (counters[2] != 2 || (state & 1) == 0)
        {
            return;
        }

        boolean inside = CGame.inRect(leader.posX, leader.posY, posX, posY,
                                      counters[0], counters[1]);

        if (inside)
        {
            triggerHit();
        }
        else
        {
            // -5 is ~4: leaving the area clears the latch, so the trigger can fire again on the
            // next entry.
            state &= -5;
        }
    }

    void triggerHit()
    {
        // Bit value 4 latches the trigger so it fires once per entry. A positive counters[4] also
        // requires flag 4, and counters[5] of -1 accepts any leader direction.
        if ((state & 4) == 0 && (counters[4] <= 0 || CGame.checkFlag(4)) &&
            (counters[5] == -1 || leader.direction == counters[5]))
        {
            state |= 4;

            // bit 2 marks a one-shot trigger
            if ((state & 2) != 0)
            {
                state &= -2;
            }

            // Only triggers with counters[6] of -1 dispatch an event; the others just latch.
            if (counters[6] == -1)
            {
                Stage.dispatch(counters[7], counters[8], counters[9], counters[10], counters[11]);
            }
        }
    }

    final void onDeath2()
    {
    }

    final void randomizeDirection()
    {
        direction = GLLib.et(0, 4);
        actionType = -1;
        initState();
        chooseNextState();
    }

    void updateLogic()
    {
        updateCommon();
        releaseChildren();
        readCommand();
        updateAction();
        clearMotion();

        if (this == currentTarget)
        {
            setTarget(posX, posY);
        }
    }

    final void readCommand()
    {
        // Commands are read only when nothing is pending and no action is running. An empty read
        // while walking (state 1) drops back to idle.
        if (isPacketEmpty() && !isActionActive())
        {
            extraData = readPacket();

            if (!isPacketEmpty())
            {
                actionType = GLLib.I(extraData, 1);

                switch (actionType)
                {
                case 0:
                    direction = computeDir(GLLib.K(extraData, 2),
                                           GLLib.K(extraData, 4));
                    setAction(1);
                    break;
                case 1:
                    bindTarget(getTypeId(GLLib.I(extraData, 6) & 255),
                               GLLib.M(extraData, 7));
                    animIndex = SkillSprite.findRecord(GLLib.K(extraData, 4) &
                                                       '\uffff');
                    actionCount2 = GLLib.K(extraData, 2) & '\uffff';
                    readHeader(extraData);
                    setAction(2);
                }

                actionType = -1;
            }
            else if (state == 1)
            {
                setAction(0);
            }
        }
    }

    final void updateAction()
    {
        // While frozen nothing below runs, including tickPacketTimeout.
        if (isFrozen())
        {
            return;
        }

        if (tickPacketTimeout())
        {
            chooseNextState();
            return;
        }

        switch (state)
        {
        case 1:
            updateWalk();
            break;
        case 2:
            updateRun();
            break;
        case 3:
            updateIdleCheck();
            break;
        case 5:
            updateHurt();
            break;
        case 6:
            onStunned();
            break;
        }
    }

    final void updateWalk()
    {
        if (!applyPacketMove())
        {
            playAnim(1, -1);
        }
    }

    final void updateRun()
    {
        if (handleAttackPacket())
        {
            setAction(3);
        }
        else
        {
            playAnim(4, -1);
        }
    }

    final void updateIdleCheck()
    {
        if (isHitFrame())
        {
            updateChildren(animIndex);
        }

        if (handleStopPacket())
        {
            setAction(0);
        }
    }

    final void updateHurt()
    {
        if (isAnimFinished())
        {
            setAction(6);
        }
    }

    final void onStunned()
    {
    }

    final void prepareAttack()
    {
        advanceAnim();
        setAction(5);
    }

    final void startEvade()
    {
        playAnim(3, 1);
    }

    void chooseNextState()
    {
        if (isBusy())
        {
            setAction(6);
        }
        else
        {
            setAction(0);
        }
    }

    boolean hasOwnerActor()
    {
        return actorType == 10001 && parent != null;
    }

    final void resetMode()
    {
        state = 0;
        applyStateEffects();
    }

    final void checkProximity()
    {
        switch (state)
        {
        case 0:
        {
            int distance = CGame.distance(leader.posX, leader.posY, posX, posY);

            // Entering needs the leader within 5120 (20 units), not busy and able to act; leaving
            // depends only on distance. nearbyId is not cleared on leaving.
            if (distance <= 5120 && !leader.isBusy() && leader.canAct2())
            {
                CGame.nearbyId = counters[0];
                state = 1;
            }

            break;
        }
        case 1:
            if (CGame.distance(leader.posX, leader.posY, posX, posY) > 5120)
            {
                state = 0;
            }

            break;
        default:
            break;
        }
    }

    void applyStateEffects()
    {
        // counters[3] picks the animation pair: 0 gives 4/5, 2 gives 2/3, and any other value
        // gives 0/1. The second actor always takes the next index, and a missing actor is skipped.
        int anim = 4;
        Actor first = CGame.findActor(10003, counters[4]);

        Actor second = CGame.findActor(10003, counters[5]);

        switch (counters[3])
        {
        case 0:
            break;
        case 1:
            anim = 0;
            break;
        case 2:
            anim = 2;
            break;
        default:
            anim = 0;
            break;
        }

        if (first != null)
        {
            first.setAnim(anim, -1);
        }

        if (second != null)
        {
            ++anim;
            second.setAnim(anim, -1);
        }
    }

    final int drawFrame(Graphics graphics, int ypos)
    {
        if (body != null && body.hasMarker())
        {
            CGame.drawText(graphics, CGame.fonts[0], 2, CGame.getText(973), screenX,
                           ypos, 33, false);
            // Returns the y for the next line; it moves up one font height when the marker text
            // was drawn.
            ypos -= CFont.h();
        }

        return ypos;
    }

    void setDirectionTo(int targetX, int targetY)
    {
        direction = CGame.angleToDirection(GLLib.ev(targetX - posX, targetY - posY), 2);
    }

    void applyDamage(int mode, int id, int value)
    {
        int category = CGame.getCategory(id);
        int slot = -1;
        GameSprite[] slots = null;
        int index;

        switch (category)
        {
        case 3:
            index = Role.indexOf(id);

            if (index != -1)
            {
                slot = Role.slotOf(index);
                slots = body.roleSlots;
            }

            break;
        case 9:
            index = Skill.indexOf(id);

            if (index != -1)
            {
                slot = Skill.slotOf(index);
                slots = body.skillSlots;
            }

            break;
        }

        if (slots != null)
        {
            // Mode 0 empties the slot and mode 1 installs a new Role or Skill; ids outside
            // categories 3 and 9, or not found, change nothing and skip recalc.
            switch (mode)
            {
            case 0:
                slots[slot] = null;
                break;
            case 1:
                switch (category)
                {
                case 3:
                    Role role = new Role(id, slot, 1, 1);
                    role.setPosX(value);
                    slots[slot] = role;
                    break;
                case 9:
                    slots[slot] = new Skill(id, slot);
                }

                break;
            }

            body.recalc(false);
        }
    }

    void setTargetPosition(int targetX, int targetY, int targetZ, int seq)
    {
        if (isBusy())
        {
            return;
        }

        // The destination is stored before the map check, so enterStage sees the new tile and
        // spawn direction.
        body.mapId = targetX;
        body.tileX = targetY;
        body.tileY = targetZ;
        body.spawnDir = seq;

        // Another map means a full stage change; on the same map only the sub-state is switched.
        if (body.mapId != CGame.currentMap)
        {
            CGame.changeState(3);
            body.enterStage(Stage.lookup(targetX));
        }
        else
        {
            CGame.setSubState(0, 3);
        }

        setAction2(8);
    }

    final void updateSpriteBounds(ASprite source)
    {
        int frame = mapDirFrame(counters[0], counters[1]);
        source.a(frame, -1, CGame.tmpBounds);
        counters[7] = CGame.tmpBounds[0];
        counters[8] = CGame.tmpBounds[1];
    }

    void drawByType(Graphics graphics)
    {
        switch (actorType)
        {
        case 10000:
            drawHero(graphics);
            break;
        case 10001:
            drawCompanion(graphics);
            break;
        case 10010:
            drawEffect(graphics);
            break;
        case 20000:
            drawProp(graphics);
            break;
        case 20001:
            drawDecor(graphics);
            break;
        case 20002:
            drawMarker(graphics);
            break;
        case 20003:
            drawOverlay(graphics);
            break;
        }
    }

    final void initFromData(int[] data)
    {
        flags2 = data[5];
        countM = data[6];
        body = new Animator();
        body.facing = facing;
        int dataIndex = CGame.getDataIndex(data[7]);
        int palette = CGame.getDataField(dataIndex, 2);
        body.typeIndex = CGame.getDataType(dataIndex);
        body.dataId = data[7];
        // counters has seven entries: 0 data field 3, 1 stage (starts at 0), 4 data id, 5 resource
        // slot, 6 table set.
        counters = new int[7];
        counters[4] = data[7];
        counters[1] = 0;
        counters[5] = CGame.getResourceSlot(data[7]);
        counters[0] = CGame.getDataField(dataIndex, 3);
        counters[6] = 1;
        bodySprite = new AnimPlayer(CGame.sprites[5], 0, 0);

        if (usesCommonSprite())
        {
            actionCodeA = -1;
            actionCodeB = -1;
        }
        else
        {
            actionCodeA = 3;

            // actionCodeB of -1 makes onHit load the plain sprite instead of a palette variant.
            if (CGame.isDefaultPalette(palette))
            {
                actionCodeB = -1;
            }
            else
            {
                actionCodeB = palette % 28672;
            }
        }

        actionIndex2 = counters[0];
        actionSlot = -1;
    }

    boolean tryAcquireTarget(boolean tryAcquire)
    {
        boolean acquired = false;

        // Acquiring needs an active lock, an idle actor with no running action and no focus unit.
        // Actions are capped at 15, and onNoTarget only runs when tryAcquire is set.
        if (activeLock != -1 && !isBusy() && !isActionActive() && focusUnit == null)
        {
            if (slotCount <= 0)
            {
                onNoSlots();
            }
            else if (actionCount >= 15)
            {
                onActionLimit();
            }
            else
            {
                Actor target = pickTarget();

                if (target == null)
                {
                    if (tryAcquire)
                    {
                        onNoTarget();
                    }
                }
                else
                {
                    clearPath();
                    initVelocity();
                    setCurrent(target);
                    acquired = true;
                }
            }
        }

        return acquired;
    }

    /**
     * Maps a packet vector to a direction: (0, negative) gives 0, (0, positive) gives 2, any
     * positive first value gives 1, and any negative first value gives 3. (0, 0) keeps the current
     * direction.
     */
    int computeDir(int typeId, int unitId)
    {
        int dir = 3;

        if (typeId == 0 && unitId < 0)
        {
            dir = 0;
        }
        else if (typeId == 0 && unitId > 0)
        {
            dir = 2;
        }
        else if (typeId >= 0 || unitId != 0)
        {
            if (typeId > 0 && unitId == 0)
            {
                dir = 1;
            }
            else if (typeId > 0)
            {
                dir = 1;
            }
            else if (typeId >= 0)
            {
                dir = direction;
            }
        }

        return dir;
    }

    int drawFullAlpha(Graphics graphics, int compareDelta)
    {
        return drawBar(graphics, compareDelta, 255);
    }

    void setFlags(int flags)
    {
        flags2 = flags;
    }

    void playSound(int speed, int dx, int dy)
    {
        // Speed is cut to 90%, so 1000 becomes 900, and is then split into x and y along the (dx,
        // dy) angle.
        speed = speed * 90 / 100;
        int angle = GLLib.ev(dx, dy);
        velX = CGame.projectX(angle, speed);
        velY = CGame.projectY(angle, speed);
    }

    void moveToPosition(int level, int targetX, int targetY, int targetZ)
    {
        if (body != null)
        {
            body.mapId = targetX;
            body.tileX = targetY;
            body.tileY = targetZ;
        }

        // The position only moves when the destination is the current map, but the event always
        // runs.
        if (targetX == CGame.currentMap)
        {
            // tile coordinates become 8-bit fixed point positions
            int signX = targetY < 0 ? -1 : 1;
            int absX = targetY < 0 ? -targetY : targetY;
            posX = signX * (absX << 8);
            int signY = targetZ >= 0 ? 1 : -1;
            int absY = targetZ < 0 ? -targetZ : targetZ;
            posY = signY * (absY << 8);
            setTarget2(posX, posY);
        }

        CGame.runEvent(level);
    }

    void setSpriteBounds(ASprite source)
    {
        source.a(5, -1, CGame.tmpBounds);
        counters[1] = CGame.tmpBounds[0];
        counters[2] = CGame.tmpBounds[1];
    }

    void drawShadow(Graphics graphics)
    {
        if (animation == null)
        {
            animation = new AnimPlayer(CGame.getPaletteSprite(1, 2), 0, 0);
        }

        animation.playFrom(body.getIconFrame(), -1);
        animation.setPosition(screenX, screenY);
        animation.draw(graphics);
        animation.advance();
    }

    final void initFromDataAlt(int[] data)
    {
        flags2 = data[5];
        countM = data[6];
        actionCodeA = 2;
        actionCodeB = data[7] + 1;
        actionIndex2 = data[8];
        actionSlot = -1;

        // Objects without flag 16384 are removed unless all objects are being shown.
        if (!CGame.showAllObjects && (flags2 & 16384) == 0)
        {
            reset3();
        }
    }

    /**
     * Fixed lookup: type 8 maps areas 1..7 and type 4 maps areas 1..3, for example type 8 area 3
     * gives 7. Any other pair gives 0.
     */
    int calcRange(int area, int type)
    {
        int result = 0;

        if (type == 8)
        {
            switch (area)
            {
            case 1:
                result = 5;
                break;
            case 2:
                result = 3;
                break;
            case 3:
                result = 7;
                break;
            case 4:
                result = 1;
                break;
            case 5:
                result = 6;
                break;
            case 6:
                result = 2;
                break;
            case 7:
                result = 4;
            }
        }
        else if (type == 4)
        {
            switch (area)
            {
            case 1:
                result = 3;
                break;
            case 2:
                result = 1;
                break;
            case 3:
                result = 2;
            }
        }

        return result;
    }

    final int applyPacketPosition(byte[] data, int position)
    {
        int next = parseObject(this, body, data, position);
        // parseObject fills the body's tile coordinates first; they become fixed-point positions
        // here, for example tile -2 becomes -512.
        int signX = body.tileX < 0 ? -1 : 1;
        int absX = body.tileX < 0 ? -body.tileX : body.tileX;
        posX = signX * (absX << 8);
        int signY = body.tileY >= 0 ? 1 : -1;
        int absY = body.tileY < 0 ? -body.tileY : body.tileY;
        posY = signY * (absY << 8);
        advanceAnim();
        syncPosition();
        return next;
    }

    void onHit()
    {
        ASprite source = null;

        if (actorType != 10000 && actorType != 10001 && !usesCommonSprite())
        {
            if (actorType == 20003)
            {
                source = CGame.overlaySprite;
            }
            else
            {
                // With no sprite code the method returns before any sprite is built.
                if (actionCodeA == -1)
                {
                    return;
                }

                if (actionCodeB == -1)
                {
                    source = CGame.getSprite(actionCodeA);
                }
                else
                {
                    source = CGame.getPaletteSprite(actionCodeA, actionCodeB);

                    // A palette sprite that cannot be found falls back to the plain sprite for the
                    // same code.
                    if (source == null)
                    {
                        source = CGame.getSprite(actionCodeA);
                    }
                }
            }
        }
        else
        {
            source = CGame.actorSprite;
        }

        sprite = new AnimPlayer(source, 0, 0);
        sprite.playFrom(actionIndex2, actionSlot);

        // The player is built even when source is null; bounds are only read from a real sprite.
        if (source != null)
        {
            switch (actorType)
            {
            case 10010:
                updateSpriteBounds(source);
                break;
            case 20000:
                updateBounds(source);
                break;
            case 20001:
                updateDecorBounds(source);
                break;
            case 20002:
                updateMarkerBounds(source);
                break;
            case 20003:
                setSpriteBounds(source);
            }
        }
    }

    void addFlags(int flags)
    {
        flags2 |= flags;
    }

    void drawRect(int accumA, int accumB, int timerA, int timerB)
    {
        // Ignored while busy, so a busy actor keeps its current timers and accumulators.
        if (isBusy())
        {
            return;
        }

        inputAccumA = accumA;
        inputAccumB = accumB;
        actionTimers[1] = 8;
        actionTimers[2] = timerA;
        actionTimers[3] = timerB;
        setAction2(3);
    }
}
