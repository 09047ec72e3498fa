package com.sydedex.model.attachmentData

/** One page of a channel's attachments, as the server sends it. */
class AttachmentListModel(val data: List<AttachmentDataList>?)

/**
 * document_type picks the folder in FOLDER_TYPE, e.g. "file" for Documents.
 */
class AttachmentDataList(
    val document_type: String?,
    val imageUrl: String?,
    val url: String,
    val thumbnailUrl: String?,
    val muid: String,
    val fileName: String
)
