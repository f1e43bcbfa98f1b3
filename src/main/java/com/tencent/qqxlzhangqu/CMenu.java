/*
 * A menu widget of up to 14 numbered text items, built from a short array. loadMenu reads each
 * item's label, condition code, event widget id and flags, and checkActionCondition decides once,
 * from game state and from the list or grid the menu was opened over, whether the item is shown.
 * bind then resolves each shown item's event widget in the owning form. paint stacks the shown
 * items in a frame, optionally centred on a 480 by 320 area, and records the highlighted row's y.
 * onKey and handlePointer move the selection and fire the selected item's event, passing sub-menu
 * placement when the item has flag 8; the form must be set before loadMenu, since the condition
 * checks read it.
 */
package com.tencent.qqxlzhangqu;

import java.util.Vector;

/**
 * Items live in parallel arrays indexed by item number 0 to 13, while screen rows count only
 * enabled items, so an item number and its row differ whenever an earlier item is hidden.
 */
public class CMenu extends CWidget {
    /**
     * Pointer outcomes in handlePointer: NONE when only a current point is set, BACK when a start
     * point is set but hits no enabled item (the menu then closes), HANDLED once the start point
     * lands on an enabled item.
     */
    private static int ACTION_NONE = 0;

    private static int ACTION_BACK = 1;

    private static int ACTION_HANDLED = 2;

    /**
     * True for an item that has a label and whose condition held when loadMenu ran; it is not
     * re-evaluated afterwards, and every layout, paint and input loop skips false entries.
     */
    private boolean[] enabled;

    private boolean centered;

    /**
     * An item number, not a row; it starts at 0, and onKey moves it forward when it rests on a
     * hidden item.
     */
    private int selectedIndex;

    /**
     * Screen y of the selected row's top, written by paint each frame and by pickItem on a
     * number-key pick, and passed as the y of a sub-menu event.
     */
    private int cursorY;

    /**
     * Font ascent plus 6, so an ascent of 14 gives 20-pixel rows.
     */
    private int itemHeight;

    /**
     * Sum of itemHeight over shown items, e.g. three rows of 20 give 60; zero makes paint draw
     * nothing.
     */
    private int totalHeight;

    /**
     * At least 80, widened in loadMenu to fit the widest label.
     */
    private int menuWidth;

    private CFont font;

    /**
     * Always 14 after loadMenu, matching the 14 four-short records it reads.
     */
    private int itemCount;

    /**
     * Maps a row to its item number for the first nine shown items, with -1 for unused rows; onKey
     * uses it to turn a number key into an item.
     */
    private int[] visibleIndices;

    private int[] itemIds;

    private String[] labels;

    /**
     * Bit 2 plays the confirm sound, bit 32 the cancel sound, bit 4 closes the form after the
     * event fires, and bit 8 makes the item open a sub-menu placed by getSubMenuSide.
     */
    private int[] itemFlags;

    /**
     * Id, within the owning form, of each item's event widget; bind turns these into events.
     */
    private int[] widgetIds;

    /**
     * Null for hidden items and for ids that did not resolve to a type-100 widget; both input
     * paths fire nothing when the entry is null.
     */
    private CEvent[] events;

    /**
     * In getSubMenuSide modes 0 and 2 behave alike and 1 forces the left side; in onKey, mode 2
     * closes the menu on key 3 and mode 1 on key 4; any other value gives flag-8 items side -1
     * unless the menu overflows the right edge.
     */
    private int layoutMode;

