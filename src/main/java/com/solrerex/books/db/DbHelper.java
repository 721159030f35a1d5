/*
 * Stores downloaded ebooks as rows of an id and a JSON string in one SQLite table. DbHelper opens
 * the database through its nested SQLiteOpenHelper, which creates the table on first use and drops
 * and recreates it when the version rises. Callers insert rows, test whether an id exists, delete
 * by id, or read every row back into Book objects by parsing the stored JSON with EpubManager.
 */
package com.solrerex.books.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.solrerex.books.models.Book;
import com.solrerex.books.network.EpubManager;
import com.solrerex.books.utils.DEBUG;

import java.util.ArrayList;

public class DbHelper
{
    private myDbHelper myHelper;

    public DbHelper(Context context)
    {
        myHelper = new myDbHelper(context);
    }

    // put new ebook row into DB
    public long insertData(String id, String json)
    {
        // insert returns the new row id, or -1 if the insert fails. Nothing checks for an existing
        // row, so inserting the same id twice stores two rows; isEbookExists lets callers check
        // first.
        SQLiteDatabase db = myHelper.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(myDbHelper.EBOOK_ID, id);
        contentValues.put(myDbHelper.EBOOK_JSON, json);
        return db.insert(myDbHelper.TABLE_NAME, null, contentValues);
    }

    // get data from DB
    public ArrayList<Book> getData()
    {
        ArrayList<Book> bookList = new ArrayList<>();
        SQLiteDatabase db = myHelper.getWritableDatabase();
        String[] columns = {myDbHelper.UID, myDbHelper.EBOOK_ID, myDbHelper.EBOOK_JSON};
        // The query has no filter and no ordering, so every row is read.
        Cursor cursor = db.query(myDbHelper.TABLE_NAME, columns, null, null, null, null, null);
        while (cursor.moveToNext())
        {
            int cid = cursor.getColumnIndex(myDbHelper.EBOOK_JSON);
            String json = cursor.getString(cid);
            Book book = EpubManager.getObjFromJson(json);
            // Rows for which getObjFromJson returns null are skipped, so the list can be shorter
            // than the table.
            if (book != null)
                bookList.add(book);
        }
        cursor.close();

        return bookList;
    }

    // check if ebook exists
    public boolean isEbookExists(String bookId)
    {
        SQLiteDatabase db = myHelper.getWritableDatabase();
        String selectQuery = "SELECT * FROM " + myDbHelper.TABLE_NAME + " WHERE "
                + myDbHelper.EBOOK_ID + " =?";

        Cursor cursor = db.rawQuery(selectQuery, new String[]{bookId});
        // moveToFirst is true only when at least one row has this id.
        boolean check = cursor.moveToFirst();

        cursor.close();
        // Later calls still work after this close, because getWritableDatabase reopens a closed
        // database.
        db.close();
        return check;
    }



    // delete data from DB
    public int delete(String ebookId)
    {
        SQLiteDatabase db = myHelper.getWritableDatabase();
        String[] whereArgs = {ebookId};
        // Returns the number of rows removed; every row with the id is deleted, duplicates
        // included.
        return db.delete(myDbHelper.TABLE_NAME, myDbHelper.EBOOK_ID + " = ?", whereArgs);
    }

    static class myDbHelper extends SQLiteOpenHelper
    {
        private static final String DATABASE_NAME = "myDatabase";
        private static final String TABLE_NAME = "myTable";
        private static final String UID = "_id";
        private static final String EBOOK_ID = "ebook_id";
        private static final String EBOOK_JSON = "ebook_json";
        private static final int DATABASE_Version = 1;
        /**
         * UID is the AUTOINCREMENT key. SQLite does not enforce VARCHAR lengths, so longer JSON is
         * still stored whole.
         */
        private static final String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME +
                " (" + UID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + EBOOK_ID + " VARCHAR(255) ,"
                + EBOOK_JSON + " VARCHAR(225));";
        private static final String DROP_TABLE = "DROP TABLE IF EXISTS " + TABLE_NAME;
        private Context context;

        public myDbHelper(Context context)
        {
            super(context, DATABASE_NAME, null, DATABASE_Version);
            this.context = context;
        }

        @Override
        public void onCreate(SQLiteDatabase db)
        {
            try
            {

                DEBUG.d("onCreate db");
                db.execSQL(CREATE_TABLE);
            } catch (Exception e)
            {
                DEBUG.e("onCreate db error");
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {
            try
            {
                DEBUG.d("onUpgrade db");

                // An upgrade drops the table and every stored row before recreating it empty.
                db.execSQL(DROP_TABLE);
                onCreate(db);
            } catch (Exception e)
            {
                DEBUG.e("onUpgrade db error");

                e.printStackTrace();
            }
        }

    }
}
