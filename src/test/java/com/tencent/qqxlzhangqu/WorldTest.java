package com.tencent.qqxlzhangqu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import gameserver.GameServer;

import java.io.DataOutputStream;
import java.net.Socket;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The world after the login against the game-server stand-in: walking by tap, the camera, the stage's rules. */
@RunWith(RobolectricTestRunner.class)
public class WorldTest extends GameTestBase {

    @Before
    public void enterTheWorld() throws Exception {
        startServer("player 123456\nfriend 654321\n");
        startGame();
        fillLogin("player", "123456");
        tap(240, 216);
        for (int i = 0; i < 200 && CGame.gameState != 7; i++) {
            frame();
            Thread.sleep(10);
        }
        assertEquals(7, CGame.gameState);
    }

    /** A frame of the render thread: its 62 ms pass on the clock. */
    @Override
    void frame() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(62));
        CGame.beginFrame();
        game.update();
        CGame.endFrame();
        CGame.paint(canvas);
        game.afterPaint();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void tap(int x, int y) {
        game.pointerPressed(x, y);
        frame();
        game.pointerReleased(x, y);
        frame();
    }

    private static int cell(int fixed) {
        return (fixed >> 8) / 16;
    }

    @Test
    public void aTapWalksTheLeaderThereAndThePathReachesTheServer() throws Exception {
        Actor leader = Actor.leader;
        assertEquals(GameServer.GameMap.SPAWN_X, leader.posX >> 8);
        // the camera centres the leader: the map point under a tap is the camera plus the tap (behind a wall)
        int goalX = CGame.cameraX + 100;
        int goalY = CGame.cameraY + 90;
        // the release arrives while a frame runs, after its update looked: the next frame takes it
        game.pointerPressed(100, 90);
        frame();
        CGame.beginFrame();
        game.update();
        game.pointerReleased(100, 90);
        CGame.endFrame();
        for (int i = 0; i < 600 && (cell(leader.posX) != goalX / 16 || cell(leader.posY) != goalY / 16); i++) {
            frame();
            Thread.sleep(10);
        }
        assertEquals(goalX / 16, cell(leader.posX));
        assertEquals(goalY / 16, cell(leader.posY));
        // the walked steps went out as 12010 packets, and the stand-in moved the character along them (each step
        // in whole pixels, cut toward 0: a pixel off at most per packet)
        GameServer.Character character = server.character("player");
        for (int i = 0; i < 200 && Math.abs(character.x - (leader.posX >> 8)) + Math.abs(character.y - (leader.posY >> 8)) > 4; i++) {
            frame();
            Thread.sleep(10);
        }
        assertTrue(Math.abs(character.x - (leader.posX >> 8)) <= 4);
        assertTrue(Math.abs(character.y - (leader.posY >> 8)) <= 4);
    }

    @Test
    public void aBlockedGoalHasNoPathAndTheCameraStaysOnTheMap() {
        Stage stage = CGame.stage;
        // the wall around the map: no path, and the leader stays idle where it stands
        assertNull(stage.findPath(320, 240, 8, 8, 0));
        int x = Actor.leader.posX;
        Actor.leader.walkTo(8, 8, -1, -1);
        frame();
        frame();
        assertEquals(0, Actor.leader.state);
        assertEquals(x, Actor.leader.posX);
        // the camera is clamped to the map at both edges
        CGame.centerStageOn(stage, 0, 0, false);
        assertEquals(0, CGame.cameraX);
        assertEquals(0, CGame.cameraY);
        CGame.centerStageOn(stage, stage.getWidth() << 8, stage.getHeight() << 8, false);
        assertEquals(stage.getWidth() - 480, CGame.cameraX);
        assertEquals(stage.getHeight() - 320, CGame.cameraY);
    }

    @Test
    public void actorsAreDrawnByLayerThenYThenX() {
        Stage stage = CGame.stage;
        frame();
        assertTrue(stage.drawCount > 2);
        for (int i = 1; i < stage.drawCount; i++) {
            Actor a = stage.actorAt(stage.drawList[i - 1]);
            Actor b = stage.actorAt(stage.drawList[i]);
            long keyA = ((long) a.layer << 40) + ((long) a.posY << 20) + a.posX;
            long keyB = ((long) b.layer << 40) + ((long) b.posY << 20) + b.posX;
            assertTrue(keyA <= keyB);
        }
    }

    /** A packet as the client frames it: length, command, sequence 0, then the data. */
    private static byte[] packet(int command, int... data) {
        byte[] p = new byte[6 + data.length];
        p[0] = (byte) (p.length >> 8);
        p[1] = (byte) p.length;
        p[2] = (byte) (command >> 8);
        p[3] = (byte) command;
        for (int i = 0; i < data.length; i++) {
            p[6 + i] = (byte) data[i];
        }
        return p;
    }

    private Socket friend;

    /** The account "friend" logs in from a connection of its own: its actor (type 10001) on the game's stage. */
    private Actor loginFriend() throws Exception {
        friend = new Socket("127.0.0.1", server.gamePort());
        friend.getOutputStream().write(packet(GameServer.CMD_LOGIN, 7, 'f', 'r', 'i', 'e', 'n', 'd', 0));
        int id = server.character("friend").id;
        Actor other = null;
        for (int i = 0; i < 200 && (other = CGame.findActor(10001, id)) == null; i++) {
            frame();
            Thread.sleep(10);
        }
        assertTrue(other != null);
        return other;
    }

    /** A tap on the actor's body. */
    private void tapOn(Actor actor) {
        tap((actor.posX >> 8) - CGame.cameraX, (actor.posY >> 8) - 16 - CGame.cameraY);
    }

    @Test
    public void aTappedNpcBecomesTheTargetAndATappedPlayerIsTalkedTo() throws Exception {
        // the leader walks to the NPC, which becomes its target
        Actor npc = CGame.findActor(20001, 1);
        tapOn(npc);
        for (int i = 0; i < 300 && CGame.selectedActor != npc; i++) {
            frame();
            Thread.sleep(10);
        }
        assertTrue(CGame.selectedActor == npc);
        // another player: the leader walks to it and talks (state 10), the menu open with the other's character
        Actor other = loginFriend();
        tapOn(other);
        for (int i = 0; i < 300 && CGame.gameState != 10; i++) {
            frame();
            Thread.sleep(10);
        }
        assertEquals(10, CGame.gameState);
        assertTrue(CGame.talkingAnimator == other.body);
        assertTrue(CGame.findForm(1000) != null);
        // the menu closed: back in the world
        CGame.closeForm(0);
        frame();
        assertEquals(7, CGame.gameState);
        assertNull(CGame.talkingAnimator);
        friend.close();
    }

    @Test
    public void otherActorsAppearWalkAndLeaveByTheServersPackets() throws Exception {
        // the wandering monster appeared by the actor packet, near where the stand-in keeps it (it may be a step on its way)
        Actor monster = CGame.findActor(20000, GameServer.GameMap.WANDERER);
        assertTrue(monster != null && monster.body != null);
        assertTrue(Math.abs((monster.posX >> 8) - 544) <= 64 && Math.abs((monster.posY >> 8) - 96) <= 64);
        // a second player logs in: it appears at its place
        Actor other = loginFriend();
        int id = other.actorId;
        assertEquals(GameServer.GameMap.SPAWN_X, other.posX >> 8);
        // its path (start 320,240, one step of 64 pixels right) is echoed: it walks there
        DataOutputStream out = new DataOutputStream(friend.getOutputStream());
        out.write(packet(GameServer.CMD_PATH, 1, 64, 0, 240, 0, 0, 0, 0, 0, 0, 1, 64, 0));
        for (int i = 0; i < 300 && other.posX >> 8 != 384; i++) {
            frame();
            Thread.sleep(10);
        }
        assertEquals(384, other.posX >> 8);
        assertEquals(240, other.posY >> 8);
        // it logs out: it leaves the stage
        friend.close();
        for (int i = 0; i < 200 && CGame.findActor(10001, id) != null; i++) {
            frame();
            Thread.sleep(10);
        }
        assertNull(CGame.findActor(10001, id));
    }

    @Test
    public void thePortalTakesTheLeaderToTheSecondScene() throws Exception {
        Stage first = CGame.stage;
        // the leader walks onto the portal (a type 30000 actor); near it, its event goes to the stand-in
        Actor.leader.walkTo(64, 96, -1, -1);
        for (int i = 0; i < 600 && CGame.currentSceneId != GameServer.GameMap.CAVE_ID; i++) {
            frame();
            Thread.sleep(10);
        }
        // warped: the stage is rebuilt from the second scene, the leader stands at the arrival and walks again
        assertEquals(GameServer.GameMap.CAVE_ID, CGame.currentSceneId);
        assertEquals(7, CGame.gameState);
        assertTrue(CGame.stage != first);
        assertEquals(GameServer.GameMap.CAVE_COLS * 32, CGame.stage.getWidth());
        assertTrue(CGame.findActor(20001, 1) != null);
        assertNull(CGame.findActor(20000, 3));
        assertEquals(128, Actor.leader.posX >> 8);
        assertEquals(96, Actor.leader.posY >> 8);
        assertEquals(GameServer.GameMap.CAVE_ID, server.character("player").sceneId);
        Actor.leader.walkTo(192, 96, -1, -1);
        for (int i = 0; i < 100 && cell(Actor.leader.posX) != 12; i++) {
            frame();
            Thread.sleep(10);
        }
        assertEquals(12, cell(Actor.leader.posX));
        // and back through the cave's portal: the first scene's monsters are there again, alive
        Actor.leader.walkTo(GameServer.GameMap.PORTALS[1][2], GameServer.GameMap.PORTALS[1][3], -1, -1);
        for (int i = 0; i < 600 && (CGame.currentSceneId != GameServer.GameMap.ID || CGame.findActor(20000, 3).body.getHp() == 0); i++) {
            frame();
            Thread.sleep(10);
        }
        assertEquals(GameServer.GameMap.ID, CGame.currentSceneId);
        assertTrue(CGame.findActor(20000, 3).body.getHp() > 0);
    }
}