    /**
     * Decides an item's visibility when the menu was opened over a grid, using the grid's cursor
     * item and CGame.gameMode. Codes in the first switch are answered whatever the cursor holds;
     * any other code is true with an empty cursor, then checked by the cursor item's type (2, 3 or
     * 9), and true for every code and type pair not listed.
     */
    private final boolean checkGridCondition(CForm form, CWidget widget, int action) {
        CWidgetBase sprite = ((CGrid) widget).getCursorItem();
        CGrid grid = (CGrid) widget;
        switch (action) {
            case 12:
                return sprite != null && sprite.isRole() && !((Role) sprite).isEnabled();

            case 16:
                return CGame.gameMode == 1;

            case 17:
                return CGame.gameMode == 2;

            case 18:
                return CGame.gameMode == 0;

            case 19:
                return grid.getSelectionCount() == 0 && CGame.gameMode == 0;

            case 20:
                return grid.getSelectionCount() != 0 && CGame.gameMode == 0;

            case 24:
                return CGame.gameMode == 4;

            // Code 45 always hides its item over a grid.
            case 45:
                return false;

            // Codes 26 to 29 and 84 share one rule: the cursor item must allow the action and
            // gameMode must be 4 or 0; 84 also needs the item to be interactive.
            case 84:
                return sprite != null && sprite.canAttack() && sprite.interactive && (CGame.gameMode == 4 || CGame.gameMode == 0);

            case 86:
                return CGame.gameMode == 5;

            case 81:
                return form.getFormId() == 12;

            case 70:
                return CGame.teamSlots != null && form.getAnimatorIn() != null;

            case 57:
                return sprite != null && sprite.isSkill() && ((Skill) sprite).isFlagged();

            case 25:
                return sprite != null && sprite.isSkill();

            case 26:
                return sprite != null && sprite.canAttack() && (CGame.gameMode == 4 || CGame.gameMode == 0);

            case 27:
                return sprite != null && sprite.canMove() && (CGame.gameMode == 4 || CGame.gameMode == 0);

            case 28:
                return sprite != null && sprite.canHeal() && (CGame.gameMode == 4 || CGame.gameMode == 0);

            case 29:
                return sprite != null && sprite.canTrade() && (CGame.gameMode == 4 || CGame.gameMode == 0);

            case 30:
                return CGame.gameMode != 4 && CGame.gameMode != 2;

            case 48:
                return grid.getCursorItem() != null;
        }
        // Only codes not answered above reach this point, and with nothing under the cursor they
        // show their item.
        if (sprite == null)
            return true;
        switch (sprite.getType()) {
            case 2:
                Skill2 skill = (Skill2) sprite;
                if (action == 6)
                    return skill.isSelectable() && skill.isVisibleNow() && !Actor.leader.body.isUnlocked(2);
                if (action == 7)
                    return sprite.isTargetable();
                if (action == 44)
                    return sprite.interactive;
                break;

            case 3:
                Role role = (Role) sprite;
                if (action == 3)
                    return role.isEnabled();
                // The reverse of code 3, and always hidden in form 79.
                if (action == 4)
                    return form.getFormId() == 79 ? false : !role.isEnabled();
                if (action == 8)
                    return role.isTargetable();
                if (action == 9)
                    return role.hasSlot();
                if (action == 10)
                    return role.countFilled() > 0;
                if (action == 91)
                    return role.isReady2();
                // Shown for a locked role, or for a grade-10 role that is not enabled; an
                // unlocked, disabled role of grade 9 gives false.
                if (action == 2)
                    return role.isLocked() || role.getGrade() == 10 && !role.isEnabled() ? true : false;
                if (action == 74)
                    return !role.isLocked();
                if (action == 89)
                    return role.isLocked() || !role.isUpgradable() ? false : true;
                break;

            case 9:
                if (action == 9 || action == 10)
                    return false;
                // For a type-9 item, code 72 needs a targetIndex of 0 or more.
                if (action == 72)
                    return sprite != null && ((Skill) sprite).targetIndex >= 0 ? true : false;
                if (action == 91)
                    return false;
                break;
        }
        return true;
    }

