/*
 * Shows a strip of still frames from video files: each row loads one frame from its File with
 * Glide, and picks which frame from the row's layout position. Position times
 * FRAME_INTERVAL_TIME_S gives the frame time, so neighbouring rows show frames one interval apart.
 */
package com.jalvozo.mark.adapter

import android.media.MediaMetadataRetriever
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.VideoDecoder
import com.bumptech.glide.request.RequestOptions
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.jalvozo.mark.R
import java.io.File
import java.util.concurrent.TimeUnit

class ThumbnailAdapter(
    data: MutableList<File>
) : BaseQuickAdapter<File, BaseViewHolder>(R.layout.adapter_thumbnail, data) {
    /**
     * Seconds between the frames of neighbouring rows; with 1, position 3 asks for 3 s, which
     * toMicros turns into 3,000,000 microseconds for frameOf.
     */
    private val FRAME_INTERVAL_TIME_S = 1
    override fun convert(holder: BaseViewHolder, item: File) {
        // Each position shows the video frame at position * interval seconds
        val options = RequestOptions.frameOf(
            TimeUnit.SECONDS.toMicros((holder.layoutPosition * FRAME_INTERVAL_TIME_S).toLong())
        )
        // OPTION_CLOSEST asks MediaMetadataRetriever for the frame nearest the requested time
        // rather than the nearest sync frame.
        options[VideoDecoder.FRAME_OPTION] = MediaMetadataRetriever.OPTION_CLOSEST
        // RESOURCE keeps the decoded frame in Glide's disk cache, and dontTransform stops Glide
        // from cropping or scaling it to the ImageView.
        options.diskCacheStrategy(DiskCacheStrategy.RESOURCE)
        options.dontTransform()
        Glide.with(context).load(item).apply(options)
            .into(holder.getView<ImageView>(R.id.video_thumb))
    }
}
