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
import com.android.billingclient.api.SkuDetails;
import com.calvirio.hifiapps.SetupPreferenceActivity.BuildConfiguration.Product;
import com.calvirio.hifiapps.billing.BillingManager;
import com.calvirio.sp_setup.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The shop screen over the unpaid billing stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BillingActivityTest {
    private BillingActivity shop;

    @Before @After
    public void noProducts() {
        BillingClient.clearProducts();
    }

    private View openShopRow(int position) {
        shop = Robolectric.buildActivity(BillingActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = shop.findViewById(R.id.listViewShop);
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private boolean anyOwned() {
        return ApplicationHifiApps.sharedLogic.cache.isAnyOwned(shop, false, Product.sp_setup, "sp_setup.bass", "sp_setup.eq_lev_prec");
    }

    private View bassRow() {
        BillingClient.addProduct(new SkuDetails("sp_setup.bass", "Bass Range Setup", "Bass section", "1.99", "EUR"));
        View row = openShopRow(0);
        assertEquals("Bass Range Setup", text(row, R.id.title_listrs));
        return row;
    }

    @Test
    public void listsTheStoreProductsOfTheFeatureKeysElseOneErrorRow() {
        View row = openShopRow(0);
        assertEquals(1, ((ListView) shop.findViewById(R.id.listViewShop)).getAdapter().getCount());
        assertEquals("ERROR", text(row, R.id.title_listrs));
        assertEquals(View.INVISIBLE, row.findViewById(R.id.button_buy_listrs).getVisibility());

        BillingClient.addProduct(new SkuDetails("ra_meter.export", "Export", "not a key of sp_setup", "1", "EUR"));
        BillingClient.addProduct(new SkuDetails("sp_setup.eq_lev_prec", "Equalizer", "EQ and precision", "2.99", "EUR"));
        BillingClient.addProduct(new SkuDetails("sp_setup.all", "All add-ons", "Every add-on", "4.99", "EUR"));
        row = openShopRow(1);
        assertEquals(2, ((ListView) shop.findViewById(R.id.listViewShop)).getAdapter().getCount());
        assertEquals("All add-ons", text(row, R.id.title_listrs));
        assertEquals("4.99 EUR", text(row, R.id.price_listrs));
        assertEquals(View.VISIBLE, row.findViewById(R.id.button_buy_listrs).getVisibility());
    }

    @Test
    public void unpaidAnswerToABuyShowsTheGooglePlayAlertWhichClosesTheShop() {
        bassRow().findViewById(R.id.button_buy_listrs).performClick();
        assertEquals(View.VISIBLE, shop.findViewById(R.id.linearLayoutWait_shop).getVisibility());
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(alert).getMessage().toString().startsWith("Google Play response: BILLING_UNAVAILABLE"));
        assertEquals(View.GONE, shop.findViewById(R.id.linearLayoutWait_shop).getVisibility());
        assertFalse(anyOwned());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shop.isFinishing());
    }

    @Test
    public void purchaseWhoseSignatureFailsIsRefusedSilently() throws Exception {
        View row = bassRow();
        BillingClient.setNextPurchase(new Purchase(
                "{\"orderId\":\"o1\",\"productId\":\"sp_setup.bass\",\"purchaseState\":1,\"purchaseToken\":\"t1\"}", "c2lnbmF0dXJl"));
        BillingManager.log.setLength(0);
        row.findViewById(R.id.button_buy_listrs).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(BillingManager.log.toString().contains("PURCHASED !verifyValidSignature"));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, shop.findViewById(R.id.linearLayout_showShop).getVisibility());
        assertFalse(anyOwned());
    }

    @Test
    public void openingTheShopAsksPurchasesAndHistoryAndWithNoneTheReportKeepsItsNotices() {
        shadowOf(Looper.getMainLooper()).idle();
        BillingManager.log.setLength(0);
        openShopRow(0);
        String log = BillingManager.log.toString();
        assertTrue(log, log.contains("Purchase-list empty") && log.contains("History-list empty"));
        // the answers the report's add-on sections read
        assertFalse(ApplicationHifiApps.sharedLogic.cache.isAnyOwned(shop, false, null, "sp_setup.eq_lev_prec", "ra_meter.eq_t60"));
        assertFalse(anyOwned());
    }
}
