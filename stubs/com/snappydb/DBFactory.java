/*
 * Stand-in for SnappyDB's DBFactory (com.snappydb:snappydb-lib): opens the key-value store in the
 * app's files folder. See DB.
 */
package com.snappydb;

import android.content.Context;

import java.io.File;

public class DBFactory {

    /**
     * SnappyDB also has open overloads that take a database name or path.
     */
    public static DB open(Context context) throws SnappydbException {
        return new DB(new File(context.getFilesDir(), "snappydb"));
    }
}
