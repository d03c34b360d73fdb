package com.calvirio.hifiapps;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.SkuDetails;
import com.calvirio.sp_setup.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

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
}
