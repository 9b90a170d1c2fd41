package com.veldetix.sdk.iap;

import com.google.gson.Gson;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * AFPurchase
 * 인앱 구매결과를 표현하는 클래스
 */
public class AFPurchase {
	public static final String CURRENCY_CODE_USD = "USD";

	/**　Purchase Type */
	public static enum Type {
		/** 실제 결제(과금), deprecated */
		@Deprecated ACTUAL_ITEM(1), 
		/** 가상 아이템, deprecated */
		@Deprecated VIRTUAL_ITEM(2),
		/** Hard Item */
		HARD_ITEM(1),
		/** Soft Item */
		SOFT_ITEM(2),
		;

		private int type;
		Type(int type) {
			this.type = type;
		}

		public int getType() {
			return this.type;
		}

		/**
		 * Converts a integer to Type
		 * @param type Type
		 * @return corresponding Type
		 */
		public static Type fromInteger( int type ){
			Type pt = null;

			// Codes outside 1 and 2 return null, so callers must handle a missing type.
			switch( type ){
			case 1: pt= HARD_ITEM; break;
			case 2: pt= SOFT_ITEM; break;
			}

			return pt;
		}
	}

	/**　Discount type (promotion) */
	public static enum DiscountType {

		/** No Discount */
		DISCOUNTED_TYPE_NONE(0),
		/** Discounted price */
		DISCOUNTED_TYPE_PRICE(1),
		/** Discounted rate */
		DISCOUNT_TYPE_RATE(2),

		;

		private int type;
		DiscountType(int type) {
			this.type = type;
		}

		public int getType() {
			return this.type;
		}

		/**
		 * Converts a integer to DiscountType
		 * @param type DiscountType
		 * @return corresponding DiscountType
		 */
		public static DiscountType fromInteger( int type ){
			DiscountType pt = null;

			// Codes outside 0 to 2 return null instead of DISCOUNTED_TYPE_NONE.
			switch( type ){
			case 0: pt= DISCOUNTED_TYPE_NONE; break;
			case 1: pt= DISCOUNTED_TYPE_PRICE; break;
			case 2: pt= DISCOUNT_TYPE_RATE; break;
			}

			return pt;
		}
	}

	/**
	 * Field names are capitalised because Gson writes them unchanged as the plugin JSON keys.
	 */
	public static class PluginJson 
	{
		public int PurchaseType;
		public String ItemId;
		public String ItemName;
		public String CurrencyCode;
		public double Price;
		public int PromotionDiscountType;
		public double PromotionDiscountRate;
	}

	private AFPurchase.Type currencyType;
	private String itemId;
	private String itemName;
	private String currencyCode;
	private double price;
	private Date purchaseDate;
	private HashMap<String, String> receiptMap;
	private String actionToken;
	private String testToken;

	private AFPurchase.DiscountType discountType = DiscountType.DISCOUNTED_TYPE_NONE;
	private double discountRate = 0;

    private AFPurchase(Type type) {
		this.receiptMap = new HashMap<String, String>();
		this.currencyType = type;
	}
	
	/**
	 * 인앱 상품 타입을 반환한다 {@link Type#HARD_ITEM}, {@link Type#SOFT_ITEM}등이 있다.
	 * @return 인앱 상품 타입
	 */
	public Type getCurrencyType() {
		return currencyType;
	}

	/**
	 * 구매한 아이템의 명칭
	 * @return 아이템의 명칭
	 */
	public String getItemName() {
		return itemName;
	}

	/**
	 * 구매한 아이템 고유 id 
	 * @return
	 */
	public String getItemId() {
		return itemId;
	}

	/**
	 * 구매한 아이템의 금액(해당 통화 기준 본 금액)
	 * @return
	 */
	public double getPrice() {
		return price;
	}

	/**
	 * 금액의 국제 통화 코드명 (ISO 4217).
	 * @return
	 */
	public String getCurrencyCode() {
		return currencyCode;
	}

	/**
	 * 인앱 상품을 구매한 날짜와 시각
	 * @return
	 */
	public Date getPurchaseDate() {
		return this.purchaseDate;
	}

	public String getActionToken() {
		return actionToken;
	}

	void setActionToken(String token) {
		this.actionToken = token;
	}

	public String getTestToken() {
		return this.testToken;
	}

	void setTestToken(String token) {
		this.testToken = token;
	}

	/**
	 * 인앱 구매 영수증을 JSON 문자열로 반환한다. 변환에 실패하면 "{}"
	 * @return 인앱 구매 영수증
	 */
	public String getReceipt() {
		String jsonStr = "{}";

		try {
			jsonStr = new Gson().toJson(this.receiptMap);
		} catch (Exception exception) {}

		return jsonStr;
	}

	public AFPurchase.DiscountType getDiscountType()
	{
		return this.discountType;
	}

