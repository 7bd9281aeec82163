/*
 * Stand-in for SnappyDB's exception (com.snappydb:snappydb-lib). The served library's native code
 * can't load on the JVM, so this package hands storage on to org.iq80.leveldb instead.
 */
package com.snappydb;

public class SnappydbException extends Exception {

    public SnappydbException(String message, Throwable cause) {
        super(message, cause);
    }
}
