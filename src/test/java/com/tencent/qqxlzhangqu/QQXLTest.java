/*
 * Drives the QQXL activity and the static CGame state by hand. Each test builds a new activity and
 * game and renders frames onto a 480x320 RGB_565 buffer. It presses back through the activity and
 * clicks the shadowed alert dialogs. It then checks scheduled alarms, the process kill flag and
 * started activities. Because CGame is static, start clears GameView.game and restore puts back
 * the session and options 7 and 4 that tests change.
 */
package com.tencent.qqxlzhangqu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.Process;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import oicq.wlogin_sdk.request.WUserSigInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

/** Leaving the game (back, the exit dialog), the web page, the alarm, the saved options and account. */
@RunWith(RobolectricTestRunner.class)
public class QQXLTest {
    private QQXL activity;
    private CGame game;
    private Bitmap buffer;
    private Canvas canvas;

    @Before
    public void start() {
        // GameView.game is static, so it is cleared for this activity to set up its own game.
        GameView.game = null;
        activity = Robolectric.buildActivity(QQXL.class).setup().get();
        game = GameView.getGame();
        buffer = Bitmap.createBitmap(480, 320, Bitmap.Config.RGB_565);
        canvas = new Canvas(buffer);
        canvas.save(Canvas.CLIP_SAVE_FLAG);
    }

    @After
    public void restore() {
        // Tests set a session, turn option 7 off and option 4 on; otherwise these would carry into
        // the next test.
        CGame.session = null;
        CGame.setOption(7, true);
        CGame.setOption(4, false);
    }

    private void frame() {
        // The main looper runs first, so tasks posted by key handlers or the previous frame are
        // done before update and paint.
        shadowOf(Looper.getMainLooper()).idle();
        CGame.beginFrame();
        game.update();
        CGame.endFrame();
        CGame.paint(canvas);
        game.afterPaint();
    }

    /**
     * Returns the latest alert dialog, which stays null while back has only closed game forms in
     * this test.
     */
    private AlertDialog back() {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
    }

    @Test
    public void backInAMenuClosesItAndOnTheScreenAsksWhereCancelReturnsToTheGame() {
        CGame.changeState(1);
        CGame.showDialog(null, "?", null, null);
        frame();
        assertTrue(CGame.handlesBack());
        // the game view has the focus (after a d-pad key): back still reaches the activity, and
        // presses the dialog's right soft key (Cancel) though the login form holds the keys off
        assertTrue(activity.getGameView().requestFocusFromTouch());
        assertNull(back());
        assertNull(CGame.findForm(1001));
        assertFalse(CGame.handlesBack());
        assertTrue(activity.getGameView().isFocusable());

        GameView view = activity.getGameView();
        // With no form left, back opens the exit dialog and makes the game view unfocusable until
        // the dialog goes.
        AlertDialog dialog = back();
        assertTrue(dialog.isShowing());
        assertFalse(view.isFocusable());
        click(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(dialog.isShowing());
        assertTrue(view.isFocusable());

        // Cancelling instead of clicking a button also restores focus and leaves the process
        // running.
        back().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(view.isFocusable());
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void confirmLeavesUnlessARequestIsPendingAndStopsTheAlarm() {
        CGame.changeState(2);
        CGame.session = new TCP("socket://127.0.0.1:1");
        // The session points at port 1 with nothing answering, so this request stays pending when
        // the exit is confirmed.
        CGame.executeCommand(new int[] {0}, true);
        click(back(), DialogInterface.BUTTON_POSITIVE);
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        assertEquals(1, alarms().getScheduledAlarms().size());

        // no answer: back at the login screen the closed connection's request no longer blocks
        CGame.changeState(1);
        click(back(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        assertTrue(alarms().getScheduledAlarms().isEmpty());
    }

    @Test
    public void aLinkOpensTheWebPageWithItsAddress() {
        // the login form's title links to the news page; a held tap opens it once
        CGame.changeState(1);
        frame();
        frame();
        // Press and release straddle two frames so the tap is held. The second
        // getNextStartedActivity being null shows only one page started.
        game.pointerPressed(240, 45);
        frame();
        frame();
        game.pointerReleased(240, 45);
        frame();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNull(shadowOf(activity).getNextStartedActivity());
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        WebView web = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("http://news.example/", shadowOf(web).getLastLoadedUrl());

        // the page loads behind the progress dialog
        WebViewClient client = shadowOf(web).getWebViewClient();
        // The client's start and finish callbacks are called by hand to drive the progress dialog.
        client.onPageStarted(web, "http://news.example/", null);
        assertTrue(page.progressDialog.isShowing());
        client.onPageFinished(web, "http://news.example/");
        assertFalse(page.progressDialog.isShowing());
        page.onBackPressed();
        assertTrue(page.isFinishing());
    }

    /**
     * Sums the RGB bits of rows 36 to 71 across the width. This fingerprint of the band is
     * compared between frames, not read as a fixed value.
     */
    private int messageBand() {
        int sum = 0;
        for (int y = 36; y < 72; y++) {
            for (int x = 0; x < 480; x++) {
                sum += buffer.getPixel(x, y) & 0xFFFFFF;
            }
        }
        return sum;
    }

    @Test
    public void theAlarmRemindsAnIdlePlayerOnlyWithOption7() throws Exception {
        CGame.changeState(2);
        CGame.timeoutEnabled = true;
        CGame.timeoutDuration = -1;
        frame();
        frame();
        int quiet = messageBand();
        // The two frames with the timeout on are expected to have scheduled this alarm; its
        // PendingIntent is fired by hand below.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();

        CGame.setOption(7, false);
        alarm.operation.send();
        frame();
        assertEquals(quiet, messageBand());

        CGame.setOption(7, true);
        alarm.operation.send();
        frame();
        assertNotEquals(quiet, messageBand());
    }

    @Test
    public void optionsAndTheLastAccountSurviveARestart() {
        CGame.setOption(7, false);
        CGame.setOption(4, true);
        // A successful password sign-in for player stores the account shown after the restart.
        activity.loginListener.OnGetStWithPasswd("player", 0L, 0, 0L, "", new WUserSigInfo(), 0);
        // Clearing the static game and building a new activity acts as a restart, so both options
        // must come from saved state.
        GameView.game = null;
        activity = Robolectric.buildActivity(QQXL.class).setup().get();
        game = GameView.getGame();
        assertFalse(CGame.isOptionEnabled(7));
        assertTrue(CGame.isOptionEnabled(4));

        CGame.changeState(1);
        frame();
        frame();
        assertEquals("player", ((CTextBox) CGame.getWidget(5, 1)).getText());
        assertEquals("player", activity.getViewManager().findEdit(5, 1).getText().toString());
    }
}
