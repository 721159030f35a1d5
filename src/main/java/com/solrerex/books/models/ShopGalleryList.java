/*
 * Wraps the list of gallery items as one BaseModel result.
 */
package com.solrerex.books.models;

import java.util.List;

public class ShopGalleryList extends BaseModel {
    public List<ShopGalleryItem> mItems;
}
