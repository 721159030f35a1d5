/*
 * Plain bean for an ebook position record: an ID, a chapter, a value, a using-id flag, a
 * description, a success string and a date, each read and written through its own getter and
 * setter with no checks or conversions. The chapter, value and using-id fields line up with the
 * ChapterHref, value and UsingId parameters that EpubManager sends.
 */
package com.solrerex.books.models;

import java.util.Date;

public class Ebook {
    /**
     * Starts false until setmUsingId is called.
     */
    private boolean mUsingId = false;
    private String mEbookId;
    private String mEbookChapter;
    private String mEbookValue;
    private String mDescription;
    /**
     * Kept as a String, not a boolean, so callers test it by comparing text.
     */
    private String mIsSuccess;
    private Date mAudiDate;

    public String getmIsSuccess() {
        return mIsSuccess;
    }

    public void setmIsSuccess(String mIsSuccess) {
        this.mIsSuccess = mIsSuccess;
    }

    public String getmDescription() {
        return mDescription;
    }

    public void setmDescription(String mDescription) {
        this.mDescription = mDescription;
    }

    public boolean ismUsingId() {
        return mUsingId;
    }

    public void setmUsingId(boolean mUsingId) {
        this.mUsingId = mUsingId;
    }

    public String getmEbookId() {
        return mEbookId;
    }

    public void setmEbookId(String mEbookId) {
        this.mEbookId = mEbookId;
    }

    public String getmEbookChapter() {
        return mEbookChapter;
    }

    public void setmEbookChapter(String mEbookChapter) {
        this.mEbookChapter = mEbookChapter;
    }

    public String getmEbookValue() {
        return mEbookValue;
    }

    public void setmEbookValue(String mEbookValue) {
        this.mEbookValue = mEbookValue;
    }

    public Date getmAudiDate() {
        return mAudiDate;
    }

    public void setmAudiDate(Date mAudiDate) {
        this.mAudiDate = mAudiDate;
    }
}
