/*
 * Exercises the hidden debug menu. Three Version taps leave Debug hidden, the fourth appends (DBG)
 * to the version toast and reveals Debug, and a fifth hides it again. Checking and then unchecking
 * Debug each run the self tests, whose log lines selfTestLogs collects. ShadowLog is cleared
 * before each run so that only that run's lines are counted.
 */
package com.gardarel.celltracker;

import static org.junit.Assert.*;

import com.example.myandroid.R;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Version (four taps turn debug mode on, which shows Debug) and Debug's self tests. */
@RunWith(RobolectricTestRunner.class)
public class DebugMenuTest {
    /**
     * Keeps entries whose tag starts with myMethod and sorts their messages, so the comparison
     * does not depend on the order in which the lambda and runnable variants log.
     */
    static List<String> selfTestLogs() {
        return ShadowLog.getLogs().stream().filter(l -> l.tag.startsWith("myMethod"))
                .map(l -> l.msg).sorted().collect(Collectors.toList());
    }

    @Test
    public void fourVersionTapsShowDebugWhichRunsTheSelfTests() throws Exception {
        Harness h = Harness.launch(true);
        // Each of taps 1 to 3 still shows the plain string and a hidden item, so visibility
        // depends on the count reaching four, not on a single tap.
        for (int tap = 1; tap <= 3; tap++) {
            h.play("menu menuVersion");
            assertEquals("Version 20.09.09 (200909)  (release)", ShadowToast.getTextOfLatestToast());
            assertFalse(MenuTest.item(h, R.id.menuDebug).isVisible());
        }
        h.play("menu menuVersion");
        assertEquals("Version 20.09.09 (200909)  (release) (DBG)", ShadowToast.getTextOfLatestToast());
        assertTrue(MenuTest.item(h, R.id.menuDebug).isVisible());
        assertFalse(MenuTest.item(h, R.id.menuDebug).isChecked());

        ShadowLog.clear();
        h.play("menu menuDebug");
        assertTrue(MenuTest.item(h, R.id.menuDebug).isChecked());
        assertEquals(List.of(
                "myMethodL (lambda) works correctly: a 1 b 2 c 3 d 4",
                "myMethodL (lambda) works correctly: a 4 b 3 c 2 d 1",
                "myMethodR (runnable) works correctly: a 1 b 2 c 3 d 4",
                "myMethodR (runnable) works correctly: a 4 b 3 c 2 d 1"), selfTestLogs());
        ShadowLog.clear();
        h.play("menu menuDebug"); // off again: the tests run again
        assertFalse(MenuTest.item(h, R.id.menuDebug).isChecked());
        // Four lines again: both variants, each with the two argument orders listed above.
        assertEquals(4, selfTestLogs().size());

        h.play("menu menuVersion"); // a further tap turns debug mode off again
        assertEquals("Version 20.09.09 (200909)  (release)", ShadowToast.getTextOfLatestToast());
        assertFalse(MenuTest.item(h, R.id.menuDebug).isVisible());
        h.destroy();
    }
}
