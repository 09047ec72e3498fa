/*
 * Shows a channel's shared attachments in a three-column grid and loads them page by page from the
 * attachment-list API as the user scrolls down. getMediaList sends a page request, and its
 * callback fills dataList, which is the list the adapter displays. The callback builds the adapter
 * for the first page and only refreshes it for later pages. apiInProgress and isNextPage are
 * shared by the callback and the scroll listener, so only one request runs at a time and paging
 * stops after a short page. A tapped image opens in a viewer; any other file opens from local
 * storage if present, or else is downloaded in the background so that a later tap can open it.
 */
package com.sydedex.activity

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.jsibbold.zoomage.ZoomageView
import com.sydedex.HippoConfig
import com.sydedex.R
import com.sydedex.adapter.MediaFileItemAdapter
import com.sydedex.database.CommonData
import com.sydedex.databinding.ActivityMediaListBinding
import com.sydedex.model.Image
import com.sydedex.model.attachmentData.AttachmentDataList
import com.sydedex.model.attachmentData.AttachmentListModel
import com.sydedex.retrofit.CommonParams
import com.sydedex.retrofit.RestClient
import com.sydedex.utils.Utils
import com.sydedex.utils.fileUpload.FileManager
import com.sydedex.utils.fileUpload.FileuploadModel
import com.sydedex.utils.filepicker.Util
import okhttp3.Request
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class MediaListActivity : FuguBaseActivity(), MediaFileItemAdapter.ItemListener {
    lateinit var binding: ActivityMediaListBinding
    /**
     * Page size sent as row_count; a returned page with fewer items than this marks the end of the
     * list.
     */
    var row_count = 30
    /**
     * Set just before a request is enqueued and cleared in both callbacks; the scroll listener
     * checks it so scrolling during a load does not start a second request.
     */
    var apiInProgress = false
    var isNextPage = true
    /**
     * The adapter is given this same list instance, so appending to it and calling
     * notifyDataSetChanged updates the grid without a new adapter.
     */
    var dataList: ArrayList<AttachmentDataList> = ArrayList()
    lateinit var mediaAdapter: MediaFileItemAdapter
    private lateinit var activity: Activity
    /**
     * Offset of the next request; after the first load it always equals the number of items
     * already loaded.
     */
    private var page_start = 0
    private lateinit var myToolbar: Toolbar
    private var channelID: String? = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMediaListBinding.inflate(layoutInflater)
        setContentView(binding.root)
        myToolbar = findViewById<Toolbar>(R.id.my_toolbar)
        setSupportActionBar(myToolbar)
        setToolbar(myToolbar, getString(R.string.shared_media))
        activity = this
        channelID = intent.getStringExtra("channelID")
        // The first request uses offset 0, which makes the callback create the adapter.
        getMediaList(page_start, row_count)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) onBackPressed()
        return super.onOptionsItemSelected(item)
    }

    private fun getMediaList(pageStart: Int, rowCount: Int) {
        // No request is sent when the channel ID is empty or parses to zero or below, so the grid
        // is never set up in that case.
        if (channelID?.isEmpty()!! || Integer.parseInt(channelID) <= 0) return
        val commonParams: CommonParams = CommonParams.Builder()
            .add("app_secret_key", HippoConfig.getInstance().getAppKey())
            .add("channel_id", channelID)
            .add("page_start", pageStart)
            .add("en_user_id", CommonData.getUserDetails().data.en_user_id)
            .add("row_count", rowCount)
            .add("device_details", CommonData.deviceDetails(this))
            .build()
        apiInProgress = true
        val call =
            RestClient.getApiInterface().getAttachmentList(
                commonParams.map
            )
        // On Android, Retrofit delivers these callbacks on the main thread, so they can update the
        // views directly.
        call.enqueue(object : Callback<AttachmentListModel?> {
            override fun onResponse(
                call: Call<AttachmentListModel?>,
                response: Response<AttachmentListModel?>
            ) {
                apiInProgress = false
                // A missing body or missing data becomes an empty list, which clears isNextPage
                // and, on the first page, shows the no-data view.
                val list = response.body()?.data ?: ArrayList()
                // A full page means more items may follow
                isNextPage = list.size >= row_count
                // Offset 0 replaces the list and later offsets append to it. For example, a first
                // page of 30 items keeps isNextPage true; a second page of 12 items brings
                // dataList to 42 and sets isNextPage false, so further scrolling loads nothing.
                if (pageStart == 0) {
                    dataList.clear()
                }
                dataList.addAll(list)
                // mediaAdapter is only assigned in setAdapter, so later pages depend on the first
                // page having created it.
                if (pageStart == 0) {
                    setAdapter()
                } else {
                    mediaAdapter.notifyDataSetChanged()
                }
            }

            override fun onFailure(call: Call<AttachmentListModel?>, t: Throwable) {
                // Only the flag is cleared; isNextPage and dataList stay as they were, so the next
                // downward scroll retries the same offset.
                apiInProgress = false
            }
        })
    }

    /**
     * Attaches a new grid adapter over dataList and shows either the grid or the no-data view
     * depending on whether the list is empty. It also adds the scroll listener that requests
     * further pages.
     */
    fun setAdapter() {
        val mLayoutManager = GridLayoutManager(this, 3, GridLayoutManager.VERTICAL, false)
        binding.sharedMediaRV.setLayoutManager(mLayoutManager)
        mediaAdapter = MediaFileItemAdapter(this, dataList, this)
        binding.sharedMediaRV.setAdapter(mediaAdapter)
        if (dataList.size > 0) {
            binding.noDataFound.setVisibility(View.GONE)
            binding.sharedMediaRV.setVisibility(View.VISIBLE)
        } else {
            binding.noDataFound.setVisibility(View.VISIBLE)
            binding.sharedMediaRV.setVisibility(View.GONE)
        }
        binding.sharedMediaRV.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // Only downward scrolls (positive dy) can trigger a load.
                if (dy <= 0) return
                if (isNextPage && !apiInProgress) {
                    // The next offset is the loaded count. For example, after a first page of 30
                    // items, page_start becomes 30.
                    page_start = dataList.size
                    getMediaList(page_start, row_count)
                }
            }
        })
    }

    override fun onItemClick(item: AttachmentDataList?, imageView: View) {
        if (item != null) {
            val docType: String? = item.document_type
            // A missing or empty document type is treated as an image, as is any type containing
            // "image".
            if (docType == null || docType.isEmpty() || docType.contains("image")) {
                openImage(item, imageView)
            } else {
                openFile(item)
            }
        }
    }

    private fun openImage(file: AttachmentDataList?, view: View) {
        try {
            // The tap is ignored when Utils.preventMultipleClicks() returns false.
            if (!Utils.preventMultipleClicks()) return
            val intent = Intent(activity, ImageDisplayActivityNew::class.java)
            var url = file?.imageUrl
            // Falls back to the general url when imageUrl is null or empty.
            if (file?.imageUrl.isNullOrEmpty()) url = file?.url
            val thumbnailUrl = file?.thumbnailUrl
            val muid = file?.muid
            // The viewer receives this Image, with its last two fields set to empty strings, as
            // the "image" extra.
            val image = Image(url, thumbnailUrl, muid, "", "")
            intent.putExtra("image", image)
            startActivity(intent)
        } catch (e: Exception) {
            if (HippoConfig.DEBUG) e.printStackTrace()
        }
    }

    private fun openFile(attachment: AttachmentDataList?) {
        try {
            val basePath = FileManager.getInstance()
            // The local name is built from the file name and muid and is looked up in the folder
            // given by the FOLDER_TYPE entry for the document type.
            val fuguFileName = Util.getFileName(attachment?.fileName, attachment?.muid)
            val path: String = basePath.getLocalPath(
                activity,
                fuguFileName,
                FOLDER_TYPE[attachment?.document_type]
            )
            // A non-empty path means the file is already on the device and is opened directly; an
            // empty path leads to a download instead.
            if (!TextUtils.isEmpty(path)) {
                var docType = ""
                if (attachment!!.document_type!!.isNotEmpty()) {
                    docType = attachment.document_type
                }
                // Videos open in the in-app player with the local path. Any other file is passed
                // to FileManager.openFileInDevice, and a toast is shown if that reports an error.
                if (docType.contains("video")) {
                    val intent = Intent(activity, VideoPlayerActivity::class.java)
                    intent.putExtra("url", path)
                    intent.putExtra("title", attachment.fileName)
                    activity.startActivity(intent)
                } else {
                    FileManager.getInstance()
                        .openFileInDevice(
                            activity,
                            path,
                            object : FileManager.FileCopyListener {
                                override fun onError() {
                                    Toast.makeText(
                                        activity,
                                        getString(R.string.no_handler),
                                        Toast.LENGTH_LONG
                                    ).show()
                                }

                                // The size and copy events of the listener are not needed when
                                // opening a file and are left empty.
                                override fun largeFileSize() {}
                                override fun onCopingFile(
                                    copyStatus: Boolean,
                                    fileUploadModel: FileuploadModel
                                ) {
                                }
                            })
                }
            } else {
                // The type defaults to "image". A type with no FOLDER_TYPE entry becomes "file",
                // so the directory lookup below always uses a key that has an entry.
                var docType = "image"
                if (attachment!!.document_type!!.isNotEmpty()) {
                    docType = attachment.document_type
                    if (FOLDER_TYPE[docType] == null) {
                        docType = "file"
                    }
                }
                var actualFileName: String = attachment.fileName
                // A file without a name gets "Hippochat_" plus the current day, month, year,
                // 12-hour time and seconds, followed by ".jpg".
                if (TextUtils.isEmpty(actualFileName)) {
                    val sdf = SimpleDateFormat(
                        "ddMMyyyy_hhmmss",
                        Locale.ENGLISH
                    )
                    actualFileName =
                        "Hippochat_" + sdf.format(Date()) + ".jpg"
                }
                // Resolves the directory for the chosen type, creating it if needed, and uses it
                // as the download target.
                val dirPath: String =
                    Util.getOrCreateDirectoryPath(this, FOLDER_TYPE[docType])
                downloadFileFromUrl(dirPath, actualFileName, attachment)
            }
        } catch (ex: Exception) {
            if (HippoConfig.DEBUG) ex.printStackTrace()
        }
    }

    private fun downloadFileFromUrl(
        dirPath: String,
        actualFileName: String,
        attachment: AttachmentDataList
    ) {
        val muid = attachment.muid
        var fileName: String = actualFileName
        // Appends the muid when the name lacks it. For example, with the name part report, the
        // extension pdf and the muid m1, the result is report_m1.pdf.
        if (!actualFileName.contains(muid)) {
            val fileExt = Util.getExtension(fileName)
            fileName =
                Util.extractFileNameWithoutSuffix(fileName) + "_" + muid + "." + fileExt
        }
        // Fetched off the main thread; once written, the next tap finds the file on the device.
        val request = Request.Builder().url(attachment.url).build()
        // OkHttp runs this callback on a background thread. Nothing here touches the UI or reopens
        // the file after it is written.
        RestClient.client.newCall(request).enqueue(object : okhttp3.Callback {
            override fun onResponse(call: okhttp3.Call, response: okhttp3.Response) {
                // use closes the response in every case; responses that are not successful write
                // nothing.
                response.use {
                    if (it.isSuccessful) {
                        // Streams the body straight into the target file, replacing any existing
                        // file of that name.
                        File(dirPath, fileName).outputStream().use { out -> it.body()!!.byteStream().copyTo(out) }
                    }
                }
            }

            // A network failure is only logged in debug builds, and nothing is reported to the
            // user.
            override fun onFailure(call: okhttp3.Call, e: IOException) {
                if (HippoConfig.DEBUG) e.printStackTrace()
            }
        })
    }

    /**
     * Shows a full-screen translucent dialog with the image loaded by Glide and the send button
     * hidden. The dialog closes through the cross or back, but not through a touch outside it.
     */
    private fun showImageDialog(context: Context, imageUrl: String) {
        try {
            val dialog = Dialog(
                context,
                android.R.style.Theme_Translucent_NoTitleBar
            )
            dialog.setContentView(R.layout.fugu_image_dialog)
            val window = dialog.window
            val wlp = window!!.attributes
            // A dim amount of 1.0 fully darkens the content behind the dialog.
            wlp.dimAmount = 1.0f
            wlp.windowAnimations = R.style.CustomDialog
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            dialog.setCancelable(true)
            dialog.setCanceledOnTouchOutside(false)
            val imageView = dialog.findViewById<ZoomageView>(R.id.ivImage)
            // The placeholder is shown while the image loads and on error, and
            // DiskCacheStrategy.ALL keeps both the source and the transformed image on disk.
            val options = RequestOptions()
                .centerCrop()
                .dontAnimate()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .placeholder(R.drawable.hippo_placeholder)
                .error(R.drawable.hippo_placeholder)
                .fitCenter()
                .priority(Priority.HIGH)
                .transforms(
                    CenterCrop(),
                    RoundedCorners(3)
                )
            Glide.with(context)
                .asBitmap()
                .apply(options)
                .load(imageUrl)
                .into(imageView)
            val tvCross =
                dialog.findViewById<TextView>(R.id.tvCross)
            val ivSend = dialog.findViewById<ImageView>(R.id.ivSend)
            ivSend.visibility = View.GONE
            // The cross is the only on-screen control that closes the dialog.
            tvCross.setOnClickListener {
                dialog.dismiss()
            }
            dialog.show()
        } catch (exception: Exception) {
            if (HippoConfig.DEBUG) exception.printStackTrace()
        }
    }
}
