package jp.dranorel.media;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.io.IOException;
import java.net.InetAddress;

import jp.dranorel.LogUtils;
import jp.dranorel.codecs.Codecs;
import jp.dranorel.net.RtpPacket;
import jp.dranorel.net.RtpSocket;
import jp.dranorel.net.SipdroidSocket;

/**
 * A call's audio: the microphone goes out as RTP (RtpStreamSender2) and the RTP that comes in on
 * the local port is decoded and played through an AudioTrack, counting good, lost and late packets
 * in RtpStreamReceiver's statics.
 *
 * direction: 0 sends and receives, 1 only sends, -1 only receives.
 */
public class JAudioLauncherWebrtc implements MediaLauncher {
	private static final String TAG = "JAudioLauncherWebrtc";

	public static final AudioManager.OnAudioFocusChangeListener mAudioFocusChangeListener =
			new AudioManager.OnAudioFocusChangeListener() {
				@Override
				public void onAudioFocusChange(int focusChange) {
					LogUtils.put("SIP", TAG + ": audio focus " + focusChange);
				}
			};

	final int localPort;
	final String remoteAddr;
	final int remotePort;
	final int direction;
	final int sampRate;
	final int sampleSize;
	final int frameSize;
	final Codecs.Map codecMap;
	final int dtmfPt;

	private SipdroidSocket socket;
	private RtpStreamSender2 sender;
	private AudioReceiver receiver;
	private volatile boolean cancelled;
	private boolean muted;
	/** index into RtpStreamReceiver.power_ratio; 32 leaves the level as it is */
	volatile int volume = 32;

	public JAudioLauncherWebrtc(int localPort, String remoteAddr, int remotePort, int direction,
			int sampRate, int sampleSize, int frameSize, Codecs.Map codecMap, int dtmfPt) {
		this.localPort = localPort;
		this.remoteAddr = remoteAddr;
		this.remotePort = remotePort;
		this.direction = direction;
		this.sampRate = sampRate;
		this.sampleSize = sampleSize;
		this.frameSize = frameSize;
		this.codecMap = codecMap;
		this.dtmfPt = dtmfPt;
	}

	@Override
	public synchronized boolean startMedia() {
		if (cancelled)
			return false;
		if (socket != null)
			return true;
		try {
			socket = new SipdroidSocket(localPort);
			socket.setSoTimeout(RtpStreamReceiver.SO_TIMEOUT);
			InetAddress addr = InetAddress.getByName(remoteAddr);
			codecMap.codec.init();
			if (direction >= 0) {
				sender = new RtpStreamSender2(new RtpSocket(socket, addr, remotePort), codecMap,
						frameSize, sampRate, dtmfPt);
				sender.mute(muted);
				sender.start();
			}
			if (direction <= 0) {
				receiver = new AudioReceiver(new RtpSocket(socket), codecMap, this);
				receiver.start();
			}
		} catch (IOException e) {
			LogUtils.put("SIP", TAG + ": startMedia failed: " + e);
			stopMedia();
			return false;
		}
		return !cancelled;
	}

	@Override
	public synchronized boolean stopMedia() {
		if (sender != null) {
			sender.halt();
		}
		if (receiver != null) {
			receiver.halt();
		}
		if (socket != null) {
			socket.close();
		}
		try {
			if (sender != null)
				sender.join(1000);
			if (receiver != null)
				receiver.join(1000);
		} catch (InterruptedException e) {
		}
		sender = null;
		receiver = null;
		socket = null;
		if (codecMap != null && codecMap.codec != null)
			codecMap.codec.close();
		return true;
	}

	@Override
	public boolean releaseMedia() {
		return stopMedia();
	}

	@Override
	public boolean muteMedia() {
		muted = !muted;
		if (sender != null)
			sender.mute(muted);
		return muted;
	}

	@Override
	public boolean isMute() {
		return muted;
	}

	@Override
	public int speakerMedia(int mode) {
		int old = RtpStreamReceiver.speakermode;
		RtpStreamReceiver.speakermode = mode;
		RtpStreamReceiver.setMode(mode);
		RtpStreamSender2.changed = true;
		return old;
	}

	@Override
	public void bluetoothMedia() {
		RtpStreamReceiver.enableBluetooth(!RtpStreamReceiver.bluetoothmode);
		RtpStreamSender2.changed = true;
	}

