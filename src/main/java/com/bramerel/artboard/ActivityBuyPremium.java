package com.bramerel.artboard;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.bramerel.artboard.util.IabBroadcastReceiver;
import com.bramerel.artboard.util.IabHelper;

/**
 * The premium offer, opened every eighth render. A bought subscription closes it with RESULT_OK
 * and the subscription in the "type" extra; a purchase that did not go through keeps it open and
 * says so. While it is open, a purchases-updated broadcast makes it read the purchases again.
 */
public class ActivityBuyPremium extends Activity implements IabBroadcastReceiver.BroadcastListener {
    static final String[] SUBSCRIPTIONS = {"subscription_premium_2", "subscription_premium_year"};

    private IabHelper billing;
    private IabBroadcastReceiver purchasesReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_buy_premium);
        billing = new IabHelper(this);
        purchasesReceiver = new IabBroadcastReceiver(this);
        registerReceiver(purchasesReceiver, new IntentFilter(IabHelper.ACTION_PURCHASES_UPDATED));
        onBroadcastReceived();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(purchasesReceiver);
        super.onDestroy();
    }

    @Override
    public void onBroadcastReceived() {
        for (String subscription : SUBSCRIPTIONS) {
            if (billing.isPurchased(subscription)) {
                finishWithSubscription(subscription);
                return;
            }
        }
    }

    public void onBuyPremium2(View view) {
        buy(SUBSCRIPTIONS[0]);
    }

    public void onBuyPremiumYear(View view) {
        buy(SUBSCRIPTIONS[1]);
    }

    private void buy(String subscription) {
        billing.launchPurchaseFlow(this, subscription, new IabHelper.OnPurchaseFinishedListener() {
            @Override
            public void onPurchaseFinished(String sku, boolean purchased) {
                if (purchased) {
                    finishWithSubscription(sku);
                } else {
                    ((TextView) findViewById(R.id.premium_status)).setText(R.string.purchase_not_completed);
                }
            }
        });
    }

    private void finishWithSubscription(String subscription) {
        Intent result = new Intent();
        result.putExtra("type", subscription);
        setResult(RESULT_OK, result);
        finish();
    }
}
