/*
 * Plays a chosen video on a surface sized to fit its container, and on each button press either
 * shows a reward ad or reverses the video with the ffmpeg editor into a new file, which it then
 * opens in VideoPlayActivity. onCreate reads the first VideoEntity from the intent extras, probes
 * its size and schedules the surface resize. The surface callbacks create and release the
 * MediaPlayer. reverse() counts presses in adShowCnt to choose between the ad and processing, and
 * the editor callbacks drive a progress dialog created for each run.
 */
package com.jalvozo.mark

import android.annotation.SuppressLint
import android.content.Intent
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.widget.Button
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

/**
 * 视频倒放
 */
class ReverseVideoActivity : BaseActivity(), SurfaceHolder.Callback,
    TTAdNative.RewardVideoAdListener {
    /**
     * Set once in onCreate from the intent; surfaceChanged builds a player only when this is
     * non-null.
     */
    private var mVideoEntity: VideoEntity? = null
    /**
     * Rebuilt on every surfaceChanged and released and nulled in surfaceDestroyed, so every use
     * goes through safe calls.
     */
    var mediaPlayer: MediaPlayer? = null
    /**
     * True after a tap paused playback; each tap on the surface flips it after acting on the old
     * value.
     */
    private var mIsPaused = false

    private var x = 0f
    private var y = 0f
    private var w = 0f
    private var h = 0f
    /**
     * Probed once in onCreate; its width and height feed changeSurfaceSize.
     */
    private var mVideoInfo: VideoInfo? = null

    /**
     * Counts reverse-button presses; its value before the increment decides between the ad and
     * processing.
     */
    private var adShowCnt = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reverse)
        findViewById<SurfaceView>(R.id.surface).holder.addCallback(this)

        val mIvLeft = findViewById<QMUITopBar>(R.id.top_bar).addLeftBackImageButton()
        mIvLeft.setImageResource(R.drawable.back)
        mIvLeft.setOnClickListener { finish() }

        findViewById<QMUITopBar>(R.id.top_bar).setTitle("视频倒放")
        title = "视频倒放"
        mVideoEntity = getVideoEntity()
        // If the intent carried no entity, the !! here throws and onCreate fails.
        mVideoInfo = VideoUitls.getVideoInfo(mVideoEntity!!.videoPath)
        val videoWidth = mVideoInfo?.videoWidth!!.toInt()
        val videoHeight = mVideoInfo?.videoHeight!!.toInt()

        // The resize is posted to the container, so it runs after layout, when the container's
        // height is known.
        changeSurfaceSize(videoWidth, videoHeight)

        //点击切换播放与暂停
        findViewById<SurfaceView>(R.id.surface).setOnClickListener {
            if (mIsPaused) {
                findViewById<ImageView>(R.id.iv_play_status).visibility = View.GONE
                mediaPlayer?.start()
            } else {
                findViewById<ImageView>(R.id.iv_play_status).visibility = View.VISIBLE
                mediaPlayer?.pause()
            }
            mIsPaused = !mIsPaused
        }

        findViewById<Button>(R.id.btn_reverse).setOnClickListener { reverse() }
    }

    private fun getVideoEntity(): VideoEntity? {
        // Only the first list entry is used. Missing extras or a missing list yield null, while an
        // empty list makes get(0) throw.
        return intent?.extras?.getParcelableArrayList<VideoEntity>(VideoListsActivity.VIDEO_ENTITY)
            ?.get(0)
    }

    fun reverse() {
        // Post-increment makes the test see the old count, so presses with counts 0, 3, 6… show
        // the ad when AdSdk reports ads open, and every other press reverses. A press that shows
        // the ad does not start a reversal.
        if (adShowCnt++ % 3 == 0 && AdSdk.getInstance().isAdOpen(applicationContext)) {
            AdSdk.getInstance().showReward(this, this, true)
        } else {
            // The current time in milliseconds makes each output name distinct, for example
            // reverse_1700000000000.mp4.
            val savePath: String =
                "sdcard/aveditor/" + "reverse_" + System.currentTimeMillis() + ".mp4"
            val context = this@ReverseVideoActivity
            val customBuilder =
                QMUITipDialog.CustomBuilder(context).setContent(R.layout.layout_progress)
            // A new dialog per run: onStart shows it, and success, failure or cancel dismisses it.
            val mLoadingDialog = customBuilder.create()
            try {
                // Exceptions thrown synchronously by this call are caught below and shown as a
                // toast; errors reported later arrive through onFailure.
                AVEditor.reverse(
                    mVideoEntity!!.videoPath,
                    savePath,
                    true,
                    true,
                    object : ExecuteCallback {
                        override fun onStart(executionId: Long?) {
                            mLoadingDialog.show()
                        }

                        @SuppressLint("SetTextI18n")
                        override fun onProgress(progress: Float) {
                            if (mLoadingDialog.isShowing) {
                                val mQMUIProgressBar =
                                    mLoadingDialog.findViewById<QMUIProgressBar>(R.id.progress_bar)
                                val mTvProgress =
                                    mLoadingDialog.findViewById<TextView>(R.id.tv_progress)
                                // The value is truncated and capped at 99, so the display never
                                // reads 100/100 before onSuccess; for example, 100.4 shows as
                                // 99/100.
                                var mProgress = progress.toInt()
                                if (mProgress >= 100) {
                                    mProgress = 99
                                }
                                if (mTvProgress != null) {
                                    mTvProgress.text =
                                        String.format("%s/%s", mProgress, 100)
                                }
                                if (mQMUIProgressBar != null) {
                                    mQMUIProgressBar.setProgress(mProgress)
                                }
                            }
                        }

                        override fun onSuccess(executionId: Long) {
                            // Handler() posts to the looper of the thread running onSuccess. After
                            // 200 ms it dismisses the dialog, toasts and opens the player with
                            // savePath and the external-preview flag.
                            Handler().postDelayed(Runnable {
                                mLoadingDialog.dismiss()
                                ToastUtils.s(this@ReverseVideoActivity, "处理成功")
                                val intent =
                                    Intent(this@ReverseVideoActivity, VideoPlayActivity::class.java)
                                intent.putExtra("videoPath", savePath)
                                intent.putExtra("isExternalPreviewVideo", true)
                                startActivity(intent)
                            }, 200)

                        }

                        override fun onFailure(executionId: Long, error: String?) {
                            mLoadingDialog.dismiss()
                            ToastUtils.s(this@ReverseVideoActivity, error)
                        }

                        override fun onCancel(executionId: Long) {
                            mLoadingDialog.dismiss()
                        }

                        override fun onFFmpegExecutionMessage(logMessage: LogMessage?) {
                            // Every ffmpeg message is logged at error level, whatever its content.
                            Log.e("onFFmpegExecution", logMessage.toString())
                        }
                    })
            } catch (e: Exception) {
                ToastUtils.s(context, e.toString())
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
    }


    override fun surfaceCreated(holder: SurfaceHolder) {

    }

    /**
     * Each surface change releases any existing player and builds a new one, so playback restarts
     * from the beginning. prepare() is synchronous and returns only once the file is ready.
     */
    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
        if (mVideoEntity != null) {
            //Create a new media player
            if (mediaPlayer != null) {
                mediaPlayer?.stop()
                mediaPlayer?.release()
            }

            mediaPlayer = MediaPlayer()

            mediaPlayer?.apply {
                setDataSource(mVideoEntity?.videoPath)
                //Set the video image display on the SurfaceHolder
                setDisplay(holder)
                prepare()
                start()
            }
        }
    }

    /**
     * Nulling the player makes later taps' safe calls do nothing until a new surface arrives.
     */
    override fun surfaceDestroyed(holder: SurfaceHolder) {
        mediaPlayer?.stop()
        mediaPlayer?.release()
        mediaPlayer = null
    }

    /**
     * 设置控件宽高
     */
    private fun changeSurfaceSize(videoWidth: Int, videoHeight: Int) {
        findViewById<ConstraintLayout>(R.id.surface_container).post {
            val containerHeight = findViewById<ConstraintLayout>(R.id.surface_container).height
            // Width comes from the screen, height from the container.
            val containerWidth = ScreenUtils.getScreenWidth(this)
            //根据视频尺寸与可视窗口计算缩放比例
            val scale = maxOf(
                (videoHeight.toFloat()) / (containerHeight),
                videoWidth.toFloat() / (containerWidth)
            )
            val mSurfaceView = findViewById<SurfaceView>(R.id.surface)
            val layoutParams = (mSurfaceView.layoutParams as ConstraintLayout.LayoutParams)
            layoutParams.width = (videoWidth / scale).toInt()
            layoutParams.height = (videoHeight / scale).toInt()
            // Both biases at 0.5 centre the resized surface in the container on each axis.
            layoutParams.verticalBias = 0.5f                        //定义挂件居中显示
            layoutParams.horizontalBias = 0.5f
            findViewById<SurfaceView>(R.id.surface).layoutParams = layoutParams
        }
    }

    /**
     * The loaded reward ad is shown at once over this activity.
     */
    override fun onRewardVideoAdLoad(ad: TTRewardVideoAd?) {
        ad?.showRewardVideoAd(this)
    }

    /**
     * Load errors and cache completion are ignored, so a failed ad load leaves the press with no
     * visible effect.
     */
    override fun onError(code: Int, message: String?) {}

    override fun onRewardVideoCached() {}
}
