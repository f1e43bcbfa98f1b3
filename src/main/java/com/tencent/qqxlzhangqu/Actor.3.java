package com.tencent.qqxlzhangqu;
import java.util.Vector;

class Actor {
   public static byte[] sharedBytes;
   static int anchorX;
   static int anchorY;
   static int anchorWidth;
   static int anchorHeight;
   static SkillSprite pendingSkill;
   static int[][] slotTable;
   static int slotCount;
   static Actor leader;
   static Animation cameraView;
   static Actor[] nearbyUnits;
   static int actorCount;
   static int nearbyIndex;
   static boolean specialFlag;
   static int[] actionParams;
   static int[] actionTimers;
   static Actor focusUnit;
   static SkillSprite[] candidates;
   static int candidateCount;
   static int candidateIndex;
   static int queuedCount;
   public static Animator nodeState = new Animator();
   public static int frameCounter = 0;
   static Actor currentTarget = null;
   static int inputFlags = 0;
   static int[] slotValues = new int[5];
   static int pendingCount = 0;
   static boolean fireLatch = false;
   static int attackCounter = 0;
   static int actionCount = 0;
   static int activeLock = -1;
   static int[] slotCosts = new int[5];
   static SkillSprite[] slotItems = new SkillSprite[5];
   static boolean disabledFlag = false;
   static int idleSlot = -1;
   static Animation cursor = null;
   static boolean overlayFlag = false;
   static int selectionIndex = 0;
   static int bufferTick = 0;
   static int pointerId = -1;
   public int screenY;
   public byte[] buffer;
   public int readPos;
   public int writePos;
   public byte[] extraData;
   public int actionType;
   public int[] actionState;
   public byte[] cachedBytes;
   public boolean active;
   public Animator body;
   public int[] tList;
   public Animation sprite;
   public boolean visible;
   public Animation[] sprites;
   Actor parent;
   int flags2;
   public int actorType;
   public int facing;
   public int posX;
   public int posY;
   public boolean initialized;
   public int animFrame;
   public int[] counters;
   public int state;
   public int direction;
   public int animIndex;
   public Actor attached;
   public int iconIndex;
   public int screenX;
   public Stage listener = null;
   public int actionCodeA = -1;
   public int actionCodeB = -1;
   public int actionIndex2 = -1;
   public int actionSlot = 1;
   public int countdown = 0;
   public int aimTile = -1;
   public int moveType = -1;
   public String label = "";
   Animation bodySprite = null;

