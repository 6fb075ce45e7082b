package org.dratevan.sip;

import java.io.File;
import java.io.IOException;
import java.net.DatagramSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Test helper: runs Debian's sipp with a scenario from stubs/sipp on loopback, and stops it. */
public final class SippPeer implements AutoCloseable {

    private static final String SIPP = "sipp";

    private final Process process;
    public final int port;
    public final File dir;

    private SippPeer(Process p, int port, File dir) {
        this.process = p;
        this.port = port;
        this.dir = dir;
    }

    /** A UDP port that is free now. */
    public static int freePort() throws IOException {
        // the three ports above it free too: sipp's -mp takes the port + 2 for video RTP
        while (true) {
            int port;
            try (DatagramSocket s = new DatagramSocket(0)) {
                port = s.getLocalPort();
            }
            try (DatagramSocket a = new DatagramSocket(port + 1); DatagramSocket b = new DatagramSocket(port + 2);
                    DatagramSocket c = new DatagramSocket(port + 3)) {
                return port;
            } catch (IOException | IllegalArgumentException e) {
                // taken or out of range: another
            }
        }
    }

    /** Starts sipp -sf stubs/sipp/scenario on 127.0.0.1:port with the given extra arguments. */
    public static SippPeer start(String scenario, int port, String... args) throws Exception {
        File dir = new File("target/sipp/" + scenario + "-" + port);
        dir.mkdirs();
        List<String> cmd = new ArrayList<>(Arrays.asList(SIPP, "-sf",
                new File("stubs/sipp/" + scenario).getAbsolutePath(), "-i", "127.0.0.1",
                "-p", String.valueOf(port), "-timeout", "20s", "-timeout_error", "-trace_err",
                "-nostdin"));
        cmd.addAll(Arrays.asList(args));
        Process p = new ProcessBuilder(cmd).directory(dir)
                .redirectErrorStream(true).redirectOutput(new File(dir, "out.txt")).start();
        Thread.sleep(300);
        return new SippPeer(p, port, dir);
    }

    /** Waits for sipp to end and returns its exit code (0: every call passed). */
    public int waitFor(long seconds) throws InterruptedException {
        if (!process.waitFor(seconds, TimeUnit.SECONDS)) {
            return -1;
        }
        return process.exitValue();
    }

    /** What the scenario's log actions wrote so far (run with -trace_logs), "" before any. */
    public String log() throws IOException {
        return trace("_logs.log");
    }

    /** sipp's trace file ending in suffix (e.g. "_messages.log" with -trace_msg), "" before any. */
    public String trace(String suffix) throws IOException {
        File[] logs = dir.listFiles((d, n) -> n.endsWith(suffix));
        return (logs == null || logs.length == 0) ? ""
                : new String(java.nio.file.Files.readAllBytes(logs[0].toPath()), java.nio.charset.StandardCharsets.UTF_8);
    }

    @Override
    public void close() {
        if (process.isAlive()) {
            process.destroy();
        }
    }
}
