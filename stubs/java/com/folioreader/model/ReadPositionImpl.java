// Stand-in for FolioReader's ReadPositionImpl: a plain holder of the position fields.
package com.folioreader.model;

/**
 * Unlike FolioReader's class, this holder is not Parcelable and has no JSON conversion.
 */
public class ReadPositionImpl implements ReadPosition {
    private String mBookId;
    private String mChapterHref;
    private boolean mUsingId;
    private String mValue;

    public ReadPositionImpl() {
    }

    public ReadPositionImpl(String bookId, String chapterHref, boolean usingId, String value) {
        mBookId = bookId;
        mChapterHref = chapterHref;
        mUsingId = usingId;
        mValue = value;
    }

    @Override
    public String getBookId() {
        return mBookId;
    }

    public void setBookId(String bookId) {
        mBookId = bookId;
    }

    @Override
    public String getChapterHref() {
        return mChapterHref;
    }

    public void setChapterHref(String chapterHref) {
        mChapterHref = chapterHref;
    }

    @Override
    public boolean isUsingId() {
        return mUsingId;
    }

    public void setUsingId(boolean usingId) {
        mUsingId = usingId;
    }

    @Override
    public String getValue() {
        return mValue;
    }

    public void setValue(String value) {
        mValue = value;
    }
}
