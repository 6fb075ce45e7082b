// Stand-in for the disguised SIP stack's client transaction
// (org.dratevan.sip.transaction.TransactionClient): RFC 3261 17.1. Over UDP the request is sent
// again after T1, 2*T1, ... (Timer A for INVITE, doubling; Timer E for the rest, capped at T2 and
// held at T2 after a provisional answer); with no final answer within the timeout (Timer B/F,
// 64*T1 or the time given) the listener gets onTransTimeout. A non-2xx answer to an INVITE is
// ACKed here. TCP/TLS sends once.
package org.dratevan.sip.transaction;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.dratevan.sip.message.Message;
import org.dratevan.sip.message.MessageFactory;
import org.dratevan.sip.message.SipMethods;
import org.dratevan.sip.provider.SipProvider;
import org.dratevan.sip.provider.SipProviderListener;
import org.dratevan.sip.provider.SipStack;
import org.dratevan.sip.provider.TransactionIdentifier;

public class TransactionClient implements SipProviderListener {

    private static final int STATE_IDLE = 0;
    private static final int STATE_TRYING = 1;
    private static final int STATE_PROCEEDING = 2;
    private static final int STATE_TERMINATED = 3;

    private final SipProvider sip_provider;
    private final Message request;
    private final TransactionClientListener listener;
    private final long timeout;
    private TransactionIdentifier id;
    private int state = STATE_IDLE;
    private long interval;
    private ScheduledFuture<?> retransmission;
    private ScheduledFuture<?> timeoutTimer;
    /** Number of times the request was sent (for tests and logs). */
    private int sendCount = 0;

    /**
     * @param timeoutMs transaction timeout in milliseconds (0 or less: SipStack.transaction_timeout)
     */
    public TransactionClient(SipProvider sip_provider, Message req, TransactionClientListener listener,
            int timeoutMs) {
        this.sip_provider = sip_provider;
        this.request = req;
        this.listener = listener;
        this.timeout = timeoutMs > 0 ? timeoutMs : SipStack.transaction_timeout;
    }

    public String getTransactionMethod() {
        return request.getTransactionMethod();
    }

    public Message getRequestMessage() {
        return request;
    }

    private boolean isInvite() {
        return SipMethods.isInvite(getTransactionMethod());
    }

    /** Sends the request and starts the timers; returns at once. */
    public void request() {
        synchronized (this) {
            if (state != STATE_IDLE) {
                return;
            }
            state = STATE_TRYING;
            id = request.getTransactionId();
            sip_provider.addSipProviderListener(id, this);
            interval = SipStack.retransmission_timeout;
            sendCount++;
            timeoutTimer = SipProvider.getTimer().schedule(new Runnable() {
                @Override
                public void run() {
                    onTimeout();
                }
            }, timeout, TimeUnit.MILLISECONDS);
            if (!sip_provider.isReliable()) {
                scheduleRetransmission();
            }
        }
        sip_provider.sendMessage(request);
    }

    /** Sends the request and waits until the transaction ends (final answer, timeout or terminate()). */
    public void request2() {
        request();
        synchronized (this) {
            while (state != STATE_TERMINATED) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    private void scheduleRetransmission() {
        retransmission = SipProvider.getTimer().schedule(new Runnable() {
            @Override
            public void run() {
                onRetransmission();
            }
        }, interval, TimeUnit.MILLISECONDS);
    }

    private void onRetransmission() {
        synchronized (this) {
            if (state == STATE_TERMINATED) {
                return;
            }
            if (state == STATE_PROCEEDING) {
                if (isInvite()) {
                    return;
                }
                interval = SipStack.max_retransmission_timeout;
            } else if (isInvite()) {
                interval = 2 * interval;
            } else {
                interval = Math.min(2 * interval, SipStack.max_retransmission_timeout);
            }
            sendCount++;
            scheduleRetransmission();
        }
        sip_provider.sendMessage(request);
    }

    private void onTimeout() {
        if (!end()) {
            return;
        }
        if (listener != null) {
            listener.onTransTimeout(this);
        }
    }

    /** Ends the transaction without telling the listener. */
    public void terminate() {
        end();
    }

    /** Moves to TERMINATED once; returns false when already there. */
    private boolean end() {
        synchronized (this) {
            if (state == STATE_TERMINATED) {
                return false;
            }
            state = STATE_TERMINATED;
            if (retransmission != null) {
                retransmission.cancel(false);
            }
            if (timeoutTimer != null) {
                timeoutTimer.cancel(false);
            }
            if (id != null) {
                sip_provider.removeSipProviderListener(id, this);
            }
            notifyAll();
        }
        return true;
    }

    @Override
    public void onReceivedMessage(SipProvider provider, Message msg) {
        if (!msg.isResponse()) {
            return;
        }
        int code = msg.getStatusLine().getCode();
        if (code < 200) {
            synchronized (this) {
                if (state == STATE_TERMINATED) {
                    return;
                }
                state = STATE_PROCEEDING;
                // Timer B runs only until the INVITE is answered at all (RFC 3261 17.1.1.2)
                if (isInvite() && timeoutTimer != null) {
                    timeoutTimer.cancel(false);
                }
            }
            if (listener != null) {
                listener.onTransProvisionalResponse(this, msg);
            }
            return;
        }
        if (code >= 300 && isInvite()) {
            sip_provider.sendMessage(MessageFactory.createNon2xxAck(request, msg));
        }
        if (!end()) {
            return;
        }
        if (listener == null) {
            return;
        }
        if (code < 300) {
            listener.onTransSuccessResponse(this, msg);
        } else {
            listener.onTransFailureResponse(this, msg);
        }
    }
}
