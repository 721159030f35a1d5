/*
 * Parses a store purchase JSON string into public fields, keeping the raw JSON and leaving
 * purchaseSignature for the caller to set. AddNewPurchaseTask reads orderId, productId and
 * purchaseToken from it to build its request.
 */
package com.solrerex.books.models;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseData {

    /* Available purchase states */
    public static final int STATE_PURCHASED = 0;
    public static final int STATE_CANCELED = 1;
    public static final int STATE_REFUNDED = 2;
    /* Available market products fields names */
    private static final String PACKAGE_NAME = "packageName";
    private static final String ORDER_ID = "orderId";
    private static final String PRODUCT_ID = "productId";
    private static final String PURCHASE_TIME = "purchaseTime";
    private static final String PURCHASE_STATE = "purchaseState";
    private static final String DEVELOPER_PAYLOAD = "developerPayload";
    private static final String PURCHASE_TOKEN = "purchaseToken";
    public String purchaseJson;
    public String purchaseSignature;

    public String orderId = "";
    public String packageName;
    public String productId;
    public long purchaseTime;
    public int purchaseState;
    public String developerPayload;
    public String purchaseToken;

    /**
     * Creates new {@link PurchaseData} object from the passed purchase json.
     */
    public PurchaseData(String json) {
        // Stored before parsing, so the raw text survives even when parsing fails.
        this.purchaseJson = json;
        try {
            JSONObject obj = new JSONObject(json);
            // The opt methods return defaults for absent keys instead of throwing: an empty string
            // for text and 0 for numbers, so a JSON without purchaseState reads as 0, the value of
            // STATE_PURCHASED.
            orderId = obj.optString(ORDER_ID);
            if (orderId == null)
                orderId = "";
            packageName = obj.optString(PACKAGE_NAME);
            productId = obj.optString(PRODUCT_ID);
            purchaseTime = obj.optLong(PURCHASE_TIME);
            purchaseState = obj.optInt(PURCHASE_STATE);
            developerPayload = obj.optString(DEVELOPER_PAYLOAD);
            purchaseToken = obj.optString(PURCHASE_TOKEN);
        } catch (JSONException e) {
            // Only the JSONObject constructor can throw here, so malformed JSON leaves orderId as
            // "", the other strings null and the numbers 0.
            e.printStackTrace();
        }
    }

    @Override
    public String toString() {
        // Includes the raw JSON and the signature as well as every parsed field.
        return "PurchaseData{" +
                "orderId='" + orderId + '\'' +
                ", packageName='" + packageName + '\'' +
                ", productId='" + productId + '\'' +
                ", purchaseTime=" + purchaseTime +
                ", purchaseState=" + purchaseState +
                ", developerPayload='" + developerPayload + '\'' +
                ", purchaseToken='" + purchaseToken + '\'' +
                ", purchaseJson='" + purchaseJson + '\'' +
                ", purchaseSignature='" + purchaseSignature + '\'' +
                '}';
    }
}
