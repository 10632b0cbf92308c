package com.jalvozo.mark

import com.luck.picture.lib.PictureVideoPlayActivity

/**
 * 播放结果视频，读取 "videoPath" 与 "isExternalPreviewVideo"
 */
class VideoPlayActivity : PictureVideoPlayActivity()
