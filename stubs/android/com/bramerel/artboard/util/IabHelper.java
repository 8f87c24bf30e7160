// Stand-in for the Play billing service (billing service, not rebuilt). It answers unpaid: no
// purchase flow charges anything, so a subscription is owned only once a test's own call to
// setPurchased says so, as if it had been bought elsewhere.
package com.bramerel.artboard.util;

import android.app.Activity;
import android.content.Context;

import java.util.HashSet;
import java.util.Set;

public final class IabHelper {
    public static final String ACTION_PURCHASES_UPDATED = "com.android.vending.billing.PURCHASES_UPDATED";

    public interface OnPurchaseFinishedListener {
        void onPurchaseFinished(String sku, boolean purchased);
    }

    private static final Set<String> owned = new HashSet<>();

    public IabHelper(Context context) {
    }

    /** For tests only: marks a subscription as owned, or no longer owned. */
    public static synchronized void setPurchased(String sku, boolean isOwned) {
        if (isOwned) owned.add(sku);
        else owned.remove(sku);
    }

    public boolean isPurchased(String sku) {
        synchronized (IabHelper.class) {
            return owned.contains(sku);
        }
    }

    public void launchPurchaseFlow(Activity activity, String sku, OnPurchaseFinishedListener listener) {
        listener.onPurchaseFinished(sku, isPurchased(sku));
    }
}
