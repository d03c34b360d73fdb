/*
 * Decides whether a feature SKU counts as owned. It checks purchases held in memory first, then
 * timestamps that billing events stored in the default shared preferences, then an "owned_skus"
 * preference string. The billing code fills the purchase and product-detail maps and calls
 * recordTimestamp, and callers ask isAnyOwned. SKUs accepted only from stored records are
 * collected and listed, at most every five minutes, in an English or German alert saying they may
 * have been refunded.
 */
package com.calvirio.hifiapps.billing;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.calvirio.hifiapps.ApplicationHifiApps;
import com.calvirio.hifiapps.SetupPreferenceActivity;
import com.calvirio.hifiapps.SetupPreferenceActivity.BuildConfiguration.Product;
import com.calvirio.hifiapps.util.AppUtils;
import com.calvirio.hifiapps.util.Logger;

import java.util.Date;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;

public class OwnershipCache {
	static final String logTag = "i";
	
	/**
	 * Preference key prefixes: each record is stored under prefix plus SKU and holds the event
	 * time in epoch milliseconds as a string.
	 */
	public static String alreadyOwnedKeyPrefix = "SKU_ITEM_ALREADY_OWNED.";
	public static String purchasedKeyPrefix = "SKU_PURCHASED.";
	public static String acknowledgedKeyPrefix = "SKU_PURCHASE_ACKOWLEDGED.";	
	public static String listedInPurchasesKeyPrefix = "SKU_LISTED_IN_PURCHASES.";
	public static String purchaseHistoryKeyPrefix = "SKU_PURCHASE_HISTORY.";
	// SKUs accepted as owned from stored records only, reported in the refund warning
	static Hashtable<String, String> unlistedSkus = new Hashtable();
	
	private static Date alreadyOwnedTime;
	private static Date purchasedTime;
	private static Date acknowledgedTime;
	private static Date listedTime;
	private static Date purchaseHistoryTime;
	
	public Map<String, SkuDetails> skuDetailsById = new LinkedHashMap<String, SkuDetails>();
	
	public Map<String, Purchase> purchasesById = new LinkedHashMap<String, Purchase>();
	
	private static long lastWarningTime;
	/**
	 * Minimum gap between refund alerts; 5 minutes is 300,000 ms measured from lastWarningTime,
	 * which starts at 0, so the first due warning shows at once.
	 */
	private static int warningIntervalMinutes = 5;
	
	private void warnUnlistedPurchases(Context context){
		if (unlistedSkus.size() == 0)
			return;
		
		long newWarningTime = new Date().getTime();
		if (newWarningTime - lastWarningTime < warningIntervalMinutes*60*1000) 
			return;

		lastWarningTime = newWarningTime;
		StringBuilder fullListFeatures = new StringBuilder(
				AppUtils.pickStringByLanguage(
						"The following purchased plugins are no longer listed as purchased by Google, "
						+ "they may have been refunded:\n",
						"Folgende gekaufte Plugins werden von Google nicht mehr als gekauft gelistet, "
						+ "möglicherweise wurden sie erstattet:\n"));
		
		// One line per SKU: the product description if details were known when the SKU was added,
		// otherwise the SKU itself.
		for (String sku : unlistedSkus.keySet()){
			fullListFeatures.append(unlistedSkus.get(sku) +"\n");
		}
		fullListFeatures.append(
				AppUtils.pickStringByLanguage(
						"Otherwise, please check if the correct account is logged "
						+ "in the Playstore app. You can start a refresh in the SHOP view.",
						"Bitte prüfen Sie andernfalls, ob der korrekte Account in der Playstore App angemeldet ist. "
						+ "Sie können in der SHOP Ansicht eine Aktualisierung der Daten starten."));
		AppUtils.showAlert(context, "Google Play",
				fullListFeatures.toString());
	}

	/**
	 * Returns the stored time for prefix plus SKU, or null when the key is missing or empty; an
	 * unparseable value is logged and also gives null.
	 */
	private synchronized Date readTimestamp(Context context, SharedPreferences preferences, String timestampPrefix, String sku){
		try {
			String dateString = preferences.getString(timestampPrefix+sku, "");
			if (dateString != null && dateString.length() > 0){
				return new Date(Long.parseLong(dateString));
			}
		} catch (Exception e){
			Logger.logError(context, logTag, "48955 ", e);
		}
		return null;
	}
	
	private String ownedSkus;
	/**
	 * Reads "owned_skus" once per instance and keeps it, so later changes to that preference are
	 * not seen by this instance.
	 */
	private synchronized String loadOwnedSkus(Context context){
		if (ownedSkus == null){
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
			ownedSkus = preferences.getString("owned_skus", "");
		}
		return ownedSkus;
	}
	