    /**
     * Decides visibility when the menu was opened over a list, from the list's selection and
     * shared CGame state; unlisted codes, and listed codes whose checks pass and break, give true.
     */
    private final boolean checkListCondition(CForm form, CWidget widget, int action) {
        switch (action) {
            case 34:
                if (((CList) widget).getSelectedText() == null)
                    return false;
                break;

            case 35:
                return CGame.hasTeam();

            case 36:
                if (CGame.getPendingCount() <= 0)
                    return false;
                break;

            case 40:
                {
                    CList list = (CList) widget;
                    // The index is range-checked before listEntries is read, so a selection of -1
                    // or past the end hides the item instead of throwing.
                    if (list.getSelectedIndex() < 0 || list.getSelectedIndex() >= CGame.listEntries.length || CGame.listEntries[list.getSelectedIndex()] == null)
                        return false;
                    break;
                }

            case 41:
                {
                    CList list = (CList) widget;
                    if (CGame.listMode != 1 || list.getSelectedIndex() < 0 || list.getSelectedIndex() >= CGame.listEntries.length || CGame.listEntries[list.getSelectedIndex()] == null)
                        return false;
                    break;
                }

            case 42:
                {
                    CList list = (CList) widget;
                    if (CGame.listMode != 0 || list.getSelectedIndex() < 0 || list.getSelectedIndex() >= CGame.listEntries.length || CGame.listEntries[list.getSelectedIndex()] == null)
                        return false;
                    break;
                }

            case 31:
                return CGame.listMode == 0;

            case 32:
                return CGame.listMode == 1;

            case 0:
                // Both need a current actor with a body. Code 0 is for the team leader only, and
                // code 1 for team members who are not the leader.
                return Actor.leader != null && Actor.leader.body != null ? CGame.hasTeam() && CGame.isTeamLeader() : false;

            case 1:
                return Actor.leader != null && Actor.leader.body != null ? CGame.hasTeam() && !CGame.isTeamLeader() : false;

            case 65:
                {
                    // Code 65 is shown when the first selected text is not a friend.
                    Vector items = ((CList) widget).getSelectedItems();
                    if (items != null && items.size() > 0)
                        return !CGame.isFriend((String) items.elementAt(0));
                    // an empty selection is judged like case 66
                }

            case 66:
                return !((CList) widget).isSelectable();

            case 77:
                // Codes 77 and 80 split on the goods count: with 3 goods, index 2 shows 77 and
                // hides 80, and index 3 does the reverse.
                return form.getAnimatorIn() != null && form.getAnimatorIn().goods != null && ((CList) widget).getSelectedIndex() < form.getAnimatorIn().getGoodsCount();

            case 70:
                // Codes 69, 70 and 71 all need a filled team slot at the selected index; 70 also
                // needs that index to equal Actor.pointerId, 71 needs it to differ, and 69 accepts
                // either.
                return CGame.teamSlots != null && ((CList) widget).getSelectedIndex() >= 0 && CGame.teamSlots[((CList) widget).getSelectedIndex()] != null && ((CList) widget).getSelectedIndex() == Actor.pointerId;

            case 49:
                // Codes 49, 51 and 52 test CGame.selectedItemId, which case 63 writes.
                if (!Actor.leader.body.isAlive())
                    return false;
                if (!Actor.leader.body.canEquip(CGame.selectedItemId) && !Actor.leader.body.canUse(CGame.selectedItemId))
                    return false;
                break;

            case 51:
                if (!Actor.leader.body.isAlive())
                    return false;
                if (!Actor.leader.body.canEquip(CGame.selectedItemId))
                    return false;
                break;

            case 52:
                if (!Actor.leader.body.isAlive())
                    return false;
                if (!Actor.leader.body.canUse(CGame.selectedItemId))
                    return false;
                break;

            case 63:
                {
                    Vector items = ((CList) widget).getSelectedItems();
                    // A list with no selected row has no entry to act on.
                    if (items == null || items.size() < 2)
                        return false;
                    // Writes the row's second element to CGame.selectedItemId during the check, so
                    // evaluating this condition changes what codes 49, 51 and 52 read when
                    // evaluated after it.
                    CGame.selectedItemId = ((Integer) items.elementAt(1)).intValue();
                    // Shown unless the row's first element matches the player's name by
                    // CGame.sameText.
                    return !CGame.sameText((String) items.elementAt(0), CGame.player.getName()) ? true : false;
                }

            case 80:
                return form.getAnimatorIn() != null && form.getAnimatorIn().goods != null && ((CList) widget).getSelectedIndex() >= form.getAnimatorIn().getGoodsCount();

            case 73:
                return form.getAnimatorIn() != null && form.getAnimatorIn().goods != null && ((CList) widget).getSelectedIndex() >= 0 && ((CList) widget).getSelectedIndex() < form.getAnimatorIn().goods.length && form.getAnimatorIn().goods[((CList) widget).getSelectedIndex()] != null;

            case 69:
                return CGame.teamSlots != null && ((CList) widget).getSelectedIndex() >= 0 && CGame.teamSlots[((CList) widget).getSelectedIndex()] != null;

            case 71:
                return CGame.teamSlots == null || ((CList) widget).getSelectedIndex() < 0 || CGame.teamSlots[((CList) widget).getSelectedIndex()] == null ? false : ((CList) widget).getSelectedIndex() != Actor.pointerId;

            case 67:
                {
                    CList list = (CList) widget;
                    return (CGame.listMode == 1 || CGame.listMode == 2) && list.getSelectedIndex() >= 0 && list.getSelectedIndex() < CGame.listEntries.length && CGame.listEntries[list.getSelectedIndex()] != null;
                }
        }
        return true;
    }

