/*
 * Shows the shop as vertical rows, one per gallery item, each holding a BooksGalleryView of that
 * item's books, along with a side drawer that lists the same items. The list comes from
 * CacheObjects under "shopGallery" when present; otherwise GetShopGalleyListTask fetches it and
 * mShopListRunnable fills the views and stores the list in the cache. Tapping a row or a drawer
 * entry opens BookListActivity for that genre. Tapping a book opens BookDetailsActivity. The
 * footer menu highlight is set again on create, after a load and on resume.
 */
package com.solrerex.books;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.solrerex.books.adapters.ShopGalleryRecycalerAdapter;
import com.solrerex.books.cache.CacheObjects;
import com.solrerex.books.models.Book;
import com.solrerex.books.models.ShopGalleryItem;
import com.solrerex.books.models.ShopGalleryList;
import com.solrerex.books.network.GetShopGalleyListTask;
import com.solrerex.books.utils.Const;
import com.solrerex.books.views.BooksGalleryView;

import java.util.List;

public class ShopMainActivity extends BaseActivity {

    private ListView mGalleyListView;

    private ListView mGenreListView;

    private DrawerLayout mDrawerLayout;

    private ImageView mDrawerToggle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.shop_main);

        initMenu(R.drawable.footer_cart_focus);
        mGenreListView = findViewById(R.id.shop_genres_list);

        mDrawerLayout = findViewById(R.id.shop_drawer_layout);
        mDrawerToggle = findViewById(R.id.shop_drawer_toggle);

        // The toggle icon follows the drawer's real state, so it changes whether the drawer was
        // moved by a swipe or by the toggle.
        mDrawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {

            @Override
            public void onDrawerStateChanged(int newState) {
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                mDrawerToggle.setImageResource(R.drawable.drawer_focus);
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                mDrawerToggle.setImageResource(R.drawable.drawer_idle);
            }
        });

        mDrawerToggle.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The genre ListView is the drawer child itself, so it is the view passed to
                // isDrawerOpen, openDrawer and closeDrawer.
                if (mDrawerLayout.isDrawerOpen(mGenreListView)) {
                    mDrawerLayout.closeDrawer(mGenreListView);
                } else {
                    mDrawerLayout.openDrawer(mGenreListView);
                }
            }
        });

        mGalleyListView = findViewById(R.id.shop_gallery_list);
        mGalleyListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ShopGalleryItem item = (ShopGalleryItem) parent.getItemAtPosition(position);
                showList(item);
            }
        });

        // A cached list skips the network; the key must match the one used by put in
        // mShopListRunnable.
        ShopGalleryList galleryItems = (ShopGalleryList) CacheObjects.get("shopGallery");
        if (galleryItems != null) {
            populateGallery(galleryItems);

        } else {
            // The runnable is assigned before the thread starts, so it is already set when
            // ExecuteTask begins.
            mTask = new GetShopGalleyListTask();
            mPostExecute = mShopListRunnable;
            new ExecuteTask().start();
        }

    }

    private void populateGallery(ShopGalleryList galleryItems) {
        // One list feeds both adapters, so the rows and the drawer show the same genres in the
        // same order.
        mGalleyListView.setAdapter(new GalleryListAdapter(galleryItems.mItems));
        populateGenres(galleryItems.mItems);
    }

    private void populateGenres(List<ShopGalleryItem> genres) {
        // ArrayAdapter fills each drawer row with the item's toString() text.
        ArrayAdapter<ShopGalleryItem> arrayAdapter = new ArrayAdapter<ShopGalleryItem>(this, R.layout.item_genre_drawer, genres);
        mGenreListView.setAdapter(arrayAdapter);
        mGenreListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The drawer is closed before navigating, so it is shut when the user comes back.
                mDrawerLayout.closeDrawer(mGenreListView);
                ShopGalleryItem item = (ShopGalleryItem) parent.getItemAtPosition(position);
                showList(item);
            }
        });

    }

    private Runnable mShopListRunnable = new Runnable() {

        @Override
        public void run() {
            ShopGalleryList shopGallery = (ShopGalleryList) mBaseModel;
            // The views are filled before caching, and the cache keeps this same object for later
            // visits.
            populateGallery(shopGallery);
            CacheObjects.put("shopGallery", shopGallery);
            initMenu(R.drawable.footer_cart_focus);
        }
    };

    private void showList(ShopGalleryItem item) {

        // REORDER_TO_FRONT brings an existing BookListActivity forward instead of stacking a new
        // one; the key "list_ype" is read by that screen.
        Intent intent = new Intent(this, BookListActivity.class);
        intent.putExtra("genre_id", item.mID);
        intent.putExtra("genre_name", item.mName);
        intent.putExtra("list_ype", Const.ListType.GENRE);
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
    }

    /**
     * The adapter keeps a reference to the caller's list rather than a copy.
     */
    private class GalleryListAdapter extends BaseAdapter {

        private List<ShopGalleryItem> mItems;

        private GalleryListAdapter(List<ShopGalleryItem> items) {
            super();
            mItems = items;
        }

        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public ShopGalleryItem getItem(int position) {
            return mItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            BooksGalleryView gallery;
            // Setup runs only when a view is created; recycled views keep showMore and padding. A
            // padding of 10 px gives a bottom padding of 15 px.
            if (convertView == null) {
                gallery = new BooksGalleryView(parent.getContext());
                gallery.showMore(true);
                int padding = parent.getResources().getDimensionPixelSize(R.dimen.app_btn_padding);
                gallery.setPadding(0, padding, 0, (int) (1.5 * padding));

            } else {
                gallery = (BooksGalleryView) convertView;
            }
            // Books, listener and title are reset on every bind because a recycled view may still
            // show another row.
            ShopGalleryItem item = getItem(position);
            gallery.setBooks(item.mBooks);
            gallery.setOnItemClickListener(mOnGalleryClick);
            gallery.setTitle(item.mName);
            return gallery;
        }
    };

    /**
     * One listener is shared by every row; only the book's product id is passed on, and the index
     * is not used.
     */
    private ShopGalleryRecycalerAdapter.OnItemClickListener mOnGalleryClick = new ShopGalleryRecycalerAdapter.OnItemClickListener() {

        @Override
        public void onClick(Book book, int index) {
            Intent intent = new Intent(ShopMainActivity.this, BookDetailsActivity.class);
            intent.putExtra("book_id", book.mProductId);

            // SINGLE_TOP reuses BookDetailsActivity when it is already on top instead of creating
            // a duplicate.
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);

        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        initMenu(R.drawable.footer_cart_focus);
    }

}
