package com.tencent.qqxlzhangqu;

class Actor {

    static Actor leader;

    static Actor focusUnit;

    static int[] idList;

    /** 跟随状态角色 */
    static Actor anchorSprite;

    public static Animator nodeState = new Animator();

    /** 空闲帧数 */
    static int idleTicks = 0;

    /** 地图宽 */
    public static int mapWidth = 0;

    public static int[] valueTable = null;

    static int activeIndex = -1;

    static Actor currentTarget = null;

    static int stepCount = 0;

    /** 游标 */
    static Animation cursor = null;

    /** 待处理数量 */
    static int pendingC = 0;

    public int screenY;

    public byte[] payload;

    public int layer;

    public int delay;

    public int hitCount;

    public byte[] cachedBytes;

    public Animator body;

    public int[] targetData;

    public Animation sprite;

    public Animation[] sprites;

    int offsetY;

    Actor parent;

    int offsetX;

    public int actorType;

    public int facing;

    public int posX;

    public int posY;

    public int velX;

    public int velY;

    public boolean active;

    public int flags2;

    public int countM;

    public int[] counters;

    public int state;

    public int subState;

    public int tick;

    public Actor attached;

    public int iconIndex;

    public int screenX;

    /** 监听器 */
    public Stage listener = null;

    /** 动作代码A */
    public int actionCodeA = -1;

    /** 动作代码B */
    public int actionCodeB = -1;

    /** 动作索引 */
    public int actionIndex2 = -1;

    /** 动作槽 */
    public int actionSlot = 1;

    /** 瓦片 X坐标 */
    public int tileX = -1;

    /** 瓦片 Y坐标 */
    public int tileY = -1;

    /** 站立精灵 */
    Animation bodySprite = null;


    void drawActor(Graphics g) {

        // Part 0 is drawn behind the body and part 1 in front, so sprites needs at least two
        // entries.
        drawPart(g, 0);

        drawBase(g);

        if (canAct() && !isBusy()) {
            drawShadow(g);
        } else {
            drawBody(g);
        }

        drawPart(g, 1);

        drawByType(g);
    }

    /** 画角色部分精灵 */
    void drawPart(Graphics g, int index) {
        Animation aniSprite = null;

        // Slots whose animation id is -1 are skipped.
        if (sprites != null && (aniSprite = sprites[index]).getAnimId() != -1) {

            aniSprite.setPosition(screenX, screenY);

            aniSprite.draw(g);
        }
    }

    /** 设置 阻挡 */
    final void setBlocked(boolean value) {
        if (parent != null) {
            parent.blocked = value;
        }
    }

    /** 加载字段 */
    final void loadFields(int[] values) {
        flags2 = values[5];
        countM = values[6];

        actionCodeB = values[7];
        if (values[10] == 0 || values[10] == 1) {
            actionCodeA = 1;
            actionIndex2 = values[8];
            actionSlot = values[10] == 0 ? 1 : -1;
        }

        counters = new int[11];
        counters[0] = values[10];
        counters[1] = values[11];
        counters[2] = values[12];
        counters[3] = values[13];
        counters[4] = values[14];
        // Converts a whole-pixel coordinate to 8-bit fixed point. Sign and magnitude are handled
        // apart, so -3 becomes -768.
        counters[5] = (values[2] >= 0 ? 1 : -1) * ((values[2] >= 0 ? values[2] : -values[2]) << 8);
        counters[6] = (values[3] >= 0 ? 1 : -1) * ((values[3] >= 0 ? values[3] : -values[3]) << 8);

        // The floating-motion parameters are only filled for modes other than 0 and 1. In modes 0
        // and 1, counters[7] to [10] stay 0, so drawSprite adds no vertical offset.
        if (!(counters[0] == 0 || counters[0] == 1)) {
            // -30 << 8 = -7680, i.e. 30 pixels above the anchor, added to posY in drawSprite.
            counters[7] = (-30 << 8);
            // The start speed is scaled by 110% when actionCodeB is 4: -17920 * 110 / 100 =
            // -19712. Otherwise it stays -17920.
            counters[8] = (-70 << 8) * (actionCodeB == 4 ? (100 + 10) : 100)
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
            // The cursor is shared by all actors, so each labelled actor drawn advances it once
            // more per frame. The next element is stacked 12 pixels higher.
            cursor.advance();
            y -= 12;
        }

        return y;
    }

