package jp.dranorel.net;

import java.io.IOException;

import org.dratevan.sip.message.Message;
import org.dratevan.sip.provider.SipProvider;

public class KeepAliveSip extends KeepAliveUdp {
	/** SIP provider */
	SipProvider sip_provider;

	/** SIP message */
	Message message = null;

	/** Creates a new KeepAliveSip */
	public KeepAliveSip(SipProvider sip_provider, long delta_time) {
		// No UDP socket is given; sendToken is overridden to send through the SIP provider.
		super(null, delta_time);
		init(sip_provider, null);
		start();
	}

	/** Creates a new KeepAliveSip */
	public KeepAliveSip(SipProvider sip_provider, Message msg, long delta_time) {
		super(null, delta_time);
		init(sip_provider, msg);
		start();
	}

	/** Inits the KeepAlive */
	private void init(SipProvider sip_provider, Message msg) {
		this.sip_provider = sip_provider;
		// Without a message, the token is a bare CRLF.
		message = (msg == null) ? new Message("\r\n") : msg;
	}

	/** Send the keep-alive token */
	@Override
	public void sendToken() throws IOException {
		// Skips sending once stopped or after run() has cleared the provider.
		if (!stop && sip_provider != null)
			sip_provider.sendMessage(message);
	}

	/** Runs the keep-alive loop, then releases the SIP provider */
	@Override
	public void run() {
		super.run();
		sip_provider = null;
	}

	/** Gets a String representation of the object */
	@Override
	public String toString() {
		String str = (sip_provider != null) ? "sip:"
				+ sip_provider.getViaAddress() + ":" + sip_provider.getPort()
				: null;
		// Prints "null (Nms)" once the provider has been released.
		return str + " (" + delta_time + "ms)";
	}
}
