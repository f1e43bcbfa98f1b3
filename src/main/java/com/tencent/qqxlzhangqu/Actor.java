package com.tencent.qqxlzhangqu;

import javax.microedition.lcdui.Graphics;

class Actor
{
    public static byte[]   sharedBytes;
    static int   frameCounter;
    static int   animFrame;
    static int   facingIndex;
    static int   stepCounter;
    static SkillSprite  selectedSkill;
    static int[][]       slotTable;
    static int[]   routeX;
    static int[]   routeY;
    static int[]   levels;
    static int     ringCount;
    static int     menuIndex;
    static int     historyMark;
    static Actor   hoverActor;
    static int[][]       gridTable;
    static int     gridWidth;
    static Actor   leader;
    static int     leaderCooldown;
    static AnimPlayer  cameraView;
    static Actor   [] nearbyUnits;
    static int     targetIndex;
    static int     targetTimer;
    static boolean manualTarget;
    static int[]   pendingIds;
    static int[]   pendingValues;
    static int     pathTimeSec;
    static int     pathTimeMs;
    static Actor   interactTarget;
    static SkillSprite[] skillBar;
    static int     comboCount;
    static int     comboTimer;
    static int[]   flagSet;
    static int     queuedAction;
    static Actor   lastTarget;
    public static Animator  scratchData = new Animator();
    static int     syncState         = 0;
    public static int     defaultTraitHigh  = 0;
    public static int     defaultTraitLow   = 0;
    public static int []  defaultRoleIds    = null;
    public static int []  defaultSkillIds   = null;
    static int     lastTileX = -1;
    static int     lastTileY = -1;
    static int     autoMode  = 0;
    static int     cursorX   = -1;
    static int     cursorY   = -1;
    static Actor   currentTarget = null;
    static int     moveTick    = 0;
    static int     pathElapsed = 0;
    static int     walkX       = 0;
    static int     walkY       = 0;
    static int     pathStartX  = 0;
    static int     pathStartY  = 0;
    static int[]   pathDx      = new int[5];
    static int[]   pathDy      = new int[5];
    static int     pathCount   = 0;
    static int     mergeAxis   = 2;
    static int[]   mergedDx    = new int[5];
    static int[]   mergedDy    = new int[5];
    static int     mergedCount = 0;
    static final int[] SEND_INTERVALS = {1000, 2000, 5000};
    static int     dragX       = 0;
    static int     dragY       = 0;
    static boolean dragging    = false;
    static int     clickX      = 0;
    static int     clickY      = 0;
    static int     clickTime   = 0;
    static long    lastClickTime = 0L;
    static int     selectedSlot  = -1;
    static int[]   slotCosts     = new int[5];
    static SkillSprite[] slotItems = new SkillSprite[5];
    static boolean overlayShown  = false;
    static int     hoverSlot     = -1;
    static AnimPlayer markerAnim = null;
    static boolean markerVisible = false;
    static int     markerX       = 0;
    static int     markerY       = 0;
    static int     markerTimer   = 0;
    static int     lastSkillId   = -1;
    public int     actionId;
    public byte[]  rawData;
    public int     commandType;
    public int     subType;
    public byte[]  extraData;
    public int     layer;
    public int[]   params;
    public byte[]  stateData;
    public boolean hidden;
    public boolean frozen;
    public Animator data;
    public int[]   hitBox;
    public int[]   collisionBox;
    public AnimPlayer  sprite;
    public boolean registered;
    public AnimPlayer []      animPlayers;
    int        phaseTime;
    boolean    clampX;
    boolean    clampY;
    int        phaseStep;
    Actor      parent;
    Actor      linkedUnit;
    boolean    blocked;
    int        flags;
    public AnimPlayer bodySprite;
    public int   zOrder;
    public int   flipMode;
    public int   posX;
    public int   posY;
    public int   velX;
    public int   velY;
    public boolean active;
    public int   direction;
    public int   speed;
    public int[] path;
    public int   state;
    public int   stateTimer;
    public int   stateFrame;
    public Actor owner;
    public int   id;
    public int   animId;
    public int   frame;
    public Scene listener = null;
    public int   tick      = 0;
    public int   targetId  = -1;
    public int   nextState = -1;
    public int   lastAnim  = -1;
    public int   scale     = 1;
    public int   subState  = 0;
    boolean      dirty     = false;
    public int   targetType = -1;
    public int   targetUid  = -1;
    public int   destX      = -1;
    public int   destY      = -1;
    private int  animTimer  = 0;
    public int   level      = 0;
    public String label     = "";
    AnimPlayer   effectAnim = null;

