/*
 * Process-wide fan-out that sends each RTP packet or raw byte buffer to every registered
 * RtpSocket, in order of registration. Sockets are added and removed independently of sending, and
 * the two send methods are synchronized on the instance. An IOException from one socket ends the
 * loop, so the sockets after it miss that packet.
 */
package jp.dranorel.media;

import java.io.IOException;
import java.util.Iterator;
import java.util.Vector;

import jp.dranorel.net.RtpPacket;
import jp.dranorel.net.RtpSocket;

public class RtpSender {

    /**
     * Duplicates are kept: a socket added twice gets each packet twice, and remove() drops only
     * its first occurrence.
     */
    private Vector<RtpSocket> receivers;

    private static RtpSender instance = new RtpSender();

    /**
     * コンストラクタ
     */
    private RtpSender() {
        receivers = new Vector<RtpSocket>();
    }

    public int getReceiverCount() {
        return receivers.size();
    }

    public static RtpSender getInstance() {
        if (instance == null) {
            instance = new RtpSender();
        }
        return instance;
    }

    /**
     * RtpReceiverを追加する。
     *
     * @param socket 追加するRtpSocket
     */
    public void addReceiver(RtpSocket socket) {
        receivers.add(socket);
    }

    /**
     * RtpReceiverを削除する。
     *
     * @param socket 削除するRtpSocket
     */
    public void removeReceiver(RtpSocket socket) {
        receivers.remove(socket);
    }

    /**
     * RtpSenderからRtpパケットを送信する。
     *
     * @param rtp 送信するRtpPacketオブジェクト
     */
    public synchronized void send(RtpPacket rtp) throws IOException {
        Iterator<RtpSocket> iter = receivers.iterator();
        while (iter.hasNext()) {
            RtpSocket socket = iter.next();
            socket.send(rtp);
        }
    }

    /**
     * RtpSenderからRtpパケットを送信する。
     *
     * @param buffer 送信するByte配列
     */
    public synchronized void send(byte[] buffer) throws IOException {
        Iterator<RtpSocket> iter = receivers.iterator();
        while (iter.hasNext()) {
            RtpSocket socket = iter.next();
            socket.send(buffer);
        }
    }

    /**
     * Sockets stay registered; clear() is what removes them.
     */
    public void stop() {
        // なにもしない
    }

    /**
     * 全てのRtpSocketを削除する。
     */
    public void clear() {
        receivers.clear();
    }

}