	void setDiscountType(AFPurchase.DiscountType discountType)
	{
		this.discountType = discountType;
	}

	public double getDiscountRate()
	{
		return this.discountRate;
	}

	void setDiscountRate(double discountRate)
	{
		this.discountRate = discountRate;
	}

	/**
	 *  AFPurchase 객체를 JSON 형태의 문자열로 반환한다.
	 * @return JSON 형태의 문자열
	 */
	public String toJson() {
		Map<String, String> fieldMap = new HashMap<String, String>();
		// Writes the enum name, for example HARD_ITEM, while toPluginJson writes the numeric code,
		// for example 1.
		fieldMap.put("type", this.currencyType.toString());
		fieldMap.put("itemId", this.itemId);
		fieldMap.put("itemName", this.itemName);
		fieldMap.put("currencyCode", this.currencyCode);
		fieldMap.put("price", Double.toString(this.price));
		// purchaseDate is always set by build(), so this does not fail for objects made through
		// the Builder.
		fieldMap.put("purchaseDate", this.purchaseDate.toString());
		fieldMap.put("receipt", getReceipt());
		fieldMap.put("actionToken", getActionToken());
		fieldMap.put("testToken", getTestToken());

		String jsonStr = "{}";

		try {
	        jsonStr = new Gson().toJson(fieldMap);
		} catch (Exception exception) {}

        return jsonStr;
    }

	/**
	 * AFPurchase 객체를 Json 형태로 반환한다. (Plugin)
	 * 
	 * @return AFPurchase Object in Json format.
	 */
	public String toPluginJson() {

		PluginJson json = new PluginJson();
		{
			json.PurchaseType = this.currencyType.getType();
			json.ItemId = this.itemId;
			json.ItemName = this.itemName;
			json.CurrencyCode = this.currencyCode;
			json.Price = this.price;

			json.PromotionDiscountType = this.discountType.getType();
			json.PromotionDiscountRate = this.discountRate;
		}

		String jsonStr = "{}";

		try {
            jsonStr = new Gson().toJson(json);
		}
		catch (Exception exception) {}

		return jsonStr;
	}

    @Override 
    public String toString() {
        return this.toJson();
    }


	//----------------------------------------------------------------------
	// Builder

	/**
	 * Builder of AFPurchase.
	 */
	public static class Builder {
		private AFPurchase purchase = null;

		public Builder(Type currencyType) {
			this.purchase = new AFPurchase(currencyType);
		}
		
		public Builder setItemId(String itemId) {
			this.purchase.itemId = itemId;
			return this;
		}
		
		public Builder setItemName(String itemName) {
			this.purchase.itemName = itemName;
			return this;
		}
		
		public Builder setCurrencyCode(String currencyCode) {
			this.purchase.currencyCode = currencyCode;
			return this;
		}
		
		public Builder setPrice(double price) {
			this.purchase.price = price;
			return this;
		}

		/**
		 * 구매 시점을 직접 지정한다. (optional)
		 * 지정하지 않으면 build() 시점의 시간이 사용된다.
		 * 
		 * @param purchaseDate PurchaseDate
		 */
		public Builder setPurchaseDate(Date purchaseDate) {
			this.purchase.purchaseDate = purchaseDate;
			return this;
		}
		
		public Builder setReceipt(String orderId, String receiptData, String signature) {
			if(this.purchase.receiptMap == null)
				this.purchase.receiptMap = new HashMap<String, String>();
			this.purchase.receiptMap.put("order_id", orderId);
			this.purchase.receiptMap.put("receipt_data", receiptData);
			this.purchase.receiptMap.put("signature", signature);
			return this;
		}
		
		/**
		 * Set required parameters and build AFPurchase object.
		 * @return built AFPurchase object
		 */
		public AFPurchase build() {
			// Records whether the caller supplied the date before the default is filled in; the
			// order matters, because once the date is filled the flag would always be true.
			this.purchase.isUserSetPurchaseTime = this.purchase.purchaseDate != null;
			if (!this.purchase.isUserSetPurchaseTime) { 
				this.purchase.purchaseDate = new Date(); 
			}
			
			// Only hard-currency purchases default to USD when the currency code is null or empty;
			// soft items keep a null code.
			if (this.purchase.currencyType == Type.ACTUAL_ITEM || this.purchase.currencyType == Type.HARD_ITEM) {
				if(this.purchase.currencyCode == null || this.purchase.currencyCode.length() == 0) {
					this.purchase.currencyCode = CURRENCY_CODE_USD;
				}
			}
			
			// The same instance is returned on every call, so calling a setter after build() also
			// changes purchases that were already built.
			return this.purchase;
		}
	}

	/**
	 * Flag that user sets current purchase time instead of current device time.
	 */
	boolean isUserSetPurchaseTime;
}
