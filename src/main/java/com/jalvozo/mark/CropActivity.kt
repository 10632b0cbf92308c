/*
 * Plays the chosen video on a surface, lets the user drag a crop rectangle over it, and crops the
 * file through the FFmpeg-based AVEditor. The overlay listener turns the on-screen rectangle into
 * video-pixel values x, y, w and h, which crop() later reads. The MediaPlayer is created in
 * surfaceChanged and released in surfaceDestroyed, so playback follows the surface's lifecycle.
 * Some crop presses show a rewarded ad instead of cropping, and the ad is displayed as soon as it
 * loads.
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
import com.tool.ffmpeglib.entity.AVVideo
import com.tool.ffmpeglib.entity.LogMessage
import com.tool.ffmpeglib.entity.OutputOption
import com.tool.ffmpeglib.entity.VideoEntity
import com.tool.ffmpeglib.entity.VideoInfo
import com.tool.ffmpeglib.util.VideoUitls
import com.jalvozo.mark.ad.AdSdk
import com.jalvozo.mark.crop.OverlayView
import com.jalvozo.mark.crop.OverlayViewChangeListener

class CropActivity : BaseActivity(), SurfaceHolder.Callback, TTAdNative.RewardVideoAdListener {
    var mediaPlayer: MediaPlayer? = null
    private var mVideoEntity: VideoEntity? = null
    private var mVideoInfo: VideoInfo? = null
    private var mTotalTime: Long = 0
    private var mEndTime: Long = 0
    private var mIsPaused = false

    //裁剪相关
    private var x = 0f
    /**
     * Together with x above, these hold the crop rectangle in video pixels. They stay 0 until the
     * overlay listener first fires.
     */
    private var y = 0f
    private var w = 0f
    private var h = 0f
    /**
     * Counts crop presses. A press shows an ad when the count before increment is a multiple of 3
     * (the 1st, 4th, 7th press), provided ads are enabled.
     */
    var adShowCnt = 0
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_crop)
        findViewById<SurfaceView>(R.id.surface).holder.addCallback(this)
        val topBar = findViewById<QMUITopBar>(R.id.top_bar)
        val leftBackImageButton = topBar.addLeftBackImageButton()
        leftBackImageButton.setImageResource(R.drawable.back)
        leftBackImageButton.setOnClickListener { finish() }
        topBar.setTitle("视频裁切")
        setTitle("视频裁切")
        // The !! calls below throw if no video entity was passed or its info fields are null.
        mVideoEntity = videoEntity
        mVideoInfo = VideoUitls.getVideoInfo(mVideoEntity!!.videoPath)
        mTotalTime = mVideoInfo!!.duration!!.toLong()
        // The surface is sized to the video's aspect ratio before the overlay is set up on top of
        // it.
        changeSurfaceSize(mVideoInfo!!.videoWidth!!.toInt(), mVideoInfo!!.videoHeight!!.toInt())
        // Tapping the video toggles playback and the pause icon. The flag flips even when no
        // player exists yet.
        findViewById<View>(R.id.surface).setOnClickListener {
            if (mIsPaused) {
                findViewById<View>(R.id.iv_play_status).visibility = View.GONE
                if (mediaPlayer != null) {
                    mediaPlayer!!.start()
                }
            } else {
                findViewById<View>(R.id.iv_play_status).visibility = View.VISIBLE
                if (mediaPlayer != null) {
                    mediaPlayer!!.pause()
                }
            }
            mIsPaused = !mIsPaused
        }
        findViewById<OverlayView>(R.id.over_view).processStyledAttributes()
        findViewById<OverlayView>(R.id.over_view).setTargetAspectRatio(1.0f)
        // The video info is read a second time here; only its height is used, for the crop scale.
        val videoInfo = VideoUitls.getVideoInfo(mVideoEntity?.videoPath)
        val videoHeight = videoInfo.videoHeight.toFloat()
        findViewById<OverlayView>(R.id.over_view).setOverlayViewChangeListener(object : OverlayViewChangeListener {
            override fun onCropRectUpdated(cropRect: RectF) {
                // Only the height ratio is used, and it is applied to both axes. Example: a
                // 1080-pixel-high video in a 540-pixel-high container gives scale 2, so a rect
                // left of 100 becomes x = 200.
                val scale = videoHeight / findViewById<FrameLayout>(R.id.crop_container).height
                x = cropRect.left * scale
                y = cropRect.top * scale
                w = cropRect.width() * scale
                h = cropRect.height() * scale
            }
        })
        // Each ratio button sets mode 1 first and then the target aspect ratio; 1.33f approximates
        // 4:3.
        findViewById<View>(R.id.rate_1_1).setOnClickListener {
            //1:1
            findViewById<OverlayView>(R.id.over_view).setFreestyleCropMode(1)
            findViewById<OverlayView>(R.id.over_view).setTargetAspectRatio(1.0f)
        }
        findViewById<View>(R.id.rate_4_3).setOnClickListener {
            //4:3
            findViewById<OverlayView>(R.id.over_view).setFreestyleCropMode(1)
            findViewById<OverlayView>(R.id.over_view).setTargetAspectRatio(1.33f)
        }
        findViewById<View>(R.id.rate_3_4).setOnClickListener {
            //3:4
            findViewById<OverlayView>(R.id.over_view).setFreestyleCropMode(1)
            findViewById<OverlayView>(R.id.over_view).setTargetAspectRatio(0.75f)
        }
        // The free button only changes the mode and leaves the last aspect ratio as it is.
        findViewById<TextView>(R.id.rate_free).setOnClickListener { findViewById<OverlayView>(R.id.over_view).setFreestyleCropMode(1) }
    }

    private val videoEntity: VideoEntity?
        get() {
            // Only the first entity is used. An empty list would throw on index 0.
            val videoEntityList = intent?.extras?.getParcelableArrayList<VideoEntity>(VideoListsActivity.VIDEO_ENTITY)
            return if (videoEntityList != null) videoEntityList[0] else null
        }

    fun crop(view: View) {
        // adShowCnt is incremented on every press, even when ads are off, so the cycle of three
        // keeps counting.
        if (adShowCnt++ % 3 == 0 && AdSdk.getInstance().isAdOpen(applicationContext)) {
            AdSdk.getInstance().showReward(this, this, true)
            return
        }
        // The timestamp gives each output its own file name.
        val savePath = "sdcard/aveditor/editor_" + System.currentTimeMillis() + ".mp4"
        //得到进度条对话框
        val progressBuilder = QMUITipDialog.CustomBuilder(this)
        progressBuilder.setContent(R.layout.layout_progress)
        val progressDialog = progressBuilder.create()
        // crop takes width and height before the x and y offsets, all in video pixels.
        val video = AVVideo(mVideoEntity!!.videoPath!!)
        //裁剪
        video.crop(w, h, x, y)
        //配置输出选项
        val outputOption = OutputOption(savePath)

        //执行命令
        AVEditor.exec(video, outputOption, object : ExecuteCallback {
            override fun onStart(executionId: Long?) {
                progressDialog.show()
            }

            override fun onSuccess(executionId: Long) {
                // After a 200 ms delay, the dialog is dismissed and the output is opened in
                // VideoPlayActivity as an external preview.
                Handler().postDelayed({
                    progressDialog?.dismiss()
                    ToastUtils.s(this@CropActivity, "裁切成功")
                    val intent = Intent(this@CropActivity, VideoPlayActivity::class.java)
                    intent.putExtra("videoPath", savePath)
                    intent.putExtra("isExternalPreviewVideo", true)
                    startActivity(intent)
                }, 200)

            }

            // The error text from the editor is shown to the user as a toast.
            override fun onFailure(executionId: Long, error: String?) {
                if (progressDialog != null) {
                    progressDialog.dismiss()
                    ToastUtils.s(this@CropActivity, error)
                }
            }

            override fun onCancel(executionId: Long) {
                progressDialog?.dismiss()
            }

            // Progress is truncated to an int, so 37.8 shows as "37/100" and sets the bar to 37.
            override fun onProgress(progress: Float) {
                if (progressDialog != null && progressDialog.isShowing) {
                    val progressBar = progressDialog.findViewById<QMUIProgressBar>(R.id.progress_bar)
                    val progressText = progressDialog.findViewById<TextView>(R.id.tv_progress)
                    if (progressText != null) {
                        val content = String.format("%s/%s", progress.toInt(), 100)
                        progressText.text = content
                    }
                    progressBar?.setProgress(progress.toInt())
                }
            }

            override fun onFFmpegExecutionMessage(message: LogMessage?) {
                Log.e("onFFmpegExecution", message.toString())
            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun surfaceCreated(holder: SurfaceHolder) {}
    /**
     * Every surface change stops and releases any old player and builds a new one. prepare() runs
     * synchronously on this thread before start().
     */
    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
        if (mVideoEntity != null) {
            if (mediaPlayer != null) {
                mediaPlayer?.stop()
                mediaPlayer?.release()
            }
            mediaPlayer = MediaPlayer()
            mediaPlayer?.run {
                setDataSource(mVideoEntity?.videoPath)
                setDisplay(holder)
                prepare()
                start()
            }
        }
    }

    /**
     * Nulling the player lets the tap handler's null checks skip it after the surface is gone.
     */
    override fun surfaceDestroyed(holder: SurfaceHolder) {
        mediaPlayer?.stop()
        mediaPlayer?.release()
        mediaPlayer = null
    }

    /**
     * surface的尺寸
     */
    private fun changeSurfaceSize(videoWidth: Int?, videoHeight: Int?) {
        // Posted so the container has been laid out and its height is known.
        findViewById<View>(R.id.surface_container).post {
            val containerHeight = findViewById<View>(R.id.surface_container).height
            val screenWidth = ScreenUtils.getScreenWidth(this)

            //根据视频尺寸与容器尺寸计算出视频的最大缩放倍数
            val max = Math.max(videoHeight!!.toFloat() / containerHeight, videoWidth!!.toFloat() / screenWidth)

            //视频宽高分别/最大倍数值 计算出放大后的视频尺寸
            val lp = findViewById<View>(R.id.surface).layoutParams as ConstraintLayout.LayoutParams
            // Dividing both sides by the larger ratio fits the video inside the container and
            // keeps its shape. Example: 1920x1080 video, 800 container height, 1080 screen width
            // gives max ≈ 1.778, so the size is 1080x607.
            lp.width = (videoWidth / max).toInt()
            lp.height = (videoHeight / max).toInt()
            lp.verticalBias = 0.5f
            lp.horizontalBias = 0.5f
            findViewById<View>(R.id.surface).layoutParams = lp
        }
    }

    /**
     * Ad load errors are ignored, and the crop press that triggered the ad does nothing more.
     */
    override fun onError(code: Int, message: String?) {

    }

    override fun onRewardVideoCached() {

    }

    /**
     * The reward ad is shown as soon as it loads, not on the cached callback.
     */
    override fun onRewardVideoAdLoad(rewardVideoAd: TTRewardVideoAd?) {
        if (rewardVideoAd != null) {
            rewardVideoAd.showRewardVideoAd(this)
        }
    }
}
