/*
 * Public-field holder for a gift: user ID and mail, product ID, two texts and a picture URL.
 */
package com.solrerex.books.models;

public class Gift extends BaseModel {
    public String mUserId;
    public String mUserMail;
    public String mProductId;
    public String mTextGift;
    public String mTextDesc;
    public String mPictureUrl;

}
