/*
 * Registers a store purchase with the server, copying the order ID, product ID and token from
 * PurchaseData along with the caller's item type.
 */
package com.solrerex.books.network;

import android.content.Context;

import com.solrerex.books.models.PurchaseData;
import com.solrerex.books.parsers.SuccessParser;

public class AddNewPurchaseTask extends UserDetailsTask {

    public AddNewPurchaseTask(Context context, PurchaseData purchase, String itemType) {
        super(context);
        mRelativeUrl = "/AddNewPurchase.aspx";
        // An order ID missing from the purchase JSON arrives as an empty string.
        addParam("AppInvoice", purchase.orderId);
        addParam("AppStoreProductID", purchase.productId);
        addParam("AppInvoiceToken", purchase.purchaseToken);
        addParam("ItemType", itemType);
        // PriceType is always sent as the fixed string "1".
        addParam("PriceType", "1");
        mParser = new SuccessParser();
    }
}
