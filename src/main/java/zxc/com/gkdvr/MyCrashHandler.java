/*
 * Writes the full stack trace of any uncaught exception to a timestamped file under crash/<package
 * name> in external storage. It then passes the exception to the default handler that was
 * installed when this object was built.
 */
package zxc.com.gkdvr;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.Thread.UncaughtExceptionHandler;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MyCrashHandler implements UncaughtExceptionHandler {

    /**系统默认的UncaughtException处理类*/
    private UncaughtExceptionHandler mDefaultHandler;

    private Context mContext;

    public MyCrashHandler(Context ctx) {
        // Captured once at construction. If it is null, the crash stops here after logging.
        mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        mContext = ctx;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        // Logging runs first so the file is written before control passes to the previous handler.
        caughtException(throwable);

        if (mDefaultHandler != null) {
            mDefaultHandler.uncaughtException(thread, throwable);
        }
    }

    private void caughtException(Throwable throwable) {
        final Writer writer = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(writer);
        throwable.printStackTrace(printWriter);
        Throwable cause = throwable.getCause();
        // 循环着把所有的异常信息写入writer中
        while (cause != null) {
            cause.printStackTrace(printWriter);
            cause = cause.getCause();
        }

        saveLog(writer.toString());

        printWriter.close();
    }

    private void saveLog(String log) {
        String sd_path = Environment.getExternalStorageDirectory().getPath() + File.separator
                + "crash" + File.separator + mContext.getPackageName();

        final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
        // Adds the millisecond remainder without zero padding, so 042 ms gives "-42.log". Two
        // crashes in one second then usually get different names.
        String file_name = format.format(new Date()) + '-' + System.currentTimeMillis() % 1000 +".log";

        File dir = new File(sd_path);
        if (!dir.exists()) {
            // If this fails, opening the file throws, and that exception is caught below.
            dir.mkdirs();
        }
        try (FileOutputStream fos = new FileOutputStream(sd_path + File.separator + file_name);
            BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(fos))) {

            bw.write(log);
        }
        catch (Exception ex) {
            // Failure is only printed, so the previous handler still runs.
            ex.printStackTrace();
        }
    }
}