    Actor(Scene actorscene)
    {
        setListener(actorscene);
    }

    // Pushes a value into the 10-entry ring buffer.
    static void clearSlot(int i)
    {
        // levels needs at least 10 entries. Once 10 are stored, new values overwrite the oldest,
        // and ringCount stays at 10.
        levels[menuIndex] = i;
        menuIndex++;
        menuIndex %= 10;
        ringCount++;
        if(ringCount >= 10)
            ringCount = 10;
    }

    /**
     * Always checks exactly 8 entries, so flagSet needs at least 8. A null set gives false.
     */
    static boolean containsFlag(int i)
    {
        boolean flag = false;
        if(flagSet != null)
        {
            for(int k = 0; k < 8; k++)
                if(flagSet != null && flagSet[k] == i)
                    return true;

        }
        return flag;
    }

    /**
     * 3 maps to 1, 2 maps to 2, and everything else maps to 0.
     */
    static int mapSkillType(int i)
    {
        byte byte0 = 0;
        if(i != 0)
            if(i == 3)
                byte0 = 1;
            else
            if(i == 2)
                byte0 = 2;
        return byte0;
    }

    /**
     * Scales a per-second amount to this frame, e.g. 200 at 50 ms frames gives 10. Small amounts
     * truncate to 0.
     */
    static final int scaleByFrame(int i)
    {
        return GLLib.frameTime * i / 1000;
    }

    /**
     * Parses into the shared scratchData, so each call overwrites the last result. An unknown type
     * returns j unchanged, so the caller cannot skip past that block.
     */
    static int readBlock(int i, byte abyte0[], int j)
    {
        switch(i)
        {
        default:
            break;

        case 20000: 
        case 20001: 
            j = parseObject(null, scratchData, abyte0, j);
            break;

        case 20002: 
            j = parseHeader(scratchData, abyte0, j);
            break;

        case 10001: 
            j = parseSprite(null, scratchData, abyte0, j);
            break;
        }
        return j;
    }

    static final int distanceBetween(Actor actor, Actor actor1)
    {
        return CGame.distance(actor.posX, actor.posY, actor1.posX, actor1.posY);
    }

    /**
     * Layout: id short, category byte, hp int, max hp int, X and Y shorts, flag byte, faction
     * byte, status block, attribute byte. Returns the offset after the record.
     */
    static int parseObject(Actor actor, Animator node, byte abyte0[], int i)
    {
        boolean flag = true;
        node.id = GLLib.readShort(abyte0, i);
        i += 2;
        node.category = GLLib.readUByte(abyte0, i);
        i++;
        int j = GLLib.readInt(abyte0, i);
        i += 4;
        node.setHp(j);
        j = GLLib.readInt(abyte0, i);
        i += 4;
        node.setMaxHp(j);
        node.posX = GLLib.readShort(abyte0, i);
        i += 2;
        node.posY = GLLib.readShort(abyte0, i);
        i += 2;
        j = GLLib.readUByte(abyte0, i);
        i++;
        // The whole flag byte goes to the actor. Bits 0 to 1 are the direction, 0x20 the lock,
        // 0x40 the blocked state.
        if(actor != null)
            actor.addFlags(j);
        node.direction = j & 3;
        node.setLocked((j & 0x20) != 0);
        if(actor != null)
            actor.setBlocked((j & 0x40) == 0 ? false : flag);
        node.faction = GLLib.readUByte(abyte0, i);
        i = node.readStatus(abyte0, i + 1);
        int k = GLLib.readUByte(abyte0, i);
        i++;
        node.setAttribute(16, k);
        // Id 28869 gets the default roles and skills and is made unselectable.
        if(node.id == 28869)
        {
            initArrays(node);
            node.setSelectable(false);
        }
        return i;
    }

