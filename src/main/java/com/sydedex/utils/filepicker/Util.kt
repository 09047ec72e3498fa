package com.sydedex.utils.filepicker

import android.content.Context
import java.io.File

object Util {
    /** The name a downloaded file has on the device: the muid before the extension, once. */
    fun getFileName(fileName: String?, muid: String?): String {
        val name = fileName.orEmpty()
        // A null muid leaves the name as is, and a name already holding the muid is not renamed
        // twice.
        if (muid == null || name.contains(muid)) return name
        // "notes.txt" with muid "m2" gives "notes_m2.txt".
        return extractFileNameWithoutSuffix(name) + "_" + muid + "." + getExtension(name)
    }

    /** The app's own folder for files of folderType, created if missing. */
    fun getOrCreateDirectoryPath(context: Context, folderType: String?): String {
        // App-specific external storage needs no storage permission. A null folderType puts files
        // at its root.
        val directory = File(context.getExternalFilesDir(null), folderType.orEmpty())
        // mkdirs() also returns false when the folder already exists, so its result is not
        // checked.
        directory.mkdirs()
        return directory.absolutePath
    }

    /**
     * "a.tar.gz" gives "gz"; a name with no dot gives "".
     */
    fun getExtension(name: String): String = name.substringAfterLast('.', "")

    /**
     * "a.tar.gz" gives "a.tar"; a name with no dot is returned whole.
     */
    fun extractFileNameWithoutSuffix(name: String): String = name.substringBeforeLast('.')
}
