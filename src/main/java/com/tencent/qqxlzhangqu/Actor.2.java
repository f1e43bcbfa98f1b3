package com.tencent.qqxlzhangqu;

class Actor {
    public static byte[] staticBuf;
    static int[][] gridTable;
    static int[] cooldowns;
    static int[] ringHeads;
    static int[] levels;
    static int ringCount;
    static int menuIndex;
    static int[][] slotTable;
    static int slotCount;
    static Actor leader;
    static int cooldown;
    static AnimPlayer cameraView;
    static Actor[] nearbyUnits;
    static int inputFlags;
    static boolean moving;
    static Actor focusUnit;
    static SkillSprite[] candidates;
    static int candidateCount;
    static int candidateIndex;
    static int[] flagSet;
    static int pauseFlag;
    static Actor anchorSprite;
    public static Animator animator = new Animator();
    static int nextId = 0;
    public static int spawnX = 0;
    public static int spawnY = 0;
    public static int[] scratchInts = null;
    static int fightMode = 0;
    static Actor currentTarget = null;
    static int pendingState = 0;
    static int targetX = 0;
    static int targetY = 0;
    static int[] pendingEvents = new int[5];
    static int eventIndex = 0;
    static int[] mergedXs = new int[5];
    static int[] mergedYs = new int[5];
    static int mergedCount = 0;
    static int attackCounter = 0;
    static int actionCount = 0;
    static int activeLock = -1;
    static int[] slotCosts = new int[5];
    static SkillSprite[] slotItems = new SkillSprite[5];
    static boolean disabledFlag = false;
    static int idleSlot = -1;
    static int castCount = 0;
    public int facing;
    public byte[] buffer;
    public int direction;
    public int writePos;
    public byte[] extraData;
    public int animIndex;
    public int[] actionState;
    public byte[] cachedBytes;
    public boolean active;
    public boolean blocked;
    public Animator body;
    public int[] counters;
    public int[] targetList;
    public AnimPlayer sprite;
    public AnimPlayer[] sprites;
    int idleTimer;
    Actor parent;
    Actor linkedUnit;
    boolean isLinked;
    public int actorType;
    public int animFrame;
    public boolean alive;
    public int screenX;
    public int phase;
    public int[] aimOffset;
    public int state;
    public int screenY;
    public int skillId;
    public Actor attached;
    public int actionCount2;
    public int iconIndex;
    public int flags2;
    public Scene listener = null;
    public int animStep = 0;
    public int actionIndex2 = -1;
    public int actionSlot = 1;
    public int subState = 0;
    boolean actionDone = false;
    public int tileX = -1;
    public int tileY = -1;
    public int aimIndex = -1;
    public int aimTile = -1;
    public int delay = 0;
    public String label = "";

    static final void initBuffers() {
        gridTable = new int[20][10];
        cooldowns = new int[20];
        ringHeads = new int[20];
        levels = new int[10];
        ringCount = 0;
        menuIndex = 0;
    }

    static void resetSlots() {
        slotTable = null;
        candidates = null;
        candidateCount = 0;
        candidateIndex = 0;
        idleSlot = 0;
        focusUnit = null;
    }

    static void clearSlotOwners() {
        for (int i = 0; i < 5; i++) {
            slotCosts[i] = 0;
            slotItems[i] = null;
        }
        disabledFlag = false;
    }

    static final void clearSlotCount() {
        slotCount = 0;
    }

    static void advanceSlot() {
        attackCounter++;
        // slotCount must be non-zero here, yet prepareTargets can leave it at 0.
        attackCounter %= slotCount;
        actionCount = 0;
    }

    static int getTypeId(int i) {
        int i2;
        switch (i) {
            case 2:
                i2 = 10001;
                break;
            case 3:
                i2 = 20000;
                break;
            case 4:
                i2 = 20001;
                break;
            case 13:
                i2 = 20002;
                break;
            case 15:
                i2 = 20003;
                break;
            default:
                i2 = -1;
                break;
        }
        return i2;
    }

