/*
 * Holds one character's state and, in static fields, the local player's bag, storage, learned
 * skills, two-page shortcut bar, quest list, cooldowns and visit flags. Each read* method decodes
 * one block of a server packet from a byte array at an offset and returns the offset just past
 * what it used, so callers chain them; readBasicAndWorn, for example, feeds readBasic into
 * readWornPieces into readEquipment. update ticks buffs and the ride cooldown every frame, and it
 * ticks the shared cooldowns only for the leader's body (Actor.leader.body). Display code reads
 * numbered fields through getDisplayText and the overhead text through buildInfoText, which is
 * cached until invalidateInfo sets bit 9 of stateFlags. Shortcut slots keep both a widget and its
 * id so they can be rebound whenever the bag or skill lists are reloaded.
 */
package com.tencent.qqxlzhangqu;

class Animator {
    /**
     * Remaining time per cooldown entry, in the same unit as GLLib.frameTime. updateCooldowns
     * lowers the values and clamps them at 0, and an entry counts as ready once it is 0 or below.
     * Null until assigned elsewhere, and every reader here checks for null first.
     */
    static int[] cooldowns;
    /**
     * Eight rows of five ints, recreated by readFull and filled row by row by readRecord (type
     * byte, three ints and a byte in column order 0 to 4). getRecordValue and setRecordValue
     * tolerate a null table or row.
     */
    static int[][] records;
    /**
     * Names parallel to records, one per row index; readRecord fills them from the packet and
     * loadRecordNames fills rows 0 to 2.
     */
    static String[] recordNames;
    /**
     * Quest list of fixed size (10 when resetQuests creates it). Empty slots are null, and the
     * list is searched linearly by missionId.
     */
    static Mission[] quests;
    /**
     * The four byte-sized values below come either in pairs from setPrimaryPair and
     * setSecondaryPair or all four at once from one packed int in readFull.
     */
    static int primaryLow;
    static int primaryHigh;
    static int secondaryLow;
    static int secondaryHigh;
    /**
     * Bit set tested by hasModeFlag and changed bit by bit through enableFlag and disableFlag;
     * resetAll zeroes it.
     */
    static int modeFlags;
    /**
     * Set by readUnionInfo, which calls CGame.onUnionChanged only when the type or the level
     * changes. unionType 0 makes getDisplayText return null for fields 68 to 73.
     */
    static int unionType;
    static int unionLevel;
    static int unionValue;
    static int unionBonus;
    static int unionExtra;
    static boolean synced;
    /**
     * One byte per visit index, sized CGame.visitCapacity by readTitleAndVisits. visitedCount
     * follows the number of set bytes through markVisited and unmarkVisited; resetAll sets the
     * array back to null.
     */
    static byte[] visitedFlags;
    static int visitedCount;
    /**
     * Bag contents by slot index. Only the first CGame.bagCount slots are in use (see isBagFull),
     * and the count and lookup helpers below scan all 200.
     */
    static CWidgetBase[] bagSlots = new CWidgetBase[200];
    static CWidgetBase[] storageSlots = new CWidgetBase[200];
    /**
     * Filled by readLearnedSkills; findSpriteById searches it for category 4 ids and
     * findLearnedSkill for any id.
     */
    static SkillSprite[] learnedSkills = new SkillSprite[20];
    // Two pages of five shortcut slots each.
    static CWidgetBase[] shortcuts = new CWidgetBase[10];
    /**
     * Item id per slot, kept so that refreshShortcuts and restoreStack can rebind slots after
     * the item lists change. 0 means empty.
     */
    static int[] shortcutIds = new int[10];
    /**
     * Current shortcut page, 0 or 1. Slot s of page p is shortcuts[p * 5 + s].
     */
    static int page = 0;
    /**
     * Indexed by rangeIndex. getCurrentRangeValue falls back to 1 when the index is outside 0 to
     * 3, and the value picks the color of the name and range title.
     */
    static final int[] rangeValues = {3, 4, 6, 25};
    /**
     * Text ids of the range titles, indexed by rangeIndex with entry 0 as the fallback.
     */
    static final int[] titleIds = {1298, 1299, 1300, 1301};
    static final int[][] rangeTable = {{18, 22}, {23, 27}, {28, 32}};
    /**
     * Text ids picked by nameSlot in getNameText, with entry 0 as the fallback.
     */
    static final int[] nameIds = {1293, 1294, 1295, 1296, 1297};
    /**
     * rangeTypes and descIds are both indexed by descIndex; getRangeType falls back to 1 and
     * getDescText to descIds[0].
     */
    static final int[] rangeTypes = {1, 2};
    static final int[] descIds = {1362, 1363};
    /**
     * Indexed by jobId in getRankRangeValue, so that call needs a jobId of 0 to 2.
     */
    static int[] rankRange = new int[3];
    /**
     * Set back to -1 by resetQuests.
     */
    static int lastMissionIndex = -1;
    /**
     * The mask that produced the cached infoText; buildInfoText rebuilds the text whenever it is
     * called with another mask.
     */
    int infoMask;
    int kind;
    int subKind;
    int jobId;
    /**
     * experience and experienceMax feed field 44 of getDisplayText as a ratio scaled by 10000.
     */
    long experience;
    long experienceMax;
    int level;
    int faceId;
    /**
     * Bits 0 and 1 hold the status mode (setStatusMode), bits 11 to 16 the group mask 0x1f800
     * (setStatusGroup), and the other bits are read singly through getStatusBit. readFull replaces
     * the whole word.
     */
    int statusBits;
    int teamId;
    int honor;
    int rankPosition;
    int rankState;
    int titleStyle;
    String titleText;
    int friendCount;
    int reputation;
    int titleKey;
    int contribution;
    String mentorName;
    String partnerName;
    String[] friendNames;
    int pointsPrimary;
    int pointsSecondary;
    int spawnY;
    int sceneId;
    SkillSprite[] goods;
    int[] goodsValues;
    /** Each goods' id (the shop list names it; only category 4 goods get a sprite). */
    int[] goodsIds;
    int[] goodsPrices;
    int[] goodsStock;
    Skill[] outfit;
    int goodsCount;
    int goodsCapacity;
    int goodsMode;
    int rankInfo1;
    int rankInfo2;
    int appearance1;
    int appearance2;
    int appearance3;
    int rankInfo3;
    int rankInfo4;
    int merit;
    int spareValue1;
    int prestige;
    int charm;
    int currencyPrimary;
    int currencySecondary;
    int nameRef;
    int attrExtra1;
    int attrExtra2;
    int spareValue2;
    int spareValue3;
    int rideCooldown;
    /**
     * 13 slots indexed by Role.slotOf. readWornPieces and readWornPieceDetails recreate the array,
     * so pieces from an earlier packet do not remain.
     */
    Role[] wornPieces;
    /**
     * Five slots indexed by Skill.slotOf, with slot 4 serving as the mount in getMount.
     */
    Skill[] equipment;
    /**
     * 18 fixed slots, null when there are no buffs. addBuff fills the first free slot, so order
     * follows arrival.
     */
    MessageEntry[] buffs;
    /**
     * Packed unlock flags read from the most significant bit down, with bit index + 1 standing for
     * entry index (see isUnlocked).
     */
    int[] unlockBits;
    int posX;
    int posY;
    int spawnX;
    private int timeValue;
    private int descIndex;
    private int descPercent;
    int extraValue;
    int rankInfo5;
    int rankInfo6;
    int rankInfo7;
    int rankInfo8;
    int rankInfo9;
    int rankInfo10;
    String guildName;
    int guildScore;
    int guildLevel;
    int guildRank;
    String guildMotto;
    int[] allyGuilds;
    /**
     * Bits used here: 8 set by setTitleKey, 9 info text dirty, 10 refresh pending, 12 extra hint
     * shown, 13 and 14 appearance recompute and apply, 15 and 16 outfit recompute and apply.
     */
    private int stateFlags;
    private int bonusValue;
    private int rangeIndex;
    private int percentValue;
    private int nameSlot;
    int slotIndex;
    int spareValue4;
    /**
     * Key passed to CGame.getInfoMode; while that returns a mode other than -1, buildInfoText
     * skips its cache.
     */
    int refId;
    // Record id of an object or NPC body (Actor type 20001) and the sprite chosen for its model.
    int typeId;
    int spriteId;
    // Set by Actor's record parsers: direction (low 2 bits of the flag byte), actor id, side, data
    // type, spawn direction, VIP level, running gain total and the type label drawn over an object.
    int direction;
    int actorId;
    int faction;
    int typeIndex;
    int spawnDir;
    int vipLevel;
    long gainTotal;
    String label;
    boolean locked;
    boolean selectable = true;
    // Text id of an object's record name, its skill type and action time (Actor's type tables).
    int nameId;
    int skillType;
    int actionTime;
    // Portal data (Actor.warpTo): source, variant and stage table index of the target scene.
    int sourceId;
    int variant;
    int sceneIndex;
    // Sync packet type 7 of another character: animation, mirroring and frame.
    int anim;
    boolean flipped;
    int frame;
    boolean knockedOut;
    boolean changed;
    static int step;
    String name;
    String infoText;
    int infoHeight;
    int infoWidth;
    boolean marked = false;
    /**
     * When true, field 44 shows the raw experience value instead of the ratio to experienceMax.
     */
    boolean showRawExperience = false;
    int spareIndex1 = -1;
    int spareIndex2 = -1;
    int spareIndex3 = -1;
    /**
     * Cursor and remaining time for getDisplayedBuff's one-second rotation; updateBuffs lowers the
     * timer.
     */
    int buffCycleIndex = 0;
    int buffCycleTimer = 0;
    /**
     * 37 stat slots. Indices 0, 2, 24 and 26 each use the next slot for their high 16 bits, and
     * the rest are single shorts.
     */
    short[] attributes = new short[37];
    /**
     * Outfit look used by getOutfitId when no outfit piece is set; only 0 to 29 is accepted there.
     */
    private int outfitId = -1;
    /**
     * -1 until readRanking sets it.
     */
    int rankScore = -1;
    int guildId = 0;
    int guildRole = 0;
    /**
     * 5 x 5 tables of id and value, with -1 for empty. Rows come from readSlotTable (packet row
     * number minus 21) and columns from the entry order.
     */
    short[][] slotIds = null;
    short[][] slotValues = null;
    /**
     * Ten appearance parts computed by CGame.computeAppearance, where -1 means none. Created
     * lazily in updateAppearance.
     */
    byte[] appearanceParts = null;
    /**
     * Five resource counters. readResources sets all five, index 3 and 4 from one packed int.
     */
    int[] resources = new int[5];

    /**
     * Starts both slot tables at -1 in every cell, so a fresh character has no slot entries.
     */
    Animator() {
        resetSlotTables();
    }

    /**
     * Pre-increments and then takes modulo 2, so the page alternates 0, 1, 0.
     */
    static final void togglePage() {
        page = ++page % 2;
    }

    static final void setModeFlags(int flags) {
        modeFlags = flags;
    }

    /**
     * Rebinds all ten slots from the remembered ids, so a slot whose item is no longer in the bag
     * or skill list ends up null.
     */
    static void refreshShortcuts() {
        for (int i = 0; i < 10; i++) {
            shortcuts[i] = findSpriteById(shortcutIds[i]);
        }
    }

    /**
     * True when any bit of flag is set in modeFlags.
     */
    static final boolean hasModeFlag(int flag) {
        return (modeFlags & flag) != 0;
    }

    /**
     * Reads a 4-byte quest id and, for a known quest, a 1-byte state. State 5 is reported through
     * setQuestStatus with status 1, and other states are stored silently. For an unknown id the
     * returned offset is offset + 4.
     */
    static int readQuestState(byte[] data, int offset) {
        int questId = GLLib.readInt(data, offset);
        int pos = offset + 4;
        int index = findQuestIndex(questId);
        if (index != -1) {
            Mission quest = quests[index];
            quest.state = GLLib.readUByte(data, pos);
            pos++;
            if (quest.state == 5) {
                setQuestStatus(quest, 1);
            }
        }
        return pos;
    }

    /**
     * Same 5-byte layout as readQuestState, but any state of a known quest is reported: 5 as
     * status 1, everything else as status 3.
     */
    static int readQuestUpdate(byte[] data, int offset) {
        int questId = GLLib.readInt(data, offset);
        int pos = offset + 4;
        int index = findQuestIndex(questId);
        int next = pos + 1;
        // The state byte of an unknown quest is skipped.
        if (index == -1) {
            return next;
        }
        Mission quest = quests[index];
        quest.state = GLLib.readUByte(data, pos);
        if (quest.state == 5) {
            setQuestStatus(quest, 1);
        } else {
            setQuestStatus(quest, 3);
        }
        return next;
    }

