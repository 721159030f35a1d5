/*
 * Pairs an ID with a display name; toString returns only the name, which may be null.
 */
package com.solrerex.books.models;

public class Genre {
    public String mID;
    public String mName;

    @Override
    public String toString() {
        return mName;
    }
}
