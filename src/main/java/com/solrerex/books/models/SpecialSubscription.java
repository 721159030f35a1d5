/*
 * Holds whether the user is eligible for a special subscription and its product ID, both private
 * behind getters and setters; eligibility starts false.
 */
package com.solrerex.books.models;

public class SpecialSubscription extends BaseModel {

	private boolean isEligible;
	private String productId;
	
	public boolean isEligible() {
		return isEligible;
	}
	public void setEligible(boolean isEligible) {
		this.isEligible = isEligible;
	}
	public String getProductId() {
		return productId;
	}
	public void setProductId(String productId) {
		this.productId = productId;
	}

	
}
