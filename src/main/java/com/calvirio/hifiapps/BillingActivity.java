/*
 * Shows the products held in the shared cache as a shop list and runs purchases through
 * BillingManager. Each onResume builds a new BillingManager wired to four listeners, attaches a
 * fresh ShopAdapter and then connects to Google Play. The connection and query callbacks either
 * redraw the list or show alerts. A buy button calls startPurchase, which shows a wait indicator
 * until PurchaseResultListener reports the outcome. Several failures close the activity through
 * FinishActivityCallback, and onDestroy ends the latest client connection.
 */
package com.calvirio.hifiapps;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.calvirio.hifiapps.billing.BillingManager;
import com.calvirio.hifiapps.billing.BillingManager.PurchaseResult;
import com.calvirio.hifiapps.util.AppUtils;
import com.calvirio.hifiapps.util.Logger;
import com.calvirio.sp_setup.R;

import java.util.Hashtable;
import java.util.List;

public class BillingActivity extends AppCompatActivity {
    static final String TAG = BillingActivity.class.getSimpleName();

    /**
     * Replaced on every onResume and null before the first one, which is why onDestroy checks it.
     */
    BillingManager billingManager;
    ListView shopList;
    ShopAdapter shopAdapter;

    // Called when Google Play Client connection status changes
    BillingClientStateListener billingClientListener =  new BillingClientStateListener() {
        @Override
        public void onBillingServiceDisconnected() {
            // Losing the Play connection is fatal for this screen: however the alert is dismissed,
            // the activity finishes.
            AppUtils.showAlertWithListener(BillingActivity.this,"Error", BillingActivity.this.getString(R.string.playstore_error_disconnected),new FinishActivityCallback());
        }

        @Override
        public void onBillingSetupFinished(BillingResult _billingResult) {
            int responseCode = _billingResult.getResponseCode();
            // 0 is the Play Billing OK code; any other setup result shows the debug message and
            // closes the activity.
            if ( responseCode != 0) {
                AppUtils.showAlertWithListener(BillingActivity.this,"Error","Error 35923 "+_billingResult.getDebugMessage(),new FinishActivityCallback());
            }
        }
    };


    /**
     * Both dismissal paths finish, so an error dialog built with this listener always leaves the
     * shop.
     */
    class FinishActivityCallback implements AppUtils.DialogResultListener {
        @Override
        public void onCancel() {
            finish();
        }
        @Override
        public void onConfirm(Hashtable<String, String> values) {
            finish();
        }
    }



    PurchasesResponseListener purchaseUpdateListener = new PurchasesResponseListener() {
        @Override
        public void onQueryPurchasesResponse(BillingResult _billingResult, List<Purchase> _purchases) {
            // A null list is ignored; otherwise BillingManager.processPurchases does the work
            // without being handed this list.
            if ( _purchases == null ) {
                return;
            }
            billingManager.processPurchases();
        }
    };


