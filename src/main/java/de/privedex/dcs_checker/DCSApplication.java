/*
 * Sets up app-wide helpers and a crash handler. onCreate stores the application context statically
 * for the resource helpers and installs a handler that wraps the previous default one. On a crash,
 * handleUE writes the exception and stack trace to a timestamped file in Downloads, starts an
 * activity by custom action with that path, then passes the crash on.
 */
package de.privedex.dcs_checker;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Calendar;

public class DCSApplication extends Application {

    /**
     * Null until onCreate runs, so the static getters need onCreate first.
     */
    private static Context appContext;
    private Thread.UncaughtExceptionHandler androidDefaultUEH;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        // Get existing listener
        androidDefaultUEH = Thread.getDefaultUncaughtExceptionHandler();
        // Applies to threads without their own handler; it only delegates to handleUE.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread pThread, Throwable pEx) {
                handleUE(pThread, pEx);
            }
        });
    }

    public static Context getAppContext() {
        return appContext;
    }

    public static String getResString(int pResID) {
        return appContext.getString(pResID);
    }

    public static String getResString(int pResID, Object... pArgs) {
        return appContext.getString(pResID, pArgs);
    }

    public static float getPixelFromDimenRes(Context pContext, int pResID) {
        Resources res = pContext.getResources();
        // getDimension already scales by the screen density, e.g. 10dp at 480 dpi gives 30.
        return res.getDimension(pResID);
    }

    public void handleUE(Thread pThread, Throwable pThrow) {
        // The millisecond timestamp keeps files from separate crashes apart.
        String logName = getResString(R.string.internal_app_name) + "_errlogfile_"
                + Calendar.getInstance().getTimeInMillis() + ".txt";
        File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        File file = null;
        // mkdirs returns true only when it created the folder, so an existing one logs nothing.
        if (path.mkdirs()) {
            Log.i(getString(R.string.internal_app_name), "DCSApplication:handleUE create Download-Path ("+path.toString()+")");
        }
        FileWriter writeStream;
        try {
            file = new File(path, logName);
            writeStream = new FileWriter(file);
            writeStream.write(pThrow.toString() + "\n");
            // One line per frame, after the exception's own line.
            for (StackTraceElement stack : pThrow.getStackTrace()) writeStream.write(stack.toString() + "\n");
            writeStream.close();
        } catch (IOException e) {
            Log.e(getString(R.string.internal_app_name), "DCSApplication:handleUE can't write stacktrace to file", e);
        }
        Intent sendLogIntent = new Intent();
        sendLogIntent.setAction("privedex.de.dcs_checker.SEND_LOG");
        // Needed because startActivity is called from the Application context, not an activity.
        sendLogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (file != null)
            sendLogIntent.putExtra("prmLogFileName", file.toString());
        startActivity(sendLogIntent);
        // Called last so the platform's usual crash handling follows the log and activity start.
        androidDefaultUEH.uncaughtException(pThread, pThrow);
    }

}
