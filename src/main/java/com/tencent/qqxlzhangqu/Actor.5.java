package com.tencent.qqxlzhangqu;

import java.lang.reflect.Array;

class Actor {
    public static byte[] buffer2;
    static int frameCounterA;
    static int animFrame2;
    static int lastState;
    static int pendingFlags;
    static SkillSprite pendingSkill;
    static int[][] slotTable;
    static int slotCount;
    static Actor leader;
    static int cooldown;
    static Actor[] nearbyUnits;
    static boolean moving;
    static int keyState;
    static int keyHeld;
    static Actor focusUnit;
    static SkillSprite[] candidates;
    static int candidateCount;
    static int candidateIndex;
    static int pendingState;
    static Actor anchorSprite;
    public static Animator nodeState = new Animator();
    static int lastX = -1;
    static int activeSlot = -1;
    static int fightMode = 0;
    static Actor currentTarget = null;
    static int idleTicks = 0;
    static int castCount = 0;
    static int pauseFlag = 0;
    static int lastSnapX = 0;
    static int lastSnapY = 0;
    static int[] slotIds = new int[5];
    static int[] pendingEvents = new int[5];
    static int eventIndex = 0;
    static boolean fireLatch = false;
    static int attackCounter = 0;
    static int actionCount = 0;
    static int weaponC = 0;
    static long lastTickTime = 0L;
    static int activeLock = -1;
    static int idleSlot = -1;
    static boolean overlayShown = false;
    static int pendingA = 0;
    static int pendingB = 0;

    public int screenY;
    public byte[] buffer;
    public int actionState;
    public byte[] extraData;
    public int actionType;
    public int[] snapshot;
    public byte[] cachedBytes;
    public boolean dead;
    public Animator body;
    public int[] aimOffset;
    public int[] tList;
    public AnimPlayer sprite;
    public boolean alive;
    public AnimPlayer[] sprites;
    int flags;
    boolean clampX;
    Actor follower;
    boolean blocked;
    int phaseA;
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
    public int writePos;
    public int screenX;
    public Scene scene = null;
    public int actionCodeA = -1;
    public int actionCodeB = -1;
    public int actionIndex2 = -1;
    public int actionSlot = 1;
    boolean actionDone = false;
    public int tileX = -1;
    public int tileY = -1;
    public int pathEnd = -1;
    public String label = "";
    AnimPlayer bodySprite = null;

    int drawIcon(Graphics g, int y) {
        if (body != null) {
            if (CGame.countOf(counters[4]) >= 1) {
                CGame.drawMarker(g, counters[5], screenX, y);
            } else {
                drawBodyAt(g, screenX, y);
            }
            // y moves up 26 only when a body is drawn.
            y -= 26;
        }
        return y;
    }