    public class PurchaseResultListener {
        /**
         * Handed to BillingManager in onResume; maps each PurchaseResult to a toast, a plain alert
         * or an alert that closes the activity.
         */
        public void onPurchaseResult(BillingResult _billingResult, List<Purchase> _purchases,PurchaseResult success) {
            try {
                // The wait indicator shown by startPurchase is cleared first, so every outcome
                // brings back the shop list, including silent ones and results with no branch
                // below.
                setLoading(false);


                // A failed signature check ends here with no message to the user.
                if (success == PurchaseResult.SIGNATURE_VERIFICATION_NOK) {
                    return;
                } else if (success == PurchaseResult.OK_PURCHASED) {
                    AppUtils.showToast(getApplicationContext(), AppUtils.pickStringByLanguage("Purchased.", "Gekauft"));
                    // Redrawing the rows re-runs isAnyOwned in getView, so the bought product can
                    // switch to "installed" and lose its buy button.
                    shopAdapter.notifyDataSetChanged();
                } else if (success == PurchaseResult.ALREADY_OWNED) {
                    AppUtils.showToast(getApplicationContext(), AppUtils.pickStringByLanguage("Purchase already owned.", "Kauf bereits in Besitz"));
                } else if (success == PurchaseResult.PENDING ) {
                    AppUtils.showToast(getApplicationContext(), AppUtils.pickStringByLanguage("Purchase is Pending. Please complete Transaction", "Der Kauf ist noch nicht abgeschlossen. Bitte Transaktion abschließen"));
                } else if (success == PurchaseResult.ACK_RESPONSE ) {
                    // A plain alert, so the activity stays open after an acknowledgement.
                    AppUtils.showAlert(BillingActivity.this,"OK","Response acknowledged "+_billingResult.getDebugMessage());
                } else if (success == PurchaseResult.ERROR_AND_CLOSE) {
                    // Builds the message from BillingManager's text for the response code followed
                    // by Play's debug message, then closes the shop.
                    AppUtils.showAlertWithListener(BillingActivity.this,"Error","Google Play response: "+ BillingManager.describeResponseCode(_billingResult.getResponseCode())+_billingResult.getDebugMessage(),new FinishActivityCallback());
                } else if (success==PurchaseResult.USER_CANCELED) {
                    // A user cancellation also closes the activity rather than returning to the
                    // list.
                    AppUtils.showAlertWithListener(BillingActivity.this,"Error","USER CANCELED "+_billingResult.getDebugMessage(),new FinishActivityCallback());
                }
            }
            catch (Exception e ) {
                // Any failure while reporting the result is logged with the response code, and the
                // activity closes.
                Logger.logError(BillingActivity.this,TAG,"41346 _billingResult="+_billingResult.getResponseCode(),e);
                finish();
            }
        }
    }



    SkuDetailsResponseListener skuDetailsListener = new SkuDetailsResponseListener() {
        @Override
        public void onSkuDetailsResponse(BillingResult _billingResult, List<SkuDetails> _skuDetails) {
            // The returned list is not read; on success the adapter redraws from
            // ApplicationHifiApps.sharedLogic.cache, so only what that cache holds appears.
            int responseCode = _billingResult.getResponseCode();
            if (responseCode==0) {
                shopList.invalidate();
                shopAdapter.notifyDataSetChanged();
            }
            else {
                // On failure the alert shows Play's debug message and numeric code but, unlike
                // setup errors, keeps the activity open.
                AppUtils.showAlert(BillingActivity.this,"ERROR","Google - Error queerying plugins: \""+_billingResult.getDebugMessage()+"\" (code "+_billingResult.getResponseCode()+") ");
            }
        }
    };



    PurchaseResultListener purchaseResultListener = new PurchaseResultListener();



    /**
     * Shows the wait indicator before launching buyNow2. On success the indicator stays until
     * onPurchaseResult hides it; if the launch throws, it is hidden here.
     */
    public void startPurchase(SkuDetails _skuDetails) {
        Log.d(TAG, "Upgrade button clicked; launching purchase flow for upgrade.");
        setLoading(true);
        try {
            billingManager.buyNow2(_skuDetails);
        }
        catch (Exception e) {
            AppUtils.showAlert(BillingActivity.this,"","Error launching purchase flow. Another async operation in progress.");
            setLoading(false);
        }
    }


    /**
     * Only the layout is set here; the billing manager, adapter and connection are built in
     * onResume, so they are renewed whenever the screen returns.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_billing);

        try {
            Log.d(TAG, "Starting setup.");
        } catch (Exception e) {  Logger.logError(this, TAG, "43009 ", e); }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // billingManager is null if the activity is destroyed before onResume ran; only the most
        // recent manager's client is closed.
        if ( billingManager != null ) {
            if ( billingManager.billingClient != null ) {
                billingManager.billingClient.endConnection();
            }
        }
    }


    @Override
    public void onResume () {
        super.onResume();
        final SetupPreferenceActivity.BuildConfiguration buildConfig = SetupPreferenceActivity.getBuildConfig(this);
        Logger.logAction(this,true,TAG, Logger.ActionType.last_UI_action,"onResume");

        final SetupPreferenceActivity.BuildConfiguration buildConfiguration = SetupPreferenceActivity.getBuildConfig(this);
        // A new manager is created on every resume, wired to this activity's four listeners.
        billingManager=new BillingManager(this, billingClientListener,skuDetailsListener,purchaseUpdateListener,purchaseResultListener);


        shopList = findViewById(R.id.listViewShop);
        shopAdapter = new ShopAdapter(this);
        shopList.setAdapter(shopAdapter);


        Button buttonDebug = findViewById(R.id.buttonShopDebug);
        buttonDebug.setOnClickListener(this::onDebugClicked);
        // The debug button is hidden in release builds and visible in every other build mode.
        buttonDebug.setVisibility(buildConfig.mode== SetupPreferenceActivity.BuildConfiguration.BuildType.release ?View.GONE:View.VISIBLE);


        // Connecting comes last so the callbacks already find shopList, shopAdapter and the
        // listeners in place.
        billingManager.startConnection();
    }


    private void onDebugClicked(View view) {
        // Shows the text accumulated in the static BillingManager.log.
        AppUtils.showAlert(BillingActivity.this,"debug", BillingManager.log.toString());
    }




    /**
     * Adapts the shared cache's SKU details to rows; positions are indexes into that cache, not
     * stored items.
     */
    class ShopAdapter extends BaseAdapter {
        private final Activity activity; //Activity
        private LayoutInflater inflater = null;

