/*
 * Shows one list of books chosen by the ListType in the intent: the user's library, the wishlist,
 * a genre, or search results. initList sets the title, the footer icon and which of the ebooks,
 * search and sort controls are visible, then loadList builds the network task for the type and
 * runs it through the base activity's ExecuteTask, with mListRunnable taking the reply. mBooks is
 * the one list the adapter shows; page 0 replaces it and later pages append to it. In gift mode
 * the menu is left out and the book chosen in details is passed back to the caller.
 */
package com.solrerex.books;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.solrerex.books.adapters.BookListAdapter;
import com.solrerex.books.adapters.ListSortAdapter;
import com.solrerex.books.models.Book;
import com.solrerex.books.models.BookList;
import com.solrerex.books.models.OfflineBook;
import com.solrerex.books.network.GetByCategoryTask;
import com.solrerex.books.network.GetUserFavoritesTask;
import com.solrerex.books.network.GetUserLibraryTask;
import com.solrerex.books.network.SearchTask;
import com.solrerex.books.utils.AnalyticsUtils;
import com.solrerex.books.utils.BooksApp;
import com.solrerex.books.utils.Const;
import com.solrerex.books.utils.Const.ListType;
import com.solrerex.books.utils.NumberUtils;
import com.solrerex.books.utils.OfflineUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * My books, wishlist, genre and search lists. Genre and search replies come in pages, the next
 * one is fetched when the last row shows.
 */
public class BookListActivity extends BaseActivity {

    /**
     * Request code for the details screen opened in gift mode.
     */
    private static final int REQ_GIFT = 7;

    private ListType mListType;
    private String mGenreId;
    private String mGenreName;
    private String mSearchText;
    /**
     * Page last asked for; 0 is the first.
     */
    private int mPage;
    /**
     * Taken from each reply's mIsNextPage; initList clears it so a new list can't page on from the
     * old one.
     */
    private boolean mHasNextPage;
    /**
     * Keeps onScroll from asking for the next page again while one is loading.
     */
    private boolean mLoading;

    /**
     * Handed to the adapter and refilled in place rather than replaced.
     */
    private final ArrayList<Book> mBooks = new ArrayList<>();
    private BookListAdapter mAdapter;
    private ArrayList<SortOption> mSortOptions;
    /**
     * Chosen sort; null means the default, by date descending, as loadList sends it.
     */
    private SortOption mSortOption;

