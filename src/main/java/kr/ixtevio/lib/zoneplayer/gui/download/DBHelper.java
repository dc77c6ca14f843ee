package kr.ixtevio.lib.zoneplayer.gui.download;

import java.util.HashMap;

import kr.ixtevio.lib.zoneplayer.data.BaseProvider;

/**
 * One table's rows for a BaseProvider. A filter gives column and value: as a map, or as pairs in
 * a String array. Results go to the callback on the calling thread.
 */
public abstract class DBHelper {

    public abstract void select(HashMap<String, String> filter, BaseProvider.ProviderCallback callback);

    public abstract void select(BaseProvider.ProviderCallback callback, String... filter);

    public abstract int size(String... filter);

    public abstract void delete(Object item);

    public abstract void deleteAll();

    protected static HashMap<String, String> pairs(String... filter) {
        HashMap<String, String> map = new HashMap<>();
        for (int i = 0; filter != null && i + 1 < filter.length; i += 2) {
            map.put(filter[i], filter[i + 1]);
        }
        return map;
    }
}
