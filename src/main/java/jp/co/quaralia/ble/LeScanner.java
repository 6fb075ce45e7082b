/*
 * Contract for starting and stopping a scan; start also supplies the listener for the results.
 */
package jp.co.quaralia.ble;

public interface LeScanner {
    void stop();

    void start(LeScanListener listener);
}