   int drawHealthBar(Graphics graphics, int y) {
      // The zero check keeps the division in the fill width from dividing by zero.
      if(this.body != null && this.body.getMaxHp() != 0) {
         ASprite hud = CGame.spriteBank[5];
         int barHeight = hud.l(25);
         hud.a(graphics, 25, this.screenX, y - barHeight, 0);
         hud.a(25, 0, CGame.moduleRect, 0);
         int fillX = CGame.moduleRect[0] + this.screenX;
         int fillY = CGame.moduleRect[1] + y - barHeight;
         // hit points are read as unsigned 32-bit values
         long hp = this.body.getHp() < 0 ? (this.body.getHp() & 0x7fffffff) + 2147483648L : this.body.getHp();
         long maxHp = this.body.getMaxHp() < 0 ? (this.body.getMaxHp() & 0x7fffffff) + 2147483648L : this.body.getMaxHp();
         // The product is taken in long so a large hp times the bar width cannot overflow; maxHp
         // is never zero here because of the check above. Example: width 40, hp 50, maxHp 200
         // gives a 10 pixel fill.
         graphics.b(fillX, fillY, (int)(CGame.moduleRect[2] * hp / maxHp), CGame.moduleRect[3]);
         hud.a(graphics, 26, this.screenX, y - barHeight, 0);
         CGame.resetClip(graphics);
         // Status icons are drawn only for the current target, and only when it is of type 20000.
         if(this == currentTarget && this.actorType == 20000 && this.body != null && this.body.statusIcons != null) {
            int iconOffset = hud.k(25);
            int rowY = -8;
            int iconX = 2;
            int iconCount = 0;

            // All 18 slots are scanned and empty ones are skipped, so the icons pack left to right
            // in steps of 9 pixels.
            for(int i = 0; i < 18; ++i) {
               MessageEntry icon = this.body.statusIcons[i];
               if(icon != null) {
                  icon.draw(graphics, CGame.moduleRect[0] + this.screenX + iconOffset + iconX, CGame.moduleRect[1] + y - barHeight + rowY);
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

         // Returns a y just above this bar with a 2 pixel gap, so a caller can stack further
         // elements above it.
         return y - barHeight - 2;
      } else {
         // Without a body or with a zero maximum nothing is drawn and y comes back unchanged.
         return y;
      }
   }

   int directionTo(Actor target, int mode) {
      int dx = target.posX - this.posX;
      int dy = target.posY - this.posY;
      return CGame.angleToDirection(GLLib.ev(dx, dy), mode);
   }

   public void update() {
      if(this.isSpecialKind()) {
         this.allocBuffers();
      }

      if(this.isPlayerType()) {
         this.initStats();
      }

      this.onHit();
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
         this.startType10005();
         break;
      case 10006:
         this.startType10006();
         break;
      case 10007:
         this.startType10007();
         break;
      case 10008:
         this.startType10008();
         break;
      case 10009:
         this.startType10009();
         break;
      case 10010:
         this.startType10010();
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
         this.startType20003();
         break;
      case 30000:
         this.startType30000();
         break;
      default:
         break;
      }
   }

   final void setMoveTarget(int type, int targetX, int targetY) {
      // The path is rebuilt only when the type or the target changes, so repeating the same target
      // every frame keeps the current path.
      if(this.moveType != type || this.tList[0] != targetX || this.tList[1] != targetY) {
         this.clearPath();
         this.initVelocity();
         this.moveType = type;
         this.tList[0] = targetX;
         this.tList[1] = targetY;
      }

   }

   void queueCommand(int mode, int textId, int value, int font, int style) {
      // Outside game state 7 nothing is queued.
      if(CGame.gameState == 7) {
         // positions are fixed-point with 8 fraction bits
         int signX = this.posX >= 0 ? 1 : -1;
         // Shifting the magnitude and restoring the sign rounds toward zero, unlike a plain >> 8
         // which rounds down. Example: posX -300 gives -1 pixel, not -2.
         int pixelX = signX * ((this.posX >= 0 ? this.posX : -this.posX) >> 8);
         int signY = this.posY >= 0 ? 1 : -1;
         int pixelY = signY * ((this.posY >= 0 ? this.posY : -this.posY) >> 8);
         // Type 20003 gets its popup 20 pixels further down.
         if(this.actorType == 20003) {
            pixelY += 20;
         }

         Stage stage = CGame.stage;
         // Positions go in as whole pixels because loadCommand shifts entries 2 and 3 back into
         // 8-bit fixed point.
         int[] params = new int[]{10005, 0, pixelX, pixelY, 11, 0, 101, font, -1, style, mode, textId, value, -1, -1, -30};
         Actor created = stage.addActor(params);
         if(created != null) {
            created.update();
         }
      }

   }

   void applyEffect(int level, int hp, int mp, long experience) {
      if(this.body != null) {
         this.body.level = level;
         this.body.experience = experience;
         this.body.setHp(hp);
         // Hp and mp are written as both current and maximum values, so the actor starts full.
         this.body.setMaxHp(hp);
         this.body.setMp(mp);
         this.body.setMaxMp(mp);
      }

      if(this == leader && CGame.isAutoPlay()) {
         CGame.autoPlayTimer = 300000L;
      }

      this.setAnimSet(1);
   }

   void chooseAction(int amount, int hitFlags, Actor source) {
      // Bits 16 and 32 suppress all text. Otherwise the first matching case wins, in order: bit 2,
      // bit 4, zero, gain, bit 8, source of type 20003, plain loss.
      if((hitFlags & 48) == 0) {
         if((hitFlags & 2) != 0) {
            this.queueCommand(3, 2191, -1, 3, 2);
         } else if((hitFlags & 4) != 0) {
            this.queueCommand(3, 1773, -1, 3, 2);
         } else if(amount == 0) {
            this.queueCommand(3, 1771, -1, 3, 2);
         } else if(amount > 0) {
            this.queueCommand(2, -1, amount, 3, 1);
         } else if((hitFlags & 8) != 0) {
            this.queueCommand(2, -1, amount, 4, 0);
         } else if(source != null && source.actorType == 20003) {
            this.queueCommand(2, -1, amount, 3, 4);
         } else {
            this.queueCommand(2, -1, amount, 3, 0);
         }

      }
   }

   void setFocus(int index, int slot, boolean flag) {
      this.actionIndex2 = index;
      this.actionSlot = slot;
      if(this.sprite != null) {
         this.sprite.setAnim(this.actionIndex2, this.actionSlot, flag);
      }

   }

   void showGain(int amount, long total, int reason) {
      if(amount != 0) {
         this.queueCommand(4, 1772, amount, 3, 3);
      }

      if(this.body != null) {
         this.body.gainTotal = total;
         if(this.actorType == 10000) {
            CGame.addGainText(amount, CGame.getText(646));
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

   void updateBounds(ASprite source) {
      source.a(5, -1, CGame.frameRect);
      this.counters[2] = CGame.frameRect[0];
      this.counters[3] = CGame.frameRect[1];
   }

   public void paint(Graphics graphics, int cameraX, int cameraY) {
      int signX = this.posX >= 0 ? 1 : -1;
      this.screenX = signX * ((this.posX >= 0 ? this.posX : -this.posX) >> 8) - cameraX;
      int signY = this.posY >= 0 ? 1 : -1;
      this.screenY = signY * ((this.posY >= 0 ? this.posY : -this.posY) >> 8) - cameraY;
      switch(this.actorType) {
      case 10000:
         this.paintType10000(graphics);
         break;
      case 10001:
         this.paintType10001(graphics);
         break;
      case 10005:
         this.paintType10005(graphics);
         break;
      case 10008:
         this.paintType10008(graphics);
         break;
      case 10010:
         this.paintType10010(graphics);
         break;
      case 20000:
         this.paintType20000(graphics);
         break;
      case 20001:
         this.paintType20001(graphics);
         break;
      case 20002:
         this.paintType20002(graphics);
         break;
      case 20003:
         this.paintType20003(graphics);
         break;
      case 30000:
         this.paintType30000(graphics);
         break;
      default:
         this.paintDefault(graphics);
         break;
      }
   }

   void setListener(Stage stage) {
      this.listener = stage;
   }

   void snapToUnit(Actor target) {
      if(target != null) {
         this.setDirectionTo(target.posX, target.posY);
      }

   }

   void handleHit(Actor source, int effectId, int hitFlags, int amount, boolean interrupt, boolean showEffect, boolean showText, boolean report) {
      // Bit 16 ignores the hit entirely; bit 1 turns the amount into a loss.
      if((hitFlags & 16) == 0) {
         int sign = (hitFlags & 1) != 0 ? -1 : 1;
         int change = sign * amount;
         // Reported only when the leader is the victim or the source, or when the source is the
         // leader's parent.
         if(report && (this == leader || source == leader || leader != null && leader.parent == source)) {
            CGame.reportHit(source, this, effectId, change, hitFlags);
         }

         if(showText) {
            this.chooseAction(change, hitFlags, source);
         }

         if(showEffect && effectId != -1) {
            this.playEffect(effectId);
         }

         if(change < 0 && interrupt && !this.isBusy() && this.isPlayerType()) {
            this.lateUpdate();
            this.finishAction2();
         }

         if(this.actorType == 10000 && source != null && change < 0 && !this.isBusy()) {
            CGame.onPlayerHurt();
         }

      }
   }

   void readHeader(byte[] data) {
      this.clearFrame();
      // The length is the byte at offset 11 times 8, plus 3, and the copy starts at that same
      // byte. Example: a count of 2 copies 19 bytes. data must hold at least 11 + size bytes or
      // the copy throws.
      int size = (GLLib.O(data, 11) & 255) * 8 + 1 + 2;
      // An existing array that is large enough is reused, so cachedBytes can be longer than the
      // bytes copied into it.
      if(this.cachedBytes == null || this.cachedBytes.length < size) {
         this.cachedBytes = null;
         this.cachedBytes = new byte[size];
      }

      System.arraycopy(data, 11, this.cachedBytes, 0, size);
   }

   void appendBytes(byte[] source, int offset, int length) {
      int available = this.availableBytes();
      // The buffer is replaced before the new data would reach its full length. It shrinks to 200
      // bytes once the content drops below 200.
      if(available + length >= this.buffer.length) {
         this.rotateData(GLLib.ex(this.buffer.length * 3 / 2, available + length + 1));
      } else if(available + length < 200 && this.buffer.length > 200) {
         this.rotateData(200);
      }

      // writePos moves only when the copy reports success, and it wraps modulo the buffer length,
      // so the buffer is used as a ring.
      if(GLLib.a(source, offset, this.buffer, this.writePos, length)) {
         this.writePos += length;
         this.writePos %= this.buffer.length;
      }

   }

   public void loadCommand(int[] params) {
      this.actorType = params[0];
      this.facing = params[1];
      int signX = params[2] >= 0 ? 1 : -1;
      // Multiplication binds tighter than the shift, so this equals params[2] << 8. Example: 5
      // becomes 1280 and -5 becomes -1280.
      this.posX = signX * (params[2] >= 0 ? params[2] : -params[2]) << 8;
      int signY = params[3] >= 0 ? 1 : -1;
      this.posY = signY * (params[3] >= 0 ? params[3] : -params[3]) << 8;
      if(this.listener != null) {
         this.listener.setTypeActive(this.actorType, true);
      }

      switch(this.actorType) {
      case 10000:
         this.loadType10000(params);
         break;
      case 10001:
         this.loadType10001(params);
         break;
      case 10003:
         this.loadType10003(params);
         break;
      case 10005:
         this.loadType10005(params);
         break;
      case 10006:
         this.loadType10006(params);
         break;
      case 10007:
         this.loadType10007(params);
         break;
      case 10008:
         this.loadType10008(params);
         break;
      case 10009:
         this.loadType10009(params);
         break;
      case 10010:
         this.loadType10010(params);
         break;
      case 20000:
         this.loadType20000(params);
         break;
      case 20001:
         this.loadType20001(params);
         break;
      case 20002:
         this.loadType20002(params);
         break;
      case 20003:
         this.loadType20003(params);
         break;
      case 30000:
         this.loadType30000(params);
         break;
      default:
         break;
      }

      if(this.actionCodeA != -1 && this.actionCodeB != -1) {
         CGame.bindActionCodes(this.actionCodeA, this.actionCodeB);
      }

   }

   boolean checkPath(int x, int y, int width, int height) {
      if(this.actorType == 10006) {
         int areaX = (x >= 0 ? 1 : -1) * (x >= 0 ? x : -x) << 8;
         int areaY = (y >= 0 ? 1 : -1) * (y >= 0 ? y : -y) << 8;
         int areaW = (width >= 0 ? 1 : -1) * (width >= 0 ? width : -width) << 8;
         int areaH = (height >= 0 ? 1 : -1) * (height >= 0 ? height : -height) << 8;
         this.active = CGame.isInArea(this.posX, this.posY, this.counters[0], this.counters[1], areaX, areaY, areaW, areaH);
      } else {
         // Outside type 10006 the area is widened by 120 pixels on each side horizontally and 100
         // vertically. Example: x 0 and width 320 span -120 to 440.
         int left = x - 120;
         int top = y - 100;
         int right = x + width + 120;
         int bottom = y + height + 100;
         this.active = CGame.isInBounds(this.posX, this.posY,
               (left >= 0 ? 1 : -1) * (left >= 0 ? left : -left) << 8,
               (top >= 0 ? 1 : -1) * (top >= 0 ? top : -top) << 8,
               (right >= 0 ? 1 : -1) * (right >= 0 ? right : -right) << 8,
               (bottom >= 0 ? 1 : -1) * (bottom >= 0 ? bottom : -bottom) << 8);
      }

      // The result is also kept in active, which canAct returns later.
      return this.active;
   }

   boolean canTarget(int skillId, Actor target) {
      boolean result = false;
      // Only types 10000, 20000, 20003 and 10001 can be targeted, and never while busy.
      if(target != null && (target.actorType == 10000 || target.actorType == 20000 || target.actorType == 20003 || target.actorType == 10001) && !target.isBusy()) {
         if(this.actorType == 10000) {
            // For the leader, an enabled skill needs a hidden target that has a body, and a type
            // 10001 target must be at least level 30. Any other skill needs a living target.
            if(SkillSprite.isEnabled(skillId)
                  ? !target.isHidden2() || target.body == null || target.actorType == 10001 && target.body.level < 30
                  : !target.isAlive()) {
               return result;
            }
         } else if(this.actorType != 10001 && this.actorType == 20000) {
         }

         result = true;
      }

      return result;
   }

   /**
    * A mask of 0 shows text 692 and an all-null item list shows text 693; both return false with
    * no state changed.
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

         // The hint shows only when the lock was not already 1, so repeated calls do not repeat
         // it.
         if(activeLock != 1 && CGame.isHintEnabled(7)) {
            CGame.showMessage(3, CGame.getText(2100));
         }

         activeLock = 1;
         focusUnit = null;
         actionCount = 0;
         idleSlot = mask;
         int found = 0;
         int bit = 0;

         for(int i = 0; i < CGame.objectTable.length; ++i) {
            if(CGame.objectTable[i] != null && CGame.objectTable[i][1] == 20000) {
               // Bit n of the mask selects the nth type-20000 entry in objectTable, counting only
               // those entries. Example: mask 5 takes the first and third. slotTable needs a row
               // for each selected entry.
               if((idleSlot & 1 << bit) != 0) {
                  slotTable[found][0] = CGame.objectX(i);
                  slotTable[found][1] = CGame.objectY(i);
                  ++found;
               }

               ++bit;
            }
         }

         slotCount = found;
         attackCounter = 0;
         int filled = 0;

         // items[0] to items[4] are read unconditionally, so items needs at least five entries.
         for(int i = 0; i < 5; ++i) {
            slotItems[i] = items[i];
            slotCosts[i] = slotItems[i] == null ? 0 : slotItems[i].getCost();
            if(slotItems[i] != null) {
               // Null items are skipped in candidates but still hold a zero cost in slotCosts.
               // Example: {a, null, b, null, null} gives candidates {a, b} and a count of 2.
               candidates[filled] = slotItems[i];
               ++filled;
            }
         }

         candidateCount = filled;
         candidateIndex = 0;
         setFlags(slotCosts, disabledFlag);
         return true;
      }

      CGame.showTextId(3, 692);
      return result;
   }

   boolean canAct(boolean flag) {
      // False for type -1, 10006, 10007 or flag 64; otherwise whatever checkPath last stored in
      // active.
      return this.actorType != -1 && this.actorType != 10006 && this.actorType != 10007 && !this.hasFlag(64) ? this.active : false;
   }

   final void initBattle() {
      this.body = CGame.playerData;
      // body must be bound first, because direction, facing and the saved position are read from
      // it.
      this.direction = this.body.direction;
      this.facing = this.body.facing;
      actionParams = new int[10];
      actionTimers = new int[10];
      this.actionType = -1;
      nearbyUnits = null;
      actorCount = 0;
      currentTarget = null;
      this.setAnimSet(0);
      cameraView = new Animation(CGame.spriteBank[3], 0, 0);
      this.clearPointer();
      this.onDeath3();
      int signX = this.body.savedX >= 0 ? 1 : -1;
      this.posX = signX * (this.body.savedX >= 0 ? this.body.savedX : -this.body.savedX) << 8;
      int signY = this.body.savedY >= 0 ? 1 : -1;
      this.posY = signY * (this.body.savedY >= 0 ? this.body.savedY : -this.body.savedY) << 8;
      this.resetBuffers();
      setTarget2(this.posX, this.posY);
      fireLatch = false;
      pendingSkill = null;
      this.initInput();
      resetSelection();
      this.clearPath();
      this.initVelocity();
      cursor = new Animation(CGame.spriteBank[5], 0, 0);
      cursor.playAnim(5, -1);
      if(pointerId != -1) {
         this.directionTo(this, CGame.getDirectionMode());
      }

      this.finishInit();
   }

   final void bindPlayer() {
      this.body = CGame.playerData;
   }

   void updateAll() {
      this.updateFrame();
      this.releaseChildren();
      updateTarget();
      this.decideAction();
      this.updateMovement();
      this.updateState();
      this.clearMotion();
      this.showOverlay();
      this.updateEffects();
      this.resetBuffers();
      this.updateCamera();
   }

   final void decideAction() {
      // Cleared first, so states 6, 7, 8, 10 or a busy actor publish no action this frame.
      actionParams[1] = -1;
      if(this.state != 6 && this.state != 7 && this.state != 8 && this.state != 10 && !this.isBusy()) {
         // While visible, the direction keys are ignored and only the command key is read.
         this.visible = this.state == 4 || this.state == 5 || this.state == 9 || this.isActionActive();
         Actor target = currentTarget;
         int action;
         int moveDir;
         // a held direction key selects a move; otherwise the command key decides
         readDirection: {
            if(!this.visible) {
               if(CGame.isKeyPressed(1)) {
                  // Only the first pressed key in the order 1, 4, 2, 3 is taken.
                  inputFlags = 1;
               } else if(CGame.isKeyPressed(4)) {
                  inputFlags = 2;
               } else if(CGame.isKeyPressed(2)) {
                  inputFlags = 4;
               } else if(CGame.isKeyPressed(3)) {
                  inputFlags = 8;
               }

               // The single set bit becomes the move direction: 1 gives 0, 2 gives 1, 4 gives 2
               // and 8 gives 3.
               for(moveDir = 0; moveDir < 4; ++moveDir) {
                  if((inputFlags & 1 << moveDir) != 0) {
                     action = 0;
                     break readDirection;
                  }
               }
            }

            // Reached only when no direction bit is set, so a move and a command never apply
            // together.
            moveDir = -1;
            action = -1;
         }

         if(action == -1) {
            int command = CGame.getCommand();
            switch(command) {
            case 5:
               if(target != null && !this.visible && target == CGame.selectedActor) {
                  if(target.isHidden2()) {
                     if(activeLock == 0 && focusUnit == target || this.isActionBlocked()) {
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
               if(Animator.hasShortcut(command - 8) && (GameSprite.mapCategory(Animator.shortcutItem(command)) == 2 || !this.visible)) {
                  int check = Animator.checkShortcut(command - 8, target);
                  if(check == 0) {
                     if(Animator.shortcutType(command - 8) == 4) {
                        // command becomes the shortcut slot 0 to 4 before the shortcut is fetched.
                        command -= 8;
                        pendingSkill = (SkillSprite)Animator.getShortcut(command);
                        if(!this.isActionBlocked()) {
                           action = 1;
                        }
                     }
                     break;
                  }

                  // A nonzero check result is passed to triggerEvent and no action is taken.
                  this.triggerEvent(check);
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

         // Menu and screen actions are handled here and cleared to -1, so they never reach
         // actionParams.
         if(action == 3) {
            this.nextTarget();
            action = -1;
         } else if(action == 16) {
            CGame.openMenu(0, 0, 320);
            action = -1;
         } else if(action == 10) {
            Animator.openPanel();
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
               CGame.showMessage(3, CGame.getText(694));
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

         // Moving and engaging clear any pending mission. Action 1 keeps the selection, since the
         // chosen skill is still in use.
         if(action == 0 || action == 1 || action == 2 || action == 4 || action == 5 || action == 8) {
            Mission.clearPending();
            if(action != 1) {
               resetSelection();
            }
         }

         if(action == 5) {
            this.attackTarget(target);
            action = -1;
         }

         // Action 2 is dropped while in state 11.
         if(action == 2 && this.state == 11) {
            action = -1;
         }

         // With nothing chosen, while idle in state 0 under an active lock, a skill is tried on
         // focusUnit automatically.
         if(action == -1 && !this.visible && activeLock != -1 && focusUnit != null && this.state == 0) {
            target = focusUnit;
            SkillSprite skill = this.findFreeOwner(target);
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
            // A skill whose target mode is not 1 is aimed at the leader.
            if(pendingSkill.getTargetMode() != 1) {
               target = leader;
            }

            // The range is in 16-pixel units and is stored in fixed point. Example: range 3 is 48
            // pixels, stored as 12288.
            int range = pendingSkill.getRange() * 16;
            actionParams[2] = range << 8;
            actionParams[5] = target.actorType;
            actionParams[6] = target.facing;
            break;
         case 2:
            // 8192 is 32 pixels in 8-bit fixed point.
            actionParams[2] = 8192;
            actionParams[3] = target.actorType;
            actionParams[4] = target.facing;
            break;
         case 4:
            actionParams[2] = 8192;
            actionParams[3] = target.actorType;
            actionParams[4] = target.facing;
            break;
         default:
            break;
         }

      }
   }
}
