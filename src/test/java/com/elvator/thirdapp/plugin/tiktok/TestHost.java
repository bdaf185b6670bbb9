package com.elvator.thirdapp.plugin.tiktok;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.elvator.phoneapp.Host;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Starts the host stand-in over the test screens in src/test/resources/screens. */
final class TestHost {

    static Host start() throws Exception {
        Host host = new Host();
        host.dir = new File("src/test/resources/screens");
        return host;
    }

    /** The script line that appends a chat line, with this text as its text and desc. */
    static String line(String text) {
        return "add chat {\"text\": \"" + text + "\", \"desc\": \"" + text + "\"}";
    }

    /** Runs the lines, lets a minute pass on the main looper alone, and returns what was spoken. */
    static List<String> read(Host host, String... lines) throws Exception {
        int from = host.printed.size();
        host.run(lines);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        return spoken(host.printed.subList(from, host.printed.size()));
    }

    /** What was spoken, in order. */
    static List<String> spoken(List<String> printed) {
        List<String> spoken = new ArrayList<>();
        for (String line : printed) {
            if (line.startsWith("speak: ")) {
                spoken.add(line.substring(7));
            }
        }
        return spoken;
    }
}
