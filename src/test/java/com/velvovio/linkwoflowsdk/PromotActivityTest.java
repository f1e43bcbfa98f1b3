/*
 * Follows PromotActivity from its opening by GameFlowService to each outcome. Confirming sends an
 * SMS token to the server's service number. Once the server has it and the delayed check runs, the
 * number and IMSI are stored, and the tick is shown before the activity finishes. Four checks with
 * no answer open EnterPhoneNumberDialog. Cancel, a SIM from another operator, and a first refusal
 * each show an error state or text, then broadcast or close. drawable() and id() compare the check
 * image's background with drawables found by name.
 */
package com.velvovio.linkwoflowsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.View;

import operatorserver.OperatorServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;

public class PromotActivityTest extends FlowTestBase {
    /** The host starts the service, which opens the prompt. */
    PromotActivity openPrompt() {
        Robolectric.buildService(GameFlowService.class, serviceIntent(app, true)).create().startCommand(0, 1);
        return Robolectric.buildActivity(PromotActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
    }

    int drawable(PromotActivity activity) {
        return shadowOf(activity.checkImage.getBackground()).getCreatedFromResId();
    }

    int id(String name) {
        return app.getResources().getIdentifier(name, "drawable", app.getPackageName());
    }

    @Test
    public void smsTokenBindsTheNumberAndShowsTheGrantedFlow() throws Exception {
        // The number is marked paid before the token arrives, so the check after binding returns
        // remission_flow.
        server.setPaid(MOBILE);
        PromotActivity activity = openPrompt();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        advance(0);

        ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals(OperatorServer.SERVICE_NUMBER, sms.getDestinationAddress());
        // Hands the token straight to the server object as if the phone had texted it, with no
        // HTTP involved.
        server.receiveSms(MOBILE, sms.getDestinationAddress(), sms.getText());
        // 4000 ms on the looper clock lets the delayed check fire.
        advance(4000);

        await(() -> broadcast("remission_flow") != null && activity.checkImage.getVisibility() == View.VISIBLE);
        assertEquals(MOBILE, DataTool.getShareData(app, GameFlowService.FLOW_PLAYERID));
        assertEquals(IMSI, DataTool.getShareData(app, GameFlowService.FLOW_PLAYERSI));
        assertEquals(id("linkwoflow_tick"), drawable(activity));
        assertEquals(string("linkwoflow_freeflow_success"), activity.contentTextView.getText().toString());
        await(activity::isFinishing);
    }

    @Test
    public void fourUnansweredChecksAskForTheNumber() throws Exception {
        PromotActivity activity = openPrompt();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        advance(0);
        // advance(0) runs the confirmation, and 4000 ms reaches the first check. In the loop, each
        // check without an answer raises pendingState by one, and 3000 ms more moves on to the
        // next check. After the third, the fourth check opens the phone-number dialog.
        advance(4000);
        for (int failed = 1; failed <= 3; failed++) {
            final int n = failed;
            await(() -> activity.pendingState == n);
            advance(3000);
        }
        await(() -> ShadowDialog.getLatestDialog() instanceof EnterPhoneNumberDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void cancelEndsWithNoRemissionFlow() throws Exception {
        PromotActivity activity = openPrompt();
        // The negative button cancels: the cancel text is both broadcast and shown, with the error
        // drawable.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        advance(0);

        assertEquals(string("linkwoflow_cancle_receiver_test"), broadcast("no_remission_flow").getStringExtra("desc"));
        assertEquals(string("linkwoflow_cancle_receiver_test"), activity.contentTextView.getText().toString());
        assertEquals(id("linkwoflow_error"), drawable(activity));
    }

    @Test
    public void destroyedPromptLeavesNoResultReceiver() {
        // The activity is built without an intent. After destroy, no receiver for remission_flow
        // may still be registered on the application.
        Robolectric.buildActivity(PromotActivity.class).setup().destroy();
        assertTrue(shadowOf(app).getReceiversForIntent(new Intent("remission_flow")).isEmpty());
    }

    @Test
    public void otherOperatorsSimIsRefusedAndThePromptCloses() throws Exception {
        // An operator code other than the base's "46001" makes the prompt show the wrong-number
        // text and close.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimOperator("46000");
        PromotActivity activity = openPrompt();

        assertEquals(string("linkwoflow_wrong_payment_number"), activity.contentTextView.getText().toString());
        assertEquals(id("linkwoflow_error"), drawable(activity));
        await(activity::isFinishing);
    }

    @Test
    public void firstRefusalShowsTheOkDialogThenCloses() throws Exception {
        // With the phone already bound, the check returns the server's refusal and an OK dialog.
        // Confirming it broadcasts no_remission_flow and the activity finishes.
        bound();
        PromotActivity activity = openPrompt();
        await(() -> broadcast("no_remission_flow_firsttime") != null && ShadowAlertDialog.getLatestAlertDialog() != null);

        assertEquals("您尚未订购免流量套餐", activity.contentTextView.getText().toString());
        AlertDialog ok = ShadowAlertDialog.getLatestAlertDialog();
        ok.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        advance(0);
        assertFalse(ok.isShowing());
        Intent after = broadcast("no_remission_flow");
        assertEquals("您尚未订购免流量套餐", after.getStringExtra("desc"));
        await(activity::isFinishing);
    }
}
