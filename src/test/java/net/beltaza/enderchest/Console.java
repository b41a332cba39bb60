/*
 * Boots a Host on a temp folder with the compiled plug-in from target/classes, captures everything
 * it prints in one buffer, and feeds it console lines. run and waitFor return only the text
 * printed since they began, by slicing the buffer from its earlier length. Tests seed settings.yml
 * through settings, either before construction or before an ec reload.
 */
package net.beltaza.enderchest;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import standin.Host;

/** The stand-in server with this plug-in, driven by console lines as a person types them. */
final class Console {

    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    final Host host;
    final EnderchestPlugin plugin;

    /** Starts the server in folder, with these lines as settings.yml (the rest merged in) if given. */
    Console(final Path folder, final String settings) throws Exception {
        // The file must exist before host.load, because the plug-in reports on its ranks while it
        // starts.
        if (settings != null) {
            settings(folder, settings);
        }
        host = new Host(folder.toFile(), new PrintStream(bytes, true, StandardCharsets.UTF_8));
        host.load(new File("target/classes"));
        plugin = (EnderchestPlugin) host.getPlugin("SKEnderchest");
    }

    static void settings(final Path folder, final String text) throws Exception {
        final Path file = folder.resolve("plugins/SKEnderchest/lang/EN/settings.yml");
        Files.createDirectories(file.getParent());
        Files.writeString(file, text);
    }

    String all() {
        return bytes.toString(StandardCharsets.UTF_8);
    }

    /** Runs the lines; returns what they printed. */
    String run(final String... lines) {
        // Output left over from start-up or earlier runs is cut off by starting at this length.
        final int before = all().length();
        for (final String line : lines) {
            host.line(line);
        }
        return all().substring(before);
    }

    /** Runs ticks until the text is printed (3 seconds at most); returns what they printed. */
    String waitFor(final String text) {
        final StringBuilder seen = new StringBuilder();
        // Each pass runs one tick, so 60 passes cap the wait at 3 seconds at 20 ticks a second;
        // the loop stops early once the text shows, and a timeout raises nothing, so callers must
        // assert on the returned text.
        for (int tick = 0; tick < 60 && seen.indexOf(text) < 0; tick++) {
            seen.append(run("wait 1"));
        }
        return seen.toString();
    }

    static void has(final String out, final String... parts) {
        for (final String part : parts) {
            assertTrue(out.contains(part), () -> "missing '" + part + "' in:\n" + out);
        }
    }
}
