package com.solrerex.books.utils;

import android.content.Context;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.solrerex.books.models.Book;
import com.solrerex.books.models.BookList;
import com.solrerex.books.models.OfflineBook;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

/**
 * Static helpers for per-book offline data. Each audio book has its own folder under BOOKS_FOLDER
 * named by product id, and holds a serialized OfflineBook in a file named BOOK_OFFLINE_DATA.
 */
public class OfflineUtils {
    public static final String BOOK_OFFLINE_DATA = "data";
    /**
     * Filled lazily by getBooksFolder; methods that read it directly expect getBooksFolder to have
     * run first in this process.
     */
    public static File BOOKS_FOLDER;
    public static File EBOOKS_FOLDER;
    private final static String TAG = OfflineUtils.class.getSimpleName();

    /**
     * Gets Audio books folder
     *
     * @param context app context
     * @return audio books folder
     */
    public static File getBooksFolder(Context context) {
        if (OfflineUtils.BOOKS_FOLDER == null) {
            // Cached on first call, so a later context never changes the folder. The path is built
            // even when external storage gives a null dir.
            OfflineUtils.BOOKS_FOLDER = new File(context.getExternalFilesDir(null), "Books");
        }

        return OfflineUtils.BOOKS_FOLDER;
    }

    public static File getEbooksFolder(Context context) {
        if (OfflineUtils.EBOOKS_FOLDER == null) {
            OfflineUtils.EBOOKS_FOLDER = new File(context.getFilesDir().getPath());
        }

        return OfflineUtils.EBOOKS_FOLDER;
    }

    /**
     * Gets saved books from folder as List of OfflineBooks.
     *
     * @param fullOnly get all books or only complete ones
     * @return List of locally saved books
     */
    public static BookList getLocalBooks(boolean fullOnly) {
        BookList localBooks = new BookList();
        // Books local data
        localBooks.mBooksList = new ArrayList<>();

        // This assumes getBooksFolder has already set BOOKS_FOLDER. A missing folder yields an
        // empty list rather than null.
        if (BOOKS_FOLDER.exists()) {
            File[] files = BOOKS_FOLDER.listFiles();
            // Every entry is read as a book folder; plain files give a data path that does not
            // exist and are skipped by getBookFromFile.
            for (File file : files) {
                File dataFile = new File(file, BOOK_OFFLINE_DATA); // Path to books data file
                OfflineBook offlineBook = getBookFromFile(dataFile);
                if (offlineBook != null) {
                    if (offlineBook.isBought()) {
                        // With fullOnly false, partly downloaded books are included too;
                        // non-bought books are never listed.
                        boolean wholeBook = offlineBook.isDownloadComplete || !fullOnly;
                        if (wholeBook) {
                            localBooks.mBooksList.add(offlineBook);
                        }
                    }
                }
            }
        }

        return localBooks;
    }

    /**
     * Gets saved books from folder as List of OfflineBooks.
     *
     * @return List of locally saved books
     */
    public static BookList getLocalBooks() {
        return getLocalBooks(true);
    }

    /**
     * Checks if books data file exists in folder.
     *
     * @param productId - file name
     * @return True if book data file is on storage
     */
    public static boolean isBookOnStorage(String productId) {
        return getBookDataFile(productId).exists();
    }

    /**
     * Gets file and converts it to OfflineBook.
     * If inner file is empty or doesn't exists returns new book.
     *
     * @param book bought or non-bought book
     * @return offline book info
     */
    public static OfflineBook getBookFromStorageOrNew(Book book) {
        OfflineBook offlineBook = null;

        // Try to get data from inner Book data file
        if (book.isBought()) {
            offlineBook = OfflineUtils.getBookFromId(book.mProductId);
        }

        // File not exists, set only online data
        if (offlineBook == null) {
            offlineBook = new OfflineBook(book);
            return offlineBook;
        }

        return offlineBook;
    }

    /**
     * Gets saved book from its data file
     *
     * @param productId - used to get books folder
     * @return offline book or null if not exists
     */
    public static OfflineBook getBookFromId(String productId) {
        File dataFile = getBookDataFile(productId);
        return getBookFromFile(dataFile);
    }

    /**
     * Saves current bookmark to offline file, if it exists.
     * If file not exists does nothing.
     *
     * @param offlineBook - special class created for Offline tasks
     */
    public static void saveBookmark(OfflineBook offlineBook) {
        if (offlineBook == null) {
            return;
        }

        // Check if file is on storage
        if (isBookOnStorage(offlineBook.mProductId)) {
            // Get current offline info
            OfflineBook savedOfflineBook = OfflineUtils.getBookFromId(offlineBook.mProductId);
            if (savedOfflineBook == null) {
                return;
            }

            // Save bookmark only
            savedOfflineBook.bookmark = offlineBook.bookmark;
            saveToFile(savedOfflineBook, false);
        }
    }

