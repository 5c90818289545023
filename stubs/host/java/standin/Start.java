/*
 * The start: runs CellTracker under Robolectric with the phone stand-in and the network stand-in.
 *   mvn -q test-compile exec:java -Dexec.mainClass=standin.Start -Dexec.args=stubs/host/data/scenario.txt
 * args[0]: scenario file (default the sample); -Dcelltracker.screenshot=PATH: where the PNG goes
 * (default target/celltracker-screen.png). Robolectric needs its sandbox, so the run itself is
 * standin.PhoneRun, hosted by JUnitCore; the stand-in server runs beside it on port 8399.
 */
package standin;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

import java.io.File;

public class Start {
    public static void main(String[] args) throws Exception {
        String scenario = args.length > 0 ? args[0] : "stubs/host/data/scenario.txt";
        if (!new File(scenario).isFile()) {
            System.err.println("No scenario file " + new File(scenario).getAbsolutePath());
            System.exit(2);
        }
        System.setProperty("celltracker.scenario", new File(scenario).getAbsolutePath());
        NetworkServer server = NetworkServer.start(8399);
        Result result;
        try {
            result = new JUnitCore().run(PhoneRun.class);
        } finally {
            server.stop();
        }
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTestHeader() + ": " + failure.getMessage());
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