    /**
     * Fixed 11-byte record: three shorts, one byte, one int.
     */
    static int parseHeader(Animator node, byte abyte0[], int i)
    {
        node.id = GLLib.readShort(abyte0, i);
        i += 2;
        node.posX = GLLib.readShort(abyte0, i);
        i += 2;
        node.posY = GLLib.readShort(abyte0, i);
        i += 2;
        node.faction = GLLib.readUByte(abyte0, i);
        i++;
        node.extraValue = GLLib.readInt(abyte0, i);
        i += 4;
        return i;
    }

    /**
     * Reads uid, actor id, then a node record. The record is consumed even when no actor of type
     * 10001 with that id exists, so the offset stays correct.
     */
    static int readSpawn(byte abyte0[], int i)
    {
        int j = GLLib.readInt(abyte0, i);
        i += 4;
        int k = GLLib.readInt(abyte0, i);
        i += 4;
        Animator animator = new Animator();
        i = animator.readFrom(abyte0, i);
        animator.uid = j;
        Actor actor = CGame.findActor(10001, k);
        if(actor != null)
            if(actor == leader && CGame.getPlayerData() != null)
            {
                attachNode(actor, CGame.getPlayerData());
            } else
            {
                // Any earlier attachment is removed first, so an actor carries at most one.
                if(actor.parent != null)
                {
                    actor.parent.remove();
                    actor.parent = null;
                }
                attachNode(actor, animator);
            }
        return i;
    }

    /**
     * Type 10000 reuses the existing leader, only rebinding it to the scene. The rest of ai is not
     * loaded for it.
     */
    public static Actor create(int ai[], Scene actorscene)
    {
        Actor actor;
        if(ai[0] == 10000 && leader != null)
        {
            leader.setListener(actorscene);
            if(actorscene != null)
                actorscene.setPresent(10000, true);
            actor = leader;
        } else
        {
            actor = new Actor(actorscene);
            actor.loadCommand(ai);
        }
        return actor;
    }

    // Eases the cursor toward the given point; coordinates are fixed-point (8 fractional bits).
    static final void setTarget(int i, int k)
    {
        // Minimum step is 4096 (16 pixels). Beyond that the cursor moves 2/5 of the remaining
        // distance, e.g. 25600 away gives a step of 10240. It snaps when closer than one step, so
        // it never overshoots.
        int step = 4096;
        // Either coordinate at -1 counts as unset, and the cursor jumps straight to the point.
        if(cursorX != -1 && cursorY != -1)
        {
            int angle = GLLib.atan2(i - cursorX, k - cursorY);
            int dist = CGame.distance(i, k, cursorX, cursorY) * 2 / 5;
            if(dist >= 4096)
                step = dist;
            int dx = CGame.projectX(angle, step);
            int dy = CGame.projectY(angle, step);
            if(Math.abs(i - cursorX) > Math.abs(dx))
                cursorX += dx;
            else
                cursorX = i;
            if(Math.abs(k - cursorY) > Math.abs(dy))
                cursorY += dy;
            else
                cursorY = k;
        } else
        {
            cursorX = i;
            cursorY = k;
        }
    }

    static final void setSlot(int i, SkillSprite skillsprite)
    {
        slotItems[i] = skillsprite;
    }

    /**
     * cameraView must be set; releaseAll clears it. The animation advances once per draw.
     */
    static final void drawCursor(Graphics g_2)
    {
        AnimPlayer view = cameraView;
        int x = (cursorX < 0 ? -1 : 1) * (Math.abs(cursorX) >> 8) - CGame.cameraX;
        int sign = cursorY >= 0 ? 1 : -1;
        view.setPosition(x, (Math.abs(cursorY) >> 8) * sign - CGame.cameraY);
        cameraView.draw(g_2);
        cameraView.advance();
    }

    /**
     * Spawns a type 20003 object at the actor's pixel position. If spawn returns null,
     * actor.parent is left as it was.
     */
    static void attachNode(Actor actor, Animator node)
    {
        Scene scene = CGame.scene;
        int ai[] = new int[8];
        ai[0] = 20003;
        ai[1] = node.uid;
        ai[2] = (actor.posX < 0 ? -1 : 1) * (Math.abs(actor.posX) >> 8);
        int sign = actor.posY >= 0 ? 1 : -1;
        ai[3] = (Math.abs(actor.posY) >> 8) * sign;
        ai[4] = 3;
        ai[5] = actor.direction;
        ai[6] = actor.zOrder;
        ai[7] = actor.flipMode;
        Actor spawned = scene.spawn(ai);
        if(spawned != null)
        {
            // data is set before init so init sees it.
            spawned.data = node;
            spawned.init();
            actor.parent = spawned;
        }
    }

