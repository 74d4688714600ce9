/*
 * Shows the game page in a WebView with JavaScript enabled and registers a ScrapBridge under the
 * name "ScrapBridge", with a BillingManager attached. runJs and isOnline are helpers used by that
 * bridge and billing code.
 */
package nl.quaranex.app;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * Start van de app: de game in een WebView, met de ScrapBridge.
 */
public class MainActivity extends Activity {

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        webView = findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        ScrapBridge bridge = new ScrapBridge(this, webView);
        bridge.attachBilling(new BillingManager(this));
        webView.addJavascriptInterface(bridge, "ScrapBridge");
        webView.loadUrl("https://game.example");
    }

    void runJs(String js) {
        // WebView calls must run on the UI thread, and billing callbacks may arrive on another
        // thread. The script's result is discarded.
        runOnUiThread(() -> webView.evaluateJavascript(js, null));
    }

    boolean isOnline() {
        NetworkInfo n = ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // No active network counts as offline.
        return n != null && n.isConnected();
    }
}
