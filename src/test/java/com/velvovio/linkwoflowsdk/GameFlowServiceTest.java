/*
 * Drives GameFlowService through its start commands. The first start opens PromotActivity with the
 * game code and keys carried over. Starts with Wi-Fi as the active network, or with the switch
 * stored as "off", open nothing. With a bound number, the second start checks the order with the
 * server and broadcasts the result, and each "detection_order" broadcast repeats the check. The
 * server's paid flag chooses between the no_remission_flow and remission_flow results, and a
 * stopped server turns into the HTTP error text.
 */
package com.velvovio.linkwoflowsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

public class GameFlowServiceTest extends FlowTestBase {
    @Test
    public void firstStartOpensThePrompt() {
        // The intent carries the extras that serviceIntent sets, and the prompt receives the game
        // code as "softcode".
        Robolectric.buildService(GameFlowService.class, serviceIntent(app, true)).create().startCommand(0, 1);

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(PromotActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("g1", started.getStringExtra("softcode"));
        assertEquals("k1", started.getStringExtra("keys"));
    }

    @Test
    public void doesNothingOnWifiOrWhenSwitchedOff() {
        ConnectivityManager network = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Wi-Fi as the active network makes the start open nothing.
        shadowOf(network).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        Robolectric.buildService(GameFlowService.class, serviceIntent(app, true)).create().startCommand(0, 1);
        assertNull(shadowOf(app).getNextStartedActivity());

        shadowOf(network).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        // The network is mobile again, but the stored switch now stops the start.
        DataTool.setShareData(app, GameFlowService.FLOW_ON_OFF_STATUS, "off");
        Robolectric.buildService(GameFlowService.class, serviceIntent(app, true)).create().startCommand(0, 1);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void laterStartsDetectAndDetectionOrderRepeatsIt() throws Exception {
        bound();
        ServiceController<GameFlowService> service =
                Robolectric.buildService(GameFlowService.class, serviceIntent(app, false)).create();
        service.startCommand(0, 1);
        // Drops the activity that the first start opened, so the later null check sees only what
        // the second start did.
        shadowOf(app).getNextStartedActivity();
        // The second start runs the check for the bound number, and its result carries the IsLast
        // value from the intent, here false.
        service.startCommand(0, 2);

        await(() -> broadcast("no_remission_flow_firsttime") != null);
        Intent first = broadcast("no_remission_flow_firsttime");
        assertEquals("您尚未订购免流量套餐", first.getStringExtra("desc"));
        assertFalse(first.getBooleanExtra("IsLast", true));
        assertNull(shadowOf(app).getNextStartedActivity());

        // A repeated check answers with no_remission_flow, without the firsttime suffix, which
        // only the start's check used.
        app.sendBroadcast(new Intent("detection_order"));
        await(() -> broadcast("no_remission_flow") != null);
        assertEquals("您尚未订购免流量套餐", broadcast("no_remission_flow").getStringExtra("desc"));

        // Once the server marks the number paid, the next check returns the proxy address in the
        // remission_flow broadcast.
        server.setPaid(MOBILE);
        app.sendBroadcast(new Intent("detection_order"));
        await(() -> broadcast("remission_flow") != null);
        Intent granted = broadcast("remission_flow");
        assertEquals(server.proxyIp, granted.getStringExtra("proxyip"));
        assertEquals(server.proxyPort, granted.getStringExtra("proxyport"));
        assertFalse(granted.getBooleanExtra("IsLast", true));
    }

    @Test
    public void networkFailureGivesTheHttpError() throws Exception {
        bound();
        // The number is bound first, so the check is reached, and the server is stopped so that
        // its request fails.
        server.stop();
        ServiceController<GameFlowService> service =
                Robolectric.buildService(GameFlowService.class, serviceIntent(app, true)).create();
        service.startCommand(0, 1);
        // The check comes with the second start, as in
        // laterStartsDetectAndDetectionOrderRepeatsIt.
        service.startCommand(0, 2);

        await(() -> broadcast("no_remission_flow") != null);
        assertEquals(string("linkwoflow_http_error"), broadcast("no_remission_flow").getStringExtra("desc"));
    }
}