    /**
     * Saves currently playing book.
     * Used when returning to Player.
     *
     * @param context     to get external cache dir
     * @param offlineBook offline book to save
     * @return True if successfully saved
     */
    public static boolean savePlayingBook(Context context, OfflineBook offlineBook) {
        File playingBookFile = getPlayingBookFile(context);
        // Forced, because the playing-book file is created on first save.
        return saveToFile(offlineBook, true, playingBookFile);
    }

    /**
     * Saves book to file.
     * If file exists or force parameter is true
     *
     * @param offlineBook data to serialize in file
     * @param forceSave   do not check if file exists
     * @return True if saved
     */
    public static boolean saveToFile(OfflineBook offlineBook, boolean forceSave) {
        // Non-bought books are never written to the books folder.
        if (offlineBook.isBought()) {
            File dataFile = getBookDataFile(offlineBook.mProductId);
            return saveToFile(offlineBook, forceSave, dataFile);
        } else {
            return false;
        }
    }

    /**
     * Saves data to specific file
     *
     * @param offlineBook data to serialize in file
     * @param forceSave   do not check if file exist
     * @param file        to save in
     * @return True if saved
     */
    public static boolean saveToFile(OfflineBook offlineBook, boolean forceSave, File file) {
        // Without forceSave only an existing file is overwritten. Any write error is swallowed and
        // reported as false.
        if (file.exists() || forceSave) {
            try (ObjectOutput out = new ObjectOutputStream(new FileOutputStream(file))) {
                out.writeObject(offlineBook);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    /**
     * Deletes a book with given productId.
     *
     * @param productId where files are saved
     * @return True if books all data was deleted
     */
    public static boolean deleteBook(String productId) {
        // Removes the whole book folder, including the data file and any downloaded content.
        return deleteFileRecursively(new File(BOOKS_FOLDER, productId));
    }


    public static boolean deleteEbook(String productId) {
        // Deleting uses the id plus ".epub", while getEbookFromStorage builds the path from the
        // bare id.
        String filename = productId+".epub";
        DEBUG.e("delete Ebook with id: " + filename +" from dir: "+getEbooksFolder(BooksApp.getInstance()));
        File ebookFile = new File(getEbooksFolder(BooksApp.getInstance()), filename);
        if(ebookFile.exists()){
            return ebookFile.delete();
        }

        return false;
    }

    /**
     * Delete file and all of it's inner files recursively.
     *
     * @param file file to delete
     * @return True if all files were deleted
     */
    private static boolean deleteFileRecursively(File file) {
        if (!file.exists()) {
            return false;
        }

        if (file.isDirectory()) {
            // Results of the child deletes are ignored; a failed child makes the final delete of a
            // non-empty folder return false.
            for (File subFile : file.listFiles()) {
                deleteFileRecursively(subFile);
            }
        }

        return file.delete();
    }

    /**
     * Gets the data file of a book, inside the book's own folder.
     *
     * @param productId created from books product id
     * @return data file of the book
     */
    private static File getBookDataFile(String productId) {
        File bookFolder = new File(BOOKS_FOLDER, productId);
        return new File(bookFolder, BOOK_OFFLINE_DATA);
    }

    private static File getPlayingBookFile(Context context) {
        return new File(context.getExternalCacheDir(), "playing_book");
    }

    /**
     * Gets the last played book, saved in the external cache dir.
     *
     * @param context     to access the cache dir
     * @return last played book, or null if not exists
     */
    public static OfflineBook getLastPlayedBook(Context context) {
        return getBookFromFile(getPlayingBookFile(context));
    }

    /**
     * Gets saved state of the book player.
     *
     * @param file file to deserialize
     * @return null if file is empty or not exists
     */
    private static OfflineBook getBookFromFile(File file) {
        OfflineBook offlineBook = null;

        // A missing file gives null. A file that cannot be read or cast is logged and deleted, so
        // the next read also gives null.
        if (file.exists()) {
            try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
                offlineBook = (OfflineBook) in.readObject();
            } catch (Throwable e) {
                FirebaseCrashlytics.getInstance().setCustomKey("BookFile name", file.getName());
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
                // Deleting here keeps a corrupt file from failing on every later read.
                file.delete();
            }
        }

        return offlineBook;
    }

    public static File getEbookFromStorage(Context context, String productId) {
        return new File(getEbooksFolder(context)+"/"+productId);
    }

}
