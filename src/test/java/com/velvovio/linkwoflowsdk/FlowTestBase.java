package com.velvovio.linkwoflowsdk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;

import java.io.IOException;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import operatorserver.OperatorServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A China Unicom phone on a mobile network, and the operator server stand-in on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public abstract class FlowTestBase {
    static final String MOBILE = "13012345678";
    static final String IMSI = "460011234567890";

    OperatorServer server;
    Application app;

    @Before
    public void startServer() throws IOException {
        server = new OperatorServer(0);
        System.setProperty(HttpUtil.SERVER_URL_PROPERTY, server.url());
        app = RuntimeEnvironment.getApplication();
        TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setSimOperator("46001");
        shadowOf(phone).setSubscriberId(IMSI);
        // statics outlive an activity or service, and so one test
        GameFlowService.gamecode = null;
        GameFlowService.keys = null;
        PromotActivity.playerid = "";
    }

    @After
    public void stopServer() {
        server.stop();
        System.clearProperty(HttpUtil.SERVER_URL_PROPERTY);
    }

    /** Runs the main looper, to which the SDK's threads post, until the condition holds. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Lets the main looper's clock run on (delayed handler messages). */
    static void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    String string(String name) {
        return app.getString(app.getResources().getIdentifier(name, "string", app.getPackageName()));
    }

    /** The last broadcast with this action, or null. */
    Intent broadcast(String action) {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (action.equals(sent.get(i).getAction())) {
                return sent.get(i);
            }
        }
        return null;
    }

    /** A phone whose number the server bound earlier, as the SDK stores it. */
    void bound() {
        server.bind(MOBILE, IMSI);
        DataTool.setShareData(app, GameFlowService.FLOW_PLAYERID, MOBILE);
        DataTool.setShareData(app, GameFlowService.FLOW_PLAYERSI, IMSI);
    }

    static Intent serviceIntent(Context context, boolean isLast) {
        return new Intent(context, GameFlowService.class).putExtra("gamecode", "g1").putExtra("keys", "k1")
                .putExtra("connectserverip", "10.1.2.3").putExtra("connectipport", "9000").putExtra("IsLast", isLast);
    }
}
