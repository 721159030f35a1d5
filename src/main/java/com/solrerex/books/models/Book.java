/*
 * Describes one book and decides what the user may do with it. parseBook fills the public fields
 * from an XML element whose children alternate between key and value nodes. It also pushes the
 * subscription flag to AccountManager, which saves it. The access methods combine the price
 * marker, the app store product id, the must-buy and listen-only flags, and the borrow validity
 * window. Two books are equal when their product ids match, so collections compare books by id.
 */
package com.solrerex.books.models;

import android.text.TextUtils;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.solrerex.books.parsers.BaseParser;
import com.solrerex.books.utils.NumberUtils;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.w3c.dom.Element;

public class Book extends BaseModel implements Serializable
{
    private static final long serialVersionUID = 1L;
    public String mProductId;
    public String mName;
    public String mWriterID;
    public String mWriterName;
    public String mNarratorID;
    public String mNarratorName;
    public String mPublisherID;
    public String mPublisherName;
    public String mPublishYear;
    public String mPublishDate;
    public String mPrice;
    /**
     * The price text that marks a free book; a price is compared to it exactly.
     */
    public String FREE_BOOK     = "חינם";
    public String mNumberOfFeedbacks;
    public String mPictureURL   = "";
    public String mDirectUrl;
    public String mPagesQty;
    public String mChapterID;
    public String mFirstChapterID;
    public String mDescription;
    public String mAppStoreProductID;
    public String mAppStoreProductIDForGift;
    public boolean mInLibrary;
    public boolean mIsInWishList;
    public String mCategory;
    public boolean mIsSubscription;
    public boolean isBorrow;
    public String mBookDuration;
    public Bookmark bookmark;
    public String mBookUsingStatus;
    public boolean mBookMustBuy;
    public boolean isListenOnly         = false;
    public String mSampleFile;
    public boolean mOpenEbookAutomatically  = false;
    public String mBorrowCreateDate;
    public String mBorrowValidToDate;
    public String mUsingStatusDesc;
    public String mEbookFileName;
    public String mEbookIsOwned;
    public String mEbookPurchaseLink;
    public String mAudioBookIsOwned;
    public String mMoreBooksLink;
    public String mMoreBooksLinkText;
    public String mLastAuditDate;
    /**
     * Not set anywhere in this class; parseBook stores only the LastAuditDate text.
     */
    public Date mLastAuditDateObj;
    public boolean mIsLastEbookExists       = false;

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        if (!(obj instanceof Book))
        {
            return false;
        }
        Book other = (Book) obj;
        // equals and hashCode both rest on mProductId alone, so a book needs an id before it is
        // compared or put in a hash set.
        return mProductId.equals(other.mProductId);
    }

    @Override
    public int hashCode()
    {
        return mProductId.hashCode();
    }

    //A book without an app store product id is treated as bought

    public boolean isBought()
    {

        return TextUtils.isEmpty(mAppStoreProductID);

    }

    //Book must be bought by user, means user can't listen to the book for free

    public boolean mustBuy()
    {

        // True when the server flagged must-buy or when isBought holds. For example, a book with
        // an empty app store id returns true whatever mBookMustBuy is.
        return mBookMustBuy || isBought();

    }

    //Play is shown for free, bought or validly borrowed books

    public boolean showPlayButton()
    {

        // Each condition alone is enough to show Play; a book with no price is not free.
        return FREE_BOOK.equals(mPrice) || (mBookMustBuy && isBought()) || isBought() || checkIfBorrowBookValid();

    }

    //Check if book is free

    public boolean isBookFree()
    {
        // A book with no price is not free.
        if (FREE_BOOK.equals(mPrice))
        {
            return true;
        }
        return false;
    }

    //Listen-only books can't be downloaded; otherwise the book must be bought or validly borrowed

    public boolean isDownloadable()
    {
        if (isListenOnly)
            return false;

        // For example, a borrowed book past its valid-to time that has a non-empty app store id is
        // not downloadable.
        return checkIfBorrowBookValid() || isBought();

    }

    /**
     * All of the borrow flag and both date strings are needed. A book not marked as borrowed
     * returns false even when it has both dates.
     */
    public boolean checkIfBorrowBookValid()
    {

        //check period of validation if exist
        if (mBorrowCreateDate != null && mBorrowValidToDate != null && isBorrow)
        {

            // The valid-to text must match day/month/year hour:minute:second in the device's
            // default time zone. Text that doesn't parse makes the method return false.
            SimpleDateFormat mySdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
            Date validToDate;
            try
            {
                validToDate = mySdf.parse(mBorrowValidToDate);
                Calendar myCal = Calendar.getInstance();
                myCal.setTime(validToDate);
                long validToDateMilliSecond = myCal.getTimeInMillis();

                Calendar nowCal = Calendar.getInstance();
                // The borrow counts as valid only strictly before the valid-to instant.
                long nowMilliSecond = nowCal.getTimeInMillis();

                //check that borrow period doesn't over
                if (validToDateMilliSecond > nowMilliSecond)
                    return true;
                else
                    return false;

            } catch (ParseException e1)
            {
                e1.printStackTrace();
            }


        }
        return false;
    }

    public Book parseBook(String xmlFile, Element docEle)
    {
        // A missing element is logged to Crashlytics along with the raw XML, and null is returned
        // instead of a partly filled book.
        if (docEle == null)
        {
            FirebaseCrashlytics.getInstance().log("Book parser crash");
            BaseParser.logXmlToFirebase(xmlFile);
            return null;
        }


        String value = null;
        // child nodes alternate between key and value
        for (int i = 0; i < docEle.getChildNodes().getLength(); i += 2)
        {
            // The key sits at even index i and its value at i+1. For example, children Name, X,
            // Price, Y set mName to X and mPrice to Y. Unknown keys are ignored, and fields whose
            // key is absent keep their current values.
            String key = docEle.getChildNodes().item(i).getTextContent();
            value = docEle.getChildNodes().item(i + 1).getTextContent();
            // ProductID and BookID both set mProductId, and whichever comes later in the element
            // wins.
            if (key.equals("ProductID") || key.equals("BookID"))
            {
                mProductId = value;
            } else if (key.equals("MoreBooksLink"))
            {
                mMoreBooksLink = value;
            }
            else if (key.equals("BookID"))
            {
                mProductId = value;
            } else if (key.equals("MoreBooksLinkText"))
            {
                mMoreBooksLinkText = value;
            } else if (key.equals("Name"))
            {
                mName = value;
            } else if (key.equals("WriterID"))
            {
                mWriterID = value;
            } else if (key.equals("WriterName"))
            {
                mWriterName = value;
            } else if (key.equals("NarinatorID"))
            {
                mNarratorID = value;
            } else if (key.equals("NarinatorName"))
            {
                mNarratorName = value;
            } else if (key.equals("PublisherID"))
            {
                mPublisherID = value;
            } else if (key.equals("PublisherName"))
            {
                mPublisherName = value;
            } else if (key.equals("PublishYear"))
            {
                mPublishYear = value;
            } else if (key.equals("Price"))
            {
                mPrice = value;
            } else if (key.equals("Picture"))
            {
                mPictureURL = value;
            } else if (key.equals("ChapterID"))
            {
                mChapterID = value;
            } else if (key.equals("Description"))
            {
                mDescription = value;
            } else if (key.equals("NumberOfFeedbacks"))
            {
                mNumberOfFeedbacks = value;
            } else if (key.equals("PagesQty"))
            {
                mPagesQty = value;
            } else if (key.equals("DirectUrl"))
            {
                mDirectUrl = value;
            } else if (key.equals("inWishList"))
            {
                // Flags like this one are true only for the exact text "1"; any other value,
                // including an empty one, gives false.
                mIsInWishList = value.equals("1");
            } else if (key.equals("Categories"))
            {
                mCategory = value;
            } else if (key.equals("AppStoreProductID"))
            {
                mAppStoreProductID = value;
            } else if (key.equals("AppStoreProductIDForGift"))
            {
                mAppStoreProductIDForGift = value;
            } else if (key.equals("isSubscription"))
            {
                mIsSubscription             = value.equals("1");
                boolean isSubscribed        = mIsSubscription;
                // Parsing a book with this key also rewrites the saved account's subscription flag
                // through AccountManager.
                AccountManager.getInstance().setSubscription(isSubscribed);
            } else if (key.equals("UsingStatus"))
            {
                mBookUsingStatus = value;
                // Only "1" and "9" change a flag here; other values are just stored. A flag set by
                // an earlier parse is not cleared.
                if ("1".equals(value))
                    mBookMustBuy = true;
                else if ("9".equals(value))
                    isListenOnly = true;
            } else if (key.equals("WholeBookDuration"))
            {
                mBookDuration = value;
            } else if (key.equals("SampleFileName"))
            {
                mSampleFile = value;
            } else if (key.equals("Success"))
            {
                mIsSuccess = value.equals("1");
            } else if (key.equals("Description"))
            {
                mDesc = value;
            } else if (key.equals("inLibrary"))
            {
                mInLibrary = value.equals("1");
            } else if (key.equals("ProductType"))
            {
                // isBorrow is never reset here, so a different product type leaves an earlier true
                // in place.
                mProductType = NumberUtils.getIntegerNumber(value);

                //check if product type is borrow book
                if (mProductType == 8)
                    isBorrow = true;
            } else if (key.equals("BookmarkProductID"))
            {
                // Whichever of BookmarkProductID or CurrentTime comes first creates the bookmark,
                // so both values land on one Bookmark.
                if (bookmark == null)
                    bookmark = new Bookmark();

                bookmark.chapterId = value;
            } else if (key.equals("CurrentTime"))
            {
                if (bookmark == null)
                    bookmark = new Bookmark();
                // The value is multiplied by 1000 before it is stored, and values under 15 become
                // 0: "10" gives 0 and "90" gives 90000. A non-numeric value throws
                // NumberFormatException out of parseBook.
                int timeSpan = Integer.parseInt(value);
                if (timeSpan < 15)
                    timeSpan = 0;

                bookmark.timeSpan = timeSpan * 1000;
            } else if (key.equals("CreateDate"))
            {
                mBorrowCreateDate = value;
            } else if (key.equals("ValidTo"))
            {
                mBorrowValidToDate = value;
            } else if (key.equals("UsingStatusDesc"))
            {
                mUsingStatusDesc = value;
            } else if (key.equals("EBookFileName"))
            {
                mEbookFileName = value;
            } else if (key.equals("EBookIsOwned"))
            {
                mEbookIsOwned = value;
            } else if (key.equals("epubPurchaseLink"))
            {
                mEbookPurchaseLink = value;
            } else if (key.equals("AudioBookIsOwned"))
            {
                mAudioBookIsOwned = value;
            } else if (key.equals("LastAuditDate"))
            {
                mLastAuditDate = value;
            }
        }
        // Returns this same object, filled in place, so a caller can chain the call on a new Book.
        return this;
    }
}
