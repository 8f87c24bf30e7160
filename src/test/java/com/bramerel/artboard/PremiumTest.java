/*
 * Checks how the render counter, kept in default shared preferences under
 * PREFERENCES_RENDER_COUNT, decides between showing the interstitial ad and opening
 * ActivityBuyPremium. It covers the customize screen and compact mode, and how a bought
 * subscription is passed back. Tests set the counter directly, call processRender, then read the
 * counter, the ad's shown count and the activities started for a result. The offer screen is
 * driven by IabHelper.setPurchased followed by the purchases-updated broadcast. The @After clears
 * both subscriptions so later tests start unpaid.
 */
package com.bramerel.artboard;

import static com.bramerel.artboard.AppTestSupport.pickPhoto;
import static com.bramerel.artboard.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.bramerel.artboard.util.IabHelper;
import com.google.android.gms.ads.InterstitialAd;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** The render counter, the interstitial, the premium offer and premium itself. */
@RunWith(RobolectricTestRunner.class)
public class PremiumTest {

    @After
    public void forgetPurchases() {
        IabHelper.setPurchased("subscription_premium_2", false);
        IabHelper.setPurchased("subscription_premium_year", false);
    }

    private static SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private static long renderCount() {
        // The counter reads as 1 when nothing is stored, which is the value the first-render
        // comment below relies on.
        return preferences().getLong("PREFERENCES_RENDER_COUNT", 1);
    }

    /**
     * Reads the screen's private interstitialAd field by reflection, so the test can check whether
     * the ad is loaded and how often it was shown.
     */
    private static InterstitialAd interstitial(ActivityCustomizeImage screen) throws Exception {
        java.lang.reflect.Field field = ActivityCustomizeImage.class.getDeclaredField("interstitialAd");
        field.setAccessible(true);
        return (InterstitialAd) field.get(screen);
    }

    @Test
    public void theRenderCounterPicksAdsAndThePremiumOffer() throws Exception {
        unnamed.CatalogueTest.checkForUpdates();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityCustomizeImage.class).putExtra("styleId", 103);
        final ActivityCustomizeImage screen = Robolectric.buildActivity(ActivityCustomizeImage.class, intent).setup().get();
        InterstitialAd ad = interstitial(screen);
        pickPhoto(screen, screen.findViewById(R.id.fab_gallery_item), 0xff00c800);
        // the first render: 1 is odd, so it is advanced at once and an ad is loaded
        assertEquals(2, renderCount());
        assertTrue(ad.isLoaded());
        waitUntil("the render", () -> screen.currentImage.rendered);

        screen.processRender(); // 2 with an ad loaded: the interstitial shows
        assertEquals(3, renderCount());
        assertEquals(1, ad.getShownCount());
        shadowOf(Looper.getMainLooper()).idle(); // closing it renders again and loads the next ad
        assertTrue(ad.isLoaded());
        waitUntil("the render", () -> screen.currentImage.rendered && !screen.isFinishing());

        // A stored 8 makes processRender start the offer for a result and store 9. Leftover
        // started activities are dropped first, so the check below finds the offer.
        preferences().edit().putLong("PREFERENCES_RENDER_COUNT", 8).commit();
        AppTestSupport.dropStartedRequests(screen);
        screen.processRender();
        ShadowActivity.IntentForResult offer = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(ActivityBuyPremium.class.getName(), offer.intent.getComponent().getClassName());
        assertEquals(10002, offer.requestCode);
        assertEquals(9, renderCount());

        ApplicationStart.setPremiumSubscription(true);
        // The premium flag is set through ApplicationStart before this render, and the ad's shown
        // count stays at 1 while the counter still advances.
        screen.processRender(); // 10, even, ad loaded, but premium skips it
        assertEquals(1, ad.getShownCount());
        assertEquals(10, renderCount());

        // a bought subscription is handed on to the screen that opened the customize screen
        shadowOf(screen).receiveResult(offer.intent, Activity.RESULT_OK, new Intent().putExtra("type", "subscription_premium_year"));
        // The screen finishes and copies the bought type into its own result.
        assertTrue(screen.isFinishing());
        assertEquals("subscription_premium_year", shadowOf(screen).getResultIntent().getStringExtra("type"));
    }

    @Test
    public void theOfferStaysUnpaidUntilAPurchaseIsSetAndBroadcast() {
        ActivityController<ActivityBuyPremium> controller = Robolectric.buildActivity(ActivityBuyPremium.class).setup();
        ActivityBuyPremium offer = controller.get();
        // Clicking a buy button without a purchase leaves the offer open and shows
        // purchase_not_completed.
        offer.findViewById(R.id.buy_premium_2).performClick();
        assertFalse(offer.isFinishing());
        assertEquals(offer.getString(R.string.purchase_not_completed),
                ((TextView) offer.findViewById(R.id.premium_status)).getText().toString());

        IabHelper.setPurchased("subscription_premium_2", true);
        // After the purchase is set, the broadcast makes the offer finish with RESULT_OK and the
        // bought type. Destroying the controller must leave no registered receiver.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(IabHelper.ACTION_PURCHASES_UPDATED));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(offer.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(offer).getResultCode());
        assertEquals("subscription_premium_2", shadowOf(offer).getResultIntent().getStringExtra("type"));
        controller.destroy();
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().isEmpty());
    }

    @Test
    public void compactModeOpensTheOfferEveryEighthRenderAndStoresPremium() throws Exception {
        ActivityCompact compact = (ActivityCompact) AppTestSupport.startFromSplash();
        FragmentCompactStyles fragment = (FragmentCompactStyles) compact.getFragmentManager().findFragmentById(R.id.fragment_compact);
        // A stored 16 makes the fragment's processRender start the offer and store 17.
        preferences().edit().putLong("PREFERENCES_RENDER_COUNT", 16).commit();
        AppTestSupport.dropStartedRequests(compact);
        fragment.processRender();
        ShadowActivity.IntentForResult offer = shadowOf(compact).getNextStartedActivityForResult();
        assertEquals(ActivityBuyPremium.class.getName(), offer.intent.getComponent().getClassName());
        assertEquals(17, renderCount());

        assertFalse(ApplicationStart.getPremiumSubscription());
        // A RESULT_OK carrying a type makes the compact activity store the premium subscription,
        // which was unset before.
        shadowOf(compact).receiveResult(offer.intent, Activity.RESULT_OK, new Intent().putExtra("type", "subscription_premium_2"));
        assertTrue(ApplicationStart.getPremiumSubscription());
    }
}