    /**
     * defaultRoleIds and defaultSkillIds must be non-null. Ids with a negative slot are skipped,
     * and a later id with the same slot replaces an earlier one.
     */
    static void initArrays(Animator node)
    {
        node.traitHigh = defaultTraitHigh;
        node.traitLow = defaultTraitLow;
        node.roles = new Role[13];
        for(int i = 0; i < defaultRoleIds.length; i++)
        {
            int j = Role.slotOf(Role.getData(defaultRoleIds[i]));
            if(j >= 0)
                node.roles[j] = new Role(defaultRoleIds[i], j, 1, 1);
        }

        node.skills = new Skill[5];
        for(int k = 0; k < defaultSkillIds.length; k++)
        {
            int j1 = Skill.slotOf(Skill.getData(defaultSkillIds[k]));
            if(j1 >= 0)
                node.skills[j1] = new Skill(defaultSkillIds[k], j1);
        }

        // Skills are refreshed only when slot 4 is filled.
        if(node.skills[4] != null)
            node.refreshSkills();
    }

    static void runCommand(int ai[], boolean flag)
    {
        CGame.executeCommand(ai, flag);
    }

    static void releaseAll()
    {
        pendingIds = null;
        pendingValues = null;
        nearbyUnits = null;
        currentTarget = null;
        manualTarget = false;
        selectedSkill = null;
        markerAnim = null;
        cameraView = null;
        clearEffects();
    }

    /**
     * Rebuilds the 10-entry list and keeps the current target if it is still in it. Otherwise
     * entry 0 is taken, which may be null.
     */
    static void collectTargets()
    {
        if(nearbyUnits == null)
            nearbyUnits = new Actor[10];
        for(int i = 0; i < 10; i++)
            nearbyUnits[i] = null;

        for(int i = 0; i < CGame.scene.actorCount; i++)
        {
            Actor actor = CGame.scene.getActor(CGame.scene.actorIds[i]);
            if(actor != leader && isTargetable(actor))
                addNearby(actor);
        }

        boolean lost = true;
        if(currentTarget != null)
        {
            for(int k = 0; k < 10; k++)
                if(currentTarget == nearbyUnits[k])
                {
                    targetIndex = k;
                    lost = false;
                    break;
                }

        }
        if(lost)
        {
            targetIndex = 0;
            currentTarget = nearbyUnits[targetIndex];
        }
        // 300 ms before updateTarget drops an automatic target and picks again.
        targetTimer = 300;
    }

    static void updateTarget()
    {
        if(interactTarget == null || interactTarget.isDead() || interactTarget.isRemoved() || interactTarget.isHidden() || interactTarget.hasFlag(64))
            interactTarget = null;
        // The timer runs down only for automatic targets while the leader is in state 1 or 3.
        // leader must be non-null.
        if(!manualTarget && (leader.state == 1 || leader.state == 3))
            targetTimer -= GLLib.frameTime;
        if(currentTarget != null && (!isTargetable(currentTarget) || targetTimer <= 0))
        {
            currentTarget = null;
            manualTarget = false;
        }
        if(currentTarget == null)
            collectTargets();
        focusOn(currentTarget);
    }

    static void nextTarget()
    {
        if(currentTarget != null)
        {
            collectTargets();
            targetIndex++;
            if(targetIndex >= 10)
                targetIndex = 0;
            // Empty slots are skipped for at most 11 tries. If none is filled, the target becomes
            // null.
            int tries = 0;
            while(nearbyUnits[targetIndex] == null && tries <= 10)
            {
                tries++;
                targetIndex++;
                if(targetIndex >= 10)
                    targetIndex = 0;
            }
            // Marking the choice manual stops the automatic timer.
            if(currentTarget != nearbyUnits[targetIndex])
                manualTarget = true;
            currentTarget = nearbyUnits[targetIndex];
        }
        focusOn(currentTarget);
    }

