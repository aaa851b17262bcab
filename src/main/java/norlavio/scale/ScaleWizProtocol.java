/*
 * Talks to a scale over an AclasSerialport opened in the constructor. sendZeroRequest and
 * sendWeightRequest only write a request, while getWeight polls readData into a buffer kept
 * between calls and hands each CR- or LF-ended line to ScaleManagerCus.parseAclasData. stopRead,
 * called from another thread, ends a getWeight in progress, and close releases the port.
 */
package norlavio.scale;

/**
 * A scale on a serial port that answers each weight request with one line, which the parser of
 * ScaleManagerCus reads. Requests are written by sendWeightRequest, replies gathered by getWeight.
 */
public class ScaleWizProtocol implements Scale {

    /**
     * In milliseconds: both the interval reported to callers and how long one getWeight waits for
     * a whole line.
     */
    private static final int REQUEST_INTERVAL = 300;
    private static final byte[] ZERO_REQUEST = {(byte) 0x5A};

    private final AclasSerialport port = new AclasSerialport();
    /**
     * Holds bytes received but not yet parsed, carried from one getWeight call to the next.
     */
    private final byte[] buffer;
    /**
     * How many bytes at the start of buffer are valid.
     */
    private int length = 0;
    /**
     * Volatile because stopRead sets it from another thread while getWeight loops.
     */
    private volatile boolean stopped = false;

    public ScaleWizProtocol(String uartPath, int baudrate, int bufferSize) {
        buffer = new byte[bufferSize];
        port.openSerialport(uartPath, baudrate, 0);
    }

    @Override
    public int getRequestInterval() {
        return REQUEST_INTERVAL;
    }

    @Override
    public void sendZeroRequest() {
        port.writeData(ZERO_REQUEST, ZERO_REQUEST.length);
    }

    /**
     * Only writes the request: the reply is read by getWeight.
     */
    @Override
    public ScaleData sendWeightRequest() {
        port.writeData(ScaleManagerCus.WEIGHT_REQUEST, ScaleManagerCus.WEIGHT_REQUEST.length);
        return null;
    }

    /**
     * Gathers bytes until a line ends and parses it. Bytes after the line end are kept for the
     * next call. Gives null when no whole line came within one request interval, or at once after
     * stopRead.
     */
    @Override
    public ScaleData getWeight() {
        // Cleared on entry, so a stopRead made before getWeight starts has no effect on it.
        stopped = false;
        long end = System.currentTimeMillis() + REQUEST_INTERVAL;
        while (!stopped) {
            int lineEnd = 0;
            // Finds the first CR or LF among the valid bytes; with "S +1.250kg\r\n" held, lineEnd
            // stops at 10.
            while (lineEnd < length && buffer[lineEnd] != ScaleManagerCus.CR && buffer[lineEnd] != ScaleManagerCus.LF) {
                lineEnd++;
            }
            if (lineEnd < length) {
                ScaleData data = ScaleManagerCus.parseAclasData(buffer, lineEnd);
                // Shifts the rest down so the next line starts at index 0: in that example length
                // drops from 12 to 1, leaving the LF for later.
                length -= lineEnd + 1;
                System.arraycopy(buffer, lineEnd + 1, buffer, 0, length);
                if (lineEnd > 0) {
                    return data;
                }
                continue;       // the empty line between CR and LF
            }
            if (length == buffer.length) {
                length = 0;     // no line end in a full buffer: drop it
            }
            // The deadline is checked only when no whole line is buffered, so lines already held
            // are still parsed after it passes.
            if (System.currentTimeMillis() >= end) {
                break;
            }
            byte[] read = port.readData();
            // When no bytes are waiting, polls again every 10 ms.
            if (read == null) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException ignore) {
                }
            } else {
                // Bytes that do not fit in the free space are dropped.
                int n = Math.min(read.length, buffer.length - length);
                System.arraycopy(read, 0, buffer, length, n);
                length += n;
            }
        }
        return null;
    }

    @Override
    public void stopRead() {
        stopped = true;
    }

    @Override
    public void close() {
        port.closeSerialport();
    }
}
