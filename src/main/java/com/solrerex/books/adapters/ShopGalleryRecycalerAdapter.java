/*
 * Feeds a RecyclerView gallery of book covers. The adapter keeps its own copy of the book list,
 * which addBooks replaces as a whole, and it inflates each cell from a layout. On bind it loads
 * the cover through ImageLoader and routes taps on the cover frame to the listener given to
 * setClickListener.
 */
package com.solrerex.books.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.solrerex.books.R;
import com.solrerex.books.lazylist.ImageLoader;
import com.solrerex.books.models.Book;

import java.util.ArrayList;
import java.util.List;

public class ShopGalleryRecycalerAdapter extends RecyclerView.Adapter<ShopGalleryRecycalerAdapter.MyViewHolder> {

    private List<Book> mBooksList = new ArrayList<>();
    private OnItemClickListener clickListener;

    /**
     * The context argument is not stored; the books are copied, so later changes to the caller's
     * list don't reach the adapter.
     */
    public ShopGalleryRecycalerAdapter(Context activity, List<Book> list) {
        if (list != null)
            mBooksList.addAll(list);
    }

    public void setClickListener(OnItemClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void addBooks(List<Book> booksList) {
        if (mBooksList != null) {
            // The adapter's own list is emptied in place; the caller's list is never kept.
            mBooksList.clear();
        }
        // The books are copied, as the constructor does, and a null list leaves the gallery empty.
        if (booksList != null)
            mBooksList.addAll(booksList);
        notifyDataSetChanged();
    }


    public class MyViewHolder extends RecyclerView.ViewHolder {
        public ImageView iv;
        public FrameLayout imageLayout;

        public MyViewHolder(View view) {
            super(view);
            iv = view.findViewById(R.id.gallery_image);
            imageLayout = view.findViewById(R.id.gallery_image_layout);
        }
    }


    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.gallery_item, parent, false);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
        Book book = mBooksList.get(position);

        // The listener captures the book and position as they were at bind time. setClickListener
        // must have been called before a cover is tapped, because clickListener is used without a
        // check.
        holder.imageLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clickListener.onClick(book, position);
            }
        });
        // The book name becomes the frame's content description, which screen readers announce.
        holder.imageLayout.setContentDescription(book.mName);

        // ImageLoader shows the stub first, so a recycled cell never keeps the previous book's
        // cover while the new one loads.
        ImageLoader.displayImage(book.mPictureURL, holder.iv);
    }

    @Override
    public int getItemCount() {
        if (mBooksList != null)
            return mBooksList.size();

        return 0;
    }

    public interface OnItemClickListener {
        void onClick(Book book, int position);
    }
}
