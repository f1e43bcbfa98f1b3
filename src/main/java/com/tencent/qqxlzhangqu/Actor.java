/*
 * Models one scene entity whose behaviour is chosen by actorType, together with the static state
 * that drives the key-controlled leader (type 10000): target selection, auto-battle slots, path
 * reporting and damage history. loadCommand reads a spawn row, update builds the sprite and runs
 * the type's start step, tick runs the per-type logic each frame and paint draws it.
 * Network-driven actors receive length-prefixed packets in a per-actor ring buffer (appendBytes,
 * fed by queueMoveSteps, queueHitBlock and queueSync) and take them one at a time through
 * readPacket inside their state machines. Skill hits travel through hitBlock: collectHits or a
 * cached packet fills it, and applyHits hands each entry to handleHit on the target.
 */
package com.tencent.qqxlzhangqu;

import java.util.Vector;
import java.lang.reflect.Array;

class Actor {
    /**
     * Shared by all actors: buildBuffer resizes it and writes its header, callers fill the body,
     * and appendBytes copies it into one actor's ring, so its contents are only valid until the
     * next buildBuffer call.
     */
    public static byte[] scratchPacket;
    /**
     * lastVelX, lastVelY, lastPosX and lastPosY are the leader's velocity and position saved by
     * snapshotMove from prepare; runFrame records lastPosX and lastPosY as a path step, and
     * hasMoved compares lastVel with the current velocity.
     */
    static int lastVelX;
    static int lastVelY;
    static int lastPosX;
    static int lastPosY;
    /**
     * Skill the leader is about to cast or is casting. decideAction or nextUsableSkill sets it,
     * leader states 4 and 5 and buildTargetPacket read it, and finishAction starts its cooldown
     * and clears it.
     */
    static SkillSprite pendingSkill;
    /**
     * One row per index of Animator.learnedSkills (see findOwnerIndex), each a 10-entry ring of
     * packed hits with the value in the high 16 bits and the flags in the low byte; recordHit
     * writes it and computeDamage samples it. initBuffers allocates 20 rows.
     */
    static int[][] hitHistory;
    /**
     * hitHistoryCount[row] is the number of valid entries in that row, at most 10, and
     * hitHistoryHead[row] the slot recordHit writes next.
     */
    static int[] hitHistoryCount;
    static int[] hitHistoryHead;
    /**
     * Ring of the last 10 trailing damage values read by readHitBlock; randomDamage samples the
     * first recentDamageCount entries.
     */
    static int[] recentDamage;
    static int recentDamageCount;
    static int recentDamagePos;
    /**
     * Set by queueAction before state 12; awaitBattleEnd acts on 0 and leaves other values
     * waiting.
     */
    static int actionIndex;
    static Actor lastTarget;
    /**
     * Allocated 15 x 2 by initTables. prepareTargets stores a typeId and a record link in a row
     * and startItemAction stores object coordinates; isActiveTarget compares column 0 with a body
     * typeId and followLeader unpacks column 1 as x << 16 | y.
     */
    static int[][] slotTable;
    /**
     * Number of valid slotTable rows; advanceSlot wraps currentSlot by it, so it must be positive
     * before that call.
     */
    static int slotCount;
    /**
     * The single type 10000 actor. ensureLeader creates it once, and create hands the same object
     * back for later 10000 spawns.
     */
    static Actor leader;
    /**
     * Milliseconds; handleStatusPacket sets it from a seconds byte and tickCooldown lowers it by
     * frame time.
     */
    static int leaderCooldown;
    /**
     * Cursor animation drawn over currentTarget. initBattle creates it and releaseAll drops it;
     * showTargetCursor and drawCursor dereference it without a null check.
     */
    static AnimPlayer targetCursor;
    /**
     * Up to 10 attackable actors kept in order by insertNearby and rebuilt by collectTargets; null
     * entries are empty and sit after the filled ones.
     */
    static Actor[] nearbyUnits;
    static int targetIndex;
    /**
     * Milliseconds left before updateTarget drops an automatically chosen target and picks the
     * nearest again; collectTargets sets it to 300.
     */
    static int targetTimer;
    /**
     * True when the current target came from the player or from code that acts on it (nextTarget,
     * setCurrent, a cast), which stops targetTimer from counting down.
     */
    static boolean manualTarget;
    /**
     * Ten ints written by decideAction each frame: [1] is the action code (-1 for none) and [2] to
     * [6] its arguments. updateMovement consumes it and copies it to savedActionParams for states
     * that act over several ticks.
     */
    static int[] actionParams;
    static int[] savedActionParams;
    /**
     * Seconds and milliseconds, each including CGame's offsets, at which the current path segment
     * began; buildPathPacket sends them.
     */
    static int pathTimeSec;
    static int pathTimeMs;
    /**
     * Enemy the auto-battle is locked onto. While set, tryAcquireTarget stops searching and
     * decideAction casts nextUsableSkill at it; updateTarget clears it when it is down, despawned,
     * hidden or flagged 64.
     */
    static Actor focusUnit;
    /**
     * Skills the auto-battle cycles through, sized 20 by initTables; candidateCount entries are
     * valid and candidateIndex is where nextUsableSkill starts looking.
     */
    static SkillSprite[] candidates;
    static int candidateCount;
    static int candidateIndex;
    /**
     * Eight ids with 0 marking a free entry, kept by setMarkedId and checked by isMarkedId;
     * getRelation treats a marked type 10001 actor as hostile.
     */
    static int[] markedIds;
    /**
     * runFrame stores currentTarget and its actorId here when focusPending fires; queueReturn
     * compares them later.
     */
    static int anchorTargetId;
    static Actor anchorTarget;
    /**
     * Parse target for readBlock; each call overwrites the previous result.
     */
    public static Animator scratchData = new Animator();
    /**
     * defaultTraitHigh, defaultTraitLow, defaultRoleIds and defaultSkillIds feed initArrays; both
     * arrays must be set before parseObject meets the typeId that triggers it.
     */
    public static int defaultTraitHigh = 0;
    public static int defaultTraitLow = 0;
    public static int[] defaultRoleIds = null;
    public static int[] defaultSkillIds = null;
    /**
     * 1 is auto mode (isAutoMode), 0 manual; setFightMode changes it and shows a popup on a
     * change.
     */
    static int fightMode = 0;
    /**
     * Eased cursor position in fixed point; -1 in either coordinate means unset, and easeCursorTo
     * then jumps straight to its target.
     */
    static int cursorX = -1;
    static int cursorY = -1;
    /**
     * Actor that the cursor, health bar and full labels mark; updateTarget, nextTarget, setCurrent
     * and seekNearest maintain it.
     */
    static Actor currentTarget = null;
    /**
     * Bit n set means the key for direction n is held: key 1 gives bit 0, key 4 bit 1, key 2 bit 2
     * and key 3 bit 3.
     */
    static int inputFlags = 0;
    /**
     * Milliseconds since resetPath, compared with getSendInterval by isPathDue.
     */
    static int pathElapsed = 0;
    /**
     * Last recorded path point in fixed point; recordStep measures new points from it and
     * resetPath copies it into pathStartX and pathStartY.
     */
    static int walkX = 0;
    static int walkY = 0;
    static int pathStartX = 0;
    static int pathStartY = 0;
    /**
     * Up to five recorded steps, each a fixed-point delta from one recorded point to the next;
     * pathCount of them are valid.
     */
    static int[] pathDx = new int[5];
    static int[] pathDy = new int[5];
    static int pathCount = 0;
    /**
     * Axis of the run compressPath is merging: -1 none yet, 0 x only, 1 y only, 2 mixed, which is
     * not merged.
     */
    static int mergeAxis = 2;
    /**
     * Scratch output of compressPath, copied back over pathDx and pathDy when it finishes.
     */
    static int[] mergedDx = new int[5];
    static int[] mergedDy = new int[5];
    static int mergedCount = 0;
    /**
     * Path send intervals in milliseconds, chosen by getSendInterval from the number of type 10001
     * actors on the stage.
     */
    static final int[] SEND_INTERVALS = {1000, 2000, 5000};
    /**
     * Pixel destination for walkTo and leader state 3; interactTile cancels the walk when it lies
     * outside the map.
     */
    static int destX = 0;
    static int destY = 0;
    /**
     * Set when the leader starts a cast (state 4); the next runFrame flushes the path, calls
     * requestSync, clears the flag and clears the hit block.
     */
    static boolean syncPending = false;
    /**
     * Row of slotTable being worked through; advanceSlot moves it on and wraps it.
     */
    static int currentSlot = 0;
    /**
     * Targets taken in the current auto-battle run; tryAcquireTarget ends the run once it reaches
     * 15.
     */
    static int actionCount = 0;
    /**
     * -1 when no auto-battle is active, 0 after prepareTargets, 1 after startItemAction;
     * isAttackable, acceptsCommands and decideAction depend on it.
     */
    static int activeLock = -1;
    /**
     * Five held slots: slotItems holds the skill per slot and slotCosts the number loadSlots looks
     * it up by, 0 for an empty slot.
     */
    static int[] slotCosts = new int[5];
    static SkillSprite[] slotItems = new SkillSprite[5];
    /**
     * When true, prepareTargets takes its candidates from the held slots instead of from the
     * learned skills.
     */
    static boolean holding = false;
    /**
     * Bit n selects the n-th type 20000 entry of CGame.objectTable in startItemAction.
     */
    static int slotMask = -1;
    /**
     * Marker animation drawn above labels and over the selected map element; created by
     * initBattle.
     */
    static AnimPlayer cursor = null;
    /**
     * Set by leader state 11; runFrame then records the anchor and calls CGame.focusOn.
     */
    static boolean focusPending = false;
    /**
     * eventTimer gathers frame time during a cast in a locked scene; when it passes eventInterval
     * a CGame event fires for the type 20000 target.
     */
    static int eventInterval = 0;
    static int eventTimer = 0;
    /**
     * Number of near type 10001 actors drawn with full info since resetNearTagCount; drawPlayerTag
     * stops at 2.
     */
    static int nearTagCount = 0;
    static int pointerId = -1;
    /**
     * Screen position in pixels, recomputed by paint (or drawSprite) from posX and posY minus the
     * camera.
     */
    public int screenY;
    /**
     * Ring buffer of length-prefixed packets; byte 0 of each packet is its total length. readPos
     * equal to writePos means empty, which is why appendBytes grows the ring before it could fill
     * completely.
     */
    public byte[] packetRing;
    public int readPos;
    public int writePos;
    /**
     * Packet being handled. A -1 in byte 0 or 1 marks it empty (isPacketEmpty), and handlers clear
     * it when done so the next one can be read.
     */
    public byte[] packet;
    /**
     * Type of the packet being dispatched, reset to -1 afterwards; the leader stores
     * actionParams[1] here instead.
     */
    public int actionType;
    /**
     * [0] is 1 while an interrupting animation runs; [1] and [2] are the animation id and loops to
     * resume afterwards, read by tryFinishAction.
     */
    public int[] actionState;
    /**
     * Hit list in wire form: a count byte, count 8-byte entries (wire type, int id, flags byte,
     * short value), then a short damage value; a negative byte 0 marks it empty.
     */
    public byte[] hitBlock;
    /**
     * Result of the last checkInArea, reused by isDrawable and isInteractive until the next check.
     */
    public boolean inArea;
    /**
     * Set by markDirty for non-leader actors and cleared by parseData; queueReturn refuses an
     * anchor with it set.
     */
    public boolean dead;
    /**
     * Game-side data (hp, position, outfit, level) for this actor. Many methods dereference it
     * without a check, so types that use them must get one in loadCommand, initBattle or
     * attachNode.
     */
    public Animator body;
    /**
     * Route from findRoute as (col, row) pairs of 16-pixel tiles; followPath walks it from
     * pathIndex down to 0, so pair 0 is the destination.
     */
    public int[] pathTiles;
    /**
     * Two ints: target type and id for move type 0, or tile x and y for move type 1; initVelocity
     * allocates it.
     */
    public int[] moveTarget;
    public AnimPlayer sprite;
    public boolean acting;
    /**
     * Two overlay players drawn before and after the body (drawPart 0 and 1); setAnimSet creates
     * them and advanceParts drops them once both finish.
     */
    public AnimPlayer[] sprites;
    /**
     * Pixel offset from the owner at which a type 20003 follower stands; snapToTarget moves it to
     * the side opposite the owner's facing.
     */
    int followOffsetY;
    /**
     * Set by stepToward when the gap on that axis exceeds 4096 (16 pixels), which makes it
     * recompute the velocity for that axis.
     */
    boolean farX;
    boolean farY;
    /**
     * Milliseconds until the next random idle animation in updateWander.
     */
    int idleTimer;
    /**
     * The type 20003 follower attached by attachNode; the follower in turn points back through
     * owner, and despawn unlinks both sides.
     */
    Actor companion;
    Actor owner;
    /**
     * Set on a follower by its owner's setBlocked; drawCompanionTag shows full info while it is
     * true.
     */
    boolean blocked;
    int followOffsetX;
    public AnimPlayer outfitSprite;
    public int actorType;
    public int actorId;
    /**
     * Position in fixed point with 8 fraction bits (pixels << 8).
     */
    public int posX;
    public int posY;
    /**
     * Velocity in fixed point per second; scaleByFrame turns it into this frame's step.
     */
    public int velX;
    public int velY;
    /**
     * True once the current leg's velocity has been computed; clearing it forces a recomputation
     * on the next movement tick.
     */
    public boolean legStarted;
    /**
     * Bit field: 1 flips the sprite (applyDirection), 2 and 4 make isFree false, 64 hides the
     * actor from targeting (setDelay, setFlag64), 128 is isHidden, 0x100000 isAlly and 0x200000
     * isFoe.
     */
    public int flags;
    public int layer;
    /**
     * Per-type data whose meaning depends on actorType; the loadCommand helper for each type
     * allocates and fills it.
     */
    public int[] counters;
    public int state;
    /**
     * 0 up, 1 right, 2 down, 3 left, matching the moves in stepDirection.
     */
    public int direction;
    /**
     * SkillSprite record index of the skill being cast, from SkillSprite.findRecord.
     */
    public int skillRecord;
    /**
     * Looping effect actor spawned by spawnCastEffect; clearCastEffect removes it when a state
     * other than the cast state is entered.
     */
    public Actor castEffect;
    /**
     * Sequence number of the current cast; the leader increments it in state 4 and readHitBlock
     * caches a hit block only when the incoming seq matches it.
     */
    public int castSeq;
    /**
     * Milliseconds left in a timed state; tickActionTimer lowers it and isActionTimeUp tests it.
     */
    public int actionTimer;
    public int screenX;
    public Stage stage = null;
    /**
     * Milliseconds spent on the current path leg; followPath snaps to the tile centre once it
     * passes 500.
     */
    public int legTime = 0;
    /**
     * Sprite group and palette variant for loadSprite and updateSprite; -1 in spriteCode means no
     * sprite for most types, -1 in spriteVariant means the plain sprite.
     */
    public int spriteCode = -1;
    public int spriteVariant = -1;
    /**
     * Current animation and loop count; the repeating idle and walk calls pass -1 as loops, and
     * the window tests such as isInActionWindow treat -1 as outside any window.
     */
    public int animId = -1;
    public int animLoops = 1;
    /**
     * Milliseconds a read packet may stay active; readPacket sets 10000 and tickPacketTimeout
     * drops the packet when it runs out.
     */
    public int packetTimeout = 0;
    /**
     * Limits tryStartAction to one trigger per release animation until clearDone resets it.
     */
    boolean actionDone = false;
    /**
     * Target reference resolved with CGame.findActor in findTarget; -1 in either field means none.
     */
    public int targetType = -1;
    public int targetId = -1;
    /**
     * Index of the next route pair in pathTiles, -1 when there is no route.
     */
    public int pathIndex = -1;
    /**
     * Kind of moveTarget: -1 none, 0 an actor, 1 a tile.
     */
    public int moveType = -1;
    /**
     * Ticks left before setDelay's flag 64 is removed by tickDelay.
     */
    private int delayFrames = 0;
    /**
     * Three-line text built by refreshLabels and drawn by drawLabelText.
     */
    public String label = "";
    /**
     * Extra player drawn by drawBodyAt and advanced in updateDecor; initFromData creates it for
     * type 20001.
     */
    AnimPlayer bodySprite = null;



    /**
     * Creates an empty actor bound to a stage; loadCommand must follow to give it a type, position
     * and data, and update to build its sprite.
     */
    Actor(Stage stage)
    {
        setStage(stage);
    }

    // Pushes a value into the 10-entry ring buffer.
    static void recordDamage(int damage)
    {
        // recentDamage needs at least 10 entries. Once 10 are stored, new values overwrite the oldest,
        // and recentDamageCount stays at 10.
        recentDamage[recentDamagePos] = damage;
        // Example: with the position at 9 the value goes to index 9 and the position wraps to 0,
        // so the eleventh value replaces the first.
        recentDamagePos++;
        recentDamagePos %= 10;
        recentDamageCount++;
        if(recentDamageCount >= 10)
            recentDamageCount = 10;
    }

    /**
     * Always checks exactly 8 entries, so markedIds needs at least 8. A null set gives false.
     */
    static boolean isMarkedId(int id)
    {
        if(markedIds != null)
        {
            for(int k = 0; k < 8; k++)
                if(markedIds != null && markedIds[k] == id)
                    return true;

        }
        return false;
    }

    /**
     * Maps a skill type to an animation offset for readFixedRecord: 3 gives 1, 2 gives 2, and 0 or
     * any other value gives 0.
     */
    static int mapSkillType(int skillType)
    {
        byte mapped = 0;
        if(skillType != 0)
            if(skillType == 3)
                mapped = 1;
            else
            if(skillType == 2)
                mapped = 2;
        return mapped;
    }

    /**
     * Turns a per-second amount into this frame's share using GLLib.frameTime in milliseconds.
     * Example: a velocity of 512 (2 pixels per second in fixed point) over a 50 ms frame gives 512
     * * 50 / 1000 = 25.
     */
    static final int scaleByFrame(int perSecond)
    {
        return (int)GLLib.frameTime * perSecond / 1000;
    }

    /**
     * Parses into the shared scratchData, so each call overwrites the last result. An unknown type
     * returns offset unchanged, so the caller cannot skip past that block.
     */
    static int readBlock(int type, byte data[], int offset)
    {
        switch(type)
        {
        default:
            break;

        // Both object types go through parseObject with no actor, so the flag byte and the blocked
        // bit are parsed but applied to nothing.
        case 20000: 
        case 20001: 
            offset = parseObject(null, scratchData, data, offset);
            break;

        case 20002: 
            offset = parseHeader(scratchData, data, offset);
            break;

        case 10001: 
            offset = parseSprite(null, scratchData, data, offset);
            break;
        }
        return offset;
    }

    /**
     * Both positions are fixed point, so the distance is in the same units: 4096 is 16 pixels.
     */
    static final int distanceBetween(Actor actor, Actor actor1)
    {
        return CGame.distance(actor.posX, actor.posY, actor1.posX, actor1.posY);
    }

    static int parseObject(Actor actor, Animator node, byte data[], int offset)
    {
        // Record layout: short typeId, byte jobId, int hp, int max hp, short spawn x, short spawn
        // y (pixels), a flag byte, a faction byte, the buff id block whose length readBuffIds
        // decides, and an attribute byte stored as attribute 16. Returns the offset after the
        // attribute.
        node.typeId = GLLib.readShort(data, offset);
        offset += 2;
        node.jobId = GLLib.readUByte(data, offset);
        offset++;
        int value = GLLib.readInt(data, offset);
        offset += 4;
        node.setHp(value);
        value = GLLib.readInt(data, offset);
        offset += 4;
        node.setMaxHp(value);
        node.spawnX = GLLib.readShort(data, offset);
        offset += 2;
        node.spawnY = GLLib.readShort(data, offset);
        offset += 2;
        // Flag byte: bits 0-1 give the direction, 0x20 locked, 0x40 blocked. The whole byte,
        // direction bits included, is ORed into actor.flags, so this call does not clear bits set
        // earlier.
        value = GLLib.readUByte(data, offset);
        offset++;
        if(actor != null)
            actor.addFlags(value);
        node.direction = value & 3;
        node.setLocked((value & 0x20) != 0);
        if(actor != null)
            actor.setBlocked((value & 0x40) != 0);
        node.faction = GLLib.readUByte(data, offset);
        offset = node.readBuffIds(data, offset + 1);
        int attribute = GLLib.readUByte(data, offset);
        offset++;
        node.setAttribute(16, attribute);
        // Bodies with the typeId that isEnemy tests receive the default outfit and skills from
        // initArrays, which needs defaultRoleIds and defaultSkillIds set.
        if(node.typeId == 28869)
        {
            initArrays(node);
            node.setSelectable(false);
        }
        return offset;
    }

    static int parseHeader(Animator node, byte data[], int offset)
    {
        // Fixed 11-byte record: short typeId, short spawn x, short spawn y, byte faction and int
        // extraValue; the caller gets offset + 11.
        node.typeId = GLLib.readShort(data, offset);
        offset += 2;
        node.spawnX = GLLib.readShort(data, offset);
        offset += 2;
        node.spawnY = GLLib.readShort(data, offset);
        offset += 2;
        node.faction = GLLib.readUByte(data, offset);
        offset++;
        node.extraValue = GLLib.readInt(data, offset);
        offset += 4;
        return offset;
    }

    static int readSpawn(byte data[], int offset)
    {
        // Record: int uid, int id of the type 10001 actor it belongs to, then an outfit summary.
        // If that actor exists its old companion is despawned and a new one attached; an unknown
        // id consumes the record and changes nothing.
        int uid = GLLib.readInt(data, offset);
        offset += 4;
        int actorId = GLLib.readInt(data, offset);
        offset += 4;
        Animator animator = new Animator();
        offset = animator.readOutfitBrief(data, offset);
        animator.refId = uid;
        Actor actor = CGame.findActor(10001, actorId);
        if(actor != null)
        {
            if(actor.companion != null)
            {
                actor.companion.despawn();
                actor.companion = null;
            }
            // When the record belongs to the leader, the companion is built from CGame.player
            // instead of the parsed summary, so the parsed uid goes unused.
            if(actor == leader && CGame.player != null)
                attachNode(actor, CGame.player);
            else
                attachNode(actor, animator);
        }
        return offset;
    }

    public static Actor create(int params[], Stage stage)
    {
        Actor actor;
        // A second type 10000 spawn reuses the leader object: only its stage changes and the stage
        // count is raised here, because loadCommand, which normally does that, is skipped and the
        // leader keeps its state.
        if(params[0] == 10000 && leader != null)
        {
            leader.setStage(stage);
            if(stage != null)
                stage.adjustCount(10000, true);
            actor = leader;
        } else
        {
            actor = new Actor(stage);
            actor.loadCommand(params);
        }
        return actor;
    }

    // Eases the cursor toward the given point; coordinates are fixed-point (8 fractional bits).
    static final void easeCursorTo(int x, int y)
    {
        // step starts at 4096 (16 pixels) and becomes 2/5 of the remaining distance when that is
        // larger. Example: 20000 away gives a step of 8000, so the cursor closes fast when far and
        // at a fixed pace when near; an axis already within its step snaps exactly.
        int step = 4096;
        if(cursorX != -1 && cursorY != -1)
        {
            int angle = GLLib.atan2(x - cursorX, y - cursorY);
            int dist = CGame.distance(x, y, cursorX, cursorY) * 2 / 5;
            if(dist >= 4096)
                step = dist;
            int dx = CGame.projectX(angle, step);
            int dy = CGame.projectY(angle, step);
            if(Math.abs(x - cursorX) > Math.abs(dx))
                cursorX += dx;
            else
                cursorX = x;
            if(Math.abs(y - cursorY) > Math.abs(dy))
                cursorY += dy;
            else
                cursorY = y;
        } else
        {
            // First use after resetCursor: jump straight to the point.
            cursorX = x;
            cursorY = y;
        }
    }

    static final void setSlot(int slot, SkillSprite skill)
    {
        slotItems[slot] = skill;
    }

    /**
     * targetCursor must be set; releaseAll clears it. The animation advances once per draw.
     */
    static final void drawCursor(Graphics g)
    {
        AnimPlayer view = targetCursor;
        // The shift works on the magnitude and the sign is put back, so negative fixed-point
        // values round toward zero like positive ones: -384 gives -1 where a plain shift would
        // give -2.
        int x = (cursorX < 0 ? -1 : 1) * (Math.abs(cursorX) >> 8) - CGame.cameraX;
        int sign = cursorY >= 0 ? 1 : -1;
        view.setPosition(x, (Math.abs(cursorY) >> 8) * sign - CGame.cameraY);
        targetCursor.draw(g);
        targetCursor.advance();
    }

    /**
     * Spawns a type 20003 object at the actor's pixel position. If spawn returns null,
     * actor.companion is left as it was.
     */
    static void attachNode(Actor actor, Animator node)
    {
        Stage scene = CGame.stage;
        // Parameter row for Stage.addActor: type 20003, the node's refId, the actor's pixel
        // position, 3, the actor's flags, then its type and id, which init reads back to find the
        // owner.
        int params[] = new int[8];
        params[0] = 20003;
        params[1] = node.refId;
        params[2] = (actor.posX < 0 ? -1 : 1) * (Math.abs(actor.posX) >> 8);
        int sign = actor.posY >= 0 ? 1 : -1;
        params[3] = (Math.abs(actor.posY) >> 8) * sign;
        params[4] = 3;
        params[5] = actor.flags;
        params[6] = actor.actorType;
        params[7] = actor.actorId;
        Actor spawned = scene.addActor(params);
        if(spawned != null)
        {
            // body is set before update so update sees it.
            spawned.body = node;
            spawned.update();
            actor.companion = spawned;
        }
    }

    static void initArrays(Animator node)
    {
        // Applies the default trait values and builds fresh outfit (13 slots) and skill (5 slots)
        // arrays; ids whose slot lookup is negative are skipped, and a later id for the same slot
        // replaces an earlier one.
        node.kind = defaultTraitHigh;
        node.subKind = defaultTraitLow;
        node.wornPieces = new Role[13];
        for(int i = 0; i < defaultRoleIds.length; i++)
        {
            int slot = Role.slotOf(Role.indexOfId(defaultRoleIds[i]));
            if(slot >= 0)
                node.wornPieces[slot] = new Role(defaultRoleIds[i], slot, 1, 1);
        }

        node.equipment = new Skill[5];
        for(int k = 0; k < defaultSkillIds.length; k++)
        {
            int slot = Skill.slotOf(Skill.indexOfId(defaultSkillIds[k]));
            if(slot >= 0)
                node.equipment[slot] = new Skill(defaultSkillIds[k], slot);
        }

        // Appearance is rebuilt only when equipment slot 4 is filled.
        if(node.equipment[4] != null)
            node.updateAppearance();
    }

    static void runCommand(int params[], boolean flag)
    {
        CGame.executeCommand(params, flag);
    }

    static void releaseAll()
    {
        // Drops the state tied to the leader's battle view; drawCursor, showTargetCursor and
        // decideAction need initBattle to run again before use.
        actionParams = null;
        savedActionParams = null;
        nearbyUnits = null;
        currentTarget = null;
        manualTarget = false;
        pendingSkill = null;
        cursor = null;
        targetCursor = null;
        resetCursor();
    }

    static void collectTargets()
    {
        // The array is reused; its 10 entries are nulled before refilling.
        if(nearbyUnits == null)
            nearbyUnits = new Actor[10];
        for(int i = 0; i < 10; i++)
            nearbyUnits[i] = null;

        // Only actors in the stage's update list are considered; the leader itself is skipped and
        // insertNearby keeps the best ten.
        for(int i = 0; i < CGame.stage.updateCount; i++)
        {
            Actor actor = CGame.stage.actorAt(CGame.stage.updateList[i]);
            if(actor != leader && isAttackable(actor))
                insertNearby(actor);
        }

        // The current target keeps its place if it is still listed; otherwise the first entry,
        // possibly null, becomes current. Either way the automatic retarget timer restarts at 300
        // ms.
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
        targetTimer = 300;
    }