    // Inserts the actor into nearbyUnits, kept ordered by range and distance to the leader.
    static void clearActor(Actor actor) {
        for (int i = 0; i < 10; i++) {
            if (nearbyUnits[i] == null) {
                nearbyUnits[i] = actor;
                return;
            }
            int distanceBetween = distanceBetween(leader, actor);
            int range = actor.getRange();
            int distanceBetween2 = distanceBetween(leader, nearbyUnits[i]);
            int range2 = nearbyUnits[i].getRange();
            // Entries whose distances to the leader differ by more than 4096 are ordered by
            // distance alone. The limit is 16384 if either is a 10001 actor with extended range.
            // Closer pairs are ordered by getRange, then by distance. Example: distances 1000 and
            // 3000 differ by 2000, so the smaller range goes first.
            int i2 = ((distanceBetween - distanceBetween2) < 0 ? -(distanceBetween - distanceBetween2) : distanceBetween - distanceBetween2) > (((actor.actorType == 10001 && CGame.isExtendedRange(actor.body)) || (nearbyUnits[i].actorType == 10001 && CGame.isExtendedRange(nearbyUnits[i].body))) ? 16384 : 4096) ? distanceBetween < distanceBetween2 ? 1 : 0 : (range < range2 || (range == range2 && distanceBetween < distanceBetween2)) ? 1 : 0;
            if (i2 != 0) {
                // At index 9 there is nothing to shift; the last entry is simply replaced.
                if (i < 9) {
                    // Shifting right drops whatever sat at index 9. An actor that ranks behind all
                    // ten entries is not inserted at all.
                    System.arraycopy(nearbyUnits, i, nearbyUnits, i + 1, (10 - i) - 1);
                }
                nearbyUnits[i] = actor;
                return;
            }
        }
    }

    static void resetCastCount() {
        castCount = 0;
    }

    // Returns the opposite direction (0 <-> 2, 1 <-> 3).
    static int flipDirection(int i) {
        switch (i) {
            case 0:
                i = 2;
                break;
            case 1:
                i = 3;
                break;
            case 2:
                i = 0;
                break;
            case 3:
                i = 1;
                break;
            default:
                break;
        }
        return i;
    }

    static void clearCache() {
        // The leader is created once and rebound on every call.
        if (leader == null) {
            leader = new Actor(null);
            leader.loadCommand(new int[]{10000, 0, 0, 0, 2, 0, 0});
        }
        leader.bindPlayer();
    }

    static void handleStatusPacket(byte[] bArr, int i) {
        // Layout is a type byte, then a type-specific payload, then a cooldown byte. The payload
        // is one byte for types 0 and 2, a short for type 1, and nothing otherwise.
        int type = GLLib.readByte(bArr, i);
        i++;
        String str;
        int i3;
        switch (type) {
            case 0:
                str = CGame.getString(GLLib.readByte(bArr, i) > 0 ? 482 : 483);
                i++;
                i3 = 1;
                break;
            case 1:
                str = CGame.replaceToken(CGame.getString(480), "%b", Skill2.getNameById(GLLib.readShort(bArr, i)));
                i += 2;
                i3 = 0;
                break;
            case 2:
                str = CGame.replaceToken(CGame.getString(481), "%n", Integer.toString(GLLib.readByte(bArr, i)));
                i++;
                i3 = 0;
                break;
            case 3:
                str = CGame.getString(479);
                i3 = 0;
                break;
            case 5:
                str = CGame.getString(1767);
                i3 = 0;
                break;
            default:
                // Unknown types consume no payload and show the dialog with a null message.
                str = null;
                i3 = 0;
                break;
        }
        // The cooldown byte is multiplied by 1000, so 3 becomes 3000.
        cooldown = GLLib.readByte(bArr, i) * 1000;
        i++;
        // Type 0 sends argument 0 from both buttons; every other type sends 1 from the first
        // button.
        if (i3 != 0) {
            CGame.showDialog(CGame.getString(484), str, CGame.makeCommand(300, new int[]{0}), CGame.makeCommand(300, new int[]{0}));
        } else {
            CGame.showDialog(CGame.getString(484), str, CGame.makeCommand(300, new int[]{1}), CGame.makeCommand(300, new int[]{0}));
        }
    }

    static final boolean canTarget(Actor actor) {
        return true;
    }

    static void reset2() {
        reset();
        flagSet = null;
        fightMode = 0;
    }

    static final void setHolding(boolean z) {
        if (z) {
            boolean z2 = true;
            for (int i = 0; i < 5; i++) {
                if (slotItems[i] != null) {
                    z2 = false;
                    break;
                }
            }
            // Holding cannot be enabled while all five slots are empty; a tip is shown instead.
            if (z2) {
                CGame.showTip(3, 693);
                z = false;
            }
        }
        disabledFlag = z;
    }

