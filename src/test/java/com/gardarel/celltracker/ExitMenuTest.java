package com.gardarel.celltracker;

import static org.junit.Assert.*;

import java.security.Permission;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.internal.DoNotInstrument;
import org.robolectric.shadows.ShadowToast;

/** Exit: up to the point where the process ends (which the test stops). */
@RunWith(RobolectricTestRunner.class)
public class ExitMenuTest {
    /** Refuses to end the JVM, so the test sees where the app would have ended the process. */
    @DoNotInstrument // the sandbox's own checks would recurse through an instrumented manager
    static class NoExit extends SecurityManager {
        @Override
        public void checkPermission(Permission perm) { }

        @Override
        public void checkExit(int status) { throw new SecurityException("exit " + status); }
    }

    @Test
    public void exitWritesTheExitRowClosesTheLogsAndEndsTheProcessAtOnce() throws Exception {
        Harness h = Harness.launch(true, "operator 310260 GSM EDGE T-Mobile");
        h.play("gsm 7101 21001");
        int toasts = ShadowToast.shownToastCount();
        System.setSecurityManager(new NoExit());
        Throwable thrown;
        try {
            thrown = assertThrows(RuntimeException.class, () -> h.play("menu menuExit"));
        } finally {
            System.setSecurityManager(null);
        }
        while (thrown.getCause() != null) thrown = thrown.getCause();
        assertEquals("exit 0", thrown.getMessage()); // at once, not 10 s later: no "Exiting:" toast
        assertEquals(toasts, ShadowToast.shownToastCount());

        List<String> cell = Harness.fileLines("cell");
        String last = cell.get(cell.size() - 1);
        assertTrue(last, last.contains(",Exit,") && last.contains(",7101,21001,"));
        h.play("gsm 7102 21310"); // listeners stopped, files closed
        assertEquals(cell, Harness.fileLines("cell"));
        assertTrue(h.line(1), h.line(1).contains("7101:21001"));
        h.destroy();
    }
}
