package jp.alrinor;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Runs one of the stub servers under stubs/servers/ on a free loopback port for a test. */
public class StubServer implements AutoCloseable {
    public final int port;
    private final Process process;

    public StubServer(String name, String portVariable) throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        ProcessBuilder pb = new ProcessBuilder("python3", "stubs/servers/" + name + "/server.py");
        pb.environment().put(portVariable, String.valueOf(port));
        pb.redirectErrorStream(true).redirectOutput(new File("target/stub-" + name + "-test.log"));
        process = pb.start();
        for (int i = 0; i < 100; i++) {
            try (Socket ignored = new Socket("127.0.0.1", port)) {
                return;
            } catch (IOException e) {
                Thread.sleep(50);
            }
        }
        throw new IllegalStateException(name + " stub did not start");
    }

    public String url(String path) {
        return "http://127.0.0.1:" + port + path;
    }

    /** POSTs a body to the stub and returns its reply. */
    public String post(String path, String contentType, String body) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url(path)).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", contentType);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Override
    public void close() {
        process.destroy();
    }
}