	/** Sends the digit as RFC 2833 events; false when no telephone-event payload was agreed. */
	@Override
	public boolean sendDTMF(char c) {
		if (dtmfPt <= 0 || sender == null || RtpStreamSender2.dtmfEvent(c) < 0)
			return false;
		sender.sendDtmf(c);
		return true;
	}

	@Override
	public void cancelStartMedia() {
		cancelled = true;
	}

	@Override
	public void setVolume(int incall, boolean ring) {
		if (incall < 0)
			incall = 0;
		if (incall >= RtpStreamReceiver.power_ratio.length)
			incall = RtpStreamReceiver.power_ratio.length - 1;
		volume = incall;
	}

	/**
	 * The share of packets lost since the last call (0 to 1); 1 when none came at all, -1 while
	 * nothing is being received.
	 */
	public float getPacketLoss() {
		AudioReceiver r = receiver;
		return (r == null) ? -1f : r.takePacketLoss();
	}

	/** Receives the RTP stream, counts it and plays it. */
	static class AudioReceiver extends Thread {
		final RtpSocket rtp_socket;
		final Codecs.Map p_type;
		final JAudioLauncherWebrtc media;
		volatile boolean running;

		/** next expected sequence number, -1 before the first packet */
		int expected = -1;
		int good, lost, late;
		private int lastGood, lastLost;

		AudioReceiver(RtpSocket rtp_socket, Codecs.Map p_type, JAudioLauncherWebrtc media) {
			super("AudioReceiver");
			this.rtp_socket = rtp_socket;
			this.p_type = p_type;
			this.media = media;
		}

		void halt() {
			running = false;
		}

		/**
		 * Counts one packet by its sequence number: the expected one is good, a later one is good
		 * after a gap of lost ones, an earlier one (a duplicate or one overtaken) is late. Returns
		 * whether the packet is to be played.
		 */
		synchronized boolean count(int seq) {
			boolean play = true;
			if (expected < 0) {
				good++;
			} else {
				int d = (seq - expected) & 0xffff;
				if (d < 0x8000) {
					lost += d;
					good++;
				} else {
					late++;
					play = false;
				}
			}
			if (play)
				expected = (seq + 1) & 0xffff;
			RtpStreamReceiver.good = good;
			RtpStreamReceiver.lost = lost;
			RtpStreamReceiver.late = late;
			return play;
		}

		synchronized float takePacketLoss() {
			int g = good - lastGood;
			int l = lost - lastLost;
			lastGood = good;
			lastLost = lost;
			if (g == 0)
				return 1f;
			return (float) l / (g + l);
		}

		@Override
		public void run() {
			running = true;
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
			int rate = p_type.codec.samp_rate();
			int frame = p_type.codec.frame_size();
			RtpPacket packet = new RtpPacket(new byte[12 + 4 + frame * 8], 0);
			short[] lin = new short[frame * 8];
			AudioTrack track = null;
			try {
				track = new AudioTrack(AudioManager.STREAM_VOICE_CALL, rate, AudioFormat.CHANNEL_OUT_MONO,
						AudioFormat.ENCODING_PCM_16BIT, Math.max(AudioTrack.getMinBufferSize(rate,
								AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT), frame * 2 * 8),
						AudioTrack.MODE_STREAM);
				track.play();
			} catch (RuntimeException e) {
				track = null;
			}
			while (running) {
				try {
					rtp_socket.receive(packet);
				} catch (IOException e) {
					if (!running || rtp_socket.getDatagramSocket().isClosed())
						break;
					continue;
				}
				if (packet.packet_len < RtpPacket.HEADER_LENGTH
						|| packet.getPayloadType() != p_type.number && !p_type.change(packet.getPayloadType()))
					continue;
				if (!count(packet.getSequenceNumber()))
					continue;
				int n = p_type.codec.decode(packet.packet, lin, Math.min(packet.getPayloadLength(), lin.length));
				if (n > 0 && track != null) {
					RtpStreamReceiver.adjust_vol(lin, 0, n, media.volume);
					track.write(lin, 0, n);
				}
			}
			if (track != null) {
				track.stop();
				track.release();
			}
		}
	}
}
