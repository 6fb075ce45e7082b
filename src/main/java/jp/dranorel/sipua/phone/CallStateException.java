/*
 * Checked exception carrying an optional message, with no added state.
 */
package jp.dranorel.sipua.phone;

public class CallStateException extends Exception {
    public CallStateException() {
        super();
    }

    public CallStateException(String msg) {
        super(msg);
    }
}
