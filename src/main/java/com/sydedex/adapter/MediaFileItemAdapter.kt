/*
 * Fills a RecyclerView grid with one ImageView per attachment and hands each tap to the
 * ItemListener.
 */
package com.sydedex.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.sydedex.R
import com.sydedex.model.attachmentData.AttachmentDataList

/** One grid cell per attachment, showing its thumbnail; a tap goes to listener. */
class MediaFileItemAdapter(
    private val context: Context,
    private val list: List<AttachmentDataList>,
    private val listener: ItemListener
) : RecyclerView.Adapter<MediaFileItemAdapter.ViewHolder>() {

    interface ItemListener {
        fun onItemClick(item: AttachmentDataList?, imageView: View)
    }

    /**
     * The holder's whole item view is the ImageView, so the root of hippo_item_media must be an
     * ImageView, or the cast in onCreateViewHolder fails.
     */
    class ViewHolder(val imageView: ImageView) : RecyclerView.ViewHolder(imageView)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ViewHolder(
        LayoutInflater.from(context).inflate(R.layout.hippo_item_media, parent, false) as ImageView
    )

    override fun getItemCount() = list.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = list[position]
        // The thumbnail is preferred and the full image is the fallback; if both are null, Glide
        // shows the error drawable.
        Glide.with(context).load(item.thumbnailUrl ?: item.imageUrl)
            .placeholder(R.drawable.hippo_placeholder).error(R.drawable.hippo_placeholder)
            .into(holder.imageView)
        // The click listener is set again on every bind, so a recycled holder reports the item it
        // shows now and not an earlier one.
        holder.imageView.setOnClickListener { listener.onItemClick(item, holder.imageView) }
    }
}
