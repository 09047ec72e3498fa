/*
 * Holds one process-wide, nullable notpCallback that is null until setNotpBackup stores one.
 */
package com.sydedex

object NotpBackupCallbackManager {
    private var notpBackupCallBack: notpCallback? = null

    fun getNotpBackup(): notpCallback? {
        return notpBackupCallBack
    }

    fun setNotpBackup(callBack: notpCallback) {
        notpBackupCallBack = callBack
    }
}
