package com.bramerel.artboard;

import android.content.Intent;
import android.support.v7.app.AppCompatActivity;

import java.util.Arrays;

/**
 * Base of the two main screens: opens the premium offer every eighth render and stores premium
 * once the offer, or a screen it opened, hands back a subscription type.
 */
public class ActivityBase extends AppCompatActivity {

    public void onPeriodicRender() {
        startActivityForResult(new Intent(this, ActivityBuyPremium.class), 10002);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 10002 && resultCode == RESULT_OK && data != null
                && Arrays.asList(ActivityBuyPremium.SUBSCRIPTIONS).contains(data.getStringExtra("type"))) {
            ApplicationStart.setPremiumSubscription(true);
        }
    }
}
