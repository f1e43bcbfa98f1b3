/*
 * Runs one host session end to end and prints what each step yields. The server is one that is
 * already running, not one this class starts. main runs the class through JUnitCore, so it works
 * as a program: it prints failure traces and exits with 1 on failure and 0 otherwise. Every step
 * shares one Robolectric application: the prompt activity is built from the intent the service
 * started, and the settings step reads the phone number the check stored in shared data. Steps are
 * ordered by the looper clock, moved on with advance and await.
 */
package com.velvovio.linkwoflowsdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSmsManager;

/**
 * The README's example: a host's part under Robolectric, against the running operator server
 * stand-in that -Dlinkwoflow.server names. It starts GameFlowService, walks the binding by SMS
 * token, opens FreeFlowSettingActivity and orders, printing what each step produced.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(HostExample.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        // Nothing in this class sets the property, so it has to be given on the command line. It
        // must end with "/" because paths such as "sms?" are appended to it directly.
        String server = System.getProperty(HttpUtil.SERVER_URL_PROPERTY);
        Application app = RuntimeEnvironment.getApplication();
        TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // The same SIM operator and subscriber id as FlowTestBase uses; the prompt refuses a phone
        // with another operator code.
        shadowOf(phone).setSimOperator("46001");
        shadowOf(phone).setSubscriberId("460011234567890");

        Robolectric.buildService(GameFlowService.class, new Intent(app, GameFlowService.class)
                .putExtra("gamecode", "g1").putExtra("keys", "k1").putExtra("connectserverip", "10.1.2.3")
                .putExtra("connectipport", "9000").putExtra("IsLast", true)).create().startCommand(0, 1);
        // The first start opens the prompt, and its intent is reused to build the activity so the
        // softcode and keys extras carry over.
        Intent started = shadowOf(app).getNextStartedActivity();
        System.out.println("1. GameFlowService opened " + started.getComponent().getClassName());

        PromotActivity prompt = Robolectric.buildActivity(PromotActivity.class, started).setup().get();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("2. the prompt asks: " + shadowOf(confirm).getMessage());
        // Confirming sends the token by SMS. advance(0) runs the work this posts to the main
        // looper before the shadow SmsManager is read.
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        FlowTestBase.advance(0);
        ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        System.out.println("3. confirmed: the phone texts " + sms.getText() + " to " + sms.getDestinationAddress());

        // the SMS network hands the text from this phone (13012345678) to the operator
        try (InputStream in = new URL(server + "sms?from=13012345678&to=" + sms.getDestinationAddress()
                + "&text=" + URLEncoder.encode(sms.getText(), "UTF-8")).openStream()) {
            // Reading the whole reply makes sure the server has taken in the SMS before the check
            // runs.
            in.readAllBytes();
        }
        // Moving the looper clock 4000 ms lets the delayed check fire. await then keeps idling
        // until shared data holds a non-empty phone number.
        FlowTestBase.advance(4000);
        FlowTestBase.await(() -> !"".equals(DataTool.getShareData(app, GameFlowService.FLOW_PLAYERID)));
        System.out.println("4. the check bound " + DataTool.getShareData(app, GameFlowService.FLOW_PLAYERID));
        FlowTestBase.await(() -> prompt.checkImage.isShown());
        // The last broadcast sent, whatever its action, is taken as the result of the detection.
        Intent result = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        System.out.println("5. detection broadcast " + result.getAction() + " " + result.getExtras()
                + "; the prompt shows: " + prompt.contentTextView.getText());

        FreeFlowSettingActivity settings = Robolectric.setupActivity(FreeFlowSettingActivity.class);
        FlowTestBase.await(() -> settings.produceIntroduceText.getText().length() > 0);
        System.out.println("6. settings: " + settings.produceIntroduceText.getText() + " / "
                + settings.orderIntroduceText.getText() + " / order method " + settings.orderMethod);
        settings.orderButton.performClick();
        // "0" means the order went by SMS and "1" means a web page opened; any other value prints
        // no step 7.
        if ("0".equals(settings.orderMethod)) {
            sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
            System.out.println("7. order: the phone texts " + sms.getText() + " to " + sms.getDestinationAddress());
        } else if ("1".equals(settings.orderMethod)) {
            System.out.println("7. order: opened " + shadowOf(app).getNextStartedActivity().getStringExtra("wapUrl"));
        }
    }
}
