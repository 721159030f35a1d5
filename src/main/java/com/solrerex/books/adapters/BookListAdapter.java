/*
 * Backs a list of books with one row each, built from the shared book row layout. initList copies
 * the given books and, for each downloadable one, picks a download icon from its offline storage
 * state. getView then fills a recycled row from the Book and that icon map. The icon map is
 * computed only in initList, so a download that finishes later keeps its old color until initList
 * runs again. removeBook drops a book from the list but leaves its icon entry in the map.
 */
package com.solrerex.books.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.solrerex.books.R;
import com.solrerex.books.lazylist.ImageLoader;
import com.solrerex.books.models.Book;
import com.solrerex.books.models.OfflineBook;
import com.solrerex.books.utils.OfflineUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BookListAdapter extends BaseAdapter {

    private static final String TAG = "BookListAdapter";

    private static final int ALPHABETICALLY_ASC = 0;
    private static final int ALPHABETICALLY_DESC = 1;
    private static final int DATE_ASC = 2;
    private static final int DATE_DESC = 3;

    /**
     * Text shown when a book has no narrator; read once from resources.
     */
    private final String mNoData;
    /**
     * Currency symbol put before numeric prices.
     */
    private final String mShekelSimbol;

    private LayoutInflater mInflater;
    private List<Book> mBooksList;
    /**
     * Download icon drawable per product id, filled only for downloadable books; a book with no
     * entry gets an invisible icon in getView.
     */
    private Map<String, Integer> mDownResIdMap;

    public BookListAdapter(Context context, List<Book> booksList) {
        initList(booksList);
        mNoData = context.getString(R.string.list_book_item_no_data);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mShekelSimbol = context.getString(R.string.price_nis);
    }

    /**
     * Rebuilds the list and icon map from scratch on each call; a null list leaves the adapter
     * empty but still refreshes the view. The books are copied into a new list, so adding to or
     * removing from the caller's list later does not reach the adapter. Icons are green when an
     * offline copy exists and is complete, yellow when it exists but is unfinished or cannot be
     * read back, and red when nothing is on storage. Duplicate product ids share one map entry,
     * the last one computed.
     */
    public void initList(final List<Book> booksList) {
        mBooksList = new ArrayList<>();
        mDownResIdMap = new HashMap<>();
        if (booksList == null) {
            notifyDataSetChanged();
            return;
        }
        for (Book book : booksList) {
            mBooksList.add(book);
            if (book.isDownloadable()) {
                if (OfflineUtils.isBookOnStorage(book.mProductId)) {
                    OfflineBook offlineBook = OfflineUtils.getBookFromId(book.mProductId);
                    if (offlineBook != null && offlineBook.isDownloadComplete) {
                        mDownResIdMap.put(book.mProductId, R.drawable.list_books_dl_icon_green);
                    } else {
                        mDownResIdMap.put(book.mProductId, R.drawable.list_books_dl_icon_yellow);
                    }
                } else {
                    mDownResIdMap.put(book.mProductId, R.drawable.list_books_dl_icon_red);
                }
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Matches through the list's equals lookup; only a book actually removed triggers a refresh.
     */
    public void removeBook(Book book) {
        if (mBooksList.remove(book)) {
            notifyDataSetChanged();
        }
    }

    /**
     * Caches a row's child views in the row's tag so recycled rows skip the view lookups.
     */
    private class ViewHolder {
        /**
         * will be hidden if book is not free
         */
        public ImageView mCoverFlag;

        public TextView mTitle;

        public TextView mWriter;

        public TextView mYear;

        public TextView mNarrator;

        public TextView mPrice;

        /**
         * set invisible if book is not downloadable, in order to keep layout as it is in all rows
         */
        public ImageView mDown;

        public ImageView mStream;

        public ImageView mEbookIc;

        public ImageView mCover;

    }

    @Override
    public int getCount() {
        return mBooksList.size();
    }

    @Override
    public Book getItem(int position) {
        return mBooksList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A new row is inflated and its views are looked up once; a recycled row reuses the holder
        // stored in its tag.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.list_books_row, parent, false);
            holder = new ViewHolder();
            holder.mCover = convertView.findViewById(R.id.list_book_row_cover);
            holder.mCoverFlag = convertView.findViewById(R.id.list_book_row_cover_flag);
            holder.mTitle = convertView.findViewById(R.id.list_book_row_title);
            holder.mWriter = convertView.findViewById(R.id.list_book_row_writer);
            holder.mYear = convertView.findViewById(R.id.list_book_row_year);
            holder.mNarrator = convertView.findViewById(R.id.list_book_row_narrator);
            holder.mPrice = convertView.findViewById(R.id.list_book_row_price);
            holder.mDown = convertView.findViewById(R.id.list_book_row_dl_icon);
            holder.mStream = convertView.findViewById(R.id.list_book_row_stream_icon);
            holder.mEbookIc = convertView.findViewById(R.id.list_book_row_ebook_icon);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Book book = mBooksList.get(position);
        // A null entry returns the row unbound, so a recycled row keeps whatever it last showed.
        if (book == null) {
            return convertView;
        }

        ImageLoader.displayImage(book.mPictureURL, holder.mCover);

        if (book.isBookFree()) {
            holder.mCoverFlag.setVisibility(View.VISIBLE);
        } else {
            holder.mCoverFlag.setVisibility(View.GONE);
        }

        holder.mTitle.setText(book.mName);
        holder.mWriter.setText(book.mWriterName);

        // when publish date isn't provided, use the current year
        if (book.mPublishYear == null) {
            Calendar calendar = Calendar.getInstance();
            // The fallback is written into the Book itself, so it stays set for later binds and
            // anything else holding that Book.
            book.mPublishYear = "" + calendar.get(Calendar.YEAR);
        }
        holder.mYear.setText(book.mPublishYear);
        if (book.mNarratorName == null) {
            // Likewise stored in the Book, replacing null with the no-data text.
            book.mNarratorName = mNoData;
        }
        holder.mNarrator.setText(book.mNarratorName);
        String price;
        try {
            // A numeric price is prefixed with the currency symbol, e.g. "25" becomes symbol +
            // "25.0" after the float round trip. Anything unparseable, or no price at all, is
            // shown as is.
            price = mShekelSimbol + Float.parseFloat(book.mPrice);
        } catch (NumberFormatException | NullPointerException e) {
            price = book.mPrice;
        }
        holder.mPrice.setText(price);

        // The stream icon shows only when mInLibrary is set; GONE removes its space from the row.
        if (book.mInLibrary) {
            holder.mStream.setVisibility(View.VISIBLE);
        } else {
            holder.mStream.setVisibility(View.GONE);
        }

        // set download status icon if book is downloadable
        Integer downResId = mDownResIdMap.get(book.mProductId);
        if (downResId != null) {
            holder.mDown.setImageResource(downResId);
            holder.mDown.setVisibility(View.VISIBLE);
        } else {
            holder.mDown.setVisibility(View.INVISIBLE);
        }

        // if book borrow time expired - view in faded ui
        convertView.setAlpha((book.isBorrow && !book.checkIfBorrowBookValid()) ? 146.0f / 255.0f : 1.0f);

        // The row returns with alpha rebound as well: about 0.57 (146/255) for an expired borrow
        // and 1 otherwise, so a recycled faded row is restored.
        return convertView;
    }
}
