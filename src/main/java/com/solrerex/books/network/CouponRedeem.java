/*
 * Redeems a coupon code for a user, optionally for a given product, with the reply parsed by
 * CouponParser.
 */
package com.solrerex.books.network;

import com.solrerex.books.parsers.CouponParser;

public class CouponRedeem extends NetworkTask2 {

	public CouponRedeem(String userId, String couponCode) {
		init(userId, couponCode);
	}

    public CouponRedeem(String userId, String couponCode, String productId) {
        // Both constructors go through init, so endpoint, parser, code and user are set the same
        // way; this one only adds ProductID first.
        addParam("ProductID", productId);
        init(userId, couponCode);
    }

    private void init(String userId, String couponCode) {
        mRelativeUrl = "/AddNewCuponPurchase.aspx";
        addParam("CuponCode", couponCode);
        addParam("UserID", userId);
        mParser = new CouponParser();
    }
}
