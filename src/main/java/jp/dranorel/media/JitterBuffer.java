/*
 * Java front for a native jitter buffer in the jitter_jni library. The constructor creates native
 * state sized by a step size, put feeds timestamped packets in, and get or get_another pull them
 * back out. tick, reset and destroy also act on that native state. The data calls are synchronized
 * on this object so two threads never enter native state together, while the tuning getters and
 * setters are not synchronized.
 */
package jp.dranorel.media;

public class JitterBuffer {

    /** Lost or corrupted packet */
    public static final int JITTER_BUFFER_MISSING = 1;
    /** Packet being used to fill too small a gap, inserted */
    public static final int JITTER_BUFFER_INSERTION = 2;
    /** Internal error */
    public static final int JITTER_BUFFER_INTERNAL_ERROR = -1;
    /** Bad parameter */
    public static final int JITTER_BUFFER_BAD_ARGUMENT = -2;

	/**
	 * Success code, the counterpart of the negative error codes above.
	 */
	public final static int JITTER_BUFFER_OK = 0;


    static {
      // A load failure is only printed, so the class still loads and the problem appears later as
      // UnsatisfiedLinkError on the first native call.
      try {
        System.loadLibrary("jitter_jni");
      } catch (Throwable t) {
        t.printStackTrace();
      }
    }

	/**
	 * Native setup runs here, so every instance is usable right after construction as long as the
	 * library loaded.
	 */
	public JitterBuffer(int step_size) {
		this.nativeInit(step_size);
	}

	public native void nativeInit(int step_size);
	public synchronized native void tick();
	public synchronized native void reset();
	public synchronized native void destroy();
	public synchronized native void put(JitterBufferPacket packet);
	public synchronized native int get_another(JitterBufferPacket packet);
	public synchronized native int get(JitterBufferPacket packet, int desired_span);
	public synchronized native void remaining_span(int increment);
	public synchronized native int update_delay(JitterBufferPacket packet);
	public synchronized native int get_pointer_timestamp();
	public native void setDelayStep(int i);
	public native int getDelayStep();
	public native void setConcealmentSize(int i);
	public native int getConcealmentSize();
	public native void setMargin(int i);
	public native int getMargin();
	public native void setLateCost(int i);
	public native int getLateCost();
	public native void setMaxLateRate(int i);
	public native int getMaxLateRate();
	public native int getAvailableCount();
}