    static void applyCellUpdate(byte[] bArr, int i) {
        if (CGame.world != null && CGame.world.roles != null) {
            // Index, key and value are read at fixed offsets 6, 7 and 8, whatever offset i is
            // passed.
            int index = GLLib.readByte(bArr, 6);
            int key = GLLib.readByte(bArr, 7);
            int value = GLLib.readInt(bArr, 8);
            int end = i + 1 + 1 + 4;
            Role role = CGame.world.roles[index];
            if (role != null) {
                role.setExtra(key, value);
            }
        }
    }

    static boolean isAttackable(Actor actor) {
        // While activeLock is -1, every actor passes the first test; otherwise only actors for
        // which isHidden2 holds pass.
        return (activeLock == -1 || actor.isHidden2()) && (actor.actorType == 20001 || actor.actorType == 20000 || actor.actorType == 10001 || actor.actorType == 10000 || actor.actorType == 20002) && ((!actor.isBusy()) && (!actor.hasFlag(64)) && (!actor.isOnMap()) && canTarget(actor));
    }

    // Stores the value in the owner's ring buffer of the last 10 entries.
    static void recordEntry(int i, int i2, int i3) {
        // Entries with flag bit 16 set or a zero value are ignored, as are owners not found among
        // Animator.skills.
        if ((i3 & 16) == 0 && i2 != 0) {
            // The owner index must stay below 20, the number of rows initBuffers allocates.
            int findOwnerIndex = findOwnerIndex(i);
            if (findOwnerIndex != -1) {
                // Packs the low flag byte into bits 0-7 and the value into bits 16-31. Example:
                // flags 0x25 and value 0x1234 store 0x12340025.
                gridTable[findOwnerIndex][ringHeads[findOwnerIndex]] = (i3 & 255) | ((i2 & 65535) << 16);
                int[] iArr = ringHeads;
                iArr[findOwnerIndex] = iArr[findOwnerIndex] + 1;
                // ringHeads wraps at 10, so the oldest entry is overwritten. cooldowns counts
                // filled entries and stops at 10.
                if (ringHeads[findOwnerIndex] >= 10) {
                    ringHeads[findOwnerIndex] = 0;
                }
                int[] iArr2 = cooldowns;
                iArr2[findOwnerIndex] = iArr2[findOwnerIndex] + 1;
                if (cooldowns[findOwnerIndex] >= 10) {
                    cooldowns[findOwnerIndex] = 10;
                }
            }
        }
    }

    static final void activate(Actor actor) {
        int i = (actor != null ? actor.getSlot() : -1);
        cameraView.playFrom(i, -1);
        // A null actor maps to slot -1, which also clears the pointer.
        if (i == -1) {
            clearPointer();
        }
    }

    static boolean isActiveTarget(Actor actor) {
        // slotTable must be allocated and attackCounter must be below its length.
        return actor != null && actor.actorType == 20000 && actor.body != null && actor.body.groupId == slotTable[attackCounter][0] && isAttackable(actor);
    }

    static SkillSprite findFreeOwner(Actor actor) {
        SkillSprite skillSprite;
        int i = 0;
        // Round-robin scan starting at candidateIndex. candidateCount must be above zero, or the
        // modulo divides by zero.
        int i2 = candidateIndex;
        do {
            skillSprite = candidates[i2];
            if (skillSprite != null && skillSprite.computeStatus(actor) == 0) {
                i2++;
                // The next scan starts just after the returned candidate.
                candidateIndex = i2;
                candidateIndex %= candidateCount;
                return skillSprite;
            }
            i2++;
            i2 %= candidateCount;
            i++;
        } while (i < candidateCount);
        // When no candidate has status 0, the idle item is tried instead. It is dereferenced
        // without a null check.
        skillSprite = findIdleItem();
        if (skillSprite.computeStatus(actor) != 0) {
            skillSprite = null;
        }
        return skillSprite;
    }

    static void dispatchEvent(int i, int i2) {
        switch (i) {
            case 131:
                Animator.enableEffect(i2);
                return;
            case 132:
                Animator.disableEffect(i2);
                return;
            default:
                return;
        }
    }

    static void setCurrent(Actor actor) {
        focusUnit = actor;
        actionCount++;
        currentTarget = actor;
        activate(currentTarget);
        moving = true;
    }

