package com.calvirio.hifiapps.billing;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.calvirio.hifiapps.ApplicationHifiApps;
import com.calvirio.hifiapps.SetupPreferenceActivity.BuildConfiguration.Product;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BillingManagerTest {
    private boolean allOwned(Context context) {
        return ApplicationHifiApps.sharedLogic.cache.isAnyOwned(context, false, Product.sp_setup, "sp_setup.all");
    }

    @Test
    public void unpaidAnswerAtStartOwnsNothing() {
        // ApplicationHifiApps.onCreate connected the billing client; its answers arrive on the main looper.
        BillingManager.log.setLength(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(BillingManager.log.toString().contains("History-list empty"));
        assertFalse(allOwned(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void purchaseWithBadSignatureIsRefused() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BillingManager manager = new BillingManager(activity, null, null, null, null);
        manager.startConnection();
        shadowOf(Looper.getMainLooper()).idle();
        BillingClient.setNextPurchase(new Purchase(
                "{\"orderId\":\"o1\",\"productId\":\"sp_setup.all\",\"purchaseState\":1,\"purchaseToken\":\"t1\"}", "c2lnbmF0dXJl"));
        BillingManager.log.setLength(0);
        manager.buyNow2(new SkuDetails("sp_setup.all", "All", "All add-ons", "1", "EUR"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(BillingManager.log.toString().contains("PURCHASED !verifyValidSignature"));
        assertFalse(allOwned(activity));
    }
}
