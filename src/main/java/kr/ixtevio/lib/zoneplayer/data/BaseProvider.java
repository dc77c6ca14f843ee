/*
 * Abstract data-access base that forwards every query, count and delete to its DBHelper, so a
 * subclass must assign dbHelper before any call. The get and select overloads accept either a
 * key-value filter map or varargs filter strings, and results arrive through ProviderCallback
 * instead of being returned.
 */
package kr.ixtevio.lib.zoneplayer.data;

import android.content.Context;

import java.util.HashMap;
import java.util.List;

import kr.ixtevio.lib.zoneplayer.gui.download.DBHelper;

public abstract class BaseProvider {
    protected DBHelper dbHelper;
    String tableName;
    String tableKey;
    Context context;

    protected void select(HashMap<String, String> filter, BaseProvider.ProviderCallback providerCallBack) {
        dbHelper.select(filter, providerCallBack);
    }

    protected void select(BaseProvider.ProviderCallback providerCallBack, String... filterStr) {
        dbHelper.select(providerCallBack, filterStr);
    }

    public void get(HashMap<String, String> filter, BaseProvider.ProviderCallback providerCallBack) {
        select(filter, providerCallBack);
    }

    public void get(BaseProvider.ProviderCallback providerCallBack, String... filterStr) {
        select(providerCallBack, filterStr);
    }

    public int size(String... filterStr) {
        return dbHelper.size(filterStr);
    }

    public <T> void delete(T item) {
        dbHelper.delete(item);
    }

    public void deleteAll() {
        dbHelper.deleteAll();
    }

    /**
     * Receives the rows from a select as a list; the caller chooses the element type T.
     */
    public interface ProviderCallback<T> {
        void onResult(List<T> results);
    }
}