    static void updateTarget()
    {
        // A focus unit that is down, despawned, hidden or flagged 64 is forgotten, which lets
        // tryAcquireTarget search again.
        if(focusUnit == null || focusUnit.isDown() || focusUnit.isDespawned() || focusUnit.isHidden() || focusUnit.hasFlag(64))
            focusUnit = null;
        // The timer runs while the leader walks or heads for a tile (states 1 and 3) and the
        // target was picked automatically, so such walking re-picks the nearest target every 300
        // ms.
        if(!manualTarget && (leader.state == 1 || leader.state == 3))
            targetTimer -= GLLib.frameTime;
        if(currentTarget != null && (!isAttackable(currentTarget) || targetTimer <= 0))
        {
            currentTarget = null;
            manualTarget = false;
        }
        // collectTargets also refills nearbyUnits, so a dropped target is replaced in the same
        // frame when anything attackable is near.
        if(currentTarget == null)
            collectTargets();
        showTargetCursor(currentTarget);
    }

    static void nextTarget()
    {
        // Cycles to the next non-null entry after a fresh collectTargets; tries caps the search at
        // 11 extra steps. With no current target nothing is cycled and only the cursor is
        // refreshed.
        if(currentTarget != null)
        {
            collectTargets();
            targetIndex++;
            if(targetIndex >= 10)
                targetIndex = 0;
            int tries = 0;
            while(nearbyUnits[targetIndex] == null && tries <= 10)
            {
                tries++;
                targetIndex++;
                if(targetIndex >= 10)
                    targetIndex = 0;
            }
            // Changing target this way marks it manual, which stops the retarget timer.
            if(currentTarget != nearbyUnits[targetIndex])
                manualTarget = true;
            currentTarget = nearbyUnits[targetIndex];
        }
        showTargetCursor(currentTarget);
    }

    static int toWireType(int actorType)
    {
        byte code = 0;
        switch(actorType)
        {
        case 10001:
        case 10000:
            code = 2;
            break;

        case 20001:
            code = 4;
            break;

        case 20000:
            code = 3;
            break;

        case 20002:
            code = 13;
            break;

        case 20003:
            code = 15;
            break;
        }
        return code;
    }

    /**
     * Reads a full unit record at offset and returns the offset after it. If bit 0x80 of the
     * mask is set, the spawn record that follows is read as well. A null actor (readBlock) is not
     * moved.
     */
    static int parseSprite(Actor actor, Animator node, byte data[], int offset)
    {
        // Byte 0 packs two traits: the high nibble is kind and the low nibble subKind.
        byte traits = GLLib.readByte(data, offset);
        offset++;
        node.kind = (traits & 0xf0) >> 4;
        node.subKind = traits & 0xf;
        node.jobId = GLLib.readUByte(data, offset);
        offset++;
        int j = GLLib.readInt(data, offset);
        offset += 4;
        node.setHp(j);
        j = GLLib.readInt(data, offset);
        offset += 4;
        node.setMaxHp(j);
        j = GLLib.readShort(data, offset);
        offset += 2;
        node.setMp(j);
        j = GLLib.readShort(data, offset);
        offset += 2;
        node.setMaxMp(j);
        // Pixel position, followed by the unit's experience and attribute 18.
        node.posX = GLLib.readShort(data, offset);
        offset += 2;
        node.posY = GLLib.readShort(data, offset);
        offset += 2;
        // readUnitRecord passes the actor's own body as node, so this turns the position just read
        // into the actor's fixed-point position.
        if(actor != null)
        {
            actor.posX = (actor.body.posX) * 256;
            actor.posY = (actor.body.posY) * 256;
        }
        node.experience = GLLib.readInt(data, offset);
        offset += 4;
        j = GLLib.readUByte(data, offset);
        offset++;
        node.setAttribute(18, j);
        // Name block: a length byte L, then L - 1 bytes of UTF-8 text and one more byte, L + 1
        // bytes in all; 0 means no name and only the length byte is skipped. Example: L = 6 gives
        // a 5-byte name and moves offset by 7.
        j = GLLib.readByte(data, offset) & 0xff;
        if(j != 0)
        {
            node.name = GLLib.readString(data, offset + 1, j - 1, "UTF-8");
            offset++;
            offset += j;
        } else
        {
            offset++;
        }
        // The equipment and worn-piece blocks decide their own length; the offset they return is
        // carried on in l.
        int k = node.readEquipment(data, offset);
        int l = node.readWornPieces(data, k);
        node.faction = GLLib.readUByte(data, l);
        l++;
        node.currencyPrimary = GLLib.readInt(data, l);
        l += 4;
        node.vipLevel = GLLib.readUByte(data, l);
        l++;
        node.rankState = GLLib.readUByte(data, l);
        l++;
        // Title text block, laid out like the name block.
        j = GLLib.readByte(data, l) & 0xff;
        if(j != 0)
        {
            node.setTitleText(GLLib.readString(data, l + 1, j - 1, "UTF-8"));
            l += j + 1;
        } else
        {
            l++;
        }
        // Status mask: 0x02 sets status mode 1 (else 0), 0x04 then overrides it with 2, 0x08 means
        // a team block follows, 0x20 and 0x40 set flag states 11 and 12, and 0x80 means a spawn
        // record follows at the end.
        int mask = GLLib.readUByte(data, l) & 0xff;
        l++;
        if((mask & 2) != 0)
            node.setStatusMode(1);
        else
            node.setStatusMode(0);
        if((mask & 4) != 0)
            node.setStatusMode(2);
        if((mask & 8) != 0)
            l = node.readTeam(data, l);
        node.setFlagState(11, (mask & 0x20) != 0);
        node.setFlagState(12, (mask & 0x40) != 0);
        l = node.readBuffIds(data, l);
        // The title's style byte, then its block: an unsigned length byte L, L - 1 bytes of text
        // (CGame.readTitleText) and an end byte, L + 1 bytes in all.
        int length = GLLib.readByte(data, l) & 0xff;
        l++;
        node.readTitle(length, data, l);
        l += (GLLib.readByte(data, l) & 0xff) + 1;
        // Attributes 16 and 17 close the record; invalidateInfo makes cached info text rebuild.
        k = GLLib.readUByte(data, l);
        l++;
        node.setAttribute(16, k);
        k = GLLib.readUByte(data, l);
        l++;
        node.setAttribute(17, k);
        node.invalidateInfo();
        if((mask & 0x80) != 0)
            return readSpawn(data, l);
        else
            return l;
    }

    static final void selectItem(int slot, SkillSprite skill)
    {
        // Stores the skill id, 0 for none; slotItems is not touched here, unlike setSlot.
        slotCosts[slot] = skill != null ? skill.getId() : 0;
    }

    static void loadSlots(int ids[], boolean hold)
    {
        // Fills all five slots; positions past the end of ids and ids of 0 or less give an empty
        // slot. A positive id that findLearnedSkill does not find leaves slotItems null but keeps
        // the id in slotCosts.
        for(int i = 0; i < 5; i++)
        {
            slotCosts[i] = i < ids.length ? ids[i] : 0;
            slotItems[i] = slotCosts[i] <= 0 ? null : Animator.findLearnedSkill(slotCosts[i]);
        }

        holding = hold;
    }

    static SkillSprite[] getActiveItems()
    {
        // Two passes over learnedSkills: the first counts skills with flag 1, the second fills an
        // array of exactly that size; with none the result is empty, not null.
        int count = 0;
        for(int k = 0; k < Animator.learnedSkills.length; k++)
        {
            SkillSprite skillsprite = Animator.learnedSkills[k];
            if(skillsprite != null && skillsprite.hasFlag(1))
                count++;
        }

        SkillSprite items[] = new SkillSprite[count];
        int j = 0;
        for(int l = 0; l < Animator.learnedSkills.length; l++)
        {
            SkillSprite skillsprite1 = Animator.learnedSkills[l];
            if(skillsprite1 != null && skillsprite1.hasFlag(1))
                items[j++] = skillsprite1;
        }

        return items;
    }

    static final boolean isHolding()
    {
        return holding;
    }

    // True when the leader's health is below 30 percent.
    static boolean isLowHp()
    {
        return leader != null && leader.body != null && leader.body.getHp() * 100 / leader.body.getMaxHp() < 30;
    }

    static void tickCooldown()
    {
        // Called by tickFalling and tickLying in this class, so the cooldown runs down while the
        // leader is falling or lying.
        leaderCooldown -= GLLib.frameTime;
    }

    static boolean isSceneLocked()
    {
        // Variant 7 marks a locked scene: requestSync sends nothing there and updateSkillTimer
        // runs only there.
        return CGame.stage.getVariant() == 7;
    }

    static final void flushPath()
    {
        // Sends only when steps were recorded, but starts a new segment from the last recorded
        // point in both cases.
        if(pathCount > 0)
            CGame.sendPath();
        resetPath();
    }

    static final void requestSync()
    {
        if(!isSceneLocked())
            CGame.sendSync();
    }

    static final boolean isPathFull()
    {
        // Five is the capacity of pathDx and pathDy; runFrame flushes as soon as this is true, so
        // recordStep does not write past them.
        return pathCount >= 5;
    }

    static final void tickPath()
    {
        pathElapsed += GLLib.frameTime;
    }

    static final boolean isPathDue()
    {
        // Strictly greater: with an interval of 1000 ms the segment goes out on the first tick
        // after 1000 ms have passed.
        return pathElapsed > getSendInterval();
    }

    static final void resetPath()
    {
        // The new segment starts at the last recorded point and is stamped with the current time
        // split into seconds and milliseconds, each shifted by CGame's offsets.
        pathElapsed = 0;
        pathCount = 0;
        pathStartX = walkX;
        pathStartY = walkY;
        long time = GLLib.getTime();
        pathTimeSec = (int)(time / 1000L + CGame.timeOffsetSec);
        pathTimeMs = (int)(time % 1000L + CGame.timeOffsetMs);
    }

    static final byte[] buildPathPacket()
    {
        // Merging first can lower pathCount, so the packet length uses the compressed count: 18
        // bytes plus 2 per step.
        compressPath();
        byte packet[] = CGame.createPacket(CGame.session, pathCount * 2 + 18, CGame.CMD_PATH);
        // Layout after the 6-byte header from createPacket: start x and y in pixels (shorts at 6
        // and 8), seconds int at 10, milliseconds short at 14, step count at 16, then one signed
        // (dx, dy) byte pair in pixels per step from 17.
        GLLib.writeShort(packet, 6, (short)((pathStartX < 0 ? -1 : 1) * (Math.abs(pathStartX) >> 8)));
        GLLib.writeShort(packet, 8, (short)((pathStartY < 0 ? -1 : 1) * (Math.abs(pathStartY) >> 8)));
        GLLib.writeInt(packet, 10, pathTimeSec);
        GLLib.writeShort(packet, 14, (short)pathTimeMs);
        GLLib.writeByte(packet, 16, (byte)(pathCount & 0xff));
        int offset = 17;
        for(int i = 0; i < pathCount; i++)
        {
            // Each delta is cut to a signed byte of pixels; compressPath keeps merged runs within
            // 120 pixels so a merged step fits.
            GLLib.writeByte(packet, offset, (byte)((pathDx[i] < 0 ? -1 : 1) * (Math.abs(pathDx[i]) >> 8)));
            offset++;
            GLLib.writeByte(packet, offset, (byte)((pathDy[i] < 0 ? -1 : 1) * (Math.abs(pathDy[i]) >> 8)));
            offset++;
        }

        return packet;
    }

