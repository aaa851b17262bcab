package norlavio;

import CommDevice.USBPort;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class CardReaderTest {
    private final byte[] buf = new byte[64];

    @Before
    public void setUp() throws Exception {
        Devices.clear();
        Devices.put("usb1", "MC01\nMC02\n");
    }

    /** Polls AclasRead(buf, 0) as an app does, and gives the swipe. */
    private String swipe(aclasMagcardApi reader, byte[] out) throws Exception {
        int[] len = {-1};
        Devices.await("a swipe", () -> (len[0] = reader.AclasRead(out, 0)) > 0);
        return new String(out, 0, len[0]);
    }

    @Test
    public void magcardReadsSwipesOnceEachAndBeeps() throws Exception {
        aclasMagcardApi reader = new aclasMagcardApi();
        assertEquals(1, reader.AclasOpen("MC02"));
        assertEquals(-1, reader.AclasRead(buf, 0));
        Devices.put("magcard", "AB\n\n12\n");
        assertEquals("AB;;12", swipe(reader, buf));
        assertEquals(-1, reader.AclasRead(buf, 0));
        Devices.put("magcard", "%B6011;\n6011=2512\n");
        assertEquals("%B6011;;6011=2512;", swipe(reader, buf));
        Devices.put("magcard", "0123456789\n");
        assertEquals("0123", swipe(reader, new byte[4]));

        assertEquals(0, reader.AclasWrite(null, 0, 0));
        assertEquals("beep\n", Devices.read("magcard.log"));
        reader.AclasRead(buf, 1);
        Devices.put("magcard", "CD\n");
        Thread.sleep(600);
        assertEquals("CD\n", Devices.read("magcard"));
        reader.AclasClose();
        assertEquals(-1, reader.AclasRead(buf, 0));
    }

    @Test
    public void magcardOpensFirstOfListAndRefusesAnAbsentReader() throws Exception {
        aclasMagcardApi reader = new aclasMagcardApi();
        assertEquals(1, reader.AclasOpen(""));
        reader.AclasClose();
        assertEquals(1, reader.open());
        reader.AclasClose();

        assertEquals(-1, reader.AclasOpen("MC99"));
        Devices.put("magcard", "AB\n");
        assertEquals(-1, reader.AclasRead(buf, 0));
        assertEquals(-1, reader.AclasWrite(null, 0, 0));
        assertEquals("", Devices.read("magcard.log"));
    }

    @Test
    public void hdqOpensReadsOnceAndBeeps() throws Exception {
        aclasHdqApi hdq = new aclasHdqApi();
        assertEquals(1, hdq.openDev(null));
        assertEquals(-1, hdq.openDev(new USBPort("", "MC99", "")));
        assertEquals(1, hdq.openDev(new USBPort("", "MC02", "")));
        assertEquals(1, hdq.open());
        Devices.put("hdq", "\u0001data");
        assertArrayEquals("\u0001data".getBytes(), hdq.read());
        assertNull(hdq.read());
        assertEquals(0, hdq.beep());
        assertEquals("beep\n", Devices.read("hdq.log"));
        hdq.close();
    }
}
