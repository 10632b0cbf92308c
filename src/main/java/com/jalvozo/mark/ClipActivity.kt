/*
 * Plays one selected video on a SurfaceView, lets the user pick a start and end second by tapping
 * per-second thumbnails, then cuts that range with AVEditor into a new mp4 and opens it in
 * VideoPlayActivity. The video comes from the first VideoEntity in the launching intent, so
 * onCreate must have set mVideoEntity before the surface callbacks or clip run. The MediaPlayer
 * follows the surface: surfaceChanged builds and starts a fresh player, and surfaceDestroyed
 * releases it. The activity is also the reward-ad listener, so an ad requested by clip comes back
 * to onRewardVideoAdLoad here.
 */
package com.jalvozo.mark

import android.content.Intent
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bytedance.sdk.openadsdk.TTAdNative
import com.bytedance.sdk.openadsdk.TTRewardVideoAd
import com.luck.picture.lib.tools.ScreenUtils
import com.luck.picture.lib.tools.ToastUtils
import com.qmuiteam.qmui.widget.QMUIProgressBar
import com.qmuiteam.qmui.widget.QMUITopBar
import com.qmuiteam.qmui.widget.dialog.QMUITipDialog
import com.tool.ffmpeglib.AVEditor
import com.tool.ffmpeglib.callback.ExecuteCallback
import com.tool.ffmpeglib.entity.AVVideo
import com.tool.ffmpeglib.entity.LogMessage
import com.tool.ffmpeglib.entity.OutputOption
import com.tool.ffmpeglib.entity.VideoEntity
import com.tool.ffmpeglib.util.VideoUitls
import com.jalvozo.mark.ad.AdSdk
import com.jalvozo.mark.adapter.ThumbnailAdapter
import com.jalvozo.mark.utils.TimeUtil
import java.io.File

/**
 * 视频剪辑
 */
