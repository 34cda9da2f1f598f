package com.lorsalix.mamamia2.util;

import android.os.Build;
import android.util.Log;

import com.lorsalix.mamamia2.AppHelper;
import com.lorsalix.mamamia2.AppMain;
import com.lorsalix.mamamia2.core.net.HttpClient;
import com.lorsalix.mamamia2.core.net.Response;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Default handler for uncaught exceptions: writes a dump file into the app's "crash" folder, then
 * hands the exception on to the handler that was installed before (which ends the process).
 * uploadDumps() sends the stored dumps to the server and deletes those it accepted.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private static final String UPLOAD_URL = "http://config.example/product/app/crash/upload?name=";

    private final Thread.UncaughtExceptionHandler previous;

    public CrashHandler() {
        previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        try {
            File dir = dumpDir();
            if (dir.exists() || dir.mkdirs()) {
                StringWriter text = new StringWriter();
                PrintWriter writer = new PrintWriter(text);
                writer.println("time: " + AppHelper.currentTimestamp());
                writer.println("version: " + AppHelper.getAppVersionName(AppMain.getInstance()));
                writer.println("device: " + Build.MANUFACTURER + " " + Build.MODEL);
                writer.println("android: " + Build.VERSION.RELEASE + " (" + Build.VERSION.SDK_INT + ")");
                writer.println("thread: " + thread.getName());
                writer.println();
                ex.printStackTrace(writer);
                writer.flush();
                FileOutputStream out = new FileOutputStream(new File(dir, "crash-" + System.currentTimeMillis() + ".txt"));
                out.write(text.toString().getBytes("UTF-8"));
                out.close();
            }
        } catch (Throwable e) {
            Log.e("Mamamia2.Exception", "crash dump not written", e);
        }
        if (previous != null) {
            previous.uncaughtException(thread, ex);
        }
    }

    public static void uploadDumps() {
        HttpClient client = AppMain.getInstance().getHttpClient();
        File[] files = dumpDir().listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            try {
                byte[] data = new byte[(int) file.length()];
                FileInputStream in = new FileInputStream(file);
                int read = 0;
                while (read < data.length) {
                    int n = in.read(data, read, data.length - read);
                    if (n < 0) {
                        break;
                    }
                    read += n;
                }
                in.close();
                HttpClient.ApiItem item = new HttpClient.ApiItem(UPLOAD_URL + file.getName(), data);
                item.contentType = "text/plain; charset=UTF-8";
                Response.ApiRecord record = client.execute(item);
                if (record.isOk()) {
                    file.delete();
                }
            } catch (Exception e) {
                Log.e("Mamamia2.Exception", "crash dump not uploaded", e);
            }
        }
    }

    /**
     * Throws while the application is not attached yet; the handler then writes no dump.
     */
    private static File dumpDir() {
        return new File(AppMain.getInstance().getFilesDir(), "crash");
    }
}
