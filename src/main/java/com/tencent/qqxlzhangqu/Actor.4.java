package com.tencent.qqxlzhangqu;

class Actor {
    public static byte[] buffer2;
    static int savedX;
    static int savedY;
    static SkillSprite pendingSkill;
    static int[][] gridTable;
    static int[] cooldowns;
    static int[] slotLevels;
    static int[] slotTimers;
    static int stepCount;
    static int stepLimit;
    static int actionIndex;
    static Actor focusedActor;
    static int frameCounter;
    static Animation sharedAnimation;
    static Actor[] nearbyUnits;
    static int unitCount;
    static int unitIndex;
    static boolean moving;
    static int[] actionParams;
    static int[] actionTimers;
    static int lastTouchX;
    static int lastTouchY;
    static int[] unitFlags;
    public static int[] objectIds = null;
    static int selectedIndex = -1;
    static int hoverIndex = -1;
    static int selectionTimer = 0;
    static int targetIndex = -1;
    static int lastTargetIndex = -1;
    static Actor currentTarget = null;
    static int keyState = 0;
    static int keyHeld = 0;
    static int doubleTapSnapX = 0;
    static int doubleTapSnapY = 0;
    static int dragOffsetX = 0;
    static int dragOffsetY = 0;
    static int gestureType = 2;
    static int[] recentX = new int[5];
    static int[] recentY = new int[5];
    static int recentCount = 0;
    static final int[] DELAY_STEPS = {1000, 2000, 5000};
    // pixel target picked for a tile interaction
    static int inputAccumA = 0;
    static int inputAccumB = 0;
    static boolean inputLocked = false;
    static int pendingCommand = -1;
    public int layer;
    public byte[] buffer;
    public int animFrame;
    public int writePos;
    public byte[] extraData;
    public int actionType;
    public byte[] cachedBytes;
    public boolean dead;
    public Animator body;
    public int[] aimOffset;
    public Animation animation;
    public boolean visible;
    public Animation[] sprites;
    Actor parent;
    int sortKey;
    public Animation sprite;
    public int actorType;
    public int actorId;
    // positions and velocities are fixed point, 8 fractional bits
    public int posX;
    public int posY;
    public int velX;
    public int velY;
    public boolean alive;
    public int flags2;
    public int[] counters;
    public int state;
    public int direction;
    public int iconIndex;
    public int facing;
    public CollisionMap listener = null;
    public int actionIndex2 = -1;
    public int countdown = 0;
    boolean pending = false;
    public int tileX = -1;
    public int tileY = -1;
    public int linkedId = -1;
    private int hiddenCounter = 0;
    public String label = "";

    final void updateMovement() {
        if (this.isActionActive()) {
            return;
        }
        if (this.isBusy()) {
            return;
        }
        this.actionType = Actor.actionParams[1];
        switch (this.actionType) {
            case 0: {
                if (Animator.hasFlag(1)) break;
                // Flag 16 routes the raw direction parameter through getFrameIndex.
                this.direction = Animator.hasFlag(16) ? Actor.getFrameIndex(Actor.actionParams[2]) : Actor.actionParams[2];
                this.setAction2(1);
                break;
            }
            case 1: {
                this.snapTo(Actor.actionParams[5], Actor.actionParams[6]);
                // The first 10 action parameters are kept in actionTimers because approachTarget
                // and interactTile read them on later ticks. actionParams therefore needs at least
                // 10 entries.
                System.arraycopy(Actor.actionParams, 0, Actor.actionTimers, 0, 10);
                // A tileX of 10000 after snapTo sends the actor straight to state 4 instead of
                // approaching.
                if (this.tileX == 10000) {
                    this.setAction2(4);
                    break;
                }
                this.setAction2(2);
                break;
            }
            case 2: {
                this.snapTo(Actor.actionParams[3], Actor.actionParams[4]);
                System.arraycopy(Actor.actionParams, 0, Actor.actionTimers, 0, 10);
                this.setAction2(2);
                break;
            }
            case 4: {
                this.snapTo(Actor.actionParams[3], Actor.actionParams[4]);
                System.arraycopy(Actor.actionParams, 0, Actor.actionTimers, 0, 10);
                this.setAction2(2);
                break;
            }
            // A cancel only resets an actor that is walking (state 1). Other states keep running.
            case -1: {
                if (this.state != 1) break;
                this.setAction2(0);
            }
        }
    }

