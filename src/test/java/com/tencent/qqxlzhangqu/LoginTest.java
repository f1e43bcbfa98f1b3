package com.tencent.qqxlzhangqu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;

import gameserver.GameServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The login against the game-server stand-in: sign-in, server list, connection and entry. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private GameServer server;
    private File accounts;
    private QQXL activity;
    private CGame game;
    private Canvas canvas;

    @Before
    public void start() throws Exception {
        accounts = File.createTempFile("accounts", ".txt");
        Files.write(accounts.toPath(), "player 123456\nchecked 123456 picture\n".getBytes(StandardCharsets.UTF_8));
        System.setProperty("wtlogin.accounts", accounts.getPath());
        server = new GameServer(0, 0, accounts);
        server.start();
        System.setProperty("serverlist.url", "http://127.0.0.1:" + server.listPort() + "/?cmd=102");
        CGame.serverAddresses[0] = null;
        // each test's activity gets its own game, whose handler is its view's
        GameView.game = null;
        activity = Robolectric.buildActivity(QQXL.class).setup().get();
        game = GameView.getGame();
        canvas = new Canvas(Bitmap.createBitmap(480, 320, Bitmap.Config.RGB_565));
        canvas.save(Canvas.CLIP_SAVE_FLAG);
        CGame.changeState(1);
    }

    @After
    public void stop() throws Exception {
        CGame.resetConnection();
        server.stop();
        System.clearProperty("wtlogin.accounts");
        System.clearProperty("serverlist.url");
        accounts.delete();
    }

    private void frame() {
        shadowOf(Looper.getMainLooper()).idle();
        CGame.beginFrame();
        game.update();
        CGame.endFrame();
        CGame.paint(canvas);
        game.afterPaint();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs frames (and the main looper) until the game reaches state, for at most 10 s. */
    private void runUntil(int state) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; CGame.gameState != state && System.currentTimeMillis() < end;) {
            frame();
            Thread.sleep(10);
        }
        assertEquals(state, CGame.gameState);
    }

    /** Types the account into its Android editor and the password into its box, and taps "Log in". */
    private void logIn(String account, String password) {
        frame();
        frame();
        activity.getViewManager().findEdit(5, 1).setText(account);
        frame();
        ((CTextBox) CGame.getWidget(5, 2)).trySetText(password);
        game.pointerPressed(240, 216);
        frame();
        game.pointerReleased(240, 216);
        frame();
    }

    @Test
    public void logsInAndEntersTheWorldWithTheOwnCharacter() throws Exception {
        logIn("player", "123456");
        runUntil(7);
        GameServer.Character own = server.character("player");
        assertEquals(own.name, CGame.player.name);
        assertEquals(own.level, CGame.player.level);
        assertNotNull(CGame.stage);
        assertEquals(CGame.player, Actor.leader.body);
    }

    @Test
    public void aWrongPasswordShowsTheError() throws Exception {
        logIn("player", "wrong");
        assertEquals(1, CGame.gameState);
        assertNotNull(CGame.findForm(1001));
        assertNull(CGame.session);
    }

    @Test
    public void anUnreachableSignInShowsTheNetworkDialog() throws Exception {
        System.setProperty("wtlogin.accounts", new File(accounts.getPath() + ".missing").getPath());
        logIn("player", "123456");
        assertNotNull(CGame.findForm(1001));
        assertNull(CGame.session);
    }

    @Test
    public void aPictureCheckShowsThePicture() throws Exception {
        logIn("checked", "123456");
        assertEquals(1984, CGame.gameState);
        assertNotNull(CGame.findForm(6));
    }

    @Test
    public void aNewServerListReconnectsAndLogsInAgain() throws Exception {
        logIn("player", "123456");
        runUntil(7);
        GameServer second = new GameServer(0, 0, accounts);
        second.start();
        try {
            ServerConfigLoader.setUrl("http://127.0.0.1:" + second.listPort() + "/");
            new ServerConfigLoader().run();
            assertEquals("127.0.0.1:" + second.gamePort(), CGame.serverAddresses[0]);
            assertTrue(CGame.session.url.endsWith(":" + second.gamePort()));
            runUntil(7);
            assertEquals(second.character("player").name, CGame.player.name);
        } finally {
            second.stop();
        }
    }

    @Test
    public void aDroppedConnectionSignsInAgainWithoutThePassword() throws Exception {
        logIn("player", "123456");
        runUntil(7);
        TCP first = CGame.session;
        first.socket.close();
        for (int i = 0; i < 500 && CGame.session == first; i++) {
            frame();
            Thread.sleep(10);
        }
        runUntil(7);
        assertTrue(CGame.autoLoginMode);
    }
}
