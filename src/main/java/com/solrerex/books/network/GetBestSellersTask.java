/*
 * Fetches one page of best sellers; paging comes from ListTask and only the endpoint is set here.
 */
package com.solrerex.books.network;

import android.content.Context;

public class GetBestSellersTask extends ListTask {
    public GetBestSellersTask(Context context, int pageNum) {
        super(context, pageNum);
        mRelativeUrl = "/BookGetBestSellers.aspx";
    }
}
