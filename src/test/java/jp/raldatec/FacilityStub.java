package jp.raldatec;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import jp.dranorel.preference.MotSettings;
import jp.renvenor.CloudStub;

/**
 * Test helper: runs the facility-reserve cloud stand-in (stubs/servers/facility, seeded with client
 * FR1000 from its data.json) on a free loopback port and points the facility cloud settings at it.
 */
public class FacilityStub {
    public static final String CLIENT = "FR1000";

    public final int port;
    private final Process process;

    public FacilityStub() throws Exception {
        ServerSocket socket = new ServerSocket(0);
        port = socket.getLocalPort();
        socket.close();
        ProcessBuilder pb = new ProcessBuilder("python3", new File("stubs/servers/facility/server.py").getAbsolutePath())
                .redirectErrorStream(true).redirectOutput(File.createTempFile("facilitystub", ".log"));
        pb.environment().put("FACILITY_PORT", String.valueOf(port));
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
        MotSettings.getSharedPreferences().edit()
                .putString("facilityReserve_cloudUrl", "http://127.0.0.1:" + port)
                .putString("facilityReserve_cloudClientId", CLIENT)
                .commit();
        CloudStub.onWifi();
    }

    public void stop() {
        process.destroy();
    }

    /** POSTs body to path on the stub and returns the reply text. */
    public String post(String path, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        try (OutputStream os = c.getOutputStream()) {
            os.write(body.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream is = c.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = is.read(buf)) > 0) out.write(buf, 0, n);
            return out.toString("UTF-8");
        }
    }
}
