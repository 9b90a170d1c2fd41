package com.veldetix.sdk.reward;

import com.google.gson.Gson;

/**
 * One in-app item granted by a reward campaign.
 */
public class AFRewardItem {
	private String name;
	/**
	 * 0 until setQuantity is called.
	 */
	private int quantity;
	private String uniqueValue;
	private String securityToken;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getQuantity() {
		return quantity;
	}

	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}

	public String getUniqueValue() {
		return uniqueValue;
	}

	public void setUniqueValue(String uniqueValue) {
		this.uniqueValue = uniqueValue;
	}

	public String getSecurityToken() {
		return securityToken;
	}

	public void setSecurityToken(String securityToken) {
		this.securityToken = securityToken;
	}

	/**
	 * JSON with the keys name, quantity, uniqueValue and securityToken.
	 */
	public String toJson() {
		// Gson takes the keys from the field names, so renaming a field changes the JSON.
		return new Gson().toJson(this);
	}
}
