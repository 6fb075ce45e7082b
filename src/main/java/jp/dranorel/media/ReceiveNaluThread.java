package jp.dranorel.media;

import android.util.Log;

import jp.dranorel.net.RtpPacket;
import jp.dranorel.net.RtpSocket;
import jp.dranorel.net.SipdroidSocket;

public class ReceiveNaluThread extends Thread {
    private static final String TAG = "ReceiveNaluThread";
    
    RtpPacket rtp_packet;
    private FifoBuffer fifo = new FifoBuffer();
    RtpSocket rtp_socket = null;
    public int mRecvPacketNum = 0;

    /** Flag of the Thread lives or not */
    private volatile boolean mIsFinished;

    public static final int BUFFER_SIZE = 1500;
    
    /**
     * Constructor
     * 
     * @param socket The SipdroidSocket
     */
    public ReceiveNaluThread(SipdroidSocket socket) {
    	if (socket != null) {
    		rtp_socket = new RtpSocket(socket);
    	}
        mIsFinished = false;
    }
    
    /**
     * Main loop
     * Receives RTP packets from the socket, and writes them to the buffer
     */
    @Override
    public void run() {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

        
        // Without a socket the thread ends at once, so read() never receives packets.
        if (rtp_socket == null) {
        	return;
        }

        while (!mIsFinished) {
            // A fresh buffer and packet are needed on each pass because the FIFO keeps a reference
            // to the packet; reusing one would overwrite packets still waiting to be read.
            byte[] rtp_buffer = new byte[1400];
            rtp_packet = new RtpPacket(rtp_buffer, 1400);

            try {
            	rtp_socket.receive(rtp_packet);
            } catch (Exception e) {
            	Log.d(TAG, "@@@@ rtp_socket.receive() failed. -------------->>>>> " + e);
            	e.printStackTrace();
            	continue;
            }
            
            fifo.addObject(rtp_packet);
        }
    }

    /**
     * Reads data from the buffer
     * 
     * @return read data
     */
    public RtpPacket read() throws Exception {
        // The cast holds because run() is the only writer to the FIFO and only adds RtpPacket
        // objects.
        return (RtpPacket)fifo.getObject();
    }
    
    /**
     * Flags the Thread finished
     */
    public void setFinished() {
        // mIsFinished must be true at first
        mIsFinished = true;

        if (rtp_socket != null) {
        	rtp_socket.close();
        }
    }

}
