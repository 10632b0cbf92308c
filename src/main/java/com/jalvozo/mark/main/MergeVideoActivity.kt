/*
 * Lists every video in the device's media store as a three-column grid, lets the user toggle any
 * number of them, and joins the selected files in list order into one mp4 with AVEditor. mData is
 * shared with the adapter, so selection state lives on the VideoEntity objects and merge reads it
 * straight from them. Like ClipActivity it acts as its own reward-ad listener, and a successful
 * merge opens the output in VideoPlayActivity after a short delay.
 */
package com.jalvozo.mark.main

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.provider.MediaStore
import android.util.Log
import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bytedance.sdk.openadsdk.TTAdNative
import com.bytedance.sdk.openadsdk.TTRewardVideoAd
import com.luck.picture.lib.tools.ToastUtils
import com.qmuiteam.qmui.widget.QMUIProgressBar
import com.qmuiteam.qmui.widget.QMUITopBar
import com.qmuiteam.qmui.widget.dialog.QMUITipDialog
import com.tool.ffmpeglib.AVEditor
import com.tool.ffmpeglib.callback.ExecuteCallback
import com.tool.ffmpeglib.entity.LogMessage
import com.tool.ffmpeglib.entity.VideoEntity
import com.jalvozo.mark.BaseActivity
import com.jalvozo.mark.R
import com.jalvozo.mark.VideoPlayActivity
import com.jalvozo.mark.ad.AdSdk
import com.jalvozo.mark.adapter.VideoListsAdapter

/**
 * 视频合并
 */
class MergeVideoActivity : BaseActivity(), TTAdNative.RewardVideoAdListener {
    /**
     * Filled once in onCreate from the media store and handed to the adapter as the same list.
     */
    private val mData = mutableListOf<VideoEntity>()
    private lateinit var mAdapter: VideoListsAdapter
    /**
     * Counts merge presses that passed the two-video check.
     */
    var adShowCnt = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_merge)
        val topBar = findViewById<QMUITopBar>(R.id.top_bar)
        val leftBackImageButton = topBar.addLeftBackImageButton()
        leftBackImageButton.setImageResource(R.drawable.back)
        leftBackImageButton.setOnClickListener { finish() }
        topBar.setTitle("视频合并")
        title = "视频合并"

        //读取本机视频
        contentResolver.query(
            MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
            arrayOf(
                MediaStore.Video.Media._ID,
                MediaStore.Video.Media.DISPLAY_NAME,
                MediaStore.Video.Media.DATA,
                MediaStore.Video.Media.DURATION,
                MediaStore.Video.Media.SIZE
            ), null, null, null
        )?.use {
            // Cursor columns follow the projection order: id, display name, file path, duration,
            // size; every entry starts unselected. A null cursor leaves the list empty, and use
            // closes the cursor when done.
            while (it.moveToNext()) {
                mData.add(VideoEntity(it.getInt(0), it.getString(1), it.getString(2), it.getLong(3), it.getLong(4), false))
            }
        }
        // The adapter shares mData, so toggling isSelect on an entity changes what merge will
        // read.
        mAdapter = VideoListsAdapter(mData)
        mAdapter.setOnItemClickListener(object : VideoListsAdapter.OnItemClickListener {
            override fun onItemClick(position: Int, videoEntity: VideoEntity) {
                // Toggles the tapped video and redraws only that cell.
                videoEntity.isSelect = !videoEntity.isSelect
                mAdapter.notifyItemChanged(position)
            }
        })
        val rvVideos = findViewById<RecyclerView>(R.id.rv_videos)
        rvVideos.layoutManager = GridLayoutManager(this, 3)
        rvVideos.adapter = mAdapter
    }

    fun merge(view: View) {
        // Paths keep the media-store order, not the order of taps: selecting cells 5, then 2, then
        // 7 merges them as 2, 5, 7.
        val paths = mData.filter { it.isSelect }.map { it.videoPath }
        // Fewer than two selected videos stop here with a toast, before the ad counter is touched.
        if (paths.size < 2) {
            ToastUtils.s(this, "请至少选择两个视频")
            return
        }
        // With ads on, the 1st, 4th, 7th valid press only requests a reward ad and returns, so the
        // user presses again to merge.
        if (adShowCnt++ % 3 == 0 && AdSdk.getInstance().isAdOpen(applicationContext)) {
            AdSdk.getInstance().showReward(this, this, true)
            return
        }
        // Timestamped output name; the same path is passed on to the player.
        val savePath = "sdcard/aveditor/merge_" + System.currentTimeMillis() + ".mp4"
        // Shown only once the merge reports onStart.
        val progressDialog = QMUITipDialog.CustomBuilder(this).setContent(R.layout.layout_progress).create()
        AVEditor.merge(paths, savePath, object : ExecuteCallback {
            override fun onStart(executionId: Long?) {
                progressDialog.show()
            }

            override fun onSuccess(executionId: Long) {
                // After a 200 ms pause the dialog closes and the merged file opens as an external
                // preview.
                Handler().postDelayed({
                    progressDialog.dismiss()
                    ToastUtils.s(this@MergeVideoActivity, "合并成功")
                    val intent = Intent(this@MergeVideoActivity, VideoPlayActivity::class.java)
                    intent.putExtra("videoPath", savePath)
                    intent.putExtra("isExternalPreviewVideo", true)
                    startActivity(intent)
                }, 200)
            }

            override fun onFailure(executionId: Long, error: String?) {
                progressDialog.dismiss()
                // Shows the error text reported by the library.
                ToastUtils.s(this@MergeVideoActivity, error)
            }

            override fun onCancel(executionId: Long) {
                progressDialog.dismiss()
            }

            override fun onProgress(progress: Float) {
                // Ignored unless the dialog is showing; a progress of 73.9 is shown as 73/100.
                if (progressDialog.isShowing) {
                    progressDialog.findViewById<TextView>(R.id.tv_progress)?.text =
                        String.format("%s/%s", progress.toInt(), 100)
                    progressDialog.findViewById<QMUIProgressBar>(R.id.progress_bar)?.setProgress(progress.toInt())
                }
            }

            override fun onFFmpegExecutionMessage(message: LogMessage?) {
                Log.e("onFFmpegExecution", message.toString())
            }
        })
    }

    /**
     * Ad load errors are ignored; the press that asked for the ad did not merge.
     */
    override fun onError(code: Int, message: String?) {}

    override fun onRewardVideoCached() {}

    override fun onRewardVideoAdLoad(ad: TTRewardVideoAd?) {
        // Plays the reward ad as soon as it loads; nothing here starts the merge afterwards.
        ad?.showRewardVideoAd(this)
    }
}
