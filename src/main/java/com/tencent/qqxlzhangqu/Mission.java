/*
 * Holds one quest record: it is parsed from bytes by readRecord and then readBody, and its task
 * rows advance through handleUpdate or countOwnedItems. Type 1 quests carry a task table; each
 * progress change clamps the counts, marks rows complete, and sets state 5 once every row is done.
 * Each state change is pushed to CGame.setMissionState with the quest's slot. Completion and
 * progress messages go through dispatchAction. A separate static slot (pendingParams) stores one
 * deferred walk or target order, which firePending runs once CGame.gameState matches its key.
 */
package com.tencent.qqxlzhangqu;

class Mission {

    /**
     * Five entries in the order state key, x, y, target id, param; -1 in entry 0 (set by
     * clearPending) means nothing is queued.
     */
    static int[] pendingParams;
    boolean done;
    int missionId;
    int type;
    int state;
    int mode;
    int level;
    int slot;
    boolean dirty;
    String title;
    String description = "";
    boolean forceComplete = false;
    // Each task row: [0] target id, [1] required amount, [5] progress, [6] kind, [7] completed flag.
    public int[][] tasks;

    static {
        pendingParams = new int[5];
    }

    final boolean isCompleted() {
        return state == 5;
    }

    /**
     * Only type 1 recomputes completion here; types 2 and 3 route to their own hooks.
     */
    void refresh() {
        switch (type) {
            case 1:
                updateCompletion();
                break;
            case 2:
                onStart();
                break;
            case 3:
                onStop();
                break;
        }
    }

    /**
     * Type 2 quests always count as finished; other types only when forceComplete is set.
     */
    final boolean isFinished() {
        return type == 2 ? true : forceComplete;
    }

    // Mode 1 marks a main (story) quest; Animator counts them and lets side quests see events first.
    final boolean isMain() {
        return mode == 1;
    }

    final boolean isRepeating() {
        return mode == 2;
    }

    final String getModeLabel() {
        return getLabel(mode);
    }

    /**
     * States 2 and 4 share one text, and state 5 gets colour 4 instead of 2; any other state
     * returns null.
     */
    String getStateText() {
        String text = null;
        switch (state) {
            case 1:
                text = GLLib.getString(1903);
                text = CGame.colorText(text, 2, false);
                break;
            case 2:
            case 4:
                text = GLLib.getString(1904);
                text = CGame.colorText(text, 2, false);
                break;
            case 3:
                text = GLLib.getString(1923);
                text = CGame.colorText(text, 2, false);
                break;
            case 5:
                text = GLLib.getString(1905);
                text = CGame.colorText(text, 4, false);
                break;
        }
        return text;
    }

    /**
     * Record layout: int id, then one byte each for type, mode, level, done flag and state, a
     * short slot, and a length-prefixed UTF-16LE title, followed by a body that depends on type.
     * The return value is the offset just past the record.
     */
    int readRecord(byte[] data, int offset) {
        missionId = GLLib.readInt(data, offset);
        offset += 4;
        type = GLLib.readByte(data, offset);
        offset++;
        type &= 0xFF;
        mode = GLLib.readByte(data, offset);
        offset++;
        mode &= 0xFF;
        level = GLLib.readByte(data, offset);
        offset++;
        level &= 0xFF;
        int rawDone = GLLib.readByte(data, offset);
        offset++;
        done = (rawDone & 0xFF) != 0;
        // State keeps the signed byte value, unlike type, mode and level, which are masked to
        // 0..255.
        state = GLLib.readByte(data, offset);
        offset++;
        slot = GLLib.readShort(data, offset);
        offset += 2;
        // A length byte of 0 means no title and consumes only that byte; otherwise the length
        // counts itself, so a value of n advances the offset by 1 + n.
        int titleLen = GLLib.readByte(data, offset) & 0xFF;
        if (titleLen != 0) {
            title = GLLib.readString(data, offset + 1,
                    titleLen - 1, "UTF-16LE");
            offset += 1 + titleLen;
        } else {
            offset++;
        }
        switch (type) {
            case 1:
                offset = readTasks(data, offset);
                break;
            case 2:
                offset = skipByte(data, offset);
                break;
            case 3:
                offset = skipPadding(data, offset);
                break;
        }
        // A freshly parsed record starts clean.
        dirty = false;
        return offset;
    }

    String getDisplayText() {
        String titleStr = CGame.colorText(title, 9, true);
        String stageTxt = CGame.getString(1900);
        String closeTxt = CGame.getString(1898);
        return stageTxt + titleStr + closeTxt;
    }

