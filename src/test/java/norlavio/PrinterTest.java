/*
 * Checks Printer against the ACLAS_DEVICES folder, where usb4 lists attached serials and
 * printer.log records each driver call as a line such as "Open 4 SN5555", or "Write " followed by
 * the bytes in hex, which log and writes pick apart. Each test starts from a cleared folder with
 * two printers and ends by closing, restoring os.arch and resetting the Epson choice, because the
 * serial last given to isEpsonPrinter changes how later WriteMix calls write.
 */
package norlavio;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PrinterTest {
    private static final byte[] FULL_CUT = {0x1D, 0x56, 0x42, 0x00};
    private final String arch = System.getProperty("os.arch");
    /**
     * JUnit builds a new instance per test, so each test has its own Printer.
     */
    private final Printer printer = new Printer();

    @Before
    public void setUp() throws Exception {
        Devices.clear();
        Devices.put("usb4", "SN100\nSN5555\n");
    }

    @After
    public void tearDown() {
        printer.AclasClose();
        System.setProperty("os.arch", arch);
        // Calling isEpsonPrinter with an empty serial keeps the Epson setting made in
        // epsonPrinterGetsWholeRasterBands from reaching the next test.
        Printer.isEpsonPrinter("");
    }

    private static List<String> log() {
        return Arrays.asList(Devices.read("printer.log").split("\n"));
    }

    private static List<String> writes() {
        List<String> writes = new ArrayList<>();
        for (String line : log()) {
            if (line.startsWith("Write "))
                writes.add(line.substring(6));
        }
        return writes;
    }

    private static String hex(byte[] data, int from, int to) {
        StringBuilder out = new StringBuilder();
        for (int i = from; i < to; i++)
            out.append(String.format("%02X", data[i] & 0xff));
        return out.toString();
    }

    /** A bitmap 48 bytes wide: two full bands of 24 rows and one of 4 rows and 28 bytes. */
    private static byte[] bitmap() {
        // 2524 bytes: 52 full rows of 48 plus 28 bytes of a 53rd. Each byte holds its row number
        // plus one, so a row landing in the wrong band shows in the hex.
        byte[] data = new byte[48 * 53 - 20];
        for (int i = 0; i < data.length; i++)
            data[i] = (byte) (i / 48 + 1);
        return data;
    }

    private static void assertBands(byte[] data) {
        // Each header ends with the row count low byte first, 0x18 for 24 and 0x05 for 5; the last
        // band holds rows 48–52 and is padded with 20 zero bytes to fill its 48-byte row.
        assertEquals(Arrays.asList(
                "1D76300030001800" + hex(data, 0, 1152),
                "1D76300030001800" + hex(data, 1152, 2304),
                "1D76300030000500" + hex(data, 2304, data.length) + hex(new byte[20], 0, 20)), writes());
    }

    @Test
    public void opensByTypeAndSerialByDeviceListAndRefusesAnAbsentPrinter() throws Exception {
        // SN5555 opens as type 4 and puts the driver in standard Epson mode.
        assertEquals(1, printer.AclasOpen("4,SN5555"));
        printer.AclasClose();
        assertTrue(log().containsAll(Arrays.asList("SetStdEpsonMode 1", "Open 4 SN5555", "Close")));

        // With no parameter the first listed printer is opened as type 0.
        assertEquals(1, printer.AclasOpen(null));
        printer.AclasClose();
        assertTrue(log().contains("Open 0 SN100"));

        Devices.remove("usb4");
        // A type without a serial, and no usb4 file, falls back to the built-in printer.
        assertEquals(1, printer.AclasOpen("4"));
        printer.AclasClose();
        assertTrue(log().contains("Open 4 built-in"));

        // An unlisted serial fails to open, and a write to the printer left unopened gives -1.
        assertEquals(-1, printer.AclasOpen("4,SN999"));
        assertEquals(-1, printer.AclasWrite(FULL_CUT, 4, 1));
    }

    @Test
    public void printsABitmapInRasterBands() throws Exception {
        byte[] data = bitmap();
        assertEquals(1, printer.AclasOpen("4,SN100"));
        assertEquals(1, printer.AclasWrite(data, data.length, 0));
        Devices.await("three bands", () -> writes().size() == 3);
        assertBands(data);
    }

    @Test
    public void cutsFeedsSetsDensityAndCutsAfterPrint() throws Exception {
        assertEquals(1, printer.AclasOpen("4,SN100"));
        // Data types here: 1 a command, 2 a feed in lines, 3 the density, logged unsigned, so
        // (byte) 200 shows as 200, not -56.
        printer.AclasWrite(FULL_CUT.clone(), 4, 1);
        printer.AclasWrite(new byte[]{5}, 1, 2);
        printer.AclasWrite(new byte[]{(byte) 200}, 1, 3);
        Devices.await("cut, feed, density", () -> log().contains("SetContrast 200"));
        // Feed and density become driver calls, not raw writes, so the cut is the only write.
        assertEquals(Arrays.asList("1D564200"), writes());
        assertTrue(log().contains("Feed 5"));

        // Type 4 with 1 asks for a cut after the next print: the 48-byte band, one row high by its
        // 0x01 count, is followed by the full cut.
        printer.AclasWrite(new byte[]{1}, 1, 4);
        printer.AclasWrite(new byte[48], 48, 0);
        Devices.await("a band and its cut", () -> writes().size() == 3);
        assertEquals("1D76300030000100" + hex(new byte[48], 0, 48), writes().get(1));
        assertEquals("1D564200", writes().get(2));
    }

    @Test
    public void builtInPrinterSplitsTheFullCutAndFeedsTenfold() throws Exception {
        // os.arch armv7l with no usb4 file makes the built-in printer the target.
        System.setProperty("os.arch", "armv7l");
        Devices.remove("usb4");
        assertEquals(1, printer.AclasOpen(null));
        assertTrue(log().containsAll(Arrays.asList("Open 0 built-in", "SetPrintMode 0")));

        printer.AclasWrite(FULL_CUT.clone(), 4, 1);
        printer.AclasWrite(new byte[]{3}, 1, 2);
        Devices.await("the feed", () -> log().contains("Feed 30"));
        // 100 blank rows in raster mode, then 5 lines of feed and a half cut in command mode
        List<String> log = log();
        // The blank rows may span several writes, so they are joined before being compared with
        // 4800 zero bytes, 100 rows of 48; the feed of 3 lines arrives as Feed 30.
        int blank = log.indexOf("SetPrintMode 1");
        assertEquals(Arrays.asList("Feed 5", "SetPrintMode 0", "Write 1D5601", "Feed 30"),
                log.subList(log.size() - 4, log.size()));
        StringBuilder blankRows = new StringBuilder();
        for (String line : log.subList(blank + 1, log.size() - 4))
            blankRows.append(line.substring(6));
        assertEquals(hex(new byte[4800], 0, 4800), blankRows.toString());
    }

    @Test
    public void readsDotWidthAndWaitsWhilePaperIsOut() throws Exception {
        Devices.put("printer.width", "576");
        // A paperout file, whatever it holds, means paper is out.
        Devices.put("paperout", "");
        assertEquals(1, printer.AclasOpen("4,SN100"));
        byte[] out = new byte[2];
        assertEquals(2, printer.AclasRead(out, 0));
        assertArrayEquals(new byte[]{0x40, 0x02}, out);

        printer.AclasWrite(new byte[]{7}, 1, 2);
        // Read type 1 puts 1 in out[0] with paper and 0 without; the feed is held, not dropped,
        // and 700 ms pass without it.
        Devices.await("paper out", () -> printer.AclasRead(out, 1) == 1 && out[0] == 0);
        Thread.sleep(700);
        assertFalse(log().contains("Feed 7"));

        Devices.remove("paperout");
        // Removing the flag lets the held feed through.
        Devices.await("the feed", () -> log().contains("Feed 7"));
        assertEquals(1, printer.AclasRead(out, 1));
        assertEquals(1, out[0]);
    }

    @Test
    public void epsonPrinterGetsWholeRasterBands() throws Exception {
        // The list keeps the order of usb4's lines.
        assertEquals(Arrays.asList("SN100", "SN5555"), Printer.getPrinterList());
        assertFalse(Printer.isEpsonPrinter(Printer.getPrinterList().get(0)));
        assertTrue(Printer.isEpsonPrinter(Printer.getPrinterList().get(1)));
        assertEquals(1, printer.AclasOpen("4,SN5555"));
        byte[] data = bitmap();
        // The log is checked as soon as WriteMix returns, with no await, so WriteMix has written
        // its bands by then, cut the same way AclasWrite cuts them.
        assertEquals(1, printer.WriteMix(data));
        assertBands(data);
        assertEquals(1, printer.WriteMix(FULL_CUT));
        assertEquals("1D564200", writes().get(3));

        Devices.put("paperout", "");
        // With paper out WriteMix gives -1 and writes nothing; the count stays at the four writes
        // made so far.
        assertEquals(-1, printer.WriteMix(data));
        assertEquals(4, writes().size());

        // After a non-Epson serial, WriteMix passes the bytes through unbanded.
        Printer.isEpsonPrinter("SN100");
        assertEquals(1, printer.WriteMix(new byte[]{0x1B, 0x40}));
        assertEquals("1B40", writes().get(4));
    }
}
