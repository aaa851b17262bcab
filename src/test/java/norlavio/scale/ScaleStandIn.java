/*
 * Starts stubs/scale.py with python3 as a child process, learns the serial device path it prints,
 * and feeds it weights in kilograms one line at a time; close kills the process.
 */
package norlavio.scale;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Runs stubs/scale.py, the stand-in scale on a pseudo-terminal, and puts loads on it. */
public final class ScaleStandIn implements Closeable {
    public final String path;
    private final Process process;
    private final Writer input;

    public ScaleStandIn(String... options) throws IOException {
        List<String> command = new ArrayList<>(Arrays.asList("python3", "stubs/scale.py"));
        command.addAll(Arrays.asList(options));
        // Options are passed on to the script; its stderr goes to the test's own.
        process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // Blocks until the child prints its first line, the path that tests open as the scale's
        // port.
        path = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
        input = new OutputStreamWriter(process.getOutputStream());
    }

    public void load(String kg) throws IOException {
        input.write(kg + "\n");
        // Flushing hands the line over at once; otherwise the weight could sit in the writer's
        // buffer.
        input.flush();
    }

    @Override
    public void close() {
        process.destroy();
    }
}
