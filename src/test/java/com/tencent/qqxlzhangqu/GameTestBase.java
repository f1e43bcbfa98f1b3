package com.tencent.qqxlzhangqu;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import gameserver.GameServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.robolectric.Robolectric;

/** The game tests' start: the game-server stand-in with its accounts, a new game at its login form, and their end. */
abstract class GameTestBase {
    GameServer server;
    File accounts;
    QQXL activity;
    CGame game;
    Canvas canvas;

    /** A frame of the render thread, as the test class runs it. */
    abstract void frame() throws InterruptedException;

    /** Starts the stand-in with these accounts ("name password" lines), which the sign-in stand-in reads too. */
    void startServer(String accountLines) throws Exception {
        accounts = File.createTempFile("accounts", ".txt");
        Files.write(accounts.toPath(), accountLines.getBytes(StandardCharsets.UTF_8));
        System.setProperty("wtlogin.accounts", accounts.getPath());
        server = new GameServer(0, 0, accounts);
        server.start();
        System.setProperty("serverlist.url", "http://127.0.0.1:" + server.listPort() + "/?cmd=102");
    }

    /** Each test's activity gets its own game, whose handler is its view's; it starts at the login (state 1). */
    void startGame() {
        CGame.serverAddresses[0] = null;
        GameView.game = null;
        activity = Robolectric.buildActivity(QQXL.class).setup().get();
        game = GameView.getGame();
        canvas = new Canvas(Bitmap.createBitmap(480, 320, Bitmap.Config.RGB_565));
        canvas.save(Canvas.CLIP_SAVE_FLAG);
        CGame.changeState(1);
    }

    /** Types the account into its Android editor and the password into its box. */
    void fillLogin(String account, String password) throws InterruptedException {
        frame();
        frame();
        activity.getViewManager().findEdit(5, 1).setText(account);
        frame();
        ((CTextBox) CGame.getWidget(5, 2)).trySetText(password);
    }

    /** What a test class leaves of its game besides the connection (nothing by default). */
    void endGame() {
    }

    @After
    public void stop() throws Exception {
        CGame.resetConnection();
        endGame();
        server.stop();
        System.clearProperty("wtlogin.accounts");
        System.clearProperty("serverlist.url");
        accounts.delete();
    }
}
