/*
 * Tests the settings activity against the OperatorServer that FlowTestBase starts. The activity
 * loads two instruction texts over HTTP. It orders either by SMS or by opening
 * GameFlowOrderActivity, chosen by the server's orderMethod. It shows the HTTP error dialog when
 * the server is down or answers with something that is not an object. It keeps its on/off switch
 * in shared data. The helpers look up drawables, strings and dialog views by resource name, so the
 * assertions follow the resources rather than literal texts.
 */
package com.velvovio.linkwoflowsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.telephony.SmsManager;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;

public class FreeFlowSettingActivityTest extends FlowTestBase {
    /**
     * Returns only once the product text is non-empty, because the texts arrive from a background
     * thread that posts to the main looper, and await keeps that looper running.
     */
    FreeFlowSettingActivity open() throws InterruptedException {
        FreeFlowSettingActivity activity = Robolectric.setupActivity(FreeFlowSettingActivity.class);
        await(() -> activity.produceIntroduceText.getText().length() > 0);
        return activity;
    }

    /**
     * Gives the resource id that the switch's background drawable was created from, so it can be
     * compared with drawable(...) to tell on from off.
     */
    int switchImage(FreeFlowSettingActivity activity) {
        return shadowOf(activity.switchImage.getBackground()).getCreatedFromResId();
    }

    int drawable(String name) {
        return app.getResources().getIdentifier(name, "drawable", app.getPackageName());
    }

    /**
     * Reads the message view of the most recent dialog, so callers first make sure that dialog is
     * the exit dialog, for example by awaiting an Exitdialog.
     */
    String exitDialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(app.getResources().getIdentifier(
                "linkwoflow_exit_dialog_message_text", "id", app.getPackageName()))).getText().toString();
    }

    @Test
    public void loadsTheTextsAndOrdersBySms() throws Exception {
        FreeFlowSettingActivity activity = open();
        assertEquals(server.productInstruction, activity.produceIntroduceText.getText().toString());
        assertEquals(server.orderInstruction, activity.orderIntroduceText.getText().toString());
        assertFalse(activity.waitDialog.isShowing());

        // The server's default orderMethod takes the SMS branch, and the shadow SmsManager records
        // the text that is sent.
        activity.orderButton.performClick();
        ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals(server.smsNumber, sms.getDestinationAddress());
        assertEquals(server.smsText, sms.getText());
        // the radio reports the text sent
        app.sendOrderedBroadcast(new Intent("lab.sodino.sms.send"), null, null, null, Activity.RESULT_OK, null, null);
        // Runs the main looper so the receiver's result handling has happened before the dialog
        // text and the button state are read.
        advance(0);
        assertEquals(string("linkwoflow_wait_order_sms"), exitDialogText());
        assertFalse(activity.orderButton.isEnabled());
    }

    @Test
    public void ordersByWebPage() throws Exception {
        // With "1" the click starts GameFlowOrderActivity instead, with wapUrl set to the server
        // URL followed by "order".
        server.orderMethod = "1";
        open().orderButton.performClick();

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(GameFlowOrderActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(server.url() + "order", started.getStringExtra("wapUrl"));
    }

    @Test
    public void networkFailureShowsTheHttpError() throws Exception {
        // The server is stopped before the activity starts, so the activity's first request cannot
        // connect.
        server.stop();
        Robolectric.setupActivity(FreeFlowSettingActivity.class);
        await(() -> ShadowDialog.getLatestDialog() instanceof Exitdialog);
        assertEquals(string("linkwoflow_http_error"), exitDialogText());
    }

    @Test
    public void replyThatIsNoObjectShowsTheHttpError() throws Exception {
        // a server that answers in the protocol's encoding, with a JSON string for its reply
        byte[] reply = BASE64.encode(AES.encrypt("RESPONSE_AES_KEY", "\"busy\"").getBytes()).getBytes();
        // Port 0 lets the system pick a free loopback port, which getAddress() reads back for the
        // URL. Every path gets the same reply, which decodes and decrypts but holds a JSON string
        // where an object is expected.
        HttpServer busy = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        busy.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        busy.start();
        // Overrides the URL that startServer set, and stopServer clears the property after the
        // test.
        System.setProperty(HttpUtil.SERVER_URL_PROPERTY, "http://127.0.0.1:" + busy.getAddress().getPort() + "/");
        Robolectric.setupActivity(FreeFlowSettingActivity.class);
        await(() -> ShadowDialog.getLatestDialog() instanceof Exitdialog);
        assertEquals(string("linkwoflow_http_error"), exitDialogText());
        busy.stop(0);
    }

    @Test
    public void switchIsStoredAndOffToOnIsBroadcastOnLeaving() throws Exception {
        // Starting from "off" means the three clicks go off→on→off→on, so the stored state ends up
        // changed from off to on.
        DataTool.setShareData(app, GameFlowService.FLOW_ON_OFF_STATUS, "off");
        ActivityController<FreeFlowSettingActivity> controller = Robolectric.buildActivity(FreeFlowSettingActivity.class).setup();
        FreeFlowSettingActivity activity = controller.get();
        assertEquals(drawable("linkwoflow_setting_switch_off"), switchImage(activity));

        activity.switchImage.performClick();
        assertEquals("on", DataTool.getShareData(app, GameFlowService.FLOW_ON_OFF_STATUS));
        assertEquals(drawable("linkwoflow_setting_switch_on"), switchImage(activity));
        activity.switchImage.performClick();
        assertEquals("off", DataTool.getShareData(app, GameFlowService.FLOW_ON_OFF_STATUS));
        assertEquals(drawable("linkwoflow_setting_switch_off"), switchImage(activity));
        activity.switchImage.performClick();

        // The off-to-on broadcast is checked only after pause, stop and destroy, because it is
        // tied to leaving the activity.
        controller.pause().stop().destroy();
        assertEquals("folwOnOff_off_to_on", broadcast("folwOnOff_off_to_on").getAction());
    }

    @Test
    public void leavingWithoutOffToOnBroadcastsNothing() {
        // Without any click on the switch, leaving sends no off-to-on broadcast.
        Robolectric.buildActivity(FreeFlowSettingActivity.class).setup().pause().stop().destroy();
        assertNull(broadcast("folwOnOff_off_to_on"));
    }
}