    /**
     * Turns one item's condition code into shown or hidden. -1 means no condition, the named cases
     * read the leader's body, scene, connection and bag counts directly, and 33, 87 and 88 always
     * hide. Any other code passes per-form checks keyed by the parent form's id, then goes to the
     * list or grid the menu was opened over; with no form, no parent form or no such widget it
     * shows.
     */
    private boolean checkActionCondition(int action) {
        // condition starts true so the default path shows the item unless a check refuses; result
        // starts false, which is what the empty 33, 87 and 88 cases return.
        boolean condition = true;
        boolean result = false;
        switch (action) {
            case -1:
                return true;

            case 50:
                result = !CGame.isSafeScene(Actor.leader.body.sceneId);
                break;

            case 82:
                result = !CGame.isBusy();
                break;

            case 83:
                result = CGame.isBusy();
                break;

            case 76:
                result = CGame.connectionMode == 2;
                break;

            case 68:
                result = Actor.leader.body.guildRank == 4;
                break;

            case 56:
                result = Actor.leader.body.guildRank == 0;
                break;

            case 60:
                result = !Actor.leader.body.canRideNow();
                break;

            case 59:
                result = Actor.leader.body.canRideNow();
                break;

            case 53:
                result = Actor.leader.body.guildRank > 0;
                break;

            case 55:
                // Code 55 is true only for guild rank 4 or 3.
                if (Actor.leader.body.guildRank != 4 && Actor.leader.body.guildRank != 3)
                    break;
                result = true;
                break;

            case 54:
                result = CGame.isSafeScene(Actor.leader.body.sceneId);
                break;

            case 58:
                result = !CGame.isSafeScene(Actor.leader.body.sceneId);
                break;

            case 75:
                result = CGame.connectionMode == 1;
                break;

            case 62:
                result = !CGame.isSafeScene(Actor.leader.body.sceneId) && CGame.companion.isActive();
                break;

            case 61:
                result = !CGame.isSafeScene(Actor.leader.body.sceneId) && !CGame.companion.isActive();
                break;

            case 64:
                result = CGame.usedBagCount() <= CGame.bagCount;
                break;

            case 33:
            case 87:
            case 88:
                break;

            case 90:
                result = true;
                break;

            case 43:
                result = CGame.isTeamLeader();
                break;

            default:
                if (form != null) {
                    // The owner is the form that opened this menu; its widget at this form's
                    // parent index is the one the menu acts on.
                    CForm owner = CGame.findForm(form.getParentId());
                    if (owner != null) {
                        switch (owner.getFormId()) {
                            case 3:
                                // In parent form 3, code 14 needs the current storage slot filled,
                                // 15 needs it empty, and 37 needs it filled with an amount of 0 or
                                // less.
                                if (action == 14 && CGame.storageSlots[CGame.currentSlot] == null || action == 15 && CGame.storageSlots[CGame.currentSlot] != null || action == 37 && (CGame.getSlotAmount(CGame.currentSlot) > 0 || CGame.storageSlots[CGame.currentSlot] == null))
                                    return false;
                                break;

                            case 27:
                                // In parent form 27, code 21 is hidden when there is no pending
                                // entry and the current entry is missing or has 0 at index 3; 22
                                // is hidden when the current entry is missing or has 1 at index 1.
                                if (action == 21 && CGame.pendingEntry == null && (CGame.currentEntry == null || CGame.currentEntry[3] == 0) || action == 22 && (CGame.currentEntry == null || CGame.currentEntry[1] == 1))
                                    return false;
                                break;

                            case 28:
                                // In parent form 28, a list with id 16 gates codes 21, 22, 23 and
                                // 85 on the entryTable row at its selected index; any other list
                                // only gates code 23 on extraEntries.
                                CWidget listWidget = owner.findWidgetById(form.getParentIndex());
                                if (listWidget != null && listWidget.getType() == 2) {
                                    int index = ((CList) listWidget).getSelectedIndex();
                                    if (listWidget.getId() == 16) {
                                        if (action == 22 && (CGame.entryTable == null || CGame.entryTable.length == 0 || CGame.entryTable[index][1] == 1) || action == 23 && (CGame.entryTable == null || CGame.entryTable.length == 0) || action == 21 && (CGame.entryTable == null || CGame.entryTable.length == 0 || CGame.pendingEntry == null && CGame.entryTable[index][3] == 0) || action == 85 && (CGame.entryTable == null || CGame.entryTable.length == 0 || CGame.entryTable[index][1] == 1 || CGame.entryTable[index][1] == 4))
                                            return false;
                                    } else if (action == 23 && (CGame.extraEntries == null || CGame.extraEntries.length == 0))
                                        return false;
                                }
                                break;

                            case 22:
                                CWidget rowWidget = owner.findWidgetById(form.getParentIndex());
                                if (rowWidget != null && rowWidget.getType() == 2) {
                                    Vector items = ((CList) rowWidget).getSelectedItems();
                                    if (items == null || items.size() <= 0)
                                        break;
                                    int value = ((Integer) items.elementAt(0)).intValue();
                                    // Action 38 needs the selected row to hold the current body's
                                    // refId, and action 39 any other value.
                                    if (action == 38 && value != Actor.leader.body.refId || action == 39 && value == Actor.leader.body.refId)
                                        return false;
                                }
                                break;
                        }
                        // After the per-form checks the target widget decides, and its answer
                        // replaces condition; types other than 2 and 5 leave it true.
                        CWidget target = CGame.getWidget(form.getParentId(), form.getParentIndex());
                        if (target != null)
                            switch (target.getType()) {
                                case 2:
                                    condition = checkListCondition(owner, target, action);
                                    break;

                                case 5:
                                    condition = checkGridCondition(owner, target, action);
                                    break;
                            }
                    }
                }
                result = condition;
                break;
        }
        return result;
    }