    private TextView mTitle;
    private TextView mEmpty;
    private View mSortBtn;
    private View mEbooksBtn;
    private View mSearchLayout;
    private EditText mSearchEt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_book_list);
        // Read before initMenu below, which gift mode skips.
        mIsgift = getIntent().getBooleanExtra("is_gift", false);
        mTitle = findViewById(R.id.list_books_title);
        mEmpty = findViewById(R.id.list_books_no_items_keyboard_open);
        mSortBtn = findViewById(R.id.sort_list_btn);
        mEbooksBtn = findViewById(R.id.list_books_ebooks);
        mSearchLayout = findViewById(R.id.list_books_search_layout);
        mSearchEt = findViewById(R.id.list_books_search_et);

        // Three sort choices, each carrying the labels for both of its directions.
        mSortOptions = new ArrayList<>();
        mSortOptions.add(new SortOption(EbooksListActivity.ALPHABETHICAL_SORT_CODE, getString(R.string.accessibility_list_sort_alphabet), getString(R.string.accessibility_list_sort_alphabet), getString(R.string.accessibility_list_sort_alphabet_inverse)));
        mSortOptions.add(new SortOption(EbooksListActivity.AUTHOR_SORT_CODE, getString(R.string.accessibility_list_sort_author), getString(R.string.accessibility_list_sort_author_desc), getString(R.string.accessibility_list_sort_author_asc)));
        mSortOptions.add(new SortOption(EbooksListActivity.RELEASE_DATE_SORT_CODE, getString(R.string.accessibility_list_sort_release_date), getString(R.string.accessibility_list_sort_release_date_desc), getString(R.string.accessibility_list_sort_release_date_asc)));

        mAdapter = new BookListAdapter(this, mBooks);
        ListView listView = findViewById(R.id.list_books_list);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openBook(mAdapter.getItem(position));
            }
        });
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int first, int visible, int total) {
                // Fires when the last row is visible: rows 10 to 19 of 20 give 10 + 10 >= 20.
                // total > 0 keeps an empty list from asking for a page.
                if (mHasNextPage && !mLoading && total > 0 && first + visible >= total) {
                    loadList(mPage + 1);
                }
            }
        });

        if (!mIsgift) {
            initMenu(R.drawable.footer_books_focus);
        }
        readIntent();
        initList();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // The new intent is stored so readIntent reads its extras, and the list is built again for
        // them.
        super.onNewIntent(intent);
        setIntent(intent);
        readIntent();
        initList();
    }

    private void readIntent() {
        Intent intent = getIntent();
        mListType = (ListType) intent.getSerializableExtra("list_ype");
        mGenreId = intent.getStringExtra("genre_id");
        mGenreName = intent.getStringExtra("genre_name");
        // A missing genre name falls back to the category header kept in the app.
        if (mGenreName == null) {
            mGenreName = BooksApp.getInstance().openCategoryHeader;
        }
    }

    @Override
    protected void refreshList(ListType listType) {
        mListType = listType;
        initList();
    }

    /**
     * Genre lists and any other type not named below fall to default, showing the genre name with
     * the cart footer icon.
     */
    private void initList() {
        int draw = R.drawable.footer_cart_focus;
        switch (mListType) {
            case MY_BOOKS:
                mTitle.setText(R.string.booklist_title_my);
                draw = R.drawable.footer_books_focus;
                break;
            case WISH:
                mTitle.setText(R.string.booklist_title_wish);
                draw = R.drawable.footer_wishlist_focus;
                break;
            case SEARCH:
                mTitle.setText(R.string.booklist_title_search);
                break;
            default:
                mTitle.setText(mGenreName);
        }
        if (!mIsgift) {
            setMenuDrawable(draw);
        }
        // Tracks the screen under the list type and the genre id as a number.
        AnalyticsUtils.trackScreen(AnalyticsUtils.getScreenName(mListType, NumberUtils.getIntegerNumber(mGenreId)));
        mEbooksBtn.setVisibility(mListType == ListType.MY_BOOKS ? View.VISIBLE : View.GONE);
        mSearchLayout.setVisibility(mListType == ListType.SEARCH ? View.VISIBLE : View.GONE);
        mSortBtn.setVisibility(mListType == ListType.SEARCH ? View.GONE : View.VISIBLE);
        // Cleared before any load, so onScroll can't fetch a further page of the previous list.
        mHasNextPage = false;
        // Search starts empty and waits for doSearchOnClick; the other types load their first page
        // at once.
        if (mListType == ListType.SEARCH) {
            mSearchText = null;
            mSearchEt.setText(null);
            mBooks.clear();
            mAdapter.initList(mBooks);
            mEmpty.setVisibility(View.GONE);
        } else {
            loadList(0);
        }
    }

    /**
     * Sort code and direction go to the library, wishlist and genre tasks; search gets only the
     * page and text, and the library and wishlist tasks get no page number.
     */
    private void loadList(int page) {
        mPage = page;
        String sortCode = mSortOption == null ? EbooksListActivity.DATE_SORT_CODE : mSortOption.getName();
        String sortDir = mSortOption == null ? EbooksListActivity.SORT_DIRECTION_DESC : mSortOption.getSortDirection().toString();
        switch (mListType) {
            case MY_BOOKS:
                // Offline, My books shows the downloaded books and starts no task.
                if (!Const.isOnline(this)) {
                    showBooks(OfflineUtils.getLocalBooks().mBooksList);
                    return;
                }
                mTask = new GetUserLibraryTask(this, sortCode, sortDir);
                break;
            case WISH:
                mTask = new GetUserFavoritesTask(this, sortCode, sortDir);
                break;
            case SEARCH:
                mTask = new SearchTask(this, page, mSearchText);
                break;
            default:
                mTask = new GetByCategoryTask(this, page, NumberUtils.getIntegerNumber(mGenreId), sortCode, sortDir);
        }
        // Set before the task starts and cleared in mListRunnable; mPostExecute names the runnable
        // that gets the reply.
        mLoading = true;
        mPostExecute = mListRunnable;
        new ExecuteTask().start();
    }

    /**
     * Runs with the reply in mBaseModel. Page 0 replaces the list and sets the empty label; later
     * pages only append and leave the label as it is.
     */
    private Runnable mListRunnable = new Runnable() {

        @Override
        public void run() {
            BookList list = (BookList) mBaseModel;
            if (mPage > 0) {
                mBooks.addAll(list.mBooksList);
                mAdapter.initList(mBooks);
            } else {
                showBooks(list.mBooksList);
            }
            mHasNextPage = list.mIsNextPage;
            mLoading = false;
        }
    };

    /**
     * Replaces the shown books and shows the empty label only when none are left.
     */
    private void showBooks(List<Book> books) {
        mBooks.clear();
        mBooks.addAll(books);
        mAdapter.initList(mBooks);
        mEmpty.setVisibility(mBooks.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * Offline My books falls back to the downloaded books instead of the network dialog, whose
     * button would open this list again.
     */
    @Override
    protected void onNetworkError() {
        // Only My books falls back to the local books here; other lists take the base activity's
        // handling.
        if (mListType == ListType.MY_BOOKS) {
            showBooks(OfflineUtils.getLocalBooks().mBooksList);
        } else {
            super.onNetworkError();
        }
    }

    /**
     * Blank text is ignored; a new search starts at page 0 and replaces the earlier results.
     */
    public void doSearchOnClick(View view) {
        String text = mSearchEt.getText().toString().trim();
        if (TextUtils.isEmpty(text)) {
            return;
        }
        mSearchText = text;
        loadList(0);
    }

    /**
     * Picking the current option flips its direction; picking another marks it chosen, unmarks the
     * old one, and keeps the new one's own direction. Either way the list reloads from page 0.
     */
    public void sortOnClick(View view) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.booklist_sort_title)
                .setAdapter(new ListSortAdapter(this, mSortOptions), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SortOption so = mSortOptions.get(which);
                        if (so.equals(mSortOption)) {
                            so.setSortDirection(so.getSortDirection() == SortOption.SortDirection.DESC ? SortOption.SortDirection.ASC : SortOption.SortDirection.DESC);
                        } else {
                            if (mSortOption != null) {
                                mSortOption.setChosen(false);
                            }
                            so.setChosen(true);
                            mSortOption = so;
                        }
                        loadList(0);
                    }
                })
                .show();
    }

    /**
     * Only books whose mEbookIsOwned is "1", and only those loaded so far, go to the ebooks list.
     */
    public void ebooksOnClick(View view) {
        ArrayList<Book> ebooks = new ArrayList<>();
        for (Book book : mBooks) {
            if ("1".equals(book.mEbookIsOwned)) {
                ebooks.add(book);
            }
        }
        startActivity(new Intent(this, EbooksListActivity.class).putExtra("Ebooks", ebooks));
    }

    private void openBook(Book book) {
        // Offline, details can't load: a book stored on the device opens in the player.
        OfflineBook stored = Const.isOnline(this) ? null : OfflineUtils.getBookFromId(book.mProductId);
        if (stored != null) {
            startActivity(new Intent(this, PlayerActivity.class).putExtra("book", stored));
            return;
        }
        // Online, or offline with no stored copy, the details screen opens.
        Intent intent = new Intent(this, BookDetailsActivity.class);
        intent.putExtra("book_id", book.mProductId);
        // Gift mode waits for a result so onActivityResult can pass the chosen book on.
        if (mIsgift) {
            intent.putExtra("is_gift", true);
            startActivityForResult(intent, REQ_GIFT);
        } else {
            // SINGLE_TOP reuses a details screen already on top instead of stacking another.
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        }
    }

    /**
     * In gift mode the book chosen in details goes back to whoever opened this list.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQ_GIFT && resultCode == RESULT_OK) {
            setResult(RESULT_OK, data);
            finish();
        }
    }
}
