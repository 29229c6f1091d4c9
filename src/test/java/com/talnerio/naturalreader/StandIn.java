package com.talnerio.naturalreader;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

/** Starts the stand-in server (stubs/server) once per test run; it stops by itself when the run ends. */
public class StandIn {
    /** Held so that the server's standard input stays open until the run ends. */
    private static Process server;

    public static synchronized void start() throws Exception {
        if (System.getProperty("standin.started") != null) return;
        Process p = server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "stubs/server/StandInServer.java").redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()));
        for (String line; (line = out.readLine()) != null; ) {
            if (line.contains("ready")) {
                System.setProperty("standin.started", "true");
                Thread drain = new Thread(() -> { try { while (out.readLine() != null) { } } catch (Exception ignored) { } });
                drain.setDaemon(true);
                drain.start();
                return;
            }
        }
        throw new IllegalStateException("stand-in server did not start");
    }
}
