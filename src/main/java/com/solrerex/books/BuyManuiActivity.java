/*
 * Loads the subscription types from the server, then gives each plan view whose type came back its
 * price, visibility and click handler. A click checks the login, logs an analytics event and
 * starts the Play purchase through BaseBillingActivity, as a subscription for the recurring month
 * and a one-time product for the rest. The purchase is then recorded on the server with
 * AddNewPurchaseTask, and finishPurchase ends in doAfterPurchase, which marks the account
 * subscribed.
 */
package com.solrerex.books;

import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.widget.TextView;

import com.solrerex.books.models.AccountManager;
import com.solrerex.books.models.PurchaseData;
import com.solrerex.books.models.Subscription;
import com.solrerex.books.network.AddNewPurchaseTask;
import com.solrerex.books.network.GetSubscriptionTypesTask;
import com.solrerex.books.utils.AnalyticsUtils;
import com.solrerex.books.utils.Const;
import com.solrerex.books.views.BuyManuiView;

/**
 * The subscription ("manui") screen: one BuyManuiView per subscription type the server offers.
 */
public class BuyManuiActivity extends BaseBillingActivity {

    /**
     * Item type sent with each purchase to AddNewPurchaseTask.
     */
    private static final String ITEM_TYPE = "4";

    private static final int REQ_LOGIN = 852;

    /**
     * TYPES, VIEW_IDS and GA_EVENTS are parallel: index i is the same plan in each, and both
     * one-month plans share one event.
     */
    private static final int[] TYPES = {Const.TYPE_1M_RECURRING, Const.TYPE_1M, Const.TYPE_3M,
            Const.TYPE_6M, Const.TYPE_12M};

    private static final int[] VIEW_IDS = {R.id.buy_manui_1m_recurring, R.id.buy_manui_1m,
            R.id.buy_manui_3m, R.id.buy_manui_6m, R.id.buy_manui_12m};

    private static final String[] GA_EVENTS = {AnalyticsUtils.GA_EVENT_SUBS1,
            AnalyticsUtils.GA_EVENT_SUBS1, AnalyticsUtils.GA_EVENT_SUBS3,
            AnalyticsUtils.GA_EVENT_SUBS6, AnalyticsUtils.GA_EVENT_SUBS12};

    /**
     * Keyed by the type constants in TYPES; null until the types load.
     */
    private SparseArray<Subscription> mSubscriptions;

    /**
     * Plan clicked while logged out, bought after a successful login; -1 when there is none.
     */
    private int mPendingIndex = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_buy_manui);
        mTask = new GetSubscriptionTypesTask();
        mPostExecute = showSubscriptions;
        new ExecuteTask().start();
    }

    private final Runnable showSubscriptions = new Runnable() {

        @Override
        public void run() {
            Subscription result = (Subscription) mBaseModel;
            // A failed reply or a missing list shows the server's message and leaves every plan
            // view as laid out.
            if (!result.mIsSuccess || result.getList() == null) {
                showSimpleDialog(R.string.dialog_server_error_message, result.mDesc);
                return;
            }
            mSubscriptions = result.getList();
            for (int i = 0; i < TYPES.length; i++) {
                BuyManuiView view = findViewById(VIEW_IDS[i]);
                Subscription subscription = mSubscriptions.get(TYPES[i]);
                // A type the server didn't return keeps its view as laid out and gets no click
                // handler.
                if (subscription == null) {
                    continue;
                }
                view.setPrice(subscription.mPrice);
                view.setVisibility(View.VISIBLE);
                final int index = i;
                view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        buy(index);
                    }
                });
            }
        }
    };

    /**
     * The recurring month is a Play subscription; the fixed periods are one-time products.
     */
    private void buy(int index) {
        // A logged-out user is sent to log in first, and the plan is kept for onActivityResult.
        if (!mPrefsUtils.isLogged()) {
            mPendingIndex = index;
            showPurchaseLoginDialog(REQ_LOGIN);
            return;
        }
        AnalyticsUtils.trackEvent(AnalyticsUtils.GA_CATEGORY_SUBSCRIPTION, AnalyticsUtils.GA_EVENT_CLICK,
                GA_EVENTS[index]);
        Subscription subscription = mSubscriptions.get(TYPES[index]);
        purchase(subscription.mProductId, TYPES[index] == Const.TYPE_1M_RECURRING ? "subs" : "inapp",
                subscription.mPrice);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful login with a kept plan retries the purchase.
        if (requestCode == REQ_LOGIN && resultCode == RESULT_OK && mPendingIndex >= 0) {
            buy(mPendingIndex);
        }
    }

    @Override
    protected void managePurchaseData(PurchaseData purchaseData) {
        // finishPurchase runs with the server's reply in mBaseModel.
        mTask = new AddNewPurchaseTask(this, purchaseData, ITEM_TYPE);
        mPostExecute = finishPurchase;
        new ExecuteTask().start();
    }

    @Override
    protected void doAfterPurchase() {
        // Marks the account subscribed in the app and changes the status text.
        AccountManager.getInstance().setSubscription(true);
        ((TextView) findViewById(R.id.buy_manui_status)).setText(R.string.billing_manui_subscribed);
    }

    @Override
    protected int getSuccessDialogMessageId() {
        return R.string.billing_manui_success_message;
    }
}
