/*
 * Helpers for the folder named by ACLAS_DEVICES, where device lists, flags and logs live as files:
 * tests clear it, put files in as a device would present them, remove or read them back, and poll
 * with await until an effect shows up.
 */
package norlavio;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;

/** The stand-ins' device files, in the folder that ACLAS_DEVICES names. */
public final class Devices {
    /**
     * ACLAS_DEVICES must be set: a null path makes new File throw NullPointerException while the
     * class initialises.
     */
    public static final File DIR = new File(System.getenv("ACLAS_DEVICES"));

    private Devices() {
    }

    public static void clear() {
        DIR.mkdirs();
        // Deletes the folder's direct entries, so each test starts with no device lists, logs or
        // flags left from an earlier one.
        for (File file : DIR.listFiles()) {
            file.delete();
        }
    }

    /** Writes the whole file at once, as a device would hand it over. */
    public static void put(String name, String text) throws IOException {
        // Writing a sibling and moving it in atomically means a reader polling the name sees
        // either no file or the whole text, never part of it.
        File tmp = new File(DIR, name + ".tmp");
        Files.write(tmp.toPath(), text.getBytes());
        Files.move(tmp.toPath(), new File(DIR, name).toPath(), StandardCopyOption.ATOMIC_MOVE);
    }

    public static void remove(String name) {
        new File(DIR, name).delete();
    }

    public static String read(String name) {
        File file = new File(DIR, name);
        try {
            // A missing file reads as an empty string, so callers can test contents before
            // anything has been written.
            return file.exists() ? new String(Files.readAllBytes(file.toPath())) : "";
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Waits up to five seconds for the condition. */
    public static void await(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        boolean met;
        // met keeps the last evaluation, so a condition that turns true on the check at the
        // deadline still passes.
        while (!(met = condition.getAsBoolean()) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue("timed out waiting for " + what, met);
    }
}