    /**
     * Maps a type code to the byte sent on the wire. Unknown types give 0.
     */
    static int getSlotIndex(int i)
    {
        byte byte0 = 0;
        switch(i)
        {
        case 10001:
        case 10000:
            byte0 = 2;
            break;

        case 20001:
            byte0 = 4;
            break;

        case 20000:
            byte0 = 3;
            break;

        case 20002:
            byte0 = 13;
            break;

        case 20003:
            byte0 = 15;
            break;
        }
        return byte0;
    }

    /**
     * Reads a full unit record at offset i and returns the offset after it. If bit 0x80 of the
     * mask is set, the spawn record that follows is read as well. actor must be non-null here.
     */
    static int parseSprite(Actor actor, Animator node, byte abyte0[], int i)
    {
        boolean flag = true;
        byte byte0 = GLLib.readByte(abyte0, i);
        i++;
        // One byte holds two 4-bit traits, e.g. 0x3A gives high 3 and low 10.
        node.traitHigh = (byte0 & 0xf0) >> 4;
        node.traitLow = byte0 & 0xf;
        node.category = GLLib.readUByte(abyte0, i);
        i++;
        int j = GLLib.readInt(abyte0, i);
        i += 4;
        node.setHp(j);
        j = GLLib.readInt(abyte0, i);
        i += 4;
        node.setMaxHp(j);
        j = GLLib.readShort(abyte0, i);
        i += 2;
        node.setMp(j);
        j = GLLib.readShort(abyte0, i);
        i += 2;
        node.setMaxMp(j);
        node.posX = GLLib.readShort(abyte0, i);
        i += 2;
        node.posY = GLLib.readShort(abyte0, i);
        i += 2;
        // Moves the actor to its data position in fixed point (pixels × 256).
        actor.posX = (actor.data.posX) * 256;
        actor.posY = (actor.data.posY) * 256;
        node.experience = GLLib.readInt(abyte0, i);
        i += 4;
        j = GLLib.readUByte(abyte0, i);
        i++;
        node.setAttribute(18, j);
        // Length byte from 0 to 255: text of j - 1 UTF-8 bytes starts after it, and the cursor
        // moves 1 + j bytes. Zero means no text and only the length byte is skipped.
        j = GLLib.readByte(abyte0, i) & 0xff;
        if(j != 0)
        {
            node.name = GLLib.readString(abyte0, i + 1, j - 1, "UTF-8");
            i++;
            i += j;
        } else
        {
            i++;
        }
        int k = node.readEquipment(abyte0, i);
        int l = node.readInventory(abyte0, k);
        node.faction = GLLib.readUByte(abyte0, l);
        l++;
        node.gold = GLLib.readInt(abyte0, l);
        l += 4;
        node.vipLevel = GLLib.readUByte(abyte0, l);
        l++;
        node.rankLevel = GLLib.readUByte(abyte0, l);
        l++;
        j = GLLib.readByte(abyte0, l) & 0xff;
        if(j != 0)
        {
            node.title = GLLib.readString(abyte0, l + 1, j - 1, "UTF-8");
            l += j + 1;
        } else
        {
            l++;
        }
        // Bit 2 sets state 1 (otherwise 0) and bit 4 then overrides with state 2. Bit 8 adds a
        // team block, bits 0x20 and 0x40 set flags 11 and 12.
        int mask = GLLib.readUByte(abyte0, l) & 0xff;
        l++;
        if((mask & 2) != 0)
            node.setState(1);
        else
            node.setState(0);
        if((mask & 4) != 0)
            node.setState(2);
        if((mask & 8) != 0)
            l = node.readTeam(abyte0, l);
        node.setFlag(11, (mask & 0x20) != 0);
        node.setFlag(12, (mask & 0x40) == 0 ? false : flag);
        l = node.readStatus(abyte0, l);
        int length = GLLib.readByte(abyte0, l) & 0xff;
        l++;
        node.readTagged(length, abyte0, l);
        l += GLLib.readByte(abyte0, l) + 1;
        k = GLLib.readUByte(abyte0, l);
        l++;
        node.setAttribute(16, k);
        k = GLLib.readUByte(abyte0, l);
        l++;
        node.setAttribute(17, k);
        node.finishLoad();
        if((mask & 0x80) != 0)
            return readSpawn(abyte0, l);
        else
            return l;
    }

