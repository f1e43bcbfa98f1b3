/*
 * Checks that PromotActivity resolves its manifest entry and layout resources. Right after setup
 * it shows the waiting title, with the progress bar visible and the result image gone. The
 * activity is built directly from an intent with softcode and keys, without the service or a
 * server.
 */
package com.velvovio.linkwoflowsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The aapt-built resources, the manifest and the SDK's code are one app. */
@RunWith(RobolectricTestRunner.class)
public class PromotActivityLayoutTest {
    @Test
    public void promotActivityShowsItsLayout() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimOperator("46001");
        // getActivityInfo throws NameNotFoundException when the manifest lacks the activity, which
        // fails the test.
        app.getPackageManager().getActivityInfo(new ComponentName(app, PromotActivity.class), 0);

        PromotActivity activity = Robolectric.buildActivity(PromotActivity.class,
                new Intent(app, PromotActivity.class).putExtra("softcode", "g1").putExtra("keys", "k1")).setup().get();

        int id = app.getResources().getIdentifier("linkwoflow_content_text", "id", app.getPackageName());
        TextView text = activity.findViewById(id);
        // Before any check has answered, the content text is the waiting title.
        assertEquals(app.getString(app.getResources().getIdentifier("linkwoflow_waiting_title", "string",
                app.getPackageName())), text.getText().toString());
        assertEquals(View.GONE, activity.checkImage.getVisibility());
        assertTrue(activity.checkProgressBar.isShown());
    }
}
