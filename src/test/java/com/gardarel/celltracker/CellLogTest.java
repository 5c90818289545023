/*
 * Tests the cell CSV log by reading it back through CellRows. It checks the reason each row
 * carries and the columns it fills, and the hold-back of signal rows. It also covers rotation to a
 * new file after 3334 rows, the Save menu item, and recovery after a failed write.
 * h.phone.advanceTo moves the clock the app reads, which both the signal hold-back and the
 * per-second file names depend on.
 */
package com.gardarel.celltracker;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import standin.Phone;

/** The cell CSV log, its rows and their reasons, rotation and Save. */
@RunWith(RobolectricTestRunner.class)
public class CellLogTest {
    /**
     * Runs before each test, so every expected list starts with this launch's own two Resume rows.
     */
    @Before
    public void clearFiles() {
        CellRows.clearFiles();
    }

    @Test
    public void rowsCarryTheirReasonsInTheHeadersColumns() throws Exception {
        Harness h = Harness.launch(true, "operator 310260 GSM EDGE T-Mobile");
        h.play("data CONNECTED EDGE");
        h.play("gsm 7101 21001"); // Base, then the tower lookup's reply: Mmap
        h.play("cellinfo gsm reg mcc=310 mnc=260 lac=7101 cid=21001 arfcn=131 bsic=17 rssi=-75 ber=0 ta=1");
        h.play("signal gsm rssi=-75 ber=0 ta=1");
        h.phone.advanceTo(2);
        h.play("touch 100 100");
        h.phone.advanceTo(6);
        h.play("fix gps 47.620000 -122.348000 45 7 12.5 129");
        h.destroy();

        assertEquals(Arrays.asList("Resume", "Resume", "Data", "Base", "Mmap", "CellInfo", "SSI", "Touch", "GPS", "Pause", "Destroy"),
                CellRows.reasons()); // CellRows.read checks each row's columns against the header
        Map<String, String> base = CellRows.last("Base");
        assertEquals(Arrays.asList("7101", "21001", "EDGE"), Arrays.asList(base.get("LAC"), base.get("CID"), base.get("NetworkType")));
        Map<String, String> mmap = CellRows.last("Mmap");
        // The Mmap row stores the tower lookup's reply for 7101:21001, with six decimals and
        // accuracy in metres.
        assertEquals(Arrays.asList("47.606200", "-122.332100", "1500"),
                Arrays.asList(mmap.get("mmap_Lat"), mmap.get("mmap_Lon"), mmap.get("mmap_Accuracy")));
        Map<String, String> ssi = CellRows.last("SSI");
        // gsmSS is on the ASU scale: (-75 + 113) / 2 = 19.
        assertEquals(Arrays.asList("310", "260", "19", "0", "1"),
                Arrays.asList(ssi.get("MCC"), ssi.get("MNC"), ssi.get("gsmSS"), ssi.get("gsmBER"), ssi.get("GSM_TA")));
    }

    @Test
    public void signalRowsAreWrittenAtMostEvery8SecondsUnlessAnotherRowCameBetween() throws Exception {
        Harness h = Harness.launch(true, "operator 310260 GSM EDGE T-Mobile");
        h.phone.advanceTo(5); // after the scan that resuming started
        h.play("signal gsm rssi=-79 ber=0 ta=2");
        h.phone.advanceTo(10);
        h.play("signal gsm rssi=-81 ber=0 ta=2"); // 5 s later: held back
        h.phone.advanceTo(13.5);
        h.play("signal gsm rssi=-83 ber=0 ta=2"); // 8.5 s after the last SSI row
        h.phone.advanceTo(14);
        h.play("data CONNECTED EDGE");
        h.phone.advanceTo(15);
        h.play("signal gsm rssi=-85 ber=0 ta=2"); // 1 s, but a Data row came between
        List<Map<String, String>> rows = CellRows.read();
        assertEquals(Arrays.asList("Resume", "Resume", "SSI", "SSI", "Data", "SSI"),
                rows.stream().map(r -> r.get("source")).collect(Collectors.toList()));
        // The ASU values are (-79 + 113) / 2 = 17, then -83 gives 15 and -85 gives 14. The Data
        // row repeats the last value, 15, and the held-back -81 reading never reaches a row.
        assertEquals(Arrays.asList("17", "15", "15", "14"), rows.subList(2, 6).stream().map(r -> r.get("gsmSS")).collect(Collectors.toList()));
        h.destroy();
    }

