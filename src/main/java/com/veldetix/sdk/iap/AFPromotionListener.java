package com.veldetix.sdk.iap;

/**
 * Told when the user taps an item-promotion ad; the game then starts the purchase of the item.
 */
public interface AFPromotionListener {
	/**
	 * A later logPurchase with this item id takes the promotion's tokens, if one is pending.
	 */
	void onPromotion(AFPurchase promotionPurchase);
}