    static byte[] buildBuffer(int i, int i2) {
        // The buffer is shared and only grows. A later call overwrites what an earlier caller got
        // back.
        if (staticBuf == null || staticBuf.length < i) {
            staticBuf = null;
            staticBuf = new byte[i];
        }
        // Byte 0 holds the length cast to a byte, so lengths over 255 wrap: 300 is stored as 44.
        GLLib.writeByte(staticBuf, 0, (byte) i);
        GLLib.writeByte(staticBuf, 1, (byte) i2);
        return staticBuf;
    }

    static final void setTarget2(int i, int i2) {
        targetX = i;
        targetY = i2;
        resetSequence();
    }

    // 0 when only the first value is set, 1 when only the second is, 2 otherwise.
    static int compareFlags(int i, int i2) {
        return i != 0 && i2 == 0 ? 0 : i == 0 && i2 != 0 ? 1 : 2;
    }

    static void applyFilter(int i, int i2) {
        // mergedXs and mergedYs hold 5 entries, so mergedCount must be reset before a sixth call.
        mergedXs[mergedCount] = i;
        mergedYs[mergedCount] = i2;
        mergedCount++;
    }

    static void scaleAxis(int i, int i2) {
        int i3 = 0;
        String t = CGame.getString(726);
        // Mode 0 adds the id to the 8-entry flagSet, where 0 marks a free slot. The message is
        // shown even when the id is already present.
        if (i == 0) {
            CGame.showMessage(1, t);
            CGame.addMessage(t);
            if (flagSet == null) {
                flagSet = new int[8];
            }
            int i4 = -1;
            for (; i3 < 8; i3++) {
                if (flagSet[i3] == i2) {
                    return;
                }
                if (flagSet[i3] == 0 && i4 == -1) {
                    i4 = i3;
                }
            }
            // With all eight entries taken, i4 is still -1, so the set must not be full.
            flagSet[i4] = i2;
            return;
        }
        // Mode 1 clears only the first matching entry.
        if (i == 1 && flagSet != null) {
            String t2 = CGame.getString(727);
            CGame.showMessage(1, t2);
            CGame.addMessage(t2);
            for (int i4 = 0; i4 < 8; i4++) {
                if (flagSet[i4] == i2) {
                    flagSet[i4] = 0;
                    return;
                }
            }
        }
    }

    static void notifyStep(int i) {
        Animator.setStep(i);
    }

    static void advanceAnim(int i) {
        setFightMode(i == 0 ? 1 : 0);
    }

    static final void setFightMode(int i) {
        // The command is queued only on an actual change while gameState is 7; the mode is stored
        // either way.
        if (fightMode != i && CGame.gameState == 7) {
            leader.queueCommand(3, i == 1 ? 1852 : 1853, -1, 0, i == 1 ? 8 : 22);
        }
        fightMode = i;
    }

    static int findOwnerIndex(int i) {
        if (Animator.skills != null) {
            for (int i2 = 0; i2 < Animator.skills.length; i2++) {
                if (Animator.skills[i2] != null && i == Animator.skills[i2].getOwnerId()) {
                    return i2;
                }
            }
            return -1;
        }
        return -1;
    }

    boolean isBusy() {
        // An actor without a body is never busy.
        return this.body != null && this.body.getHp() <= 0;
    }

    boolean isSkillActive() {
        boolean z;
        boolean z2 = false;
        switch (this.actorType) {
            case 10000:
                if (this.state == 6 || this.state == 7) {
                    z2 = true;
                }
                z = z2;
                break;
            case 10001:
                if (this.state == 5 || this.state == 6) {
                    z2 = true;
                }
                z = z2;
                break;
            case 20000:
                if (this.state == 4 || this.state == 5) {
                    z2 = true;
                }
                z = z2;
                break;
            default:
                z = false;
                break;
        }
        return z;
    }

