/*
 * Common start/stop contract for both scanners; startLeScan supplies the callback that later
 * results are sent to.
 */
package jp.dranorel.smartlock.scanner;

public interface IBLEScanner {
    void startLeScan(IBLEScanCallback callback);
    void stopLeScan();
}