    // Merges consecutive steps along the same axis while the sum still fits a signed byte after >> 8.
    static void compressPath()
    {
        // With zero or one step there is nothing to merge and the arrays stay as they are.
        if(pathCount > 1)
        {
            mergedCount = 0;
            mergeAxis = -1;
            int sumY = 0;
            int sumX = 0;
            for(int i = 0; i < pathCount; i++)
            {
                // Example: steps (8192, 0), (8192, 0), (0, 4096) have axes 0, 0, 1; the first two
                // merge into (16384, 0), so the packet carries two steps instead of three. Mixed
                // steps (axis 2) do not merge with anything.
                switch(mergeAxis)
                {
                case -1:
                    mergeAxis = axisOf(pathDx[i], pathDy[i]);
                    sumX = pathDx[i];
                    sumY = pathDy[i];
                    break;

                case 0:
                case 1:
                case 2:
                    {
                        int nextX = sumX + pathDx[i];
                        int nextY = pathDy[i] + sumY;
                        int dir = axisOf(pathDx[i], pathDy[i]);
                        // The ±30720 limit is 120 pixels, which stays within a signed byte once
                        // shifted right by 8.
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

            // The last run is added unless it sums to zero.
            if(sumX != 0 || sumY != 0)
                addMergedStep(sumX, sumY);
            pathCount = mergedCount;
            // All five entries are copied, so positions past mergedCount carry leftovers that
            // pathCount excludes.
            System.arraycopy(mergedDx, 0, pathDx, 0, 5);
            System.arraycopy(mergedDy, 0, pathDy, 0, 5);
        }
    }

    static int getSendInterval()
    {
        // Example: 8 type 10001 actors on the stage give 2000 ms; 6 or fewer give 1000 and 12 or
        // more give 5000.
        int count = CGame.stage.countOf(10001);
        return count <= 6 ? SEND_INTERVALS[0] : count <= 11 ? SEND_INTERVALS[1] : SEND_INTERVALS[2];
    }

    /**
     * 14 bytes: leader id short at 6, skill slot byte at 8, target uid int at 9, type code byte at
     * 13. leader and pendingSkill must be set.
     */
    static final byte[] buildTargetPacket()
    {
        byte packet[] = CGame.createPacket(CGame.session, 14, CGame.CMD_TARGET);
        GLLib.writeShort(packet, 6, (short)leader.castSeq);
        GLLib.writeByte(packet, 8, (byte)pendingSkill.getOwnerId());
        GLLib.writeInt(packet, 9, leader.targetId);
        GLLib.writeByte(packet, 13, (byte)toWireType(leader.targetType));
        return packet;
    }

    static SkillSprite findIdleItem()
    {
        // First learned skill of type 0, or null when there is none; nextUsableSkill falls back to
        // it.
        for(int i = 0; i < Animator.learnedSkills.length; i++)
            if(Animator.learnedSkills[i] != null && Animator.learnedSkills[i].getType() == 0)
                return Animator.learnedSkills[i];

        return null;
    }

    static final boolean isAutoMode()
    {
        return fightMode == 1;
    }

    static final void initWidgetSprites()
    {
        CWidgetBase.initCooldowns();
    }

    // Each frame: the cooldowns of the widgets in use tick (initWidgetSprites starts the table).
    static final void updateWidgetSprites()
    {
        CWidgetBase.updateCooldowns();
    }

    static final void resetCursor()
    {
        cursorX = -1;
        cursorY = -1;
    }


    static final void initBuffers() {
        // hitHistory has 20 rows indexed like Animator.learnedSkills, so findOwnerIndex must not
        // return 20 or more for recordHit and computeDamage to stay in range.
        hitHistory = new int[20][10];
        hitHistoryCount = new int[20];
        hitHistoryHead = new int[20];
        recentDamage = new int[10];
        recentDamageCount = 0;
        recentDamagePos = 0;
    }

    static void resetSlots() {
        // Unlike initTables, this leaves slotTable and candidates null and slotMask 0, so
        // initTables (through resetAll) must run before prepareTargets or startItemAction write
        // into them.
        slotTable = null;
        candidates = null;
        candidateCount = 0;
        candidateIndex = 0;
        slotMask = 0;
        focusUnit = null;
    }

    static void clearSlotOwners() {
        // Empties the five held slots and turns holding off.
        for (int i = 0; i < 5; i++) {
            slotCosts[i] = 0;
            slotItems[i] = null;
        }
        holding = false;
    }

    static final void clearSlotCount() {
        slotCount = 0;
    }

    static void advanceSlot() {
        // Wraps to row 0 after the last row and restarts the action count for the new row;
        // slotCount must be positive.
        currentSlot++;
        currentSlot %= slotCount;
        actionCount = 0;
    }

    static int fromWireType(int code) {
        // Inverse of toWireType for the codes it produces; code 2 gives 10001 even when the sender
        // meant the leader, and unknown codes give -1.
        int actorType;
        switch (code) {
            case 2:
                actorType = 10001;
                break;
            case 3:
                actorType = 20000;
                break;
            case 4:
                actorType = 20001;
                break;
            case 13:
                actorType = 20002;
                break;
            case 15:
                actorType = 20003;
                break;
            default:
                actorType = -1;
                break;
        }
        return actorType;
    }

    // Inserts the actor into nearbyUnits, kept ordered by range and distance to the leader.
    static void insertNearby(Actor actor) {
        // Entries are filled from the front, so reaching an empty one means the actor ranks after
        // every stored one.
        for (int i = 0; i < 10; i++) {
            if (nearbyUnits[i] == null) {
                nearbyUnits[i] = actor;
                return;
            }
            int distance = distanceBetween(leader, actor);
            int range = actor.getTargetPriority();
            int otherDistance = distanceBetween(leader, nearbyUnits[i]);
            int otherRange = nearbyUnits[i].getTargetPriority();
            // Entries whose distances to the leader differ by more than 4096 are ordered by
            // distance alone. The limit is 16384 if either is a 10001 actor with extended range.
            // Closer pairs are ordered by getTargetPriority, then by distance. E.g. distances 1000 and
            // 3000 differ by 2000, so the smaller range goes first.
            int first = ((distance - otherDistance) < 0 ? -(distance - otherDistance) : distance - otherDistance) > (((actor.actorType == 10001 && CGame.isExtendedRange(actor.body)) || (nearbyUnits[i].actorType == 10001 && CGame.isExtendedRange(nearbyUnits[i].body))) ? 16384 : 4096) ? distance < otherDistance ? 1 : 0 : (range < otherRange || (range == otherRange && distance < otherDistance)) ? 1 : 0;
            if (first != 0) {
                // Later entries shift down one place and the tenth falls off; an actor that ranks
                // below all ten stored ones is not kept.
                if (i < 9) {
                    System.arraycopy(nearbyUnits, i, nearbyUnits, i + 1, (10 - i) - 1);
                }
                nearbyUnits[i] = actor;
                return;
            }
        }
    }

    static void resetNearTagCount() {
        nearTagCount = 0;
    }

    // Returns the opposite direction (0 <-> 2, 1 <-> 3).
    static int flipDirection(int dir) {
        switch (dir) {
            case 0:
                dir = 2;
                break;
            case 1:
                dir = 3;
                break;
            case 2:
                dir = 0;
                break;
            case 3:
                dir = 1;
                break;
            default:
                break;
        }
        return dir;
    }

    static void ensureLeader() {
        // Creates the leader on first use as a type 10000 actor at (0, 0) with no stage; in both
        // cases it is rebound to CGame.player.
        if (leader == null) {
            leader = new Actor(null);
            leader.loadCommand(new int[]{10000, 0, 0, 0, 2, 0, 0});
        }
        leader.bindPlayer();
    }

    static void handleStatusPacket(byte[] data, int offset) {
        // Packet: a type byte, a type-specific payload (type 0 a byte choosing string 482 or 483,
        // type 1 a skill id short, type 2 a count byte, others none), then a cooldown byte in
        // seconds.
        int type = GLLib.readByte(data, offset);
        offset++;
        String message;
        int bothZero;
        switch (type) {
            case 0:
                message = CGame.getString(GLLib.readByte(data, offset) > 0 ? 482 : 483);
                offset++;
                bothZero = 1;
                break;
            case 1:
                message = CGame.replaceAll(CGame.getString(480), "%b", Skill2.getNameById(GLLib.readShort(data, offset)));
                offset += 2;
                bothZero = 0;
                break;
            case 2:
                message = CGame.replaceAll(CGame.getString(481), "%n", Integer.toString(GLLib.readByte(data, offset)));
                offset++;
                bothZero = 0;
                break;
            case 3:
                message = CGame.getString(479);
                bothZero = 0;
                break;
            case 5:
                message = CGame.getString(1767);
                bothZero = 0;
                break;
            default:
                message = null;
                bothZero = 0;
                break;
        }
        // Example: a cooldown byte of 5 sets leaderCooldown to 5000 ms.
        leaderCooldown = GLLib.readByte(data, offset) * 1000;
        offset++;
        // Type 0 gives both dialog buttons command 300 with argument 0; every other type gives the
        // first button argument 1. An unknown type shows the dialog with a null message.
        if (bothZero != 0) {
            CGame.showDialog(CGame.getString(484), message, CGame.makeCommand(300, new int[]{0}), CGame.makeCommand(300, new int[]{0}));
        } else {
            CGame.showDialog(CGame.getString(484), message, CGame.makeCommand(300, new int[]{1}), CGame.makeCommand(300, new int[]{0}));
        }
    }

    /**
     * Static hook that accepts every actor; isAttackable calls it last.
     */
    static final boolean canTarget(Actor actor) {
        return true;
    }

    static void resetFightState() {
        // Clears the battle view, the marked ids and auto mode together.
        releaseAll();
        markedIds = null;
        fightMode = 0;
    }

    static final void setHolding(boolean hold) {
        // Turning holding on with all five slots empty shows text 693 and leaves holding off.
        if (hold) {
            boolean allEmpty = true;
            for (int i = 0; i < 5; i++) {
                if (slotItems[i] != null) {
                    allEmpty = false;
                    break;
                }
            }
            if (allEmpty) {
                CGame.showTextId(3, 693);
                hold = false;
            }
        }
        holding = hold;
    }

    static void applyCellUpdate(byte[] data, int offset) {
        // The index byte must be a valid index into the player's wornPieces; an empty slot ignores
        // the update.
        if (CGame.player != null && CGame.player.wornPieces != null) {
            // Index, key and value are read at fixed offsets 6, 7 and 8, whatever offset is
            // passed.
            int index = GLLib.readByte(data, 6);
            int key = GLLib.readByte(data, 7);
            int value = GLLib.readInt(data, 8);
            Role role = CGame.player.wornPieces[index];
            if (role != null) {
                role.setStatValue(key, value);
            }
        }
    }

    /**
     * isOnMap is true when the actor's cell is blocked, so an actor standing in a blocked cell
     * cannot be attacked.
     */
    static boolean isAttackable(Actor actor) {
        // While activeLock is -1, every actor passes the first test; otherwise only actors for
        // which isFoe holds pass.
        return (activeLock == -1 || actor.isFoe()) && (actor.actorType == 20001 || actor.actorType == 20000 || actor.actorType == 10001 || actor.actorType == 10000 || actor.actorType == 20002) && ((!actor.isDown()) && (!actor.hasFlag(64)) && (!actor.isOnMap()) && canTarget(actor));
    }

    // Stores the value in the owner's ring buffer of the last 10 entries.
    static void recordHit(int ownerId, int value, int flags) {
        // Entries with flag bit 16 set or a zero value are ignored, as are owners not found among
        // Animator.learnedSkills.
        if ((flags & 16) == 0 && value != 0) {
            int row = findOwnerIndex(ownerId);
            if (row != -1) {
                // Example: value 300 with flags 1 stores 300 << 16 | 1 = 19660801; computeDamage
                // later unpacks 300 and hit type 1.
                hitHistory[row][hitHistoryHead[row]] = (flags & 255) | ((value & 65535) << 16);
                hitHistoryHead[row]++;
                // hitHistoryHead wraps at 10, so the oldest entry is overwritten. hitHistoryCount counts
                // filled entries and stops at 10.
                if (hitHistoryHead[row] >= 10) {
                    hitHistoryHead[row] = 0;
                }
                hitHistoryCount[row]++;
                if (hitHistoryCount[row] >= 10) {
                    hitHistoryCount[row] = 10;
                }
            }
        }
    }

    static final void showTargetCursor(Actor actor) {
        // Foes get cursor animation 0 and other actors 1 (getCursorAnim); with no actor the cursor
        // plays -1 and the pointer id is cleared.
        int anim = (actor != null ? actor.getCursorAnim() : -1);
        targetCursor.playFrom(anim, -1);
        if (anim == -1) {
            clearPointer();
        }
    }

    /**
     * findNearestCandidate uses this to pick the auto-battle's next enemy: a living, attackable
     * type 20000 whose body typeId matches column 0 of the current slot row.
     */
    static boolean isActiveTarget(Actor actor) {
        // slotTable must be allocated and currentSlot must be below its length.
        return actor != null && actor.actorType == 20000 && actor.body != null && actor.body.typeId == slotTable[currentSlot][0] && isAttackable(actor);
    }

    static SkillSprite nextUsableSkill(Actor actor) {
        SkillSprite skillSprite;
        // Round-robin over candidates from candidateIndex: the first skill whose computeStatus is
        // 0 is returned and the index moves past it. Example: 3 candidates, index 2, candidate 2
        // busy and 0 ready gives candidate 0 and index 1. candidateCount must be positive.
        int tries = 0;
        int index = candidateIndex;
        do {
            skillSprite = candidates[index];
            if (skillSprite != null && skillSprite.computeStatus(actor) == 0) {
                index++;
                candidateIndex = index;
                candidateIndex %= candidateCount;
                return skillSprite;
            }
            index++;
            index %= candidateCount;
            tries++;
        } while (tries < candidateCount);
        // No candidate is ready: fall back to the first type 0 skill, or give null when that is
        // not ready either.
        skillSprite = findIdleItem();
        if (skillSprite.computeStatus(actor) != 0) {
            skillSprite = null;
        }
        return skillSprite;
    }

    static void dispatchEvent(int event, int flag) {
        // Event 131 enables a player flag and 132 disables it; other events are ignored.
        switch (event) {
            case 131:
                Animator.enableFlag(flag);
                return;
            case 132:
                Animator.disableFlag(flag);
                return;
            default:
                return;
        }
    }

    static void setCurrent(Actor actor) {
        // Locks the auto-battle onto actor, counts it toward the 15-target limit and makes it the
        // manual target.
        focusUnit = actor;
        actionCount++;
        currentTarget = actor;
        showTargetCursor(currentTarget);
        manualTarget = true;
    }

    static byte[] buildBuffer(int length, int type) {
        // Header: byte 0 total length, byte 1 packet type. Readers mask the length with 0xFF, so
        // lengths up to 255 survive the byte cast. The buffer only grows.
        if (scratchPacket == null || scratchPacket.length < length) {
            scratchPacket = null;
            scratchPacket = new byte[length];
        }
        GLLib.writeByte(scratchPacket, 0, (byte) length);
        GLLib.writeByte(scratchPacket, 1, (byte) type);
        return scratchPacket;
    }

    static final void setWalkOrigin(int x, int y) {
        // Also resets the path segment, so unsent steps are dropped and reporting restarts from
        // (x, y).
        walkX = x;
        walkY = y;
        resetPath();
    }

    // 0 when only the first value is set, 1 when only the second is, 2 otherwise.
    static int axisOf(int dx, int dy) {
        return dx != 0 && dy == 0 ? 0 : dx == 0 && dy != 0 ? 1 : 2;
    }

    static void addMergedStep(int dx, int dy) {
        // mergedDx and mergedDy hold 5 entries, so mergedCount must be reset before a sixth call.
        mergedDx[mergedCount] = dx;
        mergedDy[mergedCount] = dy;
        mergedCount++;
    }

    static void setMarkedId(int mode, int id) {
        int index = 0;
        String t = CGame.getString(726);
        // Mode 0 adds the id to the 8-entry markedIds, where 0 marks a free slot. The message is
        // shown even when the id is already present.
        if (mode == 0) {
            CGame.showMessage(1, t);
            CGame.addMessage(t);
            if (markedIds == null) {
                markedIds = new int[8];
            }
            int free = -1;
            for (; index < 8; index++) {
                if (markedIds[index] == id) {
                    return;
                }
                if (markedIds[index] == 0 && free == -1) {
                    free = index;
                }
            }
            // With all eight entries taken, free is still -1 and the id is not added.
            if (free != -1) {
                markedIds[free] = id;
            }
            return;
        }
        if (mode == 1 && markedIds != null) {
            String t2 = CGame.getString(727);
            CGame.showMessage(1, t2);
            CGame.addMessage(t2);
            for (int slot = 0; slot < 8; slot++) {
                if (markedIds[slot] == id) {
                    markedIds[slot] = 0;
                    return;
                }
            }
        }
    }

    static void notifyStep(int step) {
        Animator.setStep(step);
    }

    static void advanceAnim(int i) {
        // Index 0 switches auto mode on; any other index switches it off.
        setFightMode(i == 0 ? 1 : 0);
    }

    static final void setFightMode(int mode) {
        // The popup appears on a real change while gameState is 7; the mode is stored either way.
        if (fightMode != mode && CGame.gameState == 7) {
            leader.showPopup(3, mode == 1 ? 1852 : 1853, -1, 0, mode == 1 ? 8 : 22);
        }
        fightMode = mode;
    }

    static int findOwnerIndex(int ownerId) {
        // Returns the index in Animator.learnedSkills whose owner id matches, used as the
        // hitHistory row; -1 when nothing matches or the list is missing.
        if (Animator.learnedSkills != null) {
            for (int index = 0; index < Animator.learnedSkills.length; index++) {
                if (Animator.learnedSkills[index] != null && ownerId == Animator.learnedSkills[index].getOwnerId()) {
                    return index;
                }
            }
            return -1;
        }
        return -1;
    }

    boolean isDown() {
        // Down means a body with hp at or below 0; an actor without a body is not down.
        return this.body != null && this.body.getHp() <= 0;
    }

    /**
     * True in the states the down handlers enter: 6 and 7 for the leader (onDeath, tickFalling), 5
     * and 6 for 10001 (enterPlayerDown, updateHurt), 4 and 5 for 20000 (enterMonsterDown,
     * stateDead). tick uses it so a downed actor enters its down state once.
     */
    boolean inDownState() {
        boolean result;
        boolean matched = false;
        switch (this.actorType) {
            case 10000:
                if (this.state == 6 || this.state == 7) {
                    matched = true;
                }
                result = matched;
                break;
            case 10001:
                if (this.state == 5 || this.state == 6) {
                    matched = true;
                }
                result = matched;
                break;
            case 20000:
                if (this.state == 4 || this.state == 5) {
                    matched = true;
                }
                result = matched;
                break;
            default:
                result = false;
                break;
        }
        return result;
    }

    void prepareTargets(int typeId) {
        // Starts an auto-battle against one body type: lock 0, no focus, action count reset.
        activeLock = 0;
        focusUnit = null;
        actionCount = 0;
        // A typeId whose entity type is 6 and whose record has a non-zero link becomes slot row 0
        // as (typeId, link); anything else leaves no slots, which makes tryAcquireTarget end the
        // run at once.
        if (typeId <= 0 || CGame.getEntityType(typeId) != 6) {
            slotCount = 0;
            currentSlot = 0;
        } else {
            slotTable[0][0] = typeId;
            if (CGame.getRecordLink(CGame.findRecord(typeId)) != 0) {
                slotTable[0][1] = CGame.getRecordLink(CGame.findRecord(typeId));
                slotCount = 1;
                currentSlot = 0;
            } else {
                slotCount = 0;
            }
        }
        candidateCount = 0;
        candidateIndex = 0;
        // While holding, the candidates are the filled held slots. candidates must have room for
        // every entry of Animator.learnedSkills.
        if (holding) {
            for (int slot = 0; slot < 5; slot++) {
                SkillSprite skillSprite = slotItems[slot];
                if (skillSprite != null) {
                    candidates[candidateCount] = skillSprite;
                    candidateCount++;
                }
            }
        }
        // With no held items, holding is switched off and every skill passing hasFlag(0)
        // becomes a candidate.
        if (candidateCount <= 0) {
            holding = false;
            candidateCount = 0;
            candidateIndex = 0;
            for (int index = 0; index < Animator.learnedSkills.length; index++) {
                SkillSprite skillSprite2 = Animator.learnedSkills[index];
                if (skillSprite2 != null && skillSprite2.hasFlag(0)) {
                    candidates[candidateCount] = skillSprite2;
                    candidateCount++;
                }
            }
        }
        CGame.refreshTargets();
    }

    final boolean hasTargetRef() {
        return this.targetType != -1 && this.targetId != -1;
    }

    final Actor findTarget() {
        // Resolves the stored reference on each call; null when no such actor exists now.
        return CGame.findActor(this.targetType, this.targetId);
    }

    void setMonsterState(int newState) {
        // Each counters[0] variant owns six consecutive animations. Example: counters[0] = 2
        // gives base 12, so state 3 plays animation 16.
        int base = this.counters[0] * 6;
        switch (newState) {
            // State 0 idle: the packet is cleared so processPacket reads the next one, and layer
            // returns to 0.
            case 0:
                clearPacket();
                this.layer = 0;
                playAnim(base, -1);
                break;
            case 1:
                this.legStarted = false;
                playAnim(base + 1, -1);
                break;
            // State 2 cast: the timer comes from the skill record; with a duration of 0 or less
            // the cast animation is skipped and stateAttack moves to the release on the next tick.
            case 2:
                setActionTimer(SkillSprite.readDuration(this.skillRecord));
                spawnCastEffect(this.skillRecord);
                spawnStartEffect(this.skillRecord);
                if (!isActionTimeUp()) {
                    face(findTarget());
                    playAnim(base, -1);
                }
                break;
            case 3:
                resetActionState();
                clearDone();
                face(findTarget());
                playAnim(base + 4, 1);
                spawnReleaseEffect(this.skillRecord);
                break;
            case 4:
                playAnim(base + 3, 1);
                break;
            // State 5: counters[6] gives stateTimer 2000 ms before flag 64 hides the body; layer
            // becomes -1.
            case 5:
                this.counters[6] = 2000;
                this.layer = -1;
                playAnim(base + 5, -1);
                break;
            default:
                break;
        }
        // State 2 keeps the cast effect; every other state releases it.
        if (newState != 2) {
            clearCastEffect();
        }
        this.state = newState;
    }

    /**
     * Same flow as setMonsterState with fixed animations: 0 idle, 1 walk, 4 cast, 2 release, 5
     * played once, 6 repeating; the release also starts the ride cooldown.
     */
    void setPlayerState(int newState) {
        switch (newState) {
            case 0:
                clearPacket();
                playAnim(0, -1);
                break;
            case 1:
                this.legStarted = false;
                this.legTime = 0;
                playAnim(1, -1);
                break;
            case 2:
                setActionTimer(SkillSprite.readDuration(this.skillRecord));
                spawnCastEffect(this.skillRecord);
                spawnStartEffect(this.skillRecord);
                if (!isActionTimeUp()) {
                    face(findTarget());
                    playAnim(4, -1);
                }
                break;
            case 3:
                resetActionState();
                clearDone();
                face(findTarget());
                playAnim(2, 1);
                spawnReleaseEffect(this.skillRecord);
                startRideCooldown();
                break;
            case 5:
                setAnim(5, 1);
                break;
            case 6:
                setAnim(6, -1);
                break;
            default:
                break;
        }
        if (newState != 2) {
            clearCastEffect();
        }
        this.state = newState;
    }

    final boolean isActionTimeUp() {
        return this.actionTimer <= 0;
    }

    void tickActionTimer() {
        if (this.actionTimer > 0) {
            // actionTimer counts down by frame time and may go below zero; isActionTimeUp treats any
            // value up to 0 as reached.
            this.actionTimer -= GLLib.frameTime;
        }
    }

    void setFlag(int value) {
        // Stores the new value in counters[3]; a change from 0 to 1 shows text 1100 as a message
        // and over the leader, and applyStateEffects updates the linked actors in both cases.
        int old = this.counters[3];
        this.counters[3] = value;
        if (old == 0 && value == 1) {
            CGame.showTextId(1, 1100);
            leader.showPopup(3, 1100, -1, 0, 5);
        }
        applyStateEffects();
    }

    void setStateOnly(int newState) {
        this.state = newState;
    }

    boolean isCombatant() {
        // Types with actionState: update runs initStats for them.
        return this.actorType == 10000 || this.actorType == 20000 || this.actorType == 10001;
    }

    boolean isActionReady() {
        // flinch does nothing while this is true: during an interrupting action, or in the listed
        // states (leader 5 or 10, types 20000 and 10001 in 3).
        return this.actionState[0] == 1 ? true : (this.actorType == 10000 && (this.state == 5 || this.state == 10)) || (this.actorType == 20000 && this.state == 3) || (this.actorType == 10001 && this.state == 3);
    }

    void initStats() {
        // actionState must exist before tryFinishAction and the other action helpers read it;
        // update allocates it for combatant types.
        this.actionState = new int[3];
        resetActionState();
    }

    void setCompanionState(int newState) {
        switch (newState) {
            case 0:
                clearPacket();
                // owner must be set. The idle state starts at its position with an idle timer
                // of 5000.
                this.direction = this.owner.direction;
                this.flags = this.owner.flags;
                playAnim(0, -1);
                this.idleTimer = 5000;
                break;
            // Chase plays a randomly chosen walk animation.
            case 1:
                this.legStarted = false;
                playAnim(GLLib.randomRange(0, 2) + 2, -1);
                break;
            case 2:
                setActionTimer(SkillSprite.readDuration(this.skillRecord));
                spawnCastEffect(this.skillRecord);
                spawnStartEffect(this.skillRecord);
                if (!isActionTimeUp()) {
                    face(findTarget());
                    playAnim(0, -1);
                }
                break;
            case 3:
                clearDone();
                face(findTarget());
                playAnim(4, 1);
                spawnReleaseEffect(this.skillRecord);
                break;
            default:
                break;
        }
        if (newState != 2) {
            clearCastEffect();
        }
        this.state = newState;
    }

    void resetActionState() {
        // Marks no action pending; slots 1 and 2 use -1 for no saved animation.
        this.actionState[0] = 0;
        this.actionState[1] = -1;
        this.actionState[2] = -1;
        this.legStarted = false;
    }

    void setActionActive() {
        // Saves the running animation so tryFinishAction can resume it after the interrupting one
        // ends.
        this.actionState[0] = 1;
        this.actionState[1] = getAnimId();
        this.actionState[2] = getAnimLoops();
    }

    boolean tryFinishAction() {
        // Ends an interrupting action. Down, or outside the flinch window: the save is dropped.
        // Finished: the saved animation resumes, with 10000 and 10001 mapping idle ids (0, 7, 9)
        // to playAnim 0 and walk ids (1, 8, 10) to 1 so facing is reapplied. Returns true while
        // the action still runs, which makes dispatchState skip the state logic.
        boolean pending = false;
        if (isDown() || !isInActionWindow()) {
            resetActionState();
        } else {
            if (isActionActive() && isReady()) {
                int anim = this.actionState[1];
                if (this.actorType == 10000 || this.actorType == 10001) {
                    switch (anim) {
                        case 0:
                        case 7:
                        case 9:
                            playAnim(0, -1);
                            break;
                        case 1:
                        case 8:
                        case 10:
                            playAnim(1, -1);
                            break;
                    }
                } else {
                    setAnim(anim, this.actionState[2]);
                }
                resetActionState();
            }
            pending = isActionActive();
        }
        return pending;
    }

    final boolean isActionActive() {
        return this.actionState[0] == 1;
    }

    boolean isInActionWindow() {
        // True while the flinch animation plays: id 3 for 10000 and 10001 (playLeaderFlinch,
        // playPlayerFlinch), counters[0] * 6 + 2 for 20000 (playMonsterFlinch). A repeating
        // animation (-1 loops) is never in the window.
        boolean inWindow = true;
        boolean result = false;
        if (this.animLoops != -1) {
            switch (this.actorType) {
                case 10000:
                case 10001:
                    inWindow = this.animId >= 3 && this.animId < 4;
                    result = inWindow;
                    break;
                case 20000:
                    inWindow = this.animId >= (this.counters[0] * 6) + 2 && this.animId < (this.counters[0] * 6) + 3;
                    result = inWindow;
                    break;
            }
        }
        return result;
    }

    boolean canSelect() {
        // True during the release animation that tryStartAction watches: 2 for 10000 and 10001,
        // counters[0] * 6 + 4 for 20000, 4 for 20003.
        boolean result = true;
        if (this.animLoops == -1) {
            result = false;
        } else {
            switch (this.actorType) {
                case 10000:
                case 10001:
                    result = this.animId >= 2 && this.animId < 3;
                    break;
                case 20000:
                    result = this.animId >= (this.counters[0] * 6) + 4 && this.animId < (this.counters[0] * 6) + 5;
                    break;
                case 20003:
                    result = this.animId == 4;
                    break;
                default:
                    result = false;
                    break;
            }
        }
        return result;
    }

    boolean isFinalStep() {
        // True during the falling animation the down states play: 5 for 10000 and 10001 and
        // counters[0] * 6 + 3 for 20000.
        boolean atStep = true;
        boolean result = false;
        if (this.animLoops != -1) {
            switch (this.actorType) {
                case 10000:
                case 10001:
                    atStep = this.animId == 5;
                    result = atStep;
                    break;
                case 20000:
                    atStep = this.animId == (this.counters[0] * 6) + 3;
                    result = atStep;
                    break;
            }
        }
        return result;
    }

    void clearCastEffect() {
        if (this.castEffect != null) {
            this.castEffect.despawn();
            this.castEffect = null;
        }
    }

    boolean tryStartAction() {
        boolean started = false;
        // Fires once per release: the sprite must exist, an animation must be set and actionDone
        // must be false. 10000 and 10001 trigger on frame 2 of the animation.
        if (this.sprite != null && this.animId != -1 && ((this.actorType == 10000 || this.actorType == 10001 || this.actorType == 20000 || this.actorType == 20003) && !this.actionDone)) {
            if (this.actorType == 10000 || this.actorType == 10001) {
                if (this.sprite.getFrame() == 2) {
                    this.actionDone = true;
                    started = true;
                }
            } else if (this.actorType == 20000 || this.actorType == 20003) {
                // Types 20000 and 20003 trigger once the sprite reports a non-zero width and
                // height in CGame.tempRect.
                this.sprite.getLayerRect(CGame.tempRect, 0);
                if (!(CGame.tempRect[2] == 0 || CGame.tempRect[3] == 0)) {
                    this.actionDone = true;
                    started = true;
                }
            }
        }
        return started;
    }

    void clearDone() {
        this.actionDone = false;
    }

    int randomDamage() {
        // Non-leader actors, and a leader with no recorded damage, use a plain random value.
        if (this.actorType != 10000 || recentDamageCount <= 0) {
            return GLLib.randomRange(10, 31);
        }
        // Picks one of the first recentDamageCount entries and scales it by 100 plus a random offset.
        // Example: 200 with offset -10 gives 180. recentDamageCount must not exceed 10, the size of
        // recentDamage.
        return (recentDamage[GLLib.randomRange(0, recentDamageCount)] * (GLLib.randomRange(-10, 11) + 100)) / 100;
    }

    final void clearHitBlock() {
        if (this.hitBlock != null) {
            // A negative first byte marks the hit block as empty, which isHitBlockEmpty checks.
            GLLib.writeByte(this.hitBlock, 0, (byte) -1);
        }
    }

    final boolean isHitBlockEmpty() {
        return this.hitBlock == null || GLLib.readByte(this.hitBlock, 0) < 0;
    }

    boolean hasOutfit() {
        return this.body != null && this.body.hasOutfit();
    }

    boolean isNear() {
        // 16384 is the same distance limit insertNearby uses for extended range.
        return distanceBetween(this, leader) <= 16384;
    }

    void advanceParts() {
        // When isPlaying is true for both players (the same test isReady applies to the main
        // sprite) the pair is released; otherwise both advance one step.
        if (this.sprites != null) {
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

    final int getFaction() {
        // body must be set.
        return this.body.faction;
    }

    int readHitBlock(int seq, int ownerId, byte[] data, int offset) {
        int entry = 0;
        boolean cache = this.castSeq == seq;
        // Layout: count byte, count 8-byte entries (wire type, int id, flags byte, unsigned short
        // value) and an unsigned short damage; the method returns the offset after it.
        int count = GLLib.readByte(data, offset) & 255;
        int size = count * 8 + 1 + 2;
        // The raw block is cached only when seq equals castSeq. The cache grows but never
        // shrinks.
        if (cache) {
            clearHitBlock();
            if (this.hitBlock == null || this.hitBlock.length < size) {
                this.hitBlock = null;
                this.hitBlock = new byte[size];
            }
            System.arraycopy(data, offset, this.hitBlock, 0, size);
        }
        int pos = offset + 1;
        for (; entry < count; entry++) {
            // The leading byte and the int are skipped; only the flags and the value reach
            // recordHit.
            GLLib.readByte(data, pos);
            pos++;
            GLLib.readInt(data, pos);
            int flagsPos = pos + 4;
            int flags = GLLib.readByte(data, flagsPos);
            int valuePos = flagsPos + 1;
            int value = GLLib.readUShort(data, valuePos);
            pos = valuePos + 2;
            recordHit(ownerId, value, flags & 255);
        }
        int damage = GLLib.readUShort(data, pos);
        pos += 2;
        // A damage of 0 is not recorded.
        if (damage > 0) {
            recordDamage(damage);
        }
        return pos;
    }


   /**
    * Draws the bar above y and returns the y for the next label, 2 pixels above the bar; an actor
    * with no body or a max hp of 0 draws nothing and returns y.
    */
   int drawHealthBar(Graphics graphics, int y) {
      if(this.body != null && this.body.getMaxHp() != 0) {
         ASprite hud = CGame.sprites[5];
         int barHeight = hud.getFrameHeight(25);
         hud.paintFrame(graphics, 25, this.screenX, y - barHeight, 0);
         hud.getFModuleRect(25, 0, CGame.tempRect, 0);
         int fillX = CGame.tempRect[0] + this.screenX;
         int fillY = CGame.tempRect[1] + y - barHeight;
         // hit points are read as unsigned 32-bit values
         long hp = this.body.getHp() < 0 ? (this.body.getHp() & 0x7fffffff) + 2147483648L : this.body.getHp();
         long maxHp = this.body.getMaxHp() < 0 ? (this.body.getMaxHp() & 0x7fffffff) + 2147483648L : this.body.getMaxHp();
         // Fill width is bar width * hp / max hp in 64-bit math. Example: a 40-pixel bar at 50 of
         // 200 hp clips the fill frame to 10 pixels.
         graphics.setClipRect(fillX, fillY, (int)(CGame.tempRect[2] * hp / maxHp), CGame.tempRect[3]);
         hud.paintFrame(graphics, 26, this.screenX, y - barHeight, 0);
         CGame.resetClip(graphics);
         // Buff icons show for the current target of type 20000, 9 pixels apart, starting 2 pixels
         // right of the bar's width.
         if(this == currentTarget && this.actorType == 20000 && this.body != null && this.body.buffs != null) {
            int iconOffset = hud.getFrameWidth(25);
            int rowY = -8;
            int iconX = 2;
            int iconCount = 0;

            for(int i = 0; i < 18; ++i) {
               MessageEntry icon = this.body.buffs[i];
               if(icon != null) {
                  icon.drawLabel(graphics, CGame.tempRect[0] + this.screenX + iconOffset + iconX, CGame.tempRect[1] + y - barHeight + rowY);
                  iconX += 9;
                  ++iconCount;
                  // three icons per row, at most two rows
                  if(iconCount >= 6) {
                     break;
                  }
                  if(iconCount % 3 == 0) {
                     iconX = 2;
                     rowY += 9;
                  }
               }
            }
         }

         return y - barHeight - 2;
      } else {
         return y;
      }
   }

   int directionTo(Actor target, int mode) {
      // Angle from this actor to target in fixed point, turned into a direction by CGame with the
      // given mode.
      int dx = target.posX - this.posX;
      int dy = target.posY - this.posY;
      return CGame.angleToDirection(GLLib.atan2(dx, dy), mode);
   }

   public void update() {
      // Runs after loadCommand: packet types get a ring buffer, combatants get actionState, the
      // sprite is built from spriteCode, spriteVariant and animId, then the type's start step
      // runs. The buffers come first because start steps such as startType20000 reach clearPacket,
      // which needs packet.
      if(this.receivesPackets()) {
         this.allocBuffers();
      }

      if(this.isCombatant()) {
         this.initStats();
      }

      this.loadSprite();
      switch(this.actorType) {
      case 10000:
         this.initBattle();
         break;
      case 10001:
         this.startType10001();
         break;
      case 10003:
         this.startType10003();
         break;
      case 10005:
         this.placeAtStoredPos();
         break;
      case 10006:
         this.restoreMode();
         break;
      case 10007:
         this.startType10007();
         break;
      case 10008:
         this.startType10008();
         break;
      case 10009:
         this.onFlagsCleared();
         break;
      case 10010:
         this.onFlagsCleared();
         break;
      case 20000:
         this.startType20000();
         break;
      case 20001:
         this.startType20001();
         break;
      case 20002:
         this.startType20002();
         break;
      case 20003:
         this.resetToStart();
         break;
      case 30000:
         this.resetMode();
         break;
      default:
         break;
      }
   }

   final void setMoveTarget(int type, int targetX, int targetY) {
      // Only a new kind or target restarts movement; repeating the same call each tick keeps the
      // current route.
      if(this.moveType != type || this.moveTarget[0] != targetX || this.moveTarget[1] != targetY) {
         this.clearPath();
         this.initVelocity();
         this.moveType = type;
         this.moveTarget[0] = targetX;
         this.moveTarget[1] = targetY;
      }

   }

   void showPopup(int mode, int textId, int value, int font, int style) {
      // Popups are made only while gameState is 7.
      if(CGame.gameState == 7) {
         // positions are fixed-point with 8 fraction bits
         int signX = this.posX >= 0 ? 1 : -1;
         int pixelX = signX * ((this.posX >= 0 ? this.posX : -this.posX) >> 8);
         int signY = this.posY >= 0 ? 1 : -1;
         int pixelY = signY * ((this.posY >= 0 ? this.posY : -this.posY) >> 8);
         if(this.actorType == 20003) {
            pixelY += 20;
         }

         Stage stage = CGame.stage;
         // Row for a type 10005 actor read by loadFields: [5] flags 0, [6] layer 101, [7] font
         // sprite index, [9] colour, [10] mode (2 number, 3 text, 4 text plus number, 5 skill
         // name, as drawSprite draws them), [11] text id, [12] value, [13] and [14] -1 for no
         // target, so the text stays where it was made.
         int[] params = new int[]{10005, 0, pixelX, pixelY, 11, 0, 101, font, -1, style, mode, textId, value, -1, -1, -30};
         Actor created = stage.addActor(params);
         if(created != null) {
            created.update();
         }
      }

   }

   void applyEffect(int level, int hp, int mp, long experience) {
      // Sets level and experience and both current and maximum hp and mp to the given values, then
      // plays overlay set 1 with its popup.
      if(this.body != null) {
         this.body.level = level;
         this.body.experience = experience;
         this.body.setHp(hp);
         this.body.setMaxHp(hp);
         this.body.setMp(mp);
         this.body.setMaxMp(mp);
      }

      if(this == leader && CGame.isAutoPlay()) {
         // The leader's auto-play timer restarts at 300000 ms.
         CGame.autoPlayTimer = 300000L;
      }

      this.setAnimSet(1);
   }

   void showHitText(int amount, int hitFlags, Actor source) {
      // Flag bits 16 and 32 suppress text. Otherwise the first match wins: bit 2 text 2191, bit 4
      // text 1773, zero text 1771, a gain in style 1, a loss with bit 8 in font 4, a loss from a
      // type 20003 source in style 4, other losses in style 0.
      if((hitFlags & 48) == 0) {
         if((hitFlags & 2) != 0) {
            this.showPopup(3, 2191, -1, 3, 2);
         } else if((hitFlags & 4) != 0) {
            this.showPopup(3, 1773, -1, 3, 2);
         } else if(amount == 0) {
            this.showPopup(3, 1771, -1, 3, 2);
         } else if(amount > 0) {
            this.showPopup(2, -1, amount, 3, 1);
         } else if((hitFlags & 8) != 0) {
            this.showPopup(2, -1, amount, 4, 0);
         } else if(source != null && source.actorType == 20003) {
            this.showPopup(2, -1, amount, 3, 4);
         } else {
            this.showPopup(2, -1, amount, 3, 0);
         }

      }
   }

   void setAnim(int anim, int loops, boolean restart) {
      // The id and loops are stored even without a sprite, so loadSprite can start them later.
      this.animId = anim;
      this.animLoops = loops;
      if(this.sprite != null) {
         this.sprite.play(this.animId, this.animLoops, restart);
      }

   }

   void showGain(int amount, long total, int reason) {
      if(amount != 0) {
         this.showPopup(4, 1772, amount, 3, 3);
      }

      if(this.body != null) {
         this.body.gainTotal = total;
         if(this.actorType == 10000) {
            CGame.addGainText(amount, CGame.getString(646));
            if(reason == 69) {
               CGame.showMessage(2, CGame.replaceToken(1817, "{105}", Integer.toString(amount)));
            }
         }

         if(this.actorType == 20003 && amount != 0) {
            CGame.addGainText(amount, this.body.getName());
         }
      }

   }

   void setPlayerFlag(int flag, boolean enable) {
      if(enable) {
         Animator.enableFlag(flag);
      } else {
         Animator.disableFlag(flag);
      }

      CGame.postMessage(1, CGame.replaceToken(enable ? 2102 : 2103, "%t", CGame.flagName(this.body, flag)), true);
   }

   /**
    * Stores the origin of frame 5's rectangle in counters[2] and counters[3]; drawMonsterTag and
    * drawNameTag start their labels at screenY + counters[3].
    */
   void updateBounds(ASprite source) {
      source.getFrameRect(5, -1, CGame.tempRect);
      this.counters[2] = CGame.tempRect[0];
      this.counters[3] = CGame.tempRect[1];
   }

   public void paint(Graphics graphics, int cameraX, int cameraY) {
      // Screen coordinates are set before drawing so the label and cursor code in the draw helpers
      // use this frame's values.
      int signX = this.posX >= 0 ? 1 : -1;
      this.screenX = signX * ((this.posX >= 0 ? this.posX : -this.posX) >> 8) - cameraX;
      int signY = this.posY >= 0 ? 1 : -1;
      this.screenY = signY * ((this.posY >= 0 ? this.posY : -this.posY) >> 8) - cameraY;
      switch(this.actorType) {
      case 10000:
         this.drawActor(graphics);
         break;
      case 10001:
         this.drawWithParts(graphics);
         break;
      case 10005:
         this.drawSprite(graphics);
         break;
      case 10008:
         this.drawElement(graphics);
         break;
      case 10010:
         this.paintDefault(graphics);
         break;
      case 20000:
         this.drawWithCursor(graphics);
         break;
      case 20001:
         this.drawFull(graphics);
         break;
      case 20002:
         this.drawFull(graphics);
         break;
      case 20003:
         this.paintType20003(graphics);
         break;
      case 30000:
         this.drawHeader(graphics);
         break;
      default:
         this.paintDefault(graphics);
         break;
      }
   }

   void setStage(Stage stage) {
      this.stage = stage;
   }

   void face(Actor target) {
      if(target != null) {
         this.setDirectionTo(target.posX, target.posY);
      }

   }

   void handleHit(Actor source, int effectId, int hitFlags, int amount, boolean interrupt, boolean showEffect, boolean showText, boolean report) {
      // Flag bit 16 marks an entry that changes nothing. Bit 1 makes the amount a loss: flags 1
      // with amount 120 gives a change of -120.
      if((hitFlags & 16) == 0) {
         int sign = (hitFlags & 1) != 0 ? -1 : 1;
         int change = sign * amount;
         // Reported only when the leader is the victim or the source, or when the source is the
         // leader's companion.
         if(report && (this == leader || source == leader || leader != null && leader.companion == source)) {
            CGame.reportHit(source, this, effectId, change, hitFlags);
         }

         if(showText) {
            this.showHitText(change, hitFlags, source);
         }

         if(showEffect && effectId != -1) {
            this.playEffect(effectId);
         }

         // Only losses interrupt, and only a living combatant flinches; flinch itself does nothing
         // while isActionReady holds.
         if(change < 0 && interrupt && !this.isDown() && this.isCombatant()) {
            this.flinch();
            this.startRideCooldown();
         }

         if(this.actorType == 10000 && source != null && change < 0 && !this.isDown()) {
            CGame.onPlayerHurt();
         }

      }
   }

   void cacheHitBlock(byte[] data) {
      this.clearHitBlock();
      // The hit block starts at byte 11 of a type 1 packet, where queueHitBlock put it; its count
      // byte gives the size.
      int size = (GLLib.readByte(data, 11) & 255) * 8 + 1 + 2;
      // An existing array that is large enough is reused, so hitBlock can be longer than the
      // bytes copied into it.
      if(this.hitBlock == null || this.hitBlock.length < size) {
         this.hitBlock = null;
         this.hitBlock = new byte[size];
      }

      System.arraycopy(data, 11, this.hitBlock, 0, size);
   }

   void appendBytes(byte[] source, int offset, int length) {
      // Grows to the larger of 1.5 times the size and the needed size plus one when the data would
      // fill the ring, since a full ring would look empty. Example: 150 bytes stored in 200,
      // adding 60 gives 210, so the ring grows to 300. A ring that would hold under 200 bytes
      // shrinks back to 200.
      int available = this.availableBytes();
      if(available + length >= this.packetRing.length) {
         this.rotateData(GLLib.max(this.packetRing.length * 3 / 2, available + length + 1));
      } else if(available + length < 200 && this.packetRing.length > 200) {
         this.rotateData(200);
      }

      // A failed copy leaves writePos where it was, so the bytes are not seen by readPacket.
      if(GLLib.ringCopy(source, offset, this.packetRing, this.writePos, length)) {
         this.writePos += length;
         this.writePos %= this.packetRing.length;
      }

   }

   public void loadCommand(int[] params) {
      // Row layout shared by the types: [0] actorType, [1] actorId, [2] and [3] pixel position;
      // later entries are read by the type's helper in the switch.
      this.actorType = params[0];
      this.actorId = params[1];
      int signX = params[2] >= 0 ? 1 : -1;
      this.posX = signX * (params[2] >= 0 ? params[2] : -params[2]) << 8;
      int signY = params[3] >= 0 ? 1 : -1;
      this.posY = signY * (params[3] >= 0 ? params[3] : -params[3]) << 8;
      // The stage counts the actor under its type here; despawn undoes it with the same type.
      if(this.stage != null) {
         this.stage.adjustCount(this.actorType, true);
      }

      switch(this.actorType) {
      case 10000:
         this.loadStats(params);
         break;
      case 10001:
         this.setRegion(params);
         break;
      case 10003:
         this.initFromDataAlt(params);
         break;
      case 10005:
         this.loadFields(params);
         break;
      case 10006:
         this.loadFrames(params);
         break;
      case 10007:
         this.setLevelInfo(params);
         break;
      case 10008:
         this.initTiles(params);
         break;
      case 10009:
         this.loadSlots(params);
         break;
      case 10010:
         this.loadMeta(params);
         break;
      case 20000:
         this.initFromSpec(params);
         break;
      case 20001:
         this.initFromData(params);
         break;
      case 20002:
         this.initPosition(params);
         break;
      case 20003:
         this.init(params);
         break;
      case 30000:
         this.loadLayout(params);
         break;
      default:
         break;
      }

      // Sprites with both a code and a variant have their action codes registered with CGame.
      if(this.spriteCode != -1 && this.spriteVariant != -1) {
         CGame.bindActionCodes(this.spriteCode, this.spriteVariant);
      }

   }

   boolean checkInArea(int x, int y, int width, int height) {
      // Type 10006 tests its own area, counters[0] by counters[1] in fixed point (loadFrames
      // converts them), against the given rectangle. Other types test their position against the
      // rectangle widened by 120 pixels left and right and 100 pixels above and below.
      if(this.actorType == 10006) {
         int areaX = (x >= 0 ? 1 : -1) * (x >= 0 ? x : -x) << 8;
         int areaY = (y >= 0 ? 1 : -1) * (y >= 0 ? y : -y) << 8;
         int areaW = (width >= 0 ? 1 : -1) * (width >= 0 ? width : -width) << 8;
         int areaH = (height >= 0 ? 1 : -1) * (height >= 0 ? height : -height) << 8;
         this.inArea = CGame.isInArea(this.posX, this.posY, this.counters[0], this.counters[1], areaX, areaY, areaW, areaH);
      } else {
         int left = x - 120;
         int top = y - 100;
         int right = x + width + 120;
         int bottom = y + height + 100;
         this.inArea = CGame.isPointInRect(this.posX, this.posY,
               (left >= 0 ? 1 : -1) * (left >= 0 ? left : -left) << 8,
               (top >= 0 ? 1 : -1) * (top >= 0 ? top : -top) << 8,
               (right >= 0 ? 1 : -1) * (right >= 0 ? right : -right) << 8,
               (bottom >= 0 ? 1 : -1) * (bottom >= 0 ? bottom : -bottom) << 8);
      }

      // The result is also kept in inArea, which isDrawable returns later.
      return this.inArea;
   }

   boolean canTarget(int skillId, Actor target) {
      boolean result = false;
      if(target != null && (target.actorType == 10000 || target.actorType == 20000 || target.actorType == 20003 || target.actorType == 10001) && !target.isDown()) {
         if(this.actorType == 10000) {
            // For the leader, a skill that targetsFoe needs a foe target that has a body, and
            // a type 10001 target must be at least level 30. Any other skill needs an allied target.
            if(SkillSprite.targetsFoe(SkillSprite.findRecord(skillId))
                  ? !target.isFoe() || target.body == null || target.actorType == 10001 && target.body.level < 30
                  : !target.isAlly()) {
               return result;
            }
         } else if(this.actorType != 10001 && this.actorType == 20000) {
         }

         result = true;
      }

      return result;
   }

   /**
    * Starts an item-driven auto-battle: mask 0 shows text 692, and a list with no skills shows
    * 693. Otherwise the lock becomes 1 and each set bit of mask picks the matching type 20000
    * entry of CGame.objectTable, whose coordinates become a slot row.
    */
   boolean startItemAction(int mask, SkillSprite[] items) {
      boolean result = false;
      if(mask != 0) {
         boolean empty = true;
         int index = 0;

         while(index < items.length) {
            if(items[index] != null) {
               empty = false;
               break;
            }

            ++index;
         }

         if(empty) {
            CGame.showTextId(3, 693);
            return result;
         }

         if(activeLock != 1 && CGame.isOptionEnabled(7)) {
            CGame.showMessage(3, CGame.getString(2100));
         }

         activeLock = 1;
         focusUnit = null;
         actionCount = 0;
         slotMask = mask;
         int found = 0;
         int bit = 0;

         for(int i = 0; i < CGame.objectTable.length; ++i) {
            if(CGame.objectTable[i] != null && CGame.objectTable[i][1] == 20000) {
               if((slotMask & 1 << bit) != 0) {
                  slotTable[found][0] = CGame.objectX(i);
                  slotTable[found][1] = CGame.objectY(i);
                  ++found;
               }

               ++bit;
            }
         }

         slotCount = found;
         currentSlot = 0;
         int filled = 0;

         // items must hold at least five entries; the filled ones become the candidate list in
         // slot order.
         for(int i = 0; i < 5; ++i) {
            slotItems[i] = items[i];
            slotCosts[i] = slotItems[i] == null ? 0 : slotItems[i].getCost();
            if(slotItems[i] != null) {
               candidates[filled] = slotItems[i];
               ++filled;
            }
         }

         candidateCount = filled;
         candidateIndex = 0;
         // loadSlots then rebuilds slotItems by looking up each slotCosts value with
         // findLearnedSkill.
         loadSlots(slotCosts, holding);
         return true;
      }

      CGame.showTextId(3, 692);
      return result;
   }

   boolean isDrawable(boolean flag) {
      // False for type -1, 10006, 10007 or flag 64; otherwise whatever checkInArea last stored in
      // inArea.
      return this.actorType != -1 && this.actorType != 10006 && this.actorType != 10007 && !this.hasFlag(64) ? this.inArea : false;
   }

   final void initBattle() {
      this.body = CGame.player;
      // body must be bound first, because direction, actor id and the saved position are read from
      // it.
      this.direction = this.body.direction;
      this.actorId = this.body.actorId;
      // Fresh action arrays and an empty target list; the cursor players are created here, so
      // drawCursor, showTargetCursor and drawAndOffset work only after this.
      actionParams = new int[10];
      savedActionParams = new int[10];
      this.actionType = -1;
      nearbyUnits = null;
      targetIndex = 0;
      currentTarget = null;
      this.setAnimSet(0);
      targetCursor = new AnimPlayer(CGame.sprites[3], 0, 0);
      this.clearPointer();
      this.stopMoving();
      // Position comes from the body's pixel position, and setWalkOrigin starts path reporting
      // from it.
      int signX = this.body.posX >= 0 ? 1 : -1;
      this.posX = signX * (this.body.posX >= 0 ? this.body.posX : -this.body.posX) << 8;
      int signY = this.body.posY >= 0 ? 1 : -1;
      this.posY = signY * (this.body.posY >= 0 ? this.body.posY : -this.body.posY) << 8;
      this.resetBuffers();
      setWalkOrigin(this.posX, this.posY);
      syncPending = false;
      pendingSkill = null;
      this.initInput();
      resetSelection();
      this.clearPath();
      this.initVelocity();
      cursor = new AnimPlayer(CGame.sprites[5], 0, 0);
      cursor.playFrom(5, -1);
      if(pointerId != -1) {
         this.directionTo(this, CGame.getDirectionMode());
      }

      this.finishInit();
   }

   final void bindPlayer() {
      this.body = CGame.player;
   }

   void updateAll() {
      // Per-frame order for the leader: runFrame first reports the path recorded since last frame,
      // updateTarget refreshes currentTarget before decideAction reads it, decideAction writes the
      // actionParams that updateMovement consumes, and updateState runs the chosen state.
      // resetBuffers at the end empties the ring and packet each frame.
      this.runFrame();
      this.advanceParts();
      updateTarget();
      this.decideAction();
      this.updateMovement();
      this.updateState();
      this.tickActionTimer();
      this.updateSprite();
      this.updateWidgetSprites();
      this.updateSkillTimer();
      this.resetBuffers();
      this.updateCamera();
   }

   final void decideAction() {
      // Each frame starts with no action, so a frame where nothing is decided hands -1 to
      // updateMovement.
      actionParams[1] = -1;
      // No decisions in states 6, 7, 8 or 10, or while down.
      if(this.state != 6 && this.state != 7 && this.state != 8 && this.state != 10 && !this.isDown()) {
         // While acting, the direction keys are ignored and only the command key is read.
         this.acting = this.state == 4 || this.state == 5 || this.state == 9 || this.isActionActive();
         Actor target = currentTarget;
         int action;
         int moveDir;
         // a held direction key selects a move; otherwise the command key decides
         readDirection: {
            if(!this.acting) {
               inputFlags = 0;
               // One direction is read per frame, checking keys 1, 4, 2 and 3 in that order.
               if(CGame.isKeyPressed(1)) {
                  inputFlags = 1;
               } else if(CGame.isKeyPressed(4)) {
                  inputFlags = 2;
               } else if(CGame.isKeyPressed(2)) {
                  inputFlags = 4;
               } else if(CGame.isKeyPressed(3)) {
                  inputFlags = 8;
               }

               for(moveDir = 0; moveDir < 4; ++moveDir) {
                  if((inputFlags & 1 << moveDir) != 0) {
                     action = 0;
                     break readDirection;
                  }
               }
            }

            moveDir = -1;
            action = -1;
         }

         if(action == -1) {
            // Command codes come from CGame.getCommand: 5 acts on the selected target, 8 to 12 use
            // shortcut slots 0 to 4, and the rest map to menu and screen actions handled below.
            int command = CGame.getCommand();
            switch(command) {
            case 5:
               if(target != null && !this.acting && target == CGame.selectedActor) {
                  // A foe becomes the focus (action 5) unless the auto-battle is already locked on
                  // it or the leader is not free; other types give action 4 for 10001 and 20001
                  // and 2 for 20002.
                  if(target.isFoe()) {
                     if(activeLock == 0 && focusUnit == target || !this.isFree()) {
                        break;
                     }

                     action = 5;
                     break;
                  }

                  switch(target.actorType) {
                  case 10001:
                  case 20001:
                     action = 4;
                     break;
                  case 20000:
                     break;
                  case 20002:
                     action = 2;
                     break;
                  default:
                     break;
                  }
               }
               break;
            case 6:
               action = 15;
               break;
            case 7:
               action = 3;
               break;
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
               // A shortcut runs while acting only if its category is 2. When checkCurrentSlotUse
               // gives 0, a type 4 shortcut becomes pendingSkill and is cast if the leader is
               // free.
               if(Animator.hasCurrentSlot(command - 8) && (CWidgetBase.mapCategory(Animator.getShortcutId(command)) == 2 || !this.acting)) {
                  int check = Animator.checkCurrentSlotUse(command - 8, target);
                  if(check == 0) {
                     if(Animator.getCurrentShortcut(command - 8).getType() == 4) {
                        command -= 8;
                        pendingSkill = (SkillSprite)Animator.getCurrentShortcut(command);
                        if(this.isFree()) {
                           action = 1;
                        }
                     }
                     break;
                  }

                  // A nonzero check result is passed to showRefusal and no action is taken.
                  this.showRefusal(check);
               }
               break;
            case 13:
               action = 11;
               break;
            case 14:
               action = 20;
               break;
            case 15:
               action = 14;
               break;
            case 16:
               action = 10;
               break;
            case 17:
               action = 13;
               break;
            case 18:
               action = 16;
               break;
            case 19:
               action = 17;
               break;
            default:
               break;
            }
         }

         // Actions handled on the spot (retarget, menus, dialogs, screens) are reset to -1 so
         // updateMovement does nothing with them.
         if(action == 3) {
            this.nextTarget();
            action = -1;
         } else if(action == 16) {
            CGame.openMenu(0, 0, 320);
            action = -1;
         } else if(action == 10) {
            Animator.togglePage();
            action = -1;
         } else if(action == 11) {
            CGame.openDialog(792, (Vector)null);
            action = -1;
         } else if(action == 20) {
            CGame.openScreen(30);
            action = -1;
         } else if(action == 21) {
            CGame.openScreen(9);
            action = -1;
         } else if(action == 14) {
            CGame.openScreen(7);
            action = -1;
         } else if(action == 15) {
            CGame.openScreen(50);
            action = -1;
         } else if(action == 12) {
            if(CGame.getItemCount() > 0) {
               CGame.openScreen(55);
            } else {
               CGame.showMessage(3, CGame.getString(694));
            }

            action = -1;
         } else if(action == 13) {
            CGame.closeMenus();
            CGame.openMenu(56, 480, 320);
            action = -1;
         } else if(action == 17) {
            CGame.openDialog(423, (Vector)null);
            action = -1;
         } else if(action == 18) {
            CGame.openScreen(30);
            action = -1;
         }

         // Acting on the world cancels pending mission steps; anything but a cast also drops the
         // auto-battle focus.
         if(action == 0 || action == 1 || action == 2 || action == 4 || action == 5 || action == 8) {
            Mission.clearPending();
            if(action != 1) {
               resetSelection();
            }
         }

         if(action == 5) {
            this.setFocusActor(target);
            action = -1;
         }

         // An interaction (2) is ignored while the leader is already in state 11.
         if(action == 2 && this.state == 11) {
            action = -1;
         }

         // Auto-battle: with no player action, an idle leader, an active lock and a focus unit,
         // the next ready skill is cast at the focus unit.
         if(action == -1 && !this.acting && activeLock != -1 && focusUnit != null && this.state == 0) {
            target = focusUnit;
            SkillSprite skill = this.nextUsableSkill(target);
            if(skill != null) {
               pendingSkill = skill;
               action = 1;
            }
         }

         actionParams[1] = action;
         switch(action) {
         case 0:
            actionParams[2] = moveDir;
            break;
         case 1:
            // Skills whose target mode is not 1 are cast on the leader. Range is getRange * 16
            // pixels in fixed point: range 3 gives 48 pixels, 12288.
            if(pendingSkill.getTargetMode() != 1) {
               target = leader;
            }

            int range = pendingSkill.getRange() * 16;
            actionParams[2] = range << 8;
            actionParams[5] = target.actorType;
            actionParams[6] = target.actorId;
            break;
         case 2:
            // Interactions use a fixed reach of 8192, 32 pixels.
            actionParams[2] = 8192;
            actionParams[3] = target.actorType;
            actionParams[4] = target.actorId;
            break;
         case 4:
            actionParams[2] = 8192;
            actionParams[3] = target.actorType;
            actionParams[4] = target.actorId;
            break;
         default:
            break;
         }

      }
   }


    final void updateMovement() {
        if (this.isActionActive()) {
            return;
        }
        if (this.isDown()) {
            return;
        }
        this.actionType = Actor.actionParams[1];
        switch (this.actionType) {
            case 0: {
                if (Animator.hasModeFlag(1)) break;
                // Flag 16 routes the raw direction parameter through flipDirection.
                this.direction = Animator.hasModeFlag(16) ? Actor.flipDirection(Actor.actionParams[2]) : Actor.actionParams[2];
                this.setLeaderState(1);
                break;
            }
            case 1: {
                this.setTargetRef(Actor.actionParams[5], Actor.actionParams[6]);
                // The first 10 parameters are kept in savedActionParams because approachTarget
                // and interactTile read them on later ticks. actionParams therefore needs at least
                // 10 entries.
                System.arraycopy(Actor.actionParams, 0, Actor.savedActionParams, 0, 10);
                // A targetType of 10000 after setTargetRef sends it straight to state 4 instead of
                // approaching.
                if (this.targetType == 10000) {
                    this.setLeaderState(4);
                    break;
                }
                this.setLeaderState(2);
                break;
            }
            case 2: {
                this.setTargetRef(Actor.actionParams[3], Actor.actionParams[4]);
                System.arraycopy(Actor.actionParams, 0, Actor.savedActionParams, 0, 10);
                this.setLeaderState(2);
                break;
            }
            case 4: {
                this.setTargetRef(Actor.actionParams[3], Actor.actionParams[4]);
                System.arraycopy(Actor.actionParams, 0, Actor.savedActionParams, 0, 10);
                this.setLeaderState(2);
                break;
            }
            case -1: {
                if (this.state != 1) break;
                this.setLeaderState(0);
            }
        }
    }

    final void updateState() {
        // A downed leader stands still in every state but its falling and lying ones (6, 7) and 8.
        if (this.isDown() && !this.inDownState() && this.state != 8) {
            this.stopMoving();
        } else {
            switch (this.state) {
                case 1: {
                    this.stepDirection();
                    break;
                }
                case 7: {
                    this.tickLying();
                    this.stopMoving();
                    break;
                }
                case 6: {
                    this.tickFalling();
                    this.stopMoving();
                    break;
                }
                case 2: {
                    this.approachTarget();
                    break;
                }
                case 3: {
                    this.interactTile();
                    break;
                }
                case 8: {
                    this.spawnAt();
                    break;
                }
                case 0: {
                    this.tryAcquireTarget(true);
                    break;
                }
                case 4: {
                    this.beginCast();
                    break;
                }
                case 5: {
                    this.finishAction();
                    this.stopMoving();
                    break;
                }
                case 9: {
                    this.useTarget();
                    break;
                }
                case 10: {
                    this.warpHome();
                    break;
                }
                case 12: {
                    this.awaitBattleEnd();
                    break;
                }
                case 11: {
                    this.idleTick();
                }
            }
            // States 1, 2 and 3 skip this call. States 5, 6 and 7 get stopMoving twice per tick:
            // once in their case and once here.
            if (this.state != 1 && this.state != 2 && this.state != 3) {
                this.stopMoving();
            }
        }
    }

    final void stepDirection() {
        // Mode flag 1 freezes walking in place.
        if (Animator.hasModeFlag(1)) {
            this.stopMoving();
            this.playAnim(0, -1);
            return;
        }
        this.playAnim(1, -1);
        int dirX = 0;
        int dirY = 0;
        switch (this.direction) {
            case 0: {
                dirY = -1;
                break;
            }
            case 1: {
                dirX = 1;
                break;
            }
            case 2: {
                dirY = 1;
                break;
            }
            case 3: {
                dirX = -1;
            }
        }
        if (dirX == 0 && dirY == 0) {
            this.stopMoving();
            return;
        }
        // body.getMoveSpeed() is in whole pixels and is lifted to 8-bit fixed point. For example,
        // speed 2 becomes 512 per unit of direction.
        int speed = (this.body.getMoveSpeed() < 0 ? -1 : 1) * ((this.body.getMoveSpeed() < 0 ? -this.body.getMoveSpeed() : this.body.getMoveSpeed()) << 8);
        this.velX = speed * dirX;
        this.velY = speed * dirY;
        int nx = this.posX + Actor.scaleByFrame(this.velX);
        int ny = Actor.scaleByFrame(this.velY) + this.posY;
        int px = (nx < 0 ? -1 : 1) * ((nx < 0 ? -nx : nx) >> 8);
        int py = (ny < 0 ? -1 : 1) * ((ny < 0 ? -ny : ny) >> 8);
        // Blocked ahead and not in ghost mode: try to slide around the obstacle.
        if (CGame.stage.isBlocked(px, py) && !CGame.ghostMode) {
            int freeBefore;
            int freeAfter;
            if (dirX != 0) {
                // blocked sideways: slide towards the nearest free row above or below
                freeBefore = 16777215;
                freeAfter = 16777215;
                // Probes up to 3 cells of 16 pixels on each side; 16777215 means no free cell. The
                // nearer side wins, a tie with a free cell goes down, and no free cell on either
                // side stops. Example: free 2 cells up and 1 down slides down.
                for (int side = 0; side < 2; ++side) {
                    int step = side == 0 ? -1 : 1;
                    for (int steps = 0; steps <= 3; ++steps) {
                        if (!CGame.stage.isBlocked(px, py + step * steps * 16)) {
                            if (side == 0) {
                                freeBefore = steps;
                            } else {
                                freeAfter = steps;
                            }
                            break;
                        }
                    }
                }
                if (freeBefore == freeAfter) {
                    if (freeBefore == 16777215) {
                        dirY = 0;
                        dirX = 0;
                    } else {
                        dirY = 1;
                        dirX = 0;
                    }
                } else {
                    if (freeBefore < freeAfter) {
                        dirY = -1;
                    } else {
                        dirY = 1;
                    }
                    dirX = 0;
                }
            } else if (dirY != 0) {
                // blocked vertically: slide towards the nearest free column left or right
                freeBefore = 16777215;
                freeAfter = 16777215;
                // Same probe along x for vertical moves; a tie with a free cell goes right.
                for (int side = 0; side < 2; ++side) {
                    int step = side == 0 ? -1 : 1;
                    for (int steps = 0; steps <= 3; ++steps) {
                        if (!CGame.stage.isBlocked(px + step * steps * 16, py)) {
                            if (side == 0) {
                                freeBefore = steps;
                            } else {
                                freeAfter = steps;
                            }
                            break;
                        }
                    }
                }
                if (freeBefore == freeAfter) {
                    if (freeAfter == 16777215) {
                        dirX = 0;
                        dirY = 0;
                    } else {
                        dirX = 1;
                        dirY = 0;
                    }
                } else {
                    dirX = freeBefore < freeAfter ? -1 : 1;
                    dirY = 0;
                }
            }
            if (dirX == 0 && dirY == 0) {
                this.stopMoving();
                return;
            }
            this.velX = dirX * speed;
            this.velY = dirY * speed;
            nx = this.posX + Actor.scaleByFrame(this.velX);
            ny = Actor.scaleByFrame(this.velY) + this.posY;
            px = (nx < 0 ? -1 : 1) * ((nx < 0 ? -nx : nx) >> 8);
            py = (ny < 0 ? -1 : 1) * ((ny < 0 ? -ny : ny) >> 8);
            // The slide happens only if the new spot is free; otherwise the actor stays put this
            // frame.
            if (!CGame.stage.isBlocked(px, py)) {
                this.posX = nx;
                this.posY = ny;
            }
        } else {
            this.posX = nx;
            this.posY = ny;
        }
    }

    final void approachTarget() {
        if (Animator.hasModeFlag(1)) {
            this.stopMoving();
            this.playAnim(0, -1);
            return;
        }
        Actor target = this.findTarget();
        if (target == null || target.isDown()) {
            this.setLeaderState(0);
            return;
        }
        // Uses the action saved when the approach began, not this frame's action.
        this.actionType = Actor.savedActionParams[1];
        int range = 0;
        switch (this.actionType) {
            case 1: {
                range = Actor.savedActionParams[2];
                break;
            }
            case 2: {
                range = Actor.savedActionParams[2];
                break;
            }
            case 4: {
                range = Actor.savedActionParams[2];
            }
        }
        // Range comes from savedActionParams[2] only for action types 1, 2 and 4. Others keep 0.
        if (Actor.distanceBetween(this, target) < range) {
            // In reach: a cast enters state 4, an interaction state 11 and a use state 9.
            switch (this.actionType) {
                case 1: {
                    this.setLeaderState(4);
                    break;
                }
                case 2: {
                    this.setLeaderState(11);
                    break;
                }
                case 4: {
                    this.setLeaderState(9);
                }
            }
            return;
        }
        // pathTiles is in 16-pixel tiles. For example, tile 3 becomes 48 pixels, then 12288 in
        // fixed point. Pursuit continues while the target is near that point or canReachTarget allows
        // it.
        if (this.pathTiles != null && CGame.distance(target.posX, target.posY,
                (this.pathTiles[0] * 16 < 0 ? -1 : 1) * ((this.pathTiles[0] * 16 < 0 ? -(this.pathTiles[0] * 16) : this.pathTiles[0] * 16) << 8),
                (this.pathTiles[1] * 16 < 0 ? -1 : 1) * ((this.pathTiles[1] * 16 < 0 ? -(this.pathTiles[1] * 16) : this.pathTiles[1] * 16) << 8)) <= range
                || this.canReachTarget(target)) {
            this.followPath();
            this.direction = this.computeDir(this.velX, this.velY);
            this.playAnim(1, -1);
        } else {
            this.setLeaderState(0);
        }
    }

    final void interactTile() {
        if (Animator.hasModeFlag(1)) {
            this.stopMoving();
            this.playAnim(0, -1);
            return;
        }
        // destX and destY are pixel coordinates. Anything outside the map cancels the
        // interaction.
        if (Actor.destX < 0 || Actor.destX >= CGame.stage.mapWidth || Actor.destY < 0 || Actor.destY >= CGame.stage.mapHeight) {
            this.setLeaderState(0);
            return;
        }
        int signX = this.posX < 0 ? -1 : 1;
        int signY = this.posY < 0 ? -1 : 1;
        // Cell check in 16-pixel cells: until the leader stands in the destination cell it keeps
        // walking; without a route it plans one, and an unreachable cell cancels.
        if ((signX * ((this.posX < 0 ? -this.posX : this.posX) >> 8) >> 4) != Actor.destX >> 4 || (signY * ((this.posY < 0 ? -this.posY : this.posY) >> 8) >> 4) != Actor.destY >> 4) {
            if (this.pathTiles == null && !this.isWalkable(Actor.destX, Actor.destY, this.direction)) {
                this.setLeaderState(0);
                return;
            }
            this.followPath();
            this.direction = this.computeDir(this.velX, this.velY);
            this.playAnim(1, -1);
            // During the walk the auto-battle may grab a target, which ends the walk.
            if (this.tryAcquireTarget(false)) {
                this.setLeaderState(0);
            }
            return;
        }
        // Arrived. A walk from walkTo (saved action 8) with a target then acts on it: a 20001
        // entry is looked up by index and activated, and another actor is used through state 9.
        if (Actor.savedActionParams[1] == 8 && Actor.savedActionParams[2] != -1 && Actor.savedActionParams[3] != -1) {
            Actor actor;
            if (Actor.savedActionParams[2] == 20001) {
                int targetIndex = CGame.indexOfTarget(Actor.savedActionParams[3]);
                if (targetIndex != -1) {
                    this.setTargetRef(20001, targetIndex);
                    CGame.selectedTarget = targetIndex;
                    CGame.activateTarget(CGame.selectedTarget);
                }
            } else if ((actor = CGame.findActor(Actor.savedActionParams[2], Actor.savedActionParams[3])) != null) {
                this.setTargetRef(actor.actorType, actor.actorId);
                this.setLeaderState(9);
                return;
            }
            this.setLeaderState(0);
            return;
        }
        this.setLeaderState(0);
    }

    final void beginCast() {
        // Plays the cast animation until actionTimer runs out, then releases in state 5.
        if (this.isActionTimeUp()) {
            this.setLeaderState(5);
            return;
        }
        this.playAnim(4, -1);
    }

    final void idleTick() {
    }

    final void awaitBattleEnd() {
        // State 12 waits for its 3000 ms timer; then action index 0 runs CGame's pending action
        // and returns to idle, while other indices stay in state 12. Auto mode leaves the wait at
        // once.
        if (this.isActionTimeUp()) {
            switch (Actor.actionIndex) {
                case 0: {
                    CGame.runPendingAction();
                    this.setLeaderState(0);
                }
            }
        } else {
            this.playAnim(0, -1);
            if (Actor.isAutoMode()) {
                this.setLeaderState(0);
            }
        }
    }

    final void finishAction() {
        // Hits are collected and applied once, on the release frame; the cooldown starts when the
        // release animation ends.
        if (this.tryStartAction()) {
            this.applyHits(Actor.pendingSkill.getId());
        }
        if (this.isReady()) {
            Actor.pendingSkill.startCooldown();
            Actor.pendingSkill = null;
            this.setLeaderState(0);
        }
    }

    final void spawnAt() {
        // Waits until the body's scene is the current one. While the scroll is still 0,0 the
        // leader is placed at the body's spawn point each tick; once it is not and the scene
        // reports ready, the leader goes idle.
        if (this.body.sceneId != CGame.currentSceneId) {
            return;
        }
        if (CGame.scrollX == 0 && CGame.scrollY == 0) {
            int sign = this.body.spawnX < 0 ? -1 : 1;
            this.posX = sign * ((this.body.spawnX < 0 ? -this.body.spawnX : this.body.spawnX) << 8);
            sign = this.body.spawnY < 0 ? -1 : 1;
            this.posY = sign * ((this.body.spawnY < 0 ? -this.body.spawnY : this.body.spawnY) << 8);
            this.playAnim(0, -1);
            this.setWalkOrigin(this.posX, this.posY);
            CGame.resetCamera();
        } else if (CGame.isSceneReady()) {
            this.setLeaderState(0);
            return;
        }
    }

    final boolean acceptsCommands() {
        // Used by type 30000 actors: commands are accepted with no auto-battle and when not
        // heading for a target or tile.
        return activeLock == -1 && this.state != 2 && this.state != 3;
    }

    final void useTarget() {
        // Use: 10001 switches CGame to state 10 with that body as talkingAnimator, 20001 is
        // selected and activated, 20002 enters state 11. The closing setLeaderState(0) runs after
        // every branch, so the state ends at 0 while side effects of state 11, such as
        // focusPending, remain.
        Actor actor = this.findTarget();
        if (actor != null) {
            switch (actor.actorType) {
                case 10001: {
                    CGame.changeState(10, 0, 320);
                    CGame.talkingAnimator = actor.body;
                    break;
                }
                case 20001: {
                    currentTarget = actor;
                    CGame.selectedTarget = actor.actorId;
                    CGame.activateTarget(CGame.selectedTarget);
                    break;
                }
                case 20002: {
                    this.setLeaderState(11);
                }
            }
        }
        this.setLeaderState(0);
    }

    final void tickFalling() {
        // Stays falling (6) while the falling animation plays, then lies (7); the cooldown runs
        // meanwhile.
        if (this.isFinalStep() && !this.isReady()) {
            Actor.tickCooldown();
            return;
        }
        this.setLeaderState(7);
    }

    final void tickLying() {
        Actor.tickCooldown();
        // lying (7) until the health comes back, then up (setActionFor)
        if (!this.isDown()) {
            this.setActionFor();
        }
    }

    final void warpHome() {
        // State 10 after warpTo: same placement as spawnAt, and on leaving it also restores
        // overlay set 0.
        if (this.body.sceneId != CGame.currentSceneId) {
            return;
        }
        if (CGame.scrollX == 0 && CGame.scrollY == 0) {
            int sign = this.body.spawnX < 0 ? -1 : 1;
            this.posX = sign * ((this.body.spawnX < 0 ? -this.body.spawnX : this.body.spawnX) << 8);
            sign = this.body.spawnY < 0 ? -1 : 1;
            this.posY = sign * ((this.body.spawnY < 0 ? -this.body.spawnY : this.body.spawnY) << 8);
            this.playAnim(0, -1);
            this.setWalkOrigin(this.posX, this.posY);
            CGame.resetCamera();
        } else if (CGame.isSceneReady()) {
            this.setAnimSet(0);
            this.setLeaderState(0);
            return;
        }
    }

    boolean hasFrames() {
        return this.body != null && this.body.wornPieces != null && this.body.wornPieces[0] != null;
    }

    void onDeath() {
        // Leader down: automatic targeting resumes, the target is cleared and the falling state
        // starts.
        Actor.manualTarget = false;
        this.resetTarget();
        this.setLeaderState(6);
    }

    void playLeaderFlinch() {
        this.playAnim(3, 1);
    }

    boolean isFree() {
        // Flag bits 2 and 4 both clear; decideAction refuses to cast or focus otherwise.
        return (this.flags & 6) == 0;
    }

    boolean isOnMap() {
        // stage starts as null and must be set before this is called.
        return this.stage.isBlocked((this.posX < 0 ? -1 : 1) * ((this.posX < 0 ? -this.posX : this.posX) >> 8), (this.posY < 0 ? -1 : 1) * ((this.posY < 0 ? -this.posY : this.posY) >> 8));
    }

    Actor getCompanion() {
        return companion;
    }

    boolean isEnemy() {
        return this.body != null && this.body.typeId == 28869;
    }

    boolean isMountedB() {
        return this.body != null && this.body.typeId == 28995;
    }

    boolean isMountedSet() {
        return this.body != null && (this.body.typeId == 28967 || this.body.typeId == 28969 || this.body.typeId == 28971 || this.body.typeId == 28968 || this.body.typeId == 28970 || this.body.typeId == 28972 || this.body.typeId == 28965 || this.body.typeId == 28966 || this.body.typeId == 28871 || this.body.typeId == 28872 || this.body.typeId == 28873);
    }

    void tickDelay() {
        // Counts ticks, not milliseconds: setDelay(3) keeps flag 64 for three ticks.
        if (this.delayFrames > 0) {
            this.delayFrames = this.delayFrames - 1;
            if (this.delayFrames <= 0) {
                this.removeFlags(64);
            }
        }
    }

    boolean hasCharges() {
        // Charge counter per type: counters[1] for 10001, [0] for 20002, [6] for 20001, [5] for
        // 20000; other types have none.
        switch (this.actorType) {
            case 10001: {
                return this.counters[1] > 0;
            }
            case 20002: {
                return this.counters[0] > 0;
            }
            case 20001: {
                return this.counters[6] > 0;
            }
            case 20000: {
                return this.counters[5] > 0;
            }
        }
        return false;
    }

    void clearCharges() {
        switch (this.actorType) {
            case 10001: {
                this.counters[1] = 0;
                break;
            }
            case 20002: {
                this.counters[0] = 0;
                break;
            }
            case 20001: {
                this.counters[6] = 0;
                break;
            }
            case 20000: {
                this.counters[5] = 0;
            }
        }
    }

    final void markDirty() {
        // The leader is left unmarked.
        if (this.actorType != 10000) {
            this.dead = true;
        }
    }

    void enterDownState() {
        // ensureLeader runs first so a leader exists and is bound to CGame.player. An actor
        // already in a down state is left alone.
        this.ensureLeader();
        if (this.inDownState()) {
            return;
        }
        switch (this.actorType) {
            case 10001: {
                this.enterPlayerDown();
                break;
            }
            case 20000: {
                this.enterMonsterDown();
                break;
            }
            case 10000: {
                this.onDeath();
            }
        }
    }

    void flinch() {
        // Ignored while isActionReady holds; otherwise the saved action is dropped and the type's
        // flinch animation plays.
        if (this.isActionReady()) {
            return;
        }
        this.resetActionState();
        switch (this.actorType) {
            case 10001: {
                this.playPlayerFlinch();
                break;
            }
            case 20000: {
                this.playMonsterFlinch();
                break;
            }
            case 10000: {
                this.playLeaderFlinch();
            }
        }
    }

    void startRideCooldown() {
        // body must be set.
        this.body.setRideCooldown(10000);
    }

    void adjustFacing() {
        if (this.actorType == 10000 || this.actorType == 10001 || this.isEnemy()) {
            // animId values 0, 7 and 9 map to playAnim 0, and 1, 8 and 10 to playAnim 1. Other
            // values leave the animation alone.
            if (this.animId == 0 || this.animId == 7 || this.animId == 9) {
                this.playAnim(0, -1);
            } else if (this.animId == 1 || this.animId == 8 || this.animId == 10) {
                this.playAnim(1, -1);
            }
        }
    }

    boolean receivesPackets() {
        // These types get a ring buffer and packet in update.
        return this.actorType == 10000 || this.actorType == 20000 || this.actorType == 10001 || this.actorType == 20003;
    }

    void allocBuffers() {
        this.packetRing = new byte[200];
        this.packet = new byte[50];
        this.resetBuffers();
        // scratchPacket is static and shared by all actors, so it is allocated only once.
        if (scratchPacket == null) {
            scratchPacket = new byte[50];
        }
    }

    int availableBytes() {
        // Bytes stored between readPos and writePos, counting the wrap.
        return GLLib.ringDistance(this.readPos, this.writePos, this.packetRing.length);
    }

    // takes the next length-prefixed packet out of the ring buffer
    byte[] readPacket() {
        // Read position equal to write position means the ring holds nothing. The caller then gets
        // the empty marker (-1 in the first two bytes) and packetTimeout 0.
        if (this.readPos == this.writePos) {
            if (this.packet != null) {
                this.packet[0] = -1;
                this.packet[1] = -1;
            }
            this.packetTimeout = 0;
            return this.packet;
        }
        int length = GLLib.readByte(this.packetRing, this.readPos) & 255;
        // packet is only ever grown, so it may be longer than the current packet and hold stale
        // trailing bytes.
        if (this.packet == null || this.packet.length < length) {
            this.packet = null;
            this.packet = new byte[length];
        }
        if (GLLib.ringCopy(this.packetRing, this.readPos, this.packet, 0, length)) {
            this.readPos = length + this.readPos;
            this.readPos = this.readPos % this.packetRing.length;
        }
        // A packet has 10 seconds to be handled before tickPacketTimeout drops it.
        this.packetTimeout = 10000;
        return this.packet;
    }

    final void clearPacket() {
        // packet must exist. allocBuffers creates it before resetBuffers calls this.
        this.packet[0] = -1;
        this.packet[1] = -1;
        this.packetTimeout = 0;
    }

    void resetBuffers() {
        // Empties the ring without freeing it.
        this.readPos = 0;
        this.writePos = 0;
        this.clearPacket();
    }

    boolean isPacketEmpty() {
        // Empty when missing or when either header byte is -1.
        return this.packet == null || this.packet[0] == -1 || this.packet[1] == -1;
    }

    boolean tickPacketTimeout() {
        boolean expired = false;
        if (this.isPacketEmpty()) {
            return expired;
        }
        // Only a non-empty packet counts down, by GLLib.frameTime per call.
        this.packetTimeout -= GLLib.frameTime;
        if (this.packetTimeout <= 0) {
            this.clearPacket();
            expired = true;
        }
        return expired;
    }

    boolean applyPacketMove() {
        // Move packet (type 0) written by queueMoveSteps: remaining dx and dy at 2 and 4 in fixed
        // point, destination x and y in pixels at 6 and 8. Another type ends the move at once.
        if (GLLib.readByte(this.packet, 1) != 0) {
            this.clearPacket();
            this.legStarted = false;
            return true;
        }
        short dx = GLLib.readShort(this.packet, 2);
        short dy = GLLib.readShort(this.packet, 4);
        int destX = (GLLib.readShort(this.packet, 6) < 0 ? -1 : 1) * ((GLLib.readShort(this.packet, 6) < 0 ? -GLLib.readShort(this.packet, 6) : GLLib.readShort(this.packet, 6)) << 8);
        int destY = (GLLib.readShort(this.packet, 8) < 0 ? -1 : 1) * ((GLLib.readShort(this.packet, 8) < 0 ? -GLLib.readShort(this.packet, 8) : GLLib.readShort(this.packet, 8)) << 8);
        // too far from the reported position: jump there
        if (CGame.distance(this.posX + dx, this.posY + dy, destX, destY) > 4096) {
            this.posX = destX;
            this.posY = destY;
            this.clearPacket();
            this.legStarted = false;
            return true;
        }
        // legStarted marks a move already in progress, so setVelocityToward runs once at the start of
        // each packet move.
        if (!this.legStarted) {
            int sign = this.body.getMoveSpeed() < 0 ? -1 : 1;
            this.setVelocityToward(sign * ((this.body.getMoveSpeed() < 0 ? -this.body.getMoveSpeed() : this.body.getMoveSpeed()) << 8), dx, dy);
            this.legStarted = true;
        }
        this.followPath();
        int stepX = Actor.scaleByFrame(this.velX);
        int stepY = Actor.scaleByFrame(this.velY);
        this.posX += stepX;
        this.posY += stepY;
        int remainX;
        // An axis whose remaining distance is smaller than this frame's step snaps to the
        // destination. Example: 2560 left with a step of 300 leaves 2260, written back so the next
        // tick continues from there.
        if (dx != 0 && stepX != 0 && (dx < 0 ? -dx : dx) >= Math.abs(stepX)) {
            remainX = dx - stepX;
        } else {
            this.posX = destX;
            remainX = 0;
        }
        int remainY;
        if (dy != 0 && stepY != 0 && (dy < 0 ? -dy : dy) >= Math.abs(stepY)) {
            remainY = dy - stepY;
        } else {
            this.posY = destY;
            remainY = 0;
        }
        if (remainX == 0 && remainY == 0) {
            this.clearPacket();
            this.legStarted = false;
            return true;
        }
        GLLib.writeShort(this.packet, 2, (short) remainX);
        GLLib.writeShort(this.packet, 4, (short) remainY);
        return false;
    }

    boolean handleAttackPacket() {
        // Attack packet (type 1): the actor faces its target until actionTimer runs out; any other
        // type ends the state.
        if (GLLib.readByte(this.packet, 1) != 1) {
            this.clearPacket();
            return true;
        }
        if (this.isActionTimeUp()) {
            return true;
        }
        this.face(this.findTarget());
        return false;
    }

    boolean handleStopPacket() {
        // The release ends when the packet is not type 1, no action is running, or the animation
        // has finished.
        if (GLLib.readByte(this.packet, 1) != 1 || !this.isActionActive() || this.isReady()) {
            this.clearPacket();
            return true;
        }
        return false;
    }

    boolean handleSyncPacket() {
        // Sync packet (type 7) from queueSync: int animation at 2, x and y in pixels at 6 and 8,
        // flip byte at 10, int frame at 11; it is applied to the body in one step.
        if (GLLib.readByte(this.packet, 1) != 7) {
            this.clearPacket();
            return true;
        }
        if (this.body != null) {
            this.body.setAnim(GLLib.readInt(this.packet, 2));
            int sign = GLLib.readUShort(this.packet, 6) < 0 ? -1 : 1;
            this.posX = sign * ((GLLib.readUShort(this.packet, 6) < 0 ? -GLLib.readUShort(this.packet, 6) : GLLib.readUShort(this.packet, 6)) << 8);
            sign = GLLib.readUShort(this.packet, 8) < 0 ? -1 : 1;
            this.posY = sign * ((GLLib.readUShort(this.packet, 8) < 0 ? -GLLib.readUShort(this.packet, 8) : GLLib.readUShort(this.packet, 8)) << 8);
            this.body.setFlipped(GLLib.readUnsignedByte(this.packet, 10) > 0);
            this.body.setFrame(GLLib.readInt(this.packet, 11));
            this.body.requestRefresh();
        }
        this.clearPacket();
        return true;
    }

    // result packs the damage in the high 16 bits and a hit type in the low byte
    int computeDamage(int skillId, Actor target) {
        int index;
        if (this.actorType == 10000) {
            // The leader samples a hit recorded for the same skill and scales it by a random
            // percentage. Example: a stored 300 with an offset of -5 gives 285, packed as 285 <<
            // 16 plus the stored hit type.
            for (index = 0; index < Animator.learnedSkills.length; ++index) {
                if (Animator.learnedSkills[index] == null || Animator.learnedSkills[index].getId() != skillId || Actor.hitHistoryCount[index] <= 0) continue;
                int pick = GLLib.randomRange(0, Actor.hitHistoryCount[index]);
                int damage = Actor.hitHistory[index][pick] >> 16 & 65535;
                return ((GLLib.randomRange(-10, 11) + 100) * damage / 100 & 65535) << 16 | Actor.hitHistory[index][pick] & 255;
            }
        }
        // No recorded hit for the skill: a small random value.
        int damage = GLLib.randomRange(0, 21);
        // With no matching slot, the hit type is 1 when the skill targetsFoe and 32 otherwise.
        return (damage & 65535) << 16 | (SkillSprite.targetsFoe(SkillSprite.findRecord(skillId)) ? 1 : 32) & 255;
    }


    int drawIcon(Graphics g, int y) {
        if (body != null) {
            // A marker replaces the body drawing when CGame.countOf(counters[4]) is at least 1;
            // either way the next label goes 26 pixels higher.
            if (CGame.countOf(counters[4]) >= 1) {
                CGame.drawMarker(g, counters[5], screenX, y);
            } else {
                drawBodyAt(g, screenX, y);
            }
            y -= 26;
        }
        return y;
    }

    int drawInfo(Graphics g, int y, int mask) {
        // mask chooses info lines; a mask of 0, hidden labels or no bits left draw nothing and
        // return y unchanged.
        int shown = 255;
        String str = null;
        if (mask == 0) {
            return y;
        }
        if (CGame.isLabelHidden()) {
            return y;
        }
        int bits;
        int lineHeight = 0;
        switch (actorType) {
            case 10000:
                bits = mask & 0xFF;
                break;
            case 10001:
                // A type 10001 that is not the current target keeps only bit 32 unless all labels
                // are shown.
                if (this != currentTarget && !CGame.showAllLabels()) {
                    shown = 32;
                }
                bits = mask & shown;
                break;
            case 20001:
                // 20001 ignores mask: bit 1, plus 256 for the typeId isEnemy tests, 512 and 1024
                // for the typeId groups of isMountedB and isMountedSet.
                bits = isEnemy() ? 257 : 1;
                if (isMountedB()) {
                    bits |= 512;
                }
                if (isMountedSet()) {
                    bits |= 1024;
                }
                break;
            default:
                bits = 1;
                break;
        }
        if (bits == 0) {
            return y;
        }
        if (body != null) {
            str = body.buildInfoText(bits);
            lineHeight = body.getInfoHeight();
        }

        if (!CGame.isEmpty(str)) {
            String displayStr = str;
            if (actorType == 20001 && (this == currentTarget || body.typeId == 28869)) {
                displayStr = CGame.colorText(str, -1, true);
            }
            CGame.drawText(g, CGame.fonts[0], getNameColor(), displayStr, screenX, y, 33, false);
            // Returns y raised by one info line when text was drawn.
            y -= lineHeight;
        }
        return y;
    }

    final int parseData(byte[] data, int offset) {
        // Applies a state record by type; each helper also places the actor. dead is cleared so
        // queueReturn treats the actor as live again.
        switch (actorType) {
            case 10001:
                offset = readUnitRecord(data, offset);
                break;
            case 20000:
                offset = applyPacketPosition(data, offset);
                break;
            case 20001:
                offset = parseSpecial(data, offset);
                break;
            case 20002:
                offset = readFixedRecord(data, offset);
                break;
        }

        dead = false;
        return offset;
    }

    public void release() {
        // Drops references without the bookkeeping despawn does (stage counts, companion links).
        stage = null;
        sprite = null;
        outfitSprite = null;
        sprites = null;
        counters = null;
        actionState = null;
        hitBlock = null;
        body = null;
        pathTiles = null;
        moveTarget = null;
        packet = null;
        packetRing = null;
    }

    void setAnim(int anim, int loops) {
        setAnim(anim, loops, false);
    }

    // Packet layout: entry count, then 8 bytes per entry (slot, int value, low byte, high short)
    void writeHitEntry(int index, int targetType, int targetId, int hit) {
        // One count byte, (index+1) eight-byte entries and two spare bytes. For index 2 that is 27
        // bytes, with count 3 and this entry starting at offset 17.
        int bytesLength = ((index + 1) * 8 + 1) + 2;
        // A too-small buffer is replaced and earlier entries are lost, so startHitBlock sizes it
        // for the full count first. The count byte is rewritten on each call, so entries must be
        // written in ascending index.
        if (hitBlock == null || hitBlock.length < bytesLength) {
            hitBlock = new byte[bytesLength];
        }
        int first = 1;
        GLLib.writeByte(hitBlock, 0, (byte) (index + 1));
        int entryPos = (index * 8) + first;
        GLLib.writeByte(hitBlock, entryPos, (byte) toWireType(targetType));
        int idPos = entryPos + 1;
        GLLib.writeInt(hitBlock, idPos, targetId);
        int hitPos = idPos + 4;
        // Bits 0..7 of hit go in this byte and bits 16..31 in the short; bits 8..15 are not
        // written.
        GLLib.writeByte(hitBlock, hitPos, (byte) (hit & 0xFF));
        int damagePos = hitPos + 1;
        GLLib.writeShort(hitBlock, damagePos, (short) ((hit >> 16) & 0xFFFF));
    }

    void warpTo(int sourceId, int variant, int sceneId, int x, int y) {
        // Warps the leader: the body takes the new source, variant, scene and pixel position;
        // another scene changes CGame state to 3 and sets the scene index, the same scene uses
        // sub-state 3; state 10 then waits in warpHome.
        this.body.setSourceId(sourceId);
        this.body.setVariant(variant);
        this.body.sceneId = sceneId;
        this.body.posX = x;
        this.body.posY = y;
        if (this.body.sceneId != CGame.currentSceneId) {
            CGame.changeState(3);
            this.body.setSceneIndex(Stage.indexOf(sceneId));
        } else {
            CGame.setSubState(0, 3);
        }
        setLeaderState(10);
        CGame.refreshView();
    }

    void playFacingAnim(int anim, int loops, boolean restart) {
        // Body-driven types map the id through body.mapAnimation. Direction 1 clears the flip bit
        // and 3 sets it; up and down keep the last horizontal flip.
        if ((actorType == 10000 || actorType == 10001) && body != null || isEnemy()) {
            anim = body.mapAnimation(anim);
        }
        if (direction == 1) {
            removeFlags(1);
        } else if (direction == 3) {
            addFlags(1);
        }
        setAnim(anim, loops, restart);
    }

    final void queueHitBlock(int seq, int ownerId, byte[] data, int offset) {
        if (isDown()) {
            return;
        }
        // The leader reads the block directly; other actors queue it so their state machines apply
        // it in order with their moves.
        if (actorType == 10000) {
            readHitBlock(seq, ownerId, data, offset);
            return;
        }
        // The copy covers the whole block (count byte, count*8 bytes of entries, 2-byte slot) that
        // cacheHitBlock reads back, after an 11-byte header. For count 1, len is 22.
        int len = (GLLib.readByte(data, offset) & 0xFF) * 8 + 3 + 11;
        // Header: [0] length, [1] type 1, [2] seq short (read back as castSeq), [4] ownerId short
        // (read back as the skill id for findRecord), [6] wire type and [7] target id, copied
        // after the block arrives from its first entry at 12 and 13.
        scratchPacket = buildBuffer(len, 1);
        GLLib.writeShort(scratchPacket, 2, (short) seq);
        GLLib.writeShort(scratchPacket, 4, (short) ownerId);
        GLLib.writeByte(scratchPacket, 6, (byte) -1);
        GLLib.writeInt(scratchPacket, 7, -1);
        System.arraycopy(data, offset, scratchPacket, 11, len - 11);
        GLLib.writeByte(scratchPacket, 6, GLLib.readByte(scratchPacket, 12));
        GLLib.writeInt(scratchPacket, 7, GLLib.readInt(scratchPacket, 13));
        appendBytes(scratchPacket, 0, GLLib.readByte(scratchPacket, 0) & 0xFF);
    }

    void applyAnimBlock(int type, byte[] animData, int offset) {
        body.readRecord(type, animData, offset);
    }

    void drawBody(Graphics g) {
        // Body-driven types swap in the sprite built from the body; type 20003 sets the mapping
        // from CGame.frameOf.
        if (sprite == null) {
            return;
        }
        if (actorType == 10000 || actorType == 10001 || isEnemy()) {
            applyBodySprite();
        } else if (actorType == 20003) {
            sprite.getSprite().setMapping(CGame.frameOf(body));
        }
        sprite.setPosition(screenX, screenY);
        sprite.draw(g);
    }

    void setFlag64(boolean hasFlag) {
        if (hasFlag) {
            addFlags(64);
        } else {
            removeFlags(64);
        }
    }

    final void queueMoveSteps(byte[] data) {
        if (isDown()) {
            return;
        }
        // Input: start x and y as pixel shorts at 11 and 13, a step count at 15, then one signed
        // byte pair per step from 16. Each step becomes a 10-byte type 0 packet with the
        // fixed-point delta and the pixel point after the step. Example: start (100, 50) and step
        // (3, -2) give delta (768, -512) and destination (103, 48).
        int x = GLLib.readShort(data, 11);
        int y = GLLib.readShort(data, 13);
        int index = 16;
        for (int count = GLLib.readUByte(data, 15); count > 0; count--) {
            scratchPacket = buildBuffer(10, 0);
            byte stepX = GLLib.readByte(data, index);
            int next = index + 1;
            byte stepY = GLLib.readByte(data, next);
            index = next + 1;
            int dx = (stepX < 0 ? -stepX : stepX) << 8;
            if (stepX < 0) {
                dx = -dx;
            }
            GLLib.writeShort(scratchPacket, 2, (short) dx);
            int dy = (stepY < 0 ? -stepY : stepY) << 8;
            if (stepY < 0) {
                dy = -dy;
            }
            GLLib.writeShort(scratchPacket, 4, (short) dy);
            x += stepX;
            y += stepY;
            GLLib.writeShort(scratchPacket, 6, (short) x);
            GLLib.writeShort(scratchPacket, 8, (short) y);
            appendBytes(scratchPacket, 0, GLLib.readByte(scratchPacket, 0) & 0xFF);
        }
    }

    final void setLevelInfo(int[] data) {
        // Type 10007 setup: flags and layer from the row, no sprite, animation 2 repeating.
        flags = data[5];
        layer = data[6];
        spriteCode = -1;
        spriteVariant = -1;
        animId = 2;
        animLoops = -1;
    }

    boolean findRoute(int x, int y, int mode) {
        // Route from the current pixel position; mode is passed to Stage.findPath unchanged.
        clearPath();
        pathTiles = CGame.stage.findPath((posX < 0 ? -1 : 1) * ((posX < 0 ? -posX : posX) >> 8),
                (posY >= 0 ? 1 : -1) * ((posY < 0 ? -posY : posY) >> 8), x, y, mode);
        if (pathTiles != null) {
            // The path holds x,y pairs, so a 10-int result gives pathIndex 4, the index of the last
            // pair. When no path is found, pathIndex stays as clearPath left it.
            pathIndex = (pathTiles.length >> 1) - 1;
            return true;
        }
        return false;
    }

    boolean canReachTarget(Actor target) {
        if (target == null) {
            return false;
        }
        // The direction to the target (mode 2) is turned into a findPath mode by calcRange with
        // type 8, and a route to the target's pixel position is planned.
        int dir = calcRange(directionTo(target, 2), 8);
        int tx = ((target.posX < 0 ? -target.posX : target.posX) >> 8) * (target.posX < 0 ? -1 : 1);
        return findRoute(tx, ((target.posY < 0 ? -target.posY : target.posY) >> 8) * (target.posY >= 0 ? 1 : -1), dir);
    }

    void followLeader() {
        // Column 1 packs the slot's pixel position, x in the high 16 bits and y in the low;
        // reaching its 16-pixel cell moves on to the next slot, otherwise the leader walks there
        // with no target.
        int cx = slotTable[currentSlot][1] >> 16 & 0xFFFF;
        int cy = slotTable[currentSlot][1] & 0xFFFF;
        if ((cx >> 4) == (leader.posX < 0 ? -1 : 1) * ((leader.posX < 0 ? -leader.posX : leader.posX) >> 8) >> 4
                && (cy >> 4) == ((leader.posY < 0 ? -leader.posY : leader.posY) >> 8) * (leader.posY < 0 ? -1 : 1) >> 4) {
            advanceSlot();
        } else {
            walkTo(cx, cy, -1, -1);
        }
    }

    Actor findNearestCandidate() {
        Actor nearest = null;
        // Scans the stage's actor group 2 up to its capacity, starting from a large distance.
        int distance = 268435455;
        for (int i = 0; i < Stage.slotCapacity[2]; i++) {
            Actor temp = CGame.stage.actors[2][i];
            if (isActiveTarget(temp)) {
                int distance2 = CGame.distance(posX, posY, temp.posX, temp.posY);
                if (distance2 < distance) {
                    distance = distance2;
                    nearest = temp;
                }
            }
        }
        return nearest;
    }

    void seekNearest() {
        Actor nearest = null;
        int distance = 268435455;

        for (int i = 0; i < CGame.stage.actors[2].length; i++) {
            Actor temp = CGame.stage.actors[2][i];
            if (temp != null && !temp.isDespawned() && !temp.isDown() && !temp.isOnMap() && !temp.hasFlag(64)) {
                int distance2 = CGame.distance(posX, posY, temp.posX, temp.posY);
                // Only actors within 49152 (192 pixels) count; the nearest becomes a manual
                // target.
                if (distance2 <= 49152 && distance2 < distance) {
                    nearest = temp;
                    distance = distance2;
                }
            }
        }

        if (nearest != null) {
            currentTarget = nearest;
            showTargetCursor(currentTarget);
            manualTarget = true;
        }
    }

    void updateSkillTimer() {
        if (isSceneLocked() && (state == 4 || state == 5) && pendingSkill != null && pendingSkill.isActive()) {
            eventTimer += GLLib.frameTime;
            // eventTimer is static, adds up frame time across frames and is reset only when the
            // event fires.
            if (eventTimer > eventInterval && targetType == 20000) {
                CGame.triggerEvent(targetId);
                eventTimer = 0;
            }
        }
    }

    public static void resetAll() {
        // Rebuilds the slot tables and empties the held slots.
        initTables();
        clearSlotOwners();
    }

    final void startType20000() {
        // Random facing; applyDirection sets the flip bit; then idle, or the state 5 countdown if
        // already down.
        direction = GLLib.randomRange(0, 4);
        applyDirection();
        pickIdleState();
    }

    void tickActor() {
        // Frame order for 20000: advance the sprite, take a new packet when idle, run the state,
        // then tick the action timer; the target cursor eases toward the current target.
        updateSprite();
        processPacket();
        dispatchState();
        tickActionTimer();
        if (this == currentTarget) {
            easeCursorTo(posX, posY);
        }
    }

    final void processPacket() {
        // A new packet is read when the last one was handled and no interrupt is running. Type 0
        // walks, type 1 casts (target, skill record and castSeq from the header, hit block cached
        // from 11), type 7 enters state 6 to apply the sync.
        if (isPacketEmpty() && !isActionActive()) {
            packet = readPacket();
            if (!isPacketEmpty()) {
                actionType = GLLib.readByte(packet, 1);
                switch (actionType) {
                    case 0:
                        direction = computeDir(GLLib.readShort(packet, 2), GLLib.readShort(packet, 4));
                        setMonsterState(1);
                        break;
                    case 1:
                        setTargetRef(fromWireType(GLLib.readByte(packet, 6) & 0xFF), GLLib.readInt(packet, 7));
                        skillRecord = SkillSprite.findRecord(GLLib.readShort(packet, 4) & 0xFFFF);
                        castSeq = GLLib.readShort(packet, 2) & 0xFFFF;
                        cacheHitBlock(packet);
                        setMonsterState(2);
                        break;
                    case 7:
                        setMonsterState(6);
                        break;
                }
                actionType = -1;
            } else if (state == 1) {
                setMonsterState(0);
            }
        }
    }

    void dispatchState() {
        // An interrupt in progress takes the frame; a packet held too long resets to idle or state
        // 5.
        if (tryFinishAction()) {
            return;
        }
        if (tickPacketTimeout()) {
            pickIdleState();
            return;
        }
        switch (state) {
            case 0:
                stateIdle();
                break;
            case 1:
                stateMove();
                break;
            case 2:
                stateAttack();
                break;
            case 3:
                stateHit();
                break;
            case 4:
                stateDead();
                break;
            case 5:
                stateTimer();
                break;
            case 6:
                stateEnd();
                break;
        }
    }

    final void stateIdle() {
    }

    final void stateMove() {
        if (!applyPacketMove()) {
            playAnim(counters[0] * 6 + 1, -1);
        }
    }

    final void stateAttack() {
        if (handleAttackPacket()) {
            setMonsterState(3);
        } else {
            playAnim(counters[0] * 6 + 0, -1);
        }
    }

    final void stateHit() {
        if (tryStartAction()) {
            applyHits(skillRecord);
        }
        if (handleStopPacket()) {
            setMonsterState(0);
        }
    }

    final void stateDead() {
        if (isReady()) {
            setMonsterState(5);
        }
    }

    final void stateTimer() {
        // counters[6] holds 2000 from state 5, so the actor is flagged 64 about 2 seconds later.
        counters[6] -= GLLib.frameTime;
        if (counters[6] <= 0) {
            setFlag64(true);
        }
    }

    final void stateEnd() {
        // State 6 waits for the sync packet; then the actor is shown again and idles.
        if (handleSyncPacket()) {
            setFlag64(false);
            setMonsterState(0);
        }
    }

    final void enterMonsterDown() {
        resetBuffers();
        setMonsterState(4);
    }

    final void playMonsterFlinch() {
        playAnim(counters[0] * 6 + 2, 1);
    }

    final int getLevel() {
        // Band from the level difference counters[4] minus the leader's level: below -2 gives 0,
        // -2 to 2 gives 1, above 2 gives 2. Example: 12 against 10 gives 1. getNameColor maps the
        // bands to colours 24, 5 and 8.
        int band = 1;
        int diff = counters[4] - leader.body.level;
        if (diff < -2) {
            band = 0;
        } else if (diff >= -2 && diff <= 2) {
            band = 1;
        } else {
            band = 2;
        }
        return band;
    }

    void pickIdleState() {
        if (isDown()) {
            setMonsterState(5);
        } else {
            setMonsterState(0);
        }
    }

    final void resetStep() {
        // Faces up, plays counters[0] as a repeating animation and sets state 0 without the state
        // entry steps.
        direction = 0;
        setAnim(counters[0], -1);
        state = 0;
    }

    final void runFrame() {
        tickPath();
        // The point saved by snapshotMove is recorded first. Once isPathFull is true, the
        // buffer is flushed and the dialog, overlay and screen steps wait for a later frame.
        recordStep(lastPosX, lastPosY, false);
        if (isPathFull()) {
            flushPath();
            return;
        }
        // Flushes early when a cast sync, a screen change, a focus or the interval is due, first
        // recording the current position with force.
        if (syncPending || CGame.pendingScreen != -1 || focusPending || isPathDue()) {
            recordStep(posX, posY, true);
            flushPath();
        }
        if (syncPending) {
            requestSync();
            syncPending = false;
            clearHitBlock();
        }
        if (focusPending) {
            // The target and its actor id are kept so queueReturn can tell whether the target has
            // turned since.
            anchorTarget = currentTarget;
            anchorTargetId = currentTarget.actorId;
            CGame.focusOn(currentTarget);
            focusPending = false;
        }
        if (CGame.pendingScreen != -1) {
            CGame.openScreen(CGame.pendingScreen);
        }
    }

    // True when the stored velocity points in another direction than the current one
    final boolean hasMoved() {
        if ((lastVelX == 0 && lastVelY == 0)
                || (Integer.signum(lastVelX) == Integer.signum(velX)
                && Integer.signum(lastVelY) == Integer.signum(velY))) {
            return false;
        }
        return true;
    }

    final void setActionFor() {
        // Down goes to lying (7), alive to idle (0).
        if (isDown()) {
            setLeaderState(7);
        } else {
            setLeaderState(0);
        }
    }

    final void snapshotMove() {
        lastVelX = velX;
        lastVelY = velY;
        lastPosX = posX;
        lastPosY = posY;
    }

    static void initTables() {
        // 15 slot rows of 2 and 20 candidates; slotMask -1 selects every entry.
        slotTable = (int[][]) Array.newInstance(Integer.TYPE, 15, 2);
        slotCount = 0;
        currentSlot = 0;
        candidates = new SkillSprite[20];
        candidateCount = 0;
        candidateIndex = 0;
        slotMask = -1;
        focusUnit = null;
    }

    static void resetBattleState() {
        // Leaving an item-driven run (lock 1) shows a message when option 7 is on; then the lock
        // is released.
        if (activeLock == 1 && CGame.isOptionEnabled(7)) {
            CGame.showMessage(3, CGame.getString(0x835));
        }
        slotCount = 0;
        currentSlot = 0;
        candidateCount = 0;
        candidateIndex = 0;
        activeLock = -1;
        focusUnit = null;
        actionCount = 0;
    }

    final int drawStat(Graphics g, int py) {
        // Marked bodies get a text line above the name; returns y raised by the text height.
        if (body != null && body.isMarked()) {
            String str = CGame.getString(0x3CD);
            CGame.drawText(g, CGame.fonts[0], 2, str, screenX, py, 33, false);
            py -= CFont.getTextHeight();
        }
        return py;
    }

    public void tick() {
        // Per-type frame logic first, then body updates. Body-driven types refresh their
        // appearance and re-apply facing when the body asks. An actor that has just gone down
        // enters its down state once, because inDownState is true afterwards.
        switch (actorType) {
            case 10000:
                updateAll();
                break;
            case 10001:
                updateLogic();
                break;
            case 10005:
                updateTimedState();
                break;
            case 10006:
                checkHitPlayer();
                break;
            case 10009:
                refreshSpriteIndex();
                break;
            case 10010:
                refreshLabels();
                break;
            case 20000:
                tickActor();
                break;
            case 20001:
                updateDecor();
                break;
            case 20002:
                tickType20002();
                break;
            case 20003:
                updateFollow();
                break;
            case 30000:
                checkProximity();
                break;
        }

        if (body != null) {
            body.update();
            if (actorType == 10000 || actorType == 10001 || isEnemy()) {
                body.updateAppearance();
                if (body.consumeRefresh()) {
                    adjustFacing();
                }
            }
            if (actorType == 20003) {
                body.updateOutfit();
            }
            if ((actorType == 10000 || actorType == 10001 || actorType == 20000) && isDown() && !inDownState()) {
                enterDownState();
            }
        }
        tickDelay();
    }

    void playAnim(int anim, int loops) {
        playFacingAnim(anim, loops, false);
    }

    void startAnim(int x, int y, int next) {
        if (body != null) {
            body.updateBuff(x, y, next);
        }
    }

    void forwardHitToCompanion(int ownerId, int targetType, int targetId, int damage) {
        // Sends a one-hit block to the companion's queue. Nothing is sent when the companion or
        // its body is missing or the body has no buffs; damage is raised to at least 1.
        Actor parentActor = getCompanion();
        if (parentActor == null || parentActor.body == null) {
            return;
        }

        int numFrames = parentActor.body.countBuffs();
        if (numFrames <= 0) {
            return;
        }

        if (damage <= 0) {
            damage = 1;
        }

        // A one-entry packet in the writeHitEntry layout (count, slot, int, byte, short), applied
        // to the companion under ownerId.
        byte[] hit = new byte[11];
        GLLib.writeByte(hit, 0, (byte) 1);
        GLLib.writeByte(hit, 1, (byte) targetType);
        GLLib.writeInt(hit, 2, targetId);
        GLLib.writeByte(hit, 6, (byte) 1);
        GLLib.writeShort(hit, 7, (short) damage);
        parentActor.queueHitBlock(0, ownerId, hit, 0);
    }

    final void queueSync(int anim, int x, int y, int flip, int frame) {
        // Clears the ring first, so the sync is the next packet and older moves are dropped.
        resetBuffers();
        scratchPacket = buildBuffer(15, 7);
        GLLib.writeInt(scratchPacket, 2, anim);
        GLLib.writeShort(scratchPacket, 6, (short) x);
        GLLib.writeShort(scratchPacket, 8, (short) y);
        GLLib.writeByte(scratchPacket, 10, (byte) flip);
        GLLib.writeInt(scratchPacket, 11, frame);
        appendBytes(scratchPacket, 0, GLLib.readByte(scratchPacket, 0) & 0xFF);
    }

    void recordStep(int x, int y, boolean force) {
        // Skips a point equal to the last one; unforced points within 8192 (32 pixels) are skipped
        // unless the direction changed. Example: a 40-pixel move (10240) is recorded without
        // force.
        int dis = CGame.distance(walkX, walkY, x, y);
        if (dis == 0 || !force && dis <= 8192 && !hasMoved()) {
            return;
        }
        // The deltas from the previous point are stored at pathCount in the five-entry arrays,
        // and the new point becomes the base.
        pathDx[pathCount] = x - walkX;
        pathDy[pathCount] = y - walkY;
        walkX = x;
        walkY = y;
        pathCount++;
    }

    void loadSpriteBoundsAlt(ASprite sprite) {
        if (CGame.isAltLayout()) {
            sprite.getFrameRect(11, -1, CGame.tempRect);
        } else {
            sprite.getFrameRect(5, -1, CGame.tempRect);
        }
        // Unlike updateBounds, which fills counters[2] and [3], this fills counters[1] and
        // [2].
        counters[1] = CGame.tempRect[0];
        counters[2] = CGame.tempRect[1];
    }

    void drawBase(Graphics g) {
        // Base frame from counters[1] for 20000 and 20001, counters[0] for 20003, 0 otherwise,
        // drawn at the actor's screen position.
        int offset = 0;
        if (actorType == 20000) {
            offset = counters[1];
        } else if (actorType == 20001) {
            offset = counters[1];
        } else if (actorType == 20003) {
            offset = counters[0];
        }
        CGame.getSprite(1, 0).paintFrame(g, offset, screenX, screenY, 0);
    }

    void drawBodyAt(Graphics g, int x, int y) {
        // bodySprite must exist; initFromData creates it.
        bodySprite.setPosition(x, y);
        bodySprite.draw(g);
    }

    void queueReturn(boolean hasState) {
        if (isDown()) {
            return;
        }
        // Action 11 needs hasState false, a live anchor and a target actor id equal to the one
        // stored in runFrame. Anything else falls back to action 0.
        if (!hasState && anchorTarget != null && !anchorTarget.dead && anchorTargetId == currentTarget.actorId) {
            setLeaderState(11);
        } else {
            setLeaderState(0);
        }
    }

    void parseSkill(byte[] data, int index) {
        // Fields at fixed offsets: int id at 11, x and y pixel shorts at 15 and 17; later fields
        // start at index + 8. The leader warps and type 20000 queues a sync.
        int spriteId = GLLib.readInt(data, 11);
        int x = GLLib.readShort(data, 15);
        int y = GLLib.readShort(data, 17);
        int index2 = index + 4 + 2 + 2;
        switch (actorType) {
            case 10000:
                int variant = GLLib.readShort(data, index2);
                int sceneId = GLLib.readShort(data, index2 + 2);
                warpTo(spriteId, variant, sceneId, x, y);
                return;
            case 20000:
                int flip = GLLib.readUByte(data, index2);
                int frame = GLLib.readInt(data, index2 + 1);
                queueSync(spriteId, x, y, flip, frame);
                return;
            default:
                return;
        }
    }

    final void initFromSpec(int[] data) {
        flags = data[5];
        layer = data[6];
        body = new Animator();
        body.actorId = actorId;
        int typeId = CGame.recordIndex(data[7]);
        int palette = CGame.recordValue(typeId, 2);
        spriteCode = 4;
        // For example, palette 30000 gives spriteVariant 5424.
        spriteVariant = CGame.isNoAnim(palette) ? -1 : palette % 24576;
        animId = -1;
        animLoops = -1;
        body.nameId = CGame.recordNameId(typeId);
        body.typeId = data[7];
        // counters: [0] animation variant (base = counters[0] * 6), [4] level for getLevel, [5]
        // charge for hasCharges, [6] countdown for state 5.
        counters = new int[7];
        counters[0] = CGame.recordValue(typeId, 3);
        counters[1] = 0;
        counters[4] = CGame.recordValue(typeId, 1);
        counters[5] = 1;
        counters[6] = 0;
    }

    final void startType10003() {
    }

    final int getFirstCounter() {
        return counters[0];
    }

    final int getSecondCounter() {
        // Returns 1 instead of counters[1] when the first counter is 21285.
        return counters[0] != 21285 ? counters[1] : 1;
    }

    final void startType10007() {
    }


    void tickType20002()
    {
        // Type 20002 frame: empty hooks, the state 0 handler, the action timer and the cursor
        // ease.
        onStepA();

        updateByMode();

        tickActionTimer();

        if (this == currentTarget)
        {
            easeCursorTo(posX, posY);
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

    final void startType20002()
    {
    }

    void refreshSpriteIndex()
    {
        // Type 10009 replays its animation when the upgrade stage changes, so a running one is not
        // restarted.
        if (counters[1] != CGame.getUpgradeStage(counters[0]))
        {
            counters[1] = CGame.getUpgradeStage(counters[0]);
            playAnim(computeSpriteIndex(), -1);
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

        // As above, playAnim only runs on a stage change so a playing animation is not restarted.
        if (counters[1] != stages[index])
        {
            counters[1] = stages[index];
            stage = counters[1];
            int frame = mapAnimFrame(index, stage);
            playAnim(frame, -1);
        }

        if (counters[2] != levels[index] || counters[3] != statuses[index] || counters[4] != readyFlags[index])
        {
            counters[2] = levels[index];
            counters[3] = statuses[index];
            counters[4] = readyFlags[index];
        }

        int textId = -1;

        // Status 2 shows text 2178; status 1 shows 2184 for index 0 and 2185 for index 1 with %i
        // replaced by the formatted cost; other statuses show no cost line.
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
            costText = CGame.replaceAll(CGame.getString(textId), "%i", CGame.formatNumber(cost));
        }
        else if (counters[3] == 2)
        {
            costText = CGame.getString(textId);
        }
        else
        {
            costText = "";
        }

        String timeText = "";
        String iconText;

        if (counters[3] == 1)
        {
            // Status 1 gets a timer line for its index and, outside the two excluded states, an
            // icon: 11 when counters[4] is positive, else 13.
            if (timers[0] > 0 && index == 0)
            {
                timeText = CGame.formatTime(timers[0]);
            }

            if (timers[1] > 0 && index == 1)
            {
                timeText = CGame.formatTime(timers[1]);
            }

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

        // label is three lines: icon, time, cost.
        label = iconText + "\n" + timeText + "\n" + costText;

        // A non-zero stage gets %l filled with the level in counters[2]; stage 0 uses the plain
        // title.
        int titleId = CGame.getSlotTextId(index, stage);

        if (stage != 0 && stage != 0)
        {
            if (counters[6] == 0)
            {
                CGame.slotTitles[index] = CGame.replaceAll(CGame.getString(titleId), "%l", Integer.toString(counters[2]));
            }
            else
            {
                CGame.slotTitlesAlt[index] = CGame.replaceAll(CGame.getString(titleId), "%l", Integer.toString(counters[2]));
            }
        }
        else if (counters[6] == 0)
        {
            CGame.slotTitles[index] = CGame.getString(titleId);
        }
        else
        {
            CGame.slotTitlesAlt[index] = CGame.getString(titleId);
        }
    }

    final void resetToStart()
    {
        // Follower reset: state 0 and stopped, body revived with at least 1 hp, then placed on the
        // left of the owner and chasing.
        initState();

        if (body != null)
        {
            body.setKnockedOut(false);

            if (body.getHp() <= 0)
            {
                body.setHp(1);
            }
        }

        followOffsetX = -getFollowDistance();
        enterMoveState();
    }

    void updateFollow()
    {
        // A missing, removed or bodiless leader ends the follower here, before any code that reads
        // owner.body.
        if (owner == null || owner.isDespawned() || owner.body == null)
        {
            despawn();
        }
        else
        {
            advanceParts();
            applyPacket();
            updateMode();
            tickActionTimer();
        }
    }

    final void applyPacket()
    {
        // Followers act on casts (type 1); other packet types are read and dropped. A missing or
        // downed target drops the cast too.
        if (isPacketEmpty())
        {
            packet = readPacket();

            if (!isPacketEmpty())
            {
                actionType = GLLib.readByte(packet, 1);

                switch (actionType)
                {
                case 1:
                    setTargetRef(fromWireType(GLLib.readByte(packet, 6) & 255),
                               GLLib.readInt(packet, 7));

                    Actor target = findTarget();

                    if (target == null || target.isDown())
                    {
                        clearPacket();
                    }
                    else
                    {
                        skillRecord = SkillSprite.findRecord(GLLib.readShort(packet, 4) &
                                                           '\uffff');
                        castSeq = GLLib.readShort(packet, 2) & '\uffff';
                        cacheHitBlock(packet);
                        setCompanionState(2);
                    }

                    break;
                }

                actionType = -1;
            }
        }
    }

    void updateMode()
    {
        // A packet held too long sends the follower back to chasing.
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
            setCompanionState(1);
        }

        if (isReady())
        {
            playAnim(0, -1);
        }

        // idleTimer counts down by GLLib.frameTime each tick; when it goes negative a one-shot animation
        // plays and the countdown restarts at 5000.
        idleTimer -= GLLib.frameTime;

        if (idleTimer < 0)
        {
            int randomAnim = GLLib.randomRange(0, 3);
            playAnim(randomAnim + 1, 1);
            idleTimer = 5000;
        }
    }

    final void updateChase()
    {
        snapToTarget();
        int targetX = owner.posX;
        byte signX = -1;

        if (followOffsetX >= 0)
        {
            signX = 1;
        }

        int absX = followOffsetX;

        if (followOffsetX < 0)
        {
            absX = -followOffsetX;
        }

        targetX += signX * (absX << 8);
        int targetY = owner.posY;
        byte signY = -1;

        if (followOffsetY >= 0)
        {
            signY = 1;
        }

        int absY = followOffsetY;

        if (followOffsetY < 0)
        {
            absY = -followOffsetY;
        }

        targetY += signY * (absY << 8);

        // No step this tick and the owner is not walking (state 1): idle.
        if (!stepToward(targetX, targetY) && owner.state != 1)
        {
            setCompanionState(0);
        }
    }

    final void updateAttack()
    {
        if (handleAttackPacket())
        {
            setCompanionState(3);
        }
        else
        {
            playAnim(0, -1);
        }
    }

    final void updateReturn()
    {
        if (tryStartAction())
        {
            applyHits(skillRecord);
        }

        if (handleStopPacket())
        {
            setCompanionState(0);
        }
    }

    void enterMoveState()
    {
        setCompanionState(1);
    }

    void snapToTarget()
    {
        // Within 40960 (160 pixels) on both axes the follower switches sides with the owner's
        // facing: facing left (3) puts it to the right, facing right (1) to the left.
        if (Math.abs(posX - owner.posX) <= 40960
            && Math.abs(posY - owner.posY) <= 40960)
        {
            if (owner.direction == 3)
            {
                followOffsetX = getFollowDistance();
                followOffsetY = 0;
            }
            else if (owner.direction == 1)
            {
                followOffsetX = -getFollowDistance();
                followOffsetY = 0;
            }
        }
        else
        {
            // too far away: jump straight to the follow offset, in whole units like updateChase's
            posX = owner.posX + (followOffsetX << 8);
            posY = owner.posY + (followOffsetY << 8);
            setCompanionState(0);
        }
    }

    boolean isTargetFar()
    {
        // Far means the x gap exceeds the follow distance plus 16 pixels, the y gap exceeds 16
        // pixels, or the x gap is under 16 pixels. Example: a follow distance of 32 makes the x
        // limit 48 pixels, 12288.
        return Math.abs(posX - owner.posX)
                > (getFollowDistance() + 16 < 0 ? -1 : 1) * (Math.abs(getFollowDistance() + 16) << 8)
            || Math.abs(posY - owner.posY) > 4096
            || Math.abs(posX - owner.posX) < 4096;
    }

    final int getFollowDistance()
    {
        // Reads owner.body with no null check, so callers must first make sure the linked
        // unit still has a body, as updateFollow does.
        return owner.body.canRideNow() ? 48 : 32;
    }

    void updateDecor()
    {
        // CGame.releaseSlot runs with counters[5] every tick, then the bodySprite advances and the
        // cursor eases.
        updateSprite();
        CGame.releaseSlot(counters[5]);

        switch (state)
        {
        default:

            if (this == currentTarget)
            {
                easeCursorTo(posX, posY);
            }

            bodySprite.advance();
            return;
        }
    }

    boolean isHidden()
    {
        return (flags & 128) != 0;
    }

    final void startType20001()
    {
    }

    final void placeAtStoredPos()
    {
        // Type 10005: counters[3] and [4] come from row entries 13 and 14; -1, -1 leaves no target
        // and drawSprite uses the stored position.
        setTargetRef(counters[3], counters[4]);
    }

    void updateTimedState()
    {
        // Mode in counters[0] from loadFields. 0 and 1 wait for the animation to end. 2 moves
        // counters[7] halfway to counters[8] each tick, skipping the first (counters[9] still 16).
        // 3 to 6 rise 768 (3 pixels) per tick: from -7680 to -17920 takes 14 ticks.
        switch (counters[0])
        {
        case 0:
        case 1:
            if (animId != -1 && !isReady())
            {
                break;
            }

            despawn();
            break;
        case 2:
            if (counters[9] != 16)
            {
                counters[7] += (counters[8] - counters[7]) / 2;
            }

            // The check is post-decrement, so the effect lasts counters[9] + 1 ticks before
            // despawn.
            if (counters[9]-- <= 0)
            {
                despawn();
            }

            break;
        case 3:
        case 4:
        case 5:
        case 6:
            counters[7] -= 768;

            if (counters[7] <= counters[8])
            {
                despawn();
            }

            break;
        }
    }

    final void restoreMode()
    {
        // Type 10006 takes its state bits from counters[3], row entry 8.
        state = counters[3];
    }

    void checkHitPlayer()
    {
        // Areas check the leader when counters[2] is 2 and state bit 1 is set. Inside, triggerHit
        // runs; outside, bit 4 is cleared so the next entry can trigger again.
        if (counters[2] != 2 || (state & 1) == 0)
        {
            return;
        }

        boolean inside = CGame.isPointInRect(leader.posX, leader.posY, posX, posY,
                                      counters[0], counters[1]);

        if (inside)
        {
            triggerHit();
        }
        else
        {
            state &= -5;
        }
    }

    void triggerHit()
    {
        // Triggers once per entry (bit 4): needs counters[4] of 0 or less or option 4, and
        // counters[5] of -1 or the leader facing that way. With counters[6] at -1 the stage
        // dispatch gets counters[7] to [11].
        if ((state & 4) == 0 && (counters[4] <= 0 || CGame.isOptionEnabled(4)) &&
            (counters[5] == -1 || leader.direction == counters[5]))
        {
            state |= 4;

            // bit 2 marks a one-shot trigger
            if ((state & 2) != 0)
            {
                state &= -2;
            }

            if (counters[6] == -1)
            {
                Stage.dispatch(counters[7], counters[8], counters[9], counters[10], counters[11]);
            }
        }
    }

    final void startType10008()
    {
    }

    final void startType10001()
    {
        // Random facing, stopped in state 0, then idle or lying by health.
        direction = GLLib.randomRange(0, 4);
        actionType = -1;
        initState();
        chooseNextState();
    }

    void updateLogic()
    {
        updateSprite();
        advanceParts();
        readCommand();
        updateAction();
        tickActionTimer();

        if (this == currentTarget)
        {
            easeCursorTo(posX, posY);
        }
    }

    final void readCommand()
    {
        if (isPacketEmpty() && !isActionActive())
        {
            packet = readPacket();

            if (!isPacketEmpty())
            {
                actionType = GLLib.readByte(packet, 1);

                switch (actionType)
                {
                case 0:
                    direction = computeDir(GLLib.readShort(packet, 2),
                                           GLLib.readShort(packet, 4));
                    setPlayerState(1);
                    break;
                case 1:
                    setTargetRef(fromWireType(GLLib.readByte(packet, 6) & 255),
                               GLLib.readInt(packet, 7));
                    skillRecord = SkillSprite.findRecord(GLLib.readShort(packet, 4) &
                                                       '\uffff');
                    castSeq = GLLib.readShort(packet, 2) & '\uffff';
                    cacheHitBlock(packet);
                    setPlayerState(2);
                }

                actionType = -1;
            }
            else if (state == 1)
            {
                setPlayerState(0);
            }
        }
    }

    final void updateAction()
    {
        if (isDown())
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
            setPlayerState(3);
        }
        else
        {
            playAnim(4, -1);
        }
    }

    final void updateIdleCheck()
    {
        if (tryStartAction())
        {
            applyHits(skillRecord);
        }

        if (handleStopPacket())
        {
            setPlayerState(0);
        }
    }

    final void updateHurt()
    {
        if (isReady())
        {
            setPlayerState(6);
        }
    }

    final void onStunned()
    {
    }

    final void enterPlayerDown()
    {
        clearPath();
        setPlayerState(5);
    }

    final void playPlayerFlinch()
    {
        playAnim(3, 1);
    }

    void chooseNextState()
    {
        if (isDown())
        {
            setPlayerState(6);
        }
        else
        {
            setPlayerState(0);
        }
    }

    boolean hasCompanion()
    {
        return actorType == 10001 && companion != null;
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

            if (distance <= 5120 && !leader.isDown() && leader.acceptsCommands())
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
            first.playAnim(anim, -1);
        }

        if (second != null)
        {
            ++anim;
            second.playAnim(anim, -1);
        }
    }

    final int drawFrame(Graphics graphics, int ypos)
    {
        if (body != null && body.isMarked())
        {
            CGame.drawText(graphics, CGame.fonts[0], 2, CGame.getString(973), screenX,
                           ypos, 33, false);
            ypos -= CGame.fonts[0].getLineHeight();
        }

        return ypos;
    }

    void setDirectionTo(int targetX, int targetY)
    {
        direction = CGame.angleToDirection(GLLib.atan2(targetX - posX, targetY - posY), 2);
    }

    void changeEquipment(int mode, int id, int value)
    {
        int category = CGame.getCategory(id);
        int slot = -1;
        CWidgetBase[] slots = null;
        int index;

        switch (category)
        {
        case 3:
            index = Role.indexOfId(id);

            if (index != -1)
            {
                slot = Role.slotOf(index);
                slots = body.wornPieces;
            }

            break;
        case 9:
            index = Skill.indexOfId(id);

            if (index != -1)
            {
                slot = Skill.slotOf(index);
                slots = body.equipment;
            }

            break;
        }

        if (slots != null)
        {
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
                    role.setEnhanceLevel(value);
                    slots[slot] = role;
                    break;
                case 9:
                    slots[slot] = new Skill(id, slot);
                }

                break;
            }

            body.requestAppearanceUpdate(false);
        }
    }

    void travelTo(int sceneId, int x, int y, int dir)
    {
        if (isDown())
        {
            return;
        }

        // The destination is stored before the map check, so the stage change sees the new tile and
        // spawn direction.
        body.sceneId = sceneId;
        body.spawnX = x;
        body.spawnY = y;
        body.spawnDir = dir;

        if (body.sceneId != CGame.currentSceneId)
        {
            CGame.changeState(3);
            body.setSceneIndex(Stage.indexOf(sceneId));
        }
        else
        {
            CGame.setSubState(0, 3);
        }

        setLeaderState(8);
    }

    final void updateSpriteBounds(ASprite source)
    {
        int frame = mapDirFrame(counters[0], counters[1]);
        source.getFrameRect(frame, -1, CGame.tempRect);
        counters[7] = CGame.tempRect[0];
        counters[8] = CGame.tempRect[1];
    }

    void drawByType(Graphics graphics)
    {
        switch (actorType)
        {
        case 10000:
            drawTag(graphics);
            break;
        case 10001:
            drawPlayerTag(graphics);
            break;
        case 10010:
            drawLabelText(graphics);
            break;
        case 20000:
            drawMonsterTag(graphics);
            break;
        case 20001:
            drawNameTag(graphics);
            break;
        case 20002:
            drawHighlight(graphics);
            break;
        case 20003:
            drawCompanionTag(graphics);
            break;
        }
    }

    final void initFromData(int[] data)
    {
        flags = data[5];
        layer = data[6];
        body = new Animator();
        body.actorId = actorId;
        int dataIndex = CGame.getDataIndex(data[7]);
        int palette = CGame.getDataField(dataIndex, 2);
        body.typeIndex = CGame.getDataType(dataIndex);
        body.typeId = data[7];
        counters = new int[7];
        counters[4] = data[7];
        counters[1] = 0;
        counters[5] = CGame.getResourceSlot(data[7]);
        counters[0] = CGame.getDataField(dataIndex, 3);
        counters[6] = 1;
        bodySprite = new AnimPlayer(CGame.sprites[5], 0, 0);

        if (isEnemy())
        {
            spriteCode = -1;
            spriteVariant = -1;
        }
        else
        {
            spriteCode = 3;

            // spriteVariant of -1 makes loadSprite load the plain sprite instead of a palette variant.
            if (CGame.isDefaultPalette(palette))
            {
                spriteVariant = -1;
            }
            else
            {
                spriteVariant = palette % 28672;
            }
        }

        animId = counters[0];
        animLoops = -1;
    }

    boolean tryAcquireTarget(boolean tryAcquire)
    {
        boolean acquired = false;

        // Acquiring needs an active lock, an idle actor with no running action and no focus unit.
        // Actions are capped at 15, and finding no target resets the battle only when tryAcquire is set.
        if (activeLock != -1 && !isDown() && !isActionActive() && focusUnit == null)
        {
            if (slotCount <= 0)
            {
                resetBattleState();
            }
            else if (actionCount >= 15)
            {
                resetBattleState();
            }
            else
            {
                Actor target = findNearestCandidate();

                if (target == null)
                {
                    if (tryAcquire)
                    {
                        resetBattleState();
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

    int computeDir(int dx, int dy)
    {
        int dir = 3;

        if (dx == 0 && dy < 0)
        {
            dir = 0;
        }
        else if (dx == 0 && dy > 0)
        {
            dir = 2;
        }
        else if (dx >= 0 || dy != 0)
        {
            if (dx > 0 && dy == 0)
            {
                dir = 1;
            }
            else if (dx > 0)
            {
                dir = 1;
            }
            else if (dx >= 0)
            {
                dir = direction;
            }
        }

        return dir;
    }

    int drawFullInfo(Graphics graphics, int y)
    {
        return drawInfo(graphics, y, 255);
    }

    void setFlags(int value)
    {
        flags = value;
    }

    void setVelocityToward(int speed, int dx, int dy)
    {
        speed = speed * 90 / 100;
        int angle = GLLib.atan2(dx, dy);
        velX = CGame.projectX(angle, speed);
        velY = CGame.projectY(angle, speed);
    }

    void moveToPosition(int eventId, int sceneId, int x, int y)
    {
        if (body != null)
        {
            body.sceneId = sceneId;
            body.spawnX = x;
            body.spawnY = y;
        }

        if (sceneId == CGame.currentSceneId)
        {
            // tile coordinates become 8-bit fixed point positions
            int signX = x < 0 ? -1 : 1;
            int absX = x < 0 ? -x : x;
            posX = signX * (absX << 8);
            int signY = y >= 0 ? 1 : -1;
            int absY = y < 0 ? -y : y;
            posY = signY * (absY << 8);
            setWalkOrigin(posX, posY);
        }

        CGame.runEvent(eventId);
    }

    void setSpriteBounds(ASprite source)
    {
        source.getFrameRect(5, -1, CGame.tempRect);
        counters[1] = CGame.tempRect[0];
        counters[2] = CGame.tempRect[1];
    }

    void drawOutfit(Graphics graphics)
    {
        if (outfitSprite == null)
        {
            outfitSprite = new AnimPlayer(CGame.getSprite(1, 2), 0, 0);
        }

        outfitSprite.playFrom(body.getOutfitId(), -1);
        outfitSprite.setPosition(screenX, screenY);
        outfitSprite.draw(graphics);
        outfitSprite.advance();
    }

    final void initFromDataAlt(int[] data)
    {
        flags = data[5];
        layer = data[6];
        spriteCode = 2;
        spriteVariant = data[7] + 1;
        animId = data[8];
        animLoops = -1;

        if (!CGame.showAllObjects && (flags & 16384) == 0)
        {
            despawn();
        }
    }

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
        int signX = body.spawnX < 0 ? -1 : 1;
        int absX = body.spawnX < 0 ? -body.spawnX : body.spawnX;
        posX = signX * (absX << 8);
        int signY = body.spawnY >= 0 ? 1 : -1;
        int absY = body.spawnY < 0 ? -body.spawnY : body.spawnY;
        posY = signY * (absY << 8);
        clearPath();
        initVelocity();
        return next;
    }

    void loadSprite()
    {
        ASprite source = null;

        if (actorType != 10000 && actorType != 10001 && !isEnemy())
        {
            if (actorType == 20003)
            {
                source = CGame.overlaySprite;
            }
            else
            {
                if (spriteCode == -1)
                {
                    return;
                }

                if (spriteVariant == -1)
                {
                    source = CGame.getSprite(spriteCode);
                }
                else
                {
                    source = CGame.getSprite(spriteCode, spriteVariant);

                    if (source == null)
                    {
                        source = CGame.getSprite(spriteCode);
                    }
                }
            }
        }
        else
        {
            source = CGame.actorSprite;
        }

        sprite = new AnimPlayer(source, 0, 0);
        sprite.playFrom(animId, animLoops);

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
                updateBounds(source);
                break;
            case 20002:
                loadSpriteBoundsAlt(source);
                break;
            case 20003:
                setSpriteBounds(source);
            }
        }
    }

    void addFlags(int mask)
    {
        flags |= mask;
    }

    void walkTo(int x, int y, int targetType, int targetId)
    {
        if (isDown())
        {
            return;
        }

        destX = x;
        destY = y;
        savedActionParams[1] = 8;
        savedActionParams[2] = targetType;
        savedActionParams[3] = targetId;
        setLeaderState(3);
    }



    void drawActor(Graphics g) {

        drawPart(g, 0);

        drawBase(g);

        if (hasOutfit() && !isDown()) {
            drawOutfit(g);
        } else {
            drawBody(g);
        }

        drawPart(g, 1);

        drawByType(g);
    }

    /** 画角色部分精灵 */
    void drawPart(Graphics g, int index) {
        AnimPlayer part = null;

        if (sprites != null && (part = sprites[index]).getAnimId() != -1) {

            part.setPosition(screenX, screenY);

            part.draw(g);
        }
    }

    /** 设置 阻挡 */
    final void setBlocked(boolean value) {
        if (companion != null) {
            companion.blocked = value;
        }
    }

    /** 加载字段 */
    final void loadFields(int[] values) {
        flags = values[5];
        layer = values[6];

        spriteVariant = values[7];
        if (values[10] == 0 || values[10] == 1) {
            spriteCode = 1;
            animId = values[8];
            animLoops = values[10] == 0 ? 1 : -1;
        }

        counters = new int[11];
        counters[0] = values[10];
        counters[1] = values[11];
        counters[2] = values[12];
        counters[3] = values[13];
        counters[4] = values[14];
        counters[5] = (values[2] >= 0 ? 1 : -1) * ((values[2] >= 0 ? values[2] : -values[2]) << 8);
        counters[6] = (values[3] >= 0 ? 1 : -1) * ((values[3] >= 0 ? values[3] : -values[3]) << 8);

        if (!(counters[0] == 0 || counters[0] == 1)) {
            counters[7] = (-30 << 8);
            // The start speed is scaled by 110% when spriteVariant is 4: -17920 * 110 / 100 =
            // -19712. Otherwise it stays -17920.
            counters[8] = (-70 << 8) * (spriteVariant == 4 ? (100 + 10) : 100)
                    / 100;
            counters[9] = 16;
            counters[10] = values[9];
        }

    }

    /** 内绘制浮字 - 内偏移 */
    final int drawAndOffset(Graphics g, int y) {
        if (body != null && body.label != null) {
            cursor.setPosition(screenX, y);
            cursor.draw(g);
            cursor.advance();
            y -= 12;
        }

        return y;
    }

    /** 应用封包 */
    final int parseSpecial(byte[] data, int offset) {
        offset = parseObject(this, body, data, offset);

        posX = ((body.spawnX >= 0 ? 1 : -1) * ((body.spawnX >= 0 ? body.spawnX
                : -body.spawnX) << 8));
        posY = ((body.spawnY >= 0 ? 1 : -1) * ((body.spawnY >= 0 ? body.spawnY
                : -body.spawnY) << 8));

        if (isHidden()) {
            bodySprite.playFrom(4, -1);
        } else {
            bodySprite.playFrom(-1, -1);
        }

        if (CGame.eventStateA == 3
                && (body.typeId == 28871 || body.typeId == 28872)) {
            playAnim(CGame.eventAnimA, -1);
        } else if (CGame.eventStateB == 3
                && body.typeId == 28873) {
            playAnim(CGame.eventAnimB, -1);
        }

        return offset;
    }

    /** 更新精灵 */
    final void updateSprite() {
        if (sprite != null) {
            sprite.setFlags(flags);
            if (!isEnemy()) {
                sprite.advance();
            }

            ASprite aSprite = null;
            if (spriteCode != -1
                    && spriteVariant != -1
                    && (aSprite = CGame.getSprite(spriteCode, spriteVariant)) != null) {
                // Portal actors run updateSpriteBounds on every update that resolves a sprite. On a
                // sprite change the switch below runs it a second time.
                if (actorType == 10010) updateSpriteBounds(aSprite);

                if (aSprite != null
                        && sprite.sprite != aSprite) {

                    sprite.setSprite(aSprite);
                    sprite.play(animId, animLoops, true);

                    switch (actorType) {

                        case 10010:
                            updateSpriteBounds(aSprite);
                            break;

                        case 20000:
                            updateBounds(aSprite);
                            break;

                        case 20001:
                            updateBounds(aSprite);
                            break;

                        case 20002:
                            loadSpriteBoundsAlt(aSprite);
                            break;

                        case 20003:
                            setSpriteBounds(aSprite);
                            break;

                    }

                }
            }
        }
    }

    /** 移除标记 */
    void removeFlags(int flag) {
        flags &= ~flag;
    }

    /** 设置目标类型与ID */
    final void setTargetRef(int tileX, int tileY) {
        this.targetType = tileX;
        this.targetId = tileY;
    }

    /** 绘制标记 */
    final void drawTag(Graphics g) {
        int y = screenY - (50);

        if (body.hasTitle()) {
            y -= (body.isShortTitle() ? 25 : 30);
        }

        y = drawAndOffset(g, (!isAutoMode()) ? drawFullInfo(g, y) : y);

        drawStat(g, y);
    }

    /** 设置聚焦角色 */
    void setFocusActor(Actor actor) {
        if (actor != null) {
            prepareTargets(
                    (actor.actorType != 10001 && CGame.stage.canStrike() ? actor.body
                            .typeId : -1));
            focusUnit = actor;
        }
    }

    /** 设置启用 */
    final void setEnabled(boolean value) {
        counters[6] = (value ? 1 : 0);
    }

    /** 加载帧数 */
    final void loadFrames(int[] values) {
        flags = 0;
        layer = 0;
        spriteCode = -1;
        spriteVariant = -1;
        animId = -1;
        animLoops = -1;

        counters = new int[12];
        for (int i = 0; i < counters.length; i++) {
            counters[i] = values[5 + i];
        }

        counters[0] = (counters[0] >= 0 ? 1 : -1)
                * ((counters[0] >= 0 ? counters[0] : -counters[0]) << 8);
        counters[1] = (counters[1] >= 0 ? 1 : -1)
                * ((counters[1] >= 0 ? counters[1] : -counters[1]) << 8);
    }

    /** 获取动画ID */
    int getAnimId() {
        return animId;
    }

    /** 读单位记录 */
    final int readUnitRecord(byte[] data, int offset) {
        offset = parseSprite(this, body, data, offset);

        CGame.refreshBody(body);
        resetBuffers();
        chooseNextState();
        body.setChanged(false);

        return offset;
    }

    /** 开始命中数据块 */
    void startHitBlock(int count, int damage) {
        // The layout is 1 leading byte, 8 bytes per target, then a 2-byte trailing damage. For
        // count 3 the size is 27 and the short goes at 25–26. A large enough buffer is reused
        // without clearing, so old bytes beyond the new records remain.
        int size = (1 + count * 8 + 2);
        if (hitBlock == null || hitBlock.length < size) {
            hitBlock = new byte[size];
        }
        GLLib.writeShort(hitBlock, (1 + count * 8), (short) damage);
    }

    /** 绘制游标 */
    void drawWithCursor(Graphics g) {
        if (state != 5) {
            drawBase(g);
        }
        if (this == currentTarget) {
            drawCursor(g);
        }
        if (hasOutfit() && !isDown()) {
            drawOutfit(g);
        } else {
            drawBody(g);
        }

        drawByType(g);
    }

    /** 加载状态 */
    final void loadStats(int[] values) {
    }

    /** 是否有标记 */
    boolean hasFlag(int flag) {
        return (flags & flag) != 0;
    }

    /** 获取动画循环次数 */
    int getAnimLoops() {
        return animLoops;
    }

    /** 读定长记录 */
    final int readFixedRecord(byte[] data, int offset) {
        offset = parseHeader(body, data, offset);

        int type = CGame.resolveType(body.typeId);

        body.label = CGame.getTypeLabel(type);
        body.setStatusMode(1);

        posX = ((body.spawnX >= 0 ? 1 : -1) * ((body.spawnX >= 0 ? body.spawnX
                : -body.spawnX) << 8));
        posY = ((body.spawnY >= 0 ? 1 : -1) * ((body.spawnY >= 0 ? body.spawnY
                : -body.spawnY) << 8));

        playAnim(CGame.getTypeValue(type, 3) + mapSkillType(body.skillType), -1);
        resetIdleState();

        return offset;
    }

    /** 设置动作计时 */
    final void setActionTimer(int value) {
        actionTimer = value;
    }

    /** 报告获得物品 */
    void reportItemGain(int itemID, int count) {
        if (body != null) {
            Animator.dispatchItemEvent(itemID, count, 0, 0);

            CGame.showMessage(
                    (this == leader ? CGame.colorTextById(646, 4, false)
                            + CGame.getString(1187)
                            + CGame.colorText(MessageEntry
                            .readName(MessageEntry
                                    .findIndex(itemID)), 2,
                            false)
                            : CGame.colorText(body.getName(), 4, false)
                            + CGame.getString(1187)
                            + CGame.colorText(MessageEntry
                            .readName(MessageEntry
                                    .findIndex(itemID)), 2,
                            false)));
        }
    }

    /** 画怪物标签 */
    final void drawMonsterTag(Graphics g) {
        if (!isDown()
                && (this == currentTarget || CGame.distance(
                posX, posY, leader.posX,
                leader.posY) <= (48 << 10))) {
            int y = screenY + counters[3];

            if (this == currentTarget) {
                int x = drawHealthBar(g, y);
                y = drawFullInfo(g, x);
            } else if (isAutoMode()) {
                y = drawHealthBar(g, y);
            } else if (isNear()) {
                y = drawFullInfo(g, y);
            }
        }
    }

    /** 设置范围 */
    final void setRegion(int[] values) {
        flags = values[5];
        layer = values[6];

        spriteCode = -1;
        spriteVariant = -1;

        animId = 2;
        animLoops = -1;

        body = new Animator();

        body.actorId = actorId;

        counters = new int[2];
        counters[0] = 1;
        counters[1] = 1;
    }

    /** 发送指令 */
    void sendCommand(int value) {
        if (CGame.effectsEnabled()) {
            showPopup(
                    5,
                    value,
                    -1,
                    0,
                    5);
        }
    }

    /** 绘制完整 */
    void drawFull(Graphics g) {
        drawBase(g);

        if (this == currentTarget) {
            drawCursor(g);
        }

        drawBody(g);
        drawByType(g);
    }

    /** 初始化图块 */
    final void initTiles(int[] values) {
        flags = 0;
        layer = 101;

        spriteCode = -1;
        spriteVariant = -1;
        animId = -1;
        animLoops = -1;

        counters = new int[6];
        counters[0] = values[5];
        counters[1] = values[6];
        counters[2] = Stage
                .indexOf(counters[1]);
        counters[3] = values[11];
        counters[4] = values[12];
        counters[5] = values[13];

        // 记录: [0] ID, [1] 类型, [2] x坐标, [3] y坐标, [4] -1, [6] 0到999的随机数
        int[] record = new int[8];
        record[0] = values[6];
        record[1] = actorType;
        record[2] = posX >> 8;
        record[3] = posY >> 8;
        record[4] = -1;
        record[6] = GLLib.randomRange(0, 1000);
        if (CGame.actorRecords == null) {
            CGame.actorRecords = new int[0][8];
        }
        CGame.actorRecords = CGame.appendRow(CGame.actorRecords,
                record, (CGame.actorRecords.length));
    }

    /** 是否已准备 */
    boolean isReady() {
        return (sprite == null ? true : sprite.isPlaying());
    }

    /** 停止移动 */
    void stopMoving() {
        velX = velY = 0;
    }

    /** 生成释放特效 */
    void spawnReleaseEffect(int type) {
        if (CGame.effectsEnabled()) {
            int effectId = SkillSprite.readReleaseEffect(type);

            if (effectId >= 0) {
                Actor newActor = CGame.stage.addActor(new int[]{
                        10005,
                        0,
                        (posX >= 0 ? 1 : -1) * ((posX >= 0 ? posX : -posX) >> 8),
                        (posY >= 0 ? 1 : -1) * ((posY >= 0 ? posY : -posY) >> 8)
                                + (1), 11, 0, 0, 3, effectId, 0, 0, -1, 0, -1,
                        -1, 0});
                if (newActor != null) {
                    newActor.update();
                    newActor.setFlags(flags);
                }
            }
        }
    }

    /** 绘制名称标记 */
    final void drawNameTag(Graphics g) {
        int y = screenY + counters[3];

        if (isEnemy()) {
            y = screenY - (30 * 2);
            if (body.hasTitle()) {
                y -= (body.isShortTitle() ? 25
                        : 30);
            }
        }

        if (!isDown()) {
            y = drawIcon(g, (this == currentTarget
                    || CGame.distance(
                    posX,
                    posY, leader.posX,
                    leader.posY) < (48 << 10)) ? drawFullInfo(g,
                    y) : y);
        }
    }

    /** 加载布局 */
    final void loadLayout(int[] values) {
        flags = values[5];
        layer = values[6];

        spriteCode = 2;
        spriteVariant = 0;
        animId = values[7];
        animLoops = -1;

        counters = new int[7];
        counters[0] = values[8];
        counters[1] = values[9];
        counters[2] = values[10];
        counters[3] = values[11];
        counters[4] = values[12];
        counters[5] = values[13];
        counters[6] = 0;
    }

    /** 更新关系标记 */
    void updateRelationFlags() {
        removeFlags(3145728);// 0x00300000
        switch (getRelation()) {
            case 0:
                addFlags(2097152);// 0x00200000
                break;
            case 1:
                addFlags(1048576);// 0x00100000
                break;
        }
    }

    /** 生成起手特效 */
    void spawnStartEffect(int type) {
        if (CGame.effectsEnabled()) {
            int effectId = SkillSprite.readStartEffect(type);
            if (effectId >= 0) {
                Actor newActor = CGame.stage.addActor(new int[]{
                        10005,
                        0,
                        (posX >= 0 ? 1 : -1) * ((posX >= 0 ? posX : -posX) >> 8),
                        (posY >= 0 ? 1 : -1) * ((posY >= 0 ? posY : -posY) >> 8)
                                + (1), 11, 0, 0, 4, effectId, 0, 0, -1, 0, -1,
                        -1, 0});
                if (newActor != null) {
                    newActor.update();
                }
            }
        }
    }

    /** 绘制精灵 */
    void drawSprite(Graphics g) {
        if (hasTargetRef()) {
            Actor actor = findTarget();

            if (actor == null) {

                despawn();

            } else {

                posX = actor.posX;
                posY = actor.posY + (counters[7]);

            }

        } else {
            posX = counters[5];
            posY = counters[6]
                    + (counters[7]);
        }

        screenX = ((posX >= 0 ? 1 : -1) * ((posX >= 0 ? posX : -posX) >> 8)) - CGame.cameraX;
        screenY = ((posY >= 0 ? 1 : -1) * ((posY >= 0 ? posY : -posY) >> 8)) - CGame.cameraY;

        // The modes match counters[0] as set in loadFields. Modes 0 and 1 draw the sprite; 2 to 6
        // draw a number or text with the font chosen by spriteVariant.
        switch (counters[0]) {

            case 0:
            case 1:
                drawBody(g);
                break;

            case 2: {
                CGame.drawNumber(
                        g,
                        CGame.fontSprites[spriteVariant],
                        counters[10],
                        counters[2],
                        screenX, screenY, 33, false);
            }
            break;

            case 3: {
                CGame.drawText(
                        g,
                        CGame.fontSprites[spriteVariant],
                        counters[10],
                        CGame.getString(counters[1]),
                        screenX, screenY, 33, false);
            }
            break;

            case 4: {
                CGame.drawText(
                        g,
                        CGame.fontSprites[spriteVariant],
                        counters[10],
                        CGame.getString(counters[1])
                                + CGame.formatNumber(counters[2]),
                        screenX, screenY, 33, false);
            }
            break;

            case 5: {
                CGame.drawText(
                        g,
                        CGame.fontSprites[spriteVariant],
                        counters[10],
                        SkillSprite
                                .readName(counters[1]),
                        screenX, screenY, 33, false);
            }
            break;

            case 6: {
                CGame.drawText(
                        g,
                        CGame.fontSprites[spriteVariant],
                        counters[10],
                        MessageEntry.readName(counters[1]),
                        screenX, screenY, 33, true);
            }
            break;

        }
    }

    /** 初始化位置 */
    final void initPosition(int[] values) {
        flags = values[5];
        layer = values[6];

        spriteCode = 2;
        spriteVariant = 36;

        animId = -1;
        animLoops = -1;

        body = new Animator();

        body.actorId = actorId;

        counters = new int[3];
        counters[0] = 1;
    }

    /** 获取阵营关系 */
    int getRelation() {
        switch (actorType) {
            case 10000:
                return 1;
            case 10001: {
                if (CGame.isHostile(this)) {
                    return 0;
                } else if (!CGame
                        .isFriendly(this)) {
                    switch (leader.getFaction()) {
                        case 0:
                            return 1;
                        case 1: {
                            if (body.level >= 30 && !body.isLocked()) {
                                if (isMarkedId(actorId)) {
                                    return 0;
                                }

                                if (((body.level - leader.body.level >= 0 ? body.level
                                        - leader.body.level
                                        : -(body.level - leader.body.level)) >= 10
                                        && (leader.body.getStat(18) >= 1
                                        || body.getStat(18) < 4 && !body.hasFlag(12)))
                                        || leader.body.level < 30
                                        || body.level < 30) {
                                    return 1;
                                }

                                if (leader.body.isAlliedWith(body)) {
                                    return 0;
                                }

                                switch (leader.body.getStatusMode()) {
                                    case 0:
                                        return 1;
                                    case 1:
                                        if (body.getStat(18) < 4 && !body
                                                .hasFlag(12)) {
                                            return 1;
                                        }
                                        return 0;
                                    case 2:
                                        return 0;
                                    default:
                                        return 2;
                                }
                            }
                            return 1;
                        }

                        case 2:
                        case 3: {
                            return (leader.getFaction() == getFaction() ? 1
                                    : 0);
                        }

                        case 6:
                            return 0;

                        default:
                            return 2;
                    }
                } else {
                    return 1;
                }
            }

            case 20000: {
                return (leader.getFaction() == getFaction() ? 1 : 0);
            }

        }

        return 2;
    }

    /** 生成施法特效 */
    void spawnCastEffect(int type) {
        if (CGame.effectsEnabled()) {
            int effectId = SkillSprite.readCastEffect(type);
            if (effectId >= 0) {
                Actor newActor = CGame.stage.addActor(new int[]{
                        10005,
                        0,
                        (posX >= 0 ? 1 : -1) * ((posX >= 0 ? posX : -posX) >> 8),
                        (posY >= 0 ? 1 : -1) * ((posY >= 0 ? posY : -posY) >> 8)
                                + (1), 11, 0, 0, 4, effectId, 0, 1, -1, 0, -1, -1, 0});
                if (newActor != null) {
                    newActor.update();
                    // Unlike the other spawn helpers, this one keeps the spawned actor in
                    // castEffect.
                    castEffect = newActor;
                }
            }
        }
    }

    /** 绘制各部分 */
    void drawWithParts(Graphics g) {
        drawPart(g, 0);
        drawBase(g);

        if (this == currentTarget) {
            drawCursor(g);
        }

        if (hasOutfit() && !isDown()) {
            drawOutfit(g);
        } else {
            drawBody(g);
        }

        drawPart(g, 1);
        drawByType(g);
    }

    /** 加载槽 */
    final void loadSlots(int[] values) {
        flags = values[5];
        layer = values[6];

        counters = new int[5];
        counters[0] = values[9];
        counters[1] = CGame.getSlotValue(counters[0]);
        counters[2] = values[8];

        spriteCode = 2;
        spriteVariant = values[7] + 1;
        animId = computeSpriteIndex();
        animLoops = -1;
    }

    /** 收集命中目标 */
    void collectHits(int skillId) {
        clearHitBlock();

        Actor target;
        if ((target = findTarget()) != null) {
            // the skill's record in the table (skillId is its id, finishAction's pendingSkill.getId(); so in
            // canTarget and computeDamage)
            int maxTargets = SkillSprite.readMaxTargets(SkillSprite.findRecord(skillId));
            int radius = SkillSprite.readAreaWidth(SkillSprite.findRecord(skillId)) >> 1;

            if (actorType == 10000 && maxTargets > 1
                    && radius > 0) {
                // 范围内的目标按与 target 的距离由近到远排序
                Actor[] closest = new Actor[maxTargets];

                int centerX = (target.posX >= 0 ? 1
                        : -1)
                        * ((target.posX >= 0 ? target.posX
                        : -target.posX) >> 8) >> 4;
                int centerY = (target.posY >= 0 ? 1
                        : -1)
                        * ((target.posY >= 0 ? target.posY
                        : -target.posY) >> 8) >> 4;

                Actor candidate;
                int found = 0;

                for (int i = 0; i < CGame.stage.updateCount; i++) {
                    candidate = CGame.stage
                            .actorAt(CGame.stage.updateList[i]);

                    if (canTarget(skillId,
                            candidate)) {
                        int tx = (candidate.posX >= 0 ? 1
                                : -1) * ((candidate.posX >= 0 ? candidate.posX
                                : -candidate.posX) >> 8) >> 4;
                        int ty = (candidate.posY >= 0 ? 1
                                : -1) * ((candidate.posY >= 0 ? candidate.posY
                                : -candidate.posY) >> 8) >> 4;

                        if (tx >= centerX - radius
                                && tx <= centerX + radius
                                && ty >= centerY - radius
                                && ty <= centerY + radius) {
                            boolean add = false;
                            for (int j = 0; j < maxTargets; j++) {
                                if (closest[j] == null) {
                                    closest[j] = candidate;
                                    add = true;
                                    break;
                                } else if (distanceBetween(
                                        target,
                                        candidate) < distanceBetween(
                                        target,
                                        closest[j])) {
                                    if (j < maxTargets - 1) {
                                        System.arraycopy(
                                                closest,
                                                j,
                                                closest,
                                                j + 1,
                                                maxTargets - j - 1);
                                    }
                                    closest[j] = candidate;
                                    add = true;
                                    break;
                                }
                            }

                            // found counts accepted actors but is capped at maxTargets, as once the
                            // array is full an insertion displaces an entry and does not add one.
                            if (add) {
                                found++;
                                if (found >= maxTargets) {
                                    found = maxTargets;
                                }
                            }
                        }
                    }
                }

                // The buffer is sized for exactly found target records before writeHitEntry
                // fills it.
                startHitBlock(found,
                        randomDamage());

                Actor nearest;
                for (int i = 0; i < found; i++) {
                    nearest = closest[i];
                    if (nearest != null) {
                        writeHitEntry(i, nearest.actorType,
                                nearest.actorId,
                                computeDamage(
                                        skillId,
                                        nearest));
                    }
                }
            } else if (canTarget(skillId, target)) {
                startHitBlock(1, randomDamage());

                writeHitEntry(
                        0,
                        target.actorType,
                        target.actorId,
                        computeDamage(skillId,
                                target));
            }
        }
    }

    /** 绘制玩家标签 */
    final void drawPlayerTag(Graphics g) {
        setBlocked(false);

        int y = screenY - (50);

        if (body.hasTitle()) {
            y -= (body.isShortTitle() ? 25 : 30);
        }

        // 当前选中的
        if (this == currentTarget) {
            int x = y;
            if (!isDown()) {
                x = drawHealthBar(g, y);
            }
            x = drawFullInfo(g, x);
            y = drawStat(g, x);
            drawFrame(g, y);

            setBlocked(true);
        } else if (isAutoMode()) {
            if (!isDown()) {
                y = drawHealthBar(g, y);
            }
            drawInfo(g, y,
                    32);// 0x00000020
        } else if (isNear() && nearTagCount < 2) {
            drawFullInfo(g, y);
            nearTagCount++;
            setBlocked(true);
        } else {
            drawInfo(g, y,
                    32);// 0x00000020
        }
    }

    /** 加载元数据 */
    final void loadMeta(int[] values) {
        flags = values[5];
        layer = values[6];

        body = new Animator();
        body.actorId = actorId;

        counters = new int[9];
        counters[0] = values[9];

        int mapID = counters[0];
        CGame.loadTable(0);

        if (CGame.tableMode == 2) {
            CGame.loadTable(1);
        }

        counters[6] = values[10];

        if (counters[6] == 1) {
            counters[1] = CGame.altFrames[mapID];
            counters[2] = CGame.altValues[mapID];
            counters[3] = CGame.altOffsets[mapID];
            counters[4] = CGame.altExtras[mapID];
        } else {
            counters[1] = CGame.baseFrames[mapID];
            counters[2] = CGame.baseValues[mapID];
            counters[3] = CGame.baseOffsets[mapID];
            counters[4] = CGame.baseExtras[mapID];
        }
        counters[5] = values[8];

        spriteCode = 2;
        spriteVariant = values[7] + 1;
        animId = mapAnimFrame(mapID,
                counters[1]);
        animLoops = -1;
    }

    /** 是否友方 */
    final boolean isAlly() {
        // This is the same bit updateRelationFlags sets when getRelation returns 1.
        return (flags & 0x00100000) != 0;
    }

  void applyHits(int skillId) {
    if(isHitBlockEmpty()) {
      collectHits(skillId);
    }
    if(!(isHitBlockEmpty())) {
      byte anchorType = -1;
      int anchorId = -1;
      byte count = GLLib.readByte(this.hitBlock, 0);
      // 8-byte records follow the count byte: type, id, flags, value
      int offset = 1;
      for(int index = 0; index < count; offset += 8) {
        byte type = GLLib.readByte(this.hitBlock, offset + 0);
        int id = GLLib.readInt(this.hitBlock, offset + 1);
        byte hitFlags = GLLib.readByte(this.hitBlock, offset + 5);
        int value = GLLib.readShort(this.hitBlock, offset + 6);
        if((this.actorType == 10000 || this.actorType == 10001) && (hitFlags & 64) != 0 && index == 0) {
          anchorId = id;
          anchorType = type;
        }

        Actor child = CGame.findActor(fromWireType(type), id);
        if(child != null) {
          child.handleHit(this, skillId, hitFlags, value, true, index == 0, true, true);
        }

        ++index;
      }

      this.clearHitBlock();
      int tail = GLLib.readShort(this.hitBlock, count * 8 + 1);
      // Hits are forwarded only when an anchor was captured and a companion exists.
      if(anchorType != -1 && anchorId != -1 && this.companion != null) {
        this.forwardHitToCompanion(this.companion.body.kind, anchorType, anchorId, tail);
      }

    }
  }
  final void drawHeader(Graphics graphics) {
    CGame.drawText(graphics, CGame.fonts[0], 5, Stage.getLabel(this.counters[2]), this.screenX, this.screenY, 3, false);
  }
  final void init(int[] arr) {
    this.flags = arr[5];
    this.owner = CGame.findActor(arr[6], arr[7]);
    this.animId = -1;
    this.animLoops = -1;
    this.counters = new int[3];
    this.counters[0] = 1;
  }
  final boolean isFoe() {
    // Bit 21 (2097152) of flags.
    return (this.flags & 2097152) != 0;
  }
  int getCursorAnim() {
    return isFoe() ? 0 : 1;
  }
  final int mapAnimFrame(int group, int level) {
    int ret;
    if(group == 0) {
      switch(level) {
        case 0:
          ret = 0;
          break;
        case 1:
          ret = 1;
          break;
        case 2:
          ret = 2;
          break;
        case 3:
          ret = 3;
          break;
        default:
          ret = -1;
          break;
      }
    } else if(group == 1) {
      switch(level) {
        case 0:
          ret = 4;
          break;
        case 1:
          ret = 5;
          break;
        case 2:
          ret = 6;
          break;
        case 3:
          ret = 7;
          break;
        default:
          ret = -1;
          break;
      }
    } else {
      ret = -1;
    }
    return ret;
  }
  void setAnimSet(int set) {
    if(this.sprites == null) {
      this.sprites = new AnimPlayer[2];

      for(int i = 0; i < 2; ++i) {
        this.sprites[i] = new AnimPlayer(CGame.getSprite(1, 1), 0, 0);
      }
    }

    switch(set) {
      case 0:
        this.sprites[0].playFrom(0, 6);
        this.sprites[1].playFrom(1, 6);
        break;
      case 1:
        this.sprites[0].playFrom(2, 3);
        this.sprites[1].playFrom(3, 3);
        showPopup(3, 1781, -1, 0, 5);
    }

  }
  void drawElement(Graphics graphics) {
    drawBody(graphics);
    if(this.counters[0] >= 0) {
      int elemId = Stage.indexOf(this.counters[0]);
      String text = Stage.getLabel(elemId);
      int textColor = leader != null && Animator.isVisited(elemId) ? 9 : 20;
      CGame.drawText(graphics, CGame.fonts[0], textColor, text, this.screenX, this.screenY - 10, 33, false);
      if(CGame.selectedElement == this.counters[0] && cursor != null) {
        cursor.setPosition(this.screenX, this.screenY - 10 - CGame.fonts[0].getLineHeight());
        cursor.draw(graphics);
        cursor.advance();
      }
    }
  }
  final int mapDirFrame(int group, int level) {
    int ret = 0;
    if(group == 0) {
      switch(level) {
        case 2:
          ret = 2;
          break;
        case 3:
          ret = 6;
      }
    } else if(group == 1) {
      switch(level) {
        case 1:
          ret = 8;
          break;
        case 2:
          ret = 10;
          break;
        case 3:
          ret = 12;
      }
    }

    return ret;
  }
  void setDelay(int frames) {
    if(!(hasFlag(64)) && frames > 0) {
      addFlags(64);
      this.delayFrames = frames;
    }

  }
  final void drawCaption(Graphics graphics) {
    int elemId = Stage.indexOf(this.counters[0]);
    String text = Stage.getLabel(elemId) + "(" + Stage.describe(elemId) + ")";
    ImageCache.selectImage(-1627389952);
    ImageCache.fillTiled(graphics, 0, 290 - CGame.fonts[0].textHeight, 480, CGame.fonts[0].textHeight);
    CGame.drawText(graphics, CGame.fonts[0], 0, text, 240, 290 - CGame.fonts[0].textHeight, 17, false);
  }
  boolean isInteractive() {
    boolean result = false;
    if(this.actorType != 10001 && this.actorType != 10000 && this.actorType != 20000 && this.actorType != 20003 && this.actorType != 10005) {
      if(this.actorType != -1 && this.actorType != 10003 && this.actorType != 10007 && this.actorType != 10008) {
        result = this.inArea;
      }
    } else {
      result = true;
    }
    return result;
  }
  int getTargetPriority() {
    int ret;
    // The foe flag is tested before the ally flag, so a foe never gets the value 10 for not
    // being an ally.
    if(isFoe()) {
      switch(this.actorType) {
        case 20000:
          ret = 0;
          break;
        default:
          ret = 1;
      }
    } else if(!(isAlly())) {
      ret = 10;
    } else {
      switch(this.actorType) {
        case 10001:
          ret = CGame.hasSpecialState(this.body)?20:12;
          break;
        case 20000:
          ret = 11;
          break;
        case 20001:
          ret = 11;
          break;
        default:
          ret = 10;
      }
    }
    return ret;
  }
  void report(int msgId) {
    if(this.body != null) {
      this.body.addBuff(msgId, -1);
    }
    CGame.showMessage(this == leader ? CGame.colorText(MessageEntry.readName(MessageEntry.findIndex(msgId)), 2, false) + CGame.getString(1188) : CGame.colorText(this.body.getName(), 4, false) + CGame.getString(1189) + CGame.colorText(MessageEntry.readName(MessageEntry.findIndex(msgId)), 2, false) + CGame.getString(1188));
  }
  boolean stepToward(int targetX, int targetY) {
    boolean moved = false;
    int dx = targetX - this.posX;
    int dy = targetY - this.posY;
    if(dx != 0 || dy != 0) {
      this.farX = (this.posX - targetX < 0?-(this.posX - targetX):this.posX - targetX) > 4096;
      this.farY = (this.posY - targetY < 0?-(this.posY - targetY):this.posY - targetY) > 4096;
      // Velocity is rebuilt on the first step (legStarted false) or while far. Otherwise the last
      // velocity is kept so the actor coasts onto the target. This branch needs owner and its
      // body to be non-null.
      if(!(this.legStarted) || this.farX || this.farY) {
        int speed = (this.owner.body.getMoveSpeed() < 0?-1:1) * ((this.owner.body.getMoveSpeed() < 0?-this.owner.body.getMoveSpeed():this.owner.body.getMoveSpeed()) << 8);
        int angle = GLLib.atan2(dx, dy);
        if(this.farX) {
          this.velX = CGame.projectX(angle, speed);
        }

        if(this.farY) {
          this.velY = CGame.projectY(angle, speed);
        }

        this.legStarted = true;
      }

      if(this.velX != 0 || this.velY != 0) {
        moved = true;
      }

      if(moved) {
        this.updateDir();
        this.playAnim(this.animId, -1);
        int stepX = scaleByFrame(this.velX);
        int stepY = scaleByFrame(this.velY);
        this.posX += stepX;
        this.posY += stepY;
        if(stepX != 0) {
          if((dx < 0?-dx:dx) >= (stepX < 0?-stepX:stepX)) {
            dx -= stepX;
          } else {
            this.posX = targetX;
            dx = 0;
            this.velX = 0;
            this.farX = false;
          }
        }

        if(stepY != 0) {
          if((dy < 0?-dy:dy) >= (stepY < 0?-stepY:stepY)) {
            dy -= stepY;
          } else {
            this.posY = targetY;
            dy = 0;
            this.velY = 0;
            this.farY = false;
          }
        }

        // On arrival legStarted is cleared, so the next call starts fresh with a recomputed velocity.
        if(dx == 0 && dy == 0) {
          moved = false;
          this.legStarted = false;
        }
      }
    }

    return moved;
  }
  void updateDir() {
    this.direction = computeDir(this.velX, this.velY);
  }
  final void drawHighlight(Graphics graphics) {
    int y = this.screenY + this.counters[2];
    if(this == currentTarget) {
      drawFullInfo(graphics, y);
    }

  }
  /**
   * A companion is reset first.
   */
  void despawn() {
    if(hasCompanion()) {
      this.companion.despawn();
    }

    if(this.actorType == 20003 && this.owner != null) {
      this.owner.companion = null;
    }

    if(this.stage != null) {
      // This must run before actorType becomes -1, because the stage is given the old type.
      this.stage.adjustCount(this.actorType, false);
    }

    this.actorType = -1;
    this.actorId = -1;
    this.posX = 0;
    this.posY = 0;
    this.velX = 0;
    this.velY = 0;
    this.flags = 0;
    this.layer = 0;
    this.spriteCode = -1;
    this.spriteVariant = -1;
    this.animId = -1;
    this.animLoops = 1;
    this.state = 0;
    this.direction = 0;
    this.actionType = -1;
    this.skillRecord = -1;
    this.actionTimer = 0;
    this.castSeq = 0;
    this.counters = null;
    this.sprite = null;
    this.sprites = null;
    this.outfitSprite = null;
    this.packet = null;
    this.packetRing = null;
    this.readPos = 0;
    this.writePos = 0;
    this.actionState = null;
    this.targetType = -1;
    this.targetId = -1;
    this.body = null;
    this.pathTiles = null;
    this.pathIndex = -1;
    this.moveType = -1;
    this.moveTarget = null;
    this.owner = null;
    this.companion = null;
    this.dead = false;
    this.clearCastEffect();
    this.clearHitBlock();
  }
  final void paintDefault(Graphics graphics) {
    drawBody(graphics);
    drawByType(graphics);
  }
  void rotateData(int amount) {
    int available = this.availableBytes();
    byte[] newBuffer = GLLib.growBuffer(this.packetRing, this.readPos, this.writePos, amount);
    if(this.packetRing != newBuffer) {
      this.packetRing = null;
      this.packetRing = newBuffer;
      this.readPos = 0;
      this.writePos = available;
    }

  }
  final void drawLabelText(Graphics graphics) {
    int y = this.screenY + this.counters[8];
    CGame.drawText(graphics, CGame.fonts[0], this.getNameColor(), this.label, this.screenX, y, 33, false);
  }
  boolean isDespawned() {
    return this.actorType == -1;
  }
  void applyBodySprite() {
    if(this.actorType == 10000 || this.actorType == 10001 || this.isEnemy()) {
      this.sprite.setSprite(CGame.getBodySprite(this.body, true));
    }

  }
  void setLeaderState(int action) {
    switch(action) {
      case 0:
      case 8:
      case 9:
        this.playAnim(0, -1);
        break;
      case 1:
        if(!isAutoMode() && !manualTarget) {
          targetTimer = 0;
        }

        this.playAnim(1, -1);
        break;
      case 2:
        Actor target = this.findTarget();
        this.face(target);
        this.playAnim(1, -1);
        break;
      case 3:
        this.setDirectionTo((destX < 0?-1:1) * ((destX < 0?-destX:destX) << 8), (destY < 0?-1:1) * ((destY < 0?-destY:destY) << 8));
        this.playAnim(1, -1);
        break;
      // pendingSkill must be non-null here. It also sets the static manualTarget and syncPending
      // flags.
      case 4:
        manualTarget = true;
        ++this.castSeq;
        syncPending = true;
        this.setActionTimer(pendingSkill.getDuration());
        this.spawnCastEffect(pendingSkill.getId());
        if(!(this.isActionTimeUp())) {
          Actor skillTarget = this.findTarget();
          this.face(skillTarget);
          this.playAnim(4, -1);
        }
        break;
      case 5:
        this.resetActionState();
        this.clearDone();
        Actor finalTarget = this.findTarget();
        this.face(finalTarget);
        this.setAnim(2, 1, true);
        this.spawnReleaseEffect(pendingSkill.getId());
        this.startRideCooldown();
        break;
      case 6:
        this.playAnim(5, 1);
        break;
      case 7:
        this.playAnim(6, -1);
        if(CGame.isOptionEnabled(7) && CGame.findPopup(0, 65) == null) {
          CGame.closeMenus();
          CGame.openDialog(66, (Vector)null);
        }
        break;
      case 11:
        this.playAnim(0, -1);
        lastTarget = this.findTarget();
        if(lastTarget != null && lastTarget.body != null) {
          this.setActionTimer(lastTarget.body.actionTime);
        } else {
          this.setActionTimer(2000);
        }

        focusPending = true;
        break;
      case 12:
        this.setActionTimer(3000);
    }

    if(action != 2 && action != 3) {
      this.clearPath();
      this.initVelocity();
    } else if(action == 2) {
      this.setMoveTarget(0, this.targetType, this.targetId);
    } else if(action == 3) {
      this.setMoveTarget(1, destX, destY);
    }

    if(action != 4) {
      this.clearCastEffect();
    }

    this.state = action;
  }
  void paintType20003(Graphics graphics) {
    drawPart(graphics, 0);
    drawBase(graphics);
    drawBody(graphics);
    drawByType(graphics);
    drawPart(graphics, 1);
  }
  int getNameColor() {
    int ret;
    if(this.actorType != 10000 && this.actorType != 10001) {
      if(this.actorType == 20000) {
        switch(getLevel()) {
          case 0:
            ret = 24;
            break;
          case 1:
            ret = 5;
            break;
          case 2:
            ret = 8;
            break;
          default:
            ret = 0;
        }
      } else if(this.actorType == 20001) {
        ret = this.body.typeId != 28902?22:8;
      } else if(this.actorType == 20002) {
        ret = 0;
      } else if(this.actorType == 20003) {
        ret = this.body.getCurrentRangeValue();
      } else if(this.actorType == 10010) {
        ret = 8;
      } else {
        ret = 0;
      }
    } else {
      byte iconColor = 0;
      if(this.actorType != 10000 && CGame.isMarked(this)) {
        iconColor = 4;
      } else if(this.body.getStat(18) >= 60) {
        iconColor = 8;
      } else if(this.body.getStat(18) >= 30) {
        iconColor = 2;
      } else if(this.body.getStat(18) >= 4) {
        iconColor = 7;
      } else if(this.body.getStat(18) >= 1) {
        iconColor = 5;
      } else if(this.actorType != 10000) {
        if(this.body.hasStatusBit5()) {
          return 3;
        }

        if(this.body.hasStatusBit6()) {
          return 4;
        }

        if(this.body.hasStatusBit7()) {
          return 3;
        }

        iconColor = 0;
      } else {
        iconColor = 0;
      }

      ret = iconColor;
    }

    return ret;
  }
  void queueAction(int actionId) {
    if(!(isDown())) {
      actionIndex = actionId;
      this.setLeaderState(12);
    }

  }
  final void drawCompanionTag(Graphics graphics) {
    int y = this.screenY + this.counters[2];
    if(this.blocked || this.owner == leader) {
      drawFullInfo(graphics, y);
    }

  }
  final void clearPath() {
    this.pathTiles = null;
    this.pathIndex = -1;
    this.legStarted = false;
    this.legTime = 0;
  }

  void showRefusal(int code) {
    int textId = CGame.refusalTextId(code);
    if (textId != -1) {
      showPopup(3, textId, -1, 0, 6);
    }
  }
  final void initVelocity() {
    this.moveType = -1;
    if(this.moveTarget == null) {
      this.moveTarget = new int[2];
    }

  }

  /**
   * pathTiles holds (col, row) pairs and is walked from pathIndex down to 0. Tiles are 16 pixels,
   * and positions are pixels shifted left by 8.
   */
  void followPath() {
    if(this.pathIndex < 0) {
      this.clearPath();
    } else {
      int tileCol = this.pathTiles[this.pathIndex << 1];
      int tileRow = this.pathTiles[(this.pathIndex << 1) + 1];
      int curCol = (this.posX < 0?-1:1) * ((this.posX < 0?-this.posX:this.posX) >> 8) / 16;
      int curRow = (this.posY < 0?-1:1) * ((this.posY < 0?-this.posY:this.posY) >> 8) / 16;
      if(this.legTime > 500) {
        this.posX = ((tileCol * 16 + 8 < 0?-(tileCol * 16 + 8):tileCol * 16 + 8) << 8) * (tileCol * 16 + 8 < 0?-1:1);
        this.posY = ((tileRow * 16 + 8 < 0?-(tileRow * 16 + 8):tileRow * 16 + 8) << 8) * (tileRow * 16 + 8 < 0?-1:1);
        curRow = tileRow;
        curCol = tileCol;
      }

      if(tileCol == curCol && tileRow == curRow) {
        this.pathIndex--;
        this.legStarted = false;
        this.legTime = 0;
        if(this.pathIndex < 0) {
          this.clearPath();
          return;
        }

        tileCol = this.pathTiles[this.pathIndex << 1];
        tileRow = this.pathTiles[(this.pathIndex << 1) + 1];
      }

      if(!(this.legStarted)) {
        int stepX = tileCol - curCol > 0?1:tileCol - curCol == 0?0:-1;
        int stepY = tileRow - curRow > 0?1:tileRow - curRow == 0?0:-1;
        int speed = (this.body.getMoveSpeed() < 0?-1:1) * ((this.body.getMoveSpeed() < 0?-this.body.getMoveSpeed():this.body.getMoveSpeed()) << 8);
        int angle = GLLib.atan2(stepX, stepY);
        this.velX = CGame.projectX(angle, speed);
        this.velY = CGame.projectY(angle, speed);
        this.legStarted = true;
      }

      this.posX += scaleByFrame(this.velX);
      this.posY += scaleByFrame(this.velY);
      if(this.velX > 0 && this.posX >= (((tileCol + 1) * 16 < 0?-((tileCol + 1) * 16):(tileCol + 1) * 16) << 8) * ((tileCol + 1) * 16 < 0?-1:1)) {
        this.posX = (((tileCol + 1) * 16 < 0?-((tileCol + 1) * 16):(tileCol + 1) * 16) << 8) * ((tileCol + 1) * 16 < 0?-1:1) - 1;
      }

      if(this.velX < 0 && this.posX < ((tileCol * 16 < 0?-(tileCol * 16):tileCol * 16) << 8) * (tileCol * 16 < 0?-1:1)) {
        this.posX = ((tileCol * 16 < 0?-(tileCol * 16):tileCol * 16) << 8) * (tileCol * 16 < 0?-1:1);
      }

      if(this.velY > 0 && this.posY >= (((tileRow + 1) * 16 < 0?-((tileRow + 1) * 16):(tileRow + 1) * 16) << 8) * ((tileRow + 1) * 16 < 0?-1:1)) {
        this.posY = (((tileRow + 1) * 16 < 0?-((tileRow + 1) * 16):(tileRow + 1) * 16) << 8) * ((tileRow + 1) * 16 < 0?-1:1) - 1;
      }

      if(this.velY < 0 && this.posY < ((tileRow * 16 < 0?-(tileRow * 16):tileRow * 16) << 8) * (tileRow * 16 < 0?-1:1)) {
        this.posY = ((tileRow * 16 < 0?-(tileRow * 16):tileRow * 16) << 8) * (tileRow * 16 >= 0?1:-1);
      }

      this.legTime += GLLib.frameTime;
    }
  }

  static void clearPointer() {
    pointerId = -1;
  }

  static void resetSelection() {
    focusUnit = null;
  }

  void initInput() {
    inputFlags = 0;
  }

  void finishInit() {
    CGame.centerStageOn(this.stage, this.posX, this.posY, false);
  }

  void updateCamera() {
    CGame.onStageUpdated();
  }

  void initState() {
    this.state = 0;
    stopMoving();
  }

  void applyDirection() {
    if(this.direction == 1) {
      removeFlags(1);
    } else if(this.direction == 3) {
      addFlags(1);
    }
  }

  void resetTarget() {
    currentTarget = null;
    showTargetCursor(currentTarget);
  }

  // The route to x, y (findRoute): false for a blocked or unreachable point.
  boolean isWalkable(int x, int y, int dir) {
    return findRoute(x, y, dir);
  }

  // A hit effect over the actor, as spawnReleaseEffect spawns one for a skill.
  void playEffect(int effectId) {
    if (CGame.effectsEnabled()) {
      Actor effect = CGame.stage.addActor(new int[]{10005, 0, (this.posX >= 0 ? 1 : -1) * ((this.posX >= 0 ? this.posX : -this.posX) >> 8), (this.posY >= 0 ? 1 : -1) * ((this.posY >= 0 ? this.posY : -this.posY) >> 8) + 1, 11, 0, 0, 3, effectId, 0, 0, -1, 0, -1, -1, 0});
      if (effect != null) {
        effect.update();
      }
    }
  }

  // Stage calls it on every actor before the frame; runFrame records the leader's step from it.
  void prepare() {
    if(this == leader) {
      snapshotMove();
    }
  }

  // Map markers (10008) in a CObjectBox: the marked stage is drawn with the cursor.
  void setSelected(boolean selected) {
    CGame.selectedElement = selected ? this.counters[0] : -1;
  }

  int getAnimIndex() {
    return this.counters[2];
  }
}
