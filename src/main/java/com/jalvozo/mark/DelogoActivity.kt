/*
 * Video watermark-removal screen: it takes the first VideoEntity from the launching intent, plays
 * it on a SurfaceView sized to the video's aspect ratio, and turns the square crop overlay's
 * rectangle into video-pixel values x, y, w and h. Tapping the surface toggles pause. The delogo
 * handler passes those four values to AVEditor.delogo, shows a progress dialog while the job runs
 * and then opens VideoPlayActivity on the output file. When ads are enabled, the first, fourth,
 * seventh and later such attempts show a rewarded ad instead. The MediaPlayer is rebuilt on each
 * surfaceChanged and released in surfaceDestroyed.
 */
package com.jalvozo.mark

import android.content.Intent
import android.graphics.RectF
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.bytedance.sdk.openadsdk.TTAdNative
import com.bytedance.sdk.openadsdk.TTRewardVideoAd
import com.luck.picture.lib.tools.ScreenUtils
import com.luck.picture.lib.tools.ToastUtils
import com.qmuiteam.qmui.widget.QMUIProgressBar
import com.qmuiteam.qmui.widget.QMUITopBar
import com.qmuiteam.qmui.widget.dialog.QMUITipDialog
import com.tool.ffmpeglib.AVEditor
import com.tool.ffmpeglib.callback.ExecuteCallback
import com.tool.ffmpeglib.entity.LogMessage
import com.tool.ffmpeglib.entity.VideoEntity
import com.tool.ffmpeglib.entity.VideoInfo
import com.tool.ffmpeglib.util.VideoUitls
import com.jalvozo.mark.ad.AdSdk
import com.jalvozo.mark.crop.OverlayView
import com.jalvozo.mark.crop.OverlayViewChangeListener
import com.jalvozo.mark.sticker.BubbleInputDialog
import com.jalvozo.mark.sticker.BubbleTextView
import com.jalvozo.mark.sticker.StickerView

import java.io.File

import kotlin.math.max

/**
 * 视频去水印界面
 */
