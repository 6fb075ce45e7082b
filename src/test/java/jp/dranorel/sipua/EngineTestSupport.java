package jp.dranorel.sipua;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.concurrent.Callable;

import jp.dranorel.asynctask.ResultListener;
import jp.dranorel.sipua.ui.Receiver;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** Test helper: waits in step with the app's clock, and halts the engine a test left behind. */
public final class EngineTestSupport {

    private EngineTestSupport() {
    }

    /** Waits up to 15 s for cond, running the main looper with the real clock meanwhile. */
    public static void await(String what, Callable<Boolean> cond) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!cond.call()) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
        }
    }

    /** Runs the main looper 40 times, 50 ms apart, for the app's background work to post its results. */
    public static void settle() throws InterruptedException {
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** MotSettings caches the preferences of the first application; each test has its own. */
    public static void forgetCachedPreferences() {
        ReflectionHelpers.setStaticField(jp.dranorel.preference.MotSettings.class, "sPreferences", null);
    }

    /** The tappable tile at position of a menu grid (RecyclerView), bound as the grid binds it. */
    public static android.view.View tile(androidx.recyclerview.widget.RecyclerView menu, int position) {
        androidx.recyclerview.widget.RecyclerView.ViewHolder holder = menu.getAdapter().createViewHolder(menu, 0);
        menu.getAdapter().bindViewHolder(holder, position);
        shadowOf(Looper.getMainLooper()).idle();
        return holder.itemView.findViewById(jp.dranorel.R.id.rlRoot);
    }

    /** Account 1 (PRIMARY_L) of user 1001 on the sipp registrar at 127.0.0.1:port, on Wi-Fi. */
    public static void setUpAccount(int port) throws Exception {
        haltEngine();
        android.app.Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(android.Manifest.permission.RECORD_AUDIO,
                android.Manifest.permission.READ_PHONE_STATE, android.Manifest.permission.CALL_PHONE,
                android.Manifest.permission.ANSWER_PHONE_CALLS, android.Manifest.permission.READ_PHONE_NUMBERS,
                android.Manifest.permission.POST_NOTIFICATIONS, android.Manifest.permission.CAMERA);
        bindAudioService();
        org.robolectric.Robolectric.setupContentProvider(jp.dranorel.sipua.provider.MotProvider.class,
                "jp.dranorel.sipua.provider.MotProvider");
        jp.dranorel.preference.MotSettings.getSharedPreferences().edit().putBoolean("on", true).commit();
        jp.dranorel.preference.MotSettings.Phone.setAccountData(1, "1001", "1001", "127.0.0.1");
        jp.dranorel.preference.MotSettings.Phone.setDomain(1, "127.0.0.1");
        jp.dranorel.preference.MotSettings.Phone.setSipProtocol(1, "udp");
        jp.dranorel.preference.MotSettings.Phone.setSipPort(1, port);
        jp.dranorel.preference.MotSettings.Phone.setAccountEnable(1, true);
        jp.mivero.StubServer.connectWifi();
    }

    /** The host binds VoipAudioService as a device does, so the call's audio runs. */
    public static void bindAudioService() {
        android.app.Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new android.content.ComponentName(app, jp.dranorel.sipua.phone.VoipAudioService.class),
                org.robolectric.Robolectric.setupService(jp.dranorel.sipua.phone.VoipAudioService.class).onBind(null));
    }

    /** The device has a proximity sensor (5 cm range), as a phone has: screens made after this listen to it. */
    public static void addProximitySensor() {
        android.hardware.Sensor sensor = org.robolectric.shadows.ShadowSensor.newInstance(android.hardware.Sensor.TYPE_PROXIMITY);
        shadowOf(sensor).setMaximumRange(5f);
        shadowOf(sensorManager()).addSensor(sensor);
    }

    /** The proximity sensor reports the phone away from the ear (as a sensor does when a screen starts to listen). */
    public static void reportProximityFar() {
        android.hardware.Sensor sensor = sensorManager().getDefaultSensor(android.hardware.Sensor.TYPE_PROXIMITY);
        shadowOf(sensorManager()).sendSensorEventToListeners(org.robolectric.shadows.SensorEventBuilder.newBuilder()
                .setSensor(sensor).setValues(new float[] {sensor.getMaximumRange()}).build());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static android.hardware.SensorManager sensorManager() {
        return (android.hardware.SensorManager) RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.SENSOR_SERVICE);
    }

    /**
     * The engine, the in-call listener and the context are statics of Receiver: clear them for a
     * new test (the context is the application of this test). A call's log is written on its own
     * thread (Connection.log), which reads the engine and starts a new one once it is halted: the
     * logs end first, and an engine they started is halted too.
     */
    public static void haltEngine() throws Exception {
        Receiver.listener_incall = null;
        Receiver.listener_main = null;
        ReflectionHelpers.setStaticField(Receiver.class, "mContext", RuntimeEnvironment.getApplication());
        joinCallLogs();
        SipdroidEngine engine;
        while ((engine = Receiver.mSipdroidEngine) != null) {
            final boolean[] halted = {false};
            engine.haltAsync(new ResultListener<Void>() {
                @Override
                public void onResultsSucceded(Void result) {
                    halted[0] = true;
                }

                @Override
                public void onResultsFail(Exception e) {
                    halted[0] = true;
                }
            });
            await("the engine to halt", () -> halted[0]);
            Receiver.mSipdroidEngine = null;
            joinCallLogs();
            endSipTimers();
        }
    }

    /**
     * The SIP stack's timers end with the halted engines: a late transaction timeout
     * (RegisterAgent.onTransTimeout) would start an engine of its own, on no account or the last one.
     */
    private static void endSipTimers() throws InterruptedException {
        java.util.concurrent.ExecutorService timer;
        synchronized (org.dratevan.sip.provider.SipProvider.class) {
            timer = ReflectionHelpers.getStaticField(org.dratevan.sip.provider.SipProvider.class, "timer");
            ReflectionHelpers.setStaticField(org.dratevan.sip.provider.SipProvider.class, "timer", null);
        }
        if (timer != null) {
            timer.shutdownNow();
            timer.awaitTermination(10, java.util.concurrent.TimeUnit.SECONDS);
        }
    }

    private static void joinCallLogs() throws InterruptedException {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getClass().getName().startsWith(jp.dranorel.sipua.phone.Connection.class.getName() + "$")) {
                t.join(10000);
            }
        }
    }
}
