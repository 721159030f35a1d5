/*
 * Common result fields for models: a success flag that starts true, an error code, a description,
 * a product type, and two coupon constants.
 */
package com.solrerex.books.models;

public class BaseModel
{
	public static final int SUBSCRIPTION_COUPON = 4;
	public static final int BOOK_COUPON = 3;
	public boolean mIsSuccess = true;
	public int mErrorCode;
	public String mDesc;
	public int mProductType;

	public BaseModel(boolean isSuccess, String desc, int errorCode)
	{
		mIsSuccess = isSuccess;
		mDesc = desc;
		mErrorCode = errorCode;
	}

	public BaseModel()
	{
		mIsSuccess 	= true;
	}
}
