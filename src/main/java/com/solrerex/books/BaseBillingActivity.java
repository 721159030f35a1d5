/*
 * Runs a Google Play Billing purchase for subclasses. purchase connects the BillingClient,
 * queryAndLaunch fetches the product's details and opens the store's buy flow, and
 * onPurchasesUpdated receives the outcome. Each purchased item is stored in mPurchase and passed
 * to the subclass's managePurchaseData, which ends in finishPurchase; that runnable reads the
 * server reply in mBaseModel, acknowledges the stored purchase and shows the success dialog. A
 * failure at any step ends in onBillingError, which posts its dialog to the UI thread whatever
 * thread the Billing callback ran on.
 */
package com.solrerex.books;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.solrerex.books.models.PurchaseData;
import com.solrerex.books.utils.DEBUG;

import java.util.Collections;
import java.util.List;

/**
 * Buys through Google Play Billing. A purchase the store reports as paid goes to
 * managePurchaseData, which records it on the server and then runs finishPurchase.
 */
public abstract class BaseBillingActivity extends BaseActivity implements PurchasesUpdatedListener {

    /**
     * Built on the first purchase and reused by later ones; its connection is ended in onDestroy.
     */
    private BillingClient mBillingClient;
    /**
     * The purchase finishPurchase acknowledges, set in onPurchasesUpdated.
     */
    private Purchase mPurchase;

    /**
     * Called once for each item onPurchasesUpdated reports as PURCHASED.
     */
    protected abstract void managePurchaseData(PurchaseData purchaseData);

    /**
     * Runs after the success dialog, only when the server reply in mBaseModel is a success.
     */
    protected abstract void doAfterPurchase();

    /**
     * String resource for the dialog finishPurchase shows on success.
     */
    protected abstract int getSuccessDialogMessageId();

    /**
     * @param type BillingClient.ProductType.INAPP ("inapp") or SUBS ("subs")
     */
    protected void purchase(final String sku, final String type, String price) {
        DEBUG.d("purchase " + sku + " " + type + " " + price);
        // The client is built once; each later call only starts a connection on it again.
        if (mBillingClient == null) {
            mBillingClient = BillingClient.newBuilder(this)
                    .setListener(this)
                    .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                    .build();
        }
        // The product is queried only after setup reports OK; any other setup result shows the
        // error dialog.
        mBillingClient.startConnection(new BillingClientStateListener() {

            @Override
            public void onBillingSetupFinished(BillingResult result) {
                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    queryAndLaunch(sku, type);
                } else {
                    onBillingError(result);
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    /**
     * Asks for the details of the one product and opens the buy flow for it.
     */
    private void queryAndLaunch(String sku, final String type) {
        QueryProductDetailsParams.Product product = QueryProductDetailsParams.Product.newBuilder()
                .setProductId(sku)
                .setProductType(type)
                .build();
        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                .setProductList(Collections.singletonList(product))
                .build();
        mBillingClient.queryProductDetailsAsync(params, new ProductDetailsResponseListener() {

            @Override
            public void onProductDetailsResponse(BillingResult result, List<ProductDetails> details) {
                // An OK reply with an empty list means the store knows no product for this sku and
                // type, and is handled as an error.
                if (result.getResponseCode() != BillingClient.BillingResponseCode.OK || details.isEmpty()) {
                    onBillingError(result);
                    return;
                }
                ProductDetails productDetails = details.get(0);
                BillingFlowParams.ProductDetailsParams.Builder item = BillingFlowParams.ProductDetailsParams
                        .newBuilder().setProductDetails(productDetails);
                // Subscriptions need an offer token, so the product's first offer is taken;
                // one-time products set none.
                if (BillingClient.ProductType.SUBS.equals(type)) {
                    item.setOfferToken(productDetails.getSubscriptionOfferDetails().get(0).getOfferToken());
                }
                final BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                        .setProductDetailsParamsList(Collections.singletonList(item.build()))
                        .build();
                // Opening the buy flow shows the store's screen over this activity, so it is done
                // on the UI thread.
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        BillingResult launched = mBillingClient.launchBillingFlow(BaseBillingActivity.this, flowParams);
                        if (launched.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                            onBillingError(launched);
                        }
                    }
                });
            }
        });
    }

    private void onBillingError(final BillingResult result) {
        DEBUG.e("billing: " + result);
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                showSimpleDialog(R.string.billing_unavailable_message);
            }
        });
    }

    /**
     * The store's reply to the buy flow. A non-OK code with a null list, and any code other than
     * OK or USER_CANCELED, go to the error dialog.
     */
    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        int code = result.getResponseCode();
        if (code == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    // Kept for finishPurchase's acknowledgement; a later purchased item in the
                    // same list replaces it.
                    mPurchase = purchase;
                    // The store's JSON and its signature go to the server together.
                    PurchaseData data = new PurchaseData(purchase.getOriginalJson());
                    data.purchaseSignature = purchase.getSignature();
                    managePurchaseData(data);
                } else {
                    // Items that are not yet purchased only show the pending dialog; they are
                    // neither recorded nor acknowledged here.
                    showSimpleDialog(R.string.billing_pending_message);
                }
            }
        } else if (code == BillingClient.BillingResponseCode.USER_CANCELED) {
            // A cancel is only a toast, not an error.
            showToast(R.string.billing_canceled_message);
        } else {
            onBillingError(result);
        }
    }

    /**
     * Runs after managePurchaseData's server record: the store purchase is acknowledged only once
     * the server holds it, so an unrecorded one is refunded by Google Play.
     */
    protected Runnable finishPurchase = new Runnable() {

        @Override
        public void run() {
            // A missing or failed server reply stops here: the purchase stays unacknowledged and
            // the server's mDesc, when there is a reply, goes into the dialog.
            if (mBaseModel == null || !mBaseModel.mIsSuccess) {
                showSimpleDialog(R.string.billing_record_failed_message, mBaseModel != null ? mBaseModel.mDesc : null);
                return;
            }
            // An already acknowledged purchase is skipped; the acknowledge result is only logged,
            // and the dialog below does not wait for it.
            if (mPurchase != null && !mPurchase.isAcknowledged() && mBillingClient != null) {
                mBillingClient.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(mPurchase.getPurchaseToken()).build(),
                        new AcknowledgePurchaseResponseListener() {

                            @Override
                            public void onAcknowledgePurchaseResponse(BillingResult result) {
                                DEBUG.d("acknowledge: " + result);
                            }
                        });
            }
            showSimpleDialog(getSuccessDialogMessageId());
            doAfterPurchase();
        }
    };

    @Override
    protected void onDestroy() {
        // Ends the Billing connection only if a purchase ever built the client.
        if (mBillingClient != null) {
            mBillingClient.endConnection();
        }
        super.onDestroy();
    }
}