	/**
	 * SKUs ending in "all" or containing ".test." are checked on their own; any other SKU also
	 * counts as owned when the build's all-features key is owned.
	 */
	private boolean isOwned(Context context, String sku){
		if (sku.endsWith("all") || sku.indexOf(".test.") >= 0)
			return checkOwnership(context, sku);

		String skuAll = SetupPreferenceActivity.getBuildConfig(context).getAllFeatureKey();
		return checkOwnership(context, sku) || checkOwnership(context, skuAll);
	}
	private boolean checkOwnership(Context context, String sku){

		// A purchase held in memory decides the answer and removes the SKU from the refund warning
		// list.
		if (purchasesById.get(sku) != null){
			unlistedSkus.remove(sku);
			return true;
		}
		else {
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

			alreadyOwnedTime = (alreadyOwnedTime==null) ?
					readTimestamp(context, preferences, alreadyOwnedKeyPrefix, sku)
					: alreadyOwnedTime;

			purchasedTime = (purchasedTime==null) ?
					readTimestamp(context, preferences, purchasedKeyPrefix, sku)
					: purchasedTime;

			acknowledgedTime = (acknowledgedTime==null) ?
					readTimestamp(context, preferences, acknowledgedKeyPrefix, sku)
					: acknowledgedTime;

			listedTime = (listedTime==null) ?
					readTimestamp(context, preferences, listedInPurchasesKeyPrefix, sku)
					: listedTime;

			purchaseHistoryTime = (purchaseHistoryTime==null) ?
					readTimestamp(context, preferences, purchaseHistoryKeyPrefix, sku)
					: purchaseHistoryTime;

			Date now = new Date();
			// stored records count as ownership for one week
			long weekMillis = 1000*60*60*24*7;

			// The week is 604,800,000 ms, which still fits in an int; the first record kind that
			// is recent enough accepts the SKU and adds it to the refund warning list.
			if ((alreadyOwnedTime != null) && ((now.getTime() - alreadyOwnedTime.getTime()) < weekMillis)){
				unlistedSkus.put(sku, (skuDetailsById.get(sku) == null) ? sku : skuDetailsById.get(sku).getDescription());
				return true;
			}

			if ((purchasedTime != null) && ((now.getTime() - purchasedTime.getTime()) < weekMillis)){
				unlistedSkus.put(sku, (skuDetailsById.get(sku) == null) ? sku : skuDetailsById.get(sku).getDescription());
				return true;
			}

			if ((acknowledgedTime != null) && ((now.getTime() - acknowledgedTime.getTime()) < weekMillis)){
				unlistedSkus.put(sku, (skuDetailsById.get(sku) == null) ? sku : skuDetailsById.get(sku).getDescription());
				return true;
			}

			if ((listedTime != null) && ((now.getTime() - listedTime.getTime()) < weekMillis)){
				unlistedSkus.put(sku, (skuDetailsById.get(sku) == null) ? sku : skuDetailsById.get(sku).getDescription());
				return true;
			}

			// Last fallback: accepted when the SKU occurs anywhere in the "owned_skus" string,
			// since indexOf is a substring search.
			if (AppUtils.orEmpty(loadOwnedSkus(context)).indexOf(sku) >= 0){
				unlistedSkus.put(sku, (skuDetailsById.get(sku) == null) ? sku : skuDetailsById.get(sku).getDescription());
				return true;
			}			
		}
		
		return false;
	}
	/**
	 * Returns the details at a position in insertion order, that is, the order in which answers
	 * were cached; an index outside 0..size-1 throws ArrayIndexOutOfBoundsException.
	 */
	public SkuDetails getSkuDetailsAt(int index){
		return skuDetailsById.get(skuDetailsById.keySet().toArray()[index]);
	}

	/**
	 * Shows the refund warning if one is due. If a product is given and differs from the build's
	 * product, it returns freeOfCharge without checking. Otherwise it returns true at the first
	 * owned key, and false when no keys are passed. Ownership is checked on the application's
	 * shared cache instance.
	 */
	public synchronized boolean isAnyOwned(Context context, boolean freeOfCharge, Product buildConfigProduct, String... keysOrSkus){
		warnUnlistedPurchases(context);
		
		if (buildConfigProduct != null &&
				SetupPreferenceActivity.getBuildConfig(context).product != buildConfigProduct) return freeOfCharge;
		
		for (String sku : keysOrSkus)
			if (ApplicationHifiApps.sharedLogic.cache.isOwned(context, sku))
				return true;
		return false;
	}
	/**
	 * Stores the current time, in epoch milliseconds, under prefix plus SKU; apply() writes it to
	 * disk in the background, and any failure is logged instead of thrown.
	 */
	public synchronized void recordTimestamp(Context context, String prefixKey, String sku){
		try {
			Date now = new Date();
		
			if (alreadyOwnedKeyPrefix.equals(sku))
				alreadyOwnedTime = now;
			else if (purchasedKeyPrefix.equals(sku))
				purchasedTime = now;
			else if (acknowledgedKeyPrefix.equals(sku))
				acknowledgedTime = now;
			else if (listedInPurchasesKeyPrefix.equals(sku))
				listedTime = now;
			else if (purchaseHistoryKeyPrefix.equals(sku))
				purchaseHistoryTime = now;
			
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString(prefixKey+sku, ""+now.getTime());
			editor.apply();
		} catch (Exception e){
			Logger.logError(context, logTag, "36756 ", e);
		}
	}
}