    /**
     * Steps from start by the step its callers pass (1 or -1), wrapping at both ends, and returns
     * the first enabled item. It checks itemCount positions, so start itself is checked last and
     * is returned unchanged when nothing else qualifies; with 14 items, start 0 and step -1, it
     * checks 13, 12 and down to 0.
     */
    private int findEnabledItem(int start, int step) {
        int index = start + step;
        for (int count = 0; count < itemCount; count++) {
            if (index < 0)
                index = itemCount - 1;
            else if (index >= itemCount)
                index = 0;
            if (enabled[index])
                return index;
            index += step;
        }

        return start;
    }

    /**
     * index is an item picked by number key (-1 if none), and row is its position among the
     * visible items. A pick selects the item and moves cursorY to that row. The return codes match
     * getSubMenuSide, but only when a number key was used or one of the listed key codes
     * is pressed; otherwise the result is -1.
     */
    public int pickItem(int index, int row) {
        if (index >= 0) {
            int top = y;
            // Uses the same centring formula as paint, so cursorY lands on the row as painted.
            if (centered)
                top = 320 - totalHeight >> 1;
            selectedIndex = index;
            cursorY = top + itemHeight * row;
        }
        // Side choice mirrors getSubMenuSide, but the left side also needs key 3, 5 or 18 or a
        // pick, and the right side key 4, 5 or 18 or a pick.
        if (hasFlag(itemFlags[selectedIndex], 8)) {
            if (x + getMenuWidth() + 80 > 480 || layoutMode == 1) {
                if (GLLib.isKeyPressed(3) || GLLib.isKeyPressed(5) || GLLib.isKeyPressed(18) || index >= 0)
                    return 1;
            } else if ((layoutMode == 2 || layoutMode == 0) && (GLLib.isKeyPressed(4) || GLLib.isKeyPressed(5) || GLLib.isKeyPressed(18) || index >= 0))
                return 2;
        } else if (GLLib.isKeyPressed(5) || GLLib.isKeyPressed(18) || index >= 0) {
            return 0;
        }
        return -1;
    }