    void prepareTargets(int i) {
        activeLock = 0;
        focusUnit = null;
        actionCount = 0;
        // Only entities of type 6 with a non-zero linked record yield a slot; otherwise slotCount
        // is 0.
        if (i <= 0 || CGame.getEntityType(i) != 6) {
            slotCount = 0;
            attackCounter = 0;
        } else {
            slotTable[0][0] = i;
            if (CGame.getRecordLink(CGame.findRecord(i)) != 0) {
                slotTable[0][1] = CGame.getRecordLink(CGame.findRecord(i));
                slotCount = 1;
                attackCounter = 0;
            } else {
                slotCount = 0;
            }
        }
        candidateCount = 0;
        candidateIndex = 0;
        // While holding, the candidates are the filled held slots. candidates must have room for
        // every entry of Animator.skills.
        if (disabledFlag) {
            for (int i2 = 0; i2 < 5; i2++) {
                SkillSprite skillSprite = slotItems[i2];
                if (skillSprite != null) {
                    candidates[candidateCount] = skillSprite;
                    candidateCount++;
                }
            }
        }
        // With no held items, holding is switched off and every skill passing isAvailable(0)
        // becomes a candidate.
        if (candidateCount <= 0) {
            disabledFlag = false;
            candidateCount = 0;
            candidateIndex = 0;
            for (int i3 = 0; i3 < Animator.skills.length; i3++) {
                SkillSprite skillSprite2 = Animator.skills[i3];
                if (skillSprite2 != null && skillSprite2.isAvailable(0)) {
                    candidates[candidateCount] = skillSprite2;
                    candidateCount++;
                }
            }
        }
        CGame.refreshTargets();
    }

    final boolean hasTile() {
        return this.tileX != -1 && this.tileY != -1;
    }

    final Actor findTarget() {
        return CGame.getActorAt(this.tileX, this.tileY);
    }

    void setState(int newState) {
        int i2;
        // Each aimOffset[0] variant owns six consecutive animations. Example: aimOffset[0] = 2
        // gives base 12, so state 3 plays animation 16.
        int i3 = this.aimOffset[0] * 6;
        switch (newState) {
            case 0:
                clearPacket();
                this.phase = 0;
                i2 = i3 + 0;
                moveTo(i2, -1);
                break;
            case 1:
                this.alive = false;
                i2 = i3 + 1;
                moveTo(i2, -1);
                break;
            case 2:
                setWidth(SkillSprite.readDuration(this.skillId));
                setRank(this.skillId);
                setBonus(this.skillId);
                if (!isAtTarget()) {
                    snapToUnit(findTarget());
                    i2 = i3 + 0;
                    moveTo(i2, -1);
                }
                break;
            case 3:
                resetActionState();
                clearDone();
                snapToUnit(findTarget());
                i2 = i3 + 4;
                moveTo(i2, 1);
                setColor(this.skillId);
                break;
            case 4:
                i2 = i3 + 3;
                moveTo(i2, 1);
                break;
            case 5:
                this.aimOffset[6] = 2000;
                this.phase = -1;
                i2 = i3 + 5;
                moveTo(i2, -1);
                break;
            default:
                break;
        }
        // State 2 keeps the attached effect; every other state releases it.
        if (newState != 2) {
            clearAnim();
        }
        this.state = newState;
    }

    void setAction(int newState) {
        switch (newState) {
            case 0:
                clearPacket();
                moveTo(0, -1);
                break;
            case 1:
                this.alive = false;
                this.animStep = 0;
                moveTo(1, -1);
                break;
            case 2:
                setWidth(SkillSprite.readDuration(this.skillId));
                setRank(this.skillId);
                setBonus(this.skillId);
                if (!isAtTarget()) {
                    snapToUnit(findTarget());
                    moveTo(4, -1);
                }
                break;
            case 3:
                resetActionState();
                clearDone();
                snapToUnit(findTarget());
                moveTo(2, 1);
                setColor(this.skillId);
                finishAction2();
                break;
            case 5:
                findActor(5, 1);
                break;
            case 6:
                findActor(6, -1);
                break;
            default:
                break;
        }
        if (newState != 2) {
            clearAnim();
        }
        this.state = newState;
    }

    final boolean isAtTarget() {
        return this.iconIndex <= 0;
    }

    void clearMotion() {
        if (this.iconIndex > 0) {
            // iconIndex counts down by frame time and may go below zero; isAtTarget treats any
            // value up to 0 as reached.
            this.iconIndex -= GLLib.frameTime;
        }
    }

    void setFlag(int i) {
        int i2 = this.aimOffset[3];
        this.aimOffset[3] = i;
        // The tip and the queued command fire only on the change from 0 to 1.
        if (i2 == 0 && i == 1) {
            CGame.showTip(1, 1100);
            leader.queueCommand(3, 1100, -1, 0, 5);
        }
        applyStateEffects();
    }

    void setStateOnly(int newState) {
        this.state = newState;
    }

    boolean isPlayerType() {
        return this.actorType == 10000 || this.actorType == 20000 || this.actorType == 10001;
    }

