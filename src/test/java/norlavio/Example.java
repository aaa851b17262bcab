/*
 * Walks through one session with each kind of device and prints what it sees instead of asserting.
 * A printer gets a striped bitmap and a cut, and its log is echoed; a card reader is polled for a
 * swipe; a child scale process is loaded twice and the readings are gathered from the main looper.
 * Devices.clear runs first, since device lists and logs left by earlier tests would change what is
 * opened and echoed.
 */
package norlavio;

import android.os.Looper;

import norlavio.scale.ScaleManager;
import norlavio.scale.ScaleStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.LinkedHashSet;
import java.util.Set;

import static org.robolectric.Shadows.shadowOf;

/**
 * An app's use of the library, under Robolectric with the stand-ins: prints a small bitmap and
 * cuts, reads a card swipe and weighs. Run it with: mvn -q test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        Devices.clear();
        // usb4 lists printer serials and usb1 card readers, one per line; here one of each.
        Devices.put("usb4", "PRN0001\n");
        Devices.put("usb1", "MCR0001\n");

        // the printer: a 384-dot bitmap of 24 rows in stripes, then a full cut
        System.out.println("printers: " + Printer.getPrinterList());
        Printer printer = new Printer();
        System.out.println("open: " + printer.AclasOpen("4," + Printer.getPrinterList().get(0)));
        // 48 bytes of 8 dots make one 384-dot row; i / 48 % 4 < 2 fills rows 0–1, 4–5 and so on
        // with 0xFF and leaves rows 2–3, 6–7 blank.
        byte[] bitmap = new byte[48 * 24];
        for (int i = 0; i < bitmap.length; i++)
            bitmap[i] = (byte) (i / 48 % 4 < 2 ? 0xFF : 0x00);
        printer.AclasWrite(bitmap, bitmap.length, 0);
        // Data type 1 carries a command, as PrinterTest writes its FULL_CUT bytes.
        printer.AclasWrite(new byte[]{0x1D, 0x56, 0x42, 0x00}, 4, 1);
        byte[] buf = new byte[64];
        printer.AclasRead(buf, 0);
        // The width comes back low byte first: 576 dots would read as 0x40 and 0x02, 64 + 2 × 256.
        System.out.println("dot width: " + ((buf[0] & 0xff) + (buf[1] & 0xff) * 256));
        printer.AclasRead(buf, 1);
        System.out.println("paper: " + (buf[0] == 1 ? "present" : "out"));
        // Writes reach printer.log after AclasWrite has returned, so wait for the cut before
        // closing and echoing the log.
        Devices.await("the cut", () -> Devices.read("printer.log").contains("Write 1D564200"));
        printer.AclasClose();
        System.out.println("reached the printer:");
        for (String line : Devices.read("printer.log").split("\n"))
            System.out.println("  " + (line.length() > 40 ? line.substring(0, 40) + "... (" + (line.length() - 6) / 2 + " bytes)" : line));

        // the card reader: a swipe put on the stand-in
        aclasMagcardApi reader = new aclasMagcardApi();
        reader.AclasOpen(null);
        Devices.put("magcard", "B4000123412341234^DOE/JOHN^2512\n4000123412341234=2512\n\n");
        int[] len = {-1};
        // AclasRead gives -1 until the swipe file has been taken up, so poll it; len keeps the
        // positive count for printing.
        Devices.await("a swipe", () -> (len[0] = reader.AclasRead(buf, 0)) > 0);
        reader.AclasClose();
        System.out.println("swipe: " + new String(buf, 0, len[0]));

        // the scale: two loads, the weights as the listener gets them on the main thread
        Set<String> weights = new LinkedHashSet<>();
        try (ScaleStandIn scale = new ScaleStandIn()) {
            scale.load("0.750");
            ScaleManager.start(scale.path);
            ScaleManager.setListener(data -> weights.add(data.getNetWeight() + " g" + (data.isStable() ? " stable" : "")));
            for (String kg : new String[]{"0.750", "1.2"}) {
                scale.load(kg);
                for (int i = 0; i < 20; i++) {
                    // Readings reach the listener through the main looper, which under Robolectric
                    // runs posted work only when idled; 20 rounds of 50 ms give each load about a
                    // second.
                    shadowOf(Looper.getMainLooper()).idle();
                    Thread.sleep(50);
                }
            }
            ScaleManager.stop();
        }
        System.out.println("weights: " + weights);
    }
}
