/*
 * Shows the signed-in user's ebooks in a sortable list and opens a tapped book in the FolioReader
 * EPUB reader. When online, the list comes from the "Ebooks" extra of the starting intent; when
 * offline, it comes from the local database. A tap first starts a server request for the last read
 * position, then opens the EPUB from storage or starts DownloadEpubService and waits for its
 * "download_epub" broadcast before opening. The fields mBook, mEbook and mIsLastPosExists are set
 * when a book is tapped and read later by the receiver, the reader setup and the reader's position
 * callback. The sort dialog reorders eBooksList in place and refreshes the adapter.
 */
package com.solrerex.books;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.folioreader.Config;
import com.folioreader.FolioReader;
import com.folioreader.model.HighLight;
import com.folioreader.model.ReadPosition;
import com.folioreader.model.ReadPositionImpl;
import com.folioreader.util.AppUtil;
import com.folioreader.util.OnHighlightListener;
import com.folioreader.util.ReadPositionListener;
import com.solrerex.books.adapters.EbooksListAdapter;
import com.solrerex.books.adapters.ListSortAdapter;
import com.solrerex.books.db.DbHelper;
import com.solrerex.books.models.Book;
import com.solrerex.books.models.Ebook;
import com.solrerex.books.models.OfflineBook;
import com.solrerex.books.network.EpubManager;
import com.solrerex.books.network.HttpPostFetcher;
import com.solrerex.books.network.ServerException;
import com.solrerex.books.parsers.EpubXmlParser;
import com.solrerex.books.services.DownloadEpubService;
import com.solrerex.books.utils.BooksApp;
import com.solrerex.books.utils.Const;
import com.solrerex.books.utils.DEBUG;
import com.solrerex.books.utils.OfflineUtils;
import com.solrerex.books.utils.ViewUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * Implements the three FolioReader callbacks so the reader can report read positions back to this
 * screen; highlights and reader closing are received but not acted on.
 */
