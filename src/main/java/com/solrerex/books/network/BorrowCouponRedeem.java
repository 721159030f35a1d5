/*
 * Deprecated coupon request that posts user ID, coupon code and product ID to the same endpoint as
 * CouponRedeem but reads the reply with BorrowCouponParser.
 */
package com.solrerex.books.network;

import com.solrerex.books.parsers.BorrowCouponParser;

@Deprecated
public class BorrowCouponRedeem extends NetworkTask2 {

	public BorrowCouponRedeem(String userId, String couponCode, String productId) {
		mRelativeUrl = "/AddNewCuponPurchase.aspx";
		addParam("UserID", userId);
		addParam("CuponCode", couponCode);
		addParam("ProductID", productId);
		mParser = new BorrowCouponParser();
	}
}
