package com.tencent.qqxlzhangqu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import gameserver.GameServer;

import java.time.Duration;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Fights against the game-server stand-in: target, skills from the shortcut bar, hits, death. */
@RunWith(RobolectricTestRunner.class)
public class CombatTest extends GameTestBase {

    @Before
    public void start() throws Exception {
        startServer("player 123456\n");
        // a new game: no scene of an earlier test, and its character idle (an earlier test may end mid-cast)
        CGame.stage = null;
        if (Actor.leader != null) {
            Actor.leader.state = 0;
        }
        // and the target cursor of an earlier test's map gone (Actor.releaseAll does so at a new scene)
        Actor.resetCursor();
        Animator.page = 0;
        // nor the shared cooldown of its last cast
        SkillSprite.resetCooldowns();
        startGame();
        fillLogin("player", "123456");
        game.pointerPressed(240, 216);
        frame();
        game.pointerReleased(240, 216);
        for (long end = System.currentTimeMillis() + 10000; CGame.gameState != 7 && System.currentTimeMillis() < end;) {
            frame();
            Thread.sleep(10);
        }
        assertEquals(7, CGame.gameState);
        frames(20);
    }

    /** A frame of about 20 ms (the game's timers run on frame time). */
    @Override
    void frame() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        CGame.beginFrame();
        Thread.sleep(20);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        game.update();
        CGame.endFrame();
        CGame.paint(canvas);
        game.afterPaint();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void frames(int n) throws InterruptedException {
        for (int i = 0; i < n; i++) {
            frame();
        }
    }

    /** A tap on the shortcut bar: slot 0..4, -1 the page button (game pixels). */
    private void tapSlot(int slot) throws InterruptedException {
        game.pointerPressed(316 + 34 * slot, 300);
        frame();
        game.pointerReleased(316 + 34 * slot, 300);
        frames(1);
    }

    /** Runs frames until done holds, for at most ms. */
    private boolean runUntil(java.util.function.BooleanSupplier done, long ms) throws InterruptedException {
        for (long end = System.currentTimeMillis() + ms; !done.getAsBoolean() && System.currentTimeMillis() < end;) {
            frames(1);
        }
        return done.getAsBoolean();
    }

