package com.selvitix.organizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import com.selvitix.organizer.local.utils.ErrorDbHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.TimeoutException;

/** Crash log: MyApplication stores uncaught exceptions; JavaMail timeouts go no further. */
@RunWith(RobolectricTestRunner.class)
public class MyApplicationTest {

    @Test
    public void uncaughtExceptionsAreStoredAndJavaMailTimeoutsSwallowed() {
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        TimeoutException timeout = new TimeoutException("IMAPStore.finalize() timed out");
        timeout.setStackTrace(new StackTraceElement[] {
                new StackTraceElement("com.sun.mail.imap.IMAPStore", "finalize", "IMAPStore.java", 1)});

        handler.uncaughtException(Thread.currentThread(), timeout); // swallowed: no crash

        List<ErrorDbHelper.ErrorInfo> errors = ErrorDbHelper.getInstance(app).getErrorsList();
        assertEquals(1, errors.size());
        assertTrue(errors.get(0).stackTrace.contains("IMAPStore.finalize() timed out"));
    }
}
