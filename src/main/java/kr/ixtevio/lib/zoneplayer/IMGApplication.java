package kr.ixtevio.lib.zoneplayer;

import android.app.Application;
import android.content.Context;

/**
 * The application object; the library's classes reach the application context through it.
 */
public class IMGApplication extends Application {

    public static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }
}
