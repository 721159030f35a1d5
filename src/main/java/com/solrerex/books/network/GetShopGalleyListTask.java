/*
 * Requests the shop categories, sending only the default DeviceType parameter, and parses them
 * with ShopGalleryListParser.
 */
package com.solrerex.books.network;

import com.solrerex.books.parsers.ShopGalleryListParser;

public class GetShopGalleyListTask extends NetworkTask2 {
    public GetShopGalleyListTask() {
        mRelativeUrl = "/GetShopCategories.aspx";
        mParser = new ShopGalleryListParser();
    }
}