public class EbooksListActivity extends BaseActivity implements OnHighlightListener, ReadPositionListener,
        FolioReader.OnClosedListener {

    private RecyclerView.LayoutManager layoutManager;
    private EbooksListAdapter mAdapter;
    private RecyclerView mBooksRecyclerView;
    /**
     * Backing list of the adapter; sortByOption reorders this same object in place before
     * refreshing the adapter.
     */
    private ArrayList<Book> eBooksList;
    private File epubFile;
    private FolioReader folioReader;
    /**
     * The book tapped last; the download receiver and saveReadPosition act on whatever book this
     * holds when they run.
     */
    private Book mBook;
    private ProgressBar mProgress;
    /**
     * Chooses between updating an existing server position and creating a new one in
     * saveReadPosition, and between the server and an empty position when opening the reader.
     */
    private boolean mIsLastPosExists = false;
    private Ebook mEbook;
    /**
     * The sort dialog; kept in a field so the item click listener inside it can dismiss it.
     */
    private Dialog dialog;
    private TextView mSortListBtn;
    private TextView mEmptyList;
    private TextView mBackTo;
    private TextView mCurrentTab;
    SortOption currentSortOption;
    private ImageView mSearchBtn;
    private ArrayList<SortOption> sortOptions;
    /**
     * Holds the last chosen direction as a string; a repeated click on the same option compares it
     * with SORT_DIRECTION_DESC to decide the flip.
     */
    private String sortDir = SORT_DIRECTION_DESC;
    private DbHelper myDbAdapter;
    private boolean isEpubDownloaded = false;
    private String sortCode = DATE_SORT_CODE;
    // Set option constants
    public static final String SORT_DIRECTION_DESC = "0";
    public static final String SORT_DIRECTION_ASC = "1";
    public static final String ALPHABETHICAL_SORT_CODE = "2";
    public static final String AUTHOR_SORT_CODE = "3";
    public static final String NARRATOR_SORT_CODE = "4";
    public static final String RELEASE_DATE_SORT_CODE = "5";
    public static final String TOP_SELLERS_SORT_CODE = "6";
    /**
     * Shares the value "1" with SORT_DIRECTION_ASC, but codes are matched against SortOption names
     * and directions against SortDirection strings, so the two sets are read in different places.
     */
    public static final String DATE_SORT_CODE = "1";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initViews must run before the list is loaded, because it creates myDbAdapter and looks
        // up the views that setAdapter and the empty-list message use.
        setContentView(R.layout.activity_ebooks_list);
        initViews();
        initMenu(R.drawable.footer_books_focus);
        if (Const.isOnline(this)) {
            try {
                Bundle extras = getIntent().getExtras();
                if (extras != null) {
                    // Unchecked cast of the serialized extra; a value of another type throws, and
                    // the catch below only logs it.
                    eBooksList = (ArrayList<Book>) extras.getSerializable("Ebooks");
                    if (eBooksList != null && eBooksList.size() > 0) {
                        DEBUG.d("booksList.size() from prev activity = " + eBooksList.size());
                        setAdapter();
                    } else {
                        // Shown when the extra is null or empty; when the intent has no extras at
                        // all, neither the list nor this message is shown.
                        mEmptyList.setVisibility(View.VISIBLE);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            getAllEbooksFromLocalStorage();
        }
        mBackTo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        mSortListBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancelable dialog sized to 0.8 of the screen width.
                createMultipleOptionsDialog(true, sortOptions, "מיון רשימה", .8).show();
            }
        });
    }
    @Override
    public void searchOnClick(View view) {
        super.searchOnClick(view);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The click listener can only attach when setAdapter built an adapter, which needs a
        // non-empty list; with an empty list mAdapter stays null and nothing is attached.
        if (mAdapter != null) {
            mAdapter.setOnItemClickListener(new EbooksListAdapter.onItemClickListener() {
                @Override
                public void onItemClickListener(View view, int position, Book book) {
                    mProgress.setVisibility(View.VISIBLE);
                    mBook = book;
                    // Resets mEbook and the flag to a blank position for this book and starts the
                    // server request; the reader uses whatever values they hold at the moment it
                    // opens.
                    getLastPosition(book);
                    // A local file opens at once; otherwise the download service runs and
                    // mDownloadEpubReceiver opens the book when the success broadcast arrives.
                    if (checkIfEpubIsInStorage()) {
                        initReaderAndOpenBook(book);
                    } else {
                        downloadEpubFile();
                    }
                }
            });
        }
    }

    /**
     * Asks the server whether a last read position exists for this user and book. Until the
     * result arrives in a callback and sets mIsLastPosExists and mEbook, they hold a blank Ebook
     * for this book, as they do when offline.
     */
    private void getLastPosition(Book book) {
        mIsLastPosExists = false;
        mEbook = new Ebook();
        mEbook.setmEbookId(book.mProductId);
        if (Const.isOnline(this)) {
            // The request carries the user id and product id; its callbacks run after this method
            // has returned.
            EpubManager.checkIfLastReadPositionExists(mPrefsUtils.getUserId(), book.mProductId, new HttpPostFetcher.StatusListener() {
                @Override
                public void onCompleted(String content) {
                    DEBUG.e("checkIfLastReadPositionExists -> onCompleted -> content = " + content);
                    Ebook ebook = null;
                    try {
                        ebook = new EpubXmlParser().parseEbook(content);
                    } catch (ServerException e) {
                        e.printStackTrace();
                    }
                    // A parse failure leaves ebook null, and then mEbook and the flag keep the
                    // blank Ebook of this book.
                    if (ebook != null) {
                        // A success flag of "1" means a saved position exists, and the parsed
                        // Ebook supplies the chapter, value and date used by
                        // initReaderAndOpenBook.
                        if (ebook.getmIsSuccess().equals("1")) {
                            mIsLastPosExists = true;
                            mEbook = ebook;
                            // The product id is set again so mEbook's id matches the tapped book
                            // whatever the parser filled in.
                            mEbook.setmEbookId(book.mProductId);
                        } else {
                            mIsLastPosExists = false;
                            mEbook = new Ebook();
                            mEbook.setmEbookId(book.mProductId);
                        }
                    }
                }

                @Override
                public void onFailed(int errorCode, Bundle statusData) {
                    DEBUG.e("checkIfLastReadPositionExists -> onFailed -> errorCode = " + errorCode);
                    // Only the flag is reset here; mEbook keeps the blank Ebook set before the
                    // request.
                    mIsLastPosExists = false;
                }
            });
        }
    }
    /**
     * Errors from building or showing the alert that surface as IllegalStateException are only
     * logged.
     */
    public void downEpubErrorAlert() {
        try {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.dialog_error_title)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setMessage(R.string.dialog_epub_down_error_message)
                    .setNeutralButton(R.string.dialog_close, null)
                    .create().show();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }


    private boolean checkIfEpubIsInStorage() {
        boolean isExists = false;
        // The local name is the text after the last '/', e.g. "x/y/book.epub" gives "book.epub"; a
        // name with no '/' gives lastIndexOf -1 and the whole string is used.
        String name = mBook.mEbookFileName.substring(mBook.mEbookFileName.lastIndexOf('/') + 1);
        File file = OfflineUtils.getEbookFromStorage(this, name);
        if (file.exists()) {
            isExists = true;
        }
        return isExists;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // RECEIVER_NOT_EXPORTED, available from API 33, keeps broadcasts from other apps away
            // from this receiver; older versions use the plain overload.
            registerReceiver(mDownloadEpubReceiver, new IntentFilter("download_epub"), Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mDownloadEpubReceiver,new IntentFilter("download_epub"));
        }
    }

    @Override
    protected void onPause() {
        // The receiver listens only while this screen is in front, so a list left in the back
        // stack doesn't handle another screen's download.
        unregisterReceiver(mDownloadEpubReceiver);
        super.onPause();
    }


    @Override
    protected void onDestroy() {
        // Resets FolioReader's shared instance, which holds this activity as its highlight,
        // position and close listener.
        FolioReader.clear();
        super.onDestroy();
    }

    // * when click on book name * \\

    private void downloadEpubFile() {
        // The service gets the same "download_epub" action that the receiver filters on, plus the
        // file URL in "url_epub"; it reports back through the "extra_message_epub" extra.
        mProgress.setVisibility(View.VISIBLE);
        String epubUrl = mBook.mEbookFileName;
        Intent intent = new Intent(this, DownloadEpubService.class);
        intent.setAction("download_epub");
        intent.putExtra("url_epub", epubUrl);
        startService(intent);
    }

    // * if there's no WIFI / Network connection * \\
    private void getAllEbooksFromLocalStorage() {
        // Offline path: the list comes from the rows in the local database instead of the intent.
        eBooksList = myDbAdapter.getData();
        DEBUG.d("booksList size = " + eBooksList.size());
        if (eBooksList != null && eBooksList.size()  > 0 ) {
            setAdapter();
        } else {
            mEmptyList.setVisibility(View.VISIBLE);
        }
    }

    // * receiver of downloading books service   * \\

    private BroadcastReceiver mDownloadEpubReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    // "1" means the download succeeded; any other non-null value shows the error
                    // alert, while a missing extra is ignored and the progress bar stays visible.
                    String isSuccess = extras.getString("extra_message_epub");
                    if (isSuccess != null) {
                        if (isSuccess.equals("1")) {
                            // Records the book as JSON under its product id, skipped when a row
                            // already exists so repeated downloads add no duplicate.
                            if (!myDbAdapter.isEbookExists(mBook.mProductId)) {
                                String ebookJson = EpubManager.conToJson(mBook);
                                myDbAdapter.insertData(mBook.mProductId, ebookJson);
                            } else {
                                DEBUG.e("ebook already exists in db");
                            }
                            isEpubDownloaded = true;
                            // Opens the book tapped last, since the receiver reads mBook at the
                            // time the broadcast arrives.
                            initReaderAndOpenBook(mBook);
                        } else {
                            isEpubDownloaded = false;
                            //ebook wasn't downloaded, show error dialog.
                            mProgress.setVisibility(View.GONE);
                            downEpubErrorAlert();
                        }
                    }
                }
            }
        }
    };

    private void initViews() {
        mSearchBtn = findViewById(R.id.search_button_ebooks_list);
        mEmptyList = findViewById(R.id.list_books_no_items_keyboard_open);
        mBackTo = findViewById(R.id.go_to_audio);
        mBooksRecyclerView = findViewById(R.id.ebooks_recycler_view);
        // Created here so both the offline list load and the download receiver can use it.
        myDbAdapter = new DbHelper(this);
        layoutManager = new LinearLayoutManager(EbooksListActivity.this);
        mBooksRecyclerView.setLayoutManager(layoutManager);
        mProgress = findViewById(R.id.progressbar);
        mSortListBtn = findViewById(R.id.sort_list_btn);
        mCurrentTab = findViewById(R.id.current_tab);
        mCurrentTab.setTextColor(getResources().getColor(R.color.icast_lightblue));
        // Built before any click so the sort button always has a list to show.
        sortOptions = createSortOptionsList();

    }
    /**
     * Only a non-empty list gets an adapter; for null or empty lists mAdapter keeps its previous
     * value.
     */
    private void setAdapter() {
        if (eBooksList != null) {
            if (eBooksList.size() > 0) {
                mAdapter = new EbooksListAdapter(this, eBooksList);
                mBooksRecyclerView.setAdapter(mAdapter);
            }
        }
    }

    // * open ebook if all conditions are met * \\

    private void initReaderAndOpenBook(Book book) {
        // init book
        OfflineBook offlineBook = new OfflineBook(mBook);
        // Built from mBook rather than the parameter; both callers pass mBook or the book just
        // assigned to it, so they match.
        offlineBook.mIsLastEbookExists = true;
        BooksApp.getInstance().setPlayingBook(offlineBook);
        //open ebook
        folioReader = FolioReader.get()
                .setOnHighlightListener(this)
                .setReadPositionListener(this)
                .setOnClosedListener(this);
        // An empty position is kept when online with no saved server position, so the book opens
        // at its start.
        ReadPosition readPosition = new ReadPositionImpl();
        if (mIsLastPosExists) {
            ReadPositionImpl serverPosition = new ReadPositionImpl(mEbook.getmEbookId(), mEbook.getmEbookChapter(),
                    mEbook.ismUsingId(), mEbook.getmEbookValue());
            // A saved server position is compared by date with the one in shared preferences, and
            // the newer one wins.
            readPosition = checkIfServerIsUpdated(serverPosition, new Date(mEbook.getmAudiDate().getTime()));
            DEBUG.d("avner get last read position from server with id: " + readPosition.getBookId());
        } else if (!Const.isOnline(EbooksListActivity.this)) {
            // Offline, the position saved locally by saveReadPosition is used.
            readPosition = mPrefsUtils.getLastPositionFromSp(mBook.mProductId);
            DEBUG.d("avner get last read position from sp with id: " + readPosition.getBookId());
        }
        // The reader's saved config is reused when present, then always limited to vertical
        // scrolling.
        Config config = AppUtil.getSavedConfig(getApplicationContext());
        if (config == null) {
            config = new Config();
        }
        config.setAllowedDirection(Config.AllowedDirection.ONLY_VERTICAL);
        String name = book.mEbookFileName.substring(book.mEbookFileName.lastIndexOf('/') + 1);
        epubFile = OfflineUtils.getEbookFromStorage(this, name);
        // The progress bar is hidden 200 ms later on the main thread, while openBook below runs
        // right away.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mProgress.setVisibility(View.GONE);
            }
        }, 200);
        // Passing true makes this config override the one the reader has saved.
        folioReader.setReadPosition(readPosition)
                .setConfig(config, true)
                .openBook(epubFile.getPath());
    }

    @Override
    public void saveReadPosition(ReadPosition readPosition) {
        // Null positions from the reader are ignored.
        if (readPosition != null) {
            try {
                // An existing server position is updated; without one a new position is created.
                // Offline, either case is stored in shared preferences instead.
                if (mIsLastPosExists) {
                    if (Const.isOnline(EbooksListActivity.this)) {
                        EpubManager.updateLastReadPosition(mPrefsUtils.getUserId(), mEbook.getmEbookId(),
                                readPosition, new HttpPostFetcher.StatusListener() {
                            @Override
                            public void onCompleted(String content) {
                                DEBUG.e("updateLastReadPosition -> onCompleted -> content = " + content);
                            }
                            @Override
                            public void onFailed(int errorCode, Bundle statusData) {
                                DEBUG.e("updateLastReadPosition -> onFailed -> errorCode = " + errorCode);
                            }
                        });
                    } else {
                        DEBUG.d("avner set new lastPos to sp with id: " + mBook.mProductId);
                        mPrefsUtils.saveLastPositionToSp(readPosition, mBook.mProductId);
                        // The save time in epoch milliseconds is what checkIfServerIsUpdated later
                        // compares with the server's date.
                        mPrefsUtils.saveLastPosDateToSp(mBook.mProductId, Calendar.getInstance().getTime().getTime());
                    }
                } else {
                    if (Const.isOnline(EbooksListActivity.this)) {
                        EpubManager.setNewLastReadPosition(mPrefsUtils.getUserId(), mBook.mProductId,
                                readPosition, new HttpPostFetcher.StatusListener() {
                            @Override
                            public void onCompleted(String content) {
                                DEBUG.e("saveReadPosition -> onCompleted -> content = " + content);
                            }
                            @Override
                            public void onFailed(int errorCode, Bundle statusData) {
                                DEBUG.e("saveReadPosition -> onFailed -> errorCode = " + errorCode);
                            }
                        });
                    } else {
                        DEBUG.d("avner set new lastPos to sp with id: " + mBook.mProductId);
                        mPrefsUtils.saveLastPositionToSp(readPosition, mBook.mProductId);
                        mPrefsUtils.saveLastPosDateToSp(mBook.mProductId, Calendar.getInstance().getTime().getTime());
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the shared-preferences position only when its save time is strictly after the server
     * date, e.g. a local time of 2000 ms beats a server time of 1500 ms, while equal times pick
     * the server. Either way it returns a new ReadPositionImpl copy of the chosen position.
     */
    private ReadPosition checkIfServerIsUpdated(ReadPosition readPosition, Date serverBookDate) {
        ReadPositionImpl lastPos = mPrefsUtils.getLastPositionFromSp(mEbook.getmEbookId());
        long lastPosDate = mPrefsUtils.getLastPosDateFromSp(mEbook.getmEbookId());
        final Date spDate = new Date(lastPosDate);
        if (spDate.after(serverBookDate)) {
            DEBUG.d("sp time is the latest");
            return new ReadPositionImpl(lastPos.getBookId(), lastPos.getChapterHref(), lastPos.isUsingId(), lastPos.getValue());
        } else {
            DEBUG.d("server time is the latest");
            return new ReadPositionImpl(readPosition.getBookId(), readPosition.getChapterHref(), readPosition.isUsingId(), readPosition.getValue());
        }
    }

    /**
     * Required by OnHighlightListener; highlights are not handled here.
     */
    @Override
    public void onHighlight(HighLight highlight, HighLight.HighLightAction type) {
    }

    /**
     * Required by OnClosedListener; nothing happens when the reader closes.
     */
    @Override
    public void onFolioReaderClosed() {
    }

    // Refreshes the list shown after it was sorted.
    public void initList(List<Book> list) {
        // Both paths only call notifyDataSetChanged, which rebinds every row after eBooksList was
        // reordered; sortByOption calls this only for a non-empty list, which setAdapter already
        // gave an adapter.
        if (list == null) {
            mAdapter.notifyDataSetChanged();
            return;
        }
        mAdapter.notifyDataSetChanged();
    }

    public void sortOnClick(SortOption so) {
        // Marked chosen before the comparison so the rest of the method treats it as the new
        // selection.
        so.setChosen(true);
        if (currentSortOption != null) {
            // Clicking the same option again flips its direction based on sortDir; a different
            // option keeps its own stored direction and the old one is unmarked.
            if (currentSortOption.equals(so)) {
                //there is a current selected item selected by the user and he selected the same again
                //all we need is to change asc to desc or the opposite e.g. date asc to date desc.
                currentSortOption.setSortDirection(SORT_DIRECTION_DESC.equals(sortDir) ? SortOption.SortDirection.ASC : SortOption.SortDirection.DESC);
            } else {
                currentSortOption.setChosen(false);
            }
        }
        currentSortOption = so;
        // The option's name is its sort code, matched by sortByOption's switch.
        sortCode = currentSortOption.getName();
        currentSortOption.setChosen(true);
        // Saved so the next repeated click on this option knows which way to flip.
        sortDir = currentSortOption.getSortDirection().toString();
        sortByOption(so);
    }
    /**
     * Offers only the alphabetical, author and release-date sorts; each option gets its code and
     * three string resources.
     */
    private ArrayList<SortOption> createSortOptionsList() {
        ArrayList<SortOption> sortOptions = new ArrayList<>();
        sortOptions.add(new SortOption(ALPHABETHICAL_SORT_CODE , getString(R.string.accessibility_list_sort_alphabet), getString(R.string.accessibility_list_sort_alphabet), getString(R.string.accessibility_list_sort_alphabet_inverse)));
        sortOptions.add(new SortOption(AUTHOR_SORT_CODE , getString(R.string.accessibility_list_sort_author), getString(R.string.accessibility_list_sort_author_desc), getString(R.string.accessibility_list_sort_author_asc)));
        sortOptions.add(new SortOption(RELEASE_DATE_SORT_CODE , getString(R.string.accessibility_list_sort_release_date), getString(R.string.accessibility_list_sort_release_date_desc), getString(R.string.accessibility_list_sort_release_date_asc)));
        return sortOptions;
    }
    public void sortByOption(SortOption so) {
        DEBUG.d("sortByOption received: " +  so.getName());
        if(eBooksList != null) {
            if(!eBooksList.isEmpty()) {
                // Each case sorts ascending by one book field with that field's compareTo, then
                // reverses the list when the direction is DESC; Collections.sort is stable, so
                // equal keys keep their order before the reversal.
                switch (so.getName()) {
                    //date order
                    case DATE_SORT_CODE:
                        Collections.sort(eBooksList, new Comparator<Book>() {
                            @Override
                            public int compare(Book book_1, Book book_2) {
                                return (book_1.mBorrowCreateDate.compareTo(book_2.mBorrowCreateDate));
                            }
                        });
                        if (so.getSortDirection().toString().equals(SORT_DIRECTION_DESC)) {
                            Collections.reverse(eBooksList);
                        }
                        initList(eBooksList);
                        break;
                    //Alphabetical order
                    case ALPHABETHICAL_SORT_CODE:
                        Collections.sort(eBooksList, new Comparator<Book>() {
                            @Override
                            public int compare(Book book_1, Book book_2) {
                                return book_1.mName.compareTo(book_2.mName);
                            }
                        });
                        if (so.getSortDirection().toString().equals(SORT_DIRECTION_DESC)) {
                            Collections.reverse(eBooksList);
                        }
                        initList(eBooksList);
                        break;
                    //Author order
                    case AUTHOR_SORT_CODE:
                        Collections.sort(eBooksList, new Comparator<Book>() {
                            @Override
                            public int compare(Book book_1, Book book_2) {
                                return book_1.mWriterName.compareTo(book_2.mWriterName);
                            }
                        });
                        if (so.getSortDirection().toString().equals(SORT_DIRECTION_DESC)) {
                            Collections.reverse(eBooksList);
                        }
                        initList(eBooksList);
                        break;
                    //Release date order
                    case RELEASE_DATE_SORT_CODE:
                        Collections.sort(eBooksList, new Comparator<Book>() {
                            @Override
                            public int compare(Book book_1, Book book_2) {
                                return book_1.mPublishYear.compareTo(book_2.mPublishYear);
                            }
                        });
                        if (so.getSortDirection().toString().equals(SORT_DIRECTION_DESC)) {
                            Collections.reverse(eBooksList);
                        }
                        initList(eBooksList);
                        break;
                    // Codes with no case here, such as the narrator and top-sellers codes, leave
                    // the list unchanged and do not refresh it.
                    default:
                        //nothing
                        break;
                }
            } else {
                // An empty list shows a toast; a null list does nothing.
                Toast.makeText(EbooksListActivity.this, "לא ניתן למיין\nרשימת ספרים ריקה", Toast.LENGTH_SHORT).show();
            }
        }

    }
    /**
     * The dialog's width is dialogWidthFromScreen times the screen width in pixels, e.g. 0.8 ×
     * 1080 gives 864; its height wraps the content.
     */
    public Dialog createMultipleOptionsDialog(final boolean cancelable, final ArrayList<SortOption> options, String MAIN_TITLE_TEXT,
                                              final double dialogWidthFromScreen) {
        // first, check if values array is null
        if (options == null) {
            // A null options list fails at once, before any view is built.
            throw new NullPointerException("When creating a multiple options dialog, values can't be null");
        } else {
            DisplayMetrics displaymetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
            int width = displaymetrics.widthPixels;
            final android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
            //ListView of options
            final ListView valuesListView = new ListView(this);
            valuesListView.setDivider(null);
            ListSortAdapter listSortAdapter = new ListSortAdapter(this, options);
            valuesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // what to do when clicked on a sort option:
                    dialog.dismiss();
                    // Positions index the sortOptions field; the only caller passes that same
                    // list, so they match the adapter's rows.
                    sortOnClick(sortOptions.get(position));

                }
            });
            // Finds the first option marked chosen; when none is, the index ends equal to
            // options.size(), e.g. 3 for three options.
            int chosenIndex = 0;
            for (;chosenIndex< options.size() && !options.get(chosenIndex).isChosen() ; chosenIndex++) {
            }
            Log.d(TAG, "chosenIndex: " + chosenIndex);
            valuesListView.setAdapter(listSortAdapter);
            builder.setView(valuesListView);

            // set the dialog Title
            TextView title = new TextView(this);
            title.setText(MAIN_TITLE_TEXT);
            title.setTextSize(22.0f);
            title.setTypeface(null, Typeface.BOLD);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            title.setPadding(0, ViewUtils.getPxFromDp(this, 12.0f),0,0);
            title.setLayoutParams(params);
            title.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            builder.setCustomTitle(title);

            dialog = builder.create();
            // An effectively final copy is needed because chosenIndex changes in the loop and the
            // anonymous listener below captures this value.
            int finalChosen = chosenIndex;
            Log.d(TAG, "finalChosen: " + finalChosen);
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {

                @Override
                public void onShow(DialogInterface dialogInterface) {
                    // scroll listview to chosen item - currently selected.
                    valuesListView.getViewTreeObserver().addOnGlobalLayoutListener(
                            new ViewTreeObserver.OnGlobalLayoutListener() {
                                @Override
                                public void onGlobalLayout() {
                                    // Ensure you call it only once :
                                    valuesListView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                    valuesListView.setSelection(finalChosen);
                                }
                            });
                    // The window size and background are applied in onShow, once the dialog's
                    // window exists.
                    dialog.getWindow().setLayout((int) (dialogWidthFromScreen * width),
                            WindowManager.LayoutParams.WRAP_CONTENT);
                    dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_bg);
                }
            });

            // Controls whether back or an outside tap can dismiss the dialog.
            dialog.setCancelable(cancelable);

            return dialog;

        }
            
    }


}
