/*
 * Drives BookListActivity under Robolectric against a local HTTP server started by TestSupport,
 * checking which book ids each list mode shows and where taps and menus lead. Every test starts
 * from the account state that setUp builds: a logged-in user with two purchases and one favorite.
 * Each test opens the screen with an intent whose "list_ype" extra picks the mode. It then waits
 * for the list to fill, because loading happens off the main thread. It reads ids from the adapter
 * items through the shared listView and ids helpers.
 */
package com.solrerex.books;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.solrerex.books.adapters.BookListAdapter;
import com.solrerex.books.models.Book;
import com.solrerex.books.models.OfflineBook;
import com.solrerex.books.models.PurchaseData;
import com.solrerex.books.network.AddDeleteUserFavoriteTask;
import com.solrerex.books.network.AddNewPurchaseTask;
import com.solrerex.books.utils.Const;
import com.solrerex.books.utils.OfflineUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import com.sun.net.httpserver.HttpServer;

import static com.solrerex.books.TestSupport.call;
import static com.solrerex.books.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The list jobs of issue 5 against the backend stand-in: a user registered through the app's
 * login task, who bought books 102 and then 101 and wished for 104.
 */
@RunWith(RobolectricTestRunner.class)
public class BookListActivityTest {

    private HttpServer mServer;
    private Context mContext;

    @Before
    public void setUp() throws Exception {
        // Started before the login and the tasks below, because each of them sends its request to
        // this server.
        mServer = TestSupport.startServer();
        mContext = RuntimeEnvironment.getApplication();
        TestSupport.logIn("reader@example.com", "secret1");
        // Book 102 is bought before 101, yet My books expects 101 first, so the list's order does
        // not follow purchase order.
        call(new AddNewPurchaseTask(mContext, new PurchaseData("{\"productId\":\"book_102\"}"), "3"));
        call(new AddNewPurchaseTask(mContext, new PurchaseData("{\"productId\":\"book_101\"}"), "3"));
        // The wishlist test later expects 104, so with false this call adds the favorite rather
        // than removing it.
        call(new AddDeleteUserFavoriteTask(mContext, "104", false));
    }

    @After
    public void tearDown() {
        // A delay of zero ends the server at once, without waiting for exchanges still in
        // progress.
        mServer.stop(0);
    }

