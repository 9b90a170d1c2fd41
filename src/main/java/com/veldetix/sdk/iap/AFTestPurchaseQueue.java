/*
 * Keeps per-item test purchase parameters, a test token and an optional expiry time, as JSON
 * strings in one of two stores picked by ctrlGrp. Value 1 uses a JSON map saved in shared
 * preferences under one fixed key, and value 2 uses an in-memory map held by the singleton. add
 * serializes the fields under the item id, get parses them back into a map, and remove drops the
 * entry. Every method locks on the class object, as getInstance does, and any other ctrlGrp value
 * changes nothing.
 */
package com.veldetix.sdk.iap;

import android.content.Context;

import com.veldetix.sdk.util.AFSharedPreference;
import com.veldetix.sdk.view.AFActivityManager;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class AFTestPurchaseQueue {
	private static final String TEST_PURCHASE_LIST_KEY = "fresca_test_purhcases";
	private static AFTestPurchaseQueue instance = null;
	private HashMap<String, String> testGroupTrackidngMap = new HashMap<String, String>();

	/**
	 * Lazily creates the one instance under the same class lock that the other methods use.
	 */
	public static synchronized AFTestPurchaseQueue getInstance() {
		if (instance == null) {
			instance = new AFTestPurchaseQueue();
		}
		return instance;
	}

	public void clearTestGroupMap() {
		synchronized(AFTestPurchaseQueue.class) {
			this.testGroupTrackidngMap.clear();
		}
	}

	/**
	 * Returns null when ctrlGrp is neither 1 nor 2, when the item has no entry, or when reading or
	 * parsing throws, since the catch below ignores the error.
	 */
	public Map<String, String> get(String itemId, int ctrlGrp) {
		synchronized(AFTestPurchaseQueue.class) {

			Map<String, String> testParameter = null;
			String paramStr = null;
			
			try {
				switch(ctrlGrp) {
				// get from shared preference
				case 1:
					String mapStr = AFSharedPreference.getString(AFActivityManager.getInstance().getApplicationContext(), TEST_PURCHASE_LIST_KEY);
					Map<String, String> paramMap = null;
					// A missing preference means nothing has been saved yet, so the result stays
					// null instead of failing.
					if(mapStr != null) { //무조건 Queue 비어 있을 수 있으므로
						Gson gson = new Gson();
						paramMap = gson.fromJson(mapStr, new TypeToken<Map<String, String>>() {}.getType());
						paramStr = paramMap.get(itemId);
					}
					break;
					// get from instance map
				case 2: paramStr = this.testGroupTrackidngMap.get(itemId); break;
				}

				// Each stored value is itself a JSON string, so it is parsed a second time. For
				// example, {"testToken":"t"} becomes a one-entry map.
				if (paramStr != null) {
					testParameter = new Gson().fromJson(paramStr, new TypeToken<Map<String, String>>() {}.getType());
				}

			} catch(Exception exception) {}

			return testParameter;
		}
	}

	/**
	 * Adding an item id that is already stored replaces its earlier entry in either store.
	 */
	public void add(String itemId, int ctrlGrp, String testToken, Date expireDate) { 
		synchronized(AFTestPurchaseQueue.class) {
			try {
				Map<String, String> fieldMap = new HashMap<String, String>();
				fieldMap.put("testToken", testToken);

				// With no expiry date, the expireDate key is left out.
				if (expireDate != null) {
					SimpleDateFormat transFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
					String dateStr = transFormat.format(expireDate);
					fieldMap.put("expireDate", dateStr);
				}

				Gson gson = new Gson();
				String paramStr = gson.toJson(fieldMap);

				switch(ctrlGrp) {

				// add map into shared preference
				case 1:
					Context context = AFActivityManager.getInstance().getApplicationContext();
					// Reads, changes and rewrites the whole saved map. The class lock stops
					// concurrent add and remove calls here from losing each other's entries.
					String mapStr = AFSharedPreference.getString(context, TEST_PURCHASE_LIST_KEY);
					
					Map<String, String> fieldData = null;
					if(mapStr != null)
						fieldData = new Gson().fromJson(mapStr, new TypeToken<Map<String, String>>() {}.getType());
					else 
						fieldData = new HashMap<String, String>();
					
					fieldData.put(itemId, paramStr);
					
					mapStr = gson.toJson(fieldData);
					AFSharedPreference.putString(context, TEST_PURCHASE_LIST_KEY, mapStr);
					break;

				// add map into instance map
				case 2: String o = this.testGroupTrackidngMap.put(itemId, paramStr); break;
				}
			} catch(Exception exception) {
				// Errors are printed and not rethrown, so the caller can't tell that nothing was
				// stored.
				exception.printStackTrace();
			}
		}
	}

	public void remove(String itemId, int ctrlGrp) { 
		synchronized(AFTestPurchaseQueue.class) {
			try {
				switch(ctrlGrp) {

				// remove map from shared preference
				case 1:
					Context context = AFActivityManager.getInstance().getApplicationContext();
					String mapStr = AFSharedPreference.getString(context, TEST_PURCHASE_LIST_KEY);
					
					Map<String, String> fieldData = null;
					if(mapStr != null)
						fieldData = new Gson().fromJson(mapStr, new TypeToken<Map<String, String>>() {}.getType());
					else 
						fieldData = new HashMap<String, String>();
					
					try {
						fieldData.remove(itemId);
					}
					catch(Exception e) {}
					
					// The map is written back even when the item was absent, so a missing
					// preference becomes "{}".
					mapStr = new Gson().toJson(fieldData);
					AFSharedPreference.putString(context, TEST_PURCHASE_LIST_KEY, mapStr);
					break;

				// remove map from instance map
				case 2: this.testGroupTrackidngMap.remove(itemId); break;
				}
			} catch(Exception exception) {
				exception.printStackTrace();
			}
		}
	}
}
