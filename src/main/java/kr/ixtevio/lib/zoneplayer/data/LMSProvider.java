package kr.ixtevio.lib.zoneplayer.data;

import android.content.Context;

import kr.ixtevio.lib.zoneplayer.gui.download.LMSDBHelper;

/**
 * The study-progress reports that could not be sent, kept until they are.
 */
public class LMSProvider extends BaseProvider {

    public LMSProvider(Context context) {
        this.context = context;
        this.tableName = LMSDBHelper.TABLE;
        this.tableKey = LMSDBHelper.KEY;
        this.dbHelper = LMSDBHelper.with(context);
    }
}