    @Test
    public void myBooksOnlineThenOfflineShowsOnlyDownloaded() throws Exception {
        BookListActivity list = start(new Intent().putExtra("list_ype", Const.ListType.MY_BOOKS));
        // The first assertion is only safe once rows exist, so the test waits for a non-empty
        // count.
        waitFor(() -> listView(list).getCount() > 0);
        assertEquals(List.of("101", "102"), ids(list));

        // Row 0 is book 101. It becomes an OfflineBook marked complete, gets its folder under the
        // books folder, and is saved, which is what the offline My books list reads.
        OfflineBook downloaded = new OfflineBook((Book) listView(list).getItemAtPosition(0));
        downloaded.isDownloadComplete = true;
        new File(OfflineUtils.getBooksFolder(mContext), downloaded.mProductId).mkdirs();
        OfflineUtils.saveToFile(downloaded, true);
        // With no active network the next screen cannot reach the server, so it lists only saved
        // books, and 102, bought but never saved, drops out.
        shadowOf((ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        BookListActivity offline = start(new Intent().putExtra("list_ype", Const.ListType.MY_BOOKS));
        assertEquals(List.of("101"), ids(offline));
    }

    @Test
    public void footerWishSwitchesToWishlist() throws Exception {
        BookListActivity list = start(new Intent().putExtra("list_ype", Const.ListType.MY_BOOKS));
        waitFor(() -> listView(list).getCount() > 0);
        list.findViewById(R.id.footer_button_wish).performClick();
        // The wishlist loads asynchronously after the click, so the wait is on the exact ids
        // rather than on a count that is already non-zero.
        waitFor(() -> ids(list).equals(List.of("104")));
        assertEquals(List.of("104"), ids(list));
    }

    @Test
    public void genreFromShopListsItsBooks() throws Exception {
        BookListActivity list = start(genre());
        waitFor(() -> listView(list).getCount() > 0);
        assertEquals(List.of("102", "104"), ids(list));
        // The title view shows the "genre_name" extra as passed in the intent.
        assertEquals("מתח", ((TextView) list.findViewById(R.id.list_books_title)).getText().toString());
    }

    @Test
    public void searchFindsTwoBooks() throws Exception {
        BookListActivity list = start(new Intent().putExtra("list_ype", Const.ListType.SEARCH));
        search(list, "יואב ברק");
        waitFor(() -> listView(list).getCount() > 0);
        assertEquals(List.of("102", "104"), ids(list));
    }

    @Test
    public void searchFindsNoneShowsNoData() throws Exception {
        BookListActivity list = start(new Intent().putExtra("list_ype", Const.ListType.SEARCH));
        search(list, "אין ספר כזה");
        // An empty result gives no count change to wait on, so the test waits for this empty view
        // to become visible instead.
        View empty = list.findViewById(R.id.list_books_no_items_keyboard_open);
        waitFor(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals(0, listView(list).getCount());
        assertEquals(list.getString(R.string.layout_ebooks_empty), ((TextView) empty).getText().toString());
    }

    @Test
    public void sortByReleaseDateReorders() throws Exception {
        BookListActivity list = start(genre());
        waitFor(() -> listView(list).getCount() > 0);
        assertEquals(List.of("102", "104"), ids(list));
        list.findViewById(R.id.sort_list_btn).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // Item 2 of the sort dialog turns the genre order 102, 104 into 104, 102.
        shadowOf(dialog).clickOnItem(2);
        waitFor(() -> ids(list).equals(List.of("104", "102")));
        assertEquals(List.of("104", "102"), ids(list));
    }

    @Test
    public void tapOpensDetails() throws Exception {
        BookListActivity list = start(genre());
        waitFor(() -> listView(list).getCount() > 0);
        // Position 1 is the second row, book 104, and its id must reach the details screen as
        // "book_id".
        listView(list).performItemClick(null, 1, 0);
        Intent next = shadowOf(list).getNextStartedActivity();
        assertEquals(BookDetailsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("104", next.getStringExtra("book_id"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void ebooksEntryOpensOwnedEbooks() throws Exception {
        BookListActivity list = start(new Intent().putExtra("list_ype", Const.ListType.MY_BOOKS));
        waitFor(() -> listView(list).getCount() > 0);
        list.findViewById(R.id.list_books_ebooks).performClick();
        Intent next = shadowOf(list).getNextStartedActivity();
        assertEquals(EbooksListActivity.class.getName(), next.getComponent().getClassName());
        // Of the two bought books only 102 arrives in the "Ebooks" extra, so the entry passes a
        // subset of My books.
        ArrayList<Book> ebooks = (ArrayList<Book>) next.getSerializableExtra("Ebooks");
        assertEquals(1, ebooks.size());
        assertEquals("102", ebooks.get(0).mProductId);
    }

    /**
     * Genre "1" is the one these tests expect to list books 102 and 104.
     */
    private static Intent genre() {
        return new Intent().putExtra("genre_id", "1").putExtra("genre_name", "מתח")
                .putExtra("list_ype", Const.ListType.GENRE);
    }

    private static BookListActivity start(Intent intent) {
        return TestSupport.start(BookListActivity.class, intent);
    }

    private static void search(BookListActivity list, String text) {
        ((EditText) list.findViewById(R.id.list_books_search_et)).setText(text);
        list.findViewById(R.id.list_books_search_go).performClick();
    }

    private static ListView listView(BookListActivity list) {
        return (ListView) list.findViewById(R.id.list_books_list);
    }

    /**
     * Walks the adapter's items by position, so it covers every item and not only the rows on
     * screen.
     */
    private static List<String> ids(BookListActivity list) {
        List<String> ids = new ArrayList<>();
        ListView books = listView(list);
        for (int i = 0; i < books.getCount(); i++) {
            ids.add(((Book) books.getItemAtPosition(i)).mProductId);
        }
        return ids;
    }

    @Test
    public void rowOfABookWithNoPriceIsDrawnWithoutIt() {
        Book book = new Book();
        book.mProductId = "109";
        // A Book built locally with only an id and no price; the adapter must still draw the row
        // and leave the price text empty.
        BookListAdapter adapter = new BookListAdapter(mContext, List.of(book));
        View row = adapter.getView(0, null, new ListView(mContext));
        assertEquals("", ((TextView) row.findViewById(R.id.list_book_row_price)).getText().toString());
    }
}
