package org.dratevan.sip.provider;

import org.dratevan.sip.message.SipMethods;

/**
 * Class TransactionIdentifier allows to univocally identify a (client or
 * server) transaction by higher level modules.
 */
public class TransactionIdentifier extends Identifier {

    /**
     * Costructs a new TransactionIdentifier.
     *
     * @param identifier the transaction identifier
     */
    public TransactionIdentifier(TransactionIdentifier identifier) {
        super(identifier);
    }

    /**
     * Costructs a new TransactionIdentifier from a string representation.
     *
     * @param identifier the transaction identifier
     */
    public TransactionIdentifier(String identifier) {
        this.id = identifier;
    }

    /**
     * Costructs a new TransactionIdentifier.
     */
    public TransactionIdentifier(String branch, long cSeqNumber, String method,
                                 String callId, String fromTag) {
        // A null tag becomes empty, so the id ends in "-" rather than "-null".
        if (null == fromTag) {
            fromTag = "";
        }
        // ACK maps to INVITE, so it gets the same id as an INVITE with matching branch, CSeq,
        // Call-ID and tag.
        if (SipMethods.isAck(method)) {
            method = "INVITE";
        }
        // Example: "z9hG4bK1-1-INVITE-abc-t1".
        id = branch + "-" + cSeqNumber + "-" + method + "-" + callId + "-" + fromTag;
    }
}
