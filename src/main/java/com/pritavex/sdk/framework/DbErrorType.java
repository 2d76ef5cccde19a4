package com.pritavex.sdk.framework;

/** Kind of database failure found in a logged throwable; anything but NOT_DB_ERROR asks for a repair. */
enum DbErrorType {
    /**
     * DbAutoRepair treats DB_DISK_FULL, DB_LOCKED and DB_SQL_EXCEPTION separately; every other
     * type recreates the file.
     */
    NOT_DB_ERROR, DB_DISK_FULL, DB_DISK_IO_ERROR, DB_DISK_MALFORMED, DB_CANTOPEN, DB_READ_ONLY,
    DB_LOCKED, DB_SQL_EXCEPTION
}
