/*
 * Installs MyCrashHandler, given the application, as the default uncaught-exception handler when
 * the app starts.
 */
package zxc.com.gkdvr;

import android.app.Application;

public class MyApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        Thread.setDefaultUncaughtExceptionHandler(new MyCrashHandler(this));
    }
}
