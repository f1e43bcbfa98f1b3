/*
 * Tests the manual binding path. openPhoneNumberDialog starts the service, builds the prompt from
 * the started intent, and sends message 7 to the prompt's handler, which opens the phone-number
 * dialog directly. A valid number makes the server text a code to that number, which smsSentTo
 * reads back. Entering that code binds the phone in shared data and on the server. Cancel in
 * either dialog broadcasts no_remission_flow with the cancel text.
 */
package com.velvovio.linkwoflowsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.EditText;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The phone-number and verification-code dialogs that follow four unanswered SMS checks. */
public class InputDialogsTest extends FlowTestBase {
    /**
     * Set by openPhoneNumberDialog, so the cancel test can build the code dialog on the same
     * activity and handler.
     */
    PromotActivity activity;

    Dialog openPhoneNumberDialog() {
        Robolectric.buildService(GameFlowService.class, serviceIntent(app, true)).create().startCommand(0, 1);
        activity = Robolectric.buildActivity(PromotActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        activity.messageHandler.sendEmptyMessage(7);
        advance(0);
        return ShadowDialog.getLatestDialog();
    }

    void enter(Dialog dialog, String text) {
        ((EditText) dialog.findViewById(id("linkwoflow_dialog_edittext"))).setText(text);
        dialog.findViewById(id("linkwoflow_dialog_determine_button")).performClick();
    }

    int id(String name) {
        return app.getResources().getIdentifier(name, "id", app.getPackageName());
    }

    @Test
    public void numberAndCodeBindThePhone() throws Exception {
        Dialog phone = openPhoneNumberDialog();
        // Ten digits, one short of the 11-digit MOBILE, so the dialog refuses the number with a
        // toast.
        enter(phone, "1301234567");
        assertEquals(string("linkwoflow_enter_right_phonenumber"), ShadowToast.getTextOfLatestToast());

        enter(phone, MOBILE);
        await(() -> ShadowDialog.getLatestDialog() instanceof EnterVerificationCodeDialog);
        await(() -> !phone.isShowing());
        assertEquals(string("linkwoflow_wait_verificationcode_sms"), ShadowToast.getTextOfLatestToast());
        Dialog code = ShadowDialog.getLatestDialog();
        List<String> sms = server.smsSentTo(MOBILE);
        // Removing every non-digit from the last SMS to the number leaves only the code.
        String sent = sms.get(sms.size() - 1).replaceAll("\\D", "");

        enter(code, "12345");
        assertEquals(string("linkwoflow_enter_right_verificationcode"), ShadowToast.getTextOfLatestToast());
        // Chooses a six-digit code that differs from the one sent, so the server rejects it and
        // the dialog stays open.
        enter(code, sent.equals("000000") ? "111111" : "000000");
        await(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(code.isShowing());

        enter(code, sent);
        await(() -> !code.isShowing());
        assertEquals(MOBILE, DataTool.getShareData(app, GameFlowService.FLOW_PLAYERID));
        assertEquals(IMSI, DataTool.getShareData(app, GameFlowService.FLOW_PLAYERSI));
        // After binding, the first check reports no_remission_flow_firsttime, because the number
        // was never marked paid.
        await(() -> broadcast("no_remission_flow_firsttime") != null);
        assertEquals(IMSI, server.boundImsi(MOBILE));
    }

    @Test
    public void cancelInEitherDialogEndsWithNoRemissionFlow() throws Exception {
        Dialog phone = openPhoneNumberDialog();
        phone.findViewById(id("linkwoflow_dialog_cancle_button")).performClick();
        assertFalse(phone.isShowing());
        assertEquals(string("linkwoflow_cancle_receiver_test"), broadcast("no_remission_flow").getStringExtra("desc"));

        // Clearing earlier broadcasts makes broadcast() find only the one sent by the code
        // dialog's cancel.
        shadowOf(app).clearBroadcastIntents();
        new EnterVerificationCodeDialog(activity, activity.messageHandler).show();
        Dialog code = ShadowDialog.getLatestDialog();
        code.findViewById(id("linkwoflow_dialog_cancle_button")).performClick();
        assertFalse(code.isShowing());
        assertEquals(string("linkwoflow_cancle_receiver_test"), broadcast("no_remission_flow").getStringExtra("desc"));
    }
}
