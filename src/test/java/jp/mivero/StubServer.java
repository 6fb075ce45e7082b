package jp.mivero;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import jp.dranorel.FileUtils;
import jp.dranorel.HttpConnUtils;

/**
 * Test helper: runs one of the stub servers (stubs/servers/&lt;name&gt;/server.py) on a free loopback
 * port, passing the port in the environment variable the server reads.
 */
public class StubServer implements AutoCloseable {
    public final int port;
    private final String name;
    private final Process process;
    private ProxySelector savedSelector;

    public StubServer(String name, String portEnv) throws Exception {
        this(name, "server.py", portEnv);
    }

    /** Runs stubs/servers/&lt;name&gt;/&lt;script&gt;; env: further variable/value pairs for it. */
    public StubServer(String name, String script, String portEnv, String... env) throws Exception {
        this.name = name;
        ServerSocket socket = new ServerSocket(0);
        port = socket.getLocalPort();
        socket.close();
        ProcessBuilder pb = new ProcessBuilder("python3", new File("stubs/servers/" + name + "/" + script).getAbsolutePath())
                .redirectErrorStream(true).redirectOutput(File.createTempFile(name + "stub", ".log"));
        pb.environment().put(portEnv, String.valueOf(port));
        for (int i = 0; i + 1 < env.length; i += 2) {
            pb.environment().put(env[i], env[i + 1]);
        }
        process = pb.start();
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            try (Socket s = new Socket("127.0.0.1", port)) {
                break;
            } catch (Exception e) {
                if (System.currentTimeMillis() > end) throw e;
                Thread.sleep(50);
            }
        }
    }

    /**
     * For a server the app reaches at a fixed https host and port (-1: the scheme's default): the
     * JVM's connections there go through this stub as a proxy (CONNECT), and the stub's certificate
     * is saved where the app keeps the certificates it trusts.
     */
    public void takeHttps(final String host, final int hostPort) throws IOException {
        String stamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        File cert = new File(FileUtils.getInnerDataDir("sslCertFiles"),
                HttpConnUtils.getCertFileNameFormat(HttpConnUtils.SslType.HTTPS, name, stamp));
        Files.copy(new File("stubs/servers/" + name + "/cert.pem").toPath(), cert.toPath());
        savedSelector = ProxySelector.getDefault();
        final Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", port));
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                boolean here = host.equals(uri.getHost()) && uri.getPort() == hostPort;
                return Collections.singletonList(here ? proxy : Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
            }
        });
    }

    public String url(String path) {
        return "http://127.0.0.1:" + port + path;
    }

    /** The body of a GET of the given path on the server (plain HTTP). */
    public String get(String path) throws Exception {
        return send(path, null);
    }

    /**
     * Sends body (null: a GET) to path on the server with the given header name/value pairs and
     * returns the reply's text (also of an error reply).
     */
    public String send(String path, String body, String... headers) throws IOException {
        HttpURLConnection con = (HttpURLConnection) new URL(url(path)).openConnection();
        for (int i = 0; i + 1 < headers.length; i += 2) {
            con.setRequestProperty(headers[i], headers[i + 1]);
        }
        if (body != null) {
            con.setRequestMethod("POST");
            con.setDoOutput(true);
            try (OutputStream out = con.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = con.getResponseCode() >= 400 ? con.getErrorStream() : con.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Runs the main looper until the condition holds (background tasks answer through it). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(20);
        }
    }

    /**
     * The device is on Wi-Fi: NetworkMonitor follows it through the callbacks the app registers
     * at its start.
     */
    public static void connectWifi() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            callback.onCapabilitiesChanged(cm.getActiveNetwork(), caps);
        }
    }

    @Override
    public void close() {
        stop();
    }

    public void stop() {
        if (savedSelector != null) {
            ProxySelector.setDefault(savedSelector);
        }
        process.destroy();
    }
}
