package com.calvirio.hifiapps.billing;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.calvirio.hifiapps.ApplicationHifiApps;
import com.calvirio.hifiapps.SetupPreferenceActivity.BuildConfiguration.Product;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BillingManagerTest {
    @Test
    public void unpaidAnswerAtStartOwnsNothing() {
        // ApplicationHifiApps.onCreate connected the billing client; its answers arrive on the main looper.
        BillingManager.log.setLength(0);
        // This runs the answers that the billing client posted during start-up; the log was
        // cleared first, so it holds only lines from these answers.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(BillingManager.log.toString().contains("History-list empty"));
        assertFalse(ApplicationHifiApps.sharedLogic.cache.isAnyOwned(RuntimeEnvironment.getApplication(), false, Product.sp_setup, "sp_setup.all"));
    }
}