    int drawBar(Graphics g, int y, int param1) {
        int w = 255;
        String str = null;
        if (param1 == 0) {
            return y;
        }
        if (CGame.isLabelHidden()) {
            return y;
        }
        int bits;
        int lineHeight = 0;
        switch (actorType) {
            case 10000:
                bits = param1 & 0xFF;
                break;
            case 10001:
                // A 10001 actor that is not the current target shows only bit 32, unless all
                // labels are shown.
                if (this != currentTarget && !CGame.showAllLabels()) {
                    w = 32;
                }
                bits = param1 & w;
                break;
            case 20001:
                // Enemies get 257 and others 1; 512 and 1024 are added for the two mounted checks.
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
        // A zero mask draws nothing and leaves y unchanged.
        if (bits == 0) {
            return y;
        }
        if (body != null) {
            str = body.buildLabel(bits);
            lineHeight = body.labelHeight();
        }

        if (!CGame.isEmpty(str)) {
            String displayStr = str;
            if (actorType == 20001 && (this == currentTarget || body.typeId == 28869)) {
                displayStr = CGame.decorateText(str, -1, true);
            }
            CGame.drawLabel(g, CGame.fonts[0], iconIndex(), displayStr, screenX, y, 33, false);
            y -= lineHeight;
        }
        return y;
    }

    final int parseData(byte[] it, int offset) {
        switch (actorType) {
            case 10001:
                offset = readByte(it, offset);
                break;
            case 20000:
                offset = applyPacketPosition(it, offset);
                break;
            case 20001:
                offset = parseSpecial(it, offset);
                break;
            case 20002:
                offset = readChar(it, offset);
                break;
        }

        // dead is cleared for every type, including types that read nothing; for those the offset
        // comes back unchanged.
        dead = false;
        return offset;
    }

    /**
     * After this, any method that reads counters, body or the sprites fails until they are
     * assigned again.
     */
    public void clearReferences() {
        scene = null;
        sprite = null;
        animation = null;
        sprites = null;
        counters = null;
        snapshot = null;
        cachedBytes = null;
        body = null;
        aimOffset = null;
        tList = null;
        extraData = null;
        buffer = null;
    }

    void setFocusAt(int x, int y) {
        setFocus(x, y, false);
    }

    // Packet layout: entry count, then 8 bytes per entry (slot, int value, low byte, high short)
    void writeCommand(int path, int x, int y, int direction2) {
        // One count byte, (path+1) eight-byte entries and two spare bytes. For path 2 that is 27
        // bytes, with count 3 and this entry starting at offset 17.
        int bytesLength = ((path + 1) * 8 + 1) + 2;
        // The buffer is reused and only grows, so entries written for lower paths stay in place
        // unless it has to be reallocated.
        if (cachedBytes == null || cachedBytes.length < bytesLength) {
            cachedBytes = new byte[bytesLength];
        }
        int i = 0 + 1;
        GLLib.writeByte(cachedBytes, 0, (byte) (path + 1));
        int i2 = (path * 8) + i;
        GLLib.writeByte(cachedBytes, i2 + 0, (byte) getSlotIndex(x));
        int i3 = i2 + 1;
        GLLib.writeInt(cachedBytes, i3, y);
        int i4 = i3 + 4;
        // Bits 0..7 of direction2 go in this byte and bits 16..31 in the short; bits 8..15 are not
        // written.
        GLLib.writeByte(cachedBytes, i4, (byte) (direction2 & 0xFF));
        int i5 = i4 + 1;
        GLLib.writeShort(cachedBytes, i5, (short) ((direction2 >> 16) & 0xFFFF));
    }

    void setSlotData(int sc, int sd2, int sd3, int sd0, int sd1) {
        this.body.setSourceId(sc);
        this.body.setVariant(sd2);
        this.body.sceneId = sd3;
        this.body.targetX = sd0;
        this.body.targetY = sd1;
        // The body fields are set before this check, so the comparison uses the new scene id. A
        // different scene goes through state 3; the same scene only changes the sub-state.
        if (this.body.sceneId != CGame.sceneId) {
            CGame.enterState(3);
            this.body.setSceneIndex(Scene.indexOf(sd3));
        } else {
            CGame.setSubState(0, 3);
        }
        setAction2(10);
        CGame.refreshView();
    }

    void setFocusChecked(int x, int y, boolean hasMode) {
        // && binds first, so remapping applies to types 10000 and 10001 that have a body, or to
        // any enemy.
        if ((actorType == 10000 || actorType == 10001) && body != null || isEnemy()) {
            x = body.remapAnim(x);
        }
        // Flag 1 is cleared for direction 1 and set for direction 3; other directions leave it as
        // it is.
        if (direction == 1) {
            removeFlags(1);
        } else if (direction == 3) {
            addFlags(1);
        }
        setFocus(x, y, hasMode);
    }

    final void applyCellPacket(int x, int y, byte[] data, int index) {
        if (isBusy()) {
            return;
        }
        if (actorType == 10000) {
            parseFrames(x, y, data, index);
            return;
        }
        // The copy covers count*8 bytes, starting at the count byte itself, after an 11-byte
        // header. For count 1, len is 19 and bytes 11..18 get the count byte and the first 7 bytes
        // of the entry.
        int len = (GLLib.readByte(data, index) & 0xFF) * 8 + 3 + 8;
        buffer2 = buildBuffer(len, 1);
        GLLib.putShort(buffer2, 2, (short) x);
        GLLib.putShort(buffer2, 4, (short) y);
        // Byte 6 and the int at 7 start as -1 and are replaced below from the copied first entry:
        // its slot byte at 12 and its int at 13.
        GLLib.putByte(buffer2, 6, (byte) -1);
        GLLib.putInt(buffer2, 7, -1);
        System.arraycopy(data, index, buffer2, 11, len - 11);
        GLLib.putByte(buffer2, 6, GLLib.readByte(buffer2, 12));
        GLLib.putInt(buffer2, 7, GLLib.readInt(buffer2, 13));
        // The length passed on is read back from byte 0 of the built buffer.
        appendBytes(buffer2, 0, GLLib.getByte(buffer2, 0) & 0xFF);
    }

    void applyAnimBlock(int type, byte[] animData, int offset) {
        body.loadBlock(type, animData, offset);
    }

    void loadSpriteBounds(ASprite ss) {
        ss.getFrameRect(5, -1, CGame.rectBuffer);
        counters[2] = CGame.rectBuffer[0];
        counters[3] = CGame.rectBuffer[1];
    }

    void drawAnim(Graphics g) {
        if (sprite == null) {
            return;
        }
        if (actorType == 10000 || actorType == 10001 || isEnemy()) {
            showInfo();
        } else if (actorType == 20003) {
            sprite.getSprite().setFrame(CGame.frameOf(body));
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

    final void applyCells(byte[] data) {
        if (isBusy()) {
            return;
        }
        // Header: start x at 11, start y at 13, step count at 15, then two signed bytes per step
        // from 16. A count of 0 emits nothing.
        int x = GLLib.readShort(data, 11);
        int y = GLLib.readShort(data, 13);
        int index = 16;
        for (int count = GLLib.readUByte(data, 15); count > 0; count--) {
            buffer2 = buildBuffer(10, 0);
            byte b = GLLib.readByte(data, index);
            int i = index + 1;
            byte b2 = GLLib.readByte(data, i);
            index = i + 1;
            // Each signed step is scaled by 256 with its sign kept, so -3 becomes -768. This
            // matches the 8-bit fraction that findRoute strips from posX.
            int i3 = (b < 0 ? -b : (int) b) << 8;
            if (b < 0) {
                i3 = -i3;
            }
            GLLib.putShort(buffer2, 2, (short) i3);
            int i4 = (b2 < 0 ? -b2 : (int) b2) << 8;
            if (b2 < 0) {
                i4 = -i4;
            }
            GLLib.putShort(buffer2, 4, (short) i4);
            // x and y add up the unscaled steps, so each record carries the position after that
            // step next to the scaled delta.
            x += b;
            y += b2;
            GLLib.putShort(buffer2, 6, (short) x);
            GLLib.putShort(buffer2, 8, (short) y);
            appendBytes(buffer2, 0, GLLib.getByte(buffer2, 0) & 0xFF);
        }
    }

    final void setLevelInfo(int[] data) {
        flags2 = data[5];
        countM = data[6];
        actionCodeA = -1;
        actionCodeB = -1;
        actionIndex2 = 2;
        actionSlot = -1;
    }

    boolean findRoute(int x, int y, int mode) {
        clearPath();
        // posX and posY hold whole units shifted left by 8. The magnitude is shifted before the
        // sign is put back, so -300 becomes -1 rather than the -2 that an arithmetic shift gives.
        aimOffset = CGame.activeScene.findPath((posX < 0 ? -1 : 1) * ((posX < 0 ? -posX : posX) >> 8),
                (posY >= 0 ? 1 : -1) * ((posY < 0 ? -posY : posY) >> 8), x, y, mode);
        if (aimOffset != null) {
            // The path holds x,y pairs, so a 10-int result gives pathEnd 4, the index of the last
            // pair. When no path is found, pathEnd stays as clearPath left it.
            pathEnd = (aimOffset.length >> 1) - 1;
            return true;
        }
        return false;
    }

    boolean canReachTarget(Actor target) {
        if (target == null) {
            return false;
        }
        int dir = calcRange(directionTo(target, 2), 8);
        int tx = ((target.posX < 0 ? -target.posX : target.posX) >> 8) * (target.posX < 0 ? -1 : 1);
        return findRoute(tx, ((target.posY < 0 ? -target.posY : target.posY) >> 8) * (target.posY >= 0 ? 1 : -1), dir);
    }

    void followLeader() {
        // Column 1 of slotTable packs x in the high 16 bits and y in the low 16 bits.
        int cx = slotTable[attackCounter][1] >> 16 & 0xFFFF;
        int cy = slotTable[attackCounter][1] & 0xFFFF;
        // Positions are compared in 16-unit cells. x 291 and a leader at 291<<8 both fall in cell
        // 18, which moves on to the next slot.
        if ((cx >> 4) == (leader.posX < 0 ? -1 : 1) * ((leader.posX < 0 ? -leader.posX : leader.posX) >> 8) >> 4
                && (cy >> 4) == ((leader.posY < 0 ? -leader.posY : leader.posY) >> 8) * (leader.posY < 0 ? -1 : 1) >> 4) {
            advanceSlot();
        } else {
            drawRect(cx, cy, -1, -1);
        }
    }

    Actor findNearestCandidate() {
        Actor m = null;
        // Starts from a large value so the first active target replaces it. Returns null when none
        // is active.
        int distance = 268435455;
        for (int i = 0; i < Scene.slotCapacity[2]; i++) {
            Actor temp = CGame.activeScene.actors[2][i];
            if (isActiveTarget(temp)) {
                int distance2 = CGame.distance(posX, posY, temp.posX, temp.posY);
                if (distance2 < distance) {
                    distance = distance2;
                    m = temp;
                }
            }
        }
        return m;
    }

    void seekNearest() {
        Actor m = null;
        int distance = 268435455;

        for (int i = 0; i < CGame.activeScene.actors[2].length; i++) {
            Actor temp = CGame.activeScene.actors[2][i];
            if (temp != null && !temp.isIdle() && !temp.isBusy() && !temp.isOnMap() && !temp.hasFlag(64)) {
                int distance2 = CGame.distance(posX, posY, temp.posX, temp.posY);
                // Only targets within 49152 count, and ties keep the earlier slot. currentTarget
                // stays unchanged when none qualifies.
                if (distance2 <= 49152 && distance2 < distance) {
                    m = temp;
                    distance = distance2;
                }
            }
        }

        if (m != null) {
            currentTarget = m;
            activate(currentTarget);
            moving = true;
        }
    }

    void updateSkillTimer() {
        if (isInState7() && (state == 4 || state == 5) && pendingSkill != null && pendingSkill.isActive()) {
            pendingB += GLLib.frameTime;
            // pendingB is static, adds up frame time across frames and is reset only when the
            // event fires.
            if (pendingB > pendingA && tileX == 20000) {
                CGame.triggerEvent(tileY);
                pendingB = 0;
            }
        }
    }

    public void resetAll() {
        initTables();
        clearSlotOwners();
    }

    final void randomizeDirection() {
        direction = 0 + GLLib.randomInt(0, 4);
        applyDirection();
        pickIdleState();
    }

    void tickActor() {
        // Packets are read after the base update and before the state handler, and motion is
        // cleared before a current target publishes its position.
        updateBase();
        processPacket();
        dispatchState();
        clearMotion();
        if (this == currentTarget) {
            setTarget(posX, posY);
        }
    }

    final void processPacket() {
        // A new packet is read only once the previous one is used up and no action is running. If
        // nothing is queued while in state 1, the actor goes back to state 0.
        if (isPacketEmpty() && !isActionActive()) {
            extraData = readPacket();
            if (!isPacketEmpty()) {
                actionType = GLLib.getByte(extraData, 1);
                switch (actionType) {
                    case 0:
                        direction = computeDir(GLLib.getShort(extraData, 2), GLLib.getShort(extraData, 4));
                        setState(1);
                        break;
                    case 1:
                        moveBy(getTypeId(GLLib.getByte(extraData, 6) & 0xFF), GLLib.getInt(extraData, 7));
                        animIndex = SkillSprite.findRecord(GLLib.getShort(extraData, 4) & 0xFFFF);
                        actionCount2 = GLLib.getShort(extraData, 2) & 0xFFFF;
                        readHeader(extraData);
                        setState(2);
                        break;
                    case 7:
                        setState(6);
                        break;
                }
                // actionType holds the packet type only during dispatch. Other types are read and
                // dropped.
                actionType = -1;
            } else if (state == 1) {
                setState(0);
            }
        }
    }

    void dispatchState() {
        // A finished action or a packet timeout takes priority over the per-state handler for this
        // frame.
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
            // Animations come in groups of six per counters[0] value: offset 0 is used for attack,
            // 1 for move and 2 for step. counters[0] 3 gives move animation 19.
            moveTo(counters[0] * 6 + 1, -1);
        }
    }

    final void stateAttack() {
        if (handleAttackPacket()) {
            setState(3);
        } else {
            moveTo(counters[0] * 6 + 0, -1);
        }
    }

    final void stateHit() {
        if (hasPendingHit()) {
            updateChildren(animIndex);
        }
        if (handleStopPacket()) {
            setState(0);
        }
    }

    final void stateDead() {
        if (isPauseDone()) {
            setState(5);
        }
    }

    final void stateTimer() {
        // counters[6] counts down by frame time. From zero on, flag 64 is set every frame;
        // seekNearest tests that flag, and stateEnd clears it.
        counters[6] -= GLLib.frameTime;
        if (counters[6] <= 0) {
            setFlag64(true);
        }
    }

    final void stateEnd() {
        if (handleSyncPacket()) {
            setFlag64(false);
            setState(0);
        }
    }

    final void enterState4Alt() {
        resetBuffers();
        setState(4);
    }

    final void stepSlot() {
        moveTo(counters[0] * 6 + 2, 1);
    }

    final int getLevel() {
        int lvl = 1;
        // Difference from the leader's level: below -2 gives 0, -2..2 gives 1, above 2 gives 2.
        // counters[4] 10 against level 7 gives 2.
        int chv = counters[4] - leader.body.level;
        if (chv < -2) {
            lvl = 0;
        } else if (chv >= -2 && chv <= 2) {
            lvl = 1;
        } else {
            lvl = 2;
        }
        return lvl;
    }

    void pickIdleState() {
        if (isBusy()) {
            setState(5);
        } else {
            setState(0);
        }
    }

    final void resetStep() {
        direction = 0;
        setFocusAt(counters[0], -1);
        state = 0;
    }

    final void runFrame() {
        prepareFrame();
        // The point saved by snapshotMove is recorded first. Once hasEnoughClicks is true, the
        // buffer is flushed and the dialog, overlay and screen steps wait for a later frame.
        recordStep(lastState, pendingFlags, false);
        if (hasEnoughClicks()) {
            flushBuffer();
            return;
        }
        // Before a dialog closes, an overlay opens or a screen changes, the current position is
        // force-recorded and flushed.
        if (fireLatch || CGame.pendingScreen != -1 || overlayShown || isTimeout()) {
            recordStep(posX, posY, true);
            flushBuffer();
        }
        if (fireLatch) {
            closeDialog();
            fireLatch = false;
            clearFrame();
        }
        if (overlayShown) {
            // The target and its facing are kept so queueReturn can tell whether the target has
            // turned since.
            anchorSprite = currentTarget;
            pendingState = currentTarget.facing;
            CGame.focusOn(currentTarget);
            overlayShown = false;
        }
        if (CGame.pendingScreen != -1) {
            CGame.openScreen(CGame.pendingScreen);
        }
    }

    // True when the stored velocity points in another direction than the current one
    final boolean hasMoved() {
        // A zero stored velocity never counts as moved. Otherwise only a sign change on either
        // axis does: (5,0) then (3,0) gives false, while (5,0) then (-1,0) gives true.
        if ((frameCounterA == 0 && animFrame2 == 0)
                || (Integer.signum(frameCounterA) == Integer.signum(velX)
                && Integer.signum(animFrame2) == Integer.signum(velY))) {
            return false;
        }
        return true;
    }

    final void setActionFor() {
        if (isBusy()) {
            setAction2(7);
        } else {
            setAction2(0);
        }
    }

    final void snapshotMove() {
        frameCounterA = velX;
        animFrame2 = velY;
        lastState = posX;
        pendingFlags = posY;
    }

    void initTables() {
        // 15 slots of two ints; column 1 holds the packed x/y that followLeader reads.
        slotTable = (int[][]) Array.newInstance(Integer.TYPE, 15, 2);
        slotCount = 0;
        attackCounter = 0;
        candidates = new SkillSprite[20];
        candidateCount = 0;
        candidateIndex = 0;
        idleSlot = -1;
        focusUnit = null;
    }

    void resetBattleState() {
        // This check must run before activeLock is reset below.
        if (activeLock == 1 && CGame.isModeActive(7)) {
            CGame.showMessage(3, CGame.getText(0x835));
        }
        slotCount = 0;
        attackCounter = 0;
        candidateCount = 0;
        candidateIndex = 0;
        activeLock = -1;
        focusUnit = null;
        actionCount = 0;
    }

    final int drawStat(Graphics g, int py) {
        if (body != null && body.showsStatus()) {
            String str = CGame.getText(0x3CD);
            CGame.drawText(g, CGame.fonts[0], 2, str, screenX, py, 33, false);
            CFont font = CGame.fonts[0];
            py -= CFont.getTextHeight();
        }
        return py;
    }

    public void tick() {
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
                release();
                break;
            case 20002:
                tick2();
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
                body.updateMotion();
                if (body.needsTurn()) {
                    adjustFacing();
                }
            }
            if (actorType == 20003) {
                body.updateTracking();
            }
            // Types 10000, 10001 and 20000 act on their own while busy, unless a skill is running.
            if ((actorType == 10000 || actorType == 10001 || actorType == 20000) && isBusy() && !isSkillActive()) {
                updateAndAct();
            }
        }
        tickBounce();
    }