    @Test
    public void theFileRotatesAfter3334RowsAndSaveClosesItAndOpensANewOne() throws Exception {
        Harness h = Harness.launch(true, "operator 310260 GSM LTE T-Mobile");
        h.phone.advanceTo(2); // file names are stamped to the second
        File dir = new File(CellTracker.baseDirectory, "cell");
        int rows = CellRows.read().size();
        // Data rows are written directly until a second file appears. The count starts from the
        // rows already read, so it ends at the number of rows the first file held before rotating.
        while (dir.listFiles().length == 1) {
            h.phone.play(Phone.parse("0 data CONNECTED LTE"), h.activity);
            rows++;
        }
        assertEquals(3334, rows);
        File[] files = dir.listFiles();
        Arrays.sort(files);
        // ISO-8859-1 maps every byte to a character, so reading never fails on encoding.
        List<String> second = Files.readAllLines(files[1].toPath(), StandardCharsets.ISO_8859_1);
        assertEquals(Arrays.asList(Files.readAllLines(files[0].toPath()).get(0)), second); // a header, no row yet

        // One Data row goes into the second file, which then holds the header and that row when
        // Save reports its line count.
        h.play("data CONNECTED LTE");
        h.phone.advanceTo(4);
        CellRows.tap(h.activity, "Save");
        assertTrue(ShadowToast.showedToast("Saved: " + files[1] + " with 2 lines"));
        // Save closes the second file and opens a third.
        assertEquals(3, dir.listFiles().length);
        h.play("data CONNECTED EDGE");
        files = dir.listFiles();
        Arrays.sort(files);
        List<String> saved = Files.readAllLines(files[1].toPath(), StandardCharsets.ISO_8859_1);
        // The Save row is appended to the saved file after the Data row, and the ids run on across
        // files.
        assertTrue(saved.get(2), saved.get(2).startsWith("3335,Save,"));
        List<String> third = Files.readAllLines(files[2].toPath(), StandardCharsets.ISO_8859_1);
        assertEquals(second.get(0), third.get(0));
        // The third file starts with the same header and continues the numbering.
        assertTrue(third.get(1), third.get(1).startsWith("3336,Data,"));
        h.destroy();
    }

    @Test
    public void aFailedWriteClosesTheFileAndTheNextFileGetsRowsAgain() throws Exception {
        Harness h = Harness.launch(true, "operator 310260 GSM EDGE T-Mobile");
        // cellStream is private, so reflection is used to close the open log and put in a stream
        // on /dev/full, where every write fails for lack of space.
        java.lang.reflect.Field stream = CellTracker.class.getDeclaredField("cellStream");
        stream.setAccessible(true);
        ((FileOutputStream) stream.get(h.activity)).close();
        stream.set(h.activity, new FileOutputStream("/dev/full")); // storage full from here on
        h.play("data CONNECTED EDGE"); // its row fails, the file is closed
        // After the failed write the activity holds no stream, and it does not retry.
        assertNull(stream.get(h.activity));
        h.phone.advanceTo(2); // file names are stamped to the second
        // Moving the clock first gives the new file a different name; resuming opens it and writes
        // a Resume row.
        h.controller.pause().resume(); // a new file, with a Resume row
        h.play("data CONNECTED LTE");
        // The Data row whose write failed is absent; the third Resume and the last Data come from
        // the new file.
        assertEquals(Arrays.asList("Resume", "Resume", "Resume", "Data"), CellRows.reasons());
        h.destroy();
    }
}
