/*
 * Carries the result of redeeming a coupon: button texts, a logo and landing page URL, a numeric
 * successType and a book ID, all as public fields.
 */
package com.solrerex.books.models;

/**
 * Class represent a coupon redeem result.
 */
public class Coupon extends BaseModel {
    public String cancelButtonText;
    public String logoUrl;
    public String landingPageUrl;
    public int successType;
    public String okButtonText;
    public String mBookId;

    @Override
    public String toString() {
        // Prints only the book ID, the two URLs and successType; the button texts are left out.
        return "Coupon{" +
                "mBookId='" + mBookId + '\'' +
                ", logoUrl='" + logoUrl + '\'' +
                ", landingPageUrl='" + landingPageUrl + '\'' +
                ", successType=" + successType +
                '}';
    }
}
