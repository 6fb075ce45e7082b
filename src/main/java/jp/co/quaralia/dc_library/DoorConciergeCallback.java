/*
 * Result codes and the callback through which DoorConciergeLibrary reports the outcome of each
 * unlock attempt.
 */
package jp.co.quaralia.dc_library;

public interface DoorConciergeCallback {
    int DC_ERROR_IN_PROGRESS = 0x001755FF;
    int DC_ERROR_LIBRARY_ERROR = 0x0017550D;
    int DC_ERROR_LOCK_INTERNAL_ERROR = 0x00175584;
    int DC_ERROR_LOCK_UNABLE_UNLOCK = 0x00175585;
    int DC_ERROR_LOCK_INVALID_CONTROLLER = 0x00175583;
    int DC_ERROR_AUTHENTICATION_FAILED = 0x0017550E;
    int DC_ERROR_SYSTEM_UPDATE_NOTIFY = 0x00175544;
    int DC_ERROR_SYSTEM_DISCOVER = 0x00175542;
    int DC_ERROR_SERVICE_NOT_FOUND = 0x00175508;
    int DC_ERROR_LOCK_INVALID_PASSWORD = 0x00175582;
    int DC_ERROR_CONNECT_FAILED = 0x00175507;
    int DC_ERROR_UNSUPPORTED_LOCK = 0x001755AE;
    int DC_SUCCESS = 0;
    int DC_ERROR_LOCK_INVALID_SERIAL = 0x00175581;
    int DC_ERROR_NO_RESPONSE_LOCK = 0x0017550B;
    int DC_ERROR_NO_RESPONSE_LIBRARY = 0x0017550C;
    int DC_ERROR_PASSCODE_NOT_SUITABLE = 0x00175504;
    int DC_ERROR_SERIAL_NOT_SUITABLE = 0x00175503;
    int DC_ERROR_ADDRESS_NOT_SUITABLE = 0x00175502;

    /**
     * result is one of the codes above. error is the status of a failed GATT operation, and status
     * is that of the final connection state change; both are 0 when the attempt ended before any
     * connection.
     */
    void onResult(int result, int error, int status);
}
