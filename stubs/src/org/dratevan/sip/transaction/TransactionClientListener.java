// Part of the stand-in for the disguised SIP stack: the events of a client transaction.
package org.dratevan.sip.transaction;

import org.dratevan.sip.message.Message;

public interface TransactionClientListener {
    /** A 1xx arrived. */
    void onTransProvisionalResponse(TransactionClient tc, Message resp);

    /** A 2xx arrived; the transaction is over. */
    void onTransSuccessResponse(TransactionClient tc, Message resp);

    /** A 3xx-6xx arrived; the transaction is over (an INVITE was ACKed). */
    void onTransFailureResponse(TransactionClient tc, Message resp);

    /** No final response within the transaction timeout (Timer B/F). */
    void onTransTimeout(TransactionClient tc);
}