    final void updateState() {
        // isTargetDone overrides every state except 8.
        if (this.isTargetDone() && this.state != 8) {
            this.onDeath3();
        } else {
            switch (this.state) {
                case 1: {
                    this.stepDirection();
                    break;
                }
                case 7: {
                    this.continueMove();
                    this.onDeath3();
                    break;
                }
                case 6: {
                    this.tryEnterMove();
                    this.onDeath3();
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
                    this.onDeath3();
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
            // States 1, 2 and 3 skip this call. States 5, 6 and 7 get onDeath3 twice per tick:
            // once in their case and once here.
            if (this.state != 1 && this.state != 2 && this.state != 3) {
                this.onDeath3();
            }
        }
    }

    final void stepDirection() {
        if (Animator.hasFlag(1)) {
            this.onDeath3();
            this.moveTo(0, -1);
            return;
        }
        this.moveTo(1, -1);
        int dirX = 0;
        int dirY = 0;
        // Direction 0 is up, 1 right, 2 down and 3 left. Any other value leaves both components 0
        // and ends the walk below.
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
            this.onDeath3();
            return;
        }
        // body.getSpeed() is in whole pixels and is lifted to 8-bit fixed point. For example,
        // speed 2 becomes 512 per unit of direction.
        int speed = (this.body.getSpeed() < 0 ? -1 : 1) * ((this.body.getSpeed() < 0 ? -this.body.getSpeed() : this.body.getSpeed()) << 8);
        this.velX = speed * dirX;
        this.velY = speed * dirY;
        int nx = this.posX + Actor.scaleByFrame(this.velX);
        int ny = Actor.scaleByFrame(this.velY) + this.posY;
        // The sign-and-magnitude shift truncates toward zero rather than flooring. For example,
        // -300 gives -1 here, while a plain -300 >> 8 would give -2. Positions just left of or
        // above 0 therefore map to pixel 0 and not -1. The same pattern is used wherever fixed
        // point is converted to or from pixels.
        int px = (nx < 0 ? -1 : 1) * ((nx < 0 ? -nx : nx) >> 8);
        int py = (ny < 0 ? -1 : 1) * ((ny < 0 ? -ny : ny) >> 8);
        // ghostMode skips all collision, so the slide search only runs for a blocked point outside
        // ghost mode.
        if (CGame.collisionMap.isBlocked(px, py) && !CGame.ghostMode) {
            int abs0;
            int abs16;
            if (dirX != 0) {
                // blocked sideways: slide towards the nearest free row above or below
                abs0 = 16777215;
                abs16 = 16777215;
                for (int side = 0; side < 2; ++side) {
                    int step = side == 0 ? -1 : 1;
                    for (int n5 = 0; n5 <= 3; ++n5) {
                        if (!CGame.collisionMap.isBlocked(px, py + step * n5 * 16)) {
                            if (side == 0) {
                                abs0 = n5;
                            } else {
                                abs16 = n5;
                            }
                            break;
                        }
                    }
                }
                // Equal distances on both sides fall to moving down (dirY = 1). Only when neither
                // side is free does the step stop.
                if (abs0 == abs16) {
                    if (abs0 == 16777215) {
                        dirY = 0;
                        dirX = 0;
                    } else {
                        dirY = 1;
                        dirX = 0;
                    }
                } else {
                    if (abs0 < abs16) {
                        dirY = -1;
                    } else {
                        dirY = 1;
                    }
                    dirX = 0;
                }
            } else if (dirY != 0) {
                // blocked vertically: slide towards the nearest free column left or right
                abs0 = 16777215;
                abs16 = 16777215;
                for (int side = 0; side < 2; ++side) {
                    int step = side == 0 ? -1 : 1;
                    for (int n7 = 0; n7 <= 3; ++n7) {
                        if (!CGame.collisionMap.isBlocked(px + step * n7 * 16, py)) {
                            if (side == 0) {
                                abs0 = n7;
                            } else {
                                abs16 = n7;
                            }
                            break;
                        }
                    }
                }
                // Equal distances on both sides fall to moving right. Only when neither side is
                // free does the step stop.
                if (abs0 == abs16) {
                    if (abs16 == 16777215) {
                        dirX = 0;
                        dirY = 0;
                    } else {
                        dirX = 1;
                        dirY = 0;
                    }
                } else {
                    dirX = abs0 < abs16 ? -1 : 1;
                    dirY = 0;
                }
            }
            if (dirX == 0 && dirY == 0) {
                this.onDeath3();
                return;
            }
            this.velX = dirX * speed;
            this.velY = dirY * speed;
            nx = this.posX + Actor.scaleByFrame(this.velX);
            ny = Actor.scaleByFrame(this.velY) + this.posY;
            px = (nx < 0 ? -1 : 1) * ((nx < 0 ? -nx : nx) >> 8);
            py = (ny < 0 ? -1 : 1) * ((ny < 0 ? -ny : ny) >> 8);
            // The slide is applied only if its own target pixel is free. Otherwise the actor stays
            // put this tick without leaving the walking state.
            if (!CGame.collisionMap.isBlocked(px, py)) {
                this.posX = nx;
                this.posY = ny;
            }
        } else {
            this.posX = nx;
            this.posY = ny;
        }
    }

    final void approachTarget() {
        if (Animator.hasFlag(1)) {
            this.onDeath3();
            this.moveTo(0, -1);
            return;
        }
        Actor actor2 = this.findTarget();
        if (actor2 == null || actor2.isBusy()) {
            this.setAction2(0);
            return;
        }
        this.actionType = Actor.actionTimers[1];
        int n2 = 0;
        switch (this.actionType) {
            case 1: {
                n2 = Actor.actionTimers[2];
                break;
            }
            case 2: {
                n2 = Actor.actionTimers[2];
                break;
            }
            case 4: {
                n2 = Actor.actionTimers[2];
            }
        }
        // Range comes from actionTimers[2] only for action types 1, 2 and 4. Other types keep 0.
        boolean bl = Actor.distanceBetween(this, actor2) < n2;
        if (bl) {
            // In range, type 1 goes to state 4, type 2 to 11 and type 4 to 9.
            switch (this.actionType) {
                case 1: {
                    this.setAction2(4);
                    break;
                }
                case 2: {
                    this.setAction2(11);
                    break;
                }
                case 4: {
                    this.setAction2(9);
                }
            }
            return;
        }
        // aimOffset is in 16-pixel tiles. For example, tile 3 becomes 48 pixels, then 12288 in
        // fixed point. Pursuit continues while the target is near that point or canReach allows
        // it.
        if (this.aimOffset != null && CGame.distance(actor2.posX, actor2.posY,
                (this.aimOffset[0] * 16 < 0 ? -1 : 1) * ((this.aimOffset[0] * 16 < 0 ? -(this.aimOffset[0] * 16) : this.aimOffset[0] * 16) << 8),
                (this.aimOffset[1] * 16 < 0 ? -1 : 1) * ((this.aimOffset[1] * 16 < 0 ? -(this.aimOffset[1] * 16) : this.aimOffset[1] * 16) << 8)) <= n2
                || this.canReach(actor2)) {
            this.steerToTarget();
            this.direction = this.computeDir(this.velX, this.velY);
            this.moveTo(1, -1);
        } else {
            this.setAction2(0);
        }
    }

    final void interactTile() {
        if (Animator.hasFlag(1)) {
            this.onDeath3();
            this.moveTo(0, -1);
            return;
        }
        // inputAccumA and inputAccumB are pixel coordinates. Anything outside the map cancels the
        // interaction.
        if (Actor.inputAccumA < 0 || Actor.inputAccumA >= CGame.collisionMap.pixelWidth || Actor.inputAccumB < 0 || Actor.inputAccumB >= CGame.collisionMap.pixelHeight) {
            this.setAction2(0);
            return;
        }
        int n = this.posX < 0 ? -1 : 1;
        int n2 = this.posY < 0 ? -1 : 1;
        // Arrival is judged per 16-pixel tile (pixel >> 4). For example, posX 5120 is pixel 20,
        // which is tile 1.
        if ((n * ((this.posX < 0 ? -this.posX : this.posX) >> 8) >> 4) != Actor.inputAccumA >> 4 || (n2 * ((this.posY < 0 ? -this.posY : this.posY) >> 8) >> 4) != Actor.inputAccumB >> 4) {
            if (this.aimOffset == null && !this.isWalkable(Actor.inputAccumA, Actor.inputAccumB, this.direction)) {
                this.setAction2(0);
                return;
            }
            this.steerToTarget();
            this.direction = this.computeDir(this.velX, this.velY);
            this.moveTo(1, -1);
            if (this.tryAcquireTarget(false)) {
                this.setAction2(0);
            }
            return;
        }
        // Only action 8 with both ids set does anything on arrival. An id of 20001 is looked up as
        // a target index, and any other id as an actor to use in state 9.
        if (Actor.actionTimers[1] == 8 && Actor.actionTimers[2] != -1 && Actor.actionTimers[3] != -1) {
            Actor actor;
            if (Actor.actionTimers[2] == 20001) {
                int n3 = CGame.indexOfTarget(Actor.actionTimers[3]);
                if (n3 != -1) {
                    this.snapTo(20001, n3);
                    CGame.selectedTarget = n3;
                    CGame.activateTarget(CGame.selectedTarget);
                }
            } else if ((actor = CGame.findActor(Actor.actionTimers[2], Actor.actionTimers[3])) != null) {
                this.snapTo(actor.actorType, actor.actorId);
                this.setAction2(9);
                return;
            }
            this.setAction2(0);
            return;
        }
        this.setAction2(0);
    }

    final void beginCast() {
        if (this.isAtTarget()) {
            this.setAction2(5);
            return;
        }
        this.moveTo(4, -1);
    }

    final void idleTick() {
    }

    final void awaitBattleEnd() {
        if (this.isAtTarget()) {
            // Only action index 0 is handled here. Others wait in this state.
            switch (Actor.actionIndex) {
                case 0: {
                    CGame.runPendingAction();
                    this.setAction2(0);
                }
            }
        } else {
            this.moveTo(0, -1);
            if (Actor.hasPendingAction()) {
                this.setAction2(0);
            }
        }
    }

    final void finishAction() {
        // pendingSkill must be set while in state 5. It is dropped once the move ends.
        if (this.isCastDone()) {
            this.updateChildren(Actor.pendingSkill.getSkillId());
        }
        if (this.isDoneMoving()) {
            Actor.pendingSkill.update();
            Actor.pendingSkill = null;
            this.setAction2(0);
        }
    }

    final void spawnAt() {
        if (this.body.sceneId != CGame.currentSceneId) {
            return;
        }
        // Placement waits for the camera scroll to be at 0,0. The actor returns to idle only once
        // the scene is also ready.
        if (CGame.scrollX == 0 && CGame.scrollY == 0) {
            int n = this.body.spawnX < 0 ? -1 : 1;
            // Spawn coordinates are in pixels and are lifted to 8-bit fixed point.
            this.posX = n * ((this.body.spawnX < 0 ? -this.body.spawnX : this.body.spawnX) << 8);
            n = this.body.spawnY < 0 ? -1 : 1;
            this.posY = n * ((this.body.spawnY < 0 ? -this.body.spawnY : this.body.spawnY) << 8);
            this.moveTo(0, -1);
            this.setTarget2(this.posX, this.posY);
            CGame.resetCamera();
        } else if (CGame.isSceneReady()) {
            this.setAction2(0);
            return;
        }
    }

    final boolean canAct2() {
        // Commands are accepted only with nothing pending and outside the approach (2) and tile
        // (3) states.
        return pendingCommand == -1 && this.state != 2 && this.state != 3;
    }

    final void useTarget() {
        Actor actor = this.findTarget();
        if (actor != null) {
            switch (actor.actorType) {
                case 10001: {
                    // Type 10001 opens talk with this actor's body. Type 20001 becomes the
                    // selected target. Every outcome ends back in state 0.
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
                    this.setAction2(11);
                }
            }
        }
        this.setAction2(0);
    }

    final void tryEnterMove() {
        if (this.isFinalStep() && !this.isDoneMoving()) {
            Actor.decrementTimer();
            return;
        }
        this.setAction2(7);
    }

    final void continueMove() {
        Actor.decrementTimer();
    }

    final void warpHome() {
        if (this.body.sceneId != CGame.currentSceneId) {
            return;
        }
        if (CGame.scrollX == 0 && CGame.scrollY == 0) {
            int n = this.body.spawnX < 0 ? -1 : 1;
            this.posX = n * ((this.body.spawnX < 0 ? -this.body.spawnX : this.body.spawnX) << 8);
            n = this.body.spawnY < 0 ? -1 : 1;
            this.posY = n * ((this.body.spawnY < 0 ? -this.body.spawnY : this.body.spawnY) << 8);
            this.moveTo(0, -1);
            this.setTarget2(this.posX, this.posY);
            CGame.resetCamera();
        } else if (CGame.isSceneReady()) {
            this.setAnimSet(0);
            this.setAction2(0);
            return;
        }
    }

    boolean hasFrames() {
        return this.body != null && this.body.frames != null && this.body.frames[0] != null;
    }

    void onDeath() {
        Actor.moving = false;
        this.resetTarget();
        this.setAction2(6);
    }

    void startWalkAnimation() {
        this.moveTo(3, 1);
    }

    boolean isFree() {
        // Mask 6 tests bits 1 and 2. Both must be clear.
        return (this.flags2 & 6) == 0;
    }

    boolean isOnMap() {
        // listener starts as null and must be set before this is called.
        return this.listener.isBlocked((this.posX < 0 ? -1 : 1) * ((this.posX < 0 ? -this.posX : this.posX) >> 8), (this.posY < 0 ? -1 : 1) * ((this.posY < 0 ? -this.posY : this.posY) >> 8));
    }

    Actor getParent() {
        return parent;
    }

    boolean isEnemy() {
        return this.body != null && this.body.animId == 28869;
    }

    boolean isMountedB() {
        return this.body != null && this.body.animId == 28995;
    }

    boolean isMountedSet() {
        return this.body != null && (this.body.animId == 28967 || this.body.animId == 28969 || this.body.animId == 28971 || this.body.animId == 28968 || this.body.animId == 28970 || this.body.animId == 28972 || this.body.animId == 28965 || this.body.animId == 28966 || this.body.animId == 28871 || this.body.animId == 28872 || this.body.animId == 28873);
    }

    void tickBounce() {
        if (this.hiddenCounter > 0) {
            this.hiddenCounter = this.hiddenCounter - 1;
            // Event 64 is posted once, on the tick the counter reaches 0. After that the counter
            // stays at 0 and nothing more is posted.
            if (this.hiddenCounter <= 0) {
                this.postEvent(64);
            }
        }
    }

    boolean hasCharges() {
        // Each actor type keeps its charges in a different counters slot. clearCharges must use
        // the same slot. Types not listed have no charges.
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
        // Type 10000 is never flagged dead here.
        if (this.actorType != 10000) {
            this.dead = true;
        }
    }

    void updateAndAct() {
        this.clearCache();
        if (this.isSkillActive()) {
            return;
        }
        switch (this.actorType) {
            case 10001: {
                this.prepareAttack();
                break;
            }
            case 20000: {
                this.onIdleB();
                break;
            }
            case 10000: {
                this.onDeath();
            }
        }
    }

    void lateUpdate() {
        if (this.isActionReady()) {
            return;
        }
        this.resetActionState();
        switch (this.actorType) {
            case 10001: {
                this.startEvade();
                break;
            }
            case 20000: {
                this.onRecoverB();
                break;
            }
            case 10000: {
                this.startWalkAnimation();
            }
        }
    }

    void finishAction2() {
        this.body.playAction(10000);
    }

    void adjustFacing() {
        if (this.actorType == 10000 || this.actorType == 10001 || this.isEnemy()) {
            // actionIndex2 values 0, 7 and 9 map to moveTo 0, and 1, 8 and 10 to moveTo 1. Other
            // values leave the animation alone.
            if (this.actionIndex2 == 0 || this.actionIndex2 == 7 || this.actionIndex2 == 9) {
                this.moveTo(0, -1);
            } else if (this.actionIndex2 == 1 || this.actionIndex2 == 8 || this.actionIndex2 == 10) {
                this.moveTo(1, -1);
            }
        }
    }

    boolean isSpecialKind() {
        return this.actorType == 20000 || this.actorType == 10001 || this.actorType == 20003;
    }

    void allocBuffers() {
        this.buffer = new byte[200];
        this.extraData = new byte[50];
        this.resetBuffers();
        // buffer2 is static and shared by all actors, so it is allocated only once.
        if (buffer2 == null) {
            buffer2 = new byte[50];
        }
    }

    int availableBytes() {
        return GLLib.O(this.animFrame, this.writePos, this.buffer.length);
    }

    // takes the next length-prefixed packet out of the ring buffer
    byte[] readPacket() {
        // Read position equal to write position means the ring holds nothing. The caller then gets
        // the empty marker (-1 in the first two bytes) and countdown 0.
        if (this.animFrame == this.writePos) {
            if (this.extraData != null) {
                this.extraData[0] = -1;
                this.extraData[1] = -1;
            }
            this.countdown = 0;
            return this.extraData;
        }
        // The value at the read position, masked to 0..255, is taken as the number of bytes to
        // copy out.
        int n = GLLib.I(this.buffer, this.animFrame + 0) & 255;
        // extraData is only ever grown, so it may be longer than the current packet and hold stale
        // trailing bytes.
        if (this.extraData == null || this.extraData.length < n) {
            this.extraData = null;
            this.extraData = new byte[n];
        }
        // The read position advances only when the copy reports success. It wraps modulo the ring
        // size (200 after allocBuffers).
        if (GLLib.a(this.buffer, this.animFrame, this.extraData, 0, n)) {
            this.animFrame = n + this.animFrame;
            this.animFrame = this.animFrame % this.buffer.length;
        }
        // Starts the timeout that tickPacketTimeout counts down. A packet left unhandled is
        // dropped once it reaches 0 or below.
        this.countdown = 10000;
        return this.extraData;
    }

    final void clearPacket() {
        // extraData must exist. allocBuffers creates it before resetBuffers calls this.
        this.extraData[0] = -1;
        this.extraData[1] = -1;
        this.countdown = 0;
    }

    void resetBuffers() {
        this.animFrame = 0;
        this.writePos = 0;
        this.clearPacket();
    }

    boolean isPacketEmpty() {
        // A -1 in either of the first two bytes marks the packet slot as empty. clearPacket writes
        // both.
        return this.extraData == null || this.extraData[0] == -1 || this.extraData[1] == -1;
    }

    boolean tickPacketTimeout() {
        boolean bl = false;
        if (this.isPacketEmpty()) {
            return bl;
        }
        // Only a non-empty packet counts down, by GLLib.qQ per call.
        this.countdown -= GLLib.qQ;
        if (this.countdown <= 0) {
            this.clearPacket();
            bl = true;
        }
        return bl;
    }

    boolean applyPacketMove() {
        // Only packets with 0 at offset 1 move the actor. Anything else is dropped and reported as
        // finished.
        if (GLLib.I(this.extraData, 1) != 0) {
            this.clearPacket();
            this.alive = false;
            return true;
        }
        // Offsets 2 and 4 hold the remaining displacement in fixed-point units. Offsets 6 and 8
        // hold the destination in pixels, converted to fixed point below.
        short n = GLLib.K(this.extraData, 2);
        short n2 = GLLib.K(this.extraData, 4);
        int n3 = (GLLib.K(this.extraData, 6) < 0 ? -1 : 1) * ((GLLib.K(this.extraData, 6) < 0 ? -((int)GLLib.K(this.extraData, 6)) : (int)GLLib.K(this.extraData, 6)) << 8);
        int n4 = (GLLib.K(this.extraData, 8) < 0 ? -1 : 1) * ((GLLib.K(this.extraData, 8) < 0 ? -((int)GLLib.K(this.extraData, 8)) : (int)GLLib.K(this.extraData, 8)) << 8);
        // too far from the reported position: jump there
        if (CGame.distance(this.posX + n, this.posY + n2, n3, n4) > 4096) {
            this.posX = n3;
            this.posY = n4;
            this.clearPacket();
            this.alive = false;
            return true;
        }
        // alive marks a move already in progress, so playSound runs once at the start of each
        // packet move.
        if (!this.alive) {
            int n5 = this.body.getSpeed() < 0 ? -1 : 1;
            this.playSound(n5 * ((this.body.getSpeed() < 0 ? -this.body.getSpeed() : this.body.getSpeed()) << 8), (int) n, (int) n2);
            this.alive = true;
        }
        this.followPath();
        int n6 = Actor.scaleByFrame(this.velX);
        int n7 = Actor.scaleByFrame(this.velY);
        this.posX += n6;
        this.posY += n7;
        int remainX;
        // Per axis, the remaining delta is consumed while it still covers this frame's step. Once
        // it does not, the axis snaps to the destination and its remainder becomes 0.
        if (n != 0 && n6 != 0 && (n < 0 ? -((int)n) : (int)n) >= Math.abs(n6)) {
            remainX = n - n6;
        } else {
            this.posX = n3;
            remainX = 0;
        }
        int remainY;
        if (n2 != 0 && n7 != 0 && (n2 < 0 ? -((int)n2) : (int)n2) >= Math.abs(n7)) {
            remainY = n2 - n7;
        } else {
            this.posY = n4;
            remainY = 0;
        }
        if (remainX == 0 && remainY == 0) {
            this.clearPacket();
            this.alive = false;
            return true;
        }
        // Remainders are written back as 16-bit values for the next call. Returning false keeps
        // the packet.
        GLLib.a(this.extraData, 2, (short) remainX);
        GLLib.a(this.extraData, 4, (short) remainY);
        return false;
    }

    boolean handleAttackPacket() {
        // Handlers return true when the packet is used up and false to keep it for the next tick.
        if (GLLib.I(this.extraData, 1) != 1) {
            this.clearPacket();
            return true;
        }
        if (this.isAtTarget()) {
            return true;
        }
        this.snapToUnit(this.findTarget());
        return false;
    }

    boolean handleStopPacket() {
        if (GLLib.I(this.extraData, 1) != 1 || !this.isAttacking() || this.isDoneMoving()) {
            this.clearPacket();
            return true;
        }
        return false;
    }

    boolean handleSyncPacket() {
        // Type 7 layout is: animation at offset 2, pixel position at 6 and 8, flip at 10, frame at
        // 11. The packet is cleared even when there is no body to apply it to.
        if (GLLib.I(this.extraData, 1) != 7) {
            this.clearPacket();
            return true;
        }
        if (this.body != null) {
            this.body.setAnim(GLLib.M(this.extraData, 2));
            int n = GLLib.L(this.extraData, 6) < 0 ? -1 : 1;
            this.posX = n * ((GLLib.L(this.extraData, 6) < 0 ? -GLLib.L(this.extraData, 6) : GLLib.L(this.extraData, 6)) << 8);
            n = GLLib.L(this.extraData, 8) < 0 ? -1 : 1;
            this.posY = n * ((GLLib.L(this.extraData, 8) < 0 ? -GLLib.L(this.extraData, 8) : GLLib.L(this.extraData, 8)) << 8);
            this.body.setFlipped(GLLib.J(this.extraData, 10) > 0);
            this.body.setFrame(GLLib.M(this.extraData, 11));
            this.body.refresh();
        }
        this.clearPacket();
        return true;
    }

    // result packs the damage in the high 16 bits and a hit type in the low byte
    int computeDamage(int n, Actor actor2) {
        int n2;
        if (this.actorType == 10000) {
            for (n2 = 0; n2 < Animator.slots.length; ++n2) {
                if (Animator.slots[n2] == null || Animator.slots[n2].getSkillId() != n || Actor.cooldowns[n2] <= 0) continue;
                int n3 = GLLib.et(0, Actor.cooldowns[n2]);
                int n4 = Actor.gridTable[n2][n3] >> 16 & 65535;
                // The damage is masked to 16 bits, so a product above 65535 wraps.
                return ((GLLib.et(-10, 11) + 100) * n4 / 100 & 65535) << 16 | Actor.gridTable[n2][n3] & 255 & 255;
            }
        }
        n2 = GLLib.et(0, 21);
        // With no matching slot, the hit type is 1 when SkillSprite.isEnabled(n) and 32 otherwise.
        return (n2 & 65535) << 16 | (SkillSprite.isEnabled(n) ? 1 : 32) & 255;
    }

}