    static final void selectItem(int i, SkillSprite skillsprite)
    {
        slotCosts[i] = skillsprite != null ? skillsprite.getId() : 0;
    }

    /**
     * Missing or non-positive ids leave the slot empty.
     */
    static void loadSlots(int ai[], boolean flag)
    {
        for(int i = 0; i < 5; i++)
        {
            slotCosts[i] = i < ai.length ? ai[i] : 0;
            slotItems[i] = slotCosts[i] <= 0 ? null : Animator.findItem(slotCosts[i]);
        }

        overlayShown = flag;
    }

    /**
     * The first pass counts matches, so the second fills an array of exactly that size.
     */
    static SkillSprite[] getActiveItems()
    {
        int i = 0;
        for(int k = 0; k < Animator.items.length; k++)
        {
            SkillSprite skillsprite = Animator.items[k];
            if(skillsprite != null && skillsprite.hasFlag(1))
                i++;
        }

        SkillSprite askillsprite[] = new SkillSprite[i];
        int j = 0;
        for(int l = 0; l < Animator.items.length; l++)
        {
            SkillSprite skillsprite1 = Animator.items[l];
            if(skillsprite1 != null && skillsprite1.hasFlag(1))
                askillsprite[j++] = skillsprite1;
        }

        return askillsprite;
    }

    static final boolean isOverlayVisible()
    {
        return overlayShown;
    }

    // True when the leader's health is below 30 percent.
    static boolean isLowHp()
    {
        return leader != null && leader.data != null && leader.data.getHp() * 100 / leader.data.getMaxHp() < 30;
    }

    static void tickCooldown()
    {
        leaderCooldown -= GLLib.frameTime;
    }

    static boolean isSceneLocked()
    {
        return CGame.scene.getState() == 7;
    }

    static final void flushPath()
    {
        // The timer and origin restart even when no step was sent.
        if(pathCount > 0)
            CGame.sendPath();
        resetPath();
    }

    /**
     * Nothing is sent while the scene is in state 7.
     */
    static final void requestSync()
    {
        if(!isSceneLocked())
            CGame.sendSync();
    }

    static final boolean isPathFull()
    {
        return pathCount >= 5;
    }

    static final void tickPath()
    {
        pathElapsed += GLLib.frameTime;
    }

    static final boolean isPathDue()
    {
        // pathElapsed sums frame times, so the path is due once it strictly exceeds the interval.
        return pathElapsed > getSendInterval();
    }

    /**
     * Takes the current walk position as the origin of the next batch. The offsets are added to
     * seconds and milliseconds separately, and no carry moves from milliseconds into seconds.
     */
    static final void resetPath()
    {
        pathElapsed = 0;
        pathCount = 0;
        pathStartX = walkX;
        pathStartY = walkY;
        long time = GLLib.currentTime();
        pathTimeSec = (int)(time / 1000L + CGame.timeOffsetSec);
        pathTimeMs = (int)(time % 1000L + CGame.timeOffsetMs);
    }

    /**
     * Packet layout from offset 6: start X and Y as pixel shorts, time seconds (int at 10),
     * milliseconds (short at 14), step count (byte at 16), then one dx,dy byte pair per step from
     * 17. Size is 18 + 2 × count, e.g. 5 steps give 28 bytes. compressPath runs first so the count
     * matches the pairs written.
     */
    static final byte[] buildPathPacket()
    {
        compressPath();
        byte abyte0[] = CGame.createPacket(CGame.session, pathCount * 2 + 18, 12010);
        // Fixed point becomes pixels by shifting the magnitude and restoring the sign, which
        // truncates toward zero: -300 gives -1, where -300 >> 8 would give -2.
        GLLib.writeShort(abyte0, 6, (short)((pathStartX < 0 ? -1 : 1) * (Math.abs(pathStartX) >> 8)));
        GLLib.writeShort(abyte0, 8, (short)((pathStartY < 0 ? -1 : 1) * (Math.abs(pathStartY) >> 8)));
        GLLib.writeInt(abyte0, 10, pathTimeSec);
        GLLib.writeShort(abyte0, 14, (short)pathTimeMs);
        GLLib.writeByte(abyte0, 16, (byte)(pathCount & 0xff));
        int offset = 17;
        for(int i = 0; i < pathCount; i++)
        {
            GLLib.writeByte(abyte0, offset, (byte)((pathDx[i] < 0 ? -1 : 1) * (Math.abs(pathDx[i]) >> 8)));
            offset++;
            GLLib.writeByte(abyte0, offset, (byte)((pathDy[i] < 0 ? -1 : 1) * (Math.abs(pathDy[i]) >> 8)));
            offset++;
        }

        return abyte0;
    }