    String getTaskLabel(int idx) {
        String result = null;
        switch (type) {
            case 1:
                result = getTaskDisplay(idx);
                break;
            case 2:
                break;
            case 3:
                break;
        }
        return result;
    }

    /**
     * Kind 0 rows name a world object, kind 1 rows name an item from describe; any other kind
     * gives null.
     */
    String getTaskTitle(int idx) {
        String title = null;
        switch (tasks[idx][6]) {
            case 0:
                title = CGame.getObjectName(
                        CGame.findObject(tasks[idx][0]));
                break;
            case 1:
                title = describe(tasks[idx][0]);
                break;
        }
        return title;
    }

    /**
     * Fills buf[idx] with the unsigned target id and buf[idx + 1] with the signed required amount,
     * four bytes in all.
     */
    int readTaskEntry(byte[] data, int offset, int[] buf, int idx) {
        buf[idx + 0] = GLLib.readUShort(data, offset);
        offset += 2;
        buf[idx + 1] = GLLib.readShort(data, offset);
        offset += 2;
        return offset;
    }

    /**
     * data[0] must equal this quest's type; for type 1, data[1] is the task id, data[2] the
     * amount, and data[3] chooses adding (0) or recounting (non-zero).
     */
    void handleUpdate(int[] data) {
        if (data[0] != type) return;
        switch (type) {
            case 1:
                applyProgress(data);
                break;
            case 2:
                break;
            case 3:
                onTaskEvent(data);
                break;
        }
    }

    /**
     * Only kind-1 tasks match items by id. A type-2 item adds its points, a type-3 item adds
     * one.
     */
    void countOwnedItems(CWidgetBase[] items) {
        if (type != 1) return;
        for (int i = 0; i < items.length; i++) {
            for (int j = 0; j < tasks.length; j++) {
                if (tasks[j][6] == 1 &&
                    items[i] != null &&
                    items[i].getId() == tasks[j][0]) {
                    switch (items[i].getType()) {
                        case 2:
                            tasks[j][5] += ((Skill2) items[i]).getPoints();
                            break;
                        case 3:
                            tasks[j][5]++;
                            break;
                    }
                }
            }
        }
        updateCompletion();
    }

    /**
     * Reads the saved progress that follows a record; for type 1 this is the per-task counters,
     * and for types 2 and 3 one byte is stepped over.
     */
    int readBody(byte[] data, int offset) {
        switch (type) {
            case 1:
                offset = readCounters(data, offset);
                break;
            case 2:
                offset = skipFlag(data, offset);
                break;
            case 3:
                offset = skipFooter(data, offset);
                break;
        }
        return offset;
    }

    static int readParams(int[] out, byte[] data, int offset) {
        out[0] = GLLib.readInt(data, offset);
        offset += 4;
        out[1] = GLLib.readByte(data, offset);
        offset++;
        out[2] = GLLib.readByte(data, offset);
        offset++;
        out[3] = GLLib.readByte(data, offset);
        offset++;
        return offset;
    }

    /**
     * Object types 6 and 7 give task kind 0 (world object); every other type gives kind 1 (item).
     */
    static int classify(int id) {
        int cls = -1;
        switch (CGame.getObjectType(id)) {
            case 6:
            case 7:
                cls = 0;
                break;
            default:
                cls = 1;
                break;
        }
        return cls;
    }

    /**
     * Picks the name table from the id's category: 2 is a Skill2 name, 3 a Role record name,
     * anything else null.
     */
    static String describe(int id) {
        String desc = null;
        switch (CWidgetBase.mapCategory(id)) {
            case 2:
                desc = Skill2.getNameById(id);
                break;
            case 3:
                desc = Role.getRecordNameById(id);
                break;
        }
        return desc;
    }

    static String getLabel(int mode) {
        // Sixteen consecutive text entries starting at 1906. Out-of-range modes give null.
        return mode < 0 || mode > 15 ? null : CGame.getString(1906 + mode);
    }

    static void setPendingParams(int stateKey, int x, int y, int targetId, int param) {
        pendingParams[0] = stateKey;
        pendingParams[1] = x;
        pendingParams[2] = y;
        pendingParams[3] = targetId;
        pendingParams[4] = param;
    }

    static void clearPending() {
        pendingParams[0] = -1;
        pendingParams[1] = -1;
        pendingParams[2] = -1;
        pendingParams[3] = -1;
        pendingParams[4] = -1;
    }