    /**
     * Leaves every array null, so loadMenu must run before the menu is painted or given input.
     */
    CMenu() {
        layoutMode = 0;
    }

    /**
     * setForm comes first because loadMenu evaluates conditions that read form.
     */
    CMenu(short[] data, CForm form) {
        layoutMode = 0;
        setForm(form);
        loadMenu(data);
    }

    @Override
    public void release() {
        itemIds = null;
        labels = null;
        widgetIds = null;
        events = null;
        enabled = null;
    }

    /**
     * curX, curY move the selection to the enabled item under them, and a startX, startY point on
     * the item that is then selected fires its event the way onKey does.
     */
    public void handlePointer(int key) {
        if (startX == -1 && startY == -1 && curX == -1 && curY == -1)
            return;
        int action = ACTION_NONE;
        if (startX != -1 && startY != -1)
            action = ACTION_BACK;
        int left = x;
        int top = y;
        // Same centring as paint, so hit rectangles match the drawn rows.
        if (centered) {
            left = 480 - menuWidth >> 1;
            top = 320 - totalHeight >> 1;
        }
        int itemTop = top;
        for (int item = 0; item < itemCount; item++) {
            if (!enabled[item])
                continue;
            if (CGame.isPointInRect(curX, curY, left, itemTop, menuWidth, itemHeight))
                selectedIndex = item;
            // Fires only when the item under the start point is also the selected one, which
            // includes an item selected from curX, curY earlier in this same pass; any hit on an
            // enabled item sets HANDLED even when nothing fires, so the menu stays open.
            if (CGame.isPointInRect(startX, startY, left, itemTop, menuWidth, itemHeight)) {
                if (selectedIndex == item && events[selectedIndex] != null && form != null) {
                    int side = getSubMenuSide();
                    if (hasFlag(itemFlags[selectedIndex], 2))
                        CGame.playConfirmSound();
                    else if (hasFlag(itemFlags[selectedIndex], 32))
                        CGame.playCancelSound();
                    CForm parent = CGame.findForm(form.getParentId());
                    int parentFormId = parent != null ? parent.getFormId() : -1;
                    // For a type-3 event on a flag-8 item, params[1] gets the sub-menu x (x plus
                    // width for the right side, x for the left), params[2] the selected row's y
                    // and params[3] the side; the array is edited and written back with setParams.
                    if (side == 1 || side == 2)
                        if (events[selectedIndex].getEventType() == 3) {
                            int[] params = events[selectedIndex].getParams();
                            if (side == 2)
                                params[1] = x + getMenuWidth();
                            else if (side == 1)
                                params[1] = x;
                            params[2] = cursorY;
                            params[3] = side;
                            events[selectedIndex].setParams(params);
                        }
                    // With a parent form the event is dispatched to it with the parent index, so
                    // it acts on the widget the menu was opened over; otherwise it is sent with
                    // this menu's id.
                    if (parentFormId >= 0)
                        events[selectedIndex].dispatch(parentFormId, form.getParentIndex());
                    else
                        events[selectedIndex].sendEvent(id);
                    if (hasFlag(itemFlags[selectedIndex], 4))
                        CGame.closeForm(form.getFormId());
                }
                action = ACTION_HANDLED;
            }
            itemTop += itemHeight;
        }

        // a release outside every item closes the menu
        if (action == ACTION_BACK)
            CGame.closeForm(form.getFormId());
    }

