package jp.raldatec;

import jp.dranorel.preference.MotSettings;
import jp.mivero.StubServer;

/**
 * Test helper: runs the facility-reserve cloud stand-in (stubs/servers/facility, seeded with client
 * FR1000 from its data.json) on a free loopback port and points the facility cloud settings at it.
 */
public class FacilityStub {
    public static final String CLIENT = "FR1000";

    public final int port;
    private final StubServer server;

    public FacilityStub() throws Exception {
        server = new StubServer("facility", "FACILITY_PORT");
        port = server.port;
        MotSettings.getSharedPreferences().edit()
                .putString("facilityReserve_cloudUrl", "http://127.0.0.1:" + port)
                .putString("facilityReserve_cloudClientId", CLIENT)
                .commit();
        StubServer.connectWifi();
    }

    public void stop() {
        server.stop();
    }

    /** POSTs body to path on the stub and returns the reply text. */
    public String post(String path, String body) throws Exception {
        return server.send(path, body);
    }
}
