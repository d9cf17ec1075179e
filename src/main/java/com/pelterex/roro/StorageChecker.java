/*
 * Reports whether external storage is currently mounted with read and write access, judged from
 * Environment's storage state.
 */
package com.pelterex.roro;

import android.os.Environment;

public class StorageChecker
{
    /** True when external storage is mounted for reading and writing. */
    public static boolean isAvailable()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
