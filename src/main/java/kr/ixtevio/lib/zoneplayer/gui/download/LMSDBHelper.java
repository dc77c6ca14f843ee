/*
 * Stores each report as JSON, with its site and user copied into columns so it can be filtered.
 * Filters become an AND of column=value tests, and the results reach the BaseProvider callback
 * before select returns, which is what lets size work. Rows come back in lms id order, with the id
 * taken from the key column rather than the JSON.
 */
package kr.ixtevio.lib.zoneplayer.gui.download;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import kr.ixtevio.lib.zoneplayer.data.BaseProvider;
import kr.ixtevio.lib.zoneplayer.data.LMSDTO;

/**
 * Study-progress reports saved while offline, in ContentsDatabase2's lms table; filters take the
 * columns site_id and user_id.
 */
public class LMSDBHelper extends DBHelper {

    public static final String TABLE = "lms";
    public static final String KEY = "lms_id";

    private final ContentsDatabase2 db;
    private final Gson gson = new Gson();

    private LMSDBHelper(Context context) {
        db = ContentsDatabase2.getInstance(context);
    }

    public static LMSDBHelper with(Context context) {
        return new LMSDBHelper(context);
    }

    /**
     * Saves the report; returns its new lms id.
     */
    public int insert(LMSDTO dto) {
        ContentValues values = new ContentValues();
        values.put("site_id", dto.getSiteId());
        values.put("user_id", dto.getUserId());
        values.put("json", gson.toJson(dto));
        return (int) db.getWritableDatabase().insert(TABLE, null, values);
    }

    @Override
    public void select(HashMap<String, String> filter, BaseProvider.ProviderCallback callback) {
        StringBuilder where = new StringBuilder();
        ArrayList<String> args = new ArrayList<>();
        if (filter != null) {
            for (Map.Entry<String, String> entry : filter.entrySet()) {
                where.append(where.length() > 0 ? " AND " : "").append(entry.getKey()).append("=?");
                args.add(entry.getValue());
            }
        }
        ArrayList<LMSDTO> list = new ArrayList<>();
        SQLiteDatabase database = db.getReadableDatabase();
        try (Cursor c = database.query(TABLE, new String[]{KEY, "json"}, where.length() > 0 ? where.toString() : null,
                args.toArray(new String[0]), null, null, KEY)) {
            while (c.moveToNext()) {
                LMSDTO dto = gson.fromJson(c.getString(1), LMSDTO.class);
                dto.setLmsID(c.getInt(0));
                list.add(dto);
            }
        }
        callback.onResult(list);
    }

    @Override
    public void select(BaseProvider.ProviderCallback callback, String... filter) {
        select(pairs(filter), callback);
    }

    @Override
    public int size(String... filter) {
        final int[] size = new int[1];
        // This only works because select calls the callback synchronously; the array lets the
        // lambda write the count.
        select(pairs(filter), results -> size[0] = results.size());
        return size[0];
    }

    @Override
    public void delete(Object item) {
        // The item must be an LMSDTO with its lms id set, as select gives it; any other type
        // throws ClassCastException.
        db.getWritableDatabase().delete(TABLE, KEY + "=?", new String[]{String.valueOf(((LMSDTO) item).getLmsID())});
    }

    @Override
    public void deleteAll() {
        db.getWritableDatabase().delete(TABLE, null, null);
    }
}
