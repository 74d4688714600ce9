/*
 * Connects the web page to Google Play Billing: it queries one-time product details, caches them
 * by product id, starts purchases from that cache, and acknowledges or consumes purchase tokens.
 * Each outcome goes back to the page as a JavaScript call through MainActivity.runJs. The call is
 * guarded, so a handler the page has not defined is skipped. Failures are turned into short reason
 * strings for onIapError. A sku can only be bought after a successful queryProducts has stored its
 * details, because launchPurchase reads nothing but that cache.
 */
package nl.quaranex.app;

import android.app.Activity;

import com.android.billingclient.api.*;
import com.android.billingclient.api.BillingClient.BillingResponseCode;

import java.util.*;

import org.json.*;

/**
 * Aankopen via Google Play Billing. Meldt de pagina alleen wat de bibliotheek zegt.
 */
class BillingManager implements PurchasesUpdatedListener, BillingClientStateListener {

    private final MainActivity activity;
    private final BillingClient client;
    /**
     * Filled only by a successful product query and read by launchPurchase. Entries are
     * overwritten per product id and never removed.
     */
    private final Map<String, ProductDetails> products = new HashMap<>();

    BillingManager(MainActivity activity) {
        this.activity = activity;
        client = BillingClient.newBuilder(activity).setListener(this)
            .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
            .build();
        // Setup and disconnect callbacks keep no state, so callers check isReady. Calls made while
        // the service is unavailable come back as error results and end in error().
        client.startConnection(this);
    }

    @Override
    public void onBillingSetupFinished(BillingResult result) {}

    @Override
    public void onBillingServiceDisconnected() {}

    boolean isReady() { return client.isReady(); }

    void queryProducts(String[] skus) {
        List<QueryProductDetailsParams.Product> list = new ArrayList<>();
        // Every sku is requested as an in-app one-time product.
        for (String sku : skus) list.add(QueryProductDetailsParams.Product.newBuilder()
            .setProductId(sku).setProductType(BillingClient.ProductType.INAPP).build());
        client.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(list).build(),
            (result, details) -> {
                // A failed query leaves the cache untouched and reports only the mapped reason.
                if (result.getResponseCode() != BillingResponseCode.OK) { error(result); return; }
                JSONArray arr = new JSONArray();
                try {
                    for (ProductDetails d : details) {
                        // Cached before the JSON is built so that launchPurchase can find the
                        // product.
                        products.put(d.getProductId(), d);
                        arr.put(new JSONObject().put("id", d.getProductId()).put("title", d.getTitle())
                            .put("price", d.getOneTimePurchaseOfferDetails().getFormattedPrice()));
                    }
                } catch (JSONException ignored) {}
                // The page receives an array of {id, title, price}, for example
                // [{"id":"coins",...}], or [] when no details came back.
                call("onIapProducts", arr.toString());
            });
    }

    void launchPurchase(Activity from, String sku) {
        ProductDetails d = products.get(sku);
        // Example: an uncached "coins" makes the page run window.onIapError("unknown_sku").
        if (d == null) { call("onIapError", JSONObject.quote("unknown_sku")); return; }
        BillingFlowParams params = BillingFlowParams.newBuilder().setProductDetailsParamsList(Collections.singletonList(
            BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(d).build())).build();
        // A failed launch is reported by onPurchasesUpdated.
        from.runOnUiThread(() -> client.launchBillingFlow(from, params));
    }

    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        // A null purchase list counts as a failure even with an OK code.
        if (result.getResponseCode() != BillingResponseCode.OK || purchases == null) { error(result); return; }
        try {
            for (Purchase p : purchases) {
                // Sends one page call per purchase. pending is true only for the PENDING state.
                call("onIapPurchase", new JSONObject().put("token", p.getPurchaseToken())
                    .put("products", new JSONArray(p.getProducts()))
                    .put("pending", p.getPurchaseState() == Purchase.PurchaseState.PENDING)
                    .put("acknowledged", p.isAcknowledged()).toString());
            }
        } catch (JSONException ignored) {}
    }

    void acknowledge(String purchaseToken) {
        // On success the page gets back the token it passed in.
        client.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchaseToken).build(),
            result -> answer(result, "onIapAcknowledged", purchaseToken));
    }

    void consume(String purchaseToken) {
        // The token from the callback is ignored and the requested token is echoed instead.
        client.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build(),
            (result, token) -> answer(result, "onIapConsumed", purchaseToken));
    }

    private void answer(BillingResult result, String handler, String purchaseToken) {
        if (result.getResponseCode() == BillingResponseCode.OK) call(handler, JSONObject.quote(purchaseToken));
        else error(result);
    }

    private void error(BillingResult result) {
        int code = result.getResponseCode();
        // USER_CANCELED maps to "user_canceled", and both unavailable and disconnected map to
        // "billing_unavailable". Any other code n becomes "billing_error_n".
        String reason = code == BillingResponseCode.USER_CANCELED ? "user_canceled"
            : code == BillingResponseCode.BILLING_UNAVAILABLE || code == BillingResponseCode.SERVICE_DISCONNECTED
            ? "billing_unavailable" : "billing_error_" + code;
        call("onIapError", JSONObject.quote(reason));
    }

    private void call(String handler, String arg) {
        // arg must already be a JavaScript expression, either a quoted string or JSON. Example:
        // call("onIapConsumed", "\"t\"") runs window.onIapConsumed && window.onIapConsumed("t");
        activity.runJs("window." + handler + " && window." + handler + "(" + arg + ");");
    }
}
