/*
 * Robolectric tests build MainActivity, take the ScrapBridge it registered on the WebView, and
 * check each bridge call through shadows: the loaded URL, info strings, vibration, window flags,
 * connectivity, started intents, splash views and billing reports. Results sent to the page are
 * checked by comparing the last evaluated JavaScript with the guarded call string that
 * BillingManager builds. Billing is unavailable in this environment, so bridge billing calls are
 * expected to end in onIapError reports.
 */
package nl.quaranex.app;

import static android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
import static com.android.billingclient.api.BillingClient.BillingResponseCode.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Vibrator;
import android.webkit.WebView;
import android.widget.TextView;

import com.android.billingclient.api.*;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Elke taak van de brug, via MainActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class ScrapBridgeTest {

    private MainActivity activity;
    private WebView webView;
    private ScrapBridge bridge;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.findViewById(R.id.webView);
        // This is the same object that MainActivity passed to addJavascriptInterface.
        bridge = (ScrapBridge) shadowOf(webView).getJavascriptInterface("ScrapBridge");
    }

    private void assertJs(String handler, String arg) {
        // Mirrors the format of BillingManager.call. Example: ("onIapError", "\"unknown_sku\"")
        // expects window.onIapError && window.onIapError("unknown_sku");
        assertEquals("window." + handler + " && window." + handler + "(" + arg + ");",
            shadowOf(webView).getLastEvaluatedJavascript());
    }

    @Test
    public void startLoadsGame() {
        assertEquals("https://game.example", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void infoCallsAnswer() throws Exception {
        assertFalse(new JSONObject(bridge.getConfig()).getBoolean("billing"));
        assertTrue(new JSONObject(bridge.getDisplayInfo()).getInt("width") > 0);
        // Expected to match the debug build that BuildConfig describes.
        assertEquals("1.0.0-debug", bridge.getVersion());
    }

    @Test
    public void deviceCalls() {
        // A requested 0 ms is expected to be recorded as 1 ms.
        bridge.vibrate(0);
        assertEquals(1, shadowOf(activity.getSystemService(Vibrator.class)).getMilliseconds());
        bridge.keepAwake(true);
        assertTrue(shadowOf(activity.getWindow()).getFlag(FLAG_KEEP_SCREEN_ON));
        bridge.keepAwake(false);
        assertFalse(shadowOf(activity.getWindow()).getFlag(FLAG_KEEP_SCREEN_ON));
        assertTrue(bridge.isOnline());
        // Removing the active network is expected to make the bridge report offline.
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertFalse(bridge.isOnline());
    }

    @Test
    public void openExternalAndShareStartActivities() {
        bridge.openExternal("https://x.org/");
        assertEquals("https://x.org/", shadowOf(activity).getNextStartedActivity().getDataString());
        bridge.share("hoi");
        // share is expected to start a wrapping intent whose EXTRA_INTENT carries the text.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("hoi", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void setProgressShowsTextAndHides() {
        bridge.setProgress(true, "Bezig");
        assertEquals("Bezig", ((TextView) activity.findViewById(R.id.errorText)).getText().toString());
        bridge.setProgress(false, null);
        assertFalse(activity.findViewById(R.id.splash).isShown());
    }

    @Test
    public void billingCallsReportFailures() {
        bridge.loadProducts("not json");
        // Input that is not valid JSON is expected to produce no page call at all.
        assertNull(shadowOf(webView).getLastEvaluatedJavascript());
        bridge.loadProducts("[\"coins\"]");
        // The query itself fails and is mapped to "billing_unavailable".
        assertJs("onIapError", "\"billing_unavailable\"");
        bridge.buy("coins");
        // The failed query cached nothing, so buy reports "unknown_sku".
        assertJs("onIapError", "\"unknown_sku\"");
        bridge.acknowledge("t");
        assertJs("onIapError", "\"billing_unavailable\"");
        bridge.buy("coins");
        // consume's error replaces the unknown_sku report left by the second buy.
        bridge.consume("t");
        assertJs("onIapError", "\"billing_unavailable\"");
    }

    @Test
    public void purchaseResultReachesPage() throws Exception {
        // A separate manager whose Play callback is invoked directly with made-up results.
        BillingManager billing = new BillingManager(activity);
        billing.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(OK).build(), java.util.List.of(
            new Purchase("{\"purchaseToken\":\"t\",\"productId\":\"c\",\"purchaseState\":0,\"acknowledged\":false}", "")));
        // The expected JSON lists token, products, pending and acknowledged in the order
        // BillingManager writes them.
        assertJs("onIapPurchase", "{\"token\":\"t\",\"products\":[\"c\"],\"pending\":false,\"acknowledged\":false}");
        // A null purchase list with USER_CANCELED must report "user_canceled".
        billing.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(USER_CANCELED).build(), null);
        assertJs("onIapError", "\"user_canceled\"");
    }
}
