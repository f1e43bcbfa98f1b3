package com.tencent.qqxlzhangqu;

import javax.microedition.lcdui.Graphics;

class Actor {
  public static byte[] sharedBytes;
  static Skill pendingSkill;
  static int actionIndex;
  static Actor lastTarget;
  static Actor leader;
  static int maxUnits;
  static boolean moving;
  static int[] sharedInts;
  static int[] sharedTable;
  public static Animator nodeState = new Animator();
  static int currentIndex = -1;
  static Actor currentTarget = null;
  static int inputAccumA = 0;
  static int inputAccumB = 0;
  static boolean fireLatch = false;
  static AnimPlayer cursorAnim = null;
  static boolean overlayShown = false;
  public Stage listener = null;
  public int screenX;
  public int screenY;
  public int animStep = 0;
  public int animFrame;
  public byte[] extraData;
  public byte[] buffer;
  public int writePos;
  public int actionType;
  public int[] actionState;
  public byte[] cachedBytes;
  public boolean active;
  public boolean dead;
  public Animator body;
  public int[] aimOffset;
  public int[] tList;
  public int actionCodeA = -1;
  public int actionCodeB = -1;
  public int actionIndex2 = -1;
  public int actionSlot = 1;
  public AnimPlayer sprite;
  public AnimPlayer[] sprites;
  public AnimPlayer animation;
  public int tileX = -1;
  public int tileY = -1;
  public int actorType;
  public int facing;
  public int posX;
  public int posY;
  public int velX;
  public int velY;
  public boolean alive;
  public int direction;
  public int iconIndex;
  public int animIndex;
  public int countM;
  public int[] counters;
  public int state;
  public int pathIndex = -1;
  public int aimTile = -1;
  public int actionCount2;
  public Actor attached;
  Actor linkedUnit;
  Actor parent;
  boolean farX;
  boolean farY;
  boolean blocked;
  boolean flagged = false;
  public int flags2;
  private int hiddenCounter = 0;
  public int delay = 0;
  public String label = "";
  void updateChildren(int alpha) {
    if(isFrameEmpty()) {
      setAlpha(alpha);
    }
    if(!(isFrameEmpty())) {
      byte anchorType = -1;
      int anchorId = -1;
      byte count = GLLib.readByte(this.cachedBytes, 0);
      // 8-byte records follow the count byte: type, id, flags, value
      int offset = 1;
      // The loop header advances offset by one 8-byte record per pass, and index is bumped at the
      // bottom, so a count of 0 or less skips all records.
      for(int index = 0; index < count; offset += 8) {
        byte type = GLLib.readByte(this.cachedBytes, offset + 0);
        int id = GLLib.readInt(this.cachedBytes, offset + 1);
        byte hitFlags = GLLib.readByte(this.cachedBytes, offset + 5);
        int value = GLLib.readShort(this.cachedBytes, offset + 6);
        // Only the first record can become the anchor, and only for actor types 10000 and 10001
        // when its flags byte has bit 64 set.
        if((this.actorType == 10000 || this.actorType == 10001) && (hitFlags & 64) != 0 && index == 0) {
          anchorId = id;
          anchorType = type;
        }

        Actor child = CGame.findActor(getTypeId(type), id);
        if(child != null) {
          child.handleHit(this, alpha, hitFlags, value, true, index == 0, true, true);
        }

        ++index;
      }

      this.clearFrame();
      // The trailing short sits right after the last record. For count = 2 the records start at 1
      // and 9, so the tail is read at 2 * 8 + 1 = 17.
      int tail = GLLib.readShort(this.cachedBytes, count * 8 + 1);
      // Bounds are set only when an anchor was captured and a parent exists.
      if(anchorType != -1 && anchorId != -1 && this.parent != null) {
        this.setBounds(this.parent.body.getKind(), anchorType, anchorId, tail);
      }

    }
  }
  final void drawHeader(Graphics graphics) {
    CGame.drawText(graphics, CGame.fonts[0], 5, Stage.getLabel(this.counters[2]), this.screenX, this.screenY, 3, false);
  }
  /**
   * Entries 5 to 7 of arr are read, so arr needs at least 8 entries.
   */
  final void init(int[] arr) {
    this.flags2 = arr[5];
    this.linkedUnit = CGame.actorRegistry.lookup(arr[6], arr[7]);
    this.actionIndex2 = -1;
    this.actionSlot = -1;
    this.counters = new int[3];
    this.counters[0] = 1;
  }
  final boolean isHidden2() {
    // Bit 21 (2097152) of flags2.
    return (this.flags2 & 2097152) != 0;
  }
  int getSlot() {
    return isHidden2() ? 0 : 1;
  }
  /**
   * Valid inputs give group * 4 + level: group 0 maps to 0-3 and group 1 maps to 4-7. Anything
   * else gives -1.
   */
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
  /**
   * The two players are created once and reused. Set values other than 0 and 1 leave them as they
   * are.
   */
  void setAnimSet(int set) {
    if(this.sprites == null) {
      this.sprites = new AnimPlayer[2];

      for(int i = 0; i < 2; ++i) {
        this.sprites[i] = new AnimPlayer(CGame.getSprite((int)1, (int)1), 0, 0);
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
        queueCommand(3, 1781, -1, 0, 5);
    }

  }
  void drawElement(Graphics graphics) {
    drawFigure(graphics);
    // A negative counters[0] hides the label. Color 9 means the leader already has the element,
    // and 20 means it does not.
    if(this.counters[0] >= 0) {
      int elemId = Stage.indexOf(this.counters[0]);
      String text = Stage.getLabel(elemId);
      int textColor = leader != null && leader.body.hasElement(elemId) ? 9 : 20;
      CGame.drawText(graphics, CGame.fonts[0], textColor, text, this.screenX, this.screenY - 10, 33, false);
      if(CGame.selectedElement == this.counters[0] && cursorAnim != null) {
        cursorAnim.setPosition(this.screenX, this.screenY - 10 - CGame.fonts[0].getLineHeight());
        cursorAnim.draw(graphics);
        cursorAnim.update();
      }
    }
  }
  /**
   * Pairs not listed map to frame 0.
   */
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
  /**
   * A countdown already running under flag 64 is not restarted, and zero or negative frames are
   * ignored.
   */
  void setDelay(int frames) {
    if(!(hasFlag(64)) && frames > 0) {
      addFlags(64);
      this.hiddenCounter = frames;
    }

  }
  final void drawCaption(Graphics graphics) {
    int elemId = Stage.indexOf(this.counters[0]);
    String text = Stage.getLabel(elemId) + "(" + Stage.describe(elemId) + ")";
    ImageCache.selectImage(-1627389952);
    ImageCache.fillTiled(graphics, 0, 290 - CGame.fonts[0].textHeight, 480, CGame.fonts[0].textHeight);
    CGame.drawText(graphics, CGame.fonts[0], 0, text, 240, 290 - CGame.fonts[0].textHeight, 17, false);
  }
  /**
   * Types 10000, 10001, 20000, 20003 and 10005 are always interactive. Types -1, 10003, 10007 and
   * 10008 never are. Every other type follows active.
   */
  boolean isInteractive() {
    boolean result = false;
    if(this.actorType != 10001 && this.actorType != 10000 && this.actorType != 20000 && this.actorType != 20003 && this.actorType != 10005) {
      if(this.actorType != -1 && this.actorType != 10003 && this.actorType != 10007 && this.actorType != 10008) {
        result = this.active;
      }
    } else {
      result = true;
    }
    return result;
  }
  int getRange() {
    int ret;
    // The hidden flag is tested before liveness, so a hidden actor never gets the value 10 for not
    // being alive.
    if(isHidden2()) {
      switch(this.actorType) {
        case 20000:
          ret = 0;
          break;
        default:
          ret = 1;
      }
    } else if(!(isAlive())) {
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
      this.body.addEntry(msgId);
    }
    CGame.showMessage(this == leader ? CGame.colorize(MessageEntry.readName(MessageEntry.findIndex(msgId)), 2, false) + CGame.getText(1188) : CGame.colorize(this.body.getName(), 4, false) + CGame.getText(1189) + CGame.colorize(MessageEntry.readName(MessageEntry.findIndex(msgId)), 2, false) + CGame.getText(1188));
  }
  void drawAll(Graphics graphics) {
    drawShadow(graphics);
    if(this == currentTarget) {
      drawCursor(graphics);
    }

    drawFigure(graphics);
    drawByType(graphics);
  }
  /**
   * Moves one frame toward a target in 8-bit fixed point, where 256 units make one pixel. Returns
   * true while still moving and false on arrival or when already there.
   */
  boolean stepToward(int targetX, int targetY) {
    boolean moved = false;
    int dx = targetX - this.posX;
    int dy = targetY - this.posY;
    if(dx != 0 || dy != 0) {
      // Far means more than 4096 units (16 pixels) away on that axis. Only a far axis gets its
      // velocity recomputed.
      this.farX = (this.posX - targetX < 0?-(this.posX - targetX):this.posX - targetX) > 4096;
      this.farY = (this.posY - targetY < 0?-(this.posY - targetY):this.posY - targetY) > 4096;
      // Velocity is rebuilt on the first step (alive false) or while far. Otherwise the last
      // velocity is kept so the actor coasts onto the target. This branch needs linkedUnit and its
      // body to be non-null.
      if(!(this.alive) || this.farX || this.farY) {
        int speed = (this.linkedUnit.body.getSpeed() < 0?-1:1) * ((this.linkedUnit.body.getSpeed() < 0?-this.linkedUnit.body.getSpeed():this.linkedUnit.body.getSpeed()) << 8);
        int angle = GLLib.getAngle(dx, dy);
        if(this.farX) {
          this.velX = CGame.projectX(angle, speed);
        }

        if(this.farY) {
          this.velY = CGame.projectY(angle, speed);
        }

        this.alive = true;
      }

      if(this.velX != 0 || this.velY != 0) {
        moved = true;
      }

      if(moved) {
        this.updateDir();
        this.moveTo(this.actionIndex2, -1);
        int stepX = scaleByFrame(this.velX);
        int stepY = scaleByFrame(this.velY);
        this.posX += stepX;
        this.posY += stepY;
        if(stepX != 0) {
          // If this step would overshoot, the position snaps to the target on that axis and the
          // axis stops.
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

        // On arrival alive is cleared, so the next call starts fresh with a recomputed velocity.
        if(dx == 0 && dy == 0) {
          moved = false;
          this.alive = false;
        }
      }
    }

    return moved;
  }
  void updateDir() {
    this.direction = computeDir((int)this.velX, (int)this.velY);
  }
  final void drawHighlight(Graphics graphics) {
    int y = this.screenY + this.counters[2];
    if(this == currentTarget) {
      drawFullAlpha(graphics, y);
    }

  }
  /**
   * A parent owner is reset first.
   */
  void reset3() {
    if(hasOwnerActor()) {
      this.parent.reset3();
    }

    // For type 20003 the linked unit's back-reference to this actor is cut.
    if(this.actorType == 20003 && this.linkedUnit != null) {
      this.linkedUnit.parent = null;
    }

    if(this.listener != null) {
      // This must run before actorType becomes -1, because the listener is given the old type.
      this.listener.adjustCount(this.actorType, false);
    }

    this.actorType = -1;
    this.facing = -1;
    this.posX = 0;
    this.posY = 0;
    this.velX = 0;
    this.velY = 0;
    this.flags2 = 0;
    this.countM = 0;
    this.actionCodeA = -1;
    this.actionCodeB = -1;
    this.actionIndex2 = -1;
    this.actionSlot = 1;
    this.state = 0;
    this.direction = 0;
    this.actionType = -1;
    this.animIndex = -1;
    this.iconIndex = 0;
    this.actionCount2 = 0;
    this.counters = null;
    this.sprite = null;
    this.sprites = null;
    this.animation = null;
    this.extraData = null;
    this.buffer = null;
    this.animFrame = 0;
    this.writePos = 0;
    this.actionState = null;
    this.tileX = -1;
    this.tileY = -1;
    this.body = null;
    this.aimOffset = null;
    this.pathIndex = -1;
    this.aimTile = -1;
    this.tList = null;
    this.linkedUnit = null;
    this.parent = null;
    this.dead = false;
    this.clearAnim();
    this.clearFrame();
  }
  final void drawBody(Graphics graphics) {
    drawFigure(graphics);
    drawByType(graphics);
  }
  /**
   * When growBuffer returns a new array, the unread bytes are compacted to its start. The read
   * position becomes 0 and the write position becomes the old count. The count is taken before the
   * swap, while the old positions are still valid.
   */
  void rotateData(int amount) {
    int available = this.availableBytes();
    byte[] newBuffer = GLLib.growBuffer(this.buffer, this.animFrame, this.writePos, amount);
    if(this.buffer != newBuffer) {
      this.buffer = null;
      this.buffer = newBuffer;
      this.animFrame = 0;
      this.writePos = available;
    }

  }
  final void drawLabelText(Graphics graphics) {
    int y = this.screenY + this.counters[8];
    CGame.drawCaptionText(graphics, CGame.fonts[0], this.getIconId(), this.label, this.screenX, y, 33, false);
  }
  boolean isIdle() {
    return this.actorType == -1;
  }
  void showInfo() {
    if(this.actorType == 10000 || this.actorType == 10001 || this.isEnemy()) {
      this.sprite.setSprite(CGame.getBodySprite(this.body, true));
    }

  }
  /**
   * this.state is written last, so inside the switch it still holds the previous action.
   */
  void setAction2(int action) {
    switch(action) {
      case 0:
      case 8:
      case 9:
        this.moveTo(0, -1);
        break;
      case 1:
        if(!hasPendingAction() && !moving) {
          maxUnits = 0;
        }

        this.moveTo(1, -1);
        break;
      case 2:
        Actor target = this.findTarget();
        this.snapToUnit(target);
        this.moveTo(1, -1);
        break;
      case 3:
        // The input accumulators are scaled into the same 8-bit fixed point as positions.
        this.setDirectionTo((inputAccumA < 0?-1:1) * ((inputAccumA < 0?-inputAccumA:inputAccumA) << 8), (inputAccumB < 0?-1:1) * ((inputAccumB < 0?-inputAccumB:inputAccumB) << 8));
        this.moveTo(1, -1);
        break;
      // pendingSkill must be non-null here. This case also sets the static moving and fireLatch
      // flags.
      case 4:
        moving = true;
        ++this.actionCount2;
        fireLatch = true;
        this.setWidth(pendingSkill.getWidth());
        this.setRank(pendingSkill.getRank());
        if(!(this.isAtTarget())) {
          Actor skillTarget = this.findTarget();
          this.snapToUnit(skillTarget);
          this.moveTo(4, -1);
        }
        break;
      case 5:
        this.resetActionState();
        this.clearDone();
        Actor finalTarget = this.findTarget();
        this.snapToUnit(finalTarget);
        this.playAnimation(2, 1, true);
        this.setColor(pendingSkill.getRank());
        this.finishAction2();
        break;
      case 6:
        this.setAnimation(5, 1);
        break;
      case 7:
        this.setAnimation(6, -1);
        if(CGame.isHintEnabled() && CGame.findPopup(0, 65) == null) {
          CGame.closePopups();
          CGame.openPopup(66);
        }
        break;
      case 11:
        this.moveTo(0, -1);
        lastTarget = this.findTarget();
        if(lastTarget != null && lastTarget.body != null) {
          this.setWidth(lastTarget.body.actionTime);
        } else {
          // Without a target that has a body, a fixed width of 2000 is used.
          this.setWidth((int)2000);
        }

        overlayShown = true;
        break;
      case 12:
        this.setWidth((int)3000);
    }

    // Only actions 2 and 3 keep the current path and set a move target: 2 uses the actor's tile, 3
    // uses the input accumulators. Every other action clears the path.
    if(action != 2 && action != 3) {
      this.clearPath();
      this.initVelocity();
    } else if(action == 2) {
      this.setMoveTarget(0, (int)this.tileX, (int)this.tileY);
    } else if(action == 3) {
      this.setMoveTarget(1, (int)inputAccumA, (int)inputAccumB);
    }

    // Action 4 keeps its running animation; every other action clears it.
    if(action != 4) {
      this.clearAnim();
    }

    this.state = action;
  }
  void drawSprite(Graphics graphics) {
    drawLayer(graphics, 0);
    drawShadow(graphics);
    drawFigure(graphics);
    drawByType(graphics);
    drawLayer(graphics, 1);
  }
  int getIconId() {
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
        ret = this.body.getIconColor();
      } else if(this.actorType == 10010) {
        ret = 8;
      } else {
        ret = 0;
      }
    } else {
      byte iconColor = 0;
      // Actors of type 10001 that are marked show color 4 before any stat check. Otherwise stat 18
      // picks the color: 60 or more gives 8, 30 or more gives 2, 4 or more gives 7, and 1 or more
      // gives 5.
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
        if(this.body.isExhausted()) {
          return 3;
        }

        if(this.body.isStunned()) {
          return 4;
        }

        if(this.body.isWeak()) {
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
  /**
   * Requests made while busy are dropped. Otherwise the id is stored in the static actionIndex and
   * state 12 is entered.
   */
  void queueAction(int actionId) {
    if(!(isBusy())) {
      actionIndex = actionId;
      this.setAction2(12);
    }

  }
  final void drawFocus(Graphics graphics) {
    int y = this.screenY + this.counters[2];
    if(this.blocked || this.linkedUnit == leader) {
      drawFullAlpha(graphics, y);
    }

  }
  final void clearPath() {
    this.aimOffset = null;
    this.pathIndex = -1;
    this.alive = false;
    this.animStep = 0;
  }

  void triggerEvent(int idx) {
    int eventId = CGame.lookupEvent(idx);
    if (eventId != -1) {
      queueCommand(3, eventId, -1, 0, 6);
    }
  }
  final void initVelocity() {
    this.aimTile = -1;
    if(this.tList == null) {
      this.tList = new int[2];
    }

  }

  /**
   * aimOffset holds (col, row) pairs and is walked from pathIndex down to 0. Tiles are 16 pixels,
   * and positions are pixels shifted left by 8.
   */
  void followPath() {
    if(this.pathIndex < 0) {
      this.clearPath();
    } else {
      int tileCol = (this.aimOffset[(this.pathIndex << 1) + 0] + 0);
      int tileRow = (this.aimOffset[(this.pathIndex << 1) + 1] + 0);
      // The sign-magnitude shift truncates toward zero. posX = -1 gives column 0, not -1.
      int curCol = (this.posX < 0?-1:1) * ((this.posX < 0?-this.posX:this.posX) >> 8) / 16;
      int curRow = (this.posY < 0?-1:1) * ((this.posY < 0?-this.posY:this.posY) >> 8) / 16;
      // After more than 500 units of accumulated frame time on one leg, the actor is snapped to
      // the tile centre. Tile 3 gives (3 * 16 + 8) << 8 = 14336.
      if(this.animStep > 500) {
        this.posX = ((tileCol * 16 + 8 < 0?-(tileCol * 16 + 8):tileCol * 16 + 8) << 8) * (tileCol * 16 + 8 < 0?-1:1);
        this.posY = ((tileRow * 16 + 8 < 0?-(tileRow * 16 + 8):tileRow * 16 + 8) << 8) * (tileRow * 16 + 8 < 0?-1:1);
        curRow = tileRow;
        curCol = tileCol;
      }

      if(tileCol == curCol && tileRow == curRow) {
        // Reaching the current tile moves to the previous pair. Past index 0 the path is cleared.
        this.pathIndex--;
        this.alive = false;
        this.animStep = 0;
        if(this.pathIndex < 0) {
          this.clearPath();
          return;
        }

        tileCol = (this.aimOffset[(this.pathIndex << 1) + 0] + 0);
        tileRow = (this.aimOffset[(this.pathIndex << 1) + 1] + 0);
      }

      // Heading is recomputed only at the start of a leg, as a unit step toward the next tile
      // scaled by body speed.
      if(!(this.alive)) {
        int stepX = tileCol - curCol > 0?1:tileCol - curCol == 0?0:-1;
        int stepY = tileRow - curRow > 0?1:tileRow - curRow == 0?0:-1;
        int speed = (this.body.getSpeed() < 0?-1:1) * ((this.body.getSpeed() < 0?-this.body.getSpeed():this.body.getSpeed()) << 8);
        int angle = GLLib.getAngle(stepX, stepY);
        this.velX = CGame.projectX(angle, speed);
        this.velY = CGame.projectY(angle, speed);
        this.alive = true;
      }

      this.posX += scaleByFrame(this.velX);
      this.posY += scaleByFrame(this.velY);
      // Moving right clamps to the last sub-pixel inside the tile. For tile 3 that is (64 << 8) -
      // 1 = 16383, which still maps to column 3, so the arrival test fires on the next frame.
      if(this.velX > 0 && this.posX >= (((tileCol + 1) * 16 < 0?-((tileCol + 1) * 16):(tileCol + 1) * 16) << 8) * ((tileCol + 1) * 16 < 0?-1:1)) {
        this.posX = (((tileCol + 1) * 16 < 0?-((tileCol + 1) * 16):(tileCol + 1) * 16) << 8) * ((tileCol + 1) * 16 < 0?-1:1) - 1;
      }

      // Moving left clamps to the tile's left edge. For tile 3 that is 48 << 8 = 12288.
      if(this.velX < 0 && this.posX < ((tileCol * 16 < 0?-(tileCol * 16):tileCol * 16) << 8) * (tileCol * 16 < 0?-1:1)) {
        this.posX = ((tileCol * 16 < 0?-(tileCol * 16):tileCol * 16) << 8) * (tileCol * 16 < 0?-1:1);
      }

      if(this.velY > 0 && this.posY >= (((tileRow + 1) * 16 < 0?-((tileRow + 1) * 16):(tileRow + 1) * 16) << 8) * ((tileRow + 1) * 16 < 0?-1:1)) {
        this.posY = (((tileRow + 1) * 16 < 0?-((tileRow + 1) * 16):(tileRow + 1) * 16) << 8) * ((tileRow + 1) * 16 < 0?-1:1) - 1;
      }

      if(this.velY < 0 && this.posY < ((tileRow * 16 < 0?-(tileRow * 16):tileRow * 16) << 8) * (tileRow * 16 < 0?-1:1)) {
        this.posY = ((tileRow * 16 < 0?-(tileRow * 16):tileRow * 16) << 8) * (tileRow * 16 >= 0?1:-1);
      }

      this.animStep += GLLib.frameTime;
    }
  }
}
