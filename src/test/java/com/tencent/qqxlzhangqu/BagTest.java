package com.tencent.qqxlzhangqu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import gameserver.GameServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Bag, quest and shop against the game-server stand-in, with the item tables of data.pack. */
@RunWith(RobolectricTestRunner.class)
public class BagTest extends GameTestBase {
    private GameServer.Character own;

    @Before
    public void logIn() throws Exception {
        startServer("player 123456\n");
        own = server.character("player");
        own.health = 30;
        startGame();
        fillLogin("player", "123456");
        game.pointerPressed(240, 216);
        frame();
        game.pointerReleased(240, 216);
        runWhile(() -> CGame.gameState != 7);
    }

    /** A frame of the render thread: its 62 ms pass on the clock (the leader walks by the frame time). */
    @Override
    void frame() {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(62));
        CGame.beginFrame();
        game.update();
        CGame.endFrame();
        CGame.paint(canvas);
        game.afterPaint();
    }

    interface Condition {
        boolean holds();
    }

    /** Runs frames while the condition holds, for at most 10 s. */
    private void runWhile(Condition condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; condition.holds() && System.currentTimeMillis() < end;) {
            frame();
            Thread.sleep(10);
        }
        assertFalse(condition.holds());
    }

    private static Skill2 stack(int slot) {
        return (Skill2) Animator.bagSlots[slot];
    }

    @Test
    public void aPotionHealsItsStackShrinksAndItsShortcutFollowsWhileItCoolsDown() throws Exception {
        Skill2 herbs = stack(0);
        assertEquals(5, herbs.getPoints());
        assertTrue(Animator.bagSlots[1] instanceof Role);
        assertTrue(Animator.bagSlots[2] instanceof Skill);
        assertSame(herbs, Animator.shortcuts[2]);

        assertEquals(0, herbs.canUse(Actor.leader));
        runWhile(() -> CGame.isBusy());
        assertEquals(4, stack(0).getPoints());
        assertEquals(30 + GameServer.Items.HEAL, CGame.player.getHp());
        assertSame(stack(0), Animator.shortcuts[2]);

        // on cooldown: refused, nothing sent
        assertEquals(11, stack(0).canUse(Actor.leader));
        assertFalse(CGame.isBusy());
        assertEquals(4, own.count(GameServer.Items.HERB));
    }

    /** The OK key on the grid with the cursor at index fires its event. */
    private void ok(CGrid grid, int index) {
        grid.setCursor(index);
        CGame.findForm(55).setFocusWidget(grid);
        CGame.keyPressed(23, null);
        frame();
        CGame.keyReleased(23, null);
        frame();
    }

    /** Touches at x1, y1, moves to x2, y2 in the next frame, releases in the one after. */
    private void touch(int x1, int y1, int x2, int y2) {
        game.pointerPressed(x1, y1);
        frame();
        game.pointerDragged(x2, y2);
        frame();
        game.pointerReleased(x2, y2);
        frame();
    }

    @Test
    public void gearIsWornWhenTheLevelAllowsAndTheMountRidesUntilItIsTakenOff() throws Exception {
        CGame.openScreen(55);
        frame();
        CGrid bag = (CGrid) CGame.getWidget(55, 1);
        touch(85, 72, 85, 72);                              // a tap on the sword's cell picks it, a second one wears it:
        assertEquals(1, bag.getCursor());
        touch(85, 72, 85, 72);                              // the sword wants level 5, the character is 1
        assertFalse(CGame.isBusy());
        touch(240, 180, 240, 80);                           // a drag scrolls the bag
        assertTrue(bag.scrollOffset < 0);
        touch(240, 240, 240, 150);                          // one begun on the worn grid stays with it over the bag
        assertTrue(((CGrid) CGame.getWidget(55, 2)).scrollOffset < 0);
        own.level = 5;
        CGame.player.level = 5;
        ok(bag, 1);
        runWhile(() -> CGame.isBusy());
        assertEquals(GameServer.Items.SWORD, CGame.player.wornPieces[0].id);
        assertEquals(null, Animator.bagSlots[1]);

        assertFalse(CGame.player.canRideNow());
        ok(bag, 2);                                         // the horse
        runWhile(() -> CGame.isBusy());
        assertTrue(CGame.player.canRideNow());
        assertNotNull(CGame.getSprite(16 + GameServer.Items.HORSE));   // its appearance part (else sprites.pack is read every frame)
        assertEquals(7, CGame.player.mapAnimation(0));     // walking rides
        CGrid worn = (CGrid) CGame.getWidget(55, 2);
        worn.setCursor(13 + 4);
        assertSame(CGame.player.getMount(), worn.getCursorItem());
        ok(worn, 13 + 4);
        runWhile(() -> CGame.isBusy());
        assertFalse(CGame.player.canRideNow());
        assertEquals(0, CGame.player.mapAnimation(0));
        assertEquals(1, own.count(GameServer.Items.HORSE));
    }

    @Test
    public void theQuestCompletesOnlyAtItsCountAndPaysItsReward() throws Exception {
        CGame.executeCommand(new int[] {8, 1, 2}, true);   // two pelts of the shop
        runWhile(() -> CGame.isBusy());
        assertEquals(2, Animator.countById(GameServer.Items.PELT));
        assertEquals(2, Animator.quests[0].tasks[0][5]);
        assertTrue(Animator.quests[0].state != 5);
        assertFalse(own.questDone);

        CGame.executeCommand(new int[] {8, 1, 1}, true);   // the third: the quest is handed in
        runWhile(() -> Animator.findQuestIndex(GameServer.Quest.ID) >= 0);
        assertTrue(own.questDone);
        assertEquals(0, Animator.countById(GameServer.Items.PELT));
        assertEquals(100 - 3 * 30 + GameServer.Quest.REWARD, CGame.player.currencyPrimary);
    }

    private void key(int code) {
        CGame.keyPressed(code, null);
        frame();
        CGame.keyReleased(code, null);
        frame();
    }

    @Test
    public void theShopListsTheServersGoodsAndItsBuyKeyBuysTheRowsGoods() throws Exception {
        key(1);                                             // the main menu; its item 8 is the shop (the map is a town)
        for (int i = 0; i < 8; i++) {
            key(20);
        }
        key(23);
        runWhile(() -> CGame.isBusy());
        frame();
        CList goods = (CList) CGame.getWidget(CGame.FORM_SHOP, 1);
        assertEquals(GameServer.GOODS.length, goods.getColumnCount());
        assertFalse(CGame.getWidget(CGame.FORM_SHOP, 22).hasFlags(8));   // a money shop: Buy is enabled

        goods.setSelectedIndex(1);                          // a wolf pelt for 30
        key(1);
        runWhile(() -> CGame.isBusy());
        assertEquals(100 - 30, CGame.player.currencyPrimary);
        assertEquals(1, Animator.countById(GameServer.Items.PELT));
        assertEquals(1, own.count(GameServer.Items.PELT));
    }

    /** The bag, the only form, closes itself by its Back key while its grid has the focus (the render thread died there). */
    @Test
    public void theBagClosesByItsBackKeyAfterAPotionIsUsed() throws Exception {
        CGame.openScreen(55);
        frame();
        ok((CGrid) CGame.getWidget(55, 1), 0);
        runWhile(() -> CGame.isBusy());
        key(2);
        assertTrue(CGame.formStack.isEmpty());
    }

    @Test
    public void goingToTheQuestsTargetWalksTheLeaderToThePlaceTheServerTells() throws Exception {
        CGame.openScreen(27);
        frame();
        key(23);                                            // the quest's row: its menu
        key(20);
        key(23);                                            // Go there
        assertSame(Animator.quests[0], CGame.runningQuest);
        runWhile(() -> CGame.isBusy());
        frame();
        assertTrue(CGame.formStack.isEmpty());
        Actor leader = Actor.leader;
        runWhile(() -> (leader.posX >> 8) / 16 != GameServer.Quest.PLACE_X / 16 || (leader.posY >> 8) / 16 != GameServer.Quest.PLACE_Y / 16);
    }

    @Test
    public void aPurchaseWithoutTheMoneyIsRefused() throws Exception {
        own.money = 5;
        CGame.executeCommand(new int[] {8, 0, 1}, true);
        runWhile(() -> CGame.isBusy());
        assertEquals(5, own.money);
        assertEquals(5, stack(0).getPoints());
        assertEquals(100, CGame.player.currencyPrimary);
        java.lang.reflect.Field messages = CGame.class.getDeclaredField("messages");
        messages.setAccessible(true);
        assertEquals(CGame.getString(3500), ((Object[]) ((java.util.Vector) messages.get(null)).lastElement())[0]);
    }
}
