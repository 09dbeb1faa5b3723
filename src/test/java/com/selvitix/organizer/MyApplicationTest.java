/*
 * Tests the default uncaught-exception handler that MyApplication sets. Every throwable is written
 * to the ErrorDbHelper log. A TimeoutException whose stack points at IMAPStore.finalize stops
 * there, while all others, timeouts from elsewhere included, go on to the handler that was the
 * default before. The second test swaps the default for a recorder, attaches a new MyApplication
 * so it wraps that recorder, and restores the original in finally.
 */
package com.selvitix.organizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import com.selvitix.organizer.local.utils.ErrorDbHelper;

import android.content.Context;
import android.content.ContextWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeoutException;

/** Crash log: MyApplication stores uncaught exceptions; JavaMail timeouts go no further. */
@RunWith(RobolectricTestRunner.class)
public class MyApplicationTest {

    @Test
    public void uncaughtExceptionsAreStoredAndJavaMailTimeoutsSwallowed() {
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        // The Robolectric application already exists, so the current default handler is the one it
        // set.
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        TimeoutException timeout = new TimeoutException("IMAPStore.finalize() timed out");
        // Whether to swallow is judged from the stack trace, so the single frame names
        // IMAPStore.finalize; the log check below looks for the message text.
        timeout.setStackTrace(new StackTraceElement[] {
                new StackTraceElement("com.sun.mail.imap.IMAPStore", "finalize", "IMAPStore.java", 1)});

        int stored = ErrorDbHelper.getInstance(app).getErrorsList().size(); // the log outlives a test in this JVM

        // The call returns normally, so the handler neither rethrows nor forwards this timeout.
        handler.uncaughtException(Thread.currentThread(), timeout); // swallowed: no crash

        List<ErrorDbHelper.ErrorInfo> errors = ErrorDbHelper.getInstance(app).getErrorsList();
        assertEquals(stored + 1, errors.size());
        // Reads index 0, expecting the newest entry to come first in the list.
        assertTrue(errors.get(0).stackTrace.contains("IMAPStore.finalize() timed out"));
    }

    @Test
    public void otherCrashesAreStoredAndGoOnToTheSystemHandler() {
        final List<Throwable> system = new ArrayList<Throwable>();
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // The recorder stands in for the system handler, so forwarded throwables are collected
        // instead of ending the run.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                system.add(e); // the phone's handler would end the process here
            }
        });
        try {
            // Built by hand rather than taken from Robolectric, so the handler it sets wraps the
            // recorder as its previous handler.
            MyApplication app = new MyApplication(); // as the system creates it, before its own handler is set
            // attachBaseContext is protected on ContextWrapper, so it is called reflectively; the
            // default handler read just after it is MyApplication's.
            ReflectionHelpers.callInstanceMethod(ContextWrapper.class, app, "attachBaseContext",
                    ReflectionHelpers.ClassParameter.from(Context.class, RuntimeEnvironment.getApplication()));
            Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
            RuntimeException crash = new RuntimeException("tab list broken");
            TimeoutException otherTimeout = new TimeoutException("socket timed out");
            // Same exception type as the swallowed one but with a socket frame, so the handler
            // keys on where the timeout came from, not just its class.
            otherTimeout.setStackTrace(new StackTraceElement[] {
                    new StackTraceElement("java.net.Socket", "connect", "Socket.java", 1)});

            int stored = ErrorDbHelper.getInstance(app).getErrorsList().size();

            handler.uncaughtException(Thread.currentThread(), crash);
            handler.uncaughtException(Thread.currentThread(), otherTimeout);

            // Both reached the recorder in the order thrown, and both were also logged.
            assertEquals(Arrays.<Throwable>asList(crash, otherTimeout), system);
            assertEquals(stored + 2, ErrorDbHelper.getInstance(app).getErrorsList().size());
        } finally {
            // Restores the default handler so later tests in this JVM don't send crashes to the
            // recorder.
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
    }
}