    void moveTo(int x, int y) {
        setFocusChecked(x, y, false);
    }

    void startAnim(int x, int y, int next) {
        if (body != null) {
            body.play(x, y, next);
        }
    }

    void setBounds(int frameGroup, int direction2, int rowIndex, int nextId) {
        Actor parentActor = getParent();
        if (parentActor == null || parentActor.body == null) {
            return;
        }

        int numFrames = parentActor.body.entryCount();
        if (numFrames <= 0) {
            return;
        }
        int spriteId = numFrames - 1;

        if (nextId <= 0) {
            nextId = 1;
        }

        // A one-entry packet in the writeCommand layout (count, slot, int, byte, short), applied
        // to the parent with frameGroup as y.
        byte[] tmp = new byte[11];
        GLLib.writeByte(tmp, 0, (byte) 1);
        GLLib.writeByte(tmp, 1, (byte) direction2);
        GLLib.writeInt(tmp, 2, rowIndex);
        GLLib.writeByte(tmp, 6, (byte) 1);
        GLLib.writeShort(tmp, 7, (short) nextId);
        parentActor.applyCellPacket(0, frameGroup, tmp, 0);
    }

    final void addEffect(int x, int y, int type, int subType, int spriteIndex) {
        resetBuffers();
        // Record type 7, 15 bytes long: int at 2, shorts at 6 and 8, byte at 10, int at 11.
        buffer2 = buildBuffer(15, 7);
        GLLib.putInt(buffer2, 2, x);
        GLLib.putShort(buffer2, 6, (short) y);
        GLLib.putShort(buffer2, 8, (short) type);
        GLLib.putByte(buffer2, 10, (byte) subType);
        GLLib.putInt(buffer2, 11, spriteIndex);
        appendBytes(buffer2, 0, GLLib.getByte(buffer2, 0) & 0xFF);
    }

