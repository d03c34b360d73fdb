/*
 * Wraps a Play Billing client for one screen. startConnection builds the client and connects, and
 * a successful setup starts a purchases query. Its answer fills the shared ownership cache and
 * then starts a purchase-history query. querySkuDetails loads the product listings, and buyNow2
 * launches a purchase, reconnecting first if the client is not ready. Billing callbacks record
 * what they see in the shared cache's maps and preference timestamps, append to the static log,
 * and pass results on to the constructor's listeners on the activity's UI thread. The static
 * purchasingSku links a launched purchase to the later update and acknowledge callbacks, and
 * startConnection must run before any query or purchase because those use billingClient.
 */
package com.calvirio.hifiapps.billing;

import android.app.Activity;
import android.content.Context;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.calvirio.hifiapps.ApplicationHifiApps;
import com.calvirio.hifiapps.BillingActivity;
import com.calvirio.hifiapps.SetupPreferenceActivity;
import com.calvirio.hifiapps.SetupPreferenceActivity.BuildConfiguration.Product;
import com.calvirio.hifiapps.util.Logger;
import com.calvirio.hifiapps.util.SignatureVerifier;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class BillingManager {
	/**
	 * Tag for errors sent to Logger; it takes BillingActivity's simple name, so those entries
	 * appear under that screen's tag.
	 */
	final static String logTag = BillingActivity.class.getSimpleName();
	
	Activity activity;
	Context context;
	public BillingClient billingClient;
	BillingClientStateListener callback;
	SkuDetailsResponseListener skuDetailsCallback;
	PurchasesResponseListener purchasesCallback;
	/**
	 * Set by launchPurchaseFlow and read by the purchase-update and acknowledge callbacks to tell
	 * which SKU was being bought; being static, it is shared by all instances.
	 */
	static SkuDetails purchasingSku;
	BillingActivity.PurchaseResultListener resultListener;	
	
	/**
	 * Leaves activity and every listener null, so each notify path fails its listener check and
	 * posts nothing to the UI thread.
	 */
	public BillingManager(Context context){
		this.context = context;
	}
	/**
	 * Keeps the activity for launching the billing flow and for runOnUiThread, and its application
	 * context for preferences and the client builder; the four listeners receive what the billing
	 * callbacks forward.
	 */
	public BillingManager(
			Activity activity,
			BillingClientStateListener setupListener, 
			SkuDetailsResponseListener skuDetailsListener, 
			PurchasesResponseListener purchaseQueryListener,
			BillingActivity.PurchaseResultListener purchaseResultListener){
		
		this.activity = activity;
		this.context = activity.getApplicationContext();
		
		callback = setupListener;
		skuDetailsCallback = skuDetailsListener;
		purchasesCallback = purchaseQueryListener;
		resultListener = purchaseResultListener;		
	}
	
    /**
     * Shared text trace of billing events, each line prefixed with an HH:mm:ss.SSS time;
     * StringBuffer appends are synchronized, so callbacks on different threads can add to it.
     */
    public static StringBuffer log = new StringBuffer();	
	static SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss.SSS", Locale.ENGLISH);
		
    /**
     * Maps a Play Billing response code to the name of its BillingResponseCode constant for the
     * log; codes outside -3..8 give "unknown:" plus the number, so 12 yields "unknown:12".
     */
    public static String describeResponseCode(int responseCode){
    	if (responseCode == -3) return "SERVICE_TIMEOUT";
    	if (responseCode == -2) return "FEATURE_NOT_SUPPORTED";
    	if (responseCode == -1) return "SERVICE_DISCONNECTED";    	
    	if (responseCode ==  0) return "OK";    	
    	if (responseCode ==  1) return "USER_CANCELED";    	
    	if (responseCode ==  2) return "SERVICE_UNAVAILABLE";    	
    	if (responseCode ==  3) return "BILLING_UNAVAILABLE";    	
    	if (responseCode ==  4) return "ITEM_UNAVAILABLE";    	
    	if (responseCode ==  5) return "DEVELOPER_ERROR";    	
    	if (responseCode ==  6) return "ERROR";    	
    	if (responseCode ==  7) return "ITEM_ALREADY_OWNED";    	
    	if (responseCode ==  8) return "ITEM_NOT_OWNED";    	
    	return "unknown:"+responseCode;
    }
    
    /**
     * Names a Purchase.PurchaseState value; any other value, for example 5, gives "ps.unknown:5".
     */
    public static String describePurchaseState(int purchaseState){
    	if (purchaseState == 0) return "UNSPECIFIED_STATE";    	
    	if (purchaseState == 1) return "PURCHASED";    	
    	if (purchaseState == 2) return "PENDING";    	
    	return "ps.unknown:"+purchaseState;
    }    
    
	/**
	 * Connection listener passed by startConnection; it logs each event, starts the purchases
	 * query once setup returns OK, and then forwards the event to the constructor's setup listener
	 * on the UI thread.
	 */
	BillingClientStateListener setupListener = new BillingClientStateListener() {
		
		private void notifyDisconnected(){
			callback.onBillingServiceDisconnected();
		}
		@Override
		public void onBillingServiceDisconnected() {
			log.append(timeFormat.format(new Date())+" onBillingServiceDisconnected" + "\n");				

			if (callback != null){
				activity.runOnUiThread(()->notifyDisconnected());
			}
		}
		
		private void notifySetupFinished(BillingResult billingResult){
			callback.onBillingSetupFinished(billingResult);
		}
		@Override
		public void onBillingSetupFinished(BillingResult billingResult) {
			log.append(timeFormat.format(new Date())+" onBillingSetupFinished "+describeResponseCode(billingResult.getResponseCode())
					+" "+billingResult.getDebugMessage() + "\n");				
				
			// Query (async) the purchases as soon as the connection is ready
			if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK){
				queryPurchases();
			}

			// The setup listener is told even when setup failed; on success the purchases query
			// has already been started by then.
			if (callback != null){
				activity.runOnUiThread(()->notifySetupFinished(billingResult));
			}
		}		
	};
	
	/**
	 * Key given to SignatureVerifier when the build's product is sp_setup; the next key serves
	 * ra_meter.
	 */
	static String publicKeySpSetup = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAoyOC3tGgAC2mnsKG5CYE1Tal32aidfBIOoj0o4ZazCDnUZnf/5nrH0L01YjdAEO6jfye5ih3w+FLXK2HcQ9tQxDjvqZETQvH71dbFWah+EVSaaBWmpMcml+mpVvh4TdlBQbAWgS/bdydfutInp78U0z1+nvZDf31+zzNVwxMbSM07xVOpVyNKZMtg+SePn9AwGHTEtJXb9iAqAMP0XB6qfGhH1u25FK0oeW0hAfKmybAHACBn7mTkVuu8NJvfHPjd4/WfjqiNYce5fHAiJnVrbO12fB9UBGFct9r8T1SvWxg6m/OmDdi2ygzw41UDPjk6Bdrux2KUdbANI9I6UAJ3QIDAQAB";
	static String publicKeyRaMeter = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEArIbFJfh3UJZxySBrMp7RkXTncyugTcffa4O07H8PAbPrujEvf7du0H55meYuAiHklMO9GGDR6/t2iGcUTgdbsKo5mt7afYP55wpT2pgp/kOW4f1Z7/JVAJp2QEfPkU6B07sP2yw7fsZQdm6+fLqoPCwJhNpzS2x9I1bGXmESpcAXtU/H65Tnq/oYaqjaU6lJl/mX6cMUdbfopcWZ+hCzHb3S9tnwFdoNU8oHegsMLscqrSs2Kl7S5WXbMtwn8y2dlLcEgpqyQfZcvvWgBQW4TkEHlLZkT/QOzmEzYFj5MIP6q3rOzncx1zbPoLhMK5z4YDZ2LBzcv6WrFypeX6gv8QIDAQAB";
	
	// the public key is chosen by the product of the current build
	public boolean verifyPurchaseSignature(Context context, String signedData, String signature){
		// Stays false unless SignatureVerifier accepts the data; a product other than the two
		// known ones leaves the key null, and any exception thrown while checking is swallowed and
		// reads as an invalid signature.
		boolean signatureIsValid = false;
		try {
			String publicKey = null;
			Product product = SetupPreferenceActivity.getBuildConfig(context).product;
			if (product == Product.ra_meter)
				publicKey = publicKeyRaMeter;
			else if (product == Product.sp_setup)
				publicKey = publicKeySpSetup;
			
			signatureIsValid = SignatureVerifier.verifyPurchase(this.context, publicKey, signedData, signature);
				
		} catch (Exception ex){
		}
		return signatureIsValid;
	}
	/**
	 * Outcome handed to the result listener; one purchase-update callback can report several of
	 * these, one for each SKU of each returned purchase.
	 */
	public enum PurchaseResult{OK_PURCHASED, ERROR_AND_CLOSE, SIGNATURE_VERIFICATION_NOK,
		ALREADY_OWNED, PENDING, ACK_RESPONSE, USER_CANCELED}
	
	/**
	 * Starts a purchase of skuDetails: a ready client launches the flow at once; otherwise it
	 * reconnects with a one-off listener that launches the flow only if the new setup returns OK.
	 * That listener forwards the setup result like setupListener does, but does not query
	 * purchases.
	 */
	public void buyNow2(SkuDetails skuDetails){
		log.append("\n"+timeFormat.format(new Date())+""
				+ " buyNow("+((skuDetails == null)?"null":skuDetails.getSku())+") \n");				
		if (billingClient.isReady() == true){
			log.append("(billingClient.isReady) \n");					
			launchPurchaseFlow(skuDetails);
		} 
		else{			
			// Initiating BillingClient connection
			log.append("(must reconnect) \n");					
			billingClient.startConnection(new BillingClientStateListener() {
						
				private void notifyDisconnected(){
					callback.onBillingServiceDisconnected();
				}			
				@Override
				public void onBillingServiceDisconnected() {
					log.append(timeFormat.format(new Date())+" buyNow onBillingServiceDisconnected" + "\n");				

					if (callback != null){
						activity.runOnUiThread(()->notifyDisconnected());
					}
				}			
				private void notifySetupFinished(BillingResult billingResult){
					callback.onBillingSetupFinished(billingResult);
				}
				@Override
				public void onBillingSetupFinished(BillingResult billingResult) {
					log.append(timeFormat.format(new Date())+" buyNow onBillingSetupFinished "+describeResponseCode(billingResult.getResponseCode())
							+" "+billingResult.getDebugMessage() + " \n");
						
					if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
						launchPurchaseFlow(skuDetails);
					}
					if (callback != null){
						activity.runOnUiThread(()->notifySetupFinished(billingResult));
					}
				}		
			});
		}
	}
	/**
	 * Posts the result to the UI thread through deliverResult; without a result listener the
	 * result is dropped.
	 */
	private void notifyResult(BillingResult billingResult, List<Purchase> purchases, PurchaseResult purchaseResult){
		if (resultListener != null){
			activity.runOnUiThread(()->deliverResult(billingResult, purchases, purchaseResult));
		}
	}
	private void deliverResult(BillingResult billingResult, List<Purchase> purchases, PurchaseResult purchaseResult){
		resultListener.onPurchaseResult(billingResult, purchases, purchaseResult);
	}
	/**
	 * Records the SKU in purchasingSku before launching, because onPurchasesUpdated and the
	 * acknowledge callback match and stamp purchases against it.
	 */
	private void launchPurchaseFlow(SkuDetails skuDetails){
		purchasingSku = skuDetails;
		BillingFlowParams flowParams = BillingFlowParams.newBuilder()
				.setSkuDetails(skuDetails)
				.build();
		billingClient
				.launchBillingFlow(activity, flowParams)
				.getResponseCode();
		log.append(timeFormat.format(new Date())+" initiatePurchase "+skuDetails.getSku()+"\n");				
	}	
	
	/**
	 * Receives the results of launched purchase flows. On OK it walks every SKU of every purchase.
	 * A SKU equal to purchasingSku in state PURCHASED is signature-checked, acknowledged if
	 * needed, recorded and reported as OK_PURCHASED, and PENDING reports PENDING. Any other state,
	 * or any other SKU, reports ERROR_AND_CLOSE. For example, one purchase with SKUs a and b after
	 * buying a gives OK_PURCHASED, then ERROR_AND_CLOSE.
	 */
	PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
	
		@Override
		public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
				
			log.append(timeFormat.format(new Date())
					+" onPurchasesUpdated "+describeResponseCode(billingResult.getResponseCode())
					+" "+billingResult.getDebugMessage()+"\n");				

			SetupPreferenceActivity.getBuildConfig(activity);
			
			if ((billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
					&& (purchases != null)) {
				
				log.append(" - OK \n");				
				
				for (Purchase purchase : purchases) {
					for (String sku : purchase.getSkus()){
						String skuSubmitted = purchasingSku.getSku();
					
						if (skuSubmitted.equals(sku)){
							if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED){	
								
								if (!verifyPurchaseSignature(activity, purchase.getOriginalJson(), purchase.getSignature())) {
									notifyResult(billingResult, purchases, PurchaseResult.SIGNATURE_VERIFICATION_NOK);
									Logger.logError(activity, logTag, "35461 NOT OK!",
											new SecurityException("NOT OK"));
									log.append(" - - PURCHASED !verifyValidSignature \n");									
									// The failure is already reported; this moves on to the next
									// SKU of the same purchase without acknowledging or recording
									// this one.
									continue;
								}
								else {
									Logger.logError(activity, logTag, "35462 OK!",
											new SecurityException("ALL OK"));
									log.append(" - - PURCHASED verifyValidSignature \n");									
								}

								// Acknowledgement runs asynchronously; its outcome arrives later
								// through acknowledgeListener as a separate ACK_RESPONSE.
								if (!purchase.isAcknowledged()) {
									AcknowledgePurchaseParams acknowledgePurchaseParams =
											AcknowledgePurchaseParams.newBuilder()
												.setPurchaseToken(purchase.getPurchaseToken())
												.build();
									billingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgeListener);	
									log.append(" - - !isAcknowledged => acknowledgePurchase\n");									
								}
								else{
									log.append(" - - isAcknowledged \n");									
								}
								// The map entry makes OwnershipCache.checkOwnership answer true
								// directly, while the stored timestamp lets it accept the SKU from
								// stored records for a week when the map lacks it.
								ApplicationHifiApps.sharedLogic.cache.recordTimestamp(context, OwnershipCache.purchasedKeyPrefix, sku);								
								ApplicationHifiApps.sharedLogic.cache.purchasesById.put(sku, purchase);
								
								notifyResult(billingResult, purchases, PurchaseResult.OK_PURCHASED);
							}
							else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING){
								log.append(" - - PENDING\n");			
								
   							    notifyResult(billingResult, purchases, PurchaseResult.PENDING);
							}
							else {
								log.append(" - - skuSubmitted="+skuSubmitted+" suk="+sku+" PurchaseState="+purchase.getPurchaseState()+"\n");							
								notifyResult(billingResult, purchases, PurchaseResult.ERROR_AND_CLOSE);
							}
						}
						else {
							log.append(" - - skuSubmitted="+skuSubmitted+" suk="+sku+" PurchaseState="+purchase.getPurchaseState()+"\n");							
							notifyResult(billingResult, purchases, PurchaseResult.ERROR_AND_CLOSE);
						}
					}
				}
			} 
			else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED){
				notifyResult(billingResult, purchases, PurchaseResult.USER_CANCELED);
				log.append(" - USER_CANCELED\n");				
			}
			else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
				notifyResult(billingResult, purchases, PurchaseResult.ALREADY_OWNED);
				log.append(" - ITEM_ALREADY_OWNED ");				

				// ALREADY_OWNED is reported first; if the answer carries purchases, each of their
				// SKUs then gets an already-owned timestamp so the cache can accept it as owned.
				if (purchases != null){
					for (Purchase purchase : purchases){
						for (String sku : purchase.getSkus()){
							log.append(sku);
							ApplicationHifiApps.sharedLogic.cache.recordTimestamp(context, OwnershipCache.alreadyOwnedKeyPrefix, sku);								
						}
					}
				}
				log.append("\n");				
			}
			else {
				// Handle any other error codes.
				notifyResult(billingResult, purchases, PurchaseResult.ERROR_AND_CLOSE);
				log.append(" - ERROR_AND_CLOSE\n");				
			}
		}
	};	

	/**
	 * Called after acknowledgePurchase; it stamps purchasingSku as acknowledged whatever the
	 * response code, then reports ACK_RESPONSE with no purchase list.
	 */
	AcknowledgePurchaseResponseListener acknowledgeListener = new AcknowledgePurchaseResponseListener() {

		@Override
		public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
			log.append(timeFormat.format(new Date())
					+" onAcknowledgePurchaseResponse "+describeResponseCode(billingResult.getResponseCode())
					+" "+billingResult.getDebugMessage()+"\n");				
			ApplicationHifiApps.sharedLogic.cache.recordTimestamp(context, OwnershipCache.acknowledgedKeyPrefix, purchasingSku.getSku());

			notifyResult(billingResult, null, PurchaseResult.ACK_RESPONSE);
		}
	};
	
	
	/**
	 * Creates a new client on every call, with purchasesUpdatedListener for purchase results and
	 * pending purchases enabled, then connects; setupListener continues the chain once setup
	 * finishes.
	 */
	public void startConnection(){
		billingClient = BillingClient.newBuilder(context)
				.setListener(purchasesUpdatedListener)
				.enablePendingPurchases().build(); 				
		billingClient.startConnection(setupListener);
		
		log.append("- - - - -\n"+timeFormat.format(new Date())+""
					+" startConnection\n");				
	}

	// The shop calls this once the owned purchases are recorded: it then asks for the products to list.
	public void processPurchases(){
		querySkuDetails();
	}

	/**
	 * Requests in-app product details for every feature key of the current build configuration;
	 * the answer arrives in skuDetailsListener.
	 */
	public void querySkuDetails(){
		
		SetupPreferenceActivity.BuildConfiguration buildConfig = SetupPreferenceActivity.getBuildConfig(context);
		
		ArrayList<String> skuList = buildConfig.getFeatureKeys();		

		SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
		params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
		
		billingClient.querySkuDetailsAsync(params.build(), skuDetailsListener);
		log.append("\n"+timeFormat.format(new Date())+" querySkuDetailsAsync\n");				
	}
	
	/**
	 * Caches each returned SkuDetails by SKU, in answer order, but only for an OK answer with a
	 * list; the raw answer, failures included, still goes to the constructor's listener when one
	 * was given.
	 */
	SkuDetailsResponseListener skuDetailsListener = new SkuDetailsResponseListener() {

		private void notifySkuDetails(BillingResult billingResult, List<SkuDetails> skuDetailsList){
			skuDetailsCallback.onSkuDetailsResponse(billingResult, skuDetailsList);
		}		
		
		@Override
		public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
			
			log.append(timeFormat.format(new Date())
					+" onSkuDetailsResponse "+describeResponseCode(billingResult.getResponseCode())
					+" "+billingResult.getDebugMessage()+"\n");				
			
			if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
				for (SkuDetails skuDetails : skuDetailsList){
					ApplicationHifiApps.sharedLogic.cache.skuDetailsById.put(skuDetails.getSku(), skuDetails);	
					log.append(" - "+skuDetails.getSku()+"\n");			
				}
			}

			if (skuDetailsCallback != null){
				activity.runOnUiThread(()->notifySkuDetails(billingResult, skuDetailsList));
			}
		}
	};
	
	/**
	 * Asks for the in-app purchases the account currently owns; purchaseQueryListener handles the
	 * answer and chains the history query.
	 */
	public void queryPurchases(){
	
		billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, purchaseQueryListener);		
		log.append("\n"+timeFormat.format(new Date())+" queryPurchasesAsync\n");				
	}
	
	/**
	 * Stores each returned purchase under every SKU it covers and stamps those SKUs as listed. It
	 * then forwards the answer and starts the history query, which follows every purchases answer
	 * whatever its code or list.
	 */
	PurchasesResponseListener purchaseQueryListener = new PurchasesResponseListener() {

		private void notifyPurchases(BillingResult billingResult, List<Purchase> purchaseList){
			purchasesCallback.onQueryPurchasesResponse(billingResult, purchaseList);
		}
		
		@Override
		public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchaseList) {
			
			log.append(timeFormat.format(new Date())
					+" onQueryPurchasesResponse "+describeResponseCode(billingResult.getResponseCode())
					+" "+billingResult.getDebugMessage()+"\n");				
			
			if (purchaseList == null){
				log.append(" - Purchase-list = null\n");
			}
			else if (purchaseList.size() == 0){ 
				log.append(" - Purchase-list empty\n");
			}
			else {
			for (Purchase purchase : purchaseList){
					log.append(" - "+purchase.getOrderId()
							+" "+describePurchaseState(purchase.getPurchaseState())
							+" "+((purchase.isAcknowledged() == true)?"ACK":"NOT ack"));					
				
					for (String sku : purchase.getSkus()){
						ApplicationHifiApps.sharedLogic.cache.purchasesById.put(sku, purchase);
						ApplicationHifiApps.sharedLogic.cache.recordTimestamp(context, OwnershipCache.listedInPurchasesKeyPrefix, sku);							
						log.append(" "+	sku);					
					}					
				
				log.append("\n");				
			}
			}
			if (purchasesCallback != null){
				activity.runOnUiThread(()->notifyPurchases(billingResult, purchaseList));
			}
			queryPurchaseHistoryAsync();
		}
	};	
	
	private void queryPurchaseHistoryAsync(){
		log.append("\n"+timeFormat.format(new Date())+" queryPurchaseHistoryAsync\n");				
		billingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.INAPP, purchaseHistoryListener);
	}
	
	/**
	 * Only stamps each SKU found in the history with a purchase-history time; nothing is forwarded
	 * to a listener.
	 */
	PurchaseHistoryResponseListener purchaseHistoryListener = new PurchaseHistoryResponseListener() {

		@Override
		public void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> historyRecords) {
			
			log.append(timeFormat.format(new Date())
					+" onPurchaseHistoryResponse "+describeResponseCode(billingResult.getResponseCode())
					+" "+billingResult.getDebugMessage()+"\n");				
			
			if (historyRecords == null){
				log.append(" - History-list = null\n");				
			}
			else if (historyRecords.size() == 0){
				log.append(" - History-list empty\n");				
			}
			else {
				for (PurchaseHistoryRecord historyRecord : historyRecords){
					log.append(" - "+new Date(historyRecord.getPurchaseTime()));					
				
					for (String sku : historyRecord.getSkus()){
						ApplicationHifiApps.sharedLogic.cache.recordTimestamp(context, OwnershipCache.purchaseHistoryKeyPrefix, sku);							
						log.append(" "+sku);					
					}
				
				log.append("\n");				
				}
			}
		}
	};	
}