    /**
     * Splits a 16-bit value into two bytes; for example 0x0305 gives primaryLow 5 and primaryHigh
     * 3.
     */
    static void setPrimaryPair(int packed) {
        primaryLow = packed & 0xff;
        primaryHigh = packed >> 8 & 0xff;
    }

    static void setSecondaryPair(int packed) {
        secondaryLow = packed & 0xff;
        secondaryHigh = packed >> 8 & 0xff;
    }

    /**
     * Sets the flag only for a positive id that is not yet marked, so visitedCount grows once per
     * id; nothing happens before readTitleAndVisits creates the array.
     */
    static void markVisited(int id) {
        if (visitedFlags != null && id > 0 && visitedFlags[CGame.visitIndex(id)] == 0) {
            visitedFlags[CGame.visitIndex(id)] = 1;
            visitedCount++;
        }
    }

    /**
     * Mirror of markVisited: it decrements visitedCount only when the flag was set.
     */
    static void unmarkVisited(int id) {
        if (visitedFlags != null && id > 0 && visitedFlags[CGame.visitIndex(id)] != 0) {
            visitedFlags[CGame.visitIndex(id)] = 0;
            visitedCount--;
        }
    }

    /**
     * Takes an array index, not an id; markVisited converts ids with CGame.visitIndex first.
     * Out-of-range indices return false.
     */
    static boolean isVisited(int index) {
        return visitedFlags != null && index >= 0 && index < CGame.visitCapacity && visitedFlags[index] > 0;
    }

    /**
     * Slot index is pageIndex * 5 + slot (page 1, slot 2 is index 7). The slot must hold a widget,
     * which hasSlot tests.
     */
    static final int checkSlotUse(int pageIndex, int slot, Actor actor) {
        return shortcuts[pageIndex * 5 + slot].canUse(actor);
    }

    static final int checkCurrentSlotUse(int slot, Actor actor) {
        return checkSlotUse(page, slot, actor);
    }

    /**
     * Lets the quest count owned items in the bag before it is stored, and counts main quests in
     * CGame.mainQuestCount. The list needs a free slot, since findFreeQuestSlot's index is used
     * directly.
     */
    static int addQuest(Mission quest) {
        int index = findFreeQuestSlot();
        quest.countOwnedItems(bagSlots);
        if (quest.isMain()) {
            CGame.mainQuestCount++;
        }
        quests[index] = quest;
        return index;
    }

    /**
     * Clears the player-wide statics: pairs, mode flags, visit flags, bag, storage, learned skills
     * and both shortcut widgets and ids. resetGame calls this and also clears quests and other
     * classes' state.
     */
    static void resetAll() {
        primaryLow = 0;
        secondaryLow = 0;
        modeFlags = 0;
        synced = false;
        visitedFlags = null;
        visitedCount = 0;
        clearBagSlots();
        clearStorageSlots();
        clearLearnedSkills();
        resetShortcuts(true);
    }

    /**
     * Keeps the id with the widget so refreshShortcuts and restoreStack can rebind the slot later;
     * null stores id 0.
     */
    static final void setShortcut(int index, CWidgetBase item) {
        shortcuts[index] = item;
        shortcutIds[index] = item == null ? 0 : item.getId();
    }

    /**
     * Each slot pointing at this exact stack object is moved to another bag stack of the same id
     * that still has points. If there is none, findStack returns null and the slot is emptied,
     * while its remembered id stays.
     */
    static void replaceUsedStack(Skill2 item) {
        if (item != null && item.isSkill2()) {
            for (int i = 0; i < shortcuts.length; i++) {
                if (shortcuts[i] == item) {
                    shortcuts[i] = findStack(item.getId());
                }
            }
        }
    }

    static void setQuestStatus(Mission quest, int status) {
        Mission.dispatchAction(quest, status, 0);
    }

    /**
     * Fills the first empty slot of the ten, across both pages. When every slot is taken the item
     * is not placed.
     */
    static final void addShortcut(CWidgetBase item) {
        for (int i = 0; i < 10; i++) {
            if (shortcuts[i] == null) {
                setShortcut(i, item);
                break;
            }
        }
    }

    /**
     * Always clears the widgets. With withIds the remembered ids become -1 as well, so
     * refreshShortcuts has nothing to rebind.
     */
    static void resetShortcuts(boolean withIds) {
        CGame.resetItems(shortcuts);
        if (withIds) {
            CGame.fill(shortcutIds, -1);
        }
    }

    /**
     * Side quests get the event first, then main quests, unless event[4] is 1, in which case main
     * quests do not see it. dispatchItemEvent leaves event[4] at 0, so its events reach both.
     */
    static void dispatchQuestEvent(int[] event) {
        int i = 0;
        for (int k = 0; k < quests.length; k++) {
            if (quests[k] != null && !quests[k].isMain()) {
                quests[k].handleUpdate(event);
            }
        }
        if (event[4] != 1) {
            for (; i < quests.length; i++) {
                if (quests[i] != null && quests[i].isMain()) {
                    quests[i].handleUpdate(event);
                }
            }
        }
    }

    /**
     * pageIndex * 5 + slot, as in checkSlotUse.
     */
    static final boolean hasSlot(int pageIndex, int slot) {
        return shortcuts[pageIndex * 5 + slot] != null;
    }

    /**
     * Counts entries at 0 or below; returns 0 when cooldowns is null.
     */
    static int countReadyCooldowns() {
        int count = 0;
        if (cooldowns != null) {
            int ready = 0;
            for (; count < cooldowns.length; count++) {
                if (isCooldownReady(count)) {
                    ready++;
                }
            }
            count = ready;
        }
        return count;
    }

    /**
     * -1 for a null table or an out-of-range index, so callers can tell a missing entry from an
     * expired one (0 or below).
     */
    static int getCooldown(int index) {
        return cooldowns != null && index < cooldowns.length && index >= 0 ? cooldowns[index] : -1;
    }

    static boolean isCooldownReady(int index) {
        return cooldowns != null && index < cooldowns.length && index >= 0 && cooldowns[index] <= 0;
    }

    static int getRangeValue(int index) {
        return index >= 0 && index < rangeValues.length ? rangeValues[index] : 1;
    }

    /**
     * Out-of-range indices fall back to the first name id instead of failing.
     */
    static String getNameText(int index) {
        return index >= 0 && index < nameIds.length ? CGame.getString(nameIds[index]) : CGame.getString(nameIds[0]);
    }

