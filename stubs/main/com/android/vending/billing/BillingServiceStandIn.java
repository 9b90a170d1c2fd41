/** Stand-in for the Google Play billing service: a store that answers unpaid. */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * In-process billing service: owns no purchase, and its purchase flow (PurchaseActivity) ends
 * unbought. The host lists products with addProduct, as a device's store lists them; only a
 * test's own call to addOwnedPurchase gives it an owned purchase, which consumePurchase removes.
 * Register its binder for the BIND intent, e.g. under Robolectric with
 * ShadowApplication.setComponentNameAndServiceForBindService.
 */
public class BillingServiceStandIn extends IInAppBillingService.Stub {
	static final int RESULT_OK = 0;
	static final int RESULT_BILLING_UNAVAILABLE = 3;
	static final int RESULT_DEVELOPER_ERROR = 5;
	static final int RESULT_ITEM_NOT_OWNED = 8;

	final Context mContext;
	// SKU -> SKU details JSON
	final Map<String, String> mProducts = new LinkedHashMap<String, String>();
	final List<OwnedPurchase> mOwned = new ArrayList<OwnedPurchase>();

	static class OwnedPurchase {
		String sku, token, json, signature;
	}

	public BillingServiceStandIn(Context context) {
		mContext = context.getApplicationContext();
	}

	/** Lists an in-app product, e.g. addProduct("crystal_01", "$0.99", "USD"). */
	public synchronized void addProduct(String sku, String price, String currencyCode) {
		try {
			JSONObject o = new JSONObject();
			o.put("productId", sku);
			o.put("type", "inapp");
			o.put("price", price);
			o.put("price_currency_code", currencyCode);
			o.put("title", sku);
			mProducts.put(sku, o.toString());
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/** Test use only: the store reports this purchase (JSON with productId, purchaseToken) as owned. */
	public synchronized void addOwnedPurchase(String purchaseJson, String signature) {
		try {
			JSONObject o = new JSONObject(purchaseJson);
			OwnedPurchase p = new OwnedPurchase();
			p.sku = o.optString("productId");
			p.token = o.optString("purchaseToken");
			p.json = purchaseJson;
			p.signature = signature;
			mOwned.add(p);
		} catch (JSONException e) {
			throw new IllegalArgumentException("purchaseJson is not a JSON object", e);
		}
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return apiVersion >= 3 && "inapp".equals(type) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
	}

	@Override
	public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		Bundle answer = new Bundle();
		ArrayList<String> skus = skusBundle == null ? null : skusBundle.getStringArrayList("ITEM_ID_LIST");
		if (skus == null) {
			answer.putInt("RESPONSE_CODE", RESULT_DEVELOPER_ERROR);
			return answer;
		}
		ArrayList<String> details = new ArrayList<String>();
		for (String sku : skus) {
			if (mProducts.containsKey(sku))
				details.add(mProducts.get(sku));
		}
		answer.putInt("RESPONSE_CODE", RESULT_OK);
		answer.putStringArrayList("DETAILS_LIST", details);
		return answer;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Intent screen = new Intent(mContext, PurchaseActivity.class);
		screen.putExtra("sku", sku);
		Bundle answer = new Bundle();
		// Always OK, even for an owned or unlisted SKU, where the Play service answers with an
		// error code instead.
		answer.putInt("RESPONSE_CODE", RESULT_OK);
		answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0, screen,
				PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
		return answer;
	}

	@Override
	public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		ArrayList<String> skus = new ArrayList<String>();
		ArrayList<String> data = new ArrayList<String>();
		ArrayList<String> signatures = new ArrayList<String>();
		// Every owned purchase comes back in one answer with no INAPP_CONTINUATION_TOKEN; type and
		// continuationToken are ignored.
		for (OwnedPurchase p : mOwned) {
			skus.add(p.sku);
			data.add(p.json);
			signatures.add(p.signature);
		}
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", RESULT_OK);
		answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
		answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return answer;
	}

	@Override
	public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		for (Iterator<OwnedPurchase> it = mOwned.iterator(); it.hasNext();) {
			if (it.next().token.equals(purchaseToken)) {
				it.remove();
				return RESULT_OK;
			}
		}
		return RESULT_ITEM_NOT_OWNED;
	}
}