    /** 应用封包 */
    final int applyPacket(byte[] data, int offset) {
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

        // The animation is overridden only while the matching event state equals 3. Otherwise the
        // idle frame chosen above stays.
        if (CGame.eventStateA == 3
                && (body.templateId == 28871 || body.templateId == 28872)) {
            playAnimation(CGame.eventAnimA, -1);
        } else if (CGame.eventStateB == 3
                && body.templateId == 28873) {
            playAnimation(CGame.eventAnimB, -1);
        }

        return offset;
    }

    /** 更新精灵 */
    final void updateSprite() {
        if (sprite != null) {
            sprite.setFlags(flags2);
            if (!isEnemy()) {
                sprite.advance();
            }

            ASprite aSprite = null;
            if (actionCodeA != -1
                    && actionCodeB != -1
                    && (aSprite = CGame.getSprite(actionCodeA, actionCodeB)) != null) {
                // Portal actors run initPortalSprite on every update that resolves a sprite. On a
                // sprite change the switch below runs it a second time.
                if (actorType == 10010) initPortalSprite(aSprite);

                // The sprite is swapped and restarted only when it changes. Calling play every
                // frame would restart the animation each time.
                if (aSprite != null
                        && sprite.spriteData != aSprite) {

                    sprite.setSprite(aSprite);
                    sprite.play(actionIndex2, actionSlot, true);

                    switch (actorType) {

                        case 10010:
                            initPortalSprite(aSprite);
                            break;

                        case 20000:
                            initMagicTextSprite(aSprite);
                            break;

                        case 20001:
                            initScriptSprite(aSprite);
                            break;

                        case 20002:
                            initExplosionSprite(aSprite);
                            break;

                        case 20003:
                            initUiTextSprite(aSprite);
                            break;

                    }

                }
            }
        }
    }

    /** 移除标记 */
    void removeFlags(int flag) {
        flags2 &= ~flag;
    }

    /** 设置瓦片XY */
    final void setTileXY(int tileX, int tileY) {
        this.tileX = tileX;
        this.tileY = tileY;
    }

    /** 绘制标记 */
    final void drawTag(Graphics g) {
        // Tags start 50 pixels above the actor and move up another 25 or 30 when a title is shown.
        int y = screenY - (50);

        if (body.hasTitle()) {
            y -= (body.isShortTitle() ? 25 : 30);
        }

        y = drawAndOffset(g, (!hasPendingAction()) ? drawFullAlpha(g, y) : y);

        drawStat(g, y);
    }

    /** 设置聚焦角色 */
    void setFocusActor(Actor actor) {
        // A null actor leaves the focus unchanged. The target id is -1 for type 10001 or when the
        // stage cannot strike.
        if (actor != null) {
            prepareTargets(
                    (actor.actorType != 10001 && CGame.stage.canStrike() ? actor.body
                            .getTargetId() : -1));
            focusUnit = actor;
        }
    }

    /** 设置启用 */
    final void setEnabled(boolean value) {
        counters[6] = (value ? 1 : 0);
    }

    /** 加载帧数 */
    final void loadFrames(int[] values) {
        flags2 = 0;
        countM = 0;
        actionCodeA = -1;
        actionCodeB = -1;
        actionIndex2 = -1;
        actionSlot = -1;

        // Reads values[5] to values[16], so values needs at least 17 entries. Only the first two
        // are converted to fixed point.
        counters = new int[12];
        for (int i = 0; i < counters.length; i++) {
            counters[i] = values[5 + i];
        }

        counters[0] = (counters[0] >= 0 ? 1 : -1)
                * ((counters[0] >= 0 ? counters[0] : -counters[0]) << 8);
        counters[1] = (counters[1] >= 0 ? 1 : -1)
                * ((counters[1] >= 0 ? counters[1] : -counters[1]) << 8);
    }