    @Override
    public void paint(Graphics g) {
        // totalHeight is 0 when no item is shown.
        if (totalHeight <= 0)
            return;
        int left = x;
        int top = y;
        if (centered) {
            // The shift binds after the subtraction: menuWidth 120 and totalHeight 60 give left
            // 180 and top 130.
            left = 480 - menuWidth >> 1;
            top = 320 - totalHeight >> 1;
        }
        drawWindowFrame(g, left, top, menuWidth, totalHeight);
        // Numbers count shown rows only, so label n is row n minus 1 in visibleIndices.
        int number = 1;
        int itemTop = top;
        for (int item = 0; item < itemCount; item++) {
            if (!enabled[item])
                continue;
            int style = 1;
            if (selectedIndex == item) {
                style = 2;
                // cursorY is refreshed here on every paint.
                cursorY = itemTop;
                CGame.fillRect(g, left + 3, itemTop + 3, menuWidth - 6, itemHeight - 6, 0xffb5cfff);
            }
            CGame.drawText(g, font, style, number + "." + labels[item], left + 7, itemTop + (itemHeight >> 1), 6, false);
            itemTop += itemHeight;
            number++;
        }

    }

    public void loadMenu(short[] data) {
        type = data[0];
        id = data[1];
        x = data[2];
        y = data[3];
        font = CGame.fonts[0];
        menuWidth = 80;
        totalHeight = 0;
        itemHeight = font.getAscent() + 6;
        centered = data[4] > 0;
        itemCount = 14;
        itemIds = new int[itemCount];
        labels = new String[itemCount];
        widgetIds = new int[itemCount];
        events = new CEvent[itemCount];
        enabled = new boolean[itemCount];
        itemFlags = new int[itemCount];
        // Nine entries, one per number-key row; shown items past the ninth cannot be picked by
        // number.
        visibleIndices = new int[9];
        CGame.fill(visibleIndices, -1);
        // Reserves room for a one-digit number and its dot in front of each label.
        int numberWidth = font.measureChar('9') + font.measureChar('.');
        // each item takes four shorts: text id, condition, event widget id, flags
        for (int pos = 5; pos < 61; pos++) {
            int item = (pos - 5) / 4;
            // A negative text id leaves the item without a label, which hides it below.
            if (data[pos] >= 0) {
                itemIds[item] = data[pos];
                labels[item] = CGame.getString(data[pos]);
            } else {
                labels[item] = null;
            }
            pos++;
            int condition = data[pos];
            // The condition is evaluated once here, against the state at load time.
            enabled[item] = checkActionCondition(condition);
            pos++;
            widgetIds[item] = data[pos];
            pos++;
            itemFlags[item] = data[pos];
            if (labels[item] == null) {
                enabled[item] = false;
            } else {
                if (font != null) {
                    font.measure(labels[item]);
                    // A label 60 pixels wide with a 12-pixel number prefix needs 102, which beats
                    // 80 and becomes menuWidth.
                    if (font.getTextWidth() + 30 + numberWidth > menuWidth)
                        menuWidth = font.getTextWidth() + 30 + numberWidth;
                }
                // Labels of hidden items still widen the menu, but only shown items add height.
                if (enabled[item])
                    totalHeight += itemHeight;
            }
        }

        int visibleCount = 0;
        // Stops after nine rows even when more items are shown.
        for (int index = 0; visibleCount < visibleIndices.length && index < itemCount; index++)
            if (enabled[index]) {
                visibleIndices[visibleCount] = index;
                visibleCount++;
            }

    }

    @Override
    public int[] getBounds(int index) {
        if (index < 0 || index >= itemCount || !enabled[index])
            return null;
        int[] bounds = new int[4];
        int left = x;
        int top = y;
        if (centered) {
            left = 480 - menuWidth >> 1;
            top = 320 - totalHeight >> 1;
        }
        int itemTop = top;
        for (int item = 0; item < itemCount; item++) {
            if (!enabled[item])
                continue;
            if (item == index) {
                bounds[0] = left;
                bounds[1] = itemTop;
                bounds[2] = menuWidth;
                bounds[3] = itemHeight;
                return bounds;
            }
            itemTop += itemHeight;
        }

        return null;
    }

