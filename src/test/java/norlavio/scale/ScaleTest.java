/*
 * Drives the scale classes against a child scale process whose replies follow the loads the test
 * sets and whose scale.log records each request byte in hex. A shared listener keeps the last
 * reading and whether every call came on the main thread, and awaitWeight idles the main looper
 * while polling, since readings are delivered there. tearDown stops both managers, whichever one a
 * test started, and kills the process.
 */
package norlavio.scale;

import android.os.Looper;

import norlavio.Devices;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScaleTest {
    private ScaleStandIn scale;
    private volatile ScaleData last;
    private volatile boolean onMainThread = true;
    private final ScaleListener listener = data -> {
        last = data;
        // &= leaves it false for the rest of the test once any call comes off the main thread.
        onMainThread &= Looper.myLooper() == Looper.getMainLooper();
    };

    @Before
    public void setUp() throws Exception {
        Devices.clear();
        scale = new ScaleStandIn();
        // Every test starts at 1.25 kg, read as 1250 g.
        scale.load("1.25");
    }

    @After
    public void tearDown() {
        ScaleManager.stop();
        ScaleManagerCus.stop();
        scale.close();
    }

    /** Runs the main looper until the listener has the weight, in grams, stable. */
    private void awaitWeight(int grams) throws InterruptedException {
        Devices.await(grams + " g", () -> {
            // Posted readings reach the listener only when the main looper is idled here.
            shadowOf(Looper.getMainLooper()).idle();
            return last != null && last.getNetWeight() == grams && last.isStable();
        });
    }

    private static List<String> commands() {
        return Arrays.asList(Devices.read("scale.log").split("\n"));
    }

    @Test
    public void serialPortFromTheFactoryWritesAndReads() throws Exception {
        AclasSerialport port = new AclasSerialport();
        // A missing device gives false rather than throwing.
        assertFalse(port.openSerialport("/dev/no-such-tty", 9600, 0));
        assertTrue(port.openSerialport(scale.path, 9600, 0));
        port.writeData(new byte[]{'W'}, 1);
        StringBuilder reply = new StringBuilder();
        Devices.await("the reply", () -> {
            byte[] data = port.readData();
            if (data != null)
                reply.append(new String(data));
            return reply.toString().endsWith("\r\n");
        });
        // 'W' is logged as 57, and the reply is one CR-LF ended line with status, sign and
        // kilograms.
        assertEquals("S +1.250kg\r\n", reply.toString());
        assertEquals(Arrays.asList("57"), commands());
        port.closeSerialport();
    }

    @Test
    public void scaleManagerDeliversWeightsOnTheMainThreadAndZeroes() throws Exception {
        ScaleManager.start(scale.path);
        ScaleManager.setListener(listener);
        awaitWeight(1250);
        // Zeroing at 1.25 kg makes the later 1.75 kg load read 500 g.
        ScaleManager.zero();
        awaitWeight(0);
        scale.load("1.75");
        awaitWeight(500);
        assertTrue(onMainThread);
        assertTrue(commands().contains("5A"));

        ScaleManager.stop();
        // 700 ms with no new line in scale.log shows that polling ended with stop.
        int requests = commands().size();
        Thread.sleep(700);
        assertEquals(requests, commands().size());

        ScaleManager.start(scale.path);
        ScaleManager.setListener(listener);
        scale.load("2");
        // 750 g is 2 kg less the 1.25 kg zero, so the zero set earlier still holds after the
        // restart.
        awaitWeight(750);
    }

    @Test
    public void scaleManagerCusUsesTheDetectedProtocol() throws Exception {
        try {
            // A path that does not open throws IOException out of start.
            ScaleManagerCus.start("/dev/no-such-tty");
            fail();
        } catch (IOException expected) {
        }
        ScaleManagerCus.start(scale.path);
        ScaleManagerCus.setListener(listener);
        awaitWeight(1250);
        ScaleManagerCus.zero();
        ScaleManagerCus.tare();
        awaitWeight(0);
        ScaleManagerCus.stop();
        assertTrue(commands().containsAll(Arrays.asList("57", "5A")));
        // The default process is driven with 57 and 5A; 11 belongs to the other protocol, which
        // start must not pick here.
        assertFalse(commands().contains("11"));

        scale.close();
        Devices.clear();
        // --aclas makes the process answer the other protocol; scale.log was emptied first, so
        // only these commands are judged.
        scale = new ScaleStandIn("--aclas");
        scale.load("1.0");
        ScaleManagerCus.start(scale.path);
        ScaleManagerCus.setListener(listener);
        awaitWeight(1000);
        ScaleManagerCus.zero();
        awaitWeight(0);
        scale.load("1.5");
        // Zeroed at 1.0 kg, a 1.5 kg load reads 500 g, and tare brings it back to 0.
        awaitWeight(500);
        ScaleManagerCus.tare();
        awaitWeight(0);
        assertTrue(commands().containsAll(Arrays.asList("11", "FD", "FE")));
        assertFalse(commands().contains("57"));
    }

    private static ScaleDataWizProtocol parse(String reply) {
        // The whole reply length is passed, since these strings have no line end.
        return ScaleManagerCus.parseAclasData(reply.getBytes(), reply.length());
    }

    @Test
    public void parserReadsStableNegativeAndFaultAndNeedsAPoint() throws Exception {
        assertEquals(1250, parse("S +1.250kg").getNetWeight());
        assertTrue(parse("S +1.250kg").isStable());
        // Three decimals give exact grams: 1.005 kg is 1005 g.
        assertEquals(1005, parse("S +1.005kg").getNetWeight());
        assertEquals(-500, parse("U -0.500kg").getNetWeight());
        assertFalse(parse("U -0.500kg").isStable());
        assertTrue(parse("F +0.000kg").isError());
        // Without a decimal point the reply is not accepted.
        assertNull(parse("S +12kg"));

        // the stand-in sends a byte a millisecond: the reply comes in pieces
        ScaleWizProtocol wiz = new ScaleWizProtocol(scale.path, 9600, 64);
        assertNull(wiz.sendWeightRequest());
        ScaleData data = wiz.getWeight();
        assertEquals(1250, data.getNetWeight());
        // No new request was sent: the leftover LF parses as an empty line and is skipped, then
        // 300 ms pass with no data.
        assertNull(wiz.getWeight());
        wiz.close();
    }
}
