package jp.dranorel.sipua.phone;

/**
 * モット独自の通話クラス(Call)を提供します。
 * One call slot: its state, the elapsedRealtime at which it was connected (base, 0 while not
 * connected) and the connection that holds the peer's number and times.
 */
public class Call {

    /**
     * 通話の状態
     */
    public enum State {
        IDLE, ACTIVE, HOLDING, DIALING, INCOMING, DISCONNECTED;

        public static State fromOrdinal(int ordinal) {
            State[] states = values();
            if (ordinal < 0 || ordinal >= states.length) {
                throw new ArrayIndexOutOfBoundsException("Call.State.fromOrdinal :" + ordinal);
            }
            return states[ordinal];
        }
    }

    /** SystemClock.elapsedRealtime when the call was connected, 0 if not connected. */
    public long base;

    private State mState = State.IDLE;
    private Connection mConnection;

    public State getState() {
        return mState;
    }

    public void setState(State state) {
        mState = state;
    }

    /**
     * The connection of this call, created on first use.
     */
    public synchronized Connection getEarliestConnection() {
        if (mConnection == null) {
            mConnection = new Connection();
        }
        return mConnection;
    }

    synchronized void setConnection(Connection conn) {
        mConnection = conn;
    }
}
