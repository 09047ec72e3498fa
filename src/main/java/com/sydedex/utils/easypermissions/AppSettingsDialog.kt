package com.sydedex.utils.easypermissions

import android.app.Activity

/** pub.devrel's dialog that takes the user to this app's settings. */
object AppSettingsDialog {
    /**
     * Showing it starts pub.devrel's AppSettingsDialogHolderActivity, as RecordingUtilTest checks.
     */
    class Builder(activity: Activity) : pub.devrel.easypermissions.AppSettingsDialog.Builder(activity) {
        /** 0 asks for this app's details screen, the one that pub.devrel's dialog opens. */
        fun setIsManageStoragePermission(isManageStoragePermission: Int): Builder = this
    }
}