    // Merges consecutive steps along the same axis while the sum still fits a signed byte after >> 8.
    static void compressPath()
    {
        // A single step is sent unchanged.
        if(pathCount > 1)
        {
            mergedCount = 0;
            mergeAxis = -1;
            int sumY = 0;
            int sumX = 0;
            for(int i = 0; i < pathCount; i++)
            {
                switch(mergeAxis)
                {
                case -1:
                    mergeAxis = directionOf(pathDx[i], pathDy[i]);
                    sumX = pathDx[i];
                    sumY = pathDy[i];
                    break;

                case 0:
                case 1:
                case 2:
                    {
                        int nextX = sumX + pathDx[i];
                        int nextY = pathDy[i] + sumY;
                        int dir = directionOf(pathDx[i], pathDy[i]);
                        // Axis 2 never merges. For axis 0 only the X sum is range-checked, for
                        // axis 1 only the Y sum. The bound 30720 is 120 × 256, so a merged step is
                        // at most 120 pixels.
                        if(mergeAxis != 2 && mergeAxis == dir && (mergeAxis != 0 || nextX >= -30720 && nextX <= 30720)
                                && (mergeAxis != 1 || nextY >= -30720 && nextY <= 30720))
                        {
                            sumY = nextY;
                            sumX = nextX;
                            break;
                        }
                        addMergedStep(sumX, sumY);
                        mergeAxis = dir;
                        sumX = pathDx[i];
                        sumY = pathDy[i];
                        break;
                    }

                default:
                    break;
                }
            }

            // A zero total is dropped instead of being written as an empty step.
            if(sumX != 0 || sumY != 0)
                addMergedStep(sumX, sumY);
            pathCount = mergedCount;
            // All five merged slots are copied back, but only the first mergedCount are in use.
            System.arraycopy(mergedDx, 0, pathDx, 0, 5);
            System.arraycopy(mergedDy, 0, pathDy, 0, 5);
        }
    }

    /**
     * Send interval in milliseconds by crowd size: up to 6 units of type 10001 gives 1000, 7 to 11
     * gives 2000, more gives 5000.
     */
    static int getSendInterval()
    {
        int count = CGame.scene.countType(10001);
        return count <= 6 ? SEND_INTERVALS[0] : count <= 11 ? SEND_INTERVALS[1] : SEND_INTERVALS[2];
    }

    /**
     * 14 bytes: leader id short at 6, skill slot byte at 8, target uid int at 9, type code byte at
     * 13. leader and selectedSkill must be set.
     */
    static final byte[] buildTargetPacket()
    {
        byte abyte0[] = CGame.createPacket(CGame.session, 14, 12023);
        GLLib.writeShort(abyte0, 6, (short)leader.id);
        GLLib.writeByte(abyte0, 8, (byte)selectedSkill.getSlot());
        GLLib.writeInt(abyte0, 9, leader.targetUid);
        GLLib.writeByte(abyte0, 13, (byte)getSlotIndex(leader.targetType));
        return abyte0;
    }

    static SkillSprite findIdleItem()
    {
        for(int i = 0; i < Animator.items.length; i++)
            if(Animator.items[i] != null && Animator.items[i].getType() == 0)
                return Animator.items[i];

        return null;
    }

    static final boolean isAutoMode()
    {
        return autoMode == 1;
    }

    static final void hideOverlay()
    {
        GameSprite.initSprites();
    }

    static final void showOverlay()
    {
        GameSprite.releaseSprites();
    }

    static final void resetCursor()
    {
        cursorX = -1;
        cursorY = -1;
    }
}
