/*
 * Exposes native Android features to JavaScript running in a WebView. It returns configuration and
 * display data as JSON strings, forwards in-app purchase calls to a BillingManager, and handles
 * vibration, keeping the screen on, external links, sharing and the splash overlay. The billing
 * manager arrives after construction through attachBilling, so each billing entry point checks it
 * for null first. Window and view changes are posted with runOnUiThread because JavaScript
 * interface calls arrive on a WebView background thread, not the UI thread.
 */
package nl.quaranex.app;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.TextView;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Brug tussen de WebView-front-end en native Android.
 *
 * Alle publieke methoden met @JavascriptInterface zijn vanuit JavaScript
 * aanroepbaar. Terugmeldingen naar de pagina gaan via MainActivity.runJs(...).
 */
public class ScrapBridge {

    private static final String TAG = "ScrapBridge";

    private final MainActivity activity;
    private final WebView webView;
    /**
     * Null until attachBilling is called, and it may stay null.
     */
    private BillingManager billing;

    ScrapBridge(MainActivity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
    }

    void attachBilling(BillingManager billing) { this.billing = billing; }

    /**
     * Builds the JSON the page reads for its settings; "billing" is true only when a manager is
     * attached and reports ready. On any JSON error it returns "{}", so the page must treat every
     * key as optional.
     */
    @JavascriptInterface
    public String getConfig() {
        try {
            JSONObject o = new JSONObject();
            o.put("api", "https://game.example");
            o.put("ws", "");
            o.put("platform", "android");
            o.put("version", "1.0.0-debug");
            o.put("build", 1);
            o.put("debug", BuildConfig.DEBUG);
            o.put("lang", Locale.getDefault().getLanguage());
            o.put("device", Build.MANUFACTURER + " " + Build.MODEL);
            o.put("android", Build.VERSION.SDK_INT);
            o.put("billing", billing != null && billing.isReady());
            return o.toString();
        } catch (Exception e) {
            Log.e(TAG, "getConfig", e);
            return "{}";
        }
    }

    @JavascriptInterface
    public void buy(String sku) {
        Log.i(TAG, "buy " + sku);
        // Without a manager the page is told directly through its optional onIapError callback;
        // the && guard keeps the script from throwing when the page defines no handler.
        if (billing == null) {
            activity.runJs("window.onIapError && window.onIapError('billing_unavailable');");
            return;
        }
        billing.launchPurchase(activity, sku);
    }

    /**
     * Expects a JSON array of strings, for example ["a","b"] becomes a two-element SKU array.
     * Malformed input is only logged and no query is made; with no manager attached the parsed
     * array is dropped silently.
     */
    @JavascriptInterface
    public void loadProducts(String jsonArray) {
        try {
            JSONArray arr = new JSONArray(jsonArray);
            String[] skus = new String[arr.length()];
            for (int i = 0; i < arr.length(); i++) skus[i] = arr.getString(i);
            if (billing != null) billing.queryProducts(skus);
        } catch (Exception e) {
            Log.w(TAG, "loadProducts", e);
        }
    }

    /**
     * Ignored silently when billing is absent, as is consume below, unlike buy, which reports an
     * error to the page.
     */
    @JavascriptInterface
    public void acknowledge(String purchaseToken) {
        if (billing != null) billing.acknowledge(purchaseToken);
    }

    @JavascriptInterface
    public void consume(String purchaseToken) {
        if (billing != null) billing.consume(purchaseToken);
    }

    @JavascriptInterface
    public void vibrate(int ms) {
        try {
            Vibrator v;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                VibratorManager vm =
                    (VibratorManager) activity.getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
                v = vm.getDefaultVibrator();
            } else {
                v = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
            }
            // Either lookup can yield no vibrator, in which case the call does nothing.
            if (v == null) return;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Clamped to at least 1 because createOneShot rejects non-positive durations; for
                // example ms = 0 becomes a 1 ms pulse, while the older API path below passes ms
                // unchanged.
                v.vibrate(VibrationEffect.createOneShot(Math.max(1, ms), VibrationEffect.DEFAULT_AMPLITUDE));
            } else {
                v.vibrate(ms);
            }
        } catch (Exception ignored) {}
    }

    @JavascriptInterface
    public void keepAwake(boolean on) {
        // Window flags must be changed on the UI thread, so the change is posted there rather than
        // made on the calling thread.
        activity.runOnUiThread(() -> {
            if (on) activity.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            else    activity.getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        });
    }

    @JavascriptInterface
    public void openExternal(String url) {
        try {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // If no app can handle the URI, startActivity throws and the failure is only logged.
            activity.startActivity(i);
        } catch (Exception e) {
            Log.w(TAG, "openExternal " + url, e);
        }
    }

    @JavascriptInterface
    public void share(String text) {
        try {
            Intent i = new Intent(Intent.ACTION_SEND);
            i.setType("text/plain");
            i.putExtra(Intent.EXTRA_TEXT, text);
            // A null chooser title leaves the system default title in place.
            activity.startActivity(Intent.createChooser(i, null));
        } catch (Exception ignored) {}
    }

    @JavascriptInterface
    public String getDisplayInfo() {
        android.util.DisplayMetrics dm = new android.util.DisplayMetrics();
        // getRealMetrics reports the full display size including system bars; this runs outside
        // the try, so a failure here reaches the caller.
        activity.getWindowManager().getDefaultDisplay().getRealMetrics(dm);
        try {
            JSONObject o = new JSONObject();
            o.put("width",  dm.widthPixels);
            o.put("height", dm.heightPixels);
            o.put("density", dm.density);
            o.put("dpi", dm.densityDpi);
            o.put("refresh", activity.getWindowManager().getDefaultDisplay().getRefreshRate());
            return o.toString();
        } catch (Exception e) {
            return "{}";
        }
    }

    @JavascriptInterface
    public String getVersion() {
        try {
            // Falls back to a fixed version string if the package lookup fails.
            return activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            return "1.0.0-debug";
        }
    }

    @JavascriptInterface
    public boolean isOnline() {
        return activity.isOnline();
    }

    @JavascriptInterface
    public void setProgress(boolean visible, String text) {
        // When showing the splash, errorText is updated only for non-null text, so null keeps the
        // previous message; hiding ignores text entirely.
        activity.runOnUiThread(() -> {
            if (visible) {
                activity.findViewById(R.id.splash).setVisibility(View.VISIBLE);
                TextView tv = activity.findViewById(R.id.errorText);
                if (tv != null && text != null) tv.setText(text);
            } else {
                activity.findViewById(R.id.splash).setVisibility(View.GONE);
            }
        });
    }
}