    /** 获取生命值 */
    int getHealth() {
        return actionIndex2;
    }

    /** 读 */
    final int readByte(byte[] data, int offset) {
        offset = parseSprite(this, body, data, offset);

        CGame.refreshBody(body);
        resetBuffers();
        chooseNextState();
        // The change flag is cleared last, after the refresh and state selection have seen the new
        // data.
        body.setChanged(false);

        return offset;
    }

    /** 设置位置 */
    void setPos(int count, int value) {
        // The layout is 1 leading byte, 8 bytes per target, then a 2-byte trailing value. For
        // count 3 the size is 27 and the short goes at 25–26. A large enough buffer is reused
        // without clearing, so old bytes beyond the new records remain.
        int size = (1 + count * 8 + 2);
        if (cachedBytes == null || cachedBytes.length < size) {
            cachedBytes = new byte[size];
        }
        GLLib.b(cachedBytes, (1 + count * 8), (short) value);
    }

    /** 绘制游标 */
    void drawWithCursor(Graphics g) {
        if (state != 5) {
            drawBase(g);
        }
        if (this == currentTarget) {
            drawCursor(g);
        }
        if (canAct() && !isBusy()) {
            drawShadow(g);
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
        return (flags2 & flag) != 0;
    }

    /** 获取得分 */
    int getScore() {
        return actionSlot;
    }

    /** 读字 */
    final int readChar(byte[] data, int offset) {
        offset = parseHeader(body, data, offset);

        int type = CGame.resolveType(body.templateId);

        body.label = CGame.getTypeLabel(type);
        body.setMode(1);

        posX = ((body.spawnX >= 0 ? 1 : -1) * ((body.spawnX >= 0 ? body.spawnX
                : -body.spawnX) << 8));
        posY = ((body.spawnY >= 0 ? 1 : -1) * ((body.spawnY >= 0 ? body.spawnY
                : -body.spawnY) << 8));

        playAnimation(CGame.getTypeValue(type, 3) + mapSkillType(body.skillType), -1);
        resetIdleState();

        return offset;
    }

    /** 设置宽 */
    final void setWidth(int value) {
        iconIndex = value;
    }

    /** 设置大小 */
    void setSize(int itemID, int count) {
        if (body != null) {
            body.addItem(itemID, count);

            CGame.showMessage(
                    (this == leader ? CGame.colorTextById(646, 4, false)
                            + CGame.getText(1187)
                            + CGame.colorText(MessageEntry
                            .readName(MessageEntry
                                    .findIndex(itemID)), 2,
                            false)
                            : CGame.colorText(body.getName(), 4, false)
                            + CGame.getText(1187)
                            + CGame.colorText(MessageEntry
                            .readName(MessageEntry
                                    .findIndex(itemID)), 2,
                            false)));
        }
    }

    /** 画图层 */
    final void drawLayer(Graphics g) {
        // 48 << 10 = 49152, in the units CGame.distance returns. Here the limit is inclusive,
        // while drawNameTag uses a strict comparison.
        if (!isBusy()
                && (this == currentTarget || CGame.distance(
                posX, posY, leader.posX,
                leader.posY) <= (48 << 10))) {
            int y = screenY + counters[3];

            if (this == currentTarget) {
                int x = drawHealthBar(g, y);
                y = drawFullAlpha(g, x);
            } else if (hasPendingAction()) {
                y = drawHealthBar(g, y);
            } else if (isNear()) {
                y = drawFullAlpha(g, y);
            }
        }
    }

    /** 设置范围 */
    final void setRegion(int[] values) {
        flags2 = values[5];
        countM = values[6];

        actionCodeA = -1;
        actionCodeB = -1;

        actionIndex2 = 2;
        actionSlot = -1;

        body = new Animator();

        body.facing = facing;

        counters = new int[2];
        counters[0] = 1;
        counters[1] = 1;
    }

    /** 发送指令 */
    void sendCommand(int value) {
        if (CGame.effectsEnabled()) {
            queueCommand(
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
        flags2 = 0;
        countM = 101;

        actionCodeA = -1;
        actionCodeB = -1;
        actionIndex2 = -1;
        actionSlot = -1;

        counters = new int[6];
        counters[0] = values[5];
        counters[1] = values[6];
        counters[2] = Stage
                .indexOf(counters[1]);
        counters[3] = values[11];
        counters[4] = values[12];
        counters[5] = values[13];

        // 记录: [0] ID, [1] 类型, [2] x坐标, [3] y坐标, [4] -1, [6] 0到999的随机数
        int[] newDBS = new int[8];
        newDBS[0] = values[6];
        newDBS[1] = actorType;
        // Plain >> 8 rounds negative positions down, unlike the sign/magnitude conversions
        // elsewhere in this class. Slots [5] and [7] stay 0.
        newDBS[2] = posX >> 8;
        newDBS[3] = posY >> 8;
        newDBS[4] = -1;
        newDBS[6] = GLLib.et(0, 1000);
        // Starts with an empty table so appendRow always receives a non-null array. Each call adds
        // one row.
        if (CGame.actorRecords == null) {
            CGame.actorRecords = new int[0][8];
        }
        CGame.actorRecords = CGame.appendRow(CGame.actorRecords,
                newDBS, (CGame.actorRecords.length));
    }

    /** 是否已准备 */
    boolean isReady() {
        return (sprite == null ? true : sprite.isPlaying());
    }

    /** 死亡X X */
    void onDeath3() {
        velX = velY = 0;
    }

    /** 设置颜色 */
    void setColor(int type) {
        if (CGame.effectsEnabled()) {
            int depth = SkillSprite.readMaxDamage(type);

            if (depth >= 0) {
                // The spawn position is converted back to whole pixels, one pixel lower than this
                // actor. addActor can return null, in which case nothing is updated.
                Actor newActor = CGame.stage.addActor(new int[]{
                        10005,
                        0,
                        (posX >= 0 ? 1 : -1) * ((posX >= 0 ? posX : -posX) >> 8),
                        (posY >= 0 ? 1 : -1) * ((posY >= 0 ? posY : -posY) >> 8)
                                + (1), 11, 0, 0, 3, depth, 0, 0, -1, 0, -1,
                        -1, 0});
                if (newActor != null) {
                    newActor.update();
                    newActor.applyFlags(flags2);
                }
            }
        }
    }

    /** 绘制名称标记 */
    final void drawNameTag(Graphics g) {
        int y = screenY + counters[3];

        if (isEnemy()) {
            y = screenY - (30 * 2);
            if (body.hasMark(true)) {
                y -= (body.isShortTitle() ? 25
                        : 30);
            }
        }

        if (!isBusy()) {
            y = drawIcon(g, (this == currentTarget
                    || CGame.distance(
                    posX,
                    posY, leader.posX,
                    leader.posY) < (48 << 10)) ? drawFullAlpha(g,
                    y) : y);
        }
    }

    /** 加载布局 */
    final void loadLayout(int[] values) {
        flags2 = values[5];
        countM = values[6];

        actionCodeA = 2;
        actionCodeB = 0;
        actionIndex2 = values[7];
        actionSlot = -1;

        counters = new int[7];
        counters[0] = values[8];
        counters[1] = values[9];
        counters[2] = values[10];
        counters[3] = values[11];
        counters[4] = values[12];
        counters[5] = values[13];
        counters[6] = 0;
    }

    /** 设置移动标记 */
    void setMoveFlags() {
        // Both bits are cleared first, so afterwards at most one of 0x00200000 (result 0) or
        // 0x00100000 (result 1) is set. A result of 2 leaves neither.
        removeFlags(3145728);// 0x00300000
        switch (getMaxHealth()) {
            case 0:
                addFlags(2097152);// 0x00200000
                break;
            case 1:
                addFlags(1048576);// 0x00100000
                break;
        }
    }

    /** 刷出操作 */
    void spawnAction(int type) {
        if (CGame.effectsEnabled()) {
            int agility = SkillSprite.readAgility(type);
            if (agility >= 0) {
                Actor newActor = CGame.stage.addActor(new int[]{
                        10005,
                        0,
                        (posX >= 0 ? 1 : -1) * ((posX >= 0 ? posX : -posX) >> 8),
                        (posY >= 0 ? 1 : -1) * ((posY >= 0 ? posY : -posY) >> 8)
                                + (1), 11, 0, 0, 4, agility, 0, 0, -1, 0, -1,
                        -1, 0});
                if (newActor != null) {
                    newActor.update();
                }
            }
        }
    }

    /** 绘制精灵 */
    void drawSprite(Graphics g) {
        // With a tile the position follows the found target, raised by counters[7]. Without one it
        // uses the fixed-point spawn point stored in counters[5] and counters[6].
        if (hasTile()) {
            Actor actor = findTarget();

            if (actor == null) {

                reset3();

            } else {

                posX = actor.posX;
                posY = actor.posY + (counters[7]);

            }

        } else {
            posX = counters[5];
            posY = counters[6]
                    + (counters[7]);
        }

        // Converting back to pixels rounds toward zero, matching the way the coordinates were
        // built. A plain >> 8 would round negative values one pixel lower.
        screenX = ((posX >= 0 ? 1 : -1) * ((posX >= 0 ? posX : -posX) >> 8)) - CGame.cameraX;
        screenY = ((posY >= 0 ? 1 : -1) * ((posY >= 0 ? posY : -posY) >> 8)) - CGame.cameraY;

        // The modes match counters[0] as set in loadFields. Modes 0 and 1 draw the sprite; 2 to 6
        // draw a number or text with the font chosen by actionCodeB.
        switch (counters[0]) {

            case 0:
            case 1:
                drawBody(g);
                break;

            case 2: {
                CGame.drawNumber(
                        g,
                        CGame.fontSprites[actionCodeB],
                        counters[10],
                        counters[2],
                        screenX, screenY, 33, false);
            }
            break;

            case 3: {
                CGame.drawText(
                        g,
                        CGame.fontSprites[actionCodeB],
                        counters[10],
                        CGame.getText(counters[1]),
                        screenX, screenY, 33, false);
            }
            break;

            case 4: {
                CGame.drawText(
                        g,
                        CGame.fontSprites[actionCodeB],
                        counters[10],
                        CGame.getText(counters[1])
                                + CGame.formatNumber(counters[2]),
                        screenX, screenY, 33, false);
            }
            break;

            case 5: {
                CGame.drawText(
                        g,
                        CGame.fontSprites[actionCodeB],
                        counters[10],
                        SkillSprite
                                .readName(counters[1]),
                        screenX, screenY, 33, false);
            }
            break;

            case 6: {
                CGame.drawText(
                        g,
                        CGame.fontSprites[actionCodeB],
                        counters[10],
                        MessageEntry.readName(counters[1]),
                        screenX, screenY, 33, true);
            }
            break;

        }
    }

    /** 初始化位置 */
    final void initPosition(int[] values) {
        flags2 = values[5];
        countM = values[6];

        actionCodeA = 2;
        actionCodeB = 36;

        actionIndex2 = -1;
        actionSlot = -1;

        body = new Animator();

        body.facing = facing;

        counters = new int[3];
        counters[0] = 1;
    }

    /** 获得最大生命值 */
    int getMaxHealth() {
        // Results are 0, 1 or 2. Types not listed here always give 2.
        switch (actorType) {
            case 10000:
                return 1;
            case 10001: {
                if (CGame.isHostile(this)) {
                    return 0;
                } else if (!CGame
                        .isFriendly(this)) {
                    switch (leader.getPower()) {
                        case 0:
                            return 1;
                        case 1: {
                            if (body.level >= 30 && !body.isLocked()) {
                                if (containsFlag(facing)) {
                                    return 0;
                                }

                                // A level gap of 10 or more in either direction, together with the
                                // stat checks, falls back to result 1. So does either side being
                                // below level 30.
                                if (((body.level - leader.body.level >= 0 ? body.level
                                        - leader.body.level
                                        : -(body.level - leader.body.level)) >= 10
                                        && (leader.body.getStat(18) >= 1
                                        || body.getStat(18) < 4 && !body.hasStatus(12)))
                                        || leader.body.level < 30
                                        || body.level < 30) {
                                    return 1;
                                }

                                if (leader.body.isAlliedWith(body)) {
                                    return 0;
                                }

                                switch (leader.body.getCondition()) {
                                    case 0:
                                        return 1;
                                    case 1:
                                        if (body.getStat(18) < 4 && !body
                                                .hasStatus(12)) {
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
                            return (leader.getPower() == getPower() ? 1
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
                return (leader.getPower() == getPower() ? 1 : 0);
            }

        }

        return 2;
    }

    /** 设置等级 */
    void setRank(int type) {
        if (CGame.effectsEnabled()) {
            int mana = SkillSprite.readMana(type);
            if (mana >= 0) {
                Actor newActor = CGame.stage.addActor(new int[]{
                        10005,
                        0,
                        (posX >= 0 ? 1 : -1) * ((posX >= 0 ? posX : -posX) >> 8),
                        (posY >= 0 ? 1 : -1) * ((posY >= 0 ? posY : -posY) >> 8)
                                + (1), 11, 0, 0, 4, mana, 0, 1, -1, 0, -1, -1, 0});
                if (newActor != null) {
                    newActor.update();
                    // Unlike the other spawn helpers, this one keeps the spawned actor in
                    // attached.
                    attached = newActor;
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

        if (canAct() && !isBusy()) {
            drawShadow(g);
        } else {
            drawBody(g);
        }

        drawPart(g, 1);
        drawByType(g);
    }

    /** 加载槽 */
    final void loadSlots(int[] values) {
        flags2 = values[5];
        countM = values[6];

        counters = new int[5];
        counters[0] = values[9];
        counters[1] = CGame.getSlotValue(counters[0]);
        counters[2] = values[8];

        actionCodeA = 2;
        actionCodeB = values[7] + 1;
        actionIndex2 = computeSpriteIndex();
        actionSlot = -1;
    }

    /** 设置透明度 */
    void setAlpha(int skillID) {
        clearFrame();

        Actor target;
        if ((target = findTarget()) != null) {
            int maxObs = SkillSprite.readActiveFlag(skillID);
            // Half the value read for the skill is used as the half-width of a square search box,
            // in 16-pixel cells. A value of 6 gives cells from centerX - 3 to centerX + 3.
            int radius = SkillSprite.readMinDamage(skillID) >> 1;

            if (actorType == 10000 && maxObs > 1
                    && radius > 0) {
                // 范围内的目标按与 target 的距离由近到远排序
                Actor[] nearests = new Actor[maxObs];

                // Positions are fixed point with 8 fraction bits. Taking the magnitude before
                // shifting makes the pixel value round toward zero, and the extra >> 4 then
                // buckets it into 16-pixel cells. For example, posX -300 gives -(300 >> 8) = -1,
                // then -1 >> 4 = -1.
                int centerX = (target.posX >= 0 ? 1
                        : -1)
                        * ((target.posX >= 0 ? target.posX
                        : -target.posX) >> 8) >> 4;
                int centerY = (target.posY >= 0 ? 1
                        : -1)
                        * ((target.posY >= 0 ? target.posY
                        : -target.posY) >> 8) >> 4;

                Actor sprite;
                int obs = 0;

                for (int i = 0; i < CGame.stage.updateCount; i++) {
                    sprite = CGame.stage
                            .actorAt(CGame.stage.updateList[i]);

                    if (canTarget(skillID,
                            sprite)) {
                        int tx = (sprite.posX >= 0 ? 1
                                : -1) * ((sprite.posX >= 0 ? sprite.posX
                                : -sprite.posX) >> 8) >> 4;
                        int ty = (sprite.posY >= 0 ? 1
                                : -1) * ((sprite.posY >= 0 ? sprite.posY
                                : -sprite.posY) >> 8) >> 4;

                        // The test is a square box, not a circle, so diagonal hits reach further
                        // than straight ones. distanceBetween only decides the order inside the
                        // box.
                        if (tx >= centerX - radius
                                && tx <= centerX + radius
                                && ty >= centerY - radius
                                && ty <= centerY + radius) {
                            boolean add = false;
                            // This is an insertion into an array kept sorted from nearest to
                            // farthest. The first empty slot takes the actor. Otherwise the actor
                            // goes in front of the first entry it is closer than. An actor farther
                            // than every entry in a full array is dropped.
                            for (int j = 0; j < maxObs; j++) {
                                if (nearests[j] == null) {
                                    nearests[j] = sprite;
                                    add = true;
                                    break;
                                } else if (distanceBetween(
                                        target,
                                        sprite) < distanceBetween(
                                        target,
                                        nearests[j])) {
                                    // Shifting right by one pushes the farthest entry off the end
                                    // when the array is full. The last slot needs no shift.
                                    if (j < maxObs - 1) {
                                        System.arraycopy(
                                                nearests,
                                                j,
                                                nearests,
                                                j + 1,
                                                maxObs - j - 1);
                                    }
                                    nearests[j] = sprite;
                                    add = true;
                                    break;
                                }
                            }

                            // obs counts accepted actors but is capped at maxObs, because once the
                            // array is full an insertion displaces an entry and does not add one.
                            if (add) {
                                obs++;
                                if (obs >= maxObs) {
                                    obs = maxObs;
                                }
                            }
                        }
                    }
                }

                // The buffer is sized for exactly obs target records before any writeTarget call
                // fills it.
                setPos(obs,
                        randomDamage());

                Actor nearest;
                for (int i = 0; i < obs; i++) {
                    nearest = nearests[i];
                    if (nearest != null) {
                        writeTarget(i, nearest.actorType,
                                nearest.facing,
                                computeDamage(
                                        skillID,
                                        nearest));
                    }
                }
            } else if (canTarget(skillID, target)) {
                setPos(1, randomDamage());

                writeTarget(
                        0,
                        target.actorType,
                        target.facing,
                        computeDamage(skillID,
                                target));
            }
        }
    }

    /** 绘制覆盖层 */
    final void drawOverlay(Graphics g) {
        // Cleared on every draw, then set again only for the selected actor or a near actor whose
        // tag was drawn.
        setBlocked(false);

        int y = screenY - (50);

        if (body.hasTitle()) {
            y -= (body.isShortTitle() ? 25 : 30);
        }

        // 当前选中的
        if (this == currentTarget) {
            int x = y;
            if (!isBusy()) {
                x = drawHealthBar(g, y);
            }
            x = drawFullAlpha(g, x);
            y = drawStat(g, x);
            drawFrame(g, y);

            setBlocked(true);
        } else if (hasPendingAction()) {
            if (!isBusy()) {
                y = drawHealthBar(g, y);
            }
            drawBar(g, y,
                    32);// 0x00000020
        } else if (isNear() && pendingC < 2) {
            drawFullAlpha(g, y);
            pendingC++;
            setBlocked(true);
        } else {
            drawBar(g, y,
                    32);// 0x00000020
        }
    }

    /** 加载元数据 */
    final void loadMeta(int[] values) {
        flags2 = values[5];
        countM = values[6];

        body = new Animator();
        body.facing = facing;

        counters = new int[9];
        counters[0] = values[9];

        int mapID = counters[0];
        CGame.loadTable(0);

        // Table 1 is loaded in addition to table 0 when tableMode is 2. mapID indexes whichever
        // set counters[6] selects, so it must be in range for both.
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

        actionCodeA = 2;
        actionCodeB = values[7] + 1;
        actionIndex2 = mapAnimFrame(mapID,
                counters[1]);
        actionSlot = -1;
    }

    /** 是活着的 */
    final boolean isAlive() {
        // This is the same bit setMoveFlags sets when getMaxHealth returns 1.
        return (flags2 & 0x00100000) != 0;
    }
}