    @Override
    public void bind() {
        for (int item = 0; item < itemCount; item++) {
            if (!enabled[item])
                continue;
            CWidget widget = form.findWidgetById(widgetIds[item]);
            if (widget != null && widget.getType() == 100)
                events[item] = (CEvent) widget;
        }

    }

    /**
     * Out-of-range or hidden items leave the selection unchanged.
     */
    public void selectItem(int index) {
        if (index >= 0 && index < itemCount && enabled[index])
            selectedIndex = index;
    }

    // 0: plain item, 1: sub-menu opens to the left, 2: sub-menu opens to the right, -1: no side allowed
    public int getSubMenuSide() {
        if (hasFlag(itemFlags[selectedIndex], 8)) {
            // For x 350 and width 80, 350 plus 80 plus 80 is 510, past 480, so the sub-menu goes
            // left.
            if (x + getMenuWidth() + 80 > 480 || layoutMode == 1)
                return 1;
            if (layoutMode == 2 || layoutMode == 0)
                return 2;
        } else {
            return 0;
        }
        return -1;
    }

    public int getMenuWidth() {
        return menuWidth;
    }

    public void setLayoutMode(int mode) {
        layoutMode = mode;
    }

    public int getTotalHeight() {
        return totalHeight;
    }

    @Override
    public void onKey(int key) {
        if (selectedIndex < 0 || selectedIndex >= itemCount)
            return;
        int numberKey = CGame.getNumberKey();
        // A number key over an unused row reads -1, which pickItem treats as no pick.
        int item = numberKey < 0 ? -1 : visibleIndices[numberKey];
        // Moves a selection resting on a hidden item forward to the next shown one.
        if (!enabled[selectedIndex])
            selectedIndex = findEnabledItem(selectedIndex, 1);
        // pickItem runs before the up/down checks, so a number-key pick is applied first and
        // any move then starts from it.
        int side = pickItem(item, numberKey);
        boolean handled = false;
        if (isKeyPressedOrRepeated(1))
            selectedIndex = findEnabledItem(selectedIndex, -1);
        else if (isKeyPressedOrRepeated(2))
            selectedIndex = findEnabledItem(selectedIndex, 1);
        else if (side != -1 && events[selectedIndex] != null && form != null) {
            if (hasFlag(itemFlags[selectedIndex], 2))
                CGame.playConfirmSound();
            else if (hasFlag(itemFlags[selectedIndex], 32))
                CGame.playCancelSound();
            CForm parent = CGame.findForm(form.getParentId());
            int parentFormId = parent != null ? parent.getFormId() : -1;
            if (side == 1 || side == 2)
                if (events[selectedIndex].getEventType() == 3) {
                    int[] params = events[selectedIndex].getParams();
                    if (side == 2)
                        params[1] = x + getMenuWidth();
                    else if (side == 1)
                        params[1] = x;
                    params[2] = cursorY;
                    params[3] = side;
                    events[selectedIndex].setParams(params);
                }
            if (parentFormId >= 0)
                events[selectedIndex].dispatch(parentFormId, form.getParentIndex());
            else
                events[selectedIndex].sendEvent(id);
            if (hasFlag(itemFlags[selectedIndex], 4))
                CGame.closeForm(form.getFormId());
            handled = true;
        }
        // Key 19 always closes; key 3, which pickItem pairs with the left side, closes in
        // layoutMode 2, and key 4, paired with the right side, closes in layoutMode 1.
        if ((GLLib.isKeyPressed(19) || isKeyPressedOrRepeated(3) && layoutMode == 2 || isKeyPressedOrRepeated(4) && layoutMode == 1) && form != null)
            CGame.closeForm(form.getFormId());
        // Pointer input is handled only when the key path fired nothing, so one frame never fires
        // an item twice.
        if (!handled)
            handlePointer(key);
    }
}
