package com.ixterio.eternalhero;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Store listing of one SKU, from a getSkuDetails DETAILS_LIST entry.
 */
public class SkuDetails {
	String mSku;
	String mPrice;
	String mCurrency;

	/** itemType is the product type the details were queried for ("inapp"). */
	public SkuDetails(String itemType, String json) throws JSONException {
		// itemType is not kept. Only malformed JSON throws; missing fields read as empty strings.
		JSONObject o = new JSONObject(json);
		mSku = o.optString("productId");
		mPrice = o.optString("price");
		mCurrency = o.optString("price_currency_code");
	}

	/**
	 * Empty when the entry has no productId.
	 */
	public String getSku() { return mSku; }

	/** Formatted price in the store's locale, e.g. "$0.99". */
	public String getPrice() { return mPrice; }

	/** ISO 4217 currency code of the price, e.g. "USD". */
	public String getCurrency() { return mCurrency; }
}
