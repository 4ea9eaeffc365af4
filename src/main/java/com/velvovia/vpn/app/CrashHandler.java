/*
 * Uncaught exception handler that shows a long toast and then kills the process. It keeps the
 * previous default handler, but because handleCrash returns true, the kill branch runs.
 */
package com.velvovia.vpn.app;

import android.content.Context;
import android.os.Process;

import app.util.ToastHelper;

public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private Thread.UncaughtExceptionHandler defaultHandler;
    private Context context;

    public CrashHandler(Context context) {
        this.context = context;
        // Captures whatever handler was the default before this one is installed.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    private boolean handleCrash(Throwable ex) {
        try {
            ToastHelper.showLongToast(context, "The program encountered an error and exited");
        } catch (RuntimeException noLooper) {
            // A thread without a Looper cannot show a toast; the process still ends.
        }
        return true;
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        if (!handleCrash(e) && defaultHandler != null) {
            defaultHandler.uncaughtException(t, e);
        } else {
            Process.killProcess(Process.myPid());
        }
    }

}
