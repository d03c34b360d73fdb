/*
 * Robolectric tests of the BillingActivity shop list and what it does with the billing answers.
 * Each test opens a fresh activity through openShopRow, which also runs the main looper so the
 * asynchronous billing replies arrive before anything is checked. The tests read two pieces of
 * shared static state: BillingManager.log, which is cleared just before the step under test, and
 * the ownership cache in ApplicationHifiApps.sharedLogic. They cover the three rows of feature
 * keys, a buy that gets BILLING_UNAVAILABLE, a purchase whose signature is rejected, and the
 * purchase and history queries made at start.
 */
package com.calvirio.hifiapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.calvirio.hifiapps.SetupPreferenceActivity.BuildConfiguration.Product;
import com.calvirio.hifiapps.billing.BillingManager;
import com.calvirio.sp_setup.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The shop screen over the unpaid billing stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BillingActivityTest {
    /**
     * Set by openShopRow, and anyOwned and the assertions read it, so openShopRow must run first
     * in every test.
     */
    private BillingActivity shop;

    /**
     * Builds a new activity on every call and idles the looper before touching the list; getView
     * with a null convertView inflates a fresh row.
     */
    private View openShopRow(int position) {
        shop = Robolectric.buildActivity(BillingActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = shop.findViewById(R.id.listViewShop);
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * True if either single feature key counts as owned for sp_setup; every test expects false,
     * because no purchase is ever accepted.
     */
    private boolean anyOwned() {
        return ApplicationHifiApps.sharedLogic.cache.isAnyOwned(shop, false, Product.sp_setup, "sp_setup.bass", "sp_setup.eq_lev_prec");
    }

    @Test
    public void listsARowWithItsBuyButtonForEachFeatureKey() {
        // Called only to build the activity; the returned row is not used.
        openShopRow(0);
        ListView list = shop.findViewById(R.id.listViewShop);
        String[] keys = {"sp_setup.bass", "sp_setup.eq_lev_prec", "sp_setup.all"};
        // Exactly three rows, so "sp_setup.all" must come last.
        assertEquals(keys.length, list.getAdapter().getCount());
        for (int i = 0; i < keys.length; i++) {
            View row = list.getAdapter().getView(i, null, list);
            assertEquals(keys[i], text(row, R.id.title_listrs));
            assertEquals(View.VISIBLE, row.findViewById(R.id.button_buy_listrs).getVisibility());
        }
    }

    @Test
    public void unpaidAnswerToABuyShowsTheGooglePlayAlertWhichClosesTheShop() {
        openShopRow(0).findViewById(R.id.button_buy_listrs).performClick();
        // The wait layout shows before the looper idles, because the billing reply is delivered
        // later on the main looper.
        assertEquals(View.VISIBLE, shop.findViewById(R.id.linearLayoutWait_shop).getVisibility());
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(alert).getMessage().toString().startsWith("Google Play response: BILLING_UNAVAILABLE"));
        assertEquals(View.GONE, shop.findViewById(R.id.linearLayoutWait_shop).getVisibility());
        assertFalse(anyOwned());
        // The activity only finishes after the alert's positive button is pressed and the looper
        // runs again.
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shop.isFinishing());
    }

    @Test
    public void purchaseWhoseSignatureFailsIsRefusedSilently() throws Exception {
        View row = openShopRow(0);
        // Queues a purchased-state order for the bass key, with a signature string that
        // verification rejects.
        BillingClient.setNextPurchase(new Purchase(
                "{\"orderId\":\"o1\",\"productId\":\"sp_setup.bass\",\"purchaseState\":1,\"purchaseToken\":\"t1\"}", "c2lnbmF0dXJl"));
        // Cleared so the contains check below sees only this buy.
        BillingManager.log.setLength(0);
        row.findViewById(R.id.button_buy_listrs).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(BillingManager.log.toString().contains("PURCHASED !verifyValidSignature"));
        // No alert and no toast appear: the refusal is only written to the log.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, shop.findViewById(R.id.linearLayout_showShop).getVisibility());
        assertFalse(anyOwned());
    }

    @Test
    public void openingTheShopAsksPurchasesAndHistoryAndWithNoneTheReportKeepsItsNotices() {
        // Drains any queued work before the log is cleared, so older lines can't show up after the
        // clear.
        shadowOf(Looper.getMainLooper()).idle();
        BillingManager.log.setLength(0);
        openShopRow(0);
        String log = BillingManager.log.toString();
        // The whole log is the assertion message, so a failure shows what was actually asked.
        assertTrue(log, log.contains("Purchase-list empty") && log.contains("History-list empty"));
        // the answers the report's add-on sections read
        assertFalse(ApplicationHifiApps.sharedLogic.cache.isAnyOwned(shop, false, null, "sp_setup.eq_lev_prec", "ra_meter.eq_t60"));
        assertFalse(anyOwned());
    }
}
