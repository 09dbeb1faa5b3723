/*
 * Replaces the process-wide uncaught-exception handler when the application object is built, so
 * each crash is logged and stored through ErrorDbHelper and then passed on to the handler that was
 * installed before. The one case not passed on is a TimeoutException whose stack trace contains an
 * IMAP or POP3 class; it is stored and then dropped.
 */
package com.selvitix.organizer;

import android.app.Application;
import android.text.TextUtils;
import android.util.Log;

import com.selvitix.organizer.local.utils.ErrorDbHelper;

import java.util.concurrent.TimeoutException;

public class MyApplication extends Application {
    private static final String LOG_TAG = MyApplication.class.getSimpleName();
    /**
     * Captured in the constructor before the custom handler is installed; read afterwards, it
     * would point back to the custom handler itself.
     */
    private Thread.UncaughtExceptionHandler mDefaultUEH; //default system UEH
    private Thread.UncaughtExceptionHandler mCustomUEH =
            new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread t, Throwable ex) {
                    Log.e(LOG_TAG, "caught exception: " + ex.toString());
                    ex.printStackTrace();

                    String error = Log.getStackTraceString(ex);
                    ErrorDbHelper.ErrorInfo errorInfo = new ErrorDbHelper.ErrorInfo(System.currentTimeMillis(), error);
                    // Stored before deciding whether to pass the exception on, so even the dropped
                    // timeouts are recorded.
                    ErrorDbHelper.getInstance(getApplicationContext()).dumpErrorInfo(errorInfo);

                    if (ex instanceof TimeoutException) {
                        StackTraceElement[] elements = ex.getStackTrace();
                        for (StackTraceElement element : elements) {
                            if (!detectJavaMail(element)) {
                                continue;
                            }
                            // timeouts raised from JavaMail are swallowed
                            return;
                        }
                    }
                    // Delegating keeps the platform's usual handling for every other exception.
                    mDefaultUEH.uncaughtException(t, ex);
                }

                private boolean detectJavaMail(StackTraceElement element) {
                    String className = element.getClassName();
                    // Matches by substring, so any class whose name contains IMAP or POP3 counts;
                    // null or empty names never match.
                    return  !TextUtils.isEmpty(className) && (className.contains("IMAP") || className.contains("POP3"));
                }
            };

    public MyApplication() {
        // setup handler for uncaught exception
        mDefaultUEH = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(mCustomUEH);
    }
}
