/*
 * Keeps a local SQLite copy of the region tree. syncRegions downloads the whole tree on a pool
 * thread, conditional on the stored Last-Modified. saveRegions replaces every row in one
 * transaction, and insertRegions walks the nested children arrays to give each row its parent id,
 * depth and child count. onUpgrade drops and recreates the table, so a schema version change
 * empties the regions until the next sync.
 */
package cn.dorralor.niuxiaobao.misc.region;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.os.AsyncTask;

import cn.dorralor.niuxiaobao.misc.Downloader;
import cn.dorralor.niuxiaobao.misc.MiscHelper;
import cn.dorralor.niuxiaobao.upload.ApiUrls;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The region table read by RegionActivity. Columns in order: id, name, parent_id (null for a
 * province), level (1 for a province), children (the number of sub-regions).
 */
public class RegionDbHelper extends SQLiteOpenHelper {

    public RegionDbHelper(Context context) {
        // Database file regions.db at schema version 1, with the default cursor factory.
        super(context, "regions.db", null, 1);
    }

    /**
     * IF NOT EXISTS: the sync thread and RegionActivity may both open a new database at once.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS regions (id TEXT, name TEXT, parent_id TEXT, level INTEGER, children INTEGER)");
        // Serves RegionActivity's lookups of a region's children by parent_id.
        db.execSQL("CREATE INDEX IF NOT EXISTS regions_parent ON regions (parent_id)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS regions");
        onCreate(db);
    }

    /**
     * Fetches the region tree on a pool thread. The Last-Modified of the last sync goes out as
     * If-Modified-Since, so a 304 keeps the rows; new data replaces them all.
     */
    public static void syncRegions(Context context) {
        // The application context is used because the callback may run after the calling screen is
        // gone.
        final Context appContext = context.getApplicationContext();
        final SharedPreferences sp = MiscHelper.getAppPreferences(appContext);
        Downloader downloader = new Downloader(ApiUrls.REGION_URL, null) {
            @Override
            protected void onResult(Object result) {
                // Anything other than a byte array leaves both the table and the stored date
                // untouched.
                if (!(result instanceof byte[])) {
                    return;
                }
                try {
                    // The body must be a JSON array of provinces. A parse error or database error
                    // returns before the date is saved.
                    JSONArray provinces = new JSONArray(new String((byte[]) result, "UTF-8"));
                    saveRegions(appContext, provinces);
                } catch (Exception e) {
                    return;
                }
                // Kept only once the rows are saved, so a failed sync asks again in full.
                for (Map.Entry<String, List<String>> entry : responseHeaders.entrySet()) {
                    // Header names are matched ignoring case, and only the first value is kept.
                    if ("Last-Modified".equalsIgnoreCase(entry.getKey()) && !entry.getValue().isEmpty()) {
                        sp.edit().putString("region_modified", entry.getValue().get(0)).apply();
                    }
                }
            }
        };
        String modified = sp.getString("region_modified", null);
        if (modified != null) {
            // Sent only after a sync has saved rows; the first sync asks unconditionally.
            downloader.setHeaders(MiscHelper.buildLinkedMap("If-Modified-Since", modified));
        }
        AsyncTask.THREAD_POOL_EXECUTOR.execute(downloader);
    }

    private static void saveRegions(Context context, JSONArray provinces) {
        RegionDbHelper helper = new RegionDbHelper(context);
        // Opening for write runs onCreate when the database file is new.
        SQLiteDatabase db = helper.getWritableDatabase();
        db.beginTransaction();
        try {
            // The delete and the inserts share one transaction. If anything throws,
            // setTransactionSuccessful is never reached, endTransaction rolls back, and the old
            // rows survive.
            db.delete("regions", null, null);
            SQLiteStatement insert = db.compileStatement(
                    "INSERT INTO regions (id, name, parent_id, level, children) VALUES (?, ?, ?, ?, ?)");
            // The top level starts at level 1 with a null parent.
            insertRegions(insert, provinces, null, 1);
            insert.close();
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            helper.close();
        }
    }

    // Depth first; rows of one parent keep the order of the file.
    private static void insertRegions(SQLiteStatement insert, JSONArray list, String parentId, int level) {
        for (int i = 0; i < list.length(); i++) {
            JSONObject region = list.optJSONObject(i);
            if (region == null) {
                continue;
            }
            // A missing id is stored as empty text, and that region's children then point at the
            // empty id.
            String id = region.optString("id");
            JSONArray children = region.optJSONArray("children");
            // The length of children sets both the stored count and whether to recurse; a missing
            // array counts as 0.
            int count = children == null ? 0 : children.length();
            // One compiled statement is reused for every row, including rows from recursive calls,
            // so the previous bindings are cleared first.
            insert.clearBindings();
            insert.bindString(1, id);
            insert.bindString(2, region.optString("name"));
            if (parentId == null) {
                insert.bindNull(3);
            } else {
                insert.bindString(3, parentId);
            }
            insert.bindLong(4, level);
            insert.bindLong(5, count);
            insert.executeInsert();
            // Worked example: a province p holding one city c, which holds one district d, gives
            // the rows (p, null, 1, 1), (c, p, 2, 1) and (d, c, 3, 0), inserted in that order.
            if (count > 0) {
                insertRegions(insert, children, id, level + 1);
            }
        }
    }
}
