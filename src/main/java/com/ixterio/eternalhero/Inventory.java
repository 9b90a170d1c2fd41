package com.ixterio.eternalhero;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What an inventory query found: SKU details by SKU and the owned purchases whose signatures
 * verified, by SKU.
 */
public class Inventory {
	Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();
	Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

	/** Details of the SKU, or null when the store did not list it. */
	public SkuDetails getSkuDetails(String sku) {
		return mSkuMap.get(sku);
	}

	public List<Purchase> getAllPurchases() {
		// A new list each call, so changing it leaves the inventory as it is.
		return new ArrayList<Purchase>(mPurchaseMap.values());
	}

	/** Forgets the SKU details once their prices are read; owned purchases stay to be consumed. */
	public void allClear() {
		mSkuMap.clear();
	}

	void addSkuDetails(SkuDetails d) {
		// Keyed by productId; a SKU listed twice keeps its last details.
		mSkuMap.put(d.getSku(), d);
	}

	void addPurchase(Purchase p) {
		mPurchaseMap.put(p.getSku(), p);
	}
}