class ClipActivity : BaseActivity(), SurfaceHolder.Callback, TTAdNative.RewardVideoAdListener {
    /**
     * Rebuilt on every surfaceChanged and released and nulled in surfaceDestroyed; taps on the
     * surface pause or resume it.
     */
    var mediaPlayer: MediaPlayer? = null
    /**
     * Set once in onCreate from the intent; every later step reads the video path from it.
     */
    private var mVideoEntity: VideoEntity? = null
    /**
     * True after a tap has paused playback; the next tap resumes playback and clears it.
     */
    private var mIsPaused = false
    /**
     * Selected range in milliseconds; the end starts at the full duration, so an untouched range
     * covers the whole video.
     */
    private var mStartTime: Long = 0
    private var mEndTime: Long = 0
    /**
     * Chooses which end the next thumbnail tap sets: false sets the start, true sets the end, and
     * it flips on each tap.
     */
    private var mPickEnd = false
    /**
     * Counts clip presses; clip uses it to decide when a reward ad is requested instead.
     */
    var adShowCnt = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_clip)
        findViewById<SurfaceView>(R.id.surface).holder.addCallback(this)
        val topBar = findViewById<QMUITopBar>(R.id.top_bar)
        val leftBackImageButton = topBar.addLeftBackImageButton()
        leftBackImageButton.setImageResource(R.drawable.back)
        leftBackImageButton.setOnClickListener { finish() }
        topBar.setTitle("视频剪辑")
        title = "视频剪辑"
        // Only the first entry of the parcelable list is used; the non-null assertions below
        // require the intent to carry at least one.
        mVideoEntity = intent?.extras?.getParcelableArrayList<VideoEntity>(VideoListsActivity.VIDEO_ENTITY)?.get(0)
        val videoInfo = VideoUitls.getVideoInfo(mVideoEntity!!.videoPath)
        // The duration is treated as milliseconds, matching the thumbnail position times 1000 used
        // below.
        mEndTime = videoInfo.duration
        changeSurfaceSize(videoInfo.videoWidth, videoInfo.videoHeight)
        // Tapping the video toggles playback and shows the play icon only while paused.
        findViewById<SurfaceView>(R.id.surface).setOnClickListener {
            if (mIsPaused) {
                findViewById<View>(R.id.iv_play_status).visibility = View.GONE
                mediaPlayer?.start()
            } else {
                findViewById<View>(R.id.iv_play_status).visibility = View.VISIBLE
                mediaPlayer?.pause()
            }
            mIsPaused = !mIsPaused
        }

        //每秒一帧缩略图
        val file = File(mVideoEntity!!.videoPath)
        // One thumbnail per whole second, each item holding the same file, so position i stands
        // for second i. A 65,400 ms video gives 65 items for seconds 0 to 64, so a tap can set the
        // end no later than 64,000 ms; a video under one second gives none.
        val adapter = ThumbnailAdapter(MutableList((mEndTime / 1000).toInt()) { file })
        adapter.setOnItemClickListener { _, _, position ->
            if (mPickEnd) mEndTime = position * 1000L else mStartTime = position * 1000L
            // Taps alternate between start and end, and a reversed pair is swapped. From 0 -
            // 65,400 with mPickEnd false: tapping item 10 sets the start to 10,000; tapping item 5
            // then sets the end to 5,000, which is below the start, so the two swap to 5,000 -
            // 10,000.
            if (mEndTime < mStartTime) {
                val time = mStartTime
                mStartTime = mEndTime
                mEndTime = time
            }
            mPickEnd = !mPickEnd
            showRange()
        }
        val rvThumb = findViewById<RecyclerView>(R.id.rv_thumb)
        rvThumb.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        rvThumb.adapter = adapter
        // Shows the initial full range before any tap.
        showRange()
    }

    private fun showRange() {
        findViewById<TextView>(R.id.tv_range).text =
            TimeUtil.format(mStartTime) + " - " + TimeUtil.format(mEndTime)
    }

    /**
     * The counter is post-incremented, so with ads on, the 1st, 4th, 7th press (count 0, 3, 6)
     * only requests a reward ad and returns, and the user must press again to clip. With ads off
     * every press clips, though the count still rises.
     */
    fun clip(view: View) {
        if (adShowCnt++ % 3 == 0 && AdSdk.getInstance().isAdOpen(applicationContext)) {
            AdSdk.getInstance().showReward(this, this, true)
            return
        }
        // A millisecond timestamp keeps output names distinct between runs; the same path is
        // handed to the player on success.
        val savePath = "sdcard/aveditor/clip_" + System.currentTimeMillis() + ".mp4"
        // Built now but shown only when AVEditor reports onStart.
        val progressDialog = QMUITipDialog.CustomBuilder(this).setContent(R.layout.layout_progress).create()
        val video = AVVideo(mVideoEntity!!.videoPath)
        // Cuts the millisecond range picked with the thumbnails; with no taps this is 0 to the
        // full duration.
        video.clip(mStartTime, mEndTime)
        AVEditor.exec(video, OutputOption(savePath), object : ExecuteCallback {
            override fun onStart(executionId: Long?) {
                progressDialog.show()
            }

            override fun onSuccess(executionId: Long) {
                // Waits 200 ms before closing the dialog and opening the result, passing the
                // output path and the external-preview flag that the player screen reads.
                Handler().postDelayed({
                    progressDialog.dismiss()
                    ToastUtils.s(this@ClipActivity, "剪辑成功")
                    val intent = Intent(this@ClipActivity, VideoPlayActivity::class.java)
                    intent.putExtra("videoPath", savePath)
                    intent.putExtra("isExternalPreviewVideo", true)
                    startActivity(intent)
                }, 200)
            }

            override fun onFailure(executionId: Long, error: String?) {
                progressDialog.dismiss()
                ToastUtils.s(this@ClipActivity, error)
            }

            override fun onCancel(executionId: Long) {
                progressDialog.dismiss()
            }

            override fun onProgress(progress: Float) {
                // Updates only while the dialog is up; progress is truncated, so 42.7 shows as
                // 42/100 and sets the bar to 42.
                if (progressDialog.isShowing) {
                    progressDialog.findViewById<TextView>(R.id.tv_progress)?.text =
                        String.format("%s/%s", progress.toInt(), 100)
                    progressDialog.findViewById<QMUIProgressBar>(R.id.progress_bar)?.setProgress(progress.toInt())
                }
            }

            override fun onFFmpegExecutionMessage(message: LogMessage?) {
                // Every FFmpeg log message is written at error level under one tag.
                Log.e("onFFmpegExecution", message.toString())
            }
        })
    }

    /**
     * The player is built in surfaceChanged, which the framework calls at least once after
     * creation.
     */
    override fun surfaceCreated(holder: SurfaceHolder) {}
    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
        // Any earlier player is stopped and released before it is replaced, so each size change
        // restarts playback from the beginning with a new instance.
        mediaPlayer?.stop()
        mediaPlayer?.release()
        mediaPlayer = MediaPlayer()
        mediaPlayer?.run {
            setDataSource(mVideoEntity?.videoPath)
            setDisplay(holder)
            // prepare is synchronous, so start can follow it directly, but the callback waits
            // while the file is opened.
            prepare()
            start()
        }
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        // Releasing here stops playback once the surface is gone; nulling it makes the tap
        // handler's calls do nothing until a new surface arrives.
        mediaPlayer?.stop()
        mediaPlayer?.release()
        mediaPlayer = null
    }

    /**
     * surface的尺寸
     */
    private fun changeSurfaceSize(videoWidth: Int, videoHeight: Int) {
        // Posted so the container has been laid out and its height is known. The larger of the two
        // shrink ratios fits the video inside the container height and screen width while keeping
        // its aspect: 1920x1080 into 600 high and 1080 wide gives ratios 1.8 and about 1.78, so
        // 1.8 is used, the surface becomes 1066x600, and the 0.5 biases centre it.
        findViewById<View>(R.id.surface_container).post {
            val containerHeight = findViewById<View>(R.id.surface_container).height
            val screenWidth = ScreenUtils.getScreenWidth(this)
            val max = maxOf(videoHeight.toFloat() / containerHeight, videoWidth.toFloat() / screenWidth)
            val lp = findViewById<View>(R.id.surface).layoutParams as ConstraintLayout.LayoutParams
            lp.width = (videoWidth / max).toInt()
            lp.height = (videoHeight / max).toInt()
            lp.verticalBias = 0.5f
            lp.horizontalBias = 0.5f
            findViewById<View>(R.id.surface).layoutParams = lp
        }
    }

    /**
     * A failed ad load is ignored; the press that requested it has already returned without
     * clipping.
     */
    override fun onError(code: Int, message: String?) {}

    override fun onRewardVideoCached() {}

    override fun onRewardVideoAdLoad(ad: TTRewardVideoAd?) {
        // Shows the reward video as soon as it loads; the clip itself waits for the next press.
        ad?.showRewardVideoAd(this)
    }
}
