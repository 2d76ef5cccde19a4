/*
 * Caches fetched news items in a one-table SQLite database so later cards can be filled without
 * fetching. A single shared helper is handed out by getInstance. saveNews replaces every stored
 * row with the given list, and loadNews reads all rows back as NewsItem objects. There is no ORDER
 * BY, so rows come back in whatever order the query returns.
 */
package com.calldorado.android.ui.CardViews;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.calldorado.android.DebugLog;

import java.util.ArrayList;
import java.util.List;

public final class NewsDbHelper extends SQLiteOpenHelper {
    /**
     * Created lazily under the class lock in getInstance; every caller shares this helper.
     */
    private static NewsDbHelper instance;

    private NewsDbHelper(Context context) {
        super(context, "cdonewsdb", null, 1);
    }

    public static synchronized NewsDbHelper getInstance(Context context) {
        if (instance == null) {
            instance = new NewsDbHelper(context);
        }
        return instance;
    }

    @Override
    public final void onCreate(SQLiteDatabase db) {

        // There is no key or uniqueness, so duplicate items are kept as separate rows.
        db.execSQL("CREATE TABLE tbl_news (news_title TEXT, news_description INTEGER, news_publisher TEXT, news_date TEXT, news_link TEXT)");

    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion,
                                int newVersion) {

    }

    /**
     * Deletes all rows and inserts one per item inside one transaction. On SQLException,
     * setTransactionSuccessful is skipped, so endTransaction rolls back the delete and the
     * inserts, and false is returned. An empty list leaves the table empty. A null list throws
     * NullPointerException, which is not caught here, and the finally block still rolls back.
     */
    public final boolean saveNews(List<NewsItem> feeds) {

        ContentValues cv = null;
        Boolean didSucceed = true;
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            db.delete("tbl_news", null, null);
            for (NewsItem f : feeds) {

                cv = new ContentValues();
                cv.put("news_title", f.title);
                cv.put("news_description", f.description);

                cv.put("news_date", f.date);
                cv.put("news_link", f.link);
                cv.put("news_publisher", f.publisher);
                db.insert("tbl_news", null, cv);
            }

            db.setTransactionSuccessful();
        } catch (SQLException e) {
            didSucceed = false;
            DebugLog.log("NewsCardDBHelper", "sql ex " + e);
        } finally {
            db.endTransaction();
        }
        // The helper is a shared singleton, so the connection is left open for other users.
        return didSucceed;
    }

    /**
     * Column indexes are looked up once by name before the loop; an empty table gives an empty
     * list.
     */
    public final List<NewsItem> loadNews() {

        List<NewsItem> newsFeeds = new ArrayList<NewsItem>();
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM tbl_news", null);
        NewsItem feedModel = null;

        int mTitle = cursor.getColumnIndex("news_title");
        int mDate = cursor.getColumnIndex("news_date");
        int mDescription = cursor.getColumnIndex("news_description");
        int mLink = cursor.getColumnIndex("news_link");
        int mPublisher = cursor.getColumnIndex("news_publisher");

        if (cursor.moveToFirst()) {

            do {

                String title = cursor.getString(mTitle);
                DebugLog.log("NewsCardDBHelper", "title " + title);

                String date = cursor.getString(mDate);
                String description = cursor.getString(mDescription);
                String link = cursor.getString(mLink);
                String publisher = cursor.getString(mPublisher);
                feedModel = new NewsItem();
                feedModel.description = description;
                feedModel.link = link;
                feedModel.date = date;
                feedModel.publisher = publisher;
                feedModel.title = title;

                newsFeeds.add(feedModel);
            } while (cursor.moveToNext());
        }
        cursor.close();

        return newsFeeds;

    }
}
