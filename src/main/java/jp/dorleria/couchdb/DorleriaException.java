package jp.dorleria.couchdb;

/**
 * An error the chat server reported ({"error", "message"}) or a local rule refused.
 */
public class DorleriaException extends Exception {

    private static final long serialVersionUID = 1L;

    private String mError;

    public DorleriaException(String message) {
        super(message);
    }

    public DorleriaException(String error, String message) {
        super(message);
        mError = error;
    }

    public String getError() {
        return mError;
    }
}
