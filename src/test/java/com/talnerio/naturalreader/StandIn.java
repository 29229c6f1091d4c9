package com.talnerio.naturalreader;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

/** Starts the stand-in server (stubs/server) once per test run; it stops by itself when the run ends. */
public class StandIn {
    /** Held so that the server's standard input stays open until the run ends. */
    private static Process server;

    /**
     * Starts the server once per JVM and blocks until it prints "ready", retrying while the
     * previous server may still hold the ports.
     */
    public static synchronized void start() throws Exception {
        // A system property lasts for the whole JVM, so later calls in the same run return at
        // once.
        if (System.getProperty("standin.started") != null) return;
        // Each test class gets a server with no state left by the classes before it.
        Runtime.getRuntime().exec(new String[]{"rm", "-rf", "target/standin/runtime"}).waitFor();
        // The server of the previous test class's JVM may still hold the ports for a moment.
        for (int attempt = 0; System.getProperty("standin.started") == null; attempt++) {
            // Five attempts with a 2000 ms pause before each retry give up after about 8 seconds
            // of waiting.
            if (attempt == 5) throw new IllegalStateException("stand-in server did not start");
            if (attempt > 0) Thread.sleep(2000);
            Process p = server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                    "stubs/server/StandInServer.java").redirectErrorStream(true).start();
            BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()));
            // If the server exits before printing "ready", readLine returns null and the outer
            // loop tries again.
            for (String line; (line = out.readLine()) != null; ) {
                if (line.equals("ready")) {
                    System.setProperty("standin.started", "true");
                    // Keeps reading the merged output so the server does not block on a full pipe;
                    // as a daemon it does not hold the JVM open.
                    Thread drain = new Thread(() -> { try { while (out.readLine() != null) { } } catch (Exception ignored) { } });
                    drain.setDaemon(true);
                    drain.start();
                    break;
                }
            }
        }
    }
}