class DelogoActivity : BaseActivity(), SurfaceHolder.Callback, TTAdNative.RewardVideoAdListener {
    var mediaPlayer: MediaPlayer? = null
    private var mVideoEntity: VideoEntity? = null
    private var mVideoInfo: VideoInfo? = null
    /**
     * Region to clear, in video pixels, written only by the overlay listener; all four stay 0
     * until the overlay first reports a rectangle.
     */
    private var x = 0f
    private var y = 0f
    private var w = 0f
    private var h = 0f
    private var mTotalTime:Long = 0L
    private val mThumbnail: MutableList<File> = ArrayList()
    private val stickerViewList: MutableList<StickerView> = ArrayList()
    private val textViewList: MutableList<BubbleTextView> = ArrayList()
    private var mCurrentView: StickerView? = null                   // 当前贴纸
    private var mStartTime:Long = 0L                       // 视频开始time
    private var mEndTime:Long = 0L                         // 视频结束time
    private var mBubbleInputDialog: BubbleInputDialog? = null
    private var mCurrentTextView: BubbleTextView? = null
    /**
     * Flipped after each surface tap, so it always describes the state the tap just produced.
     */
    private var mIsPaused = false                       // 是否暂停
    /**
     * Post-incremented on every delogo call, including calls that end up showing an ad.
     */
    private var adShowCnt = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_delogo)

        var surfaceView = findViewById<SurfaceView>(R.id.surface)
        surfaceView.holder.addCallback(this)
        findViewById<QMUITopBar>(R.id.top_bar).addLeftBackImageButton()
                .apply {
                    setImageResource(R.drawable.back)
                    setOnClickListener {
                        finish()
                    }
                }

        findViewById<QMUITopBar>(R.id.top_bar).setTitle("去除水印")
        title = "去除水印"
        mVideoEntity = videoEntity
        // The intent must carry at least one entity, otherwise the !! here throws.
        mVideoInfo = VideoUitls.getVideoInfo(mVideoEntity!!.videoPath)
        mTotalTime = mVideoInfo!!.duration.toLong()
        // Sizing is deferred inside changeSurfaceSize until the container has been laid out.
        changeSurfaceSize(mVideoInfo!!.videoWidth.toInt(), mVideoInfo!!.videoHeight.toInt())


        findViewById<SurfaceView>(R.id.surface).setOnClickListener {
            if(mIsPaused) {
                findViewById<ImageView>(R.id.iv_play_status).visibility = View.GONE
                mediaPlayer?.start()
            }else {
                findViewById<ImageView>(R.id.iv_play_status).visibility = View.VISIBLE
                mediaPlayer?.pause()
            }

            mIsPaused = !mIsPaused
        }

        findViewById<OverlayView>(R.id.over_view).setTargetAspectRatio(1f)
        findViewById<OverlayView>(R.id.over_view).processStyledAttributes()
        findViewById<OverlayView>(R.id.over_view).setShowCropGrid(true)
        // Captured by the listener below so each crop update can rescale without querying the file
        // again.
        val videoHeight = VideoUitls.getVideoInfo(mVideoEntity?.videoPath).videoHeight.toFloat()
        findViewById<OverlayView>(R.id.over_view).setOverlayViewChangeListener(object : OverlayViewChangeListener {
            // Scale is the video height over the crop container height, used for both axes; e.g.
            // 1080 / 540 = 2, so a rect at left 100, top 50, width 200 gives x = 200, y = 100, w =
            // 400.
            override fun onCropRectUpdated(cropRect: RectF) {
                // 模糊框中的所有参数
                // 原视频高度 / 裁剪框的高度
                val scale : Float = videoHeight / findViewById<FrameLayout>(R.id.crop_container).height      // 当前比例
                x = cropRect.left * scale
                y = cropRect.top * scale
                w = cropRect.width() * scale
                h = cropRect.height() * scale

            }
        })
    }

    /**
     * Returns the first element of the parcelable list stored under
     * VideoListsActivity.VIDEO_ENTITY, or null if the intent, its extras or the list is absent; an
     * empty list makes list[0] throw.
     */
    private val videoEntity: VideoEntity?
        get() {
            val intent = intent
            var videoEntity: VideoEntity? = null
            val bundle: Bundle?
            var list: List<VideoEntity?>?
            if (null != intent) {
                bundle = intent.extras
                if (null != bundle) {
                    list = bundle.getParcelableArrayList(VideoListsActivity.VIDEO_ENTITY)
                    if (list != null) {
                        videoEntity = list[0]
                    }
                }
            }
            return videoEntity
        }

    fun delogo(view: View) {
        // Counts 0, 3, 6 and so on take this branch, and the return skips processing for that tap,
        // so the user must tap again after the ad.
        if(adShowCnt++ % 3 == 0 && AdSdk.getInstance().isAdOpen(applicationContext)) {
            //激励视频
            AdSdk.getInstance().showReward(this, this, true )
            return
        }
        // The millisecond timestamp gives each run its own output file name.
        val outPath = "sdcard/aveditor/editor_" + System.currentTimeMillis() + ".mp4"
        // One dialog per run; the callbacks below show, update and dismiss it.
        val builder = QMUITipDialog.CustomBuilder(this)
        builder.setContent(R.layout.layout_progress)
        val dialog = builder.create()
        AVEditor.delogo(mVideoEntity!!.videoPath, outPath, x, y, w, h, object : ExecuteCallback {
            override fun onStart(executionId: Long) {
                dialog.show()
            }

            override fun onProgress(progress: Float) {
                if (dialog != null && dialog.isShowing) {
                    val mProgressBar = dialog.findViewById<QMUIProgressBar?>(R.id.progress_bar)
                    val mProgress = dialog.findViewById<TextView?>(R.id.tv_progress)
                    if (mProgress != null) {
                        // Progress is truncated to an integer, e.g. 42.7 becomes "42/100".
                        val text = String.format("%s/%s", progress.toInt(), 100)
                        mProgress.setText(text)
                    }
                    // The bar gets the same truncated value as the text.
                    mProgressBar?.setProgress(progress.toInt())
                }
            }

            override fun onSuccess(executionId: Long) {
                // Dismissal and navigation run 200 ms later on a Handler bound to the calling
                // thread's Looper.
                Handler().postDelayed({
                    if (dialog != null) {
                        dialog.dismiss()
                    }
                    // The toast reuses the screen title as its message.
                    ToastUtils.s(this@DelogoActivity, "去除水印")
                    val intent = Intent(this@DelogoActivity, VideoPlayActivity::class.java)
                    intent.putExtra("videoPath", outPath)
                    // Tells VideoPlayActivity that the path is a standalone file to preview.
                    intent.putExtra("isExternalPreviewVideo", true)
                    startActivity(intent)
                }, 200)
            }

            // The error text, which may be null, is shown as a toast after the dialog closes.
            override fun onFailure(executionId: Long, error: String?) {
                if (dialog != null) {
                    dialog.dismiss()
                    ToastUtils.s(this@DelogoActivity, error)
                }
            }

            override fun onCancel(executionId: Long) {
                if (dialog != null) {
                    dialog.dismiss()
                }
            }

            override fun onFFmpegExecutionMessage(logMessage: LogMessage?) {
                // Every ffmpeg log line is written at error level under this tag.
                Log.e("onFFmpegExecution", logMessage.toString() + "")
            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        // The thumbnail list is only cleared here.
        mThumbnail!!.clear()
    }

    override fun surfaceCreated(holder: SurfaceHolder) {

    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) { // 如果播放器不为空，需要释放资源，否则没法重新赋值播放
        // Without an entity there is nothing to play.
        if (mVideoEntity == null) {
            return
        }
        if (mediaPlayer != null) {
            mediaPlayer?.stop()
            mediaPlayer?.release()
        }
        // prepare() runs synchronously on this thread, and playback starts at once, each time the
        // surface changes.
        mediaPlayer = MediaPlayer()
        mediaPlayer?.let {
            it.setDataSource(mVideoEntity?.videoPath)
            it.setDisplay(holder)
            it.prepare()
            it.start()
        }

    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        // Nulling the field after release keeps later calls from touching a released player.
        mediaPlayer?.let {
            it?.stop()
            it?.release()
        }
        mediaPlayer = null
    }

    private fun changeSurfaceSize(videoWidth: Int, videoHeight: Int) {
        // Posting defers the work until after layout, so the container height is no longer 0.
        findViewById<ConstraintLayout>(R.id.surface_container).post {

            var containerHeight = findViewById<ConstraintLayout>(R.id.surface_container).height
            var containerWidth = ScreenUtils.getScreenWidth(this@DelogoActivity)
            var scaleY = videoHeight / containerHeight.toFloat()
            var scaleX = videoWidth / containerWidth.toFloat()
            // Taking the larger ratio fits the whole video inside the container; e.g. a 1920x1080
            // video in a 1080x800 area gives scaleX ≈ 1.778 and scaleY = 1.35, so the surface
            // becomes about 1080x607.
            var scale = max(scaleY, scaleX)
            findViewById<SurfaceView>(R.id.surface).layoutParams!!.let {
                val lp = it as ConstraintLayout.LayoutParams
                lp.width = (videoWidth / scale).toInt()
                lp.height = (videoHeight / scale).toInt()

                // Centres the resized surface in both directions.
                lp.verticalBias = 0.5f
                lp.horizontalBias = 0.5f
                findViewById<SurfaceView>(R.id.surface).layoutParams = lp
                // Redraws the overlay and lays it out again so it follows the new surface size.
                findViewById<OverlayView>(R.id.over_view).invalidate()
                findViewById<OverlayView>(R.id.over_view).requestLayout()
            }
        }
    }

    /**
     * Ad load errors are ignored, so the tap that triggered the ad does nothing further.
     */
    override fun onError(code: Int, message: String?) {

    }

    /**
     * The rewarded ad is shown as soon as it loads, without waiting for caching.
     */
    override fun onRewardVideoAdLoad(ad : TTRewardVideoAd?) {
        ad?.showRewardVideoAd(this)
    }

    /**
     * Caching needs no action because the ad is already shown on load.
     */
    override fun onRewardVideoCached() {

    }
}