    /**
     * Returns the first slot whose missionId matches, or -1.
     */
    static int findQuestIndex(int questId) {
        for (int i = 0; i < quests.length; i++) {
            if (quests[i] != null && quests[i].missionId == questId) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Shifts every later slot one place to the left over the removed one and clears the last slot,
     * keeping the remaining order. It returns the index of that cleared last slot (9 for ten
     * slots), or -1 for an unknown id.
     */
    static int removeQuest(int questId) {
        int index = findQuestIndex(questId);
        if (index == -1) {
            return -1;
        }
        if (quests[index].isMain()) {
            CGame.mainQuestCount--;
        }
        for (; index < quests.length - 1; index++) {
            quests[index] = quests[index + 1];
        }
        quests[quests.length - 1] = null;
        return quests.length - 1;
    }

    /**
     * The slot must hold a widget, as in checkSlotUse.
     */
    static final int getSlotCount(int pageIndex, int slot) {
        return shortcuts[pageIndex * 5 + slot].getDisplayCount();
    }

    /**
     * resetAll runs first, then item use counts, timers and actors are reset, and the quest list
     * is emptied last.
     */
    static void resetGame() {
        resetAll();
        Skill2.resetUseCounts();
        Skill2.resetTimers();
        Actor.resetAll();
        resetQuests();
    }

    /**
     * Only mode 0 creates an event. The array is type 1, item id, amount, 1, 0 in index 4 (so main
     * quests receive it) and a 0 or 1 from bit 8 of flags. For example, itemId 12, amount 3, flags
     * 8 gives {1, 12, 3, 1, 0, 1}.
     */
    static void dispatchItemEvent(int itemId, int amount, int mode, int flags) {
        if (mode == 0) {
            int[] event = new int[6];
            event[0] = 1;
            event[1] = itemId;
            event[2] = amount;
            event[3] = 1;
            event[5] = (flags & 8) == 0 ? 0 : 1;
            dispatchQuestEvent(event);
        }
    }

    /**
     * Puts a stack back only into empty slots whose remembered id equals its id, which undoes
     * replaceUsedStack emptying them.
     */
    static void restoreStack(Skill2 item) {
        if (item != null && item.isSkill2()) {
            for (int i = 0; i < 10; i++) {
                if (shortcuts[i] == null && shortcutIds[i] == item.getId()) {
                    shortcuts[i] = item;
                }
            }
        }
    }

    /**
     * Creates the ten-slot list on first use, empties it, and resets the main-quest count and the
     * pending missions together so they stay consistent.
     */
    static void resetQuests() {
        if (quests == null) {
            quests = new Mission[10];
        }
        for (int i = 0; i < quests.length; i++) {
            quests[i] = null;
        }
        lastMissionIndex = -1;
        CGame.mainQuestCount = 0;
        Mission.clearPending();
    }

    static int findFreeQuestSlot() {
        for (int i = 0; i < quests.length; i++) {
            if (quests[i] == null) {
                return i;
            }
        }
        return -1;
    }

    /**
     * First quest in state 5, the state readQuestState reports as status 1.
     */
    static int findCompletedQuest() {
        for (int i = 0; i < quests.length; i++) {
            if (quests[i] != null && quests[i].state == 5) {
                return i;
            }
        }
        return -1;
    }

    static int countQuests() {
        int count = 0;
        for (int i = 0; i < quests.length; i++) {
            if (quests[i] != null) {
                count++;
            }
        }
        return count;
    }

    static final CWidgetBase getShortcut(int pageIndex, int slot) {
        return shortcuts[pageIndex * 5 + slot];
    }

    static void clearLearnedSkills() {
        CGame.resetItems(learnedSkills);
    }

    /**
     * Index of the first equal entry in CGame.friendNames, or -1; text must be non-null because
     * equals is called on it.
     */
    static int indexOfName(String text) {
        if (CGame.friendNames != null) {
            for (int i = 0; i < CGame.friendNames.length; i++) {
                if (text.equals(CGame.friendNames[i])) {
                    return i;
                }
            }
        }
        return -1;
    }

    static void clearBagSlots() {
        CGame.resetItems(bagSlots);
    }

    static void clearStorageSlots() {
        CGame.resetItems(storageSlots);
    }

    /**
     * One count byte, then each skill record is decoded by CGame.readLearnedSkill into slot i,
     * which returns the next offset.
     */
    static int readLearnedSkills(byte[] data, int offset) {
        int pos = offset + 1;
        int count = GLLib.readUByte(data, offset);
        for (int i = 0; i < count; i++) {
            pos = CGame.readLearnedSkill(learnedSkills, i, data, pos);
        }
        return pos;
    }

    /**
     * The three group readers differ only in the group kind passed to CGame.readGroup: 1 friends,
     * 2 members, 3 applicants.
     */
    static int readFriendNames(byte[] data, int offset) {
        return CGame.readGroup(data, offset, 1);
    }

    static int readMemberNames(byte[] data, int offset) {
        return CGame.readGroup(data, offset, 2);
    }

    static int readApplicantNames(byte[] data, int offset) {
        return CGame.readGroup(data, offset, 3);
    }

    /**
     * 10 bytes: type byte, level byte, value int and bonus int. The old type and level are saved
     * first so the change check can compare them.
     */
    static int readUnionInfo(byte[] data, int offset) {
        int oldType = unionType;
        int oldLevel = unionLevel;
        unionType = GLLib.readUByte(data, offset);
        int pos = offset + 1;
        unionLevel = GLLib.readUByte(data, pos);
        pos++;
        unionValue = GLLib.readInt(data, pos);
        pos += 4;
        unionBonus = GLLib.readInt(data, pos);
        pos += 4;
        if (oldType != unionType || oldLevel != unionLevel) {
            CGame.onUnionChanged();
        }
        return pos;
    }

    /**
     * The first byte sets CGame.bagCount, and the items follow.
     */
    static int readBagSlots(byte[] data, int offset) {
        CGame.bagCount = GLLib.readUByte(data, offset);
        return CGame.readItems(bagSlots, data, offset + 1, 0, 2);
    }

    static final boolean hasCurrentSlot(int slot) {
        return hasSlot(page, slot);
    }

    static final int getCurrentSlotCount(int slot) {
        return getSlotCount(page, slot);
    }

    /**
     * Same form as readBagSlots, for storage and CGame.storageCount.
     */
    static int readStorageSlots(byte[] data, int offset) {
        CGame.storageCount = GLLib.readUByte(data, offset);
        return CGame.readItems(storageSlots, data, offset + 1, 1, 0);
    }

    /**
     * One count byte, then three bytes per entry: slot byte and 16-bit id. Slots of 10 or more are
     * read and skipped, so the cursor still advances past them. Only ids are stored, and
     * refreshShortcuts binds the widgets.
     */
    static int readShortcutIds(byte[] data, int offset) {
        int pos = offset + 1;
        int count = GLLib.readUByte(data, offset);
        for (int i = 0; i < count; i++) {
            int slot = GLLib.readUByte(data, pos);
            pos++;
            int id = GLLib.readUShort(data, pos);
            pos += 2;
            if (slot < 22 && slot < 10) {
                shortcutIds[slot] = id;
            }
        }
        return pos;
    }

    static final CWidgetBase getCurrentShortcut(int slot) {
        return getShortcut(page, slot);
    }

    /**
     * Keys 8 to 12 map to slots 0 to 4 of the current page (key 10 is slot 2). An empty slot gives
     * 0 and any other key gives -1.
     */
    static final int getShortcutId(int key) {
        int id;
        if (key >= 8 && key <= 12) {
            CWidgetBase item = getCurrentShortcut(key - 8);
            id = item == null ? 0 : item.getId();
        } else {
            id = -1;
        }
        return id;
    }

    /**
     * Skips a count byte followed by that many bytes and returns the offset after them.
     */
    static int skipBytes(byte[] data, int offset) {
        int pos = offset + 1;
        int count = GLLib.readUByte(data, offset);
        int i = 0;
        while (i < count) {
            GLLib.readByte(data, pos);
            i++;
            pos++;
        }
        return pos;
    }

    /**
     * Creates a Mission in each free slot until total quests are added or the list runs out of
     * slots, reading the record and its body back to back. Records beyond the free slots are not
     * read, so the returned offset stops after the last one read.
     */
    static int readQuests(byte[] data, int offset) {
        int total = GLLib.readUByte(data, offset);
        int pos = offset + 1;
        int added = 0;
        for (int i = 0; i < quests.length && added != total; i++) {
            if (quests[i] == null) {
                quests[i] = new Mission();
                added++;
                int next = quests[i].readRecord(data, pos);
                pos = quests[i].readBody(data, next);
                quests[i].refresh();
                if (quests[i].isMain()) {
                    CGame.mainQuestCount++;
                }
            }
        }
        return pos;
    }

    // Condition 10 of a list: the bag slot at the list's selected index holds an item.
    static boolean isItemSelected(int index) {
        return index >= 0 && index < bagSlots.length && bagSlots[index] != null;
    }

    // Condition 11 of a list: the selected bag slot if it holds an equipment piece that can still
    // be enhanced, else -1.
    static int findAdvanceIndex(int index) {
        return isItemSelected(index) && bagSlots[index].isRole() && ((Role) bagSlots[index]).isUpgradable() ? index : -1;
    }

    /**
     * First bag stack with this id that still has points above 0; empty stacks are skipped.
     */
    static Skill2 findStack(int id) {
        for (int i = 0; i < bagSlots.length; i++) {
            if (bagSlots[i] != null && bagSlots[i].isSkill2() && bagSlots[i].getId() == id
                    && ((Skill2) bagSlots[i]).getPoints() > 0) {
                return (Skill2) bagSlots[i];
            }
        }
        return null;
    }

    /**
     * Like findStack but matches on getKindValue and returns the bag index, or -1.
     */
    static int findStackIndexByKind(int kindId) {
        for (int i = 0; i < bagSlots.length; i++) {
            if (bagSlots[i] != null && bagSlots[i].isSkill2() && ((Skill2) bagSlots[i]).getKindValue() == kindId
                    && ((Skill2) bagSlots[i]).getPoints() > 0) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Adds up points over every matching stack; two stacks of kind 5 with 3 and 4 points give 7.
     */
    static int countByKind(int kindId) {
        int total = 0;
        for (int i = 0; i < bagSlots.length; i++) {
            if (bagSlots[i] != null && bagSlots[i].isSkill2() && ((Skill2) bagSlots[i]).getKindValue() == kindId
                    && ((Skill2) bagSlots[i]).getPoints() > 0) {
                total += ((Skill2) bagSlots[i]).getPoints();
            }
        }
        return total;
    }

    /**
     * Same sum as countByKind, matched by item id.
     */
    static int countById(int id) {
        int total = 0;
        for (int i = 0; i < bagSlots.length; i++) {
            if (bagSlots[i] != null && bagSlots[i].isSkill2() && bagSlots[i].getId() == id
                    && ((Skill2) bagSlots[i]).getPoints() > 0) {
                total += ((Skill2) bagSlots[i]).getPoints();
            }
        }
        return total;
    }

    /**
     * Counts equipment pieces (Role) with this id, one per slot.
     */
    static int countPiecesById(int id) {
        int total = 0;
        for (int i = 0; i < bagSlots.length; i++) {
            if (bagSlots[i] != null && bagSlots[i].isRole() && bagSlots[i].getId() == id) {
                total++;
            }
        }
        return total;
    }

    static CWidgetBase findSpriteById(int id) {
        CWidgetBase[] list;
        // Categories 2, 3 and 9 are looked up in bagSlots and category 4 in learnedSkills. Every other
        // category returns null, and storageSlots is never searched.
        switch (CWidgetBase.mapCategory(id)) {
            case 2:
            case 3:
            case 9:
                list = bagSlots;
                break;
            case 4:
                list = learnedSkills;
                break;
            default:
                return null;
        }
        if (list != null) {
            for (int i = 0; i < list.length; i++) {
                if (list[i] != null && list[i].id == id) {
                    return list[i];
                }
            }
            return null;
        }
        return null;
    }

    /**
     * Linear search by id; null when absent.
     */
    static SkillSprite findLearnedSkill(int id) {
        if (learnedSkills != null) {
            for (int i = 0; i < learnedSkills.length; i++) {
                if (learnedSkills[i] != null && learnedSkills[i].getId() == id) {
                    return learnedSkills[i];
                }
            }
            return null;
        }
        return null;
    }

    final int getWalkSpeed() {
        return getStat(16);
    }

    /**
     * Each string is a length byte L followed by L bytes, of which the first L - 1 are decoded as
     * UTF-8; L = 6 reads five bytes and moves the cursor 7. L = 0 uses only the length byte and
     * leaves the old value in place. At most four friend names are kept, but every entry is
     * stepped over, and friendCount is the announced count capped at 4.
     */
    int readSocial(byte[] data, int offset) {
        int length = GLLib.readByte(data, offset) & 0xff;
        int pos;
        if (length != 0) {
            mentorName = GLLib.readString(data, offset + 1, length - 1, "UTF-8");
            pos = length + (offset + 1);
        } else {
            pos = offset + 1;
        }
        int partnerLength = GLLib.readByte(data, pos) & 0xff;
        if (partnerLength != 0) {
            partnerName = GLLib.readString(data, pos + 1, partnerLength - 1, "UTF-8");
            pos++;
            pos += partnerLength;
        } else {
            pos++;
        }
        friendNames = new String[4];
        int count = GLLib.readUByte(data, pos);
        int next = pos + 1;
        for (int i = 0; i < count; i++) {
            int nameLength = GLLib.readByte(data, next) & 0xff;
            if (nameLength != 0) {
                if (i < friendNames.length) {
                    friendNames[i] = GLLib.readString(data, next + 1, nameLength - 1, "UTF-8");
                }
                next++;
                next += nameLength;
            } else {
                next++;
            }
        }
        friendCount = Math.min(count, friendNames.length);
        return next;
    }

    /**
     * Replaces only bits 0 and 1; mode 6 (binary 110) stores 2.
     */
    final void setStatusMode(int mode) {
        statusBits &= ~3;
        statusBits |= mode & 3;
    }

    final int getRideSpeed() {
        return getStat(17);
    }

    /**
     * Replaces the buff list with a fresh 18-slot array and adds each 6-byte entry (16-bit id, int
     * seconds). Entries after the 18th find no free slot and are dropped.
     */
    int readBuffs(byte[] data, int offset) {
        int pos = offset + 1;
        int count = GLLib.readUByte(data, offset);
        buffs = new MessageEntry[18];
        for (int i = 0; i < count; i++) {
            int id = GLLib.readUShort(data, pos);
            pos += 2;
            int seconds = GLLib.readInt(data, pos);
            pos += 4;
            addBuff(id, seconds);
        }
        return pos;
    }

    /**
     * Replaces bits 11 to 16 with the same bits of group; other bits of group are ignored.
     */
    final void setStatusGroup(int group) {
        statusBits &= ~0x1f800;
        statusBits |= 0x1f800 & group;
    }

    /**
     * Returns 0 or 1.
     */
    final int getStatusBit(int bit) {
        return statusBits >> bit & 1;
    }

    /**
     * A count byte followed by that many ints; an unlockBits array with 0 entries unlocks
     * everything in isUnlocked.
     */
    int readUnlockBits(byte[] data, int offset) {
        int pos = offset + 1;
        int count = GLLib.readUByte(data, offset);
        unlockBits = new int[count];
        for (int i = 0; i < count; i++) {
            unlockBits[i] = GLLib.readInt(data, pos);
            pos += 4;
        }
        return pos;
    }

    int getPage() {
        return page;
    }

    /**
     * Like readBuffs but with 2-byte entries holding only ids; the seconds of -1 become an expiry
     * of -1000.
     */
    int readBuffIds(byte[] data, int offset) {
        int pos = offset + 1;
        int count = GLLib.readUByte(data, offset);
        buffs = new MessageEntry[18];
        for (int i = 0; i < count; i++) {
            int id = GLLib.readUShort(data, pos);
            pos += 2;
            addBuff(id, -1);
        }
        return pos;
    }

    /**
     * A style byte, then a title string of a length byte plus that many bytes, decoded by
     * CGame.readTitleText. Then every visit flag is cleared and a count byte of visit ids follows,
     * one byte each. visitedCount is set to the announced count, not the number of distinct flags.
     */
    int readTitleAndVisits(byte[] data, int offset) {
        int i = 0;
        titleStyle = GLLib.readUByte(data, offset);
        int pos = offset + 1;
        readTitle(titleStyle, data, pos);
        int next = (GLLib.readByte(data, pos) & 0xff) + 1 + pos;
        if (visitedFlags == null) {
            visitedFlags = new byte[CGame.visitCapacity];
        }
        for (int k = 0; k < visitedFlags.length; k++) {
            visitedFlags[k] = 0;
        }
        visitedCount = GLLib.readUByte(data, next);
        int cursor = next + 1;
        for (; i < visitedCount; i++) {
            int id = GLLib.readUByte(data, cursor);
            cursor++;
            visitedFlags[CGame.visitIndex(id)] = 1;
        }
        return cursor;
    }

    /**
     * A row count, that many row numbers, an entry count, then 3-byte entries (id byte, 16-bit
     * value). Each entry is copied into every listed row at column = entry order, and row numbers
     * are offset by 21. Rows {21, 23} with entries (7, 100), (8, 200) give slotIds[0][0] and
     * slotIds[2][0] = 7 and slotIds[0][1] and slotIds[2][1] = 8.
     */
    int readSlotTable(byte[] data, int offset) {
        if (slotIds == null || slotValues == null) {
            slotIds = new short[5][5];
            slotValues = new short[5][5];
        }
        int rowCount = GLLib.readByte(data, offset) & 0xff;
        int[] rows = new int[rowCount];
        int pos = offset + 1;
        for (int i = 0; i < rowCount; i++) {
            rows[i] = GLLib.readByte(data, pos) & 0xff;
            pos++;
        }
        int entryCount = GLLib.readByte(data, pos) & 0xff;
        int cursor = pos + 1;
        for (int entry = 0; entry < entryCount; entry++) {
            int id = GLLib.readUByte(data, cursor);
            cursor++;
            int value = GLLib.readUShort(data, cursor);
            cursor += 2;
            for (int row = 0; row < rowCount; row++) {
                setSlotEntry(rows[row] - 21, id, value, entry);
            }
        }
        return cursor;
    }

    /**
     * Drops the whole array, and only the leader's body refreshes panel 6.
     */
    void clearBuffs() {
        if (buffs != null) {
            for (int i = 0; i < 18; i++) {
                buffs[i] = null;
            }
            buffs = null;
            if (this == Actor.leader.body) {
                CGame.refreshPanel(6);
            }
        }
    }

    /**
     * Bit 8 of stateFlags marks that a key was set, and the info text is flagged for rebuilding.
     */
    public final void setTitleKey(int key) {
        titleKey = key;
        setFlag(8);
        invalidateInfo();
    }

    final int getResource(int index) {
        return resources[index];
    }

    /**
     * Lets each buff count down its expiry and lowers the display rotation timer by the frame
     * time.
     */
    void updateBuffs() {
        if (buffs != null) {
            for (int i = 0; i < 18; i++) {
                if (buffs[i] != null) {
                    buffs[i].tickExpiry();
                }
            }
            buffCycleTimer -= GLLib.frameTime;
        }
    }

    // Shows each active buff for one second in turn.
    MessageEntry getDisplayedBuff() {
        MessageEntry result;
        if (buffs == null) {
            result = null;
        } else {
            // Advances when the shown slot emptied or its second is up. The scan wraps around the
            // 18 slots and stops before returning to the start, so with buffs in slots 2 and 5 and
            // the index on 2 it moves to 5. With no other buff the index stays, and the result may
            // be null.
            if (buffs[buffCycleIndex] == null || buffCycleTimer <= 0) {
                for (int i = (buffCycleIndex + 1) % 18; i != buffCycleIndex; i++, i %= 18) {
                    if (buffs[i] != null) {
                        buffCycleIndex = i;
                        break;
                    }
                }
                if (buffs[buffCycleIndex] != null) {
                    buffCycleTimer = 1000;
                }
            }
            result = buffs[buffCycleIndex];
        }
        return result;
    }

    /**
     * Types 0, 1, 2 and 4 check their counter for a value above 0, and any other type, 3 included,
     * is unavailable.
     */
    boolean hasResource(int type) {
        boolean available = true;
        switch (type) {
            case 0:
                if (getResource0() <= 0) {
                    available = false;
                }
                break;
            case 1:
                if (getResource1() <= 0) {
                    available = false;
                }
                break;
            case 2:
                if (getResource2() <= 0) {
                    available = false;
                }
                break;
            case 4:
                if (getResource4() <= 0) {
                    available = false;
                }
                break;
            default:
                available = false;
                break;
        }
        return available;
    }

    final int getStatusMode() {
        return statusBits & 3;
    }

    final void setHp(int value) {
        setAttribute(0, value);
    }

    final int getStatusGroup() {
        return statusBits & 0x1f800;
    }

    final void setMaxHp(int value) {
        setAttribute(2, value);
    }

    final void setMp(int value) {
        setAttribute(4, value);
    }

    final boolean hasStatusBit5() {
        return getStatusBit(5) > 0;
    }

    final void setMaxMp(int value) {
        setAttribute(5, value);
    }

    final boolean hasStatusBit6() {
        return getStatusBit(6) > 0;
    }

    final boolean hasStatusBit7() {
        return getStatusBit(7) > 0;
    }

    final boolean hasStatusBit17() {
        return getStatusBit(17) > 0;
    }

    /**
     * Returns the text for numbered display field, or null for fields 91 and above and for numbers
     * with no case here, among them 72 and 82 to 87.
     */
    String getDisplayText(int field) {
        String text = null;
        if (field < 91) {
            switch (field) {
                case 12:
                case 13:
                case 14:
                case 15:
                    text = CGame.formatPercent(getStat(field));
                    break;
                case 28:
                    text = Integer.toString(getStat28());
                    break;
                case 29:
                    text = Integer.toString(getStat29() + getStat30());
                    break;
                case 41:
                    text = Integer.toString(level);
                    break;
                case 42:
                    text = NameTable.getName(nameRef);
                    break;
                case 43:
                    text = name;
                    break;
                case 44:
                    // Ratio form passes experience * 10000 / experienceMax; 250 of 1000 passes
                    // 2500. A maximum of 0 shows the literal 100%.
                    text = showRawExperience ? CGame.formatPercent((int) experience)
                            : experienceMax == 0L ? "100%"
                                    : CGame.formatPercent((int) (experience * 10000L / experienceMax));
                    break;
                case 45:
                    text = Integer.toString(currencyPrimary);
                    break;
                case 46:
                    text = Integer.toString(CGame.toDisplayValue(currencySecondary));
                    break;
                case 47:
                    text = Integer.toString(charm);
                    break;
                case 48:
                    text = CGame.getString(jobId + 195);
                    break;
                case 49:
                    text = CGame.isEmpty(guildName) ? CGame.getString(740) : guildName;
                    break;
                case 50:
                    text = CGame.isEmpty(partnerName) ? CGame.getString(740) : partnerName;
                    break;
                case 51:
                    text = CGame.isEmpty(mentorName) ? CGame.getString(740) : mentorName;
                    break;
                case 52:
                    text = Integer.toString(reputation);
                    break;
                case 53:
                    text = Integer.toString(pointsPrimary);
                    break;
                case 54:
                    text = Integer.toString(pointsSecondary);
                    break;
                case 55:
                    text = Integer.toString(CGame.usedBagCount());
                    break;
                case 56:
                    text = Integer.toString(CGame.bagCount);
                    break;
                case 57:
                    text = Integer.toString(CGame.usedStorageCount());
                    break;
                case 58:
                    text = Integer.toString(CGame.storageCount);
                    break;
                case 59:
                    text = Integer.toString(CGame.memberNames.length);
                    break;
                case 60:
                    text = Integer.toString(20);
                    break;
                case 61:
                    text = Integer.toString(CGame.applicantNames.length);
                    break;
                case 62:
                    text = Integer.toString(15);
                    break;
                case 63:
                    text = Integer.toString(prestige);
                    break;
                case 64:
                    text = Integer.toString(merit);
                    break;
                case 65:
                    text = Integer.toString(contribution);
                    break;
                case 66:
                    text = Integer.toString(unionValue);
                    break;
                case 67:
                    text = Integer.toString(unionBonus);
                    break;
                case 68:
                    if (unionType != 0) {
                        // Union fields 68 to 73 take text ids from a base offset by unionType - 1,
                        // so type 1 uses the base id itself.
                        text = CGame.getString(unionType + 914 - 1) + "(" + unionLevel + ")";
                    }
                    break;
                case 69:
                    if (unionType != 0) {
                        text = CGame.getString(unionType + 917 - 1);
                    }
                    break;
                case 70:
                    if (unionType != 0) {
                        // Shows the busy count over the total: three cooldowns with one ready read
                        // as 2/3 after the label.
                        text = CGame.getString(unionType + 920 - 1)
                                + Integer.toString(cooldowns.length - countReadyCooldowns()) + "/"
                                + Integer.toString(cooldowns.length);
                    }
                    break;
                case 71:
                    if (unionType != 0) {
                        text = CGame.getString(unionType + 923 - 1);
                    }
                    break;
                case 73:
                    if (unionType != 0) {
                        text = CGame.getString(unionType + 932 - 1);
                    }
                    break;
                case 74:
                    text = Integer.toString(guildScore);
                    break;
                case 75:
                    text = getRangeTitle();
                    break;
                case 76:
                    text = Integer.toString(percentValue) + "%";
                    break;
                case 77:
                    text = CGame.formatTime(timeValue);
                    break;
                case 78:
                    text = getDescText();
                    break;
                case 79:
                    text = Integer.toString(bonusValue);
                    break;
                case 80:
                    text = getNameText(nameSlot);
                    break;
                case 81:
                    text = Integer.toString(extraValue);
                    break;
                case 88:
                    text = Integer.toString(honor);
                    break;
                case 89:
                    text = rankState == 3 ? CGame.getString(740) : Integer.toString(rankPosition);
                    break;
                case 90:
                    text = getRankScoreText();
                    break;
                default:
                    // Other fields below 37 fall back to the raw stat.
                    if (field < 37) {
                        text = Integer.toString(getStat(field));
                    }
                    break;
            }
        }
        return text;
    }

    final boolean hasStatusBit10() {
        return getStatusBit(10) > 0;
    }

    final void setTitleStyle(int style) {
        titleStyle = style;
    }

    final boolean hasStatusBit11() {
        return getStatusBit(11) > 0;
    }

    final boolean hasStatusBit12() {
        return getStatusBit(12) > 0;
    }

    /**
     * True when otherGuildId is among allyGuilds; false when there is no ally list.
     */
    boolean isAllyGuild(int otherGuildId) {
        boolean found = false;
        if (allyGuilds != null) {
            for (int i = 0; i < allyGuilds.length; i++) {
                if (otherGuildId == allyGuilds[i]) {
                    return true;
                }
            }
            return found;
        }
        return found;
    }

    final boolean hasStatusBit13() {
        return getStatusBit(13) > 0;
    }

    final boolean hasStatusBit14() {
        return getStatusBit(14) > 0;
    }

    final boolean hasStatusBit15() {
        return getStatusBit(15) > 0;
    }

    final boolean hasStatusBit16() {
        return getStatusBit(16) > 0;
    }

    /**
     * True only when guildRank is above 1 and also above rank + 1; guildRank 4 outranks 2 but not
     * 3.
     */
    boolean outranksNext(int rank) {
        boolean result = true;
        if (guildRank > 1) {
            if (guildRank <= rank + 1) {
                result = false;
            }
        } else {
            result = false;
        }
        return result;
    }

    final boolean hasSpecialTitle() {
        return titleKey == 2;
    }

    /**
     * True only for guildRank above 1, rank of at least 1 and guildRank strictly above rank;
     * guildRank 3 outranks 2 but not 3.
     */
    boolean outranks(int rank) {
        boolean result = true;
        if (guildRank > 1 && rank >= 1) {
            if (guildRank <= rank) {
                result = false;
            }
        } else {
            result = false;
        }
        return result;
    }

    final int getResource2() {
        return resources[2];
    }

    void setGuildRank(int guildRank) {
        this.guildRank = guildRank;
    }

    final int getResource1() {
        return resources[1];
    }

    void setGuildRole(int guildRole) {
        this.guildRole = guildRole;
    }

    final int getResource0() {
        return resources[0];
    }

    /**
     * With rank -1 the character's own guildRank is tested, and otherwise the given rank; only 4
     * counts.
     */
    boolean isLeaderRank(int rank) {
        boolean result = true;
        if (rank == -1) {
            if (guildRank != 4) {
                result = false;
            }
        } else if (rank != 4) {
            result = false;
        }
        return result;
    }

    final int getResource4() {
        return resources[4];
    }

    void setRideCooldown(int rideCooldown) {
        this.rideCooldown = rideCooldown;
    }

    /**
     * Reads the basic block, then the worn pieces and equipment that follow it, each starting at
     * the offset the previous one returned.
     */
    int readBasicAndWorn(byte[] data, int offset) {
        return readEquipment(data, readWornPieces(data, readBasic(data, offset)));
    }

    // Builds the info text for the parts selected in mask; cached until invalidated.
    public String buildInfoText(int mask) {
        String result;
        // The cache is used only when the mask matches, bit 9 (set by invalidateInfo) is clear and
        // no info mode is active for refId.
        if (mask == infoMask && !hasFlag(9) && CGame.getInfoMode(refId) == -1) {
            result = this.infoText;
        } else {
            clearFlag(9);
            this.infoText = "";
            if (isMarked()) {
                String marker = CGame.getString(786) + CGame.getString(1233) + CGame.getString(787);
                this.infoText = this.infoText + marker;
            }
            String guildTitle;
            boolean newline;
            // Lines are joined with a newline only after the guild title or title lines. After the
            // title key, resources or name, the next part follows on the same line, so mask 0x31
            // puts title key, resources and name together in one line.
            if ((mask & 4) != 0 && (guildTitle = getGuildTitle()) != null) {
                String line = CGame.colorText(
                        guildRank != 0 ? guildTitle + "-" + CGame.getString(898 - guildRank) : guildTitle, 6, false);
                this.infoText = this.infoText + line;
                newline = true;
            } else {
                newline = false;
            }
            if ((mask & 8) != 0) {
                String title = getTitleText();
                if (title != null) {
                    String line = CGame.colorText(title, 5, false);
                    this.infoText = new StringBuilder().append(this.infoText).append(newline ? "\n" : "").append(line)
                            .toString();
                    newline = true;
                }
            }
            if ((mask & 0x20) != 0) {
                String line = getTitleKeyText();
                if (line != null) {
                    this.infoText = new StringBuilder().append(this.infoText).append(newline ? "\n" : "").append(line)
                            .toString();
                    newline = false;
                }
            }
            if ((mask & 0x10) != 0) {
                String line = getResourceText();
                if (line != null) {
                    this.infoText = new StringBuilder().append(this.infoText).append(newline ? "\n" : "").append(line)
                            .toString();
                    newline = false;
                }
            }
            if ((mask & 1) != 0) {
                String line = getName();
                if (line != null) {
                    this.infoText = new StringBuilder().append(this.infoText).append(newline ? "\n" : "").append(line)
                            .toString();
                    newline = false;
                }
            }
            // The select hint appears only in select or view mode, for other characters not on the
            // player's team.
            if (((mask & 0x40) != 0 || (mask & 0x80) != 0) && (CGame.isSelectMode() || CGame.isViewMode())
                    && this != Actor.leader.body && !isSameTeamAsPlayer()) {
                String line = getSelectHint();
                if (line != null) {
                    this.infoText = new StringBuilder().append(this.infoText).append(newline ? "\n" : "").append(line)
                            .toString();
                    newline = false;
                }
            }
            if (hasFlag(12)) {
                String line = getExtraHint();
                if (line != null) {
                    this.infoText = new StringBuilder().append(this.infoText).append(newline ? "\n" : "").append(line)
                            .toString();
                }
            }
            // Masks 0x100 and 0x200 replace everything built so far instead of adding to it.
            if ((mask & 0x100) != 0) {
                this.infoText = CGame.getSelectionText();
            }
            if ((mask & 0x200) != 0) {
                this.infoText = CGame.isEmpty(CGame.getTooltipText()) ? "" : "\n" + CGame.getTooltipText();
            }
            // Info modes 0 to 3, 5 and 6 replace the text, mode 4 puts a header before it, and
            // other modes leave it unchanged.
            if ((mask & 0x400) != 0) {
                int mode = CGame.getInfoMode(refId);
                if (mode == 0) {
                    this.infoText = CGame.promptTexts[0];
                } else if (mode == 1) {
                    this.infoText = CGame.confirmTexts[0];
                } else if (mode == 2) {
                    this.infoText = CGame.promptTexts[1];
                } else if (mode == 3) {
                    this.infoText = CGame.confirmTexts[1];
                } else if (mode == 4) {
                    this.infoText = CGame.joinTexts(CGame.headerText, CGame.bodyText) + "\n" + this.infoText;
                } else if (mode == 5) {
                    this.infoText = CGame.buildList(CGame.firstTitle, CGame.firstRows, CGame.firstValues, false);
                } else if (mode == 6) {
                    this.infoText = CGame.buildList(CGame.secondTitle, CGame.secondRows, CGame.secondValues, true);
                }
            }
            // Size is measured by setting the text on CGame.infoTexts[0] and reading CFont's
            // height and width. Empty text sets only the height to 0.
            if (!CGame.isEmpty(this.infoText)) {
                CGame.infoTexts[0].setText(this.infoText);
                infoHeight = CFont.getTextHeight();
                infoWidth = CFont.getTextWidth();
            } else {
                infoHeight = 0;
            }
            infoMask = mask;
            result = this.infoText;
        }
        return result;
    }

    /**
     * Updates the first buff of this type with a new count and an expiry of seconds * 1000, and
     * clears its cached text so it is rebuilt; no buff is added when none matches.
     */
    void updateBuff(int type, int value, int seconds) {
        if (buffs != null) {
            for (int i = 0; i < 18; i++) {
                if (buffs[i] != null && buffs[i].type == type) {
                    buffs[i].count = value;
                    buffs[i].expiry = seconds * 1000;
                    buffs[i].setText(null);
                    return;
                }
            }
        }
    }

    /**
     * Creates the tables on first use. row and column must be 0 to 4, and values are stored as
     * shorts.
     */
    void setSlotEntry(int row, int id, int value, int column) {
        if (slotIds == null || slotValues == null) {
            slotIds = new short[5][5];
            slotValues = new short[5][5];
        }
        slotIds[row][column] = (short) id;
        slotValues[row][column] = (short) value;
    }

    void setRecordName(int index, String text) {
        if (recordNames != null) {
            recordNames[index] = text;
        }
    }

    final void setFlagState(int bit, boolean on) {
        if (on) {
            setFlag(bit);
        } else {
            clearFlag(bit);
        }
    }

    /**
     * Stores the style before decoding the text because CGame.readTitleText reads titleStyle.
     */
    void readTitle(int style, byte[] data, int offset) {
        setTitleStyle(style);
        setTitleText(CGame.readTitleText(data, offset, titleStyle));
    }

    final void setTitleText(String text) {
        titleText = text;
        invalidateInfo();
    }

    boolean isAlliedWith(Animator other) {
        return isAllyGuild(other.guildId);
    }

    final boolean hasFlag17() {
        return hasFlag(17);
    }

    /**
     * Compares with the leader's body, which must exist.
     */
    final boolean isSameTeamAsPlayer() {
        return teamId == Actor.leader.body.teamId;
    }

    void loadRecordNames() {
        setRecordName(0, CGame.getRecordName0(name));
        setRecordName(1, CGame.getRecordName1(name));
        setRecordName(2, CGame.getRecordName2(name));
    }

    /**
     * Creates the tables if needed and sets every cell of both to -1, the empty marker.
     */
    void resetSlotTables() {
        if (slotIds == null || slotValues == null) {
            slotIds = new short[5][5];
            slotValues = new short[5][5];
        }
        for (int column = 0; column < 5; column++) {
            for (int row = 0; row < 5; row++) {
                slotIds[row][column] = -1;
                slotValues[row][column] = -1;
            }
        }
    }

    final void invalidateInfo() {
        setFlag(9);
    }

    /**
     * Number of non-null buff slots, 0 when there is no list.
     */
    final int countBuffs() {
        int count = 0;
        if (buffs != null) {
            int found = 0;
            for (; count < buffs.length; count++) {
                if (buffs[count] != null) {
                    found++;
                }
            }
            count = found;
        }
        return count;
    }

    /**
     * Packs the active buffs in slot order into an exact-size array. Needs buffs non-null, since
     * the copy loop reads it directly.
     */
    final MessageEntry[] getBuffList() {
        int index = 0;
        MessageEntry[] list = new MessageEntry[countBuffs()];
        for (int i = 0; i < 18; i++) {
            if (buffs[i] != null) {
                list[index] = buffs[i];
                index++;
            }
        }
        return list;
    }

    final String getJobName() {
        return CGame.getString(jobId + 195);
    }

    /**
     * Only the leader's body drives the shared cooldown table, so it goes down once per frame no
     * matter how many characters update.
     */
    void updateCooldowns() {
        if (this == Actor.leader.body && cooldowns != null) {
            for (int i = 0; i < cooldowns.length; i++) {
                cooldowns[i] -= GLLib.frameTime;
                if (cooldowns[i] < 0) {
                    cooldowns[i] = 0;
                }
            }
        }
    }

    boolean isMarked() {
        return marked;
    }

    /**
     * The ten parts start at -1. When bit 13 is set they are recomputed once, applied through
     * CGame when bit 14 is set, and a refresh is requested. Each call then loads every part that
     * is not -1, even when nothing was recomputed.
     */
    void updateAppearance() {
        int i = 0;
        if (appearanceParts == null) {
            appearanceParts = new byte[10];
            for (int k = 0; k < 10; k++) {
                appearanceParts[k] = -1;
            }
        }
        if (hasFlag(13)) {
            clearFlag(13);
            int[] parts = CGame.computeAppearance(this, true);
            for (int k = 0; k < 10; k++) {
                appearanceParts[k] = (byte) parts[k];
                if (hasFlag(14) && parts[k] != -1) {
                    CGame.applyAppearancePart(k, parts[k], true);
                }
            }
            requestRefresh();
        }
        for (; i < 10; i++) {
            if (appearanceParts[i] != -1) {
                CGame.loadAppearancePart(i, appearanceParts[i], 1);
            }
        }
    }

    /**
     * Bits 15 and 16 work like bits 13 and 14 in updateAppearance: a one-time apply when
     * requested, then a load of the current outfit on each call.
     */
    void updateOutfit() {
        if (hasFlag(15)) {
            clearFlag(15);
            if (hasFlag(16) && getOutfitId() != -1) {
                CGame.applyOutfit(getOutfitId(), true);
            }
        }
        if (getOutfitId() != -1) {
            CGame.loadOutfit(getOutfitId(), 1);
        }
    }

    int getCurrentRangeValue() {
        return rangeIndex >= 0 && rangeIndex < rangeValues.length ? rangeValues[rangeIndex] : 1;
    }

    final String getFormattedName() {
        return CGame.colorText(name, getCurrentRangeValue(), false);
    }

    /**
     * Color comes from getCurrentRangeValue, and an out-of-range index uses the first title id.
     */
    String getRangeTitle() {
        return rangeIndex >= 0 && rangeIndex < titleIds.length
                ? CGame.formatText(CGame.getString(titleIds[rangeIndex]), getCurrentRangeValue(), false, -1, -1, 0, true)
                : CGame.formatText(CGame.getString(titleIds[0]), getCurrentRangeValue(), false, -1, -1, 0, true);
    }

    /**
     * Appends the percent in brackets: descIndex 1 and descPercent 40 gives the text of 1363
     * followed by (40%), colored by getRangeType.
     */
    String getDescText() {
        return descIndex >= 0 && descIndex < descIds.length
                ? CGame.formatText(CGame.getString(descIds[descIndex]) + "(" + descPercent + "%)", getRangeType(), false,
                        -1, -1, 0, true)
                : CGame.formatText(CGame.getString(descIds[0]) + "(" + descPercent + "%)", getRangeType(), false, -1, -1,
                        0, true);
    }

    int getRangeType() {
        return descIndex >= 0 && descIndex < rangeTypes.length ? rangeTypes[descIndex] : 1;
    }

    String describeRank() {
        return CGame.describeRank(this);
    }

    String getRankScoreText() {
        return Integer.toString(rankScore) + CGame.getString(1628);
    }

    /**
     * A set outfit piece wins through its look id for this kind. Otherwise outfitId is used if it
     * lies in 0 to 29, and anything else gives -1. outfit must be non-null here.
     */
    int getOutfitId() {
        int result = -1;
        int id = this.outfitId;
        if (outfit[0] != null && !outfit[0].isUnset()) {
            result = outfit[0].getLookId(kind);
        } else if (id >= 0 && id < 30) {
            result = id;
        }
        return result;
    }

    int getGoodsMode() {
        return goodsMode;
    }

    /**
     * True when at least one worn slot holds a piece.
     */
    boolean hasWornPieces() {
        boolean found = false;
        if (wornPieces != null) {
            for (int i = 0; i < wornPieces.length; i++) {
                if (wornPieces[i] != null) {
                    return true;
                }
            }
            return found;
        }
        return found;
    }

    final boolean hasOutfit() {
        return outfit != null && outfit[0] != null;
    }

    /**
     * Position of this character's name in CGame.friendNames, or -1.
     */
    int getNameIndex() {
        if (CGame.friendNames != null) {
            for (int i = 0; i < CGame.friendNames.length; i++) {
                if (name.equals(CGame.friendNames[i])) {
                    return i;
                }
            }
        }
        return -1;
    }

    int getRankScore() {
        return rankScore;
    }

    /**
     * Builds icon segments in the fixed order 4, 2, 1, 0, only for counters above 0, and gives an
     * empty string when all are 0.
     */
    final String getResourceText() {
        String text = "";
        if (resources != null) {
            if (resources[4] > 0) {
                text = "" + CGame.formatIcon(null, -1, false, 1, 11, resources[4]);
            }
            if (resources[2] > 0) {
                text = text + CGame.formatIcon(null, -1, false, 1, 10, resources[2]);
            }
            if (resources[1] > 0) {
                text = text + CGame.formatIcon(null, -1, false, 1, 7, resources[1]);
            }
            if (resources[0] > 0) {
                text = text + CGame.formatIcon(null, -1, false, 1, 9, resources[0]);
            }
        }
        return text;
    }

    /**
     * Sets every column of the row back to -1, creating the tables first if needed.
     */
    void clearSlotRow(int row) {
        if (slotIds == null || slotValues == null) {
            slotIds = new short[5][5];
            slotValues = new short[5][5];
        }
        for (int column = 0; column < 5; column++) {
            slotIds[row][column] = -1;
            slotValues[row][column] = -1;
        }
    }

    /**
     * First buff of the type, or null.
     */
    final MessageEntry findBuff(int type) {
        MessageEntry result = null;
        if (buffs != null) {
            for (int i = 0; i < 18; i++) {
                if (buffs[i] != null && buffs[i].type == type) {
                    return buffs[i];
                }
            }
            return result;
        }
        return result;
    }

    public final String getTitleKeyText() {
        return CGame.hasTitleKey(this) ? CGame.titleKeyName(titleKey) : null;
    }

    final int getInfoHeight() {
        return infoHeight;
    }

    // Swaps the walk animations for their riding variants.
    int mapAnimation(int action) {
        if (canRideNow()) {
            switch (action) {
                case 0:
                    action = isGroundMount() ? 7 : 9;
                    break;
                case 1:
                    action = isGroundMount() ? 8 : 10;
                    break;
                default:
                    break;
            }
        }
        return action;
    }

    String getSelectHint() {
        return CGame.formatHint(1, 20, 0);
    }

    /**
     * Entry index i tests bit i + 1, counted from the most significant bit: index 0 is bit 30 of
     * word 0, and index 31 is the top bit of word 1. Without a table, or past its end, an entry
     * counts as unlocked.
     */
    boolean isUnlocked(int index) {
        boolean unlocked = true;
        int bit = index + 1;
        if (unlockBits != null && bit < unlockBits.length * 32 && bit >= 0) {
            int word = bit / 32;
            int shift = bit % 32;
            if ((unlockBits[word] << shift & 0x80000000) != Integer.MIN_VALUE) {
                unlocked = false;
            }
        }
        return unlocked;
    }

    String getExtraHint() {
        return CGame.formatHint(1, 23, 0);
    }

    /**
     * Sets the same bit that isUnlocked tests by shifting the top bit right; indices outside the
     * table are ignored.
     */
    void unlock(int index) {
        int bit = index + 1;
        if (this.unlockBits != null && bit < this.unlockBits.length * 32 && bit >= 0) {
            int word = bit / 32;
            int shift = bit % 32;
            int[] bits = this.unlockBits;
            bits[word] = Integer.MIN_VALUE >>> shift | bits[word];
        }
    }

    /**
     * Roles 1 and 4 add a suffix text to the guild name, role 2 uses the plain name, and other
     * roles give no title.
     */
    final String getGuildTitle() {
        String title;
        switch (guildRole) {
            case 1:
                title = guildName + CGame.getString(2156);
                break;
            case 2:
                title = guildName;
                break;
            case 4:
                title = guildName + CGame.getString(2155);
                break;
            default:
                title = null;
                break;
        }
        return title;
    }

    final String getTitleText() {
        return titleText;
    }

    /**
     * Counts non-null names in the four slots; friendNames must exist.
     */
    final void recountFriends() {
        int i = 0;
        friendCount = 0;
        for (; i < 4; i++) {
            if (friendNames[i] != null) {
                friendCount++;
            }
        }
    }

    /**
     * First worn piece with a grade below 90, or null.
     */
    Role getFirstWornPiece() {
        if (wornPieces != null) {
            for (int i = 0; i < wornPieces.length; i++) {
                if (wornPieces[i] != null && wornPieces[i].getGrade() < 90) {
                    return wornPieces[i];
                }
            }
            return null;
        }
        return null;
    }

    final int getStat23() {
        return getStat(23);
    }

    /**
     * The goods getters return -1 for a missing table or an out-of-range index.
     */
    int getGoodsPrice(int index) {
        return goodsPrices != null && index >= 0 && index < goodsPrices.length ? goodsPrices[index] : -1;
    }

    int getGoodsStock(int index) {
        return goodsStock != null && index >= 0 && index < goodsStock.length ? goodsStock[index] : -1;
    }

    boolean hasStat23() {
        return getStat23() > 0;
    }

    int getGoodsValue(int index) {
        return goodsValues != null && index >= 0 && index < goodsValues.length ? goodsValues[index] : -1;
    }

    boolean inGuild() {
        return guildId != 0;
    }

    String getRecordName(int index) {
        return recordNames == null ? null : recordNames[index];
    }

    boolean isGuildOfficer() {
        return inGuild() && guildRank >= 2;
    }

    /**
     * True only when every in-use bag slot is filled.
     */
    boolean isBagFull() {
        boolean full = false;
        // Only the first bagCount slots count. With a count of 0, the list is never reported
        // full.
        if (bagSlots != null && CGame.bagCount > 0) {
            for (int i = 0; i < CGame.bagCount; i++) {
                if (bagSlots[i] == null) {
                    return full;
                }
            }
            full = true;
        }
        return full;
    }

    final boolean isKindOne() {
        return kind == 1;
    }

    final void setLocked(boolean value) {
        locked = value;
    }

    final boolean isLocked() {
        return locked;
    }

    final void setSelectable(boolean value) {
        selectable = value;
    }

    // Menu conditions 49, 51 and 52 on the selected item id: the character is alive, may wear the
    // piece (Role's job, side and level check) or is within a consumable's level range.
    final boolean isAlive() {
        return getHp() > 0;
    }

    /**
     * Builds a temporary piece for the id and asks it whether this character can wear it, where 0
     * means allowed; unknown ids are rejected first.
     */
    final boolean canEquip(int id) {
        return Role.indexOfId(id) >= 0 && new Role(id, -1, 1, 1).checkState(true, this) == 0;
    }

    /**
     * The level must lie between the consumable's minimum and maximum, both included.
     */
    final boolean canUse(int id) {
        int index = Skill2.findIndex(id);
        return index >= 0 && level >= Skill2.getMinLevel(index) && level <= Skill2.getMaxLevel(index);
    }

    final void setKnockedOut(boolean value) {
        knockedOut = value;
    }

    final void setChanged(boolean value) {
        changed = value;
    }

    final void setSourceId(int value) {
        sourceId = value;
    }

    final void setVariant(int value) {
        variant = value;
    }

    final void setSceneIndex(int value) {
        sceneIndex = value;
    }

    final void setAnim(int value) {
        anim = value;
    }

    final void setFlipped(boolean value) {
        flipped = value;
    }

    final void setFrame(int value) {
        frame = value;
    }

    static final void setStep(int value) {
        step = value;
    }

    final boolean hasTitle() {
        return titleText != null && titleText.length() > 0;
    }

    // Name tags move up 25 px for a title, 30 px for the special title (key 2).
    final boolean isShortTitle() {
        return !hasSpecialTitle();
    }

    // The team block of a visible player: i32 team id.
    int readTeam(byte[] data, int offset) {
        teamId = GLLib.readInt(data, offset);
        return offset + 4;
    }

    // Server events 131/132 and Actor's player flags switch single bits of modeFlags.
    static final void enableFlag(int flag) {
        modeFlags |= flag;
    }

    static final void disableFlag(int flag) {
        modeFlags &= ~flag;
    }

    void requestRefresh() {
        setFlag(10);
    }

    /**
     * One-shot: returns true once per requestRefresh and clears bit 10.
     */
    boolean consumeRefresh() {
        boolean pending;
        if (hasFlag(10)) {
            clearFlag(10);
            pending = true;
        } else {
            pending = false;
        }
        return pending;
    }

    /**
     * Counts down only while positive and requests one refresh when it reaches 0 or below.
     */
    void updateRideCooldown() {
        if (rideCooldown > 0) {
            rideCooldown -= GLLib.frameTime;
            if (rideCooldown <= 0) {
                requestRefresh();
            }
        }
    }

    boolean canRideNow() {
        return canRide(false);
    }

    /**
     * Needs a mount; mapAnimation calls this only after canRideNow, which ensures one.
     */
    boolean isGroundMount() {
        return getMount().getTypeA() == 0;
    }

    Skill getMount() {
        return equipment == null ? null : equipment[4];
    }

    final boolean hasFlag0() {
        return hasFlag(0);
    }

    /**
     * Name match against the leader's partner name; false when the leader has none.
     */
    final boolean isPlayerPartner() {
        return Actor.leader.body.partnerName != null ? name.equals(Actor.leader.body.partnerName) : false;
    }

    /**
     * Guild id 0 means no guild and never matches.
     */
    final boolean isPlayerGuildMate() {
        return guildId != 0 && guildId == Actor.leader.body.guildId;
    }

    final boolean hasStat24Or26() {
        return getStat(24) > 0 || getStat(26) > 0;
    }

    final boolean hasFlag11() {
        return hasFlag(11);
    }

    final int getStat(int index) {
        // Attributes 0, 2, 24 and 26 are 32-bit values that setAttribute spreads over two shorts.
        if (index == 0 || index == 2 || index == 24 || index == 26) {
            // 32-bit values are rebuilt from a low half masked to 16 bits and a shifted high half.
            // 70000 is stored as 4464 and 1, and 4464 | 1 << 16 gives 70000 again. -1 survives as
            // well.
            return attributes[index] & 0xffff | attributes[index + 1] << 16;
        }
        return CGame.getStatValue(attributes, index);
    }

    /**
     * Layout: byte, int, int, byte, int (14 bytes) and then a length-prefixed name as in
     * readSocial. skipRecord walks the same size.
     */
    int readRecord(int index, byte[] data, int offset) {
        records[index][0] = GLLib.readUByte(data, offset);
        int pos = offset + 1;
        records[index][1] = GLLib.readInt(data, pos);
        pos += 4;
        records[index][2] = GLLib.readInt(data, pos);
        pos += 4;
        records[index][3] = GLLib.readUByte(data, pos);
        pos += 1;
        records[index][4] = GLLib.readInt(data, pos);
        pos += 4;
        int length = GLLib.readByte(data, pos) & 0xff;
        if (length != 0) {
            recordNames[index] = GLLib.readString(data, pos + 1, length - 1, "UTF-8");
            pos++;
            pos += length;
        } else {
            pos++;
        }
        return pos;
    }

    /**
     * Order: slot index byte, kind, subKind, job, 16-bit name ref, level, int HP, int max HP,
     * 16-bit MP and max MP, one unused byte, int honor, a 7-byte resource block and the name.
     */
    int readBasic(byte[] data, int offset) {
        this.slotIndex = GLLib.readUByte(data, offset);
        int pos = offset + 1;
        kind = GLLib.readByte(data, pos);
        pos += 1;
        subKind = GLLib.readByte(data, pos);
        pos += 1;
        jobId = GLLib.readByte(data, pos);
        pos += 1;
        nameRef = GLLib.readUShort(data, pos);
        pos += 2;
        level = GLLib.readUByte(data, pos);
        pos += 1;
        int hp = GLLib.readInt(data, pos);
        pos += 4;
        setHp(hp);
        int maxHp = GLLib.readInt(data, pos);
        pos += 4;
        setMaxHp(maxHp);
        int mp = GLLib.readUShort(data, pos);
        pos += 2;
        setAttribute(4, mp);
        int maxMp = GLLib.readUShort(data, pos);
        pos += 2;
        setAttribute(5, maxMp);
        GLLib.readUByte(data, pos);
        pos += 1;
        honor = GLLib.readInt(data, pos);
        int next = readResources(data, pos + 4);
        int length = GLLib.readByte(data, next) & 0xff;
        if (length != 0) {
            name = GLLib.readString(data, next + 1, length - 1, "UTF-8");
            next++;
            next += length;
        } else {
            next++;
        }
        return next;
    }

    /**
     * Ignored when the table or the row is missing.
     */
    void setRecordValue(int index, int column, int value) {
        if (records != null && records[index] != null) {
            records[index][column] = value;
        }
    }

    /**
     * Sets or clears a single bit of statusBits.
     */
    final void setStatusBit(int bit, boolean on) {
        if (on) {
            statusBits |= 1 << bit;
        } else {
            statusBits &= ~(1 << bit);
        }
    }

    final void setMentorName(String text) {
        mentorName = text;
    }

    /**
     * Every case needs a mount that is set. Without ignoreCooldown the ride cooldown must also be
     * over, and in game state 7 CGame.mount must exist and be ready.
     */
    boolean canRide(boolean ignoreCooldown) {
        boolean allowed = true;
        if (!ignoreCooldown) {
            if (CGame.gameState == 7) {
                if (rideCooldown > 0 || getMount() == null || getMount().isUnset() || CGame.mount == null
                        || !CGame.mount.isReady()) {
                    allowed = false;
                }
            } else if (rideCooldown > 0 || getMount() == null || getMount().isUnset()) {
                allowed = false;
            }
        } else if (getMount() == null || getMount().isUnset()) {
            allowed = false;
        }
        return allowed;
    }

    /**
     * 3 bytes per entry: 16-bit id and enhance level. Pieces are placed by the slot Role derives
     * from the id.
     */
    int readWornPieces(byte[] data, int offset) {
        wornPieces = new Role[13];
        byte count = GLLib.readByte(data, offset);
        int pos = offset + 1;
        for (int i = 0; i < count; i++) {
            int id = GLLib.readUShort(data, pos);
            pos += 2;
            int enhanceLevel = GLLib.readUByte(data, pos);
            pos++;
            int slot = Role.slotOf(Role.indexOfId(id));
            // Pieces whose type maps to no slot are still read but dropped.
            if (slot >= 0) {
                wornPieces[slot] = new Role(id, slot, 1, 1);
                wornPieces[slot].setEnhanceLevel(enhanceLevel);
            }
        }
        return pos;
    }

    /**
     * Makes a new character for display from job, HP, kind, worn pieces, equipment and outfit id.
     * The arrays are new but hold the same piece objects. The outfit array stays empty, so
     * getOutfitId on the copy falls back to outfitId.
     */
    Animator copyAppearance() {
        int i = 0;
        Animator copy = new Animator();
        copy.jobId = jobId;
        copy.setHp(getHp());
        copy.kind = kind;
        copy.wornPieces = new Role[wornPieces.length];
        copy.equipment = new Skill[equipment.length];
        copy.outfit = new Skill[1];
        copy.outfitId = outfitId;
        for (int k = 0; k < wornPieces.length; k++) {
            copy.wornPieces[k] = wornPieces[k];
        }
        for (; i < equipment.length; i++) {
            copy.equipment[i] = equipment[i];
        }
        return copy;
    }

    final void setBonusValue(int bonusValue) {
        this.bonusValue = bonusValue;
    }

    final void setPartnerName(String text) {
        partnerName = text;
    }

    /**
     * Invalidates the info text only when the value changes, since the marker is part of it.
     */
    void setMarked(boolean value) {
        if (value != marked) {
            invalidateInfo();
        }
        marked = value;
    }

    /**
     * 2-byte entries, one id each, placed in the five equipment slots by the slot Skill derives
     * from the id.
     */
    int readEquipment(byte[] data, int offset) {
        equipment = new Skill[5];
        byte count = GLLib.readByte(data, offset);
        int pos = offset + 1;
        for (int i = 0; i < count; i++) {
            int id = GLLib.readUShort(data, pos);
            pos += 2;
            int slot = Skill.slotOf(Skill.indexOfId(id));
            if (slot >= 0) {
                equipment[slot] = new Skill(id, slot);
            }
        }
        return pos;
    }

    /**
     * Per-frame tick for buffs, ride cooldown and, for the leader's body, the shared cooldowns.
     */
    void update() {
        updateBuffs();
        updateRideCooldown();
        updateCooldowns();
    }

    final void setRangeIndex(int rangeIndex) {
        this.rangeIndex = rangeIndex;
    }

    /**
     * seconds is turned into milliseconds. With all 18 slots taken the buff is not added.
     */
    void addBuff(int id, int seconds) {
        if (buffs == null) {
            buffs = new MessageEntry[18];
        }
        for (int i = 0; i < 18; i++) {
            if (buffs[i] == null) {
                buffs[i] = new MessageEntry(id, i, seconds * 1000);
                break;
            }
        }
    }

    /**
     * Takes the first null or empty slot of four and recounts; a full list leaves the name out.
     */
    final void addFriend(String friend) {
        if (friendNames == null) {
            friendNames = new String[4];
        }
        for (int i = 0; i < 4; i++) {
            if (friendNames[i] == null || friendNames[i].equals("")) {
                friendNames[i] = friend;
                recountFriends();
                break;
            }
        }
    }

    /**
     * Bit 13 asks updateAppearance to recompute, and bit 14 decides whether the result is applied.
     */
    final void requestAppearanceUpdate(boolean apply) {
        setFlag(13);
        if (apply) {
            setFlag(14);
        } else {
            clearFlag(14);
        }
    }

    /**
     * Full character block. Fixed fields come first, then up to eight indexed records, a count of
     * shorts copied into attributes (extras past 37 are read and skipped) and finally the name.
     */
    int readFull(byte[] data, int offset) {
        kind = GLLib.readByte(data, offset);
        int pos = offset + 1;
        subKind = GLLib.readByte(data, pos);
        pos += 1;
        jobId = GLLib.readByte(data, pos);
        pos += 1;
        nameRef = GLLib.readUShort(data, pos);
        pos += 2;
        attrExtra1 = GLLib.readUShort(data, pos);
        pos += 2;
        attrExtra2 = GLLib.readUShort(data, pos);
        pos += 2;
        level = GLLib.readUByte(data, pos);
        pos += 1;
        experience = GLLib.readInt(data, pos);
        pos += 4;
        pointsSecondary = GLLib.readInt(data, pos);
        pos += 4;
        pointsPrimary = GLLib.readInt(data, pos);
        pos += 4;
        charm = GLLib.readInt(data, pos);
        pos += 4;
        statusBits = GLLib.readInt(data, pos);
        pos += 4;
        faceId = GLLib.readUByte(data, pos);
        pos += 1;
        posX = GLLib.readInt(data, pos);
        pos += 4;
        posY = GLLib.readInt(data, pos);
        pos += 4;
        reputation = GLLib.readInt(data, pos);
        pos += 4;
        // One int holds four bytes from high to low: secondaryHigh, primaryHigh, secondaryLow,
        // primaryLow. 0x04030201 gives 4, 3, 2 and 1.
        int packed = GLLib.readInt(data, pos);
        pos += 4;
        secondaryHigh = packed >> 24 & 0xff;
        primaryHigh = packed >> 16 & 0xff;
        secondaryLow = packed >> 8 & 0xff;
        primaryLow = packed & 0xff;
        spawnX = GLLib.readInt(data, pos);
        pos += 4;
        spawnY = GLLib.readInt(data, pos);
        pos += 4;
        GLLib.readUByte(data, pos);
        pos += 1;
        sceneId = GLLib.readInt(data, pos);
        pos += 4;
        currencyPrimary = GLLib.readInt(data, pos);
        pos += 4;
        currencySecondary = GLLib.readInt(data, pos);
        pos += 4;
        honor = GLLib.readInt(data, pos);
        pos += 4;
        rankPosition = GLLib.readUShort(data, pos);
        pos += 2;
        rankState = GLLib.readByte(data, pos);
        pos += 1;
        // Fresh tables, so records from an earlier block do not survive. Record indices 8 and up
        // are skipped with skipRecord to keep the cursor in step.
        records = new int[8][5];
        recordNames = new String[8];
        int recordCount = GLLib.readUByte(data, pos);
        pos += 1;
        for (int i = 0; i < recordCount; i++) {
            int index = GLLib.readUByte(data, pos);
            pos++;
            if (index < records.length) {
                pos = readRecord(index, data, pos);
            } else {
                pos = skipRecord(data, pos);
            }
        }
        int attributeCount = GLLib.readUByte(data, pos);
        pos += 1;
        for (int i = 0; i < attributeCount; i++) {
            short attribute = GLLib.readShort(data, pos);
            if (i < attributes.length) {
                attributes[i] = attribute;
            }
            pos += 2;
        }
        int length = GLLib.readByte(data, pos) & 0xff;
        int end;
        if (length != 0) {
            name = GLLib.readString(data, pos + 1, length - 1, "UTF-8");
            pos++;
            end = length + pos;
        } else {
            end = pos + 1;
        }
        return end;
    }

    final void setPercentValue(int percentValue) {
        this.percentValue = percentValue;
    }

    /**
     * Jumps over the 14 fixed bytes of a record (1 + 4 + 4 + 1 + 4) and its length-prefixed name.
     */
    private static int skipRecord(byte[] data, int offset) {
        int pos = offset + 14;
        return pos + 1 + (GLLib.readByte(data, pos) & 0xff);
    }

    // Attributes 0, 2, 24 and 26 are 32-bit values spread over two shorts.
    void setAttribute(int index, int value) {
        if (index < 37) {
            switch (index) {
                case 0:
                case 2:
                case 24:
                case 26:
                    // The value is split into low and high halves, for example 70000 into 4464 and
                    // 1. Indices 37 and up are ignored.
                    attributes[index] = (short) (value & 0xffff);
                    attributes[index + 1] = (short) (value >> 16 & 0xffff);
                    break;
                default:
                    attributes[index] = (short) (value & 0xffff);
                    break;
            }
        }
    }

    /**
     * Clears the first matching slot and recounts.
     */
    final void removeFriend(String friend) {
        if (friendNames == null) {
            friendNames = new String[4];
        }
        for (int i = 0; i < 4; i++) {
            if (friendNames[i] != null && friendNames[i].equals(friend)) {
                friendNames[i] = null;
                recountFriends();
                break;
            }
        }
    }

    /**
     * Bit 15 asks updateOutfit to act, and bit 16 decides whether the outfit is applied.
     */
    final void requestOutfitUpdate(boolean apply) {
        setFlag(15);
        if (apply) {
            setFlag(16);
        } else {
            clearFlag(16);
        }
    }

    /**
     * -1 for a missing table or row.
     */
    int getRecordValue(int index, int column) {
        return records != null && records[index] != null ? records[index][column] : -1;
    }

    /**
     * A count byte, then for each entry a flag byte. Flagged entries use Role's detail form, the
     * others a 16-bit id plus Role's state block. The array is recreated first.
     */
    int readWornPieceDetails(byte[] data, int offset) {
        int count = GLLib.readUByte(data, offset);
        wornPieces = new Role[13];
        int pos = offset + 1;
        for (int i = 0; i < count; i++) {
            int skip = GLLib.readUByte(data, pos);
            pos++;
            // Entries flagged with a non-zero byte are parsed into a throwaway Role only to
            // advance the cursor.
            if (skip > 0) {
                pos = new Role(-1).readDetail(data, pos);
            } else {
                int id = GLLib.readUShort(data, pos);
                pos += 2;
                int slot = Role.slotOf(Role.indexOfId(id));
                // A piece with no wear slot is read into a throwaway Role to keep the cursor.
                Role piece = slot >= 0 ? new Role(id, slot) : new Role();
                pos = piece.readState(data, pos);
                if (slot >= 0) {
                    wornPieces[slot] = piece;
                }
            }
        }
        return pos;
    }

    String describe(boolean full) {
        return CGame.describe(this, full);
    }

    final void setNameSlot(int nameSlot) {
        this.nameSlot = nameSlot;
    }

    /**
     * Each entry: 16-bit id, 16-bit value passed to setLevel, a property count byte and 3-byte
     * key/value pairs. Properties are read even when the piece is dropped so the cursor stays
     * aligned.
     */
    final int readEquipmentDetails(byte[] data, int offset) {
        int pos = offset + 1;
        int count = GLLib.readUByte(data, offset);
        equipment = new Skill[5];
        for (int i = 0; i < count; i++) {
            int id = GLLib.readUShort(data, pos);
            pos += 2;
            short durability = GLLib.readShort(data, pos);
            int next = pos + 2;
            int type = Skill.indexOfId(id);
            Skill equip = Skill.slotOf(type) >= 0 ? new Skill(id, Skill.slotOf(type)) : new Skill();
            equip.setLevel(durability);
            // Equipment with no special slot is still read but dropped.
            if (Skill.slotOf(type) >= 0) {
                equipment[Skill.slotOf(type)] = equip;
            }
            byte propertyCount = GLLib.readByte(data, next);
            pos = next + 1;
            for (int k = 0; k < propertyCount; k++) {
                int key = GLLib.readUByte(data, pos);
                pos++;
                int value = GLLib.readUShort(data, pos);
                pos += 2;
                equip.setEntry(key, value);
            }
        }
        return pos;
    }

    final void setTimeValue(int timeValue) {
        this.timeValue = timeValue;
    }

    public final int getRefId() {
        return refId;
    }

    /**
     * Stream order matters: attribute 13 comes before 12, and the social block sits between the
     * guild name and the currencies. Attribute 18 is a single byte, and the other attributes are
     * 16-bit.
     */
    int readProfile(byte[] data, int offset) {
        int value18 = GLLib.readUByte(data, offset);
        int pos = offset + 1;
        setAttribute(18, value18);
        reputation = GLLib.readInt(data, pos);
        pos += 4;
        guildRank = GLLib.readUByte(data, pos);
        pos += 1;
        contribution = GLLib.readInt(data, pos);
        pos += 4;
        int length = GLLib.readByte(data, pos) & 0xff;
        if (length != 0) {
            guildName = GLLib.readString(data, pos + 1, length - 1, "UTF-8");
            pos++;
            pos += length;
        } else {
            pos++;
        }
        int next = readSocial(data, pos);
        currencyPrimary = GLLib.readInt(data, next);
        next += 4;
        currencySecondary = GLLib.readInt(data, next);
        next += 4;
        int value6 = GLLib.readUShort(data, next);
        next += 2;
        setAttribute(6, value6);
        int value7 = GLLib.readUShort(data, next);
        next += 2;
        setAttribute(7, value7);
        int value8 = GLLib.readUShort(data, next);
        next += 2;
        setAttribute(8, value8);
        int value9 = GLLib.readUShort(data, next);
        next += 2;
        setAttribute(9, value9);
        int value10 = GLLib.readUShort(data, next);
        next += 2;
        setAttribute(10, value10);
        int value11 = GLLib.readUShort(data, next);
        next += 2;
        setAttribute(11, value11);
        rankPosition = GLLib.readUShort(data, next);
        next += 2;
        rankState = GLLib.readByte(data, next);
        next += 1;
        int value13 = GLLib.readUShort(data, next);
        next += 2;
        setAttribute(13, value13);
        int value12 = GLLib.readUShort(data, next);
        next += 2;
        setAttribute(12, value12);
        int value14 = GLLib.readUShort(data, next);
        next += 2;
        setAttribute(14, value14);
        int value15 = GLLib.readUShort(data, next);
        next += 2;
        setAttribute(15, value15);
        setAttribute(19, GLLib.readUShort(data, next));
        return next + 2;
    }

    final void setDescIndex(int descIndex) {
        this.descIndex = descIndex;
    }

    public final String getName() {
        return name;
    }

    final void setDescPercent(int descPercent) {
        this.descPercent = descPercent;
    }

    final int getHp() {
        return getStat(0);
    }

    /**
     * Guild id, role, rank, level and score, then a count byte of ally ids, 4 bytes each, and the
     * guild name. An exception while reading the allies is caught, and parsing goes on at the
     * current cursor.
     */
    int readGuild(byte[] data, int offset) {
        guildId = GLLib.readInt(data, offset);
        int pos = offset + 4;
        guildRole = GLLib.readUByte(data, pos);
        pos += 1;
        guildRank = GLLib.readUByte(data, pos);
        pos += 1;
        guildLevel = GLLib.readInt(data, pos);
        pos += 4;
        guildScore = GLLib.readInt(data, pos);
        pos += 4;
        int count = GLLib.readByte(data, pos) & 0xff;
        try {
            allyGuilds = new int[count];
            pos++;
            int i = 0;
            while (i < count) {
                allyGuilds[i] = GLLib.readInt(data, pos);
                i++;
                pos += 4;
            }
        } catch (Exception e) {}
        int length = GLLib.readByte(data, pos) & 0xff;
        if (length != 0) {
            guildName = GLLib.readString(data, pos + 1, length - 1, "UTF-8");
            pos++;
            pos += length;
        } else {
            pos++;
        }
        return pos;
    }

    final void setExtraValue(int extraValue) {
        this.extraValue = extraValue;
    }

    int getMaxHp() {
        return getStat(2);
    }

    final void setGoodsCount(int goodsCount) {
        this.goodsCount = goodsCount;
    }

    final int getMp() {
        return getStat(4);
    }

    void setFlag(int bit) {
        stateFlags |= 1 << bit;
    }

    final int getMaxMp() {
        return getStat(5);
    }

    void clearFlag(int bit) {
        stateFlags &= ~(1 << bit);
    }

    final int getStat28() {
        return getStat(28);
    }

    final boolean hasFlag(int bit) {
        return (stateFlags & 1 << bit) != 0;
    }

    final int getRangeIndex() {
        return rangeIndex;
    }

    final int getPercentValue() {
        return percentValue;
    }

    final int getNameSlot() {
        return nameSlot;
    }

    final int getTimeValue() {
        return timeValue;
    }

    final int getStat29() {
        return getStat(29);
    }

    final int getStat30() {
        return getStat(30);
    }

    /**
     * 7 bytes. The int's low 16 bits go to resources[3] and its high 16 bits, with sign, to
     * resources[4]; 0x00020005 gives 5 and 2. Then three bytes go to indices 0, 1 and 2.
     */
    int readResources(byte[] data, int offset) {
        int packed = GLLib.readInt(data, offset);
        int pos = offset + 4;
        resources[3] = 0xffff & packed;
        resources[4] = packed >> 16;
        resources[0] = GLLib.readUByte(data, pos);
        pos += 1;
        resources[1] = GLLib.readUByte(data, pos);
        pos += 1;
        resources[2] = GLLib.readUByte(data, pos);
        return pos + 1;
    }

    final int getGoodsCount() {
        return goodsCount;
    }

    /**
     * Summary block of outfit, job, range, experience, level and display values, then stats.
     * Attribute 35 comes before 34, and 31 is a full int. The name is last.
     */
    int readSummary(byte[] data, int offset) {
        outfitId = GLLib.readUShort(data, offset);
        int pos = offset + 2;
        jobId = GLLib.readUByte(data, pos);
        pos += 1;
        rangeIndex = GLLib.readUByte(data, pos);
        pos += 1;
        experience = GLLib.readInt(data, pos);
        pos += 4;
        level = GLLib.readUByte(data, pos);
        pos += 1;
        percentValue = GLLib.readUByte(data, pos);
        pos += 1;
        nameSlot = GLLib.readUByte(data, pos);
        pos += 1;
        timeValue = GLLib.readUShort(data, pos);
        pos += 2;
        bonusValue = GLLib.readInt(data, pos);
        pos += 4;
        descIndex = GLLib.readUShort(data, pos);
        pos += 2;
        descPercent = GLLib.readUShort(data, pos);
        pos += 2;
        int maxHp = GLLib.readInt(data, pos);
        pos += 4;
        setMaxHp(maxHp);
        int value5 = GLLib.readUShort(data, pos);
        pos += 2;
        setAttribute(5, value5);
        int value6 = GLLib.readUShort(data, pos);
        pos += 2;
        setAttribute(6, value6);
        int value10 = GLLib.readUShort(data, pos);
        pos += 2;
        setAttribute(10, value10);
        int value8 = GLLib.readUShort(data, pos);
        pos += 2;
        setAttribute(8, value8);
        int value11 = GLLib.readUShort(data, pos);
        pos += 2;
        setAttribute(11, value11);
        extraValue = GLLib.readInt(data, pos);
        pos += 4;
        int value31 = GLLib.readInt(data, pos);
        pos += 4;
        setAttribute(31, value31);
        int value32 = GLLib.readUShort(data, pos);
        pos += 2;
        setAttribute(32, value32);
        int value33 = GLLib.readUShort(data, pos);
        pos += 2;
        setAttribute(33, value33);
        int value35 = GLLib.readUShort(data, pos);
        pos += 2;
        setAttribute(35, value35);
        int value34 = GLLib.readUShort(data, pos);
        pos += 2;
        setAttribute(34, value34);
        int value36 = GLLib.readUShort(data, pos);
        pos += 2;
        setAttribute(36, value36);
        int length = GLLib.readByte(data, pos) & 0xff;
        if (length != 0) {
            name = GLLib.readString(data, pos + 1, length - 1, "UTF-8");
            pos++;
            pos += length;
        } else {
            pos++;
        }
        return pos;
    }

    final int getGoodsCapacity() {
        return goodsCapacity;
    }

    /**
     * Capacity and mode bytes size the five parallel arrays, then a count byte and 12-byte entries
     * (16-bit id, 16-bit value, int price, int stock). The count must not exceed the capacity.
     */
    int readGoods(byte[] data, int offset) {
        goodsCapacity = GLLib.readUByte(data, offset);
        int pos = offset + 1;
        goodsMode = GLLib.readUByte(data, pos);
        pos += 1;
        goods = new SkillSprite[goodsCapacity];
        goodsValues = new int[goodsCapacity];
        goodsIds = new int[goodsCapacity];
        goodsPrices = new int[goodsCapacity];
        goodsStock = new int[goodsCapacity];
        int cursor = pos + 1;
        goodsCount = GLLib.readUByte(data, pos);
        for (int i = 0; i < goodsCount; i++) {
            int id = GLLib.readUShort(data, cursor);
            cursor += 2;
            int value = GLLib.readUShort(data, cursor);
            int next = cursor + 2;
            int price = GLLib.readInt(data, next);
            next += 4;
            int stock = GLLib.readInt(data, next);
            cursor = next + 4;
            // Only category 4 ids get a SkillSprite. For other ids goods[i] stays null, but value,
            // price and stock are still kept.
            if (CWidgetBase.mapCategory(id) == 4) {
                goods[i] = new SkillSprite(id);
                goods[i].level = value;
            }
            goodsIds[i] = id;
            goodsValues[i] = value;
            goodsPrices[i] = price;
            goodsStock[i] = stock;
        }
        return cursor;
    }

    /**
     * jobId must be 0 to 2, the size of rankRange.
     */
    final int getRankRangeValue() {
        return rankRange[jobId];
    }

    /**
     * The outfit array is recreated with one slot before CGame fills it.
     */
    int readOutfit(byte[] data, int offset) {
        outfit = new Skill[1];
        return CGame.readEquips(outfit, data, offset, 7, 0);
    }

    /**
     * 42 bytes: a 16-bit score and ten ints in order.
     */
    int readRanking(byte[] data, int offset) {
        rankScore = GLLib.readUShort(data, offset);
        int pos = offset + 2;
        rankInfo1 = GLLib.readInt(data, pos);
        pos += 4;
        rankInfo2 = GLLib.readInt(data, pos);
        pos += 4;
        rankInfo3 = GLLib.readInt(data, pos);
        pos += 4;
        rankInfo4 = GLLib.readInt(data, pos);
        pos += 4;
        rankInfo5 = GLLib.readInt(data, pos);
        pos += 4;
        rankInfo6 = GLLib.readInt(data, pos);
        pos += 4;
        rankInfo7 = GLLib.readInt(data, pos);
        pos += 4;
        rankInfo8 = GLLib.readInt(data, pos);
        pos += 4;
        rankInfo9 = GLLib.readInt(data, pos);
        pos += 4;
        rankInfo10 = GLLib.readInt(data, pos);
        return pos + 4;
    }

    final long getExperience() {
        return experience;
    }

    /**
     * Three single bytes.
     */
    int readAppearance(byte[] data, int offset) {
        appearance1 = GLLib.readUByte(data, offset);
        int pos = offset + 1;
        appearance2 = GLLib.readUByte(data, pos);
        pos += 1;
        appearance3 = GLLib.readUByte(data, pos);
        return pos + 1;
    }

    final long getExperienceMax() {
        return experienceMax;
    }

    /**
     * Stat 17 while riding is possible, stat 16 otherwise.
     */
    int getMoveSpeed() {
        return canRideNow() ? getRideSpeed() : getWalkSpeed();
    }

    /**
     * Outfit id, range byte, a 16-bit item id and the name. Only a category 9 id becomes
     * outfit[0]; other ids leave it null, so getOutfitId uses outfitId.
     */
    int readOutfitBrief(byte[] data, int offset) {
        outfitId = GLLib.readUShort(data, offset);
        int pos = offset + 2;
        rangeIndex = GLLib.readUByte(data, pos);
        pos += 1;
        int id = GLLib.readUShort(data, pos);
        pos += 2;
        int length = GLLib.readByte(data, pos) & 0xff;
        if (length != 0) {
            name = GLLib.readString(data, pos + 1, length - 1, "UTF-8");
            pos++;
            pos += length;
        } else {
            pos++;
        }
        outfit = new Skill[1];
        if (CWidgetBase.mapCategory(id) == 9) {
            outfit[0] = new Skill(id, -1);
        }
        return pos;
    }

    /**
     * Clears every buff with this id, not just the first, and the leader's body refreshes panel 6
     * once per buff removed.
     */
    void removeBuffById(int id) {
        if (buffs != null) {
            for (int i = 0; i < 18; i++) {
                if (buffs[i] != null && buffs[i].getId() == id) {
                    buffs[i] = null;
                    if (this == Actor.leader.body) {
                        CGame.refreshPanel(6);
                    }
                }
            }
        }
    }
}
