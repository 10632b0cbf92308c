/*
 * Binds each VideoEntity to a row with its formatted duration, its size, a selection mark shown
 * only when isSelect is true, and a Glide thumbnail from videoPath. Row taps go to the single
 * optional listener set through setOnItemClickListener; until one is set, taps do nothing.
 */
package com.jalvozo.mark.adapter

import android.widget.ImageView
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.tool.ffmpeglib.entity.VideoEntity
import com.tool.ffmpeglib.util.VideoUitls
import com.jalvozo.mark.R
import com.jalvozo.mark.utils.TimeUtil

class VideoListsAdapter(data: MutableList<VideoEntity>) :
    BaseQuickAdapter<VideoEntity, BaseViewHolder>(R.layout.adapter_video_lists, data) {
    private var mOnItemClickListener: OnItemClickListener? = null

    interface OnItemClickListener {
        fun onItemClick(position: Int, videoEntity: VideoEntity)
    }

    fun setOnItemClickListener(listener: OnItemClickListener) {
        mOnItemClickListener = listener
    }

    override fun convert(holder: BaseViewHolder, item: VideoEntity) {
        holder.setText(R.id.tv_time, TimeUtil.format(item.videoDuration))
            .setVisible(R.id.iv_select, item.isSelect)
            .setText(R.id.tv_size, VideoUitls.getSize(item.videoSize))
        Glide.with(context).load(item.videoPath).into(holder.getView<ImageView>(R.id.iv))
        holder.itemView.setOnClickListener {
            // adapterPosition is read when the tap happens, so it follows later moves of the row;
            // it can be -1 while the row is being removed.
            mOnItemClickListener?.onItemClick(holder.adapterPosition, item)
        }
    }
}
