/*
 * Shows a RecyclerView list of ebooks in the same row layout as the audiobook list, with the
 * audio-only parts hidden. Each view holder forwards taps to an optional listener along with the
 * row's book. A long press opens a confirmation dialog that deletes the ebook from the database
 * and offline storage and removes its row. The adapter works directly on the list passed in, so
 * deletions also change the caller's list.
 */
package com.solrerex.books.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.solrerex.books.R;
import com.solrerex.books.db.DbHelper;
import com.solrerex.books.lazylist.ImageLoader;
import com.solrerex.books.models.Book;
import com.solrerex.books.utils.BooksApp;
import com.solrerex.books.utils.OfflineUtils;

import java.util.ArrayList;
import java.util.Calendar;

public class EbooksListAdapter extends RecyclerView.Adapter<EbooksListAdapter.EbookViewHolder> {

    private Context mContext;
    private ArrayList<Book> mBooks;
    /**
     * Database helper built on the application instance rather than the given context; used only
     * for deletions.
     */
    private DbHelper myDbAdapter;
    /**
     * Optional; taps are ignored while it is null.
     */
    private onItemClickListener mItemClickListener;

    public EbooksListAdapter(Context context, ArrayList<Book> books) {
        myDbAdapter = new DbHelper(BooksApp.getInstance());
        this.mContext = context;
        this.mBooks = books;
    }

    /**
     * Looks up the row's views once when created and attaches the tap and long-press handlers,
     * which read the adapter position at event time.
     */
    public class EbookViewHolder extends RecyclerView.ViewHolder {

        /**
         * will be hidden if book is not free
         */
        public ImageView mCoverFlag;
        public TextView mTitle;
        public TextView mWriter;
        public TextView mYear;
        public TextView mNarrator;
        public TextView mNarratorTitle;
        public TextView mPrice;
        public ImageView mDown;
        public ImageView mStream;
        public ImageView mEbookIc;
        public ImageView mCover;


        public EbookViewHolder(View itemView) {
            super(itemView);
            mCover = itemView.findViewById(R.id.list_book_row_cover);
            mCoverFlag = itemView.findViewById(R.id.list_book_row_cover_flag);
            mTitle = itemView.findViewById(R.id.list_book_row_title);
            mWriter = itemView.findViewById(R.id.list_book_row_writer);
            mYear = itemView.findViewById(R.id.list_book_row_year);
            mNarrator = itemView.findViewById(R.id.list_book_row_narrator);
            mNarratorTitle = itemView.findViewById(R.id.list_book_row_narrator_title);
            mPrice = itemView.findViewById(R.id.list_book_row_price);
            mDown = itemView.findViewById(R.id.list_book_row_dl_icon);
            mStream = itemView.findViewById(R.id.list_book_row_stream_icon);
            mEbookIc = itemView.findViewById(R.id.list_book_row_ebook_icon);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // getAdapterPosition is NO_POSITION (-1) during layout changes, such as a
                    // removed row's animation; such a tap opens nothing.
                    if (mItemClickListener != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                        mItemClickListener.onItemClickListener(view, getAdapterPosition(), mBooks.get(getAdapterPosition()));
                    }
                }
            });

            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // The position is passed on unchecked; showDeleteDialog handles any it cannot
                    // look up.
                    showDeleteDialog(getAdapterPosition());
                    // The long press is consumed, so the click listener does not fire as well.
                    return true;
                }
            });
        }
    }

    /**
     * Callback given the tapped row view, its adapter position and that row's book.
     */
    public interface onItemClickListener {
        void onItemClickListener(View itemView, int position, Book currentBook);
    }

    public void setOnItemClickListener(onItemClickListener itemClickListener) {
        mItemClickListener = itemClickListener;
    }

    @Override
    public EbookViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated against the parent without attaching, so the parent's layout params apply and
        // RecyclerView adds the row itself.
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_books_row, parent, false);
        return new EbookViewHolder(v);
    }

    @Override
    public void onBindViewHolder(EbookViewHolder holder, int position) {
        // Read on every bind.
        final String shekelSymbol = mContext.getString(R.string.price_nis);

        // Each bind sets every holder view, so a recycled holder keeps nothing from its previous
        // book.
        Book book = mBooks.get(position);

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
            // Written back into the Book, as in the audiobook list.
            book.mPublishYear = "" + calendar.get(Calendar.YEAR);
        }
        holder.mYear.setText(book.mPublishYear);
        // Ebooks show no narrator, so both the label and the value are removed from the layout.
        holder.mNarratorTitle.setVisibility(View.GONE);
        holder.mNarrator.setVisibility(View.GONE);

        String price;
        try {
            // A numeric price such as "25" shows as the symbol followed by "25.0"; other text is
            // shown as is.
            price = shekelSymbol + Float.parseFloat(book.mPrice);
        } catch (NumberFormatException e) {
            price = book.mPrice;
        }
        holder.mPrice.setText(price);

        // Fixed icons on every ebook row: the ebook icon on, the stream icon gone, and the
        // download icon invisible so its space keeps the columns aligned.
        holder.mEbookIc.setVisibility(View.VISIBLE);
        holder.mStream.setVisibility(View.GONE);
        holder.mDown.setVisibility(View.INVISIBLE);
    }

    @Override
    public int getItemCount() {
        return mBooks.size();
    }

    /**
     * Failures building or showing the dialog, for example with a context that can no longer host
     * one or a position no longer in the list, are only logged.
     */
    public void showDeleteDialog(final int position) {

        try {
            // A position outside the list throws here, and the catch below absorbs it before any
            // dialog shows.
            final Book book = mBooks.get(position);
            new AlertDialog.Builder(mContext)
                    .setTitle(R.string.dialog_list_delete_my_title)
                    .setMessage(R.string.dialog_list_delete_my_local_message)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // The book chosen when the dialog opened is looked up again, since the
                            // list may have changed meanwhile; one no longer in it is left alone.
                            int index = mBooks.indexOf(book);
                            if (index != -1) {
                                // The database row goes first, then the offline copy, then the
                                // list row.
                                myDbAdapter.delete(book.mProductId);
                                OfflineUtils.deleteEbook(book.mProductId);

                                mBooks.remove(index);
                                // The removal animates the row out, and the range change rebinds
                                // the rows from index onward so they refresh with their new
                                // positions.
                                notifyItemRemoved(index);
                                notifyItemRangeChanged(index, mBooks.size());
                            }
                        }

                    })
                    .setNegativeButton(R.string.dialog_no, null)
                    .show();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