    boolean isActionReady() {
        return this.actionState[0] == 1 ? true : (this.actorType == 10000 && (this.state == 5 || this.state == 10)) || (this.actorType == 20000 && this.state == 3) || (this.actorType == 10001 && this.state == 3);
    }

    void initStats() {
        this.actionState = new int[3];
        resetActionState();
    }

    void changeAction(int newState) {
        switch (newState) {
            case 0:
                clearPacket();
                // linkedUnit must be set. The idle state starts at its position with an idle timer
                // of 5000.
                this.screenY = this.linkedUnit.screenY;
                this.screenX = this.linkedUnit.screenX;
                moveTo(0, -1);
                this.idleTimer = 5000;
                break;
            case 1:
                this.alive = false;
                moveTo(GLLib.randomRange(0, 2) + 2, -1);
                break;
            case 2:
                setWidth(SkillSprite.readDuration(this.skillId));
                setRank(this.skillId);
                setBonus(this.skillId);
                if (!isAtTarget()) {
                    snapToUnit(findTarget());
                    moveTo(0, -1);
                }
                break;
            case 3:
                clearDone();
                snapToUnit(findTarget());
                moveTo(4, 1);
                setColor(this.skillId);
                break;
            default:
                break;
        }
        if (newState != 2) {
            clearAnim();
        }
        this.state = newState;
    }

    void resetActionState() {
        this.actionState[0] = 0;
        this.actionState[1] = -1;
        this.actionState[2] = -1;
        this.alive = false;
    }

    void setActionActive() {
        this.actionState[0] = 1;
        this.actionState[1] = getHealth();
        this.actionState[2] = getScore();
    }

    boolean tryFinishAction() {
        boolean z = false;
        // A busy actor, or one outside its action window, drops the pending action.
        if (isBusy() || !isInActionWindow()) {
            resetActionState();
        } else {
            if (isActionActive() && canMove()) {
                // actionState[1] and [2], filled by setActionActive, choose the follow-up. Player
                // types map 0, 7 and 9 to animation 0, and 1, 8 and 10 to animation 1. Other types
                // go to findActor.
                int i = this.actionState[1];
                if (this.actorType == 10000 || this.actorType == 10001) {
                    switch (i) {
                        case 0:
                        case 7:
                        case 9:
                            moveTo(0, -1);
                            break;
                        case 1:
                        case 8:
                        case 10:
                            moveTo(1, -1);
                            break;
                    }
                } else {
                    findActor(i, this.actionState[2]);
                }
                resetActionState();
            }
            // Returns whether an action is still pending.
            z = isActionActive();
        }
        return z;
    }

    final boolean isActionActive() {
        return this.actionState[0] == 1;
    }

    boolean isInActionWindow() {
        boolean z = true;
        boolean z2 = false;
        if (this.actionSlot != -1) {
            switch (this.actorType) {
                case 10000:
                case 10001:
                    z = this.actionIndex2 >= 3 && this.actionIndex2 < 4;
                    z2 = z;
                    break;
                case 20000:
                    // For 20000 the window is the variant's base+2 animation. canSelect uses
                    // base+4 and isFinalStep uses base+3.
                    z = this.actionIndex2 >= (this.aimOffset[0] * 6) + 2 && this.actionIndex2 < (this.aimOffset[0] * 6) + 3;
                    z2 = z;
                    break;
            }
        }
        return z2;
    }

    boolean canSelect() {
        boolean z = true;
        if (this.actionSlot == -1) {
            z = false;
        } else {
            switch (this.actorType) {
                case 10000:
                case 10001:
                    z = this.actionIndex2 >= 2 && this.actionIndex2 < 3;
                    break;
                case 20000:
                    z = this.actionIndex2 >= (this.aimOffset[0] * 6) + 4 && this.actionIndex2 < (this.aimOffset[0] * 6) + 5;
                    break;
                case 20003:
                    z = this.actionIndex2 == 4;
                    break;
                default:
                    z = false;
                    break;
            }
        }
        return z;
    }

    boolean isFinalStep() {
        boolean z = true;
        boolean z2 = false;
        if (this.actionSlot != -1) {
            switch (this.actorType) {
                case 10000:
                case 10001:
                    z = this.actionIndex2 == 5;
                    z2 = z;
                    break;
                case 20000:
                    z = this.actionIndex2 == (this.aimOffset[0] * 6) + 3;
                    z2 = z;
                    break;
            }
        }
        return z2;
    }

