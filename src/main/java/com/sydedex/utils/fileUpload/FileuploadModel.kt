package com.sydedex.utils.fileUpload

/** A file that FileManager copies, as FileCopyListener.onCopingFile reports it. */
class FileuploadModel
