package com.sydedex.utils.fileUpload

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.webkit.MimeTypeMap
import androidx.core.content.FileProvider
import com.sydedex.utils.filepicker.Util
import java.io.File

/** Finds the library's files on the device and opens them in device apps. */
class FileManager private constructor() {

    interface FileCopyListener {
        fun onError()

        fun largeFileSize()

        fun onCopingFile(copyStatus: Boolean, fileUploadModel: FileuploadModel)
    }

    /** The path of fileName in the folder of folderType when it is there, else "". */
    fun getLocalPath(context: Context, fileName: String, folderType: String?): String {
        // The folder is created even when the file is not there.
        val file = File(Util.getOrCreateDirectoryPath(context, folderType), fileName)
        // "" means not on the device, so callers test for empty, not null.
        return if (file.exists()) file.absolutePath else ""
    }

    /** Lets a device app view the file; listener.onError() when none can. */
    fun openFileInDevice(activity: Activity, path: String, listener: FileCopyListener) {
        val file = File(path)
        // The manifest's FileProvider must use this authority and cover the files folder, or
        // getUriForFile throws IllegalArgumentException.
        val uri = FileProvider.getUriForFile(activity, activity.packageName + ".provider", file)
        val mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(Util.getExtension(file.name))
        val intent = Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, mimeType ?: "*/*")
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        try {
            activity.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            // No app handles the type; OpenItemTest expects the no_handler toast from this path.
            listener.onError()
        }
    }

    companion object {
        private val instance = FileManager()

        fun getInstance() = instance
    }
}
