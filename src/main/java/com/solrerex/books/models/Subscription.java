/*
 * Describes one subscription product and can also hold related subscriptions keyed by month number
 * in a SparseArray.
 */
package com.solrerex.books.models;

import android.util.SparseArray;

public class Subscription extends BaseModel {
    public String mProductId;
    public String mPrice;
    public String mDescription;
    private SparseArray<Subscription> mList;

    /**
     * The array is created on first add and getList() returns null before that; adding another
     * subscription for the same month replaces the earlier one.
     */
    public void addToList(int month, Subscription subscription) {
        if (mList == null)
            mList = new SparseArray<>();
        mList.put(month, subscription);
    }

    public SparseArray<Subscription> getList() {
        return mList;
    }
}
