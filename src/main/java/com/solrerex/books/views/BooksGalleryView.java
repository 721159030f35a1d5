package com.solrerex.books.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.solrerex.books.R;
import com.solrerex.books.adapters.ShopGalleryRecycalerAdapter;
import com.solrerex.books.lazylist.ImageLoader;
import com.solrerex.books.models.Book;
import com.solrerex.books.models.BookList;
import com.solrerex.books.network.NetworkTask2;

import java.util.ArrayList;
import java.util.List;

/**
 * This class is a very specialized view for books. It includes a list of books
 * and some capabilities to download books list by itself, such as a spinner
 * shown while downloading.
 * <p>
 * It has a title, an optional more button and optional bullets.
 */
public class BooksGalleryView extends LinearLayout {

	public BooksGalleryView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
		// The field is assigned after initView, so nothing in initView may use it; initView uses
		// getContext() instead.
		this.context = context;

		// Attribute indexes follow the order in the BooksGalleryView styleable: 1 sets the more
		// button, 0 is read but its value is discarded, 2 is the title.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.BooksGalleryView);
		showMore(a.getBoolean(1, false));
		a.getBoolean(0, false);
		setTitle(a.getString(2));
		a.recycle();

	}

	public BooksGalleryView(Context context) {
		super(context);
		initView(context);
		this.context = context;
	}

	/** Prepare the view */
	private void initView(Context context) {

		setOrientation(LinearLayout.VERTICAL);

		LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(R.layout.view_gallery, this, // we are the parent
				true);

		// Children never take focus, so the whole gallery behaves as one focus target.
		setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS); // make
																		// sure
																		// not
																		// to
																		// gain
																		// focus

		mTvMore = findViewById(R.id.view_gallery_more);
		mTvTitle = findViewById(R.id.view_gallery_title);
		mListView = findViewById(R.id.view_gallery_list);
		
		// The third argument reverses the layout, so the first book sits at the right edge and the
		// list scrolls from right to left.
		LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, true);
		mListView.setLayoutManager(layoutManager);

		// Starts with an empty adapter so the list can be laid out before any books arrive.
		mRecycalerAdapter = new ShopGalleryRecycalerAdapter(getContext(), null);
		mListView.setAdapter(mRecycalerAdapter);

		mBulletsParent = findViewById(R.id.view_gallery_layout_bullets);
		mSpinner = findViewById(R.id.view_gallery_spinner);

		mBullets = new ArrayList<ImageView>();
		mBullets.add(findViewById(R.id.view_gallery_bullet1));
		mBullets.add(findViewById(R.id.view_gallery_bullet2));
		mBullets.add(findViewById(R.id.view_gallery_bullet3));
	}

	/**
	 * Show or hide the more button
	 * 
	 * @param show
	 *            - true to show the more button
	 */
	public void showMore(boolean show) {
		final int visibility = show ? View.VISIBLE : View.GONE;
		mTvMore.setVisibility(visibility);
	}

	/**
	 * Set the on more click listener
	 * 
	 * @param l
	 *            - the thing to happen on more click
	 */
	public void setOnMoreClickListener(OnClickListener l) {
		mTvMore.setOnClickListener(l);
	}

	/** Show or hide the bullets */
	public void showBullets(boolean show) {
		final int visibility = show ? View.VISIBLE : View.GONE;
		mBulletsParent.setVisibility(visibility);
	}

	/** Sets the title of the view */
	public void setTitle(String title) {
		mTvTitle.setText(title);
	}

	/** Set a click listener for each item of the gallery */
	public void setOnItemClickListener(ShopGalleryRecycalerAdapter.OnItemClickListener listener) {
		// Kept so that setBooks can hand the listener to each new adapter.
		listenerHolder = listener;
		mRecycalerAdapter.setClickListener(listener);
	}

	/**
	 * Get books. The books will be fetched and then the view will update itself
	 * accordingly. A view spinner will be shown until the task is over
	 * 
	 * @param getter
	 *            - the network getter, initialized optional parameters
	 */
	public void getBooks(NetworkTask2 getter) {
		getBooks(getter, null);
	}

	/**
	 * Get books. The books will be fetched and then the view will update itself
	 * accordingly. A view spinner will be shown until the task is over
	 * 
	 * @param getter
	 *            - the network getter, initialized optional parameters
	 * @param tag
	 *            - a tag handed to the downloaded listener
	 */
	public void getBooks(NetworkTask2 getter, Object tag) {
		GetBooksTask task = new GetBooksTask(tag);
		// Runs on the thread pool so several galleries can load at the same time instead of
		// waiting in the serial queue.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getter);
	}

	/**
	 * Sets a list of books on the view, this can also be used instead of get
	 * books
	 * 
	 * @param list
	 *            - the list we want to show
	 */
	public void setBooks(List<Book> list) {
		// A new adapter is built on each call, so the stored item listener has to be set again,
		// otherwise clicks stop after the list is replaced.
		mRecycalerAdapter = new ShopGalleryRecycalerAdapter(getContext(), list);
		mListView.setAdapter(mRecycalerAdapter);
		mRecycalerAdapter.setClickListener(listenerHolder);
	}

	/**
	 * This class is using the getter to get the book list. It runs the getter
	 * and takes the list out of it.
	 */
	private class GetBooksTask extends AsyncTask<NetworkTask2, Void, BookList> {

		Object tag;

		private GetBooksTask(Object tag) {
			super();
			this.tag = tag;
		}

		@Override
		protected void onPreExecute() {
			mSpinner.setVisibility(View.VISIBLE);
		};

		@Override
		protected BookList doInBackground(NetworkTask2... arg0) {
			// get and parse
			try {
				// Only the first getter passed in is used; any failure is logged and turns into a
				// null result.
				return (BookList) arg0[0].getResult(context);
			} catch (Exception e) {
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(BookList result) {
			// The spinner is hidden even when loading failed; in that case the current list stays
			// and the listener is not called.
			mSpinner.setVisibility(View.GONE);

			// Show the list
			if (result != null && result.mIsSuccess) {
				setBooks(result.mBooksList);
				// If needed call the listener
				if (mOnBooksDownloadedListener != null) {
					mOnBooksDownloadedListener.onBookList(result, tag);
				}
			}
		}

	}

	/**
	 * A gallery adapter that keeps its own copy of the list and lights one of three bullets by
	 * position.
	 */
	private class BooksGalleryAdapter extends BaseAdapter {

		/** contains all the books on the list */
		private List<Book> mBooksList;

		private final int THIRD;
		private final int SIXTH;

		public BooksGalleryAdapter(List<Book> list) {
			// init
			mBooksList = new ArrayList<Book>();

			// add the list if exists:
			if (list != null) {
				mBooksList.addAll(list);
			}

			// Worked example: for 10 books THIRD is 3 and SIXTH is 7, so positions 0 to 2 light
			// bullet 0, 3 to 7 bullet 1 and 8 to 9 bullet 2.
			THIRD = (int) (mBooksList.size() * 0.3f);
			SIXTH = (int) (mBooksList.size() * 0.7f);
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
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View gallView = convertView;
			ImageView image;

			// if this is a new view...
			if (gallView == null) {
				LayoutInflater inflater = LayoutInflater.from(getContext());
				// Use the gallery_item layout (it contains only an ImageView).
				gallView = inflater.inflate(R.layout.gallery_item, parent, false);

				// Retrieve the ImageView so we can cache it in its tag...
				image = gallView.findViewById(R.id.gallery_image);
				gallView.setTag(image);
			}
			// Recycled view. Get the ImageView from the tag!
			else {
				image = (ImageView) gallView.getTag();
			}

			// Refresh bullets
			if (position == 3) {
				setBulletToShow(2);
			} else {
				setBulletToShow(position);
			}

			ImageLoader.displayImage(mBooksList.get(position).mPictureURL, image);

			return gallView;
		}

		/**
		 * Set the bullet that need to be shown based on the image that is shown
		 * from the list. lets say that each bullet represents about 1/3 of the list.
		 */
		public void setBulletToShow(int imageNumberInList) {
			final int bulletNumber;

			// first is below 0.3 of the list
			if (imageNumberInList < THIRD) {
				bulletNumber = 0;
			}
			// end is above 0.7 of the list
			else if (imageNumberInList > SIXTH) {
				bulletNumber = 2;
			}
			// middle is the rest
			else {
				bulletNumber = 1;
			}

			// change only if needed
			if (bulletNumber != mBulletShown) {
				mBulletShown = bulletNumber;

				// light up bullet
				mBullets.get(bulletNumber).setImageResource(R.drawable.main_bullet_shelf_selected);
				// The other two bullets are found modulo 3, so exactly one of the three is lit.
				mBullets.get((bulletNumber + 1) % 3).setImageResource(R.drawable.main_bullet_shelf);
				mBullets.get((bulletNumber + 2) % 3).setImageResource(R.drawable.main_bullet_shelf);
			}
		}

	}

	public void setOnBooksDownloadedListener(OnBooksDownloadedListener l) {
		mOnBooksDownloadedListener = l;
	}

	/** Listens for when books are downloaded */
	public interface OnBooksDownloadedListener {
		public void onBookList(BookList bookList, Object tag);
	}

	// //////////// Members ////////////////

	/** The context used by the task */
	private final Context context;

	private OnBooksDownloadedListener mOnBooksDownloadedListener;

	/** Holds the listener for the recycler adapter */
	private ShopGalleryRecycalerAdapter.OnItemClickListener listenerHolder;

	// GUI Members
	private View mTvMore;
	private TextView mTvTitle;
	private RecyclerView mListView;
	private View mBulletsParent;
	private View mSpinner;

	private List<ImageView> mBullets;

	/**
	 * Index of the lit bullet, from 0 to 2.
	 */
	private int mBulletShown;

	/** The adapter for the recycler view ShopGalleryRecycalerAdapter */
	private ShopGalleryRecycalerAdapter mRecycalerAdapter;
}
