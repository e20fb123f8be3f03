// Stand-in for the store's in-app billing client: no store is reached from here.
// It answers unpaid: setup succeeds, the inventory owns nothing and a purchase fails, unless a
// test's own call to markOwned says the product is owned.
package com.billing;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    // The store answers on the main thread, a moment after the request.
    static final long ANSWER_DELAY_MS = 100;

    final Handler handler = new Handler(Looper.getMainLooper());
    final Set<String> owned = new HashSet<String>();

    public IabHelper(Context context, String publicKey) {
    }

    public void prepare() {
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        answer(new Runnable() {
            public void run() {
                listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }
        });
    }

    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        final Inventory inventory = new Inventory(owned);
        answer(new Runnable() {
            public void run() {
                listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory);
            }
        });
    }

    public void launchPurchaseFlow(Activity activity, final String sku, String itemType,
            final OnIabPurchaseFinishedListener listener, String payload) {
        final IabResult result = owned.contains(sku)
                ? new IabResult(BILLING_RESPONSE_RESULT_OK, "Purchase successful.")
                : new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing unavailable: no store to pay.");
        answer(new Runnable() {
            public void run() {
                SkuUtil.sku = sku;
                listener.onIabPurchaseFinished(result);
            }
        });
    }

    public void dispose() {
    }

    /**
     * For tests only: the store reports this product as owned from now on.
     */
    public void markOwned(String sku) {
        owned.add(sku);
    }

    private void answer(Runnable callback) {
        handler.postDelayed(callback, ANSWER_DELAY_MS);
    }
}
