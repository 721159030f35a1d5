/*
 * A group of books with an ID and name; from Genre it inherits mID, mName and a toString that
 * returns the name.
 */
package com.solrerex.books.models;

import java.util.List;

public class ShopGalleryItem extends Genre {
    public List<Book> mBooks;
}