    void clearAnim() {
        if (this.attached != null) {
            this.attached.release();
            this.attached = null;
        }
    }

    boolean tryStartAction() {
        boolean z = false;
        // Fires at most once per action. The latch is cleared by clearDone when state 3 starts.
        if (this.sprite != null && this.actionIndex2 != -1 && ((this.actorType == 10000 || this.actorType == 10001 || this.actorType == 20000 || this.actorType == 20003) && !this.actionDone)) {
            if (this.actorType == 10000 || this.actorType == 10001) {
                if (this.sprite.getFrame() == 2) {
                    this.actionDone = true;
                    z = true;
                }
            } else if (this.actorType == 20000 || this.actorType == 20003) {
                // Types 20000 and 20003 trigger once the sprite reports a non-zero width and
                // height in rectBuffer.
                this.sprite.getPosition(CGame.rectBuffer, 0);
                if (!(CGame.rectBuffer[2] == 0 || CGame.rectBuffer[3] == 0)) {
                    this.actionDone = true;
                    z = true;
                }
            }
        }
        return z;
    }

    void clearDone() {
        this.actionDone = false;
    }

    int randomDamage() {
        if (this.actorType != 10000 || ringCount <= 0) {
            return GLLib.randomRange(10, 31);
        }
        // Picks one of the first ringCount levels and scales it by 100 plus a random offset.
        // Example: level 200 with offset -10 gives 180. ringCount must not exceed 10, the size of
        // levels.
        return (levels[GLLib.randomRange(0, ringCount)] * (GLLib.randomRange(-10, 11) + 100)) / 100;
    }

    final void clearFrame() {
        if (this.cachedBytes != null) {
            // A negative first byte marks the cached frame as empty, which isFrameEmpty checks.
            GLLib.putByte(this.cachedBytes, 0, (byte) -1);
        }
    }

    final boolean isFrameEmpty() {
        return this.cachedBytes == null || GLLib.readRawByte(this.cachedBytes, 0) < 0;
    }

    boolean canAct() {
        return this.body != null && this.body.isReady();
    }

    boolean isNear() {
        // 16384 is the same distance limit clearActor uses for extended range.
        return distanceBetween(this, leader) <= 16384;
    }

    void releaseChildren() {
        if (this.sprites != null) {
            // The pair is dropped only when both report isPlaying; otherwise both advance. Both
            // entries must be non-null.
            if (this.sprites[0].isPlaying() && this.sprites[1].isPlaying()) {
                this.sprites[0] = null;
                this.sprites[1] = null;
                this.sprites = null;
            } else {
                this.sprites[0].advance();
                this.sprites[1].advance();
            }
        }
    }

    final int getPower() {
        return this.body.power;
    }

    int parseFrames(int i, int i2, byte[] bArr, int i3) {
        int i4 = 0;
        boolean z = this.actionCount2 == i;
        // Block layout is a count byte, then count records of 8 bytes (byte, int, flag byte,
        // unsigned short), then a 2-byte slot. Example: count 3 gives 3*8+1+2 = 27 bytes.
        int count = GLLib.readRawByte(bArr, i3) & 255;
        int i6 = count * 8 + 1 + 2;
        // The raw block is cached only when i equals actionCount2. The cache grows but never
        // shrinks.
        if (z) {
            clearFrame();
            if (this.cachedBytes == null || this.cachedBytes.length < i6) {
                this.cachedBytes = null;
                this.cachedBytes = new byte[i6];
            }
            System.arraycopy(bArr, i3, this.cachedBytes, 0, i6);
        }
        int i7 = i3 + 1;
        for (; i4 < count; i4++) {
            // The leading byte and the int are skipped; only the flags and the value reach
            // recordEntry.
            GLLib.readByte(bArr, i7);
            i7++;
            GLLib.readInt(bArr, i7);
            int i9 = i7 + 4;
            int flags = GLLib.readByte(bArr, i9);
            int i10 = i9 + 1;
            int value = GLLib.readUnsignedShort(bArr, i10);
            i7 = i10 + 2;
            recordEntry(i2, value, flags & 255);
        }
        int slot = GLLib.readUnsignedShort(bArr, i7);
        i7 += 2;
        // Slot 0 means there is nothing to clear.
        if (slot > 0) {
            clearSlot(slot);
        }
        // Returns the offset just past the block so the caller can keep parsing from there.
        return i7;
    }
}
