/*
 * Checks that the activity installs a default uncaught-exception handler that writes a crash file.
 * The JVM's handler is cleared first, so the app has nothing to pass the exception on to. The test
 * then calls the installed handler directly with a made-up thread and exception and reads the
 * crash subdirectory's lines. The previous handler is restored in finally, so later tests in this
 * JVM keep it.
 */
package com.gardarel.celltracker;

import static org.junit.Assert.*;

import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** An uncaught exception is written to the crash file. */
@RunWith(RobolectricTestRunner.class)
public class CrashLogTest {
    @Test
    public void uncaughtExceptionIsWrittenToTheCrashFile() throws Exception {
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // the app hands the exception on to the handler it found: none here, so nothing ends the JVM
        Thread.setDefaultUncaughtExceptionHandler(null);
        try {
            Harness h = Harness.launch(true, "operator 310260 GSM LTE T-Mobile");
            // Read after launch because the handler under test is the one the app sets while
            // starting; before launch it was null.
            Thread.UncaughtExceptionHandler installed = Thread.getDefaultUncaughtExceptionHandler();
            assertNotNull(installed);
            installed.uncaughtException(new Thread("cell-scan"), new IllegalStateException("no cell info"));
            List<String> crash = Harness.fileLines("crash");
            // The first line holds the thread name and a millisecond timestamp. The second is the
            // exception's toString. The third is the top stack frame, which lies in this test
            // class because the exception was built here.
            assertTrue(crash.get(0), crash.get(0).matches(
                    "Uncaught exception in thread cell-scan at \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3}"));
            assertEquals("java.lang.IllegalStateException: no cell info", crash.get(1));
            assertTrue(crash.get(2), crash.get(2).startsWith("\tat com.gardarel.celltracker.CrashLogTest."));
            h.destroy();
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }
}