    /**
     * The order stays queued until the game reaches the stored state, then runs once and is
     * cleared.
     */
    static void firePending() {
        if (pendingParams[0] != -1 &&
                CGame.gameState == pendingParams[0]) {
            handleTrigger(pendingParams[0],
                    pendingParams[1],
                    pendingParams[2],
                    pendingParams[3],
                    pendingParams[4]);
            clearPending();
        }
    }

    /**
     * Nothing happens without a running quest, a leader who is not down, and a matching game
     * state. Object type 6 makes the leader prepare to target the object. Type 7 walks to (x, y)
     * with param and target, and anything else is a plain walk with -1 for both.
     */
    static void handleTrigger(int stateKey, int x, int y, int targetId, int param) {
        if (stateKey == 0) return;
        if (CGame.runningQuest == null) return;
        if (Actor.leader == null
                || Actor.leader.isDown()) return;
        if (CGame.gameState != stateKey) return;
        CGame.cancelActions();
        Actor.leader.resetBattleState();
        if (CGame.getObjectType(targetId) == 6) {
            Actor.leader.prepareTargets(targetId);
        } else if (CGame.getObjectType(targetId) == 7) {
            Actor.leader.walkTo(x, y, param, targetId);
        } else {
            Actor.leader.walkTo(x, y, -1, -1);
        }
    }

    /**
     * Action 1 completes the mission, action 3 shows one task's progress, action 4 shows the
     * mission title.
     */
    static void dispatchAction(Mission quest, int action, int taskIdx) {
        if (quest == null) return;
        switch (action) {
            case 1:
                // Completion is only forwarded when no running quest is already finished, and a
                // quest that is already finished is not completed twice.
                if (CGame.runningQuest == null || !CGame.runningQuest.isFinished()) {
                    if (quest.isFinished()) return;
                    CGame.completeMission(quest.missionId);
                    // The battle state is reset only when a leader exists and activeLock is 0.
                    if (Actor.leader != null &&
                        Actor.activeLock == 0) {
                        Actor.resetBattleState();
                    }
                }
                break;
            case 3:
                CGame.showMessage(4,
                        quest.getTaskLabel(taskIdx));
                break;
            case 4:
                CGame.showMessage(4,
                        quest.getDisplayText());
                break;
        }
    }

    /**
     * Maps 1 to 1, 2 to 3, 3 to 0, 4 and 5 to 2, and any other value to -1.
     */
    static int mapCategory(int v) {
        int cat = -1;
        switch (v) {
            case 1:
                cat = 1;
                break;
            case 2:
                cat = 3;
                break;
            case 3:
                cat = 0;
                break;
            case 4:
            case 5:
                cat = 2;
                break;
        }
        return cat;
    }

    /**
     * Steps the offset over the single body byte of a type 3 saved record.
     */
    int skipFooter(byte[] data, int offset) {
        int cnt = GLLib.readByte(data, offset) & 0xFF;
        offset++;
        return offset;
    }

    /**
     * Steps over the single body byte of a type 2 record; skipPadding and skipFlag do the same for
     * the other layouts.
     */
    int skipByte(byte[] data, int offset) {
        int cnt = GLLib.readByte(data, offset) & 0xFF;
        offset++;
        return offset;
    }

    int skipPadding(byte[] data, int offset) {
        int cnt = GLLib.readByte(data, offset) & 0xFF;
        offset++;
        return offset;
    }

    final int skipFlag(byte[] data, int offset) {
        int cnt = GLLib.readByte(data, offset) & 0xFF;
        offset++;
        return offset;
    }

    /**
     * A count byte, then four bytes per task; each row is 8 ints so slots 5 to 7 (progress, kind,
     * completed) have room.
     */
    int readTasks(byte[] data, int offset) {
        int taskCount = GLLib.readByte(data, offset) & 0xFF;
        tasks = new int[taskCount][];
        offset++;
        for (int i = 0; i < taskCount; i++) {
            // New rows start with zero progress and not completed; only the id and amount come
            // from the data.
            tasks[i] = new int[8];
            for (int j = 0; j < tasks[i].length; j++) {
                tasks[i][j] = 0;
            }
            offset = readTaskEntry(data, offset, tasks[i], 0);
            tasks[i][6] = classify(tasks[i][0]);
        }
        return offset;
    }

    /**
     * Each entry is an unsigned task id and a signed progress value, matched to its row by id
     * rather than by position.
     */
    int readCounters(byte[] data, int offset) {
        int count = GLLib.readByte(data, offset) & 0xFF;
        offset++;
        for (int i = 0; i < count; i++) {
            int taskId = GLLib.readUShort(data, offset);
            offset += 2;
            int idx = indexOfTask(taskId);
            tasks[idx][5] = GLLib.readShort(data, offset);
            offset += 2;
        }
        return offset;
    }