        public ShopAdapter(Activity a) {
            activity = a;
            inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            // With no cache or no products the count is 1, so the list shows one error row instead
            // of going blank.
            if ( ApplicationHifiApps.sharedLogic.cache==null
                ||ApplicationHifiApps.sharedLogic.cache.skuDetailsById.size()==0 ) {
                return 1;
            }
            else {
                return ApplicationHifiApps.sharedLogic.cache.skuDetailsById.size();
            }
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself; getView fetches the SKU from the cache.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View vi, ViewGroup parent) {
            View view = vi;
            if (vi == null) {
                view = inflater.inflate(R.layout.list_row_shop, null);
            }

            Button button_buy = view.findViewById(R.id.button_buy_listrs);

            TextView title = view.findViewById(R.id.title_listrs);
            TextView detail = view.findViewById(R.id.detail_listrs);
            TextView price = view.findViewById(R.id.price_listrs);

            if ( ApplicationHifiApps.sharedLogic.cache==null
                 ||ApplicationHifiApps.sharedLogic.cache.skuDetailsById.size()==0 ) {
                // no products available: show a single error row
                title.setText("ERROR");
                detail.setText(AppUtils.pickStringByLanguage("Playstore query failed. Please check 1) Internet connection 2) Device: Playstore app logged in?","Verbindung zum Playstore fehlgeschlagen. Bitte prüfen: 1) Internet Verbindung 2) Gerät: Playstore App eingeloggt?"));
                button_buy.setVisibility(View.INVISIBLE);
            }

            else {
                // The position maps directly to the cache index, matching the size that getCount
                // reports.
                final SkuDetails sku = ApplicationHifiApps.sharedLogic.cache.getSkuDetailsAt(position);

                // setup button - check if product already was purchased
                final SetupPreferenceActivity.BuildConfiguration buildConfig = SetupPreferenceActivity.getBuildConfig(BillingActivity.this);
                // Ownership is checked against this build's product and this row's SKU id.
                boolean alreadyOwned = ApplicationHifiApps.sharedLogic.cache.isAnyOwned(activity,false,SetupPreferenceActivity.getBuildConfig(activity).product,sku.getSku());

                title.setText(sku.getTitle());
                detail.setText( sku.getDescription());
                if (alreadyOwned) {
                    // Owned products show "installed" instead of a price and offer no buy button.
                    price.setText("installed");
                    button_buy.setVisibility(View.INVISIBLE);
                }
                else {
                    button_buy.setVisibility(View.VISIBLE);
                    // The price text is Play's formatted price followed by the currency code, for
                    // example "€1.99 EUR".
                    price.setText(sku.getPrice()+" "+sku.getPriceCurrencyCode());

                    // The listener is set on each bind and captures this row's sku, so a recycled
                    // row never buys the product it showed before.
                    button_buy.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startPurchase(sku);
                        }
                    });
                }

            }
            return view;
        }
    }


    // Toggles between the shop list and the wait indicator
    void setLoading(boolean _isLoading) {
        // Exactly one of the two layouts is visible: true shows only the wait layout, false only
        // the shop.
        findViewById(R.id.linearLayout_showShop).setVisibility(_isLoading ? View.GONE:View.VISIBLE);
        findViewById(R.id.linearLayoutWait_shop).setVisibility(_isLoading ? View.VISIBLE:View.GONE);
    }
}