    /** True when the texts (CGame.messages: text at 0; CGame.hitTexts: text at 1) show text. */
    private static boolean shows(Vector texts, int at, String text) {
        synchronized (texts) {
            for (int i = 0; i < texts.size(); i++) {
                if (text.equals(((Object[]) texts.elementAt(i))[at])) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void aFightKillsTheMonster() throws Exception {
        Actor monster = Actor.currentTarget;
        assertEquals(20000, monster.actorType);
        // key 1 cycles to the next monster and back
        Actor first = monster;
        CGame.keyPressed(8, null);
        frame();
        CGame.keyReleased(8, null);
        frames(2);
        assertTrue(Actor.currentTarget != first && Actor.currentTarget.actorType == 20000);
        monster = Actor.currentTarget;
        final Actor target = monster;
        int max = monster.body.getHp();
        assertTrue(max > 0);
        tapSlot(0);
        assertTrue(runUntil(() -> target.body.getHp() < max, 8000));
        int damage = max - monster.body.getHp();
        assertTrue(runUntil(() -> shows(CGame.hitTexts, 1, "-" + damage), 3000));
        // the monster hits back
        assertTrue(runUntil(() -> Actor.leader.body.getHp() < 120, 4000));
        final String hurt = "-" + (120 - Actor.leader.body.getHp());
        assertTrue(runUntil(() -> shows(CGame.hitTexts, 1, hurt), 3000));
        // the current target (the nearest one, once the chosen one times out) until one dies
        while (monster.body.getHp() > 0) {
            final Actor next = Actor.currentTarget;
            final int hp = next.body.getHp();
            // a key pressed during a cast is dropped: wait for the end of the cast and the slot's cooldown
            assertTrue(runUntil(() -> Actor.leader.state == 0 && Animator.checkCurrentSlotUse(0, next) == 0, 4000));
            tapSlot(0);
            assertTrue(runUntil(() -> next.body.getHp() < hp, 8000));
            monster = next;
        }
        frames(10);
        assertTrue(monster.isDown());
        assertTrue(monster.state >= 4);
        assertEquals(1, server.character("player").count(GameServer.Items.PELT));
    }

    @Test
    public void aTapSelectsTheMonster() throws Exception {
        Actor near = Actor.currentTarget;
        Actor other = CGame.findActor(20000, near.actorId == 3 ? 4 : 3);
        int x = (other.posX >> 8) - CGame.cameraX;
        int y = (other.posY >> 8) - 10 - CGame.cameraY;
        game.pointerPressed(x, y);
        frame();
        game.pointerReleased(x, y);
        frames(20);
        assertTrue(Actor.currentTarget == other);
        // the skill's target packet (12023) names it: the server's answer hurts it
        final int hp = other.body.getHp();
        tapSlot(0);
        assertTrue(runUntil(() -> other.body.getHp() < hp, 8000));
    }

    @Test
    public void theLeaderFallsAndRisesAgain() throws Exception {
        // the monster's blow that answers the next skill takes the last health
        server.character("player").health = 1;
        tapSlot(0);
        assertTrue(runUntil(() -> Actor.leader.isDown(), 8000));
        assertTrue(Actor.currentTarget == null);
        // it falls (6), lies (7) with the notice, whose OK asks the server to raise it
        assertTrue(runUntil(() -> Actor.leader.state == 7 && CGame.findPopup(0, 66) != null, 4000));
        tapSlot(0);
        assertEquals(7, Actor.leader.state);
        int x = Actor.leader.posX;
        game.pointerPressed(190, 180);
        frame();
        game.pointerReleased(190, 180);
        assertTrue(runUntil(() -> Actor.leader.state == 0, 4000));
        // the tap whose press closed the notice is not the world's: the leader does not walk to it
        frames(10);
        assertEquals(x, Actor.leader.posX);
        assertEquals(120, Actor.leader.body.getHp());
        assertTrue(CGame.findPopup(0, 66) == null);
    }

    @Test
    public void skillsAreRefusedWithTheirReason() throws Exception {
        Actor near = Actor.currentTarget;
        // out of range: the farthest monster, asked of the server from where the player stands
        Actor far = CGame.findActor(20000, 5) == near ? CGame.findActor(20000, 3) : CGame.findActor(20000, 5);
        Actor.pendingSkill = (SkillSprite) Animator.getCurrentShortcut(0);
        Actor.leader.setTargetRef(20000, far.actorId);
        CGame.sendSync();
        assertTrue(runUntil(() -> shows(CGame.messages, 0, CGame.getString(3620)), 3000));
        Actor.pendingSkill = null;
        // on cooldown: the slot refuses (reason 1) after a cast, then frees again
        final int hp = near.body.getHp();
        tapSlot(0);
        assertTrue(runUntil(() -> near.body.getHp() < hp && Actor.leader.state == 0, 8000));
        assertEquals(1, Animator.checkCurrentSlotUse(0, near));
        assertEquals(3601, CGame.refusalTextId(1));
        // the second page: slot 0 is the level 3 skill, which the server refuses at level 1
        assertEquals(101, Animator.getShortcutId(8));
        tapSlot(-1);
        assertEquals(1, Animator.page);
        assertEquals(104, Animator.getShortcutId(8));
        assertEquals(102, Animator.getShortcut(0, 1).getId());
        assertTrue(runUntil(() -> Animator.checkCurrentSlotUse(0, near) == 0, 4000));
        tapSlot(0);
        assertTrue(runUntil(() -> shows(CGame.messages, 0, CGame.getString(3621)), 8000));
        // the refused cast ends (no freeze at its hit frame) with no hit on the monster
        assertTrue(runUntil(() -> Actor.leader.state == 0, 4000));
        for (Object hit : CGame.hitTexts.toArray()) {
            assertTrue(((Object[]) hit)[0] != near);
        }
    }

    @Test
    public void aBuffRunsOut() throws Exception {
        tapSlot(3);
        assertTrue(runUntil(() -> Actor.leader.body.buffs != null && Actor.leader.body.buffs[0] != null, 4000));
        MessageEntry guard = Actor.leader.body.buffs[0];
        assertEquals(GameServer.Skills.BUFF, guard.getId());
        int left = guard.getExpiry();
        assertTrue(left > 0 && left <= GameServer.Skills.BUFF_SECONDS * 1000);
        // its icon over the bar, and the server takes it once its time ran out
        assertTrue(CGame.player.getDisplayedBuff() == guard);
        assertTrue(runUntil(() -> Actor.leader.body.countBuffs() == 0, GameServer.Skills.BUFF_SECONDS * 1000 + 3000));
    }

    @Test
    public void aSkillCostsMana() throws Exception {
        final Actor near = Actor.currentTarget;
        server.character("player").mana = 8;
        tapSlot(0);
        // the skill's cost comes back as the mana left; too little for another: reason 4
        assertTrue(runUntil(() -> Actor.leader.body.getMp() == 3, 8000));
        assertTrue(runUntil(() -> Actor.leader.state == 0 && Animator.checkCurrentSlotUse(0, near) == 4, 4000));
    }
}
