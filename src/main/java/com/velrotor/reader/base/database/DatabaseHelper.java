/*
 * Keeps issues in SQLite: one catalog row per customer and catalog_id pair, and any number of
 * section and article rows tagged with the same pair. getInstance hands out one helper bound to
 * the current application context. Each read method runs one query and maps every cursor row into
 * a model object, and storeCatalog rewrites an issue's rows in a single transaction. Sections and
 * articles are always selected, deleted and inserted through that pair.
 */
package com.velrotor.reader.base.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.velrotor.reader.Application;
import com.velrotor.reader.base.model.Article;
import com.velrotor.reader.base.model.Catalog;
import com.velrotor.reader.base.model.Section;

import java.util.ArrayList;
import java.util.List;

/**
 * The reader's database of issues (catalogs) with their sections and articles.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String NAME = "reader.db";
    private static final int VERSION = 1;

    private static DatabaseHelper instance;
    private final Context context;

    private DatabaseHelper(Context context) {
        super(context, NAME, null, VERSION);
        this.context = context;
    }

    /**
     * One helper for the application that runs now.
     */
    public static synchronized DatabaseHelper getInstance() {
        // The helper is rebuilt whenever the application object differs, by reference, from the
        // one it was made with; otherwise every caller shares one helper and so one open database.
        if (instance == null || instance.context != Application.getAppContext()) {
            instance = new DatabaseHelper(Application.getAppContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Only catalog has a primary key; section and article rows have no key of their own, which
        // is why storeCatalog deletes an issue's old rows before inserting new ones.
        db.execSQL("CREATE TABLE catalog (customer TEXT NOT NULL, catalog_id INTEGER NOT NULL,"
                + " publication_name TEXT, publication_date TEXT, folder TEXT, downloaded INTEGER NOT NULL DEFAULT 0,"
                + " PRIMARY KEY (customer, catalog_id))");
        db.execSQL("CREATE TABLE section (customer TEXT NOT NULL, catalog_id INTEGER NOT NULL, title TEXT,"
                + " first_page INTEGER NOT NULL, last_page INTEGER NOT NULL)");
        db.execSQL("CREATE TABLE article (customer TEXT NOT NULL, catalog_id INTEGER NOT NULL,"
                + " article_id INTEGER NOT NULL, page INTEGER NOT NULL, title TEXT, text TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public Catalog getCatalog(String customer, int catalogId) {
        // The primary key allows at most one match, so the first row is the only one, and no match
        // gives null.
        List<Catalog> catalogs = queryCatalogs("customer = ? AND catalog_id = ?", customer, String.valueOf(catalogId));
        return catalogs.isEmpty() ? null : catalogs.get(0);
    }

    /**
     * Every stored issue, newest first.
     */
    public List<Catalog> getCatalogs() {
        return queryCatalogs(null);
    }

    /**
     * A null selection matches every row. Sorting publication_date as text is chronological
     * because the dates are fixed-width year-month-day strings. The downloaded flag is stored as 0
     * or 1 and read back as nonzero.
     */
    private List<Catalog> queryCatalogs(String selection, String... args) {
        List<Catalog> catalogs = new ArrayList<>();
        try (Cursor c = getReadableDatabase().query("catalog", new String[]{"customer", "catalog_id",
                "publication_name", "publication_date", "folder", "downloaded"}, selection, args, null, null,
                "publication_date DESC")) {
            while (c.moveToNext()) {
                catalogs.add(new Catalog(c.getString(0), c.getInt(1), c.getString(2), c.getString(3), c.getString(4),
                        c.getInt(5) != 0));
            }
        }
        return catalogs;
    }

    /**
     * The catalog's sections in page order.
     */
    public List<Section> getSections(Catalog catalog) {
        List<Section> sections = new ArrayList<>();
        try (Cursor c = getReadableDatabase().query("section", new String[]{"title", "first_page", "last_page"},
                "customer = ? AND catalog_id = ?", keyOf(catalog), null, null, "first_page")) {
            while (c.moveToNext()) {
                sections.add(new Section(c.getString(0), c.getInt(1), c.getInt(2)));
            }
        }
        return sections;
    }

    /**
     * The catalog's articles in page order.
     */
    public List<Article> getArticles(Catalog catalog) {
        List<Article> articles = new ArrayList<>();
        try (Cursor c = getReadableDatabase().query("article", new String[]{"article_id", "page", "title", "text"},
                "customer = ? AND catalog_id = ?", keyOf(catalog), null, null, "page, article_id")) {
            while (c.moveToNext()) {
                articles.add(new Article(c.getInt(0), c.getInt(1), c.getString(2), c.getString(3)));
            }
        }
        return articles;
    }

    /**
     * Stores the catalog with its sections and articles, in place of what was stored for it.
     */
    public void storeCatalog(Catalog catalog, List<Section> sections, List<Article> articles) {
        SQLiteDatabase db = getWritableDatabase();
        // The deletes, the replace and the inserts commit together: an exception skips
        // setTransactionSuccessful, and endTransaction in finally then rolls every change back.
        db.beginTransaction();
        try {
            String[] key = keyOf(catalog);
            db.delete("section", "customer = ? AND catalog_id = ?", key);
            db.delete("article", "customer = ? AND catalog_id = ?", key);
            ContentValues values = new ContentValues();
            values.put("customer", catalog.getCustomer());
            values.put("catalog_id", catalog.getCatalogId());
            values.put("publication_name", catalog.getPublicationName());
            values.put("publication_date", catalog.getPublicationDate());
            values.put("folder", catalog.getFolder());
            values.put("downloaded", catalog.isDownloaded() ? 1 : 0);
            // REPLACE overwrites an existing catalog row with the same key, so storing an issue
            // again updates its name, date, folder and downloaded flag.
            db.insertWithOnConflict("catalog", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            for (Section section : sections) {
                values = new ContentValues();
                values.put("customer", catalog.getCustomer());
                values.put("catalog_id", catalog.getCatalogId());
                values.put("title", section.getTitle());
                values.put("first_page", section.getFirstPage());
                values.put("last_page", section.getLastPage());
                db.insert("section", null, values);
            }
            for (Article article : articles) {
                values = new ContentValues();
                values.put("customer", catalog.getCustomer());
                values.put("catalog_id", catalog.getCatalogId());
                values.put("article_id", article.getArticleId());
                values.put("page", article.getPage());
                values.put("title", article.getTitle());
                values.put("text", article.getText());
                db.insert("article", null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * The order matches the customer and catalog_id placeholders in every selection above.
     */
    private static String[] keyOf(Catalog catalog) {
        return new String[]{catalog.getCustomer(), String.valueOf(catalog.getCatalogId())};
    }
}
