/*
 * Checks the web ordering activity on its own, without the server. The activity loads its wapUrl
 * extra into a WebView. The back key moves back through WebView history while there is any and
 * finishes the activity otherwise. Page starts show the progress bar, and load errors show a toast
 * and hide the bar.
 */
package com.velvovio.linkwoflowsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class GameFlowOrderActivityTest {
    /**
     * Only passed as the extra and compared with what the shadow WebView recorded, since the
     * shadow records loads without fetching them.
     */
    static final String URL = "http://127.0.0.1:8765/order";

    GameFlowOrderActivity open() {
        return Robolectric.buildActivity(GameFlowOrderActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                GameFlowOrderActivity.class).putExtra("wapUrl", URL)).setup().get();
    }

    WebView webView(GameFlowOrderActivity activity) {
        return activity.findViewById(activity.getResources().getIdentifier("wap_webView", "id", activity.getPackageName()));
    }

    @Test
    public void backGoesBackInHistoryThenCloses() {
        GameFlowOrderActivity activity = open();
        ShadowWebView web = shadowOf(webView(activity));
        assertEquals(URL, web.getLastLoadedUrl());

        // setCanGoBack chooses onKeyDown's branch: first it goes back and keeps the activity, then
        // with no history it finishes.
        web.setCanGoBack(true);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(1, web.getGoBackInvocations());
        assertFalse(activity.isFinishing());

        web.setCanGoBack(false);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pageProgressAndLoadErrorAreShown() {
        GameFlowOrderActivity activity = open();
        WebView web = webView(activity);
        // The client callbacks are called by hand because the shadow WebView never runs a page
        // load itself.
        shadowOf(web).getWebViewClient().onPageStarted(web, URL, null);
        assertEquals(View.VISIBLE, activity.progressBar.getVisibility());

        // The expected toast is the web_load_error string followed directly by the error
        // description.
        shadowOf(web).getWebViewClient().onReceivedError(web, -2, "net::ERR_NAME_NOT_RESOLVED", URL);
        assertEquals(activity.getString(activity.getResources().getIdentifier("web_load_error", "string",
                activity.getPackageName())) + "net::ERR_NAME_NOT_RESOLVED", ShadowToast.getTextOfLatestToast());
        assertEquals(View.INVISIBLE, activity.progressBar.getVisibility());
    }
}
