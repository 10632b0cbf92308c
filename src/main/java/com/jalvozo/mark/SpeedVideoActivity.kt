/*
 * Plays a chosen video in a SurfaceView and re-encodes it at a user-picked speed through
 * AVEditor.changePTS. onCreate reads the first VideoEntity from the launching intent, sizes the
 * surface to the video's aspect ratio, and wires up the tap-to-pause toggle and the speed slider.
 * The surface callbacks then create, rebind or release the MediaPlayer. The slider callback writes
 * the shared speed field and speed() reads it. On every third call speed() may show a rewarded ad
 * instead of encoding, and a finished encode opens VideoPlayActivity on the output file.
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
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.bytedance.sdk.openadsdk.TTAdNative
import com.bytedance.sdk.openadsdk.TTRewardVideoAd
import com.luck.picture.lib.tools.ScreenUtils
import com.luck.picture.lib.tools.ToastUtils
import com.qmuiteam.qmui.alpha.QMUIAlphaImageButton
import com.qmuiteam.qmui.widget.QMUIProgressBar
import com.qmuiteam.qmui.widget.QMUISeekBar
import com.qmuiteam.qmui.widget.QMUISlider
import com.qmuiteam.qmui.widget.QMUITopBar
import com.qmuiteam.qmui.widget.dialog.QMUITipDialog
import com.tool.ffmpeglib.AVEditor
import com.tool.ffmpeglib.callback.ExecuteCallback
import com.tool.ffmpeglib.entity.LogMessage
import com.tool.ffmpeglib.entity.VideoEntity
import com.tool.ffmpeglib.entity.VideoInfo
import com.tool.ffmpeglib.util.VideoUitls
import com.jalvozo.mark.ad.AdSdk

class SpeedVideoActivity : BaseActivity(), SurfaceHolder.Callback, TTAdNative.RewardVideoAdListener {
    /**
     * Created lazily in surfaceChanged and set back to null in surfaceDestroyed, so null means no
     * surface currently has a player bound to it.
     */
    var mediaPlayer: MediaPlayer? = null

    /**
     * Counts calls to speed(). Because of the post-increment, the check sees 0, 1, 2, 3 and so on,
     * so the ad branch is tried on the first, fourth and seventh call.
     */
    private var adShowCnt = 0
    /**
     * Starts false because surfaceChanged begins playback as soon as the player is prepared.
     */
    private var mIsPaused = false
    private var mVideoEntity: VideoEntity? = null
    private var mVideoInfo: VideoInfo? = null
    private var y = 0f
    private var x = 0f
    private var h = 0f
    private var w = 0f
    /**
     * Speed factor passed to changePTS. The default of 0.5 equals what the slider formula gives
     * for position 0.
     */
    private var speed = 0.5f

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_speed)
        findViewById<SurfaceView>(R.id.surface).run {
            holder.addCallback(this@SpeedVideoActivity)
        }

        findViewById<QMUITopBar>(R.id.top_bar).run {
            val leftBackButton: QMUIAlphaImageButton = addLeftBackImageButton()
            leftBackButton.setImageResource(R.drawable.back)
            leftBackButton.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    finish()
                }
            })
            setTitle("视频变速")

            this@SpeedVideoActivity.title = "视频变速"
        }
        // The getter takes element 0 of the intent's list, so this screen needs that list to be
        // present and non-empty. The !! on the next line throws on a null entity.
        mVideoEntity = videoEntity
        mVideoInfo = VideoUitls.getVideoInfo(mVideoEntity!!.videoPath)
        // The video's own dimensions set the surface's aspect ratio before playback starts.
        changeSurfaceSize(mVideoInfo?.videoWidth!!.toInt(), mVideoInfo?.videoHeight!!.toInt())
        findViewById<SurfaceView>(R.id.surface).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (mIsPaused) {
                    findViewById<ImageView>(R.id.iv_play_status).visibility = View.GONE
                    mediaPlayer?.start()
                } else {
                    findViewById<ImageView>(R.id.iv_play_status).visibility = View.VISIBLE
                    mediaPlayer?.pause()
                }
                // Flipped after acting on it, so the branch above reads the state as it was before
                // the tap.
                mIsPaused = !mIsPaused
            }
        })
        findViewById<TextView>(R.id.peed_info).text = "x$speed"
        findViewById<QMUISeekBar>(R.id.seek_bar).setCallback(object : QMUISlider.Callback {
            override fun onTouchDown(variableSlider: QMUISlider?, currentValue: Int, rawValue: Int, isUser: Boolean) {

            }

            override fun onStartMoving(variableSlider: QMUISlider?, currentValue: Int, rawValue: Int) {

            }

            override fun onStopMoving(variableSlider: QMUISlider?, currentValue: Int, rawValue: Int) {

            }

            override fun onProgressChange(variableSlider: QMUISlider?, currentValue: Int, rawValue: Int, isUser: Boolean) {
                // Maps slider steps to half-speed increments: position 0 gives 0.5, 1 gives 1.0
                // and 3 gives 2.0.
                speed = (currentValue + 1) * 0.5f
                findViewById<TextView>(R.id.peed_info).text = "x$speed"
            }

            override fun onTouchUp(variableSlider: QMUISlider?, currentValue: Int, rawValue: Int) {

            }

            override fun onLongTouch(variableSlider: QMUISlider?, currentValue: Int, rawValue: Int) {

            }
        })
    }

    private val videoEntity: VideoEntity?
        private get() {
            val entities = intent?.extras
                    ?.getParcelableArrayList<VideoEntity?>(VideoListsActivity.VIDEO_ENTITY)
            return entities?.get(0)
        }

    fun speed(view: View) {
        // Checked before any encoding. When the SDK reports ads as open, this call ends after
        // showing the ad.
        if (adShowCnt++ % 3 == 0){
            if (AdSdk.getInstance().isAdOpen(applicationContext)){
                // Returns without encoding, so the user has to call speed() again. The next two
                // calls skip the ad check because the counter has moved past a multiple of 3.
                AdSdk.getInstance().showReward(this, this, true)
                return
            }
        }
        // The millisecond timestamp in the name keeps repeated runs from overwriting earlier
        // outputs.
        val outFilePath = "sdcard/aveditor/reverse_${System.currentTimeMillis()}.mp4"
        val loadingDialog = QMUITipDialog.CustomBuilder(this).setContent(R.layout.layout_progress).create()
        // Encodes with the speed value at the moment of the call. The callbacks below drive the
        // progress dialog built just above, which appears only once onStart fires.
        AVEditor.changePTS(mVideoEntity!!.videoPath, outFilePath, speed, AVEditor.PTS.ALL,
                object : ExecuteCallback {
                    override fun onFFmpegExecutionMessage(logMessage: LogMessage?) {
                        Log.e("onFFmpegExecution", logMessage.toString())
                    }

                    override fun onStart(executionId: Long?) {
                        loadingDialog.show()
                    }

                    override fun onProgress(percentage: Float) {
                        if (loadingDialog != null && loadingDialog.isShowing) {
                            val progressView: QMUIProgressBar? = loadingDialog.findViewById(R.id.progress_bar)
                            val tvProgress: TextView? = loadingDialog.findViewById(R.id.tv_progress)
                            if (tvProgress != null) {
                                // The percentage is truncated, not rounded: 42.7 shows as "42/100"
                                // and sets the bar to 42.
                                tvProgress.text = String.format("%s/%s", percentage.toInt(), 100)
                            }
                            if (progressView != null) {
                                progressView.progress = percentage.toInt()
                            }
                        }
                    }

                    override fun onSuccess(executionId: Long) {
                        // Waits 200 ms, then dismisses the dialog, shows a toast and opens
                        // VideoPlayActivity with the output path and isExternalPreviewVideo set to
                        // true.
                        Handler().postDelayed(Runnable {
                            if (loadingDialog != null) {
                                loadingDialog.dismiss()
                            }
                            ToastUtils.s(this@SpeedVideoActivity, "变速成功")
                            val intent = Intent(this@SpeedVideoActivity, VideoPlayActivity::class.java)
                            intent.putExtra("videoPath", outFilePath)
                            intent.putExtra("isExternalPreviewVideo", true)
                            startActivity(intent)
                        }, 200)
                    }

                    override fun onFailure(executionId: Long, error: String) {
                        if (loadingDialog != null) {
                            loadingDialog.dismiss()
                            // The encoder's error string is shown to the user unchanged.
                            ToastUtils.s(this@SpeedVideoActivity, error)
                        }
                    }

                    override fun onCancel(executionId: Long) {
                        if (loadingDialog != null) {
                            loadingDialog.dismiss()
                        }
                    }
                })
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun surfaceChanged(holder: SurfaceHolder?, format: Int, width: Int, height: Int) {
        mVideoEntity?.let {
            // Because run is inline, this return exits surfaceChanged. An existing player is only
            // pointed at the new holder and keeps its playback position.
            mediaPlayer?.run {
                setDisplay(holder)
                return
            }
            // prepare() is synchronous, so the calling thread blocks until the file is ready, and
            // playback then starts at once.
            mediaPlayer = MediaPlayer()
            mediaPlayer?.apply {
                setDataSource(mVideoEntity?.videoPath)
                setDisplay(holder)
                prepare()
                start()
            }
        }
    }

    override fun surfaceCreated(holder: SurfaceHolder?) {
    }

    override fun surfaceDestroyed(holder: SurfaceHolder?) {
        // Releasing and nulling the player here means the next surfaceChanged builds a new one,
        // which plays from the beginning.
        mediaPlayer?.stop()
        mediaPlayer?.release()
        mediaPlayer = null
    }
    override fun onError(code: Int, message: String?) {

    }

    /**
     * Shows the rewarded ad as soon as it loads. Nothing in this class acts on how the ad ends.
     */
    override fun onRewardVideoAdLoad(ad: TTRewardVideoAd?) {
        if (ad != null){
            ad.showRewardVideoAd(this)
        }
    }

    override fun onRewardVideoCached() {

    }

    /**
     * 通过SurfaceView的布局参数来设置视频的宽高，使其按比例适配容器并居中
     * @param videoWidth        视频的宽
     * @param videoHeight       视频的高
     */
    private fun changeSurfaceSize(videoWidth: Int, videoHeight: Int) {

        val surfaceContainer = findViewById<ConstraintLayout>(R.id.surface_container)

        // Posting defers the work until the container has been laid out. A height read directly in
        // onCreate would still be 0.
        surfaceContainer.post({
            val containerHeight = findViewById<ConstraintLayout>(R.id.surface_container).height
            val containerWidth = ScreenUtils.getScreenWidth(this)
            // The larger ratio fits the video inside the container. For a 1920x1080 video in a
            // 1080-wide, 800-tall container, the ratios are 1.35 and 1.78, so max is 1.78 and the
            // surface becomes 1080x607.
            val max = Math.max(videoHeight / containerHeight.toFloat(), videoWidth / containerWidth.toFloat())
            // These locals shadow the parameters. From here on, videoWidth and videoHeight are the
            // scaled sizes.
            val videoWidth = (videoWidth / max).toInt()
            val videoHeight = (videoHeight / max).toInt()
            val surfaceView = findViewById<SurfaceView>(R.id.surface)
            val params = surfaceView.layoutParams as ConstraintLayout.LayoutParams
            //设置视频的宽高
            params.width = videoWidth
            params.height = videoHeight
            //设置视频在容器内部垂直居中
            params.verticalBias = 0.5f
            //设置视频在容器内部水平居中
            params.horizontalBias = 0.5f
            // The params must be assigned back to the view for the new size and bias to take
            // effect.
            surfaceView.layoutParams = params
        })
    }
}
