/*
 * Calls the SDK pieces a host uses directly, without the service. These are UiFunctions' exit and
 * wait dialogs, the net number lookup against the server, the placement of PromotDialog, the popup
 * window, and the SMS receiver's manifest entry. Views are found by layout id name through id(),
 * so the tests break if those ids are renamed.
 */
package com.velvovio.linkwoflowsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** The public calls and classes a host uses: dialogs, the prompt window, the net number. */
public class HostCallsTest extends FlowTestBase {
    int id(String name) {
        return app.getResources().getIdentifier(name, "id", app.getPackageName());
    }

    @Test
    public void exitDialogClosesTheActivityOnlyWhenLast() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        // With false, confirm only dismisses the dialog. With true (below), confirm also finishes
        // the activity.
        UiFunctions.exitDialog(activity, "bye", false);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("bye", ((TextView) dialog.findViewById(id("linkwoflow_exit_dialog_message_text"))).getText().toString());
        dialog.findViewById(id("linkwoflow_exit_dialog_confirm_text")).performClick();
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());

        UiFunctions.exitDialog(activity, "bye", true);
        ShadowDialog.getLatestDialog().findViewById(id("linkwoflow_exit_dialog_confirm_text")).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void waitDialogSpins() {
        ProgressDialog wait = new ProgressDialog(Robolectric.setupActivity(Activity.class));
        // The caller creates the ProgressDialog, and startWaitDialog shows it as an indeterminate
        // spinner with the given message.
        UiFunctions.startWaitDialog("处理中", wait, app);
        assertTrue(wait.isShowing());
        assertTrue(wait.isIndeterminate());
    }

    @Test
    public void netNumberIsTheBoundNumberOrEmpty() {
        // Before the server has bound this phone, the lookup returns an empty string, not null.
        assertEquals("", HttpUtil.getHuiBeiNetNum(app));
        server.bind(MOBILE, IMSI);
        assertEquals(MOBILE, HttpUtil.getHuiBeiNetNum(app));
    }

    @Test
    public void netNumberOfAPageThatIsNoBase64IsEmpty() {
        // The order page's body is not Base64, so decoding fails and the lookup again yields an
        // empty string.
        System.setProperty(HttpUtil.SERVER_URL_PROPERTY, server.url() + "order");
        assertEquals("", HttpUtil.getHuiBeiNetNum(app));
    }

    @Test
    public void promotDialogShowsThePromptWhereItIsPlaced() {
        // The dialog is already showing right after it is constructed.
        PromotDialog dialog = new PromotDialog(Robolectric.setupActivity(Activity.class), android.R.style.Theme_Dialog);
        assertTrue(dialog.isShowing());
        assertTrue(dialog.findViewById(id("linkwoflow_content_text")) instanceof TextView);

        // The second argument becomes the window's y offset and the third its width, and the
        // gravity comes out as bottom, centred horizontally.
        dialog.setProperty(0, 40, 300, WindowManager.LayoutParams.WRAP_CONTENT);
        WindowManager.LayoutParams placed = dialog.getWindow().getAttributes();
        assertEquals(40, placed.y);
        assertEquals(300, placed.width);
        assertEquals(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, placed.gravity);
    }

    @Test
    public void popupWindowShowsThePrompt() {
        // Like PromotDialog, the popup shows itself on construction and holds the same content
        // text view.
        SelectPicPopupWindow popup = new SelectPicPopupWindow(Robolectric.setupActivity(Activity.class));
        assertTrue(popup.isShowing());
        assertTrue(popup.getContentView().findViewById(id("linkwoflow_content_text")) instanceof TextView);
    }

    @Test
    public void smsReceiverIsRegisteredAndReadsTheText() {
        Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED");
        // get(0) throws when the manifest registers no receiver for SMS_RECEIVED, so this also
        // checks that the entry exists.
        assertEquals(SMSReceiver.class.getName(),
                app.getPackageManager().queryBroadcastReceivers(sms, 0).get(0).activityInfo.name);
        // an SMS-DELIVER PDU from +13012345678 saying "hello"
        String hex = "00040B913110325476F800009930925161958005E8329BFD06";
        // Each pair of hex digits becomes one byte, so the 50-digit string yields a 25-byte PDU.
        byte[] pdu = new byte[hex.length() / 2];
        for (int i = 0; i < pdu.length; i++) {
            pdu[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        // The "pdus" extra is an Object array of byte arrays, one per PDU, in the form the
        // platform delivers it.
        Object[] pdus = {pdu};
        // Nothing is asserted here, so the test passes as long as onReceive reads the PDU without
        // throwing.
        new SMSReceiver().onReceive(app, sms.putExtra("pdus", pdus));
    }
}
