package com.tencent.qqxlzhangqu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import gameserver.GameServer;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The login against the game-server stand-in: sign-in, server list, connection and entry. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest extends GameTestBase {

    @Before
    public void start() throws Exception {
        startServer("player 123456\nchecked 123456 picture\n");
        startGame();
    }

    @Override
    void frame() {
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
    private void logIn(String account, String password) throws InterruptedException {
        fillLogin(account, password);
        game.pointerPressed(240, 216);
        frame();
        game.pointerReleased(240, 216);
        frame();
    }

    @Test
    public void logsInAndEntersTheWorldWithTheOwnCharacter() throws Exception {
        // Log in with empty boxes: the focus goes to the button, and the account is typed into its editor then
        frame();
        game.pointerPressed(240, 216);
        frame();
        game.pointerReleased(240, 216);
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
    public void aRefusedLoginShowsTheDialogOverTheWholeLoginForm() throws Exception {
        // the sign-in knows the account, the game server does not: the login form and the dialog open in one frame
        File signIn = File.createTempFile("signin", ".txt");
        java.nio.file.Files.write(signIn.toPath(), "stranger 123456\n".getBytes());
        System.setProperty("wtlogin.accounts", signIn.getPath());
        logIn("stranger", "123456");
        for (int i = 0; i < 500 && CGame.findForm(1001) == null; i++) {
            frame();
            Thread.sleep(10);
        }
        signIn.delete();
        assertNotNull(CGame.findForm(1001));
        // the form under it has its widgets, the account box with its editor
        assertTrue(!CGame.getWidget(5, 1).hasFlags(64));
        assertNotNull(activity.getViewManager().findEdit(5, 1));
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
