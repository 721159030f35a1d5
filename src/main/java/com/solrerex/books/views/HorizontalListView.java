/*
 * Declares an empty class with no fields or methods.
 */
package com.solrerex.books.views;

public class HorizontalListView {
}