    void recordStep(int x, int y, boolean force) {
        int dis = CGame.distance(castCount, pauseFlag, x, y);
        // Nothing is recorded when the point equals the last one. Without force, moves within 8192
        // that keep the velocity direction are dropped as well.
        if (dis == 0 || !force && dis <= 8192 && !hasMoved()) {
            return;
        }
        // The deltas from the previous point are stored at eventIndex in the five-entry arrays,
        // and the new point becomes the base.
        slotIds[eventIndex] = x - castCount;
        pendingEvents[eventIndex] = y - pauseFlag;
        castCount = x;
        pauseFlag = y;
        eventIndex++;
    }

    void loadSpriteBoundsAlt(ASprite sprite) {
        if (CGame.isAltLayout()) {
            sprite.getFrameRect(11, -1, CGame.rectBuffer);
        } else {
            sprite.getFrameRect(5, -1, CGame.rectBuffer);
        }
        // Unlike loadSpriteBounds, which fills counters[2] and [3], this fills counters[1] and
        // [2].
        counters[1] = CGame.rectBuffer[0];
        counters[2] = CGame.rectBuffer[1];
    }

    void drawPortrait(Graphics g) {
        int offset = 0;
        if (actorType == 20000) {
            offset = counters[1];
        } else if (actorType == 20001) {
            offset = counters[1];
        } else if (actorType == 20003) {
            offset = counters[0];
        }
        CGame.getSprite(1, 0).paintFrame(g, 0 + offset, screenX, screenY, 0);
    }

