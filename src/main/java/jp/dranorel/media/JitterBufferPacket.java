/*
 * Mutable holder whose public fields carry one packet through JitterBuffer calls.
 */
package jp.dranorel.media;

public class JitterBufferPacket {
    public long timestamp;
    public long span;
    public short[] data;
    public int len;
    public int sequence;
    public long user_data;
}