    /**
     * data[3] == 0 adds data[2] to the count; any other value recounts the holdings from Animator.
     */
    void applyProgress(int[] data) {
        if (data[3] == 0) {
            addProgress(data);
        } else {
            setTaskProgress(data);
        }
    }

    void onTaskEvent(int[] data) {
    }

    /**
     * Builds the coloured task name followed by progress over required, e.g. "3/10".
     */
    String getTaskDisplay(int idx) {
        String rawTitle = getTaskTitle(idx);
        String fullTitle = CGame.colorText(rawTitle, 4, true);
        String progressStr = tasks[idx][5] +
                "/" + tasks[idx][1];
        return fullTitle + " " + progressStr;
    }

    /**
     * Returns -1 when no row has this target id.
     */
    int indexOfTask(int id) {
        for (int i = 0; i < tasks.length; i++) {
            if (tasks[i][0] == id) return i;
        }
        return -1;
    }

    /**
     * Progress never stays above the required amount; for example, 12 of 10 becomes 10/10.
     */
    void clampProgress() {
        for (int i = 0; i < tasks.length; i++) {
            if (tasks[i][5] > tasks[i][1]) {
                tasks[i][5] = tasks[i][1];
            }
        }
    }

    /**
     * The quest reaches state 5 only if every row is completed; with no rows at all, the check
     * loop finds nothing, so the state becomes 5.
     */
    void updateCompletion() {
        clampProgress();
        for (int i = 0; i < tasks.length; i++) {
            if (tasks[i][7] != 1 &&
                tasks[i][5] >= tasks[i][1]) {
                tasks[i][7] = 1;
            }
        }
        for (int i = 0; i < tasks.length; i++) {
            if (tasks[i][7] != 1) return;
        }
        state = 5;
        CGame.setMissionState(slot, state);
    }

    /**
     * Replaces a task's progress with the current count of the matching item instead of adding to
     * it.
     */
    void setTaskProgress(int[] data) {
        int idx = indexOfTask(data[1]);
        if (idx == -1) return;
        int amount = Animator.countById(data[1]);
        // A zero item count falls back to the count of pieces with the same id.
        if (amount == 0) {
            amount = Animator.countPiecesById(data[1]);
        }
        // data[4] = 0 tells the caller that no incremental add took place.
        data[4] = 0;
        // An unchanged count changes no state and shows no message.
        if (tasks[idx][5] == amount) return;
        if (amount >= tasks[idx][1]) {
            tasks[idx][5] = tasks[idx][1];
            tasks[idx][7] = 1;
            state = 5;
            // The state is set back to 2 when any other row is still incomplete.
            for (int i = 0; i < tasks.length; i++) {
                if (tasks[i][7] != 1) {
                    state = 2;
                    break;
                }
            }
        } else {
            tasks[idx][5] = amount;
            // A count below the target clears the completed flag, so selling or using items can
            // reopen a task.
            tasks[idx][7] = 0;
            state = 2;
        }
        clampProgress();
        CGame.setMissionState(slot, state);
        // Messages only appear when data[5] is positive: completion if state 5 was reached,
        // otherwise this task's progress.
        if (data[5] > 0) {
            if (state == 5) {
                dispatchAction(this, 1, 0);
            } else {
                dispatchAction(this, 3, idx);
            }
        }
    }

    /**
     * Adds data[2] to one task. A zero amount, an unknown id, or a row already completed leaves
     * everything untouched.
     */
    void addProgress(int[] data) {
        if (data[2] == 0) return;
        int idx = indexOfTask(data[1]);
        if (idx == -1 || tasks[idx][7] == 1) return;
        tasks[idx][5] += data[2];
        data[4] = 1;
        // For repeating quests the amount is consumed (set to 0) so the same event does not also
        // feed another quest; applyProgress only reaches here with data[3] == 0.
        if (isRepeating() && data[3] == 0) {
            data[2] = 0;
        }
        clampProgress();
        // For example, required 5, progress 3, add 4 gives 7, clamped to 5, and the row is
        // completed.
        if (tasks[idx][5] >= tasks[idx][1]) {
            tasks[idx][7] = 1;
            // If another row is still open, the method returns early: no state change and no
            // message.
            for (int i = 0; i < tasks.length; i++) {
                if (tasks[i][7] != 1) return;
            }
            state = 5;
            CGame.setMissionState(slot, state);
            dispatchAction(this, 1, 0);
        } else {
            dispatchAction(this, 3, idx);
        }
    }

    void onStart() {
    }

    void onStop() {
    }
}