    void drawBodyAt(Graphics g, int x, int y) {
        bodySprite.setPosition(x, y);
        bodySprite.draw(g);
    }

    void queueReturn(boolean hasState) {
        if (isBusy()) {
            return;
        }
        // Action 11 needs hasState false, a live anchor and a target facing equal to the one
        // stored in runFrame. Anything else falls back to action 0.
        if (!hasState && anchorSprite != null && !anchorSprite.dead && pendingState == currentTarget.facing) {
            setAction2(11);
        } else {
            setAction2(0);
        }
    }

    void parseSkill(byte[] data, int index) {
        // These are read at fixed offsets 11, 15 and 17 whatever index is. The type-specific
        // fields start 8 bytes after index.
        int spriteId = GLLib.readInt(data, 11);
        int x = GLLib.readShort(data, 15);
        int y = GLLib.readShort(data, 17);
        int index2 = index + 4 + 2 + 2;
        switch (actorType) {
            case 10000:
                int as1 = GLLib.readShort(data, index2);
                int as2 = GLLib.readShort(data, index2 + 2);
                int clientIndex = index2 + 2 + 2;
                setSlotData(spriteId, as1, as2, x, y);
                return;
            case 20000:
                int it = GLLib.readUByte(data, index2);
                int direction2 = GLLib.readInt(data, index2 + 1);
                int clientIndex2 = index2 + 1 + 4;
                addEffect(spriteId, x, y, it, direction2);
                return;
            default:
                return;
        }
    }

    final void initFromSpec(int[] data) {
        flags2 = data[5];
        countM = data[6];
        body = new Animator();
        body.facing = facing;
        int typeId = CGame.recordIndex(data[7]);
        int temp1 = CGame.recordValue(typeId, 2);
        actionCodeA = 4;
        // For example, temp1 30000 gives actionCodeB 5424.
        actionCodeB = CGame.isNoAnim(temp1) ? -1 : temp1 % 24576;
        actionIndex2 = -1;
        actionSlot = -1;
        body.nameId = CGame.recordNameId(typeId);
        body.typeId = data[7];
        // getLevel and drawIcon read counters[4], drawIcon also reads counters[5], and stateTimer
        // counts down counters[6].
        counters = new int[7];
        counters[0] = CGame.recordValue(typeId, 3);
        counters[1] = 0;
        counters[4] = CGame.recordValue(typeId, 1);
        counters[5] = 1;
        counters[6] = 0;
    }

    final void idleHook() {
    }

    final int getFirstCounter() {
        return counters[0];
    }

    final int getSecondCounter() {
        return counters[0] != 21285 ? counters[1] : 1;
    }

    final void exitHook() {
    }
}
